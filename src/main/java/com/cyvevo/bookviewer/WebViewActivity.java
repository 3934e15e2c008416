/*
 * Hosts a full-screen WebView that loads the launch intent's data URI with JavaScript on, and
 * exposes a BookStorage object to page scripts as "bookStorage". BookStorage is a key/value store
 * kept as one JSON string through the reader's JniWrapper. Script alerts appear as non-cancelable
 * dialogs. Pausing saves pending storage changes. Stopping scans stored "quiz-<id>-total", "-pass"
 * and "-best" values, turns each improved result into points, inserts their sum as a row in the
 * KidRead statistics provider and stores the new best scores, all while holding the BookStorage
 * monitor that its bridge methods also use.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.kidread.provider.KidReadContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WebViewActivity extends Activity {
    private static final String TAG = "PBRD WEBVIEW";
    private BookStorage bookStorage;
    private WebView webView;

    @SuppressLint({ "SetJavaScriptEnabled" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set on the window, so this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ReaderContext.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "start webview activity...");
        bookStorage = new BookStorage();
        webView = new WebView(this);
        // Each load reads the page source again instead of a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        // build in storage object
        webView.addJavascriptInterface(bookStorage, "bookStorage");

        setContentView(webView);
        // Without a data URI the activity shows an empty WebView.
        Uri url = getIntent().getData();
        if (url != null)
            webView.loadUrl(url.toString());
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        ReaderContext.startCurrActivity(WebViewActivity.this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Saving here also persists removeItem calls, which mark the map modified without saving
        // it.
        bookStorage.saveProps();
        ReaderContext.stopCurrActivity(WebViewActivity.this);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        // Runs after onPause has already saved, so the report sees the map as the page last wrote
        // it; it saves again only when points were added.
        reportToKidRead();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /*
     * send results of interactive tests to KidRead application status table
     */
    static class QuizInfo {
        /**
         * Results for one quiz id: best starts at -1, meaning none stored, so a first pass of 0
         * still counts as an improvement; total starts at 0, so a quiz with no stored total is
         * skipped.
         */
        public QuizInfo(String k) {
            total = pass = 0;
            best = -1;
            id = k;
        }
        final String id;
        int total;
        int pass;
        int best;
    }

    /**
     * Returns the entry for k, creating and registering an empty one on first use, so the -total,
     * -pass and -best keys of one quiz fill the same object in any order.
     */
    private QuizInfo makeQuizInfo(HashMap<String, QuizInfo> quizzes, String k) {
        QuizInfo qi = quizzes.get(k);
        if (qi == null) {
            qi = new QuizInfo(k);
            quizzes.put(k, qi);
        }
        return qi;
    }

    /**
     * Does nothing until the page has read storage length, because the map is loaded lazily by
     * getLength.
     */
    protected void reportToKidRead() {
        HashMap<String, QuizInfo> quizzes = new HashMap<String, QuizInfo>();
        if (bookStorage != null && bookStorage.props != null) {
            // Locks the same monitor as the synchronized BookStorage methods, which the JavaScript
            // bridge may call on another thread, so the map cannot change while it is iterated and
            // rewritten.
            synchronized (bookStorage) {
            HashMap<String, String> props = bookStorage.props;
            for (String p : props.keySet()) {
                // The id lies between the 5-character "quiz-" prefix and the suffix; for
                // "quiz-q1-total" (13 characters) substring(5, 7) gives "q1".
                if (p.startsWith("quiz-")) {
                    // A non-numeric value throws NumberFormatException, which is logged and skips
                    // only that key.
                    try {
                        if (p.endsWith("-total")) {
                            QuizInfo qi = makeQuizInfo(quizzes, p.substring(5, p.length() - 6));
                            qi.total = Integer.parseInt(props.get(p));
                        } else
                            if (p.endsWith("-pass")) {
                                QuizInfo qi = makeQuizInfo(quizzes, p.substring(5, p.length() - 5));
                                qi.pass = Integer.parseInt(props.get(p));
                            } else
                                if (p.endsWith("-best")) {
                                    QuizInfo qi = makeQuizInfo(quizzes, p.substring(5, p.length() - 5));
                                    qi.best = Integer.parseInt(props.get(p));
                                }
                    } catch (Exception e) {
                        Log.e(TAG, e, "Error parsing kid quiz property '%s'", p);
                    }
                }
            }
            double add_points = 0;
            for (QuizInfo qi : quizzes.values()) {
                // skip quizzes without valid result info or without improvement
                if (qi.pass > qi.total || qi.total <= 0 || qi.best >= qi.pass)
                    continue;
                Log.i(TAG, "Change best result from " + qi.best + " to " + qi.pass + " for test id " + qi.id);
                qi.best = qi.pass;
                // The raised best goes back into the map so the same result is not rewarded on a
                // later stop.
                props.put("quiz-" + qi.id + "-best", Integer.toString(qi.best));
                // Full marks are worth 10 points: pass 7 of total 10 gives 7.0, and the total <= 0
                // skip above keeps this from dividing by zero.
                final double points = 10.0 * qi.pass / qi.total;
                // A first pass of 0 raises best from -1 to 0 but adds no points.
                if (points > 0) {
                    add_points += points;
                    Log.i(TAG, "Adding " + points + " points, because of test id " + qi.id);
                }
            }
            try {
                ContentResolver cr = getContentResolver();
                // With no points gained nothing is inserted and the map is not saved here.
                if (add_points != 0) {
                    Log.i(TAG, "Overall adding " + add_points + " points");
                    ContentValues values = new ContentValues();
                    values.put("changes_reason", "change reason");
                    values.put("changes_value", add_points);
                    values.put("start_date", System.currentTimeMillis());
                    values.put("end_date", System.currentTimeMillis());
                    values.put("package_name", getPackageName());
                    Uri rez = cr.insert(KidReadContract.Statistics.CONTENT_URI, values);
                    Log.i(TAG, "KidRead row: " + rez);
                    // The best values were put straight into the map rather than through setItem,
                    // and saveProps writes nothing unless modified is set.
                    bookStorage.modified = true;
                    bookStorage.saveProps();
                    Log.i(TAG, "Best results saved");
                }
            } catch (Exception e) {
                Log.e(TAG, e, "Failed to add new row to KidRead");
            }
            }
        }
    }

    /**
     * Web chrome client
     */
    class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Shows the script's alert text under the test-result title; returning true tells the
            // WebView the alert is handled here.
            AlertDialog.Builder d = new AlertDialog.Builder(WebViewActivity.this).setTitle(
                    R.string.txt_test_result).setMessage(message);
            d.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int wich) {
                    // The script waits on the alert until it is confirmed, and since the dialog is
                    // not cancelable, OK is the only way to release it.
                    result.confirm();
                }
            });
            d.setCancelable(false);
            d.create().show();
            return true;
        }
    }

    /**
     * Build in storage (HTML 5 storage object implementation)
     */
    class BookStorage {
        /**
         * Single property key under which the whole map is stored as one JSON object.
         */
        private static final String PREFIX = "doc.webview";
        private JniWrapper jdev;
        private boolean modified;
        /**
         * Loaded lazily by getLength; while null, getItem returns null and setItem and removeItem
         * do nothing.
         */
        private HashMap<String, String> props;
        /**
         * Snapshot of the keys for index-based key(n), rebuilt by getLength.
         */
        private String[] prop_keys;

        public BookStorage() {
            jdev = ReaderContext.getJniWrapper();
        }

        /**
         * Writes the map only when it changed since the last save or load, then clears the flag so
         * repeated calls write nothing.
         */
        public synchronized void saveProps() {
            if (modified && props != null) {
                JSONObject jobj = new JSONObject(props);
                jdev.setPropertyValue(PREFIX, jobj.toString(), true);
                modified = false;
            }
        }

        @JavascriptInterface
        public synchronized int getLength() {
            // The first call loads the stored JSON; a missing, empty or malformed string leaves an
            // empty map, and a key whose value fails to read is logged and dropped alone.
            if (props == null) {
                modified = false;
                props = new HashMap<String, String>();
                String jstr = jdev.getPropertyValue(PREFIX);
                if (jstr != null)
                    try {
                        if (jstr.length() > 0) {
                            JSONObject jobj = new JSONObject(jstr);
                            for (Iterator<String> it = jobj.keys(); it.hasNext();) {
                                String key = it.next();
                                try {
                                    props.put(key, jobj.getString(key));
                                } catch (Exception e) {
                                    Log.e(TAG, e, "Error reading webview property '%s'", key);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e, "Error in webview properties '%s'", jstr);
                    }
            }
            if (props != null) {
                // Keys are re-snapshotted while the map is unsaved or after setItem or clear
                // dropped the snapshot, so key(n) follows the map's current iteration order.
                if (modified || prop_keys == null)
                    prop_keys = new ArrayList<String>(props.keySet()).toArray(new String[props.size()]);
            }
            return props.size();
        }

        @JavascriptInterface
        public synchronized String key(int n) {
            // Returns null for an index outside the last snapshot, or before getLength has taken
            // one, so scripts must read length before walking keys.
            return prop_keys != null && n >= 0 && n < prop_keys.length ? prop_keys[n] : null;
        }

        @JavascriptInterface
        public synchronized String getItem(String key) {
            return props != null && key != null ? props.get(key) : null;
        }

        @JavascriptInterface
        public synchronized void setItem(String key, String value) {
            // Empty keys and null values are ignored; each accepted write is saved at once and
            // drops the key snapshot so the next length read rebuilds it.
            if (props != null && key != null && key.length() != 0 && value != null) {
                props.put(key, value);
                prop_keys = null;
                modified = true;
                saveProps();
            }
        }

        @JavascriptInterface
        public synchronized void removeItem(String key) {
            // Removal is only marked modified, not saved; onPause or a later setItem writes it.
            if (props != null && key != null && key.length() != 0) {
                props.remove(key);
                modified = true;
            }
        }

        @JavascriptInterface
        public synchronized void clear() {
            if (props != null)
                props.clear();
            prop_keys = null;
            // Both the in-memory map and the stored property are reset, leaving nothing pending to
            // save.
            jdev.resetPropertyValue(PREFIX);
            modified = false;
        }
    }
}
