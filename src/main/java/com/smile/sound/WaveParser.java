/*
 * Reads the header of a RIFF/WAVE stream into a wavFormatHeader and hands back the samples. The
 * chunks before "data" are read in order: "fmt " fills the format fields (a
 * WAVE_FORMAT_EXTENSIBLE tag is replaced by the tag of its sub-format), any other chunk ("fact",
 * "LIST" ...) is skipped. The returned stream reads and reports (available) exactly the bytes of
 * the data chunk, so chunks after it are never played; a data length of -1 (a recording whose
 * header was never updated) leaves the rest of the stream unbounded. Input that is not a WAVE
 * stream, or that ends before the data chunk, gives an IOException; the input is then left open
 * for the caller to close.
 */
package com.smile.sound;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WaveParser
{
	private static final int RIFF = 0x52494646;
	private static final int WAVE = 0x57415645;
	private static final int FMT = 0x666d7420;
	private static final int DATA = 0x64617461;
	private static final int EXTENSIBLE = 0xFFFE;

	public InputStream parseWavHeader(InputStream in, wavFormatHeader hdr) throws IOException
	{
		if (in == null)
			throw new FileNotFoundException("no wave stream");
		DataInputStream din = new DataInputStream(in);
		if (din.readInt() != RIFF)
			throw new IOException("not a RIFF stream");
		din.readInt(); // RIFF length
		if (din.readInt() != WAVE)
			throw new IOException("not a WAVE stream");

		boolean fmt = false;
		while (true)
		{
			int id = din.readInt();
			int size = readInt(din);
			if (id == DATA)
			{
				if (!fmt)
					throw new IOException("data chunk before fmt chunk");
				hdr.setDataLength(size);
				return size == -1 ? in : new DataChunkStream(in, size & 0xFFFFFFFFL);
			}
			long skip = (size & 0xFFFFFFFFL) + (size & 1); // chunks are padded to even length
			if (id == FMT)
			{
				if (size < 16)
					throw new IOException("short fmt chunk");
				int tag = readShort(din);
				hdr.setChannels(readShort(din));
				hdr.setSampleRate(readInt(din));
				readInt(din); // bytes per second
				readShort(din); // block alignment
				hdr.setSampleSizeInBits(readShort(din));
				skip -= 16;
				if (tag == EXTENSIBLE && size >= 40)
				{
					din.skipNBytes(8); // cbSize, valid bits, channel mask
					tag = readShort(din); // first two bytes of the sub-format GUID
					skip -= 10;
				}
				hdr.setWavType(tag);
				fmt = true;
			}
			din.skipNBytes(skip);
		}
	}

	private static int readShort(DataInputStream in) throws IOException
	{
		int b = in.readUnsignedByte();
		return b | (in.readUnsignedByte() << 8);
	}

	private static int readInt(DataInputStream in) throws IOException
	{
		return readShort(in) | (readShort(in) << 16);
	}

	/** The data chunk: ends after its length, whatever follows it in the input. */
	static class DataChunkStream extends FilterInputStream
	{
		private long left;

		DataChunkStream(InputStream in, long length)
		{
			super(in);
			left = length;
		}

		public int read() throws IOException
		{
			if (left <= 0)
				return -1;
			int b = in.read();
			if (b >= 0)
				left--;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0)
				return 0;
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0)
				left -= n;
			return n;
		}

		public long skip(long n) throws IOException
		{
			long s = in.skip(Math.min(n, left));
			left -= s;
			return s;
		}

		public int available() throws IOException
		{
			return (int) Math.min(left, in.available());
		}

		public boolean markSupported()
		{
			return false;
		}
	}
}
