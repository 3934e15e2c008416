/*
 * Generates one cover thumbnail for a book in the background through a thumbnail generator service
 * and hands the decoded bitmap to a BitmapWaiter on the UI thread. The service client is created
 * in onPreExecute, then prepared and released inside doInBackground.
 */
package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.ThumbGeneratorClient;

public class SingleThumbGenerationClient extends AsyncTask<Void, Void, Bitmap> {

    private final String mBookPath;
    private final CoverSizes mCoverSizes;
    private final Context mContext;
    private BitmapWaiter mListener;
    private ThumbGeneratorClient mThumbGeneratorClient;

    public SingleThumbGenerationClient(Context context, String bookPath, CoverSizes coverSizes,
            BitmapWaiter listener) {
        mContext = context;
        mCoverSizes = coverSizes;
        mBookPath = bookPath;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mThumbGeneratorClient = new ThumbGeneratorClient(mContext);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        mThumbGeneratorClient.prepare();
        // The finally block releases the client in every case: when generation returns data, when
        // it returns nothing and when it throws RemoteException.
        try {
            byte[] bytes = mThumbGeneratorClient.getGeneratorThumbnail().
                    generate(mBookPath, mCoverSizes.w, mCoverSizes.h, true);
            // Null or empty bytes leave the bitmap null. decodeByteArray also returns null for
            // data it cannot decode.
            if (bytes != null && bytes.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            mThumbGeneratorClient.release(mContext);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The listener must be non-null. It is called even when generation failed, and the bitmap
        // is then null.
        mListener.onBitmapGenerated(mBookPath, bitmap);
    }
}
