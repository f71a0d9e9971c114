/*
 * Manages telephony resources gathered from the providers of a resource bundle and carries out
 * call and media operations for CTIPort objects. It creates the port drivers, attaches DSP, voice,
 * fax and socket resources to a port's route socket on demand, and turns their numeric results
 * into result strings. Play and record first try the resource's own format, and fall back to a
 * software AudioConverter when the resource returns 16384. A background thread started by the
 * constructor polls the shared waitingPorts vector for inbound calls, route requests, status
 * changes and deadlines. It hands each finished entry to a new PortThread or wakes the thread
 * blocked in waitCall, and it checks disconnect listeners in the same loop.
 */
package com.smile.telephony;

import com.smile.enterprise.cti.deviceDriver;
import com.smile.enterprise.cti.portDriver;
import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * This class is main class of CTIPort driver.
 */



public class ResourceManager implements deviceDriver, Runnable {

    /**
     * Bundle from which the providers and the application parameters string are read.
     */
    private ResourceBundle resourceBundle;

    /**
     * Holds only providers that returned at least one resource; it is an empty array when none
     * did, and then the polling thread is not started.
     */
    private ResourceProvider[] providers;

    /**
     * Cache filled by the first getPortDrivers() call that finds port resources; later calls
     * return this same array without scanning again.
     */
    private portDriver[] drivers;

    /**
     * Maps port name to driver and is filled by both getPortDrivers methods. getPortByName and
     * getPortByLabel search it, and the polling loop compares its size with waitingPorts to choose
     * its sleep time.
     */
    private Hashtable ctiports = new Hashtable();

    /**
     * Static, so every ResourceManager instance appends its providers' resources to the same list,
     * and getCodecs and getPortDrivers scan all of them.
     */
    private static Vector resources = new Vector();

    private WavAudioFormat[] codecs;

    private WavAudioFormat defaultFormat;

    /**
     * Entries waiting for an inbound call or a route request. They are added by addEventListener,
     * waitCall and PortThread, and removed by the polling loop once they produce a result.
     */
    private Vector waitingPorts = new Vector();

    public static final int TRANSMITTER = 1;

    public static final int RECEIVER = 2;

    /**
     * Returns the shared vector itself, so callers see resources added by later constructors.
     */
    static Vector getResources() {
        return resources;
    }
    
    /** 
     * Constructor of ResourceManager. Collects the resources of all providers
     * of the bundle and starts the polling thread if any provider has resources.
     *
     * @param bundle  name of the resource bundle
     */
    public ResourceManager(String bundle) {
        resourceBundle = new ResourceBundle(bundle);

        ResourceProvider[] prds = resourceBundle.getResourceProviders();

        Vector pps = new Vector();
        for (int i = 0; i < prds.length; i++) {
            try {
                // Any Throwable from a provider is logged, and that provider is left out of the
                // providers array.
                Resource[] res = prds[i].getResources();

                // A provider with null or no resources is skipped and does not appear in
                // getDeviceNames.
                if (res == null || res.length == 0)
                    continue;

                for (int j = 0; j < res.length; j++)
                    resources.addElement(res[j]);

                pps.addElement(prds[i]);
            } catch (Throwable t) {
                ResourceStore.error("ResourceManager", t);
            }
        }

        providers = new ResourceProvider[pps.size()];

        if (pps.isEmpty())
            return;

        pps.copyInto(providers);

        // The polling loop in run() starts here, before the constructor returns, and runs on this
        // instance's monitor.
        new Thread(this).start();
    }

    /**
     * Gets the port drivers for all port resources. The drivers are created once and cached.
     *
     * @return   all port drivers, or null if there are no port resources
     */
    public portDriver[] getPortDrivers() throws IOException {
    	
    	if (drivers != null)
    		return drivers;
    	
        Vector ports = new Vector();

        for (int i = 0; i < resources.size(); i++) {
            Resource r = (Resource) resources.elementAt(i);

            // Only resources whose type has bit 1 set are taken; createPortDrivers casts each of
            // them to Port.
            if ((r.getType() & 1) != 0)
                ports.addElement(r);
        }

        // Nothing is cached on this path, so a later call scans the resources again.
        if (ports.isEmpty())
            return null;

       drivers = createPortDrivers(ports);

       // Drivers are registered under their port name; a second driver with the same name replaces
       // the earlier entry in ctiports.
       for (int j = 0; j < drivers.length; j++)
           ctiports.put(drivers[j].getPortName(), drivers[j]);

        return drivers;
    }
    
    /**
     * Gets the port drivers for the port resources of the given logical device.
     *
     * @return   port drivers of the device
     */
    
    public portDriver[] getPortDrivers(String device) throws IOException {
    	
          // Only the first provider whose device name equals device is used. Its drivers are
          // created anew on each call and are not cached, but they are registered in ctiports,
          // replacing drivers of the same name. A null device throws NullPointerException.
          for (int i = 0; i < providers.length; i++) {
              
              if (!device.equals(providers[i].getDeviceName()))
            	  continue;
              
              Resource[] res = providers[i].getResources();
              
              if (res == null)
            	  return null;
              
              Vector ports = new Vector();
              
              for (int j = 0; j < res.length; j++) {
                  if ((res[j].getType() & 1) != 0)
                      ports.addElement(res[j]);
              }
              
              if (ports.isEmpty())
            	  return null;
              
             portDriver[] devDrivers = createPortDrivers(ports);
             
             for (int j = 0; j < devDrivers.length; j++)
                 ctiports.put(devDrivers[j].getPortName(), devDrivers[j]);
             
             return devDrivers;
          }

          return null;
      }
    
    /**
     * Wraps each port resource in a new CTIPort bound to this manager; the array keeps the order
     * of the vector.
     */
    protected  portDriver[] createPortDrivers(Vector ports) {
        CTIPort devices[] = new CTIPort[ports.size()];

        for (int j = 0; j < ports.size(); j++) 
            devices[j] = new CTIPort((Port) ports.elementAt(j),this);
        
        return devices;
    }

    public String[] getDeviceNames() {
        if (providers == null)
            return new String[0];

        // One name per provider that had resources, in the order the bundle returned them.
        String[] devnames = new String[providers.length];

        for (int i = 0; i < providers.length; i++)
            devnames[i] = providers[i].getDeviceName();

        return devnames;
    }

