package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the start page. Only privacy_policy_url and terms_url are mandatory.
 */
public class JSONParserStartPage extends BaseJSONParser<StartPage> {

    public static final String USERNAME = "username";
    public static final String BALANCE = "balance";
    public static final String REGISTRATION_URL = "registration_url";
    public static final String CONTENT_LANGUAGES = "content_languages";
    public static final String CATEGORIES = "categories";
    public static final String BOOK_LISTS = "lists";
    public static final String PRIVACY_POLICY_URL = "privacy_policy_url";
    public static final String TERMS_URL = "terms_url";

    @Override
    protected StartPage createFromJson(JSONObject object) throws JSONException {
        final StartPage sp = new StartPage();

        String userName = object.optString(USERNAME);
        // An absent username stays an empty string. The trailing-dash strip runs only on non-empty
        // names.
        if (!StringUtils.isEmptyOrNull(userName)) {
            userName = StringUtils.removeDashFromNameEnd(userName);
        }
        sp.setUserName(userName);

        // Balance is parsed only when present and not blank. A parse failure here is not caught,
        // so it fails the whole start page.
        if (!StringUtils.isBlank(object.optString(BALANCE))) {
            sp.setBalance(new JSONParserMoney().getObject(object.optString(BALANCE)));
        }

        sp.setRegistrationUrl(object.optString(REGISTRATION_URL));

        // Because optString is used, absent lists reach getList as an empty string.
        sp.setContentLanguages(new JSONParserLanguage().getList(object.optString(CONTENT_LANGUAGES)));

        sp.setCategoriesList(new JSONParserCategory().getList(object.optString(CATEGORIES)));

        sp.setStartPagesBookList(new JSONParserBookList().getList(object.optString(BOOK_LISTS)));

        // Both URLs are mandatory: getString throws when either is missing.
        sp.setPrivacyPolicy(object.getString(PRIVACY_POLICY_URL));

        sp.setTermsOfUse(object.getString(TERMS_URL));

        return sp;
    }

    @Override
    protected JSONObject convertToJson(StartPage object) throws JSONException {
        throw new UnsupportedOperationException();
    }
}
