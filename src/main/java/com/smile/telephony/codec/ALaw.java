/*
 * Converts between 16-bit little-endian linear PCM and 8-bit G.711 A-law bytes: encoding turns two
 * input bytes into one output byte, and decoding turns one input byte into two output bytes.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

/**
 * Логарифмический кодек A-law согласно G.711
 */
public class ALaw extends AudioCodec {
	//A-law
	  int[] seg_aend={0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};	
	
	public ALaw(){
		super(AudioCodec.ALAW);
	}

  public int encode(byte[] input, byte[] output) {
  	return encode(input,output,0,output.length);
  } 	
	
  /**
   * outlen counts A-law bytes, so input must hold 2*outlen bytes starting at index 0; input is
   * always read from its start.
   */
  public int encode(byte[] input, byte[] output,int outoff,int outlen) {
  	int i=0;

  	for(int j=0;j<outlen;j++) {
	  	// Get the sample into sample
	  	int pcm_val = (input[i++] & 0xff) | (input[i++] << 8);
	  	// Change from 16 bit linear to 13 bit linear
	  	pcm_val = pcm_val >> 3;
	  	int mask;
	  	if (pcm_val >= 0)
	   		mask = 0xD5;      /* sign (7th) bit = 1 */
	  	else
	   	{
	   		mask = 0x55;      /* sign bit = 0 */
	   		pcm_val = -pcm_val - 1;
	  	}
			// Get the seg
			int seg;
			// Finds the first segment whose bound holds the 13-bit magnitude; for example, 100
			// exceeds 0x1F and 0x3F but not 0x7F, which gives segment 2.
			for(seg=0;seg<seg_aend.length;seg++){		  			
		  	if(pcm_val>seg_aend[seg]){
		  		continue;
		  	} else {
		  		break;
		  	}
		  }
			int aval;	  
			// Magnitudes above 0xFFF leave seg at 8 and saturate to the largest code for that
			// sign.
			if(seg>=8){
		  	aval=0x7F ^ mask;
			} else {
				aval=seg<<4;
				// Add in the mantissa
				if (seg < 2)
					aval |= (pcm_val >> 1) & 0xF;
				else
					aval |= (pcm_val >> seg) & 0xF;
				// XOR with the mask sets the sign bit and applies G.711's alternate-bit inversion.
				aval=aval^mask;
			}
			output[outoff+j]=(byte) aval;
  	}
 		return outlen;
  }	 

  public int decode(byte[] input, byte[] output) {
   	return decode(input,0,input.length,output);
  }  
  
  public int decode(byte[] input,int inoff,int inlen,byte[] output) {
  	int j=0;
  	for(int i=0;i<inlen;i++) {
  		// The byte is sign-extended, but only bits 0 to 7 are tested afterwards, so the extension
  		// does not matter.
  		int val=input[inoff+i];
    	val ^= 0x55;
    	int t= (val & 0xf) << 4;
    	int seg = (val & 0x70) >> 4;
    	switch (seg)
      {
      	case 0:
         t += 8;
         break;
      	case 1:
         t += 0x108;
         break;
      	default:
         t += 0x108;
         t <<= seg - 1;
      }
    	// If bit 7 is set after the XOR, the sample is positive.
    	val=(val & 0x80) != 0 ? t : -t;
  		output[j++]=(byte)(val&0xff);
  		output[j++]=(byte)((val>>8)&0xff);
  	}
  	return j;
  }
}
