/*
 * Checks that a VideoDevice pushes camera frames to its local view while capturing, restarts them
 * in a new capture format, and stops them once capturing is off. Frames arrive on another thread,
 * so the pane records each frame's size in a blocking queue, and the test polls that queue with a
 * timeout.
 */
package smile.cti.phone.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class VideoDeviceTest {

	@Test
	public void showsTheCameraInTheLocalView() throws Exception {
		VideoDevice video = new VideoDevice();
		assertArrayEquals(new String[] { "Stand-in Camera" }, video.getCaptureDeviceNames());
		BlockingQueue<String> shown = new LinkedBlockingQueue<>();
		video.setLocalView(new DisplayPane() {
			public void drawImage(byte[] buffer, int width, int height, int bytesPerRow, boolean keepAspectRatio) {
				// Only tightly packed RGB24 frames count: 640x480 needs 1920 bytes a row and
				// 921600 in all. Any other frame is ignored, so the poll would time out.
				if (buffer.length == height * bytesPerRow && bytesPerRow == width * 3)
					shown.add(width + "x" + height);
			}

			public String getPixelFormat() {
				return "RGB24";
			}
		});
		video.setVideoMode(0);
		video.setCapturing(true);
		assertEquals("640x480", shown.poll(2, TimeUnit.SECONDS));
		// a new format while capturing restarts the camera in it
		video.setCaptureChannel(null, "320x240", null);
		// Drops the sizes queued before this point, so the poll waits for frames drawn after the
		// change.
		shown.clear();
		assertEquals("320x240", shown.poll(2, TimeUnit.SECONDS));
		assertEquals("320x240", video.getCaptureFormat());
		video.setCapturing(false);
		shown.clear();
		// Gives a frame already on its way time to arrive; an empty queue afterwards shows the
		// frames have stopped.
		Thread.sleep(100);
		assertEquals(0, shown.size());
	}
}
