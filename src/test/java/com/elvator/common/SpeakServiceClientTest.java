/*
 * Tests the process-wide SpeakServiceClient singleton against SpeechServiceStandIn, which is
 * reached through a Binder. The Screen subclass hands its own connection a binder, the way a bind
 * would, and the client then works through that service. After each test the connection is told of
 * a disconnect and the main looper is drained, so the next test begins without a service. A
 * recorder callback and a Runnable flag collect what the client reports, and nothing is reported
 * until the main looper runs.
 */
package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.ui.CommonListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakServiceClientTest {

    /** A list screen; its own connection is told what a bind of the speech service tells it. */
    public static class Screen extends CommonListActivity {
        /**
         * Passes a null component name, as if the bind had just completed.
         */
        void connect(IBinder service) {
            mConnection.onServiceConnected(null, service);
        }

        void disconnect() {
            mConnection.onServiceDisconnected(null);
        }
    }

    /**
     * The activity is built but never set up, so onCreate does not run. Only its connection field
     * is used.
     */
    private final Screen screen = Robolectric.buildActivity(Screen.class).get();
    private final List<String> results = new ArrayList<String>();
    private final SpeechCallback recorder = new SpeechCallback() {
        @Override
        public void onSpeakResult(int speechId, int result) {
            results.add(speechId + ":" + result);
        }
    };
    /**
     * A one-element array lets the anonymous Runnable set a flag that the test can read
     * afterwards.
     */
    private final boolean[] ran = {false};
    private final Runnable onDone = new Runnable() {
        @Override
        public void run() {
            ran[0] = true;
        }
    };

    /** The stand-in as another process's service reaches the app: through the Binder, not as a local object. */
    private static IBinder remote(final SpeechServiceStandIn service) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        };
    }

    @After
    public void dropService() {
        // Without this the singleton would keep the previous test's service, and the no-service
        // case would see one.
        screen.disconnect();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void spokenTextReportsItsIdWithSuccess() {
        screen.connect(remote(new SpeechServiceStandIn()));
        SpeakServiceClient client = SpeakServiceClient.getInstance();

        int id = client.speakIdWithCallback(0, "hello", recorder);
        client.speakThenRun("done", onDone);
        // Results are posted to the main looper, so none arrive before it is idled.
        assertTrue(results.isEmpty());
        ShadowLooper.idleMainLooper();

        // The id that speakIdWithCallback returned comes back with result 0, and the text queued
        // after it runs its Runnable.
        assertEquals("[" + id + ":0]", results.toString());
        assertTrue(ran[0]);
    }

    @Test
    public void remoteSettingsReadBackAndReloadPromptFlags() {
        screen.connect(remote(new SpeechServiceStandIn()));
        SpeakServiceClient client = SpeakServiceClient.getInstance();

        // Both writes reach the service only once the looper is idled. After that the int reads
        // back as 32 rather than the default 28, and the bool has reloaded the prompt flag.
        client.setRemoteIntParam("supperedit_text_size", 32);
        client.setRemoteBool("SerialNumberPromptEnabled", true);
        ShadowLooper.idleMainLooper();

        assertEquals(32, client.getRemoteInt("supperedit_text_size", 28));
        assertTrue(client.isSerialNumberPromptEnabled());
    }

    @Test
    public void withoutServiceSpeechEndsFailedAndOnDoneStaysUnrun() {
        SpeakServiceClient client = SpeakServiceClient.getInstance();

        // With no service bound, the callback still fires, with RESULT_NO_SERVICE. onDone never
        // runs, and remote reads return the given default, here 5.
        int id = client.speakIdWithCallback(0, "hello", recorder);
        client.speakThenRun("done", onDone);
        ShadowLooper.idleMainLooper();

        assertEquals("[" + id + ":" + SpeechManager.RESULT_NO_SERVICE + "]", results.toString());
        assertFalse(ran[0]);
        assertEquals(5, client.getRemoteInt("supperedit_text_size", 5));
    }

    @Test
    public void unboundPathSendsTheServiceIntent() {
        // Both calls bypass the binder and each sends one broadcast to the phone app's action and
        // package. They differ in the extra used: speakNow for the first and speakNowToEnd for the
        // second.
        SpeakServiceClient.getInstance().speakWithIntent(RuntimeEnvironment.getApplication(), "hi");
        SpeakServiceClient.getInstance().speakBroadcast(RuntimeEnvironment.getApplication(), "there");

        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (Intent intent : sent) {
            assertEquals("com.elvator.phoneapp.SpeakServiceForApp", intent.getAction());
            assertEquals("com.elvator.phoneapp.kc", intent.getPackage());
        }
        // The spoken text is prefixed with the tag from DMApkIds.getCurrentPackage().
        assertEquals(DMApkIds.getCurrentPackage() + "hi", sent.get(0).getStringExtra("speakNow"));
        assertEquals(DMApkIds.getCurrentPackage() + "there", sent.get(1).getStringExtra("speakNowToEnd"));
        assertTrue(DMApkIds.getCurrentPackage().startsWith("[dm"));
    }
}
