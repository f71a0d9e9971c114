/*
 * Describes a codec by id, sample rate, frame size in bytes and frame time in milliseconds. There
 * is one shared constant per codec, and lookups by id or by WavAudioFormat return new copies of
 * those constants. Each instance works out its payload type from its id when built, and its
 * payload type, buffer depth and parameters can be changed without touching the constants.
 * Equality compares ids only, treating ids 1 and 2 as one codec; the WavAudioFormat mapping, match
 * and the two-argument seize all rely on it. As a Resource, seize sets the state to 1 and release
 * sets it back to 0.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.Serializable;
import java.util.Map;

/**
 * An AudioCodec (audio compression/decompression) supports an algorithm
 * to format digital audio data for transmission or storage by compressing
 * (encoding) it, and later decompressing (decoding) it for playback or editing.
 */


public class AudioCodec implements Serializable, Resource {

	/**
	 * getAudioCodec(int), getName and getRTPPayloadType all switch on these ids, so a new constant
	 * needs a case in each. Without one it gives null, "Unknown" or its own id as payload type.
	 */
	public static final AudioCodec TRUESPEECH85 = new AudioCodec(0, 8000, 32, 30);

	public static final AudioCodec TRUESPEECH63 = new AudioCodec(1, 8000, 24, 30);
	public static final AudioCodec TRUESPEECH53 = new AudioCodec(2, 8000, 20, 30);
	public static final AudioCodec TRUESPEECH48 = new AudioCodec(3, 8000, 18, 30);
	public static final AudioCodec TRUESPEECH41 = new AudioCodec(4, 8000, 16, 30);
	public static final AudioCodec G728 = new AudioCodec(6, 8000, 96, 30);
	public static final AudioCodec G729A = new AudioCodec(12, 8000, 10, 10);

	public static final AudioCodec PCM16LINEAR = new AudioCodec(11, 8000, 160, 10); // PCM 16bit linear
	public static final AudioCodec PCM8WSS = new AudioCodec(7, 8000, 80, 10); // PCM 8bit linear
	public static final AudioCodec PCM8 = new AudioCodec(8, 8000, 80, 10); // PCM 8 bit linear
	public static final AudioCodec ULAW = new AudioCodec(9, 8000, 80, 10); // PCM U-law
	public static final AudioCodec ALAW = new AudioCodec(5, 8000, 80, 10); // PCM A-law

	public static final AudioCodec PCM11 = new AudioCodec(14, 11025, 240, 30); // PCM 11025 Hz
	public static final AudioCodec MSGSM = new AudioCodec(49, 8000, 65, 40);  // MS-GSM
	public static final AudioCodec GSM610 = new AudioCodec(50, 8000, 33, 20); // GSM 6.10
	public static final AudioCodec G722 = new AudioCodec(15, 8000, 80, 10);
	public static final AudioCodec T38TCP = new AudioCodec(97, 14400,240 , 30);
	public static final AudioCodec T38UDP = new AudioCodec(98, 14400, 240, 30);
	public static final AudioCodec OPUSNB = new AudioCodec(110, 48000, 160, 10);
	public static final AudioCodec OPUSWB = new AudioCodec(111, 48000, 320, 10);
	/**
	 * Same framing as PCM16LINEAR but id 10 instead of 11, so equals keeps the two apart.
	 */
	public static final AudioCodec PCM16LINEAR_A = new AudioCodec(10, 8000, 160, 10);

	public static final int ENCODER = 1;   /* encoding format */
	public static final int DECODER = 0;   /* decoding format */
	public static final int BOTH = 2; /* both encoding and decoding */

	private int id;
	private int khz;
	private int frame_size;
	private int frame_time;
	/**
	 * Worked out from id in the constructor; setPayloadType can override it later.
	 */
	private int payload_type;

