/*
 * Maps H.264 negotiation values to coding limits and builds encoder settings for an H.264 codec.
 * The static helpers read the hex profile-level-id and max-recv-level strings from a
 * VideoCapability and pick a level. They turn that level into a peak bitrate, a frame-size count,
 * per-resolution frame rates or the highest usable index into VideoCapability.FORMATS. A second
 * overload picks that index from a bandwidth figure instead. Apart from the partition bit
 * constants, instances keep no fields of their own: the constructor and each setter declared here
 * store string key/value pairs through the inherited setParam, and getImpl reads one back with
 * getParam.
 */
package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.util.Vector;

public class H264 extends Codec {

    /**
     * Starts from profile 66, constraint byte 128 and level 30 (0x1e), so a capability with
     * neither parameter yields getMaxBr(0x1e) = 10000000. An unparsable value throws
     * NumberFormatException, which is swallowed, and the values from the earlier step are kept.
     */
    public static int getMaxBitrate(VideoCapability cap)
    {
        int profile_idc = 66;
        int profile_iop = 128;
        int level_idc = 30;

        String profileLevelId = (String)cap.getParameter("profile-level-id");
        if (profileLevelId != null) {
            try {
                // The value is three hex bytes: profile, constraint flags, level. For example,
                // "42e01f" gives 0x42e01f, which splits into profile 66, flags 0xe0 and level
                // 0x1f, so the method returns 14000000.
                int plid = Integer.parseInt(profileLevelId, 16);
                profile_idc = (plid >> 16) & 0x00ff;
                profile_iop = (plid >> 8 ) & 0x00ff;
                level_idc   = (plid >> 0 ) & 0x00ff;
            } catch (NumberFormatException e) {
            }
        }

        String maxRecvLevel = (String)cap.getParameter("max-recv-level");
        if (maxRecvLevel != null) {
            try {
                // max-recv-level carries only the flags and level bytes, so it replaces those two
                // values and leaves profile_idc as set above.
                int plid = Integer.parseInt(maxRecvLevel, 16);
                profile_iop = (plid >> 8 ) & 0x00ff;
                level_idc   = (plid >> 0 ) & 0x00ff;
            } catch (NumberFormatException e) {
            }
        }

        // Level 1b is signalled either as level 0x0b with the 0x10 flag set, or as level 9 without
        // it. Both forms are folded into 0x0a before the table lookup. Without this, 0x0b with the
        // flag would be priced at 192000, and level 9 would fall through to 64000.
        if (((profile_iop & 16) != 0 && level_idc == 0xb) ||
                ((profile_iop & 16) == 0 && level_idc == 0x9))
            level_idc = 0x0a; /* level 1b: same 128 kbps limit as mapped for 0x0a */

        return getMaxBr(level_idc);
    }

    /**
     * The thresholds are tested from the top down, so a level between listed values lands in the
     * next lower bucket. For example, 0x1e matches none of 0x28, 0x20 or 0x1f, but passes >= 0x16
     * and returns 1620. Level 0x0c passes only >= 0x0b and returns 396.
     */
    public static int getMaxFbs(int level) {
        if (level >= 0x28) { /* 40 */
            return 8192;
        } else if (level == 0x20) { /* 32 */
            return 5120;
        } else if (level == 0x1f) { /* 31 */
            return 3600;
        } else if (level >= 0x16) { /* 22 */
            return 1620;
        } else if (level == 0x15) { /* 21 */
            return 792;
        } else if (level >= 0xb) {  /* 11 */
            return 396;
        } else {
            return 99;
        }
    }

