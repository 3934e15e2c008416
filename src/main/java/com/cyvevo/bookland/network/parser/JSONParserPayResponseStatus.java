package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.PayOnlineResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserPayResponseStatus extends BaseJSONParser<PayOnlineResponseStatus> {
    private static final String STATUS = "status";
    private static final String MESSAGE = "status_text";
    private static final String ERROR_CODE = "error_code";

    @Override
    protected PayOnlineResponseStatus createFromJson(JSONObject object) throws JSONException {
        final PayOnlineResponseStatus responseStatus = new PayOnlineResponseStatus();
        responseStatus.setStatus(object.getString(STATUS));
        responseStatus.setErrorCode(object.optInt(ERROR_CODE, 0));
        responseStatus.setMessage(object.optString(MESSAGE));
        return responseStatus;
    }

    @Override
    protected JSONObject convertToJson(PayOnlineResponseStatus object) throws JSONException {
        throw new UnsupportedOperationException();
    }
}
