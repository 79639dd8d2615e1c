package tts.remote.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives synthesized speech: 16-bit PCM in chunks, then the end of the text. Written in the style
 * of AIDL-generated code, so a Stub can be handed to an engine as a Binder.
 */
public interface IAudioCallback extends IInterface {
    /** Local-side implementation stub class. */
    public static abstract class Stub extends Binder implements IAudioCallback {
        private static final String DESCRIPTOR = "tts.remote.audio.IAudioCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** length bytes of PCM from offset. */
    public void onAudioData(byte[] bytes, int offset, int length) throws RemoteException;

    /** The text is done: no more audio for it follows. */
    public void onComplete() throws RemoteException;
}
