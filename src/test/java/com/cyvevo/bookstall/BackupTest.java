package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Library settings, Backup: export writes the library data (a favourite) to a backup file in the
 * chosen folder; after the favourite is taken back, import brings it back from that file, and so
 * does restore, after its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackupTest {

	private LibrarySettingsActivity settings;

	private PreferenceListFragment screen() {
		return (PreferenceListFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private void star(LibraryActivity shelf, String title) {
		ListView all = LibraryStart.page(shelf, "SIMPLE_PAGE_ALL");
		all.getChildAt(LibraryStart.row(all, title)).findViewById(R.id.favorite_toggle).performClick();
		LibraryStart.settle();
	}

	private void favoritesAre(LibraryActivity shelf, String... titles) {
		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		LibraryStart.settle();
		assertEquals(Arrays.asList(titles), LibraryStart.titles(LibraryStart.page(shelf, "SIMPLE_PAGE_FAVORITES")));
		pager.setCurrentItem(0);
		LibraryStart.settle();
	}

	/** The shelf goes to the background while the settings are used, and comes back. */
	private static void leave(LibraryActivity shelf) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(shelf);
		in.callActivityOnStop(shelf);
		LibraryStart.settle();
	}

	private static void back(LibraryActivity shelf) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnRestart(shelf);
		in.callActivityOnStart(shelf);
		in.callActivityOnResume(shelf);
		LibraryStart.settle();
	}

	/** Backup's import or restore of the only backup file. */
	private void bringBack(String key) {
		LibraryStart.clickPreference(screen(), key);
		FragmentManager fm = settings.getSupportFragmentManager();
		DialogFragment choose = (DialogFragment) fm.findFragmentByTag("dlg.import");
		((ListView) choose.getView().findViewById(android.R.id.list)).setItemChecked(0, true);
		choose.getView().findViewById(R.id.sa_include_btn_ok).performClick();
		LibraryStart.settle();
		DialogFragment confirm = (DialogFragment) fm.findFragmentByTag("dlg.restore.confirm");
		if (confirm != null) {
			((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			LibraryStart.settle();
		}
	}

	@Test
	public void exportThenImportAndRestoreBringTheFavouriteBack() throws Exception {
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.firstStart(null));
		LibraryStart.pull(shelf);
		star(shelf, "Pride and Prejudice");
		File folder = new File(Environment.getExternalStorageDirectory(), "Backups");
		AppSettings.ExportImport.putFolder(folder.getPath());

		leave(shelf);
		settings = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), LibrarySettingsActivity.class));
		LibraryStart.clickPreference(screen(), "backup_preference");
		LibraryStart.clickPreference(screen(), "pref_export_data");
		DialogFragment export = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dlg.export");
		export.getView().findViewById(R.id.sa_include_btn_ok).performClick();
		LibraryStart.settle();
		String[] backups = folder.list();
		assertEquals(1, backups.length);
		assertTrue(backups[0].endsWith(".pb_backup") && new File(folder, backups[0]).isFile());

		for (String key : new String[] { "pref_import_data", "pref_restore_data" }) {
			back(shelf);
			star(shelf, "Pride and Prejudice");
			favoritesAre(shelf);
			leave(shelf);
			bringBack(key);
			back(shelf);
			favoritesAre(shelf, "Pride and Prejudice");
			leave(shelf);
		}
	}
}
