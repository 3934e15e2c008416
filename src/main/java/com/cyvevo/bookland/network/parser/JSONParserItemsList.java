package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one page of a listing: the items plus the paging fields.
 */
public class JSONParserItemsList extends BaseJSONParser<ItemsList> {
    private static final String ITEMS = "items";
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";
    private static final String SORT = "sort";
    private static final String TOTAL_COUNT = "total_count";

    @Override
    protected ItemsList createFromJson(JSONObject object) throws JSONException {
        final ItemsList itemsList = new ItemsList();

        final String itemsstring = object.optString(ITEMS);
        // Items are set only when the string validates; otherwise they stay unset. getList drops
        // elements that fail to parse.
        if (StringUtils.validateJSONString(itemsstring) != null) {
            final List<ItemShort> items = new JSONParserItemShort().getList(itemsstring);
            itemsList.setItems(items);
        }

        // limit, offset and total_count default to 0 when absent; sort stays null.
        itemsList.setLimit(object.optInt(LIMIT));
        itemsList.setOffset(object.optInt(OFFSET));
        itemsList.setSort(object.optString(SORT, null));
        itemsList.setTotalCount(object.optInt(TOTAL_COUNT));
        return itemsList;
    }

    @Override
    protected JSONObject convertToJson(ItemsList object) throws JSONException {
        throw new UnsupportedOperationException();
    }

}
