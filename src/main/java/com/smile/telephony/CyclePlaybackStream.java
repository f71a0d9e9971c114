/*
 * Plays the wrapped stream once while recording its bytes, then replays the recording in a loop
 * without ever reporting end of stream.
 */
package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;

public class CyclePlaybackStream extends InputStream
{
    private InputStream in;
    private byte[] buffer;
    private int currentRead;
    private boolean eos = false;

    public CyclePlaybackStream(InputStream stream) throws IOException
    {
        if(stream == null)
            throw new IOException("Invalid playback stream");
        in = stream;
        // The recording size is fixed to what available() reports here; an empty source is
        // rejected because there would be nothing to loop.
        buffer = new byte[stream.available()];
        if(buffer.length == 0)
            throw new IOException("Invalid playback stream - data not available");
    }
    public int read(byte[] buf, int off, int len) throws IOException
    {
        if(!eos)
        {
            int n = in.read(buf, off, len);
            if(n != -1)
            {
                int i = 0;
                for(i = 0; i < n; i++)
                {
                    buffer[currentRead++] = buf[off + i];
                    if(currentRead == buffer.length)
                    {
                        // Once the buffer is full the source is no longer read; the rest of this
                        // chunk is still returned, and the next call starts replay at index 0.
                        eos = true;
                        currentRead = 0;
                        break;
                    }
                }
                return n;
            }
            eos = true;
            currentRead = 0;
        }

        // In replay the full len is always filled, with the index wrapping at the buffer end, so
        // -1 is never returned.
        for(int i = 0; i < len; i++)
        {
            buf[off + i] = buffer[currentRead++];
            if(currentRead == buffer.length)
                currentRead = 0;
        }
        return len;
    }
    public int read() throws IOException
    {
        if(!eos)
        {
            int n = in.read();
            if(n != -1)
            {
                buffer[currentRead++] = (byte)n;
                if(currentRead == buffer.length)
                {
                    eos = true;
                    currentRead = 0;
                }
                return n;
            }
            eos = true;
            currentRead = 0;
        }

        if(currentRead == buffer.length)
            currentRead = 0;
        // Masking with 0xFF keeps the byte in 0 to 255 so it is never taken for -1.
        return buffer[currentRead++] & 0xFF;
    }
    public void close() throws IOException
    {
        in.close();
    }
}
