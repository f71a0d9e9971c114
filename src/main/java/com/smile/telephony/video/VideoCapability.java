/*
 * Describes one negotiable video payload: codec name, RTP payload type, clock rate, format
 * parameters and a set of feedback strings. Static factories build default local entries. Static
 * helpers map frame-size strings to an index in ascending pixel count, and fold a list to its
 * largest format index or bitrate. During negotiation, select picks which remote entry to answer
 * and createCapability builds the answer from it. H264 limits come from the profile-level-id and
 * max-recv-level parameters, with the level-to-size and bitrate tables in H264.
 */
package com.smile.telephony.video;

import com.smile.telephony.codec.video.H264;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class VideoCapability implements Serializable
{
	static final long serialVersionUID = -508142207749788796L;
	
	/**
	 * getCodecType returns H264_2 for every H264 entry; H264L and H264H only pick which default
	 * parameters getDefaultCapabilities fills in.
	 */
	public static final int PLAIN=0,H263=1,H263P=2,H264_2=4,H264L=3,H264H=5;
	public static final String H264_LOW_LEVEL_ID="428014", H264_MID_LEVEL_ID="42801e",H264_HIGH_LEVEL_ID="4d0028";
	public static final String PROFILE_LEVEL_ID="profile-level-id", MAX_RECV_LEVEL="max-recv-level";
	public static final String PACKETIZATION_MODE="packetization-mode", SPROP_PARAMETER_SETS="sprop-parameter-sets";
	public static final String NACK="nack",PLI="nack pli",FIR="ccm fir",TMMBR="ccm tmmbr";
	
	public static final String SQCIF="128x96", SQVGA="160x120", SQ4HD="160x90",SQHD="320x180",QCIF="176x144", CIF="352x288", CIF4="704x576", QHD="640x360", QVGA="320x240", VGA="640x480", SVGA="800x600", XGA="1024x768", SXGA="1280x1024",HD720="1280x720", HD1080="1920x1080", SIF_525="352x240", SD_525="720x480", SIF4_525="704x480", CIF16="1408x1152", QCIF_625="192x144", CIF_625="384x288", SD_625="720x576", SIF16_525="1408x960", VGA4="1280x960", SVGA4="1600x1200", HHR_525="352x480", HHR_625="352x576";
	public static final String SQCIF_P="96x128", SQVGA_P="120x160", SQ4HD_P="90x160",SQHD_P="180x320",QCIF_P="144x176", CIF_P="288x352", CIF4_P="576x704", QHD_P="360x640", QVGA_P="240x320", VGA_P="480x640", SVGA_P="600x800", XGA_P="768x1024", SXGA_P="1024x1280",HD720_P="720x1280", HD1080_P="1080x1920", SIF_525_P="240x352", SD_525_P="480x720", SIF4_525_P="480x704", CIF16_P="1152x1408", QCIF_625_P="144x192", CIF_625_P="288x384", SD_625_P="576x720", SIF16_525_P="960x1408", VGA4_P="960x1280", SVGA4_P="1200x1600", HHR_525_P="480x352", HHR_625_P="576x352";
	
	/**
	 * Sorted by pixel count, so a higher index is a larger frame, e.g. QCIF 176x144 sits at index
	 * 3; FORMATS_P holds the same sizes with width and height swapped at the same positions.
	 */
	public static final String[] FORMATS=new String[]{SQCIF, SQ4HD, SQVGA, QCIF, QCIF_625, SQHD, QVGA, SIF_525, CIF, CIF_625, HHR_525, HHR_625, QHD, VGA, SIF4_525, SD_525, CIF4, SD_625, SVGA, XGA, HD720, VGA4, SXGA, SIF16_525, CIF16, SVGA4, HD1080};
	
	public static final String[] FORMATS_P=new String[]{SQCIF_P, SQ4HD_P, SQVGA_P, QCIF_P, QCIF_625_P, SQHD_P, QVGA_P, SIF_525_P, CIF_P, CIF_625_P, HHR_525_P, HHR_625_P, QHD_P, VGA_P, SIF4_525_P, SD_525_P, CIF4_P, SD_625_P, SVGA_P, XGA_P, HD720_P, VGA4_P, SXGA_P, SIF16_525_P, CIF16_P, SVGA4_P, HD1080_P};
	
	/**
	 * Landscape is tried before portrait, so "176x144" and "144x176" both give 3; unknown strings
	 * give -1.
	 */
	public static int getFormatIndex(String format)
	{
		for(int i=0;i<FORMATS.length;i++)
			if(FORMATS[i].equals(format))
				return i;
		for(int i=0;i<FORMATS_P.length;i++)
			if(FORMATS_P[i].equals(format))
				return i;
		return -1;
	}

	public static int getFormatIndex(String format, boolean landscape)
	{
		String[] formats = landscape? FORMATS : FORMATS_P;
		
		for(int i=0;i<formats.length;i++)
			if(formats[i].equals(format))
				return i;
		return -1;
	}

	
	/**
	 * Starts at 0, so an empty vector yields 0 and negative entries never lower the result.
	 */
	public static int getMaxFormatIndex(Vector videoCapabilities)
	{
		int max = 0;
		for(Enumeration en = videoCapabilities.elements(); en.hasMoreElements();)
		{
			VideoCapability vcap = (VideoCapability) en.nextElement();
			int n = vcap.getMaxFormatIndex();
			if(n>max)
				max = n;
		}
		return max;
	}
	
	public static int getMaxBitrate(Vector videoCapabilities)
	{
		int max = 0;
		for(Enumeration en = videoCapabilities.elements(); en.hasMoreElements();)
		{
			VideoCapability vcap = (VideoCapability) en.nextElement();
			int n = vcap.getMaxBitrate();
			if(n>max)
				max = n;
		}
		return max;
	}

	public static int getSuggestedBitrate(String format)
	{
		return H264.getSuggestedBitrate(format);
	}
	
	/**
	 * PLAIN returns early with no feedback strings and payload type 0; a value outside the switch
	 * gets no codec but still the four feedback strings. The H264 variants differ only in payload
	 * type and parameters.
	 */
	public static VideoCapability getDefaultCapabilities(int codec)
	{
		VideoCapability cap = new VideoCapability();
		
		switch(codec)
		{
		case H264_2:
			cap.setRTPType(102);
			cap.setCodec("H264");
			cap.setParameter(PROFILE_LEVEL_ID,H264_MID_LEVEL_ID);
			break;
		case H264L:
			cap.setRTPType(101);
			cap.setCodec("H264");
			cap.setParameter(PROFILE_LEVEL_ID,H264_LOW_LEVEL_ID);
			// isSupportedFormat reads this as level 0x0c = 12, overriding level 0x14 = 20 taken
			// from "428014".
			cap.setParameter(MAX_RECV_LEVEL,"000c");
			break;
		case H264H:
			cap.setRTPType(103);
			cap.setCodec("H264");
			cap.setParameter(PROFILE_LEVEL_ID,H264_HIGH_LEVEL_ID);
			break;
		case H263:
			cap.setRTPType(34);
			cap.setCodec("H263");
			break;
		case H263P:
			cap.setRTPType(99);
			cap.setCodec("H263-1998");
			break;
		case PLAIN:
			return new VideoCapability("Plain");
		}
		cap.addCapability(NACK);
		cap.addCapability(PLI);
		cap.addCapability(FIR);
		cap.addCapability(TMMBR);
		return cap;
	}
	
	public static Vector getDefaultCapabilities()
	{
		Vector caps = new Vector();
		caps.add(getDefaultCapabilities(H264L));
		caps.add(getDefaultCapabilities(H264_2));
		caps.add(getDefaultCapabilities(H263P));
		caps.add(getDefaultCapabilities(H263));
		return caps;
	}
	
	public static Vector getFullCapabilities()
	{
		Vector caps = new Vector();
		caps.add(getDefaultCapabilities(H264L));
		caps.add(getDefaultCapabilities(H264_2));
		caps.add(getDefaultCapabilities(H264H));
		caps.add(getDefaultCapabilities(H263P));
		caps.add(getDefaultCapabilities(H263));
		return caps;
	}
	
	public static Vector getLowCapabilities()
	{
		Vector caps = new Vector();
		caps.add(getDefaultCapabilities(H264L));
		caps.add(getDefaultCapabilities(H263P));
		caps.add(getDefaultCapabilities(H263));
		return caps;
	}
	
	private String codec;
	private int rtptype;
	private int clockrate=90000;
	private Hashtable parameters = new Hashtable();
	private HashSet caps = new HashSet();
	
	public VideoCapability()
	{
	}
	
	public VideoCapability(String codec)
	{
		this.codec = codec;
	}
	
	public VideoCapability(int rtptype)
	{
		this.rtptype = rtptype;
	}
	
	public boolean equals(Object obj)
	{
		if(!(obj instanceof VideoCapability))
			return false;
		VideoCapability vc = (VideoCapability) obj;
		return codec.equals(vc.codec) && rtptype == vc.rtptype; 
	}
	
	public boolean isCompatible(VideoCapability vc)
	{
		return getCodecType() == vc.getCodecType();
	}
	
	/**
	 * Narrows vc's feedback set to the strings this entry also has, changing vc in place; removals
	 * are collected first because removing from a HashSet while iterating it throws
	 * ConcurrentModificationException.
	 */
	public void adjustCapabilities(VideoCapability vc)
	{
		Vector r = new Vector();
		for(Iterator it = vc.caps.iterator(); it.hasNext();)
		{
			Object obj = it.next();
			if(!caps.contains(obj))
				r.add(obj);
		}
		for(int i=0;i<r.size();i++)
			vc.caps.remove(r.elementAt(i));
	}
	
	/**
	 * The answer takes payload type and codec from the offer, only the shared feedback, and a copy
	 * of the local parameters, so it shares no set or table with either source.
	 */
	public VideoCapability createCapability(VideoCapability offer)
	{
		VideoCapability cap = new VideoCapability(offer.getRTPType());
		cap.setCodec(offer.getCodec());
		cap.setCapabilities(new HashSet(offer.getCapabilities()));
		adjustCapabilities(cap);
		// assign parameters of local 
		cap.setParameters(new Hashtable(getParameters()));
		return cap;
	}
	
	/**
	 * Keeps the first compatible entry, then lets a later one replace it only if it is preferred
	 * over the current pick without being preferred over this entry. For this = H264 42801e and
	 * [428014, 42801e, 4d0028]: 428014 is taken, 42801e replaces it, 4d0028 outranks this and is
	 * skipped, giving 42801e. Returns null if nothing is compatible.
	 */
	public VideoCapability select(Vector vcaps)
	{
		VideoCapability vcap = null;
		for(Enumeration enu = vcaps.elements(); enu.hasMoreElements();)
		{
			VideoCapability vc = (VideoCapability) enu.nextElement();
			// if caps compatible and 1st or newly higher choice
			if(((vcap==null) && (isCompatible(vc))) || (vcap!=null) && vc.isPreferred(vcap) && !vc.isPreferred(this))
				vcap = vc;
		}
		return vcap;
	}
	
	/**
	 * Comparison is lexical, so "4d0028" beats "42801e" since 'd' sorts after '2'. An equal
	 * profile-level-id falls back to max-recv-level compared the same way; a value missing on the
	 * other side counts as lower, one missing here as not preferred.
	 */
	public boolean isPreferred(VideoCapability vc)
	{
		if(getCodecType()!=VideoCapability.H264_2)
			return false;
		String plid = (String) parameters.get(PROFILE_LEVEL_ID);
		if(plid==null)
			return false;
		String plid2 = (String) vc.parameters.get(PROFILE_LEVEL_ID);
		if(plid2==null)
			return true;
		// compare profile-level-id string, higher is preferred
		int c = plid.compareTo(plid2);
		if(c!=0)
			return c>0;
		// or compare max-recv-level parameter, higher is preferred
		plid = (String) parameters.get(MAX_RECV_LEVEL);
		if(plid==null)
			return false;
		plid2 = (String) vc.parameters.get(MAX_RECV_LEVEL);
		if(plid2==null)
			return true;
		return plid.compareTo(plid2)>0; 
	}
	
	/**
	 * For H264 the level starts at 0x1e, is replaced by the low byte of profile-level-id, then by
	 * the low byte of max-recv-level; unparsable hex keeps the earlier value. Level 11 with bit
	 * 0x10 set in max-recv-level's middle byte counts as 9. Other codecs accept indexes up to 3,
	 * QCIF.
	 */
	public boolean isSupportedFormat(String format)
	{
		if(codec.equals("H264"))
		{
			int profile_idc=0x42, profile_iop=0x80, level_idc=0x1e;
			String profileLevelId = (String) parameters.get(PROFILE_LEVEL_ID);
			if(profileLevelId!=null)
			{
				try {
					int plid = Integer.parseInt(profileLevelId, 16);
					profile_idc = (plid>>16)&0xff;
					profile_iop = (plid>>8)&0xff;
					level_idc = plid & 0xff;
				}catch(NumberFormatException nfe) {}
			}
			String maxRecvLevel = (String) parameters.get(MAX_RECV_LEVEL);
			if(maxRecvLevel!=null)
			{
				try {
					int plid = Integer.parseInt(maxRecvLevel, 16);
					int iop = (plid>>8)&0xff;
					level_idc = plid & 0xff;
					if(((iop&0x10)!=0)&&(level_idc==11))
						level_idc=9;
				}catch(NumberFormatException nfe) {}
			}
			return H264.getMaxFormatIndex(level_idc)>=getFormatIndex(format);
		}
		else
		{
			// up to QCIF
			return getFormatIndex(format)<=3;
		}
	}
	
	/**
	 * A null codec takes the H264 path. Only profile-level-id sets the level here, so the H264L
	 * default gives level 0x14 = 20 where isSupportedFormat would use 12.
	 */
	public int getMaxFormatIndex()
	{
		// up to QCIF for non-H264 codecs
		if(codec!=null && !codec.equals("H264"))
			return 3;
		int profile_idc=0x42, profile_iop=0x80, level_idc=0x1e;
		String profileLevelId = (String) parameters.get(PROFILE_LEVEL_ID);
		if(profileLevelId!=null)
		{
			try {
				int plid = Integer.parseInt(profileLevelId, 16);
				profile_idc = (plid>>16)&0xff;
				profile_iop = (plid>>8)&0xff;
				level_idc = plid & 0xff;
			}catch(NumberFormatException nfe) {}
		}
		return H264.getMaxFormatIndex(level_idc);
	}
	
	/**
	 * Non-H264 codecs get a fixed 384000.
	 */
	public int getMaxBitrate()
	{
		switch(getCodecType())
		{
			case VideoCapability.H264_2:
				return H264.getMaxBitrate(this);
		}
		return 384000;
	}
	
	public int getMaxFormatIndex(double bitrate)
	{
		switch(getCodecType())
		{
			case VideoCapability.H264_2:
				return H264.getMaxFormatIndex(bitrate);
		}
		return -1;
	}
	
	public String getCodec()
	{
		return codec;
	}
	
	/**
	 * Upper-casing lets the exact "H264" checks match any spelling; a null name throws
	 * NullPointerException.
	 */
	public void setCodec(String c)
	{
		codec = c.toUpperCase();
	}
	
	/**
	 * Names from the String constructor are not upper-cased, hence the case-insensitive Plain
	 * check. Unknown names give -1, and two such entries still count as compatible.
	 */
	public int getCodecType()
	{
		if(codec.equals("H263-1998") || codec.equals("H263-2000"))
			return VideoCapability.H263P;
		if(codec.equals("H263"))
			return VideoCapability.H263;
		if(codec.equals("H264"))
			return VideoCapability.H264_2;
		if(codec.equalsIgnoreCase("Plain"))
			return VideoCapability.PLAIN;
		return -1;
	}
	
	public int getRTPType()
	{
		return rtptype;
	}
	
	public void setRTPType(int t)
	{
		rtptype = t;
	}
	
	public int getClockRate()
	{
		return clockrate;
	}
	
	public void setClockRate(int t)
	{
		clockrate = t;
	}
	
	/**
	 * Returns the live table; the setters likewise store what they are given, so callers share
	 * state unless they copy as createCapability does.
	 */
	public Hashtable getParameters()
	{
		return parameters;
	}
	
	public void setParameters(Hashtable table)
	{
		this.parameters = table;
	}
	
	/**
	 * A null value removes the key, as Hashtable rejects null values.
	 */
	public void setParameter(String key, Object value)
	{
		if(value==null)
			parameters.remove(key);
		else
			parameters.put(key,value);
	}
	
	public Object getParameter(String key)
	{
		return parameters.get(key);
	}
	
	public HashSet getCapabilities()
	{
		return caps;
	}
	
	public void setCapabilities(HashSet c)
	{
		caps = c;
	}

	public void addCapability(String c)
	{
		caps.add(c);
	}

	public boolean hasCapability(String c)
	{
		return caps.contains(c);
	}

	public String toString()
	{
		// The H264_2 default prints "102 H264/90000 (42801e)".
		return rtptype+" "+codec+"/"+clockrate+(codec.equals("H264")?" ("+getParameter("profile-level-id")+")":"");
	}
}
