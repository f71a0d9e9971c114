/*
 * Drives a phone's audio through an AudioSystem backend: it picks capture and playback lines,
 * streams input to playback and capture to an output, and plays WAV files or tones with a time
 * limit. File and tone requests pass through a chain of play overloads that resolve the line name
 * and ring level, then end in play(InputStream, int). That method polls every 10 ms until the
 * stream drains, the deadline passes, or another thread sets a flag. The volatile flags released,
 * playing and playbreak are shared between the caller and the playing thread.
 */
package smile.cti.phone.audio;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.PipeInputStream;
import com.smile.telephony.ToneGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;
import smile.util.ResourceStore;

public class AudioDevice
{
    public final static int MAIN_LINE = 0x0000;
    public final static int PAGING_LINE = 0x0001;

    private AudioSystem audio;
    private InputStream in;
    /**
     * s is the playback line, t the capture line and p the paging line; p starts equal to s, so
     * paging plays on the main line until setPagingLine is called.
     */
    private String sLineName, tLineName, pLineName;
    /**
     * Written and read across threads: released ends the current play loop early, playing marks a
     * running play loop, and playbreak makes a running loop yield to a newer play call.
     */
    private volatile boolean released, playing, playbreak;

    /**
     * A ringLevel of -1 means "leave the playback level unchanged" (see the level!=-1 checks);
     * playLevel is set only on Windows and, when positive, is the level restored after a ring.
     */
    private float ringLevel, playLevel;
    private boolean agcPlayback, agcRecord, aecEnabled, capturing;

    /**
     * Takes the first line each backend enumeration offers; if an enumeration is empty, that name
     * stays null.
     */
    public AudioDevice(AudioSystem audio)
    {
        this.audio=audio;
        Enumeration e;

        e=audio.getCaptureLines();
        if(e.hasMoreElements())
            tLineName=(String)e.nextElement();

        e=audio.getPlaybackLines();
        if(e.hasMoreElements())
            sLineName=(String)e.nextElement();

        this.pLineName=this.sLineName;

        String osname=System.getProperty("os.name").toLowerCase();

        this.ringLevel=(osname.contains("windows") || audio instanceof smile.cti.phone.audio.impl.AudioDevice)?1.0f:-1.0f;

        ResourceStore.toLog(this +" sLineName="+sLineName+" tLineName="+tLineName);
    }

    /**
     * Closes and reopens capture and then playback using the stored names, so each line is
     * reopened on the device it was last set to.
     */
    public void resetLines() throws Exception
    {
        audio.closeCaptureLine();
        setTargetLine(tLineName);
        audio.closePlaybackLine();
        setSourceLine(sLineName);
    }

    public void closeLines()
    {
        audio.closeCaptureLine();
        audio.closePlaybackLine();
    }

    public Enumeration getSourceLines()
    {
        return audio.getPlaybackLines();
    }