    /**
     * Tests run from the highest level down, mixing ranges (>=) with exact matches. For example,
     * 0x16 passes >= 0x15 and returns 4000000. Any level not listed and below 0x14, such as 0x0e
     * or 9, falls to the 64000 default.
     */
    public static int getMaxBr(int level) {
        if (level >= 0x20) { /* 32 */
            return 20000000;
        } else if (level == 0x1f) { /* 31 */
            return 14000000;
        } else if (level == 0x1e) { /* 30 */
            return 10000000;
        } else if (level >= 0x15) { /* 21 */
            return 4000000;
        } else if (level == 0x14) { /* 20 */
            return 2000000;
        } else if (level == 0x0d) { /* 13 */
            return 768000;
        } else if (level == 0x0c) { /* 12 */
            return 384000;
        } else if (level == 0x0b) { /* 11 */
            return 192000;
        } else if (level == 0x0a) { /* 10 */
            return 128000;
        }
        return 64000;
    }

    /**
     * Returns the frame-rate cap for a "WxH" string at a given level. A result of 0 means the
     * level does not allow that size, and an unknown string also yields 0. Inside each block the
     * checks run in order, so the "<=" tests cover every lower level. For example, "352x288" at
     * level 0x0d fails <= 0x0a, == 0x0b and == 0x0c, then passes <= 0x14 and returns 30. At 0x1f
     * it passes no test and returns 172. A null format throws NullPointerException at the first
     * equals.
     */
    public static int getMaxFr(String format, int level)
    {
        if (format.equals("128x96") || format.equals("96x128"))
        {
            if (level <= 0x0a) return 30;
            if (level == 0x0b) return 62;
            if (level == 0x0c) return 125;
            return 172;
        }

        if (format.equals("160x90") || format.equals("90x160"))
        {
            if (level <= 0x0a) return 25;
            if (level == 0x0b) return 62;
            if (level == 0x0c) return 125;
            return 172;
        }

        if (format.equals("160x120") || format.equals("120x160"))
        {
            if (level <= 0x0a) return 20;
            if (level == 0x0b) return 62;
            if (level == 0x0c) return 125;
            return 172;
        }

        if (format.equals("176x144") || format.equals("144x176"))
        {
            if (level <= 0x0a) return 15;
            if (level == 0x0b) return 30;
            if (level == 0x0c) return 60;
            if (level <= 0x14) return 120;
            return 172;
        }

        if (format.equals("192x144") || format.equals("144x192"))
        {
            if (level <= 0x0a) return 15;
            if (level == 0x0b) return 30;
            if (level == 0x0c) return 60;
            if (level <= 0x14) return 120;
            return 172;
        }

        if (format.equals("320x180") || format.equals("180x320"))
        {
            if (level <= 0x0a) return 0;
            if (level == 0x0b) return 15;
            if (level == 0x0c) return 30;
            if (level <= 0x14) return 39;
            if (level == 0x15) return 66;
            if (level == 0x16) return 67;
            if (level == 0x1e) return 135;
            return 172;
        }

        if (format.equals("320x240") || format.equals("240x320"))
        {
            if (level <= 0x0a) return 0;
            if (level == 0x0b) return 10;
            if (level == 0x0c) return 20;
            if (level <= 0x14) return 39;
            if (level == 0x15) return 66;
            if (level == 0x16) return 67;
            if (level == 0x1e) return 135;
            return 172;
        }

        if (format.equals("352x240") || format.equals("240x352"))
        {
            if (level <= 0x0a) return 0;
            if (level == 0x0b) return 9;
            if (level == 0x0c) return 18;
            if (level <= 0x14) return 36;
            if (level == 0x15) return 60;
            if (level == 0x16) return 61;
            if (level == 0x1e) return 122;
            return 172;
        }

        if (format.equals("352x288") || format.equals("288x352"))
        {
            if (level <= 0x0a) return 0;
            if (level == 0x0b) return 7;
            if (level == 0x0c) return 15;
            if (level <= 0x14) return 30;
            if (level == 0x15) return 50;
            if (level == 0x16) return 51;
            if (level == 0x1e) return 102;
            return 172;
        }

        if (format.equals("384x288") || format.equals("288x384"))
        {
            if (level <= 0x0a) return 0;
            if (level == 0x0b) return 7;
            if (level == 0x0c) return 15;
            if (level <= 0x14) return 30;
            if (level == 0x15) return 50;
            if (level == 0x16) return 51;
            if (level == 0x1e) return 102;
            return 172;
        }

        // Only this one orientation is matched here, so "480x352" returns 0, while
        // getSuggestedBitrate accepts both orientations.
        if (format.equals("352x480"))
        {
            if (level <= 0x14) return 0;
            if (level <= 0x16) return 30;
            if (level == 0x1e) return 61;
            if (level == 0x1f) return 163;
            return 172;
        }

        if (format.equals("352x576"))
        {
            if (level <= 0x14) return 0;
            if (level <= 0x16) return 25;
            if (level == 0x1e) return 51;
            if (level == 0x1f) return 136;
            return 172;
        }

        if (format.equals("640x360") || format.equals("360x640"))
        {
            if (level <= 0x15) return 0;
            if (level == 0x16) return 16;
            if (level == 0x1e) return 33;
            if (level == 0x1f) return 90;
            return 172;
        }

        if (format.equals("640x480") || format.equals("480x640"))
        {
            if (level <= 0x15) return 0;
            if (level == 0x16) return 16;
            if (level == 0x1e) return 33;
            if (level == 0x1f) return 90;
            return 172;
        }

        if (format.equals("704x480") || format.equals("480x704"))
        {
            if (level <= 0x15) return 0;
            if (level == 0x16) return 15;
            if (level == 0x1e) return 30;
            if (level == 0x1f) return 81;
            if (level == 0x20) return 163;
            return 172;
        }

        if (format.equals("720x480") || format.equals("480x720"))
        {
            if (level <= 0x15) return 0;
            if (level == 0x16) return 15;
            if (level == 0x1e) return 30;
            if (level == 0x1f) return 80;
            if (level == 0x20) return 160;
            return 172;
        }

        if (format.equals("704x576") || format.equals("576x704"))
        {
            if (level <= 0x15) return 0;
            if (level == 0x16) return 12;
            if (level == 0x1e) return 25;
            if (level == 0x1f) return 68;
            if (level == 0x20) return 136;
            if (level <= 0x29) return 155;
            return 172;
        }

        if (format.equals("720x576") || format.equals("576x720"))
        {
            if (level <= 0x15) return 0;
            if (level == 0x16) return 12;
            if (level == 0x1e) return 25;
            if (level == 0x1f) return 66;
            if (level == 0x20) return 133;
            if (level <= 0x29) return 151;
            return 172;
        }

        if (format.equals("800x600") || format.equals("600x800"))
        {
            if (level <= 0x1e) return 0;
            if (level == 0x1f) return 56;
            if (level == 0x20) return 113;
            if (level <= 0x29) return 129;
            return 172;
        }

        if (format.equals("1024x768") || format.equals("768x1024"))
        {
            if (level <= 0x1e) return 0;
            if (level == 0x1f) return 35;
            if (level == 0x20) return 70;
            if (level <= 0x29) return 80;
            return 172;
        }

        if (format.equals("1280x720") || format.equals("720x1280"))
        {
            if (level <= 0x1e) return 0;
            if (level == 0x1f) return 30;
            if (level == 0x20) return 60;
            if (level <= 0x29) return 68;
            if (level == 0x2a) return 145;
            if (level == 0x32) return 163;
            return 172;
        }

        if (format.equals("1280x960") || format.equals("960x1280"))
        {
            if (level <= 0x1f) return 0;
            if (level == 0x20) return 45;
            if (level <= 0x29) return 51;
            if (level == 0x2a) return 108;
            if (level == 0x32) return 122;
            return 172;
        }

        if (format.equals("1280x1024") || format.equals("1024x1280"))
        {
            if (level <= 0x1f) return 0;
            if (level == 0x20) return 42;
            if (level <= 0x29) return 48;
            if (level == 0x2a) return 102;
            if (level == 0x32) return 115;
            return 172;
        }

        if (format.equals("1408x960") || format.equals("960x1408"))
        {
            if (level <= 0x20) return 0;
            if (level <= 0x29) return 46;
            if (level == 0x2a) return 98;
            if (level == 0x32) return 111;
            return 172;
        }

        // From here on the fall-through value drops below 172, so levels above 0x32, and unlisted
        // ones such as 0x2b, get the last return.
        if (format.equals("1408x1152") || format.equals("1152x1408"))
        {
            if (level <= 0x20) return 0;
            if (level <= 0x29) return 38;
            if (level == 0x2a) return 82;
            if (level == 0x32) return 93;
            return 155;
        }

        if (format.equals("1600x1200") || format.equals("1200x1600"))
        {
            if (level <= 0x20) return 0;
            if (level <= 0x29) return 32;
            if (level == 0x2a) return 69;
            if (level == 0x32) return 78;
            return 131;
        }

        if (format.equals("1920x1080") || format.equals("1080x1920"))
        {
            if (level <= 0x20) return 0;
            if (level <= 0x29) return 30;
            if (level == 0x2a) return 64;
            if (level == 0x32) return 72;
            return 120;
        }
        return 0;
    }


