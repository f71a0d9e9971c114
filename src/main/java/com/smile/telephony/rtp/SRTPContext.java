/*
 * Keeps the state for protecting one RTP stream with SRTP: the master key and salt copied from the
 * SRTP settings, the session keys derived from them, the roc, the highest sequence number and a
 * 64-bit replay bitmap. The constructor creates the ciphers and, for auth type 1, an HMAC-SHA1
 * instance. init must run next: it derives the session encryption, authentication and salt keys
 * through computeIv and doCipher, then re-keys the main cipher. encrypt and decrypt then change
 * packets in place, using AES counter mode (type 1) or AES-F8 (type 2), and append or check the
 * tag built by doMac. Every path writes the shared ivStore block, so concurrent calls on one
 * context would interleave writes to it.
 */
package com.smile.telephony.rtp;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class holds information about SRTP session.
 */
public class SRTPContext
{
    
    /** The Constant REPLAY_WINDOW_SIZE. */
    private static final long REPLAY_WINDOW_SIZE = 64;

    /** The srtp. */
    private final SRTP srtp;
    
    /** The mac. */
    private Mac mac;
    
    /** The ssrc. */
    private long ssrc;
    
    /** The mki. */
    private byte[] mki;
    
    /** The roc. */
    private int roc;
    
    /** The seq num. */
    private int seqNum;
    
    /** The key derivation rate. */
    private long keyDerivationRate;
    
    /** The replay window. */
    private long replayWindow;
    
    /** The master key. */
    private byte[] masterKey;
    
    /** The master salt. */
    private byte[] masterSalt;
    
    /** The enc key. */
    private byte[] encKey;
    
    /** The salt key. */
    private byte[] saltKey;
    
    /** The auth key. */
    private byte[] authKey;
    
    /** The iv store. */
    private byte[] ivStore;    
    
    /** The cipher. */
    private Cipher cipher = null;
    
    /** The cipher f8. */
    private Cipher cipherF8 = null;
    
    /** The enc. */
    boolean enc;    
    
    /** The init spec. */
    private String initSpec;
    
    /**
     * Instantiates a new SRTP context.
     *
     * @param srtp the srtp
     * @param ssrc the ssrc
     * @throws Exception the exception
     */
    public SRTPContext(SRTP srtp,long ssrc) throws Exception{
        
        // Plain "AES" is the default key algorithm name; the vendor check below may replace it
        // before the keys are built.
        initSpec = "AES";        
        this.srtp = srtp;
        cipher = null;
        cipherF8 = null;
        // ivStore is one 16-byte block that computeIv, processPacketAESCM and processPacketAESF8
        // each reuse as their IV or counter block.
        ivStore = new byte[16];
        enc = false;
        this.ssrc = ssrc;
        this.mki = null;
        this.roc = 0;
        // A rate of zero makes computeIv leave the index out of the key id, so the derived keys
        // then depend only on the label.
        this.keyDerivationRate = srtp.getDeriveRate();

        // Only the first getEncKeyLength bytes of the master key are copied, so the source array
        // must be at least that long or arraycopy throws.
        this.masterKey = new byte[srtp.getEncKeyLength()];
        System.arraycopy(srtp.getMasterKey(), 0, masterKey, 0, srtp.getEncKeyLength());
            
        this.masterSalt = new byte[srtp.getSaltKeyLength()];
        System.arraycopy(srtp.getMasterSalt(), 0, masterSalt, 0, srtp.getSaltKeyLength());

        encKey = new byte[srtp.getEncKeyLength()];
        saltKey = new byte[srtp.getSaltKeyLength()];
                
        String jvendor = System.getProperty("java.vendor");
        // When the java.vendor property names Android or RoboVM, the explicit ECB no-padding
        // name is used for the keys instead.
        if (jvendor.indexOf("Android") != -1 || jvendor.indexOf("RoboVM") != -1) {
        	initSpec = "AES/ECB/NoPADDING";
        }
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        
        // encryption type 2: AES-F8
        if(srtp.getEncType() == 2)
            cipherF8 = Cipher.getInstance("AES/ECB/NoPadding");
        // mac stays null unless auth type is 1, and doMac relies on init having keyed it.
        mac = null;
        // authentication type 1: HMAC-SHA1
        if(srtp.getAuthType() == 1){
            mac = Mac.getInstance("HmacSHA1");
            // authKey is allocated only here, so init derives an authentication key only for auth
            // type 1.
            authKey = new byte[srtp.getAuthKeyLength()];
        }        
    }

