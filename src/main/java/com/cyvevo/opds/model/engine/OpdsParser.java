/*
 * Pulls one OPDS catalog page out of an XML stream in a single forward pass. parse walks the root
 * element's direct children, hands each entry to parseEntry and sorts feed-level links into
 * paging, search and navigation links. parseOpenSearch scans a description document for its Atom
 * template. Helpers that read an element's body stop on its end tag, so each caller's depth checks
 * still see the next sibling. Relative hrefs go through LinkUtil.getAbsoluteHref with the page
 * URL, and namespace prefixes are cut off by local.
 */
package com.cyvevo.opds.model.engine;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;
import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.Link;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.util.LinkUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads an OPDS 1.x (Atom) feed into a Feed and its Entries, and an OpenSearch description into
 * its Atom template. Relative hrefs are resolved against the page URL.
 */
public class OpdsParser {
	private static final String REL_ACQUISITION = "http://opds-spec.org/acquisition";
	private static final String REL_BUY = "http://opds-spec.org/acquisition/buy";
	private static final String REL_IMAGE = "http://opds-spec.org/image";
	private static final String REL_THUMBNAIL = "http://opds-spec.org/image/thumbnail";
	private static final String ATOM = "application/atom+xml";
	private static final String OPEN_SEARCH = "application/opensearchdescription+xml";

	/** What one page gave: the feed, its entries and the links the catalog row keeps. */
	public static class Result {
		public Feed feed = new Feed();
		public ArrayList<Entry> entries = new ArrayList<Entry>();
		/**
		 * Each rel="next" link of the page, made absolute, in document order.
		 */
		public ArrayList<String> nextUrls = new ArrayList<String>();
		/**
		 * Only the address of the description; parseOpenSearch must still read it to get a
		 * template.
		 */
		public String openSearchUrl;
		/**
		 * An Atom template that already holds {searchTerms}, made absolute.
		 */
		public String termSearch;
		public String icon;
	}