    /**
     * Picks a starting bitrate per resolution, accepting either orientation. For example,
     * "640x480" and "480x640" both give 576000. Any string not listed, including one that getMaxFr
     * knows only in one orientation, falls back to 1024000.
     */
    public static int getSuggestedBitrate(String format)
    {
        if (format.equals("128x96") || format.equals("96x128")) {
            return 48000;
        }

        if (format.equals("160x90") || format.equals("90x160")) {
            return 64000;
        }

        if (format.equals("160x120") || format.equals("120x160")) {
            return 64000;
        }

        if (format.equals("176x144") || format.equals("144x176")) {
            return 96000;
        }

        if (format.equals("192x144") || format.equals("144x192")) {
            return 128000;
        }

        if (format.equals("320x180") || format.equals("180x320")) {
            return 256000;
        }

        if (format.equals("320x240") || format.equals("240x320")) {
            return 256000;
        }

        if (format.equals("352x240") || format.equals("240x352")) {
            return 256000;
        }

        if (format.equals("352x288") || format.equals("288x352")) {
            return 320000;
        }

        if (format.equals("384x288") || format.equals("288x384")) {
            return 384000;
        }

        if (format.equals("352x480") || format.equals("480x352")) {
            return 512000;
        }

        if (format.equals("352x576") || format.equals("576x352")) {
            return 512000;
        }

        if (format.equals("640x360") || format.equals("360x640")) {
            return 512000;
        }

        if (format.equals("640x480") || format.equals("480x640")) {
            return 576000;
        }

        if (format.equals("704x480") || format.equals("480x704")) {
            return 640000;
        }

        if (format.equals("720x480") || format.equals("480x720")) {
            return 640000;
        }

        if (format.equals("704x576") || format.equals("576x704")) {
            return 768000;
        }

        if (format.equals("720x576") || format.equals("576x720")) {
            return 768000;
        }

        if (format.equals("800x600") || format.equals("600x800")) {
            return 1024000;
        }

        if (format.equals("1024x768") || format.equals("768x1024")) {
            return 2048000;
        }

        if (format.equals("1280x720") || format.equals("720x1280")) {
            return 2804000;
        }

        if (format.equals("1280x960") || format.equals("960x1280")) {
            return 3072000;
        }

        if (format.equals("1280x1024") || format.equals("1024x1280")) {
            return 3072000;
        }

        if (format.equals("1408x960") || format.equals("960x1408")) {
            return 3328000;
        }

        if (format.equals("1408x1152") || format.equals("1152x1408")) {
            return 3584000;
        }

        if (format.equals("1600x1200") || format.equals("1200x1600")) {
            return 4500000;
        }

        if (format.equals("1920x1080") || format.equals("1080x1920")) {
            return 6500000;
        }
        return 1024000;
    }

