/*
 * Wraps a native video codec from the dvp library behind a Java object that holds a native handle,
 * idObj. The handle is created by init() in the constructor and released by dispose() in
 * close_codec(). Nearly every setting is a name/value string pair passed to the native side
 * through setParam, and the getters read strings back and parse them. The usual order is
 * construction (often through getCodec, which also sets direction and capability), then parameter
 * setting, open_codec, repeated process calls, and finally close_codec.
 */
package com.smile.telephony.codec.video;

import com.smile.telephony.audio.SignalProcessor;
import com.smile.telephony.video.VideoCapability;

import smile.util.ResourceStore;

public class Codec {

    /**
     * Null until getCodec or setVideoCapability assigns it; open_codec calls getParameter on it
     * when decoding, so a decoder needs it set before opening.
     */
    private VideoCapability cap;

    /**
     * Pixel format strings for setImageFmt, which passes its depth argument unchanged as the
     * pixel_format parameter.
     */
    public static final String PIX_FMT_YUV420P = "YUV420P";
    public static final String PIX_FMT_YUYV422 = "YUYV422";
    public static final String PIX_FMT_NV12 = "NV12";
    public static final String PIX_FMT_RGB24 = "RGB24";
    public static final String PIX_FMT_RGBA = "RGBA";

    /**
     * Builds default capabilities for the numeric codec type and delegates, so the result can be
     * null as in the overload below.
     */
    public static Codec getCodec(int capability, boolean encode) {
        return getCodec(VideoCapability.getDefaultCapabilities(capability), encode);
    }

    public static Codec getCodec(VideoCapability capability, boolean encode) {
        Codec c = null;
        // Codec type 1 gives H263, 2 gives H263P and 4 gives H264; 0 and any other value give
        // null, so callers must check the result.
        switch (capability.getCodecType()) {
            case 0:
                // no video codec
                return null;
            case 1:
                c = new H263();
                break;
            case 2:
                c = new H263P();
                break;
            case 4:
                c = new H264();
                break;
            default:
                return null;
        }

        // The subclass constructor has already created the native handle and set its codec
        // parameters; type is copied here so getType matches the capability instead of the default
        // 4.
        c.type = capability.getCodecType();
        c.setDirection(encode);
        c.setVideoCapability(capability);

        return c;
    }

    public VideoCapability getVideoCapability() {
        return cap;
    }

    public void setVideoCapability(VideoCapability c) {
        cap = c;
    }

    /**
     * Returns the simple class name, e.g. com.smile.telephony.codec.video.H263 becomes H263; with
     * no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    @Override
    public String toString() {
        String s = this.getClass().getName();
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /**
     * Stays false if both load attempts fail, in which case native calls throw
     * UnsatisfiedLinkError.
     */
    static boolean isLoaded = false;

    static {
        // Tries the explicit path built from the SignalProcessor prefix and suffix first, then the
        // library search path by name; failures are printed and logged, not rethrown, so the class
        // still loads.
        try {
            System.load(SignalProcessor.nativeLibraryPathPrefix + "dvp" + SignalProcessor.nativeLibrarySuffix);
            isLoaded = true;
            ResourceStore.syslog("Library : " + SignalProcessor.nativeLibraryPathPrefix + "dvp" + SignalProcessor.nativeLibrarySuffix + " is loaded");
        } catch (Throwable tr) {
            System.out.println(tr);
            try {
                System.loadLibrary("dvp");
                isLoaded = true;
                System.out.println("loadLibrary dvp OK");
            } catch (Throwable e) {
                System.out.println(e);
                ResourceStore.error(e.toString());
            }
        }
    }

    /**
     * Creates the native object before any subclass constructor body runs, so the setParam calls
     * in H263 and getCodec already have a handle.
     */
    public Codec() {
        idObj = init();
    }

    /**
     * isOpen holds the last open_codec result, isEncoder the last setDirection call, and closed
     * becomes true on the first close_codec and never resets.
     */
    boolean isOpen = false;
    boolean isEncoder = false;
    boolean closed = false;

    public int getType() {
        return type;
    }

    /**
     * Default of 4; getCodec overwrites it with the capability's codec type.
     */
    int type = 4;

