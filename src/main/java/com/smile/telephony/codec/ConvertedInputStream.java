/*
 * Reads encoded audio from an underlying stream, decodes it with one codec to 16-bit PCM,
 * re-encodes it with a second codec, and returns the re-encoded bytes. When the source is Linear16
 * and the target is ALaw or ULaw, a direct path reads two PCM bytes for each output byte.
 * Otherwise whole decoder buffers are read into de, decoded into ld, repacked into encoder-sized
 * le chunks and encoded into en. Encoded bytes that do not fit the caller's array are handed out
 * on the next read through lastRead. With an Opus encoder, each read returns one packet.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Входной поток с возможностью конвертации данных
 * согласно декодирующего и кодирующего кодеков.
 */
public class ConvertedInputStream extends InputStream {
	private InputStream istream;
	private AudioCodec decoder;
	private AudioCodec encoder;
	private byte[] de,ld,le,en;
	//Остаток закодированных данных от предыдущего чтения в байтах
	private int lastRead=0; 
	//Смещения в массивах декодированных данных и данных для кодера
	private int ldOff=0;
	private int leOff=0;
	//Длина данных для декодера
	private int delength;
	//Длина декодированных данных
	private int ldlength;
	//Длина данных для кодера
	private int lelength;
	//Длина закодированных данных
	private int enlength;
	//Коэффициент преобразования декодирующего и кодирующего кодеков
	private float ec;
	
	/**
	 * @param in - входной поток
	 * @param dec - декодер
	 * @param enc - кодер
	 */
	public ConvertedInputStream(InputStream in,AudioCodec dec,AudioCodec enc){
		int ds;
		int es;
		
		istream=in;
		
		ds=16;
		es=16;
		
		decoder=dec;
		encoder=enc;
		
		delength=decoder.getFrameSize()*decoder.getBufferDepth();
		// Assumes 16 PCM bytes per unit of frame time; for example, a frame time of 20 with depth
		// 1 gives 320 bytes.
		ldlength=decoder.getFrameTime()*ds*decoder.getBufferDepth();
		lelength=encoder.getFrameTime()*es*encoder.getBufferDepth();
		enlength=encoder.getFrameSize()*encoder.getBufferDepth();
		
		de=new byte[delength];
		ld=new byte[ldlength];
		le=new byte[lelength];
		en=new byte[enlength];
		
		// Ratio that available() uses to estimate how many encoded buffers the pending input bytes
		// will yield.
		ec=(float)ldlength/(lelength*delength);
	}
	
	public AudioCodec getEncoder(){
		return encoder;
	}
	
	public AudioCodec getDecoder(){
		return decoder;
	}
	 
	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {		
		// Once end of input has been seen, nothing more is reported as available.
		if(lastRead==-1) return 0;
		return lastRead+(int)Math.floor(istream.available()*ec)*enlength;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		byte[] buffer=new byte[1];
		if(read(buffer)==-1){
			return -1;
		} else {
			return buffer[0]&0xff;
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] buffer) throws IOException {
		return read(buffer,0,buffer.length);
	}		
	
