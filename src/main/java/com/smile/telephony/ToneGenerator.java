/*
 * Synthesizes the named telephone tones as raw 16-bit PCM at 8000 samples per second and caches
 * them by name. The static initializer renders every built-in definition once into the
 * PCM_LINEAR16 table of tonetable and records timings in tonedefs. init later converts that table
 * into each requested format, and get looks tones up by name and optionally by format. setTones
 * adds or replaces PCM tones, which only reach other formats if init runs afterwards.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;

public class ToneGenerator {

  public static final String BEEP="Beep";
  public static final String ROGER="Roger";
  public static final String CONFIRM="Confirmation";
  public static final String CONFERENCE="Conference";
  public static final String HOLD="Hold";
  public static final String DIAL="Dial Tone";
  public static final String BUSY="Busy";
  public static final String RINGBACK="Ringback";
  public static final String RINGBACK2="Ringback2";
  public static final String PROGRESS="Progress";
  public static final String PROGRESS2="Progress2";
  public static final String REORDER="Reorder";
  public static final String CALLWAIT="Call Waiting";
  public static final String DND="DND Tone";
  public static final String FAX_RX="Fax CED";
  public static final String FAX_TX="Fax CNG";
  public static final String SIT="SIT Tone";
  public static final String NOISE="Comfort Noise";

  public static final String DTMF1="1";
  public static final String DTMF2="2";
  public static final String DTMF3="3";
  public static final String DTMF4="4";
  public static final String DTMF5="5";
  public static final String DTMF6="6";
  public static final String DTMF7="7";
  public static final String DTMF8="8";
  public static final String DTMF9="9";
  public static final String DTMF0="0";
  public static final String DTMFS="*";
  public static final String DTMFH="#";

  public static final String DTMFA="A";
  public static final String DTMFB="B";
  public static final String DTMFC="C";
  public static final String DTMFD="D";

  /**
   * Definition layout read by generate: {frequency 1 Hz, frequency 2 Hz or 0 for a single sine, on
   * time ms, trailing silence ms, burst count (0 or 1 means one continuous burst), optional
   * amplitude}. For CONFM_DEF, 500 ms is 4000 samples cut into 3 slices of 1333, on-off-on, giving
   * two beeps before 500 ms of silence.
   */
  public static final int[] BEEP_DEF=       { 1000, 0, 500, 0 , 0 };
  public static final int[] ROGER_DEF=      { 2520, 0, 250, 0 , 0 };
  public static final int[] CONFM_DEF=      { 620, 0, 500, 500, 2};
  public static final int[] CONF_DEF=       { 350, 0, 500, 0, 1 };
  public static final int[] HOLD_DEF=       { 620, 0, 250, 250, 1 };
  public static final int[] DIAL_DEF=       { 350, 440, 10000, 0, 0 };
  public static final int[] BACK1_DEF=      { 440, 480, 2000, 4000, 1 };
  public static final int[] BACK2_DEF=      { 440, 480, 1000, 3000, 2 };
  public static final int[] BACK3_DEF=      { 440, 480, 250, 3000, 1 };
  public static final int[] BACK4_DEF=      { 440, 480, 250, 0, 1 };
  public static final int[] BUSY_DEF=       { 480, 620, 500, 500, 0 };
  /**
   * Only used as REORDER's tonedefs entry, so getTime(REORDER) reports 250+250 ms while the
   * REORDER audio is rendered from REORD_DEF.
   */
  public static final int[] RRDER_DEF=      { 480, 620, 250, 250, 0 };
  /**
   * 40 bursts in 10000 ms: frac = 80000/79 = 1012 samples, so tone and silence slices of about 126
   * ms alternate.
   */
  public static final int[] REORD_DEF=      { 480, 620, 10000, 250, 40 };
  public static final int[] CWAIT_DEF=      { 440, 0, 300, 0, 1, 16 };
  public static final int[] DND_DEF=        { 480, 620, 500, 500, 2 };
  public static final int[] CNG_DEF=        { 1100, 0, 1000, 4000, 0 };
  public static final int[] CED_DEF=        { 2150, 0, 2000, 3000, 0 };
  public static final int[] SIT1_DEF=       { 985, 0, 380, 0, 0, 32 };
  public static final int[] SIT2_DEF=       { 1428, 0, 380, 0, 0, 32 };
  public static final int[] SIT3_DEF=       { 1777, 0, 380, 1000, 0, 32 };
  public static final int[] NOISE_DEF=      { 0, 0, 10000, 0, 0 };

  /**
   * Each digit sums two frequencies for 100 ms, then 50 ms of silence; digits have no tonedefs
   * entry, so getTime returns 0 for them.
   */
  public static final int[] DTMF1_DEF=      { 697, 1209, 100, 50, 0 };
  public static final int[] DTMF2_DEF=      { 697, 1336, 100, 50, 0 };
  public static final int[] DTMF3_DEF=      { 697, 1477, 100, 50, 0 };
  public static final int[] DTMF4_DEF=      { 770, 1209, 100, 50, 0 };
  public static final int[] DTMF5_DEF=      { 770, 1336, 100, 50, 0 };
  public static final int[] DTMF6_DEF=      { 770, 1477, 100, 50, 0 };
  public static final int[] DTMF7_DEF=      { 852, 1209, 100, 50, 0 };
  public static final int[] DTMF8_DEF=      { 852, 1336, 100, 50, 0 };
  public static final int[] DTMF9_DEF=      { 852, 1477, 100, 50, 0 };
  public static final int[] DTMF0_DEF=      { 941, 1336, 100, 50, 0 };
  public static final int[] DTMFS_DEF=      { 941, 1209, 100, 50, 0 };
  public static final int[] DTMFH_DEF=      { 941, 1477, 100, 50, 0 };

  public static final int[] DTMFA_DEF=      { 697, 1633, 100, 50, 0 };
  public static final int[] DTMFB_DEF=      { 770, 1633, 100, 50, 0 };
  public static final int[] DTMFC_DEF=      { 852, 1633, 100, 50, 0 };
  public static final int[] DTMFD_DEF=      { 941, 1633, 100, 50, 0 };

  /**
   * Tone name to int[] definition; read only by getDef and the time getters, never updated by
   * setTones.
   */
  private static Hashtable tonedefs=new Hashtable();
  /**
   * WavAudioFormat to a Hashtable of tone name to audio bytes; the PCM_LINEAR16 entry is the
   * master copy init converts from.
   */
  private static Hashtable tonetable=new Hashtable();

  /**
   * Two summed sines peak at 96, which still fits the signed byte that becomes each sample's high
   * byte.
   */
  private static int amplitude=(1<<5)+16;  // 48
  private static int noise=(2<<5)+0;       // 64
  private static int sampling=(8000<<5);   // 256000
  private static float rate=(float)sampling/(float)(1<<5);  // 8000.0

  static {
    // All built-in tones are rendered at class load, including about 10 seconds each of dial,
    // reorder and noise audio.
    Hashtable tones = new Hashtable();
    tones.put(DTMF1,generate(DTMF1_DEF));
    tones.put(DTMF2,generate(DTMF2_DEF));
    tones.put(DTMF3,generate(DTMF3_DEF));
    tones.put(DTMF4,generate(DTMF4_DEF));
    tones.put(DTMF5,generate(DTMF5_DEF));
    tones.put(DTMF6,generate(DTMF6_DEF));
    tones.put(DTMF7,generate(DTMF7_DEF));
    tones.put(DTMF8,generate(DTMF8_DEF));
    tones.put(DTMF9,generate(DTMF9_DEF));
    tones.put(DTMF0,generate(DTMF0_DEF));
    tones.put(DTMFS,generate(DTMFS_DEF));
    tones.put(DTMFH,generate(DTMFH_DEF));

    tones.put(DTMFA,generate(DTMFA_DEF));
    tones.put(DTMFB,generate(DTMFB_DEF));
    tones.put(DTMFC,generate(DTMFC_DEF));
    tones.put(DTMFD,generate(DTMFD_DEF));

    tones.put(BEEP,generate(BEEP_DEF));
    tones.put(ROGER,generate(ROGER_DEF));
    tones.put(CONFIRM,generate(CONFM_DEF));
    tones.put(CONFERENCE,generate(CONF_DEF));
    tones.put(HOLD,generate(HOLD_DEF));
    tones.put(DIAL,generate(DIAL_DEF));
    tones.put(RINGBACK,generate(BACK1_DEF));
    tones.put(RINGBACK2,generate(BACK2_DEF));
    tones.put(PROGRESS,generate(BACK3_DEF));
    tones.put(PROGRESS2,generate(BACK4_DEF));
    tones.put(BUSY,generate(BUSY_DEF));
    tones.put(REORDER,generate(REORD_DEF));
    tones.put(CALLWAIT,generate(CWAIT_DEF));
    tones.put(DND,generate(DND_DEF));
    tones.put(FAX_RX,generate(CED_DEF));
    tones.put(FAX_TX,generate(CNG_DEF));

    byte[] sit1=generate(SIT1_DEF);
    byte[] sit2=generate(SIT2_DEF);
    byte[] sit3=generate(SIT3_DEF);
    Vector v=new Vector();
    v.addElement(sit1);
    v.addElement(sit2);
    v.addElement(sit3);
    // concat declares Exception because OutputStream.write(byte[]) declares IOException; on
    // failure SIT is absent from the table.
    try {
      tones.put(SIT,concat(v));
    }
    catch(Exception e) {
      System.err.println(SIT+": "+e.toString());
    }

    tones.put(NOISE,getNoise(noise,NOISE_DEF[2]));
    tonetable.put(WavAudioFormat.PCM_LINEAR16,tones);

    tonedefs.put(BEEP,BEEP_DEF);
    tonedefs.put(ROGER,ROGER_DEF);
    tonedefs.put(CONFIRM,CONFM_DEF);
    tonedefs.put(CONFERENCE,CONF_DEF);
    tonedefs.put(HOLD,HOLD_DEF);
    tonedefs.put(DIAL,DIAL_DEF);
    tonedefs.put(RINGBACK,BACK1_DEF);
    tonedefs.put(RINGBACK2,BACK2_DEF);
    tonedefs.put(PROGRESS,BACK3_DEF);
    tonedefs.put(PROGRESS2,BACK4_DEF);
    tonedefs.put(BUSY,BUSY_DEF);
    tonedefs.put(REORDER,RRDER_DEF);
    tonedefs.put(CALLWAIT,CWAIT_DEF);
    tonedefs.put(DND,DND_DEF);
    tonedefs.put(FAX_RX,CED_DEF);
    tonedefs.put(FAX_TX,CNG_DEF);
    tonedefs.put(SIT,SIT3_DEF);
  }

  /**
   * Converts every PCM_LINEAR16 tone for each format; a tone whose conversion returns null or
   * throws is left out and logged, so get(tone, format) then returns null.
   */
  public static void init(Vector formats) {
    Hashtable tones = getTones();
    Enumeration e=formats.elements();
    while(e.hasMoreElements()) {
      WavAudioFormat format=(WavAudioFormat)e.nextElement();
      Hashtable t=new Hashtable();
      Enumeration en=tones.keys();
      while(en.hasMoreElements()) {
        String tone=(String)en.nextElement();
        try {
          byte[] source=(byte[])tones.get(tone);
          byte[] data=AudioConverter.convert(source,WavAudioFormat.PCM_LINEAR16,format);
          if(data!=null) t.put(tone,data);
        }
        catch(Exception x) {
          ResourceStore.error("TGEN",x);
        }
      }
      tonetable.put(format,t);
    }
  }

  public static Hashtable getTones() {
    return (Hashtable)tonetable.get(WavAudioFormat.PCM_LINEAR16);
  }

  public static Hashtable getTones(WavAudioFormat format) {
    return (Hashtable)tonetable.get(format);
  }

  public static int[] getDef(String tone) {
    return(int[])tonedefs.get(tone);
  }

  public static byte[] get(String tone) {
    return(byte[])getTones().get(tone);
  }

  /**
   * Returns null both when init built no table for format and when that table lacks the tone.
   */
  public static byte[] get(String tone,WavAudioFormat format) {
    Hashtable t=getTones(format);
    if(t==null) return null;
    return(byte[])t.get(tone);
  }

  /**
   * Each entry is a Map with a String under "tone" and a List of Integer under "def"; entries
   * without "def" are skipped. The tone replaces any same-named PCM tone, but tonedefs stays
   * unchanged, so the time getters report the old definition or 0.
   */
  public static void setTones(List list) {
    for(int i=0;i<list.size();i++) {
      Map map = (Map)list.get(i);
      String tone = (String)map.get("tone");
      List tonedef=(List)map.get("def");
      if(tonedef!=null) {
        int[] def=new int[tonedef.size()];
        for(int n=0;n<def.length;n++) def[n]=((Integer)tonedef.get(n)).intValue();
        Hashtable tones=(Hashtable)tonetable.get(WavAudioFormat.PCM_LINEAR16);
        tones.put(tone,generateFromDefinition(def));
      }
    }
  }

  /**
   * Cycle length in ms, on time plus trailing silence; 0 for a tone without a definition.
   */
  public static int getTime(String tone) {
    int[] ton=(int[])tonedefs.get(tone);
    return ton!=null?ton[2]+ton[3]:0;
  }

  public static int getOnTime(String tone) {
    int[] ton=(int[])tonedefs.get(tone);
    return ton!=null?ton[2]:0;
  }

  public static int getOffTime(String tone) {
    int[] ton=(int[])tonedefs.get(tone);
    return ton!=null?ton[3]:0;
  }

  private static byte[] concat(Vector data) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for(int i=0;i<data.size();i++)
      baos.write((byte[])data.elementAt(i));
    return baos.toByteArray();
  }

  /**
   * Each sample is a zero low byte then the signed byte b, so value b*256 in little-endian order.
   * c1 and c2 are samples per cycle: at 1000 Hz c1 is 8 and the sine repeats every 8 samples.
   */
  private static byte[] generate(int[] args) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    double tp=2*Math.PI;
    double c1=rate/args[0]; // freq 1
    double c2=args[1]!=0?rate/args[1]:0; // freq 2
    int samples=(int)(args[2]*rate/1000); // on time
    int frac=samples;
    // n bursts cut the on time into 2n-1 equal slices starting with tone; samples left over by the
    // integer division stay silent.
    if(args[4]>1) frac=samples/(2*args[4]-1);
    int amp=args.length>5?args[5]:amplitude;
    int cf=0;
    boolean on=true;
    for(int i=0;i<samples;i++) {
      byte b=0;
      if(on) {
        if(c2!=0)
          b=(byte)((Math.sin(i/c1*tp)+Math.sin(i/c2*tp))*amp);
        else
          b=(byte)(Math.sin(i/c1*tp)*amp);
      }
      cf++;
      // With 0 or 1 burst frac equals samples, so the only toggle falls on the last sample and
      // changes nothing.
      if(cf==frac) { on=!on; cf=0; }
      baos.write(0);
      baos.write(b);
    }
    // rate/500 counts bytes, two per silent sample: BUSY_DEF's 500 ms adds 8000 bytes.
    samples=(int)(args[3]*rate/500); // off time
    for(int n=0;n<samples;n++) baos.write(0);
    return baos.toByteArray();
  }

  /**
   * Unlike generate, each segment restarts i at 0, so every burst starts at phase zero, and
   * amplitude is always 48. Example {425,0,1000,4000} gives 8000 tone samples then 32000 silent
   * ones, 80000 bytes.
   */
  private static byte[] generateFromDefinition(int[] args) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    double tp=2*Math.PI;
    double c1=rate/args[0]; // freq 1
    double c2=args[1]!=0?rate/args[1]:0; // freq 2
    // args[2..] alternate between on and off durations
    for(int n=2;n<args.length;n++) {
      int samples=(int)(args[n]*rate/1000);
      boolean on=(n%2)==0;
      for(int i=0;i<samples;i++) {
        byte b=0;
        if(on) {
          if(c2!=0)
            b=(byte)((Math.sin(i/c1*tp)+Math.sin(i/c2*tp))*amplitude);
          else
            b=(byte)(Math.sin(i/c1*tp)*amplitude);
        }
        baos.write(0);
        baos.write(b);
      }
    }
    return baos.toByteArray();
  }

  /**
   * Returns msec*16 bytes, always even, of little-endian samples from -level/2 to level/2; level
   * 64 gives -32..32. The Random is unseeded, so the noise differs on every class load.
   */
  private static byte[] getNoise(double level,int msec) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Random random=new Random();
    int samples=(int)(msec*rate/500); // bytes of 16-bit samples
    byte[] array = new byte[samples];
    for(int i=0;i<samples;i+=2) {
      int n=(int)(Math.round(level*random.nextDouble())-level/2);
      array[i]=(byte)n;
      array[i+1]=(byte)(n>>8);
    }
    return array;
  }

  /**
   * Deletes any existing file, then writes the header with data.length followed by the data;
   * failures are logged, not thrown.
   */
  public static void toWavFile(String name,byte[] data) {
    try {
      new File(name).delete();
      wavFormatHeader hdr = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
      FileOutputStream fos = new FileOutputStream(name);
      try {
        hdr.setDataLength(data.length);
        fos.write(hdr.toByteArray());
        fos.write(data);
      }
      finally {
        fos.close();
      }
    }
    catch(Exception e) {
      ResourceStore.error("TGEN",e);
    }
  }

  /**
   * Paths are relative to the working directory, and the tones directory must already exist or
   * each write is logged as an error.
   */
  public static void makeFiles() {
    Hashtable tones = getTones();
    Enumeration en=tones.keys();
    while(en.hasMoreElements()) {
      String key=(String)en.nextElement();
      String filename="./tones/"+key+".wav";
      toWavFile(filename,(byte[])tones.get(key));
    }
  }

}