	/**
	 * catalogId and pageId are stamped on every entry, and pageId on the feed too; each entry also
	 * gets the host of url.
	 */
	public static Result parse(InputStream in, String url, long catalogId, int pageId)
			throws XmlPullParserException, IOException {
		XmlPullParser p = Xml.newPullParser();
		// With namespaces off, names keep their prefixes ("dc:language"), which is why local
		// strips them and attributes are fetched by prefixed names such as "opds:facetGroup".
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		p.setInput(in, null);
		Result r = new Result();
		r.feed.url = url;
		r.feed.pageId = pageId;
		String host = Uri.parse(url).getHost();
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			// Depth 2 is a direct child of the root feed element; anything deeper is read by
			// parseEntry or skipped here.
			if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != 2)
				continue;
			String name = local(p.getName());
			if ("entry".equals(name)) {
				Entry e = parseEntry(p, url);
				e.catalogId = catalogId;
				e.pageId = pageId;
				e.host = host;
				r.entries.add(e);
			} else if ("title".equals(name)) {
				// isMarkup must run before readContent, which moves past the start tag and its
				// attributes.
				r.feed.titleTagContains = isMarkup(p);
				r.feed.title = readContent(p);
			} else if ("icon".equals(name) || ("logo".equals(name) && r.icon == null)) {
				r.icon = LinkUtil.getAbsoluteHref(url, p.nextText().trim());
			} else if ("link".equals(name)) {
				String rel = attr(p, "rel"), type = attr(p, "type"), href = attr(p, "href");
				if (href == null)
					continue;
				if ("next".equals(rel)) {
					r.nextUrls.add(LinkUtil.getAbsoluteHref(url, href));
				} else if ("search".equals(rel) && type != null && type.contains(OPEN_SEARCH)) {
					r.openSearchUrl = LinkUtil.getAbsoluteHref(url, href);
				} else if ("search".equals(rel) && type != null && type.contains(ATOM) && href.contains("{searchTerms}")) {
					r.termSearch = LinkUtil.getAbsoluteHref(url, href);
				} else if (!"self".equals(rel) && !"start".equals(rel) && !"up".equals(rel)) {
					Link link = link(p, url, rel, type, href);
					link.facetGroup = attr(p, "opds:facetGroup");
					r.feed.links.add(link);
				}
			}
		}
		return r;
	}

	/**
	 * @return the Atom template of an OpenSearch description, absolute, or null
	 */
	public static String parseOpenSearch(InputStream in, String url) throws XmlPullParserException, IOException {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			if (p.getEventType() == XmlPullParser.START_TAG && "Url".equals(local(p.getName()))) {
				String type = attr(p, "type"), template = attr(p, "template");
				if (type != null && type.contains(ATOM) && template != null)
					return LinkUtil.getAbsoluteHref(url, template);
			}
		}
		return null;
	}

	/**
	 * Starts on the entry's start tag and returns on its end tag. Only direct children (depth + 1)
	 * are read, so deeper elements, such as a link's own children, are passed over; acquisition
	 * records whether any buy or acquisition link was seen.
	 */
	private static Entry parseEntry(XmlPullParser p, String url) throws XmlPullParserException, IOException {
		Entry e = new Entry();
		int depth = p.getDepth();
		boolean acquisition = false;
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth)
				break;
			if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != depth + 1)
				continue;
			String name = p.getName();
			String ln = local(name);
			if ("title".equals(name)) {
				e.titleTagContains = isMarkup(p);
				e.title = readContent(p);
			} else if (("content".equals(name) || ("summary".equals(name) && e.content == null))) {
				e.contentTagContains = isMarkup(p);
				e.content = readContent(p);
			} else if ("author".equals(name) || "contributor".equals(name)) {
				// Only the name child is kept; contributors are joined, so "A" then "B" gives "A,
				// B".
				String person = readPersonName(p);
				if (person != null) {
					if ("author".equals(name))
						e.authors.add(person);
					else
						e.contributor = e.contributor == null ? person : e.contributor + ", " + person;
				}
			} else if ("category".equals(name)) {
				// label falls back to term and the pair is stored as {label, term}; a category
				// with neither is dropped.
				String label = attr(p, "label"), term = attr(p, "term");
				if (label == null)
					label = term;
				if (label != null)
					e.categories.add(new String[] { label, term });
			} else if ("language".equals(ln)) {
				e.language = p.nextText().trim();
			} else if ("rights".equals(name)) {
				e.rights = readContent(p);
			} else if ("publisher".equals(ln)) {
				e.publisher = p.nextText().trim();
			} else if ("published".equals(name)) {
				e.published = p.nextText().trim();
			} else if ("issued".equals(ln)) {
				e.issued = p.nextText().trim();
			} else if ("format".equals(ln)) {
				e.infoFormats.add(p.nextText().trim());
			} else if ("identifier".equals(ln)) {
				String id = p.nextText().trim();
				// Only ISBN identifiers, matched case-insensitively, are kept, stored as written,
				// so "URN:ISBN:123" stays unchanged.
				if (id.toLowerCase().startsWith("urn:isbn:"))
					e.isbns.add(id);
			} else if ("extent".equals(ln)) {
				e.extents.add(p.nextText().trim());
			} else if ("link".equals(name)) {
				String rel = attr(p, "rel"), type = attr(p, "type"), href = attr(p, "href");
				if (href == null)
					continue;
				// Cover and thumbnail rels, OPDS or Stanza, set the images instead of becoming
				// links.
				if (rel != null && (rel.equals(REL_IMAGE) || rel.equals("x-stanza-cover-image"))) {
					e.image = LinkUtil.getAbsoluteHref(url, href);
				} else if (rel != null && (rel.equals(REL_THUMBNAIL) || rel.equals("x-stanza-cover-image-thumbnail"))) {
					e.thumbnail = LinkUtil.getAbsoluteHref(url, href);
				} else {
					Link link = link(p, url, rel, type, href);
					// Any buy or acquisition link makes the entry a book. The last priced one sets
					// the entry price, and acquisition MIME types are collected without
					// duplicates.
					if (link.linkType == LinkType.BUY || link.linkType == LinkType.ACQUISITION) {
						acquisition = true;
						readPrice(p, link);
						if (link.prices != null)
							e.price = link.prices;
						if (link.linkType == LinkType.ACQUISITION && type != null && !e.mimeTypeFormats.contains(type))
							e.mimeTypeFormats.add(type);
					}
					e.links.add(link);
				}
			}
		}
		// A thumbnail stands in when no full image was given.
		if (e.image == null)
			e.image = e.thumbnail;
		e.kind = acquisition ? DataTables.Entry.KIND_BOOK : DataTables.Entry.KIND_FEED;
		return e;
	}

	/**
	 * Does not move the parser. DATA hrefs are kept as they are rather than resolved; rel is
	 * tested before type, so an acquisition link with an Atom type is still an acquisition, and
	 * with no match linkType is left untouched.
	 */
	private static Link link(XmlPullParser p, String url, String rel, String type, String href) {
		Link link = new Link();
		link.hrefType = HrefType.getByHref(href);
		link.href = link.hrefType == HrefType.DATA ? href : LinkUtil.getAbsoluteHref(url, href);
		link.dataType = type;
		link.title = attr(p, "title");
		// REL_BUY begins with REL_ACQUISITION, so it must be tested first, or
		// ".../acquisition/buy" would come out as ACQUISITION.
		if (rel != null && rel.startsWith(REL_BUY))
			link.linkType = LinkType.BUY;
		else if (rel != null && rel.startsWith(REL_ACQUISITION))
			link.linkType = LinkType.ACQUISITION;
		else if (type != null && type.contains(ATOM))
			link.linkType = LinkType.FEED;
		else if (type != null && type.contains("text/html"))
			link.linkType = LinkType.HTML;
		return link;
	}

	/** Reads opds:price children of an acquisition link as "amount CURRENCY". */
	private static void readPrice(XmlPullParser p, Link link) throws XmlPullParserException, IOException {
		// A self-closed link has no children; stepping once lands on its end tag.
		if (p.isEmptyElementTag()) {
			p.next();
			return;
		}
		int depth = p.getDepth();
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth)
				break;
			// Each price found inside the link overwrites prices, so the last wins: currencycode
			// "USD" with text "4.99" gives "4.99 USD", and no currency gives "4.99".
			if (p.getEventType() == XmlPullParser.START_TAG && "price".equals(local(p.getName()))) {
				String currency = attr(p, "currencycode");
				String amount = p.nextText().trim();
				link.prices = currency != null ? amount + " " + currency : amount;
			}
		}
	}

	/**
	 * Returns the trimmed text of the last name child, or null if there is none, and stops on the
	 * person element's end tag.
	 */
	private static String readPersonName(XmlPullParser p) throws XmlPullParserException, IOException {
		String person = null;
		int depth = p.getDepth();
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth)
				break;
			if (p.getEventType() == XmlPullParser.START_TAG && "name".equals(p.getName()))
				person = p.nextText().trim();
		}
		return person;
	}

	private static boolean isMarkup(XmlPullParser p) {
		String type = attr(p, "type");
		// Any type containing "html" counts as markup; "text" or no type gives false.
		return type != null && (type.contains("html") || type.contains("xhtml"));
	}

	/** Text of an Atom text construct; for xhtml the markup of its children. */
	private static String readContent(XmlPullParser p) throws XmlPullParserException, IOException {
		// For any type but xhtml, the result is the element's trimmed text.
		if (!"xhtml".equals(attr(p, "type")))
			return p.nextText().trim();
		StringBuilder sb = new StringBuilder();
		int depth = p.getDepth();
		while (p.next() != XmlPullParser.END_DOCUMENT) {
			int ev = p.getEventType();
			if (ev == XmlPullParser.END_TAG && p.getDepth() == depth)
				break;
			// Elements below depth + 1 are rebuilt with local names and escaped attribute values,
			// while the wrapper at depth + 1 is left out: <content type="xhtml"><div><p a="x">A
			// &amp; B</p></div></content> gives <p a="x">A &amp; B</p>.
			if (ev == XmlPullParser.START_TAG && p.getDepth() > depth + 1) {
				sb.append('<').append(local(p.getName()));
				for (int i = 0; i < p.getAttributeCount(); i++)
					sb.append(' ').append(p.getAttributeName(i)).append("=\"").append(TextUtils.htmlEncode(p.getAttributeValue(i))).append('"');
				sb.append('>');
			} else if (ev == XmlPullParser.END_TAG && p.getDepth() > depth + 1) {
				sb.append("</").append(local(p.getName())).append('>');
			} else if (ev == XmlPullParser.TEXT) {
				sb.append(TextUtils.htmlEncode(p.getText()));
			}
		}
		return sb.toString().trim();
	}

	private static String attr(XmlPullParser p, String name) {
		// Looked up with no namespace, by the literal, possibly prefixed, name.
		return p.getAttributeValue(null, name);
	}

	private static String local(String name) {
		int i = name.indexOf(':');
		// "dc:language" gives "language"; a name without a colon comes back unchanged.
		return i >= 0 ? name.substring(i + 1) : name;
	}
}