    public Enumeration getTargetLines()
    {
        return audio.getCaptureLines();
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

    /**
     * The name is stored only after openPlaybackLine succeeds, so a failed open keeps the previous
     * name.
     */
    public void setSourceLine(String linename) throws Exception
    {
        audio.openPlaybackLine(linename);
        sLineName=linename;
    }

    public void setTargetLine(String linename) throws Exception
    {
        audio.openCaptureLine(linename);
        tLineName=linename;
    }

    public void setPagingLine(String name) throws Exception
    {
        this.pLineName=name;
    }

    public InputStream getInputStream()
    {
        return in;
    }

    /**
     * Setting a stream while a file or tone is playing sets released so that loop ends and yields
     * to the new stream; a failure to open the line is ignored and playback is started anyway, and
     * null stops playback.
     */
    public void setInputStream(InputStream stream)
    {
        this.in=stream;
        if(playing)released=true;

        if(stream!=null)
        {
            try
            {
                audio.openPlaybackLine(sLineName);
            }
            catch(Exception e)
            {
            }

            audio.startPlayback(stream);
        }
        else
        {
            audio.stopPlayback();
        }
    }

    public void setOutputStream(OutputStream stream)
    {
        if(stream!=null)
        {
            audio.startCapture(stream);
            capturing=true;
        }
        else
        {
            audio.stopCapture();
            capturing=false;
        }
    }

    public void setPlaybackLevel(float level)
    {
        audio.setPlaybackLevel(level);

        String osname=System.getProperty("os.name").toLowerCase();
        if(osname.contains("windows"))
            playLevel=level;
    }

    public float getPlaybackLevel()
    {
        return audio.getPlaybackLevel();
    }

    public void setRecordLevel(float level)
    {
        audio.setCaptureLevel(level);
    }

    public float getRecordLevel()
    {
        return audio.getCaptureLevel();
    }

    public void setMute(boolean state)
    {
        audio.setMute(state);
    }

    public boolean getMute()
    {
        return audio.getMute();
    }

    public void release()
    {
        released=true;
    }

    private InputStream getAudioFileInputStream(File file) throws Exception
    {
        InputStream voicedata;

        if(file.exists())
        {
            voicedata=new FileInputStream(file);
        }
        else
        {
            voicedata=getClass().getClassLoader().getResourceAsStream("sounds/"+file.getName());
        }

        wavFormatHeader hdr=new wavFormatHeader();
        WaveParser parser=new WaveParser();
        try
        {
            voicedata=parser.parseWavHeader(voicedata, hdr);
        }
        catch(Exception e)
        {
            // Closes the source before rethrowing so a bad header does not leak the open stream.
            if(voicedata!=null)voicedata.close();
            throw e;
        }
        WavAudioFormat codec=hdr.getAudioFormat();

        if(codec.equals(WavAudioFormat.PCM_LINEAR16))
            return voicedata; // do not need to convert

        WavAudioFormat wav_formats[]=new WavAudioFormat[]{WavAudioFormat.PCM_LINEAR16};
        AudioConverter acv=new AudioConverter();
        InputStream cin=acv.getInputStream(voicedata, codec, wav_formats);

        if(cin==null)
        {
            voicedata.close();
            throw new Exception("Unsupported media format");
        }

        return cin;
    }


    /**
     * Plays directly on the named line at ringLevel and returns true when playback finished or hit
     * the time limit, false when it was interrupted.
     */
    public boolean playFile(File file, int fromSecond, int maxtime, String lineName) throws Exception
    {
        InputStream voicedata=getAudioFileInputStream(file);

        if(fromSecond>0)
        {
            try
            {
                // Assumes 16000 bytes per second of decoded audio: fromSecond 3 skips 48000 bytes.
                voicedata.skip(fromSecond*16000);
            }
            catch(Exception e)
            {
                voicedata.close();
                throw e;
            }
        }

        int lineType=sLineName.equals(lineName)?MAIN_LINE:PAGING_LINE;

        int result;
        try
        {
            result=play(voicedata, maxtime, lineName, ringLevel);
        }
        finally
        {
            voicedata.close();
        }

        // 512 = played to the end, 32 = time limit reached
        return result==512||
                result==32;
    }

    public void stopPlay()
    {
        released=true;
    }

    public int playSourceLine(String filename, int maxtime)
    {
        return play(MAIN_LINE, filename, maxtime);
    }

    public int playPagingLine(String filename, int maxtime)
    {
        return play(PAGING_LINE, filename, maxtime);
    }

    public int play(int lineType, String filename, int maxtime)
    {
        return play(lineType, new File(filename), maxtime, 0);
    }

    /**
     * Returns -1 when opening, skipping or playing fails; the error is logged rather than thrown.
     */
    public int play(int lineType, File file, int maxtime, int fromSecond)
    {
        int result=-1;

        InputStream voicedata=null;
        try
        {
            voicedata=getAudioFileInputStream(file);
            if(fromSecond>0)voicedata.skip(fromSecond*16000);

            result=play(lineType, voicedata, maxtime);
        }
        catch(Exception e)
        {
            ResourceStore.toLog("play line="+lineType+" file="+file+" maxtime="+maxtime+" error: "+e);
        }

        try
        {
            // voicedata is null when opening the file failed, so close can throw here; that case
            // is ignored.
            voicedata.close();
        }
        catch(Exception e)
        {
        }

        return result;
    }

    private int play(int lineType, InputStream stream, int maxtime) throws Exception
    {
        ResourceStore.toLog("play line="+lineType+" stream="+stream+" maxtime="+maxtime);
        // Uses the main line when asked for it, or when paging and source lines have the same
        // name, so paging never reopens the main device under a different name.
        return play(stream, maxtime, lineType==MAIN_LINE || sLineName.equals(pLineName));
    }

    private int play(InputStream stream, int maxtime, boolean mainline) throws Exception
    {
        return play(stream, maxtime, mainline, ringLevel);
    }

    private int play(InputStream stream, int maxtime, boolean mainline, float level) throws Exception
    {
        ResourceStore.toLog("play mainline="+mainline+" playing="+playing+" sLineName="+sLineName+" pLineName="+pLineName+" ringLevel="+ringLevel);
        return play(stream, maxtime, mainline?sLineName:pLineName, level);
    }

    /**
     * After playback the level is restored to playLevel if positive, otherwise to the reciprocal
     * of the ring level: a ring at 2.0 restores 0.5, and a ring at 1.0 restores 1.0.
     */
    private int play(InputStream stream, int maxtime, String lineName, float level) throws Exception
    {
        try
        {
            audio.openPlaybackLine(lineName);
        }
        catch(Exception e)
        {
            ResourceStore.toLog("openPlaybackLine error - "+e);
        }

        if(level!=-1)audio.setPlaybackLevel(level);
        int result=play(stream, maxtime);
        if(level!=-1)
            audio.setPlaybackLevel(playLevel>0?playLevel:1/level);

        return result;
    }

    /**
     * The main line plays at level -1, which keeps the current volume; the paging line plays at
     * ringLevel.
     */
    public int playFile(String filename, int lineType, int maxtime)
    {
        int result=-1;
        InputStream stream=null;
        boolean mainline=lineType==MAIN_LINE;
        float level=mainline?-1:ringLevel;

        try
        {
            stream=getAudioFileInputStream(new File(filename));
            result=play(stream, maxtime, mainline, level);
        }
        catch(Exception e)
        {
            ResourceStore.error("playFile", e);
        }

        try
        {
            stream.close();
        }
        catch(Exception e)
        {

        }

        return result;
    }

    /**
     * Blocks the calling thread until the stream drains, the deadline passes, or release,
     * stopPlay, setInputStream or a newer play call interrupts it.
     */
    public int play(InputStream stream, int maxtime)
    {
        // A running play call polls every 10 ms, so sleeping 50 ms gives it time to see playbreak
        // and leave its loop before this call takes over.
        if(playing)
        {
            playbreak=true;
            try
            {
                Thread.sleep(50);
            }
            catch(Exception e)
            {
            }
        }

        playing=true;
        released=false;
        // With no positive maxtime the limit comes from the bytes available, at 8 bytes per
        // millisecond: 80000 bytes give 10000 ms, and if available() fails the limit is 10 s.
        long timeout=maxtime*1000;
        if(timeout<=0)
        {
            try
            {
                timeout=stream.available()/8;
            }
            catch(Exception e)
            {
                timeout=10000;
            }
        }

        long end=System.currentTimeMillis()+timeout;
        ResourceStore.toLog("play line start: timeout="+timeout+" in="+in);
        audio.startPlayback(stream);
        try
        {
            while(true)
            {
                Thread.sleep(10);
                if(playbreak || released || System.currentTimeMillis()>=end || stream.available()<=0)break;
            }
        }
        catch(Exception e)
        {
        }

        // 256 = interrupted, 32 = time limit reached, 512 = played to the end
        int result=(released||playbreak)?256:
                (System.currentTimeMillis()>=end)?32:512;
        ResourceStore.toLog("play line end: result="+result+" playbreak="+playbreak+" released="+released+" in="+in);
        // A call pre-empted by a newer play returns here without clearing playing or stopping
        // playback, because the newer call now owns the line.
        if(playbreak)
        {
            playbreak=false;
            return result;
        }

        playing=false;
        if(in==null)
        {
            // After an interrupt, a short wait lets a concurrent setInputStream install its
            // stream; in is checked again so that stream is not stopped.
            if(released)
            {
                try
                {
                    Thread.sleep( 100 );
                }
                catch(Exception e1)
                {
                }
            }
            if(in==null)audio.stopPlayback();
        }
        else
        if(in instanceof PipeInputStream)
            audio.startPlayback(in);

        return result;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * Returns 0 on every path except a tone that is actually played, where play's result is
     * returned. With no tone and no input stream, playback is started with null and stopped after
     * 15 ms. Otherwise the generated tone bytes are played with no time limit, so the limit comes
     * from their length.
     */
    public int playTone(String tone, int lineType)
    {
        try
        {
            if(tone==null && in==null)
            {
                audio.startPlayback(null);
                Thread.sleep(15);
                audio.stopPlayback();
                return 0;
            }

            return play(new ByteArrayInputStream(ToneGenerator.get(tone)), -1, lineType==MAIN_LINE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean startSourceLine()
    {
        return true;
    }

    public void stopSourceLine()
    {
    }

    public void writeToLine(byte[] data)
    {

    }

    /**
     * A piped input stream keeps playing; only other playback is stopped and flagged as released.
     */
    public void stopOperation()
    {
        if(!(in instanceof PipeInputStream))
        {
            audio.stopPlayback();
            released=true;
        }
    }

    public void setAGCRecord(boolean mode)
    {
        audio.setCaptureAGC(mode);
        agcRecord=mode;
    }

    public void setAGCPlayback(boolean mode)
    {
        audio.setPlaybackAGC(mode);
        agcPlayback=mode;
    }

    public void setAEC(int value)
    {
        audio.setAEC(value);
        // -1 is taken to mean echo cancellation is off; any other value counts as enabled.
        aecEnabled=value!=-1;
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

    /**
     * Does nothing while a real capture is running; otherwise captured data goes into a buffer
     * that is never read.
     */
    public void setCaptureTest(boolean mode)
    {
        if(capturing)return;

        if(mode)
            audio.startCapture(new ByteArrayOutputStream());
        else
            audio.stopCapture();
    }

    public float getRingLevel()
    {
        return ringLevel;
    }

    public void setRingLevel(float level)
    {
        this.ringLevel=level;
    }

    public int getPlaybackStreamLevel()
    {
        return audio.getPlaybackStreamLevel();
    }

    public int getCaptureStreamLevel()
    {
        return audio.getCaptureStreamLevel();
    }

    public void setVAD(boolean mode)
    {
        audio.setVAD(mode);
    }

    public void setState(boolean state)
    {
        audio.setState(state);
    }

    public void setDeviceListener(DeviceListener listener)
    {
        audio.setDeviceListener(listener);
    }

    /**
     * Only the impl backend supports this; sleeping turns its line-check task off.
     */
    public void setSleep(boolean sleep)
    {
        if(audio instanceof smile.cti.phone.audio.impl.AudioDevice)
            ((smile.cti.phone.audio.impl.AudioDevice)audio).setCheckLineTask(!sleep);
    }

}
