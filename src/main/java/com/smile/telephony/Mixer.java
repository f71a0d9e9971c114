/*
 * Mixes 16-bit linear PCM audio between ports on a background thread that runs on a 20 ms frame
 * clock. Ports register playback input streams and record output streams through startPlayback and
 * startRecord and the play, hold and prompt helpers, all keyed by port object in two shared
 * tables. On each tick the thread reads one 320-byte frame from every input and filters the frames
 * by the sources, mutes, targets, root and prompt settings. It can also track talkers with voice
 * activity detection. It then writes to each output the clipped sum of the other admitted frames.
 * Outputs with nothing to mix get low-level noise, and after long silence they get a background
 * stream if one is set.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.audio.SignalProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
*  Utility class to collect and mix streams from RouteSockets.
*  This Mixer is adjusted to work fine locally on the box with raw PCM stream.
*  No compression of any kind is allowed.
*  It supports multiply targets in this manner:
*   - mute one of the  incoming stream to the defined
*     outgoing stream;
*   - play/record directly to a file or a stream
**/
public class Mixer extends PipeSocket implements Resource, Runnable {
  /**
   * Media control command strings; processMediaControl here returns null for every command.
   */
  public static final String CC_SET_SPEAKER  = "<set_speaker>";
  public static final String CC_MICROPHONE_ON  = "<microphone_on>";
  public static final String CC_MICROPHONE_OFF = "<microphone_off>";
  public static final String CC_PROMPT_MODE = "<prompt_mode>";
  public static final String CC_SPEAKERS_MODE   = "<speakers_mode>";

  /**
   * Sizes both the per-tick frame table and the array of frames summed into one output.
   */
  static final int MAXBUFFERS = 256;
  /**
   * One frame is 20 ms. 320 bytes hold 160 16-bit samples, which is 20 ms at 8000 samples per
   * second, the same frame that startPlayback gives each SignalProcessor.
   */
  static final int FRAMETIME = 20; //MS
  static final int BUFSIZE = 320;
  static final boolean VAD = true;
  /**
   * The only wave format and codec offered; played files and prompts are converted to it before
   * they reach the mix.
   */
  static final WavAudioFormat[] WCODEC = new WavAudioFormat[]{WavAudioFormat.PCM_LINEAR16};
  static final AudioCodec[] CODEC = new AudioCodec[]{AudioCodec.PCM16LINEAR};
  /**
   * 320 × 1000 = 320000 bytes, which is 1000 frames of 20 ms, hence 20 seconds.
   */
  private static byte[] GAUSSIAN = new byte[BUFSIZE*1000]; // 20 seconds background noise
  static
  {
    Random random = new Random();
    // Each sample is round(4 × r) − 2 for r in [0,1), so it lies in −2..2. It is stored
    // little-endian: the low byte first, then n >> 8, which is 0 or −1, giving a high byte of 0x00
    // or 0xFF. For example, r = 0.1 gives round(0.4) − 2 = −2, stored as 0xFE, 0xFF.
    int M = 4;
    int n = 0;
    for(int i = 0; i < GAUSSIAN.length;){
      n = (int)(Math.round(M * random.nextDouble()) - M/2);
      GAUSSIAN[i++] = (byte)(n & 255);
      n >>= 8;
      GAUSSIAN[i++] = (byte)(n & 255);
    }
  }

  /**
   * The run loop continues while this is STATE_BUSY; close() sets STATE_IDLE, which ends the
   * thread after its current tick.
   */
  private int state; // Is thread is still alive
  /**
   * Key → InputStream read once per tick in 320-byte frames. Keys that have no output stream act
   * as play-only sources, such as hold music or the conference tone.
   */
  private Hashtable inputStreams  = new Hashtable();
  /**
   * Port → OutputStream that receives each tick's mix, which never includes that port's own input
   * frame.
   */
  private Hashtable outputStreams = new Hashtable();
  /**
   * Names of Resource ports with a playback or record route; added in startPlayback and
   * startRecord, removed in cancelRecord.
   */
  private HashSet routedNames = new HashSet();
  /**
   * CTIPorts currently on hold; hold music is cancelled once this becomes empty.
   */
  private Vector holds = new Vector();
  /**
   * Output key whose input slot carries hold music, chosen in onHold.
   */
  private Object holdPlayer = null;
  /**
   * Read in 320-byte frames and sent to PipeSocket outputs once silence has lasted more than 500
   * ticks.
   */
  private InputStream backstream = null;

