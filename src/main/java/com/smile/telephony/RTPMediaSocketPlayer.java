/*
 * Holds the outcome of one blocking play: getTermination waits up to maxtime, default 10000 s,
 * until isMaskValid or a terminate call stores a result code and wakes it. The value 32 means no
 * result yet.
 */
package com.smile.telephony;

public class RTPMediaSocketPlayer {
  static final int MAXTIME = 10000;

  private int result = 32;
  private char[] sig_mask;
  int maxtime;
  boolean clearbuf = true;

  public RTPMediaSocketPlayer(char[] mask, int timeout) {
    sig_mask = mask;
    maxtime  = timeout > 0 ? timeout * 1000 : MAXTIME * 1000;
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

  boolean needClearDigitBuffer() {
    return clearbuf && sig_mask != null && sig_mask .length > 0;
  }

  synchronized int getTermination() {
    if(result != 32)  //Already terminated
      return result;
    try {
      wait(maxtime);
    } catch(InterruptedException er){
      Thread.currentThread().interrupt();
    }
    return result;
  }

  synchronized void terminate() {    //User or remote party terminate
    result = 256;
    clearbuf = false;
    notify();
  }

  synchronized void terminate(int res) {
    result = res;
    // Only result 64, a mask digit, keeps queued digits; every other code makes
    // needClearDigitBuffer ask play to clear them.
    clearbuf = result != 64;
    notify();
    try {
      wait(100);
    } catch(InterruptedException er){
      Thread.currentThread().interrupt();
    }
  }
}
