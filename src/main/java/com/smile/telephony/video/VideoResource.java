/*
 * Contract for a media endpoint: it reports its direction (SENDRECV, SENDONLY, RECVONLY) and
 * capabilities, runs per-key receivers and transmitters on a FrameBuffer, and handles rate, format
 * and refresh requests.
 */
package com.smile.telephony.video;

import java.util.Vector;

public interface VideoResource
{
	public final static int SENDRECV=0,SENDONLY=1,RECVONLY=2;
	
	int getVideoMode();
	
	Vector getVideoCapabilities();
	
	void startReceiver(Object key, VideoCapability vcap, FrameBuffer fb);
	
	void startTransmitter(Object key, VideoCapability vcap, FrameBuffer fb);
	
	void stopReceiver(Object key);
	
	void stopTransmitter(Object key);
	
	double adjustRate(Object key, int from, int to, double rate);
	
	int adjustFormat(Object key, int from, int to, int width, int height);
	
	void keyFrameRequest(Object key, int from, int to);
	
	void decoderRefreshRequest(Object key, int from, int to);
}