    /**
     * Gets a CTIPort by its name
     *
     * @param portName name of port
     * @return CTIPort
     */
    public CTIPort getPortByName(String portName) {
        // Only the part after the last dot is the lookup key, e.g. "dev.line3" looks up "line3"; a
        // name without a dot is used whole.
        int n = portName.lastIndexOf('.');

        return (CTIPort) ctiports.get(n == -1 ? portName : portName.substring(n + 1));
    }

    /**
     * Gets a CTIPort by its routing label or resource name
     *
     * @param label routing label or resource name of port
     * @return CTIPort
     */    
    public CTIPort getPortByLabel(String label) {
        if (label == null)
            return null;

        // A label containing a dot is matched only against routing labels. Any other label is
        // matched against the port name, then against the name of the port's route socket when
        // that socket is a Resource. Hashtable enumeration order is unspecified, so when several
        // ports match, which one is returned is not defined.
        if (label.indexOf('.') != -1) {
            Enumeration en = ctiports.elements();
            while (en.hasMoreElements()) {
                CTIPort ctiport = (CTIPort) en.nextElement();

                if (ctiport.getRoutingLabel().equals(label))
                    return ctiport;
            }
        } else {
            Enumeration en = ctiports.elements();
            while (en.hasMoreElements()) {
                CTIPort ctiport = (CTIPort) en.nextElement();

                if (ctiport.getPortName().equals(label))
                    return ctiport;

                RouteSocket rs = ctiport.getRouteSocket();

                if (rs instanceof Resource)
                    if (((Resource) rs).getName().equals(label))
                        return ctiport;
            }
        }

        return null;
    }
    
    
    
    public String getApplicationParametersString() {
        return resourceBundle.getApplicationParametersString();
    }

    public String getDeviceName() {
        return "Resource Manager";
    }

    /**
     * This method returns availabale codecs of resources
     *
     * @return   codecs of resources
     */
    public static WavAudioFormat[] getAvailableCodecs() {
        // Software converter codecs followed by the codecs common to all voice resources, as
        // computed by getCodecs.
        return withAudioConverter(getCodecs());
    }


    WavAudioFormat[] getAvailableCodecs(Resource port) {
        WavAudioFormat[] hdFms;

        // A voice resource supplies its own codecs for argument 1; any other resource uses the
        // codecs field.
        if ((port.getType() & 2) != 0)
            hdFms = ((VoiceResource) port).getAvailableCodecs(1);
        else
            hdFms = codecs;

        return withAudioConverter(hdFms);
    }

    // software converter codecs first, then hardware codecs not already listed
    private static
    WavAudioFormat[] withAudioConverter(WavAudioFormat[] hdFms) {
        Vector fms = new Vector();

        // Converter codecs come first, and a hardware codec equal to one of them is listed once,
        // e.g. converter [A, B] and hardware [B, C] give [A, B, C].
        WavAudioFormat[] swFms = AudioConverter.getAvailableCodecs();

        for (int i=0; i < swFms.length; i++)
          fms.addElement(swFms[i]);

        if (hdFms != null) {
	        for (int i=0; i < hdFms.length; i++)
	          if (!fms.contains(hdFms[i])) 
	          	fms.addElement(hdFms[i]);
        }

        WavAudioFormat[] wafs = new WavAudioFormat[fms.size()];
        fms.copyInto(wafs);

        return wafs;
    }

    /**
     * Plays a tone on the CTIPort until a masked digit arrives, the operation
     * is terminated or the timeout expires.
     *
     * @param ctiport CTIPort instance
     * @param tone name or definition of user dialtone
     * @param mask dtmf masks
     * @param timeout timeout value
     * @see com.smile.telephony.ToneGenerator
     */

    public String playTone(CTIPort ctiport, String tone, char[] mask, int timeout) {
        Port port = ctiport.getPort();

        String result = "TIMEOUT";

        // Ports with type bit 0x1000 generate the tone on a DSP resource in a repeating loop,
        // except "Comfort Noise", which takes the generated-audio path below.
        if ((port.getType() & 0x1000)!=0 && !tone.equals("Comfort Noise")) {
            DspResource dsp = (DspResource) getResource(port, 2048, 1);

            if (dsp == null) {
                ResourceStore.error(ctiport.getPortName()+" playTone",
                    new Exception("DSP resource not available"));
                return "ERROR";
            }

            // An unknown tone name yields null and the result FORMAT. Entries 0 and 1 are passed
            // to sendSignal together with entry 2, and entry 3 serves as the pause.
            int[] tonedef = ToneGenerator.getDef(tone);

            if (tonedef == null)
                return "FORMAT";

            // The number of cycles is the timeout in seconds times 1000, divided by
            // tonedef[2]+tonedef[3] and rounded up. For example, timeout 10 with 400 and 200 gives
            // ceil(10000/600) = 17. A timeout of -1 gives a negative count, so the loop does not
            // run and TIMEOUT is returned.
            int count = (int) Math.ceil(((double) timeout * 1000.0) / ((double) tonedef[2] + (double) tonedef[3]));
            // Integer division turns the pause into whole seconds for getDigits. A pause below
            // 1000 becomes 0, so the thread sleeps tonedef[3] milliseconds instead, e.g. 200 gives
            // pause 0 and a 200 ms sleep.
            int pause = tonedef[3]/1000;
            for (int i = 0; i < count; i++) {
                dsp.sendSignal(tonedef[0], tonedef[1], tonedef[2]);
                if (pause == 0) {
                    try {
                        Thread.sleep(tonedef[3]);
                    } catch (Exception ie) { }
                }
                
                // Waits for one digit with ignoreOther true, so digits outside the mask are
                // dropped and masked digits are appended to digitsBuffer.
                result = getDigits(ctiport, 1, pause, mask, true, true);

                if (!result.equals("TIMEOUT"))
                    break;

                if (ctiport.isDisconnected())
                    return "DISCONNECT";

                // Any port status other than these two ends the loop with TERMINATION.
                if (!ctiport.getPortStatus().equals("playing tone") && !ctiport.getPortStatus().equals("call arrived"))
                    return "TERMINATION";

            }
            return result;
        }

        // A timeout of -1 plays the generated tone once, passing -1 on to the resource.
        if (timeout == -1)
            return playGenTone(ctiport, tone, mask, -1);

        // The tone is replayed for as long as it ends with EOF, and the remaining seconds are
        // recomputed from a fixed end time. For example, timeout 5 and a tone lasting 2 s gives a
        // second call with time 3. Any result other than EOF is returned at once.
        long end = System.currentTimeMillis()+timeout*1000;

        int time = timeout;
        do {
          result = playGenTone(ctiport, tone, mask, time);

          if (!result.equals("EOF"))
            return result;

          time =(int)((end - System.currentTimeMillis()) / 1000);
        } while(time > 0);

        return "TIMEOUT";
    }


