/*
 * Plugs a caller-supplied callback into the loader's onLoadInBackground step and hands back no
 * response, so all real work lives in the callback.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.content.Context;

import com.cyvevo.readrate.RRLoader;
import com.cyvevo.readrate.RRResponse;

class RRThumbnailLoader extends RRLoader{

    interface OnThumbnailLoaderCallback {
        void onThumbnailLoadInBackground();
    }

    private OnThumbnailLoaderCallback mCallback;
    
    RRThumbnailLoader(Context context, OnThumbnailLoaderCallback callback) {
        super(context, null);

        mCallback = callback;
    }
    
    @Override
    protected RRResponse onLoadInBackground() {
        
        if (mCallback != null)
            mCallback.onThumbnailLoadInBackground();
        
        // Null is returned whether or not a callback was set.
        return null;
    }
}
