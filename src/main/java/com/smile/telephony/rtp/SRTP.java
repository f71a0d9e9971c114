/*
 * Holds SRTP key material and cipher-suite settings, and passes packets to per-SSRC SRTPContext
 * objects that encrypt or decrypt them. Settings come from an SDP crypto attribute line or from
 * raw key bytes, and getCapabilities() builds the local offer lines. encrypt() and decrypt() share
 * one table of contexts keyed by SSRC. Each context is created on the first packet seen for that
 * SSRC and is given this object and that packet's sequence number.
 */
package com.smile.telephony.rtp;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.Utils;

public class SRTP 
{
	public static final String AES_CM_128_HMAC_SHA1_80 = "AES_CM_128_HMAC_SHA1_80";
	public static final String AES_CM_128_HMAC_SHA1_32 = "AES_CM_128_HMAC_SHA1_32";
	public static final String F8_128_HMAC_SHA1_80 = "F8_128_HMAC_SHA1_80";
	
	public static final String[] CAPABILITIES = {
		AES_CM_128_HMAC_SHA1_80,
		AES_CM_128_HMAC_SHA1_32,
		F8_128_HMAC_SHA1_80
	};

    public static final int AESCM_ENCRYPTION = 1;
    public static final int AESF8_ENCRYPTION = 2;
    public static final int HMACSHA1_AUTHENTICATION = 1;

    public static Vector getCapabilities()
    {
    	Vector v = new Vector();
    	// 30*8 bits is 30 bytes: the 16-byte master key plus the 14-byte salt that the
    	// constructors split. Only the two AES-CM suites are offered.
    	String key = Utils.generateBase64CryptoKey(30*8);
       	v.add("a=crypto:1 "+AES_CM_128_HMAC_SHA1_80+" inline:"+key);
    	key = Utils.generateBase64CryptoKey(30*8);
       	v.add("a=crypto:2 "+AES_CM_128_HMAC_SHA1_32+" inline:"+key);
    	return v;
    }

    /**
     * The defaults match AES_CM_128_HMAC_SHA1_80. The line constructor changes only encType for
     * the F8 suite and authTagLength for the _32 suite.
     */
    private int encType = AESCM_ENCRYPTION;
    private int encKeyLength = 16;  // in bytes 
    private int authType = HMACSHA1_AUTHENTICATION;
    private int authKeyLength = 20; // in bytes 
    private int authTagLength = 10; // in bytes
    private int saltKeyLength = 14; // in bytes 

    private byte masterKey[];
    private byte masterSalt[];
    private long deriveRate = 0;
    /**
     * MKI length taken from the crypto line's key parameters; it stays 0 when absent.
     */
    private int mkilen = 0;

    /**
     * Keys are boxed Long SSRC values, and encrypt and decrypt share this table.
     */
    private Hashtable contexts = new Hashtable(); // of SSRCs
    private String key;
    
	/**
	 * Parses a line of the form "a=crypto:TAG SUITE inline:KEY|LIFETIME|MKI:LEN". The first token
	 * is skipped, and an unrecognized suite keeps the AES-CM 80-bit defaults. getKey() returns the
	 * whole line.
	 */
	public SRTP(String line) throws Exception 
    {
    	key = line;
		StringTokenizer stz = new StringTokenizer(line, " ");
		stz.nextToken(); // skip tag
		String suite = stz.nextToken();
		if(suite.equals(F8_128_HMAC_SHA1_80)) {
			encType = AESF8_ENCRYPTION;
		} else if(suite.equals(AES_CM_128_HMAC_SHA1_32)) {
            authTagLength = 4;
        }
		// This local shadows the key field, which keeps the full line.
		String key = stz.nextToken();
		// strip the "inline:" prefix
		key = key.substring(7);
        int n = key.indexOf('|');
        String opt = null;
        if(n!=-1) {
            opt = key.substring(n+1);
            key = key.substring(0, n);
        }
        byte mk[] = Utils.decodeBase64String(key);
		
        // The decoded key must hold at least 30 bytes, split as a 16-byte master key and a 14-byte
        // salt. A shorter key makes arraycopy throw.
        masterKey = new byte[16];
        System.arraycopy(mk,0,masterKey, 0,16);
        masterSalt = new byte[14];
        System.arraycopy(mk,16, masterSalt, 0,14);
        // The MKI length is the text after the first ':' following the first '|', up to the next
        // '|'. For example, "2^20|1:4" gives 4, while "2^20" alone leaves 0.
        if(opt!=null) {
            n = opt.indexOf(':');
            if(n!=-1) {
                opt = opt.substring(n+1);
                n = opt.indexOf('|');
                if(n!=-1) opt = opt.substring(0, n);
                mkilen = Integer.parseInt(opt);
             }
         }
    }

