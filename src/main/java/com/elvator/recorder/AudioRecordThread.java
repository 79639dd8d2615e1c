/*
 * Captures PCM audio on a background thread and hands it to the encoder through the shared
 * dataQueue as one copied chunk per read. run() holds a partial wake lock and switches between
 * microphone and call audio as the phone state changes. It checks free space before every read
 * and, when checkDecibel is set, drops quiet chunks. pause(), resumeRecording() and requestStop()
 * only set flags that the loop reads, so they take effect on its next pass. On stop it announces
 * the elapsed time or vibrates, and failures reach the handler as HANDLE_PERMISSION_DENIED.
 */
package com.elvator.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;

import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.SpeakServiceClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

/**
 * 录音背景线程
 */
public class AudioRecordThread extends Thread {
	/**
	 * Checked once per loop pass; run() resets it to false on entry.
	 */
	boolean stopRequested = false;
	// 采样率
	private final int sampleRate;
	private final int channelConfig;
	// 录音对象
	private AudioRecord audioRecord;
	// 消息处理器
	private Handler handler;
	private final RecordService service;

	// 音频原始输入流队列
	private BlockingQueue<byte[]> dataQueue;
	// 音频编码格式
	private static int encoding = AudioFormat.ENCODING_PCM_16BIT;
	private boolean checkDecibel;
	/**
	 * Minimum level that calcDecibel must report for a chunk to be queued when checkDecibel is
	 * set; read from config key "decibellevel", default 40.
	 */
	private final int decibelThreshold;
	
	private boolean paused = false;
	/**
	 * Decides whether the end of run() speaks or vibrates; requestStop sets it.
	 */
	private boolean promptOnStop = true;
	

	public AudioRecordThread(RecordService service, int sampleRate, int channelConfig, Handler handler,
			BlockingQueue<byte[]> dataQueue, boolean checkDecibel) {
		this.service = service;
		this.handler = handler;
		this.dataQueue = dataQueue;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.checkDecibel = checkDecibel;
		this.decibelThreshold = Config.getInstance().valueOr("decibellevel", 40);
	}

	public void requestStop(boolean promptOnStop) {
		stopRequested = true;
		this.promptOnStop = promptOnStop;
	}
	
	public void resumeRecording() {
		paused = false;
	}
	
	public void run() {
		stopRequested = false;
		// Twice the platform minimum, used both for the AudioRecord's internal buffer and for the
		// reusable read buffer.
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
				encoding) << 1;

