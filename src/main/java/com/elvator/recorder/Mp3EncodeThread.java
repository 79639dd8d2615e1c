/*
 * Drains the PCM chunks that the recording thread queues, encodes them to MP3 through MP3Recorder
 * and writes the result. Output goes straight to the output file, or to a temporary file that is
 * appended to the existing output when recording ends. requestStop lets the loop encode the queued
 * data first, while requestFinish breaks out at once; both paths end with a final flush, closing
 * and cleanup. addMark records positions from the count of PCM bytes consumed, and for a kept file
 * these are stored as marks through RecordDbHelper. At the end it sends HANDLE_SCAN_FILE with the
 * output path, whether or not the file was kept.
 */
package com.elvator.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Mp3EncodeThread extends Thread {
	private Handler handler;
	private int sampleRate = 16000; // 采样率
	private final int channelCount;
	private int frameSize = 320;
	private Context context;

	private boolean finishRequested = false;
	private boolean stopRequested = false;
	/**
	 * Only requestStop sets this; if the thread ends through requestFinish without a prior
	 * requestStop(true), it stays false and the file is deleted.
	 */
	private boolean keepFile;
	private boolean useTempFile;
	private BlockingQueue<byte[]> dataQueue;
	private File outputFile;
	private File tempFile;
	private long bytesWritten = 0;
	/**
	 * Mark times in milliseconds of audio within this session, filled by addMark.
	 */
	private List<Integer> markPositions = new ArrayList<Integer>();

	/**
	 * @param useTempFile
	 *            是否使用临时文件
	 */
	public Mp3EncodeThread(Context context, String path, int sampleRate,
			int channelCount, Handler handler, BlockingQueue<byte[]> dataQueue, boolean useTempFile) {
		this.context = context;
		this.dataQueue = dataQueue;
		this.handler = handler;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.useTempFile = useTempFile;
		
		
		outputFile = new File(path);
		if (useTempFile) {
			String fileName = outputFile.getName();
			// The last four characters keep the extension with its dot, so an output named x.mp3
			// gets the temp file addfile.mp3 in the same folder.
			String fileExt = fileName.substring(fileName.length() - 4);
			tempFile = new File(outputFile.getParentFile(), "addfile" + fileExt);
		}
	}
	
	
	private void mergeTempFile() {
		// 合并临时文件
		byte[] buf = new byte[4096];
		int readlen;
		try {
			FileInputStream in = new FileInputStream(tempFile);
			RandomAccessFile out = new RandomAccessFile(outputFile, "rw");
			// Seeking to 128 bytes before the end makes the appended data overwrite the 128-byte
			// ID3v1 tag instead of following it.
			out.seek(out.length()-128); // 跳过其中的MP3的ID3v1 Tag，"TAG"
			while ((readlen = in.read(buf)) > 0) {
				out.write(buf, 0, readlen);
			}
			in.close();
			out.close();
			
		} 
		
 		catch (Exception e) {
 			e.printStackTrace();
		}
	}

	public void requestStop(boolean keepFile) {
		stopRequested = true;
		this.keepFile = keepFile;
	}

	public void requestFinish() {
		finishRequested = true;
	}

	@Override
	public void run() {
		FileOutputStream fos = null;
		PowerManager.WakeLock wakeLock = null;
		if (RecordService.getInstance() != null) {
			// 获取电源锁，防止锁屏后无法工作
			PowerManager pm = (PowerManager) RecordService.getInstance().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mp3EncodeThread");
			wakeLock.acquire();
		}

		MP3Recorder.init(sampleRate, channelCount, sampleRate, frameSize, 0);
		final int PCM_BUFFER_SIZE = 5 * sampleRate * 2 * channelCount;
		short[] buffer = new short[PCM_BUFFER_SIZE];
		// Uses LAME's worst-case rule of 1.25 × samples + 7200 bytes, sized from buffer, which
		// serves only for this sizing. At 16000 Hz mono buffer holds 160000 shorts, giving 7200 +
		// 320000 × 1.25 = 407200 bytes.
		byte[] mp3_buffer = new byte[((int) (7200 + (buffer.length * 2 * 1.25)))];

		try {
			byte[] pcm = null;
			while (true) {
				try {
					// The 100 ms timeout lets the loop notice stop and finish requests even when
					// no data arrives.
					pcm = dataQueue.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (pcm != null) {
					int length = pcm.length / 2;
					short[] data = new short[length];
					ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
							.asShortBuffer().get(data);
					int encodedLen = 0;
					if (channelCount == 1) {
						// 单声道时左右声道使用相同数据
						encodedLen = MP3Recorder.encode(data, data, length, mp3_buffer);
					} else {
						// Samples alternate left, right, so length/2 frames go to each channel.
						short[] left = new short[length/2];
						short[] right = new short[length/2];
						// 拆分交错存储的左右声道数据
						for (int i = 0; i < length/2; i++) {
							left[i] = data[i * 2];
							right[i] = data[i * 2 + 1];
						}
						encodedLen = MP3Recorder.encode(left, right, length/2, mp3_buffer);
					}
					
					if (encodedLen > 0) {
						if (fos == null) {
							// Opened on the first encoded output, so a session that never produces
							// output leaves fos null and creates no file.
							fos = useTempFile ? new FileOutputStream(tempFile) : new FileOutputStream(outputFile);
						}
						fos.write(mp3_buffer, 0, encodedLen);
					}
					// This counts PCM input bytes, not MP3 bytes, because addMark converts it
					// to milliseconds of audio. LAME may hold a buffer back, so it is counted
					// whether or not MP3 came out.
					bytesWritten += pcm.length;
				}
				// A stop waits until the queue is empty so all captured audio is encoded; a finish
				// does not wait.
				if (stopRequested && dataQueue.isEmpty()) {
					break;
				}
				if (finishRequested) {
					break;
				}
			}
			// LAME still holds the last frames; they are written so the tail is not lost.
			int flushedLen = MP3Recorder.flush(mp3_buffer);
			if (flushedLen > 0 && fos != null) {
				fos.write(mp3_buffer, 0, flushedLen);
			}
		} catch (IOException e) {
			// 写文件失败
			handler.sendEmptyMessage(RecordService.RecordHandler.HANDLE_CAN_NOT_TO_RECORDING);
		}
		
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			MP3Recorder.close();
			// Deletes only this session's file: when appending that is the temp file, leaving the
			// earlier output intact.
			if (!keepFile) { // 不保留时删除本次录音文件
				if (useTempFile) {
					tempFile.delete();
				} else {
					outputFile.delete();
				}
				
			} else {
				int duration = 0;
				if (useTempFile) { // 合并录音片段
					// Measured before the merge so it covers only the earlier audio; it is added
					// to every mark below so this session's marks land after it in the merged
					// file.
					duration = (int) (AudioUtil.getAudioDuration(outputFile.getAbsolutePath()) / 1000);
					mergeTempFile();
					tempFile.delete();
				}
				if (!markPositions.isEmpty()) { // 保存标记点到数据库
					// Loads any existing row for outputFile first, so addMarks appends to the
					// marks already stored.
					RecordDbHelper dbHelper = new RecordDbHelper(context, outputFile);
					int[] marks = new int[markPositions.size()];
					for (int i = 0; i < marks.length; i++) {
						marks[i] = markPositions.get(i) + duration;
					}
					dbHelper.addMarks(context, marks);
					dbHelper.close();
				}
			}
			final Message message = Message.obtain();
			message.what = RecordService.RecordHandler.HANDLE_SCAN_FILE; //通知完成消息
			message.obj = outputFile.getAbsolutePath();
			handler.sendMessage(message);
			
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	/**
	 * 收藏当前位置
	 */
	public void addMark() {
		// Converts PCM bytes consumed into milliseconds of audio: at 16000 Hz mono, 320000 bytes /
		// 32000 bytes per second = 10 s, stored as 10000.
		int pos = (int) ((double) bytesWritten / (sampleRate * 2 * channelCount) * 1000);
		markPositions.add(pos);
	}

}
