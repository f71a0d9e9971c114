/*
 * Accepts encoded audio from the caller, decodes it to 16-bit PCM and re-encodes it with a second
 * codec before writing it to the wrapped stream. Opus input is decoded packet by packet, and its
 * PCM is collected in le until a full encoder buffer is ready. ALaw or ULaw going to Linear16 is
 * expanded directly. Other codec pairs fill de across writes, and each full de goes to convert. A
 * null buffer signals lost data: Opus asks its own decoder to conceal the loss, while other
 * decoders replay the last decoded PCM at decaying gain.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import java.io.IOException;
import java.io.OutputStream;

import smile.util.ResourceStore;

/**
 * Выходной поток с возможностью конвертации данных
 * согласно декодирующего и кодирующего кодеков.
 */
public class ConvertedOutputStream extends OutputStream { 
	private int byteIn=0;
	private int byteOut=0;
	
	private OutputStream ostream;
	private AudioCodec decoder;
	private AudioCodec encoder;
	private byte[] en,le,ld,de;
	//Сдвиг для записи
	private int lastWrite=0; 
	//Смещение в массиве данных для кодера
	private int leOff=0;
	//Длина данных для декодера
	private int delength;
	//Длина декодированных данных
	private int ldlength;
	//Длина данных для кодера
	private int lelength;
	//Длина закодированных данных
	private int enlength;

	private byte[] output=new byte[1024];
	//Последний декодированный фрейм для маскировки потерь
	private byte[] plcLast;
	/**
	 * @param out - выходной поток
	 * @param dec - декодер
	 * @param enc - кодер
	 */
	public ConvertedOutputStream(OutputStream out,AudioCodec dec,AudioCodec enc){
		int ds;
		int es;
		
		ostream=out;
		
		ds=16;
		es=16;
		
		decoder=dec;
		encoder=enc;
		
		delength=decoder.getFrameSize()*decoder.getBufferDepth();
		ldlength=decoder.getFrameTime()*ds*decoder.getBufferDepth();
		lelength=encoder.getFrameTime()*es*encoder.getBufferDepth();
		enlength=encoder.getFrameSize()*encoder.getBufferDepth();
		
		de=new byte[delength];
		ld=new byte[ldlength];
		le=new byte[lelength];
		en=new byte[enlength];
	}
	
	public AudioCodec getEncoder(){
		return encoder;
	}
	
	public AudioCodec getDecoder(){
		return decoder;
	}
	  	
