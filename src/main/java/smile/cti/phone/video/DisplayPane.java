/*
 * Surface that draws raw pixel rows and reports the pixel format it expects.
 */
package smile.cti.phone.video;

public interface DisplayPane {
	public void drawImage(byte[] buffer, int width, int height, 
			int bytesPerRow, boolean keepAspectRatio);

	public String getPixelFormat();
}
