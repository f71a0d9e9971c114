/*
 * Acts as the phone's device layer. It picks a platform audio system, wraps it and a video device,
 * creates the named line channels, and decides which line's audio streams are wired to the sound
 * hardware. `activeLine` is the one line connected to the audio device. `applications` holds at
 * most one helper thread per line (Ring, Greeting, Hold or AnsweringMachine), and `playingLine`
 * lets only one `play` call run at a time. Lines exist only after `startBoard` has set the channel
 * count and `getResources` has built them; until then `getLine` returns null for every name.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CTIPort;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.Recorder;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;
import com.smile.telephony.audio.MixedInputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;
import smile.util.ResourceStore;

/**
 * Receives call events from `PhoneLine` objects (`callArrived`, `callRinging`, `callDropped`) and
 * user commands by line name, and turns both into state changes on lines and stream changes on the
 * audio device.
 */
public class PhoneDevice implements ResourceProvider, LineEventListener {

	/**
	 * `getAudioCodecs` returns this shared array for every mode, so a caller that changes an
	 * element changes it for all callers.
	 */
	static final AudioCodec[] audio_codecs = {AudioCodec.PCM16LINEAR,AudioCodec.T38UDP};

	/**
	 * The only WAV format offered. `Greeting` converts to it, and `AnsweringMachine` and
	 * `VoiceRecorder` write it into their file headers.
	 */
	static final WavAudioFormat[] wav_formats = {WavAudioFormat.PCM_LINEAR16};

	public static final String CHANNEL_NAME = "line";

	/**
	 * Ring modes are tested as bit flags in `Ring.callRinging`. `RING_SND` is checked before
	 * `RING_SPK`, so a mode of 3 rings with sound. `RING_NO` matches neither flag, so ringing
	 * becomes a silent wait.
	 */
	public static final int RING_NO = 0;
	public static final int RING_SND = 1;
	public static final int RING_SPK = 2;

	/**
	 * Holds `PhoneLine` objects appended by `getResources`. `getLine` searches it by name, first
	 * match wins.
	 */
	private Vector lines = new Vector();
	private AudioDevice audioDevice;
	private VideoDevice videoDevice;
	private File faxfile;

	/**
	 * The line whose input and output streams are attached to `audioDevice`. Most stream-routing
	 * decisions compare a line against this field.
	 */
	private PhoneLine activeLine;

	/**
	 * Sound files are resolved as `soundsDir + "/" + name`. The default can be replaced with
	 * `setSystemSoundsDir`.
	 */
	private String soundsDir = System.getProperty("user.dir") + "/sounds";
	private String ringback = "ringback.wav";
	private String ringtone = "ringin.wav";
	private String beeptone = "beep.wav";
	private String dialtone = "ptt.wav";

	private String greeting;
	private String holdgreeting;
	private String holdmusic;
	private String ansmprompt;
	private int ansmtime = 60;
	private int ringMode = RING_SND;
	private int pbufsize = 150;
	/**
	 * Maps each `PhoneLine` to its running helper. `put` replaces any earlier entry, so a line has
	 * at most one helper at a time.
	 */
	private HashMap applications = new HashMap();

	/**
	 * Number of lines `getResources` creates. It stays 1 unless `startBoard` sets it to the length
	 * of its data array.
	 */
	private int channels = 1;

	/**
	 * Chooses the audio implementation from `java.vendor` and `os.name`. The Android class is
	 * loaded by name with `Class.forName`, so it is only needed at run time on that platform. The
	 * video capability level is then lowered for weaker targets.
	 */
	public PhoneDevice() throws Exception {
		String osname = System.getProperty("os.name").toLowerCase();
		String osversion = System.getProperty("os.version").toLowerCase();
		String jvendor = System.getProperty( "java.vendor" );
		AudioSystem audio;

		// On Android and iOS the ring mode is `RING_NO`, so an incoming ring on the active line
		// only waits out the timeout and plays no ringtone.
		if (jvendor.contains( "Android")) {
			audio = (AudioSystem) Class.forName("smile.android.api.audio.AudioDevice").newInstance();
			ringMode = RING_NO;

		} else if (osname.contains("ios")) {
			audio = new net.calrora.client.ios.AudioDevice();
			ringMode = RING_NO;
		} else 
			audio = new smile.cti.phone.audio.impl.AudioDevice();
		
		ResourceStore.toLog("audio initiated : " + audio);
		audioDevice = new AudioDevice(audio);
		videoDevice = new VideoDevice();

		// Init capabilities
		Vector vcaps = new Vector();
		// `vc` is passed to `VideoCapability.getDefaultCapabilities`. It drops from 4 to 3 on
		// Android with two or fewer processors, and on iOS when `os.version` starts with "9".
		int vc = 4;
		if (jvendor.contains( "Android")) {
			if (Runtime.getRuntime().availableProcessors() <= 2) {
				vc = 3;
			}
		} else if (osname.contains("ios")) {
			// On iOS the source line becomes "Receiver". The ringtone is replaced by `silence.wav`
			// for every version except those starting with "9".
			audioDevice.setSourceLine("Receiver");

			if (osversion.startsWith("9"))
				vc = 3;
			else
				setRingtone ( "silence.wav" );
		}

		vcaps.add( VideoCapability.getDefaultCapabilities( vc ));
		videoDevice.setVideoCapabilities(vcaps);
	}

	/**
	 * The same listener receives both audio and video device events.
	 */
	public void setDeviceListener( DeviceListener listener ) {
		audioDevice.setDeviceListener( listener );
		videoDevice.setDeviceListener( listener );
	}