  /**
   * A non-null root marks the mixer as managed. Root's frames reach an output only if sources is
   * empty or lists root, or if prompt mode is on and the output is the main source.
   */
  protected Object root = null;
  protected Object mainsrc  = null;
  protected Object maintgt  = null;
  /**
   * An empty set lets every output receive the mix; otherwise a frame reaches an output if either
   * the output or the frame's source is listed.
   */
  protected HashSet targets = new HashSet();
  /**
   * An empty set admits every input. A non-empty set limits which inputs are mixed and, in
   * speakers mode, which outputs are written.
   */
  protected HashSet sources = new HashSet();
  /**
   * Source → target pairs: a source's frame is left out of the mix written to its mapped target.
   */
  protected Hashtable mutes = new Hashtable();
  /**
   * Port → SignalProcessor used for voice activity detection; present only for ports started while
   * VAD mode was on.
   */
  protected Hashtable dsps  = new Hashtable();
  /**
   * Ports whose latest processed frame was judged to be voice.
   */
  protected HashSet speakers = new HashSet();

  /**
   * Set while a prompt plays; run() then admits only CTIPort-keyed inputs.
   */
  private boolean mute = false;
  private boolean prompt = false;
  private boolean spksmode = false; // Speakers mode ON/OFF
  private boolean vadmode = SignalProcessor.isPresent;     // VAD mode ON/OFF
  private boolean agcmode = false;   // AGC mode ON/OFF

  /**
   * Return codes of onHold.
   */
  static final int NO_ACTION = 0;
  static final int PLAY_MUSIC = 1;
  static final int SET_MUTE = 2;

  public static final int STATE_IDLE = 0;
  public static final int STATE_BUSY = 1;

  /**
  * Default constructor. Starts internal thread.
  **/
  public Mixer()
  {
    // Settings for PipeSocket's pipes. The state must be BUSY before the thread starts, or run()
    // would exit at once.
    buffering = true;
    blockingRead = false;
    state = STATE_BUSY;
    Thread thrd = new Thread( this , "Mixer-"+ this );
    thrd.setPriority( Thread.MAX_PRIORITY - 1 );
    thrd.start();
  }

  /**
  *  Media control commands are not handled; always returns null.
  **/
  public String processMediaControl( String ctlcmd )
  {
    return null;
  }

  public void sourceAction( int code )
  {
  }

  public void conferenceJoined( CTIPort cti )
  {
  }

  public CallInfo getCallInfo()
  {
    return new CallInfo("");
  }

  public boolean seize() { return false; }

  /**
   * Only signals the loop to stop; registered streams are left in place.
   */
  public void close()
  {
    state = STATE_IDLE;
  }

  public void release()
  {
    // The background stream is closed on every call, but the thread is stopped only when no
    // inputs, holds or outputs remain.
    if( backstream != null )
      try { backstream.close(); }
      catch( Exception ex ) {}
    if( inputStreams.isEmpty() && holds.isEmpty() && outputStreams.isEmpty() )
      close();
  }

  public boolean isManaged()
  {
    return root != null;
  }

  public Object getRoot()
  {
    return root;
  }

  public void setRoot( Object objroot )
  {
    root = objroot;
  }

  public void addTarget( Object targ )
  {
    targets.add( targ );
  }

  public void removeTarget( Object targ )
  {
    targets.remove( targ );
  }

  public void setSingleTargetMode( Object targ )
  {
    // A null target leaves targets empty, which lets every output receive the mix.
    targets.clear();
    if( targ != null )
      targets.add( targ );
  }

  public void addSource( Object src )
  {
    sources.add( src );
  }

