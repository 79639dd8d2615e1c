/*
 * Writes a PCM WAV file. The constructor writes a 44-byte RIFF, fmt and data header to the given
 * stream, writeData appends raw samples and counts their bytes, and finish reopens the file at
 * path to rewrite the header with the real sizes. path must name the file that stream writes to,
 * and finish belongs after the last writeData.
 */
package com.elvator.texttoaudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 写WAV文件数据
 */
public class WavWriter {
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private final int blockAlign;
    private final FileOutputStream stream;
    private final String path;
    private long bytesWritten = 0;

    public WavWriter(String wavPath, FileOutputStream stream, int sampleRate, int channels, int bytesPerSample)
            throws IOException {
        this.path = wavPath;
        this.stream = stream;
        this.sampleRate = sampleRate;
        this.channels = channels;
        // bytesPerSample of 2 gives 16-bit samples and any other value gives 8-bit; blockAlign is
        // bytes per frame, e.g. 4 for stereo 16-bit.
        this.bitsPerSample = bytesPerSample == 2 ? 16 : 8;
        this.blockAlign = channels * this.bitsPerSample / 8;
        writeHeader(stream, sampleRate, channels, this.bitsPerSample, blockAlign);
    }

    public void writeData(byte[] buf) throws IOException {
        this.stream.write(buf);
        // Counted as a long, but finish casts it to int for the 32-bit size fields.
        bytesWritten += buf.length;
    }

    public void finish() throws IOException {
        // 计算data chunk的值
        int dataChunkSize = (int) bytesWritten;
        // 计算Riff chunk的值
        int riffChunkSize = dataChunkSize + 36;

        // 以随机访问方式打开文件，回写文件头
        RandomAccessFile f = new RandomAccessFile(new File(path), "rw");

        // The fields repeat writeHeader exactly, so only the two size fields change on disk.
        f.seek(0);
        f.write(new byte[]{'R', 'I', 'F', 'F'});
        f.write(intToBytes(riffChunkSize));
        f.write(new byte[]{'W', 'A', 'V', 'E'});

        // fmt chunk
        int fmtChunkSize = 16; // PCM fmt chunk size: 16
        short pcmChunkType = 1; // PCM: 1
        // Bytes per second, e.g. 16000 Hz mono 16-bit gives 16000 × 2 = 32000.
        int byteRate = sampleRate * blockAlign;
        f.write(new byte[]{'f', 'm', 't', ' '});
        f.write(intToBytes(fmtChunkSize));
        f.write(shortToBytes(pcmChunkType));
        f.write(shortToBytes((short) channels));
        f.write(intToBytes(sampleRate));
        f.write(intToBytes(byteRate));
        f.write(shortToBytes((short) blockAlign));
        f.write(shortToBytes((short) bitsPerSample));

        // data chunk
        f.write(new byte[]{'d', 'a', 't', 'a'});
        f.write(intToBytes(dataChunkSize));

        f.close();
    }

    private static void writeHeader(FileOutputStream stream, int sampleRate, int channels, int bitsPerSample,
                                    int blockAlign) throws IOException {
        {
            // riff chunk
            int riffChunkSize = blockAlign + 36;
            stream.write(new byte[]{'R', 'I', 'F', 'F'});
            stream.write(intToBytes(riffChunkSize));
            stream.write(new byte[]{'W', 'A', 'V', 'E'});
        }

        {
            // fmt chunk
            int fmtChunkSize = 16; // PCM fmt chunk size: 16
            short pcmChunkType = 1; // PCM: 1
            int byteRate = sampleRate * blockAlign;
            stream.write(new byte[]{'f', 'm', 't', ' '});
            stream.write(intToBytes(fmtChunkSize));
            stream.write(shortToBytes(pcmChunkType));
            stream.write(shortToBytes((short) channels));
            stream.write(intToBytes(sampleRate));
            stream.write(intToBytes(byteRate));
            stream.write(shortToBytes((short) blockAlign));
            stream.write(shortToBytes((short) bitsPerSample));
        }

        {
            // data chunk
            stream.write(new byte[]{'d', 'a', 't', 'a'});
            stream.write(intToBytes(blockAlign));
        }
    }

    /**
     * Little-endian, low byte first, as WAV requires; e.g. 16 becomes 10 00 00 00 in hex.
     */
    private static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) ((value) & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff),
        };
    }

    /**
     * Same little-endian order for 16-bit fields.
     */
    private static byte[] shortToBytes(short value) {
        return new byte[]{
                (byte) ((value) & 0xff),
                (byte) ((value >> 8) & 0xff),
        };
    }

}