	/**
	 * Returns a new copy, so changing the result's payload type, depth, state or parameters leaves
	 * the shared constant alone. G7231 maps to TRUESPEECH53. A format with no match returns null,
	 * and a null argument throws NullPointerException.
	 */
	public static AudioCodec getAudioCodec(WavAudioFormat wcodec) {
		AudioCodec c = null;
		if (wcodec.equals(WavAudioFormat.PCM_LINEAR16))
			c = new AudioCodec(PCM16LINEAR);
		else if (wcodec.equals(WavAudioFormat.PCM_LINEAR8))
			c = new AudioCodec(PCM8);
		else if (wcodec.equals(WavAudioFormat.PCM_8KHZ))
			c = new AudioCodec(PCM8WSS);
		else if (wcodec.equals(WavAudioFormat.PCM8_ALAW))
			c = new AudioCodec(ALAW);
		else if (wcodec.equals(WavAudioFormat.PCM8_ULAW))
			c = new AudioCodec(ULAW);
		else if (wcodec.equals(WavAudioFormat.TRUESPEECH))
			c = new AudioCodec(TRUESPEECH85);
		else if (wcodec.equals(WavAudioFormat.G7231))
			c = new AudioCodec(TRUESPEECH53);
		else if (wcodec.equals(WavAudioFormat.GSM610))
			c = new AudioCodec(GSM610);
		else if (wcodec.equals(WavAudioFormat.MSGSM))
			c = new AudioCodec(MSGSM);
		else if (wcodec.equals(WavAudioFormat.G729))
			c = new AudioCodec(G729A);
		else if (wcodec.equals(WavAudioFormat.G722))
			c = new AudioCodec(G722);
		else if (wcodec.equals(WavAudioFormat.OPUSNB))
			c = new AudioCodec(OPUSNB);
		else if (wcodec.equals(WavAudioFormat.OPUSWB))
			c = new AudioCodec(OPUSWB);

		return c;
	}

	/**
	 * Uses the id-based equals, so TRUESPEECH53 is already caught by the TRUESPEECH63 test. G728,
	 * PCM11, PCM16LINEAR_A, TRUESPEECH48, TRUESPEECH41 and the T38 codecs return null.
	 */
	public static WavAudioFormat getWavAudioFormat(AudioCodec wcodec) {
		WavAudioFormat c = null;
		if (wcodec.equals(PCM16LINEAR))
			c = WavAudioFormat.PCM_LINEAR16;
		else if (wcodec.equals(PCM8))
			c = WavAudioFormat.PCM_LINEAR8;
		else if (wcodec.equals(PCM8WSS))
			c = WavAudioFormat.PCM_8KHZ;
		else if (wcodec.equals(ALAW))
			c = WavAudioFormat.PCM8_ALAW;
		else if (wcodec.equals(ULAW))
			c = WavAudioFormat.PCM8_ULAW;
		else if (wcodec.equals(TRUESPEECH85))
			c = WavAudioFormat.TRUESPEECH;
		else if (wcodec.equals(TRUESPEECH63))
			c = WavAudioFormat.G7231;
		else if (wcodec.equals(TRUESPEECH53))
			c = WavAudioFormat.G7231;
		else if (wcodec.equals(GSM610))
			c = WavAudioFormat.GSM610;
		else if (wcodec.equals(MSGSM))
			c = WavAudioFormat.MSGSM;
		else if (wcodec.equals(G729A))
			c = WavAudioFormat.G729;
		else if (wcodec.equals(G722))
			c = WavAudioFormat.G722;
		else if (wcodec.equals(OPUSNB))
			c = WavAudioFormat.OPUSNB;
		else if (wcodec.equals(OPUSWB))
			c = WavAudioFormat.OPUSWB;

		return c;
	}

	/**
	 * Ids without a case, such as 13, return null.
	 */
	public static AudioCodec getAudioCodec(int codecID) {
		AudioCodec c = null;
		switch (codecID) {
		case 0:
			c = new AudioCodec(TRUESPEECH85);
			break;
		case 1:
			c = new AudioCodec(TRUESPEECH63);
			break;
		case 2:
			c = new AudioCodec(TRUESPEECH53);
			break;
		case 3:
			c = new AudioCodec(TRUESPEECH48);
			break;
		case 4:
			c = new AudioCodec(TRUESPEECH41);
			break;
		case 5:
			c = new AudioCodec(ALAW);
			break;
		case 6:
			c = new AudioCodec(G728);
			break;
		case 7:
			c = new AudioCodec(PCM8WSS);
			break;
		case 8:
			c = new AudioCodec(PCM8);
			break;
		case 9:
			c = new AudioCodec(ULAW);
			break;
		case 10:
			c = new AudioCodec(PCM16LINEAR_A);
			break;
		case 11:
			c = new AudioCodec(PCM16LINEAR);
			break;
		case 12:
			c = new AudioCodec(G729A);
			break;
		case 14:
			c = new AudioCodec(PCM11);
			break;
		case 15:
			c = new AudioCodec(G722);
			break;
		case 49:
			c = new AudioCodec(MSGSM);
			break;
		case 50:
			c = new AudioCodec(GSM610);
			break;
		case 97:
			c = new AudioCodec(T38TCP);
			break;
		case 98:
			c = new AudioCodec(T38UDP);
			break;
		case 110:
			c = new AudioCodec(OPUSNB);
			break;
		case 111:
			c = new AudioCodec(OPUSWB);
			break;
		}

		return c;
	}

