/*
 * An audioFormat with the named formats the telephony code plays, records and converts. Every
 * constant is a RIFF (type 2) format whose data format code goes through
 * wavFormatHeader.fromAudioFormat into a WAVE format tag and back through toAudioFormat, so a
 * header built from a constant reads back as an equal format. PCM_LINEAR8 (8-bit signed) is the
 * exception: WAVE has no signed 8-bit tag, so it is written as tag 1 and reads back as PCM_8KHZ.
 * hashCode agrees with equals, so equal formats find each other as Hashtable keys.
 */
package com.smile.sound;

public class WavAudioFormat extends audioFormat
{
	public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(8000, 1, 2, 10);
	public static final WavAudioFormat PCM_LINEAR8 = new WavAudioFormat(8000, 1, 2, 3);
	public static final WavAudioFormat PCM_8KHZ = new WavAudioFormat(8000, 1, 2, 7);
	public static final WavAudioFormat PCM_11KHZ = new WavAudioFormat(11025, 1, 2, 7);
	public static final WavAudioFormat PCM8_ALAW = new WavAudioFormat(8000, 1, 2, 6);
	public static final WavAudioFormat PCM8_ULAW = new WavAudioFormat(8000, 1, 2, 2);
	public static final WavAudioFormat TRUESPEECH = new WavAudioFormat(8000, 1, 2, 34);
	public static final WavAudioFormat G7231 = new WavAudioFormat(8000, 1, 2, 66);
	public static final WavAudioFormat GSM610 = new WavAudioFormat(8000, 1, 2, 50);
	public static final WavAudioFormat MSGSM = new WavAudioFormat(8000, 1, 2, 49);
	public static final WavAudioFormat G729 = new WavAudioFormat(8000, 1, 2, 73);
	public static final WavAudioFormat G722 = new WavAudioFormat(16000, 1, 2, 101);
	/** Opus has no WAVE tag; the codes are those of AudioCodec.OPUSNB and OPUSWB. */
	public static final WavAudioFormat OPUSNB = new WavAudioFormat(8000, 1, 2, 110);
	public static final WavAudioFormat OPUSWB = new WavAudioFormat(16000, 1, 2, 111);

	public WavAudioFormat(int sampleRate, int channels, int type, int format)
	{
		super(sampleRate, channels, type, format);
	}

	public int hashCode()
	{
		return ((srate * 31 + chans) * 31 + type) * 31 + format;
	}
}
