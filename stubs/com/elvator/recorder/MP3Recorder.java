// A stand-in for MP3Recorder, the wrapper of the native LAME MP3 encoder, handing on to jump3r (a
// Java port of LAME). Like the wrapper it holds one encoder at a time: init, encode, flush, close.
package com.elvator.recorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class MP3Recorder {
    private static LameEncoder encoder;
    private static int channels;

    /**
     * Sets up the encoder for 16-bit PCM of inChannel channels at inSampleRate, giving MP3 at
     * outSampleRate and outBitrate kbps (LAME lowers a rate its MPEG version lacks); quality 0 is
     * the best, 9 the fastest.
     */
    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        channels = inChannel;
        Map<String, Object> params = new HashMap<>();
        params.put(LameEncoder.P_BITRATE, outBitrate);
        params.put(LameEncoder.P_QUALITY, quality);
        AudioFormat pcm = new AudioFormat(inSampleRate, 16, inChannel, true, false);
        AudioFormat mp3 = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, AudioSystem.NOT_SPECIFIED, inChannel,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, params);
        encoder = new LameEncoder(pcm, mp3);
    }

    /**
     * Encodes samples samples per channel (right is not read for mono) into mp3buf, which should
     * hold 1.25 × samples + 7200 bytes. Returns the number of MP3 bytes written.
     */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int i = 0;
        for (int n = 0; n < samples; n++) {
            pcm[i++] = (byte) left[n];
            pcm[i++] = (byte) (left[n] >> 8);
            if (channels == 2) {
                pcm[i++] = (byte) right[n];
                pcm[i++] = (byte) (right[n] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /**
     * Encodes what is still buffered into mp3buf (at least 7200 bytes) and ends the stream with a
     * 128-byte ID3v1 tag, as the wrapper's callers expect (the recorder appends a continued part
     * over it); returns the bytes written.
     */
    public static int flush(byte[] mp3buf) {
        int n = encoder.encodeFinish(mp3buf);
        java.util.Arrays.fill(mp3buf, n, n + 128, (byte) 0);
        mp3buf[n] = 'T';
        mp3buf[n + 1] = 'A';
        mp3buf[n + 2] = 'G';
        mp3buf[n + 127] = (byte) 255; // no genre
        return n + 128;
    }

    public static void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
