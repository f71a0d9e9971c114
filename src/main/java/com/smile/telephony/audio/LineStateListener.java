/*
 * Declares a callback that receives a line's new state as one of the integer codes below, together
 * with a text description; no code is defined for the value 9.
 */
package com.smile.telephony.audio;

public interface LineStateListener {
	static final int IDLE = 0;
	static final int DIALING = 1;
	static final int RINGING = 2;
	static final int CONNECTED = 3;
	static final int HOLD = 4;
	static final int CONFERENCE = 5;
	static final int CONNECTED2 = 6;
	static final int RESUMED = 7;
	static final int DISCONNECTED = 8;
	static final int ERROR = 10;
	static final int FAXSND = 11;
	static final int FAXRCV = 12;
	static final int FAXEND = 13;
	static final int MUTE_ON = 14;
	static final int MUTE_OFF = 15;
	static final int AUTOANSWER_ON = 16;
	static final int AUTOANSWER_OFF = 17;
	static final int FAXSET = 18;
	static final int FAXCLEAR = 19;
	
	/**
	 * state is expected to be one of the constants above, and desc carries accompanying text
	 * chosen by the caller.
	 */
	void lineStateChanged(int state,String desc);
}
