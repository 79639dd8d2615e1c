/*
 * Converts a list of text entries into audio files on one background thread, one entry after
 * another. start binds the speech service when needed, and the connection callback then calls
 * startConversion, which runs convertItem for each pending entry under a partial wake lock and
 * reports a summary afterwards. convertItem reads the text line by line, either from a
 * memory-mapped file or from the entity's content, and passes each nonblank line to a synthesis
 * engine. It then blocks on a lock and condition until the engine's callback signals, and encodes
 * the queued PCM chunks as WAV, MP3 or ADTS AAC. Cancellation lives in the cancelled flag and
 * cancelStatusMap and is checked between items and between lines, while updateStatus and finish
 * push the item's state to the DAO and the activity.
 */
package com.elvator.texttoaudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import tts.remote.audio.IAudioCallback;
import speak.service.aidl.IAudioService;

import app.tts.naver.NaverTtsStreamer;

import com.elvator.common.CommonUtils;
import com.elvator.common.SpeakServiceClient;
import com.elvator.notepad.R;
import com.elvator.recorder.MP3Recorder;
import com.elvator.support.Log;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.texttoaudio.bean.TextToAudioInVoicePreference;
import com.elvator.texttoaudio.db.TextToAudioDao;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.db.TextToAudioRepository;
import com.elvator.texttoaudio.enums.AudioOutputFormat;
import com.elvator.texttoaudio.enums.CancelStatus;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TextToAudioTask implements SynthesisHost {
    private final TextToAudioActivity activity;
    private final List<TextToAudioEntity> items;
    private final TextToAudioDao database;

    /**
     * Set false when a run starts and true once the item loop ends, before cleanup and the summary
     * message are done.
     */
    private boolean finished;
    private boolean cancelled;
    /**
     * Maps an item id to the cancel choice for that item; the presence of a key alone marks the
     * item as cancelled, and the synchronized methods below are the only access.
     */
    private final HashMap<Integer, CancelStatus> cancelStatusMap;

    public TextToAudioTask(TextToAudioActivity activity, List<TextToAudioEntity> items) {
        this.activity = activity;
        this.items = items;
        this.database = TextToAudioRepository.getInstance().getDao();
        cancelStatusMap = new HashMap<>();
    }

    /**
     * When the service is already bound, conversion starts at once; otherwise the binding is
     * requested and onServiceConnected starts the conversion once the binder arrives.
     */
    public void start() {
        if (audioService != null) {
            startConversion();
        } else {
            SpeakServiceClient.bindSpeakService(activity, serviceConnection);
        }
    }

    private IAudioService audioService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = IAudioService.AudioServiceStub.asInterface(service);
            startConversion();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that the next start call binds again instead of using a dead binder.
            audioService = null;
        }
    };

    /**
     * The work runs on a new max-priority thread, and the partial wake lock keeps the CPU running
     * with the screen off until the finally block releases it, even when a conversion throws.
     */
    private void startConversion() {
        finished = false;
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        Thread thread = new Thread(() -> {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "texttoaudio");
            wakeLock.acquire();
            try {

            long beginTime = SystemClock.elapsedRealtime();
            int count = 0;
            int fails = 0;
            StringBuilder failText = new StringBuilder();
            for (TextToAudioEntity item : items) {
                // Items that are no longer PENDING are skipped, so a repeated start only converts
                // what remains; the cancel checks come before each item, not only inside
                // convertItem.
                if (item.status == TextToAudioStatus.PENDING && !cancelled && !isCancelled(item)) {
                    convertItem(item);

                    // A null cancel status means the item ran uncancelled and counts as processed;
                    // for a failed item the file name without its extension is added to the list,
                    // so "/x/out/Chapter 1.mp3" adds "Chapter 1", with a separator before every
                    // name after the first.
                    CancelStatus cancelStatus = getCancelStatus(item);
                    if (cancelStatus == null) {
                        count++;
                        if (item.status == TextToAudioStatus.FAILED) {
                            fails++;
                            String s = item.getAudioPath();
                            int pointIndex = s.lastIndexOf(".");
                            int slashIndex = s.lastIndexOf("/");
                            String name = s.substring(slashIndex + 1, pointIndex);
                            if (fails > 1) {
                                failText.append("、");
                            }
                            failText.append(name);
                        }
                    } else if (cancelStatus == CancelStatus.DELETE || item.status != TextToAudioStatus.SUCCESS) {
                        new File(item.audioPath).delete();
                    }
                }
            }

            finished = true;
            // Cancelling the whole task removes the database row and the file of every item,
            // including ones converted earlier, and then deletes the first item's parent folder
            // unless its name matches the audio_conversion string; File.delete only removes a
            // folder that is empty.
            if (cancelled) {
                File dirFile = null;
                for (TextToAudioEntity item : items) {
                    database.delete(item);
                    File file = new File(item.audioPath);
                    if (dirFile == null) {
                        dirFile = file.getParentFile();
                    }
                    file.delete();
                }
                boolean flag = !TextUtils.equals(dirFile.getName(), activity.getString(R.string.audio_conversion));
                if (flag) {
                    dirFile.delete();
                }
            } else {
                // The elapsed time is in milliseconds and goes to formatDuration as an int; the
                // summary is shown only when at least one item was processed in this run.
                long endTime = SystemClock.elapsedRealtime();
                long duration = endTime - beginTime;
                String time = AudioUtil.formatDuration(activity, (int) duration);
                if (count > 0) {
                    activity.showMessage(String.format(activity.getString(com.elvator.toolbox.kc.R.string.conversion_complete),
                            count, fails > 0 ? String.format(activity.getString(com.elvator.toolbox.kc.R.string.s_failed_to_conve), failText.toString(), fails) : "", time));
                }
            }
            } finally {
                wakeLock.release();
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }


    /**
     * Per-item state set by convertItem and read by readLine, updateStatus and finish; charCount
     * sums the characters of every line read so far and is sent to the activity with progress.
     */
    private TextToAudioEntity currentItem;
    private long charCount;
    private int sampleRate;
    private int sampleBytes;
    private int channelCount;
    /**
     * Written by the worker thread and also by the engine's error handler, which runs on the
     * engine's thread.
     */
    private TextToAudioStatus resultStatus;

    /**
     * Reads the item's text one line at a time, synthesizes it, encodes the audio into
     * item.audioPath, and finishes the item through finish in every case, including early returns
     * and exceptions.
     */
    private void convertItem(TextToAudioEntity item) {
        this.currentItem = item;
        charCount = 0;
        TextToAudioInVoicePreference preference = new TextToAudioInVoicePreference(activity, item.getInVoice(), inVoice -> {
        });
        InVoiceEngine inVoiceEngine = preference.getInVoiceEngine();
        InVoiceHelper.reloadPrefix(preference);
        InVoiceHelper.getPrefix();
        InVoiceHelper.getCNPrefix();
        InVoiceHelper.getENPrefix();

        // Each item starts from 16000 Hz, 2 bytes per sample and mono; setAudioFormat is public,
        // and the encoders are created lazily after the first line's wait, so the values in place
        // at that moment are the ones they use.
        setAudioFormat(16000, 2, 1, 1f);

        MappedByteBuffer buffer = null;
        long size = 0;
        String charset = null;
        String textPath = item.getTextPath();
        // With a text file, the file is mapped read-only and size is its byte length; the mapping
        // stays valid after the RandomAccessFile is closed. Without a path, buffer stays null and
        // readLine takes the entity's content instead.
        if (!TextUtils.isEmpty(textPath)) {
            File textFile = new File(textPath);
            charset = CommonUtils.detectFileEncoding(textFile);
            size = textFile.length();
            RandomAccessFile ram = null;
            try {
                ram = new RandomAccessFile(textFile, "r");
                buffer = ram.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size);
                ram.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    ram.close();
                } catch (Exception ignored) {
                }
                // A mapping failure ends the item as FAILED before any audio file is opened.
                finish(TextToAudioStatus.FAILED);
                return;
            }
        }

        resultStatus = TextToAudioStatus.SUCCESS;
        IAudioCallback.Stub callback = new IAudioCallback.Stub() {
            @Override
            public void onAudioData(byte[] bytes, int offset, int length) throws RemoteException {
                // Runs on a binder thread; the whole byte array is queued, and the worker drains
                // the queue after the line completes.
                pendingChunks.add(bytes);
            }

            @Override
            public void onComplete() throws RemoteException {
                signalLineDone();
            }
        };
        // An engine that fails a line ends the item as FAILED.
        CommonListFragment.RefreshRequestHandler onError = error -> {
            resultStatus = TextToAudioStatus.FAILED;
            signalLineDone();
        };

        FileOutputStream fout = null;
        try {
            // Holds a byte position in mapped mode and a character position in content mode, and
            // is stored as the item's progress.
            int offset = 0;
            String audioPath = item.audioPath;
            File audioFile = new File(audioPath);
            // Any earlier output is removed so that the stream starts from an empty file.
            audioFile.delete();
            fout = new FileOutputStream(audioFile);
            AudioOutputFormat format = item.getAudioOutputFormat();
            int processCount = 0;
            updateStatus(TextToAudioStatus.RUNNING, offset);

            TtsFileSynthesizer synthesizer = null;
            NaverTtsStreamer streamer = null;
            while (true) {
                // Cancellation is checked before each line, so a cancel that arrives during a line
                // takes effect once that line has been written.
                if (cancelled || isCancelled(item)) {
                    break;
                }
                TextLine textLine = readLine(offset, buffer, charset, size);
                if (textLine == null) {
                    break;
                }
                // Each line starts from an empty queue, so only audio for this line is encoded
                // after the wait.
                pendingChunks.clear();
                String line = textLine.text;
                charCount += line.length();

                // Blank lines are not synthesized, but they still advance the offset and the
                // progress below.
                if (!TextUtils.isEmpty(line.trim())) {
                    // Reset before synthesis starts, so a completion that arrives very quickly
                    // still sets the flag the wait loop checks.
                    lineDone = false;
                    switch (inVoiceEngine) {
                        case ThirdVoice: {
                            if (null == synthesizer) {
                                // Created at the first nonblank line of the item and reused for
                                // the following lines.
                                synthesizer = new TtsFileSynthesizer(this, preference, onError);
                            }
                            processCount++;
                            // The cache file index cycles over 0 to 9. processCount is then
                            // overwritten with the count of Latin letters, digits and CJK
                            // characters in the line, so "Hi 你好!" gives 4 and the next line uses
                            // (4 + 1) % 10 = 5.
                            int cacheIndex = processCount % 10;
                            processCount = line.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "").length();
                            synthesizer.synthesize(line, callback, new File(activity.getCacheDir(), cacheIndex + ".wav"), cacheIndex);
                        }
                        break;
                        case NaverClovaVoice: {
                            if (null == streamer) {
                                // The streamer gets the language code of the device's first
                                // configured locale, such as "en".
                                Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
                                String lang = locale.getLanguage();
                                streamer = new NaverTtsStreamer(preference, lang, onError);
                            }
                            streamer.synthesize(line, callback);
                        }
                        break;
                        default: {
                            // No engine here synthesizes to a file for the other voices.
                            resultStatus = TextToAudioStatus.FAILED;
                            lineDone = true;
                        }
                        break;
                    }

                    // wait until the engine reports that this line is done
                    try {
                        lock.lock();
                        // The worker blocks here until onComplete or an engine's error handler
                        // signals, unless that came first. Meanwhile onAudioData queues the line's
                        // audio into pendingChunks.
                        while (!lineDone) {
                            // Awaiting in a loop covers spurious wakeups, and lineDone is only set
                            // while holding this same lock.
                            condition.await();
                        }
                    } finally {
                        lock.unlock();
                    }
                    // A failed line stops reading; the finally block still closes the file, and
                    // the item finishes as FAILED.
                    if (resultStatus == TextToAudioStatus.FAILED) {
                        break;
                    }

                    byte[] buffer2;
                    switch (format) {
                        case WAV:
                            // The writer is created at the first encoded line with the format
                            // current at that point, and finish() is called on it in the finally
                            // block.
                            if (wavWriter == null) {
                                wavWriter = new WavWriter(audioPath, fout, sampleRate, channelCount, sampleBytes);
                            }
                            while ((buffer2 = pendingChunks.poll()) != null) {
                                wavWriter.writeData(buffer2);
                            }
                            break;
                        case MP3:
                            if (mp3Buffer == null) {
                                MP3Recorder.init(sampleRate, channelCount, 44100, 320, 0);
                                // Sized from the PCM format; for 16000 Hz mono this is 7200 +
                                // 16000*2*1*5*2*1.25 = 407200 bytes.
                                mp3Buffer = new byte[(int) (7200 + sampleRate * 2 * channelCount * 5 * 2 * 1.25)];
                            }
                            while ((buffer2 = pendingChunks.poll()) != null) {
                                int shortLen = buffer2.length / 2;
                                short[] outputL;
                                short[] outputR;
                                short[] output = new short[shortLen];
                                // The chunk is read as little-endian 16-bit samples; an odd
                                // trailing byte is dropped by the integer division.
                                ByteBuffer.wrap(buffer2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(output);
                                int nByteCount;
                                // Mono passes the same samples as both channels; stereo splits
                                // interleaved pairs, so 8 shorts become 4 left and 4 right.
                                if (channelCount == 1) {
                                    outputL = output;
                                    outputR = output;
                                    nByteCount = MP3Recorder.encode(outputL, outputR, shortLen, mp3Buffer);
                                } else {
                                    outputL = new short[shortLen / 2];
                                    outputR = new short[shortLen / 2];
                                    for (int i = 0; i < shortLen / 2; i++) {
                                        outputL[i] = output[i * 2];
                                        outputR[i] = output[i * 2 + 1];
                                    }
                                    nByteCount = MP3Recorder.encode(outputL, outputR, shortLen / 2, mp3Buffer);
                                }
                                if (nByteCount > 0) {
                                    fout.write(mp3Buffer, 0, nByteCount);
                                }
                            }
                            break;
                        case M4A:
                            String mimeType = format.getMimeType();
                            // The encoder is configured once per item as AAC profile 2 (AAC LC) at
                            // 96 kbit/s. The maximum input size is sampleRate*2*5 bytes, which is
                            // 160000 at 16000 Hz.
                            if (codec == null) {
                                int aacProfile = 2;
                                mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
                                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
                                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount);
                                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate * 2 * 1 * 5);

                                bufferInfo = new MediaCodec.BufferInfo();
                                codec = MediaCodec.createEncoderByType(mimeType);
                                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                codec.start();
                            }

                            ByteBuffer[] inputBuffers = codec.getInputBuffers();
                            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

                            while ((buffer2 = pendingChunks.poll()) != null) {
                                int index = 0;
                                int maxInputSize = 2048;
                                // Each chunk is fed in 2048-byte steps. The whole chunk is copied
                                // into the input buffer, and the queued region begins at index, so
                                // a 5000-byte chunk is submitted as 2048, 2048 and 904 bytes.
                                while (index < buffer2.length) {
                                    boolean support;
                                    int timeout = 10;
                                    do {
                                        // The timeout is 500 microseconds. When no input buffer is
                                        // free, the encoder is released, rebuilt from the same
                                        // format and started again, and the buffer arrays are
                                        // refreshed; this is tried up to 10 times.
                                        int inputBufferIndex = codec.dequeueInputBuffer(500);
                                        if (inputBufferIndex >= 0) {
                                            support = true;
                                        } else {
                                            support = false;
                                        }
                                        if (support) {
                                            int byteCount = Math.min(maxInputSize, buffer2.length - index);
                                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                            inputBuffer.clear();
                                            inputBuffer.limit(buffer2.length);
                                            inputBuffer.put(buffer2);
                                            codec.queueInputBuffer(inputBufferIndex, index, byteCount, 0, 0);
                                        }

                                        // Output frames are drained after every attempt so the
                                        // encoder's output side does not stay full.
                                        writeFrames(codec, outputBuffers, bufferInfo, fout);

                                        if (!support) {
                                            codec.release();
                                            codec = MediaCodec.createEncoderByType(mimeType);
                                            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                            codec.start();
                                            inputBuffers = codec.getInputBuffers();
                                            outputBuffers = codec.getOutputBuffers();
                                            Log.e("Util_", "M4a 编码没有可用的输入缓存:===============" + inputBufferIndex);
                                        }

                                        timeout--;
                                    } while (!support && timeout > 0);

                                    // After 10 failed attempts the item is marked FAILED and the
                                    // method returns; the finally block still runs.
                                    if (!support) {
                                        resultStatus = TextToAudioStatus.FAILED;
                                        return;
                                    }
                                    index += 2048;
                                }
                            }
                            break;
                        default: {

                        }
                        break;
                    }
                }
                // Moves on by the bytes or characters readLine actually consumed, which may be
                // fewer than it scanned.
                offset = textLine.end;
                updateStatus(TextToAudioStatus.RUNNING, offset);
            }

            // The encoders are flushed only for an uncancelled, successful item; MP3Recorder.flush
            // returns the bytes it still holds.
            if (!cancelled && !isCancelled(item) && resultStatus == TextToAudioStatus.SUCCESS) {
                switch (format) {
                    case MP3: {
                        int flushCount = MP3Recorder.flush(mp3Buffer);
                        if (flushCount > 0) {
                            fout.write(mp3Buffer, 0, flushCount);
                        }
                    }
                    break;
                    case M4A: {
                        // A null codec means no nonblank line reached the M4A encoder, so there is
                        // nothing to flush.
                        if (codec == null) {
                            break;
                        }
                        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                        ByteBuffer[] inputBuffers = codec.getInputBuffers();
                        // feed silent buffers so the encoder emits its remaining frames
                        int flushCount = channelCount * (sampleBytes == 2 ? 16 : 8) / 8;
                        for (int i = 0; i < flushCount; i++) {
                            int inputBufferIndex = codec.dequeueInputBuffer(500);
                            if (inputBufferIndex >= 0) {
                                byte[] silence = new byte[sampleRate];
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.limit(silence.length);
                                inputBuffer.put(silence);
                                codec.queueInputBuffer(inputBufferIndex, 0, silence.length, 0, 0);
                            }

                            writeFrames(codec, outputBuffers, bufferInfo, fout);
                        }
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including an I/O error while writing, ends the item as FAILED.
            e.printStackTrace();
            resultStatus = TextToAudioStatus.FAILED;
        } finally {
            // Errors while closing are ignored, but the encoder fields are always cleared, so the
            // next item builds fresh encoders.
            try {
                fout.flush();
                fout.close();
                if (null != wavWriter) {
                    wavWriter.finish();
                }
                if (null != codec) {
                    codec.stop();
                    codec.release();
                }
            } catch (Exception ignored) {
            } finally {
                mp3Buffer = null;
                wavWriter = null;
                codec = null;
            }
            // Reached on every path out of the try, including the early return after failed M4A
            // input.
            finish(resultStatus);
        }
    }

    /**
     * Hands the end of a line from the engine's callback thread to the worker waiting in
     * convertItem.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private final LinkedList<byte[]> pendingChunks = new LinkedList<>();
    /**
     * Volatile, and always written while holding the lock, so the worker's loop sees the change.
     */
    private volatile boolean lineDone;

    /**
     * Called by onComplete and by the engine's error handler; wakes the single waiting worker.
     */
    private void signalLineDone() {
        try {
            lock.lock();
            lineDone = true;
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    private byte[] mp3Buffer = null;
    private WavWriter wavWriter = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private MediaCodec codec = null;
    private MediaFormat mediaFormat = null;

    /**
     * Keeps the decoded text and the offset just past the consumed input; the start argument is
     * not stored.
     */
    private class TextLine {
        TextLine(int s, int e, String t) {
            text = t;
            end = e;
        }

        String text;
        int end;
    }

    /**
     * Starts at -1 so that the first update passes the one-second check.
     */
    private long lastUpdateTime = -1L;

    /**
     * True once every item has a cancel entry.
     */
    public synchronized boolean isAllProcessed() {
        return cancelStatusMap.size() == items.size();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The table is in MPEG-4 sampling-frequency index order, which the ADTS header uses; the
     * default index 4 is 44100 Hz.
     */
    private int[] SAMPLE_RATES = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private int sampleRateIndex = 4;

    /**
     * Stores the PCM format and looks up the ADTS index; 16000 gives index 8, and a rate not in
     * the table leaves the previous index in place.
     */
    public void setAudioFormat(int sampleRate, int sampleBytes, int channelCount, float timeRatio) {
        this.sampleRate = sampleRate;
        this.sampleBytes = sampleBytes;
        this.channelCount = channelCount;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                sampleRateIndex = i;
                break;
            }
        }
    }

    /**
     * Returns the next slice starting at offset, or null at the end of the input. In mapped mode a
     * slice ends after a newline or after 4096 bytes, and the newline stays in the text; an ASCII
     * line "hello\n" at offset 0 gives end 6.
     */
    private TextLine readLine(int offset, MappedByteBuffer buffer, String charset, long size) throws Exception {
        String line;
        int bufferReadLen;
        if (buffer != null) {
            if (offset >= size) {
                return null;
            }
            int curOffset;
            if (charset.equals("utf-16")) {
                curOffset = offset;
                // UTF-16 is scanned in byte pairs, and the size - 1 bound keeps both reads in
                // range; stopping on '\n','\0' or '\0','\n' covers either byte order.
                while (curOffset < size - 1 && curOffset - offset < 4096) {
                    byte ch2 = buffer.get(curOffset++);
                    byte ch3 = buffer.get(curOffset++);
                    if (ch2 == '\n' && ch3 == '\0') {
                        break;
                    }
                    if (ch2 == '\0' && ch3 == '\n') {
                        break;
                    }
                }
            } else {
                curOffset = offset;
                while (curOffset < size && curOffset - offset < 4096) {
                    byte ch1 = buffer.get(curOffset++);
                    if (ch1 == '\n') {
                        break;
                    }
                }
            }

            int bufferLen = curOffset - offset;
            byte[] bufferBytes = new byte[bufferLen];
            for (int i = 0; i < bufferLen; i++) {
                bufferBytes[i] = buffer.get(offset + i);
            }
            String decodeCharset = charset;
            // Slices after the first lack the byte order mark, so a little-endian mark at the start
            // of the file sets the byte order for them.
            if (charset.equals("utf-16") && offset > 0 && buffer.get(0) == (byte) 0xFF && buffer.get(1) == (byte) 0xFE) {
                decodeCharset = "UTF-16LE";
            }
            CharsetDecoder decoder = Charset.forName(decodeCharset).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            ByteBuffer in = ByteBuffer.wrap(bufferBytes);
            CharBuffer out = CharBuffer.allocate(bufferLen);
            // Bytes of a character cut at the end of the slice stay unread and start the next slice.
            decoder.decode(in, out, curOffset >= size);
            // end is set from the bytes the decoder consumed, not from curOffset.
            bufferReadLen = in.position();
            out.flip();
            line = out.toString();
        } else {
            // In content mode the newline is returned on its own as a one-character line. "ab\ncd"
            // gives "ab" (end 2), "\n" (end 3) and "cd" (end 5), then null.
            line = currentItem.content;
            if (offset >= line.length()) {
                return null;
            } else {
                int index = line.indexOf("\n", offset);
                if (index == -1) {
                    index = line.length();
                } else if (index == offset) {
                    index += 1;
                }
                bufferReadLen = index - offset;
                line = line.substring(offset, index);
            }
        }
        return new TextLine(offset, offset + bufferReadLen, line);
    }

    /**
     * Writes each frame the codec has ready to fout, with a 7-byte ADTS header prepended, so the
     * file is a raw ADTS stream. Codec configuration data is not an audio frame and is not written.
     */
    private void writeFrames(MediaCodec codec, ByteBuffer[] outputBuffers, MediaCodec.BufferInfo bufferInfo, FileOutputStream fout) throws IOException {
        // Waits 500 microseconds per dequeue; any negative result, including format or buffer
        // change notices, ends the drain.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500);
        while (outputBufferIndex >= 0) {
            int byteCount = bufferInfo.size;
            int packetSize = byteCount + 7;
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + byteCount);
            byte[] data = new byte[packetSize];
            writeAdtsHeader(data, packetSize);
            outputBuffer.get(data, 7, byteCount);
            outputBuffer.position(bufferInfo.offset);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                fout.write(data, 0, data.length);
            }
            // Every dequeued buffer is released, including configuration buffers that are not
            // written.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500);
        }
    }

    // 7-byte ADTS header for one AAC frame
    private void writeAdtsHeader(byte[] header, int packetLength) {
        int profile = 2;
        int channelConfig = channelCount;
        // 0xFF and 0xF9 hold the 12-bit sync word, the MPEG-2 ID, layer 0 and protection absent,
        // so there is no CRC.
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF9;
        // Bytes 2 to 5 pack profile minus one, the sampling index, the channel configuration and the
        // 13-bit frame length, which includes the 7 header bytes. For 16000 Hz (index 8), mono and a
        // 200-byte frame, packetLength is 207, giving header[2]=0x60, header[3]=0x40,
        // header[4]=0x19 and header[5]=0xFF.
        header[2] = (byte) (((profile - 1) << 6) + (sampleRateIndex << 2) + (channelConfig >> 2));
        header[3] = (byte) (((channelConfig & 3) << 6) + (packetLength >> 11));
        header[4] = (byte) ((packetLength & 0x7FF) >> 3);
        header[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        // Together with the low bits of header[5], this sets buffer fullness to 0x7FF (variable
        // rate) and marks one raw data block per frame.
        header[6] = (byte) 0xFC;
    }

    /**
     * A cancel turns the status into CANCELED. The database write and activity update happen only
     * when the status changes or more than a second has passed, so lines finishing 200 ms apart
     * produce about one write per second.
     */
    private void updateStatus(TextToAudioStatus status, int progress) {
        if (cancelled || isCancelled(this.currentItem)) {
            status = TextToAudioStatus.CANCELED;
        }
        TextToAudioEntity item = this.currentItem;
        long time = SystemClock.elapsedRealtime();
        if (status != item.status || time - lastUpdateTime > 1000) {
            item.status = status;
            item.progress = progress;
            database.update(item);
            lastUpdateTime = time;
            activity.updateProgress(item, charCount);
        }
    }

    /**
     * Plays the completion sound only for SUCCESS or FAILED, releasing the player when playback
     * ends and ignoring playback errors. It then hands the text path to
     * MainActivity.deleteTempFile and scans the audio into the media store only on success.
     */
    private void finish(TextToAudioStatus status) {
        if (cancelled || isCancelled(this.currentItem)) {
            status = TextToAudioStatus.CANCELED;
        }

        if (status == TextToAudioStatus.SUCCESS || status == TextToAudioStatus.FAILED) {
            try {
                MediaPlayer player = MediaPlayer.create(activity, com.elvator.toolbox.kc.R.raw.ttscomplete);
                player.setOnCompletionListener(ins -> {
                    try {
                        ins.release();
                    } catch (Exception ignored) {
                    }
                });
                player.start();
            } catch (Exception ignored) {
            }
        }

        MainActivity.deleteTempFile(currentItem.textPath);

        if (status == TextToAudioStatus.SUCCESS) {
            AudioUtil.scanMediaFile(activity, currentItem.audioPath);
        }
        TextToAudioEntity item = this.currentItem;
        item.status = status;
        // currentItem is cleared here, so finish has to be the last call made for an item.
        this.currentItem = null;
        database.update(item);
        activity.updateProgress(item, charCount);
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Records the choice, replacing any earlier one for the same id, and passes it to the
     * repository.
     */
    public synchronized void setCancelStatus(TextToAudioEntity item, CancelStatus status) {
        cancelStatusMap.put(item.id, status);
        TextToAudioRepository.getInstance().cancel(item, status);
    }

    public synchronized void cancelAll(CancelStatus cancelStatus) {
        for (TextToAudioEntity item : items) {
            // Items that already have a cancel choice are left alone; with any choice other than
            // DELETE, successful items are also skipped, so their finished audio is kept.
            if (!cancelStatusMap.containsKey(item.id) && (cancelStatus == CancelStatus.DELETE || item.status != TextToAudioStatus.SUCCESS)) {
                cancelStatusMap.put(item.id, cancelStatus);
                TextToAudioRepository.getInstance().cancel(item, cancelStatus);
            }
        }
    }

    /**
     * Synchronized because the UI thread writes the map while the worker thread reads it.
     */
    public synchronized boolean isCancelled(TextToAudioEntity item) {
        return cancelStatusMap.containsKey(item.id);
    }

    private synchronized CancelStatus getCancelStatus(TextToAudioEntity item) {
        return cancelStatusMap.get(item.id);
    }

    public Handler getHandler() {
        return activity.getHandler();
    }
}
