/*
 * Adapts one line of a PhoneDevice to the telephony Port, voice and video interfaces, acting
 * itself as the pipe socket that carries the call's media. Call progress lives in the int state
 * field. makeCall, progressCall, setCall, setState, forwardCall and dropCall move it between
 * values, and each of them also calls back into the device to ring, cancel ringing or report the
 * call. Commands and digits are queued in digitBuffer and polled by retriveSignal. The inner
 * stream wrappers copy audio to an optional recorder. Codec, property and video requests are
 * passed straight to the device.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.CallInfo;
import com.smile.telephony.Mixer;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.PipeSocket;
import com.smile.telephony.Port;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.VoiceResource;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

public class PhoneLine extends PipeSocket implements Port, VoiceResource, VideoResource {

    private PhoneDevice device;
    private RouteSocket rs;
    private String name;
    /**
     * Starts at 1 and dropCall returns it to 1; isCallDisconnected treats 1 and 7 as disconnected,
     * and makeCall and progressCall answer BUSY whenever it is 7.
     */
    private int state;
    private int cause;
    private boolean released;

    private boolean answered;
    private boolean autoAnswer;
    private boolean spkmode;
    private long callTimestamp;

    /**
     * Holds the last number given by setCall, forwardCall or setCommand. getCalledNumber moves it
     * into origNumber and empties it.
     */
    private String callInfo;
    private String calledName;
    private String origNumber;
    private String displayName;
    
    private String incomingNumber;

    private String errorMessage = "";

    /**
     * Holds Character elements, filled by setCommand and setDigitBuffer and drained one at a time
     * from the front by retriveSignal.
     */
    private Vector digitBuffer;
    private PipeRecorder recorder;
    private boolean confmode;

    private byte[] image;
    
    private boolean faxrx, faxtx;

    /**
     * blockingRead is inherited from PipeSocket. state begins at 1, the same value dropCall
     * restores.
     */
    public PhoneLine(PhoneDevice phone, String name) {
        device = phone;
        this.name = name;
        blockingRead = false;
        digitBuffer = new Vector();
        state = 1;
    }

    public PhoneDevice getDevice() {
        return device;
    }

    public void setConferenceMode(boolean local) {
        confmode = local;
    }

    public void setSpeakerphoneMode() {
        spkmode = true;
    }

    public int acceptCall(int mediaType) {
        return 1;
    }

    public boolean answerCall(int appearance) {
        state = 4;
        return true;
    }

    public void close() {
    }

    /**
     * Keeps the route socket so that join can inspect its type, then lets PipeSocket do the
     * routing.
     */
    protected boolean routeReceiver(RouteSocket route_socket) {
        rs = route_socket;
        return super.routeReceiver(route_socket);
    }

    public void setRouteSocket(RouteSocket route_socket) {
        rs = route_socket;
    }

    /**
     * Tells the device first, then releases any recorder and clears the per-call data. cause goes
     * back to 0, so getDisconnectCause falls back to 17 unless state is 4. callInfo and origNumber
     * are not cleared here.
     */
    public void dropCall(int cause) {
        device.callDropped(this);
        if (recorder != null) {
            recorder.release();
        }
        digitBuffer.clear();
        rs = null;
        image = null;
        this.cause = 0;
        calledName = null;
        displayName = null;
        state = 1;
    }

    public AudioCodec[] getAudioCodecs(int direction) {
        return device.getAudioCodecs(direction);
    }

    public WavAudioFormat[] getAvailableCodecs(int direction) {
        return device.getAvailableCodecs(direction);
    }

    /**
     * Synchronized because notify needs this object's monitor. In state 8, reached when makeCall
     * returned ALERTED, it marks the call answered and released and wakes a thread waiting on this
     * line. In state 4 only callInfo changes. In any other state it keeps the name and moves to 3,
     * which waitCall then reports as an incoming call.
     */
    synchronized public void setCall(String ext, String name) {
        ResourceStore.toLog("setCall to " + getName() + " state=" + state + " number=" + ext + " name=" + name);
        callInfo = ext;
        if (state == 4) {
        } else if (state == 8) {
            answered = true;
            released = true;
            notify();
        } else {
            calledName = name;
            state = 3;
        }
    }
    
    public String getIncomingNumber() {
        return incomingNumber;
    }

    public void setCommand(char command) {
        digitBuffer.clear();
        digitBuffer.add(command);
        if (command == '&') {
            callInfo = String.valueOf('!');
        }
        if (command == '\u001b') {
            dropCall(0);
        }
    }

    public void setCommand(char command, String code) {
        callInfo = code;
        digitBuffer.clear();
        digitBuffer.add(command);
    }

    /**
     * Both 7 and -1 are end requests. Example: state 8 with the call stamped 1500 ms ago and
     * line_state -1 cancels ringing, sets cause 21 and stores 7. Stamped 800 ms ago, it cancels
     * ringing and stores 7 with cause unchanged. In state 1 a 7 is ignored, and in state 11 a 7
     * becomes 1. A -1 in any state other than 8 becomes 7.
     */
    public void setState(int line_state) {
        ResourceStore.toLog(this+" setState: "+line_state+" state="+state);
        if (line_state == 7 || line_state == -1) {
            if (state == 8) {
                device.cancelRinging(this);
                if (System.currentTimeMillis() - callTimestamp > 1000) {
                    cause = 21;
                }
                line_state = 7;
            } else if (line_state == -1) {
                line_state = 7;
            } else if (state == 1) {
                return;
            } else if (state == 11) {
                line_state = 1;
            }
        }
        state = line_state;
    }

    public void setImage(byte[] data) {
        image = data;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * Setting cause 23 and state 7 makes getDisconnectCause report 23 and makes makeCall and
     * progressCall answer BUSY.
     */
    public void forwardCall(String ext) {
        ResourceStore.toLog(this+" forwardCall: "+ext);
        callInfo = ext;
        cause = 23;
        state = 7;
    }

    /**
     * The timestamp is always included; the name is added only when non-empty and the icon only
     * when set.
     */
    public Hashtable getCallInfo() {
        Hashtable info = new Hashtable();
        info.put("cti.Timestamp", callTimestamp);

        if (calledName != null && !calledName.isEmpty()) {
            info.put("cti.CalledName", calledName);
        }
        if (image != null) {
            info.put("cti.CalledUserIcon", image);
        }
        return info;
    }

    /**
     * Reading the number consumes it: a second call returns "" until something sets callInfo
     * again.
     */
    public String getCalledNumber() {
        origNumber = callInfo;
        callInfo = "";
        return origNumber;
    }

    public String getCallingNumber() {
        return "";
    }

    public String getConnectedNumber() {
        return callInfo;
    }

    /**
     * Example: state 4 gives 16 whatever cause holds; after forwardCall, with state 7, it gives
     * 23; with cause 0 outside state 4 it gives 17.
     */
    public int getDisconnectCause() {
        return state == 4 ? 16 : cause != 0 ? cause : 17;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getName() {
        return name;
    }

    public String getPortId() {
        return name;
    }

    public String getOriginNumber() {
        return origNumber;
    }

    public int getPlayBufferDepth() {
        return 1;
    }

    public int getPortType() {
        return 5;
    }

    public Map getProperties() {
        return device.getProperties();
    }

    public int getRecBufferDepth() {
        return 1;
    }

    /**
     * The line is itself the pipe socket, so it returns itself rather than the stored rs.
     */
    public RouteSocket getRouteSocket() {
        return this;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return 1;
    }

    public int getType() {
        return 2055;
    }

    public void hold() {
    }

    public boolean isCallDisconnected() {
        return state == 7 || state == 1;
    }

    /**
     * Stamps the call time and stores the number before checking state. State 7 answers BUSY and
     * state 4 answers VOICE through autoAnswered, neither of them announcing the call. Otherwise
     * the device is told the call arrived. An origin number ending in "***", speakerphone mode or
     * state 11 answers at once with state 4; anything else sets state 8 and reports ALERTED.
     */
    public String makeCall(String number, int timeout, CallInfo info) {
        ResourceStore.toLog("makeCall="+number+" autoAnswer="+autoAnswer+" state="+state);
        callTimestamp = System.currentTimeMillis();
        incomingNumber = number;
        released = false;
        if (state == 7) {
            return "BUSY";
        } else if (state == 4) {
            device.autoAnswered(this);
            return "VOICE";
        } 
        
        device.callArrived(this);
        if (autoAnswer || spkmode || state == 11) {
            state = 4;
            return "VOICE";
        }

        answered = false;
        state = 8;
        return "ALERTED";
    }

    public boolean open() {
        return true;
    }

    public int play(String text, char[] stopkeys, int timeout) {
        return 0;
    }

    /**
     * Once release has run, the line refuses playback with 256 instead of handing the stream to
     * the device.
     */
    public int play(java.io.InputStream stream, char[] stopkeys, int timeout, WavAudioFormat fmt) {
        ResourceStore.toLog(name+": play released="+released);
        if (released) return 256;
        return device.play(stream, this, timeout);
    }

    public int playTone(String gentone) {
        return device.playTone(gentone);
    }

    public boolean proceed() {
        return true;
    }

    public boolean progress(int duration) {
        return true;
    }

    /**
     * State is checked both before and after device.callRinging, because setState or forwardCall
     * can set 7 while the ring is in progress. A ring result of 256 answers the call (state 4).
     * Before that, it pauses 200 ms when the os.name property contains "ios". A result of 8 gives
     * STOPPED and anything else gives NO ANSWER.
     */
    synchronized public String progressCall(int timeout) {
        if (state == 7) {
            return "BUSY";
        } else if (state == 4) {
            return "VOICE";
        }

        int res = device.callRinging(this, timeout);
        ResourceStore.toLog(name+" progressCall result="+res+" state="+state);
        if (state == 7) {
            return "BUSY";
        } else if (res == 256) {
            try {
                String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("ios")) {
                    Thread.sleep(200);
                }
            } catch(Exception ex) {
            }
            state = 4;
            return "VOICE";
        } else if (res == 8) {
            return "STOPPED";
        } else {
            return "NO ANSWER";
        }
    }

    public String progressCallAnalyse(int duration) {
        return "VOICE";
    }

    public int record(java.io.OutputStream stream, char[] stopkeys, int silence, int timeout, WavAudioFormat fmt) {
        return 0;
    }

    public int record(String path, char[] stopkeys, int silence, int timeout, WavAudioFormat fmt) {
        return 0;
    }

    /**
     * Ringing is cancelled only in state 8, the state makeCall leaves while alerting; the device
     * operation is stopped in every case.
     */
    public void release() {
        released = true;
        if (state == 8) {
            device.cancelRinging(this);
        }
        device.stopOperation(this);
        ResourceStore.toLog(name+" release");
    }

    public void resume() {
    }

    /**
     * The number is sent with '!' appended. holdCall and swapCall send the same '!' alone, and
     * only outside conference mode.
     */
    public void transferCall(String number) {
        transmitDigits(number + '!');
    }

    public void holdCall() {
        if (!confmode) {
            transmitDigit('!');
        }
    }

    public void swapCall() {
        if (!confmode) {
            transmitDigit('!');
        }
    }

    public void makeConference() {
        if (!confmode) {
            transmitDigit('^');
        }
    }

    protected void clearDigitBuffer() {
        digitBuffer.removeAllElements();
    }

    /**
     * Replaces the buffer contents and notifies a thread waiting on this line, which is why it is
     * synchronized.
     */
    synchronized public void setDigitBuffer(String digits) {
        digitBuffer.removeAllElements();
        for (int i = 0; i < digits.length(); i++) {
            digitBuffer.addElement(new Character(digits.charAt(i)));
        }
        notify();
    }
    
    public char retriveSignal(int wait_time) {
        released = false;
        long endtime = System.currentTimeMillis() + wait_time * 1000;
        do {
            if (!digitBuffer.isEmpty()) {
                return ((Character) digitBuffer.remove(0));
            } else if (state == 7) {
                return '\u001d';
            } else if (released) {
                return '\u001c';
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        } while (endtime > System.currentTimeMillis());
        return '\u001a';
    }

    public boolean seize() {
        return false;
    }

    /**
     * Only the first character is examined, so an empty string throws
     * StringIndexOutOfBoundsException. Codes 30 and 31 set the receive and transmit fax flags.
     */
    public void sendDigits(String digits) {
        if (digits.charAt(0) == 30) {
            faxrx = true;
        } else if (digits.charAt(0) == 31) {
            faxtx = true;
        }
    }

    public void sendSignal(int freq1, int freq2, int duration) {
    }

    /**
     * For example, "100***" turns on auto-answer, so the next makeCall answers at once; any other
     * number turns it off.
     */
    public void setOriginNumber(String number) {
        origNumber = number;
        autoAnswer = number.endsWith("***");
    }    
    
    public void setProperties(Map props) {
    }

    /**
     * Speakerphone mode plays the line's input through the device speakerphone. Otherwise every
     * codec except T38UDP starts device playback.
     */
    public boolean startPlayback(AudioCodec codec) {
        if (spkmode) {
            device.startSpeakerphone(in);
        } else {
            if (!codec.equals(AudioCodec.T38UDP)) {
                device.startPlayback(in, this);
            }
        }
        return true;
    }

    /**
     * Recording starts only outside speakerphone mode and never for T38UDP.
     */
    public boolean startRecord(AudioCodec codec) {
        if (!codec.equals(AudioCodec.T38UDP)) {
            if (!spkmode) {
                device.startRecord(out, this);
            }
        }
        return true;
    }

    /**
     * Cancels the recorder on slave, the key setRecorder paired with recCodec; stopRecord cancels
     * the one keyed by this line.
     */
    public void stopPlayback() {
        if (spkmode) {
            device.stopSpeakerphone();
        } else {
            device.stopPlayback(this);
            if (recorder != null) {
                recorder.cancelRecord(slave);
            }
        }
    }

    public void stopRecord() {
        if (!spkmode) {
            device.stopRecord(this);
            if (recorder != null) {
                recorder.cancelRecord(this);
            }
        }
    }

    /**
     * Reports a call only when setCall has moved state to 3, and leaves the state unchanged.
     */
    public int waitCall(int timeout) {
        released = false;
        if (state == 3) {
            callTimestamp = System.currentTimeMillis();
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * In conference mode no media is joined. If the other line's route is a Mixer, this line's
     * route name plus '^' goes into the other line's buffer; otherwise the other route's name plus
     * '^' goes into this line's buffer. Outside conference mode both sides must resolve to
     * SipPort, this side possibly through a Mixer's main target. Otherwise it returns false.
     */
    public boolean join(PhoneLine port) {
        ResourceStore.toLog(name+" join "+port.getName()+" rs="+rs+" line.rs="+port.rs+" confmode="+confmode);
        if(confmode) {
            if(port.rs instanceof Mixer) {
                port.setDigitBuffer(rs.toString()+'^');
            } else {
                setDigitBuffer(port.rs.toString()+'^');
            } 
            return true;
        } else if (port.rs instanceof SipPort) {
            SipPort p2 = (SipPort) port.rs;
            SipPort p1 = null;
            if (rs instanceof SipPort) {
                p1 = (SipPort) rs;
            } else if(rs instanceof Mixer) {
                p1 = (SipPort) ((Mixer)rs).getMainTarget();
            }
            ResourceStore.toLog(name+" join "+port.getName()+" p1="+p1+" p2="+p2);
            if (p1 != null) {
                return p1.joinCall(p2);
            }
        }
        return false;
    }

    /**
     * The && chain short-circuits, so the record side is reconnected only after the play side was
     * connected and reconnected successfully.
     */
    public boolean reinvite() {
        ResourceStore.toLog(name+" reinvite");
        return isConnected(1) && connectSocket(1, playCodec)
                
                && isConnected(2) && connectSocket(2, recCodec);
    };
    
    public void playHold(String text, String codec) {
    }
    
    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getRemotePartyName() {
        return null;
    }

    public void setRedirectingNumber(String number) {
    }
    
    /**
     * Starts two recordings, one keyed by slave with recCodec and one keyed by this line with
     * playCodec, which the stream wrappers and the stop methods then use.
     */
    public void setRecorder(PipeRecorder recorder_port) {
        recorder = recorder_port;
        if (recorder != null) {
            recorder.startRecord(slave, recCodec);
            recorder.startRecord(this, playCodec);
        }
    }

    /**
     * Only array writes reach the underlying stream and the recorder; single-byte writes are
     * discarded. A recorder failure is logged and never stops the audio path.
     */
    class OutputStream extends java.io.OutputStream {

        java.io.OutputStream stream;

        OutputStream(java.io.OutputStream stream) {
            this.stream = stream;
        }

        public void write(int b) throws IOException {
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            stream.write(b, off, len);
            if (recorder != null) {
                try {
                    recorder.write(PhoneLine.this, b, off, len);
                } catch (Exception ex) {
                    ResourceStore.toLog(ex.toString());
                }
            }
        }

        public void close() throws IOException {
            stream.close();
        }
    }

    /**
     * Bytes read into arrays are copied to the recorder under the slave key, and only when the
     * read returned more than zero bytes. Single-byte reads are not copied.
     */
    class InputStream extends java.io.InputStream {

        java.io.InputStream stream;

        InputStream(java.io.InputStream stream) {
            this.stream = stream;
        }

        public int read() throws IOException {
            return stream.read();
        }

        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int res = -1;
            res = stream.read(b, off, len);
            if (res > 0) {
                if (recorder != null) {
                    try {
                        recorder.write(slave, b, off, res);
                    } catch (Exception ex) {
                        ResourceStore.toLog(ex.toString());
                    }
                }
            }
            return res;
        }

        public void close() throws IOException {
            stream.close();
        }

        public int available() throws IOException {
            return stream.available();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int getVideoMode() {
        return device.getVideoMode();
    } 

    @Override
    public Vector getVideoCapabilities() {
        return device.getVideoCapabilities();
    }
    
    public void setVideoCapabilities(Vector caps) {
        device.setVideoCapabilities(caps);
    }

    @Override
    public void startReceiver(Object rs, VideoCapability decoder, FrameBuffer output) {  
        device.startReceiver(this, decoder, output);
    }

    @Override
    public void startTransmitter(Object rs, VideoCapability encoder, FrameBuffer input) {
        device.startTransmitter(this, encoder, input);
    }

    @Override
    public void stopReceiver(Object rs) {
        device.stopReceiver(this);
    }

    @Override
    public void stopTransmitter(Object rs) {
        device.stopTransmitter(this);
    }

    @Override
    public double adjustRate(final Object ms, final int encoder_id, final int decoder_id, final double rate) {
        return device.adjustRate(this, rate);
    }

    @Override
    public int adjustFormat(Object ms, int encoder_id, int decoder_id, int width, int height) {
        return device.adjustFormat(this, width, height);
    }

    @Override
    public void keyFrameRequest(Object ms, int id, int clockrate) {
        device.keyFrameRequest();
    }

    @Override
    public void decoderRefreshRequest(Object ms, int id, int clockrate) {
        device.decoderRefreshRequest();
    }
    
    /**
     * The master socket is preferred over slave when looking for RTP statistics; if neither is
     * RTP, only the codec id can appear. The first receive codec's id is reported, with 111
     * reported as 110.
     */
    public Map<String, Integer> getRtcpStats() {
        RTPMediaSocket rtp = null;
        if (master instanceof RTPMediaSocket) {
            rtp = (RTPMediaSocket)master;
        } else if (slave instanceof RTPMediaSocket) {
            rtp = (RTPMediaSocket)slave;
        }
        Map<String, Integer> rtcp = new HashMap();
        if (rtp != null) {
            rtcp.put("packetsLost", rtp.getPacketsLost());
            rtcp.put("packetsSentLost", rtp.getPacketsSentLost());
            rtcp.put("jitter", rtp.getJitter());
            rtcp.put("jitterMax", rtp.getJitterMax());
            rtcp.put("jitterFarEnd", rtp.getJitterFarEnd());
            rtcp.put("delay", rtp.getDelay());
            rtcp.put("delayMax", rtp.getDelayMax());
            rtcp.put("packetsSent", rtp.getPacketsSent());
            rtcp.put("packetsReceived", rtp.getPacketsReceived());
        }
        AudioCodec[] codes = getAudioCodecs(0);
        if (codes != null && codes.length > 0 && codes[0]!= null) {
            int codecId = codes[0].getId();
            if (codecId == 111) {
                codecId = 110;
            }
            rtcp.put("codecId", codecId);
        }
        return rtcp;
    }
}
