package com.cyvevo.bookstall.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

/**
 * Pull to refresh: a vertical layout whose first child is a panel (sa_refresh_panel: label,
 * sublabel, cancel button) shown while refreshing, above the content. Pulling the content down by
 * more than four touch slops, while the refresh controller says the content is at its
 * top (or there is no controller), starts a refresh by the user (onStartRefresh(false)); startRefresh() starts one from code
 * (onStartRefresh(true)).
 */
public class RefreshLayout extends LinearLayout implements View.OnClickListener {

	public interface OnRefreshListener {
		void onStartRefresh(boolean isManual);

		void onRefreshCompleted();

		void onCancelRefreshClick();
	}

	private final View mPanel;
	private final TextView mSublabel;
	private OnRefreshListener mListener;
	private IRefreshController mRefreshController;
	private boolean mRefreshing;
	private float mDownY = -1;
	private final int mPullDistance;
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mPanel.setVisibility(View.GONE);
			if (mListener != null)
				mListener.onRefreshCompleted();
		}
	};

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPanel = LayoutInflater.from(context).inflate(R.layout.sa_refresh_panel, this, false);
		mSublabel = (TextView) mPanel.findViewById(R.id.sa_refresh_sublabel);
		mPanel.findViewById(R.id.sa_refresh_cancel).setOnClickListener(this);
		mPanel.setVisibility(View.GONE);
		addView(mPanel, 0);
		mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshController(IRefreshController refreshController) {
		mRefreshController = refreshController;
	}

	public void startRefresh() {
		startRefresh(true);
	}

	private void startRefresh(boolean isManual) {
		removeCallbacks(mHideRunnable);
		if (!mRefreshing) {
			mRefreshing = true;
			mPanel.setVisibility(View.VISIBLE);
			if (mListener != null)
				mListener.onStartRefresh(isManual);
		}
	}

	/** Ends the refresh; the panel goes after ms milliseconds. */
	public void completeRefresh(int ms) {
		if (mRefreshing) {
			mRefreshing = false;
			postDelayed(mHideRunnable, ms);
		}
	}

	public void setUpdatingSublabel(String text) {
		mSublabel.setText(text);
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mRefreshing || mRefreshController != null && !mRefreshController.isReadyForPull() ? -1 : ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && ev.getY() - mDownY > mPullDistance) {
				mDownY = -1;
				startRefresh(false);
				return true;
			}
			break;
		default:
			mDownY = -1;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null)
			mListener.onCancelRefreshClick();
	}
}
