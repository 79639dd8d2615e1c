package com.elvator.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import com.elvator.common.CursorGestureConfig;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.app.InputDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import speak.service.aidl.IResultListener;

/** The host's part for the recorder tests: the application's start, granted permissions, a mounted card, the speech app. */
class RecorderHost {
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> spoken = Collections.synchronizedList(new ArrayList<String>());

	RecorderHost() {
		// A device always reports an installed package's signatures; this one has none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// offline: the daily update check is skipped
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RecordManager.getInstance().init(app); // as ToolBoxApplication does
		ShadowStatFs.registerStats(RecordManager.getInstance().getSavePath(), 100000, 50000, 50000);
		// every sound (the prompt tone, a recording) plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the speech app's lists, not toast mode
		CursorGestureConfig.getInstance().setToastEnabled(false);
		ShadowLooper.idleMainLooper();
	}

	/** The next screen decides toast mode afresh. */
	void close() {
		RecordManager.serviceConnection.onServiceDisconnected(null);
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
	}

	/** The speech app, handed to the recorder's own connection as a bind would. */
	void connectSpeech() {
		connectSpeech(RecordManager.serviceConnection);
	}

	void connectSpeech(ServiceConnection connection) {
		connection.onServiceConnected(null, new SpeechServiceStandIn() {
			@Override
			public void speak(String text, int priority, int mode, IResultListener listener) {
				spoken.add(text);
				super.speak(text, priority, mode, listener);
			}
		});
		ShadowLooper.idleMainLooper();
	}

	/** Types the text into the open input dialog and confirms it. */
	static void answer(String text) {
		InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(com.elvator.support.R.id.name)).setText(text);
		input.findViewById(com.elvator.support.R.id.btn_right).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits, letting the main thread run, until what another thread does has come true. */
	static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	File saveDir() {
		return new File(RecordManager.getInstance().getSavePath());
	}

	/** The next service start of that class the app asked for, or null. */
	Intent startedService(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}
}
