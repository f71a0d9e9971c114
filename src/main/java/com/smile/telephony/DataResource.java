/*
 * Interface for sending a byte buffer tagged with an integer type, which may fail with
 * IOException.
 */
package com.smile.telephony;

import java.io.IOException;

public interface DataResource
{
	
	public void sendData(byte[] buffer, int type) throws IOException;

}