	/**
	 * Single-byte writes are ignored; data flows only through the array overloads.
	 */
	public void write(int b) {
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] buffer) throws IOException {
		write(buffer,0,buffer.length);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] buffer, int offset, int len) throws IOException {
		// A null buffer means len bytes were lost; decoders other than Opus conceal the loss from
		// the stored PCM.
		if(buffer==null&&!(decoder instanceof Opus)){
		  concealLoss(len);
		  return;
		}
		if(decoder instanceof Opus) {
		  byte[] output;
		  if(buffer!=null){
		    byte[] input=new byte[len];
		    System.arraycopy(buffer,offset,input,0,len);
		    output=((Opus)decoder).decode(input);
		  } else {
		    output=((Opus)decoder).decodePLC(len);
		  }
		  if(output==null) return;
	    int c=0;
	    do {
	      // Decoded PCM is copied into le from lastWrite onward, and en is written each time le
	      // fills. lastWrite carries a partly filled le over to the next call.
	      int l=Math.min(le.length-lastWrite,output.length-c);
	      System.arraycopy(output,c,le,lastWrite,l);
	      lastWrite+=l;
	      if(lastWrite==le.length) {
	        if(encoder.encode(le,en)==-1) throw new IOException("Encoding error");		      
	        ostream.write(en);
	        lastWrite=0;
	      }
	      c+=l;
	    } while(c<output.length);
		} else if(encoder instanceof Linear16&&(decoder instanceof ALaw||decoder instanceof ULaw)){
			int n;
      // The scratch buffer grows to 2*len because each G.711 byte expands to two PCM bytes, and it
      // is reused across calls.
      if(output.length<len*2) output=new byte[len*2];
      if(decoder instanceof ALaw) {
        n=((ALaw)decoder).decode(buffer,offset,len,output);
      } else {
        n=((ULaw)decoder).decode(buffer,offset,len,output);
      }
      // The expanded PCM is kept as concealment history before it is written.
      savePlcHistory(output, n);
      ostream.write(output,0,n);
		} else {
			int off;
			// Here lastWrite is the number of bytes still missing from a partly filled de. With a
			// 160-byte de missing 60 and len 100, 60 bytes complete de and convert runs, then the
			// remaining 40 start a new de.
			int past=len-lastWrite;
			//Остаток от предыдущей записи
			if(lastWrite>0){
				int m=Math.min(lastWrite,len);
				System.arraycopy(buffer,offset,de,delength-lastWrite,m);
				lastWrite-=m;
				if(lastWrite==0){
					convert();
				} 
			}
			while(past>0){
				off=offset+len-past;
				int m=Math.min(past,delength);
				System.arraycopy(buffer,off,de,0,m);
				lastWrite=delength-m;
				past-=m;
				if(lastWrite==0){
					convert();
				} 
			}
		}
	}

	/**
	 * Decodes one full de into ld and saves it as concealment history, then emits it. Opus encodes
	 * all of ld into a fresh packet. A larger ld is split into lelength pieces. A smaller ld
	 * accumulates in le through leOff until le is full. Equal sizes are encoded as they are, and
	 * Linear16 output writes the PCM without encoding. Returns the bytes emitted by this call,
	 * which is 0 while le is still filling.
	 */
	private int convert() throws IOException {
  	//Декодируем принятые данные
		if(decoder.decode(de,ld)==-1) throw new IOException("Decoding error");
  	savePlcHistory(ld, ldlength);
		
	  //Кодируем декодированные данные 
		int encoded_length=0;

		if(encoder instanceof Opus){
      byte[] output=new byte[4000];
      encoded_length=encoder.encode(ld,output);
      if(encoded_length==-1) throw new IOException("Encoding error");
      ostream.write(output,0,encoded_length);
		} else if(ld.length>le.length){
    	int ldOff=0;
    	do {
    		System.arraycopy(ld,ldOff,le,0,lelength);
    		if(encoder instanceof Linear16){
    			ostream.write(le);
    			encoded_length=encoded_length+le.length;
    		} else {
    			int length=encoder.encode(le,en);
    			if(length==-1) throw new IOException("Encoding error");
    			ostream.write(en);
    			encoded_length=encoded_length+length;
    		}
    		ldOff=ldOff+lelength;
    	} while(ldOff<ld.length);
    } else if(ldlength<lelength){
    	System.arraycopy(ld,0,le,leOff,ldlength);
    	leOff+=ldlength;
    	if(leOff>=lelength){
        if(encoder instanceof Linear16){
          ostream.write(le);
          encoded_length+=le.length;
        } else {
        	encoded_length=encoder.encode(le,en);
	        if(encoded_length==-1) throw new IOException("Encoding error");
	        ostream.write(en);
        }
        leOff=0;
    	}
    } else {
      if(encoder instanceof Linear16) {
        ostream.write(ld);
        encoded_length+=ld.length;
      } else {
        encoded_length=encoder.encode(ld,en);
        if(encoded_length==-1) throw new IOException("Encoding error");
        ostream.write(en);
      }
    }
		
    return encoded_length;
	}
	 
	@Override
	public void flush() throws IOException {
		ostream.flush();
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */ 
	public void close() throws IOException {
		release();
		ostream.close();
	}

	public void release(){
		decoder.release();
		encoder.release();
	}

	private int plcLastLen = 0;
	private int plcConsecutive = 0;
	/**
	 * Each call conceals at most 6 frames, and the gain drops by 0.18 for every consecutive
	 * concealed frame. The fifth frame in a row plays at 0.1, and from the sixth on the gain is
	 * clamped to silence.
	 */
	private static final int PLC_MAX_FRAMES = 6;
	private static final float PLC_FADE_PER_FRAME = 0.18f;
	/**
	 * Logging is turned on by the system property smile.plc.log set to true.
	 */
	private static final boolean PLC_LOG = Boolean.getBoolean("smile.plc.log");
	/**
	 * Copies len PCM bytes as the frame to repeat and resets the count of consecutive losses, so
	 * the fade starts over after real audio. The history array only grows.
	 */
	private void savePlcHistory(byte[] pcm, int len) {
		if (pcm == null || len <= 0) return;
		if (plcLast == null || plcLast.length < len) {
			plcLast = new byte[len];
		}
		System.arraycopy(pcm, 0, plcLast, 0, len);
		plcLastLen = len;
		plcConsecutive = 0;
	}

	private void concealLoss(int lostBytes) throws IOException {
		// Lost bytes are counted in decoder-input units: 400 lost bytes with a delength of 160
		// conceal 2 frames, and anything under one frame still conceals 1.
		int frames = delength > 0 ? (lostBytes / delength) : 1;
		if (frames < 1) frames = 1;
		if (frames > PLC_MAX_FRAMES) frames = PLC_MAX_FRAMES;
		if (PLC_LOG) ResourceStore.toLog("[EXT-PLC] conceal frames=" + frames
				+ " lostBytes=" + lostBytes + " histLen=" + plcLastLen);
		for (int f = 0; f < frames; f++) {
			plcConsecutive++;
			float gain = 1.0f - PLC_FADE_PER_FRAME * plcConsecutive;
			if (gain < 0f) gain = 0f;
			byte[] frame = buildConcealFrame(gain);
			emitConcealedPcm(frame, frame.length);
		}
		ostream.flush();
	}

	private byte[] buildConcealFrame(float gain) {
		// The frame length follows the saved history, or ldlength when there is none; with no
		// history or at zero gain the frame is silence.
		int len = (plcLast != null && plcLastLen > 0) ? plcLastLen : ldlength;
		byte[] out = new byte[len];
		if (plcLast == null || plcLastLen <= 0 || gain <= 0f) {
			return out; // silence
		}
		// Each little-endian sample is scaled by gain and truncated toward zero, so 1000 on the
		// first concealed frame becomes about 820.
		for (int i = 0; i + 1 < len; i += 2) {
			short s = (short) ((plcLast[i] & 0xFF) | (plcLast[i + 1] << 8));
			int v = (int) (s * gain);
			out[i] = (byte) (v & 0xFF);
			out[i + 1] = (byte) ((v >> 8) & 0xFF);
		}
		return out;
	}

	/**
	 * Linear16 output gets the PCM directly. Other encoders get whole lelength chunks, and any
	 * tail shorter than a chunk is dropped. Local buffers are used so the stream's own le, en and
	 * leOff are left untouched.
	 */
	private void emitConcealedPcm(byte[] pcm, int len) throws IOException {
		if (encoder instanceof Linear16) {
			ostream.write(pcm, 0, len);
			return;
		}
		int chunk = lelength > 0 ? lelength : len;
		byte[] le = new byte[chunk];
		byte[] en = new byte[enlength > 0 ? enlength : chunk];
		for (int off = 0; off + chunk <= len; off += chunk) {
			System.arraycopy(pcm, off, le, 0, chunk);
			int n = encoder.encode(le, en);
			// Only positive encode results are written; a failed encode is skipped rather than
			// thrown.
			if (n > 0) ostream.write(en, 0, n);
		}
	}
}
