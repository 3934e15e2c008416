/*
 * Binds to ReaderDataService for the book-request interface and lets a worker thread wait for that
 * connection before opening the database. The constructor starts the bind. prepare blocks on a
 * one-shot latch until the service connects, disconnects or release is called, then asks the
 * service to open the database. release closes the database and unbinds. The latch counts down
 * only once, so later reconnections never make prepare wait again.
 */
package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

public class BooksRequestClient {

	private CountDownLatch mLatch;
	private BooksRequest mBooksRequest;
	private boolean mBound;
	
	public BooksRequestClient(Context ctx) {
		mLatch = new CountDownLatch(1);
		bind(ctx);
	}
	
	/**
	 * ServiceConnection callbacks arrive on the main thread, so calling this there would wait
	 * forever. If bindService failed, only release ends the wait.
	 */
	public void prepare() {
		// wait until the service connection is established or lost
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mBooksRequest != null) {
			try {
				RpcErrorState err = new RpcErrorState();
				mBooksRequest.openDb(err);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public BooksRequest getBooksRequest() {
		return mBooksRequest;
	}
	
	public void release(Context ctx) {
		if (mBooksRequest != null) {
			try {
				RpcErrorState err = new RpcErrorState();
				mBooksRequest.closeDb(err);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbind(ctx);
		mLatch.countDown();
	}
	
	private void bind(Context ctx) {
		Intent intent = new Intent(ctx, ReaderDataService.class);
		intent.setAction("com.fentaria.reader.books.dataholder.action.BIND_BOOK_REQUEST");
		mBound = ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbind(Context ctx) {
		if (mBound) {
			ctx.unbindService(mConnection);
			mBound = false;
		}
		mBooksRequest = null;
	}

	private ServiceConnection mConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BooksRequest booksRequest = BooksRequest.Stub.asInterface(service);
			if (booksRequest != null) {
				mBooksRequest = booksRequest;
			}
			mLatch.countDown();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBooksRequest = null;
			mLatch.countDown();
		}
	};
}