  public void removeSource( Object src )
  {
    sources.remove( src );
    if( src == mainsrc )
      mainsrc = null;
  }

  public void setSingleSourceMode( Object src )
  {
    // A null source clears sources, which admits all inputs, but keeps the previous mainsrc.
    sources.clear();
    if( src != null ) {
      mainsrc = src;
      sources.add( src );
    }
  }

  public Object getMainSource()
  {
    return mainsrc;
  }

  public void setMainTarget( Object targ )
  {
    maintgt = targ;
  }

  public Object getMainTarget()
  {
    return maintgt;
  }

  public void setPromptMode( boolean flag )
  {
    prompt = flag;
  }

  public boolean isPromptMode()
  {
    return prompt;
  }

  public void setSpeakersMode( boolean flag )
  {
    spksmode = flag;
  }

  public boolean isSpeakersMode()
  {
    return spksmode;
  }

  public void setVADMode( boolean flag )
  {
    vadmode = flag;
  }

  public boolean isVADMode()
  {
    return vadmode;
  }

  public void setAGCMode( boolean flag )
  {
    agcmode = flag;
  }

  public boolean isAGCMode()
  {
    return agcmode;
  }

  public HashSet getSources()
  {
    return sources;
  }

  public HashSet getTargets()
  {
    return targets;
  }

  /**
  *  Mutes source 's' stream for target 't'
  **/
  public void setMute( Object s, Object t )
  {
    // Hashtable rejects null keys and values, so both arguments must be non-null. Each source maps
    // to only one target, and a later call replaces the earlier one.
    mutes.put( s, t );
  }

  /**
  *  Mutes source 's' stream
  **/
  public void mute( Object s )
  {
    // This excludes s only while sources is non-empty; with an empty set every input is still
    // admitted.
    sources.remove( s );
  }

  /**
  * Hold specified port.
  * @return playback status or action code
  **/
  public int onHold( CTIPort cti, String wavfile ) throws IOException
  {
    // While any mute exists, holding toggles a mute instead of playing music. A port that is
    // already muted is unmuted; otherwise it is muted towards the target of an arbitrary existing
    // entry.
    if( !mutes.isEmpty() ) {
      RouteSocket port = cti.getRouteSocket();
      if( mutes.remove( port ) == null ) {
        Object root = mutes.elements().nextElement();
        mutes.put( port , root );
      }
      return SET_MUTE;
    }
    holds.addElement( cti );

    // Music is played only when some output has no input and there are at most two inputs. For
    // example, one input and two outputs qualify, but two inputs and two outputs do not.
    if( inputStreams.size() == outputStreams.size() || inputStreams.size() > 2 )
      return NO_ACTION;

    if( !new File( wavfile ).exists() ) return NO_ACTION;

    // The first output key without an input stream becomes the player. The music is fed as that
    // key's input, so the other outputs can hear it, subject to the filters in run().
    Enumeration en = outputStreams.keys();
    while( en.hasMoreElements() ) {
      Object key = en.nextElement();
      if( !inputStreams.containsKey( key ) )
      {
        holdPlayer = key;
        break;
      }
    }
    if( holdPlayer == null ) return NO_ACTION;

    // A relative path is tried under user.home first, then as given, then as a class path
    // resource.
    File file = new File( wavfile );
    if( !file.isAbsolute() && new File( System.getProperty("user.home"), wavfile ).exists() )
      file = new File( System.getProperty("user.home"), wavfile );
    InputStream voicedata = null;
    if( file.exists() )
      voicedata = new FileInputStream( file );
    else
      voicedata = this.getClass().getClassLoader().getResourceAsStream( wavfile );

    putCycleStream( holdPlayer, voicedata );
    return PLAY_MUSIC;
  }

  /**
  * Enable background stream
  **/
  public void setBackgroundSream( InputStream bstream )
  {
    backstream = bstream;
  }

  /**
  * Resume holded port. This is 'force' resume.
  **/
  public void onConnect( CTIPort holdport, int conferenceId )
  {
    // Plays the tone only when conferenceId is 3 and more than two inputs exist; the tone blocks
    // this caller for its on-time.
    onResume( holdport);
    if( conferenceId == 3 && inputStreams.size() > 2 )
      playConferenceTone();
  }