    public synchronized boolean setImageFmt(int width, int height, String depth) {
        // Non-short-circuit & sends all three parameters even when an earlier one fails; the
        // result is true only if all three succeed.
        return setParam("width", Integer.toString(width)) &
                setParam("height", Integer.toString(height)) &
                setParam("pixel_format", depth);
    }

    public synchronized boolean setParam(String name, String value) {
        // After close the native handle has been disposed, so nothing is sent.
        if (closed) {
            return false;
        }
        // The native call returns 0 on success.
        return setParam(idObj, name, value) == 0;
    }

    public String getParam(String name) {
        return getParam(idObj, name);
    }

    public float getAspectRatio() {
        // Both dimensions are read back from the native side, e.g. width 352 and height 288 give
        // about 1.222.
        return Float.parseFloat(getParam("width")) /
                Float.parseFloat(getParam("height"));
    }

    public void setKeyRate(int number) {
        // Writes the same g parameter as setGOPlength.
        setParam("g", String.valueOf(number));
    }

    public boolean open_codec() {
        isOpen = open_codec(idObj) == 0;
        if (!isEncoder) {
            String sps = (String) cap.getParameter("sprop-parameter-sets");
        }
        return isOpen;
    }

    public synchronized void close_codec() {
        // Repeated calls do nothing; the native close runs only if opening succeeded, but the
        // handle is disposed on the first call either way.
        if (closed) {
            return;
        }
        closed = true;
        if (isOpen) {
            isOpen = false;
            close_codec(idObj);
        }
        dispose(idObj);
    }

    public void setDirection(boolean encoder) {
        // Sent to the native side before the flag is recorded; getCodec calls this before setting
        // the capability.
        setParam("direction", encoder ? "encode" : "decode");

        isEncoder = encoder;
    }

    public byte[] process(byte[] indata) {
        // Passes the whole array; the two-argument form limits processing to the first length
        // bytes.
        return process(indata, indata.length);
    }

