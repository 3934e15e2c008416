/** Binder interface of ReaderDataService and BookScannerService (written in the form aidl generates). */
package com.cyvevo.books.dataholder;
public interface IDataHolderService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.cyvevo.books.dataholder.IDataHolderService
  {
    private static final java.lang.String DESCRIPTOR = "com.cyvevo.books.dataholder.IDataHolderService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.cyvevo.books.dataholder.IDataHolderService interface,
     * generating a proxy if needed.
     */
    public static com.cyvevo.books.dataholder.IDataHolderService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.cyvevo.books.dataholder.IDataHolderService))) {
        return ((com.cyvevo.books.dataholder.IDataHolderService)iin);
      }
      return new com.cyvevo.books.dataholder.IDataHolderService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_putString:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.putString(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getString:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.getString(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_removeString:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.removeString(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendGoogleAnaliticsEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.sendGoogleAnaliticsEvent(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendGoogleAnaliticsEvVal:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          long _arg3;
          _arg3 = data.readLong();
          this.sendGoogleAnaliticsEvVal(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendGoogleAnaliticsTiming:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          long _arg3;
          _arg3 = data.readLong();
          this.sendGoogleAnaliticsTiming(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.cyvevo.books.dataholder.IDataHolderService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void putString(java.lang.String key, java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(key);
          _data.writeString(value);
          mRemote.transact(Stub.TRANSACTION_putString, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getString(java.lang.String key) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(key);
          mRemote.transact(Stub.TRANSACTION_getString, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void removeString(java.lang.String key) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(key);
          mRemote.transact(Stub.TRANSACTION_removeString, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendGoogleAnaliticsEvent(java.lang.String category, java.lang.String action, java.lang.String label) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(category);
          _data.writeString(action);
          _data.writeString(label);
          mRemote.transact(Stub.TRANSACTION_sendGoogleAnaliticsEvent, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendGoogleAnaliticsEvVal(java.lang.String category, java.lang.String action, java.lang.String label, long value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(category);
          _data.writeString(action);
          _data.writeString(label);
          _data.writeLong(value);
          mRemote.transact(Stub.TRANSACTION_sendGoogleAnaliticsEvVal, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendGoogleAnaliticsTiming(java.lang.String category, java.lang.String event, java.lang.String label, long duration_ms) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(category);
          _data.writeString(event);
          _data.writeString(label);
          _data.writeLong(duration_ms);
          mRemote.transact(Stub.TRANSACTION_sendGoogleAnaliticsTiming, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_putString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_removeString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_sendGoogleAnaliticsEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_sendGoogleAnaliticsEvVal = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_sendGoogleAnaliticsTiming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
  }
  public void putString(java.lang.String key, java.lang.String value) throws android.os.RemoteException;
  public java.lang.String getString(java.lang.String key) throws android.os.RemoteException;
  public void removeString(java.lang.String key) throws android.os.RemoteException;
  public void sendGoogleAnaliticsEvent(java.lang.String category, java.lang.String action, java.lang.String label) throws android.os.RemoteException;
  public void sendGoogleAnaliticsEvVal(java.lang.String category, java.lang.String action, java.lang.String label, long value) throws android.os.RemoteException;
  public void sendGoogleAnaliticsTiming(java.lang.String category, java.lang.String event, java.lang.String label, long duration_ms) throws android.os.RemoteException;
}
