package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Renting;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserRenting extends BaseJSONParser<Renting> {
    private final String PRICE = "price";
    private final String CURRENCY = "currency";
    private final String DURATION = "duration";

    @Override
    protected Renting createFromJson(JSONObject object) throws JSONException {
        final Renting renting = new Renting();
        renting.setPrice(object.getDouble(PRICE));
        renting.setCurrency(object.getString(CURRENCY));
        renting.setDuration(object.getInt(DURATION));
        return renting;
    }

    @Override
    protected JSONObject convertToJson(Renting object) throws JSONException {
        throw new UnsupportedOperationException();
    }

}
