/*
 * Defines the Binder contract for a speech service. It covers typed settings read and written by
 * string key, sound effects, vibration, spoken text, listener and callback registration, and a few
 * status queries. asInterface gives callers either the in-process AudioServiceStub itself or a
 * Proxy, which marshals each call into a Parcel, sends it with a blocking transact and unpacks the
 * reply. On the service side, onTransact maps each of the 23 transaction codes to the matching
 * abstract method. It reads the arguments in the order the Proxy wrote them and then writes back
 * either nothing or a single result after writeNoException. Listener and callback arguments travel
 * as binders and are wrapped back into interfaces on arrival.
 */
package speak.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the speech service in the speech app (com.elvator.phoneapp.kc, action
 * com.elvator.phoneapp.SpeakServiceForApp), written in the style of AIDL-generated code. Apps bind
 * it through SpeakServiceClient.bindSpeakService and hand it to SpeakServiceClient.connectRemote.
 */
public interface IAudioService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class AudioServiceStub extends Binder implements IAudioService {
        /**
         * Interface token that each Proxy call writes first and that enforceInterface checks here.
         * If the two sides disagree on this string, enforceInterface throws a SecurityException
         * instead of dispatching the call.
         */
        private static final String DESCRIPTOR = "speak.service.aidl.IAudioService";