	/**
	 * Starts at 1 for every instance, copies included.
	 */
	private int depth = 1;
	private Map params;

	/**
	 * id must be set before getRTPPayloadType runs, because that method reads it.
	 */
	public AudioCodec(int id, int khz, int frame_size, int frame_time) {
		this.id = id;
		this.khz = khz;
		this.frame_size = frame_size;
		this.frame_time = frame_time;
		this.payload_type = getRTPPayloadType();
	}

	/**
	 * Copies only the four constructor values. The payload type is worked out again and depth,
	 * state and parameters start fresh, so a custom payload type is not carried over.
	 */
	public AudioCodec(AudioCodec codec) {
		this(codec.getId(), codec.getKhz(), codec.getFrameSize(), codec.getFrameTime());
	}

	/**
	 * Returns descriptive name of the codec.
	 */
	public String getName() {
		String s = "Unknown";

		switch (id) {
		case 0:
			s = "DSPGroup TrueSpeech 8,5 Kbps";
			break;
		case 1:
			s = "ITU-T G.723.1 6,3 Kbps";
			break;
		case 2:
			s = "ITU-T G.723.1 5,3 Kbps";
			break;
		case 3:
			s = "DSPGroup TrueSpeech 4,8 Kbps";
			break;
		case 4:
			s = "DSPGroup TrueSpeech 4,1 Kbps";
			break;
		case 5:
			s = "ITU-T G.711 a-Law ";
			break;
		case 6:
			s = "ITU G.728 16 Kbps LD-CELP";
			break;
		case 7:
			s = "PCM 8KHz Windows Standart";
			break;
		case 8:
			s = "PCM 8KHz 8 bit linear";
			break;
		case 9:
			s = "ITU-T G.711 u-Law ";
			break;
		case 10:
			s = "PCM 8KHz 16 bit linear with AGC";
			break;
		case 11:
			s = "PCM 8KHz 16 bit linear";
			break;
		case 12:
			s = "ITU-T G.729";
			break;
		case 14:
			s = "PCM 11KHz";
			break;
		case 15:
			s = "ITU-T G.722";
			break;
		case 49:
			s = "Microsoft GSM";
			break;
		case 50:
			s = "GSM 6.10";
			break;
		case 97:
			s = "T38 fax TCP";
			break;
		case 98:
			s = "T38 fax UDP";
			break;
		case 110:
			s = "Opus 8000";
			break;
		case 111:
			s = "Opus 16000";
			break;
		}

		return s;
	}

	private int getRTPPayloadType() {
		// The payload type defaults to the id, so case 49 keeps 49 while 50 becomes 3. Id 5 gives
		// 8, 9 gives 0, 1 and 2 give 4, and 97 and 98 give 256.
		int ptype = id;

		switch (id) {
		case 5:
			ptype = 8;
			break;
		case 9:
			ptype = 0;
			break;
		case 1:
		case 2:
			ptype = 4;
			break;
		case 6:
			ptype = 15;
			break;
		case 12:
			ptype = 18;
			break;
		case 15:
			ptype = 9;
			break;
		case 49:
			break;
		case 50:
			ptype = 3;
			break;
		case 97:
		case 98:
			ptype = 256;
			break;
		}

		return ptype;
	}

	/**
	 * Set RTP payload type.
	 *
	 * @param ptype to be set.
	 */
	public void setPayloadType(int ptype) {
		payload_type = ptype;
	}

	/**
	 * Returns current RTP payload type.
	 *
	 * @return ptype current.
	 */
	public int getPayloadType() {
		return payload_type;
	}

	/**
	 * Set Jitter buffer adaptative depth size, in frames.
	 *
	 * @param depth to be set.
	 */
	public void setBufferDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Returns adaptative depth size, in frames.
	 *
	 * @return depth value.
	 */
	public int getBufferDepth() {
		return depth;
	}
    
    /**
     * Returns unique integer identifier.
     * 
     * @return identifier
     */
    public int getId(){
        return id;
    }     
	
