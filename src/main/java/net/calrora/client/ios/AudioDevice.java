/*
 * Bridges the native iOS recorder and player, which run at 48 kHz, to 8 kHz 16-bit PCM streams
 * through two SignalProcessor instances: one downsamples and cleans captured audio, and the other
 * upsamples incoming audio for playback. The native side pushes captured bytes into putFrame and
 * pulls playback bytes from getFrame, so both methods share the streams, processors and handle
 * fields with the start and stop methods. A handle value of 0 means that direction has no native
 * instance. setState(true) restarts both directions on a new thread. setState(false) stops them
 * and keeps a pipe output alive with a noise frame once per second until recording resumes.
 */
package net.calrora.client.ios;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Audio interface for Apple iOS platforms
 * 
 */
public class AudioDevice implements AudioSystem {
    
    public static final String DEVICE_RECEIVER = "Receiver";
    public static final String DEVICE_SPEAKER = "Speaker";
    public static final String DEVICE_MICROPHONE = "Microphone";

    /**
     * Native rate. Every byte-size conversion in this class divides it by 8000, so it should stay
     * a multiple of 8000.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int STREAM_DELAY_MS = 120;
    
    /**
     * 16-bit little-endian samples used by fillNoise. 600000 bytes hold 300000 samples.
     */
    private byte[] GAUSSIAN = new byte[600000];
    
    private String activePlaybackLine;
    private InputStream inputStream;
    private OutputStream outputStream;
    
    private SignalProcessor spPlayback;
    private SignalProcessor spRecord;
    
    /**
     * Default echo-cancellation delay. setAEC falls back to it when passed 0.
     */
    private int stream_delay_ms = STREAM_DELAY_MS;
 
    /**
     * AGC mode used when AGC is enabled. setCaptureAGC and setPlaybackAGC pass -1 instead when it
     * is disabled.
     */
    private int agcPlaybackMode = 3;
    private int agcRecordMode = 3;
    
    private boolean mute;
    /**
     * Counts capture frames not written to the stream. It is reset to 0 after every write.
     */
    private int scount;
    /**
     * Frames still to send after voice activity ends, so speech tails are not cut off.
     */
    private int stcount;
    
    /**
     * Native bytes per 10 ms. At 48000 Hz this is 160*48000/8000 = 960 bytes, which is 480
     * samples.
     */
    public int nativesize;

    public int samplerate = SAMPLE_RATE;
    private byte[] output = new byte[160];
    private byte[] input = new byte[160];
    private boolean vadMode = true;
    
    private int noiseOffset;
    private int testSoundId = 1105;
    private long testStart;
    
    /**
     * Accumulates native capture bytes until nativesize bytes form one 10 ms block. inoff is the
     * fill position.
     */
    private byte[] in;
    private int inoff;
    /**
     * Counts consecutive playback frames with voice. It is reset to 0 by any frame without voice.
     */
    private int invad;
    
    /**
     * Set by stopAudio. startAudio then re-runs init to reactivate the session before it reopens
     * the native handles.
     */
    private boolean stopped;
    /**
     * True while capture VAD reports silence. It ensures stcount is set once per silence period
     * rather than on every frame.
     */
    private boolean silon;
    
    /**
     * Playback gain passed to startPlayer when the active line is the speaker. Every other line
     * gets 1.0.
     */
    private double spkgain = 6;
    
    /**
     * Native recorder handle.
     */
    private long rhandle;
    /**
     * Native player handle.
     */
    private long phandle;
    
    static {
        try {
            // Tries the library path built from SignalProcessor's prefix and suffix first. If that
            // fails, it falls back to the system library search for "audio".
            System.load(SignalProcessor.nativeLibraryPathPrefix + "audio" + SignalProcessor.nativeLibrarySuffix);
            ResourceStore.syslog("Library : " + SignalProcessor.nativeLibraryPathPrefix+"audio"+SignalProcessor.nativeLibrarySuffix +" is loaded");
        } catch (Throwable t) {
            System.out.println(t);
            try {
                System.loadLibrary("audio");
            } catch (Throwable t2) {
                System.out.println(t2);
            }
        }
    }
    
