package com.elvator.texttoaudio;

/**
 * A buffer of 16-bit little-endian PCM that changes the tempo of speech without changing its
 * pitch (WSOLA): the input is cut into overlapping 40 ms sequences taken tempo times further
 * apart, and each is joined to the one before where the two match best within 15 ms, with a 10 ms
 * cross-fade. At tempo 1 the audio passes through unchanged. Bytes go in with write and come out
 * with read; available is the number of samples per channel ready to read; flush passes on what is
 * still held back at the end of a text.
 */
public class AudioBuffer {
    private final int sampleRate;
    private final int channels;
    private final int sequence;
    private final int overlap;
    private final int seek;
    private float tempo = 1f;

    private short[] input = new short[0];
    private int inputFrames;
    private short[] output = new short[0];
    private int outputFrames;
    /** The tail of the last sequence (overlap frames), to be cross-faded with the next one. */
    private short[] mid;
    private double skipFraction;

    public AudioBuffer(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        sequence = sampleRate * 40 / 1000;
        overlap = sampleRate * 10 / 1000;
        seek = sampleRate * 15 / 1000;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channels;
    }

    /** 2 plays twice as fast, 0.5 half as fast. */
    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void write(byte[] data, int length) {
        int frames = length / (2 * channels);
        input = ensure(input, (inputFrames + frames) * channels);
        for (int i = 0, n = inputFrames * channels; i < frames * channels; i++, n++) {
            input[n] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        inputFrames += frames;
        process();
    }

    /** Samples per channel that read can give. */
    public int available() {
        return outputFrames;
    }

    /** Fills data with up to length bytes of processed PCM; returns the bytes given. */
    public int read(byte[] data, int length) {
        int frames = Math.min(length / (2 * channels), outputFrames);
        int count = frames * channels;
        for (int i = 0; i < count; i++) {
            data[2 * i] = (byte) output[i];
            data[2 * i + 1] = (byte) (output[i] >> 8);
        }
        System.arraycopy(output, count, output, 0, (outputFrames - frames) * channels);
        outputFrames -= frames;
        return count * 2;
    }

    /** Passes everything still held back to the output, unstretched. */
    public void flush() {
        if (mid != null) {
            append(mid, 0, overlap);
            mid = null;
        }
        append(input, 0, inputFrames);
        inputFrames = 0;
        skipFraction = 0;
    }

    private void process() {
        if (tempo == 1f && mid == null) {
            append(input, 0, inputFrames);
            inputFrames = 0;
            return;
        }
        int step = sequence - overlap;
        int needed = Math.max(seek + sequence, (int) Math.ceil(tempo * step) + 1);
        while (inputFrames >= needed) {
            int offset;
            if (mid == null) {
                offset = 0;
                append(input, 0, step);
            } else {
                offset = bestOffset();
                short[] faded = new short[overlap * channels];
                for (int i = 0; i < overlap; i++) {
                    for (int c = 0; c < channels; c++) {
                        int k = i * channels + c;
                        faded[k] = (short) ((mid[k] * (overlap - i) + input[offset * channels + k] * i) / overlap);
                    }
                }
                append(faded, 0, overlap);
                append(input, offset + overlap, sequence - 2 * overlap);
            }
            mid = new short[overlap * channels];
            System.arraycopy(input, (offset + step) * channels, mid, 0, overlap * channels);

            skipFraction += tempo * step;
            int skip = (int) skipFraction;
            skipFraction -= skip;
            System.arraycopy(input, skip * channels, input, 0, (inputFrames - skip) * channels);
            inputFrames -= skip;
        }
    }

    /** The offset within the seek window where the input matches the held-back tail best. */
    private int bestOffset() {
        int best = 0;
        double bestScore = -Double.MAX_VALUE;
        int n = overlap * channels;
        for (int offset = 0; offset < seek; offset++) {
            double corr = 0;
            double norm = 1;
            int base = offset * channels;
            for (int i = 0; i < n; i++) {
                corr += (double) mid[i] * input[base + i];
                norm += (double) input[base + i] * input[base + i];
            }
            double score = corr / Math.sqrt(norm);
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
        }
        return best;
    }

    private void append(short[] from, int frame, int frames) {
        output = ensure(output, (outputFrames + frames) * channels);
        System.arraycopy(from, frame * channels, output, outputFrames * channels, frames * channels);
        outputFrames += frames;
    }

    private static short[] ensure(short[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        short[] bigger = new short[Math.max(size, array.length * 2)];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }
}