    /**
     * Sends DTMF digits to the voice channel.
     *
     * @param ctiport CTIPort instance
     * @param str string of dtmf
     */
    public String sendDigits(CTIPort ctiport, String str) {

        // The DSP resource attached here with mode 1 is not released by this method.
        DspResource dsp = (DspResource) getResource(ctiport.getPort(), 2048, 1);
        
        if (dsp == null) {
            ResourceStore.error(ctiport.getPortName()+" sendDigits",
                new Exception("DSP resource not available"));
            return "ERROR";
        }

        dsp.sendDigits(str);

        return "OK";
    }

    /**
     * Collects DTMF digits from the voice channel.
     *
     * @param ctiport CTIPort instance
     * @param count count of digits
     * @param timeout timeout value
     * @param mask DTMF masks
     * @param withMasked if true store masked digits on CTIPort
     * @param ignoreOther ignores other digits
     */

    public String getDigits(CTIPort ctiport, int count, int timeout, char[] mask, boolean withMasked, boolean ignoreOther) {

        Port port = ctiport.getPort();

        // The DSP resource is requested with mode 2, unlike the sending methods, which use mode 1
        // or 3.
        DspResource dsp = (DspResource) getResource(port, 2048, 2);

        if (dsp == null) {
            ResourceStore.error(ctiport.getPortName()+" getDigits",
              new Exception("DSP resource not available"));
            return "ERROR";
        }

        for (int i = 0; i < count; i++) {

            // Only while waiting for the first digit does a PipeSocket DSP get the mask. It is
            // cleared right after, so later digits are read without it.
            if (i == 0 && dsp instanceof PipeSocket)
              ((PipeSocket)dsp).setDigitMask(mask);

            char ch = dsp.retriveSignal(timeout);

            if (i == 0 && dsp instanceof PipeSocket)
              ((PipeSocket)dsp).setDigitMask(null);

            // Each control character returned by retriveSignal ends collection at once with a
            // fixed result; any other character is treated as a digit.
            switch (ch) {
              case '\u001e' : case '\u001f':
                   return "FAX";

              case '\u001b' : return "ERROR";

              case '\u001d' : return "DISCONNECT";

              case '\u001c' : return "TERMINATION";

              case '\u001a' : return "TIMEOUT";

              default        :
                  // A masked digit ends collection with DTMF. It is appended to digitsBuffer when
                  // withMasked is set; otherwise it is stored in breakDigit and not appended.
                  for (int j = 0; j < mask.length; j++)
                      if (ch == mask[j]) {
                        if (withMasked)
                          ctiport.digitsBuffer += ch;
                        else
                          ctiport.breakDigit = String.valueOf(ch);
                        return "DTMF";
                      }

                  // Unmasked digits are kept unless ignoreOther is set, and the loop goes on until
                  // count digits have been read.
                  if (!ignoreOther)
                    ctiport.digitsBuffer += ch; 
            }
        }

        // digitsBuffer is not cleared here, so digits left by earlier calls count toward this
        // result. For example, count 0 with an empty buffer gives TIMEOUT.
        return ctiport.digitsBuffer.length()==0 ? "TIMEOUT" : "DTMF";
    }

    public String playGenTone(CTIPort ctiport, String tone, char[] mask, int timeout) {

        VoiceResource vr = (VoiceResource) getResource(ctiport.getPort(),
                                 2, 3);

        if (vr == null) {
            ResourceStore.error(ctiport.getPortName()+" play",
                new Exception("Voice resource not available"));
            return "ERROR";
        }

        // The codec list is only checked for null. The tone is always generated as PCM_LINEAR16,
        // and play falls back to the converter if the resource rejects that format.
        WavAudioFormat[] awf = vr.getAvailableCodecs(2);

        if (awf == null)
            return "FORMAT";

        WavAudioFormat codec = null;

        // A tone that ToneGenerator cannot produce as PCM_LINEAR16 returns FORMAT.
        byte[] data = ToneGenerator.get(tone, WavAudioFormat.PCM_LINEAR16);

        if (data != null)
            codec = WavAudioFormat.PCM_LINEAR16;

        if (data == null)
            return "FORMAT";

       InputStream voicedata = new ByteArrayInputStream(data);

        return play(ctiport, voicedata, mask, timeout, codec);
    }

    public String play(CTIPort ctiport, String ttsdata, char[] mask, int timeout) {
        VoiceResource vr = (VoiceResource) getResource(ctiport.getPort(),
                                 2, 3);

        if (vr == null) {
            ResourceStore.error(ctiport.getPortName()+" play",
                new Exception("Voice resource not available"));
            return "ERROR";
        }

        WavAudioFormat[] awf = vr.getAvailableCodecs(2);

        if (awf == null)
            return "FORMAT";

        WavAudioFormat codec = null;

        InputStream voicedata = null;

        return play(ctiport, voicedata, mask, timeout, codec);
    }


