/*
 * Wraps a native G.729A codec as a pooled AudioCodec, reusing instances per direction through
 * seize and release. The library is first loaded from SignalProcessor's path prefix and suffix,
 * falling back to the system library path. If both fail, the pool stays null and getCodec returns
 * null.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.audio.SignalProcessor;

import java.util.Vector;

import smile.util.ResourceStore;

public class G729A extends AudioCodec {
	static private Vector codecs;

	private int direction;
	private int handle;

	static {
		
		System.out.print("Loading g729a.dll ...");
		try {
			System.load(SignalProcessor.nativeLibraryPathPrefix + "g729a" + SignalProcessor.nativeLibrarySuffix);
			codecs = new Vector();
			ResourceStore.syslog("Library : " + SignalProcessor.nativeLibraryPathPrefix + "g729a" + SignalProcessor.nativeLibrarySuffix + " is loaded");
		} catch (Throwable throwable) {
			System.out.println(throwable);
			try {
				System.loadLibrary("g729a");
				codecs = new Vector();
			} catch (Throwable throwable1) {
			}
		}
	}

	public static AudioCodec getCodec(int dir) {
		if (codecs == null)
			return null;

			// The pool is scanned without a lock; seize is synchronized per instance, so two seize
			// calls on one codec cannot interleave.
			for (int i = 0; i < codecs.size(); i++) {
				G729A c = (G729A) codecs.elementAt(i);
				if (c.seize(dir)) {
					return c;
				}
			}
		G729A c = new G729A(dir);
		if (!c.seize(dir))
			return null;
		codecs.addElement(c);
		return c;
	}

	public G729A(int dir) {
		super(AudioCodec.G729A);
		direction = dir;
		handle = open();
	}

	/**
	 * Succeeds only for a free codec of the same direction whose native init passes.
	 */
	private synchronized boolean seize(int dir) {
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
	static native boolean encode(int handle, byte[] input, int inputOffset, byte[] output, int outputOffset);
	static native boolean decode(int handle, byte[] input, int inputOffset, byte[] output, int outputOffset);

	/**
	 * The native call works on whole arrays from offset 0; success is reported as output.length,
	 * failure as -1.
	 */
	public int encode(byte[] input, byte[] output) {
		return encode(handle, input, 0, output, 0) ? output.length : -1;
	}

	public int decode(byte[] input, byte[] output) {
		return decode(handle, input, 0, output, 0) ? output.length : -1;
	}
}
