package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Money;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserMoney extends BaseJSONParser<Money> {
    private final String CURRENCY = "currency";
    private final String AMOUNT = "amount";

    @Override
    protected Money createFromJson(JSONObject object) throws JSONException {
        final Money money = new Money();
        money.setAmount(object.getDouble(AMOUNT));
        money.setCurrency(object.getString(CURRENCY));
        return money;
    }

    @Override
    protected JSONObject convertToJson(Money object) throws JSONException {
        throw new UnsupportedOperationException();
    }

}
