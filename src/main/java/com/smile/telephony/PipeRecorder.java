/*
 * Mixes audio from several pipe sockets into one recording stream. Each startRecord call wraps a
 * socket's audio in a converter that feeds a PipeOutputStream ring, which is read back through a
 * PipeInputStream, and write() pushes that socket's data in. The thread started by setRecorder
 * ticks every 30 ms while the state is busy: it reads one full frame from each input, averages
 * them and writes the mix to the recorder stream. Long silence stops writing, and longer silence
 * cancels the session.
 */
package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

public class PipeRecorder extends RouteSocket implements RecorderResource, Runnable {

  static final int FRAMETIME=30;
  /**
   * 8 samples per ms times 30 ms times 2 bytes gives 480 bytes per frame.
   */
  static final int BUFSIZE=8*FRAMETIME*2; //16-bit samples at 8 kHz per frame

	public static final int STATE_IDLE=0;
	public static final int STATE_BUSY=1;

  private int state=STATE_IDLE;
  private Recorder device;
	private String recid;
	private OutputStream stream;
  private Thread thrd;
  private Hashtable outstreams=new Hashtable();
  private Hashtable instreams=new Hashtable();
  private int recpausecnt=500;
  private int breakpausecnt=30000;
	private AudioCodec pcm=AudioCodec.PCM16LINEAR;

  /**
   * Does nothing while any input is still registered, so cancel() clears the maps before calling
   * it.
   */
  public synchronized void release() {
    if(instreams.size()==0){
      try{
        stream.close();
      }catch(Exception ex){
      }
  		if(device!=null) device.stopRecording(recid);
  		state=STATE_IDLE;
    }
  }

  public synchronized boolean seize() {
    if(state!=STATE_IDLE) return false;
		state=STATE_BUSY;
    return true;
  }
	
  /**
  * Set count empty frame befor stop record. Frame length set to 30ms
	* @param sec 
	*/
  public void setSilencePause(int sec){
    // Integer division into 30 ms frames: for example, sec=15 gives 15000/30 = 500, the default.
    recpausecnt=1000*sec/FRAMETIME;
  }
	
  /**
  * Set count empty frame to terminate record session. Frame length set to 30ms
	* @param sec 
	*/
	
  public void setBreakPause(int sec){
    // The default of 30000 frames equals 900 seconds of continuous silence.
    breakpausecnt=1000*sec/FRAMETIME;
  }
	
	/**
	* Set current recorder AGC feature.
	* @param mode true-AGC on, false-AGC off
	*/
	
	public void setAGC(boolean mode){
		pcm=mode? AudioCodec.PCM16LINEAR_A:AudioCodec.PCM16LINEAR;
	}
	
	/**
        * Attach recorder.
	* @param device record device interface
	* @param stream OutputStream for record
	* @param recid custom recorder name or id
	*/
	
  public synchronized void setRecorder(Recorder device, OutputStream stream, String recid){
    this.device=device;
    this.stream=stream;
    this.recid=recid;
    state = STATE_BUSY;
    if(thrd==null||!thrd.isAlive()){
      thrd=new Thread(this,toString());
  		thrd.start();
    }
  }
  
  public synchronized boolean startRecord(PipeSocket ps, AudioCodec pc){
    PipeOutputStream out = new PipeOutputStream();
    PipeInputStream in = new PipeInputStream(out);
    AudioConverter cv=new AudioConverter();
    AudioCodec[] cl={pc};
    OutputStream cout=cv.getOutputStream(out, pcm, cl);
    if(cout==null)
      return false;
    // Reads never block, and a bufferTime of 0 keeps jitter prefill off whenever frameTime is
    // positive; the ring holds queueTime/frameTime frames, which is 3000 ms of audio.
    out.setBuffer(pcm.getFrameSize(), pcm.getFrameTime(), false, 0, 3000);
    instreams.put(ps,in);
    outstreams.put(ps,cout);
    return true;
  }
  
