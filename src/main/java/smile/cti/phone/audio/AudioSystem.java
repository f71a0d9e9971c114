/*
 * Sound backend used by AudioDevice: lines are listed and opened by name, then playback draws from
 * an InputStream and capture writes to an OutputStream. Levels, gain control, echo cancellation,
 * voice detection and mute apply to the open lines.
 */
package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;

public interface AudioSystem
{
    public Enumeration<String> getCaptureLines();
    public Enumeration<String> getPlaybackLines();

    public void openCaptureLine(String lineName) throws Exception;
    public void openPlaybackLine(String lineName) throws Exception;

    public void closeCaptureLine();
    public void closePlaybackLine();

    public void startCapture(OutputStream stream);
    public void startPlayback(InputStream stream);

    public void stopCapture();
    public void stopPlayback();

    public void setMute(boolean state);
    public boolean getMute();

    public void setCaptureAGC(boolean mode);
    public void setPlaybackAGC(boolean mode);

    /**
     * AudioDevice passes -1 to mean echo cancellation is off.
     */
    public void setAEC(int mode);

    public void setVAD(boolean mode);

    public int getPlaybackStreamLevel();
    public int getCaptureStreamLevel();

    public float getCaptureLevel();
    public float getPlaybackLevel();

    public void setCaptureLevel(float level);
    public void setPlaybackLevel(float level);

    public void setState(boolean state);

    public void setDeviceListener(DeviceListener listener);

}