    public String getKey()
    {
    	return key;
    }

    /**
     * Uses the same layout: bytes 0-15 are the key and bytes 16-29 the salt, copied into new
     * arrays.
     */
    public SRTP(byte mk[]) 
    {
        masterKey = new byte[16];
        System.arraycopy(mk,0,masterKey, 0,16);
        masterSalt = new byte[14];
        System.arraycopy(mk,16, masterSalt, 0,14);
    }
    
    /**
     * Keeps the given arrays themselves, so later changes by the caller show up here.
     */
    public SRTP(byte mKey[], byte mSalt[]) 
    {
        masterKey = mKey;
        masterSalt = mSalt;
    }
    
    public int getMKILength()
    {
    	return mkilen;
    }

    public int getAuthKeyLength() 
    {
        return authKeyLength;
    }

    public void setAuthKeyLength(int authKeyLength) 
    {
        this.authKeyLength = authKeyLength;
    }

    public int getAuthTagLength() 
    {
        return authTagLength;
    }

    public void setAuthTagLength(int authTagLength) 
    {
        this.authTagLength = authTagLength;
    }

    public int getAuthType() 
    {
        return authType;
    }

    public void setAuthType(int authType) 
    {
        this.authType = authType;
    }

    public int getEncKeyLength() 
    {
        return encKeyLength;
    }

    public void setEncKeyLength(int keylen) 
    {
        this.encKeyLength = keylen;
    }

    public int getEncType() 
    {
        return encType;
    }

    public void setEncType(int encType) 
    {
        this.encType = encType;
    }

    public int getSaltKeyLength() 
    {
        return saltKeyLength ;
    }

    public void setSaltKeyLength(int keylen) 
    {
        this.saltKeyLength = keylen;
    }

    public byte[] getMasterKey() 
    {
        return masterKey;
    }

    public byte[] getMasterSalt() 
    {
        return masterSalt;
    }

    public long getDeriveRate() 
    {
        return deriveRate;
    }

    public void setDeriveRate(long deriveRate) 
    {
        this.deriveRate = deriveRate;
    }

    public void encrypt(RTPPacket pkt) throws Exception 
    {
        long ssrc = pkt.getSyncSource();
        // The first packet for an SSRC creates its context, seeded with that packet's sequence
        // number.
        SRTPContext context = (SRTPContext)contexts.get(ssrc);
        if(context==null) {
            context = new SRTPContext(this, pkt.getSyncSource());
            context.init(pkt.getSequenceNumber());
            contexts.put(ssrc, context);
        } 
        context.encrypt(pkt);
    }

    public void decrypt(RTPPacket pkt) throws Exception 
    {
        decrypt(pkt, true);
    }

    /**
     * checkReplay is passed on to the context; the one-argument form always passes true.
     */
    public void decrypt(RTPPacket pkt, boolean checkReplay) throws Exception 
    {
        long ssrc = pkt.getSyncSource();
        SRTPContext context = (SRTPContext)contexts.get(ssrc);
        if(context==null) { // if no context was found
            context = new SRTPContext(this, pkt.getSyncSource());
            context.init(pkt.getSequenceNumber());
            contexts.put(ssrc, context);
        } 
        context.decrypt(pkt, checkReplay);
    }
}