	public int read(byte[] buffer,int offset,int len) throws IOException {			
		if(lastRead==-1){
			return -1;
		}
		
		//Осталось от предыдущего чтения
		if(lastRead>0){
			// Leftover encoded bytes sit at the tail of en, from enlength-lastRead onward. If they
			// cover the whole request, the call returns without reading any input.
			int m=Math.min(len,lastRead); 
			System.arraycopy(en,enlength-lastRead,buffer,offset,m);
			if(lastRead>m){
				lastRead-=m;
				return m;
			} else {
				//Продолжаем дальше
			}
		}
		
		// With Opus, the length of the PCM chunk follows the caller's requested length, so le is
		// reallocated whenever len changes.
		if(encoder instanceof Opus&&lelength!=len){
			lelength=len;
			le=new byte[len];
		}
		
		// The direct path reads up to 2*len PCM bytes and stops early on a 0 or -1 read. It
		// encodes off/2 bytes and returns -1 only when nothing at all was read.
		if(decoder instanceof Linear16&&(encoder instanceof ALaw||encoder instanceof ULaw)){
			int off=0;
			int buflength=len*2;
			byte[] buf=new byte[buflength];
			do {
				int rd=istream.read(buf,off,buflength-off);
				if(rd==-1&&off==0){
					return -1;
				} else if(rd<=0) { 
					break;
				} else {
					off+=rd;
				}
			} while (off<buflength);
			
			if(encoder instanceof ALaw) { 
				return ((ALaw)encoder).encode(buf,buffer,offset,off/2);
			} else {
				return ((ULaw)encoder).encode(buf,buffer,offset,off/2);
			}
		}
		
		// past counts the bytes still owed to the caller; lastRead is cleared because any leftover
		// has already been copied.
		int past=len-lastRead;
		lastRead=0;
		while(past>0){
			//Читаем новые данные
			if(ldOff==0){
				int rd,off=0;
				do {
					rd=istream.read(de,off,delength-off);
					// End of input marks the stream finished for later calls, but this call still
					// returns the bytes gathered so far, which may be 0.
					if(rd==-1){
						lastRead=-1;
						return len-past;
					} else if(rd==0) { 
						return len-past;
					} 
					off+=rd;
				} while (off<delength);
				
				if(decoder instanceof Linear16){
					// Linear16 input is already PCM, so ld simply refers to de instead of being
					// decoded.
					ld=de;
				} else {
					if(decoder.decode(de,ld)==-1) throw new IOException("Decoding error");		
				}
			}

			//Кодируем декодированные данные 
			int encoded_length;
			// If ld and le are the same size, ld is encoded directly. A larger ld is sliced into
			// lelength pieces, one per loop pass, tracked by ldOff: with ld 320 and le 160, the
			// first pass encodes bytes 0 to 160 and the next pass encodes 160 to 320 without
			// reading. A smaller ld accumulates in le.
			if(ldlength==lelength){
				if(encoder instanceof Opus){
					return encodeOpus(ld,buffer,offset);
				} else {
					encoded_length=encoder.encode(ld,en);
				}
			} else if(ldlength>lelength){
				System.arraycopy(ld,ldOff,le,0,lelength);
				ldOff+=lelength;
				if(ldOff>=ldlength) ldOff=0; 
				if(encoder instanceof Opus){
					return encodeOpus(le,buffer,offset);
				} else {
					encoded_length=encoder.encode(le,en);
				}
			} else {
				// continue keeps reading and decoding until le is full.
				System.arraycopy(ld,0,le,leOff,ldlength);
				leOff+=ldlength;
				if(leOff<lelength)
				  continue;
				leOff=0;
				if(encoder instanceof Opus){
					return encodeOpus(le,buffer,offset);
				} else {
					encoded_length=encoder.encode(le,en);
				}
			}
			
			if(encoded_length==-1) throw new IOException("Encoding error");
			// Writes after the bytes already delivered; for example, with len 100 and past 40,
			// writing starts at offset+60.
			int o=offset+len-past; 
			int m=Math.min(past,encoded_length);
			System.arraycopy(en,0,buffer,o,m); 
			past-=m;
			if(lastRead==-1) break;
			// Encoded bytes that did not fit are kept as leftover for the next read.
			lastRead=encoded_length-m;
		}
		return len-past;
	}			
	
	/**
	 * Encodes into a 4000-byte scratch buffer, then copies the packet to buffer at offset and
	 * returns its length.
	 */
	private int encodeOpus(byte[] input, byte[] buffer,int offset) {		
		byte[] output=new byte[4000];
		int encoded_length=encoder.encode(input,output);
		System.arraycopy(output,0,buffer,offset,encoded_length);
		return encoded_length;		
	}

	/**
	 * Освобождает ресурсы закодирующего и декодирующего кодеков.
	 */
	public void release(){
		decoder.release();
		encoder.release();
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		// Both codecs are released before the source stream is closed.
		release();
		istream.close();
	}	
}
