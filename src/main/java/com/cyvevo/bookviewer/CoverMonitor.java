/*
 * Sends grayscale renderings of reader pages to an external cover-display app by broadcast, and
 * turns that app's broadcasts back into reader commands. The constructor registers one receiver
 * for package install and remove events and for the app's four actions, checks whether the app is
 * installed, and builds the bitmap, canvas, desaturating paint and matrix. Each session needs
 * coverMonitorOn before showImage, to set the rotation matrix and mark the start of a new reading.
 * mAccessible is static and is updated as the app is installed or removed.
 */
package com.cyvevo.bookviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.cyvevo.books.GlobalUtils;

import java.io.ByteArrayOutputStream;

public class CoverMonitor {
	private static final String TAG = "CoverMonitor";
	/**
	 * These action strings are matched exactly with equals; SHOW_TEXT_PAGE also serves as the
	 * action of the outgoing image broadcast.
	 */
	private static final String NEXT_PAGE = "com.pocketbook.coverreader.NEXT_PAGE";
	private static final String PREV_PAGE = "com.pocketbook.coverreader.PREV_PAGE";
	private static final String SHOW_TEXT_PAGE = "com.pocketbook.coverreader.SHOW_TEXT_PAGE";
	private static final String CANCEL_DEVICE_WAIT = "com.pocketbook.coverreader.CANCEL_DEVICE_WAIT";

	private static final String APP_COVERREADER = "com.pocketbook.coverreader";
	/**
	 * The gray bitmap is created HEIGHT by WIDTH, which gives an 800 by 480 landscape surface.
	 */
	public static final int WIDTH = 480, HEIGHT = 800;
	public static final int DPI = 217;
	
	private Bitmap mGrayscaleBitmap;
	private Canvas mCanvas;
	private Matrix mMatrix;
	private Paint mPaint;
	private int mImagesCount;
	/**
	 * Starts at -1 so the first coverMonitorOn always builds the matrix, whatever rotation it
	 * gets.
	 */
	private int mRotation = -1;
	private static BroadcastReceiver installsBroadcastReceiver;
	private boolean mStartingNewReading;
	private static boolean mAccessible = false;
	
	public CoverMonitor() {
		installsBroadcastReceiver = makeInstallsBroadcastReceiver();
    try {
      PackageManager pm = GlobalUtils.getApplication().getPackageManager();
      pm.getApplicationInfo(APP_COVERREADER, 0);
      mAccessible = true;
    } catch (PackageManager.NameNotFoundException e) {
    	mAccessible = false;
    }
		initGrayscaleConvert();
	}

	public void coverMonitorOn(int rotation) {
		mStartingNewReading = true;
		if (mRotation != rotation){
			// rotate the page onto the landscape cover bitmap and shift it back into view
			mMatrix.setRotate((rotation+1)*90);
			switch(rotation){
        case 0:
        	mMatrix.postTranslate(800,0);
        	break;
        case 1:
        	mMatrix.postTranslate(800,480);
        	break;
        case 2:
        	mMatrix.postTranslate(0,480);
				default:
        	break;
			}
			mRotation = rotation;
		}
	}
	
	public void coverMonitorOff() {
	}

	private BroadcastReceiver makeInstallsBroadcastReceiver() {
		BroadcastReceiver ret = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(NEXT_PAGE)) {
					ReaderActivity ract = ReaderContext.getReaderActivity();
					if (ract != null) {
						ract.onAction(Cmd.GoScreenDn);
					}
				} else if (action.equals(PREV_PAGE)) {
					ReaderActivity ract = ReaderContext.getReaderActivity();
					if (ract != null) {
						ract.onAction(Cmd.GoScreenUp);
					}
				} else if (action.equals(SHOW_TEXT_PAGE)) {
					ReaderActivity ract = ReaderContext.getReaderActivity();
					if (ract != null) {
						// SHOW_TEXT_PAGE and CANCEL_DEVICE_WAIT do no work here; they post the
						// cover on and cover off messages through the activity's handler.
						ract.handler.resendMessageDelayed(ReaderActivity.MSG_TURN_ON_COVER, null, 0);
					}
				} else if (action.equals(CANCEL_DEVICE_WAIT)) {
					ReaderActivity ract = ReaderContext.getReaderActivity();
					if (ract != null) {
						ract.handler.resendMessageDelayed(ReaderActivity.MSG_TURN_OFF_COVER, null, 0);
					}
				} else {
					// Any other action is a package event, whose data URI reads package:name, so
					// the scheme-specific part is the package name.
					Uri uri = intent.getData();
					if (uri != null && action != null) {
						String packageName = uri.getSchemeSpecificPart();
						if (packageName != null && packageName.equals(APP_COVERREADER))
								{
							if (action.equals(Intent.ACTION_PACKAGE_ADDED))
							{
								mAccessible = true;
							}
							else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
							{
								mAccessible = false;
							}
						}
						
					}
				}
			}
		};
		// The package events only match a filter that declares the package scheme, while the
		// custom actions carry no data and so need a second filter without a scheme.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		GlobalUtils.getApplication().registerReceiver(ret, intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction(NEXT_PAGE);
		intentFilter.addAction(PREV_PAGE);
		intentFilter.addAction(SHOW_TEXT_PAGE);
		intentFilter.addAction(CANCEL_DEVICE_WAIT);
		GlobalUtils.getApplication().registerReceiver(ret, intentFilter);

		return ret;
	}

	private void initGrayscaleConvert() {
		mGrayscaleBitmap = Bitmap.createBitmap(HEIGHT, WIDTH, Bitmap.Config.RGB_565);
		mCanvas = new Canvas(mGrayscaleBitmap);

		mPaint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 renders every drawn pixel in gray, so drawing through this paint does the
		// conversion with no separate pass.
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		mPaint.setColorFilter(filter);
		mMatrix = new Matrix();
	}

	public void shutdown() {
		// This one call removes both filter registrations made for the receiver.
		GlobalUtils.getApplication().unregisterReceiver(installsBroadcastReceiver);
	}
	
	public static boolean isAccessible(){
		return mAccessible ;
	}

	public void showImage(Bitmap src) {
		if (isAccessible()){
			Intent intent = new Intent(SHOW_TEXT_PAGE);
      intent.setPackage(APP_COVERREADER);
			mCanvas.drawBitmap(src, mMatrix, mPaint );
		
			// The first image after coverMonitorOn carries StartingNewReading and the current
			// rotation; later images carry only the PNG.
			if (mStartingNewReading) {
				intent.putExtra("StartingNewReading", true);
				intent.putExtra("rotation", mRotation);
				mImagesCount = 0;
				mStartingNewReading =false;
			} else
				mImagesCount++;		
			
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			mGrayscaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
			intent.putExtra("png", bs.toByteArray());

			GlobalUtils.getApplication().sendBroadcast(intent);
		}
	}
}
