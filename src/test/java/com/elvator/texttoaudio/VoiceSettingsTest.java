/*
 * Registers a third-party speech engine with the package manager, chooses it at speed 15 on the
 * voice pages, and converts two lines to WAV. speakNext answers each line with one second of a 440
 * Hz tone. The test then counts the samples in the data chunk to check the audio got shorter, and
 * counts sign changes to check the pitch stayed at 440 Hz.
 */
package com.elvator.texttoaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/** The voice is chosen for a conversion: a third-party engine at a faster speed speaks the text quicker, at its pitch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TtaTestBase.App.class)
public class VoiceSettingsTest extends TtaTestBase {

	@Test
	public void aThirdPartyEngineAtSpeed15SpeaksFasterAtTheSamePitch() throws Exception {
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "org.example.tts";
		engine.serviceInfo.name = "org.example.tts.Service";
		engine.nonLocalizedLabel = "Example TTS";
		// Any service answering the TTS engine intent is listed; its label becomes the row title
		// Example TTS.
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		Intent intent = new Intent(app, TextToAudioActivity.class).putExtra("content", "One line.\nAnother line.");
		TextToAudioActivity activity = Robolectric.buildActivity(TextToAudioActivity.class, intent).setup().get();
		open(activity, "Output format");
		open(activity, "wav");

		open(activity, "Voice");
		open(activity, "Use a third-party");
		open(activity, "Example TTS");
		open(activity, "Speed");
		open(activity, "15");
		// a short delete key leaves the settings pages at once
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		ShadowLooper.idleMainLooper();
		// Row 2 reading Voice shows the main settings page is back after a single short delete
		// key.
		assertTrue(activity.getListItems().toString(), title(activity.getListItems().get(2)).equals("Voice"));

		open(activity, "Start");
		// A single row means the conversion has started.
		waitFor(() -> activity.getListItems().size() == 1);
		connectSpeech(activity);
		speakNext(1000);
		speakNext(1000);
		List<TextToAudioEntity> tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "taskManager"), "items");
		waitFor(() -> tasks.get(0).status == TextToAudioStatus.SUCCESS);

		assertTrue(tasks.get(0).inVoice, tasks.get(0).inVoice.startsWith("3;org.example.tts:[s15]"));
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(tasks.get(0).audioPath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The data size is at offset 40 of the 44-byte header, and each 16-bit sample takes two
		// bytes.
		int samples = wav.getInt(40) / 2;
		// 2 s of speech at tempo 1.6 take about 1.25 s
		assertTrue(String.valueOf(samples), samples > 18000 && samples < 22000);
		int crossings = 0;
		for (int i = 1; i < samples; i++) {
			// A crossing is counted whenever consecutive samples differ in sign; the samples start
			// at byte 44.
			if ((wav.getShort(44 + 2 * i - 2) < 0) != (wav.getShort(44 + 2 * i) < 0)) {
				crossings++;
			}
		}
		// still 440 Hz: two zero crossings per period
		assertEquals(440, crossings * 16000 / 2 / samples, 15);
	}
}
