package com.smile.telephony.video;

/**
 * One video frame: either an encoded picture (as received from RTP or produced by the encoder)
 * or a raw picture (as captured or decoded). The timestamp is in 90 kHz RTP clock units.
 * width, height, bytesPerRow and pixformat describe a raw picture; pixformat is "RGBA", "RGB24",
 * or null/other for YUV 4:2:0.
 */
public class Frame {

	public int width;
	public int height;
	public int bytesPerRow;
	public long timestamp;
	public String pixformat;

	private byte[] data;
	private boolean key;

	public Frame(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	public Frame(byte[] data, long timestamp, int width, int height, int bytesPerRow) {
		this(data, timestamp);
		this.width = width;
		this.height = height;
		this.bytesPerRow = bytesPerRow;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * True when the frame can be decoded on its own (an intra/IDR picture).
	 */
	public boolean isKey() {
		return key;
	}

	public void setKey() {
		key = true;
	}
}
