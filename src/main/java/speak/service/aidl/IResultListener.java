/*
 * Defines a one-way Binder callback that carries one int, as a stub and proxy pair. A caller
 * holding a remote IBinder gets a Proxy from asInterface. The Proxy's onResult packs the interface
 * token and the int into a Parcel and sends it without waiting for a reply. On the receiving side
 * the stub's onTransact checks the token, reads the int and calls the subclass's onResult. Both
 * ends depend on the same descriptor string and transaction code.
 */
package speak.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a one-way result listener handed to the speech service: the service calls
 * onResult with an int result (for a spoken utterance, 0 is success).
 */
public interface IResultListener extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class ListenerStub extends Binder implements IResultListener {
        /**
         * Both ends must agree on this string: the proxy writes it as the interface token, and
         * enforceInterface in onTransact rejects a parcel that carries any other.
         */
        private static final String DESCRIPTOR = "speak.service.aidl.IResultListener";

        /** Construct the stub and attach it to the interface. */
        public ListenerStub() {
            // Registers this object as its own local interface, so asInterface on a binder from
            // the same process returns the object itself instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IResultListener interface, generating a proxy if needed.
         */
        public static IResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null match means the binder lives in this process, so calls go straight to the
            // object and nothing is parceled.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IResultListener) {
                return (IResultListener) iin;
            }
            // Otherwise the binder belongs to another process, and every call is marshalled
            // through transact.
            return new ListenerStub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query; this is the only case that writes
                    // to reply.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // Values are read in the order the proxy wrote them, token first and then the
                    // int; nothing goes into reply because the call is one-way.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.onResult(_arg0);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IResultListener {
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
            public void onResult(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // With FLAG_ONEWAY, transact returns without waiting for the receiver, and the
                    // reply parcel is null because none comes back; an exception thrown by the
                    // receiver's onResult does not reach this caller.
                    mRemote.transact(ListenerStub.TRANSACTION_onResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Done in finally, so the pooled parcel is released even when transact throws.
                    _data.recycle();
                }
            }
        }

        /**
         * The only method code; the proxy and the stub must both use this value.
         */
        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onResult(int result) throws RemoteException;
}
