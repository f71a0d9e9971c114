/*
 * Declares a signal-handling resource in which keypad keys, dialling actions, event
 * acknowledgements, progress tones and stop indications are each a single char, so any of them can
 * be compared against the char returned by retriveSignal. The stop indications use non-printing
 * values 26 to 29 and the fax tones use 30 and 31, which keeps them apart from the printable key
 * and action chars.
 */
package com.smile.telephony;

public interface DspResource extends Resource {

    /** 电话按键定义 **/
    public static final char _1 = '1';
    public static final char _2 = '2';
    public static final char _3 = '3';
    public static final char _4 = '4';
    public static final char _5 = '5';
    public static final char _6 = '6';
    public static final char _7 = '7';
    public static final char _8 = '8';
    public static final char _9 = '9';
    public static final char _0 = '0';
    public static final char STAR = '*';
    public static final char HASH = '#';
    public static final char FAX_TX = (char) 31;
    public static final char FAX_RX = (char) 30;
    public static final char FLASH = '&';
    public static final char PAUSE = ',';
    public static final char WAIT_DT = 'w';
    public static final char HOLD = '!';
    public static final char TRANSFER = '-';
    public static final char CONF = '^';
    public static final char DROP = '|';
    public static final char BREAK = (char) 27;
    public static final char EXT = '/';

    /** 事件指示 **/
    public static final char HOLD_ACK = 'h';
    public static final char RESM_ACK = '~';
    public static final char CONF_ACK = '%';
    public static final char ANS_ACK = '$';

    /** 进度音指示 **/
    public static final char RINGBACK = 'r';
    public static final char BUSY = 'u';
    public static final char SIT1 = 'i';
    public static final char SIT2 = 'j';
    public static final char SIT3 = 'k';

    /** 工作状态停止指示 **/
    public static final char TIMEOUT = (char) 26;
    public static final char DISCONNECT = (char) 29;
    public static final char STOP = (char) 28;
    /**
     * ERROR has the same value as BREAK, (char) 27, so a char equal to one always equals the other
     * too, and the two cannot be told apart by value alone.
     */
    public static final char ERROR = (char) 27;

    /** 定义各种国家标准的信号音 **/
    public final static int PAUSE_TIME = 2000;
    /**
     * Each SIG_ array holds exactly three ints; an array held by an interface constant can still
     * have its elements changed, and such a change is seen by every user of the constant.
     */
    public final static int[] SIG_BEEP = { 1000, 0, 500 };
    public final static int[] SIG_FAX_TX = { 1100, 0, 2000 };
    public final static int[] SIG_FAX_RX = { 2150, 0, 2000 };
    public final static int[] SIG_RINGBACK = { 440, 480, 2000 };
    public final static int[] SIG_BUSY = { 480, 620, 500 };
    public final static int[] SIG_SIT1 = { 985, 0, 380 };
    public final static int[] SIG_SIT2 = { 1370, 0, 270 };
    public final static int[] SIG_SIT3 = { 1777, 0, 380 };

    public static final String CA_VOICE = "VOICE";
    public static final String CA_FAX = "FAX";
    public static final String CA_MODEM = "MODEM";
    public static final String CA_AUTOANSWER = "AUTOANSWER";
    public static final String CA_NO_DIAL_TONE = "NO DIAL TONE";
    public static final String CA_ERROR = "ERROR";

    public char retriveSignal(int timeout);

    public void sendSignal(int switchCode, int freq1, int freq2);

    public void sendDigits(String pn);

    public String progressCallAnalyse (int timeout);
}