    public AudioDevice() {
        init(samplerate,10); //10ms for 48kHz must be 480 int ot short samples (native data format)
        
        // 10*8 is 80 samples, which is 10 ms at 8 kHz. The record side resamples 48 kHz down to 8
        // kHz.
        spRecord = new SignalProcessor(10*8, 8000, samplerate);
        spRecord.setResampler(samplerate, 8000);
        spRecord.setAGCCompressionGain(12);
        spRecord.setAGCLevel(6);
        spRecord.setAGC(agcRecordMode);
        spRecord.setVAD(1);
        spRecord.setFilter();
        spRecord.setNoiseSuppression(2);
        spRecord.setEchoCancellation(stream_delay_ms);
        
        // Mirrors the record processor, but resamples from 8 kHz up to the native rate.
        spPlayback = new SignalProcessor(10*8, 8000, samplerate);
        spPlayback.setResampler(8000, samplerate);
        spPlayback.setNoiseSuppression(1);
        spPlayback.setFilter();
        spPlayback.setAGC(agcPlaybackMode);
        spPlayback.setVAD(1);
        spPlayback.setAGCCompressionGain(12);
        spPlayback.setAGCLevel(6);
        
        //for 8k set = 160; samples per ms 48kHz is 48 
        nativesize = 160*samplerate/8000;
        
        in = new byte[nativesize];

        //generate noise buffer
        Random r = new Random();
        int x = 0;

        // Each sample is round(amplitude*U) - amplitude/2 with U in [0,1), so samples fall in
        // roughly ±amplitude/2. The loop steps i by 2 and stores the low byte and then the high
        // byte.
        int amplitude = 0;
        int i = 0;
        do {
           x = (int)(Math.round(amplitude * r.nextDouble()) - amplitude/2);
           GAUSSIAN[i++] = (byte)(x & 0xff);
           GAUSSIAN[i++] = (byte)(x >> 8);
        } while(i < GAUSSIAN.length);
    }
    
    @Override
    public void setState(boolean on) {
        ResourceStore.toLog("setAudioSessionState " + on + " handle=" + rhandle + " phandle=" + phandle + " stopped=" + stopped);
        if (on) {
            // Runs on a separate thread because startAudio is synchronized and startPlayback may
            // sleep 250 ms and re-init.
            new Thread() {
                public void run() {                    
                       startAudio();
                }
            }.start();
        } else {
            stopAudio();
        }
    }
    
    @Override
    public void setDeviceListener(DeviceListener dl) {
    }
    
    /**
     * Marks the session stopped, releases both native handles, and starts a keep-alive thread.
     * outputStream is left set, so sendKeepAlive keeps writing until a recorder starts or
     * stopCapture clears the stream.
     */
    private synchronized void stopAudio() {
        stopped = true;
        
        if (phandle != 0) {
            stopPlayback(phandle, rhandle == 0);
        }
        if (rhandle != 0) {
            stopRecord(rhandle, true);
        }
        new Thread() {
            public void run() {                    
                   sendKeepAlive();
            }
        }.start();
    }
    
    private synchronized void startAudio() {
        
        // Both handles are already live and no stop has happened, so nothing needs restarting.
        if (!stopped && phandle != 0 && rhandle != 0) {
            return;
        }

        // Existing handles are closed before restarting so that each direction has at most one
        // native instance.
        if(phandle != 0) {
            stopPlayback(phandle, rhandle == 0);
        }
        if(rhandle != 0) {
            stopRecord(rhandle, true);
        }
        if (stopped){//need to active again audio session
            init(samplerate,10);
            if(DEVICE_SPEAKER.equals(activePlaybackLine)) {
                routeOutputToSpeaker(true);
            }
        }   
        if(inputStream!=null) {
            startPlayback(inputStream);
        }
        if(outputStream!=null) {
            startCapture(outputStream);
        }
        
        // Stays true if a direction that has a stream failed to obtain a handle. A later
        // setState(true) will then retry instead of returning early.
        stopped = (rhandle == 0 && outputStream != null || phandle == 0 && inputStream != null);
    }
    
    @Override
    public Enumeration<String> getCaptureLines() {
        String [] deviceNames = new String[] { DEVICE_MICROPHONE };
        Vector<String> v = new Vector();
        for(int i=0;i<deviceNames.length;i++) {
            v.add(deviceNames[i]);
        }
        
        ResourceStore.toLog("getCaptureLines: " + v);
        return v.elements();
    }
    
