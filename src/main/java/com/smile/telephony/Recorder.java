/*
 * Contract for recording a CTIPort's audio to a named file and stopping it by mode.
 */
package com.smile.telephony;

import java.io.IOException;
import java.util.Hashtable;

public interface Recorder {
	
	public void startRecording(CTIPort port,String filename,Hashtable params) throws IOException;
	public void stopRecording(String mode);
}
