/*
 * Binder interface for storing and querying cover images by hash, in the usual Stub/Proxy form.
 * asInterface returns the local object when the binder lives in the same process and otherwise
 * wraps it in a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends them under a transaction code and reads the reply. Stub.onTransact reads the
 * arguments in the same order and calls the implementation. Transaction codes and argument order
 * must match on both sides.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ThumbnailStorage extends IInterface {

	abstract class Stub extends Binder implements ThumbnailStorage {

		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.ThumbnailStorage";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder.
		 */
		public static ThumbnailStorage asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A local implementation is returned directly, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ThumbnailStorage) {
				return (ThumbnailStorage) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION; both sides use these same constants, so
		 * renumbering one breaks calls between processes built from different copies.
		 */
		static final int TRANSACTION_coverExist = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getCover = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setCover = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 3;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {

			// Answers descriptor queries from the framework with this interface's name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_coverExist: {
				// Checks the interface token that each Proxy method writes first.
				data.enforceInterface(DESCRIPTOR);
				String[] hashs = data.createStringArray();
				boolean[] result = coverExist(hashs);
				// The no-exception marker precedes the result because the Proxy calls
				// readException before reading the value.
				reply.writeNoException();
				reply.writeBooleanArray(result);
				return true;
			}
			case TRANSACTION_getCover: {
				data.enforceInterface(DESCRIPTOR);
				String hash = data.readString();
				byte[] result = getCover(hash);
				reply.writeNoException();
				reply.writeByteArray(result);
				return true;
			}
			case TRANSACTION_setCover: {
				data.enforceInterface(DESCRIPTOR);
				String hash = data.readString();
				byte[] cover = data.createByteArray();
				int priority = data.readInt();
				boolean result = setCover(hash, cover, priority);
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, and the Proxy treats any nonzero value as
				// true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_release: {
				data.enforceInterface(DESCRIPTOR);
				release();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to the Binder default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ThumbnailStorage {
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
			public boolean[] coverExist(String[] hashs) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringArray(hashs);
					// Blocks until the remote side replies; readException rethrows an exception
					// written by the remote side.
					mRemote.transact(TRANSACTION_coverExist, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createBooleanArray();
				} finally {
					// Both parcels are recycled even when the transaction throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public byte[] getCover(String hash) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(hash);
					mRemote.transact(TRANSACTION_getCover, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean setCover(String hash, byte[] cover, int priority) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(hash);
					_data.writeByteArray(cover);
					_data.writeInt(priority);
					mRemote.transact(TRANSACTION_setCover, _data, _reply, 0);
					_reply.readException();
					// Decodes the int written by onTransact for setCover.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void release() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_release, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	byte[] getCover(String hash) throws RemoteException;

	boolean[] coverExist(String[] hash) throws RemoteException;

	boolean setCover(String hash, byte[] cover, int priority) throws RemoteException;

	void release() throws RemoteException;
}