    /**
     * Chooses the highest FORMATS index for a bandwidth figure. The bands are checked in rising
     * order, so 300000 fails <= 256000, passes <= 512000 and gives 13. Anything above 4096000
     * keeps the last index of VideoCapability.FORMATS.
     */
    public static int getMaxFormatIndex(double bitrate)
    {
        int n = VideoCapability.FORMATS.length-1;
        if (bitrate <= 128000){
            n = 4;
        } else if (bitrate <= 256000){
            n = 9;
        } else if (bitrate <= 512000){
            n = 13;
        } else if (bitrate <= 1024000){
            n = 18;
        } else if (bitrate <= 2048000){
            n = 20;
        } else if (bitrate <= 4096000) {
            n = 26;
        }
        return n;
    }

    /**
     * Because level is an int, the call below binds to the int overload, not the bitrate one.
     * Passing a double here would switch the meaning to a bandwidth lookup.
     */
    public static Vector getSupportedFormats(int level)
    {
        Vector formats = new Vector();
        int n = getMaxFormatIndex(level);
        // Walks down from index n to 0, so the returned Vector lists FORMATS[n] first and
        // FORMATS[0] last, with n+1 entries.
        while (n >= 0)
        {
            formats.add(VideoCapability.FORMATS[n]);
            n--;
        }
        return formats;
    }

