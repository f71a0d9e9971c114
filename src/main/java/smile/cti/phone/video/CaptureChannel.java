/*
 * Opens a camera through the CIVIL capture library, picks a resolution that VideoCapability knows,
 * and receives frames through an observer that queues them for an encoder thread and can draw them
 * in a local pane. open builds the capture system and stream and chooses the format; startCapture
 * opens if needed, starts the stream and, when a receiver capability is set, starts an
 * EncoderThread; stopCapture and close undo this in reverse. The encoder thread takes the newest
 * queued frame at each tick, encodes it and puts the result into the FrameBuffer given to
 * startReceiver. The format and rate adjusters rebuild the stream or encoder, sharing format,
 * frameRate, encoder and the counters with the observer and the thread. In desktop mode the thread
 * encodes screen images instead of camera frames.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;
import com.lti.civil.DefaultCaptureSystemFactory;
import com.lti.civil.VideoFormat;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.codec.video.H263;
import com.smile.telephony.codec.video.H264;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import smile.util.ResourceStore;

// Captures video frames from a device.
// If local view is active, they are displayed; if a receiver is set, they are encoded.
// The encoded data may be sent to the peer.

public class CaptureChannel
{
  /**
   * Receives encoded frames; set by startReceiver and reset when an encoder thread starts or
   * desktop mode turns on.
   */
  private FrameBuffer outbuf;
  private CaptureDeviceInfo devInfo;
  private CaptureSystem system;
  private CaptureStream stream;

  /**
   * Builds a throwaway capture system only to list devices and disposes it before returning, so no
   * device is left held.
   */
  public static List<CaptureDeviceInfo> getCaptureDeviceInfoList()
      throws CaptureException
  {
    CaptureSystemFactory f = DefaultCaptureSystemFactory.instance();
    CaptureSystem system = f.createCaptureSystem();
    system.init();
    List<CaptureDeviceInfo> list = system.getCaptureDeviceInfoList();
    system.dispose();
    return list;
  }

  /**
   * True from a successful open until close.
   */
  private boolean isopen = false;
  /**
   * True while the stream is started; the observer drops every frame while it is false.
   */
  private boolean iscapturing = false;
  /**
   * Static, so desktop mode set on one channel is seen by every channel; open clears it.
   */
  public static boolean showDesktop = false;
  /**
   * Set by the encoder thread when it starts; stopEncoder clears it to end the thread's loop, and
   * while it is true the observer queues frames.
   */
  private boolean reading = false;

  private Codec encoder;
  private Thread encoderThread;

  /**
   * Bitrate cap given to new encoders; openCodec and changeRate may lower it further.
   */
  private int maxbitrate = 2048000;
  /**
   * Size string in the "WxH" form made by formatToString; open overwrites it with the size it
   * actually chose.
   */
  private String format = "640x480";
  /**
   * Index of the size chosen by the last open; adjustRate does not step above it unless the
   * current size is already higher.
   */
  private int startedFormatIndex;

  /**
   * Maps each supported "WxH" to the highest whole frame rate the device lists for it; filled by
   * open and read by setFormat and changeFormat.
   */
  private Hashtable formats = new Hashtable();
  /**
   * Start time of the running encoder thread, the time base for adjustRate and getStatistics; zero
   * once the thread ends.
   */
  private long stime = 0;
  /**
   * Filled by the observer and drained by the encoder thread, which keeps only the newest frame.
   */
  private Vector<Frame> frames = new Vector<Frame>();
  private int frameRate = 30;
  /**
   * Reset whenever an EncoderThread is built, so they count only the current encoder.
   */
  private int encodedBytes, encodedFrames;
  /**
   * Peer capability from startReceiver; while it is non-null, startCapture also starts an encoder.
   */
  private VideoCapability receiverCapability;
  private DisplayPane localPane;

  public CaptureChannel(CaptureDeviceInfo devInfo)
  {
    this.devInfo = devInfo;
  }

  public boolean equals(Object o)
  {
    // Equality depends only on the wrapped device info, not on open or capture state.
    return o instanceof CaptureChannel && devInfo.equals(((CaptureChannel)o).devInfo);
  }

  public String getName()
  {
    return devInfo.getDescription();
  }

  public String getDeviceID()
  {
    return devInfo.getDeviceID();
  }

  public void setMaxBitrate(int br)
  {
    maxbitrate = br;
  }

  public int getMaxBitrate()
  {
    return maxbitrate;
  }

  public void setFramerate(int fr)
  {
    frameRate = fr;
  }

  public int getRrameRate()
  {
    return frameRate;
  }

  /**
   * A 640 by 480 format gives "640x480", the key used by formats, format and
   * VideoCapability.getFormatIndex.
   */
  private String formatToString(VideoFormat videoFormat)
  {
    return videoFormat.getWidth() + "x" + videoFormat.getHeight();
  }

  /**
   * Cache for getFormatsList.
   */
  private Vector formatList;

  // get list of supported formats in VideoCapability format
  public Vector getFormatsList()
    throws CaptureException
  {
    // A non-empty list is reused; an empty result is rebuilt on the next call.
    if (formatList != null && !formatList.isEmpty())
      return formatList;
    formatList = new Vector();
    // A temporary open is undone afterwards, but open still rewrites format and frameRate as a
    // side effect.
    boolean wasopen = isopen;
    if (!wasopen)
      open();
    for (VideoFormat fmt : stream.enumVideoFormats())
    {
      // Zero-sized entries cannot be named as a size and are skipped.
      if (fmt.getHeight() == 0 || fmt.getWidth() == 0)
        continue;
      // The same size often appears at several rates or pixel types, hence the duplicate check
      // below.
      String f = formatToString(fmt);
      // add only supported formats
      if (VideoCapability.getFormatIndex(f) != -1
          && !formatList.contains(f))
        formatList.add(f);
    }
    if (!wasopen)
      close();
    return formatList;
  }

  public String getFormat()
  {
    return format;
  }

  /**
   * New values are stored first so a closed channel applies them at the next open; brate must
   * parse as an int, and it counts as changed only when its text differs from maxbitrate, so
   * "2048000" against the default changes nothing.
   */
  public synchronized void setFormat(String fmt, String brate)
    throws CaptureException
  {
    ResourceStore.toLog(this + " setFormat: " + fmt + " " + brate + "Kbps.  Old: " + format + " " + maxbitrate + "Kbps iscapturing=" + iscapturing + " isopen=" + isopen);
    boolean bchange = brate != null
                      && !brate.equals(String.valueOf(maxbitrate));
    boolean fchange = fmt != null && !fmt.equals(format);
    if (bchange)
      maxbitrate = Integer.parseInt(brate);
    if (fchange)
      format = fmt;
    if (!isopen)
      return;
    // A size change restarts the stream and keeps the capture state, restarting the encoder too if
    // capture was running; a bitrate-only change rebuilds just a running encoder.
    if (fchange)
    {
      boolean wascapturing = iscapturing;
      close();
      if (wascapturing)
        startCapture();
      else
        open();
    }
    else if (bchange)
      if (reading)
        changeRate(maxbitrate);
    ResourceStore.toLog(this + " setFormat OK");
  }

  /**
   * Returns 0 when there is no stream or the query fails; openCodec rejects a zero size.
   */
  public int getHeight()
  {
    int res;
    try
    {
      res = stream.getVideoFormat().getHeight();
    }
    catch (Exception e)
    {
      ResourceStore.toLog(e.toString());
      res = 0;
    }
    return res;
  }

  public int getWidth()
  {
    int res;
    try
    {
      res = stream.getVideoFormat().getWidth();
    }
    catch (Exception e)
    {
      ResourceStore.toLog(e.toString());
      res = 0;
    }
    return res;
  }

  /**
   * Returns 0 on failure; callers treat 0 as 30 frames per second.
   */
  public float getFPS()
  {
    float res;
    try
    {
      res = stream.getVideoFormat().getFPS();
    }
    catch (Exception e)
    {
      ResourceStore.toLog(e.toString());
      res = 0;
    }
    return res;
  }

  /**
   * Returns null when the stream is missing or the query fails.
   */
  public String getPixelFormat()
  {
    try
    {
      return stream.getVideoFormat().getType();
    }
    catch (Exception e)
    {
      ResourceStore.toLog(e.toString());
      return null;
    }
  }

  public String toString()
  {
    return devInfo.getDescription();
  }

  public boolean isOpen()
  {
    return isopen;
  }

  public boolean isCapturing()
  {
    return iscapturing;
  }

  public boolean isReading()
  {
    return reading;
  }

  // opens the capture channel
  public synchronized void open()
    throws CaptureException
  {
    // Repeated calls do nothing, so startCapture can call open every time.
    if (isopen)
      return;
    system = DefaultCaptureSystemFactory.instance().createCaptureSystem();
    system.init();
    try
    {
      // On failure the new system is disposed and the exception rethrown, leaving the channel
      // closed.
      stream = system.openCaptureStream(devInfo);
    }
    catch (CaptureException e)
    {
      system.dispose();
      system = null;
      throw e;
    }
    stream.setObserver(new VideoObserver());
    VideoFormat videoFormat = null;
    formats.clear();
    // Each supported size keeps its highest-rate entry, and the requested size wins once seen:
    // with format "640x480" and entries 320x240@30, 640x480@15, 640x480@30, videoFormat ends as
    // 640x480@30; without a match it stays the first supported entry.
    for (VideoFormat fmt : stream.enumVideoFormats())
    {
      if (fmt.getHeight() == 0 || fmt.getWidth() == 0)
        continue;
      String f = formatToString(fmt);
      // add only supported formats
      if (VideoCapability.getFormatIndex(f) == -1)
        continue;
      int fps = (int) fmt.getFPS();
      Integer maxfps = (Integer) formats.get(f);
      if (maxfps == null || maxfps < fps)
      {
        formats.put(f, fps);
        if (f.equals(format))
          videoFormat = fmt; // force the default format if it is supported
      }
      if (videoFormat == null)
        videoFormat = fmt;
    }
    // When no listed size is supported, the device's current format is kept.
    if (videoFormat == null)
      videoFormat = stream.getVideoFormat(); // nothing found so far
    stream.setVideoFormat(videoFormat);
    // format is rewritten to the chosen size so later comparisons use what the device actually
    // runs.
    format = formatToString(videoFormat);
    frameRate = (int) videoFormat.getFPS();
    if (frameRate == 0)
      frameRate = 30;
    isopen = true;
    // Opening any channel turns desktop mode off for all channels.
    showDesktop = false;
    startedFormatIndex = VideoCapability.getFormatIndex(format);
    ResourceStore.toLog(this + " opened. Format=" + getFormat()
                        + " index=" + startedFormatIndex + " formats="
                        + formats);
  }

  // close the capture channel
  public synchronized void close()
    throws CaptureException
  {
    ResourceStore.toLog(this + " close iscapturing=" + iscapturing);
    // stopEncoder joins the thread, so the codec is closed before the stream stops.
    if (iscapturing)
    {
      stopEncoder();
      iscapturing = false;
      if (stream != null)
        stream.stop();
    }
    try
    {
      // Waits 100 ms between stopping and disposing the stream; an interrupt only cuts the wait
      // short.
      Thread.sleep(100);
    }
    catch (Exception ignore)
    {
    }
    if (stream != null)
      stream.dispose();
    stream = null;
    if (system != null)
      system.dispose();
    system = null;
    isopen = false;
    ResourceStore.toLog(this + " closed");
  }

  // start the encoder for this channel
  public void startReceiver(VideoCapability cap, FrameBuffer out)
  {
    ResourceStore.toLog(this+" startReceiver codec="+cap.getCodecType()+" iscapturing="+iscapturing);
    outbuf = out;
    receiverCapability = cap;
    if (iscapturing && encoderThread == null)
      startEncoder(cap, maxbitrate);
  }

  // stop the encoder for this channel
  public void stopReceiver()
  {
    ResourceStore.toLog(this + " stopReceiver encoderThread="+encoderThread);
    stopEncoder();
    receiverCapability = null;
  }

  /**
   * The EncoderThread constructor opens the codec in the calling thread, so an openCodec exception
   * reaches the caller with encoderThread already null.
   */
  private synchronized void startEncoder(VideoCapability cap, int rate)
  {
    ResourceStore.toLog(this + " startEncoder encoderThread="+encoderThread);
    if (encoderThread != null)
      stopEncoder();
    encoderThread = new EncoderThread(cap, rate);
    encoderThread.start();
  }

  /**
   * Desktop variant: the thread encodes screen images at the given size and rate instead of using
   * a peer capability.
   */
  private synchronized void startEncoder(int width,int height,int bitrate,int framerate)
  {
    ResourceStore.toLog(this + " startEncoder encoderThread="+encoderThread + " size = "+width+"x"+height);
    if (encoderThread != null)
      stopEncoder();
    encoderThread = new EncoderThread(width,height,bitrate,framerate);
    encoderThread.start();
  }

  /**
   * The thread sees reading false at its next loop check; join waits until it has closed its codec
   * and cleared encoder.
   */
  private synchronized void stopEncoder()
  {
    reading = false;
    if (encoderThread != null)
    {
      try
      {
        encoderThread.join();
      }
      catch (Exception ignore)
      {
      }
      encoderThread = null;
    }
    ResourceStore.toLog(this + " stopEncoder encoderThread="+encoderThread);
  }

  // open an encoder for the given receiver capability
  // the encoder will produce the frames requested by the peer
  private Codec openCodec(VideoCapability cap, int rate)
  {
    int width = getWidth();
    int height = getHeight();
    if (width == 0 || height == 0)
      throw new IllegalStateException("Invalid frame size");
    Codec codec = Codec.getCodec(cap, true);
    if (codec instanceof H264)
    {
      // Defaults used when the peer sends no profile-level-id.
      int profile_idc = 0x42;
      int profile_iop = 0x80;
      int level_idc = 0x1E;
      String profileLevelId = (String) cap.getParameter("profile-level-id");
      if (profileLevelId != null)
      {
        try
        {
          // Six hex digits split into three bytes: "42e01f" gives profile_idc 0x42, profile_iop
          // 0xE0 and level_idc 0x1F; text that does not parse keeps the defaults.
          int plid = Integer.parseInt(profileLevelId, 16);
          profile_idc = (plid >> 16) & 0xFF;
          profile_iop = (plid >> 8) & 0xFF;
          level_idc = plid & 0xFF;
        }
        catch (NumberFormatException ignore)
        {
        }
      }

      String maxRecvLevel = (String) cap.getParameter("max-recv-level");
      if (maxRecvLevel != null)
      {
        try
        {
          // Overrides only profile_iop and level_idc: "e01f" gives 0xE0 and 0x1F, leaving
          // profile_idc from above.
          int plid = Integer.parseInt(maxRecvLevel, 16);
          profile_iop = (plid >> 8) & 0xFF;
          level_idc = plid & 0xFF;
        }
        catch (NumberFormatException ignore)
        {
        }
      }

      // Level 11 with bit 0x10 of profile_iop set, and level 9 with it clear, are both replaced by
      // 0x1B.
      if ((profile_iop & 0x10) != 0 && level_idc == 11
          || (profile_iop & 0x10) == 0 && level_idc == 9)
        level_idc = 0x1B;

      // Portrait sizes are compared in landscape form, so 480x640 becomes "640x480".
      String captfmt = width > height ? width + "x" + height : height + "x"
                       + width;
      // Runs once; every path ends in break, which only serves to leave the block early.
      while (true)
      {
        // When the capture size is above what the level allows, the level's supported sizes are
        // tried in listed order and the first one setFormat accepts is used; for portrait capture
        // each is swapped first, so "352x288" is tried as "288x352".
        if (VideoCapability.getFormatIndex(captfmt) > H264.getMaxFormatIndex(level_idc))
        {
          Vector v = H264.getSupportedFormats(level_idc);
          for (Enumeration en = v.elements(); en.hasMoreElements();)
          {
            String fmt = (String) en.nextElement();
            if (width < height)
            {
              int n = fmt.indexOf("x");
              fmt = fmt.substring(n + 1) + "x" + fmt.substring(0, n);
            }
            if (setFormat(fmt))
            {
              width = getWidth();
              height = getHeight();
              captfmt = width > height ? width + "x" + height : height + "x"
                        + width;
              break;
            }
          }
          break;
        }
        if (!captfmt.equals(format) && setFormat(format))
        {
          width = getWidth();
          height = getHeight();
        }
        break;
      }
      // The bitrate is capped at the level's maximum.
      int maxbr = H264.getMaxBr(level_idc);
      if (maxbr < rate)
        rate = maxbr;
      // Profile and level are set on the codec only when the level gives a nonzero frame rate for
      // this size.
      int maxfps = H264.getMaxFr(captfmt, level_idc);
      if (maxfps != 0)
      {
        ((H264) codec).setProfile(profile_idc, profile_iop);
        ((H264) codec).setLevel(level_idc);
      }
      ResourceStore.toLog(this + " openCodec. profile_idc=" + profile_idc
                          + " profile_iop="
                          + profile_iop + " level_idc=" + level_idc
                          + " maxRecvLevel="
                          + maxRecvLevel + " format=" + width + "x" + height
                          + " rate=" + rate);
    }
    else if (codec instanceof H263)
    {
      // QCIF is used only when the peer sets QCIF to "1" and not CIF; every other case, including
      // missing parameters, uses 352x288, and a size the camera cannot switch to throws.
      if ("1".equals((String)cap.getParameter("QCIF")) &&
          !"1".equals((String)cap.getParameter("CIF")))
      {
        width = 176;
        height = 144;
      }
      else
      {
        width = 352;
        height = 288;
      }
      if (!setFormat(width+"x"+height))
        throw new IllegalStateException("Capture format " + width + "x"
                                        + height + " is not available");
    }
    ResourceStore.toLog(this + " openCodec. " + width + "x" + height
                        + " bitrate=" + rate + " frameRate=" + frameRate);
    // frameRate may have been updated by the capture restart inside setFormat; the key rate is
    // twice it, 60 at 30 frames per second.
    codec.setFrameSize(width, height);
    codec.setParam("pixel_format", getPixelFormat());
    codec.setBitRate(rate);
    codec.setFrameRate(frameRate);
    codec.setKeyRate(frameRate*2);
    if (!codec.open_codec())
      throw new IllegalStateException("Can not open " + cap.getCodec()
                                      + " encoder");
    return codec;
  }

  // set the requested format
  public synchronized boolean setFormat(String newformat)
  {

    ResourceStore.toLog(this + " setFormat " + newformat + " format="
                        + format + " exists=" + formats.containsKey(newformat)
                        + " capt=" + iscapturing);
    if (newformat.equals(format))
      return true;
    if (!formats.containsKey(newformat))
      return false;
    if (iscapturing)
    {
      String oldformat = format;
      try
      {
        // the encoder is left to the caller: openCodec is opening it, changeFormat moves it to the new size
        stopCapture(false);
        format = newformat;
        startCapture(false);
        // startCapture swallows its own exceptions, so a failed restart shows only as iscapturing
        // still false; the old size is then restored and false returned.
        if (!iscapturing)
        {
          close();
          format = oldformat;
          startCapture(false);
          return false;
        }
        ResourceStore.toLog(this + " setFormat oldformat=" + oldformat
                            + " newformat="
                            + newformat + " fps=" + getFPS());
        return true;
      }
      catch (Exception e)
      {
        format = oldformat;
        return false;
      }
    }
    else
    {
      format = newformat;
      return true;
    }
  }

  // set another image format (from the local logic only)
  private synchronized boolean changeFormat(String newformat)
  {

    ResourceStore.toLog(this + " changeFormat newformat=" + newformat);
    if (!setFormat(newformat))
      return false;

    if (reading)
    {
      Codec enc = Codec.getCodec(encoder.getVideoCapability(), true);
      // Splits "WxH" at the x: "640x480" gives 640 and 480.
      int n = newformat.indexOf("x");
      int width = Integer.parseInt(newformat.substring(0, n));
      int height = Integer.parseInt(newformat.substring(n + 1));
      enc.setFrameSize(width, height);
      enc.setBitRate(maxbitrate);
      enc.setParam("pixel_format", getPixelFormat());
      // The frame rate comes from the formats table, with 0 replaced by 30.
      frameRate = (Integer) formats.get(newformat);
      if (frameRate == 0)
        frameRate = 30;
      enc.setFrameRate(frameRate);
      enc.setKeyRate(frameRate*2);
      if (!enc.open_codec())
        return false;

      stopCapture(false);
      encoder = enc;
      startCapture(false);
    }
    return true;
  }

  /**
   * Chooses the landscape or portrait name at the same index to match the current orientation, so
   * a 480x640 capture reads FORMATS_P.
   */
  private synchronized boolean changeFormat(int formatIndex)
  {
    if (!setFormat(getWidth() > getHeight() ?
                   VideoCapability.FORMATS[formatIndex] :
                   VideoCapability.FORMATS_P[formatIndex]))
      return false;
    // The encoder is rebuilt at its current bitrate so it picks up the new capture size; desktop
    // mode keeps its own encoder.
    if (reading && !showDesktop)
      changeRate(encoder.getBitRate());
    return true;
  }

  // set another bit rate
  private synchronized void changeRate(int newrate)
  {

    ResourceStore.toLog(this + " changeRate newrate=" + newrate + " fps="
                        + getFPS());
    VideoCapability cap = encoder.getVideoCapability();
    stopEncoder();
    startEncoder(cap, Math.min(newrate, cap.getMaxBitrate()));
  }

  // called from local logic
  public synchronized double adjustRate(double rate)
  {
    if (!iscapturing || rate < 8000)
      return -1;
    // The +1 keeps the divisor above zero.
    long t = System.currentTimeMillis() - stime + 1;
    if (t < 1000)
      return -1;
    double realFPS = encodedFrames * 1000.0 / t;
    if (realFPS == 0)
      return -1;
    // Scales up for dropped frames: rate 512000 at frameRate 30 with realFPS 15 gives 1024000.
    int newrate = (int) (rate * frameRate / realFPS);
    double realRate = encodedBytes * 8000.0 / t;
    int formatIndex = VideoCapability.getFormatIndex(format);
    int n = encoder.getVideoCapability().getMaxFormatIndex(newrate);

    ResourceStore.toLog(this + " adjustRate=" + rate + " newrate=" + newrate
                        + " fps=" + getFPS()
                        + " format=" + format + " frameRate=" + frameRate
                        + " realFPS=" + realFPS
                        + " realRate=" + realRate + " formatIndex="
                        + formatIndex + " max=" + n + " startIndex="
                        + startedFormatIndex);
    if (showDesktop)
      // the desktop can be wide (FullHD+)
      encoder.setBitRate(newrate);
    else
    {
      // Walks down from the largest size newrate allows, skipping indexes above both the current
      // and the started one: with started 5, current 3 and n 6, index 6 is skipped and 5 is tried;
      // the first accepted size returns rate unchanged.
      while (n >= 0 && n != formatIndex)
      {
        // skip formats above both the current and the started format
        if ((n <= formatIndex || n <= startedFormatIndex) && changeFormat(n))
          return rate;
        n--;
      }
      // Reached when no other size was accepted; the size stays and only the bitrate changes.
      changeRate(newrate);
    }
    // Converts back to the observed rate: an encoder at 1024000 with realFPS 15 and frameRate 30
    // reports 512000.
    double newRate = encoder.getBitRate() * realFPS / frameRate;
    ResourceStore.toLog(this + " adjustRate=" + rate + " newrate=" + newRate);
    return newRate;
  }

  // This method is called from the local logic.
  // The index is old format index changed to 31-n.
  // If accepted, this method must return the same index;
  // if not, the method should perform same check of possible format and
  // return its index changed to 31-n

  public int adjustFormat(int seq, int index)
  {
    String oldformat = getWidth() + "x" + getHeight();
    int oldindex = VideoCapability.getFormatIndex(oldformat);
    if (!iscapturing || showDesktop)
      return 31 - oldindex;
    int newindex = 31 - index;
    ResourceStore.toLog(this + " adjustFormat index=" + index + " newindex="
                        + newindex + " oldformat=" + oldformat);
    if (newindex == oldindex)
      return index;
    if (changeFormat(newindex))
      return index;
    // check all formats downwards and then upwards
    if (newindex > oldindex)
    {
      for (int i = newindex - 1; i > oldindex; i--)
      {
        if (changeFormat(i))
          return 31 - i;
      }
    }
    else
    {
      for (int i = newindex - 1; i >= 0; i--)
      {
        if (changeFormat(i))
          return 31 - i;
      }
      for (int i = newindex + 1; i < oldindex; i++)
      {
        if (changeFormat(i))
          return 31 - i;
      }
    }
    // No size was accepted, so the current one is reported.
    return 31 - oldindex;
  }

  /**
   * Moves to the largest size below the current one that changeFormat accepts; at index 0, or if
   * none is accepted, nothing changes.
   */
  public void shrinkCapture()
  {
    ResourceStore.toLog(this + " shrinkCapture");
    int index = VideoCapability.getFormatIndex(getWidth() + "x" + getHeight());
    index--;
    for (int i = index; i >= 0; i--)
    {
      if (changeFormat(i))
        break;
    }
  }

  /**
   * Both requests force a key frame only while an encoder runs and are ignored otherwise.
   */
  public void decoderRefreshRequest()
  {
    ResourceStore.toLog(this + " decoderRefreshRequest");
    if (reading)
      encoder.setKey();
  }

  public void keyFrameRequest()
  {
    ResourceStore.toLog(this + " keyFrameRequest");
    if (reading)
      encoder.setKey();
  }

  // called from local logic
  public String getStatistics()
  {
    String s = "";
    if (!reading)
      return s;
    long t = System.currentTimeMillis() - stime + 1;
    int fr = (int) (encodedFrames * 1000 / t);
    s = "Tx: " + getWidth() + "x" + getHeight() + " " + (encodedBytes * 8 / t)
        + "K/" + fr + "F";
    return s;
  }

  // class that is notified about captured frames
  class VideoObserver
    implements CaptureObserver
  {
    public void onError(CaptureStream stream, CaptureException e)
    {
      ResourceStore.toLog("onError " + stream);
      e.printStackTrace();
    }

    /**
     * Queues a frame only while an encoder is reading, and draws directly only when no encoder
     * exists, since the encoder thread draws the frames it takes.
     */
    public void onNewImage(byte[] image, int width, int height,
                           int bytesPerRow)
    {
      if (!iscapturing)
        return;
      try
      {
        // 90 ticks per millisecond, masked to an unsigned 32-bit value so it wraps.
        long timestamp = (System.currentTimeMillis() * 90) & 0xffffffffL;
        if (reading)
          frames.add(new Frame(image, timestamp, width, height, bytesPerRow));
        if (localPane != null && encoder == null)
          drawLocalImage(image, width, height, bytesPerRow);
      }
      catch (Throwable ex)
      {
        ResourceStore.toLog("VObserver :" + ex);
      }
    }

    // this method provides RGB frames for further processing
    public void onNewImage(CaptureStream stream, byte[] image)
    {
      if (!iscapturing)
        return;
      try
      {
        // deep copy
        byte[] data = new byte[image.length];
        System.arraycopy(image, 0, data, 0, image.length);
        long timestamp = (System.currentTimeMillis() * 90) & 0xffffffffL;
        int width = getWidth();
        int height = getHeight();
        // Three bytes per pixel, with the size taken from the stream's format rather than passed
        // in.
        int bytesPerRow = width * 3;
        if (reading)
          frames.add(new Frame(data, timestamp, width, height, bytesPerRow));
        if (localPane != null && encoder == null)
          drawLocalImage(image, width, height, bytesPerRow);
      }
      catch (Throwable ex)
      {
        System.out.println("VObserver :" + ex);
      }
    }
  }

  /**
   * Passing null turns off local drawing from both the observer and the encoder thread.
   */
  public void setLocalView(DisplayPane pane)
  {
    localPane = pane;
  }

  public void drawLocalImage(byte image[], int width, int height,
                             int bytesPerRow)
  {
    localPane.drawImage(image, width, height, bytesPerRow, true);
  }

  public void startCapture()
  {
    startCapture(true);
  }

  /**
   * Does nothing if already capturing; otherwise opens if needed, starts the stream, reads
   * frameRate with 0 as 30, and starts an encoder only when a capability is set, none runs and
   * startenc is true; all exceptions are logged, not thrown.
   */
  private synchronized void startCapture(boolean startenc)
  {

    ResourceStore.toLog(System.currentTimeMillis()
                        + ": Capturing start. isopen=" + isopen
                        + " iscapturing=" + iscapturing);
    try
    {
      if (iscapturing)
        return;
      open();
      stream.start();
      frameRate = (int) getFPS();
      if (frameRate == 0)
        frameRate = 30;
      iscapturing = true;
      if (receiverCapability != null && encoderThread == null && startenc)
        startEncoder(receiverCapability, maxbitrate);
      ResourceStore.toLog(System.currentTimeMillis() + ": Capturing start "
                          + stream.getVideoFormat() + " OK");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      ResourceStore.toLog(e.toString());
    }
  }

  public synchronized void stopCapture()
  {
    stopCapture(true);
  }

  /**
   * Clears iscapturing before close, so close does not stop the encoder; that is how stopenc false
   * keeps the thread running. The channel is always left closed.
   */
  private synchronized void stopCapture(boolean stopenc)
  {

    ResourceStore.toLog("Capturing stop. isopen=" + isopen +
                        " iscapturing=" + iscapturing);
    try
    {
      if (!iscapturing)
        return;
      if (stopenc)
        stopEncoder();
      iscapturing = false;
      if (stream != null)
        stream.stop();
      if (isopen)
        close();
    }
    catch (CaptureException e)
    {
      ResourceStore.toLog(e.toString());
    }
    ResourceStore.toLog("Capturing stop OK");
  }

  /**
   * Uses the full screen size from the default toolkit.
   */
  public void setShowDesktop(boolean on)
  {
    Dimension ssize = Toolkit.getDefaultToolkit().getScreenSize();
    double width = ssize.getWidth();
    double height = ssize.getHeight();
    setShowDesktop(width, height, on);
  }

  /**
   * Turning on scales screens taller than 1920 down to height 1920, so 1440x2560 becomes
   * 1080x1920, and starts a 10 frame per second encoder only when an output buffer exists; turning
   * off restarts the capability encoder.
   */
  public void setShowDesktop(double width, double height, boolean on)
  {
    ResourceStore.toLog("setShowDesktop on =" + on + " showDesktop=" + showDesktop + " screen = "+width+"x"+height);
    if (on && !showDesktop)
    {
      double maxsize = 1920;
      ShowDesktop.setCurrentScreenForShowDesktop();
      if (height > maxsize)
      {
        width = maxsize * width/height;
        height = maxsize;
      }
      if (outbuf != null)
      {
        outbuf.reset();
        startEncoder((int)width,(int)height,maxbitrate,10);
      }
    }
    else if (!on && showDesktop)
      startEncoder(receiverCapability, maxbitrate);
    showDesktop = on;
  }

  public boolean isShowDesktop()
  {
    return showDesktop;
  }

  // thread to encode captured frames and place in the frame buffer
  class EncoderThread extends Thread
  {
    /**
     * Frame size and rate fixed at construction; camera frames of any other size are dropped.
     */
    int fw, fh, fr;

    /**
     * Runs in the caller's thread: resets the counters and opens the codec there, so failures
     * reach startEncoder.
     */
    EncoderThread(VideoCapability cap, int rate)
    {
      encodedBytes = 0;
      encodedFrames = 0;
      encoder = openCodec(cap, rate);
      fw = encoder.getWidth();
      fh = encoder.getHeight();
      fr = frameRate;
      ResourceStore.toLog(this + " created");
    }

    /**
     * Screen encoder: H264 fed RGB24 images of the given size.
     */
    EncoderThread(int width,int height, int bitrate, int framerate)
    {
      encodedBytes = 0;
      encodedFrames = 0;
      encoder = new H264();
      encoder.setDirection(true);
      encoder.setFrameSize(width, height);
      encoder.setParam("pixel_format", "RGB24");
      encoder.setBitRate(bitrate);
      encoder.setFrameRate(framerate);
      if (!encoder.open_codec())
        throw new IllegalStateException("Can not open encoder");
      
      fw = encoder.getWidth();
      fh = encoder.getHeight();
      fr = framerate;
      ResourceStore.toLog(this + " created");
    }

    /**
     * Paces itself by nextTick, which advances 1000/fr ms per pass (33 ms at 30 frames per
     * second); each pass encodes at most the newest queued frame and discards older ones, and any
     * exception ends the loop.
     */
    public void run()
    {
      reading = true;
      outbuf.reset();
      ResourceStore.toLog(this + " start codec thread. frameRate=" + fr
                          + " encoder=" + encoder
                          + " size= "+fw+"x"+fh);
      byte[] img;
      byte[] edata;
      stime = System.currentTimeMillis();
      long nextTick = stime;
      while (reading && encoder != null)
      {
        try
        {
          int ft = 1000 / fr;
          nextTick += ft;
          Frame currentFrame = null;
          // The observer adds frames from another thread; locking the Vector makes taking the last
          // frame and clearing one step.
          synchronized (frames)
          {
            if (!frames.isEmpty())
            {
              currentFrame = frames.lastElement();
              frames.clear();
            }
          }
          if (currentFrame != null)
          {
            // In desktop mode the camera frame only paces the loop, so its size is not checked;
            // continue skips the sleep though nextTick has already moved on.
            if (!showDesktop &&
                (currentFrame.width != fw || currentFrame.height != fh))
            {
              ResourceStore.toLog(this + "Captured frame "
                                  + currentFrame.width + "x"+currentFrame.height+" different from "+fw+"x"+fh);
              continue;
            }
            img = currentFrame.getData();
            if (localPane != null)
              try
              {
                drawLocalImage(img, currentFrame.width, currentFrame.height,
                               currentFrame.bytesPerRow);
              }
              catch (Exception ignore)
              {
              }
            if (showDesktop)
              try
              {
                img = ShowDesktop.getImageMulti(fw, fh);
                edata = encoder.process(img);
                if (edata != null)
                {
                  long timestamp = (System.currentTimeMillis() * 90) & 0xffffffffL;
                  Frame frame = new Frame(img, timestamp, fw, fh, fw * 3);
                  frame.setData(edata);
                  outbuf.put(frame);
                  encodedBytes += edata.length;
                  encodedFrames++;
                }
              }
              catch (Throwable ex)
              {
                ResourceStore.toLog(this + " - " + ex);
              }
            else
            {
              // Strips row padding: width 640 gives linesize 960; bytesPerRow 1024 gives diff 64
              // and w 682, so 640 bytes are copied from each 682-byte step into a dense buffer of
              // 960 times height bytes.
              if ("NV12".equals(getPixelFormat()))
              {
                int linesize = (int) (currentFrame.width * 1.5);
                int diff = currentFrame.bytesPerRow - linesize;
                diff = diff / 8 * 8;
                if (diff > 0)
                {
                  int w = currentFrame.width + (int) (diff / 1.5);
                  byte[] b = new byte[linesize * currentFrame.height];
                  for (int i = 0, j = 0; i <= img.length - w
                       && j <= b.length
                       - currentFrame.width; i += w, j += currentFrame.width)
                    System.arraycopy(img, i, b, j, currentFrame.width);
                  img = b;
                  currentFrame.bytesPerRow = linesize;
                }
              }
              edata = encoder.process(img);
              if (edata != null)
              {
                currentFrame.setData(edata);
                outbuf.put(currentFrame);
                encodedBytes += edata.length;
                encodedFrames++;
              }
            }
          }
          // Sleeps only for the rest of the tick; a late pass goes straight on.
          long s = nextTick - System.currentTimeMillis();
          if (s > 1)
            Thread.sleep(s);
        }
        catch (Exception e)
        {
          ResourceStore.toLog("CaptureChannel: " + e);
          e.printStackTrace();
          break;
        }
      }
      // Clearing encoder lets the observer draw the local view directly again.
      stime = 0;
      frames.clear();
      encoder.close_codec();
      encoder = null;
      ResourceStore.toLog(this + " stop codec thread. encodedFrames="
                          + encodedFrames);
    }
  }
}
