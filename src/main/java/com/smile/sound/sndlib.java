/*
 * Name and size tables for the sound file types and data formats audioFormat works with. Data
 * format codes 1 to 11 are the sndlib sample encodings (2 mu-law, 3 8-bit signed, 6 A-law,
 * 7 8-bit unsigned, 10 16-bit little-endian ...). Any other code is a WAVE format tag passed
 * through by wavFormatHeader.fromAudioFormat; the compressed tags the WavAudioFormat constants
 * use have an entry with the bits per sample their WAVE format chunks carry. Names go into file
 * names (AudioConverter.convertFile), so they hold no path separator.
 */
package com.smile.sound;

public class sndlib
{
	/** Type codes: 0 NeXT/Sun, 1 AIFF, 2 RIFF. */
	private static final String[] TYPES = { "NeXT", "AIFF", "RIFF" };

	public String sound_type_name(int type)
	{
		return (type >= 0 && type < TYPES.length) ? TYPES[type] : "unknown";
	}

	public String soundTypeName(int type)
	{
		return sound_type_name(type);
	}

	public String sound_format_name(int format)
	{
		switch (format)
		{
		case 1: return "16-bit big-endian";
		case 2: return "mu-law";
		case 3: return "8-bit signed";
		case 4: return "32-bit float";
		case 5: return "32-bit int";
		case 6: return "a-law";
		case 7: return "8-bit unsigned";
		case 8: return "24-bit";
		case 9: return "64-bit float";
		case 10: return "16-bit little-endian";
		case 11: return "32-bit little-endian";
		case 34: return "TrueSpeech";
		case 49: return "MS-GSM";
		case 50: return "GSM 6.10";
		case 66: return "G.723.1";
		case 73: return "G.729";
		case 101: return "G.722";
		case 110: return "Opus NB";
		case 111: return "Opus WB";
		default: return "format " + format;
		}
	}

	public int bitsPerSample(int format)
	{
		switch (format)
		{
		case 2: case 3: case 6: case 7: return 8;
		case 1: case 10: return 16;
		case 8: return 24;
		case 4: case 5: case 11: return 32;
		case 9: return 64;
		case 34: return 1;
		case 101: return 4;
		case 110: case 111: return 16;	// Opus has no fixed size; 16 keeps a WAV header's byte rate above 0
		default: return 0;
		}
	}

	public int bytesPerSample(int format)
	{
		return (bitsPerSample(format) + 7) / 8;
	}
}