    /**
     * Plays voice data on the voice channel.
     *
     * @param ctiport CTIPort instance
     * @param file voice file; if its WAV header can't be parsed the resource plays the file by path
     * @param mask DTMF masks
     * @param timeout timeout value
     * @return result
     */
    public String play(CTIPort ctiport, File file, char[] mask, int timeout) throws IOException {
        VoiceResource vr = (VoiceResource) getResource(ctiport.getPort(),
                                 2, 3);

        if (vr == null) {
            ResourceStore.error(ctiport.getPortName()+" play",
                new Exception("Voice resource not available"));
            return "ERROR";
        }

        // The codec list is only checked for null; the actual format comes from the file header.
        WavAudioFormat[] formats = vr.getAvailableCodecs(2);

        if (formats == null)
            return "FORMAT";

        WavAudioFormat codec = null;

        InputStream voicedata = null;

        if (voicedata == null) {
           voicedata = new FileInputStream(file);

           wavFormatHeader hdr = new wavFormatHeader();

           try {
              // parseWavHeader fills hdr and returns the stream to read audio data from, and the
              // codec is taken from the parsed header.
              voicedata = new WaveParser().parseWavHeader(voicedata, hdr);
              codec = hdr.getAudioFormat();
           }
            catch (IOException ie) {
             try {
              voicedata.close();
             } catch (IOException ie1) { }
              return convertVoiceResult(vr.play(file.getAbsolutePath(), mask, timeout));
           }
        }

        // with a timeout the file is repeated until the timeout expires
        String result;
        try {
          if (timeout > 0)
            voicedata = new CyclePlaybackStream(voicedata);
          // The finally block closes the outermost stream, which is the CyclePlaybackStream when
          // one was wrapped, on every path including exceptions.
          result = play(ctiport, voicedata, mask, timeout, codec);
        } finally {
          voicedata.close();
        }

        return result;
    }


    /**
     * Plays voice data from the stream on the port.
     *
     * @param ctiport CTIPort instance
     * @param voicedata stream with voice data
     * @param mask DTMF mask
     * @param timeout timeout value
     * @param codec audio format of the voice data
     * @return result
     */
    public String play(CTIPort ctiport, InputStream voicedata, char[] mask, int timeout, WavAudioFormat codec) {
        Port port = ctiport.getPort();

        VoiceResource vr = (VoiceResource) getResource(port,
            2, 3);

        if (vr == null) {
            ResourceStore.error(ctiport.getPortName()+" play",
                new Exception("Voice resource not available"));
            return "ERROR";
        }

        // The numeric result is mapped by convertVoiceResult, so 16384 becomes FORMAT and codes
        // that are not listed become ERROR.
        int result = play(vr, voicedata, mask, timeout, codec);

        return convertVoiceResult(result);
    }


    public int play(VoiceResource vr, InputStream voicedata, char[] mask, int timeout, WavAudioFormat codec) {
        int result = vr.play(voicedata, mask, timeout, codec);

        // format not supported by the resource: retry through the software converter
        if (result == 16384) {

            // The converter builds a stream that transcodes from codec into one of the resource's
            // playback codecs, returned for argument 2. A null stream means no conversion path
            // exists, and the 16384 result is kept.
            AudioConverter acv = new AudioConverter();

            WavAudioFormat[] avlcodecs = vr.getAvailableCodecs(2);

            ConvertedInputStream cin = acv.getInputStream(voicedata, codec, avlcodecs);

            if (cin != null) {
                AudioCodec playcodec = cin.getEncoder();

                // Playback uses the WAV format of the encoder the converter picked, and the
                // converted stream is released after play returns.
                result = vr.play(cin, mask, timeout, AudioCodec.getWavAudioFormat(playcodec));

                cin.release();
            }
        }

        return result;
    }

    /**
     * Records voice data on the voice channel.
     *
     * @param ctiport CTIPort instance
     * @param voicedata stream for recording
     * @param mask DTMF mask
     * @param timeout timeout value
     * @return result
     */

    public String record(CTIPort ctiport, OutputStream voicedata, char[] mask, int silence, int timeout, WavAudioFormat codec) {
        Port port = ctiport.getPort();

        // The voice resource for recording is requested with mode 2, and the playback methods use
        // mode 3.
        VoiceResource vr = (VoiceResource) getResource(port,
            2, 2);

        if (vr == null) {
            ResourceStore.error(ctiport.getPortName()+" record",
                new Exception("Voice resource not available"));
            return "ERROR";
        }

        int result = record(vr, voicedata, mask, silence, timeout, codec);

        // For port types 4 and 7 a whole second attempt, converter fallback included, is made when
        // the first ends with 16384; other port types get FORMAT.
        if (result == 16384) {
            if (port.getPortType() == 4 || port.getPortType() == 7)
              result = record(vr, voicedata, mask, silence, timeout, codec);
        }

        return convertVoiceResult(result);
    }

    public int record(VoiceResource vr, OutputStream voicedata, char[] mask, int silence, int timeout, WavAudioFormat codec) {
        int result = vr.record(voicedata, mask, silence, timeout, codec);

        // format not supported by the resource: retry through the software converter
        if (result == 16384) {

            AudioConverter acv = new AudioConverter();

            // Recording mirrors playback: the converter output stream accepts data in one of the
            // resource's codecs for argument 1 and writes it in the requested codec.
            WavAudioFormat[] avlcodecs = vr.getAvailableCodecs(1);

            ConvertedOutputStream cout = acv.getOutputStream(voicedata, codec, avlcodecs);

            if (cout != null) {

                AudioCodec reccodec = cout.getDecoder();

                result = vr.record(cout, mask, silence, timeout, AudioCodec.getWavAudioFormat(reccodec));

                cout.release();
            }
        }

        return result;
    }


    private String convertVoiceResult(int result) {

        // Both 0 and 512 map to EOF, and any code not listed here, negative ones included, maps to
        // ERROR.
        switch (result) {
             case 0     : return "EOF";
             case 2     : return "SILENCE";
             case 8     : return "DISCONNECT";
             case 32    : return "TIMEOUT";
             case 64    : return "DTMF";
             case 256   : return "TERMINATION";
             case 512   : return "EOF";
             case 8192  : return "FAX";
             case 16384 : return "FORMAT";
        }

        return "ERROR";
    }

    /**
     * Send fax information to the remote side.
     *
     * @param ctiport CTIPort instance
     * @param file Fax file
     * @param startpage Fax start page number
     * @param isHighResolution fax resolution
     * @param issueVoiceRequest passed to the fax resource
     * @return result
     */
    public String sendFax(CTIPort ctiport,File file, int startpage, boolean isHighResolution, boolean issueVoiceRequest) {
        Port port = ctiport.getPort();

        FaxResource fr = (FaxResource) getResource(port,
                              4, 3);

        if (fr == null) {
            ResourceStore.error(ctiport.getPortName()+" sendFax",
                new Exception("Fax resource not available"));
            return "ERROR";
        }

        // The header info and local ID are set on the fax resource before transmit starts.
        fr.setHeaderInfo(ctiport.faxHeader);

        fr.setLocalID(ctiport.faxLocalID);

        int result = fr.transmit(file, startpage, isHighResolution, issueVoiceRequest);

		// The page count and remote ID are copied to the port whatever the result. The fax
		// resource is then unrouted and released, unless it is the port itself.
		ctiport.transferredPages = fr.getTransferredPages();
        ctiport.faxRemoteID = fr.getRemoteID();

        releaseResource(port, fr, 3);

        return convertFaxResult(result);
    }