        /** Construct the stub and attach it to the interface. */
        public AudioServiceStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so callers
            // in the same process skip marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAudioService interface, generating a proxy if needed.
         */
        public static IAudioService asInterface(IBinder obj) {
            // A null binder yields null instead of a Proxy, so callers must check the result
            // before using it.
            if (obj == null) {
                return null;
            }
            // This is non-null only for a binder in this process that was registered under
            // DESCRIPTOR. A remote binder returns null here and falls through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAudioService) {
                return (IAudioService) iin;
            }
            // A new Proxy is built on each call for a remote binder. The Proxy holds nothing but
            // the binder, so extra instances only cost an allocation.
            return new AudioServiceStub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub object is itself the binder, so it can be handed out as is.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read the Parcel in exactly the order and with exactly the types that
            // the matching Proxy method used to write it. One mismatched read shifts every later
            // read and garbles the call.
            switch (code) {
                // The framework's descriptor query is answered with the token and is not checked
                // with enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBool: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Booleans cross as ints: any non-zero int reads as true, matching the 1 or 0
                    // that the Proxy writes.
                    boolean _arg1 = (0 != data.readInt());
                    boolean _result = this.getBool(_arg0, _arg1);
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getInt: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _result = this.getInt(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getString: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getString(_arg0, _arg1);
                    reply.writeNoException();
                    // writeString and readString carry null as null, so getString can hand a null
                    // result back to the caller.
                    reply.writeString(_result);
                    return true;
                }
                // Same wire layout as getString. Only the code differs, so which one the caller
                // picks decides which abstract method runs.
                case TRANSACTION_getStringPlain: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getStringPlain(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setBool: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _arg1 = (0 != data.readInt());
                    // Setters send back only the no-exception marker, so the matching Proxy reads
                    // nothing after readException.
                    this.setBool(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setInt: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.setInt(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setString: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.setString(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Keyed by a string, unlike setIntParameter at the last code, which takes an int
                // parameter id.
                case TRANSACTION_setIntParam: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.setIntParam(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersionInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _result = this.getVersionInfo(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // The two playEffect overloads share a name, so their codes carry the suffixes 9
                // and 10. Only the argument layout decoded here tells them apart.
                case TRANSACTION_playEffect_9: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = (0 != data.readInt());
                    this.playEffect(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playEffect_10: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Volume and pitch are read as floats between the effect id and the flag, the
                    // order in which the four-argument playEffect writes them.
                    float _arg1 = data.readFloat();
                    float _arg2 = data.readFloat();
                    boolean _arg3 = (0 != data.readInt());
                    this.playEffect(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_vibrate: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = (0 != data.readInt());
                    this.vibrate(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Only the interface token travels with this code; nothing is read after
                // enforceInterface.
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a strong binder and is wrapped through
                    // SpeechServiceStub.ServiceStub.asInterface before it is passed on.
                    SpeechServiceStub _arg0 = SpeechServiceStub.ServiceStub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStringWithListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The listener binder follows the key and is wrapped with
                    // IResultListener.ListenerStub.asInterface. A Proxy caller that passed a null
                    // listener wrote a null binder here.
                    IResultListener _arg1 = IResultListener.ListenerStub.asInterface(data.readStrongBinder());
                    String _result = this.getStringWithListener(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerIntListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    IResultListener _arg1 = IResultListener.ListenerStub.asInterface(data.readStrongBinder());
                    // The int returned by the service is written after the no-exception marker,
                    // and the Proxy reads it with readInt.
                    int _result = this.registerIntListener(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerStringListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    IResultListener _arg1 = IResultListener.ListenerStub.asInterface(data.readStrongBinder());
                    int _result = this.registerStringListener(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerTwoStringListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The listener comes third, after the command and its argument string, as
                    // registerTwoStringListener writes it.
                    IResultListener _arg2 = IResultListener.ListenerStub.asInterface(data.readStrongBinder());
                    int _result = this.registerTwoStringListener(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isAvailable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isEvaluationVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isEvaluationVersion();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_speak: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // Text, priority and mode come first and the listener binder last. No value is
                    // written back, so any outcome reaches the caller only through the listener.
                    IResultListener _arg3 = IResultListener.ListenerStub.asInterface(data.readStrongBinder());
                    this.speak(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_speakWithVoice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    // Three strings come in the order voice, prefix, text, followed by priority
                    // and then the listener binder.
                    IResultListener _arg4 = IResultListener.ListenerStub.asInterface(data.readStrongBinder());
                    this.speakWithVoice(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIntParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.setIntParameter(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling, which covers framework codes
            // such as dump and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAudioService {
            /**
             * The remote binder that every call goes through; the Proxy keeps no other state.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IAudioService. It reports the same token that each call of this Proxy
             * writes first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean getBool(String key, boolean defaultValue) throws RemoteException {
                // Both parcels come from the framework pool and are given back in the finally
                // block, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // The boolean is encoded as 1 or 0, which onTransact decodes with a non-zero
                    // test.
                    _data.writeInt(defaultValue ? 1 : 0);
                    // Flags 0 make this a blocking two-way call: the thread waits until the
                    // service has written the reply.
                    mRemote.transact(AudioServiceStub.TRANSACTION_getBool, _data, _reply, 0);
                    // If the service reported an exception in place of writeNoException, it is
                    // rethrown here on the caller's side before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getInt(String key, int defaultValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(defaultValue);
                    mRemote.transact(AudioServiceStub.TRANSACTION_getInt, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getString(String key, String defaultValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(defaultValue);
                    mRemote.transact(AudioServiceStub.TRANSACTION_getString, _data, _reply, 0);
                    _reply.readException();
                    // This can be null if the service returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getStringPlain(String key, String defaultValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(defaultValue);
                    mRemote.transact(AudioServiceStub.TRANSACTION_getStringPlain, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setBool(String key, boolean value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value ? 1 : 0);
                    mRemote.transact(AudioServiceStub.TRANSACTION_setBool, _data, _reply, 0);
                    // Even with no result to read, the call waits for the reply, and readException
                    // still surfaces a failure on the service side.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setInt(String key, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value);
                    mRemote.transact(AudioServiceStub.TRANSACTION_setInt, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setString(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    mRemote.transact(AudioServiceStub.TRANSACTION_setString, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setIntParam(String key, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value);
                    mRemote.transact(AudioServiceStub.TRANSACTION_setIntParam, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getVersionInfo(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(AudioServiceStub.TRANSACTION_getVersionInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void playEffect(int effect, boolean useAccessibilityVoice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(effect);
                    _data.writeInt(useAccessibilityVoice ? 1 : 0);
                    mRemote.transact(AudioServiceStub.TRANSACTION_playEffect_9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void playEffect(int effect, float volume, float pitch, boolean useAccessibilityVoice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(effect);
                    // The floats must be written in the order volume then pitch to line up with
                    // onTransact's two readFloat calls.
                    _data.writeFloat(volume);
                    _data.writeFloat(pitch);
                    _data.writeInt(useAccessibilityVoice ? 1 : 0);
                    mRemote.transact(AudioServiceStub.TRANSACTION_playEffect_10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void vibrate(int type, boolean appendEffect) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(appendEffect ? 1 : 0);
                    mRemote.transact(AudioServiceStub.TRANSACTION_vibrate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds only the interface token.
                    mRemote.transact(AudioServiceStub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(SpeechServiceStub callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of calling asBinder on
                    // null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getStringWithListener(String key, IResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // The key goes first and the listener binder second. A null listener is sent
                    // as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_getStringWithListener, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int registerIntListener(int command, IResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(command);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_registerIntListener, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int registerStringListener(String command, IResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_registerStringListener, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int registerTwoStringListener(String command, String arg, IResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeString(arg);
                    // Command, argument, then listener: this order must match the three reads in
                    // onTransact.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_registerTwoStringListener, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isAvailable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(AudioServiceStub.TRANSACTION_isAvailable, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero reply counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isEvaluationVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(AudioServiceStub.TRANSACTION_isEvaluationVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void speak(String text, int priority, int mode, IResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    _data.writeInt(priority);
                    _data.writeInt(mode);
                    // The reply carries no value. The result of the utterance comes later through
                    // the listener, if one was given.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_speak, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void speakWithVoice(String voice, String prefix, String text, int priority, IResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Voice, prefix and text are all strings, so swapping two here would not fail.
                    // onTransact would simply pass the text as the voice.
                    _data.writeString(voice);
                    _data.writeString(prefix);
                    _data.writeString(text);
                    _data.writeInt(priority);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(AudioServiceStub.TRANSACTION_speakWithVoice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setIntParameter(int parameter, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(parameter);
                    _data.writeInt(value);
                    mRemote.transact(AudioServiceStub.TRANSACTION_setIntParameter, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION and must stay the same on both ends.
         * Renumbering one side alone routes calls to the wrong method, and the argument reads then
         * no longer match.
         */
        static final int TRANSACTION_getBool = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getInt = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getString = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getStringPlain = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setBool = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setInt = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setString = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setIntParam = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getVersionInfo = (IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * The two playEffect overloads are told apart only by these two adjacent codes.
         */
        static final int TRANSACTION_playEffect_9 = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_playEffect_10 = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_vibrate = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_getStringWithListener = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_registerIntListener = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_registerStringListener = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_registerTwoStringListener = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_isAvailable = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_isEvaluationVersion = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_speak = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_speakWithVoice = (IBinder.FIRST_CALL_TRANSACTION + 21);
        /**
         * setIntParameter takes the last code, 22, which makes 23 codes in all, from offset 0 to
         * offset 22.
         */
        static final int TRANSACTION_setIntParameter = (IBinder.FIRST_CALL_TRANSACTION + 22);
    }

    /** Settings of the speech app; a missing key gives defaultValue. */
    public boolean getBool(String key, boolean defaultValue) throws RemoteException;

    /**
     * The key and defaultValue are both sent to the service, which chooses the returned value.
     */
    public int getInt(String key, int defaultValue) throws RemoteException;

    public String getString(String key, String defaultValue) throws RemoteException;

    /**
     * Same arguments and return type as getString but a separate transaction code, so the service
     * handles the two through different methods.
     */
    public String getStringPlain(String key, String defaultValue) throws RemoteException;

    public void setBool(String key, boolean value) throws RemoteException;

    public void setInt(String key, int value) throws RemoteException;

    public void setString(String key, String value) throws RemoteException;

    /** Sets an int setting; getInt reads it back. */
    public void setIntParam(String key, int value) throws RemoteException;

    /**
     * type is sent as an int, and the reply string can be null.
     */
    public String getVersionInfo(int type) throws RemoteException;

    /** Plays a sound effect (Util2.EffectType values). */
    public void playEffect(int effect, boolean useAccessibilityVoice) throws RemoteException;

    /**
     * Adds volume and pitch as floats and uses its own transaction code, separate from the
     * two-argument form.
     */
    public void playEffect(int effect, float volume, float pitch, boolean useAccessibilityVoice) throws RemoteException;

    /** Vibrates (Util2.VibrateType values). */
    public void vibrate(int type, boolean appendEffect) throws RemoteException;

    /** Stops the speech in progress and drops what is queued. */
    public void stop() throws RemoteException;

    /** The callback is told of every settings change. */
    public void registerCallback(SpeechServiceStub callback) throws RemoteException;

    /** Returns the string setting and registers the listener for the key. */
    public String getStringWithListener(String key, IResultListener listener) throws RemoteException;

    /** Runs a command of the service; the listener gets its result. Returns the listener's id. */
    public int registerIntListener(int command, IResultListener listener) throws RemoteException;

    /**
     * Like registerIntListener, but the command is a string. It returns the int that the service
     * sends back.
     */
    public int registerStringListener(String command, IResultListener listener) throws RemoteException;

    /**
     * The command and its argument are two separate strings sent ahead of the listener, and the
     * service's int answer is returned.
     */
    public int registerTwoStringListener(String command, String arg, IResultListener listener) throws RemoteException;

    /** True when the service can synthesize speech. */
    public boolean isAvailable() throws RemoteException;

    /**
     * True when the speech service runs as an evaluation version: the tools that need a full version
     * close.
     */
    public boolean isEvaluationVersion() throws RemoteException;

    /**
     * Speaks text. mode is one of SpeechManager's SPEAK modes; the listener (may be null) gets the
     * result when the utterance ends, 0 when it was spoken.
     */
    public void speak(String text, int priority, int mode, IResultListener listener) throws RemoteException;

    /**
     * Speaks text with another voice: voice names a TTS engine or a MainVoiceScene (null: the
     * service's own voice), prefix is the voice's text prefix (may be null). The listener gets the
     * result as for speak.
     */
    public void speakWithVoice(String voice, String prefix, String text, int priority, IResultListener listener) throws RemoteException;

    /** Sets a parameter of the speech engine itself. */
    public void setIntParameter(int parameter, int value) throws RemoteException;
}
