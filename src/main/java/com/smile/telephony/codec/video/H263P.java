package com.smile.telephony.codec.video;

public class H263P extends H263 {
    public H263P() {
        super();

        setParam("codec", "h263p");

        setLoopFilter();
        setMeCmpChroma();

        setMeRange(16);
        setSceneChangeThereshold(20);
        setIQfactor(0.4f);
        setIQoffset(0);


        setGOPlength(30);
        setQcomp(0.6f);
        setQmin(5);
        setQmax(30);
        setQdiff(2);
        setRTPPayload(256);
    }

/* Optional H.263+ modes */

    /* Advanced intra coding, AIC */
    public void setACPred(boolean p) {
        setParam("flags", (p ? "+" : "-") + "ac_pred");
    }

    /* Unlimited Motion Vector, mode D */
    public void setUMV(boolean p) {
        setParam("umv", p ? "1" : "0");
    }

    /* Alternate Inter VLC, mode S */
    public void setAIV(boolean p) {
        setParam("aiv", p ? "1" : "0");
    }

}
