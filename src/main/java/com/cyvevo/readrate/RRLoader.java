package com.cyvevo.readrate;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs one request in the background and keeps its response, so a restarted activity gets it
 * again without a second call.
 */
public class RRLoader extends AsyncTaskLoader<RRResponse> {

	private final RRRequest mRequest;
	private RRResponse mResponse;

	public RRLoader(Context context, RRRequest request) {
		super(context);
		mRequest = request;
	}

	@Override
	public RRResponse loadInBackground() {
		return mRequest != null ? mRequest.execute() : null;
	}

	@Override
	public void deliverResult(RRResponse data) {
		mResponse = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (mResponse != null)
			deliverResult(mResponse);
		else
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mResponse = null;
	}
}
