/*
 * Describes one telephony resource that callers seize while in use and release afterwards,
 * reporting its type, name, idle or busy state, route socket and last error message.
 */
package com.smile.telephony;

public interface Resource {
		
	 /**
	  * Each type code is a distinct single bit, so several codes can be OR-ed into one mask.
	  */
	 public static final int PORT = 0x1;
     public static final int VOICE = 0x2;
     public static final int FAX = 0x4;
     public static final int MSI	 = 0x10;
     public static final int CONF = 0x20;
     public static final int IPM = 0x40;
     public static final int BRI = 0x80;
     public static final int TTS = 0x100;
     public static final int ASR = 0x200;
     public static final int DSP = 0x800;
     public static final int TGEN = 0x1000;
     public static final int VREC = 0x2000;
     
	/**
	 * State values for getState.
	 */
	public static final int STATE_IDLE=0;
	public static final int STATE_BUSY=1;
	
	public int getType();
	public String getName();
	public boolean seize();
	public void release();
	public int getState();
	public RouteSocket getRouteSocket();
	
	public String getErrorMessage();
}
