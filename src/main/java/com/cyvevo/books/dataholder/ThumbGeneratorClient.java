/*
 * Binds to GeneratorThumbnailService on construction and exposes the interface it returns. The
 * latch opens once, on the first connect, disconnect or release. prepare blocks until then, and
 * getGeneratorThumbnail may still be null after a disconnect.
 */
package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public class ThumbGeneratorClient {
	private GeneratorThumbnail mGeneratorThumbnail;
	private boolean mBound;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mGeneratorThumbnail = null;
			// The latch is also counted down on disconnect, so a thread waiting in prepare is not
			// left blocked.
			mLatch.countDown();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mGeneratorThumbnail = GeneratorThumbnail.Stub.asInterface(binder);
			mLatch.countDown();
		}
	};
	/**
	 * A count of one means only the first countdown matters; later connects do not re-arm it.
	 */
	private CountDownLatch mLatch = new CountDownLatch(1);

	public ThumbGeneratorClient(Context c) {
		bind(c);
	}

	public void prepare() {
		try {
			// An interrupt is printed and the method returns without waiting further.
			mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void release(Context c) {
		unbind(c);
		// Counting down on release frees any thread still waiting in prepare.
		mLatch.countDown();
	}

	public GeneratorThumbnail getGeneratorThumbnail() {
		return mGeneratorThumbnail;
	}

	private void bind(Context c) {
		Intent generatorIntent = new Intent("com.fentaria.reader.books.dataholder.action.BIND_THUMBNAIL_GENERATOR");
		generatorIntent.setClass(c, GeneratorThumbnailService.class);
		c.bindService(generatorIntent, mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	/**
	 * Unbinds only while a binding is held.
	 */
	private void unbind(Context c) {
		if (mBound) {
			c.unbindService(mConnection);
			mBound = false;
		}
	}
}
