/*
 * Tracks one blocking record: getTermination waits in slices of at most maxsilence until stopTime,
 * and returns 2 when a slice passes with no setSilenceOff call from incoming audio. terminate,
 * driven by mask digits or errors, stores the result and wakes it.
 */
package com.smile.telephony;

public class RTPMediaSocketRecorder {
  static final int MAXTIME = 10000;

  private int result = 32;
  private char[] sig_mask;
  private int maxsilence;
  private long stopTime;
  boolean notified;
  volatile boolean silenceOn;

  public RTPMediaSocketRecorder(char[] mask, int maxsil, int timeout) {
    sig_mask = mask;
    int maxtime = timeout > 0 ? timeout * 1000 : MAXTIME * 1000;
    maxsilence = maxsil > 0 ? maxsil * 1000 : MAXTIME * 1000;
    // The silence limit is capped at the total time, so maxsil 30 with timeout 10 gives 10000 ms
    // for both.
    if(maxsilence > maxtime)
      maxsilence = maxtime;
    stopTime = System.currentTimeMillis() + maxtime;
  }

  boolean isMaskValid(char digit) {
    if(digit == '\u001e' || digit == '\u001f') {
      terminate(8192);
      return false;
    }
    if(sig_mask != null)
      for(int i = 0; i < sig_mask.length; i++)
        if(digit == sig_mask[i]) {
          terminate(64);
          return true;
        }
    return false;
  }

  synchronized int getTermination() {
    if(result != 32) //Already terminated
      return result;
    while(System.currentTimeMillis() < stopTime) {
      silenceOn = true;
      long left = stopTime - System.currentTimeMillis();
      try {
        wait(Math.max(1, Math.min(maxsilence, left)));
      } catch(InterruptedException er) { Thread.currentThread().interrupt(); break; }
      if(notified)
        break;
      // Returns 2 only before stopTime; reaching stopTime leaves the loop with the stored result,
      // still 32 if nothing ended the recording.
      if(silenceOn && System.currentTimeMillis() < stopTime)
        return 2;
    }
    return result;
  }

  void setSilenceOff() {
    silenceOn = false;
  }

  synchronized void terminate(int res) {
    result = res;
    notified = true;
    notify();
    try {
      wait(100);   //Synchronize user thread
    } catch(InterruptedException er){
      Thread.currentThread().interrupt();
    }
  }
}
