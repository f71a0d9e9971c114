package com.smile.telephony;

import com.smile.telephony.audio.SignalProcessor;

import java.io.IOException;
import java.io.OutputStream;

import smile.util.ResourceStore;

/**
 * Audio queue buffer output stream. Implements adaptive jitter buffer principle.
 */
public class PipeOutputStream extends OutputStream {

	private byte[] buffer;
	private int currentRead = 0;
	private int currentWrite = 0;
	private volatile int bytesToRead = 0;
	private boolean closed = false;
	private boolean firstRead = false;
	private boolean readBlock, jitter, marker;
	private int frameSize, frameTime;
	private int minBufferTime;
	private int minBufBytes;
  private SignalProcessor sp;

  public void setBuffer(int frameSize, int frameTime, boolean readBlock, int bufferTime, int queueTime) {
		this.frameSize = frameSize;
		this.frameTime = frameTime;
		this.closed = false;
		this.firstRead = false;
		this.readBlock = readBlock;
		this.minBufferTime = bufferTime;
		this.jitter = minBufferTime >= frameTime;
    this.marker = jitter;
		this.minBufBytes = (minBufferTime / frameTime) * frameSize;
		buffer = new byte[frameSize * (queueTime / frameTime)];
    jbInit();
	}
  
  public synchronized void write(byte[] b, int offset, int len) throws IOException {
		if(buffer==null) return;
		int c = currentWrite;
		for (int i = 0; i < len; i++) {
			buffer[c] = b[offset + i];
			c++;
			if (c == buffer.length)
				c = 0;
		}
		currentWrite = c;
		bytesToRead+=len;
    jbWriteTap(len);
	}

	public int read() throws IOException {
		return 0;
	}

	public synchronized int read(byte[] b, int offset, int len) throws IOException {
		if(closed){
      return -1;
    }
		if(buffer==null||bytesToRead<len){
      if(bytesToRead==0&&jitter){
        marker=true; //so we need to refill buffer
        jbOnUnderrun();
      }
      return 0;
    }
		if(!firstRead){
      firstRead = true;
			int skipcount=bytesToRead-minBufBytes;
			if(skipcount>0){
        marker=false; //assume we have buffer size
        currentRead+=skipcount;
				while(currentRead>=buffer.length)  currentRead-=buffer.length;
				bytesToRead-=skipcount;
				if(bytesToRead<len) return 0; //we not fill buffer yet and will start with next marker
			}
		}
    if(jitter&&marker){ //we do not have a buffer bytes to guarantee playback without interrupts
      if(bytesToRead<minBufBytes) return 0; //we need to fill buffer to normal size;
      marker=false;
    }
		if(bytesToRead>buffer.length){ //we need to check buffer overdence
      currentRead+=bytesToRead-buffer.length;
			while(currentRead>=buffer.length)  currentRead-=buffer.length;
			bytesToRead=buffer.length;
		}else{
			currentRead=currentWrite-bytesToRead;
			if(currentRead<0) currentRead+=buffer.length;
		}
		int i = 0;
    int j=Math.min(len,bytesToRead);
		for (; i < j; i++) {
      b[offset + i] = buffer[currentRead];
			if(++currentRead == buffer.length) currentRead = 0;
		}
    bytesToRead-=i;
    jbOnStableRead(i);
		return i;
	}

	public void write(int b) throws IOException {
	}

	public int available() throws IOException { 
		//unread bytes, limited by the ring capacity
    return buffer==null? 0: Math.min(bytesToRead,buffer.length);
	}
	
	public void close() throws IOException {
		closed=true;
    jbOnClose();
	}
  
  public int getMinBufferSize(){
    return minBufBytes;
  }