    @Override
    public Enumeration<String> getPlaybackLines() {  
        String [] deviceNames = new String[] { DEVICE_RECEIVER, DEVICE_SPEAKER };
        Vector<String> v = new Vector();
        for(int i=0;i<deviceNames.length;i++) {
            v.add(deviceNames[i]);
        }
        
        ResourceStore.toLog("getPlaybackLines: " + v);
        return v.elements();
    }
    
    @Override
    public void openCaptureLine(String linename) throws Exception {

    }
    
    @Override
    public synchronized void openPlaybackLine(String linename) throws Exception {
        ResourceStore.toLog("openPlaybackLine " + linename + " activePlaybackLine=" + activePlaybackLine);
        // Routing is applied even when the line is unchanged, so a repeated call reasserts speaker
        // or receiver output.
        routeOutputToSpeaker(linename.equals(DEVICE_SPEAKER));
        
        if(linename.equals(activePlaybackLine)) {
            return;
        }
        
        activePlaybackLine = linename;
        // The player is restarted so that startPlayback picks up the gain for the new line:
        // spkgain for the speaker and 1.0 otherwise.
        if(phandle != 0) {
            stopPlayback(phandle, false);
            startPlayback(inputStream);
        }
    }
    
    @Override
    public void closeCaptureLine() {
    }
    
    @Override
    public void closePlaybackLine() {
        ResourceStore.toLog("closePlaybackLine " + activePlaybackLine);
        if (this.activePlaybackLine != null) {
            if (this.activePlaybackLine.equals(DEVICE_SPEAKER)) {
                routeOutputToSpeaker(false);
            }
            this.activePlaybackLine = null;
        }
    }
    
    /**
     * Treats the buffer as signed little-endian 16-bit samples and scales each one in place. The
     * product is truncated to int, and only its low 16 bits are stored back.
     */
    private void amp(byte[] pcm16, double gain) {
        for (int i = 0; i < pcm16.length; i += 2) {
            int pv = ((pcm16[i + 1] << 8) | (pcm16[i] & 0xff)) ;
            pv = (int) (pv * (gain));
            
            pcm16[i] = (byte) (pv & 0xff);
            pcm16[i+1] = (byte) (pv >> 8);
        }
    }

    public void putFrame(byte[] data, int frameSize) {
        
        // While muted, frames are dropped until scount passes 99. After that, every frame is
        // processed, and the write resets scount.
        if(mute) {//return dummy input to save CPU
            if(++scount<100) return;
        }
        try {
            // Copies only what fits into the 960-byte block. The rest is handled after the block
            // is processed.
            int bcount = Math.min(frameSize, this.nativesize - inoff);
            System.arraycopy(data, 0, in, inoff, bcount);
            inoff += bcount;
            
            if(inoff >= nativesize) {
                // One full block becomes 160 bytes, which is 80 samples of 10 ms at 8 kHz. The VAD
                // result of process then decides whether the block is sent.
                spRecord.resample(in, output);
                int vad = spRecord.process(output);
             
                // At the start of silence, stcount is set to Utils.intRandom(50, 100), a random
                // count of hangover frames to keep sending.
                if(vad == 0 && !silon) {
                    silon = true;
                    stcount = Utils.intRandom(50, 100);
                } else if(vad != 0 && silon) {
                    silon = false;
                    stcount = 0;
                }

                // A block is sent when VAD sending is off, when the stream is not a pipe, or when
                // there is voice. It is also sent once more than 300 blocks (about 3 s) have been
                // skipped, or while hangover frames remain.
                if(!vadMode || !(outputStream instanceof PipeOutputStream) || vad != 0 || ++scount > 3*100 || stcount-- > 0) {
                    scount = 0;
                    outputStream.write(output, 0, output.length);
                }
                
                inoff -= nativesize;
            }
            
            // Bytes left over from an incoming frame larger than the free space start the next
            // block.
            int dlen = frameSize - bcount; //remainder of the frame that did not fit into the buffer
            if(dlen > 0) {
                System.arraycopy(data, bcount, in, inoff, dlen);
                inoff += dlen;
                if(inoff >= nativesize) {
                    inoff -= nativesize;
                }
            }
        } catch(Exception e) {
            ResourceStore.toLog("putFrame: " + e);
        }
    }
    