	/**
	 * Returns sample rate in Hz.
	 * 
	 * @return sample rate
	 */
	public int getKhz(){
	    return khz;
	}

    /**
     * Returns frame size in bytes.
     *
     * @return frame size
     */
    public int getFrameSize(){
        return frame_size;
    }

	/**
	 * Returns frame time in milliseconds.
	 * 
	 * @return frame time
	 */
	public int getFrameTime(){
	    return frame_time;
	}
	
	/**
	 * Returns Frame size in bytes for a selected number of frames per packet.
	 * 
	 * @param fpp frames per packet
	 * @return Packet size in bytes
	 */
	public int getFrameSize(int fpp){
	    // Example: G729A with 10 bytes and 2 frames per packet gives 20 bytes; getFrameTime(2)
	    // gives 2 * 10 = 20 ms.
	    return frame_size*fpp;
	}
	
	/**
	 * Returns Frame time in milliseconds for a selected number of frames per packet.
	 * 
	 * @param fpp frames per packet
	 * @return Packet time in milliseconds.
	 */
	public int getFrameTime(int fpp){
	    return frame_time*fpp;
	}

    /**
     * Returns true if equals to compare. Both G.723.1 rates are treated as the same codec.
     */
    public boolean equals(AudioCodec codec){
    	// This overloads equals(Object) rather than overriding it, so it is used only when the
    	// argument's type is AudioCodec.
    	if(codec==null) return false;
    	
        // Payload type, depth and state are ignored, so a copy equals its constant.
        return (id==codec.id || 
        	(id==TRUESPEECH63.id && codec.id==TRUESPEECH53.id) ||
        	(id==TRUESPEECH53.id && codec.id==TRUESPEECH63.id));
    }
    
    /**
     * Returns 0 if compression done, negative if fails.
     * This base implementation always fails.
     * 
     * @param input
     * @param output
     * @return result
     */
    public int encode(byte input[], byte output[]) {
    	return -1;
    }

    /**
     * Returns 0 if decompression done, negative if fails.
     * This base implementation always fails.
     * 
     * @param input
     * @param output
     * @return result
     */
    public int decode(byte input[], byte output[]) {
    	return -1;
    }
	
	/**
	 * 0 means ready and 1 means seized.
	 */
	protected int state = 0;

	/**
	 * Get socket binded.
	 * 
	 * @return always null for a codec.
	 */
	public com.smile.telephony.RouteSocket getRouteSocket() {
		return null;
	}
	
	/**
	 * Returns text message if error, null by std.
	 *
	 * @return exception message.
	 */
	public String getErrorMessage() {
	    return null;
	}
	
	/**
	 * Returns state of resource.
	 * 
	 * @return 0 is ready and no error, any number is different
	 */
	public int getState() {
		return state;
	}

	public int getType() {
		return 1;
	}

	/**
	 * Take resource. Atomic, return true if successful.
	 * 
	 * @return true if success, false elsewhere
	 */
	public synchronized boolean seize() {
		// Because the method is synchronized, only one of several callers racing from state 0 gets
		// true.
		if (state != 0) return false;
		state = 1;
		return true;
	}
	
	/**
	 * Release resource. After this the resource is ready.
	 * 
	 */
	public void release() {
		state = 0;
	}
	
    /**
     * Seizes this codec if it equals the given one.
     * 
     * @return true if match and seize successfully.
     */
	public boolean seize(AudioCodec codec, int dir) {
		// Short-circuit order means the state changes only when the ids match; a null codec throws
		// NullPointerException.
		return (codec.equals(this) && seize());
	}
	
    /**
     * Returns true if any of the given codecs equals this one.
     *
     * @param a_codec codecs to compare
     */
	public boolean match(AudioCodec[] a_codec)  {
		// An empty array returns false, and a null entry counts as no match.
		for (int i = 0; i < a_codec.length; i++) {
			if (equals(a_codec[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * For headers composition returns true if is T38.
	 * 
	 * @return true if fax codec
	 */
	public boolean isFax() {
		return (id==97||id==98);
	}

	public String toString() {
		return getName();
	}
	
	/**
	 * Additional parameters can be allocated or extracted in object.
	 *
	 * @return map of parameters.
	 */
	public Map getParameters() {
		return params;
	}
	
	/**
	 * Set map of parameters in object.
	 */
	public void setParameters(Map params) {
		this.params = params;
	}
}