  // ---------------------------------------------------------------------
  // ADAPTIVE JITTER MODE B
  // Adaptive Jitter — additive extension of the base jitter buffer.
  //
  // Toggled via PipeOutputStream.setAdaptiveJitter(boolean).
  //
  // The feature is passive and additive:
  //   * it owns no timer and spawns no thread;
  //   * the only modification performed by the adapter on the base algorithm
  //     is the update of `minBufBytes` from the write() code path;
  //   * with the flag OFF every jbXxx hook is a no-op.
  //
  // Algorithm: interarrival-jitter EWMA + late-arrival spike accumulator over
  // write() calls, mapped to a target minBufBytes clamped between the base
  // value and base + ADAPT_GROWTH_CAP_MS. Loss dominance (delivered data
  // significantly below real-time over a window) caps growth at the current
  // depth.
  // ---------------------------------------------------------------------

  // Runtime flag. Default OFF.
  private static volatile boolean ADAPTIVE_JITTER = false;
  public static void setAdaptiveJitter(boolean on){ ADAPTIVE_JITTER = on; }
  public static boolean isAdaptiveJitter(){ return ADAPTIVE_JITTER; }

  // Upper bound on adapted depth above base, in milliseconds.
  private static final int ADAPT_GROWTH_CAP_MS = 200;
  // Multiplier applied to the jitter estimate.
  private static final double K_JITTER = 2.0;
  // Length of the loss-dominance measurement window, in milliseconds.
  private static final int ADAPT_WINDOW_MS = 2000;
  // Spike accumulator decay rate toward the current lateness (1/64 per sample).
  private static final double SPIKE_DECAY = 1.0 / 64.0;
  // When the inter-arrival time exceeds this many ms, the window is reset —
  // treated as a stream pause.
  private static final int ADAPT_PAUSE_IDLE_MS = 2000;

  // Base minBufBytes captured at jbInit() — used as the floor for adapted depth.
  private int baseMinBufBytes;
  // Upper bound on adapted depth (base + ADAPT_GROWTH_CAP_MS, limited to
  // the ring capacity minus one frame).
  private int maxAdaptBufBytes;

  // jbWriteTap state.
  private volatile long adaptLastWriteMs;
  private boolean adaptFirstWrite;
  private double jitterMs;
  private double spikeMs;
  private long winStartMs;
  private long winWrittenBytes;
  private boolean lossDominated;
  private boolean adaptUnderrunArmed;

  // Per-call counters printed once on close.
  private long jbUnderrunEvents;
  private long jbLossWindows;
  private int  jbMaxMinBuf;
  private double jbMaxJitterMs;
  private double jbMaxSpikeMs;

  // Initializes the per-call hook state. Called at the end of setBuffer()
  // so the base minBufBytes / frameTime / frameSize are already populated.
  private void jbInit(){
    baseMinBufBytes = minBufBytes;
    maxAdaptBufBytes = Math.min(buffer.length - frameSize,
        baseMinBufBytes + (ADAPT_GROWTH_CAP_MS / frameTime) * frameSize);
    if(maxAdaptBufBytes < baseMinBufBytes) maxAdaptBufBytes = baseMinBufBytes;
    adaptLastWriteMs = System.currentTimeMillis();
    adaptFirstWrite = true;
    jitterMs = 0;
    spikeMs = 0;
    winStartMs = adaptLastWriteMs;
    winWrittenBytes = 0;
    lossDominated = false;
    adaptUnderrunArmed = false;
    jbUnderrunEvents = 0;
    jbLossWindows = 0;
    jbMaxMinBuf = minBufBytes;
    jbMaxJitterMs = 0;
    jbMaxSpikeMs = 0;
  }