    public synchronized byte[] process(byte[] indata, int length) {
        // Returns an empty array rather than null after close, so callers can test the length.
        if(closed) {
            return new byte[0];
        }
        return process(idObj, indata, length);
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setKey() {
        setKey(idObj);
    }

    public boolean isKeyFrame() {
        return getKey(idObj);
    }

    public boolean isLostKey() {
        return isLostKey(idObj);
    }

    public boolean isLostFrame() {
        return isLostFrame(idObj);
    }

    public boolean isError() {
        return isError(idObj);
    }

    public boolean isCorruptedFrame() {
        return isCorruptedFrame(idObj);
    }

    public boolean isNoReference() {
        return isNoReference(idObj);
    }

    /**
     * Every native method after init takes the handle it returned; of the wrappers, only setParam,
     * process and close_codec check closed first.
     */
    private native long init();

    private native void dispose(long id);

    private native int setParam(long id, String prop, String value);

    private native String getParam(long id, String name);

    private native int open_codec(long id);

    private native void close_codec(long id);

    private native byte[] process(long id, byte[] indata, int len);

    private native void setKey(long id);

    private native boolean getKey(long id);

    private native boolean isLostFrame(long id);

    private native boolean isLostKey(long id);

    private native boolean isError(long id);

    private native boolean isCorruptedFrame(long id);

    private native boolean isNoReference(long id);

    public void setBitRate(int b) {
        setParam("bit_rate", Integer.toString(b));
    }

    public void setFrameRate(int fps) {
        setParam("frame_rate", Integer.toString(fps));
    }

    public void setFrameSize(int width, int height) {
        setParam("width", Integer.toString(width));
        setParam("height", Integer.toString(height));
    }

    /**
     * setPixelFormat sends the constant name unchanged, e.g. YUV420 sends the string YUV420.
     */
    public enum PixFmt {
        RGB24, RGB32, BGR24, BGR32,
        YUV420, YUV422, NV12
    }

    public void setPixelFormat(PixFmt pf) {
        setParam("pixel_format", pf.toString());
    }

    /**
     * setResizeMethod sends the constant name, e.g. fast_bilinear.
     */
    public enum ResizeMethod {
        bilinear, fast_bilinear, bicubic, X,
        point, area, bicublin, gauss, sinc, lanczos, spline
    }

    public void setResizeMethod(ResizeMethod m) {
        setParam("resize_method", m.toString());
    }

    public void setQcomp(double val) /* Quantizer curve compression factor */ {
        setParam("qcomp", Double.toString(val));
    }

    public void setQblur(double val) /* Quantizer curve blur */ {
        setParam("qblur", Double.toString(val));
    }

    public void setQmin(int val) /* Minimum quantizer */ {
        setParam("qmin", Integer.toString(val));
    }

    public void setQmax(int val) /* Maximum quantizer */ {
        setParam("qmax", Integer.toString(val));
    }

    public void setQdiff(int val) /* Maximum quantizer diff between frames */ {
        setParam("max_qdiff", Integer.toString(val));
    }

    public void setIQfactor(double val) /* Qscale factor between p and i frames */ {
        setParam("i_qfactor", Double.toString(val));
    }

    public void setIQoffset(double val) /* Qscale offset between p and i frames */ {
        setParam("i_qoffset", Double.toString(val));
    }

    public enum MeMethod {
        full, epzs, hex, umh, tesa, zero
    }

    public void setMeMethod(MeMethod m) /* Motion estimation algorithm */ {
        setParam("me_method", m.toString());
    }

    public void setMeSubpelQuality(int val) /* Subpel ME quality */ {
        setParam("subq", Integer.toString(val));
    }

    public void setMeRange(int val) /* Limit motion vectors range */ {
        setParam("me_range", Integer.toString(val));
    }

    public void setMeDiaSize(int val) /* Diamond type & size for motion estimation */ {
        setParam("dia_size", Integer.toString(val));
    }

    public void setMeCmpChroma() /* ME chroma compare function */ {
        setParam("cmp", "chroma");
    }

    public void setMeThreshold(int val) /* Limit motion estimation search */ {
        setParam("me_threshold", Integer.toString(val));
    }

    public void setMePenaltyCompensation(int val) /* Motion estimation score penalty for esp. cbp, mv */ {
        setParam("me_penalty_compensation", Integer.toString(val));
    }

    public void setSceneChangeThereshold(int val) /* Scene change threshold */ {
        setParam("sc_thereshold", Integer.toString(val));
    }

    public void setSceneChangeFactor(int val) /* Multiplied by qscale for each frame */ {
        setParam("sc_factor", Integer.toString(val));
    }

    public void setNoiseReduction(int val) /* Strength of noise reduction for intra only */ {
        setParam("noise_reduction", Integer.toString(val));
    }

    public void setQuantNoiseShaping(int val) /* Quantizer noise shaping factor */ {
        setParam("qnoise_shaping", Integer.toString(val));
    }

    public void setGOPlength(int val) /* GOP length */ {
        setParam("g", Integer.toString(val));
    }

    public void setMinGOPlength(int val) /* Minimum GOP length */ {
        setParam("keyint_min", Integer.toString(val));
    }

    public void setClosedGOP() /* flag: closed GOP */ {
        // setClosedGOP, setLoopFilter and setTruncated each send flags as a plus sign followed by
        // one flag name.
        setParam("flags", "+closed_gop");
    }

    public enum mbDecision {
        simple, bits, rd
    }

    public void setMBDecision(mbDecision d) /* Macroblock decision alg */ {
        setParam("mb_decision", d.toString());
    }

    public void setLoopFilter() /* Loop Filter */ {
        setParam("flags", "+loop_filter");
    }

    public void setTruncated() /* Truncated input */ {
        setParam("flags", "+truncated");
    }

    public void setRTPPayload(int val) /* Maximum payload size */ {
        setParam("rtp_payload", Integer.toString(val));
    }

    public int getWidth() {
        // Parses the string the native side returns; a null or non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getParam("width"));
    }

    public int getHeight() {
        return Integer.parseInt(getParam("height"));
    }

    public int getOutWidth() {
        return Integer.parseInt(getParam("out_width"));
    }

    public int getOutHeight() {
        return Integer.parseInt(getParam("out_height"));
    }

    public int getBitRate() {
        return Integer.parseInt(getParam("bit_rate"));
    }

    public float getFrameRate() {
        return Float.parseFloat(getParam("frame_rate"));
    }

    public String getPixelFormat() {
        return getParam("pixel_format");
    }

    /**
     * Native handle, 0 until the constructor stores the value from init; field initializers run
     * before the constructor body, so this does not overwrite it.
     */
    long idObj = 0;

}
