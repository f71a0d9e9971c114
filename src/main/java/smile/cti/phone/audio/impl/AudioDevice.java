/*
 * Drives audio capture and playback through javax.sound.sampled. Mixers are scanned into
 * name-keyed tables of data lines and volume controls. One line of each kind is chosen, and a
 * Player thread and a Recorder thread are started for them. The Player reads 8 kHz 16-bit PCM from
 * the current input stream, processes it and resamples it up to the 48 kHz line format; the
 * Recorder reads 48 kHz audio, resamples it down to 8 kHz, processes it and writes it to the
 * current output stream. Both threads poll the shared input and output fields every 10 ms, so
 * startPlayback and startCapture only swap streams. Timers rescan the mixers, report device
 * changes to the DeviceListener and reopen lines unless the static route guard holds the current
 * ones.
 */
package smile.cti.phone.audio.impl;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

/** AudioDevice Capture/Playback driver using javax.sound interface.
 */

public class AudioDevice implements AudioSystem
{
    public static final int MAIN_LINE = 0;
    public static final int PAGING_LINE = 1;
    /**
     * Table of 16-bit little-endian samples that the Player copies from to pad frames that arrive
     * short. 300000 bytes is exactly 1875 frames of 160 bytes, so the Player's offset reaches the
     * end exactly and wraps to 0.
     */
    private static byte[] GAUSSIAN = new byte[300000];

    static {
        Random rand = new Random();
        double max_amplitude = 0;
        int b = 0;

        // Each pass writes one sample, low byte then high byte, drawn uniformly from about
        // -max_amplitude/2 to +max_amplitude/2. With max_amplitude at 0, every sample computes to
        // 0. The length is even, so b never passes the end between the two writes.
        for (;;) {
          int gaussian_random_integer = (int)(max_amplitude * rand.nextDouble() + (-max_amplitude / 2));
          GAUSSIAN[b++] = (byte) (gaussian_random_integer & 0xff);
          GAUSSIAN[b++] = (byte) (gaussian_random_integer >> 8);
          if (b >= GAUSSIAN.length)
            break;
        }
    }

    /**
     * Mixer names after checkName, in discovery order and without duplicates. findAudioDevices
     * replaces the whole Vector. Both threads clear it on LineUnavailableException, so the next
     * scan differs from it and forces a rebuild.
     */
    private Vector lines;
    /**
     * Mixer name to SourceDataLine. A mixer's second data line is stored under the name plus one
     * trailing space, the third under two spaces, and so on.
     */
    private Hashtable slines;
    private Hashtable tlines;
    /**
     * Name to a Vector of VOLUME FloatControls used for playback level. It is filled from source
     * data lines and from target-side ports other than the microphone.
     */
    private Hashtable scontrols;
    /**
     * Name to a Vector of VOLUME FloatControls used for capture level. It is filled from target
     * data lines and from source-side ports.
     */
    private Hashtable tcontrols;
    private AudioFormat format;
    private SourceDataLine sLine;
    private TargetDataLine tLine;
    private String sLineName;
    private String tLineName;
    private String pLineName;
    /**
     * Null whenever the thread is stopped; setSourceLine and setTargetLine start a new thread when
     * they find null here.
     */
    private Player player;
    private Recorder recorder;
    boolean playing, recording;
    /**
     * Line buffer lengths in milliseconds, converted to bytes when a thread starts, so later
     * setter calls affect only threads started afterwards. 120 ms at 48000 Hz 16-bit mono gives
     * 120*2*48 = 11520 bytes.
     */
    private int sbufSize = 120;
    private int tbufSize = 120;
    private int frameTime = 10;
    /**
     * Set by startPlayback and startCapture and read by the threads on every loop; null makes a
     * thread idle instead of moving audio.
     */
    private InputStream input;
    private OutputStream output;
    private boolean released = false;
    private boolean mute = false;
    private boolean vad = false;
    private int agcPlaybackMode = 3;
    private int agcRecordMode = 3;
    private boolean agcPlayback, agcRecord;
    private boolean aecEnabled;
    /**
     * Echo delay in milliseconds. It is given to spRecord here and again at each Recorder start,
     * and setAEC replaces it.
     */
    private int stream_delay_ms = 140;
    private SignalProcessor spRecord; // signal processor for duplex audio stream
    private SignalProcessor spPlayback; // signal processor for playback audio stream
    /**
     * Latest getLevel result for each direction, set to 0 while the thread is idle or a read comes
     * up short.
     */
    private int reclevel, playlevel;
    /**
     * Capture level fraction, reapplied when a new target line is chosen and whenever the Recorder
     * starts its line.
     */
    private float recordlevel = 0.25f;
    private boolean sLineStarted;
    private boolean tLineStarted;
    /**
     * When true, an idle Player stops the source line but leaves it open.
     */
    private boolean alwaysRunning;
    private DeviceListener deviceListener;
    private String selectedPlaybackLine;
    private String selectedCaptureLine;
    /**
     * True on Windows: playback levels are then applied as absolute fractions of the control range
     * rather than scaled by the control's current value.
     */
    private boolean absPlayLevel;
    private TimerTask checkLinesTask;
    private Timer checkLinesTimer;
    /**
     * Static, so one setting covers every instance. It is volatile so that the checkLines timer
     * thread sees writes made by other threads.
     */
    private static volatile boolean DEVICE_GUARD = false;

    public AudioDevice()
    {
        // The lines run at 48 kHz, while the stream side and both signal processors work at 8 kHz.
        int sampleRate = 48000;
        // 48000 Hz, 16 bit signed PCM, 1 channel, little endian
        format = new AudioFormat(sampleRate, 16, 1, true, false);

        // Both processors get frameTime*8 = 80, the sample count of one 10 ms frame at 8000 Hz.
        // spRecord converts captured audio from 48000 down to 8000 Hz; spPlayback converts the
        // other way.
        spRecord = SignalProcessor.getInstance(frameTime*8, 8000, sampleRate);
        spRecord.setResampler((int)format.getSampleRate(), 8000); // e.g. 48000 -> 8000 Hz
        spRecord.setNoiseSuppression(2);
        spRecord.setEchoCancellation(stream_delay_ms); // default echo delay ms

        spPlayback = SignalProcessor.getInstance(frameTime*8, 8000, sampleRate);
        spPlayback.setResampler(8000, (int)format.getSampleRate()); // e.g. 8000 -> 48000 Hz
        spPlayback.setNoiseSuppression(2);
        spPlayback.setVAD(1);

        // Any Throwable from these AGC setters, errors included, is swallowed, so construction
        // goes on without them.
        try {
            spPlayback.setAGCLevel(6);
            spPlayback.setAGCCompressionGain(12);
            spRecord.setAGCLevel(9);
            spRecord.setAGCCompressionGain(12);
        }
        catch (Throwable t) {
            // ignore
        }

        String osname = System.getProperty("os.name").toLowerCase();
        if(osname.indexOf("mac os x") != -1) {
            // On macOS the capture buffer grows to 180 ms: 180*2*48 = 17280 bytes.
            tbufSize = 180;
        }

        absPlayLevel = osname.contains("windows"); 

        // Fills lines and the four tables; setLines and the check task depend on them being
        // non-null.
        findAudioDevices();

        Timer timer = new Timer();

        TimerTask task1 = new TimerTask() {
            public void run() {
                try {
                    setLines();
                }
                catch(Exception e) {
                    ResourceStore.error("setLines", e);
                }
            }
        };

        // The first line selection runs once, 1 s later, on the Timer's thread, so lines are not
        // open when the constructor returns. openPlaybackLine and openCaptureLine select lines
        // directly.
        timer.schedule(task1, 1000); // in 1 sec
        setCheckLineTask(true);

    }

