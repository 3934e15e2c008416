/*
 * Defines a binder callback interface through which a book scanner reports its progress. The
 * reports cover file-system scan start, file count and end; per-directory and per-file starts;
 * newly found books; per-file results with optional tags; completion; and error codes. Stub turns
 * incoming transactions into calls on a local implementation, and its nested Proxy turns method
 * calls into one-way transactions on a remote binder. Both sides must agree on the transaction
 * codes, argument order and interface descriptor. asInterface picks between the local object and a
 * proxy.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IpcScannerCallback extends IInterface {

	public abstract static class Stub extends Binder implements IpcScannerCallback {

		/**
		 * Each proxy call writes this as an interface token and enforceInterface checks it on
		 * receipt, so a parcel meant for another interface is rejected.
		 */
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.IpcScannerCallback";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION in method order, and renumbering only one
		 * side would route calls to the wrong method; for example, FIRST_CALL_TRANSACTION + 3 must
		 * mean onStartedScan on both ends.
		 */
		static final int TRANSACTION_fsScannerStart = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_fsFoundFiles = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_fsScanEnd = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onStartedScan = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onStartedScanDir = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onStartedScanFile = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onFoundNewBooks = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onScanFinished = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onFileWasScanned = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onScanError = (IBinder.FIRST_CALL_TRANSACTION + 9);

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IpcScannerCallback
		 * interface, generating a proxy if needed.
		 */
		public static IpcScannerCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the local object is returned and calls skip parceling; otherwise
			// every call is marshalled by a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IpcScannerCallback))) {
				return ((IpcScannerCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without requiring an interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_fsScannerStart: {
				data.enforceInterface(DESCRIPTOR);
				this.fsScannerStart();
				return true;
			}
			case TRANSACTION_fsFoundFiles: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.fsFoundFiles(_arg0);
				return true;
			}
			case TRANSACTION_fsScanEnd: {
				data.enforceInterface(DESCRIPTOR);
				this.fsScanEnd();
				return true;
			}
			case TRANSACTION_onStartedScan: {
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in exactly the order the proxy wrote them, dirs first and
				// then files.
				int _arg0;
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				this.onStartedScan(_arg0, _arg1);
				return true;
			}
			case TRANSACTION_onStartedScanDir: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.onStartedScanDir(_arg0);
				return true;
			}
			case TRANSACTION_onStartedScanFile: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.onStartedScanFile(_arg0);
				return true;
			}
			case TRANSACTION_onFoundNewBooks: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.onFoundNewBooks(_arg0);
				return true;
			}
			case TRANSACTION_onScanFinished: {
				data.enforceInterface(DESCRIPTOR);
				this.onScanFinished();
				return true;
			}
			case TRANSACTION_onFileWasScanned: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				long _arg1;
				_arg1 = data.readLong();
				Bundle _arg2;
				// A leading int of 0 stands for a null bundle; any other value means a bundle
				// follows.
				if ((0 != data.readInt())) {
					_arg2 = Bundle.CREATOR.createFromParcel(data);
				} else {
					_arg2 = null;
				}
				this.onFileWasScanned(_arg0, _arg1, _arg2);
				// The bundle is written back to the reply with the same presence flag, though the
				// Proxy sends this call one-way with no reply parcel.
				if ((_arg2 != null)) {
					reply.writeInt(1);
					_arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_onScanError: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.onScanError(_arg0);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IpcScannerCallback {

			/**
			 * Binder of the remote implementation; every proxied call is sent through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void fsScannerStart() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY makes the transaction asynchronous: the caller does not wait for
					// the callback to run and receives no reply.
					mRemote.transact(Stub.TRANSACTION_fsScannerStart, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}

			@Override
			public void fsFoundFiles(int totalFiles) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(totalFiles);
					mRemote.transact(Stub.TRANSACTION_fsFoundFiles, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void fsScanEnd() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_fsScanEnd, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onStartedScan(int dirs, int files) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(dirs);
					_data.writeInt(files);
					mRemote.transact(Stub.TRANSACTION_onStartedScan, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onStartedScanDir(String dir) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dir);
					mRemote.transact(Stub.TRANSACTION_onStartedScanDir, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onStartedScanFile(String filePath) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filePath);
					mRemote.transact(Stub.TRANSACTION_onStartedScanFile, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFoundNewBooks(int count) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(count);
					mRemote.transact(Stub.TRANSACTION_onFoundNewBooks, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onScanFinished() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onScanFinished, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFileWasScanned(String filePath, long bookId, Bundle tags)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filePath);
					_data.writeLong(bookId);
					// The presence flag written here must match the check in onTransact, or the
					// receiver would misread the following data.
					if ((tags != null)) {
						_data.writeInt(1);
						tags.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onFileWasScanned, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onScanError(int err) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(err);
					mRemote.transact(Stub.TRANSACTION_onScanError, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

		}

	}

	void fsScannerStart() throws RemoteException;

	void fsFoundFiles(int totalFiles) throws RemoteException;

	void fsScanEnd() throws RemoteException;

	/**
	 * Both counts travel as ints, dirs before files.
	 */
	void onStartedScan(int dirs, int files) throws RemoteException;

	void onStartedScanDir(String dir) throws RemoteException;

	void onStartedScanFile(String filePath) throws RemoteException;

	void onFoundNewBooks(int count) throws RemoteException;

	void onScanFinished() throws RemoteException;

	/**
	 * tags may be null; it crosses the binder behind a presence flag.
	 */
	void onFileWasScanned(String filePath, long bookId, Bundle tags) throws RemoteException;

	void onScanError(int err) throws RemoteException;

}