    /**
     * Retrive fax information to the file from the remote side.
     *
     * @param ctiport CTIPort instance
     * @param file Fax file
     * @param pollingMode retrive fax information in polling mode
     * @param issueVoiceRequest passed to the fax resource
     * @return result
     */

    public String receiveFax(CTIPort ctiport,File file, boolean pollingMode, boolean issueVoiceRequest) {
        Port port = ctiport.getPort();

        FaxResource fr = (FaxResource) getResource(port,
                              4, 3);

        if (fr == null) {
            ResourceStore.error(ctiport.getPortName()+" receiveFax",
                       new Exception("Fax resource not available"));
            return "ERROR";
        }

        // Receiving sets only the local ID, with no header info.
        fr.setLocalID(ctiport.faxLocalID);

        int result = fr.receive(file, pollingMode, issueVoiceRequest);

        ctiport.transferredPages = fr.getTransferredPages();
        ctiport.faxRemoteID = fr.getRemoteID();

        releaseResource(port, fr, 3);

        return convertFaxResult(result);
    }

    private String convertFaxResult(int result) {
        // Only -1 maps to ERROR; any code not listed maps to DISCONNECT.
        switch (result) {
             case 0  : return "EOF";
             case -1 : return "ERROR";
             case 1  : return "POLLING";
             case 2  : return "FORMAT";
             case 3  : return "COMMUNICATION ERROR";
             case 4  : return "DISCONNECT";
             case 5  : return "TIMEOUT";
             case 6  : return "USER STOP";
             case 7  : return "COMPATIBILITY";
             case 8  : return "NO POLL";
             case 9  : return "TERMINATION";
        }

        return "DISCONNECT";
    }


    /**
     * Sets up both directions before a call. A MediaSocket side gets the other port's socket as
     * its routed socket when that is a PipeSocket, otherwise whatever getResource returns for type
     * 64 on the other port. It returns false as soon as either setRoutedSocket refuses.
     */
    boolean preRoute(Port port1, Port port2) {
        RouteSocket socket1 = port1.getRouteSocket();
        RouteSocket socket2 = port2.getRouteSocket();

        if (socket1 == null || socket2 == null)
            return false;

        if (socket1 instanceof MediaSocket) {
            if (!(socket2 instanceof PipeSocket)) {
              socket2 = (RouteSocket)getResource(port2, 64, 3);
            }
            if (!((MediaSocket)socket1).setRoutedSocket(socket2))
             return false;
        }

        // socket2 may have been replaced above, so this test and the routing below use the
        // attached resource rather than the port's own socket.
        if (socket2 instanceof MediaSocket) {
          if (!(socket1 instanceof PipeSocket)) {
            socket1 = (RouteSocket)getResource(port1, 64, 3);
          }
          if (!((MediaSocket)socket2).setRoutedSocket(socket1))
            return false;
        }

        return true;
    }


    boolean route(Port port1, Port port2, int mode) {
        RouteSocket msocket = port1.getRouteSocket();
        RouteSocket ssocket = port2.getRouteSocket();

        if (msocket == null || ssocket == null)
            return false;

        int mType = msocket.getSocketType();
        int sType = ssocket.getSocketType();

        // different socket types are bridged through an attached socket resource
        if (mType != sType) {
            // Only the type pairs 1/2 and 2/1 are bridged: the type-64 resource attached to the
            // type-1 side routes to the other port with mode 3. Any other mismatch returns false.
            if (mType == 1 && sType == 2) {
                Resource mres = getResource(port1, 64, 3);
                if (mres != null) {
                    if (((RouteSocket)mres).route(port2, 3))
                        return true;
                }
            } else
                if (mType == 2 && sType == 1) {
                    Resource sres =  getResource(port2, 64, 3);
                    if (sres != null) {
                        if (((RouteSocket)sres).route(port1, 3))
                          return true;
                    }
                }

            return false;
        }

        // For any mode other than 3, only the second port's socket routes toward port1.
        if (mode != 3) 
            return ssocket.route(port1, mode);

        // Mode 3 routes both directions with mode 1, in an order that depends on whether port1 is
        // a MediaSocket. If the second step fails, the first is undone, so no one-way route is
        // left.
        if (port1 instanceof MediaSocket) {
            if (!ssocket.route(port1, 1))
                return false;

            if (!msocket.route(port2, 1)) {
                ssocket.unroute(port1, 1);
                return false;
            }
        } else {
            if (!msocket.route(port2, 1))
                return false;

            if (!ssocket.route(port1, 1)) {
                msocket.unroute(port2, 1);
                return false;
            }
        }

        return true;
    }

    void unroute(Port port1, Port port2) {
        RouteSocket msocket = port1.getRouteSocket();
        RouteSocket ssocket = port2.getRouteSocket();

        if (msocket == null || ssocket == null)
            return;

        int mType = msocket.getSocketType();
        int sType = ssocket.getSocketType();

        // Mismatched types are unrouted through the type-64 resource found, not newly attached, on
        // the type-1 side. Equal types are unrouted in both directions with mode 1.
        if (mType != sType) {
            if (mType == 1 && sType == 2) {
                Resource ipm = msocket.findResource(64);
                if (ipm != null)
                   ((RouteSocket)ipm).unroute(port2, 3);
            }
            else if (mType == 2 && sType == 1) {
                Resource ipm = ssocket.findResource(64);
                if (ipm != null)
                  ((RouteSocket)ipm).unroute(port1, 3);
            }
            return;
        }

        msocket.unroute(port2, 1); 
        ssocket.unroute(port1, 1);
    }

