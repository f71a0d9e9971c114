/*
 * Declares the call-control contract for one telephony port: waiting for, answering, accepting,
 * making and connecting calls. It also covers playing and recording audio, tone and digit
 * handling, fax transfer and disconnect. Most operations return a String, and the constants give
 * shared texts for outcomes, call property names, special APP_ names and error categories, plus
 * the NOTIMEOUT value.
 */
package com.smile.enterprise.cti.port;

public interface Driver {

    /**
     * TERM_ texts name ways an operation can end; being strings, they need equals rather than ==
     * when compared.
     */
    public static final String TERM_OK = "OK";
    public static final String TERM_TIMEOUT = "TIMEOUT";
    public static final String TERM_RINGS = "RINGS";
    public static final String TERM_FORMAT = "FORMAT";
    public static final String TERM_EOF = "EOF";
    public static final String TERM_DTMF = "DTMF";
    public static final String TERM_DISCONNECT = "DISCONNECT";
    public static final String TERM_CONNECT = "CONNECT";
    public static final String TERM_SILENCE = "SILENCE";
    public static final String TERM_MESSAGE = "MESSAGE";
    public static final String TERM_TERMINATED = "TERMINATION";
    public static final String TERM_ERROR = "ERROR";
    public static final String TERM_HOLD = "HOLD";
    public static final String TERM_RESUME = "RESUME";
    public static final String TERM_TRANSFER = "TRANSFER";
    /**
     * Texts for yes/no answers, media type and call outcomes such as BUSY or NO ANSWER, kept
     * separate from the TERM_ group.
     */
    public static final String YES = "Yes";
    public static final String NO  = "No";
    public static final String VOICE = "VOICE";
    public static final String FAX   = "FAX";
    public static final String AUTOANSWER  = "AUTOANSWER";
    public static final String BUSY  = "BUSY";
    public static final String NO_ANSWER = "NO ANSWER";
    public static final String NO_DIAL_TONE = "NO DIAL TONE";
    public static final String NOT_AVAILABLE = "NOT AVAILABLE";
    public static final String SIT = "SIT";
    public static final String NO_RESPONDING = "NO RINGBACK";
    public static final String REJECT = "REJECT";
    /**
     * The only int constant is -1, a value no real millisecond count can take, for use with the
     * int timeout parameters.
     */
    public static final int NOTIMEOUT           = -1;

    /**
     * Property-style names in upper case with spaces; lookups that use them must match that exact
     * text.
     */
    public static final String CALLING_PARTY_CATEGORY = "CALLING PARTY CATEGORY";      
    public static final String CALLED_PARTY_CATEGORY  = "CALLED PARTY CATEGORY";        
    public static final String CHARGE_INDICATOR = "CHARGE INDICATOR";            
    public static final String ORIGINAL_CALLED_NUMBER = "ORIGINAL CALLED NUMBER";      
    public static final String REDIRECTING_NUMBER     = "REDIRECTING NUMBER";         
    public static final String REDIRECTION_INFORMATION =  "REDIRECTION INFORMATION";
    /**
     * APP_ names are case sensitive and not uniform. Most are wrapped in $ and written in upper
     * case, but $transfer$ and $billing$ are lower case, and SPKPHONE, FWD_BUSY, FWD_NREG and
     * HUNTING carry no $ at all, so each must be used exactly as written.
     */
    public static final String APP_CONFERENCE = "$CONFERENCE$";
    public static final String APP_CALLWAIT = "$CALLWAIT$";
    public static final String APP_TRANSFER = "$transfer$";
    public static final String APP_PICKUP = "$PICKUP$";
    public static final String APP_LISTEN = "$LISTEN$";
    public static final String APP_TARGET = "$TARGET$";
    public static final String APP_NOLISTEN = "$NOLISTEN$";
    public static final String APP_SPKPHONE = "SPKPHONE";
    public static final String APP_NOTIFY = "$NOTIFY$";
    public static final String APP_FORWARD = "$FORWARD$";
    public static final String APP_FWD_BUSY = "FWD_BUSY";
    public static final String APP_FWD_NREG = "FWD_NREG";
    public static final String APP_HUNTING  = "HUNTING";
    public static final String APP_REORDER  = "$REORDER$";
    public static final String APP_STATUS   = "$STATUS$";
    public static final String APP_PLAYPHONE = "$PLAYPHONE$";
    public static final String APP_PLAYTIME = "$PLAYTIME$";
    public static final String APP_VOICEMAIL = "$VOICEMAIL$";
    public static final String APP_BILLING = "$billing$";

    /**
     * Further TERM_ texts for compatibility, communication errors, user stops and polling
     * outcomes.
     */
    public static final String TERM_COMPATIBILITY = "COMPATIBILITY";
    public static final String TERM_COMMUNICATION_ERROR = "COMMUNICATION ERROR";
    public static final String TERM_USER_STOP = "USER STOP";
    public static final String TERM_POLLING   = "POLLING";
    public static final String TERM_NOPOLL    = "NO POLL";


