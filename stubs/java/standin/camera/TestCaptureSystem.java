/*
 * Stand-in for a camera (the real one is reached on macOS only, through com.lti.civil.impl.mac and
 * the native qtc library). One device, "Stand-in Camera", that delivers moving test frames (colour
 * bars sliding sideways, a white square bouncing) as RGB24 rows at the frame rate of the format
 * chosen, from start until stop.
 */
package standin.camera;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.VideoFormat;

import java.util.Collections;
import java.util.List;

/**
 * openCaptureStream accepts only DEVICE and otherwise throws CaptureException; each Stream it
 * returns keeps the chosen format and, after start, runs a daemon thread that renders frame n and
 * hands it to the current observer once per format period, until stop clears the thread field and
 * the loop sees it is no longer the running thread.
 */
public class TestCaptureSystem implements CaptureSystem {
	public static final CaptureDeviceInfo DEVICE = new CaptureDeviceInfo("standin-camera-0", "Stand-in Camera");
	private static final List<VideoFormat> FORMATS = List.of(new VideoFormat("RGB24", 640, 480, 30),
			new VideoFormat("RGB24", 352, 288, 30), new VideoFormat("RGB24", 320, 240, 30),
			new VideoFormat("RGB24", 176, 144, 30));
	private static final int[] BARS = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000 };

	public void init() {
	}

	public void dispose() {
	}

	public List<CaptureDeviceInfo> getCaptureDeviceInfoList() {
		return Collections.singletonList(DEVICE);
	}

	public CaptureStream openCaptureStream(CaptureDeviceInfo deviceInfo) throws CaptureException {
		if (!DEVICE.equals(deviceInfo))
			throw new CaptureException();
		return new Stream();
	}

	/** Frame n of a width x height RGB24 picture. */
	static byte[] frame(int width, int height, int n) {
		byte[] image = new byte[width * height * 3];
		int shift = n * 4;
		for (int x = 0; x < width; x++) {
			int c = BARS[((x + shift) % width) * BARS.length / width];
			image[x * 3] = (byte) (c >> 16);
			image[x * 3 + 1] = (byte) (c >> 8);
			image[x * 3 + 2] = (byte) c;
		}
		for (int y = 1; y < height; y++)
			System.arraycopy(image, 0, image, y * width * 3, width * 3);
		int side = height / 6, range = height - side;
		int top = n % (2 * range) < range ? n % range : range - n % range;
		for (int y = top; y < top + side; y++)
			java.util.Arrays.fill(image, (y * width + top) * 3, (y * width + top + side) * 3, (byte) 0xff);
		return image;
	}

	class Stream implements CaptureStream, Runnable {
		private VideoFormat format = FORMATS.get(0);
		private volatile CaptureObserver observer;
		private volatile Thread thread;

		public List<VideoFormat> enumVideoFormats() {
			return FORMATS;
		}

		public void setVideoFormat(VideoFormat format) {
			this.format = format;
		}

		public VideoFormat getVideoFormat() {
			return format;
		}

		public synchronized void start() {
			if (thread != null)
				return;
			thread = new Thread(this, "Stand-in Camera");
			thread.setDaemon(true);
			thread.start();
		}

		public void stop() {
			Thread t;
			synchronized (this) {
				t = thread;
				thread = null;
			}
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		public void dispose() {
			stop();
		}

		public void setObserver(CaptureObserver observer) {
			this.observer = observer;
		}

		public void run() {
			VideoFormat f = format;
			long period = (long) (1e9 / f.getFPS());
			long next = System.nanoTime();
			for (int n = 0; thread == Thread.currentThread(); n++) {
				CaptureObserver o = observer;
				if (o != null)
					o.onNewImage(frame(f.getWidth(), f.getHeight(), n), f.getWidth(), f.getHeight(), f.getWidth() * 3);
				next += period;
				long wait = next - System.nanoTime();
				if (wait > 0) {
					try {
						Thread.sleep(wait / 1000000, (int) (wait % 1000000));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}
}