		byte[] buffer = new byte[bufferSize];
		PowerManager powerManager = (PowerManager) service
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "RecordingThread");
		wakeLock.acquire();
		// True while audioRecord is actively recording; the paused branch stops it once and clears
		// this, and the resume branch restarts it.
		boolean needStart = true;

		try {
			while (!stopRequested) {
				if (paused) {
					Thread.sleep(10);
					// Without this guard stop() would be called again on every 10 ms sleep while
					// paused.
					if (needStart) {
						// 暂停时停止录音
						audioRecord.stop();
						needStart = false;
					}
					continue;
				}
				
				
				// 通话中时录制通话音频
				int startSource = PhoneStateReceiver.isOffHook() ? MediaRecorder.AudioSource.VOICE_CALL
						: MediaRecorder.AudioSource.MIC;
				// The recorder is built on the first pass and rebuilt whenever the call state
				// changes the wanted source, e.g. the phone going off hook switches MIC to
				// VOICE_CALL.
				if (audioRecord == null || audioRecord.getAudioSource() != startSource) {
					if (audioRecord != null) {
						// 先停止，再释放
						audioRecord.stop();
						audioRecord.release();
						// The 3000 ms wait after release is taken back off the service's elapsed
						// time, but only when at least 3000 ms has been counted, so the time never
						// goes negative.
						Thread.sleep(3000);
						if (service.getElapsedTime() >= 3000) {
							service.setElapsedTime(service.getElapsedTime() - 3000);
						}
					}
					audioRecord = new AudioRecord(startSource, sampleRate,
							channelConfig, encoding, bufferSize);
					
					// 判断是否成功初始化
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						handler.sendEmptyMessage(RecordService.RecordHandler.HANDLE_PERMISSION_DENIED);
						// Returning here still runs the finally block, which releases the recorder
						// and the wake lock.
						return;
					}
					audioRecord.startRecording();
					needStart = true;
				}
				if (!needStart) {
					audioRecord.startRecording();
					audioRecord.read(buffer, 0, buffer.length); // 在恢复继续录音时，需要丢弃第一段音频数据
					needStart = true;
				}
				
				
				String path = RecordManager.getInstance().getSavePath();
		    	StatFs sdcardStat = new StatFs(path);
	    		int restBlock = sdcardStat.getAvailableBlocks();
			    // Fewer than 10 free blocks pauses the recording through the service; zero blocks
			    // is treated as no card and gets its own spoken message.
			    if (restBlock < 10) {
			    	service.pauseRecording();
			    	if (restBlock == 0) {
			    		SpeakServiceClient.getInstance().speak(service.getString(R.string.memory_card_not_found));
			    		
			    	}
			    	else {
			    		SpeakServiceClient.getInstance().speak(service.getString(R.string.space_not_enough_w));
			    		
			    	}
			    	// Skips the read, so nothing is queued while space is short.
			    	continue;
			    }
				
				int read = audioRecord.read(buffer, 0, buffer.length);
				
				if (read > 0) {
					// With checkDecibel off every chunk is kept. Only the bytes actually read are
					// copied, because buffer is overwritten on the next pass while the encoder
					// consumes queued chunks on its own thread.
					if (!checkDecibel || calcDecibel(buffer, read) >= decibelThreshold) {
						byte[] bs = new byte[read];
						System.arraycopy(buffer, 0, bs, 0, read);
						dataQueue.add(bs);
					}
				}
				
			}
			// 录音停止
			if (needStart) {
				// Stops only if still recording; when the loop ended during a pause, stop() was
				// already called.
				audioRecord.stop();
			}
			if (promptOnStop) {
				if (Config.getInstance().valueOr("start_stop_with_prompt", true)) {
					SpeakServiceClient.getInstance().speak("[n2]" + service.getString(R.string.end_recording_w, CommonUtils.formatDurationText(service, service.getElapsedTime())));
				} else {
					Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
					// Android vibration pattern: wait 10 ms, vibrate 500 ms, pause 200 ms, vibrate
					// 500 ms; -1 means no repeat.
					vibrator.vibrate(new long[]{10, 500, 200, 500}, -1);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			handler.sendEmptyMessage(RecordService.RecordHandler.HANDLE_PERMISSION_DENIED);
		} finally {
			try {
				// Wrapped so that a null or already released recorder cannot keep the wake lock
				// from being released below.
				audioRecord.release();
				audioRecord = null;
			} catch (Exception ex2) {
			}

			wakeLock.release();
			
		}
	}

	
	/**
	 * Announces the pause with the elapsed time, or vibrates for 500 ms when prompts are off,
	 * before setting the flag; the loop then stops the recorder on its next pass.
	 */
	public void pause() {
		
		if (Config.getInstance().valueOr("start_stop_with_prompt", true)) {
			SpeakServiceClient.getInstance().speakOnce("[p200]" + service.getString(R.string.pause_recording_w, CommonUtils.formatDurationText(service, service.getElapsedTime())));
		} else {
			Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
		
		paused = true;
	}
	
	/**
	 * 计算音频的分贝数
	 * @param audio
	 * @param length
	 * @return
	 */
	private double calcDecibel(byte[] audio, int length) {
		// Returns 10·log10 of the mean square of the 16-bit little-endian samples. Example: every
		// sample equal to 100 gives a mean square of 10000 and log10 of 4, so 40 dB, which just
		// meets the default threshold. An all-zero chunk gives log10(0), negative infinity, and is
		// dropped.
		int count = length / 2;
		short[] data = new short[count];
		ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer().get(data);
		
        // 求平方和
		long average2 = 0;
		for (int i = 0; i < data.length; i++)
		{
		    // Each square fits in an int (at most 32768² = 2^30); the running sum is a long.
		    average2 += data[i] * data[i];
		}
		
		return Math.log10((double) average2 / count) * 10;
	}
}
