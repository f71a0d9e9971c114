/*
 * Wraps a native ITU-T G.722 codec as a pooled AudioCodec. The static block loads the g722 library
 * and creates the pool only on success, so getCodec returns null when loading failed. getCodec
 * hands out a free instance of the requested direction, or opens and seizes a new one. release
 * returns an instance to the pool by clearing the inherited state field.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import java.util.Vector;

import smile.util.ResourceStore;

public class G722 extends AudioCodec {
	static private Vector codecs;

	private int direction;
	private int handle;

	static {
		try {
			System.loadLibrary("g722");
			codecs = new Vector();
			ResourceStore.syslog("Init codec ITU-T G.722"); 
		}       
		catch (Throwable t)     
		{       
			ResourceStore.syslog(t.toString());     
		}
	}

	public static AudioCodec getCodec(int dir) {
		if (codecs == null)
			return null;

		// The search is locked on the pool; creating and adding a new instance happen outside the
		// lock.
		synchronized (codecs) {
			for (int i = 0; i < codecs.size(); i++) {
				G722 c = (G722) codecs.elementAt(i);
				if (c.seize(dir)) {
					return c;
				}
			}
		}
		G722 c = new G722(dir);
		if (!c.seize(dir))
			return null;
		codecs.addElement(c);
		return c;
	}

	public G722(int dir) {
		super(AudioCodec.G722);
		direction = dir;
		handle = open();
	}

	/**
	 * Claims the codec only when it is free and built for the same direction, reinitialising the
	 * native encoder or decoder; a failed init leaves it free.
	 */
	private boolean seize(int dir) {
		if (state == 0 && dir == direction) {
			// 1 = encoder, 0 = decoder
			if ((dir == 1 && initEncoder(handle)) ||
					(dir == 0 && initDecoder(handle))) {
				state = 1;
				return true;
			}
		}
		return false;
	}
	public void release() {
		state = 0;
	}

	static native int open();
	static native boolean initEncoder(int handle);
	static native boolean initDecoder(int handle);
	static native boolean encode(int handle, short[] pcm, int pcmLength, byte[] output, int outputLength);
	static native boolean decode(int handle, byte[] input, int inputOffset, short[] pcm, int pcmLength);

	public int encode(byte[] input, byte[] output) {
		short[] pcm = new short[input.length / 2];
		int i = 0;
		// Builds each sample low byte first; Java evaluates the two i++ left to right.
		for (int j = 0; j < pcm.length; j++)
			pcm[j] = (short)((input[i++] & 0xff) + (input[i++] << 8));

		return encode(handle, pcm, pcm.length, output, output.length) ? output.length : -1;
	}

	public int decode(byte[] input, byte[] output) {
		short[] pcm = new short[output.length / 2];

		// Success is reported as output.length bytes; pcm holds output.length / 2 samples.
		int result = decode(handle, input, 0, pcm, 0) ? output.length : -1;
		if (result < 0)
			return result;

		int j = 0;
		for (int i = 0; i < result; i++) {
			output[j++] = (byte)(pcm[i] & 0xff);
			output[j++] = (byte)((pcm[i] >> 8) & 0xff);

			// Stops once output is full, which is after output.length / 2 samples, matching the
			// length of pcm.
			if (j == output.length)
				break;
		}
		return j;

	}
}