    /**
     * Get length of SRTP authentication tag in bytes.
     *
     * @return the auth tag length
     */
    public int getAuthTagLength(){
        return srtp.getAuthTagLength();
            
    }
    
    /**
     * Get length of MKI field in the SRTP packet.
     *
     * @return length of MKI (in bytes)
     */
    public int getMKILength(){
        // The constructor leaves mki null, which gives 0 here; decrypt reads the MKI length from
        // srtp instead.
        return (mki == null) ? 0 : mki.length;
    }
    
    /**
     * Gets the SSRC.
     *
     * @return SSRC of this RTP stream
     */
    public long getSSRC(){
        return ssrc;
    }
    
    /**
     *  Get current ROC value.
     *
     * @return current ROC value
     */
    public int getROC(){
        return roc;
    }
    
    /**
     * Sets the ROC  (during the initialization).
     *
     * @param roc the new ROC
     */
    public void setROC(int roc){
        // Seeds the roc before the first packet; encrypt and decrypt advance it after that.
        this.roc = roc;
    }

    /**
     * Initialize SRTPContext (key derivation)
     *
     * @param seqNo current sequence number
     * @throws Exception the exception
     */
    public void init(int seqNo) throws Exception{
        // seqNo becomes both the starting highest sequence number and the index used in key
        // derivation.
        this.seqNum = seqNo;
        long label = 0;
        
        /* compute the session encryption key */
        computeIv(label,seqNum);
        // The master key encrypts the IV for each label; the cipher is re-keyed with encKey at the
        // end.
        SecretKeySpec skeySpec = new SecretKeySpec(masterKey,initSpec);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // doCipher fills encKey with keystream built from the label-0 IV; a 16-byte key takes one
        // block with counter 0.
        this.doCipher(this.cipher,  ivStore, this.encKey, 0, encKey.length);
        if(this.authKey != null ){
            label = 0x1;
            /* compute the session authentication key */
            computeIv(label,seqNum);
            this.doCipher(cipher,ivStore, this.authKey, 0, authKey.length);
            if(srtp.getAuthType()==1){
                SecretKey key = new SecretKeySpec(authKey,initSpec);
                mac.init(key);
            }
        }
                
        // Label 2 yields the session salt, after labels 0 and 1 have given the encryption and
        // authentication keys.
        label = 0x02;
       /* compute the session salt */
        computeIv(label,seqNum);
        this.doCipher(cipher,ivStore, this.saltKey, 0, saltKey.length);
        /* re-key the cipher with the session encryption key */
        SecretKeySpec keySpec = new SecretKeySpec(encKey, initSpec);
        // Every later use of cipher, in processPacketAESCM and processPacketAESF8, runs under this
        // session key.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        
    }
    /**
     * Encrypt RTP packet (in place).
     *
     * @param pkt the pkt
     * @throws Exception the exception
     */
    public void encrypt(RTPPacket pkt)throws Exception{
        
        int s = pkt.getSequenceNumber();
        int diff = s - this.seqNum;
        // A forward step below 32768 becomes the new highest sequence number; a drop of more than
        // 32768 counts as a wrap, e.g. seqNum 65535 then s 0 gives diff -65535, so roc is
        // incremented.
        if (diff > 0 && diff < 32768) {
            seqNum = (s & 0xffff);
        }  else if (diff < -32768){
                roc++;                  
            seqNum = (s & 0xffff);
        }
        // The packet is encrypted after the sequence update, so its keystream uses the roc that
        // belongs to this packet.
        if(srtp.getEncType()==1){
            processPacketAESCM(pkt);
        }else if(srtp.getEncType()==2){
            processPacketAESF8(pkt, Cipher.ENCRYPT_MODE);
        }
        //if we want data integrity then append the tag
        if( srtp.getAuthType()==1){
            // The tag covers the whole packet followed by the current roc, and only the first
            // tag-length bytes are appended.
            byte[] tag = this.doMac(pkt.getBuffer(), pkt.getSize(),roc);
            pkt.append(tag,srtp.getAuthTagLength());
        }
        

    }
    