    boolean routeMix(CTIPort master, CTIPort slave, Mixer mix, int mode) {
        if (slave == null)
            return false;

        RouteSocket msocket = master.getRouteSocket();
        RouteSocket ssocket = slave.getRouteSocket();

        if (msocket == null || ssocket == null)
            return false;

        // The mixer is chosen in this order: the given mix, a type-32 resource found on the
        // master's socket, one found on the slave's socket, and finally a new Mixer from getMixer.
        Resource mixer = mix;

        if (mixer == null)
            mixer = msocket.findResource(32);

        if (mixer == null)
            mixer = ssocket.findResource(32);

        if (mixer == null)
            mixer = getMixer(master.getPort(), slave.getPort());

        // The master is routed to the mixer with mode 3 and the slave with the given mode. If the
        // slave fails, the master's route is undone.
        if (!msocket.route(mixer, 3))
            return false;

        if (!ssocket.route(mixer, mode)) {
            msocket.unroute(mixer, 3);
            return false;
        }

        return true;
    }

  private
  Mixer getMixer(Port port1, Port port2) {
      if (port1 instanceof VideoResource && port2 instanceof VideoResource) {

        if (((VideoResource)port1).getVideoMode() != -1 && ((VideoResource)port2).getVideoMode() != -1)
          return new Mixer();
        else
          return new Mixer();

      } else 
        return new Mixer();
  }



  // the port itself if it has the requested type, otherwise a resource attached to its socket
  private Resource getResource(Port port, int type, int mode) {

      RouteSocket socket = port.getRouteSocket();

      // Without a route socket nothing can be attached, so the port itself is returned when its
      // type matches and null otherwise.
      if (socket == null)
          return  (port.getType() & type) != 0 ? (Resource)port : null;

      if ((port.getType()& type) != 0) {
          return (Resource) port;
      }

      // The mode is passed through unchanged, and the resource stays attached until
      // releaseResource unroutes it or releaseResources detaches it.
      Resource rs = socket.attachResource(type, mode);
      
      return rs;
  }

  private boolean releaseResource(Port port, Resource rs, int mode) {
      RouteSocket socket = port.getRouteSocket();

      // The inner if belongs to the outer one. With no socket, or when rs is the port itself,
      // nothing is done and true is returned.
      if (socket != null)
      if (port != rs) {
        // rs is released only after a successful unroute; a failed unroute returns false and
        // leaves rs unreleased.
        if (!socket.unroute(rs, mode))
          return false;
      
        rs.release();
      }

      return true;
  }

  void releaseResources(Port port, boolean all) {
      RouteSocket socket = port.getRouteSocket();

      if (socket != null)
        socket.releaseResources(all);
  }

  boolean releaseResource(Port port, Resource rs) {
      // Uses mode 3, matching the mode most callers attach resources with.
      return releaseResource(port, rs, 3);
  }

  void stopOperation(Port port, boolean all) {
       // The port is released before the resources attached to its socket.
       port.release();
       releaseResources(port, all);
  }


    public String routeCall(CTIPort ctiport, String number,
        int timeout, String filename, String termmask,
        String calling, String resApp, CallInfo callInfo,
            Map parameters) {

        // The request is not kept here. Waiting ports find it through RouteRequest.getRouteRequest
        // in the polling loop, and getRoute supplies the result.
        RouteRequest route_request = new RouteRequest(ctiport,
            number, timeout, filename, termmask,
                calling, resApp,callInfo,parameters);

        notifyWaitingPorts();

        String result = route_request.getRoute();

        return result;
    }

    public synchronized
    void notifyWaitingPorts() {
        // Wakes run() from its timed wait on this monitor, so it polls at once instead of after up
        // to 100 or 1000 ms.
        notify();
    }

    public void onRouting(CTIPort inbound, CTIPort outbound) { }

    public void addEventListener(CTIPort ctiport) {
        // Registers a port for the PortThread path: the entry has no deadline, watches for both
        // inbound calls and route requests, and sets the status "waiting call".
        waitingPorts.add(new WaitingPort(ctiport));
    }


    /**
     * Handles one result off the polling thread, then resets the status and adds the entry back,
     * so the port keeps waiting after each event.
     */
    class PortThread extends Thread {
        WaitingPort wp;
        
        public PortThread(WaitingPort wp) {
            this.wp = wp;
        }
        
        public void run() {
            
            try {
                wp.ctiport.processEvent(wp.result, wp.request);
            }
            catch (Exception e) {
                // An exception from processEvent is logged and does not stop the entry from being
                // registered again.
                ResourceStore.error("PortThread",e);
            }
            
            wp.ctiport.setStatus("waiting call");
            
            // The request is cleared so the entry holds none when it rejoins the poll.
            wp.request = null;

            waitingPorts.add(wp);
        }
        

    }


    class WaitingPort {
        /**
         * in and out select whether the poll checks for inbound calls and for route requests;
         * endtime is an absolute deadline in milliseconds.
         */
        boolean in;
        boolean out;

        long endtime;
        CTIPort ctiport;
        /**
         * Stays -1 until the poll assigns a result.
         */
        int result = -1;
        RouteRequest request;
        
        /**
         * True selects dispatch to a new PortThread; false wakes the thread blocked in waitCall.
         */
        boolean newway;

        public WaitingPort(CTIPort ctiport) {
            this.ctiport = ctiport;
            // Long.MAX_VALUE means the entry never times out.
            endtime = Long.MAX_VALUE;
            in = true;
            out = true;
            
            newway = true;
            
            ctiport.setStatus("waiting call");
        }

        public WaitingPort(CTIPort ctiport, int timeout, boolean in, boolean out) {
            this.ctiport = ctiport;
            // The timeout in seconds is multiplied as a long, e.g. 3 gives now plus 3000. This
            // constructor leaves newway false and does not change the port status.
            endtime = System.currentTimeMillis() + timeout*1000L;
            this.in = in;
            this.out = out;
        }
    }

