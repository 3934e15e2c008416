package com.cyvevo.opds;

import android.app.IntentService;
import android.content.Intent;

import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.model.engine.CatalogManager;

import android.content.ContentUris;
import android.database.Cursor;

/**
 * Started after a catalog is added or edited (action
 * com.fentaria.reader.opds.intent.action.CATALOG_FEED_SERVICE): fetches the catalog's root feed and
 * writes its icon and search templates into the catalog row.
 */
public class CatalogFeedService extends IntentService {

    public CatalogFeedService() {
        super("CatalogFeedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long catalogId = intent.getLongExtra("extra.catalogId", -1);
        String url = intent.getStringExtra("extra.url");
        if (catalogId < 0 || url == null)
            return;
        String login = null, password = null;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId),
                new String[] { CatalogTable.LOGIN, CatalogTable.PASSWORD, CatalogTable.OPEN_SEARCH, CatalogTable.TERM_SEARCH,
                        CatalogTable.ICON }, null, null, null);
        if (c != null) {
            try {
                if (!c.moveToFirst())
                    return;
                login = c.getString(0);
                password = c.getString(1);
                // without forceLoad a catalog that already has its data is left alone
                if (!intent.getBooleanExtra("extra.forceLoad", false) && (c.getString(2) != null || c.getString(3) != null)
                        && c.getBlob(4) != null)
                    return;
            } finally {
                c.close();
            }
        }
        CatalogManager.loadCatalogInfo(getContentResolver(), catalogId, url, login, password);
    }
}
