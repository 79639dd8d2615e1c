/*
 * Lets one app ask another process to write files through a Binder, with open, write and close as
 * the calls. Stub is the service side: it reads each incoming transaction's arguments from the
 * Parcel, calls the matching abstract method, and writes the outcome into the reply. Proxy is the
 * client side: it packs the same arguments in the same order, calls transact on the remote binder
 * and unpacks the reply. A caller opens a path first, then passes the returned handle to each
 * write and finally to close.
 */
package lib.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the file writing service of the system options app (com.elvator.dmoption,
 * action com.elvator.SystemOptionService.fordownload), in the style of AIDL-generated code. It
 * writes files where the app itself may not.
 */
public interface IDownloadService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDownloadService {
        /**
         * Proxy writes this string as the interface token of every call, and Stub checks it with
         * enforceInterface, so both processes must use exactly the same descriptor or each call
         * fails.
         */
        private static final String DESCRIPTOR = "lib.core.service.IDownloadService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering the stub under the descriptor lets queryLocalInterface find it, so a
            // caller in the same process gets the object itself from asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDownloadService interface, generating a proxy if needed.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this returns the stub, and calls skip parceling; across
            // processes it returns null, and the calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDownloadService) {
                return (IDownloadService) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than the ones below go to Binder's own handling, which answers false for
            // unknown codes.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The boolean travels as an int, 1 for true and 0 for false, matching what
                    // Proxy.open writes.
                    boolean _arg1 = (0 != data.readInt());
                    int _result = this.open(_arg0, _arg1);
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // createByteArray reads back the whole array, including its length, so the
                    // full buffer crosses the binder; offset and count arrive as separate ints.
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    this.write(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.close(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadService {
            private final IBinder mRemote;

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
            public int open(String path, boolean append) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // Arguments are written in exactly the order onTransact reads them; swapping
                    // two of them would hand the service the wrong values.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(append ? 1 : 0);
                    // With flags 0 the call blocks until the service replies, and readException
                    // rethrows an exception the service reported.
                    mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Parcels come from a pool, so both are recycled even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void write(int handle, byte[] buffer, int offset, int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(handle);
                    _data.writeByteArray(buffer);
                    _data.writeInt(offset);
                    _data.writeInt(count);
                    mRemote.transact(Stub.TRANSACTION_write, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void close(int handle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(handle);
                    mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Both sides pick the switch case by these numbers, so the service must number open, write
         * and close the same way.
         */
        static final int TRANSACTION_open = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_write = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    /**
     * Opens path for writing (append or from the start); returns the handle that write and close
     * take.
     */
    public int open(String path, boolean append) throws RemoteException;

    public void write(int handle, byte[] buffer, int offset, int count) throws RemoteException;

    public void close(int handle) throws RemoteException;
}
