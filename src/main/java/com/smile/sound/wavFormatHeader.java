/*
 * Builds the bytes of a RIFF/WAVE header with format, fact and data chunks from a few mutable
 * fields, and patches the length fields of a finished wav image held in a byte array or a file.
 * Fields come from a WavAudioFormat or the setters; toByteArray then writes either a prebuilt
 * format chunk or a generated one, chosen by wavType. The static updateHeader methods need no
 * instance: they read the format chunk size at offset 16 to find the fact and data length fields.
 * fromAudioFormat and toAudioFormat convert format codes in both directions.
 */
package com.smile.sound;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <h1>Wave audio format support</h1>
 *
 * <p>This class is a wave soundformat support class. It builds a RIFF/WAVE header for a given
 * format and provides static methods to update the length fields of in-memory or on-disk wav
 * images. To build a WAV of unknown length, for example for audio data recording, a header is
 * written first and updated when the size of the data is known.
 *
 * <p>Header layout (multi-byte values little endian):
 * <ul>
 * <li>"RIFF" and length of the rest of the file
 * <li>"WAVE"
 * <li>"fmt " and format chunk length
 * <li>Format tag (2 bytes)
 * <li>Number of channels (2 bytes)
 * <li>Samples per second (4 bytes)
 * <li>Avg bytes per second (4 bytes)
 * <li>Block alignment (2 bytes)
 * <li>Significant bits per sample (2 bytes)
 * <li>"fact" chunk with number of samples
 * <li>"data" and data length
 * </ul>
 */
public class wavFormatHeader {

	public wavFormatHeader() {
	}

	/**
	 * Converts the format code with fromAudioFormat; PCM_LINEAR16 is forced to 16 bits whatever
	 * getBitPerSample says, and dataLength stays -1.
	 */
	public wavFormatHeader(WavAudioFormat format) {
		wavType = fromAudioFormat(format.getFormat());
		sampleRate = format.getSRate();
		channels = format.getChans();
		if (format.equals(WavAudioFormat.PCM_LINEAR16)) {
			sampleSizeInBits = 16;
		} else {
			sampleSizeInBits = format.getBitPerSample();
		}
	}

	/**
	 * Returns AudioFormat derived from header in use.
	 * @return WavAudioFormat
	 */
	public WavAudioFormat getAudioFormat() {
		// The reverse of the constructor: toAudioFormat turns a stored wavType of 1 into 7 for
		// 8-bit samples and into 10 for any other size.
		return new WavAudioFormat((int) sampleRate, channels, 2,
				toAudioFormat(wavType, sampleSizeInBits));
	}

	/**
	 * Zero means unset; toByteArray picks a prebuilt format chunk for some values and writes any
	 * other value as the format tag.
	 */
	private int wavType = 0;

	/**
	 * Returns value of format type or 0 if not set.
	 * @return int
	 */
	public int getWavType() {
		return wavType;
	}

	/** Sets value of format type.
	 * @param wavType format type value
	 */
	public void setWavType(int wavType) {
		this.wavType = wavType;
	}

	/**
	 * -1 means unset; it is cast to int for the rate field, but the fact sample count uses the
	 * full double.
	 */
	private double sampleRate = -1;

	/** Returns Sample rate in Hz.
	 * @return sample rate
	 */
	public double getSampleRate() {
		return sampleRate;
	}

	/** Sets new Sample rate in Hz.
	 * @param sampleRate
	 */
	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	private int sampleSizeInBits = -1;

	/**Returns sample size in bits.
	 * @return sample size
	 */
	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	/** Sets new sample size in bits.
	 * @param sampleSizeInBits
	 */
	public void setSampleSizeInBits(int sampleSizeInBits) {
		this.sampleSizeInBits = sampleSizeInBits;
	}

	private int channels = -1;

	/** Returns number of channels.
	 * @return number of channels
	 */
	public int getChannels() {
		return channels;
	}

	/** Sets new number of channels.
	 * @param channels
	 */
	public void setChannels(int channels) {
		this.channels = channels;
	}

	/**
	 * -1 means unknown: toByteArray then writes -1 as the data length and leaves the RIFF length
	 * at -1.
	 */
	private int dataLength = -1;

	/**Returns length of data chunk in bytes.
	 * @return data length
	 */
	public int getDataLength() {
		return dataLength;
	}

