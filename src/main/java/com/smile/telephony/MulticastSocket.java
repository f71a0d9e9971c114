/*
 * Relays fixed-size audio frames between paired ports on a background thread that ticks every 10
 * ms. setConnection pairs a slave port with a master port and routes both here. After that,
 * startPlayback and startRecord sort each routed stream into slave or master tables by whether the
 * port is a key or a value of connections. A master socket, attached through setMasterPort,
 * supplies the codec that sets the frame size and enables the loop. On each tick every slave's
 * frame goes to its master and each master's frame goes back to its slave. The master socket's
 * frame goes to every slave output that no pairing fed.
 */
package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*  Utility class to connect lines (CTIPorts) for PCM audio data control,
*  i.e. You can start conference, etc.
**/
public class MulticastSocket extends PipeSocket implements Resource, Runnable {

  /**
   * The master's RouteSocket; its playback stream and codec drive the broadcast at the end of each
   * tick in run().
   */
  protected PipeSocket masterSocket;
  /**
   * Slave port → master port. run() holds this table's lock for its whole relay pass, and
   * Hashtable's own methods lock the same object, so the table cannot change mid-pass.
   */
  protected Hashtable connections = new Hashtable();
  /**
   * Set by close(); run() exits at its next loop check.
   */
  protected boolean closed;

  private InputStream masterInputStream;
  /**
   * Streams are split by role: slave tables are keyed by connections keys, master tables by
   * connections values.
   */
  private Hashtable slaveOutputStreams  = new Hashtable();
  private Hashtable masterOutputStreams = new Hashtable();
  private Hashtable slaveInputStreams  = new Hashtable();
  private Hashtable masterInputStreams = new Hashtable();

  /**
   * Null until the master socket starts playback; until then the loop only ticks.
   */
  private AudioCodec audioCodec;

  /**
  * Creates a default MulticastSocket. Starts a "heartbeat" thread
  **/
  public MulticastSocket()
  {
    buffering = true;
    blockingRead = false;
    Thread thrd = new Thread( this , "MulticastSocket-"+ this );
    thrd.setPriority( Thread.MAX_PRIORITY - 1 );
    thrd.start();
  }

  /**
  * Set Master Port by CTIPort. Any existing route of mode 2 between
  * the master's RouteSocket and this is removed before routing again.
  **/
  public boolean setMasterPort( CTIPort master )
  {
    masterSocket = (PipeSocket)master.getRouteSocket();
    masterSocket.unroute( this, 2 );
    return masterSocket.route( this, 2 );
  }

  /**
  * Adds a new connection between the slave and master socket.
  * For Notice: the slave RouteSocket should support RECORD_PLAYBACK !!!
  * @param slave slave OUTGOING port
  * @param master master INCOMING port
  **/
  public void setConnection( Port slave, Port master )
  {
    // startPlayback and startRecord classify streams using this table, so a port whose stream
    // arrives before it is paired is not registered.
    connections.put( slave, master );
    slave.getRouteSocket().route( this, 3 );
    master.getRouteSocket().route( this, 3 );
  }
  
  /**
  * Removes the connection between the specified slave and master socket.
  * @param port slave or master OUTGOING Port
  **/
  public void removeConnection( Port port )
  {   
    // Ports other than the master socket are looked up as slaves. A found slave's master is
    // unrouted and its call dropped; an unknown port is ignored.
    if( port == masterSocket ) {
      masterSocket.unroute( this, 2 );
      masterSocket = null;
    }
    else {
      Port mport = (Port)connections.remove( port );
      if( mport != null ) {
        mport.getRouteSocket().unroute( this, 1 );
        mport.dropCall( 16 );
      }
    }
  }
  
  protected boolean startRecord( Object port, OutputStream ostream, AudioCodec codec )
  {
    // A port that is a master in some pairing records into a master table; the master socket is
    // never given an output stream here.
    if( connections.containsValue( port ) )
      masterOutputStreams.put( port, ostream );
    else if( port != masterSocket )
      slaveOutputStreams.put( port, ostream );
    return true;
  }
  
  protected void cancelRecord( Object port )
  {
    OutputStream oo = (OutputStream)slaveOutputStreams.remove( port );
    if( oo == null )
      oo = (OutputStream)masterOutputStreams.remove( port );
    if( oo != null ) {
      try { oo.close(); }
      catch( Exception ex ) {}
    }
  }
  
