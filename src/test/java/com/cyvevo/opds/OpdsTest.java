/*
 * Drives the OPDS activity as a user would, against a loopback OpdsServer serving the stub
 * catalog. Each test gets a fresh server, app process and activity in setUp, and the server is
 * stopped in tearDown. The helpers find the shown screen as the fragment in the drawer's content
 * container, read its list rows through the adapter and find dialog fragments by tag. Background
 * work that the app starts runs when the main looper is idled, so every check waits with waitFor,
 * which idles until its condition holds or 20 seconds pass.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.fragment.book.BookFragment;
import com.fentaria.reader.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * Network libraries: from the OPDS screen the sliding menu opens, against the loopback catalog
 * server (stubs/data/opds).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpdsTest {
	/**
	 * The server and activity are replaced in each setUp, so no state is kept from one test to the
	 * next.
	 */
	private OpdsServer mServer;
	private Application mApp;
	private OpdsActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = OpdsServer.start();
		// Starts the app in the process that OpdsActivity declares, passing its process name with
		// the package prefix removed.
		mApp = AppStart.start(AppStart.processOf(OpdsActivity.class).replace(AppStart.PACKAGE, ""));
		// The activity is named by its class name string in the app package, not by a class
		// reference.
		mActivity = AppStart.open(new Intent().setClassName(AppStart.PACKAGE, "com.cyvevo.opds.OpdsActivity"));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void catalogAddedByUrlShowsItsTitleAndIcon() throws Exception {
		((CatalogFragment) content()).onOptionsItemSelected(menuItem(R.id.opds_menu_add));
		AppStart.idle();
		View dlg = dialog("catalog_edit").getView();
		((EditText) dlg.findViewById(R.id.opds_edit_url)).setText(mServer.url("root.xml"));
		// button2 is the dialog's saving button, which adds the catalog with the typed URL.
		dlg.findViewById(android.R.id.button2).performClick();
		AppStart.idle();
		// Saving starts a service that fetches the catalog's root feed for its title and icon; it
		// runs here.
		runStartedService();

		waitFor("catalog title", () -> "Loopback Library".equals(text(row(0), android.R.id.title)));
		// A BitmapDrawable means the catalog icon was downloaded and decoded.
		assertTrue(((ImageView) row(0).findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void catalogOpensItsFeedSubFeedAndNextPage() throws Exception {
		openCatalog(mServer.url("root.xml"));
		// The root feed has a single entry, a link to the books sub-feed.
		waitFor("root feed", () -> list() != null && list().getCount() == 1);
		assertEquals("New books", text(row(0), android.R.id.title));

		shadowOf(list()).performItemClick(0);
		// Two rows are expected only once both the sub-feed and its next page are loaded.
		waitFor("sub-feed and its next page", () -> list() != null && list().getCount() == 2);
		assertEquals("Old Tales", text(row(0), android.R.id.title));
		assertEquals("Songs of the Sea", text(row(1), android.R.id.title));
	}

	@Test
	public void searchFindsTheMatchingBook() throws Exception {
		// added as the edit dialog adds it: the catalog feed service fetches its search template
		long id = mActivity.insertOpdsDirectory(mServer.url("root.xml"), null);
		com.cyvevo.opds.util.Util.tryLoadIconAndSearches(mActivity, id, mServer.url("root.xml"));
		runStartedService();
		waitFor("catalog with search", () -> list() != null && list().getCount() == 1
				&& "Loopback Library".equals(text(row(0), android.R.id.title)));
		shadowOf(list()).performItemClick(0);
		waitFor("root feed", () -> list() != null && list().getCount() == 1 && content() instanceof FeedFragment);
		// A search path is present only after the template was fetched and the catalog's feed is
		// open.
		assertTrue(mActivity.hasAnySearchPath());
		mActivity.onQueryTextSubmit("sea");
		// The stub server answers the search for "sea" with one entry.
		waitFor("search result", () -> list() != null && list().getCount() == 1);
		assertEquals("Songs of the Sea", text(row(0), android.R.id.title));
		// A result row's summary line shows the book's author.
		assertEquals("Ben Sailor", text(row(0), android.R.id.summary));
	}

	@Test
	public void bookPageShowsItsDataAndDownloadsOpenInTheReader() throws Exception {
		openCatalog(mServer.url("books.xml"));
		waitFor("books", () -> list() != null && list().getCount() == 2);

		shadowOf(list()).performItemClick(0);
		// The book page is ready when its buttons row holds the single download button.
		waitFor("book page", () -> content() instanceof BookFragment && content().getView() != null
				&& ((LinearLayout) content().getView().findViewById(R.id.opds_buttons)).getChildCount() == 1);
		View page = content().getView();
		assertEquals("Old Tales", text(page, R.id.opds_title));
		assertEquals("Anna Teller", text(page, R.id.opds_authors));
		// Info and categories are compared with contains because other text is shown next to these
		// values.
		assertTrue(text(page, R.id.opds_info).contains("Loopback Press"));
		assertTrue(text(page, R.id.opds_categories).contains("Folklore"));
		Button download = (Button) ((LinearLayout) page.findViewById(R.id.opds_buttons)).getChildAt(0);
		// The download button is labelled with the link's book format.
		assertEquals("TXT", download.getText().toString());

		download.performClick();
		runStartedService();
		waitFor("open book question", () -> findDialog("open_book_confirm") != null);
		// The open question carries the downloaded file's path inside the arg.args bundle; the
		// file must exist in a folder named Download.
		File book = new File(((MessageDialog) findDialog("open_book_confirm")).getArguments().getBundle("arg.args").getString("filePath"));
		assertTrue(book.getPath(), book.isFile() && book.getParentFile().getName().equals("Download"));
		accept("open_book_confirm");
		assertReaderOpened(book);

		// the zipped book is unpacked after asking, then opened
		mActivity.onBackPressed();
		AppStart.idle();
		waitFor("books again", () -> list() != null && list().getCount() == 2);
		shadowOf(list()).performItemClick(1);
		waitFor("zipped book page", () -> content() instanceof BookFragment && content().getView() != null
				&& ((LinearLayout) content().getView().findViewById(R.id.opds_buttons)).getChildCount() == 1);
		((LinearLayout) content().getView().findViewById(R.id.opds_buttons)).getChildAt(0).performClick();
		runStartedService();
		// A zip of a zipped type asks before unpacking; accepting starts a second service run that
		// unpacks it.
		waitFor("unzip question", () -> findDialog("unzip_confirm") != null);
		accept("unzip_confirm");
		runStartedService();
		waitFor("open unzipped book question", () -> findDialog("open_book_confirm") != null);
		File unzipped = new File(((MessageDialog) findDialog("open_book_confirm")).getArguments().getBundle("arg.args").getString("filePath"));
		// The unpacked file keeps the zip's base name with a txt extension.
		assertEquals("songs-of-the-sea.txt", unzipped.getName());
		accept("open_book_confirm");
		assertReaderOpened(unzipped);
	}

	@Test
	public void browsingGoesOnAfterABookPageIsLeft() throws Exception {
		openCatalog(mServer.url("root.xml"));
		waitFor("root feed", () -> list() != null && list().getCount() == 1);
		shadowOf(list()).performItemClick(0);
		waitFor("books", () -> list() != null && list().getCount() == 2);
		shadowOf(list()).performItemClick(0);
		waitFor("book page", () -> content() instanceof BookFragment && content().getView() != null
				&& "Old Tales".equals(text(content().getView(), R.id.opds_title)));
		// Two back presses leave the book page and then the books list, returning to the root
		// feed.
		mActivity.onBackPressed();
		mActivity.onBackPressed();
		waitFor("root feed again", () -> list() != null && list().getCount() == 1);

		// the next feed load writes entries that the book page's loaders would still receive
		shadowOf(list()).performItemClick(0);
		waitFor("books again", () -> list() != null && list().getCount() == 2);
		// The second row must be correct too, so the reloaded list shows both books.
		assertEquals("Songs of the Sea", text(row(1), android.R.id.title));
	}

	@Test
	public void catalogAnswering401AsksForALoginAndThenOpens() throws Exception {
		// Under private/ the server answers 401, which makes the app ask for a login.
		openCatalog(mServer.url("private/root.xml"));
		waitFor("login dialog", () -> findDialog("login") != null);
		View dlg = dialog("login").getView();
		((EditText) dlg.findViewById(R.id.opds_edit_login)).setText("reader");
		((EditText) dlg.findViewById(R.id.opds_edit_password)).setText("secret");
		dlg.findViewById(android.R.id.button2).performClick();
		waitFor("private feed", () -> list() != null && list().getCount() == 1);
		assertEquals("Members' shelf", text(row(0), android.R.id.title));
		// The login is stored for the catalog's id, which here is 1.
		assertEquals("reader", mActivity.getLogin(1));
	}

	@Test
	public void catalogThatCannotBeOpenedSaysSoAndGoesBack() throws Exception {
		openCatalog(mServer.url("missing.xml"));
		waitFor("message", () -> ShadowToast.getTextOfLatestToast() != null);
		// A feed that cannot be loaded shows opds_cant_open_feed as a toast and returns to the
		// catalog list.
		assertEquals(mActivity.getString(R.string.opds_cant_open_feed), ShadowToast.getTextOfLatestToast());
		waitFor("catalog list", () -> content() instanceof CatalogFragment);
	}

	// ----- helpers: what Android and the user do

	/** Adds a catalog as the edit dialog does and taps it in the list. */
	private void openCatalog(String url) {
		// insertOpdsDirectory returns the new catalog's id, which is negative if the insert
		// failed.
		assertTrue(mActivity.insertOpdsDirectory(url, null) >= 0);
		waitFor("catalog row", () -> list() != null && list().getCount() == 1);
		shadowOf(list()).performItemClick(0);
		AppStart.idle();
	}

	/** The service the app started (AppProcesses runs it as Android would) does its work. */
	private void runStartedService() {
		// The first idle lets the start request be queued; getNextStartedService removes it and
		// must find one, and the second idle runs the work the service posts so its results reach
		// the screen.
		AppStart.idle();
		assertNotNull("no service started", shadowOf(mApp).getNextStartedService());
		AppStart.idle();
	}

	private void assertReaderOpened(File book) {
		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity below
		// returns that same reader intent.
		waitFor("reader started", () -> {
			Intent next = shadowOf(mApp).peekNextStartedActivity();
			return next != null && "com.cyvevo.bookviewer.ReaderActivity".equals(next.getComponent().getClassName());
		});
		Intent next = shadowOf(mApp).getNextStartedActivity();
		// The reader gets the book as the intent's data path and is told, by an extra, that it was
		// launched from opds.
		assertEquals(book.getPath(), next.getData().getPath());
		assertEquals("opds", next.getStringExtra("launch.reader.from"));
	}

	private void accept(String tag) {
		// The dialog fragment's dialog is an AlertDialog; its positive button accepts.
		AlertDialog d = (AlertDialog) findDialog(tag).getDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();
	}

	private Fragment content() {
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.opds_drawer_content);
	}

	private ListView list() {
		Fragment f = content();
		// Returns null while no fragment, or no fragment view, exists, so waitFor conditions can
		// call it before the screen is built.
		return f != null && f.getView() != null ? (ListView) f.getView().findViewById(android.R.id.list) : null;
	}

	private View row(int position) {
		ListView l = list();
		// The list is measured and laid out at a fixed 480 by 800, so the adapter builds a row
		// with a real parent size; passing a null convertView makes getView build a new row rather
		// than reuse one.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		return l.getAdapter().getView(position, null, l);
	}

	private DialogFragment findDialog(String tag) {
		return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private DialogFragment dialog(String tag) {
		DialogFragment d = findDialog(tag);
		assertNotNull("no dialog " + tag, d);
		return d;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static MenuItem menuItem(final int id) {
		// getItemId returns the given id, methods returning boolean return false and all others
		// return null.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, m, args) -> m.getName().equals("getItemId") ? id : m.getReturnType() == boolean.class ? false : null);
	}

	private static void waitFor(String what, BooleanSupplier done) {
		// Polls until done holds, idling the main looper before each check; past the 20-second
		// deadline fail throws and so ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			AppStart.idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
		}
	}
}