    /**
     * Decrypt RTP packet (in place).
     *
     * @param pkt the pkt
     * @param doReplayCheck whether to reject replayed or too old packets
     * @throws Exception the exception
     */
    public void decrypt(RTPPacket pkt, boolean doReplayCheck)throws Exception{
        
        // roc is guessed in a local copy so that the context changes only after the packet passes
        // the checks.
        int roc = this.roc;
    	int s = pkt.getSequenceNumber();
        // If the highest seq is in the lower half, an s more than 32768 above it is taken to be
        // from the previous roc; if it is in the upper half, an s more than 32768 below it is from
        // the next one, e.g. seqNum 65530 and s 3 give roc+1.
        if (this.seqNum < 32768) {
                if (s - this.seqNum > 32768) 
                roc--;
        }else{ 
                if (this.seqNum - 32768 > s) 
                roc++;
        }
        // Indices are 48-bit values: the roc in the upper bits and the sequence number in the low
        // 16.
        long guessedIndex = ((long)roc << 16) | s;
        long localIndex = ((long) this.roc << 16) | seqNum;

        long delta = guessedIndex - localIndex;
    	
        if (doReplayCheck){
        	
            // For an index at or below the highest one, bit -delta of replayWindow records whether
            // that index was already accepted; e.g. delta -3 tests bit 3.
            if(delta <= 0){
                if ( -delta > REPLAY_WINDOW_SIZE ){
                    throw new SecurityException("Packet too old");
                }
                if ( ((this.replayWindow >> -delta) & 0x1) != 0 ) {
                    throw new SecurityException("Packet already received");
                }
            }
        }
        
        //Authenticate RTP packet first
        if(srtp.getAuthType() == 1){
            //pop the tag
            int tagLen = srtp.getAuthTagLength();
            // Packets shorter than the tag plus the MKI are rejected before any slicing.
            if (pkt.getSize() < tagLen + srtp.getMKILength()) {
                throw new SecurityException("Packet too short");
            }
            int newsize = pkt.getSize() - tagLen;
            byte[] b = pkt.getBuffer();
            // The tag is recomputed over everything before it, using the guessed roc, and compared
            // over all its bytes; a mismatch throws before any decryption.
            byte[] tag = this.doMac(b, newsize,roc);
            int diff = 0;
            for(int i=0; i<tagLen; i++)
                diff |= (b[newsize + i] ^ tag[i]) & 0xff;
            if(diff != 0)
                throw new SecurityException("Packet authentication error");
            // The tag is stripped first, then the MKI bytes are also cut from the end when an MKI
            // length is configured.
            pkt.setSize(newsize);
            //remove mki field
            int mkilen = srtp.getMKILength();
            if(mkilen > 0)
                pkt.setSize(newsize-mkilen);
        }    	
        
        // The keystream is built with the guessed roc, the same one the tag was checked with.
        int storedRoc = this.roc;
        this.roc = roc;
        try {
            if(srtp.getEncType()==1){
                processPacketAESCM(pkt);
            }else if(srtp.getEncType()==2){
                processPacketAESF8(pkt, Cipher.DECRYPT_MODE);
            }
        } finally {
            this.roc = storedRoc;
        }
        
        /* update */
        
        delta = guessedIndex - ((long) this.roc << 16 | this.seqNum);
        
        // A newer packet shifts the bitmap left by delta and marks bit 0 as the new highest, so
        // delta 2 moves the old highest to bit 2; an older packet sets only its own bit.
        if (delta > 0) {
            this.replayWindow = this.replayWindow << delta;
            this.replayWindow |= 1;
        } else {
            this.replayWindow |= 1L << -delta;
        }

        // seqNum rises within the same roc, and a larger guessed roc replaces both roc and seqNum.
        if(roc == this.roc && s > this.seqNum ) this.seqNum = (s & 0xffff);
        if(roc > this.roc) {
            this.roc = roc;
            this.seqNum = (s & 0xffff);
        }
    }

