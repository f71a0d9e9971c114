/*
 * Stand-in for com.lti.civil.CaptureStream of the LTI-CIVIL capture library: the frames of one
 * device in a chosen format, delivered to an observer between start and stop. Only what the code
 * calls.
 */
package com.lti.civil;

import java.util.List;

public interface CaptureStream {

	List<VideoFormat> enumVideoFormats() throws CaptureException;

	void setVideoFormat(VideoFormat format) throws CaptureException;

	VideoFormat getVideoFormat() throws CaptureException;

	void start() throws CaptureException;

	void stop() throws CaptureException;

	void dispose() throws CaptureException;

	void setObserver(CaptureObserver observer);
}
