/*
 * Base64 for HTTP Basic credentials, the WebSocket key and stored keys. Encoding writes one line
 * with no line breaks; decoding skips line breaks and other characters outside the alphabet.
 */
package smile.util;

public final class Base64 {

	private Base64() {}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Decodes the ASCII bytes in into out; the caller sizes out from the input length and the
	 * padding, and at most out.length bytes are written.
	 */
	public static void decode(byte[] in, byte[] out) {
		byte[] b = java.util.Base64.getMimeDecoder().decode(in);
		System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
	}
}