	public void setSystemSoundsDir(String dir) {
		this.soundsDir = dir;
	}
	
	public void closeAudioLines()
		{ audioDevice.closeLines();		}

	public void resetAudioLines()
		throws Exception
		{ audioDevice.resetLines();		}

	
	public int getLinesCount() {
		return lines.size();
	}

	public String getDeviceName() {
		return "SmilePhone";
	}

	public Vector getLineChannels() { return lines; }

	public Enumeration getAudioSourceLines() { return audioDevice.getSourceLines(); }

	public Enumeration getAudioTargetLines() { return audioDevice.getTargetLines(); }

	public String getAudioSourceLine() { return audioDevice.getSourceLineName(); }

	public String getAudioTargetLine() { return audioDevice.getTargetLineName(); }

	public void setAudioSourceLine(String name) throws Exception { audioDevice.setSourceLine(name); }

	public void setAudioTargetLine(String name) throws Exception { audioDevice.setTargetLine(name); }

	public void setPagingLine(String name) throws Exception { audioDevice.setPagingLine(name); }

	public String getPagingLine() { return audioDevice.getPagingLineName(); }

	private InputStream current = null;
	/**
	 * Saves the device's current input stream in `current` and installs the given one;
	 * `stopSpeakerphone` puts the saved stream back. The two calls must alternate: a second start
	 * overwrites the saved stream with the first speakerphone stream.
	 */
	public void startSpeakerphone(InputStream stream) {
		current = audioDevice.getInputStream();
		audioDevice.setInputStream(stream);
	}
	public void stopSpeakerphone() {
		audioDevice.setInputStream(current);
		current = null;
	}
	
	public void setAudioSessionState(boolean b) {
		audioDevice.setState(b);
	}
	public void setAEC( int mode ) {
		if (audioDevice != null) audioDevice.setAEC( mode );
	}
	public void setAGCPlayback( boolean mode ) {
		if (audioDevice != null) audioDevice.setAGCPlayback( mode );
	}
	public void setAGCRecord( boolean mode ) {
		if (audioDevice != null) audioDevice.setAGCRecord( mode );
	}
	public void setVAD( boolean mode ) {
		audioDevice.setVAD( mode );
	}
	public void setRingMode(int mode)
		{ ringMode = mode; }
	public void setRingtone(String r)
		{ ringtone = r; }
	public void setPlayGreeting(String r)
		{ greeting = r; }
	public void setHoldGreeting(String r)
		{ holdgreeting = r; }
	public void setHoldMusic(String r)
		{ holdmusic = r; }
	public void setAnsmPrompt(String r)
		{ ansmprompt = r; }
		
	public AudioCodec[] getAudioCodecs(int mode) {
		return audio_codecs;
	}
	
	public WavAudioFormat[] getAvailableCodecs(int direction) {
		return wav_formats;
	}

	/**
	 * A new call becomes the active line only when no line is active and no helper runs on any
	 * line. Otherwise the existing routing is left alone.
	 */
	public synchronized void callArrived(PhoneLine line) {
		if (activeLine == null && applications.isEmpty())
			activeLine = line;
	}

	/**
	 * Registers a `Ring` for the line and blocks until `Ring.callRinging` returns, returning its
	 * result. The `play` flag is true only when this ring is the sole entry in `applications`, so
	 * a call-waiting tone for a non-active line sounds only then.
	 */
	public int callRinging(PhoneLine line, int timeout) {
		Ring rng = new Ring(line);
		applications.put(line, rng);
		return rng.callRinging(timeout,applications.size() == 1);
	}

	/**
	 * Only a `Ring` is stopped (with result 8) and removed. Any other helper on the line is left
	 * running.
	 */
	public void cancelRinging(PhoneLine line) {
		Object obj = applications.get(line);
		if (obj instanceof Ring) {
			((Ring) obj).stopRinging(8);
			applications.remove(line);
		}
	}

	/**
	 * When the active line drops, device playback stops and no line stays active. When another
	 * line drops, the active line's input stream is reattached to the device. In both cases the
	 * dropped line's helper is removed and terminated.
	 */
	public synchronized void callDropped(PhoneLine line) {
		if (activeLine == line) {
			audioDevice.stopOperation();
			activeLine = null;
		} else if (activeLine != null && activeLine.getInputStream() != null) {
			audioDevice.setInputStream(activeLine.getInputStream());
		}
		PhoneApplication application = (PhoneApplication)applications.remove(line);
		if (application != null)
			application.terminate();
	}

	/**
	 * The chime is played on the paging line only for the active line.
	 */
	public void autoAnswered(PhoneLine line) {
		if (line == activeLine)
			playPagingLine(soundsDir+"/dindon.wav");
	}
	
	/**
	 * Only the array length is used: for example, 4 bytes of data gives four lines on the next
	 * `getResources`. The board name is ignored.
	 */
	public void startBoard(String board, byte[] data) {
		channels = data.length;
	}
	
	private int getChannelsCount() {
		return channels;
	}

	public Map getProperties() {
		return new HashMap();
	}

	/**
	 * Linear search by name that returns the first match or null. Many callers below dereference
	 * the result without a null check, so their `lineName` must name an existing line.
	 */
	private PhoneLine getLine(String lineName) {
		Enumeration en = lines.elements();
		while (en.hasMoreElements()) {
			PhoneLine line = (PhoneLine) en.nextElement();
			if (line.getName().equals(lineName))
				return line;
		}
		return null;
	}

