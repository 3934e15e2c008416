package com.cyvevo.bookland.network.parser;

import android.annotation.SuppressLint;

import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the short item shape that both listings and JSONParserItem use. acquired, rented, id,
 * contributors, title and files are mandatory.
 */
public class JSONParserItemShort extends BaseJSONParser<ItemShort> {

    protected static final String ACQUIRED_DATE = "acquiring_date";
    protected static final String RENT_DATE = "rent_date";
    protected static final String ACCESS_EXPIRE_DATE = "access_expire_date";

    protected static final String ACQUIRED = "acquired";
    protected static final String RENTED = "rented";
    protected static final String CONTRIBUTORS = "contributors";
    protected static final String ID = "id";
    protected static final String TITLE = "title";
    protected static final String PRICE = "price";
    protected static final String URL = "url";
    protected static final String FILES = "files";
    protected static final String PICTURE_LIST = "picture_list";
    protected static final String ACQUIRING_DATE = "acquiring_date";
    protected static final String ACQUIRING_TYPE = "acquiring_type";
    protected static final String CREATION_DATE = "creation_date";
    protected static final String LAST_MODIFICATION_DATE = "last_modification_date";
    private static final String PB1 = "PB1";

    @Override
    public List<ItemShort> getList( String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        final List<ItemShort> list = new ArrayList<ItemShort>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonElement = jsonArray.getJSONObject(i);
            try {
                ItemShort element = createFromJson(jsonElement);
                list.add(element);

            } catch (Exception e) {
                OSTLogger.e("Can not create short item from json string: " + jsonElement.toString(), e);
            }
        }
        return list;
    }

    @Override
    protected ItemShort createFromJson(JSONObject object) throws JSONException {
        final ItemShort shortItem = new ItemShort();
        // mandatory params
        shortItem.setAquired(object.getBoolean(ACQUIRED));
        shortItem.setRented(object.getBoolean(RENTED));
        shortItem.setId(object.getString(ID));
        String contributors = object.getString(CONTRIBUTORS);
        shortItem.setContributorsList(new JSONParserContributor().getList(contributors));
        shortItem.setTitle(object.getString(TITLE));
        // optional params

        String price = object.optString(PRICE);
        // Price is optional. An invalid or unparseable price leaves the item without a price
        // instead of failing the whole item.
        if (StringUtils.validateJSONString(price) != null) {
            try {
                Money m = new JSONParserMoney().getObject(price);
                shortItem.setPrice(m);
            } catch (Exception e) {
            }
        }

        // picture list
        shortItem.setPictureUrl(StringUtils.validateJSONString(object.optString(PICTURE_LIST, null)));
        // files
        List<FileModel> filesList = new JSONParserFile().getList(object.getString(FILES));
        // Keeps only files that have a format and drops duplicates by FileModel equality, in
        // first-seen order.
        final List<FileModel> filesListTemp = new ArrayList<FileModel>();
        for (FileModel fm : filesList) {
            if (fm.getFileFormat() != null && !filesListTemp.contains(fm)) {
                filesListTemp.add(fm);
            }
        }
        // When no file has a format, files stay unset rather than becoming an empty list.
        if (!filesListTemp.isEmpty()) {
            shortItem.setFiles(filesListTemp);
        }
        // acquiring_date,rent_date,access_expire_date,acquiring_type
        shortItem.setAcquiringDate(object.optString(ACQUIRING_DATE));
        shortItem.setRentDate(object.optString(RENT_DATE));
        shortItem.setAccessExpireDate(object.optString(ACCESS_EXPIRE_DATE));
        shortItem.setAcquiringType(object.optString(ACQUIRING_TYPE));
        if (shortItem.getAcquiringType() != null) {
            // acquiring_type can only turn rented and acquired on, never off. For example, rented
            // false with a RENT type ends up rented true.
            if (!shortItem.isRented() && ItemShort.AcquiringType.RENT.is(shortItem.getAcquiringType())) {
                shortItem.setRented(true);
            }
            if (!shortItem.isAquired() && ItemShort.AcquiringType.PURCHASE.is(shortItem.getAcquiringType())) {
                shortItem.setAquired(true);
            }
        }

        return shortItem;
    }

    /**
     * Returns epoch milliseconds, or 0 when the key is missing or the text does not parse. A new
     * formatter is made per call, so no SimpleDateFormat state is shared.
     */
    @SuppressLint("SimpleDateFormat")
    private long parseDate(JSONObject object, String parseKey) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        long time;
        try {
            String date = object.getString(parseKey);
            // drop the colon in the time zone offset so the pattern matches
            int i = date.lastIndexOf(":");
            date = date.substring(0, i) + date.substring(i + 1);
            time = new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (Exception e) {
            OSTLogger.e("can't parse " + parseKey, e);
            time = 0;
        }
        return time;
    }

    @Override
    protected JSONObject convertToJson(ItemShort object) throws JSONException {
        throw new UnsupportedOperationException();
    }
}
