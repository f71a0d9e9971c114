/*
 * 16-bit linear PCM codec that runs each buffer through a SignalProcessor with automatic gain
 * control before copying it to output.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.audio.SignalProcessor;

public class Linear16A extends AudioCodec {
    /**
     * Each codec owns one processor, which release destroys.
     */
    SignalProcessor sp = SignalProcessor.getInstance(80, 8000, 8000);
    public Linear16A() {
        super(AudioCodec.PCM16LINEAR_A);
        sp.setAGC(3);
        sp.reset();
        System.out.println("Linear16A created");
	}

    public int encode(byte[] input, byte[] output) {
        sp.process(input);
        System.arraycopy(input, 0, output, 0, input.length);
        // Returns output.length, not input.length.
        return output.length;
    }
    
    public int decode(byte[] input, byte[] output) {
        sp.process(input);
        System.arraycopy(input, 0, output, 0, input.length);
        return output.length;
    }
    
    public void release() {
                sp.destroy();
    }

}
