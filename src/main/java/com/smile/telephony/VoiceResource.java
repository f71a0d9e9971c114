/*
 * Declares play and record operations on a voice DSP channel, working on streams or named files,
 * that can stop on termination digits, end silence or a maximum time and return an int status. The
 * play and record overloads for streams take an explicit WavAudioFormat.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.InputStream;
import java.io.OutputStream;

public interface VoiceResource extends DspResource {

  /**
   * The TERM_ values are distinct bit flags except TERM_NORMAL, which is 0, and TERM_ERROR, which
   * is -1.
   */
  public static final int TERM_NORMAL  =0x0000;
  public static final int TERM_EOD     =0x0200;
  public static final int TERM_LCOFF   =0x0008;
  public static final int TERM_SIGMASK =0x0040;
  public static final int TERM_MAXTIME =0x0020;
  public static final int TERM_SILENCE =0x0002;
  public static final int TERM_ERROR   =-1;
  public static final int TERM_STOP    =0x0100;
  public static final int TERM_FAXTONE =0x2000;
  public static final int TERM_FORMAT  =0x4000;

  public static final int RECORDER=1;
  public static final int PLAYER=2;

  public int play(InputStream stream,char[] termDigits,int endsilence,WavAudioFormat format);

  public int record(OutputStream stream,char[] termDigits,int endsilence,int maxtime,WavAudioFormat format);

  public WavAudioFormat[] getAvailableCodecs(int whichdsp);

  public int play(String fileName,char[] termDigits,int endsilence);

  public int record(String filename,char[] termDigit,int endsilence,int maxtime,WavAudioFormat codec);

}
