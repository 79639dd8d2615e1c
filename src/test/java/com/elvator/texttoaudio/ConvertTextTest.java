/*
 * Drives the text-to-audio screen end to end under Robolectric. convert opens the screen with
 * typed text, picks the format and voice by row title, and presses Start. It then hands the speech
 * service to the task manager and polls the task manager's own list until its single task succeeds
 * or fails. The tests read the written file and check its container by hand: a canonical WAV
 * header, MPEG-1 layer III frames closed by an ID3v1 tag, or ADTS frames around an AAC encoder's
 * output. Two tests check that an unusable voice or a stopped Naver server ends in FAILED.
 */
package com.elvator.texttoaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/** Typed text becomes a WAV, MP3 or M4A file, spoken by the Naver voice (its stand-in server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TtaTestBase.App.class)
public class ConvertTextTest extends TtaTestBase {
	/**
	 * Row titles are matched by prefix, so this picks the row whose title begins with these words.
	 */
	private static final String NAVER = "Use the Naver";

	/** Converts the text with the voice (null: the default) into format; returns the finished task. */
	private TextToAudioEntity convert(String text, String format, String voice) throws Exception {
		// The content extra carries the text itself; the file tests pass a path or paths extra
		// instead.
		Intent intent = new Intent(app, TextToAudioActivity.class).putExtra("content", text);
		TextToAudioActivity activity = Robolectric.buildActivity(TextToAudioActivity.class, intent).setup().get();
		open(activity, "Output format");
		open(activity, format);
		// With null the voice page is never opened, and the voice stays as the screen sets it.
		if (voice != null) {
			open(activity, "Voice");
			open(activity, voice);
			// Two steps back leave the voice choice and the voice page, so the next lookup finds
			// Start on the settings list again; select fails if that row is missing.
			activity.back();
			activity.back();
		}
		open(activity, "Start");
		// The static instance and a list of exactly one row show the conversion has started;
		// connectSpeech reads the task manager field by reflection, so it must wait for this.
		waitFor(() -> TextToAudioActivity.instance != null && activity.getListItems().size() == 1);
		connectSpeech(activity);
		// The list is read once but stays the task manager's own object, so the polling below sees
		// each status change made to its entry.
		List<TextToAudioEntity> tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "taskManager"), "items");
		// Waiting for either end state lets the failure tests return too; waitFor gives up after a
		// minute.
		waitFor(() -> tasks.get(0).status == TextToAudioStatus.SUCCESS || tasks.get(0).status == TextToAudioStatus.FAILED);
		return tasks.get(0);
	}

	@Test
	public void typedTextBecomesAWavFile() throws Exception {
		TextToAudioEntity task = convert("Hello world.\nThis is a test.", "wav", NAVER);

		assertEquals(TextToAudioStatus.SUCCESS, task.status);
		byte[] wav = Files.readAllBytes(new File(task.audioPath).toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Canonical 44-byte little-endian WAV header: the RIFF size is the file length less 8, the
		// channel count is at offset 22, the sample rate at 24 and the data size at 40.
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(1, header.getShort(22));
		assertEquals(16000, header.getInt(24));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(wav.length - 44, header.getInt(40));
		// At 16 kHz, 16-bit mono is 32000 bytes a second, so more than 16000 bytes means over half
		// a second of audio.
		assertTrue(wav.length > 16000);
	}

	@Test
	public void typedTextBecomesAnMp3FileOfWholeFrames() throws Exception {
		TextToAudioEntity task = convert("Good morning, everyone.", "mp3", NAVER);

		assertEquals(TextToAudioStatus.SUCCESS, task.status);
		byte[] mp3 = Files.readAllBytes(new File(task.audioPath).toPath());
		int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int frames = 0;
		int end = mp3.length - 128; // the encoder ends the stream with an ID3v1 tag
		assertEquals("TAG", new String(mp3, end, 3, "US-ASCII"));
		// Each pass checks one frame header and jumps by that frame's length, so a wrong length
		// lands the next check off a sync word; the loop ends once at reaches the tag.
		for (int at = 0; at < end; frames++) {
			// MPEG-1 layer III at 44.1 kHz, mono, as the encoder was set up
			assertEquals(0xFF, mp3[at] & 0xFF);
			assertEquals(0xFA, mp3[at + 1] & 0xFE);
			assertEquals(0, (mp3[at + 2] >> 2) & 3);
			assertEquals(3, (mp3[at + 3] >> 6) & 3);
			// A layer III frame is 144000 × bitrate / sample rate bytes plus the padding bit, and
			// the bitrate index is the top nibble of the third byte. For example, 128 kbps without
			// padding gives 18432000 / 44100 = 417 bytes.
			at += 144000 * kbps[(mp3[at + 2] >> 4) & 15] / 44100 + ((mp3[at + 2] >> 1) & 1);
		}
		// Each layer III frame holds 1152 samples, so at least 39 frames are needed at 44.1 kHz:
		// 38 × 1152 = 43776 falls short of 44100.
		assertTrue(frames * 1152 > 44100); // more than a second of speech
	}

	@Test
	public void typedTextBecomesMonoAdtsFramesInAnM4aFile() throws Exception {
		// The device's AAC encoder: one frame out for each PCM buffer in, 1/16 of its size
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(160000, 160000,
				(in, out) -> out.put(new byte[in.remaining() / 16])));
		// The encoder registered above writes only zero bytes, so every sync word and header field
		// checked below must come from the app's own framing.
		TextToAudioEntity task = convert("Good evening.", "m4a", NAVER);

		assertEquals(TextToAudioStatus.SUCCESS, task.status);
		// Despite the .m4a name, the file is read as ADTS frames from its very first byte, with
		// nothing before them.
		assertTrue(task.audioPath.endsWith(".m4a"));
		byte[] aac = Files.readAllBytes(new File(task.audioPath).toPath());
		int frames = 0;
		for (int at = 0; at < aac.length; frames++) {
			assertEquals(0xFF, aac[at] & 0xFF);
			assertEquals(0xF1, aac[at + 1] & 0xF7); // ADTS sync, no CRC
			assertEquals(1, (aac[at + 2] >> 6) & 3); // AAC LC
			assertEquals(8, (aac[at + 2] >> 2) & 15); // 16000 Hz
			// The 3-bit channel configuration straddles bytes 2 and 3: the low bit of byte 2 is
			// its high bit, and the top two bits of byte 3 are the rest.
			assertEquals(1, ((aac[at + 2] & 1) << 2) | ((aac[at + 3] >> 6) & 3)); // mono
			// The ADTS frame length is 13 bits spread over bytes 3 to 5 and includes the header,
			// so adding it reaches the next sync word.
			at += ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xFF) >> 5);
		}
		// More than one frame shows the PCM reached the encoder in several buffers.
		assertTrue(frames > 1);
	}

	@Test
	public void convertedAgainAsMp3ItKeepsItsName() throws Exception {
		// A first conversion to WAV, whose path is kept to compare against after the format
		// change.
		TextToAudioEntity task = convert("Waves of wavy water.", "wav", NAVER);
		String wav = task.audioPath;
		// convert does not return the screen, so the running one is taken from the static
		// instance.
		TextToAudioActivity activity = TextToAudioActivity.instance;
		select(activity, "Waves");
		// The delete key on the selected task opens that task's menu, which holds Convert again.
		deleteKey(activity);
		open(activity, "Convert again");
		open(activity, "Output format");
		open(activity, "mp3");
		open(activity, "Start");
		waitFor(() -> task.status == TextToAudioStatus.SUCCESS);
		// Only the extension changes: a path ending in name.wav must become name.mp3 in the same
		// folder.
		assertEquals(wav.substring(0, wav.length() - 3) + "mp3", task.audioPath);
	}

	@Test
	public void aVoiceNoEngineHereSpeaksFailsTheTaskInsteadOfWaiting() throws Exception {
		// the default voice follows the speech app's settings (no engine here synthesizes it)
		TextToAudioEntity task = convert("Hello.", "wav", null);

		assertEquals(TextToAudioStatus.FAILED, task.status);
		// File.length is 0 for a missing file, so this holds whether no file was made or it was
		// left empty.
		assertFalse(new File(task.audioPath).length() > 0);
	}

	@Test
	public void aNaverRequestThatGetsNoSpeechFailsTheTask() throws Exception {
		// With the server stopped before Start, the request gets no speech at all.
		naver.stop();
		TextToAudioEntity task = convert("Hello.", "wav", NAVER);

		assertEquals(TextToAudioStatus.FAILED, task.status);
	}
}
