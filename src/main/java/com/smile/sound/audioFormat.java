/*
 * Describes a sound stream's encoding (sample rate, channels, file type, format code and sample
 * sizes) together with its sample counts, duration, comment and date, and renders that description
 * as text. Every constructor except the copy constructor first runs the no-argument one. That
 * constructor lazily creates the single static sndlib, which then supplies bits and bytes per
 * sample and format names. The file-name constructor then adds the file date, frame count and
 * length. get_info and decode_format turn numeric codes into readable text, equals and hashCode
 * use the same six encoding fields, and clone goes through the copy constructor.
 */
package com.smile.sound;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class audioFormat implements Cloneable,Serializable
{
  /**
   * Sample rate in hertz; getInfo and the four-argument constructor divide it by 1000 with integer
   * division to print kilohertz.
   */
  protected int srate;
  protected int chans;
  protected int samples; // frames * chans
  protected float length; // Seconds
  protected String comment;
  protected int frames; // frames per channel
  /**
   * Package-private, unlike the other fields; it is set to the current time by the default
   * constructor or to the file's last-modified time.
   */
  Date date;   // modification date


  protected int type; // Sound file type
  protected String type_name;

  protected int format; // Sound format
  protected String format_info; // Information on format
  protected String format_name;
  protected int  bit_per_sample; // Bit per sample
  protected int  bytes_per_sample;




  public int getSRate()
  {
    return srate;
  }

  public int getChans()
  {
    return chans;
  }

  public int getType()
  {
    return type;
  }

  public int getFormat()
  {
    return format;
  }

  public int getBitPerSample()
  {
    return bit_per_sample;
  }

  public int getBytesPerSample()
  {
    return bytes_per_sample;
  }

  public int getFrames()
  {
    return frames;
  }

  public int getSamples()
  {
    return samples;
  } 
  
  public String getComment()
  {
  	return comment;
  }      


  /**
   * The switch has only a default branch, so every type yields ".wav".
   */
  public String getPrefferedSuffix()
  {
  	switch(type)
  	{
  		default: return ".wav";
  			
  	}
  }

 /**
  * Builds the copy with the copy constructor instead of Object.clone, so the copy shares the same
  * Date object and strings with this one.
  */
 public Object clone() throws CloneNotSupportedException
  {
    return new audioFormat(this);
  }
  
  public String getName()
  {
  	return format_name;
  }
  
  private int hash=-1;
  
  /**
   * Folds the six fields that equals(audioFormat) compares, with multiplier 31, so equal formats
   * get equal hashes; for example, 2 bytes per sample and 8000 Hz give 2*31+8000 = 8062 before the
   * channel count is folded in.
   */
  public int hashCode()
  {
  	hash=((((getBytesPerSample()*31+getSRate())*31+getChans())*31+getType())*31+getFormat())*31+getBitPerSample();
  	return hash;
  }


  /**
   * Produces one "label :value" line per field; null fields print as "null" through string
   * concatenation.
   */
  public String toString()
  {
  	return "date        :"+date+
          "\nsrate       :"+srate+
          "\nchans       :"+chans+
          "\nsamples     :"+samples+
          "\nframes      :"+frames+
          "\ncomment     :"+comment+
          "\nlength      :"+length+	
          "\nbit/sample  :"+bit_per_sample+ 
          "\nbyte/sample :"+bytes_per_sample+ 
          "\ntype        :"+type+ 
          "\ntype_name   :"+type_name+ 
          "\nformat      :"+format+ 
          "\nformat_info :"+format_info+ 
          "\nformat_name :"+format_name;
  }
  
  /**
   * Copies each field by reference without calling this(), so sndinit is not run here; the Date is
   * shared with the source, not duplicated.
   */
  public audioFormat(audioFormat a) 
  {

      srate = a.srate;
      chans=a.chans;
      type=a.type;
      format=a.format;
      bit_per_sample=a.bit_per_sample;
      bytes_per_sample=a.bytes_per_sample;
      type_name=a.type_name;
      comment=a.comment;
      format_info=a.format_info;
      format_name=a.format_name;
      samples=a.samples;
      frames=a.frames;
      length=a.length;
      date=a.date;
  }

  
  
   
   /**
    * this() must come first: it creates snd, which the lines below call, and sets the date and
    * sample counts that are not overridden here.
    */
   public audioFormat(int srate,int channels,int type,int format)
   {
      this();
      this.srate=srate;
      this.chans=channels;
      this.type=type;
      this.format=format;
   
      bit_per_sample=snd.bitsPerSample(format);
      bytes_per_sample=bytes_per_sample=snd.bytesPerSample(format);

      type_name=snd.sound_type_name(type);
      comment=">8-)";
      // For example, srate 22050 gives "…;22KHz", because 22050/1000 truncates to 22.
      format_name=snd.sound_format_name(format)+";"+getSRate()/1000+"KHz";
      format_info=type_name+"/"+format_name;
      
   
   }

   
  //
  // Default constructor: initialises sndlib and sets a default
  // 8 kHz mono RIFF sound format.
  //

  public audioFormat() 
  {
      // Must run before any use of snd below, because snd stays null until the first instance is
      // built.
      sndinit();
      date = new Date();
      srate = 8000;
      chans = 1;
      samples = 0;
      comment="Smile-soft";
      length = 0.0F;
      
      type = 2;
      type_name="RIFF";
      format=2;
      // Format 2 is not -1, so get_info takes its sndlib branch and also stores the result in
      // format_info.
      format_info=get_info(format);
      // Overwrites whatever get_info may have put into format_name, giving "2/RIFF" for these
      // defaults.
      format_name=format+"/"+type_name;
      
      frames = 0;
      bit_per_sample=snd.bitsPerSample(format);
      bytes_per_sample=snd.bytesPerSample(format);
  }


  // Refreshes format_info and returns the current format

  int get_format(String file_name) 
  {
      format_info=get_info(format);
      return format;
  }


  public String getInfo()
  {
    // For example, chans 1 and srate 44100 append " 44KHz ;mono"; any channel count other than 1
    // is reported as stereo.
    String in=get_info(format)+" "+getSRate()/1000+"KHz ;"+((chans==1)?"mono":"stereo");

    // Text that contains "8-bit unsigned" gets "PCM " put in front of it.
    if(in.indexOf("8-bit unsigned")>=0)
      in="PCM "+in;
    return in;

  }

  /** This method set the aoudioFormat.format_info field **/

  String get_info(int format) 
  {

      if(format!=-1)
      {
         format_info=snd.sound_format_name(format);
      }
      else
      {
      	// None of decode_format's tables has an entry for -1, and its byte branch needs a positive
      	// format, so this branch gives "[-1]" and sets format_name to null.
      	format_name=decode_format(format,type);

      	if(format_name!=null)
      		format_info=format+"("+format_name+")";
      	else
      		format_info="["+format+"]";
      }
      return format_info;
  }



  /**
   * Shared by all instances; it is created at most once, by sndinit.
   */
  static sndlib snd=null;

  void sndinit() 
  {
      if (snd == null) snd = new sndlib();
  }

  //
  // Constructor: starts from the default format and, if the file exists,
  // takes its modification date and derives the format fields.
  //
  public audioFormat(String file_name) 
  {
    this();
    String path=file_name;
    // If the path does not exist, the object keeps the defaults unchanged.
    if(new File(path).exists())
    {
      // lastModified gives milliseconds since the epoch, which Date takes directly.
      date = new Date(new File(path).lastModified());
      // With the defaults from this(), samples is 0 and chans is 1, so frames is 0 and the
      // division is by a nonzero value.
      frames = samples / chans;
      // The cast makes this a float division; for example, 16000 samples at 1 channel and 8000 Hz
      // give 2.0 seconds.
      length = (float)samples / (chans * srate);
      type_name = snd.soundTypeName(type);
      // get_format leaves format unchanged and refreshes format_info as a side effect.
      format = get_format(path);

      bytes_per_sample = snd.bytesPerSample(format);
      format_info = get_info(format);
     }
  }
  
  /* -------------------------------------------- decode_format --- */

  /*    Get string describing format type.
   */

  static String decode_format(int format, int type) 
  {
    String retval = null;
 
    switch (type) {
    case 0:

      switch (format) 
      {
      case 8:
        retval = "indirect";
        break;
      case 9:
        retval = "nested";
        break;
      case 10:
        retval = "dsp_core";
        break;
      case 11:
        retval = "dsp_data_8";
        break;
      case 12:
        retval = "dsp_data_16";
        break;
      case 13:
        retval = "dsp_data_24";
        break;
      case 14:
        retval = "dsp_data_32";
        break;
      case 16:
        retval = "display";
        break;
      case 17:
        retval = "mulaw_squelch";
        break;
      case 18:
        retval = "emphasized";
        break;
      case 19:
        retval = "compressed";
        break;
      case 20:
        retval = "compressed_emphasized";
        break;
      case 21:
        retval = "dsp_commands";
        break;
      case 22:
        retval = "dsp_commands_samples";
        break;
      case 23:
        retval = "adpcm_g721";
        break;
      case 24:
        retval = "adpcm_g722";
        break;
      case 25:
        retval = "adpcm_g723";
        break;
      case 26:
        retval = "adpcm_g723_5";
        break;
      case 28:
        retval = "aes";
        break;
      case 29:
        retval = "delat_mulaw_8";
        break;
      case 0:
        retval = "unspecified";
        break;
      }
      break;

    // format written as its four bytes in decimal
    case 1:
      	// Zero or negative codes fall through to the break and return null.
      	if(format>0)
      	{
        	// Each byte is appended from high to low as a decimal number with no separator; for
        	// example, 0x01020304 gives "1234".
        	String f4="";
        	f4+=(format>>24)&0xFF;
        	f4+=(format>>16)&0xFF;
        	f4+=(format>>8)&0xFF;
        	f4+=format&0xFF;

        	// Returns directly and skips the shared return at the end.
        	return f4;
      	}

      break;

    // WAVE format tags
    case 2:

      // Unlisted tags, and values shared by no case, leave retval null.
      switch (format) 
      {
      case 1:
        retval="PCM";
        break;

      case 0:
        retval="UNKNOWN";
        break;

      case 2:
        retval="ADPCM";
        break;

      case 4:
        retval= "VSELP";
        break;

      case 5:
        retval= "IBM_CVSD";
        break;

      case 6:
        retval= "A-Law";
        break;

      case 7:
        retval= "u-Law";
        break;

      case 16:
        retval= "OKI_ADPCM";
        break;

      case 21:
        retval= "DIGISTD";
        break;

      case 22:
        retval= "DIGIFIX";
        break;

      case 23:
        retval= "Dialogic ADPCM";
        break;

      case 24:
        retval= "Mediavision ADPCM";
        break;

      case 25:
        retval= "HP cu codec";
        break;

      case 17:
        retval= "DVI_ADPCM";
        break;
      case 19:
        retval= "Sierra_ADPCM";
        break;

      case 20:
        retval= "G723_ADPCM";
        break;

      case 18:
        retval= "MediaSpace_ADPCM";
        break;

      case 33:
        retval= "SONARC";
        break;

      case 34:
        retval = "DSPGroup_TrueSpeech";
        break;

      case 35:
        retval = "EchoSC1";
        break;

      case 36:
        retval = "AudioFile_AF36";
        break;

      case 37:
        retval = "APTX";
        break;

      case 38:
        retval = "AudioFile_AF10";
        break;

      case 39:
        retval = "prosody 1612";
        break;
      case 40:
        retval = "lrc";
        break;
      case 48:
        retval = "Dolby_Ac2";
        break;
      case 49:
        retval = "GSM610";
        break;
      case 50:
        retval = "MSN audio codec";
        break;
      case 51:
        retval = "Antext_ADPCM";
        break;
      case 52:
        retval = "Control_res_vqlpc";
        break;
      case 53:
        retval = "DIGIREAL";
        break;
      case 54:
        retval = "DIGIADPCM";
        break;
      case 55:
        retval = "Control_res_cr10";
        break;
      case 56:
        retval = "NMS_VBXADPCM";
        break;
      case 57:
        retval = "oland rdac";
        break;
      case 58:
        retval = "echo sc3";
        break;
      case 59:
        retval = "Rockwell adpcm";
        break;
      case 60:
        retval = "Rockwell digitalk codec";
        break;
      case 61:
        retval = "Xebec";
        break;
      case 64:
        retval = "G721_ADPCM";
        break;
      case 65:
        retval = "G728 CELP";
        break;
      case 66:
        retval = "MS G723";
        break;
      case 80:
        retval = "MPEG";
        break;
      case 82:
        retval = "RT24";
        break;
      case 83:
        retval = "PAC";
        break;
      case 85:
        retval= "Mpeg layer 3";
        break;
      case 89:
        retval = "Lucent G723";
        break;
      case 96:
        retval = "Cirrus";
        break;
      case 97:
        retval = "ESS Tech pcm";
        break;
      case 98:
        retval = "voxware ";
        break;
      case 99:
        retval = "canopus atrac";
        break;
      case 100:
        retval = "G726";
        break;
      case 101:
        retval = "G722";
        break;
      case 102:
        retval = "DSAT";
        break;
      case 103:
        retval = "DSAT display";
        break;
      case 105:
        retval = "voxware ";
        break;
      case 112:
        retval = "voxware ac8 ";
        break;
      case 113:
        retval = "voxware ac10 ";
        break;
      case 114:
        retval = "voxware ac16";
        break;
      case 115:
        retval = "voxware ac20";
        break;
      case 116:
        retval = "voxware rt24";
        break;
      case 117:
        retval = "voxware rt29";
        break;
      case 118:
        retval = "voxware rt29hw";
        break;
      case 119:
        retval = "voxware vr12 ";
        break;
      case 120:
        retval = "voxware vr18";
        break;
      case 121:
        retval = "voxware tq40";
        break;
      case 128:
        retval = "softsound";
        break;
      case 129:
        retval= "voxware tq60 ";
        break;
      case 130:
        retval = "MS RT24";
        break;
      case 131:
        retval = "G729A";
        break;
      case 132:
        retval = "MVI_MVI2";
        break;
      case 133:
        retval = "DF G726";
        break;
      case 134:
        retval = "DF GSM610";
        break;
      case 136:
        retval = "isaudio";
        break;
      case 137:
        retval = "onlive";
        break;
      case 145:
        retval = "sbc24";
        break;
      case 146:
        retval = "dolby ac3 spdif";
        break;
      case 151:
        retval = "zyxel adpcm";
        break;
      case 152:
        retval = "philips lpcbb";
        break;
      case 153:
        retval = "packed";
        break;
      case 256:
        retval = "rhetorex adpcm";
        break;
      case 257:
        retval = "Irat";
        break;
      case 258:
        retval = "IBM_alaw?";
        break;
      case 259:
        retval = "IBM_ADPCM?";
        break;
      case 273:
        retval = "vivo G723";
        break;
      case 274:
        retval = "vivo siren";
        break;
      case 291:
        retval = "digital g273";
        break;
      case 512:
        retval = "Creative_ADPCM";
        break;
      case 514:
        retval= "Creative fastspeech 8";
        break;
      case 515:
        retval = "Creative fastspeech 10";
        break;
      case 544:
        retval = "quarterdeck";
        break;
      case 768:
        retval ="FM_TOWNS_SND";
        break;
      case 1024:
        retval ="BTV digital";
        break;
      case 1664:
        retval ="VME vmpcm";
        break;
      case 4096:
        retval ="OLIGSM";
        break;
      case 4097:
        retval ="OLIADPCM";
        break;
      case 4098:
        retval ="OLICELP";
        break;
      case 4099:
        retval ="OLISBC";
        break;
      case 4100:
        retval ="OLIOPR";
        break;
      case 4352:
        retval ="LH codec";
        break;
      case 5120:
        retval ="Norris";
        break;
      case 5121:
        retval ="isaudio";
        break;
      case 5376:
        retval ="Soundspace musicompression";
        break;
      case 8192:
        retval ="DVM";
        break;
      }
    break;
 
    default:
      break;
    }

  return retval;
  }

  /**
   * Multiplies bytes per sample by total samples (frames times channels) to give the data size;
   * for example, 2 bytes × 16000 samples = 32000. The product is an int, so it wraps for very
   * large counts.
   */
  public int available()
  {
    return bytes_per_sample*samples;
  }

  /**
   * A non-audioFormat argument makes the cast throw ClassCastException, which becomes false; the
   * cast also makes the call pick the typed overload below rather than recursing here.
   */
  public boolean equals(Object f)
  {
  	if(f==null)
  		return false;
  	try
  	{
  		return equals((audioFormat)f);
  	}
  	catch(ClassCastException e)
  	{
  		return false;
  	}
  }


  /**
   * Compares only the six encoding fields; date, comment, names, sample counts and length are
   * ignored, so formats of files with different lengths can be equal.
   */
  public boolean equals(audioFormat f)
  {
    if(f==null)
      return false;
    return (f.getBytesPerSample()==getBytesPerSample()) &&
           (f.getSRate()==getSRate())  &&
           (f.getChans()==getChans())  &&
           (f.getType()==getType())  &&
           (f.getFormat()==getFormat())  &&
           (f.getBitPerSample()==getBitPerSample());
  }
}