    /**
     * Sends one 160-byte noise frame per second while no recorder handle exists and the output is
     * a pipe. The loop ends when startCapture sets rhandle, or when stopCapture nulls the stream,
     * which fails the instanceof test.
     */
    private void sendKeepAlive() {
        byte[] data = new byte[160];
        fillNoise(data, 0, data.length);

        try {
            while (rhandle == 0 && (outputStream instanceof PipeOutputStream)) {
                outputStream.write(data, 0, data.length);
                Thread.sleep(1000);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sums the absolute 16-bit sample values and divides by the byte count, which gives half the
     * mean absolute sample. For example, two samples of 100 and -300 give 400/4 = 100.
     */
    private int getLevel(byte[] data) {
        int midvalue = 0;
        for (int i = 0; i < data.length; i += 2) {
            midvalue += Math.abs((data[i + 1] << 8) | (data[i] & 0xff));
        }
        return midvalue / data.length;
    }
    
    public byte[] getFrame(int size) {
        
        // Always returns 960 bytes at 48 kHz, whatever size is passed. Without a playback stream,
        // the result is zero-filled.
        int nativesize = 160*samplerate/8000;
        byte[] out = new byte[nativesize];
        if(inputStream==null) return out;
        
        try {
            byte[] input = new byte[160];
            int readed;

            boolean hasdata = false;
            
            int vad = 0;
            // For a pipe, older 160-byte chunks are discarded while they carry no voice and more
            // than the pipe's minimum buffer is queued. This keeps latency down, and reading stops
            // at the first chunk with voice.
            while((readed = inputStream.read(input, 0, input.length)) > 0) {
                
                hasdata = true;
                if(inputStream instanceof PipeInputStream) {
                    vad = spPlayback.process(input);
                }
                
                if(vad == 1) break;

                if(!(inputStream instanceof PipeInputStream) || inputStream.available() <= ((PipeInputStream) inputStream).getMinBufferSize()) break;
            }
            
            // Noise is used only when the stream returned no bytes at all.
            if(!hasdata) {
                //fill with noises when real signal is absent
                fillNoise(input, 0, input.length);
            }
            if(vad == 1) {
                invad++;
            } else invad = 0;
            
            spPlayback.resample(input, out);
            
            // While recording, the played 8 kHz frame is passed to the record processor, which has
            // echo cancellation enabled.
            if(rhandle != 0) {
                spRecord.render(input);
            }
            
        } catch (Exception e) {
            ResourceStore.toLog("getFrame: " + e);
        }        

        return out;
    }
    
    private void fillNoise(byte[] data, int off, int length) {
        // Wraps to the start of the table before the copy would run past its end. The check uses
        // data.length, while the copy uses length.
        if(noiseOffset+data.length >= GAUSSIAN.length) noiseOffset = 0;
        System.arraycopy(GAUSSIAN, noiseOffset, data, off, length);
        noiseOffset += length;
    }
    
    private native void init(int sample_rate, int buffer_frames);

    private native String[] getCaptureDevices();

    private native String[] getPlaybackDevices();
    
    private native void routeOutputToSpeaker(boolean isSpeaker);
    
    private native int getSamplingRate();

    protected native boolean setAudioSessionActive(boolean aaudio);
    
    @Override
    public native float getCaptureLevel();
    
    @Override
    public native float getPlaybackLevel();
    
    @Override
    public native void setCaptureLevel(float gain);
    
    @Override
    public native void setPlaybackLevel(float gain);
    
    private native long startRecorder(int sample_rate);
    
    private native void stopRecorder(long handle, boolean release);

    @Override
    public synchronized void startCapture(OutputStream os) {
        ResourceStore.toLog("startCapture rhandle="+rhandle +" phandle="+phandle + " stopped=" + stopped);
        outputStream = os;
        // Resets the record processor even when a recorder is already running. Only a new recorder
        // resets the block offset and silence state.
        spRecord.reset();
        
        if (this.rhandle == 0) {
            inoff = 0;
            silon = false;
            this.rhandle = startRecorder(samplerate);
        }
        ResourceStore.toLog("startCapture handle=" + rhandle + " stream=" + os + " sample_rate=" + getSamplingRate());
    }
    
    @Override
    public void stopCapture() {
        // The recorder is released only when no player handle exists.
        stopRecord(rhandle, phandle == 0);    
        outputStream = null;
        ResourceStore.toLog("stopCapture handle=" + rhandle + " phandle=" + phandle);
    }
    
    private synchronized void stopRecord(long handle, boolean b) {
        // The handle is compared with the current one, so a stale or repeated stop does nothing.
        if (this.rhandle == handle) {
            ResourceStore.toLog("stopRecorder handle=" + rhandle + " b=" + b);
            stopRecorder(this.rhandle, b);
            this.rhandle = 0;
        }
    }
    
    /**
     * Same guard as stopRecord. The release flag is decided by the caller.
     */
    private synchronized void stopPlayback(long handle, boolean b) {
        if (this.phandle == handle) {
            ResourceStore.toLog("stopPlayer handle=" + phandle + " b=" + b);
            stopPlayer(this.phandle, b);
            this.phandle = 0;
        } 
    }
    
    private native long startPlayer(int sample_rate, double gain);
    
    private native void stopPlayer(long handle, boolean release);

    @Override
    public synchronized void startPlayback(InputStream is) {
        ResourceStore.toLog("startPlayback handle=" + phandle + " rhandle=" + rhandle + " activePlaybackLine=" + activePlaybackLine + " stopped=" + stopped);
        spPlayback.reset();
        // If the native player returns 0, the method waits 250 ms, re-runs init to reactivate the
        // session, and retries once. A second failure leaves phandle at 0.
        if (this.phandle == 0) {
            boolean isSpeaker = DEVICE_SPEAKER.equals(activePlaybackLine);
            phandle = startPlayer(samplerate, isSpeaker ? spkgain : 1.0);
            if(phandle == 0) {
                ResourceStore.toLog("startPlayback handle=" + phandle + " sample_rate=" + getSamplingRate());

                try {
                    Thread.sleep(250);
                }catch(InterruptedException e) {}

                init(samplerate, 10);
                phandle = startPlayer(samplerate, DEVICE_SPEAKER.equals(activePlaybackLine) ? spkgain : 1.0);
            }
        }

        // The stream is set even when no handle could be obtained. startAudio then sees phandle ==
        // 0 and marks the session stopped.
        this.inputStream = is;
        ResourceStore.toLog("startPlayback handle=" + phandle + " inputStream=" + inputStream + " sample_rate=" + getSamplingRate());
    }
    
    @Override
    public void stopPlayback() {
        ResourceStore.toLog("stopPlayback handle=" + phandle + " rhandle=" + rhandle);
        inputStream = null;
        if (this.phandle != 0) {
            stopPlayback(this.phandle, rhandle == 0);
        }
        ResourceStore.toLog("stopPlayback handle=" + phandle);
    }


    @Override
    public void setCaptureAGC(boolean agc) {
        spRecord.setAGC(agc?agcRecordMode:-1);
    }
    
    @Override
    public void setPlaybackAGC(boolean agc) {
        spPlayback.setAGC(agc?agcPlaybackMode:-1);
    }
    
    @Override
    public void setAEC(int aec_ms) {
        // Passing 0 selects the default delay of 120 ms.
        if(aec_ms == 0) {
            aec_ms = stream_delay_ms;
        }
        spRecord.setEchoCancellation(aec_ms);
    }
    
    @Override
    public int getPlaybackStreamLevel() {
        return 0;
    }
    
    @Override
    public int getCaptureStreamLevel() {
        return 0;
    }
    
    @Override
    public void setMute(boolean value) {
        mute = value;
        // Clears the record processor state so that muted and unmuted audio are not processed
        // together.
        spRecord.reset();
    }
    
    @Override
    public boolean getMute() {
        return mute;
    }
    
    @Override
    public void setVAD(boolean mode) {
        vadMode = mode;
        // With mode false, putFrame also stops skipping silent blocks, because the !vadMode test
        // sends every block.
        spRecord.setVAD(mode?1:0);
    }
}
