/*
 * Stand-in for com.lti.civil.CaptureObserver of the LTI-CIVIL capture library: receives the frames
 * (rows of bytesPerRow bytes) and errors of a capture stream. Only what the code calls.
 */
package com.lti.civil;

public interface CaptureObserver {

	void onNewImage(byte[] image, int width, int height, int bytesPerRow);

	void onError(CaptureStream stream, CaptureException e);
}
