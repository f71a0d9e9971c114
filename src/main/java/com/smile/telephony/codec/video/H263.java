/*
 * Configures the native codec as H.263 with fixed encoder defaults, set after Codec has created
 * the handle.
 */
package com.smile.telephony.codec.video;

public class H263 extends Codec {
    public H263() {
        super();

        setParam("codec", "h263");

        setLoopFilter();
        setMeCmpChroma();

        // GOP 40, minimum 25, quantizer 5 to 30, changing by at most 4 per frame.
        setGOPlength(40);
        setMinGOPlength(25);
        setQcomp(0.5);
        setQmin(5);
        setQmax(30);
        setQdiff(4);
        setRTPPayload(256);

        setParam("impl", "software");
    }

/* Optional H.263 modes */

    /* Advanced Prediction Mode */
    public void setOBMC(boolean p) {
        setParam("obmc", p ? "1" : "0");
    }

    public void setStructuredSlices(boolean p) {
        setParam("structured_slices", p ? "1" : "0");
    }
}
