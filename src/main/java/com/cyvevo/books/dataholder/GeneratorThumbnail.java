/*
 * Binder interface for asking another process to produce a book file's thumbnail as bytes at a
 * given width and height. asInterface returns the local Stub implementation when the binder lives
 * in the same process, or else a Proxy that marshals the call. On the serving side, the Stub's
 * onTransact unmarshals the call and invokes the implementation's generate. Proxy and onTransact
 * must write and read the arguments in the same order under the same transaction code.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GeneratorThumbnail extends IInterface {

	byte[] generate(String bookPath, int width, int height, boolean removeAfterCreate) throws RemoteException;
	
	public static abstract class Stub extends Binder  implements GeneratorThumbnail {
		/**
		 * The Proxy writes this as the interface token and enforceInterface checks it, so both
		 * sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.GeneratorThumbnail";
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
        /**
         * Cast an IBinder object into an GeneratorThumbnail interface,
         * generating a proxy if needed.
         */
        public static GeneratorThumbnail asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface!=null)&&(iface instanceof GeneratorThumbnail))) {
                return ((GeneratorThumbnail)iface);
            }
            return new Proxy(obj);
        }

        @Override 
        public IBinder asBinder() {
            return this;
        }

        @Override 
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
        	switch (code) {
	        	case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            // Reads the path, width, height and flag in the order Proxy writes them; the
	            // boolean travels as an int, where any non-zero value means true.
	            case TRANSACTION_generate: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	        		int _arg1;
	        		_arg1 = data.readInt();
	        		int _arg2;
	        		_arg2 = data.readInt();
	        		boolean _arg3;
	        		_arg3 = (0!=data.readInt());
	                byte[] _result = this.generate(_arg0, _arg1, _arg2, _arg3);
	                // Marks success before the result, so the proxy's readException finds no
	                // exception; a null array is written as a null marker and read back as null.
	                reply.writeNoException();
	                reply.writeByteArray(_result);
	                return true;
	            }
        	}
            // Any other code falls to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
       private static class Proxy implements GeneratorThumbnail {
            private IBinder mRemote;
            
            Proxy (IBinder remote) {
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
            public byte[] generate(String bookPath, int width, int height, boolean removeAfterCreate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(bookPath);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt((removeAfterCreate?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_generate, _data, _reply, 0);
                    // Rethrows on this side an exception that the serving side wrote into the
                    // reply.
                    _reply.readException();
                     _result = _reply.createByteArray();
                }
                finally {
                    // The parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        
        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION, the lowest code for user-defined calls.
         */
        static final int TRANSACTION_generate = 1;
	}

}
