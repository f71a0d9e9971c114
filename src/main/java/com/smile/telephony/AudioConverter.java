/*
 * Converts audio between formats by pairing a decoding codec with an encoding codec around a
 * stream. The codecs are resolved from WavAudioFormat or AudioCodec ids through a chain of
 * getCodec overloads. The static helpers parse a WAV header and build a converting input stream to
 * the requested format. They then read the whole result into memory, sized by available(). The
 * instance methods wrap streams in ConvertedInputStream or ConvertedOutputStream. When only one
 * half of a codec pair can be resolved, they release the half already obtained and return null.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.codec.ALaw;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.codec.G722;
import com.smile.telephony.codec.G729A;
import com.smile.telephony.codec.Linear16;
import com.smile.telephony.codec.Linear16A;
import com.smile.telephony.codec.Linear8;
import com.smile.telephony.codec.Opus;
import com.smile.telephony.codec.PCMConverter;
import com.smile.telephony.codec.ULaw;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioConverter
{
    /**
     * Formats reported by getAvailableCodecs, in this order; G729 is appended after them there
     * rather than stored here.
     */
    static final WavAudioFormat[] BWF = new WavAudioFormat[] {
            WavAudioFormat.PCM_LINEAR16
            , WavAudioFormat.PCM_8KHZ
            , WavAudioFormat.PCM8_ULAW
            , WavAudioFormat.PCM8_ALAW
            };
    
    static final AudioCodec[] BAC = new AudioCodec[] {
            AudioCodec.PCM16LINEAR
            , AudioCodec.PCM8
            , AudioCodec.PCM8WSS
            , AudioCodec.ULAW
            , AudioCodec.ALAW
            };
    
    /**
     * Builds a new array on each call: the four BWF entries are copied into positions 0 to 3 and
     * G729 goes in the last slot, giving five entries.
     */
    public static WavAudioFormat[] getAvailableCodecs()
    {
        final int size = BWF.length + 1;
        WavAudioFormat[] codecs = new WavAudioFormat[size];
        for(int i = 0; i < BWF.length; i++)
            codecs[i] = BWF[i];
        
        codecs[size - 1] = WavAudioFormat.G729;
        return codecs;
    }
    /**
     * Parses the WAV header, converts the body to PCM_LINEAR16 when it is in another format, and
     * divides the byte count that available() reports by 16; for example 16000 bytes give 1000.
     * Returns 0 when no codec pair exists for the file's format. The result relies on available()
     * reporting the whole remaining body.
     */
    public static long getMediaDuration(File file) throws Exception
    {
        wavFormatHeader hdr = new wavFormatHeader();
        InputStream stream = openWav(file, hdr);

        WavAudioFormat codec = hdr.getAudioFormat();
        if(!codec.equals(WavAudioFormat.PCM_LINEAR16))
        {
            WavAudioFormat[] wav_formats = new WavAudioFormat[1];
            wav_formats[0] = WavAudioFormat.PCM_LINEAR16;

            AudioConverter acv = new AudioConverter();
            InputStream cstream = acv.getInputStream(stream, codec, wav_formats);
            // A null converter means one of the two codecs could not be resolved; the
            // header-stripped stream is closed before returning.
            if(cstream == null)
            {
                stream.close();
                return 0;
            }
            stream = cstream;
        }
        
        long bytes = stream.available();
        stream.close();
        
        return bytes/16;
    }
    
    public static File convertFile(File file, WavAudioFormat format) throws IOException
    {
        wavFormatHeader hdr = new wavFormatHeader();
        InputStream source = openWav(file, hdr);
        WavAudioFormat sourceFormat = hdr.getAudioFormat();
        // No new file is written when the file already has the requested format or is PCM_11KHZ;
        // the caller gets the same File object back.
        if(sourceFormat.equals(format) || sourceFormat.equals(WavAudioFormat.PCM_11KHZ))
        {
            source.close();
            return file;
        }
        
        AudioConverter acv = new AudioConverter();
        WavAudioFormat target_codecs[] = new WavAudioFormat[1];
        target_codecs[0] = format;
        InputStream cin = acv.getInputStream(source, sourceFormat, target_codecs);
        if(cin == null)
        {
            source.close();
            throw new IOException("Codec not available for " + format.getName());
        }
        
        // The output name is the format name, an underscore and the source file name; since no
        // parent directory is given, the path resolves against the process's working directory,
        // and an existing file of that name is overwritten.
        String targetName = format.getName() + "_" + file.getName();
        File target = new File(targetName);
        FileOutputStream fos = new FileOutputStream(target);
        
        // The whole converted body is read into a buffer sized by available(), and that length
        // becomes the data length in the new header.
        int bodyLen = cin.available();
        byte[] bodyBytes = new byte[bodyLen];
        readFully(cin, bodyBytes);
        
        // A fresh header for the target format replaces the parsed one; header and body are joined
        // into one array so the file is written with a single write.
        hdr = new wavFormatHeader(format);
        hdr.setDataLength(bodyLen);
        byte[] header = hdr.toByteArray();
        
        int hdrLen = header.length;
        byte[] image = new byte[hdrLen + bodyLen];
        System.arraycopy(header, 0, image, 0, hdrLen);
        System.arraycopy(bodyBytes, 0, image, hdrLen, bodyLen);
        
        fos.write(image);
        cin.close();
        fos.close();
        
        return target;
    }
    
    /**
     * Expects a complete WAV file; the converted body is returned without a header.
     */
    public static byte[] convert(File file, WavAudioFormat format) throws IOException
    {
        InputStream fin = new FileInputStream(file);
        try
        {
            return convert(fin, format);
        }
        catch(IOException e)
        {
            fin.close();
            throw e;
        }
    }
    
    public static byte[] convert(byte[] array, WavAudioFormat format) throws IOException
    {
        InputStream fin = new ByteArrayInputStream(array);
        return convert(fin, format);
    }
    
    /**
     * Strips the WAV header and passes the body through unchanged when it is already in the
     * requested format; otherwise it wraps the body in a converting stream. Unlike the raw-buffer
     * overload, a missing codec throws IOException here instead of returning null. The returned
     * bytes carry no header.
     */
    public static byte[] convert(InputStream istream, WavAudioFormat format) throws IOException
    {
        wavFormatHeader hdr = new wavFormatHeader();
        WaveParser parser = new WaveParser();
        InputStream source = parser.parseWavHeader(istream, hdr);
        
        InputStream cin;
        WavAudioFormat sourceFormat = hdr.getAudioFormat();
        if(sourceFormat.equals(format))
        {
            cin = source;
        }
        else
        {
            AudioConverter acv = new AudioConverter();
            WavAudioFormat target_codecs[] = new WavAudioFormat[1];
            target_codecs[0] = format;
            cin = acv.getInputStream(source, sourceFormat, target_codecs);
        }
        
        if(cin == null)
        {
            source.close();
            throw new IOException("Codec not available for " + format.getName());
        }

        int dataLength = cin.available();
        byte[] buffer = new byte[dataLength];
        
        readFully(cin, buffer);
        cin.close();
        
        return buffer;
    }

    /**
     * Works on headerless sample data whose format acs the caller supplies; returns null when
     * either codec cannot be resolved.
     */
    public static byte[] convert(byte[] buf, WavAudioFormat acs, WavAudioFormat acd) throws IOException
    {
        AudioConverter acv = new AudioConverter();
        InputStream source = new ByteArrayInputStream(buf);
        
        WavAudioFormat target_codecs[] = new WavAudioFormat[1];
        target_codecs[0] = acd;
        InputStream cin = acv.getInputStream(source, acs, target_codecs);
        if(cin == null)
            return null;
        
        int dataLength = cin.available();
        byte[] buffer = new byte[dataLength];
        
        readFully(cin, buffer);
        cin.close();
        
        return buffer;
    }

    /**
     * Treats the input as Linear16 samples and encodes them with the codec resolved in direction
     * 1; returns null if codec has no implementation.
     */
    public ConvertedInputStream getInputStream(InputStream in, AudioCodec codec)
    {
        AudioCodec encoder = getCodec(codec, 1);
        if (encoder == null)
            return null;

        return new ConvertedInputStream(in, new Linear16(), encoder);
    }

    /**
     * Resolves codec in direction 0 and pairs it with a new Linear16; returns null when codec
     * cannot be resolved.
     */
    public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec codec)
    {
        AudioCodec decoder = getCodec(codec, 0);
        if (decoder == null)
            return null;

        return new ConvertedOutputStream(out, decoder, new Linear16());
    }

    public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec[] codecs)
    {
        AudioCodec decoder = getCodec(codecs, 0);
        if (decoder == null)
            return null;

        return new ConvertedOutputStream(out, decoder, new Linear16());
    }

    /**
     * The decoder for codec is resolved first. If no entry of availables yields an encoder, that
     * decoder is released so it is not left held, and null is returned.
     */
    public ConvertedInputStream getInputStream(InputStream in, AudioCodec codec, AudioCodec[] availables)
    {
        AudioCodec decoder = getCodec(codec, 0);
        if (decoder == null)
            return null;

        AudioCodec encoder = getCodec(availables, 1);
        if (encoder == null)
        {
            releaseCodec(decoder);
            return null;
        }

        return new ConvertedInputStream(in, decoder, encoder);
    }

    /**
     * Mirrors the input case: the encoder for codec is taken first and released again when no
     * entry of availables yields a decoder.
     */
    public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec codec, AudioCodec[] availables)
    {
        AudioCodec encoder = getCodec(codec, 1);
        if (encoder == null)
            return null;

        AudioCodec decoder = getCodec(availables, 0);
        if (decoder == null)
        {
            releaseCodec(encoder);
            return null;
        }

        return new ConvertedOutputStream(out, decoder, encoder);
    }

    /**
     * Same pairing as the AudioCodec overload, with each WavAudioFormat first mapped through
     * AudioCodec.getAudioCodec; a format for which that returns null yields no codec.
     */
    public ConvertedInputStream getInputStream(InputStream in, WavAudioFormat codec, WavAudioFormat[] availables)
    {
        AudioCodec decoder = getCodec(codec, 0);
        if (decoder == null)
            return null;

        AudioCodec encoder = getCodec(availables, 1);
        if (encoder == null)
        {
            releaseCodec(decoder);
            return null;
        }

        return new ConvertedInputStream(in, decoder, encoder);
    }

    public ConvertedOutputStream getOutputStream(OutputStream out, WavAudioFormat codec, WavAudioFormat[] availables)
    {
        AudioCodec encoder = getCodec(codec, 1);
        if (encoder == null)
            return null;

        AudioCodec decoder = getCodec(availables, 0);
        if (decoder == null)
        {
            releaseCodec(encoder);
            return null;
        }

        return new ConvertedOutputStream(out, decoder, encoder);
    }

    private AudioCodec getCodec(WavAudioFormat format)
    {
        return getCodec(format, 2);
    }

    private AudioCodec getCodec(WavAudioFormat format, int dir)
    {
        AudioCodec codec = AudioCodec.getAudioCodec(format);
        return getCodec(codec, dir);
    }

    /**
     * Maps a codec id to an implementation. G729A, G722 and the two Opus variants come from their
     * classes' getCodec factories, which receive dir. The PCM, ALaw and ULaw cases ignore dir and
     * construct a new instance on every call. Any other id, or null, gives null.
     */
    private AudioCodec getCodec(AudioCodec codec, int dir)
    {
        if (codec == null)
        {
            return null;
        }
        else if (codec.equals(AudioCodec.G729A))
        {
            return G729A.getCodec(dir);
        }
        else if (codec.equals(AudioCodec.G722))
        {
            return G722.getCodec(dir);
        }
        else if (codec.equals(AudioCodec.OPUSNB))
        {
            return Opus.getCodec(dir, codec);
        }
        else if (codec.equals(AudioCodec.OPUSWB))
        {
            return Opus.getCodec(dir, codec);
        }
        else if (codec.equals(AudioCodec.PCM16LINEAR))
        {
            return new Linear16();
        }
        else if (codec.equals(AudioCodec.PCM8))
        {
            return new Linear8();
        }
        else if (codec.equals(AudioCodec.PCM8WSS))
        {
            return new PCMConverter();
        }
        else if (codec.equals(AudioCodec.ALAW))
        {
            return new ALaw();
        }
        else if (codec.equals(AudioCodec.ULAW))
        {
            return new ULaw();
        }
        else if (codec.equals(AudioCodec.PCM16LINEAR_A))
        {
            return new Linear16A();
        }
        return null;
    }

    /**
     * Tries the formats in array order and returns the first that resolves, so earlier entries
     * take priority; a null or empty array, or one where nothing resolves, gives null.
     */
    private AudioCodec getCodec(WavAudioFormat[] fmts, int dir)
    {
        if (fmts == null)
        {
            return null;
        }

        for (int j = 0; j < fmts.length; j++)
        {
            AudioCodec c = getCodec(fmts[j], dir);
            if (c != null)
            {
                return c;
            }
        }

        return null;
    }

    /**
     * Same first-match rule, applied to AudioCodec ids.
     */
    private AudioCodec getCodec(AudioCodec[] fmts, int dir)
    {
        if (fmts == null)
        {
            return null;
        }

        for (int j = 0; j < fmts.length; j++)
        {
            AudioCodec c = getCodec(fmts[j], dir);
            if (c != null)
            {
                return c;
            }
        }

        return null;
    }

    /**
     * Releases a codec obtained from getCodec; the pairing methods call it on the half they
     * already hold when the other half is missing.
     */
    public void releaseCodec(AudioCodec c)
    {
        c.release();
    }

    /**
     * Opens the file and reads its WAV header into hdr; the file is closed when the header fails.
     */
    private static InputStream openWav(File file, wavFormatHeader hdr) throws IOException
    {
        InputStream is = new FileInputStream(file);
        try
        {
            return new WaveParser().parseWavHeader(is, hdr);
        }
        catch(Exception e)
        {
            is.close();
            throw e;
        }
    }

    private static int readFully(InputStream in, byte[] b) throws IOException
    {
        int off = 0;
        while (off < b.length)
        {
            int n = in.read(b, off, b.length - off);
            if (n < 0)
                break;
            off += n;
        }
        return off;
    }

}
