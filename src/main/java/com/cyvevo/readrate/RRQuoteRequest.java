package com.cyvevo.readrate;

/**
 * Posts a quote of a book with a comment, to be shared on the given social networks.
 */
public class RRQuoteRequest extends RRRequest {

	public RRQuoteRequest(String bookId) {
		super("/api/quote", true);
		putParam("book_id", bookId);
	}

	public void setOuote(String quote) {
		putParam("quote", quote);
	}

	public void setComment(String comment) {
		putParam("comment", comment);
	}

	/** Network ids joined by "|". */
	public void setSocialNetworks(String ids) {
		putParam("social_networks", ids);
	}
}
