/*
 * Defines a three-call Binder contract for file operations on paths, with a service-side Stub and
 * a client-side Proxy that share one descriptor string and three transaction codes. A client
 * passes an IBinder to asInterface and gets back either the local Stub object itself, when the
 * binder lives in the same process, or a Proxy. The Proxy packs each call's arguments into a
 * Parcel and sends them with a blocking transact. On the service side, onTransact checks the
 * interface token, reads the arguments in the order the Proxy wrote them, calls the concrete
 * delete, makeDirs or rename, and writes the boolean result back as an int.
 */
package lib.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the file operation service of the system options app (com.elvator.dmoption,
 * action com.elvator.SystemOptionService), in the style of AIDL-generated code. It deletes, makes
 * and renames files where the app itself may not; each call returns true on success.
 */
public interface IOptionService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IOptionService {
        /**
         * Interface token that each Proxy call writes first and that enforceInterface checks on
         * the service side. Both ends must use the same string; on a mismatch enforceInterface
         * throws a SecurityException and the call is rejected.
         */
        private static final String DESCRIPTOR = "lib.core.service.IOptionService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it,
            // so a caller of asInterface in the same process gets this object directly instead of
            // a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IOptionService interface, generating a proxy if needed.
         */
        public static IOptionService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must null-check the result
            // before calling through it.
            if (obj == null) {
                return null;
            }
            // This is non-null only for a binder in this process that was registered under
            // DESCRIPTOR. For a remote binder it is null, and the Proxy path below is taken.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOptionService) {
                return (IOptionService) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read the Parcel in exactly the order and with exactly the types that
            // the matching Proxy method used to write it. One mismatched read shifts every later
            // read.
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query. It answers with the
                // token and is not checked with enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_delete: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.delete(_arg0);
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before readInt. A true result is sent as 1 and false as 0.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_makeDirs: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.makeDirs(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_rename: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The current path is read first and the new path second, matching the order
                    // in which the Proxy's rename writes them.
                    String _arg1 = data.readString();
                    boolean _result = this.rename(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling, which covers framework codes
            // such as dump and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOptionService {
            /**
             * The remote binder that every call is sent through; the Proxy keeps no other state.
             */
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
            public boolean delete(String path) throws RemoteException {
                // Both parcels come from the framework pool. They are given back in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    // Flags 0 make this a blocking two-way call: the thread waits until the
                    // service's onTransact has written the reply.
                    mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
                    // If the service reported an exception in place of writeNoException, it is
                    // rethrown here on the caller's side before the result is read.
                    _reply.readException();
                    // Any non-zero int counts as true, mirroring the 1/0 encoding in onTransact.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean makeDirs(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_makeDirs, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean rename(String path, String newPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeString(newPath);
                    mRemote.transact(Stub.TRANSACTION_rename, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The codes start at FIRST_CALL_TRANSACTION and must keep these offsets on both ends.
         * Renumbering one side alone would route calls to the wrong method, for example a delete
         * request arriving as makeDirs.
         */
        static final int TRANSACTION_delete = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_makeDirs = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_rename = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public boolean delete(String path) throws RemoteException;

    public boolean makeDirs(String path) throws RemoteException;

    /**
     * path is the current name and newPath the target. They cross the binder in that order, and
     * swapping them would rename in the opposite direction.
     */
    public boolean rename(String path, String newPath) throws RemoteException;
}