    // polls waiting ports for inbound calls and route requests, and checks disconnect listeners
    public void run() {
        while(true) {
         try {

          long checkTime = System.currentTimeMillis();

          // Iterates backwards so that removeElementAt(i) does not skip the next entry.
          for (int i = waitingPorts.size()-1; i >= 0; i--) {

            WaitingPort wp = (WaitingPort)waitingPorts.get(i);

            int result = -1;

            String ps = wp.ctiport.getPortStatus();

            // Checks run in priority order: a status other than "waiting call" or "waiting" gives
            // 5, then a passed deadline gives 0, then an inbound call from waitCall(0), and last a
            // pending route request, which gives 1.
            if (!ps.equals("waiting call") && !ps.equals("waiting")) {
               result = 5;
            } else

            if (wp.endtime < checkTime)
              result = 0;  
            else {

             if (wp.in) {

               result = wp.ctiport.getPort().waitCall(0);

               // A waitCall result of 0 counts as no call yet, so the route request check can
               // still run.
               if (result == 0)
                 result = -1;
             }

             if (result == -1)
             if (wp.out) {
               wp.request = RouteRequest.getRouteRequest(wp.ctiport);

               if (wp.request != null)
                 result = 1;
             }

            }

            if (result != -1) {
              wp.result = result;
              // The entry is removed before dispatch. notify runs under the port's monitor,
              // matching the wait in waitCall.
              waitingPorts.removeElementAt(i);
              
              if (wp.newway) {
                  new PortThread(wp).start();
              }
              else
                synchronized (wp.ctiport) {
                    wp.ctiport.notify();
                }

            }
          }

          // A disconnected listener is removed, and remoteDisconnect runs only if that removal
          // succeeded, so each listener fires at most once. Exceptions from one listener are
          // ignored.
          for (int i = disconnect_listeners.size()-1; i >= 0; i--) {
            try {
             DisconnectListener dl = (DisconnectListener) disconnect_listeners.elementAt(i);

             CTIPort ctiport = dl.getCTIPort();

             if (dl.isDisconnected())
              if (removeDisconnectListener(dl))
               ctiport.remoteDisconnect();
             
            } catch (Exception e1) {} 
          }

         }
          catch (Throwable t) { t.printStackTrace(); }


          // Any Throwable from a pass is printed and the loop continues. It sleeps 100 ms while
          // some registered port is not in waitingPorts, otherwise 1000 ms, e.g. 3 entries for 4
          // ports gives 100.
          int sleeptime = waitingPorts.size() < ctiports.size() ? 100 : 1000;

          synchronized (this) {
            try {
              wait(sleeptime);
            } catch (InterruptedException e) { }
          }

        }
    }

    public int waitCall(CTIPort ctiport, int timeout, boolean wait_inbound, boolean routing) {
        int result = 0;

        WaitingPort wp = new WaitingPort(ctiport, timeout, wait_inbound, routing);
        
        // The entry is added while holding the port's monitor, so the poll cannot notify before
        // this thread is waiting.
        synchronized (ctiport) {
           waitingPorts.add(wp);
           try {
             // The wait has no timeout and ends when the poll notifies, for instance with result 0
             // once the deadline passes. An interrupt returns whatever result holds, possibly -1.
             ctiport.wait();
             } catch (InterruptedException ie) { }
        }
       
        result = wp.result;

        // When a route request was picked up, the result of its process() replaces the poll result
        // 1.
        if (wp.request != null)
         result = wp.request.process(ctiport);

        return result;
    }

    public boolean acceptCall(CTIPort ctiport, int rings) {
        Port port = ctiport.getPort();

        // Result 1 accepts at once. Result 2 plays ringback for rings times the Ringback time,
        // e.g. 3 rings with time 2 gives timeout 6, and accepts unless the call was disconnected
        // meanwhile. Any other result returns false.
        switch (port.acceptCall(rings)) {
            case 1: return true;
            case 2:

                if (rings > 0)
                    playTone(ctiport, "Ringback", new char[0], rings*ToneGenerator.getTime("Ringback"));

                if (!port.isCallDisconnected())
                    return true;
        }

        return false;
    }

    public boolean answerCall(CTIPort ctiport) {
       return ctiport.getPort().answerCall(0);
    }

    public void dropCall(CTIPort ctiport, int causeValue, String descriptionint) {
    }


    public String makeCall(CTIPort ctiport, String number, int timeout, CallInfo callInfo, CTIPort routingPort) {
        Resource dsp = null;

        Port port = ctiport.getPort();

       // An empty number is accepted only on port types 0 and 1.
       if (number.length() == 0 && port.getPortType() != 0 && port.getPortType() != 1)
         return "FORMAT";

         // With a routing port, preRoute must succeed; without one, a type-2 port needs a DSP
         // resource attached for the length of the call.
         if (routingPort != null) {
            if (!preRoute(port, routingPort.getPort()))
                return "COMPATIBILITY";
         } else
         if (port.getPortType() == 2) {
           dsp = getResource(port, 2048, 3);

           if (dsp == null) {
             ResourceStore.error(ctiport.getPortName()+" makeCall",
                new Exception("DSP Resource not available"));
             return "NOT AVAILABLE";
           }
         }

         String result = port.makeCall(number, timeout, callInfo);

         // On ERROR the DSP is released and the port's own error message is logged.
         if (result.equals("ERROR")) {
              if (dsp != null)
               releaseResource(port, dsp, 3);
              
              ResourceStore.error(ctiport.getPortName()+" makeCall", new Exception(port.getErrorMessage()));
              
             return "ERROR";
         }

         // without routing, follow call progress until a final result or the timeout
         if (routingPort == null)
         if ( result.equals("ALERTED")     || result.equals("PROGRESS") ||
              result.equals("INBAND")      || result.equals("NO ANSWER")||
              result.equals("NO RINGBACK")) {

             // This becomes the result if progress keeps reporting PROGRESS, INBAND or ALERTED
             // until the time runs out. The remaining seconds are recomputed from a fixed end
             // time.
             result = "NO ANSWER";

             long etime = System.currentTimeMillis()+timeout*1000;

             String res;
             do {
                res = port.progressCall(timeout);

                if (!res.equals("PROGRESS") && !res.equals("INBAND") &&
                    !res.equals("ALERTED")) {

                    result = res;

                    break;
                }

                timeout = (int) ((etime - System.currentTimeMillis()) / 1000);

             } while (timeout > 0);
         }

         // For BUSY the port's disconnect cause is copied to the CTIPort.
         if (result.equals("BUSY"))
          ctiport.setCause(port.getDisconnectCause());

         // The DSP attached above is released on every path that gets past the ERROR check.
         if (dsp != null)
            releaseResource(port, dsp, 3);

         return result;
    }


