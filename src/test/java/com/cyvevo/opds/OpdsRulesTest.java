/*
 * Tests, without a running server, the pieces the OPDS screens depend on: the feed parser's
 * mapping of a stored Atom feed into a feed, entries, links and next-page URLs, the rendering of
 * an XHTML title, per-URL page state updates through the content provider, and the zip and MIME
 * checks in BookType.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cyvevo.opds.db.data.DataProvider;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.manager.DataOperationManager;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.model.engine.OpdsParser;
import com.cyvevo.opds.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

/** The rules the OPDS jobs rest on: the feed mapping, page states, archive detection. */
@RunWith(RobolectricTestRunner.class)
public class OpdsRulesTest {

	@Test
	public void feedEntriesLinksAndNextPageAreMapped() throws Exception {
		String url = "http://127.0.0.1:1/cat/books.xml";
		// The expected hrefs are absolute URLs under the URL given here, so the parser resolves
		// the feed's links against it; the file is read from the stubs folder relative to the
		// working directory.
		OpdsParser.Result r = OpdsParser.parse(new FileInputStream("stubs/data/opds/books.xml"), url, 7, 3);
		assertEquals("New books", r.feed.title);
		assertEquals("http://127.0.0.1:1/cat/books2.xml", r.nextUrls.get(0));
		Entry e = r.entries.get(0);
		assertEquals("Old Tales", e.title);
		assertEquals(DataTables.Entry.KIND_BOOK, e.kind);
		// Authors come back as a List, so toString gives the bracketed form.
		assertEquals("[Anna Teller]", e.authors.toString());
		// Each category is an array whose first element holds the label.
		assertEquals("Folklore", e.categories.get(0)[0]);
		assertEquals(LinkType.ACQUISITION, e.links.get(0).linkType);
		assertEquals("http://127.0.0.1:1/cat/books/old-tales.txt", e.links.get(0).href);
		assertEquals(LinkType.HTML, e.links.get(1).linkType);
		// The acquisition link's dataType is a MIME type that BookType maps to TXT.
		assertEquals(BookType.TXT, BookType.getByMimeType(e.links.get(0).dataType));
	}

	@Test
	public void xhtmlTitleShowsItsEscapedTextAsText() throws Exception {
		// An XHTML title: the escaped entities inside the div must come out as literal characters,
		// and the b element contributes only its text.
		String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title type=\"xhtml\">"
				+ "<div xmlns=\"http://www.w3.org/1999/xhtml\">The &lt;body&gt; tag &amp; <b>more</b></div></title></entry></feed>";
		Entry e = OpdsParser.parse(new ByteArrayInputStream(feed.getBytes("UTF-8")), "http://127.0.0.1:1/f.xml", 7, 3).entries.get(0);
		// formatTextWithTags combines the title text with titleTagContains to build the shown
		// text.
		assertEquals("The <body> tag & more", Util.formatTextWithTags(e.title, e.titleTagContains).toString());
	}

	@Test
	public void pageStateIsUpdatedForItsUrlOnly() {
		// Registers DataProvider under its authority, so DataOperationManager's inserts and
		// queries through the content resolver reach it.
		Robolectric.setupContentProvider(DataProvider.class, DataTables.AUTHORITY);
		DataOperationManager ops = new DataOperationManager(RuntimeEnvironment.getApplication());
		// Both URLs go to page id 5; per the assertions below each starts in STATE_IDLE.
		ops.insertUrlsToPage(new String[] { "http://a/1", "http://a/2" }, new long[] { 1, 1 }, false, 5, false);
		ops.updateStateToPage("http://a/2", 5, DataTables.Page.STATE_COMPLETED);
		Cursor c = ops.query(DataTables.Page.CONTENT_URI, new String[] { "url", "state" }, "_pageId = ?", new String[] { "5" }, "_id", 5);
		assertTrue(c.moveToFirst());
		assertEquals(DataTables.Page.STATE_IDLE, c.getInt(1));
		assertTrue(c.moveToNext());
		assertEquals(DataTables.Page.STATE_COMPLETED, c.getInt(1));
		c.close();
		ops.release();
	}

	@Test
	public void onlyAZipOfAZippedTypeIsUnpacked() throws Exception {
		File zip = new File("stubs/data/opds/books/songs-of-the-sea.zip");
		File txt = new File("stubs/data/opds/books/old-tales.txt");
		// isZippedFile judges by the file path; a type that is not zipped, such as TXT, says false
		// even for a zip file.
		assertTrue(BookType.TXT_ZIP.isZippedFile(zip.getPath()));
		assertFalse(BookType.TXT_ZIP.isZippedFile(txt.getPath()));
		assertFalse(BookType.TXT.isZippedFile(zip.getPath()));
		// An unknown MIME type maps to null rather than to a default type.
		assertNull(BookType.getByMimeType("application/x-unknown"));
	}
}
