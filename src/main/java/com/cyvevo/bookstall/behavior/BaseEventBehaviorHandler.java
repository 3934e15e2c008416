package com.cyvevo.bookstall.behavior;

import android.graphics.Bitmap;

import com.cyvevo.bookstall.info.ObtainThumbnail;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * How a library look handles cover requests: the queue they wait in, which one is served next,
 * and what is done to a cover image before it is shown.
 */
public abstract class BaseEventBehaviorHandler {

	/** The queue of waiting cover requests, shared by the UI and the thumbnail thread. */
	public Collection<ObtainThumbnail> getSynchronizedCollectionForThumbs() {
		return Collections.synchronizedList(new LinkedList<ObtainThumbnail>());
	}

	/**
	 * Takes the request to serve next out of the queue: the newest, which belongs to what the user
	 * looks at now. Null when the queue is empty.
	 */
	public ObtainThumbnail getNextAndRemoveElementForThumb(Collection<ObtainThumbnail> collection) {
		synchronized (collection) {
			final List<ObtainThumbnail> list = (List<ObtainThumbnail>) collection;
			return list.isEmpty() ? null : list.remove(list.size() - 1);
		}
	}

	/** @return the image to show for a decoded cover; may be the same bitmap */
	public abstract Bitmap onRawCoverBitmapObtained(Bitmap bitmap);
}
