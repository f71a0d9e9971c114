/*
 * Stand-in for the data lines of a sound card (see FileMixerProvider). Both lines keep real-time
 * pace from start on: read returns once the asked bytes would have been recorded, write returns
 * once the data written is no more than a line buffer ahead of what would have been played.
 * Capture: each open starts the WAV file named by the system property standin.sound.capture again
 * (converted to the line's format), then silence. Playback: the first open in the JVM creates the
 * WAV file named by standin.sound.playback, later opens append to it; its header is kept up to date
 * after every write. Each line has a VOLUME control (0 to 1) that scales what it writes or reads.
 */
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

abstract class FileLine implements DataLine {
	static final AudioFormat FORMAT = new AudioFormat(48000, 16, 1, true, false);
	static final int BYTE_RATE = 96000;

	private final DataLine.Info info;
	private final FloatControl volume = new FloatControl(FloatControl.Type.VOLUME, 0, 1, 0.01f, -1, 1, "") {
	};
	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean open, running;
	private int bufferSize;
	/** bytes read or written since the line was made; the pace counts from startNanos at startBytes */
	protected volatile long bytes;
	private long startNanos, startBytes;

	FileLine(Class<?> lineClass) {
		info = new DataLine.Info(lineClass, FORMAT);
	}

	abstract void openFile() throws IOException, LineUnavailableException;

	abstract void closeFile();

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (!info.isFormatSupported(format))
			throw new IllegalArgumentException("format not supported: " + format);
		synchronized (this) {
			if (open)
				return;
			try {
				openFile();
			} catch (IOException e) {
				throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
			}
			this.bufferSize = bufferSize > 0 ? bufferSize : BYTE_RATE / 2;
			open = true;
		}
		event(LineEvent.Type.OPEN);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, 0);
	}

	public void open() throws LineUnavailableException {
		open(FORMAT, 0);
	}

	public void close() {
		synchronized (this) {
			if (!open)
				return;
			running = false;
			open = false;
			closeFile();
		}
		event(LineEvent.Type.CLOSE);
	}

	public synchronized void start() {
		if (!open || running)
			return;
		startNanos = System.nanoTime();
		startBytes = bytes;
		running = true;
		event(LineEvent.Type.START);
	}

	public void stop() {
		if (!running)
			return;
		running = false;
		event(LineEvent.Type.STOP);
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running;
	}

	public void flush() {
	}

	public void drain() {
	}

	/** bytes due by now at real-time pace since start */
	long due() {
		return startBytes + (System.nanoTime() - startNanos) * BYTE_RATE / 1000000000L;
	}

	/** waits until the pace reaches position, or the line stops; false if it stopped */
	boolean waitFor(long position) {
		while (running) {
			long ms = (position - due()) * 1000 / BYTE_RATE;
			if (ms <= 0)
				return true;
			try {
				Thread.sleep(Math.min(ms, 5));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	private void event(LineEvent.Type type) {
		LineEvent e = new LineEvent(this, type, getLongFramePosition());
		for (LineListener l : listeners)
			l.update(e);
	}

	public AudioFormat getFormat() {
		return FORMAT;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public long getLongFramePosition() {
		return bytes / FORMAT.getFrameSize();
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getMicrosecondPosition() {
		return getLongFramePosition() * 1000000L / (long) FORMAT.getFrameRate();
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public DataLine.Info getLineInfo() {
		return info;
	}

	public Control[] getControls() {
		return new Control[] { volume };
	}

	/** scales 16-bit samples by the VOLUME control (0 to 1) */
	void scale(byte[] data, int off, int len) {
		float v = volume.getValue();
		for (int i = off; v < 1 && i < off + len; i += 2) {
			int s = (int) (((data[i + 1] << 8) | (data[i] & 0xff)) * v);
			data[i] = (byte) s;
			data[i + 1] = (byte) (s >> 8);
		}
	}

	public boolean isControlSupported(Control.Type type) {
		for (Control c : getControls())
			if (c.getType().equals(type))
				return true;
		return false;
	}

	public Control getControl(Control.Type type) {
		for (Control c : getControls())
			if (c.getType().equals(type))
				return c;
		throw new IllegalArgumentException("not supported: " + type);
	}

	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}

	static class Capture extends FileLine implements TargetDataLine {
		private InputStream source;

		Capture() {
			super(TargetDataLine.class);
		}

		void openFile() throws IOException, LineUnavailableException {
			String name = System.getProperty("standin.sound.capture");
			if (name == null)
				return;
			try {
				AudioInputStream in = AudioSystem.getAudioInputStream(new File(name));
				source = in.getFormat().matches(FORMAT) ? in : AudioSystem.getAudioInputStream(FORMAT, in);
			} catch (javax.sound.sampled.UnsupportedAudioFileException | IllegalArgumentException e) {
				throw new LineUnavailableException(name + ": " + e.getMessage());
			}
		}

		void closeFile() {
			try {
				if (source != null)
					source.close();
			} catch (IOException ignore) {
			}
			source = null;
		}

		public int read(byte[] b, int off, int len) {
			len -= len % FORMAT.getFrameSize();
			if (!waitFor(bytes + len))
				return 0;
			int n = 0;
			try {
				InputStream in = source;
				for (int r; in != null && n < len && (r = in.read(b, off + n, len - n)) > 0;)
					n += r;
			} catch (IOException e) {
				// the rest is silence
			}
			java.util.Arrays.fill(b, off + n, off + len, (byte) 0);
			scale(b, off, n);
			bytes += len;
			return len;
		}

		public int available() {
			return isRunning() ? (int) Math.min(Math.max(due() - bytes, 0), getBufferSize()) : 0;
		}
	}

	static class Playback extends FileLine implements SourceDataLine {
		private RandomAccessFile file;
		private String created;

		Playback() {
			super(SourceDataLine.class);
		}

		void openFile() throws IOException {
			String name = System.getProperty("standin.sound.playback");
			if (name == null)
				return;
			file = new RandomAccessFile(name, "rw");
			if (!name.equals(created)) {
				created = name;
				file.setLength(0);
				file.write(new byte[] { 'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0,
						0, 1, 0, 1, 0, (byte) 0x80, (byte) 0xbb, 0, 0, 0, 0x77, 1, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a',
						0, 0, 0, 0 });
			}
			file.seek(file.length());
		}

		void closeFile() {
			try {
				if (file != null)
					file.close();
			} catch (IOException ignore) {
			}
			file = null;
		}

		public int write(byte[] b, int off, int len) {
			len -= len % FORMAT.getFrameSize();
			if (!isOpen())
				return 0;
			byte[] data = java.util.Arrays.copyOfRange(b, off, off + len);
			scale(data, 0, len);
			synchronized (this) {
				try {
					if (file != null) {
						file.write(data);
						long size = file.length() - 44;
						file.seek(4);
						file.write(le(size + 36));
						file.seek(40);
						file.write(le(size));
						file.seek(file.length());
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			bytes += len;
			waitFor(bytes - getBufferSize());
			return len;
		}

		private static byte[] le(long v) {
			return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
		}

		public void drain() {
			waitFor(bytes);
		}

		public int available() {
			return (int) Math.max(getBufferSize() - Math.max(bytes - due(), 0), 0);
		}
	}
}
