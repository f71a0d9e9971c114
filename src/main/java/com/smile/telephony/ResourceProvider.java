/*
 * Contract for a device driver that starts boards by serial and signature and lists its resources.
 */
package com.smile.telephony;

public interface ResourceProvider {
	
	public String getDeviceName();
	public void startBoard(String serial,byte[] signature);
	public Resource[] getResources();
}
