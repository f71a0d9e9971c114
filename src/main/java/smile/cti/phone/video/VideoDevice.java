/*
 * Owns the local camera list and the video sessions of calls. Capture channels are kept in step
 * with the devices CaptureChannel reports, and one of them is current. Receiver sessions run that
 * channel into a frame buffer, while transmitter sessions feed an inner painter thread that
 * decodes a frame buffer onto the display pane. Sessions are stored per line in two tables, but
 * only one of each kind is served at a time; removing or activating a line restarts the channel or
 * painter with a stored session, and the mode value gates which kind may start.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import smile.cti.phone.DeviceListener;
import smile.util.ResourceStore;

public class VideoDevice {
	private Vector<CaptureChannel> channels;
	private Vector<VideoCapability> capabilities;

	private CaptureChannel channel;
	private DisplayPane window;
	private DisplayPane localView;
	private ImagePainter painter;
	/**
	 * Per-line SessionInfo for receiver sessions; Hashtable enumeration order is unspecified, so
	 * the first remaining session picked on restarts is arbitrary.
	 */
	private Hashtable rxlines = new Hashtable();
	private Hashtable txlines = new Hashtable();

	/**
	 * Stays -1 until set; 2 suppresses receivers, 1 suppresses transmitters, and capture only
	 * auto-starts in 0 or 1.
	 */
	private int mode = -1;
	private DeviceListener deviceListener;
	
	public Vector findVideoDevices() {
		if (channels == null) {
			channels = new Vector<CaptureChannel>();
		}
		Vector devs = new Vector();
		try {
			List<CaptureDeviceInfo> list = CaptureChannel
					.getCaptureDeviceInfoList();
			// The first pass walks backwards so removals don't shift unvisited indexes, dropping
			// channels whose device ID is no longer reported.
			for (int i = channels.size() - 1; i >= 0; i--) {
				boolean found = false;
				CaptureChannel c = channels.elementAt(i);
				for (CaptureDeviceInfo device : list) {
					if (c.getDeviceID().equals(device.getDeviceID())) {
						found = true;
						break;
					}
				}
				if (!found) {
					channels.remove(i);
				}
			}
			for (CaptureDeviceInfo device : list) {
				boolean found = false;
				for (Enumeration en = channels.elements(); en
						.hasMoreElements();) {
					CaptureChannel c = (CaptureChannel) en.nextElement();
					// The second pass matches on both ID and description, so a device whose
					// description changed gets a new channel beside the one the first pass kept.
					if (c.getDeviceID().equals(device.getDeviceID()) && c.getName().equals(device.getDescription())) {
						found = true;
						break;
					}
				}
				if (!found) {
					channels.add(new CaptureChannel(device));
				}
			}
		} catch (Throwable e) {
			// On failure the list is returned as it stands, possibly only partly updated.
			ResourceStore.error("findVideoDevices", e);
		}
		return channels;
	}

	public VideoDevice() {
		findVideoDevices();
		if (channels.isEmpty()) {
			// With no camera at start, CamFinder polls every 10 seconds after a 30 second delay.
			new Timer(true).scheduleAtFixedRate(new CamFinder(), 30000, 10000);
		}
		capabilities = new Vector<VideoCapability>();
		for (Enumeration en = VideoCapability.getDefaultCapabilities().elements(); en.hasMoreElements();) {
			capabilities.add((VideoCapability) en.nextElement());
		}
		if (channels.size() > 0) {
			// The first discovered camera becomes the current channel by default.
			channel = channels.get(0);
		}
		painter = new ImagePainter();
		ResourceStore.toLog("findVideoDevices=" + channels);
	}

	public String[] getCaptureDeviceNames() {
		String[] names = new String[channels.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = channels.get(i).getName();
		}
		return names;
	}

	public void setDisplayChannel(DisplayPane window) {
		this.window = window;
		ResourceStore.toLog("setDisplayChannel " + window);
	}

	public String setCaptureChannel(String chname, boolean landscape) throws CaptureException {
		int maxindex = VideoCapability.getMaxFormatIndex(capabilities);
		int index = 0;
		String format = null;
		List<String> formats = getAvailableFormats(chname);
		for (int i = 0; i < formats.size(); i++) {
			String fmt = formats.get(i);
			int ndx = VideoCapability.getFormatIndex(fmt,landscape);
			// Keeps the highest index not above maxindex; >= lets a later equal-index format win
			// and lets index 0 qualify. Example: indexes 2, 5 and 7 with maxindex 6 pick the
			// format at 5. If none fits, format stays null and is passed on as is.
			if (ndx >= index && ndx <= maxindex) {
				index = ndx;
				format = fmt;
			}
		}
		ResourceStore.toLog("VideoDevice setCaptureChannel chname=" + chname
				+ " format=" + format + " formats=" + formats + " maxindex="
				+ maxindex + " landscape=" + landscape);
		int bitrate = VideoCapability.getSuggestedBitrate(format);
		setCaptureChannel(chname, format, String.valueOf(bitrate));
		return format;
	}
	public void setCaptureChannel(String chname, String format, String bitrate) throws CaptureException {
		ResourceStore.toLog("VideoDevice setCaptureChannel chname=" + chname
				+ " channels=" + channels + " format=" + format + " bitrate=" + bitrate);
		CaptureChannel chan = null;
		// A null name takes the first channel; if no name matches, the loop ends on the last
		// channel, which is then used.
		for (Enumeration en = channels.elements(); en.hasMoreElements();) {
			chan = (CaptureChannel) en.nextElement();
			if (chname == null || chname.equals(chan.getName())) {
				break;
			}
		}
		if (chan != null) {
			// Switching cameras during a receiver session: the old channel is stopped and closed,
			// then the new one restarts with the first stored receiver session so the call keeps
			// its stream.
			if (channel != chan && channel != null && !rxlines.isEmpty()) {
				SessionInfo info = (SessionInfo) rxlines.elements().nextElement();
				if (channel.isReading()) {
					channel.stopReceiver();
				}
				channel.close(); // Close current channel
				chan.setFormat(format, bitrate);
				chan.startReceiver(info.cap, info.buffer); // Restart on new
															// channel
			} else {
				chan.setFormat(format, bitrate);
			}
			// The local preview pane follows whichever channel becomes current.
			chan.setLocalView(localView);
			channel = chan;
		}
	}

	public void openChannel() throws CaptureException {
		if (channel != null) {
			channel.open();
		}
	}

	public void closeChannel() throws CaptureException {
		if (channel != null) {
			channel.close();
		}
	}

	public void setVideoMode(int mode) {
		this.mode = mode;
		// Mode 0 without a camera becomes 2, so receivers are skipped.
		if (channel == null && mode == 0) {
			this.mode = 2;
		}
	}

	public int getVideoMode() {
		return mode;
	}

	public Vector getVideoCapabilities() {
		return capabilities != null ? capabilities : VideoCapability
				.getDefaultCapabilities();
	}

	public void setVideoCapabilities(Vector caps) {
		if (caps != null) {
			capabilities = caps;
		}
	}

	public List getAvailableFormats(String chname) {
		CaptureChannel chan = null;
		for (Enumeration en = channels.elements(); en.hasMoreElements();) {
			chan = (CaptureChannel) en.nextElement();
			if (chname == null || chname.equals(chan.getName())) {
				break;
			}
		}
		// Same lookup as setCaptureChannel; a CaptureException or an empty channel list yields an
		// empty Vector.
		if (chan != null) {
			try {
				return chan.getFormatsList();
			} catch (CaptureException e) {
			}
		}
		return new Vector();
	}

	public String getCaptureFormat() {
		if (channel == null) {
			return null;
		}
		return channel.getFormat();
	}

	public void startReceiver(VideoResource line, VideoCapability cap,
			FrameBuffer output) {
		// Mode 2 returns before the session is recorded, so a later line switch cannot start it
		// either.
		if (mode == 2) {
			return;
		}
		if (channel != null) {
			// Only one receiver runs on the channel, so an active one is stopped before the new
			// session replaces it.
			if (channel.isReading()) {
				channel.stopReceiver();
			}
			channel.startReceiver(cap, output);
			// Capture is started here only if the channel is not already open, and only in modes 0
			// or 1.
			if (!channel.isOpen()) { // capture channel is not opened for Tx
				if (mode == 0 || mode == 1) {
					channel.startCapture();
				}
			}
		}
		ResourceStore.toLog("VideoDevice startReceiver line=" + line
				+ " rxlines=" + rxlines + " mode=" + mode);
		// Recorded even without a channel, so CamFinder can start it once a camera appears.
		rxlines.put(line, new SessionInfo(cap, output));
	}

	public void stopReceiver(VideoResource line) {
		if (channel != null) {
			// The channel is stopped whichever line ends, then restarted with any remaining
			// session.
			channel.stopReceiver();
		}
		rxlines.remove(line);
		if (!rxlines.isEmpty()) {
			// restart receiver for the rest lines
			SessionInfo info = (SessionInfo) rxlines.elements().nextElement();
			if (channel != null) {
				channel.startReceiver(info.cap, info.buffer);
			}
		}
		ResourceStore.toLog("VideoDevice stopReceiver line=" + line
				+ " rxlines=" + rxlines);
	}

	public void startTransmitter(VideoResource line, VideoCapability cap,
			FrameBuffer input) {
		if (mode == 1) {
			return;
		}
		// painter.start stops any running painter first, so the newest transmitter takes over the
		// display.
		startDisplay(cap, input);
		ResourceStore.toLog("VideoDevice startTransmitter line=" + line
				+ " txlines=" + txlines);
		txlines.put(line, new SessionInfo(cap, input));
	}

	public void stopTransmitter(VideoResource line) {
		ResourceStore.toLog("VideoDevice stopTransmitter line=" + line
				+ " txlines=" + txlines);
		txlines.remove(line);
		if (!txlines.isEmpty()) {
			SessionInfo info = (SessionInfo) txlines.elements().nextElement();
			// When lines remain, one of them takes over the painter; when none remain, the painter
			// thread is stopped and joined.
			startDisplay(info.cap, info.buffer);
		} else {
			stopDisplay();
		}
		ResourceStore.toLog("VideoDevice stopTransmitter OK. line=" + line
				+ " txlines=" + txlines);
	}

	public boolean isShowing() {
		return !txlines.isEmpty();
	}

	public double adjustRate(VideoResource line, double rate) {
		try {
			// Any exception, including a missing channel, is reported as -1.
			return channel.adjustRate(rate);
		} catch (Exception e) {
			return -1;
		}
	}

	public int adjustFormat(VideoResource line, int seq, int index) {
		try {
			// Notify local capture channel to adjust its format
			return channel.adjustFormat(seq, index);
		} catch (Exception e) {
			return -1;
		}
	}

	public void keyFrameRequest() {
		if (channel != null) {
			channel.keyFrameRequest();
		}
	}

	public void decoderRefreshRequest() {
		if (channel != null) {
			channel.decoderRefreshRequest();
		}
	}

	public void setShowDesktop(boolean on) {
		if (channel != null) {
			channel.setShowDesktop(on);
		}
	}

	public void setShowDesktop(double width, double height, boolean on) {
		if (channel != null) {
			channel.setShowDesktop(width, height, on);
		}
	}

	public boolean isShowingDesktop() {
		return channel != null ? channel.isShowDesktop() : false;
	}
	
	public void setActiveLine(VideoResource line) {
		// Makes the given line the one served: its receiver session restarts the channel and its
		// transmitter session takes over the painter; a line absent from a table leaves that side
		// alone.
		SessionInfo info = (SessionInfo) rxlines.get(line);
		ResourceStore.toLog(this + " setActiveLine=" + line + " info=" + info
				+ " channel=" + channel);
		if (info != null && channel != null) {
			// 恢复解码器
			if (channel.isReading()) {
				channel.stopReceiver();
			}
			channel.startReceiver(info.cap, info.buffer);
		}
		info = (SessionInfo) txlines.get(line);
		if (info != null) {
			// 启用编码或显示
			startDisplay(info.cap, info.buffer);
		}
	}

	/**
	 * 给对方采集开关画面赋值
	 * @param on
	 */
	public void setCapturing(boolean on) {
		ResourceStore.toLog(this + " setCapturing on=" + on + " mode=" + mode
				+ " channel=" + channel);
		if (channel == null) {
			return;
		}
		// Stopping always applies; starting is gated by mode.
		if (!on) {
			channel.stopCapture();
		} else if (mode == 0 || mode == 1) {
			channel.startCapture();
		}
	}

	/**
	 * 判断当前是否有采集画面
	 * @return 布尔，有画面则返回 true
	 */
	public boolean isCapturing() {
		return channel != null ? channel.isCapturing() : false;
	}

	/**
	 * 当前采集画面的状态
	 * @return
	 */
	public String getCaptureStatistics() {
		return channel == null ? "" : channel.getStatistics();
	}

	/**
	 * 获取我收到的视频画面的状态
	 */
	public String getReceivedStatistics() {
		return painter.getStatistics();
	}

	private void startDisplay(VideoCapability cap, FrameBuffer input) {
		try {
			painter.start(cap, input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopDisplay() {
		painter.stop();
	}

	public void setOutputFormat(int width, int height, String pixfmt) {
		painter.setOutputFormat(width, height, pixfmt);
	}

	public void setLocalPicture(boolean on) {
	}

	public void setLocalView(DisplayPane pane) {
		localView = pane;
		if (channel != null) {
			channel.setLocalView(pane);
		}
	}

	/**
	 * Decodes frames from one FrameBuffer on its own thread and draws them on the display pane;
	 * start and stop share the same fields, so a new start first ends the old thread.
	 */
	class ImagePainter implements Runnable {
		private FrameBuffer input;
		private int outwidth;
		private int outheight;
		private String pixfmt;
		private volatile boolean running;
		private long stime = 0;
		private int dbytes = 0;
		private int dframes = 0;
		private Thread thread;

		public void start(VideoCapability cap, FrameBuffer input)
				throws IOException {
			ResourceStore.toLog("ImagePainter start " + cap
					+ " input=" + input);
			// The old thread is stopped and joined first, so its run loop has cleared input before
			// input is replaced.
			if (thread != null) {
				stop();
			}
			this.input = input;
			Codec decoder = Codec.getCodec(cap, false);
			decoder.setParam("resize_method", "fast_bilinear");
			// A failed decoder open throws before the thread starts; startDisplay only prints the
			// exception.
			if (!decoder.open_codec()) { // Start decoder
				throw new IOException("Can not open " + cap.getCodec()
						+ " decoder");
			}
			input.setJitterBuffer(200); // Limit 200ms
			input.setDecoder(decoder);
			// An output format set earlier through setOutputFormat is reapplied to the new buffer.
			if (pixfmt != null) {
				input.setImageFormat(outwidth, outheight, pixfmt, true);
			}
			stime = System.currentTimeMillis();
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			ResourceStore.toLog("ImagePainter stop");
			running = false;
			try {
				// If no thread was started, join throws and the exception is swallowed, so stop is
				// harmless when idle.
				thread.join();
			} catch (Exception e) {
			}
			thread = null;
		}

		public void setOutputFormat(int width, int height, String pf) {
			ResourceStore.toLog("ImagePainter setOutputFormat " + outwidth
					+ "x" + outheight);
			this.outwidth = width;
			this.outheight = height;
			this.pixfmt = pf;
			if (input != null) {
				input.setImageFormat(outwidth, outheight, pixfmt, true);
			}
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			ResourceStore.toLog("ImagePainter started. window=" + window);
			while (running) {
				try {
					Frame frame = input.get(); // Get frame
					if (frame != null && window != null) {
						byte[] pixels = frame.getData();
						window.drawImage(pixels, frame.width, frame.height,
								frame.bytesPerRow, false);
						// The format is reapplied after each drawn frame with the last flag false,
						// unlike the true used at setup.
						input.setImageFormat(outwidth, outheight, pixfmt, false);
					} else {
						Thread.sleep(20); // 没有数据休息20毫秒后再详细通过buffer片。
					}
				} catch (Exception e) {
					// Errors in one frame are logged and the loop continues until running is
					// cleared.
					ResourceStore.toLog("ImagePainter: " + e);
				}
			}
			// Detaches the decoder and drops the buffer once the loop exits; stop waits for this
			// through join.
			input.setDecoder(null);
			input = null;
			ResourceStore.toLog("ImagePainter stopped");
		}

		public String getStatistics() {
			if (!running) {	// 没有图片
				return "";
			}
			// Figures cover the interval since the previous call, which resets the baselines.
			// Bytes times 8 over milliseconds gives kilobits per second: 125000 bytes and 25
			// frames over t = 1000 give 1000K/25F.
			long now = System.currentTimeMillis() + 1;
			long t = now - stime;
			stime = now;

			int dbnow = input.getDecodedBytes();
			int b = dbnow - dbytes;
			dbytes = dbnow;

			int dfnow = input.getDecodedFrames();
			int f = dfnow - dframes;
			dframes = dfnow;
			return "Rx: " + input.getImageFormat() + " " + b * 8 / t + "K/" + f
					* 1000 / t + "F";
		}

		public int getImageWidth() {
			// Reports 0 while no painter runs.
			if (!running) {
				return 0;
			}
			return input.getImageWidth();
		}

		public int getImageHeight() {
			if (!running) {
				return 0;
			}
			return input.getImageHeight();
		}
	}

	public int getInputImageWidth() {
		return painter.getImageWidth();
	}

	public int getInputImageHeight() {
		return painter.getImageHeight();
	}

	/**
	 * Capability and buffer saved per line so a session can be restarted later.
	 */
	class SessionInfo {
		VideoCapability cap;
		FrameBuffer buffer;

		public SessionInfo(VideoCapability cap, FrameBuffer buffer) {
			this.cap = cap;
			this.buffer = buffer;
		}
	}

	class CamFinder extends TimerTask {
		public void run() {
			// Acts only while no camera is known; the first camera that opens becomes current, the
			// timer is cancelled and the first stored receiver session is started on it.
			if (channels.isEmpty()) {
				findVideoDevices();
				for (Enumeration en = channels.elements(); en.hasMoreElements();) {
					CaptureChannel ch = (CaptureChannel) en.nextElement();
					try {
						ch.open();
						channel = ch;
						cancel();
						if (!rxlines.isEmpty()) {
							SessionInfo info = (SessionInfo) rxlines.elements().nextElement();
							channel.startReceiver(info.cap, info.buffer);
						}
						break;
					} catch (Exception e) {
						ResourceStore.error("CamFinder", e);
						try {
							ch.close();
						} catch (Exception ex) {
							ResourceStore.error("CamFinder", ex);
						}
						// A failed open also cancels the task, so polling stops after that
						// attempt.
						cancel();
					}
				}
			}
		}
	}

	public void setDeviceListener(DeviceListener listener) {
		this.deviceListener = listener;
	}
}