    /**
     * Cancels any existing task and timer first, so repeated calls never stack schedules; passing
     * false just stops the polling.
     */
    public void setCheckLineTask(boolean on)
    {
        if(checkLinesTask != null) {
            checkLinesTask.cancel();
            checkLinesTask = null;
        }
        if(checkLinesTimer != null) {
            checkLinesTimer.cancel();
            checkLinesTimer = null;
        }

        if(on) {
            checkLinesTask = new TimerTask() {
                public void run() {
                    try {
                        checkLines();
                    }
                    catch(Exception e) {
                        ResourceStore.error("checkLines  ", e);
                    }
                }
            };

            checkLinesTimer = new Timer();
            // First rescan after 10 s, then every 3 s at a fixed rate, on this timer's own thread
            // and concurrently with callers.
            checkLinesTimer.scheduleAtFixedRate(checkLinesTask, 10000, 3000);
        }
    }

    /**
     * Compares the mixer list before and after a rescan, reports grouped device removals and
     * additions to deviceListener, then reselects lines. deviceListener must be set before any
     * change is found.
     */
    private void checkLines()
    {
        Collection oldlines = new HashSet(lines);
        // An unchanged list leaves the tables, lines and threads as they are.
        if(!findAudioDevices()) {
            return;
        }

        Collection newlines = new HashSet(lines);
        Collection added = new HashSet();
        Collection removed = new HashSet();
        // Port mixers are ignored for change reporting, as they are for line selection.
        Iterator itr = oldlines.iterator();
        while(itr.hasNext()){
            String line = (String)itr.next();
            if(line.startsWith("Port ")) {
               continue;
            }
            if(!newlines.contains(line)) {
                removed.add(line);
            }
        }

        itr = newlines.iterator();
        while(itr.hasNext()){
            String line = (String)itr.next();
            if(line.startsWith("Port ")) {
               continue;
            }

            if(!oldlines.contains(line)) {
                added.add(line);
                // A new name that starts with a removed name counts as the same device renamed, so
                // neither is reported. For example, removed "Mic (X)" and added "Mic (X) 2" cancel
                // each other.
                Iterator itr2 = removed.iterator();
                while(itr2.hasNext()){
                    String str = (String)itr2.next();
                    if(line.startsWith(str)) {
                        added.remove(line);
                        removed.remove(str);
                        break;
                    }
                }
            }
        }

        String sname = null;
        itr = removed.iterator();
        while(itr.hasNext()){
            String str = (String)itr.next();
            // Reduces a name to the text inside its outermost parentheses, for example "Speakers
            // (USB Audio)" to "USB Audio". A name with no '(' is kept whole.
            int n = str.indexOf('(');
            if(n != -1 && n < str.length()-1) {
                str = str.substring(n+1);
                n = str.lastIndexOf(')');
                if(n != -1) {
                    str = str.substring(0, n);
                }
            }

            // Keeps one representative per prefix chain. For example, "USB" then "USB Audio"
            // leaves sname as "USB Audio", and a later name that is a prefix of sname is dropped.
            // An unrelated name is reported at once. Which name is seen first depends on HashSet
            // order.
            if(sname == null || str.startsWith(sname)) {
                sname = str;
            }
            else if(!sname.startsWith(str)) {
                deviceListener.deviceRemoved(str);
            }
        }

        // The representative is reported once, after the loop.
        if(sname != null) {
            deviceListener.deviceRemoved(sname);
        }

        String tname = null;
        itr = added.iterator();
        while(itr.hasNext()){
            String str = (String)itr.next();

            int n = str.indexOf('(');
            if(n != -1 && n < str.length()-1) {
                str = str.substring(n+1);
                n = str.lastIndexOf(')');
                if(n != -1) {
                    str = str.substring(0, n);
                }
            }

            // Same grouping as for removals. Additions are not reported when the old list was
            // empty, which is the case on a rescan after a thread cleared lines, so such a rebuild
            // looks like no new device.
            if(tname == null || str.startsWith(tname)) {
                tname = str;
            }
            else if(!tname.startsWith(str) && !oldlines.isEmpty()) {
                deviceListener.deviceAdded(str);
            }
        }

        ResourceStore.toLog("checkLines added=" + added + " removed=" + removed + " tname=" + tname + " sname=" + sname);
        
        if(tname != null && !oldlines.isEmpty()) {
            deviceListener.deviceAdded(tname);
        }
        
        if(routeGuardSkipReopen()) {
            // Route guard: the line list changed, but the selected/in-use
            // endpoints are still present and unchanged. Reopening now would
            // stop/close the live recorder/player, so only the device-list
            // notifications above are kept.
            ResourceStore.toLog("[DEVICE-LAYER] line list changed but selected/in-use device still present -> skip reopen");
            return;
        }

        // Reopens lines from the new tables. setSourceLine and setTargetLine restart a thread only
        // when the resolved line object differs.
        setLines();

    }

	/**
	 * Picks a playback line and a capture line, trying each non-Port name until setSourceLine or
	 * setTargetLine succeeds. Failures, including LineUnavailableException for names missing from
	 * the tables, are logged and the next name is tried.
	 */
	private void setLines()
    {
        ResourceStore.toLog("lines=" + lines + " selectedPlaybackLine=" + selectedPlaybackLine +
                " selectedCaptureLine=" + selectedCaptureLine);
        // This local Vector shadows the slines table field; the closing log reads the field
        // through this.
        Vector slines = (Vector)lines.clone();
        // The user's chosen playback line goes first when it is still present.
        if(selectedPlaybackLine != null && slines.remove(selectedPlaybackLine)) {
            slines.insertElementAt(selectedPlaybackLine, 0);
        }

        for(int i = 0; i < slines.size(); i++) {
            String name = (String)slines.get(i);
            if(name.startsWith("Port ")) {
               continue;
            }
            try {
                setSourceLine(name);
                break;
            }
            catch(Exception e) {
                ResourceStore.toLog(name + ": " + e);
            }
        }

        Vector tlines = (Vector)lines.clone();

        // With no chosen capture line, the playback line's name is tried first, so both directions
        // prefer the same device.
        if(selectedCaptureLine != null && tlines.remove(selectedCaptureLine)) {
            tlines.insertElementAt(selectedCaptureLine, 0);
        }
        else if (sLineName != null && tlines.remove(sLineName)) {
            // try same source line
            tlines.insertElementAt(sLineName, 0);
        }

        for(int i = 0; i < tlines.size(); i++) {
            String name = (String)tlines.get(i);
            if(name.startsWith("Port ")) {
               continue;
            }

            try {
                setTargetLine(name);
                break;
            }
            catch(Exception e) {
                ResourceStore.toLog(name + ": " + e);
            }
        }

        ResourceStore.toLog(
                "slines=" + this.slines
        + "\ntlines=" + this.tlines
        + "\nscontrols=" + scontrols
        + "\ntcontrols=" + tcontrols);
    }