  public synchronized void cancelRecord(PipeSocket ps){
    OutputStream out;
    InputStream in=(InputStream)instreams.remove(ps);
    out=(OutputStream)outstreams.remove(ps);
    if(out!=null)
      try{
        out.close();
      }catch(Exception ex){
      }
  }
  
  public void write(PipeSocket ps,byte[] b, int off, int len) throws IOException{
    OutputStream out=(OutputStream)outstreams.get(ps);
    if(out!=null)
      out.write(b,off,len);
  }
  
  /**
   * wait() releases this monitor, so synchronized calls such as startRecord and cancelRecord can
   * run between ticks.
   */
  public synchronized void run() {
    Vector buffers=new Vector();
    byte[] out=new byte[BUFSIZE];
    long nextTick=System.currentTimeMillis();
    Enumeration en; InputStream in;
    boolean end;
    int store=0;
    while (state == STATE_BUSY) {
      // Advancing by a fixed step from the start time keeps the tick rate from drifting with
      // processing time.
      nextTick+=FRAMETIME;
      buffers.clear();
      end=true;
      for(int i=0; i<BUFSIZE; i++) out[i]=0;
      en=instreams.elements();
      while(en.hasMoreElements()){
        in=(InputStream)en.nextElement();
        try{
          byte[] buf=new byte[BUFSIZE];
          int len=in.read(buf);
          // An input that could not supply a whole frame this tick is left out of the mix.
          if(len!=BUFSIZE){
            continue;
          }
          // The first full frame is copied rather than mixed, and any audio resets the silence
          // counter.
          if(end){
            for(int i=0;i<BUFSIZE; i++) out[i]=buf[i];
            end=false;
            store=0;
          }else{
            sum(out, buf);
          }
        }catch(Exception ex){
        }
      }
      // store counts consecutive ticks in which no input delivered a frame.
      if(end){
        store++;
        if(store>breakpausecnt){
          ResourceStore.error(recid+" cancel count="+store);
          cancel();
          return;
        }
      }
      // Zeroed frames are still written until the silence reaches recpausecnt ticks, after which
      // writing pauses until audio returns.
      if(store<recpausecnt){
        try{
          stream.write(out);
        }catch(Exception ex){
          cancel();
          return;
        }
      }
      // Subtracts a 1 ms margin, and the minimum of 1 ms matters because wait(0) would block until
      // notified.
      long timeout=nextTick-System.currentTimeMillis()-1;
      try{
        wait(timeout>0?timeout:1);
      }catch(InterruptedException ex){
      }
    }
    thrd=null;
  }
  
  private void sum(byte[] m, byte[] b){
  	int s;
    for(int i=0; i<m.length; i+=2){
      // Builds little-endian signed 16-bit samples and halves their sum, so 30000 and 30000 give
      // 30000 without overflow; with three inputs the earlier mix is halved again, giving a/4 +
      // b/4 + c/2.
      s=((((int)m[i+1])<<8) | (m[i]&0xff)) + ((((int)b[i+1])<<8) | (b[i]&0xff));
      s=s>>1;
      m[i]=(byte)s;
      m[i+1]=(byte)(s>>8);
    }
  }
  
  private void cancel(){
    Enumeration en;
    OutputStream out;
    en=outstreams.elements();
    while(en.hasMoreElements()){
      out=(OutputStream)en.nextElement();
      try{
        out.close();
      }catch(Exception ex){
      }
    }
    outstreams.clear();
    instreams.clear();
    thrd=null;
    release();
  }

  public String getErrorMessage() {
    return "";
  }

  public String getName() {
    return "Voice recorder";
  }

  public RouteSocket getRouteSocket() {
    return this;
  }

  public int getState() {
    return state;
  }

  public int getType() {
    return 8192;
  }

  protected int getSocketType() {
    return 2;
  }

  protected boolean routeReceiver(RouteSocket route) {
    return false;
  }

  protected boolean routeTransmitter(RouteSocket route) {
    return false;
  }

  protected boolean unrouteReceiver(RouteSocket route) {
    return false;
  }

  protected boolean unrouteTransmitter(RouteSocket route) {
    return false;
  }
}
