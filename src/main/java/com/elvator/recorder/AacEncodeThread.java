/*
 * Encodes PCM chunks taken from a blocking queue into AAC-LC with MediaCodec and writes each
 * encoded frame, behind a 7-byte ADTS header, to a file. run polls the queue, feeds each chunk to
 * the encoder and drains its output. It stops once finish has been called and the queue is empty,
 * or once cancel has been called, and only the finish path sends end-of-stream and drains the last
 * frames. In append mode frames go to a temp file beside the output, which the cleanup step either
 * appends to the output or deletes. The handler is told when encoding fails and is given the
 * output path at the end of run.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AacEncodeThread extends Thread {
	private int sampleRate = 16000;					// 采样率
	private int bitRate = 96000;					// 比特率
	/**
	 * The position of a rate in this array is written into the ADTS header as its
	 * sampling-frequency index, e.g. 16000 sits at index 8.
	 */
	private int[] sampleRates = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * Stays 4 (44100 in the table) when the constructor's rate is not in the array.
	 */
	private int sampleRateIndex = 4;
	
	private BlockingQueue<byte[]> audioQueue;		// 缓存
	private File outputFile;						// 编码后文件
	private File tempFile;							// 附加编码后文件
	private final Context context;	
	private boolean appendMode;						// 添加模式
	private final int channelCount;
	
	private boolean cancelled = false;
	private boolean finishRequested = false;
	/**
	 * Set by finish from its argument or by the encoder-failure path; together with encodeOutputed
	 * it decides in run's cleanup which file survives.
	 */
	private boolean hasError;

	private Handler handler;

	public AacEncodeThread(Context context, String outPath, int sampleRate,
			int channelCount, Handler handler,
			BlockingQueue<byte[]> audioQueue, boolean appendMode) {
		this.context = context;
		this.audioQueue = audioQueue;
		this.handler = handler;
		this.sampleRate = sampleRate;
		for (int i = 0; i < sampleRates.length; i++) {
			if (sampleRates[i] == sampleRate) {
				sampleRateIndex = i;
				break;
			}
		}
		this.channelCount = channelCount;
		this.appendMode = appendMode;
		outputFile = new File(outPath); 
		if (appendMode) {
			String name = outputFile.getName();
			// Takes the last four characters as the extension, e.g. "rec.aac" gives ".aac"; a name
			// shorter than four characters throws.
			String ext = name.substring(name.length() - 4);
			tempFile = new File(outputFile.getParentFile(), "addfile" + ext); 
		}
	}

	/**
	 * 将附加编码后文件追加到编码后文件末尾
	 */
	private void appendTempFile() {
		FileInputStream tempIn = null;
		FileOutputStream tempOut = null;
		try {
			byte[] buffer = new byte[4 * 1024];
			int read;
			tempIn = new FileInputStream(tempFile);
			tempOut = new FileOutputStream(outputFile, true);
			// Copies in 4 KB chunks onto the end of the output, which is opened in append mode;
			// any exception is printed and swallowed.
			while ((read = tempIn.read(buffer, 0, buffer.length)) > 0) {
				tempOut.write(buffer, 0, read);
			}
			tempIn.close();
			tempOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancel() {
		cancelled = true;
		return;
	}

	/**
	 * Writes the codec output in outBuf as one ADTS frame and returns the stream, opened here for
	 * the first frame.
	 */
	private FileOutputStream writeFrame(FileOutputStream outputStream, ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo) throws IOException {
		int outBitsSize = bufferInfo.size;
		// Payload plus the 7 header bytes, e.g. a 371-byte payload gives 378.
		int outPacketSize = outBitsSize + 7;
		outBuf.position(bufferInfo.offset);
		outBuf.limit(bufferInfo.offset + outBitsSize);
		
		byte[] outData = new byte[outPacketSize];
		addADTStoPacket(outData, outPacketSize);
		outBuf.get(outData, 7, outBitsSize);
		outBuf.position(bufferInfo.offset);
		// The file is opened only when the first frame arrives, so nothing is created or truncated
		// if the encoder never produces output.
		if (outputStream == null) {
			if (appendMode) {
				outputStream = new FileOutputStream(tempFile);
			} else {
				outputStream = new FileOutputStream(outputFile);
			}
		}
		outputStream.write(outData, 0, outData.length);
		return outputStream;
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		MediaCodec mediaCodec = null;
		FileOutputStream outputStream = null;
		MediaCodec.BufferInfo bufferInfo;
		int outputBufferIndex;
		boolean encodeOutputed = false;

		int sampleDataSize = 5;

		// A partial wake lock is held for the whole run when RecordService has an instance, and it
		// is released as the last step of cleanup.
		PowerManager.WakeLock mWakeLock = null;
		if (RecordService.getInstance() != null) {
			//申请设备电源锁
			mWakeLock = ((PowerManager) RecordService.getInstance()
					.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "M4aEncodeThread");
			mWakeLock.acquire();
		}
		
		MediaFormat aacFormat = MediaFormat.createAudioFormat("audio/mp4a-latm",
				sampleRate, channelCount);
        aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        aacFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        aacFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
		// sampleRate * 2 bytes * 1 channel * 5, e.g. 16000 Hz gives 160000 bytes, five seconds of
		// 16-bit mono.
		aacFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate * 2 * 1 * sampleDataSize);

        bufferInfo = new MediaCodec.BufferInfo();
		try {
			mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			mediaCodec.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            
			while (true) {
				byte[] data = null;
				try {
					// The 100 ms timeout lets the loop recheck the finish and cancel flags when no
					// data arrives; an interrupt is printed and treated as no data.
					data = audioQueue.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (data != null) {
					encodeOutputed = true;
					// Up to ten attempts to get an input buffer within 500 µs; each failed attempt
					// still drains output, then recreates the encoder and retries the same chunk.
					int tryCount = 10;
					while (tryCount > 0) {
						boolean canUse = false;
						int inputBufferIndex = mediaCodec.dequeueInputBuffer(500);
						if (inputBufferIndex >= 0) {
							canUse = true;
						}
						if (canUse) {
							ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
							inputBuffer.clear();
							inputBuffer.limit(data.length);
							inputBuffer.put(data);
							
							mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
						}
						// Drains ready output after each input; any negative result, including the
						// codec's info codes, ends the drain.
						outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 500);
						while (outputBufferIndex >= 0) {
							outputStream = writeFrame(outputStream, outputBuffers[outputBufferIndex], bufferInfo);
							mediaCodec.releaseOutputBuffer(outputBufferIndex,false);
							outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 500);
						}
						if (canUse) {
							break;
						} else {
							mediaCodec.release();
							mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
				            mediaCodec.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				            mediaCodec.start();
				            inputBuffers = mediaCodec.getInputBuffers();
				            outputBuffers = mediaCodec.getOutputBuffers();
				            Log.e("Util_", "M4a 编码没有可用的输入缓存:===============" + inputBufferIndex);
						}
						tryCount--;
					}
					// Ten failures in a row end the whole loop: hasError is set, an error is
					// spoken and the handler is told recording can't continue.
					if (tryCount <= 0) {
						encodeOutputed = true;
						hasError = true;
						Fusion.syncForceTTS(context.getString(R.string.error_m4a_cache_data_invalid));
						handler.sendEmptyMessage(RecordService.RecordHandler.HANDLE_CAN_NOT_TO_RECORDING);
						break;
					}
				}

				// Finishing waits for the queue to empty, while cancelling stops at once and
				// leaves queued data unencoded.
				if ((finishRequested && audioQueue.isEmpty()) || cancelled) {
					if (!cancelled) {
						// An empty input flagged end-of-stream makes the encoder flush; if no
						// input buffer comes within 10 ms the flush is skipped.
						int eosIndex = mediaCodec.dequeueInputBuffer(10000);
						if (eosIndex >= 0) {
							mediaCodec.queueInputBuffer(eosIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							while (true) {
								outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
								if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
									outputBuffers = mediaCodec.getOutputBuffers();
									continue;
								}
								if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
									continue;
								}
								if (outputBufferIndex < 0) {
									break;
								}
								// The final flagged buffer may carry no data, so empty buffers are
								// released without writing.
								if (bufferInfo.size > 0) {
									outputStream = writeFrame(outputStream, outputBuffers[outputBufferIndex], bufferInfo);
								}
								mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
								if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
									break;
								}
							}
						}
					}
					break;
				}
			}
		} catch (IOException e) {
			handler.sendEmptyMessage(RecordService.RecordHandler.HANDLE_CAN_NOT_TO_RECORDING);
		} finally {
			if (mediaCodec != null) {
				mediaCodec.release();
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// When a chunk was taken from the queue and hasError is set, append mode adds the temp
			// file to the output and deletes it while non-append mode keeps the output; in every
			// other case append mode deletes the temp file and non-append mode deletes the output.
			if (encodeOutputed && hasError) {
				if (appendMode) {
					appendTempFile();
					tempFile.delete();
				}
			} else if (appendMode) {
				tempFile.delete();
			} else {
				outputFile.delete();
			}

			// The scan message with the output path is sent whichever branch ran above.
			Message message = Message.obtain();
			message.what = RecordService.RecordHandler.HANDLE_SCAN_FILE;
			message.obj = outputFile.getAbsolutePath();
			handler.sendMessage(message);
			if (mWakeLock != null) {
				mWakeLock.release();
			}
		}
	}

	/**
	 * Only sets flags that run reads at its next check; wavError becomes hasError for the cleanup
	 * step.
	 */
	public void finish(boolean wavError) {
		finishRequested = true;
		hasError = wavError;
	}

	/**
	 * 添加ADTS头
	 */
	private void addADTStoPacket(byte[] packet, int packetLen) {
		int profile = 2; // AAC LC
		int chanCfg = channelCount; // 1 = mono, 2 = CPE

		// fill in ADTS data
		packet[0] = (byte) 0xFF;
		// 0xFF and the high nibble of 0xF9 form the 12-bit sync word; the low bits mark MPEG-2,
		// layer 0 and no CRC, so the header is 7 bytes.
		packet[1] = (byte) 0xF9;
		// ADTS stores the object type minus one, so LC (2) becomes 1 in the top two bits, followed
		// by the 4-bit sampling index and the high bit of the 3-bit channel configuration.
		packet[2] = (byte) (((profile - 1) << 6) + (sampleRateIndex << 2) + (chanCfg >> 2));
		// The 13-bit frame length, header included, spans bytes 3 to 5; e.g. 378 puts 0 in byte
		// 3's low bits, 47 in byte 4 and 2 in byte 5's top three bits.
		packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
		// 0x1F here and the top six bits of 0xFC set buffer fullness to all ones; the last two
		// bits mean one raw data block per frame.
		packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		packet[6] = (byte) 0xFC;
	}
}
