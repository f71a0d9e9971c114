/*
 * Wraps a native Opus encoder or decoder, one per instance, with no pooling. The constructor
 * derives the sample rate from the given codec's frame size and creates the native handle for the
 * chosen direction. For an encoder it also turns on in-band FEC and applies any maxaveragebitrate
 * parameter. Frame counts are clamped to even values from 2 to 6, decoding yields little-endian
 * 16-bit PCM, and finalize destroys the handle with the call matching the direction.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.audio.SignalProcessor;

import java.util.Map;

import smile.util.ResourceStore;

public class Opus extends AudioCodec {
	private long handle;

	private int direction;

	static {
		try {
			// Tries the library at SignalProcessor's path first, then the system library path;
			// failures are only printed.
			System.load(SignalProcessor.nativeLibraryPathPrefix + "opuscodec"
					+ SignalProcessor.nativeLibrarySuffix);
			ResourceStore
					.syslog("Init codec Opus : "
							+ SignalProcessor.nativeLibraryPathPrefix
							+ "opuscodec"
							+ SignalProcessor.nativeLibrarySuffix
							+ " is loaded");
		} catch (Throwable throwable) {
			System.out.println(throwable);
			try {
				System.loadLibrary("opuscodec");
				ResourceStore.syslog("Init codec Opus");
			} catch (Throwable t) {
				System.out.println(t);
			}
		}
	}

        public static AudioCodec getCodec(int dir, AudioCodec ac) {
		return new Opus(dir, ac);
	}

	public Opus(int dir, AudioCodec ac) {
		super(ac);
                // Frame size times 50, so 320 gives 16000; channels is fixed at 1.
                int sampleRate = ac.getFrameSize() * 50;
                int channels = 1;
                // 1 = encoder
                if (dir == 1) {
                    handle = encoder_create(sampleRate, channels);
                    // Runs right after encoder_create so the handle exists; errors are logged, not
                    // thrown.
                    applyOpusResilience();
                    Map params = ac.getParameters();
                    if (params != null) {
                        Object obj = params.get("stereo");
                        if ("1".equals(obj)) {
                        }
                        // The value must be a decimal string, or Integer.parseInt throws
                        // NumberFormatException.
                        String maxbitrate = (String) params.get("maxaveragebitrate");
                        if (maxbitrate != null) {
                            setMaxBitrate(Integer.parseInt(maxbitrate));
                        }
                }
		} else {
			handle = decoder_create(sampleRate, channels);
		}
		// finalize reads direction to pick the matching destroy call.
		direction = dir;
	}

	public int getBufferDepth() {
		return 2;
	}

	public int getFrameSize(int fpp) {
		fpp = checkFrameSize(fpp);
		return super.getFrameSize(fpp);
	}

	public int getFrameTime(int fpp) {
		fpp = checkFrameSize(fpp);
		return super.getFrameTime(fpp);
	}

	/**
	 * For example, 1 becomes 2, 7 becomes 6, 5 becomes 4, and 4 stays 4.
	 */
	private int checkFrameSize(int fpp) {
        if (fpp < 2)
                return 2;
        if (fpp > 6)
                return 6;
        if ((fpp & 0x1) != 0)
                return fpp / 2 * 2;

		return fpp;
	}

	public void setMaxBitrate(int value) {
		encoder_set_bitrate(handle, value);                
	}

	public int encode(byte[] input, byte[] output) {
		short[] pcm = new short[input.length / 2];
		int i = 0;
		// Each sample is built low byte first.
		for (int j = 0; j < pcm.length; j++)
			pcm[j] = (short) ((input[(i++)] & 0xFF) + (input[(i++)] << 8));

		// Returns the native result directly: a byte count, or a negative error.
		return encode(handle, pcm, pcm.length, output,	output.length);
	}

	public int decode(byte[] input, byte[] output) {
		// output must hold two bytes for each sample returned.
		short[] pcm = new short[MAX_PACKET_SAMPLES];
		int result = decode(handle, input, input.length, pcm, pcm.length, 0);
		if (result < 0)
			return result;

		int j = 0;
		for (int i = 0; i < result; i++) {
			output[(j++)] = (byte) (pcm[i] & 0xFF);
			output[(j++)] = (byte) (pcm[i] >> 8 & 0xFF);
		}
		return j;
	}
        
        public byte[] decodePLC(int pcmsamples) {
            short[] pcm = new short[MAX_PACKET_SAMPLES];
            // Decodes with null input and length 0, so the Opus decoder conceals a lost frame; it
            // asks for pcmsamples / 8 samples, so 960 gives 120.
            return pcm2bytes(pcm, decode(handle, null, 0, pcm, pcmsamples / 8, 0));
        }

        public byte[] decode(byte[] input) {
            short[] pcm = new short[MAX_PACKET_SAMPLES];
            return pcm2bytes(pcm, decode(handle, input, input.length, pcm, pcm.length, 0));
        }
        
	private byte[] pcm2bytes(short[] pcm, int samples) {
		// A negative sample count from the native decoder gives null.
		if (samples < 0)
			return null;

                byte[] output = new byte[samples * 2];
		int j = 0;
		for (int i = 0; i < samples; i++) {
			output[(j++)] = (byte) (pcm[i] & 0xFF);
			output[(j++)] = (byte) (pcm[i] >> 8 & 0xFF);
		}
		return output;
	}

        @Override
	public void finalize() {
            if (direction == 1) {
                encoder_destroy(handle);
            } else {
                decoder_destroy(handle);
            }
	}

	public static native long decoder_create(int sampleRate, int channels);
	public static native void decoder_destroy(long handle);

        public static native int decode(long handle, byte[] input, int inputLength, short[] pcm, int pcmLength, int fec);

	public static native long encoder_create(int sampleRate, int channels);
	public static native void encoder_destroy(long handle);
	public static native int encode(long handle, short[] pcm, int pcmLength, byte[] output, int outputLength);
	public static native int encoder_set_bitrate(long handle, int bitrate);
        public static native int encoder_set_complexity(long handle, int complexity);
        public static native int encoder_set_dtx(long handle, int dtx);
        public static native int encoder_set_inband_fec(long handle, int fec);
        public static native int encoder_set_packet_loss_perc(long handle, int percent);
        public static native int encoder_set_vbr(long handle, int vbr);
        public static native int encoder_set_vbr_constraint(long handle, int constraint);

    private void applyOpusResilience() {
        try {
            encoder_set_inband_fec(handle, 1);
            encoder_set_packet_loss_perc(handle, OPUS_BASE_LOSS_PERC);
        } catch (Throwable t) {
            ResourceStore.syslog("Opus resilience init: " + t);
        }
    }
    /**
     * Loss percentage every encoder starts with.
     */
    private static final int OPUS_BASE_LOSS_PERC = 10;

    /**
     * Has no effect on decoders; the value is clamped to 0..100, so 150 becomes 100, and native
     * errors are ignored.
     */
    public void setPacketLossPercent(int perc) {
        if (direction != 1)
            return;
        if (perc < 0)
            perc = 0;
        else if (perc > 100)
            perc = 100;
        try {
            encoder_set_packet_loss_perc(handle, perc);
        } catch (Throwable ignored) {
        }
    }

        public static final int MAX_PACKET_SAMPLES = 5760;
        public static final int MAX_PACKET_BUFFER = 4000;
        public static final int MAX_ENCODER_BYTES = 960;
}
