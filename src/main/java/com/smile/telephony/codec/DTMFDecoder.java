/*
 * Detects telephone keypad (DTMF) digits in an audio stream and reports each one to a
 * DTMFListener. Encoded audio passed to check goes through a converter stream that the constructor
 * builds with this decoder as its target, so linear 16-bit PCM arrives at write. write feeds each
 * sample to sixteen Goertzel filters and picks the strongest row and column tone once per block.
 * It rejects weak or distorted pairs, smooths the per-block results through a three-entry history,
 * and calls digitReceived once a new digit has held for enough blocks. The filters and
 * key-tracking fields are state shared by write and reset.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.DTMFListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Decode DTMF tones
 * 
 */
public class DTMFDecoder
        extends OutputStream {
    /**
     * Filters at the four standard DTMF row frequencies, 697 to 941 Hz, sampled at 8000 Hz.
     */
    private goertzel_filter[] row_banks;

    /**
     * Second harmonics of the row tones, each frequency doubled; a row tone is accepted only if it
     * is much stronger than its harmonic.
     */
    private goertzel_filter[] row_banks_2f;

    private goertzel_filter[] column_banks;

    private goertzel_filter[] column_banks_2f;

    /**
     * Indexed by row * 4 + column, so row 1 and column 2 give index 6, which is '6'.
     */
    private String keys = "123A456B789C*0#D";

    /**
     * Digit last reported, or '_' after a long enough pause; a digit is reported only when it
     * differs from this, so a held key fires once.
     */
    private char last_key = 0;

    private char prev_key = 0;

    private char key = 0;

    /**
     * Counts samples since the filters were last read and cleared.
     */
    private int reset_banks = 0;

    /**
     * The last three block decisions, oldest first; it starts with three "_" entries, so the first
     * keys taken out read as silence.
     */
    private Vector hist = new Vector();

    /**
     * Number of further blocks in a row whose smoothed key matched the previous one; it is 0 on a
     * change.
     */
    private int seq = 0;

    private final int block_size = 136;

    private final double thr_twist_std = 2.6;

    private final double thr_twist_rev = 6.4;

    private final double thr_toOtherTones = 9.0;

    private final double thr_toOtherDialTones = 5.0;

    /**
     * Thresholds on seq: time_tone 3 means the fourth identical block, and time_pause 4 means the
     * fifth.
     */
    private final int time_pause = 4;

    private final int time_tone = 3;

    private ConvertedOutputStream cstream;

    private DTMFListener listener;

    private AudioConverter converter = new AudioConverter();

    public DTMFDecoder(AudioCodec codec,
            DTMFListener listener) throws IOException {
        // Audio written to cstream in the given codec is converted to PCM16LINEAR and written on
        // to this decoder; a null stream is reported as an IOException.
        cstream = converter.getOutputStream(this, AudioCodec.PCM16LINEAR,
                new AudioCodec[] {codec});

        if (cstream == null)
            throw new IOException(codec.toString() + " decoder not available");

        this.listener = listener;

        row_banks = new goertzel_filter[4];
        row_banks[0] = new goertzel_filter(697, 8000, block_size);
        row_banks[1] = new goertzel_filter(770, 8000, block_size);
        row_banks[2] = new goertzel_filter(852, 8000, block_size);
        row_banks[3] = new goertzel_filter(941, 8000, block_size);

        row_banks_2f = new goertzel_filter[4];
        row_banks_2f[0] = new goertzel_filter(1394, 8000, block_size);
        row_banks_2f[1] = new goertzel_filter(1540, 8000, block_size);
        row_banks_2f[2] = new goertzel_filter(1704, 8000, block_size);
        row_banks_2f[3] = new goertzel_filter(1882, 8000, block_size);

        column_banks = new goertzel_filter[4];
        column_banks[0] = new goertzel_filter(1209, 8000, block_size);
        column_banks[1] = new goertzel_filter(1336, 8000, block_size);
        column_banks[2] = new goertzel_filter(1477, 8000, block_size);
        column_banks[3] = new goertzel_filter(1633, 8000, block_size);

        column_banks_2f = new goertzel_filter[4];
        column_banks_2f[0] = new goertzel_filter(2418, 8000, block_size);
        column_banks_2f[1] = new goertzel_filter(2672, 8000, block_size);
        column_banks_2f[2] = new goertzel_filter(2954, 8000, block_size);
        column_banks_2f[3] = new goertzel_filter(3266, 8000, block_size);

        // Pre-fills the history so hist.remove(0) in write always has an entry to take.
        for (int i = 0; i < 3; i++) {
            hist.add("_");
        }
    }

    public void close() throws IOException {
        cstream.release();
    }

    /**
     * Clears filter energy and key tracking; hist keeps its entries.
     */
    public void reset() {
        for (goertzel_filter f: row_banks) {
            f.reset();
        }
        for (goertzel_filter f: column_banks) {
            f.reset();
        }
        for (goertzel_filter f: row_banks_2f) {
            f.reset();
        }
        for (goertzel_filter f: column_banks_2f) {
            f.reset();
        }

        last_key = 0;
        prev_key = 0;
        key = 0;
        reset_banks = 0;

        seq = 1;
    }

    /** Check whether a stream is a DTMF signal */
    public void check(byte[] data,
            int off,
            int len) throws IOException {
        // Entry point for encoded audio; decoding happens as a side effect through the converter
        // stream.
        cstream.write(data, off, len);
    }

    public void write(byte[] data,
            int off,
            int len) throws IOException {
        // Reads len bytes as little-endian signed 16-bit samples; an odd trailing byte is ignored.
        float[] samples = new float[len / 2];
        for (int i = off, j = 0; j < samples.length; i += 2, j++) {
            samples[j] = (short) ((data[i] & 0xff) | ((data[i + 1] << 8) & 0xff00));
        }

        for (float sample: samples) {
            for (goertzel_filter f: row_banks) {
                f.ProcessSample(sample);
            }
            for (goertzel_filter f: column_banks) {
                f.ProcessSample(sample);
            }
            for (goertzel_filter f: row_banks_2f) {
                f.ProcessSample(sample);
            }
            for (goertzel_filter f: column_banks_2f) {
                f.ProcessSample(sample);
            }

            // The post-increment test passes once reset_banks has gone past block_size, so a
            // decision is made on every 138th sample and the counter restarts at 0.
            if (reset_banks++ > block_size) {
                reset_banks = 0;

                float[] levels = new float[4];
                for (int i = 0; i < row_banks.length; i++) {
                    levels[i] = row_banks[i].getMagnitudeSquared();
                }
                int row = level_decode(levels);

                for (int i = 0; i < column_banks.length; i++) {
                    levels[i] = column_banks[i].getMagnitudeSquared();
                }
                int column = level_decode(levels);

                // Rejects the block if either group has no clear winner, or if the row tone is
                // more than 2.6 times the column tone. It also rejects it if the column tone is
                // more than 6.4 times the row tone, or if either tone is under 9 times its
                // harmonic; row == 4 and column == 4 are tested first, so the lookups never go out
                // of range.
                if (row == 4 || column == 4 || (row_banks[row]
                        .getMagnitudeSquared() / column_banks[column]
                        .getMagnitudeSquared()) > thr_twist_std
                        || (column_banks[column].getMagnitudeSquared() / row_banks[row]
                                .getMagnitudeSquared()) > thr_twist_rev
                        || (row_banks[row].getMagnitudeSquared() / row_banks_2f[row]
                                .getMagnitudeSquared()) < thr_toOtherTones
                        || (column_banks[column].getMagnitudeSquared() / column_banks_2f[column]
                                .getMagnitudeSquared()) < thr_toOtherTones) {
                    key = '_';
                } else {
                    key = keys.charAt(row * 4 + column);
                }

                // Clearing every filter makes each decision cover only its own block of samples.
                for (goertzel_filter f: row_banks) {
                    f.reset();
                }
                for (goertzel_filter f: column_banks) {
                    f.reset();
                }
                for (goertzel_filter f: row_banks_2f) {
                    f.reset();
                }
                for (goertzel_filter f: column_banks_2f) {
                    f.reset();
                }

                // Shifts the new decision in; when the oldest and newest agree and the middle
                // differs, the middle is overwritten, so 5,_,5 becomes 5,5,5. The key acted on is
                // the removed oldest entry.
                Object rkey = hist.remove(0);
                hist.add(Character.valueOf(key));
                if (hist.elementAt(0) == hist.elementAt(2)
                        && hist.elementAt(1) != hist.elementAt(2)) {
                    hist.setElementAt(hist.elementAt(2),1);
                }
                key = rkey.toString().charAt(0);
                if (prev_key == key) {
                    seq++;
                } else {
                    seq = 0;
                }
                // A pause is accepted on the fifth '_' block in a row, which lets the same digit
                // be reported again.
                if (key == '_') {
                    if (seq == time_pause) {
                        last_key = key;
                    }
                } else {
                    // On the fourth identical digit block the digit is reported unless it equals
                    // last_key; prev_key equals key here because seq is above 0.
                    if (seq == time_tone) {
                        if (last_key != key) {
                            listener.digitReceived(prev_key);
                        }
                        last_key = key;
                    }
                }
                prev_key = key;
            }
        }
    }

    public void write(int b) throws IOException {
        // not used
    }

    /**
     * Returns the index of the strongest level, or 4 if it does not stand out against the average
     * of the other three. For example, 100,10,10,10 gives 100/10 = 10, which is at least 5, so the
     * result is 0; 100,40,30,20 gives 100/30 ≈ 3.3, so the result is 4. A zero max returns 4.
     */
    private int level_decode(float[] levels) {
        float max = 0;
        float sum = 0;
        int ind = 0;
        for (float l: levels) {
            max = Math.max(l, max);
            sum += l;
        }
        sum = (sum - max) / 3;

        if (max == 0 || (max / sum) < thr_toOtherDialTones) {
            return 4;
        }

        // On equal maxima the lowest index wins.
        for (int i = 0; i < levels.length; i++) {
            if (max == levels[i]) {
                return i;
            }
        }

        return 4;
    }
}