    public void finalize()
    {
        stopPlayer();
        stopRecorder();
    }

    public String getSourceLineName()
    {
        return sLineName;
    }

    public String getTargetLineName()
    {
        return tLineName;
    }

    public String getPagingLineName()
    {
        return pLineName;
    }

    // line name must begin from the line name, e.g "line in (25)"
    public void setSourceLine(String name) throws LineUnavailableException
    {
        // Null is ignored rather than treated as an error.
        if(name == null) {
            return;
        }

        // Exact key first, then the first key in either prefix relation with name. Hashtable order
        // decides between several matches, so "Mic" can resolve to "Mic" or to "Mic " when exact
        // lookup fails.
        SourceDataLine line = (SourceDataLine)slines.get(name);
        if(line == null) {
            Iterator itr = slines.keySet().iterator();
            while(itr.hasNext()){
                String key = (String)itr.next();
                if(name.startsWith(key) ||
                   key.startsWith(name)) {
                    line = (SourceDataLine)slines.get(key);
                    break;
                }
            }
        }

        if(line == null) {
            throw new LineUnavailableException(name + " source line not available");
        }

        // The same line object keeps its running Player; only a different line stops the old
        // thread before the swap.
        if(line != sLine) {
            if(sLine != null) {
                stopPlayer();
            }
            sLine = line;
        }

        // The Player opens sLine itself, so sLine must be assigned before this call.
        if(player == null) {
            startPlayer();
        }

        // Records the name as requested, which may differ from the matched key.
        sLineName = name;
        // The first source line chosen also becomes the paging line name until setPagingLine
        // changes it.
        if(pLineName == null) {
            pLineName = sLineName;
        }
        ResourceStore.toLog("setSourceLine " + name + " line=" + sLine);
    }

    // line name must begin from the line name, e.g "line in (25)"
    public void setTargetLine(String name) throws LineUnavailableException
    {
        if(name == null) {
            return;
        }

        TargetDataLine line = (TargetDataLine)tlines.get(name);
        if(line == null) {
            Iterator itr = tlines.keySet().iterator();
            while(itr.hasNext()){
                String key = (String)itr.next();
                if(name.startsWith(key) ||
                   key.startsWith(name)) {
                    line = (TargetDataLine)tlines.get(key);
                    break;
                }
            }
        }

        if(line == null) {
            throw new LineUnavailableException(name + " target line not available");
        }

        // Same resolution and restart rule as setSourceLine. The stored capture fraction is pushed
        // to the new line's controls before the Recorder starts.
        if(line != tLine) {
            if(tLine != null) {
                stopRecorder();
            }
            tLine = line;
            setCaptureLevel(recordlevel);
        }

        if(recorder == null) {
            startRecorder();
        }

        tLineName = name;
        ResourceStore.toLog("setTargetLine " + name + " line=" + tLine);
    }

    public void setPagingLine(String name) throws LineUnavailableException
    {
        // Only records the name, which getPagingLineName returns.
        pLineName = name;
        ResourceStore.toLog("setPagingLine " + name);
    }

    /**
     * Creates a new thread on every call; sLine must already be set because run uses it at once.
     */
    public void startPlayer() throws LineUnavailableException
    {
        player = new Player();
        player.setPriority(Thread.MAX_PRIORITY);
        playing = true;
        released = false;
        player.start();
        ResourceStore.toLog("startPlayer " + player);
    }