  protected boolean startPlayback( Object port, InputStream istream, AudioCodec codec )
  {
    // The master socket's codec is kept for the frame size; a port in neither role is ignored.
    if( port == masterSocket ) {
      masterInputStream = istream;
      audioCodec = codec;
    }
    else if( connections.containsKey( port ) )
      slaveInputStreams.put( port, istream );
    else if( connections.containsValue( port ) )
      masterInputStreams.put( port, istream );
    return true;
  }
  
  protected void cancelPlayback( Object port )
  {
    // The master socket's stream is closed and cleared; other ports are looked up in the slave
    // table, then the master table.
    if( port == masterSocket ) {
      try { masterInputStream.close(); }
      catch( Exception ex ) {}
      masterInputStream = null;
    } else {
      InputStream ii = (InputStream)slaveInputStreams.remove( port );
      if( ii == null )
        ii = (InputStream)masterInputStreams.remove( port );
      if( ii != null ) {
        try { ii.close(); }
        catch( Exception ex ) {}
      }
    }
  }

  public void run()
  {
    // Ticks every 10 ms on an absolute schedule, skipping the wait when behind.
    long ltick = System.currentTimeMillis();
    while( !closed ) {
      ltick += 10;
      long timeout = ltick - System.currentTimeMillis();
      if( timeout > 0 ) {
        synchronized( this ) {
          try { wait( timeout ); }
          catch( InterruptedException ex2 ) {}
        }
      }

      if( audioCodec == null )
        continue;
      try {
        // One frame of the codec's size, reused for every read in this tick; only full reads are
        // forwarded.
        byte buffer[] = new byte[audioCodec.getFrameSize()];
        InputStream is;
        OutputStream os;
        Vector oss = new Vector();
        synchronized( connections ) {
          Enumeration en = connections.keys();
          while( en.hasMoreElements() ) {
            Object key = en.nextElement();
            // copy audio from slave to master
            is = (InputStream)slaveInputStreams.get( key );
            os = (OutputStream)masterOutputStreams.get( connections.get( key ) );
            // Upstream: the slave's frame goes to its master's output.
            if( is != null && os != null )
              try {
              if( is.read( buffer ) == buffer.length )
                os.write( buffer );
            } catch( IOException ioe ) {
              ioe.printStackTrace();
            }

            // copy audio back from master to slave, all of them
            os = (OutputStream)slaveOutputStreams.get( key );
            is = (InputStream)masterInputStreams.get( connections.get( key ) );
            // Downstream: the master's frame goes back to the slave. That slave output is noted so
            // the broadcast below does not write to it again.
            if( is != null && os != null ) {
              try {
                if( is.read( buffer ) == buffer.length )
                  os.write( buffer );
              } catch( IOException ioe ) {
                ioe.printStackTrace();
              }
              oss.add( os );
            }
          }
        }
        // copy audio from the master port to the slaves that no connection fed
        is = masterInputStream;
        // The master socket's frame goes to every slave output not served above. For example, with
        // slaves A and B where only A's master has input, only B gets this frame.
        if( is != null && is.read( buffer ) == buffer.length ) {
          Enumeration en = slaveOutputStreams.elements();
          while( en.hasMoreElements() ) {
            os = (OutputStream)en.nextElement();
            if( !oss.contains( os ) )
              try {
                os.write( buffer );
              } catch( IOException ioe ) {
                ioe.printStackTrace();
              }
          }
        }
      }
      catch( Exception e ) { e.printStackTrace(); }
    }
  }

  public AudioCodec[] getAudioCodecs( int direction )
  {
    // Codecs come from the master socket; none are offered until one is set.
    return masterSocket != null ? masterSocket.getAudioCodecs( direction ) : new AudioCodec[] {};
  }

  public CallInfo getCallInfo()
  {
    return new CallInfo("");
  }

  protected int getMinJitter()
  {
    return 0;
  }

  public void close()
  {
    closed = true;
  }

  public boolean seize() { return false; }

  public void release() {}

  public int getState() { return 0; }

  public boolean startPlayback( AudioCodec codec ) { return true; }

  public boolean startRecord( AudioCodec codec ) { return true; }

  public void stopPlayback() {}

  public void stopRecord() {}

  public boolean isCallDisconnected() { return false; }

  public int getType() { return 32; }

  public String getName() { return "Mixer"; }
  
  public RouteSocket getRouteSocket() {
    return this;
  }

  public String getErrorMessage() { return ""; }

  public int getRecBufferDepth() { return 1; }

  public int getPlayBufferDepth() { return 1; }
}
