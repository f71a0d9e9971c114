/*
 * Callback interface that receives DTMF digits one at a time as characters.
 */
package com.smile.telephony;

public interface DTMFListener
{
	
	public void digitReceived(char digit);

}
