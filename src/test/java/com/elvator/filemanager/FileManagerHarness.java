package com.elvator.filemanager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.SpeakServiceClient;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.app.FullScreenDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speak.service.aidl.IResultListener;

/**
 * The host's part for the file manager's tests: a mounted storage root (a temp folder), storage
 * permission granted as the user would, the MediaStore stand-in, the speech-service stand-in handed
 * to the screen's own connection (the signature check still refuses the bind), and the screen.
 */
public abstract class FileManagerHarness {
    protected final List<String> spoken = new ArrayList<String>();
    private final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
        @Override
        public void speak(String text, int priority, int mode, IResultListener listener) {
            synchronized (spoken) {
                spoken.add(text);
            }
            super.speak(text, priority, mode, listener);
        }
    };
    protected Context app;
    protected File root;
    protected MediaStoreStandIn media;
    protected FileManagerActivity screen;
    protected ActivityController<FileManagerActivity> controller;

    @Before
    public void mountStorage() throws IOException {
        CursorGestureConfig.getInstance().setToastEnabled(false);
        app = RuntimeEnvironment.getApplication();
        // A device always reports the app's signatures; this one has none, so nothing binds.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File appDir = app.getExternalFilesDirs(null)[0];
        root = new File(appDir.getPath().replaceAll("/Android/data/.*", ""));
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
        System.setProperty("elvator.market.server", "http://127.0.0.1:9");
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // FileProvider keeps the roots it read for the process; each test has its own storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
    }

    @After
    public void stop() {
        if (screen != null) {
            connection().onServiceDisconnected(null);
        }
        // The next test starts with no speech connection to lose (and rebind) either.
        SpeakServiceClient.getInstance().connectRemote(null, null, null);
        media.shutdown();
        ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(FileManagerActivity.class, "gotResult", true);
    }

    /** Writes a file under the storage root (folders made as needed). */
    protected File file(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(FileManagerActivity.class, intent);
        screen = controller.get();
        controller.setup();
        connection().onServiceConnected(null, speech);
        idle();
    }

    protected void start() {
        start(new Intent(app, FileManagerActivity.class));
    }

    private ServiceConnection connection() {
        return ReflectionHelpers.getField(screen, "mConnection");
    }

    protected void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (CommonItem item : screen.getListItems()) {
            titles.add(String.valueOf(item.getCommonTitle()));
        }
        return titles;
    }

    protected CommonItem item(String title) {
        int i = titles().indexOf(title);
        assertTrue(title + " in " + titles(), i >= 0);
        return screen.getListItems().get(i);
    }

    protected String description(String title) {
        return String.valueOf(item(title).getCommonDescription());
    }

    /** Selects the row and presses the centre key on it. */
    protected void open(String title) {
        select(title);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    protected void select(String title) {
        screen.getListView().setSelectedPosition(titles().indexOf(item(title).getCommonTitle().toString()), true, false);
        idle();
    }

    /** Holds the centre key on the row: ten key repeats, then the release. */
    protected void hold(String title) {
        select(title);
        for (int i = 0; i < 10; i++) {
            screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, i));
        }
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    protected void press(int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    protected boolean said(String text) {
        synchronized (spoken) {
            for (String s : spoken) {
                if (s.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Answers the dialog on top: its OK (right) or cancel (left) button. */
    protected void answer(boolean ok) {
        FullScreenDialog dialog = (FullScreenDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(ok ? com.elvator.support.R.id.btn_right : com.elvator.support.R.id.btn_left).performClick();
        idle();
    }

    /** Types text into the input dialog on top and confirms it. */
    protected void type(String text) {
        FullScreenDialog dialog = (FullScreenDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        answer(true);
    }

    private Intent progressIntent;

    /** The progress screen that the file manager started for a result, running. */
    protected <T extends Activity> T progress(Class<T> type) {
        Intent started = progressIntent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && started.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Lets the progress screen finish, answering its closing question (delete the sources?) if
     * it asks one, and hands its result back to the file manager as the platform would.
     */
    protected void finish(Activity progress, boolean yes) {
        waitFor(() -> progress.isFinishing() || Shadows.shadowOf(progress).peekNextStartedActivity() != null);
        Intent ask = Shadows.shadowOf(progress).getNextStartedActivity();
        if (ask != null) {
            Shadows.shadowOf(progress).receiveResult(ask, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            waitFor(progress::isFinishing);
        }
        Shadows.shadowOf(screen).receiveResult(progressIntent,
                Shadows.shadowOf(progress).getResultCode(), Shadows.shadowOf(progress).getResultIntent());
        idle();
    }

    protected void runProgress(Class<? extends Activity> type, boolean yes) {
        finish(progress(type), yes);
    }
}
