/*
 * Unchecked Error carrying a redirect's destination and origination CTIPort; the constructor takes
 * dest first.
 */
package com.smile.telephony;

public class TransferRedirect extends Error {

  private CTIPort orig,dest;

  public TransferRedirect(CTIPort dest,CTIPort orig) {
    this.dest=dest;
    this.orig=orig;
  }

  public CTIPort getDestinationPort() { return dest; }

  public CTIPort getOriginationPort() { return orig; }

}
