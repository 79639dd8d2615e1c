package com.elvator.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.R;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommonListActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import speak.service.aidl.IResultListener;

/** The notepad's provider, a list screen to host its levels, background work run at once, and what is spoken. */
public abstract class NoteTestBase {

	public static class Host extends CommonListActivity {
	}

	protected final Context app = RuntimeEnvironment.getApplication();
	protected final ContentResolver resolver = app.getContentResolver();
	protected final List<String> spoken = new ArrayList<String>();
	protected final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
		@Override
		public void speak(String text, int priority, int mode, IResultListener listener) {
			spoken.add(text);
			super.speak(text, priority, mode, listener);
		}
	};

	@Before
	public void setUpNotepad() {
		// A device always reports an installed package's signatures; this one has none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(DmNoteProvider.class, "dmnote1");
	}

	@After
	public void tearDownNotepad() {
		// no later test reaches this stand-in (or rebinds through this test's connection)
		SpeakServiceClient.getInstance().connectRemote(null, null, null);
	}

	/** Whether this text was spoken (the client puts its own prefix before each text). */
	protected boolean said(String text) {
		for (String s : spoken) {
			if (s.endsWith(text)) {
				return true;
			}
		}
		return false;
	}

	protected <T extends CommonListActivity> T connect(T activity) {
		ReflectionHelpers.<ServiceConnection>getField(activity, "mConnection").onServiceConnected(null, speech);
		return activity;
	}

	protected Host host() {
		return connect(Robolectric.buildActivity(Host.class).setup().get());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> items(CommonListActivity activity) {
		List<String> texts = new ArrayList<String>();
		for (CommonItem item : activity.getListItems()) {
			texts.add(String.valueOf(item.getCommonTitle()));
		}
		return texts;
	}

	/** Each row as "title: description". */
	protected static List<String> rows(CommonListActivity activity) {
		List<String> rows = new ArrayList<String>();
		for (CommonItem item : activity.getListItems()) {
			Object description = item.getCommonDescription();
			rows.add(item.getCommonTitle() + (description == null || "".equals(description) ? "" : ": " + description));
		}
		return rows;
	}

	/** Taps the row that shows this text on the current level. */
	protected static void tap(CommonListActivity activity, String text) {
		int i = items(activity).indexOf(text);
		if (i < 0) {
			throw new AssertionError(text + " not in " + items(activity));
		}
		activity.getCurrentFragment().onItemClick(null, null, i, i);
		idle();
	}

	/** Answers the dialog that shows: OK (or Yes) when ok, else Cancel. */
	protected static void answer(boolean ok) {
		FullScreenDialog dialog = (FullScreenDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(ok ? R.id.btn_right : R.id.btn_left).performClick();
		idle();
	}

	/** Types text into the input dialog that shows and presses OK. */
	protected static void type(String text) {
		FullScreenDialog dialog = (FullScreenDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(text);
		answer(true);
	}

	protected int add(String title, String content, String category, int del) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("content", content);
		cv.put("category", category);
		cv.put("del", del);
		cv.put("cdate", 1700000000);
		cv.put("mdate", 1700000000);
		return Integer.parseInt(resolver.insert(DmNoteProvider.CONTENT_URI, cv).getLastPathSegment());
	}

	protected List<NoteBean> notes() {
		List<NoteBean> notes = new ArrayList<NoteBean>();
		Cursor c = resolver.query(DmNoteProvider.CONTENT_URI, null, null, null, "id");
		while (c.moveToNext()) {
			notes.add(NoteBean.fromCursor(c));
		}
		c.close();
		return notes;
	}
}
