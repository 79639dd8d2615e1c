/*
 * Defines a one-way Binder callback with no arguments, as a stub and proxy pair. asInterface hands
 * back the local object when the binder is in this process, and otherwise wraps the binder in a
 * Proxy. The Proxy's onSettingsChanged sends only the interface token with FLAG_ONEWAY. The stub's
 * onTransact checks that token and then calls the subclass's onSettingsChanged. Both ends must use
 * the same descriptor and transaction code.
 */
package speak.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the one-way callback an app registers with the speech service
 * (IAudioService.registerCallback): the service calls onSettingsChanged after any of its settings
 * changes.
 */
public interface SpeechServiceStub extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class ServiceStub extends Binder implements SpeechServiceStub {
        /**
         * The interface token that is written by the proxy and checked by the stub; a different
         * string on either end makes enforceInterface refuse the call.
         */
        private static final String DESCRIPTOR = "speak.service.aidl.SpeechServiceStub";

        /** Construct the stub and attach it to the interface. */
        public ServiceStub() {
            // Makes queryLocalInterface on this binder return the object itself, so callers in the
            // same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a SpeechServiceStub interface, generating a proxy if needed.
         */
        public static SpeechServiceStub asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A hit means the object is in this process and can be called directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof SpeechServiceStub) {
                return (SpeechServiceStub) iin;
            }
            // No local object, so each call is sent through transact on the remote binder.
            return new ServiceStub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Reply to the framework's descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSettingsChanged: {
                    // The parcel holds only the token, so there are no arguments to read, and no
                    // reply is written because the call is one-way.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSettingsChanged();
                    return true;
                }
            }
            // Any other code falls through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements SpeechServiceStub {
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
            public void onSettingsChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way, with a null reply parcel: the call returns at once, and an
                    // exception thrown in the receiver's onSettingsChanged is not reported back.
                    mRemote.transact(ServiceStub.TRANSACTION_onSettingsChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        /**
         * The single method code, shared by proxy and stub.
         */
        static final int TRANSACTION_onSettingsChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onSettingsChanged() throws RemoteException;
}