    /**
     * Process pkt aescm.
     *
     * @param pkt the pkt
     * @throws Exception the exception
     */
    public void processPacketAESCM(RTPPacket pkt)throws Exception{
        long ssrc = pkt.getSyncSource();
        int seqNo = pkt.getSequenceNumber();
        // The header's ssrc and sequence number, together with the current roc, form the IV; e.g.
        // roc 1 and seq 5 give index 0x10005.
        long index = ((long)roc << 16) | seqNo;
        
        /* Compute the CM IV: the session salt XORed with the SSRC
         * (bytes 4..7) and the packet index (bytes 8..13); the last
         * two bytes are zero.
         */
        
        ivStore[0] = (saltKey[0]);
        ivStore[1] = (saltKey[1]);
        ivStore[2] = (saltKey[2]);
        ivStore[3] = (saltKey[3]);
        
        // The shifts transform the ssrc and index into network order
        for(int i = 4; i < 8; i++)
            ivStore[i] = (byte)(((ssrc >> ((7-i)*8)) & 0xFF) ^ saltKey[i]);
        for(int i = 8; i < 14; i++)
            ivStore[i] = (byte)(((byte)(index >> ((13-i)*8)) & 0xFF) ^
                    saltKey[i]);

        ivStore[14] = ivStore[15] = 0;
        
        /* Encrypted portion consists of the pkt with only the header untouched */
        int len       = pkt.getPayloadSize();
        int off       = pkt.getPayloadOffset();
        byte[] data          = pkt.getBuffer();
        
        // Keystream of the payload length comes from doCipher and is XORed in, so the same call
        // both encrypts and decrypts.
        byte[] b = new byte[len];
        this.doCipher(cipher, ivStore,b , 0, len);
        for(int i = 0; i < len; i++){
            data[i+off] ^= b[i];
        }
    }

    
    /**
     * Process pkt aesf8.
     *
     * @param pkt the pkt
     * @param mode the mode
     * @throws Exception the exception
     */
    public void processPacketAESF8(RTPPacket pkt,int mode)throws Exception{
        // The F8 IV is the first 12 header bytes with byte 0 cleared, followed by the roc as four
        // big-endian bytes.
        System.arraycopy(pkt.getBuffer(), 0, ivStore, 0, 12);
        ivStore[0] = 0; 
        ivStore[12] = (byte)(roc >> 24);
        ivStore[13] = (byte)(roc >> 16);
        ivStore[14] = (byte)(roc >> 8);
        ivStore[15] = (byte)(roc);        
                
        byte[] ivAccent = new byte[16];
        // The mask is the session salt padded with 0x55 up to the key length; e.g. a 14-byte salt
        // and a 16-byte key leave two bytes of 0x55.
        byte[] saltMask = new byte[encKey.length];
        byte[] maskedKey = new byte[encKey.length];
        
        System.arraycopy(saltKey, 0, saltMask, 0, saltKey.length);

        for(int i=saltKey.length; i < saltMask.length; i++)
            saltMask[i] = 0x55;

        for(int i = 0; i < encKey.length; i++)
            maskedKey[i] = (byte)(encKey[i] ^ saltMask[i]);

        /* derive the key for encrypting IV */
        SecretKeySpec keySpec = new SecretKeySpec(maskedKey, "AES");
        cipherF8.init(Cipher.ENCRYPT_MODE, keySpec);
        
        // Encrypting the IV once under the masked key gives ivAccent, which feeds every keystream
        // block below.
        cipherF8.doFinal(ivStore, 0, ivStore.length, ivAccent, 0);
        
        /* purge the masked keys */
        saltMask = null;
        maskedKey = null;
        
        /* Zero out the memory for S(l-1) */        
        long J = 0;
        // S holds the previous keystream block; each round XORs in ivAccent and the counter J in
        // its last four bytes, then encrypts under the session key.
        byte[] S = new byte[16];
        Arrays.fill(S, (byte)0);

        /* Encrypted portion consists of the pkt with only the header untouched */
        int inLen    = pkt.getPayloadSize();
        int off       = pkt.getPayloadOffset();
        byte[] data          = pkt.getBuffer();
                
        while(inLen > 0){
            int n;
            /* update the key stream block */
            for(n=0; n < 16; n++)
                S[n] ^= ivAccent[n];
            S[12] ^= (J>>24);
            S[13] ^= (J>>16);
            S[14] ^= (J>>8);
            S[15] ^= (J>>0);

            J++;

            // Encrypting S in place overwrites it, so the next round starts from this keystream
            // block.
            n = cipher.doFinal(S,0,S.length,S,0);

            /* xor keyStream with the source and write out the result */
            n = Math.min(inLen, 16);
            // Only min(inLen, 16) bytes are XORed, so a 20-byte payload takes 16 bytes and then 4.
            for(int i=0; i < n; i++)
                data[off + i] = (byte)(data[off + i] ^ S[i]);
                
            // After a final partial block inLen goes to zero or below, which ends the loop.
            inLen -= 16;
            off += 16;
        }        
    }
    
