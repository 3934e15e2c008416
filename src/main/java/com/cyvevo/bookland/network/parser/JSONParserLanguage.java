package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Language;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserLanguage extends BaseJSONParser<Language> {
    private static final String NAME = "name";
    private static final String NAME_NATIVE = "native_name";

    @Override
    protected Language createFromJson(JSONObject object) throws JSONException {
        final Language language = new Language();
        language.setId(object.getString("id"));
        language.setName(object.getString(NAME));
        language.setNativeName(object.optString(NAME_NATIVE));
        return language;
    }

    @Override
    protected JSONObject convertToJson(Language object) throws JSONException {
        throw new UnsupportedOperationException();
    }

}
