package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserResponseStatus extends BaseJSONParser<ResponseStatus> {
    private static final String STATUS = "status";
    private static final String STATUS_DESCRIPTION = "status_description";
    private static final String STATUS_TEXT = "status_text";

    @Override
    protected ResponseStatus createFromJson(JSONObject object) throws JSONException {
        final ResponseStatus responseStatus = new ResponseStatus();
        responseStatus.setDescription(object.optString(STATUS_DESCRIPTION, null));
        responseStatus.setStatus(object.getString(STATUS));
        responseStatus.setStatusText(object.optString(STATUS_TEXT, null));
        return responseStatus;
    }

    @Override
    protected JSONObject convertToJson(ResponseStatus object) throws JSONException {
        throw new UnsupportedOperationException();
    }

}