	/** Sets length of data chunk in bytes.
	 * @param dataLength
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * dataLength is not compared, so two headers that differ only in length are equal.
	 */
	public boolean equals(Object o) {
		if (o == null) return false;
		try {
			wavFormatHeader test = (wavFormatHeader) o;
			return (test.getWavType()==wavType && 
					test.getSampleRate()==sampleRate && 
					test.getSampleSizeInBits()==sampleSizeInBits && 
					test.getChannels()==channels);
		} catch (ClassCastException e) {
			return false;
		}
	}

	/**
	 * This array and the four after it are written byte for byte, starting at the chunk size field
	 * after "fmt ". This one is used for wavType 66. Its size field is what updateHeader reads
	 * later.
	 */
	static final byte[] G7231_CHUNK = { (byte) 0x1C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x42, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x40, (byte) 0x1F,
			(byte) 0x00, (byte) 0x00, (byte) 0x20, (byte) 0x03, (byte) 0x00, (byte) 0x00,
			(byte) 0x18, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0A, (byte) 0x00,
			(byte) 0x02, (byte) 0x00, (byte) 0xCE, (byte) 0x9A, (byte) 0x32, (byte) 0xF7,
			(byte) 0xA2, (byte) 0xAE, (byte) 0xDE, (byte) 0xAC };

