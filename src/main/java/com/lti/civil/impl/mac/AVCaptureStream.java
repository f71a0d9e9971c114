/*
 * Drives one native capture session through the CaptureStream interface: the constructor opens it,
 * enumVideoFormats parses and caches the device's format list, and start, stop and dispose reuse
 * the session handle. start reads width and height from the current format, so one must be set or
 * defaulted first. Frames reach the observer through onNewImage.
 */
package com.lti.civil.impl.mac;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.VideoFormat;

import java.util.ArrayList;
import java.util.List;

public class AVCaptureStream implements CaptureStream {

    public AVCaptureStream(String deviceId) throws CaptureException {

        this.deviceId = deviceId;
        // A handle of 0 signals that the native open failed.
        this.sessionId = open(deviceId);
        if (sessionId == 0L)
            throw new CaptureException();
    }

    public List enumVideoFormats() throws CaptureException {

        if(formats != null)
            return formats;

        formats = new ArrayList();
        String[] values = getVideoFormats(deviceId);

        for(int i = 0; i < values.length; i++) {

            // Each entry must read like "640x480 30": splitting at the first space and then at the
            // 'x' gives width 640, height 480 and 30 frames per second. An entry without a space
            // or an 'x' throws.
            int n = values[i].indexOf(' ');
            String f = values[i].substring(0, n);
            int fps = Integer.parseInt(values[i].substring(n + 1));

            n = f.indexOf('x');
            int width = Integer.parseInt(f.substring(0, n));
            int height = Integer.parseInt(f.substring(n + 1));

            // Formats narrower than 320 pixels are dropped, so 160x120 never appears in the list.
            if(width >= 320)
                formats.add(new VideoFormat("RGB24",
                    width, height, fps));
        }

        return formats;
    }

    public void setVideoFormat(VideoFormat format) throws CaptureException {  
	this.format = format;
    }

    public VideoFormat getVideoFormat() throws CaptureException {

        if(format == null)
            format = (VideoFormat)enumVideoFormats().get(0);

        return format;
    }

    public void start() throws CaptureException {

        start(sessionId, format.getWidth(), format.getHeight());
    }

    public void stop() throws CaptureException {

        stop(sessionId);
    }

    public void dispose() throws CaptureException {

        close(sessionId);
    }

    public void setObserver(CaptureObserver observer) {

        this.observer = observer;
    }

    public void onNewImage(byte[] data) {

        if(observer == null);
        else if(bigEndian)
            observer.onNewImage(data, format.getWidth(),
                format.getHeight(), format.getWidth() * 3);
        else {

            // Rounding down to a multiple of three drops a trailing partial pixel, so 7 bytes give
            // 6. Each triple is then reversed, so {10,20,30} becomes {30,20,10}.
            int length = (data.length / 3) * 3;
            byte[] image = new byte[length];

            for(int i = 0; i < length; i+=3) {

                image[i + 0] = data[i + 2];
                image[i + 1] = data[i + 1];
                image[i + 2] = data[i + 0];
            }

            observer.onNewImage(image, format.getWidth(),
                format.getHeight(), format.getWidth() * 3);
        }
    }

    private native long open(String deviceId);

    private native void close(long sessionId);

    private native void start(long sessionId, int width, int height);

    private native void stop(long sessionId);

    private native String[] getVideoFormats(String deviceId);

    private native void setVideoFormat(String deviceId, int width, int height);

    private VideoFormat format;
    private List formats;
    private String deviceId;
    private long sessionId;
    private CaptureObserver observer;
    private boolean bigEndian = "big".equals(
        System.getProperty("sun.cpu.endian"));
}
