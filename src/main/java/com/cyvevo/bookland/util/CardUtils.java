package com.cyvevo.bookland.util;

import com.cyvevo.bookland.R;

import java.util.ArrayList;

public class CardUtils {


    public enum CardType {
        MAESTRO, MASTERCARD, VISA, UNDEFINED;
    }

    /**
     * Determine the credit card type based on the two first digits of its number. Current recognizable
     * types are: MAESTRO, MASTERCARD, VISA, UNDEFINED
     *
     * @param cardPrefix the two first digits of card number
     * @return the CardType that was found for given card prefix
     */
    public static CardType getCardType(int cardPrefix) {
        CardType credate_card_type = CardType.UNDEFINED;

        // The prefix is the first two digits: 40-49 is Visa, 51-55 Mastercard, and 50, 56-58 and
        // 60-69 Maestro; 59 and everything else is UNDEFINED.
        if (cardPrefix >= 40 && cardPrefix < 50) {
            credate_card_type = CardType.VISA;
        } else if (cardPrefix >= 51 && cardPrefix <= 55) {
            credate_card_type = CardType.MASTERCARD;
        } else if ((cardPrefix == 50) || (cardPrefix >= 56 && cardPrefix <= 58) || (cardPrefix >= 60 && cardPrefix <= 69)) {
            credate_card_type = CardType.MAESTRO;
        }

        return credate_card_type;
    }

    /**
     * Also accepts a single digit while the number is being typed: 4 gives [VISA], 5 gives
     * [MAESTRO, MASTERCARD], 6 gives [MAESTRO]; any other value, such as 1, goes through
     * getCardType and yields [UNDEFINED].
     */
    public static ArrayList<CardType> getCardTypeList(int cardPrefix) {

        ArrayList<CardType> out = new ArrayList<CardType>();
        if (cardPrefix == 4) {
            out.add(CardType.VISA);
        } else if (cardPrefix == 5) {
            out.add(CardType.MAESTRO);
            out.add(CardType.MASTERCARD);
        } else if (cardPrefix == 6) {
            out.add(CardType.MAESTRO);
        } else {
            out.add(getCardType(cardPrefix));
        }

        return out;
    }

    public static int getCardImageResource(int cardPrefix) {
        // UNDEFINED leaves this at 0, which is not a drawable id, so callers must check for 0
        // before using it.
        int image_resource = 0;
        switch (CardUtils.getCardType(cardPrefix)) {
            case MAESTRO:
                image_resource = R.drawable.card_maestro;
                break;
            case MASTERCARD:
                image_resource = R.drawable.card_master;
                break;
            case VISA:
                image_resource = R.drawable.card_visa;
                break;
            case UNDEFINED:
                break;
        }
        return image_resource;
    }
}
