package com.cyvevo.bookviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.cyvevo.books.dataholder.LibraryStore;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The reader's process for the reader UI tests: storage mounted and the main process's first run
 * done (resources version recorded, library database made), as StartActivity's migration leaves
 * them; a small plain-text book; the reader opened on it from the app's start.
 */
final class ReaderUi {
    private ReaderUi() {}

    static void startViewer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File prefs = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.fentaria.reader-dataDir").toFile(), "shared_prefs");
        prefs.mkdirs();
        Files.write(new File(prefs, "com.fentaria.reader_preferences.xml").toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + "<map>\n<int name=\"app_resources_version\" value=\"1\" />\n<string name=\"app_resources_name\">1.0</string>\n</map>\n")
                .getBytes(StandardCharsets.UTF_8));
        File ext = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache").toFile();
        LibraryStore.create(new File(ext, ".fentaria/allbooks.db").getPath());
        AppStart.start(AppStart.processOf(ReaderActivity.class));
    }

    /** Runs the UI thread, delayed messages included, for the given time. */
    static void run(int ms) {
        for (int t = 0; t < ms; t += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppStart.idle();
        }
    }

    /** VIEW of a book of numbered paragraphs through StartActivity; returns the reader once it has the document. */
    static ReaderActivity open(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Books/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ReaderActivity ract = AppStart.open(AppStart.route(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))));
        run(2000);
        return ract;
    }
}
