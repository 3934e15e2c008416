/** Binder interface of ReaderDataService and BookScannerService (written in the form aidl generates). */
package com.cyvevo.books.dataholder;
public interface DbSocketServer extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.cyvevo.books.dataholder.DbSocketServer
  {
    private static final java.lang.String DESCRIPTOR = "com.cyvevo.books.dataholder.DbSocketServer";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.cyvevo.books.dataholder.DbSocketServer interface,
     * generating a proxy if needed.
     */
    public static com.cyvevo.books.dataholder.DbSocketServer asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.cyvevo.books.dataholder.DbSocketServer))) {
        return ((com.cyvevo.books.dataholder.DbSocketServer)iin);
      }
      return new com.cyvevo.books.dataholder.DbSocketServer.Stub.Proxy(obj);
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
        case TRANSACTION_createSocketServer:
        {
          data.enforceInterface(descriptor);
          com.cyvevo.books.dataholder.RpcErrorState _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.cyvevo.books.dataholder.RpcErrorState.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          boolean _result = this.createSocketServer(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_addClient:
        {
          data.enforceInterface(descriptor);
          this.addClient();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeClient:
        {
          data.enforceInterface(descriptor);
          this.removeClient();
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.cyvevo.books.dataholder.DbSocketServer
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
      @Override public boolean createSocketServer(com.cyvevo.books.dataholder.RpcErrorState err) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((err!=null)) {
            _data.writeInt(1);
            err.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createSocketServer, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            err.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void addClient() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_addClient, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeClient() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_removeClient, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_createSocketServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_addClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_removeClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }
  public boolean createSocketServer(com.cyvevo.books.dataholder.RpcErrorState err) throws android.os.RemoteException;
  public void addClient() throws android.os.RemoteException;
  public void removeClient() throws android.os.RemoteException;
}
