/*
 * Stand-in for a sound card, found by javax.sound.sampled.AudioSystem through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider. One mixer, "Stand-in Sound Card", with
 * one playback line and one capture line in 48 kHz 16-bit mono little-endian PCM (the format
 * smile.cti.phone.audio.impl.AudioDevice opens). The capture line plays the WAV file named by the
 * system property standin.sound.capture (silence without it, and after its end); the playback
 * line writes what it is given to the WAV file named by standin.sound.playback. See FileLine.
 */
package standin.sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {
	static final Mixer MIXER = new FileMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !MIXER.getMixerInfo().equals(info))
			throw new IllegalArgumentException("not supported: " + info);
		return MIXER;
	}

	static class FileMixer implements Mixer {
		private final Mixer.Info info = new Mixer.Info("Stand-in Sound Card", "standin",
				"Plays into and captures from WAV files", "1.0") {
		};
		private final FileLine playback = new FileLine.Playback();
		private final FileLine capture = new FileLine.Capture();
		private boolean open;

		public Mixer.Info getMixerInfo() {
			return info;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { playback.getLineInfo() };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { capture.getLineInfo() };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return info.matches(playback.getLineInfo()) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return info.matches(capture.getLineInfo()) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.matches(playback.getLineInfo()) || info.matches(capture.getLineInfo());
		}

		public Line getLine(Line.Info info) {
			if (info.matches(playback.getLineInfo()))
				return playback;
			if (info.matches(capture.getLineInfo()))
				return capture;
			throw new IllegalArgumentException("not supported: " + info);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? 1 : 0;
		}

		public Line[] getSourceLines() {
			return playback.isOpen() ? new Line[] { playback } : new Line[0];
		}

		public Line[] getTargetLines() {
			return capture.isOpen() ? new Line[] { capture } : new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("synchronization not supported");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("synchronization not supported");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("not supported: " + control);
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}
}