	/**
	 * Sets state 1 on the named line. An unknown name is ignored.
	 */
	public void clearLine(String lineName) {

		PhoneLine line = getLine(lineName);
		if (line != null)
			line.setState(1);
	}

	/**
	 * A null name detaches both device streams, sets state 7 on the old active line and clears
	 * `activeLine`. A non-null name must exist, because `line.getState()` is called on the lookup
	 * result unchecked.
	 */
	public synchronized void setActiveLine(String lineName) {
		if (lineName == null) {
			ResourceStore.toLog("Device setActiveLine " + lineName + " activeLine=" + activeLine);
			if (activeLine != null) {
				audioDevice.setInputStream(null);
				audioDevice.setOutputStream(null);
				activeLine.setState(7);
			}
			activeLine = null;
		} else {
			PhoneLine oldActiveLine = activeLine;

			PhoneLine line = getLine(lineName);
			ResourceStore.toLog("Device setActiveLine " + line + " activeLine="+activeLine+ " state="+line.getState()+" applications="+applications);
			// Switching away from a ringing line only silences its `Ring` through `stopPlayRing`.
			// That ring keeps running until its timeout or `stopRinging`.
			if (oldActiveLine != null && oldActiveLine != line) {
				PhoneApplication application = (PhoneApplication) applications.get(oldActiveLine);
				if (application instanceof Ring)
					((Ring)application).stopPlayRing();
			}
			activeLine = line;

			// Acts on the new line's state. State 1 moves it to 11. State 4 ends its helper and
			// wires its streams to the device, switching video only when a different line was
			// active before. State 8 answers the call. Any other state only changes `activeLine`.
			switch(line.getState()) {
			case 1:
				line.setState(11);
				break;
			case 4:
				PhoneApplication application = (PhoneApplication)applications.remove(line);
				if (application != null)
					application.terminate();

				audioDevice.setInputStream(line.getInputStream());
				audioDevice.setOutputStream(line.getOutputStream());
				if (oldActiveLine != null && oldActiveLine != line)
					videoDevice.setActiveLine(line);
				break;
			case 8:
				answerCall();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The line becomes active only if none is, so a second outgoing call leaves the current audio
	 * routing unchanged.
	 */
	public void makeCall(String number, String lineName, String displayName) {
		PhoneLine line = getLine( lineName );
		if (activeLine == null)
			activeLine = line;
		line.setCall(number, displayName);
	}

	/**
	 * When the active line's helper is a `Ring`, it is stopped with result 256, and a `Greeting`
	 * is registered if a non-empty greeting path is set. Without a ring, the active line is set to
	 * state 4.
	 */
	public void answerCall() {
		Object app = applications.remove(activeLine);
		if (app instanceof Ring) {
			((Ring)app).stopRinging(256);
			if (greeting != null && greeting.length()>0)
				applications.put(activeLine, new Greeting(activeLine));
		} else if (activeLine != null)
			activeLine.setState(4);
	}

	/**
	 * The machine is put in `applications` before the ring is stopped, so the line never lacks a
	 * helper in between. `maxtime` is in milliseconds, because `AnsweringMachine.run` adds it to
	 * `System.currentTimeMillis()`: 60000 records for at most a minute.
	 */
	public void answerMachine(String lineName, boolean screening, int maxtime) {
		PhoneLine line = getLine(lineName);
		Ring ring = removeRing(line);
		AnsweringMachine mach = new AnsweringMachine(line, screening, maxtime);
		applications.put(line, mach);
		if (ring != null)
			ring.stopRinging(256);
	}

	/** Removes the line's application and returns it if it rings; any other is ended. */
	private Ring removeRing(PhoneLine line) {
		Object old = applications.remove(line);
		if (old instanceof Ring)
			return (Ring)old;
		if (old != null)
			((PhoneApplication)old).terminate();
		return null;
	}

	/**
	 * Same order as `answerMachine`: the `Hold` helper replaces the ring, then the ring is stopped
	 * with result 256.
	 */
	public void answerOnHold(String lineName) {
		PhoneLine line = getLine(lineName);
		Ring ring = removeRing(line);
		applications.put(line, new Hold(line));
		if (ring != null)
			ring.stopRinging(256);
	}

	/**
	 * Sends the fixed digit string "|!" on the line. The `number` argument is ignored.
	 */
	public void dropCall(String lineName, String number) {
		PhoneLine line = getLine(lineName);
		if (line != null)
			line.transmitDigits("|!");
	}

	public void dropCall() {
		if (activeLine != null)
			activeLine.setState(7);
	}

	public void dropCall(String lineName) {
		PhoneLine line = getLine(lineName);
		line.setState(7);
	}

	public void rejectCall(String lineName) {
		PhoneLine line = getLine(lineName);
		if (line != null)
			line.setState(-1);
	}

	/**
	 * The line forwards first, then any `Ring` on it is stopped with result 8. The line must
	 * exist.
	 */
	public void forwardCall(String lineName, String number) {
		PhoneLine line = getLine(lineName);
		line.forwardCall(number);
		Object app = applications.remove(line);
		if (app instanceof Ring)
			((Ring)app).stopRinging(8);
	}


	public void transferCall(String lineName, String number) {
		PhoneLine line = getLine(lineName);
		transferCall( line, number );
	}

	/**
	 * Uses the active line, which must be non-null.
	 */
	public void transferCall(String number) {
		transferCall( activeLine, number );
	}
	
	private void transferCall( PhoneLine line, String number ) {
		line.transferCall( number );
	}

	public void holdCall(String lineName) {
		PhoneLine line = getLine(lineName);
		line.holdCall();
	}

	public void swapCall(String lineName) {
		PhoneLine line = getLine(lineName);
		line.swapCall();
	}

	public void makeConference() {
		if (activeLine != null)
			activeLine.makeConference();
	}

	/**
	 * Both names must exist: `line1` is dereferenced unchecked, and `line2` is passed as is.
	 */
	public boolean join(String portName1, String portName2) {
		PhoneLine line1 = getLine(portName1);
		PhoneLine line2 = getLine(portName2);
		return line1.join(line2);
	}

	/**
	 * Returns false when the line doesn't exist, without calling `reinvite`.
	 */
	public boolean reinvite(String lineName) {
		PhoneLine line = getLine(lineName);
		return line != null && line.reinvite();
	}

	/**
	 * Sends the key on the active line. The local key tone plays only when the device is idle, so
	 * a keypress never cuts into running playback.
	 */
	public void sendChar( char key )
		{
		if( activeLine != null )
		{
		activeLine.transmitDigit(key);
		if (!audioDevice.isPlaying()) {
			playTone( String.valueOf( key ));
			}
		}
		}
		
	/**
	 * Sends each character in order as a separate digit. An empty string sends nothing.
	 */
	public void transmitDigits(String digits, String lineName)
		{
		PhoneLine line = getLine(lineName);
		for(int i=0;i<digits.length();i++)
			line.transmitDigit(digits.charAt(i));
		}

	public void startFax(String lineName) {
	}

	public void stopFax(String lineName) {
		PhoneLine line = getLine(lineName);
	}

	public void setFaxFile(File file) {
		this.faxfile = file;
	}

	public File getFaxFile() {
		return faxfile;
	}

	public int getFileDuration(File file) {
		return 0;
	}
	
	public boolean playFile(File file, int fromSecond, int maxtime, String lineName) throws Exception {
		return audioDevice.playFile( file, fromSecond, maxtime, lineName );
	}

	public void playFile(File file) throws Exception {
		audioDevice.playFile( file, 0 ,0,"");
	}

	public void stopPlay(String lineName) {
		audioDevice.stopPlay();
	}

	public void stopPlay() {
		audioDevice.stopPlay();
	}

	/**
	 * Passes -1 as the maximum time.
	 */
	public int play( String filename ){
		return audioDevice.playSourceLine( filename, -1 );
	}

	public int play( String filename, int maxtime ) {
		return audioDevice.playSourceLine( filename, maxtime );
	}
	
	public int playPagingLine( String filename ){
		return audioDevice.playPagingLine( filename, -1 );
	}

	public int playPagingLine( String filename, int maxtime ) {
		return audioDevice.playPagingLine( filename, maxtime );
	}

	/**
	 * Set for the duration of `play(InputStream, PhoneLine, int)`. `stopOperation` consults it so
	 * one line cannot stop another line's playback.
	 */
	private PhoneLine playingLine = null;

	/**
	 * Returns -1 at once while another play is running. If the device already carries an input
	 * stream and this line isn't active, both streams go into a `MixedInputStream`, so the active
	 * call stays audible under the playback. `playingLine` is reset after any exception, which
	 * leaves the result at -1.
	 */
	public int play(InputStream stream, PhoneLine line, int timeout) {
		ResourceStore.toLog("PhoneDevice play line="+line+" active="+activeLine+" playingLine="+playingLine);
		if (playingLine != null)
			return -1;
		int result = -1;
		playingLine = line;
		try {
			InputStream input = audioDevice.getInputStream();
			if (input != null && line != activeLine) {
				MixedInputStream mstream = new MixedInputStream();
				mstream.addInputStream(stream);
				mstream.addInputStream(input);
				result = audioDevice.play(mstream, timeout);
			} else 
				result = audioDevice.play(stream, timeout);

		} catch (Exception e) {
			e.printStackTrace();
		}
		playingLine = null;
		ResourceStore.toLog("PhoneDevice play line="+line+" result="+result+" active="+activeLine);
		return result;
	}
	
	/**
	 * Stops device playback only when this line owns it or nothing is playing.
	 */
	public void stopOperation(PhoneLine line) {
		ResourceStore.toLog("PhoneDevice stopOperation line="+line+" active="+activeLine+" playingLine="+playingLine);
		if (line == playingLine || playingLine == null)
			audioDevice.stopOperation();
	}
	
	/**
	 * A helper registered on the line takes the stream first. Without one, the stream reaches the
	 * device only for the active line; otherwise it is not attached anywhere.
	 */
	public void startPlayback(InputStream stream, PhoneLine line) {
		PhoneApplication application = (PhoneApplication)applications.get(line);
		ResourceStore.toLog("startPlayback line="+line+" activeLine="+activeLine+" stream="+stream+" application="+application);
		if (application != null)
			application.setInputStream(stream);
		else if (line == activeLine && audioDevice != null)
			audioDevice.setInputStream(stream);
	}
	/**
	 * Same routing as `startPlayback`, for the recording direction.
	 */
	public void startRecord(OutputStream stream, PhoneLine line) {
		PhoneApplication application = (PhoneApplication)applications.get(line);
		ResourceStore.toLog("startRecord line="+line+" activeLine="+activeLine+" stream="+stream+" application="+application);
		if (application != null)
			application.setOutputStream(stream);
		else if (line == activeLine && audioDevice != null)
			audioDevice.setOutputStream(stream);
	}
	
	/**
	 * Only the active line can detach the device input; for other lines the call does nothing.
	 */
	public void stopPlayback(PhoneLine line) {
		ResourceStore.toLog("stopPlayback line="+line+" activeLine="+activeLine);
		if (line == activeLine && audioDevice != null)
			audioDevice.setInputStream(null);
	}
	
	public void stopRecord(PhoneLine line) {
		ResourceStore.toLog("stopRecord line="+line+" activeLine="+activeLine);
		if (line == activeLine && audioDevice != null)
			audioDevice.setOutputStream(null);
	}
	
	/**
	 * Turns screening on only for an `AnsweringMachine` on the active line.
	 */
	public void startScreening() {
		if (activeLine != null) {
			Object application = applications.get(activeLine);
			if (application instanceof AnsweringMachine)
				((AnsweringMachine)application).setScreening(true);
		}
	}
	
	/**
	 * Turns screening off on every answering machine. `AnsweringMachine.run` calls this before
	 * re-enabling its own screening, so only one machine writes to the local line at a time.
	 */
	public void stopScreening() {
		Iterator it = applications.values().iterator();
		while (it.hasNext()) {
			Object application = it.next();
			if (application instanceof AnsweringMachine)
				((AnsweringMachine)application).setScreening(false);
		}
	}
	
	/**
	 * `VoiceRecorder` attaches itself to the line in its constructor, so no reference is kept
	 * here. The line must exist.
	 */
	public void startRecording( String lineName, String filename)
		throws IOException
	{
		PhoneLine line = getLine(lineName);
		new VoiceRecorder( line, filename );
	}

//====================================================================
	
	class VoiceRecorder
		implements Recorder
		{
		PhoneLine line;
		String filename;
		ByteArrayOutputStream bos;
		
		/**
		 * Buffers the whole recording in memory, starting with a capacity of 128000 bytes. The
		 * `PipeRecorder` is given this object as the `Recorder` and `bos` as the sink, then
		 * installed on the line.
		 */
		VoiceRecorder( PhoneLine line, String filename )
			throws IOException
			{
			this.line=line;
			this.filename=filename;

			bos = new ByteArrayOutputStream( 128000 );
			PipeRecorder recorder = new PipeRecorder();
			recorder.setRecorder( this, bos, "" );
			line.setRecorder( recorder );
			}
			
		/**
		 * Writes a PCM_LINEAR16 WAV header sized to the buffered byte count, then the audio. A
		 * write failure is only logged, and the recorder is detached from the line in every case.
		 */
		public void stopRecording(String id) {
			byte[] data = bos.toByteArray();
			wavFormatHeader hdr = new wavFormatHeader( WavAudioFormat.PCM_LINEAR16 );
			hdr.setDataLength(data.length);
			byte[] header = hdr.toByteArray();
			try 
				{
				FileOutputStream out = new FileOutputStream(filename);
				try
					{
					out.write(header);
					out.write( data );
					}
				finally
					{ out.close(); }
				}
				catch( Exception e )
					{ ResourceStore.toLog( e.toString() ); }
			line.setRecorder(null);
			}

		public void startRecording(CTIPort port, String id, Hashtable table ) { }
	}

//====================================================================

	class Greeting
		extends PhoneApplication
		{
		Greeting( PhoneLine line )
			{ super( line ); }

		/**
		 * Reads the greeting WAV file and converts it to PCM_LINEAR16 when its format differs.
		 * Each chunk goes both to the line output and to the local sound line. It stops at end of
		 * file or when `running` clears. At the end the helper's input and output streams are
		 * handed back to the device.
		 */
		public void run()
			{
			FileInputStream file = null;
			try {
				InputStream voicedata = file = new FileInputStream(greeting);
				wavFormatHeader hdr = new wavFormatHeader();
				voicedata = new WaveParser().parseWavHeader(voicedata,hdr);
				WavAudioFormat codec = hdr.getAudioFormat();

				if( !codec.equals(WavAudioFormat.PCM_LINEAR16) )
					voicedata = new AudioConverter().getInputStream(voicedata,codec, wav_formats);

				// Both device streams are detached first, so the greeting is the only audio on the
				// device while it plays.
				audioDevice.setInputStream(null);
				audioDevice.setOutputStream(null);
				audioDevice.startSourceLine();

				byte[] data = new byte[160];
				int n;
				while(running && (n = voicedata.read(data))!=-1)
					{
					// A short final read is copied to its exact length, so bytes from the previous
					// chunk are not resent. For example, 100 bytes read sends 100, not 160.
					byte[] chunk = n == data.length ? data : Arrays.copyOf(data, n);
					output.write(chunk);
					audioDevice.writeToLine(chunk);
					}
				voicedata.close();
				audioDevice.stopSourceLine();
			}
			catch(Exception e)
				{
				ResourceStore.toLog("GREETING: "+e.toString());
				}
			finally
				{
				if (file != null)
					try { file.close(); } catch(IOException e) {}
				}

			audioDevice.setInputStream(input);
			audioDevice.setOutputStream(output);
			}

		}

//====================================================================

	class Hold extends PhoneApplication {

		Hold(PhoneLine line) {
			super(line);
		}

		/**
		 * Plays the hold greeting to the caller. If that fails, it waits 2 s. If the helper was
		 * not terminated meanwhile, `line.swapCall` is called.
		 */
		public void run() {
			try {
				playFile(holdgreeting, output);
			}
			catch(Exception e) {
				ResourceStore.toLog("HOLD:  "+e.toString());
				try { sleep(2000); } catch(Exception e1) {}
			}

			if (running) {
				line.swapCall();
			}
		}
	}

//====================================================================

	class AnsweringMachine extends PhoneApplication {

		/**
		 * When true, the caller's audio is also written to the local sound line while it is
		 * recorded.
		 */
		boolean screening;
		int maxtime;

		AnsweringMachine(PhoneLine line, boolean s, int time) {
			super(line);
			screening = s;
			maxtime = time;
		}

		/**
		 * Turning screening off clears the flag before the 20 ms pause and `stopSourceLine`, so
		 * the run loop starts no new `writeToLine` once the line is being stopped. Turning it on
		 * keeps the result of `startSourceLine`, so the flag stays false if the line can't start.
		 */
		public void setScreening(boolean mode) {
			if (!mode && screening) {
				screening = false;
				try {Thread.sleep(20);} catch(InterruptedException e) {}
				audioDevice.stopSourceLine();
			}
			else if (mode && !screening)
				screening = audioDevice.startSourceLine();
		}

		/**
		 * Plays the prompt, then records the caller until `maxtime` milliseconds pass, the input
		 * ends or the helper stops. The recording is saved as a read-only WAV file. Afterwards the
		 * streams are restored and, if not terminated, the line is set to state 7.
		 */
		public void run() {
			if (line == activeLine) {
				audioDevice.setInputStream(null);
				audioDevice.setOutputStream(null);
			}

			try {
				playFile(ansmprompt, output);
			}
			catch(Exception e) {
				ResourceStore.toLog("ANSM:  "+e.toString());
			}
			// A helper terminated during the prompt returns here, before recording and before
			// restoring the device streams.
			if (!running) return;

			if (screening) {
				stopScreening();
				screening = audioDevice.startSourceLine();
			}

			String error = null;
			try {
				// The header goes in first. The completed byte image is then passed to
				// `wavFormatHeader.updateHeader` before it is written to the file.
				wavFormatHeader hdr = new wavFormatHeader(wav_formats[0]);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write( hdr.toByteArray() );

				int n;
				byte[] data = new byte[160];
				long endtime = System.currentTimeMillis() + maxtime;
				while(running && endtime > System.currentTimeMillis()) {
					n = input.read(data);
					// A read of 0 bytes sleeps 10 ms instead of spinning; -1 ends the recording
					// early.
					if (n ==  -1) 
						break;
					else if (n == 0) {
						Thread.sleep(10);
						continue;
					}
					if (screening) audioDevice.writeToLine(data);
					bos.write(data, 0, n);
				}
				bos.close();
				byte[] image = bos.toByteArray();
				wavFormatHeader.updateHeader( image );

				// File name is the current milliseconds, "_", and the caller number with slashes
				// and backslashes replaced by "_". For example, "12/34" gives "..._12_34.wav". A
				// null number becomes "null". If `setMessagesDir` was never called, `userDir` is
				// null and the file lands relative to the working directory.
				String filename = System.currentTimeMillis()+"_"+fileNamePart(line.getOriginNumber())+".wav";
				File recfile = new File(userDir,filename);
				FileOutputStream fos = new FileOutputStream(recfile);
				try {
					fos.write(image);
				}
				finally {
					fos.close();
				}
				recfile.setReadOnly();
			}
			catch(Exception e) {
				e.printStackTrace();
				error = e.toString();
			}

			if (screening) audioDevice.stopSourceLine();
			if (line == activeLine) {
				audioDevice.setInputStream(input);
				audioDevice.setOutputStream(output);
			}

			if (running)
				getLine().setState(7);
		}

		private String fileNamePart(String s) {
			return String.valueOf(s).replace('/', '_').replace('\\', '_');
		}
	}

//====================================================================

	class Ring extends PhoneApplication {

		/**
		 * Returned by `callRinging` unless a tone result or `stopRinging` replaces it.
		 */
		private int result = 32;
		/**
		 * Cleared by `stopPlayRing` to silence the ring without ending it.
		 */
		private boolean playring = true;

		Ring(PhoneLine line) {
			super(line);
		}

		/**
		 * Blocks for up to `timeout` seconds. A non-active line gets periodic call-waiting tones.
		 * The active line rings according to `ringMode`. Only `stopRinging` or a decisive tone
		 * result ends early.
		 */
		public int callRinging(int timeout, boolean play) {
			running = true;
			ResourceStore.toLog("callRinging line="+line+" activeLine="+activeLine+" playring="+play+" timeout="+timeout);
			if (line != activeLine) {
				long end = System.currentTimeMillis() + timeout*1000;
				// `t` starts at 7, so the first call-waiting tone comes after two 1-second sleeps.
				// It is then reset to 0, giving nine seconds between tones. Tone results 512, 256
				// and 32, or a silenced ring, keep looping; any other result ends ringing with
				// that value.
				int t = 7;
				while (running && System.currentTimeMillis() < end) {
					if (playring && t==9 && play) {
						int r = playTone("Call Waiting");
						if (r == 512 || r == 256 || r == 32 || !playring)
							t = 0;
						else {
							result = r;
							break;
						}
					}
					else {
						try {Thread.sleep(1000);} catch(InterruptedException e) {}
						t++;
					}
				}
			}
			else if ((ringMode & RING_SND) != 0) {
				long end = System.currentTimeMillis() + timeout*1000;
				while(running) {
					if (playring) {
						int r = playRing(timeout);
						// Result 512, or a ring silenced during playback, replays with the
						// remaining time. Any other result ends the loop and is stored unless it
						// is 256.
						if (r != 512 && playring) {
							if (r != 256)
								result = r;
							break;
						}
					}
					else {
						try {Thread.sleep(200);} catch(InterruptedException e) {}
					}
					// Remaining seconds are recomputed from `end`. With `timeout` 30 and a ring
					// returning after 12 s, the next `playRing` gets 18, and the loop stops once
					// less than 1 s remains.
					timeout = (int)((end-System.currentTimeMillis())/1000);
					if (timeout < 1) break;
				}

				// After result -1 or 16384, waits out the remaining time quietly so `callRinging`
				// still lasts the full timeout.
				if (result == -1 || result == 16384) {
					end = System.currentTimeMillis() + timeout*1000;
					do {
						try {Thread.sleep(200);} catch(InterruptedException e) {}
					}
					while(running && System.currentTimeMillis() < end);
				}
			}
			else if ((ringMode & RING_SPK) != 0) {
				long end = System.currentTimeMillis() + timeout*1000;
				do {
					if (!running) break;
					// Writes byte 7 to `System.out` once per second until the timeout ends or the
					// ring stops.
					System.out.write(7);
					try {Thread.sleep(1000);} catch(InterruptedException e) {}
				}
				while(System.currentTimeMillis() <= end);
			}
			else {
				long end = System.currentTimeMillis() + timeout*1000;
				do {
					try {Thread.sleep(200);} catch(InterruptedException e) {}
				}
				while(running && System.currentTimeMillis() < end);
			}

			return result;
		}

		public void stopPlayRing() {
			playring = false;
		}

		/**
		 * The result is set before `running` is cleared, so the blocked `callRinging` returns this
		 * value. The device operation is stopped only when this line is active.
		 */
		public void stopRinging(int res) {
			result = res;
			running = false;
			if (line == activeLine)
				audioDevice.stopOperation();
		}
	}

//====================================================================

	public void setPlaybackLevel( float level )
		{
		audioDevice.setPlaybackLevel( level );
		}
		
	public void setRecordLevel( float level )
		{
		audioDevice.setRecordLevel( level );
		}

	public float getPlaybackLevel()
		{ return audioDevice.getPlaybackLevel(); }

	public float getRecordLevel() 
		{ return audioDevice.getRecordLevel(); }

	public boolean getMute()
		{ return audioDevice.getMute(); }

	public void setMute( boolean state )
		{ audioDevice.setMute(state); }

	public float getRingLevel()
		{ return audioDevice.getRingLevel(); }

	public void setRingLevel( float level )
		{ audioDevice.setRingLevel( level ); }

	public void setAudioCaptureTest( boolean mode )
		{ audioDevice.setCaptureTest( mode ); }

	public int getAudioCaptureLevel()
		{ return audioDevice.getCaptureStreamLevel(); }

	public int getAudioSpeechLevel()
		{ return audioDevice.getPlaybackStreamLevel(); }

	// video
	
	public void setLocalView( DisplayPane pane ) {
		videoDevice.setLocalView(pane);
	}
	
	/**
	 * Tone mode 0 here versus 1 in `playPagingTone`; both go to `audioDevice.playTone`.
	 */
	public int playTone( String tone ){
		return audioDevice.playTone( tone, 0 );
	}
	
	public int playPagingTone( String tone ){
		return audioDevice.playTone( tone, 1 );
	}
	
	/**
	 * Tone files resolve under `soundsDir`. Ringback uses `playFile` rather than the paging line.
	 */
	public int playBeep( int timeout )
		{ return audioDevice.playPagingLine( soundsDir+"/"+beeptone, timeout ); }

	public int playDial( int timeout )
		{ return audioDevice.playPagingLine( soundsDir+"/"+dialtone, timeout ); }

	public int playRing( int timeout )
		{ return audioDevice.playPagingLine( soundsDir+"/"+ringtone, timeout ); }

	public int playRingback( int timeout )
		{ return audioDevice.playFile( soundsDir+"/"+ringback, 0, timeout ); }

	/**
	 * Silences every `Ring` helper without ending any. Their `callRinging` loops keep waiting.
	 */
	public void stopPlayRing() {
		Iterator it = applications.keySet().iterator();
		while (it.hasNext()) {
			Object line = it.next();
			Object obj = applications.get(line);
			if (obj instanceof Ring)
				((Ring)obj).stopPlayRing();
		}
	}
	
	/**
	 * True when the audio device reports at least one source line.
	 */
	public boolean hasSoundDevices()
		{ return getAudioSourceLines().hasMoreElements(); }

	public void setPagingMode(boolean on)
		{  }

	public void setSleep( boolean b ) {
		audioDevice.setSleep( b );
	}

// ============================

	private File userDir;
	
	/**
	 * Appends `channels` new lines named `line1` through `lineN` on each call. For example, 2
	 * gives `line1` and `line2`. A second call appends another set with the same names, which
	 * `getLine` never reaches.
	 */
	public Resource[] getResources() {
		ResourceStore.toLog(getChannelsCount()+" PhoneDevice");
		for( int i=0; i<getChannelsCount(); i++ ) {
			lines.addElement( new PhoneLine(this, CHANNEL_NAME+(i+1)) );
		}
		Resource[] r = new Resource[lines.size()];
		lines.copyInto(r);
		return r;
	}   



	public static final String PHONE_POPUP = "Popup phone image";
	public static final String CALL_ALERT = "Show call alert";
	public static final String PHONE_DEVICE = "Phone device";
	public static final String RING_DEVICE = "Ring device";
	public static final String PLAYBACK_LEVEL = "Playback level";
	public static final String RECORD_LEVEL = "Record level";
	public static final String RING_LEVEL = "Ring level";
	public static final String MSG_NOTIFY_PROMPT = "Message notification prompt";
	public static final String CONNECTION_SPEED = "Connection speed";
	public static final String TOS = "TOS value";
	public static final String VAD = "VAD";
	public static final String AGC_IN = "AGC IN";
	public static final String AGC_OUT = "AGC OUT";
	public static final String AEC = "AEC";
	public static final String AEC_TAIL = "AEC tail";
	public static final String MINJITTER = "minjitter";
	public static final String ALWAYS_ON_TOP = "Always on top";

	public static final String CAMERA_DEVICE = "Camera device";
	public static final String CAMERA_FORMAT = "Camera format";

	public static final String VIDEO_BITRATE = "Video bitrate";
	public static final String CAMERA_FRAMERATE = "Camers framerate";
	public static final String VIDEO_CAPABILITIES = "Video capabilities";
	public static final String[] BITRATE = {"128000","256000","512000","1024000","2048000","4096000","10000000"};

	public static final String SPEAKER_DEVICE = "Speaker device";
	public static final String MICROPHONE_DEVICE = "Microphone device";
	public static final String SOUNDS = "Sounds";

	public static final String AUTOLOGIN = "Autologin";

	// autoanswer
	public static final String AUTOANSWER = "Autoanswer";
	public static final String AUTOANSWER_ON  = "Autoanswer On";
	public static final String AUTOANSWER_OFF  = "Autoanswer Off";
	
// =============================

	/**
	 * Returns the current RTCP stats of the line, or an empty map if there is no such line.
	 */
	public Map<String,Integer> getRtcpStats( String lineName ) {
		PhoneLine line = getLine( lineName );
		return line != null ? line.getRtcpStats() : new HashMap<>();
	}

	@Override
	public void stateChanged( LineInfo lineInfo ) {
		// Line state 0 from the client clears the matching local line through `clearLine`. The
		// other listener callbacks do nothing.
		if( lineInfo.getState() == 0 ) {
			clearLine( lineInfo.getName() );
		}
	}

	@Override
	public void identityChanged( LineInfo lineInfo ) {
	}

	@Override
	public void setRecording( LineInfo lineInfo, boolean b ) {
	}

	@Override
	public void setTranscriptionState( LineInfo lineInfo, boolean b ) {
	}

	public VideoDevice getVideoDevice() {
		return videoDevice;
	}

	public Vector getVideoChannels() {
		return videoDevice.findVideoDevices();
	}

	public String[] getCaptureDeviceNames() {
		return videoDevice.getCaptureDeviceNames();
	}

	public String setCaptureChannel( String chname, boolean landscape ) throws Exception {
		return videoDevice.setCaptureChannel(chname, landscape);
	}

	public void setCaptureChannel( String chname, String format, String bitrate ) throws Exception {
		videoDevice.setCaptureChannel(chname, format, bitrate);
	}

	public int getVideoMode() {
		return videoDevice.getVideoMode();
	}

	public Vector getVideoCapabilities() {
		return videoDevice.getVideoCapabilities();
	}

	public void setVideoCapabilities( Vector caps ) {
		videoDevice.setVideoCapabilities( caps );
	}

	public void startReceiver( PhoneLine line, VideoCapability cap, FrameBuffer output ) {
		videoDevice.startReceiver(line, cap, output);
	}

	public void startTransmitter( PhoneLine line, VideoCapability cap, FrameBuffer input ) {
		videoDevice.startTransmitter(line, cap, input);
	}

	public void stopReceiver( PhoneLine line ) {
		videoDevice.stopReceiver( line );
	}

	public void stopTransmitter( PhoneLine line ) {
		videoDevice.stopTransmitter( line );
	}

	/**
	 * Rate and format adjustments are handled entirely by the video device.
	 */
	public double adjustRate( VideoResource line, double rate ) {
		return videoDevice.adjustRate(line, rate);
	}

	public int adjustFormat( VideoResource line, int seq, int index ) {
		return videoDevice.adjustFormat(line, seq, index );
	}

	public void keyFrameRequest() {
		videoDevice.keyFrameRequest();
	}

	public void decoderRefreshRequest() {
		videoDevice.decoderRefreshRequest();
	}

	public void setDisplayChannel( DisplayPane videoPanel ) {
		videoDevice.setDisplayChannel(videoPanel);
	}
	
	public void setLocalPicture( boolean on ) {
		videoDevice.setLocalPicture( on );
	}

	public void setShowDesktop( boolean on ) {
		videoDevice.setShowDesktop( on );
	}

	public boolean isShowing() {
		return videoDevice.isShowing();
	}
	
	public boolean isCapturing() {
		return videoDevice.isCapturing();
	}

	public void setCapturing( boolean mode ) {
		videoDevice.setCapturing( mode );
	}

	public void setVideoMode( int mode ) {
		videoDevice.setVideoMode( mode );
	}

	public List getCameraFormats( String chname ) {
		return videoDevice.getAvailableFormats( chname );
	}

	public String getCaptureFormat() {
		return videoDevice.getCaptureFormat();
	}

	/**
	 * Directory where `AnsweringMachine` writes its recordings.
	 */
	public void setMessagesDir(File dir) {
		userDir = dir;
	}
}
