/*
 * Static helpers for opening books and building launcher shortcuts. openBook runs in two passes.
 * In the first, a book whose file exists triggers a request for fresh info. In the second, after
 * that info arrives, the book opens directly, through an app chooser dialog, or behind a
 * corruption warning. Shortcut creation scales the cover to launcher icon size, or hands off to
 * the requester for a thumbnail when there is no cover. It then either returns the shortcut to the
 * launcher or broadcasts an install request.
 */
package com.cyvevo.bookstall;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookWithDialogFragment;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class LibraryUtils {
        
    /**
     * First pass (afterRequestNewInfo false): if none of the book's paths exists, the id is saved
     * as waited and a forced scan starts; otherwise fresh info is requested with askStorage true.
     * Second pass: the waited id is reset to -1 and the book opens, or a corruption dialog appears
     * when its error count is above zero. A BookT without paths is ignored in both passes, apart
     * from the viewer check.
     */
    public static void openBook(Context context,BookT book, FragmentManager fragmentManager , boolean openWith, boolean afterRequestNewInfo, IBookDataRequester requester) {
        
        // Only on the second pass, the viewer process is killed when the book has errors. It is
        // also killed when the reader was last started on a URI that is neither one of this book's
        // files nor shares its extension.
        if (afterRequestNewInfo) {
            final SharedPreferences start_prefs = context.getSharedPreferences("start", Context.MODE_MULTI_PROCESS);
            final String startAct = start_prefs.getString("start.act", "");
            final String startUri = start_prefs.getString("start.uri", null);

            // restart the viewer process if the book is damaged or another book is open there
            if (0 < book.getErrorCount() || (startAct.equals("reader") && ! TextUtils.isEmpty(startUri) && !isAnalogueExtention(book, startUri))) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
                for(ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    // Matches the process by name (package plus ":viewer") and kills only the
                    // first match.
                    if(processInfo.processName.equals(context.getPackageName()+":viewer")) {
                        android.os.Process.killProcess(processInfo.pid);
                        break;
                    }
                }
            }
        }

        if (isCorrectBookT(book)) {
            File file = prepareOpenBook(book);
            
            // A missing file on the second pass does nothing at all.
            if (file == null && !afterRequestNewInfo) {
                requester.saveWaitedInfoBookId(book.getId());
                requester.scanForce();
            } else if (null != file) {
                if (afterRequestNewInfo) {
                    requester.saveWaitedInfoBookId(-1);
                    if (0 == book.getErrorCount()) {
                        if (openWith) {
                            LibraryUtils.openBookWith(file, book, fragmentManager);
                        } else {
                            LibraryUtils.openBookForce(context, file, book, requester);
                        }
                    } else {
                        OpenBookCorruptedAlertDialogFragment.newInstance(book.getTitle(),
                                file.getAbsolutePath(), openWith, book).show(fragmentManager, "OpenBookCorruptedAlertDialogFragment");
                    }
                } else {
                    requester.requestBookInfo(book.getId(), openWith, true);
                }
            }
        }
    }

    /**
     * True only for a non-null book with at least one path; openBook skips everything else.
     */
    static boolean isCorrectBookT(BookT book) {
        if (null != book) {
            String[] paths = book.getPaths();
            
            if (paths != null && paths.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first path that exists on disk, or null if none does. getPaths must not be null
     * here, which openBook ensures through isCorrectBookT.
     */
    public static File prepareOpenBook(BookT book) {

        File file = null;
        for (String p : book.getPaths()) {
            File f = new File(p);
            if (f.exists()) {
                file = f;
                break;
            }
        }
        return file;
    }

    /**
     * Open selected book to reader.
     */
    static void openBookForce(Context context, File file, BookT book, IBookDataRequester requester) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is derived from the file extension.
        String ext = Utils.getFileExtension(file.getAbsolutePath());
        String mimeType = GlobalUtils.getMimeType(ext);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Files ending in .acsm (case-insensitive) go to the reader's start activity as a
        // browsable view; every other file goes straight to ReaderActivity. The book rides along
        // as an extra, and the requester does the actual launch.
        if (!file.getName().toLowerCase(Locale.ENGLISH).endsWith(".acsm")) {
            intent.setComponent(new ComponentName(context, "com.cyvevo.bookviewer.ReaderActivity"));
        } else {
            intent.setComponent(new ComponentName(context, "com.cyvevo.reader.StartActivity"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        intent.putExtra("book", book);

        requester.openBook(intent);
    }

    /**
     * Open book with some app, that can open book..
     */
    static void openBookWith(File file, BookT book, FragmentManager fragmentManager) {
        OpenBookWithDialogFragment.newInstance(file.getAbsolutePath(), book).show(fragmentManager, "OpenBookWithDialogFragment");
    }

    static boolean isAnalogueExtention(BookT book, String uri) {
        final String[] pathes = book.getPaths();
        if (null == pathes || 0 == pathes.length)
            return false;
        for (String p : pathes) {
            final File f = new File(p);
            final Uri u = Uri.fromFile(f);
            if (u.toString().equals(uri))
                return true;
        }

        uri = uri.toLowerCase();
        String path0 = pathes[0].toLowerCase();
        if (path0.endsWith("fb2.zip") && uri.endsWith("fb2.zip"))
            return true;
        int index = uri.lastIndexOf('.');
        if (index < 0)
            return false;
        final String bookUriExtension = uri.substring(index);

        index = path0.lastIndexOf('.');
        if (index < 0)
            return false;
        final String bookPathExtention = path0.substring(index);

        return bookUriExtension.equals(bookPathExtention);
    }

    /**
     * Fits the source into a maxSize square while keeping its aspect ratio, then centres it on a
     * transparent ARGB_8888 bitmap. E.g. 200x300 with maxSize 96: scale 0.32 gives 64x96, drawn at
     * x offset 16 and y offset 0.
     */
    static Bitmap getScaledIconBitmap(Bitmap src, int maxSize) {
        // scale bitmap to standart launcher icon size
        float h = src.getHeight();
        float w = src.getWidth();
        // maxSize is promoted to float, so the division is not truncated; the int casts below
        // round down.
        float scale = maxSize / Math.max(h, w);
        int scaledW = (int) (w * scale);
        int scaledH = (int) (h * scale);
        
        Bitmap scaled = Bitmap.createScaledBitmap(src, scaledW, scaledH, false);
        // put the scaled bitmap in center
        Bitmap ret = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(ret);
        canvas.drawColor(0);
        canvas.drawBitmap(scaled, (maxSize - scaledW) / 2, (maxSize - scaledH) / 2, null);

        return ret;
    }

    /**
     * Called to create shortcut and add this shortcut in the launcher.
     */
    public static boolean createShortcut(Activity activity, BookT book, Bitmap bitmap, Handler handler, int msgHandlerResultShortcut,
            LibraryState libraryState, IBookDataRequester requester) {

        // Returns true when nothing is left pending: either the book is null or a cover let the
        // shortcut be made right away. Returns false when creation was handed to the requester's
        // createShortcutThumb with a null cover.
        if (book == null) {
            return true;
        }

        final int maxSize = GlobalUtils.getLauncherIconSize(activity);

        Bitmap originalBitmap = bitmap;
        if (null == originalBitmap) {
            // With no bitmap passed in, the requester's cover is tried.
            originalBitmap = requester.getCover(book);
        }

        // The full library creates shortcuts from a dialog and broadcasts the install; any other
        // state means a launcher picked this activity and expects a result.
        CreateShortcut.From from = (libraryState == LibraryState.FULL_STATE ? CreateShortcut.From.DIALOG : CreateShortcut.From.LAUNCHER);

        if (originalBitmap != null) {
            final Bitmap resizedBitmap = getScaledIconBitmap(originalBitmap, maxSize);
            final CreateShortcut createShotcut = new CreateShortcut(resizedBitmap, book, maxSize, from, handler, msgHandlerResultShortcut);
            createShortcut(createShotcut, activity, requester);
            return true;
        } else {
            final CreateShortcut createShotcut = new CreateShortcut(null, book, maxSize, from, handler, msgHandlerResultShortcut);
            requester.createShortcutThumb(createShotcut);
        }
        return false;
    }

    /**
     * Return BookTitle, Author (if title is empty) or FileName (if author is
     * empty).
     */
    public static String getShortcutName(BookT book) {
        String name = book.getTitle();

        if (TextUtils.isEmpty(name)) {
            name = book.getAuthor();
        }
        if (TextUtils.isEmpty(name)) {
            // With no title, author or paths, the name is the empty string.
            final String[] pathes = book.getPaths();
            if (null != pathes && 0 != pathes.length) {
                name = new File(pathes[0]).getName();
            } else {
                name = "";
            }
        }
        return name;
    }

    /**
     * Opens the given path directly, or through the chooser dialog when openWith is set. Unlike
     * openBook, it neither checks that the file exists nor refreshes the book info.
     */
    public static void handleOnOpenBook(Activity activity, String bookPath, boolean openWith, BookT book, FragmentManager fragmentManager, IBookDataRequester requester) {
        if (openWith) {
            LibraryUtils.openBookWith(new File(bookPath), book, fragmentManager);
        } else {
            LibraryUtils.openBookForce(activity, new File(bookPath), book, requester);
        }
    }

    /**
     * Points the shortcut at the first existing book file with a view intent; if no path exists,
     * creation is cancelled. The finally block sends the caller's result message even after a
     * cancel or an exception, whenever a handler is given.
     */
    public static void createShortcut(CreateShortcut createShotcut, Activity activity, IBookDataRequester requester) {
        try {
            final Intent launchReaderIntent = new Intent(Intent.ACTION_VIEW);
            launchReaderIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            launchReaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launchReaderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    );

            boolean find = false;
            final String[] paths = createShotcut.book.getPaths();
            if(paths != null && paths.length != 0){
                for (String p : paths) {
                    final File bookFile = new File(p);
                    if (bookFile.exists()) {
                        find = true;
                        final String mimeType = GlobalUtils.getMimeType(Utils.getFileExtension(bookFile.getName()));
                        launchReaderIntent.setDataAndType(Uri.fromFile(bookFile), mimeType);
                        break;
                    }
                }                
            }
            if (!find) {
                cancelShortcutCreate(createShotcut.from, activity, requester);
                return;
            }

            final Intent shortcutIntent = new Intent();

            // Launcher mode returns the shortcut as the activity result, so no action is set.
            // Dialog mode broadcasts it as an install request with duplicates turned off.
            if (createShotcut.from != CreateShortcut.From.LAUNCHER)
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            // A prepared cover is used as a bitmap icon; otherwise the default cover resource is
            // used.
            if (createShotcut.cover != null) {
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, createShotcut.cover);
            } else {
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.sa_shortcut_default_cover));
            }

            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchReaderIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getShortcutName(createShotcut.book));

            if (createShotcut.from == CreateShortcut.From.LAUNCHER) {
                activity.setResult(Activity.RESULT_OK, shortcutIntent);
                // Lets the requester record that a result was set before finish; the requester may
                // be null here.
                if (requester != null)
                    requester.setResultForActivityBeforeFinish();
                activity.finish();
            } else {
                shortcutIntent.putExtra("duplicate", false);
                activity.sendBroadcast(shortcutIntent);
            }
        } finally {
            if (null != createShotcut.handler)
                Message.obtain(createShotcut.handler, createShotcut.msgHandlerResultShortcut).sendToTarget();
        }
    }

    /**
     * Call, if shortcut creation was canceled.
     */
    private static void cancelShortcutCreate(CreateShortcut.From from, Activity activity, IBookDataRequester requester) {
        // Launcher callers get RESULT_CANCELED and the activity closes; dialog callers only see a
        // toast.
        if (from == CreateShortcut.From.LAUNCHER) {
            activity.setResult(Activity.RESULT_CANCELED);
            if (requester != null)
                requester.setResultForActivityBeforeFinish();
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.shortcut_not_created, Toast.LENGTH_LONG).show();
        }
    }
}
