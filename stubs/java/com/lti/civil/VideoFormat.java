/*
 * Stand-in for com.lti.civil.VideoFormat of the LTI-CIVIL capture library: pixel format name
 * ("RGB24", "NV12"), frame size and frame rate. Only what the code calls.
 */
package com.lti.civil;

public class VideoFormat {
	private final String type;
	private final int width;
	private final int height;
	private final float fps;

	public VideoFormat(String type, int width, int height, float fps) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	public String getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getFPS() {
		return fps;
	}

	public String toString() {
		return type + " " + width + "x" + height + " " + fps + " fps";
	}
}