    /**
     * Do mac.
     *
     * @param pbuf the pbuf
     * @param psize the psize
     * @param r the r
     * @return the byte[]
     * @throws Exception the exception
     */
    private byte[] doMac(byte[] pbuf, int psize, int r)throws Exception{
        // The MAC input is the first psize bytes followed by r as four big-endian bytes.
        mac.update(pbuf, 0,psize);
        byte[] rb = new byte[4];
        rb[0] = (byte)(r>>24);
        rb[1] = (byte)(r>>16);
        rb[2] = (byte)(r>>8);
        rb[3] = (byte)r;
        mac.update(rb, 0,4);
            
        byte[] b = new byte[mac.getMacLength()];
        // doFinal also resets mac, so the next packet starts a fresh computation.
        mac.doFinal(b, 0);
        return b;
    }
    
    /**
     * Compute iv.
     *
     * @param label the label
     * @param index the index
     */
    private void computeIv( long label, long index ) {
        
        long key_id;
        // With a rate of zero the division is skipped; otherwise index/rate is joined to the
        // label, e.g. label 2, index 10 and rate 4 give key id 0x0002000000000002.
        if( keyDerivationRate == 0 ) 
            key_id = label << 48;
        else
            key_id = ((label << 48) | (index / keyDerivationRate));
        
        // The first seven salt bytes pass through unchanged; bytes 7..13 are the salt XORed with
        // the low 56 bits of the key id, most significant first.
        for(int i = 0; i < 7; i++)
            ivStore[i] = masterSalt[i];
        
        for(int i = 7; i < 14; i++)
            ivStore[i] = (byte)(((byte)(key_id >> (8*(13-i))) & 0xFF) ^
                masterSalt[i]);

        // Bytes 14 and 15 stay free for the block counter that doCipher writes.
        ivStore[14] = ivStore[15] = 0;
    }

    /**
     * Do cipher.
     *
     * @param aesCipher the aes cipher
     * @param in the in
     * @param out the out
     * @param off the off
     * @param length the length
     * @throws Exception the exception
     */
    private void doCipher( Cipher aesCipher,byte[] in, byte[] out, int off, int length)
        throws Exception
    {
        
        int bsize = 16;//AES block size
        byte[] b = new byte[bsize];
        // The 14 IV bytes are followed by a 16-bit block counter, and each block is encrypted to
        // give counter-mode keystream; all callers shown pass off 0.
        System.arraycopy(in, 0, b, off, 14);
        // Full blocks go directly into out at i*16 with counter i, so a 20-byte output uses
        // counters 0 and 1.
        int c = length / bsize;
        int i = 0;
        for(i=0; i<c;i++){
            b[14] = (byte) ((i & 0xFF00) >> 8);
            b[15] = (byte) (i & 0xFF);
            aesCipher.update(b, 0, bsize, out, i * bsize);
        }
        //now the last partial block of data
        int p = length % bsize;
        // A trailing partial block is encrypted into a scratch buffer and only its first p bytes
        // are copied, so out need not be padded to a block.
        if(p>0){
            b[14] = (byte) ((i & 0xFF00) >> 8);
            b[15] = (byte) (i & 0xFF);
            byte[] b1 = new byte[bsize];
            aesCipher.update(b, 0, bsize, b1, 0);
            System.arraycopy(b1, 0, out, i * bsize, p);
        }
                
    }
    
}