    /**
     * Maps a level to the highest FORMATS index. For example, 0x16 fails <= 0xa, <= 0xc, <= 0x14
     * and == 0x15, then passes <= 0x1e and returns 17. Levels above 0x20 reach the last index of
     * VideoCapability.FORMATS.
     */
    public static int getMaxFormatIndex(int level)
    {
        int n = VideoCapability.FORMATS.length-1;
        if (level <= 0xa) return 4;
        if (level <= 0xc) return 6;
        if (level <= 0x14) return 9;
        if (level == 0x15) return 11;
        if (level <= 0x1e) return 17;
        if (level == 0x1f) return 20;
        if (level == 0x20) return 22;

        return n;
    }

    public H264()
    {
        // Set defaults
        setParam("codec", "h264");
        // Goes through setProfile, so the stored value is the enum name "h264_baseline".
        setProfile(x264Profile.h264_baseline);
        setParam("preset", "veryfast");
        setParam("tune", "zerolatency");
        setParam("threads", "2");
        setParam("subq", "7");
        //Group Of Pictures
        setGOPlength(30);
        setQcomp(0.6);
        setQmin(10);
        setQmax(51);
        setQdiff(4);
        setSliceMaxSize(1200);

        // "software" matches the name of codecImpl.software, the same string that setImplCodec
        // would store.
        setParam("impl", "software");
    }

    public String getDefaultPixelFormat() {
        return "YUV420P";
    }
    /**
     * Chooses a profile from the profile byte and the constraint byte of a profile-level-id.
     * Baseline and main become constrained when a single flag bit is set, while extended needs
     * both 0x80 and 0x40. For example, profile 66 with flags 0xe0 has 0x40 set and gives
     * h264_constrained. Any profile byte not listed leaves the stored profile untouched.
     */
    public void setProfile(int profile_idc, int profile_iop) {
        switch (profile_idc) {
            case 66:
                setProfile((profile_iop & 0x40) != 0 ?
                        x264Profile.h264_constrained :
                        x264Profile.h264_baseline);
                break;
            case 77:
                setProfile((profile_iop & 0x80) != 0 ?
                        x264Profile.h264_constrained :
                        x264Profile.h264_main);
                break;
            case 88:
                setProfile((profile_iop & 0xc0) == 0xc0 ?
                        x264Profile.h264_constrained :
                        x264Profile.h264_extended);
                break;
            case 100:
                setProfile(x264Profile.h264_high);
                break;
            default:
                break;
        }
    }

    public void setMaxBFrames(int nb) {
        // Integers are turned into text by string concatenation, so 2 is stored as "2".
        setParam("max_b_frames", "" + nb);
    }

    public void setBQfactor(double q) {
        // A double is concatenated in Java's default form, so 1.25 is stored as "1.25".
        setParam("b_qfactor", "" + q);
    }

    public void setBQoffset(double q) {
        setParam("b_qoffset", "" + q);
    }

