package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.Renting;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse-only: builds a full Item from the detail JSON on top of the short-item fields. Converting
 * back is unsupported.
 */
public class JSONParserItem extends BaseJSONParser<Item> {

    private static final String BITRATE = "bitrate";
    private static final String NUMBER_OF_PAGES = "number_of_pages";

    private static final String CYVEVO_DRM = "cyvevo_drm";
    private static final String LANGUAGES = "languages";
    private static final String CATEGORIES = "categories";
    private static final String ISBN = "isbn";
    private static final String SAMPLE = "sample";
    private static final String PUBLISHER = "publisher";
    private static final String SELLABLE = "sellable";
    private static final String DURATION = "duration";
    private static final String DESCRIPTION = "description";
    private static final String PICTURE_DETAILS = "picture_details";
    private static final String PUBLICATION_YEAR = "publication_year";
    private static final String LAST_MODIFICATION_DATE = "last_modification_date";

    private static final String PUBLICATION_DATE = "publication_date";
    private static final String ACCESS_EXPIRE_DATE = "access_expire_date";
    private static final String RENTING = "renting";
    private static final String RENTABLE = "rentable";

    @Override
    protected Item createFromJson(JSONObject object) throws JSONException {
        // The short fields are read from the same object first, so a detail object missing any of
        // their mandatory keys fails here.
        Item item = new Item(new JSONParserItemShort().createFromJson(object));
        item.setBitrate(object.optInt(BITRATE));
        item.setPagesNumber(object.optInt(NUMBER_OF_PAGES));
        item.setCyvevoDRMprotected(object.optBoolean(CYVEVO_DRM, false));
        // languages is mandatory and throws when absent, while categories falls back to an empty
        // string.
        String languages = object.getString(LANGUAGES);
        item.setLanguages(new JSONParserLanguage().getList(languages));
        String categories = object.optString(CATEGORIES);
        item.setCategories(new JSONParserCategory().getList(categories));
        item.setIsbn(object.optString(ISBN));
        // Set only when the key exists, so an absent sample or picture_details leaves the Item's
        // own default rather than an empty string.
        if (object.has(SAMPLE)) {
            item.setSample(object.optString(SAMPLE));
        }
        item.setPublisher(object.optString(PUBLISHER));
        item.setSellable(object.optBoolean(SELLABLE, false));
        item.setDuration(object.optInt(DURATION));
        item.setDescription(object.optString(DESCRIPTION));
        if (object.has(PICTURE_DETAILS)) {
            item.setPictureBigUrl(object.optString(PICTURE_DETAILS));
        }
        // These numeric fields default to 0 when absent or not numeric.
        item.setLastModified(object.optLong(LAST_MODIFICATION_DATE));
        item.setPublicationYear(object.optInt(PUBLICATION_YEAR));
        item.setPublicationDate(object.optLong(PUBLICATION_DATE));
        item.setAccessExpireDate(object.optString(ACCESS_EXPIRE_DATE));
        // rentable is mandatory; getBoolean throws when it is missing or not a boolean.
        item.setRentable(object.getBoolean(RENTABLE));
        String rent = object.optString(RENTING);
        // Renting is optional. When its string does not validate or does not parse, the item is
        // still returned, with no renting.
        if (StringUtils.validateJSONString(rent) != null) {
            try {
                Renting r = new JSONParserRenting().getObject(rent);
                item.setRenting(r);
            } catch (Exception e) {
            }
        }
        return item;
    }

    @Override
    protected JSONObject convertToJson(Item object) throws JSONException {
        throw new UnsupportedOperationException();
    }

}