    public String makeCall(CTIPort ctiport, String number, CallInfo callInfo, CTIPort routingPort) {
        Resource dsp = null;

        Port port = ctiport.getPort();

       // Same checks as the method above, but with no progress loop; the timeout passed to the
       // port depends only on the port type.
       if (number.length() == 0 && port.getPortType()!=0 && port.getPortType()!=1) return "FORMAT";

       if (routingPort != null) {
            if (!preRoute(port, routingPort.getPort()))
                return "COMPATIBILITY";
       } else
       if (port.getPortType() == 2) {
           dsp = getResource(port, 2048, 3);

           if (dsp == null) {
             ResourceStore.error(ctiport.getPortName()+" makeCall",
                new Exception("DSP Resource not available"));
             return "NOT AVAILABLE";
           }
       }

       // timeout depends on the port type
       int timeout = 4;
       
       // For example, type 3 gives 2, types 1, 2 and 6 give 5, types 0 and 5 give 1, and any other
       // type keeps 4.
       switch (port.getPortType()) {
           case 0 :
           case 5 :
                    timeout = 1; break;
           case 1 :
           case 2 :
                    timeout = 5; break;
           case 3 :
                    timeout = 2; break;
           case 6 :
                    timeout = 5; break;
       }
       
         String result = port.makeCall(number, timeout, callInfo);

         if (result.equals("ERROR")) {
             if (dsp != null)
                releaseResource(port, dsp, 3);
              
             ResourceStore.error(ctiport.getPortName()+" makeCall", new Exception(port.getErrorMessage()));

            return "ERROR";
         }

         if (result.equals("BUSY"))
          ctiport.setCause(port.getDisconnectCause());

         if (dsp != null)
            releaseResource(port, dsp, 3);

         return result;
    }

    public String progressCall(CTIPort ctiport, int timeout, boolean full) {
        Resource dsp = null;

        Port port = ctiport.getPort();

         if (port.getPortType() == 2) {
           dsp = getResource(port, 2048, 3);

           if (dsp == null) {
             ResourceStore.error(port.getName()+" progressCall",
                  new Exception("DSP Resource not available"));
             return "NOT AVAILABLE";
           }
         }

         String result = "NO ANSWER";

             long etime = System.currentTimeMillis()+timeout*1000;

             String res;
             do {
                res = port.progressCall(timeout);

                // With full false the first progress result is returned; with full true the loop
                // waits past PROGRESS, INBAND and ALERTED until the timeout.
                if (!full ||
                    !res.equals("PROGRESS") && !res.equals("INBAND") &&
                    !res.equals("ALERTED")) {

                    result = res;

                    break;
                }

                timeout = (int) ((etime - System.currentTimeMillis()) / 1000);

             } while (timeout > 0);

         if (result.equals("BUSY"))
           ctiport.setCause(port.getDisconnectCause());

         // The DSP is released only for VOICE or FAX; after any other result it stays attached to
         // the port.
         if (dsp != null)
         if (result.equals("VOICE") || result.equals("FAX"))
            releaseResource(port, dsp, 3);

         return result;
    }

    public String progressCallAnalyse(Port port, int timeout) {
         String result = "VOICE";

         // Uses mode 2 and releases with the same mode after the analysis.
         Resource dsp = getResource(port, 2048, 2);

         if (dsp == null) {
           ResourceStore.error(port.getName()+" progressCallAnalyse",
                new Exception("DSP Resource not available"));
             return "ERROR";
         }

         result = ((DspResource)dsp).progressCallAnalyse(timeout);

         // A STOPPED analysis is reported as NO ANSWER.
         if (result.equals("STOPPED"))
           result = "NO ANSWER";

         releaseResource(port, dsp, 2);

         return result;
    }

    private int checkRouteRequest(CTIPort ctiport) {
        RouteRequest request = RouteRequest.getRouteRequest(ctiport);
        
        // Returns the result of processing a pending request, or 0 when none is pending.
        return request != null ? request.process(ctiport) : 0;
    }

    // codecs supported by all voice resources
    private static WavAudioFormat[] getCodecs() {
        // Intersects codecs, returned for argument 1, across voice resources. The first voice
        // resource seeds the list, and later ones that have a route socket remove codecs they
        // lack; ones without a socket do not narrow it. For example, [A, B, C] then [B, C, D]
        // gives [B, C].
        WavAudioFormat[] afs = null;

        Vector tmp = new Vector();

        for (int i = 0; i < resources.size(); i++) {
            Resource r = (Resource) resources.elementAt(i);

            if ((r.getType() & 2) != 0) {
                afs = ((VoiceResource)r).getAvailableCodecs(1);

                // Any voice resource returning null makes the whole result null.
                if (afs == null)
                  return null; 
                
                // Once the list has become empty, the next voice resource seeds it again.
                if (tmp.size() == 0) {
                    for (int j=0; j < afs.length; j++)
                       tmp.addElement(afs[j]);
                } else {
                    if (r.getRouteSocket() != null) {
                        // Enumerates a clone so that removeElement on tmp does not disturb the
                        // enumeration.
                        Enumeration e = ((Vector) tmp.clone()).elements();

                        while (e.hasMoreElements()) {

                            boolean exists = false;

                            WavAudioFormat a = (WavAudioFormat) e.nextElement();

                            for (int k = 0; k < afs.length; k++) {
                                if (a.equals(afs[k])) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists)
                                tmp.removeElement(a);
                        }
                    }
                }
            }
        }

        // An empty intersection is returned as null, not as an empty array.
        if (tmp.size() == 0)
            return null;

        afs = new WavAudioFormat[tmp.size()];

        for (int f = 0; f < afs.length; f++)
            afs[f] = (WavAudioFormat) tmp.elementAt(f);
        

        return afs;
    }

    public WavAudioFormat getDefaultAudioFormat() {
        return defaultFormat;
    }

    public static boolean isArrayContains(Object[] array, Object object) {
     // Returns false for a null array or object. The element's equals is used, so a null element
     // throws NullPointerException.
     if (array == null || object == null)
        return false;

     for (int i=0; i < array.length; i++)
         if (array[i].equals(object))
           return true;
        
     return false;
  }



  /**
   * Listeners checked on each pass of the polling loop; duplicates by equals are not added.
   */
  private Vector disconnect_listeners = new Vector();

  void addDisconnectListener(DisconnectListener dl) {
    if (!disconnect_listeners.contains(dl))
      disconnect_listeners.addElement( dl );
  }

  boolean removeDisconnectListener(DisconnectListener dl) {
    // Returns whether the listener was present, which the polling loop uses to fire
    // remoteDisconnect once.
    return disconnect_listeners.removeElement(dl);
  }

}
