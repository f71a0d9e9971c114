/*
 * Wraps a CTIPort with a deadline so callers can poll until its call is disconnected or the time
 * runs out.
 */
package com.smile.telephony;

class DisconnectListener
{
	private CTIPort cti;
	private long stopTime;

	DisconnectListener(CTIPort cti, long maxtime)
	{
		this.cti = cti;
		// maxtime is in seconds, so 30 sets the deadline 30000 ms after construction.
		stopTime = maxtime*1000 + System.currentTimeMillis();
	}
	boolean isDisconnected()
	{
		boolean disconnected = cti.getPort().isCallDisconnected();
		return disconnected | System.currentTimeMillis() > stopTime;
	}
	CTIPort getCTIPort()
	{
		return cti;
	}
}
