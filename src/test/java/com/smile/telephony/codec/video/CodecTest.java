/*
 * Encodes a synthetic RGB24 picture with the video Codec and decodes it again. H.264 decodes to
 * full-size YUV420P, and H.263 decodes scaled down to RGB24 with the dark and light halves kept.
 * An H.264 inter frame, fed to a fresh decoder with no reference, yields no picture. encode sets
 * frame size, pixel format, bit rate, frame rate and key interval before open_codec, then checks
 * that the first encoded frame is a key frame.
 */
package com.smile.telephony.codec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.smile.telephony.video.VideoCapability;

public class CodecTest {
	/** An RGB24 picture, dark on the left half and light on the right. */
	static byte[] picture(int w, int h) {
		byte[] b = new byte[w * h * 3];
		for (int i = 0; i < w * h; i++)
			java.util.Arrays.fill(b, i * 3, i * 3 + 3, (byte) (i % w < w / 2 ? 40 : 200));
		return b;
	}

	/** Opens an encoder the way CaptureChannel does and encodes one picture. */
	static byte[] encode(int type, int w, int h) {
		Codec enc = Codec.getCodec(type, true);
		enc.setFrameSize(w, h);
		enc.setParam("pixel_format", "RGB24");
		enc.setBitRate(256000);
		enc.setFrameRate(15);
		enc.setKeyRate(30);
		assertTrue(enc + " encoder", enc.open_codec());
		byte[] data = enc.process(picture(w, h));
		assertNotNull(data);
		// The first frame from a fresh encoder must be a key frame, which the decoders in the
		// tests need to start from.
		assertTrue(enc.isKeyFrame());
		enc.close_codec();
		return data;
	}

	@Test
	public void h264FrameDecodesToTheSameSize() {
		byte[] data = encode(VideoCapability.H264_2, 320, 240);
		// A fourth byte of 1 fits a four-byte start code at the front of the stream.
		assertEquals("Annex B start code", 1, data[3]);
		Codec dec = Codec.getCodec(VideoCapability.H264_2, false);
		assertTrue(dec.open_codec());
		byte[] yuv = dec.process(data);
		assertEquals(320, dec.getWidth());
		assertEquals(240, dec.getOutHeight());
		assertEquals("YUV420P", dec.getPixelFormat());
		// Full-size luma plus two quarter-size chroma planes: 320 * 240 * 3 / 2 = 115200 bytes.
		assertEquals(320 * 240 * 3 / 2, yuv.length);
		dec.close_codec();
	}

	@Test
	public void h263FrameDecodesScaledToRgbAsFrameBufferAsks() {
		byte[] data = encode(VideoCapability.H263, 176, 144);
		Codec dec = Codec.getCodec(VideoCapability.H263, false);
		assertTrue(dec.open_codec());
		// Output is requested at half size in RGB24: getWidth stays the coded 176 while
		// getOutWidth becomes 88.
		dec.setImageFmt(88, 72, "RGB24");
		byte[] rgb = dec.process(data);
		assertEquals(176, dec.getWidth());
		assertEquals(88, dec.getOutWidth());
		assertEquals(88 * 72 * 3, rgb.length);
		// Row 36 is the middle of 72 rows. Pixel 10 lies in the dark half and pixel 78 in the
		// light half of 88 columns, and the delta of 20 allows for coding loss.
		int row = 36 * 88 * 3;
		assertEquals(40, rgb[row + 10 * 3] & 0xff, 20);
		assertEquals(200, rgb[row + 78 * 3] & 0xff, 20);
		dec.close_codec();
	}

	@Test
	public void interFrameWithoutKeyFrameGivesNoPicture() {
		Codec enc = Codec.getCodec(VideoCapability.H264_2, true);
		enc.setFrameSize(176, 144);
		enc.setParam("pixel_format", "RGB24");
		assertTrue(enc.open_codec());
		// The first output, the key frame, is dropped. The second is an inter frame that refers to
		// it, which the new decoder never sees.
		enc.process(picture(176, 144));
		byte[] inter = enc.process(picture(176, 144));
		assertTrue(!enc.isKeyFrame());
		Codec dec = Codec.getCodec(VideoCapability.H264_2, false);
		assertTrue(dec.open_codec());
		byte[] out = dec.process(inter);
		// Either no buffer or an empty one counts as no picture.
		assertTrue(out == null || out.length == 0);
		assertTrue(dec.isNoReference() || dec.isError());
		enc.close_codec();
		dec.close_codec();
	}
}