    public enum x264Profile {
        h264_baseline,
        h264_constrained,
        h264_main,
        h264_extended,
        h264_high,
        h264_high_10,
        h264_high_10_intra,
        h264_high_422,
        h264_high_422_intra,
        h264_high_444,
        h264_high_444_intra,
        h264_high_444_predictive,
        h264_cavlc_444
    }

    public void setProfile(x264Profile pr) {
        // Enum toString is not overridden, so the stored value is the constant's name, for example
        // "h264_high".
        setParam("profile", pr.toString());
    }

    // x264 presets, impacts encoding speed
    public enum x264Preset {
        ultrafast,
        superfast,
        veryfast,
        faster,
        fast,
        medium,
        slow,
        slower,
        veryslow,
        placebo
    }

    public void setPreset(x264Preset pr) {
        setParam("preset", pr.toString());
    }

    // x264 settings for specific type of video
    public enum x264tune {
        film,
        animation,
        grain,
        stillimage,
        psnr,
        ssim,
        fastdecode,
        zerolatency
    }

    public void setTune(x264tune tune) {
        setParam("tune", tune.toString());
    }

    // Specify level, in the form xy (e.g. 31, 42)
    public void setLevel(int lvl) {
        // The level is stored in its decimal form, so 31 is stored as "31". It is not converted to
        // the hex form that the static helpers compare against.
        setParam("level", "" + lvl);
    }

    // Enable CABAC
    public void setCabac(boolean enabled) {
        setParam("cabac", enabled ? "1" : "0");
    }

    // higher CRF values increases quantization
    // (thus lowering quality and bitrate),
    // while lower values do the opposite.
    public void setCRF(float crf) {
        // A float is concatenated as text, so 23 is stored as "23.0".
        setParam("crf", "" + crf);
    }

    // Specify global maximum bitrate when using CRF. Mainly for use in
    // constrained-bandwidth scenarios.
    public void setCRFmax(float crf_max) {
        setParam("crf_max", "" + crf_max);
    }

    // Use fixed quantization parameter (0-51)
    public void setQP(int qp) {
        setParam("qp", "" + qp);
    }

    // Adaptive quantization mode and strength.
    // mode can be none, variance, autovariance.
    public enum x264aqmode {
        none,
        variance,
        autovariance
    }

    public void setAQMode(x264aqmode mode) {
        setParam("aq-mode", mode.toString());
    }

    public void setAQStrength(float strength) {
        setParam("aq-strength", "" + strength);
    }

    // Toggle RD optimizations
    public void setPsy(boolean enabled) {
        setParam("psy", enabled ? "1" : "0");
    }

    // psyrd Sets psy RD optimization, and the strength
    public void setPsyRD(float psyrd, float psytrellis) {
        // Joins both strengths with a colon. For example, 1.0f and 0.15f become "1.0:0.15".
        setParam("psy-rd", psyrd + ":" + psytrellis);
    }

    // Set lookahead
    public void setRCLookahead(int len) {
        setParam("rc-lookahead", "" + len);
    }

    public void setWeightb(boolean enabled) {
        setParam("weightb", enabled ? "1" : "0");
    }

    public enum x264WeightPredMethod {
        none, simple, smart
    }

    public void setWeightp(x264WeightPredMethod pm) {
        // The enum name is stored, so smart becomes "smart".
        setParam("weightp", pm.toString());
    }

    public void setIntraRefresh(boolean enabled) {
        setParam("intra-refresh", enabled ? "1" : "0");
    }

    public void setBBias(int bbias) {
        // The integer is stored in decimal.
        setParam("b-bias", bbias + "");
    }

    public enum x264BPyramid {
        none, strict, normal
    }

    public void setBPyramid(x264BPyramid bp) {
        setParam("b-pyramid", bp.toString());
    }

    // decide references on a per partition basis
    public void setMixedRefs(boolean enabled) {
        setParam("mixed-refs", enabled ? "1" : "0");
    }

    public void set8x8dct(boolean enabled) {
        setParam("8x8dct", enabled ? "1" : "0");
    }

