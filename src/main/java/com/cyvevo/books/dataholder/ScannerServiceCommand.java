/** Binder interface of ReaderDataService and BookScannerService (written in the form aidl generates). */
package com.cyvevo.books.dataholder;
public interface ScannerServiceCommand extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.cyvevo.books.dataholder.ScannerServiceCommand
  {
    private static final java.lang.String DESCRIPTOR = "com.cyvevo.books.dataholder.ScannerServiceCommand";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.cyvevo.books.dataholder.ScannerServiceCommand interface,
     * generating a proxy if needed.
     */
    public static com.cyvevo.books.dataholder.ScannerServiceCommand asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.cyvevo.books.dataholder.ScannerServiceCommand))) {
        return ((com.cyvevo.books.dataholder.ScannerServiceCommand)iin);
      }
      return new com.cyvevo.books.dataholder.ScannerServiceCommand.Stub.Proxy(obj);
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
        case TRANSACTION_destroy:
        {
          data.enforceInterface(descriptor);
          this.destroy();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setDbSocketServer:
        {
          data.enforceInterface(descriptor);
          com.cyvevo.books.dataholder.DbSocketServer _arg0;
          _arg0 = com.cyvevo.books.dataholder.DbSocketServer.Stub.asInterface(data.readStrongBinder());
          this.setDbSocketServer(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setIpcScannerCallback:
        {
          data.enforceInterface(descriptor);
          com.cyvevo.books.dataholder.IpcScannerCallback _arg0;
          _arg0 = com.cyvevo.books.dataholder.IpcScannerCallback.Stub.asInterface(data.readStrongBinder());
          this.setIpcScannerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startScan:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.startScan(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_scanFile:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          android.os.Bundle _arg1;
          if ((0!=data.readInt())) {
            _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.scanFile(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopScan:
        {
          data.enforceInterface(descriptor);
          this.stopScan();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_killForce:
        {
          data.enforceInterface(descriptor);
          this.killForce();
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.cyvevo.books.dataholder.ScannerServiceCommand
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
      @Override public void destroy() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setDbSocketServer(com.cyvevo.books.dataholder.DbSocketServer dbSocketServer) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((dbSocketServer!=null))?(dbSocketServer.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_setDbSocketServer, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setIpcScannerCallback(com.cyvevo.books.dataholder.IpcScannerCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_setIpcScannerCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void startScan(java.lang.String failsFilePath) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(failsFilePath);
          mRemote.transact(Stub.TRANSACTION_startScan, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void scanFile(java.lang.String path, android.os.Bundle tags) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          if ((tags!=null)) {
            _data.writeInt(1);
            tags.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_scanFile, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopScan() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_stopScan, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void killForce() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_killForce, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_destroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setDbSocketServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setIpcScannerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_startScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_scanFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_stopScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_killForce = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
  }
  public void destroy() throws android.os.RemoteException;
  public void setDbSocketServer(com.cyvevo.books.dataholder.DbSocketServer dbSocketServer) throws android.os.RemoteException;
  public void setIpcScannerCallback(com.cyvevo.books.dataholder.IpcScannerCallback callback) throws android.os.RemoteException;
  public void startScan(java.lang.String failsFilePath) throws android.os.RemoteException;
  public void scanFile(java.lang.String path, android.os.Bundle tags) throws android.os.RemoteException;
  public void stopScan() throws android.os.RemoteException;
  public void killForce() throws android.os.RemoteException;
}