  // Called from write() at the very end. Updates inter-arrival EWMA, late-arrival
  // spike accumulator, and the loss-dominance estimate, then recomputes
  // minBufBytes via adaptUpdateDepth(). No-op while the flag is OFF.
  private void jbWriteTap(int len){
    if(!ADAPTIVE_JITTER) return;
    if(!jitter || frameTime<=0 || frameSize<=0) return; //adapt only when the base jitter buffer is active
    long now = System.currentTimeMillis();
    // expected inter-arrival = (len / frameSize) frames * frameTime ms.
    int frames = len / frameSize;
    if(frames<1) frames = 1;
    double expectedMs = (double) frames * frameTime;
    if(adaptFirstWrite){
      adaptFirstWrite = false;
      winStartMs = now;
      winWrittenBytes = 0;
    }else{
      long interArrival = now - adaptLastWriteMs;
      if(interArrival > ADAPT_PAUSE_IDLE_MS){
        //stream pause — reset the window
        winStartMs = now;
        winWrittenBytes = 0;
      }else{
        double dev = interArrival - expectedMs;
        // EWMA: J += (|D| - J) / 16
        double d = Math.abs(dev);
        jitterMs += (d - jitterMs) / 16.0;
        if(jitterMs > jbMaxJitterMs) jbMaxJitterMs = jitterMs;
        // Spike accumulator: rises instantly on a late arrival and decays
        // otherwise; only the positive part of dev is considered.
        double late = dev > 0 ? dev : 0;
        if(late > spikeMs){
          spikeMs = late;
        }else{
          spikeMs += (late - spikeMs) * SPIKE_DECAY;
        }
        if(spikeMs > jbMaxSpikeMs) jbMaxSpikeMs = spikeMs;
      }
    }
    winWrittenBytes += len;
    long winMs = now - winStartMs;
    if(winMs >= ADAPT_WINDOW_MS){
      // Loss dominance: real-time delivery rate is frameSize/frameTime bytes/ms.
      // Delivered well below real-time over a full window suggests loss
      // rather than delay — growing the buffer then would only add lag.
      double deliveredRate = (double) winWrittenBytes / (double) winMs;
      double realtimeRate  = (double) frameSize / (double) frameTime;
      lossDominated = deliveredRate < realtimeRate * 0.95;
      if(lossDominated) jbLossWindows++;
      winStartMs = now;
      winWrittenBytes = 0;
    }
    adaptLastWriteMs = now;
    adaptUpdateDepth();
  }

  // Recompute the target minBufBytes. Honors: base floor, ADAPT_GROWTH_CAP_MS
  // ceiling and the loss-dominance gate.
  private void adaptUpdateDepth(){
    int baseMs = (baseMinBufBytes / frameSize) * frameTime;
    double need = Math.max(K_JITTER * jitterMs, spikeMs);
    int targetMs = baseMs + (int) Math.round(need);
    int capMs = baseMs + ADAPT_GROWTH_CAP_MS;
    if(targetMs < baseMs)  targetMs = baseMs;
    if(targetMs > capMs)   targetMs = capMs;
    int target = (targetMs / frameTime) * frameSize;
    if(target < baseMinBufBytes) target = baseMinBufBytes;
    if(target > maxAdaptBufBytes) target = maxAdaptBufBytes;
    // Loss-dominance gate: do not grow further once symptoms look like real loss.
    if(lossDominated && target > minBufBytes) return;
    minBufBytes = target;
    if(minBufBytes > jbMaxMinBuf) jbMaxMinBuf = minBufBytes;
  }

  // Called from read() when the buffer runs empty. Counts one event per
  // underrun sequence; re-armed by jbOnStableRead().
  private void jbOnUnderrun(){
    if(!ADAPTIVE_JITTER) return;
    if(adaptUnderrunArmed) return;
    adaptUnderrunArmed = true;
    jbUnderrunEvents++;
  }

  // Re-arm for the next underrun event after a successful read.
  private void jbOnStableRead(int i){
    if(!ADAPTIVE_JITTER) return;
    if(!jitter) return;
    if(i>0) adaptUnderrunArmed = false;
  }

  // Final per-call summary — single log line at stream close.
  private void jbOnClose(){
    if(!ADAPTIVE_JITTER) return;
    if(!jitter || frameTime<=0 || frameSize<=0) return;
    ResourceStore.toLog("[JITTER-B] close: underruns="+jbUnderrunEvents
        +" maxJitter="+Math.round(jbMaxJitterMs)+"ms"
        +" maxSpike="+Math.round(jbMaxSpikeMs)+"ms"
        +" lossWindows="+jbLossWindows
        +" base="+(baseMinBufBytes/frameSize)*frameTime+"ms"
        +" maxDepth="+(jbMaxMinBuf/frameSize)*frameTime+"ms"
        +" cap="+(maxAdaptBufBytes/frameSize)*frameTime+"ms");
  }
}
