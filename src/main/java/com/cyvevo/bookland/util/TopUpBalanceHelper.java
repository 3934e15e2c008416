/*
 * Both public overloads funnel into one private method that forwards to the communication
 * manager's payOnline with either full card details or a stored card id. Its status is returned,
 * and its exceptions propagate unchanged.
 */
package com.cyvevo.bookland.util;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineResponseStatus;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.network.CommunicationManager;

import java.io.IOException;

import org.json.JSONException;

/**
 * Helper class to not duplicate code for topUp balance
 */
public class TopUpBalanceHelper {

    public static PayOnlineResponseStatus topUpBalance(Money money, Card card) throws IOException, JSONException, AccountModel.AccountChangedException, InterruptedException {
        // Paying with card details passes a null card id.
        return topUpBalance(money, card, null);
    }

    public static PayOnlineResponseStatus topUpBalance(Money money, String cardId) throws IOException, JSONException, AccountModel.AccountChangedException, InterruptedException {
        // Paying by a saved card id passes a null Card.
        return topUpBalance(money, null, cardId);
    }

    private static PayOnlineResponseStatus topUpBalance(Money money, Card card, String rebilCardId) throws IOException, JSONException, AccountModel.AccountChangedException, InterruptedException {
        CommunicationManager cvteManager = ManagersFactory.getCommunicationManager();
        // Through the public overloads at most one of card and rebilCardId is non-null.
        return cvteManager.payOnline(money, card, rebilCardId);
    }
}