  /**
  * Resume specified port
  **/
  public void onResume( CTIPort hold )
  {
    // Music stops only when the last hold is resumed; cancelPlayback then closes and removes its
    // input stream.
    holds.removeElement( hold );
    if( holds.isEmpty() && holdPlayer != null )
    {
      cancelPlayback( holdPlayer );
      holdPlayer = null;
    }
  }

  /**
  * Replace hold in holds list.
  * @param holdold hold to be removed
  * @param holdnew hold to be added
  **/
  public void replaceHold( CTIPort holdold, CTIPort holdnew )
  {
    holds.removeElement( holdold );
    holds.addElement( holdnew );
    // Moves the input stream to the new key so that playback continues under the replacing port.
    Object obj = inputStreams.remove( holdold );
    if( obj != null )
      inputStreams.put( holdnew, obj );
  }

  /**
  * Reroute lines
  **/
  public void reRoute()
  {
    // Clears all source-to-target mutes, then blocks the caller while the tone plays.
    mutes.clear();
    playConferenceTone();
  }

  /**
  * Mixes the conference tone into all lines for the tone's on-time.
  **/
  public void playConferenceTone()
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(
                              ToneGenerator.get( "Conference" ));
    // A fresh key means the tone never replaces a port's stream and is never an output's own
    // input. The key is not a CTIPort, so a prompt mute drops the tone, and the tone is admitted
    // only while sources is empty.
    Object toneKey = new Object();
    inputStreams.put( toneKey, bais );
    try {
      // The run thread mixes the tone during this sleep; an interrupt ends the tone early.
      Thread.sleep( ToneGenerator.getOnTime( "Conference" ) );
    } catch( Exception ex ) {}
    inputStreams.remove( toneKey );
  }

  /**
  * Play wav file to the port
  **/
  public void startPlayFile( Object port, File wav ) throws IOException
  {
    // The file stream is closed if the WAV header or format cannot be handled.
    putCycleStream( port, new FileInputStream( wav ) );
  }

  /**
  * Plays the wav stream to key in a loop; the stream is closed when its header or format fails
  **/
  private void putCycleStream( Object key, InputStream voicedata ) throws IOException
  {
    // Keeps the unparsed stream so that it can be closed on failure; exceptions still propagate to
    // the caller.
    InputStream rawdata = voicedata;
    boolean ok = false;
    try {
      wavFormatHeader hdr = new wavFormatHeader();
      // The parser fills hdr and returns the stream from which the converter reads sample data.
      voicedata = new WaveParser().parseWavHeader( voicedata, hdr );
      WavAudioFormat codec = hdr.getAudioFormat();
      AudioConverter acv = new AudioConverter();
      // Converts from the file's format to 16-bit linear PCM before the stream is wrapped, so
      // run() reads mixable frames.
      InputStream cyclestream = new CyclePlaybackStream(
                                   acv.getInputStream( voicedata, codec, WCODEC ));
      inputStreams.put( key , cyclestream );
      // Set only after registration, so the finally block closes rawdata on any earlier exception.
      ok = true;
    } finally {
      if( !ok && rawdata != null )
        try { rawdata.close(); }
        catch( IOException ex ) {}
    }
  }

  public void stopPlayFile( Object port )
  {
    cancelPlayback( port );
  }

  /**
  * Play wav prompt
  **/
  public boolean startPlayPrompt( CTIPort cti, InputStream wavstream, WavAudioFormat codec )
  {
    AudioConverter acv = new AudioConverter();
    // A null result means no linear PCM stream could be produced; nothing is registered then.
    InputStream cyclestream = acv.getInputStream( wavstream, codec, WCODEC );
    if( cyclestream == null )
      return false;
    inputStreams.put( cti, cyclestream );
    // While this is set, run() admits only CTIPort-keyed inputs. The prompt is keyed by cti, so it
    // plays while other sources are silenced.
    mute = true;
    return true;
  }

  /**
  * Stop play prompt.
  **/
  public void stopPlayPrompt( CTIPort cti )
  {
    // Removes the prompt stream without closing it.
    inputStreams.remove( cti );
    mute = false;
  }

  public void startRecord( Object port, OutputStream ostream )
  {
    outputStreams.put( port, ostream );
  }

  public OutputStream stopRecord( Object port )
  {
    return (OutputStream)outputStreams.remove( port );
  }

  /**
  * Stop play and record all ports
  **/
  public void stopAll()
  {
    // Drops all streams without closing them; unlike cancelPlayback, this keeps DSPs, speakers and
    // mutes.
    inputStreams.clear();
    outputStreams.clear();
  }

  /**
  *  Retrieve an inputStream by port
  *  @return InputStream of the specified port
  **/
  public InputStream getInputStream( Object ps )
  {
    return (InputStream)inputStreams.get( ps );
  }

  /**
  *  Retrieve an outputStream by port
  *  @return OutputStream of the specified port
  **/
  public OutputStream getOutputStream( Object ps )
  {
    return (OutputStream)outputStreams.get( ps );
  }

  public Hashtable getInputStreams()
  {
    return inputStreams;
  }

  public Hashtable getOutputStreams()
  {
    return outputStreams;
  }

  protected boolean startRecord( Object port, OutputStream ostream, AudioCodec codec )
  {
    // Routing hook that registers the port's output; the codec argument is not used.
    outputStreams.put( port, ostream );
    if( port instanceof Resource )
      routedNames.add( ((Resource)port).getName() );
    return true;
  }

  protected void cancelRecord( Object port )
  {
    // Removing the stream before closing it means run() no longer finds it in the table.
    OutputStream oo = (OutputStream)outputStreams.remove( port );
    if( port instanceof Resource )
      routedNames.remove( ((Resource)port).getName() );
    if( oo != null ) {
      try { oo.close(); }
      catch( Exception ex ) {}
    }
  }

  protected boolean startPlayback( Object port, InputStream istream, AudioCodec codec )
  {
    inputStreams.put( port, istream );
    // A new playback clears any mute held by this port as a source.
    mutes.remove( port );
    if( port instanceof Resource )
      routedNames.add( ((Resource)port).getName() );
    // A DSP is created only if VAD mode is on at this moment. Ports started earlier have none, and
    // run() admits their frames without tracking speakers.
    if( !vadmode ) return true;
    // 160 samples at 8000 Hz match one 320-byte, 20 ms frame.
    SignalProcessor dsp = new SignalProcessor( 160, 8000, 8000 ); // 20ms
    dsp.setVAD( 1 );
    if( agcmode )
      dsp.setAGC( 3 );
    dsps.put( port, dsp );
    return true;
  }

  protected void cancelPlayback( Object port )
  {
    InputStream ii = (InputStream)inputStreams.remove( port );
    if( ii != null ) {
      try { ii.close(); }
      catch( Exception ex ) {}
    }
    // Also removes the port from sources, from the main-source role and from mutes, and in VAD
    // mode drops its DSP and speaker entry.
    sources.remove( port );
    if( vadmode ) {
      SignalProcessor dsp = (SignalProcessor)dsps.remove( port );
      if( dsp != null )
        dsp.destroy();
      speakers.remove( port );
    }
    if( port == mainsrc )
      mainsrc = null;
    mutes.remove( port );
  }

  public Set getSpeakers()
  {
    return speakers;
  }

  public void run()
  {
    // sbuff holds each output's mixed frame and is reused for every write; buffers maps each
    // admitted input to its frame for this tick.
    byte sbuff[] = new byte[BUFSIZE];
    long ltick = System.currentTimeMillis();
    Hashtable buffers = new Hashtable( MAXBUFFERS );
    byte buffs[][] = new byte[MAXBUFFERS][];
    int idle = 0;
    int noisepos = 0;
    int silence = 0;
    byte b[];
    while( state == STATE_BUSY ) {
      // The schedule is absolute: each tick is 20 ms after the previous target, not after now, so
      // delays do not add up. When the loop is behind, the wait and the idle check are skipped to
      // catch up.
      ltick += FRAMETIME;
      long timeout = ltick - System.currentTimeMillis();
      if( timeout > 0 ) {
        synchronized( this ) {
          try { wait( timeout ); }
          catch( InterruptedException ex2 ) {}
        }
        // With no inputs, nothing is read or written. After more than 10000 idle ticks, about 200
        // s, the mixer closes itself.
        if( inputStreams.isEmpty() ) {
          idle++;
          if( idle > 10000 ) close();
          continue;
        }
        idle = 0;
      }

      int n = 0;
      buffers.clear();
      Enumeration en = inputStreams.keys();
      while( en.hasMoreElements() ) {
        Object ps = en.nextElement();
        try {
          InputStream in = (InputStream)inputStreams.get( ps );
          // A fresh array is needed per input because each frame is kept in buffers for the mixing
          // pass.
          b = new byte[BUFSIZE];
          n = in.read( b );
          // A frame is admitted only if three tests pass. A full 320 bytes were read; no prompt
          // mute blocks it (CTIPorts pass); and sources is empty or lists it, or prompt mode
          // admits root while a different main source is set. A short read drops this input for
          // the tick.
          if( n == BUFSIZE &&
              (!mute || ps instanceof CTIPort) &&
              ( sources.isEmpty() || sources.contains( ps ) ||
                ( prompt && ps == root && mainsrc != null && mainsrc != root ) ) ) {
            if( vadmode ) {
              SignalProcessor dsp = (SignalProcessor)dsps.get( ps );
              if( dsp != null ) {
                // A result of 1 means voice; any other value marks the port as silent.
                int vad = dsp.process( b );
                if( vad == 1 )
                  speakers.add( ps );
                else {  // speaker silent now
                  speakers.remove( ps );
                  // While the port is silent and the pipe holds more than its minimum, further
                  // frames are read and tested. This discards queued silence until speech returns
                  // or the backlog falls to the minimum, and the last frame read is the one mixed.
                  if( in instanceof PipeInputStream ) {
                    int minbuf = ((PipeInputStream)in).getMinBufferSize(); // min buffer size
                    while( in.available() > minbuf && minbuf > 0 ) {
                      n = in.read( b );
                      if( n != BUFSIZE ) break;
                      vad = dsp.process( b );
                      if( vad == 1 ) {
                        speakers.add( ps );
                        break;
                      }
                    }
                    // A short read while draining leaves b incomplete, so this input contributes
                    // nothing this tick.
                    if( n != BUFSIZE ) continue;
                  }
                }
              }
            }
            buffers.put( ps, b );
          }
          else if( n == -1 ) {
            if( ps instanceof CTIPort )
              ((CTIPort)ps).terminate();
          }
        } catch( Exception ex ) {}
      }
      // Counts consecutive ticks with no admitted frame. After more than 500 ticks (500 × 20 ms =
      // 10 s) the background stream is sent instead, and that tick's mixing pass, noise included,
      // is skipped.
      if( buffers.isEmpty() ) {
        silence++;
        if( silence > 500 && backstream != null ) //10sec
        {
          try {
            // The whole of sbuff is written to each PipeSocket output after this read.
            backstream.read( sbuff );
            Enumeration eno = outputStreams.keys();
            while( eno.hasMoreElements() ) {
              Object ps = eno.nextElement();
              if( ps instanceof PipeSocket ) {
                OutputStream out = (OutputStream)outputStreams.get( ps );
                out.write( sbuff );
              }
            }
          } catch( Exception ex ) {}
          continue;
        }
      }
      else
        silence = 0;
      en = outputStreams.keys();
      while( en.hasMoreElements() )
      {
        Object ps = en.nextElement();
        int buflen = 0;
        // In speakers mode with sources set, outputs not listed in sources are skipped and receive
        // nothing this tick.
        if( spksmode && !sources.isEmpty() && !sources.contains( ps ) )
          continue;
        Enumeration eno = buffers.keys();
        while( eno.hasMoreElements() ) {
          Object key = eno.nextElement();
          // A frame joins this output's mix unless it is the output's own input or is muted
          // towards this output. The targets filter must also pass at either end. Root's frame
          // further needs empty sources, root in sources, or prompt mode with this output as the
          // main source.
          if( key != ps && mutes.get(key) != ps &&
              ( targets.isEmpty() || targets.contains( ps ) ||
                targets.contains( key ) ) &&
              ( key != root || sources.isEmpty() || sources.contains( key ) ||
                ( prompt && ps == mainsrc )) ) {
            byte bb[] = (byte[])buffers.get( key );
            if( bb != null )
              buffs[buflen++] = bb;
          }
        }

        // Mixing
        if( buflen == 0 ) { // no lines to mix
          // PipeSocket outputs with nothing to hear get the current 20 ms of noise; other outputs
          // get no write this tick.
          if( ps instanceof PipeSocket ) {  // background noise generator
            try {
              System.arraycopy( GAUSSIAN, noisepos, sbuff, 0, BUFSIZE );
            } catch( Exception ex ) {
              noisepos = 0;
            }
          }
          else
            continue;
        } else if( buflen == 1 ) // only one line to mix
          System.arraycopy( buffs[0], 0, sbuff, 0, BUFSIZE );
        else { // some lines to mix
          // Samples are little-endian signed 16-bit: the shift sign-extends the high byte and the
          // mask keeps the low byte unsigned. The sum is clipped to the 16-bit range; for example,
          // 30000 + 10000 = 40000 becomes 32767, stored as 0xFF then 0x7F.
          int sum = 0;
          for( int j = 0; j < sbuff.length; j += 2 ) {
            sum = 0;
            for( int i = 0; i < buflen; i++ )
              sum += ((buffs[i][j+1] << 8) | (buffs[i][j] & 0xff));
            if( sum > 32767 ) sum = 32767;
            else if( sum < -32768 ) sum = -32768;
            sbuff[j] = (byte)sum;
            sum >>= 8;
            sbuff[j+1] = (byte)sum;
          }
        }
        try {
          OutputStream o = (OutputStream)outputStreams.get( ps );
          // Write errors are swallowed, and the remaining outputs are still written this tick.
          o.write( sbuff );
        } catch( Exception ex ) {}

      }
      // advance the background noise position
      noisepos += BUFSIZE;
      // One noise position is shared by all outputs and advances once per mixing tick. The buffer
      // length is a multiple of 320, so the position wraps after the last of the 1000 frames.
      if( noisepos >= GAUSSIAN.length )
        noisepos = 0;
    }
  }

  // abstract methods placeholders

  public AudioCodec[] getAudioCodecs( int direction )
  {
    // The same single 16-bit linear PCM codec is offered in every direction.
    return CODEC;
  }

  public boolean startPlayback( AudioCodec codec )
  {
    return true;
  }

  public boolean startRecord( AudioCodec codec )
  {
    return true;
  }

  public void stopPlayback()
  {
  }

  public void stopRecord()
  {
  }

  public boolean isCallDisconnected()
  {
    return false;
  }

  public int getType()
  {
    return 32;
  }

  public String getName()
  {
    return "Mixer";
  }

  public HashSet getRoutedNames()
  {
    return routedNames;
  }

  public Vector getHolds()
  {
    return holds;
  }

  public int getLinesCount()
  {
    // Play-only keys such as hold music and tones count as lines too.
    return inputStreams.size();
  }

  public WavAudioFormat[] getAvailableCodecs( int direction )
  {
    return WCODEC;
  }

  protected boolean isConnected()
  {
    return false;
  }

  public void transmitDigit( char digit, Object obj )
  {
  }

  public int getState()
  {
    // STATE_BUSY while the mixer loop runs, STATE_IDLE once close() has been called.
    return state;
  }

  public RouteSocket getRouteSocket()
  {
    return this;
  }

  public String getErrorMessage()
  {
    return "";
  }

  public int getRecBufferDepth()
  {
    return 1;
  }

  public int getPlayBufferDepth()
  {
    return 1;
  }
}
