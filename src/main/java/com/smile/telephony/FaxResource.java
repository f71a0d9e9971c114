/*
 * Declares a fax resource whose transmit and receive each take a File and return an int, and the
 * TERM_ constants give the distinct termination codes from 0 to 11 that the result can be compared
 * against. The remaining methods read or set identification and page-count details.
 */
package com.smile.telephony;

import java.io.File;

public interface FaxResource extends Resource {

    /** Normal termination */
    public static final int TERM_NORMAL = 0;

    /** Poll request command (polling) */
    public static final int TERM_POLL_REQUEST = 1;

    /** Format error */
    public static final int TERM_FORMAT_ERR = 2;

    /** I/O communication error */
    public static final int TERM_COMM_ERR = 3;

    /** Disconnect by remote */
    public static final int TERM_DISCONNECT = 4;

    /** Timeout */
    public static final int TERM_TIMEOUT = 5;

    /** Disconnect by END command */
    public static final int TERM_REMOUT_STOP = 6;

    /** Phase B,C,D communications incompatible */
    public static final int TERM_NOCOMPATIBLE = 7;

    /** Poll requested by remote, no poll data file */
    public static final int TERM_POLL_REJECT = 8;

    /** STOP command */
    public static final int TERM_STOP = 9;

    /** Voice request by remote receive data */
    public static final int TERM_VOICE_REQ = 10;

    /** Retraining is required */
    public static final int TERM_RETRAIN = 11;

    public int transmit(File file, int mode, boolean bReverse,
            boolean bPolling);

    public int receive(File file, boolean bReverse, boolean bPoll);

    public String getRemoteID();

    public int getTransferredPages();

    public void setHeaderInfo(String headerInfo);

    public void setLocalID(String sID);

}
