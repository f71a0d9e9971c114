/*
 * Mixes several streams of 16-bit little-endian PCM by adding them sample by sample. The first
 * added stream decides how many bytes each read returns and when the mix ends. Each further stream
 * contributes up to that many bytes, which are added in and clamped to the signed 16-bit range.
 */
package com.smile.telephony.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Объединение данных из первичного входного потока с данными из дополнительных потоков.
 */
public class MixedInputStream extends InputStream {
	private Vector<InputStream> inputStreams=new Vector<InputStream>();
	
	public void addInputStream(InputStream stream){
		inputStreams.add(stream);
	}
	
	public void removeInputStream(InputStream stream){
		inputStreams.remove(stream);
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		int n;
		if(inputStreams.size()==0){
			return -1;
		} else {
			n=inputStreams.get(0).read(b,off,len);
			if(n==-1){
				return -1;
			}
			for(int i=1;i<inputStreams.size();i++){
				byte[] b1=new byte[n];
				int m=inputStreams.get(i).read(b1);
				for(int j=0;j<m;j=j+2){				
					// The high byte is taken signed and the low byte masked, so the bytes
					// 0x10,0xFF give -240.
					int s=(((int)b[off+j+1])<<8 | ((int)b[off+j])&0xff);
					s+=(((int)b1[j+1])<<8 | ((int)b1[j])&0xff);
					// Clamping keeps an overflowing sum such as 30000+10000 at 32767 instead of
					// letting it wrap negative.
					s=Math.max(-32768,Math.min(32767,s));
					b[off+j]=(byte)(s);
					b[off+j+1]=(byte)(s>>8);
				}
			}
		}
		return n;
	}
	
	/**
	 * Reads one byte from every stream so they stay aligned, but returns only the byte from the
	 * first stream.
	 */
	public int read() throws IOException {
		int n=-1;
		for(int i=0;i<inputStreams.size();i++){
			int c=inputStreams.get(i).read();
			if(i==0) n=c;
		}
		return n;
	}
	
	public int available() throws IOException {
		if(inputStreams.size()==0){
			return 0;
		} else {
			return inputStreams.get(0).available();
		}
	}
}