    public void setFastPSkip(boolean enabled) {
        setParam("fast-pskip", enabled ? "1" : "0");
    }

    public void setAud(boolean enabled) {
        setParam("aud", enabled ? "1" : "0");
    }

    public void setMBTree(boolean enabled) {
        setParam("mbtree", enabled ? "1" : "0");
    }

    public void setDeblock(float alpha, float beta) {
        // Both values are joined with a colon. For example, -1 and -1 become "-1.0:-1.0".
        setParam("deblock", alpha + ":" + beta);
    }

    public void setCPLXBlur(float blur) {
        setParam("cplxblur", "" + blur);
    }

    //partitions
    final public int p8x8 = 1;
    /**
     * Each partition constant is a separate bit, so any combination packs into the five low bits
     * of one int, which setPartitions unpacks.
     */
    final public int p4x4 = 2;
    final public int b8x8 = 4;
    final public int i8x8 = 8;
    final public int i4x4 = 16;

    /**
     * Zero stores "none", and any value of 32 or more stores "all" regardless of which bits are
     * set. Otherwise the selected names are appended in a fixed order, each followed by a comma.
     * For example, p8x8 | i4x4 = 17 gives "p8x8,i4x4,".
     */
    public void setPartitions(int part)
    {
        String spart = "";
        if (part == 0) {
            setParam("partitions", "none");
        } else if (part >= 32) {
            setParam("partitions", "all");
        } else {
            if ((part & p8x8) != 0)
                spart += "p8x8,";
            if ((part & p4x4) != 0)
                spart += "p4x4,";
            if ((part & b8x8) != 0)
                spart += "b8x8,";
            if ((part & i8x8) != 0)
                spart += "i8x8,";
            if ((part & i4x4) != 0)
                spart += "i4x4,";
            setParam("partitions", spart);
        }
    }

    public enum x264directpred {
        none,
        spatial,
        temporal,
        auto
    }

    public void setDirectPred(x264directpred pred)
    {
        setParam("direct-pred", pred.toString());
    }

    public void setSliceMaxSize(int size) {
        // The constructor calls this with 1200.
        setParam("slice-max-size", "" + size);
    }

    /**
     * Returns -1 when the "hardware" parameter is the empty string, and otherwise its integer
     * value. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public int getImpl()
    {
        String p = getParam("hardware");
        if (p.equals("")) return -1;
        return Integer.parseInt(p);
    }

    /**
     * These four quality levels are 0, 1, 4 and 7. setQuality accepts any int and does not check
     * it against them.
     */
    static final int IntelH264_QUALITY_AUTO = 0;
    static final int IntelH264_QUALITY_BEST_QUALITY = 1;
    static final int IntelH264_QUALITY_BALANCED = 4;
    static final int IntelH264_QUALITY_BEST_SPEED = 7;

    public void setQuality(int quality)
    {
        // The value is stored in decimal.
        setParam("quality", Integer.toString(quality));
    }

    public enum codecImpl
    {
        auto,
        hardware,
        software,
    }
    /**
     * Stores the enum name, for example "hardware", under the same "impl" key that the constructor
     * sets.
     */
    public void setImplCodec(codecImpl impl)
    {
        setParam("impl", impl.toString());
    }

    public void setMaxBitRate(int br)
    {
        // The bitrate is stored in decimal, so it can be paired with a value from getMaxBitrate.
        setParam("maxBR", Integer.toString(br));
    }

    public void setQPI(int q)
    {
        // This setter and the two after it store per-frame-type quantizers in decimal.
        setParam("qpi", Integer.toString(q));
    }

    public void setQPP(int q)
    {
        setParam("qpp", Integer.toString(q));
    }

    public void setQPB(int q)
    {
        setParam("qpb", Integer.toString(q));
    }

    public void setAccuracy(int ac)
    {
        // This setter and the one after it store their integer unchecked.
        setParam("accuracy", Integer.toString(ac));
    }

    public void setConvergence(int c)
    {
        setParam("convergence", Integer.toString(c));
    }
}