	static final byte[] TRUESPEECH_CHUNK = { (byte) 0x32, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x22, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x40, (byte) 0x1F,
			(byte) 0x00, (byte) 0x00, (byte) 0x2B, (byte) 0x04, (byte) 0x00, (byte) 0x00,
			(byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x20, (byte) 0x00,
			(byte) 0x01, (byte) 0x00, (byte) 0xF0, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00 };

	static final byte[] G729_CHUNK = { (byte) 0x1C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x49, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x40, (byte) 0x1F,
			(byte) 0x00, (byte) 0x00, (byte) 0xE8, (byte) 0x03, (byte) 0x00, (byte) 0x00,
			(byte) 0x49, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0A, (byte) 0x00,
			(byte) 0x02, (byte) 0x00, (byte) 0xCE, (byte) 0x9A, (byte) 0x32, (byte) 0xF7,
			(byte) 0xA2, (byte) 0xAE, (byte) 0xDE, (byte) 0xAC };

	static final byte[] MS_GSM610_CHUNK = { (byte) 0x14, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x31, (byte) 0x00, (byte) 0x01, (byte) 0x00,
			(byte) 0x40, (byte) 0x1F, (byte) 0x00, (byte) 0x00, (byte) 0x59,
			(byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0x41, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x40,
			(byte) 0x01 };

	static final byte[] GSM610_CHUNK = { (byte) 0x14, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x32, (byte) 0x00, (byte) 0x01, (byte) 0x00,
			(byte) 0x40, (byte) 0x1F, (byte) 0x00, (byte) 0x00, (byte) 0x59,
			(byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0x41, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x40,
			(byte) 0x01 };

	/**Wave header in byte array returned. Format and Sample rate must be set before.
	 * For very long recordings it is best to update header later when size is known.
	 * @return header bytes
	 */
	public byte[] toByteArray() {
		// DataOutputStream writes big-endian, so length and format fields are byte-swapped first;
		// the chunk ids are raw ints whose big-endian bytes are already in file order.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeInt(1380533830); // RIFF
			out.writeInt(-1);
			out.writeInt(1463899717); // WAVE
			out.writeInt(1718449184); // "fmt "

			int rate = (int) sampleRate;
			// Example: 1 channel, 8000 Hz and 16 bits give abps = 1*8000*16/8 = 16000 and balign =
			// 1*(16/8) = 2.
			int abps = channels * rate * sampleSizeInBits / 8;
			short balign = (short) (channels * (sampleSizeInBits / 8));

			// The prebuilt cases set abps to a fixed value because it is used only for the fact
			// sample count below; the chunk bytes do not include it.
			switch (wavType) {
			case 66:
				abps = 800;
				out.write(G7231_CHUNK, 0, G7231_CHUNK.length);
				break;

			case 73:
				abps = 1000;
				out.write(G729_CHUNK, 0, G729_CHUNK.length);
				break;

			case 50:
				abps = 1625;
				out.write(GSM610_CHUNK, 0, GSM610_CHUNK.length);
				break;

			case 34:
				abps = 1067;
				out.write(TRUESPEECH_CHUNK, 0, TRUESPEECH_CHUNK.length);
				break;

			case 49:
				abps = 1625;
				out.write(MS_GSM610_CHUNK, 0, MS_GSM610_CHUNK.length);
				break;

			default: {
					// The 18 counts tag, channels, rate, byte rate, alignment and bits (16 bytes)
					// plus the trailing zero short.
					int len=18;
					out.writeInt(big2little(len)); // FORMAT size, 18 bytes
					out.writeShort(big2littleShort((short) wavType)); // format tag
					out.writeShort(big2littleShort((short) channels)); // channels
					out.writeInt(big2little(rate)); // sample rate
					out.writeInt(big2little(abps)); // byteps
					out.writeShort(big2littleShort(balign)); // block alignment
					out.writeShort(big2littleShort((short) (sampleSizeInBits))); // bits per sample
					out.writeShort(0);
				}
			}

			out.writeInt(1717658484); // fact block
			out.writeInt(67108864); // fact block size
			// number of samples
			int fsize = (int) (dataLength * sampleRate / abps);
			// Example: 32000 data bytes at 8000 Hz and 16000 bytes per second give 16000 samples.
			out.writeInt(big2little(fsize));

			out.writeInt(1684108385); // data ("data")

			out.writeInt(big2little(dataLength)); // length of the rest of the block

			out.flush();
			out.close();
		}

		catch (IOException e) {
			e.printStackTrace();
		}

		byte[] header = buffer.toByteArray();

		if (dataLength != -1) {
			// The RIFF length counts everything after its own 8 bytes. The default header is 58
			// bytes, so 32000 data bytes give 32000 + 58 - 8 = 32050.
			int tlength = dataLength + header.length - 8;

			// The cast to byte keeps only the low eight bits, so the sign-extending shift on the
			// top byte changes nothing.
			header[4] = (byte) (tlength & 0xFF);
			header[5] = (byte) ((tlength & 0xFF00) >> 8);
			header[6] = (byte) ((tlength & 0xFF0000) >> 16);
			header[7] = (byte) ((tlength & 0xFF000000) >> 24);
		}

		return header;
	}

	/**Wave header in byte array passed updated with the lengths derived from the array size.
	 * Used where recording is very long and length is known on end of writing.
	 * @param wavimage complete wav image, header included
	 */
	public static void updateHeader(byte[] wavimage) {
	    // Each byte is masked after the shift so that sign extension from a negative byte cannot
	    // reach the higher bits.
	    int fmsize=wavimage[16]&0xff | (((int)wavimage[17]<<8)&0xff00) | (((int)wavimage[18]<<16)&0xff0000) | (((int)wavimage[19]<<24)&0xff000000);
		// The first 20 bytes run up to the size field. Then come the format chunk and 20 bytes of
		// fact id, fact size, sample count, data id and data length. With fmsize 18 this is 58,
		// and the array must be at least that long.
		int hdrsize=4 + 4 + 4 + 4 + 4 + fmsize + 4 + 4 + 4 + 4 + 4;
		int dlength=wavimage.length-hdrsize;
	    int tlength = wavimage.length-8;

		int fmtype=wavimage[20]&0xff | (((int)wavimage[21]<<8)&0xff00);
	    int srate=wavimage[24]&0xff | (((int)wavimage[25]<<8)&0xff00) | (((int)wavimage[26]<<16)&0xff0000) | (((int)wavimage[27]<<24)&0xff000000);
	    int fmbps=wavimage[28]&0xff | (((int)wavimage[29]<<8)&0xff00) | (((int)wavimage[30]<<16)&0xff0000) | (((int)wavimage[31]<<24)&0xff000000);
		// The product is taken as a long before dividing by fmbps. With fmbps 16000 and
		// srate 8000, 32000 bytes give 16000 samples and 24000 bytes give 12000. An fmbps of zero
		// throws ArithmeticException.
		int rlength=(int)((long)dlength*srate/fmbps);

		wavimage[4] = (byte) (tlength & 0xFF);
		wavimage[5] = (byte) ((tlength & 0xFF00) >> 8);
		wavimage[6] = (byte) ((tlength & 0xFF0000) >> 16);
		wavimage[7] = (byte) ((tlength & 0xFF000000) >> 24);

		// position of the sample count in the fact chunk
		int n=4 + 4 + 4 + 4 + 4 + fmsize + 4 + 4;
		wavimage[n] = (byte) (rlength & 0xFF);
		wavimage[n+1] = (byte) ((rlength & 0xFF00) >> 8);
		wavimage[n+2] = (byte) ((rlength & 0xFF0000) >> 16);
		wavimage[n+3] = (byte) ((rlength & 0xFF000000) >> 24);
		// skip to the length of the data chunk
		n+=8;
		// n now skips the sample count and the data chunk id, landing on the data length, the last
		// 4 bytes of the header.
		wavimage[n] = (byte) (dlength & 0xFF);
		wavimage[n+1] = (byte) ((dlength & 0xFF00) >> 8);
		wavimage[n+2] = (byte) ((dlength & 0xFF0000) >> 16);
		wavimage[n+3] = (byte) ((dlength & 0xFF000000) >> 24);
	}

	/**
	 * Patches the same fields in the file with sequential reads, so the order of the reads decides
	 * which offsets are read. The file length is cast to int.
	 */
	public static void updateHeader(File recordingFile) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(recordingFile, "rw");
	    raf.seek(4+4+4+4);
	    int fmsize=raf.readByte()&0xff | (((int)raf.readByte()<<8)&0xff00) | (((int)raf.readByte()<<16)&0xff0000) | (((int)raf.readByte()<<24)&0xff000000);
		int hdrsize=4 + 4 + 4 + 4 + 4 + fmsize + 4 + 4 + 4 + 4 + 4;
		int dlength=(int)raf.length()-hdrsize;
	    int tlength = (int)raf.length()-8;

		// The position is now 20; after the tag, skipBytes(2) passes the channel count to reach
		// the rate at 24 and the byte rate at 28.
		int fmtype=raf.readByte()&0xff | (((int)raf.readByte()<<8)&0xff00);
		raf.skipBytes(2);
	    int srate=raf.readByte()&0xff | (((int)raf.readByte()<<8)&0xff00) | (((int)raf.readByte()<<16)&0xff0000) | (((int)raf.readByte()<<24)&0xff000000);
	    int fmbps=raf.readByte()&0xff | (((int)raf.readByte()<<8)&0xff00) | (((int)raf.readByte()<<16)&0xff0000) | (((int)raf.readByte()<<24)&0xff000000);
		int rlength=(int)((long)dlength*srate/fmbps);

		raf.seek(4);
	    raf.writeByte(tlength & 0xFF);
	    raf.writeByte((tlength & 0xFF00) >> 8);
	    raf.writeByte((tlength & 0xFF0000) >> 16);
	    raf.writeByte((tlength & 0xFF000000) >> 24);

		// position of the sample count in the fact chunk
		int n=4 + 4 + 4 + 4 + 4 + fmsize + 4 + 4;
		raf.seek(n);
	    raf.writeByte(rlength & 0xFF);
	    raf.writeByte((rlength & 0xFF00) >> 8);
	    raf.writeByte((rlength & 0xFF0000) >> 16);
	    raf.writeByte((rlength & 0xFF000000) >> 24);
		// Skips the data chunk id so the next four writes land on the data length.
		raf.skipBytes(4);
	    raf.writeByte(dlength & 0xFF);
	    raf.writeByte((dlength & 0xFF00) >> 8);
	    raf.writeByte((dlength & 0xFF0000) >> 16);
	    raf.writeByte((dlength & 0xFF000000) >> 24);

	    raf.close();
	}

	/**
	 * Reverses the byte order. For example 18 (0x00000012) becomes 0x12000000, and writeInt then
	 * emits 12 00 00 00, which is little-endian. The unsigned shift keeps the top byte from
	 * sign-extending.
	 */
	protected int big2little(int i) {
		int il1 = (i & 0xff) << 24;
		int il2 = (i & 0xff00) << 8;
		int il3 = (i & 0xff0000) >> 8;
		int il4 = (i & 0xff000000) >>> 24;
		i = il1 | il2 | il3 | il4;

		return i;
	}

	/**
	 * Same swap for 16 bits: 0x0012 becomes 0x1200, so writeShort emits the low byte first.
	 */
	protected short big2littleShort(short i) {
		short s1 = (short) ((i & 0xff) << 8);
		short s2 = (short) ((i & 0xff00) >>> 8);
		i = (short) (s1 | s2);

		return i;
	}

	/**
	 * Several codes map to 1, so the mapping can't always be reversed: 3 maps to 1, and
	 * toAudioFormat with 16 bits turns that into 10.
	 */
	public static int fromAudioFormat(int f) {
		int format = f;

		// other formats are kept as they are
		switch (f) {
		case 2:
			format = 7;
			break;

		case 3:
		case 7:
		case 10:
			format = 1;
			break;
		}

		return format;
	}

	public static int toAudioFormat(int f, int bitPerSample) {
		int format = f;

		// other formats are kept as they are
		switch (f) {
		case 1: {
			if (bitPerSample == 8)
				format = 7;
			else
				format = 10;
		}
		break;

		case 7:
			format = 2;
			break;
		}

		return format;
	}
}