    /**
     * Error category texts, ranging from system and network level down to a single port out of
     * service.
     */
    public static final String SYSTEM_ERROR         = "SYSTEM ERROR";
    public static final String NETWORK_ERROR        = "NETWORK ERROR";
    public static final String PORT_ERROR           = "PORT ERROR";
    public static final String DEVICE_ERROR         = "DEVICE ERROR";
    public static final String PORT_OUT_SERVICE     = "PORT OUT SERVICE";
/**
 * THIS IS A METHOD RETRIEVING A PORT NAME
 *
 * @return java.lang.String
 */
    public String getPortName();
/**
 * THIS IS A METHOD CHECKING WHETHER THE PORT IS ROUTABLE
 *
 */
    public boolean isRoutable();
/**
 * THIS IS A METHOD RETRIEVING A PORT NAME TO ROUTED CALLS
 *
 * @return java.lang.String
 */
    public String getRoutedPortName();
/**
 * THIS IS A METHOD TO WAIT FOR THE CALL IN BACKGROUND
 *
  * @return java.lang.String - THE CAUSE OF INCOMING CALL
  *  Yes, if auto answer is performed.
  *  Digital index of string, if answer is performed.
 */
    public String waitForCall(int timeout, int rings, boolean autoAnswer);
/**
 * THIS IS A METHOD TO ANSWER ON CALL
 *
 */
    public boolean answerCall();
/**
 * THIS IS A METHOD TO REJECT THE ANSWER OF LONG RING
 *
 * @param java.lang.int TIME IN MILLESECONDS TO REJECT
 * @return boolean - true if rejected, false if timeout
 */
    public boolean acceptCall(int timeout);

/**
 * THIS IS A METHOD TO MAKE THE CALLING WITH POSIBILITY TO RECOGNIZE A PROGRESS TONES
 *
 * @param java.lang.String A PLAN OF TONES TO RECOGNIZE
 */

    public String makeCall(String number, int rings, String toneTerminators);
    public String getCalledNumber();
    public String getCallingNumber();
    public String getConnectedNumber();
    public java.util.Hashtable getCallProperties();
    /**
     * disconnect returns nothing, so isDisconnected is the way to learn afterwards whether the
     * call is down.
     */
    public void disconnect(int timeout, String disconnectTone);
    public boolean isDisconnected();
/**
 * THIS IS A HOOK UNTIL ANSWER
 *
 */
    public void dial(String number);
/**
 * THIS IS A DEFINITION OF THE DIFFERENT TONES
 *
 */

    public void playTone(String operator);
    /**
     * Unlike the one-argument playTone, this overload returns a String and takes a digit plan and
     * a timeout.
     */
    public String playTone(String tones, String digPlan, int timeout);
    /**
     * getDigits takes a count, a timeout and a digit plan; getDigitsBuffer and getBreakDigit read
     * digit text as separate calls.
     */
    public String getDigits(int count, int timeout, String digPlan);
    public String getDigitsBuffer();
    public String getBreakDigit();

    /**
     * Play overloads accept a stream, a file name, a File or a byte array. Only the stream forms
     * take a WavAudioFormat, only the byte form takes echo, and one stream form adds the time
     * flag.
     */
    public String play(java.io.InputStream source, String digPlan, int sampleSize, com.smile.sound.WavAudioFormat  auFormat);
    public String play(java.io.InputStream source, String digPlan, int sampleSize, com.smile.sound.WavAudioFormat  auFormat, boolean time);
    public String play(String fileName, String digPlan, int sampleSize );
    public String play(java.io.File source, String digPlan, int sampleSize );
    public String play(byte data[], String digPlan, int sampleSize, boolean echo);
    /**
     * record writes to an OutputStream or a File and, unlike play, also takes a silence value.
     */
    public String record(java.io.OutputStream target, String digPlan, int sampleSize, int silence, com.smile.sound.WavAudioFormat  auFormat );
    public String record(java.io.File target, String digPlan, int sampleSize, int silence, com.smile.sound.WavAudioFormat  auFormat);

    public String connect(String number, int rings, String newCallingNumber, String timeoutTone, String toneTerminators, String breakDigits);
    public int getCause();
    public int getCause(String cause);
    public String getCallProperty(String propID);
    /**
     * Both fax directions take mmr and ecm flags, but only sending takes a bit rate.
     */
    public String receiveFax(java.io.File fax, boolean mmr, boolean ecm);
    public String sendFax(java.io.File fax, int bps, boolean mmr, boolean ecm);
    public int getTransferredPages();

/**
 *  Gets the ID string received from the remote fax terminal.
 *  @see #setFaxLocalID(java.lang.String)
 *  @return remote ID string or null if not transmitted.
 */
    public String getRemoteID();
/**
 * THIS IS A METHOD TO SET A FAX HEADER
 *
 */

    public void setFaxHeader(String faxHeader);
/**
 *  Sets the ID string to transmit to the remote fax terminal.
 *  This operation is not supported for all drivers; call some
 *  other method to get the local ID configured and then invoke
 *  this method to change it at run-time.
 *
 *  @param  faxLocalID the ID string to transmit.
 *  @see #getRemoteID()
 */
    public void setFaxLocalID (String faxLocalID);
}