    /**
     * Clears the loop flag and waits 500 ms. If the thread is still blocked, stopping sLine makes
     * a pending SourceDataLine.write return early, and the wait is extended by up to 3 s. player
     * is cleared even if the thread outlives both waits.
     */
    public void stopPlayer()
    {
        ResourceStore.toLog("stopPlayer " + player);
        playing = false;
        if(player != null && player.isAlive()) {
            try
            {
                player.join(500);
            }
            catch(InterruptedException e)
            {
            }
            if(player.isAlive()) {
                sLine.stop();
                try
                {
                    player.join(3000);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
        player = null;
    }

    /**
     * Same contract as startPlayer, for tLine and the capture loop.
     */
    public void startRecorder() throws LineUnavailableException
    {
        recorder = new Recorder();
        recorder.setPriority(Thread.MAX_PRIORITY);
        recording = true;
        released = false;
        recorder.start();
        ResourceStore.toLog("startRecorder " + recorder);
    }

    /**
     * Same two-stage join as stopPlayer. Stopping tLine makes a blocked TargetDataLine.read return
     * with fewer bytes.
     */
    public void stopRecorder()
    {
        ResourceStore.toLog("stopRecorder " + recorder);
        recording = false;
        if(recorder != null && recorder.isAlive()) {
            try
            {
                recorder.join(500);
            }
            catch(InterruptedException e)
            {
            }
            if(recorder.isAlive()) {
                tLine.stop();
                try
                {
                    recorder.join(3000);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
        recorder = null;
    }

    public void setMute(boolean state)
    {
        // Read by the Recorder on each frame; while true only a periodic silent frame reaches the
        // output.
        mute = state;
    }

    public boolean getMute()
    {
        return mute;
    }

    public void setPlaybackBuffer(int millis)
    {
        sbufSize = millis;
    }

    public void setRecordBuffer(int millis)
    {
        tbufSize = millis;
    }


    /**
     * The mode is applied only when AGC is switched on through setCaptureAGC or setPlaybackAGC.
     * Record mode 1 also makes the Recorder adjust the hardware capture level.
     */
    public void setAGCRecordMode(int mode)
    {
        agcRecordMode = mode;
    }

    public void setAGCPlaybackMode(int mode)
    {
        agcPlaybackMode = mode;
    }

    /**
     * -1 clears the enabled flag, 0 keeps the current delay, and any other value becomes the new
     * delay. For example, setAEC(0) with a 140 ms delay passes 140. The result goes to a running
     * Recorder at once and to later ones through stream_delay_ms.
     */
    public void setAEC(int value)
    {
        aecEnabled = value != -1;
        if(value == 0) {
            value = stream_delay_ms;
        }

        if(recorder != null) {
            recorder.setAEC(value);
        }
        stream_delay_ms = value;
        
        ResourceStore.toLog("setAEC:" + value + " recorder=" + recorder);
    }

    public boolean getAEC()
    {
        return aecEnabled;
    }

    public boolean getAGCPlayback()
    {
        return agcPlayback;
    }

    public boolean getAGCRecord()
    {
        return agcRecord;
    }

    // javax.sound.sampled.AudioSystem driver interface

    /**
     * Return Enumeration of String devices representing name of all audio capture devices.
     * @return capture devices
     */
    public Enumeration<String> getCaptureLines()
    {
        // Walks lines so the result keeps mixer discovery order. Only names that are exact keys in
        // tlines count, so space-suffixed duplicate keys never appear.
        Vector v = new Vector();
        Enumeration en = lines.elements();
        while(en.hasMoreElements()) {
            String name = (String)en.nextElement();
            if(tlines.containsKey(name) && !v.contains(name)) {
               if(!name.startsWith("Port ")) {
                    v.add(name);
               }
            }
        }
        return v.elements();
    }

    /**
     * Return Enumeration of String devices representing name of all audio playback devices.
     * @return playback devices
     */
    public Enumeration<String> getPlaybackLines()
    {
        // Same filtering as getCaptureLines, against the source line table.
        Vector v = new Vector();
        Enumeration en = lines.elements();
        while(en.hasMoreElements()) {
            String name = (String)en.nextElement();
            if(slines.containsKey(name) && !v.contains(name)) {
               if(!name.startsWith("Port ")) {
                    v.add(name);
               }
            }
        }
        return v.elements();
    }

    /**
     * Open target data line named by linename for capturing linear PCM
     * signed 8kHz 16 bit data from microphone.
     * @param linename the line name
     * @exception Exception on error
     */
    public void openCaptureLine(String linename) throws Exception
    {
        ResourceStore.toLog("openCaptureLine " + linename);
        // Remembered even if setTargetLine throws, so later rescans and the route guard keep
        // preferring this name.
        selectedCaptureLine = linename;
        setTargetLine(linename);
    }

    /**
     * Open source data line named by linename for playback of linear PCM
     * signed 8kHz 16 bit data.
     * @param linename the line name
     * @exception Exception on error
     */
    public void openPlaybackLine(String linename) throws Exception
    {
        ResourceStore.toLog("openPlaybackLine " + linename);
        // Remembered before opening, just as for capture.
        selectedPlaybackLine = linename;
        setSourceLine(linename);
    }

    /**
     * Close target data line.
     */
    public void closeCaptureLine()
    {
        // The Recorder stops and closes the line itself as its thread ends.
        stopRecorder();
    }

    /**
     * Close source data line.
     */
    public void closePlaybackLine()
    {
        // The Player drains, stops and closes the line itself as its thread ends.
        stopPlayer();
    }

    /**
     * Start data capture from target line and route output to the
     * given OutputStream.
     * @param stream the data routed to this stream. If null,
     * then no capture.
     */
    public void startCapture(OutputStream stream)
    {
        // Only swaps the stream. The Recorder sees it within one 10 ms poll, opens the line if
        // needed and starts it.
        output = stream;
        ResourceStore.toLog("startCapture output=" + output  + " tLineStarted=" + tLineStarted);
    }

    /**
     * Start data playback through source line from given InputStream.
     * @param stream the data will be sent to the playback line.
     * If null, then no output.
     */
    public void startPlayback(InputStream stream)
    {
        // Only swaps the stream. The Player opens and starts the line on its next loop.
        input = stream;
        ResourceStore.toLog("startPlayback input=" + input + " sLineStarted=" + sLineStarted);
    }

    /**
     * Stop capture data from target line.
     */
    public void stopCapture()
    {
        ResourceStore.toLog("stopCapture output=" + output  + " tLineStarted=" + tLineStarted);
        // output is cleared first so the Recorder goes idle instead of reading a line being
        // closed. The Recorder reopens the line on the next startCapture.
        output = null;
        if(tLine != null && tLine.isActive()) {
            tLine.stop();
            tLine.flush();
        }
        if(tLine != null && tLine.isOpen()) {
            tLine.close();
        }
        ResourceStore.toLog("Recorder line stopped");
    }

    /**
     * Stop playback from source line.
     */
    public void stopPlayback()
    {
        ResourceStore.toLog("stopPlayback input=" + input + " sLineStarted=" + sLineStarted);
        // Stopping a running line makes a blocked write return. With input null, the Player then
        // stops and closes the line on its next loop.
        if(input != null && sLine != null && sLine.isRunning()) {
            sLine.stop();
        }
        input = null;
    }

    public void setCaptureAGC(boolean mode)
    {
        // The flag is stored even without a Recorder. Off maps to AGC mode 0, on maps to
        // agcRecordMode.
        agcRecord = mode;
        if(recorder != null) {
            recorder.setAGC(mode ? agcRecordMode : 0);
        }
    }

    public void setPlaybackAGC(boolean mode)
    {
        agcPlayback = mode;
        if(player != null) {
            player.setAGC(mode ? agcPlaybackMode : 0);
        }
    }

    /**
     * Read only when a Recorder thread starts, so a change reaches the next Recorder.
     */
    public void setVAD(boolean mode)
    {
        vad = mode;
    }

    public int getPlaybackStreamLevel()
    {
      return playlevel;
    }

    public int getCaptureStreamLevel()
    {
      return reclevel;
    }

    public void setCaptureLevel(float level)
    {
        // Capture levels are always absolute fractions of the control range. The fraction is kept
        // even when no control matched.
        setFloatControlLevel(getRecordControls(), level, true);
        this.recordlevel = level;
    }

    public void setPlaybackLevel(float level)
    {
        // Unlike capture, the playback level is not stored anywhere.
        setFloatControlLevel(getPlaybackControls(), level, absPlayLevel);
    }

    public float getCaptureLevel()
    {
        return getFloatControlLevel(getRecordControls());
    }

    public float getPlaybackLevel()
    {
        return getFloatControlLevel(getPlaybackControls());
    }

    /**
     * A value below 1 in magnitude is treated as a fraction and mapped into [min, max], then
     * clamped. For example, level 0.25 on a control ranging -80 to 6 gives 0.25*86-80 = -58.5.
     * Non-absolute mode first multiplies by the current value: 0.5 on a control at 0.8 gives 0.4
     * of the range. Larger values are used as is, clamped only by comparing level with the bounds.
     */
    private void setFloatControlLevel(List<FloatControl> controls, float level, boolean abs)
    {
        for(int i = 0; i < controls.size(); i++) {
            FloatControl fc = controls.get(i);
            // JMF level (0 - 1) to current range

            float value = abs ? level : level*fc.getValue();
            if(Math.abs(value) < 1) { // JMF level between 0 and 1
                value = (fc.getMaximum() - fc.getMinimum())*value + fc.getMinimum();
                if (value > fc.getMaximum()) {
                    value = fc.getMaximum();
                }
                else if (value < fc.getMinimum()) {
                    value = fc.getMinimum();
                }
            }
            else {  // level is in range of value
                if(level >= fc.getMaximum()){
                    value = fc.getMaximum();
                }
                else if (level <= fc.getMinimum()) {
                    value = fc.getMinimum();
                }
            }

            ResourceStore.toLog("setFloatControlLevel " + level + " fc=" + fc.getValue() + " value=" + value);
            fc.setValue(value);
        }
    }

    /**
     * Returns the highest normalised position among the controls, or 0 for an empty list. For
     * example, a -80 to 6 control at -37 gives 43/86 = 0.5.
     */
    private float getFloatControlLevel(List<FloatControl> controls)
    {
        float value = 0;
        for(int i = 0; i < controls.size(); i++) {
            FloatControl fc = controls.get(i);
            float f = (fc.getValue() - fc.getMinimum())/(fc.getMaximum() - fc.getMinimum());
            if(f > value){
                value = f;
            }
        }
        return value;
    }

    /**
     * Only the capture line's MUTE control is touched; lines without one are skipped.
     */
    private void setMuteControl(boolean b)
    {
        if(tLine == null || !tLine.isControlSupported(BooleanControl.Type.MUTE)) {
            return;
        }

        try {
            BooleanControl mctrl = (BooleanControl)tLine.getControl(BooleanControl.Type.MUTE);
            mctrl.setValue(b);
        }
        catch(Exception e){
            ResourceStore.error("setMuteControl", e);
        }
    }

    private void amp(byte[] pcm, double d)
    {
        // 16 bit PCM little endian
        for(int i = 0; i < pcm.length; i+=2) {
            int s = (pcm[i+1]<<8)|(pcm[i]&0xff);
            s *= d;
            pcm[i]=(byte)(s&0xff);
            pcm[i+1]=(byte)(s>>8);
        }
    }

    public void setState(boolean state)
    {
    }

    public void setDeviceListener(DeviceListener listener)
    {
        this.deviceListener = listener;
    }

    /**
     * Playback thread: 8 kHz frames from input are processed, resampled to 48 kHz and written to
     * sLine. Each frame is also handed to spRecord.
     */
    class Player extends Thread
    {
        /**
         * Shadows the outer frameTime: 10 ms, 160 bytes at 8 kHz 16-bit.
         */
        int frameTime = 10; // in ms, 16 bytes * 8kHz
        /**
         * Set to 512 at end of stream and 256 after release; it is only logged.
         */
        private int result = 512; // eos
        private boolean termstop;

        Player()
        {
        }

        /**
         * Breaks the idle wait; the next loop sets result to 256.
         */
        public void release()
        {
            this.termstop = true;
        }

        public void setAGC(int mode)
        {
            spPlayback.setAGC(mode);
        }

        public void setNoiseSuppression(int mode)
        {
            spPlayback.setNoiseSuppression(mode);
        }

        public void run() {
            // 120 ms default: 120*2*48 = 11520 bytes of line buffer.
            int linebufsize = (int) (sbufSize * (format.getSampleSizeInBits()/8) * (format.getSampleRate() / 1000));

          // 160 bytes, i.e. 80 samples of 8 kHz audio per 10 ms frame.
          int bufsize = frameTime * 16; // 16 bytes * 8kHz
          byte data[] = new byte[bufsize];
          
          // Six times larger for the 48 kHz frame: 960 bytes.
          byte[] datar = new byte[bufsize * 6];

          byte no_data[] = new byte[bufsize];
          for(int i = 0; i < no_data.length; i++) {
            no_data[i] = 0;
          }

          byte no_datar[] = new byte[bufsize * 6];
          for(int i = 0; i < no_datar.length; i++) {
            no_datar[i] = 0;
          }

          // Read offset into GAUSSIAN, advanced one frame per padded frame.
          int g = 0;

          ResourceStore.toLog("Player line thread started sbuf=" + sLine.getBufferSize() +
                              " frameRate=" + sLine.getFormat().getFrameRate() +
                              " frameSize=" + sLine.getFormat().getFrameSize() +
                              " sampleRate=" + sLine.getFormat().getSampleRate());

            // Mirrors line START and STOP events into sLineStarted, which is only logged.
            LineListener listener = new LineListener() {
                public void update(LineEvent event) {
                    ResourceStore.toLog("Player Line update:" + event.getType());
                    if(event.getType() == LineEvent.Type.START) {
                        sLineStarted = true;
                    }
                    else if(event.getType() == LineEvent.Type.STOP) {
                        sLineStarted = false;
                    }
                }
            };
            sLine.addLineListener(listener);

            // Finds the table key for sLine so the listener gets the same name as the line lists;
            // it falls back to the line's toString.
            String name = sLine.toString();
            Iterator itr = slines.keySet().iterator();
            while(itr.hasNext()){
                String str = (String)itr.next();
                if(sLine.equals(slines.get(str))) {
                    name = str;
                    break;
                }
            }

            try {
                // An open failure is reported, but the loop still runs and retries the open when
                // input arrives.
                sLine.open(format, linebufsize);
                deviceListener.lineAvailable(name);
            }
            catch(LineUnavailableException e){
                ResourceStore.error("Player line", e);
                deviceListener.lineUnavailableError(name);
            }

            while(playing) {
                if(termstop) {
                    result = 256;
                    termstop = false;
                }

                try {
                    // Idle: the line is stopped and, unless alwaysRunning, closed. The thread then
                    // polls every 10 ms until input, termstop or shutdown.
                    if(input == null) {
                        ResourceStore.toLog("Player line input null");
                        if(sLine.isRunning()){
                            sLine.stop();
                        }
                        if(!alwaysRunning) {
                            sLine.close();
                        }
                        ResourceStore.toLog("Player line stopped");
                        playlevel = 0;

                        while(playing && !termstop && input == null) {
                            sleep(frameTime);
                        }

                        ResourceStore.toLog("Player line continue");
                        continue;
                    }

                    // Reopens after an idle close.
                    if (!sLine.isOpen()) {
                        sLine.open(format, linebufsize);
                    }
                    // A fresh start waits one frame and resets the processor, so state from
                    // earlier audio does not carry into the new stream.
                    if(!sLine.isActive()) {
                        sLine.start();
                        sleep(frameTime);
                        spPlayback.reset();

                        ResourceStore.toLog("Player line started");
                    }

                    int numBytesRead = 0;
                    // Reads until the frame is full, a read returns 0, or end of stream. A -1 at
                    // any point discards the bytes already read for this frame.
                    do {
                      // Read the next chunk of data from the InputStream
                      int len = input.read(data, numBytesRead, bufsize-numBytesRead);
                      if (len <= 0) {
                            if (len == -1) {
                                numBytesRead = -1;
                            }
                            break;
                      }
                      numBytesRead += len;
                    } while(numBytesRead < bufsize);

                    // End of stream clears input, so the next loop closes the line.
                    if(numBytesRead == -1) {
                        result = 512;
                        input = null;
                        continue;
                    }
                    else if(numBytesRead == 0 && sLine.isActive()) {
                        sleep(frameTime);
                        continue;
                    }
                    else if(numBytesRead < bufsize) {
                        // fill the rest of the frame with the noise buffer
                        System.arraycopy(GAUSSIAN, g, data, numBytesRead, bufsize-numBytesRead);
                        // A short frame was padded from GAUSSIAN at offset g. g advances a full
                        // frame even when fewer bytes were copied; 1875 steps of 160 bring it
                        // exactly to 300000, and then it wraps to 0.
                        g += bufsize;
                        if (g >= GAUSSIAN.length)
                          g = 0;
                    }

                    // The level is taken from the 8 kHz frame before processing.
                    playlevel = getLevel(data);
                    // A frame the processor reports as silent is dropped when a PipeInputStream
                    // holds more than its minimum buffer, which shortens the backlog.
                    int vad = spPlayback.process(data);
                    if (vad == 0 && (input instanceof PipeInputStream) &&
                      input.available() > ((PipeInputStream)input).getMinBufferSize())
                      continue;

                    spPlayback.resample(data, datar);

                    // Writes the whole 960-byte 48 kHz frame, blocking until the line accepts it
                    // or is stopped.
                    sLine.write(datar, 0, datar.length);
                    // The same 8 kHz frame goes to spRecord, the capture processor set up with the
                    // echo delay.
                    spRecord.render(data);
                }
                catch(javax.sound.sampled.LineUnavailableException e) {
                    ResourceStore.error("Player line", e);
                    // Clearing lines makes the next rescan see a change and reselect lines.
                    lines.clear();
                    break;
                }
                catch(Exception e) {
                    // Other errors, such as IOException from the stream, cost one frame time and
                    // the loop carries on.
                    ResourceStore.error("Player line", e);
                    try {
                        sleep(frameTime);
                    }
                    catch(Exception e1) {
                    }
                }
            }

            // dont drain on break by line.close()
            if(sLine.isRunning()) {
                // Drains only a running line, so a line stopped by stopPlayer is not drained.
                sLine.drain();
                sLine.stop();
            }
            if(sLine.isOpen()) {
                sLine.close();
            }

            sLine.removeLineListener(listener);
            spPlayback.reset();
            ResourceStore.toLog("Player line thread stopped. result=" + result);

        } // run()

    }

    /**
     * Capture thread: 48 kHz frames from tLine are resampled to 8 kHz, processed and written to
     * output, with mute, VAD and AGC handling.
     */
    class Recorder extends Thread
    {
        int frameTime = 10; // in ms, 16 bytes * 8kHz

        public void setAEC(int value)
        {
            // Takes effect on the running spRecord.
            spRecord.setEchoCancellation(value);
        }

        public void setAGC(int mode)
        {
            spRecord.setAGC(mode);
        }

        public void setNoiseSuppression(int mode)
        {
            spRecord.setNoiseSuppression(mode);
        }

        public void run()
        {
              ResourceStore.toLog("Recorder line thread started tbuf=" + tLine.getBufferSize() +
                      " frameRate=" + tLine.getFormat().getFrameRate() +
                      " frameSize=" + tLine.getFormat().getFrameSize() +
                      " sampleRate=" + tLine.getFormat().getSampleRate() +
                      " vad=" + vad +
                      " tbufSize=" + tbufSize);

            // VAD and the echo delay are set once, from the field values at thread start.
            spRecord.setVAD(vad ? 1 : 0);
            spRecord.setEchoCancellation(stream_delay_ms);

            int linebufsize = (int)(tbufSize * (format.getSampleSizeInBits()/8) * (format.getSampleRate()/1000));

            int bits = format.getSampleSizeInBits();
            int samples = (int)(format.getSampleRate()/1000);
            // 10 ms * 16 bits * 48 samples per ms / 8 = 960 bytes per 48 kHz frame.
            int bufsize = (frameTime * bits * samples) / 8;
            byte data[] = new byte[bufsize];

            // 160 bytes: one 10 ms frame after resampling to 8 kHz.
            byte[] datar = new byte[frameTime * 16];

            byte no_input[] = new byte[frameTime * 16];
            for(int i = 0; i < no_input.length; i++) {
                no_input[i] = 0;
            }

            // s counts skipped frames, shared by mute and VAD.
            int numBytesRead, s = 0;

            LineListener listener = new LineListener() {
                public void update(LineEvent event) {
                    ResourceStore.toLog("Recorder Line update:" + event.getType());
                    if(event.getType() == LineEvent.Type.START) {
                        tLineStarted = true;
                    }
                    else if(event.getType() == LineEvent.Type.STOP) {
                        tLineStarted = false;
                    }
                }
            };
            tLine.addLineListener(listener);

            String name = tLine.toString();
            Iterator itr = tlines.keySet().iterator();
            while(itr.hasNext()){
                String str = (String)itr.next();
                if(tLine.equals(tlines.get(str))) {
                    name = str;
                    break;
                }
            }

            try {
                tLine.open(format, linebufsize);
                deviceListener.lineAvailable(name);
            }
            catch(LineUnavailableException e){
                ResourceStore.error("Recorder line", e);
                deviceListener.lineUnavailableError(name);
            }

            while(recording) {
                try {
                    // Idle: unlike the Player, the line is not stopped here; stopCapture does
                    // that.
                    if(output == null) {
                        reclevel = 0;

                        ResourceStore.toLog("Recorder line input null");
                        while(recording && output == null) {
                            sleep(frameTime);
                        }

                        ResourceStore.toLog("Recorder line continue. isOpen=" + tLine.isOpen());
                        continue;
                    }

                    if (!tLine.isOpen()) {
                        tLine.open(format, linebufsize);
                    }

                    // Every start unmutes, reapplies the stored level and resets the processor.
                    if (!tLine.isActive()) {
                        setMuteControl(false);
                        setCaptureLevel(recordlevel);
                        spRecord.reset();
                        tLine.start();
                        ResourceStore.toLog("Recorder line started");
                    }

                    // Read the next chunk of data from the TargetDataLine.
                    numBytesRead =  tLine.read(data, 0, bufsize);
                    // Short reads, including those caused by stop or close, drop the frame and
                    // wait one frame time.
                    if(numBytesRead < bufsize) {
                        ResourceStore.toLog("Recorder numBytesRead=" + numBytesRead);
                        reclevel = 0;
                        try {
                            sleep(frameTime);
                        }
                        catch(Exception e) {
                        }
                        continue;
                    }

                    spRecord.resample(data, datar);

                    // The level is taken after resampling, on the 8 kHz frame.
                    reclevel = getLevel(datar);
                    // output is checked again because stopCapture can clear it while read is
                    // blocked.
                    if(output == null) {
                        try {
                            sleep(frameTime);
                        }
                        catch(Exception e) {
                        }
                        continue;
                    }
                    
                    if(mute) {
                        // While muted, one 160-byte silent frame is sent on every 301st frame,
                        // about every 3 s.
                        if(++s > 300) {
                            s = 0;
                            output.write(no_input, 0, no_input.length);
                        }
                        continue;
                    }


                    // Processing comes after the mute check, so muted frames never reach spRecord.
                    int v = spRecord.process(datar);
                    // on silence only every 300th frame is sent
                    if(vad && v == 0) {
                        if(++s < 300) {
                            continue;
                        }
                        s = 0;
                    }
                    output.write(datar, 0, datar.length);
                    // Record mode 1 lets the processor drive the hardware level: a reported level
                    // of 128 sets the capture controls to 128/256 = 0.5.
                    if(agcRecordMode == 1) {
                      int level = spRecord.getSoundCaptureLevel();
                      setCaptureLevel(level/256.0f);
                      spRecord.setSoundCaptureLevel(level);
                    }
                }
                catch(javax.sound.sampled.LineUnavailableException e) {
                    ResourceStore.error("Recorder line", e);
                    // As in the Player, this forces the next rescan to rebuild the tables and
                    // reselect lines.
                    lines.clear();
                    break;
                }
                catch(Exception e) {
                    ResourceStore.error("Recorder line", e);
                    try {
                        sleep(frameTime);
                    }
                    catch(Exception e1) {
                    }
                }
            }

            // The processor is reset before the line is stopped, flushed and closed.
            spRecord.reset();
            ResourceStore.toLog("Recorder line thread stopping. active=" + tLine.isActive() +
                    " running=" + tLine.isRunning());
            if(tLine.isActive()) {
                tLine.stop();
                tLine.flush();
            }
            if(tLine.isOpen()) {
                tLine.close();
            }
            tLine.removeLineListener(listener);
            ResourceStore.toLog("Recorder line thread stopped. rel=" + released);
        }
    }

    /**
     * Sums absolute sample values, then divides by the byte count, which gives half the mean
     * amplitude. For example, 80 samples of amplitude 1000 in 160 bytes give 80000/160 = 500.
     */
    private int getLevel(byte[] data)
    {
      int midvalue = 0; 

      for(int i = 0; i < data.length; i+=2) {
        midvalue += Math.abs((data[i+1]<<8)|(data[i]&0xff));
      }

      midvalue /= data.length;

      return midvalue;
    }

    /**
     * Returns false without touching any field when the mixer names match the stored list.
     * Otherwise it rebuilds all four tables and assigns them at the end, so readers see either the
     * old set or the new one.
     */
    public boolean findAudioDevices()
    {        
        Vector lines = new Vector();
        Mixer.Info[] mixInfo = javax.sound.sampled.AudioSystem.getMixerInfo();
        int i, j;

        for(i = 0; i < mixInfo.length; i++) {
            String line = checkName(mixInfo[i].getName());
            if(line != null && !lines.contains(line)) {
                lines.add(line);
            }
        }

        // Only names are compared, so a change in a mixer's lines under an unchanged name goes
        // unnoticed here.
        if(lines.equals(this.lines)) {
            return false;
        }

        Hashtable slines = new Hashtable();
        Hashtable tlines = new Hashtable();
        Hashtable scontrols = new Hashtable();
        Hashtable tcontrols = new Hashtable();

        for(i = 0; i < mixInfo.length; i++) {
            String mixName = checkName(mixInfo[i].getName());
            if(mixName != null) {

                ResourceStore.toLog("MIXER " + mixName);
                Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixInfo[i]);
                Line.Info[] info = mixer.getSourceLineInfo();
                Line line;
                Vector controls;
                Line.Info li;

                for(j = 0; j < info.length; j++) {
                    try {
                        line = mixer.getLine(info[j]);
                        String key = mixName;
                        if(line instanceof SourceDataLine) {
                            // Duplicate data lines on one mixer get keys with trailing spaces. For
                            // example, two lines on "X" become "X" and "X ".
                            while(slines.containsKey(key)) {
                                key += " ";
                            }
                            slines.put(key, line);

                            controls = getControls(line, FloatControl.Type.VOLUME);
                            if(!controls.isEmpty()) {
                                scontrols.put(key, controls);
                            }                            
                            ResourceStore.toLog("SourceDataLine: " + info[j] + " controls=" + controls);
                        }
                        else {
                            // Non-data source lines, such as ports, feed the capture control
                            // table.
                            controls = getControls(line, FloatControl.Type.VOLUME);
                            if(!controls.isEmpty()) {
                                while(tcontrols.containsKey(key)) {
                                    key += " ";
                                }
                                tcontrols.put(key, controls);
                            }
                            ResourceStore.toLog("SourcePort: " + info[j] + " controls=" + controls);
                        }
                    }
                    catch(Exception e) {
                        ResourceStore.toLog(e.toString());
                    }
                }

                info = mixer.getTargetLineInfo();

                for(j = 0; j < info.length; j++) {
                    li = info[j];
                    try {
                        line = mixer.getLine(li);
                        String key = mixName;
                        if(line instanceof TargetDataLine) {
                            while(tlines.containsKey(key)) {
                                key += " ";
                            }

                            tlines.put(key, line);
                            controls = getControls(line, FloatControl.Type.VOLUME);
                            if(!controls.isEmpty()) {
                                tcontrols.put(key, controls);
                            }
                            ResourceStore.toLog("TargetDataLine: " + info[j] + " controls=" + controls);
                        }
                        else if(line instanceof Port &&
                                !line.getLineInfo().matches(Port.Info.MICROPHONE)) {
                            controls = getControls(line, FloatControl.Type.VOLUME);
                            if(!controls.isEmpty()) {
                                while(scontrols.containsKey(key)) {
                                    key += " ";
                                }

                                scontrols.put(key, controls);
                            }
                            ResourceStore.toLog("TargetPort: " + info[j] + " controls=" + controls);
                        }
                    }
                    catch(Exception e) {
                        ResourceStore.toLog(e.toString());
                    }
                }
            }
        }

        // Local tables shadow the fields until this point.
        this.lines = lines;
        this.slines = slines;
        this.tlines = tlines;
        this.scontrols = scontrols;
        this.tcontrols = tcontrols;
        
        return true;
    }

	/**
	 * Opens the line to read its controls. Plain controls of the given type are always collected;
	 * members of a compound control are taken only from the first compound control that has a
	 * matching member.
	 */
	private Vector getControls(Line line, Control.Type type)
    {
        Vector controls = new Vector();

        try {
            line.open(); // need open to get controls
            Control[] c = line.getControls();
            boolean ca = false;
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof CompoundControl) {
                    if (!ca) { // only from the first compound control with matching members
                        Control[] c1 = ((CompoundControl) c[i]).
                            getMemberControls();
                        for (int j = 0; j < c1.length; j++) {
                            if (c1[j].getType().equals(type)) {
                                controls.addElement(c1[j]);
                                ca = true;
                            }
                        }
                    }
                }
                else if (c[i].getType().equals(type)) {
                    controls.addElement(c[i]);
                }
            }

            // Data lines are closed again. Ports are left open when they gave controls, because
            // those controls stay in scontrols or tcontrols for later use.
            if(line instanceof DataLine) {
                line.close(); // dont control mixer ports
            }
            else if(controls.isEmpty()) {
                line.close();
            }
        }
        catch(Exception e) {
            ResourceStore.error("getControls", e);
        }
        return controls;
    }
    
    /**
     * Uses the first control of the entry whose key text before '[' occurs in sLineName, or, for a
     * "Port " key, whose text after "Port " does. With no match, it collects the first control of
     * every entry. Empty when no source line is chosen.
     */
    private List<FloatControl> getPlaybackControls()
    {
        List list = new ArrayList();
        if(sLineName == null || sLine == null) {
            return list;
        }
        
        Enumeration en = scontrols.keys();
        while(en.hasMoreElements()) {
            String name = (String)en.nextElement();
            Vector controls = (Vector)scontrols.get(name);
            if(controls == null || controls.isEmpty()) {
                continue;
            }
            
            int n = name.indexOf('[');
            String sname = n != -1 ? name.substring(0, n).trim() : name;
            
            if(sLineName.indexOf(sname) != -1 ||
                    name.startsWith("Port ") && sLineName.indexOf(sname.substring(5)) != -1) {
                list.clear();
                list.add(controls.get(0));
                break;
            }

            list.add(controls.get(0));
        }

        if(list.isEmpty()) {
           // Falls back to the line's MASTER_GAIN. Line.getControl throws IllegalArgumentException
           // when the type is not supported.
           list.add(sLine.getControl(FloatControl.Type.MASTER_GAIN));
        }
            
        return list;
    }

    /**
     * Same matching as getPlaybackControls, against tcontrols and tLineName. There is no fallback,
     * so an empty list makes set calls do nothing and get calls return 0.
     */
    private List<FloatControl> getRecordControls()
    {
        List list = new ArrayList();
        if(tLineName == null) {
            return list;
        }
        
        Enumeration en = tcontrols.keys();
        while(en.hasMoreElements()) {
            String name = (String)en.nextElement();
            Vector controls = (Vector)tcontrols.get(name);
            if(controls == null || controls.isEmpty()) {
                continue;
            }
            
            int n = name.indexOf('[');
            String tname = n != -1 ? name.substring(0, n).trim() : name;
            
            if(tLineName.indexOf(tname) != -1 ||
                    name.startsWith("Port ") && tLineName.indexOf(tname.substring(5)) != -1) {
                list.clear();
                list.add(controls.get(0));
                break;
            }

            list.add(controls.get(0));
        }

        return list;
    }
    
    /**
     * Merges every "Primary Sound..." name into one entry, drops "Unknown Name" and trims the
     * rest.
     */
    protected static String checkName(String name)
    {
        if(name.startsWith("Primary Sound")) {
            return "Primary Sound Device";
        }
        else if("Unknown Name".equals(name)){
            return null;
        }
        
        return name.trim();
    }


    /**
     * Started-call / in-use device guard.
     * While true, a device-list refresh that leaves the selected/in-use
     * devices present does not reopen the live capture/playback lines.
     */
    public static void setDeviceGuard(boolean on)
    {
        DEVICE_GUARD = on;
    }

    public static boolean isDeviceGuard()
    {
        return DEVICE_GUARD;
    }

    /**
     * True when it is safe to skip the impending reopen of the live lines:
     * the guard is on and, for both playback and capture, the selected
     * (or else currently open) device is still present and is the one
     * that is open.
     */
    private boolean routeGuardSkipReopen() {
        // With the guard off, every detected change reopens lines.
        if (!DEVICE_GUARD) {
            return false;
        }

        try {
            // Both directions must be unchanged for the reopen to be skipped. Any Throwable falls
            // back to reopening.
            boolean sideNeeds = routeSideReopenNeeded(selectedPlaybackLine, sLineName);
            boolean capNeeds = routeSideReopenNeeded(selectedCaptureLine, tLineName);
            return !sideNeeds && !capNeeds;
        } catch (Throwable t) {
            ResourceStore.toLog("[DEVICE-LAYER] routeGuardSkipReopen error: " + t);
            return false;
        }
    }

    /**
     * The target is the selected name, else the current one. Reopening is needed when it has no
     * identity, is absent from lines, or differs from the open line's identity.
     */
    private boolean routeSideReopenNeeded(String selected, String current) {
        String desired = routeIdentity(selected != null ? selected : current);
        if (desired.isEmpty()) {
            return true;
        }

        if (!routeIdentityPresent(desired)) {
            return true;
        }

        return !desired.equals(routeIdentity(current));
    }

    /**
     * Port mixers and null entries are never matched.
     */
    private boolean routeIdentityPresent(String id) {
        if (lines == null) {
            return false;
        }

        for (Object o : lines) {
            String n = (String) o;
            if (n == null) {
                continue;
            }
            if (n.startsWith("Port ")) {
                continue;
            }
            if (id.equals(routeIdentity(n))) {
                return true;
            }
        }

        return false;
    }

    // device name reduced to the text in parentheses, lower case,
    // without profile words and punctuation
    private static String routeIdentity(String name) {
        // Example: "Speakers (USB Audio Headset)" becomes "usb audio headset", then "usb audio "
        // once "headset" is cut, and "usb audio" after punctuation is collapsed and trimmed.
        if (name == null) {
            return "";
        }
        String s = name;
        int open = s.indexOf('(');
        int close = s.lastIndexOf(')');
        if (open >= 0 && close > open) {
            s = s.substring(open + 1, close);
        }
        s = s.toLowerCase();
        String[] suffixes = new String[] {"hands-free", "hands free", "handsfree", "stereo", "headset", "headphones"};
        // Only the first occurrence of each word is removed, in the listed order.
        for (int i = 0; i < suffixes.length; i++) {
            int p = s.indexOf(suffixes[i]);
            if (p >= 0) {
                s = s.substring(0, p) + s.substring(p + suffixes[i].length());
            }
        }
        // Runs of anything other than lower-case letters and digits become one space, so "a-b" and
        // "a b" match.
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s;
    }
}
