/*
 * Static helpers for random identifiers and keys, IPv4 parsing and allow-list matching, Base64,
 * quoted-printable and RFC 2047 decoding, quote-aware argument splitting, phone number
 * normalization and comparison, HTML-to-text conversion, file copying and Windows ACL grants, and
 * host serial-number and memory queries. All state is class-level and built when the class loads:
 * two SecureRandom instances, one shared Timer, one compiled tag Pattern and one GMT date
 * formatter. The methods are independent and can be called in any order. Several delegate to
 * smile.util.Base64, CountryCodes and ResourceStore for encoding, E.164 conversion and logging.
 */
package smile.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.smile.Utility;

/**
*
* Utility routines
*/

public class Utils
{
	/**
	 * Source for identifiers, GUIDs, call ids and the intRandom/longRandom family; those public
	 * number methods lock on it.
	 */
	private static Random rnd = new SecureRandom();
	/**
	 * Separate generator used for crypto keys and passwords, and handed out by getSecureRandom.
	 */
	private static SecureRandom srandom = new SecureRandom();
	/**
	 * One Timer for the whole process, created at class load; every task scheduled on it runs on
	 * its single background thread.
	 */
	private static Timer timer = new Timer();
	// matches any HTML tag
	private static Pattern pattern = Pattern.compile("<[^>]*>");
	
	public static Timer getTimer()
	{
		return timer;
	}
	
	/**
	 * Fills each batch of up to eight characters from one random long, then folds each 7-bit byte
	 * into the ASCII ranges 0-9, A-Z (except O) and a-z. Length 0 returns an empty string.
	 */
	public static String generateString(int length)
	{
		byte b[] = new byte[length];
		
		for(int i = 0; i < length;)
		{
			long number = rnd.nextLong();
			int n = Math.min(8, length - i);
			
			// map random bytes to letters and digits, avoiding 'O'
			for(int j = 0; j < n; j++,i++)
			{
				// Shift distances on a long are taken modulo 64, so i*8 selects byte i mod 8 of
				// the current long. For example, a byte of 37 becomes 85 ('U') after the +48 step,
				// and 10 becomes 58 and then 65 ('A').
				b[i] = (byte)(0x7fL & (number >> (i * 8)));
				if(b[i] < 48) b[i] += 48;
				if(b[i] > 57 && b[i] < 65) b[i] += 7; 
				if(b[i] == 79) b[i] = 80;
				if(b[i] > 90 && b[i] < 97) b[i] += 6;
				if(b[i] > 122) b[i] -= 5;
			}
		}

		return new String(b);
	}
	
	/**
	 * Concatenates the decimal forms of non-negative random longs until at least length digits
	 * exist, then cuts to length.
	 */
	public static String generateDigitString(int length)
	{
		// Clearing the sign bit keeps a '-' out of the digits.
		String s = String.valueOf(rnd.nextLong() & 0x7FFFFFFFFFFFFFFFL);
		while(s.length() < length) s += String.valueOf(rnd.nextLong() & 0x7FFFFFFFFFFFFFFFL);
		return s.substring(0, length);
	}
	
	/**
	 * Result is the decimal timestamp, a dash and 18 hex characters from createGUID(9).
	 */
	public static String generateGUID(long timestamp)
	{
		return timestamp + "-" + createGUID(9);
	}
	
	/**
	 * Emits two lowercase hex characters per random byte, so the string is 2*length long.
	 */
	public static String createGUID(int length)
	{
		byte[] b = new byte[length];
		rnd.nextBytes(b);
		String guid = "";
		for(int i = 0; i < length; i++)
		{
			// Masking with 0xFF turns a negative byte into 0-255 before formatting. A byte of 10
			// gives "a", which is padded to "0a".
			String s = Integer.toHexString(b[i] & 0xFF);
			if(s.length() == 1) s = "0" + s;
			guid += s;
		}
		return guid;
	}
	
	public static int getIPv4(String address) throws Exception
	{
		int ip = 0;
		StringTokenizer stz = new StringTokenizer(address,".");
		for(int i = 3; i >= 0; i--)
		{
			int n = Integer.parseInt(stz.nextToken());
			if(n < 0 || n > 255) throw new IllegalArgumentException();
			ip += (n << (i * 8));
		}
		return ip;
	}
	
	/**
	 * True only when the set bits form one unbroken run reaching the top bit: 0xFFFFFF00 passes,
	 * 0xFF00FF00 fails, and 0 passes.
	 */
	public static boolean isValidIPv4Subnet(int ip)
	{
		boolean zero = true;
		
		for(int i = 0; i < 32; i++)
		{
			// Scans from the low bit up; once a 1 has been seen, any later 0 means the ones are
			// not contiguous.
			if(((ip >> i) & 0x1) == 0)
			{
				if(!zero) return false;
			}
			else zero = false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param address IPv4 address to check
	 * @param list Hashtable with exact address keys, or Integer IP address keys mapped to Integer subnet masks
	 * @return true if the address matches an entry of the list
	 */
	public static boolean checkIPv4List(String address,Hashtable list)
   {
		// An exact string key matches before any parsing, so plain address entries work even for
		// text getIPv4 would reject.
		if(list.containsKey(address)) return true;
		
		try {
			int addr = getIPv4(address);
			
			for(Enumeration en = list.keys(); en.hasMoreElements();)
			{
				Object key = en.nextElement();
				// Only Integer keys are subnet entries. Their value must be an Integer mask, so
				// key 0xC0A80100 with mask 0xFFFFFF00 matches every 192.168.1.x address. Any parse
				// or cast failure makes the whole check return false.
				if(key instanceof Integer) 
				{
					Object val = list.get(key);
					int ip = ((Integer)key).intValue();
					int sm = ((Integer)val).intValue();
					if((addr & sm) == ip) return true;
				}
			}
			
			return false;
		} catch(Exception e){return false;}
	}
	
	/**
	 * Plain prefix test on the dotted text; no parsing is done.
	 */
	public static boolean isHostLocalAddress(String addr)
	{
		return (addr.startsWith("10.") ||
				  addr.startsWith("192.168.") ||
				  addr.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*"));
	}
	
	/**
	 * Splits on spaces but keeps a double-quoted run as one element without its quotes. A quote
	 * counts only at the start or after a space. For example, a "b c" d gives [a, b c, d].
	 */
	public static String[] getParametersArray(String prms)
   {
		Vector v = new Vector();		
			
		String remaining = prms;
		int n = remaining.indexOf('"');
		
		while(n != -1)
		{
			// A quote preceded by a non-space is part of a word, so the search skips past it.
			if(n <= 0 || remaining.charAt(n-1) == ' ')
			{	
				StringTokenizer stz = new StringTokenizer(remaining.substring(0, n), " ");
				while(stz.hasMoreTokens())
					v.addElement(stz.nextToken());
				remaining = remaining.substring(n);
				
				// Searches from index 1 so the opening quote itself is not taken as the closing
				// one.
				n = remaining.indexOf('"', 1);
					
				// With no closing quote, the rest, opening quote included, falls through to plain
				// space splitting.
				if(n == -1) break;
					
				// An empty pair "" adds an empty string element.
				v.addElement(remaining.substring(1, n));
				remaining = remaining.substring(n + 1);
				n = remaining.indexOf('"');
				
				continue;
			} 
			
			n = remaining.indexOf('"', n+1);
		}
		
		StringTokenizer stz = new StringTokenizer(remaining, " ");
		while(stz.hasMoreTokens())
			v.addElement(stz.nextToken());
		
		String[] array = new String[v.size()];
		v.copyInto(array);
		
		return array;
	}
	
	/**
	 * size is in bits and is divided by 8 with truncation, so 256 gives 32 bytes and 7 gives an
	 * empty array.
	 */
	public static byte[] generateCryptoKey(int size)
	{
		byte[] b = new byte[size/8];
		srandom.nextBytes(b);
		return b;
	}
	
	public static String generateBase64CryptoKey(int size)
	{
		return encodeBase64String(generateCryptoKey(size));
	}
	
	public static String encodeBase64String(byte[] b)
	{
		return smile.util.Base64.encode(b);
	}
	
	public static byte[] decodeBase64String(String value) throws Exception
	{
		return smile.util.Base64.decode(value);
	}
	
	/**
	 * Strips CR and LF, counts '=' padding, and sizes the output from the cleaned length. For
	 * example, QUJD plus CRLF plus RA== leaves 8 characters with 2 pads, so 8*3/4-2 = 4 bytes.
	 */
	public static byte[] decodeBase64Text(String text) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int d = 0;
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			
			switch(c)
			{
				case '\n':
				case '\r':break;
				
				// No break here: the '=' falls through to default, so the pad stays in the input
				// passed to the decoder.
				case '=':d++;
				default:bos.write(c);
			}
		}
		
		byte[] input = bos.toByteArray();
		
		byte[] output = new byte[input.length * 3 / 4 - d];
		
		smile.util.Base64.decode(input,output);
		
		return output;
	}
	
	public final static byte[] decodeQuotedPrintable(String value) throws Exception
   {
      return decodeQuotedPrintable(value.getBytes());
   }
	/**
	 * Each '=' plus two hex digits becomes one byte (=3D gives 0x3D), a soft line break is dropped,
	 * and every other byte is copied. The String overload encodes with the platform default charset first.
	 */
	public final static byte[] decodeQuotedPrintable(byte[] bytes) throws Exception
	{
		if(bytes == null) return null;
	   
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;

		for(int i = 0; i < bytes.length; i++) 
		{
			b = bytes[i];

			if(b == '=') 
			{
				// A soft line break, '=' before a line end or at the end of the input, writes nothing.
				if(i + 1 == bytes.length) break;
				if(bytes[i + 1] == '\r' || bytes[i + 1] == '\n')
				{
					if(bytes[++i] == '\r' && i + 1 < bytes.length && bytes[i + 1] == '\n') i++;
					continue;
				}
				// Consumes the next two bytes, so the loop index skips the whole escape.
				int u = Character.digit((char)bytes[++i], 16);
				int l = Character.digit((char)bytes[++i], 16);
				buffer.write((char)((u << 4) + l));
				continue;
			}

			// write keeps only the low 8 bits, so sign-extended negative bytes come out unchanged.
			buffer.write(b);
		}

		return buffer.toByteArray();
	}
	
	/**
	 * Uses the same letter-and-digit folding as generateString but draws from srandom, and only
	 * the low five bytes of each draw are used before a new one is taken.
	 */
	public static String makePassword(int len)
	{
		// The draw is below 10^16, which is less than 2^54, so only the low seven bytes of the
		// long can be non-zero.
		long number = (long)(srandom.nextDouble() * Math.pow(10, 16));
		 
		byte b[] = new byte[len];
		int j = 0;
		
		for(int i = 0; i < b.length; i++)
		{
			if(j == 5)
			{	
				j = 0;
				number = (long)(srandom.nextDouble() * Math.pow(10, 16));
			}
			
			b[i] = (byte)(0x7fL & (number >> (j++ * 8)));
			
			if(b[i] < 48) b[i] += 48;
			if(b[i] > 57 && b[i] < 65) b[i] += 7; 
			if(b[i] == 79) b[i] = 80;
			if(b[i] > 90 && b[i] < 97) b[i] += 6;
			if(b[i] > 122) b[i] -= 5;
		}

		return new String(b);
	}
	
	public static int intRandom()
	{
		synchronized(rnd)
		{
			return rnd.nextInt();
		}
	}
	
	public static int intRandom(int n)
	{
		synchronized(rnd)
		{
			return rnd.nextInt(n);
		}
	}
	
	/**
	 * Returns a value in [m, n). If n is not greater than m, nextInt throws
	 * IllegalArgumentException.
	 */
	public static int intRandom(int m,int n)
	{
		synchronized(rnd)
		{
			return m + rnd.nextInt(n - m);
		}
	}
	
	public static long longRandom()
	{
		synchronized(rnd)
		{
			return rnd.nextLong();
		}
	}
	
	public static byte[] bytesRandom(int size)
	{
		byte[] b = new byte[size];
		rnd.nextBytes(b);
		return b;
	}
	
	/**
	 * Hex of nanoTime followed by hex of a random long, with no separator and no padding, so the
	 * length varies.
	 */
	public static String createCallId()
	{
		return Long.toHexString(System.nanoTime()) + Long.toHexString(longRandom());
	}
	
	private static final char[] DCHAR = 
	{ 
		'0', '1', '2', '3', '4', '5', '6', '7', 
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' 
	};
	
	/**
	 * Two lowercase hex characters per byte, high nibble first. The byte -1 gives "ff" because >>>
	 * acts on the sign-extended int and & 15 keeps only the wanted nibble.
	 */
	public static String toHexString(byte[] b)
	{
		StringBuffer stringbuffer = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			stringbuffer.append(DCHAR[(b[i] >>> 4) & 15]);
			stringbuffer.append(DCHAR[b[i] & 15]);
		}
		return stringbuffer.toString();
	}
	
	/**
	 * Bytes are turned into text with the platform default charset; encodeBase64 below uses the
	 * same charset for the reverse.
	 */
	public static String decodeBase64(String s)
	{
		return new String(smile.util.Base64.decode(s));
	}
	
	public static String encodeBase64(String s)
	{
		return smile.util.Base64.encode(s.getBytes());
	}
	
	/**
	 * Removes the first element equal to subj together with one adjoining separator, and returns
	 * the string unchanged if none matches. With ',' as token, removing b from a,b,c gives a,c,
	 * removing a gives b,c, and removing c gives a,b.
	 */
	public static String removeFromTokenizedString(String string,String subj,char token)
	{
		int n = 0,m = 0;
		
		do
		{
			n = string.indexOf(token,m);
			String part = (n != -1 ? string.substring(m, n) : string.substring(m));
			if(part.equals(subj))
			{
				// Dropping the separator before the match, at index m-1, also keeps the following
				// one, so the neighbours stay joined by exactly one token.
				if(m > 0) string = string.substring(0, m - 1) + (n != -1 ? string.substring(n) : "");
				else if(n != -1) string = string.substring(n + 1);
				else string = "";
				return string;
			}
			if(n == -1) return string;
			m = n + 1;
		}
		while(m < string.length());
		
		return string;
	}
	
	/**
	 * Copies everything into a new list and sorts by natural order, so the elements must be
	 * mutually Comparable or sort throws ClassCastException.
	 */
	public static Iterator getSortedObjects(Iterator iterator)
	{
		List al = new ArrayList();

		while(iterator.hasNext()) al.add(iterator.next());
		Collections.sort(al);

		return al.iterator();
	}
	
	public static Iterator getSortedObjects(Enumeration objects)
	{
		List al = new ArrayList();
		
		while(objects.hasMoreElements()) al.add(objects.nextElement());
		Collections.sort(al);
		
		return al.iterator();
	}
	
	/**
	 * Copies in 4 KB chunks and overwrites any existing target. On any failure it logs, closes
	 * both streams and returns false, and the target may be left partly written.
	 */
	public static boolean copyFile(File source,File target)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try 
		{
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			
			byte[] b = new byte[4096];
			int r;
			
			while((r = fis.read(b)) != -1) fos.write(b, 0, r);
		
			fis.close();
			fos.close();
			
			return true;
		} 
		catch(Exception e)
		{
			ResourceStore.error("copyFile",e);
			if(fis != null) try{fis.close();} catch(Exception e1) {}
			if(fos != null) try{fos.close();} catch(Exception e1) {}
			return false;
		}
	}
	
	/**
	 * Same quote-aware splitting as getParametersArray: a "b c" d gives [a, b c, d].
	 */
	public static String[] makeCmdArray(String prms)
   {
		Vector v = new Vector();		
			
		String remaining = prms;
		int n = remaining.indexOf('"');
		
		while(n != -1)
		{
			if(n <= 0 || remaining.charAt(n-1) == ' ')
			{	
				StringTokenizer stz = new StringTokenizer(remaining.substring(0, n), " ");
				while(stz.hasMoreTokens())
					v.addElement(stz.nextToken());
				remaining = remaining.substring(n);
				
				n = remaining.indexOf('"', 1);
					
				if(n == -1) break;
					
				v.addElement(remaining.substring(1, n));
				remaining = remaining.substring(n + 1);
				n = remaining.indexOf('"');
				
				continue;
			} 
			
			n = remaining.indexOf('"', n+1);
		}
		
		StringTokenizer stz = new StringTokenizer(remaining, " ");
		while(stz.hasMoreTokens())
			v.addElement(stz.nextToken());
		
		String[] array = new String[v.size()];
		v.copyInto(array);
		
		return array;
	}
	
	/**
	 * Any parse failure is rethrown as an IOException that keeps only the original message.
	 */
	public static Map fromJSONString(String json) throws IOException
	{
		try{return Utility.parseJson(json).getMap();}
		catch(Exception e){throw new IOException(e.getMessage());}
	}
	
	public static SecureRandom getSecureRandom()
	{
		return srandom;
	}
	
	/**
	 * Chooses the probe by a substring of os.name. Other systems, or any Throwable from the probe
	 * (which is logged), leave the result null.
	 */
	public static String getTerminalId()
	{	
		String termid = null;
		
		String osname = System.getProperty("os.name").toLowerCase();
		
		try 
		{
			if(osname.indexOf("linux") != -1) termid = getSerialNumberLinux();
			else if(osname.indexOf("windows") != -1) termid = getSerialNumberWindows();
			else if(osname.indexOf("mac os x") != -1) termid = getSerialNumberMac();
		} 
		catch(Throwable t)
		{
			t.printStackTrace();
			ResourceStore.error(osname,t);
		}
		
		return termid;
	}
	
	/**
	 * Runs wmic and takes the whitespace-separated token right after the SerialNumber header, so a
	 * serial that contains spaces yields only its first word.
	 */
	public static final String getSerialNumberWindows() throws Exception
	{
		Runtime runtime = Runtime.getRuntime();
		
		Process process = runtime.exec(new String[]{"wmic","bios","get","serialnumber"});
		
		OutputStream os = process.getOutputStream();
		InputStream is = process.getInputStream();
		
		// Closing the child's stdin means it never waits for input from this process.
		os.close();
		
		Scanner sc = new Scanner(is);
		  
		String sn = null;
		
		try
		{
			while(sc.hasNext())
			{
				String next = sc.next();
				if("SerialNumber".equals(next))
				{
					sn = sc.next().trim();
					break;
				}
			}
		}
		finally{is.close();}
		
		return sn;
	}
	
	/**
	 * Returns the text after the first colon on the first system_profiler line containing Serial
	 * Number, or null if no line matches.
	 */
	public static final String getSerialNumberMac() throws Exception
	{
		String sn = null;
		BufferedReader br = null;
		
		try{
			br = getReader("/usr/sbin/system_profiler SPHardwareDataType");
			
			String marker = "Serial Number";
			String line = null;
			
			while((line = br.readLine()) != null)
			{
				if(line.contains(marker))
				{
					sn = line.split(":")[1].trim();
					break;
				}
			}
		}
		catch(IOException e){}
		finally{try{if(br != null) br.close();}catch(IOException e1){}}
		
		return sn;
	}
	
	/**
	 * Tries dmidecode first and falls back to lshal only when no Serial Number line was found.
	 * Read failures inside each attempt are swallowed.
	 */
	public static final String getSerialNumberLinux() throws Exception
	{	
		String sn = null;
		BufferedReader br = null;
		
		try 
		{
			br = getReader("dmidecode -t system");

			String marker = "Serial Number:";
			String line = null;
			
			while((line = br.readLine()) != null)
			{
				if(line.indexOf(marker) != -1) 
				{
					sn = line.split(marker)[1].trim();
					break;
				}
			}
		} 
		catch(IOException e){}
		finally{try{if(br != null) br.close();}catch(Exception e){}}
		
		if(sn != null) return sn;
		
		try
		{
			br = getReader("lshal");
			
			String marker = "system.hardware.serial =";
			String line = null;
			
			while((line = br.readLine()) != null)
			{
				if(line.indexOf(marker) != -1)
				{
					// lshal prints the value quoted and tagged, so a line ending in 'ABC' (string)
					// reduces to ABC after removing the (string) tag and the single quotes.
					sn = line.split(marker)[1].replaceAll("\\(string\\)|(\\')","").trim();
					break;
				}
			}
		} 
		catch(IOException e){}
		finally{try{if(br != null) br.close();}catch(Exception e2){}}
		
		return sn;
	}
	
	/**
	 * Starts the command, closes its stdin, and wraps stdout in a reader using the platform
	 * default charset. The caller must close the reader.
	 */
	private static BufferedReader getReader(String command) throws Exception
	{	
		Runtime runtime = Runtime.getRuntime();
		
		// Splits on single spaces, so no argument can itself contain a space.
		Process process = runtime.exec(command.split(" "));
		
		OutputStream os = process.getOutputStream();
		InputStream is = process.getInputStream();
	    os.close();
	    
	    return new BufferedReader(new InputStreamReader(is));
	}
	
	/**
	 * Keeps Character.isLetterOrDigit characters (non-ASCII letters included) and characters above
	 * 0xFF, and writes every other character as % plus its code in two lowercase hex digits, so
	 * ' ' becomes %20, '/' becomes %2f and a newline becomes %0a.
	 */
	public static String urlEncode(String value)
	{
		if(value == null) return null;
		
		char c;
		String newstr = "";
		
		for(int i = 0; i < value.length(); i++)
		{
			c = value.charAt(i);
			
			if(Character.isLetterOrDigit(c) || c > 0xFF)
				newstr += c;
			else
				newstr += (c < 0x10 ? "%0" : "%") + Integer.toHexString(c);
		}
		return newstr;
	}
	
	/**
	 * Each % must be followed by exactly two hex digits, which become one char: %41b decodes to
	 * Ab. A '+' is left as is.
	 */
	public static String urlDecode(String value)
	{
		if(value == null) return null;
		char c;
		String newstr = "";
		for(int i = 0; i < value.length(); i++)
		{
			c = value.charAt(i);
			if(c == '%')
			{
				c = (char)Integer.parseInt(value.substring(i + 1, i + 3), 16);
				i += 2;
			}
			newstr += c;
		}
		return newstr;
	}
	
	/**
	 * The UK locale gives English day and month names. The pattern has no zone field, so both the
	 * format and parse methods rely on the GMT zone set below.
	 */
	private static DateFormat rfc1121 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",Locale.UK);
	
	/**
	 * Static initializers run in source order, so the formatter already exists when its zone is
	 * set.
	 */
	static
	{
		rfc1121.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}
	
	public static String getRFC1121Date(long timestamp)
	{
		synchronized(rfc1121)
		{
			return rfc1121.format(timestamp);
		}
	}
	
	public static long parseRFC1121Date(String date) throws ParseException
	{
		synchronized(rfc1121)
		{
			return rfc1121.parse(date).getTime();
		}
	}
	
	/**
	 * Decodes one =?charset?B|Q?text?= word and then recurses on whatever follows its ?=. For
	 * example, =?utf-8?B?QUJD?= decodes to ABC. Malformed words are returned unchanged.
	 */
	public static String decodeRFC2047(String encoded) throws Exception
	{
		int n = encoded.indexOf("=?");
		if(n == -1) return encoded;
		int k = encoded.indexOf("?",n + 2);
		if(k == -1) return encoded;
		String c = encoded.substring(n + 2,k);
		// Only B or b selects Base64; any other letter is treated as quoted-printable.
		boolean b = encoded.charAt(k + 1) == 'B' || encoded.charAt(k + 1) == 'b';
		int m = encoded.indexOf("?=",k + 3);
		if(m == -1) return encoded;
		String s = encoded.substring(k + 3,m);
		// The charset name utf is mapped to utf-8, since String(byte[], String) needs a name the
		// JVM recognizes.
		if(c.equalsIgnoreCase("utf")) c = "utf-8";
		byte[] data = b ? decodeBase64String(s) : decodeQuotedPrintable(s.replace('_', ' '));
		// An unknown charset falls back to the platform default instead of failing.
		try{s = new String(data,c);}
		catch(UnsupportedEncodingException e){s = new String(data);}
		// The prefix before =? is kept, and when text follows the word the tail is decoded
		// recursively.
		s = encoded.substring(0,n) + s;
		if(m < encoded.length() - 2) s += decodeRFC2047(encoded.substring(m + 2));
		return s;
	}
	
	/**
	 * Whole seconds only. The hours part and its colon appear only when there is at least one
	 * hour, and minutes are not padded when 10 or more. For example, 3723000 ms gives 1:02:03 and
	 * 59000 gives 00:59.
	 */
	public static String formatDuration(long millis)
	{
   		int sec = (int)(millis / 1000L);
   		int h = 0,m = 0;
   		
	   	if(sec >= 3600)
	   	{
	   		h = (sec / 3600);
	   		sec -= h * 3600;
	   	}
	   	
	   	if(sec >= 60)
	   	{
	   		m = (sec / 60);
	   		sec -= m * 60;
	   	}
		
	   	return (h > 0 ? h + ":" : "") + (m < 10 ? "0" + m : m) + ":" + (sec < 10 ? "0" + sec : sec);
	}
	
	/**
	 * Grants the ACL to the current user, then to every whitespace-separated token of the "net
	 * user" output, then to every entry name in the parent of user.home. Tokens that are not
	 * accounts fail lookup and are skipped silently by the two-argument overload.
	 */
	public static void setWindowsAllPermissions(File dir)
	{
		setWindowsAllPermissions(dir, System.getProperty("user.name"));
		
		Runtime runtime = Runtime.getRuntime();
		
		try
		{
			Process process = runtime.exec(new String[]{"net","user"});
			
			OutputStream os = process.getOutputStream();
			InputStream is = process.getInputStream();
			
			os.close();
			
			Scanner sc = new Scanner(is,"utf8");
			
			try
			{
				while(sc.hasNext())
				{
					String next = sc.next();
					setWindowsAllPermissions(dir, next);
				}
			}
			finally{is.close();}
		}
		catch(Exception e){e.printStackTrace();}
		
		// The parent of user.home is taken as the directory of per-user profiles, and each entry
		// name in it is tried as an account.
		File userHome = new File(System.getProperty("user.home"));
		File usersDir = userHome.getParentFile();
		File[] users = usersDir.listFiles();
		
		for(int j = 0; j < users.length; j++) setWindowsAllPermissions(dir, users[j].getName());
	}
	
	/**
	 * Applies the grant to dir and to its direct children only; there is no recursion. Every
	 * exception, including an unknown user name, is swallowed.
	 */
	public static void setWindowsAllPermissions(File dir,String user)
	{
		try
		{
			UserPrincipal principal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(user);
			
			setWindowsPermissions(dir, principal);
			
			File[] files = dir.listFiles();
			for(int i = 0; i < files.length; i++) setWindowsPermissions(files[i], principal);
			
			System.err.println(user + " setFilesPermissions " + dir);
			ResourceStore.toLog(user + " setFilesPermissions " + dir);
		}
		catch(Exception e){}
	}
	
	/**
	 * Appends one ALLOW entry for principal and keeps the existing entries. Directories get a
	 * smaller set (list, add, delete children and read metadata), while files also get write,
	 * delete and ownership rights.
	 */
	public static void setWindowsPermissions(File file,UserPrincipal principal) throws Exception
	{
		Path path = Paths.get(file.getAbsolutePath());
		// This view is null on file systems without ACL support, so the getAcl call below then
		// throws, and that exception reaches the caller.
		AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
		
		Set<AclEntryPermission> permissions;
		
		if(file.isDirectory())
		{
			permissions = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
					AclEntryPermission.DELETE_CHILD, AclEntryPermission.ADD_FILE, AclEntryPermission.READ_ATTRIBUTES,
					AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_ACL);
		}
		else
		{
			permissions = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
					AclEntryPermission.DELETE, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_NAMED_ATTRS,
					AclEntryPermission.READ_ACL, AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE,
					AclEntryPermission.WRITE_ACL, AclEntryPermission.WRITE_ATTRIBUTES,
					AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_OWNER);
		}
		
		AclEntry.Builder builder = AclEntry.newBuilder();
		builder.setPrincipal(principal);
		builder.setType(AclEntryType.ALLOW);
		builder.setPermissions(permissions);
		AclEntry newEntry = builder.build();
		
		// getAcl returns a list that can be changed; the new entry goes last, and setAcl replaces
		// the whole ACL.
		List<AclEntry> aclEntries = aclView.getAcl();
		aclEntries.add(newEntry);
		aclView.setAcl(aclEntries);
	}
	
	public static String normalizePhoneNumber(String phoneNumber)
	{
		return normalizePhoneNumber(phoneNumber, null);
	}
	
	/**
	 * Empty input or input longer than 30 characters gives "". Spaces, dashes and brackets are
	 * dropped, so (030) 123-45 becomes 03012345. E.164 conversion through CountryCodes happens
	 * only with a country code and no letters or &%$ characters.
	 */
	public static String normalizePhoneNumber(String phoneNumber,String countryCode)
	{
		if(phoneNumber.length() == 0 || phoneNumber.length() > 30) return "";
		
		// set when the number holds letters or symbols that rule out E.164 conversion
		boolean s = false;
		String number = "";
		
		for(int i = 0; i < phoneNumber.length(); i++)
		{
			int c = phoneNumber.charAt(i);
			
			if((c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+' || c == ',' || c == '_')
			{
				number += phoneNumber.charAt(i);
			}
			else if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '&' || c == '%' || c == '$')
			{
				number += phoneNumber.charAt(i);
				s = true;
			}
		}
		
		if(!s && countryCode != null) return CountryCodes.getE164(number, countryCode);
		
		return number;
	}
	
	/**
	 * Both numbers must be non-empty. One leading 0 is dropped from each. Equal lengths need an
	 * exact match; otherwise, when both are at least 9 long, the shorter must equal the tail of
	 * the longer. For example, 0301234567 and +49301234567 compare 301234567 with the last 9
	 * characters of the second and match.
	 */
	public static boolean equalPhoneNumbers(String number1,String number2)
	{
		int l1 = number1.length();
		int l2 = number2.length();
		
		if(number1.charAt(0) == '0')
		{
			number1 = number1.substring(1);
			l1--;
		}
		
		if(number2.charAt(0) == '0')
		{
			number2 = number2.substring(1);
			l2--;
		}
		
		if(l1 == l2) return number1.equals(number2);
		
		// compare the trailing digits of long numbers
		if(l1 >= 9 && l2 >= 9)
		{
			if(l1 > l2) return number1.substring(l1 - l2).equals(number2);
			return number2.substring(l2 - l1).equals(number1);
		}
		
		return false;
	}
	
	/**
	 * Keeps only the text between </head> and </body> (exact lower-case tags), turns paragraph
	 * ends and <br tags into CRLF, strips every tag, collapses runs of spaces, and decodes the
	 * &nbsp;, &amp;, &lt; and &gt; entities.
	 */
	public static String htmlToText(String html)
	{
		int n = html.indexOf("</head>");
		if(n != -1) html = html.substring(n + 7);
		
		n = html.indexOf("</body>");
		if(n != -1) html = html.substring(0, n);
		
		html = html.replace("</p>", "\r\n");
		// The CRLF goes before the <br tag so the line break survives when the tag itself is
		// removed.
		html = html.replace("<br", "\r\n<br");
		
		// The shared compiled pattern gets a new Matcher on every call, and replacing each match
		// with nothing deletes it.
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while(matcher.find()) matcher.appendReplacement(sb, "");
		matcher.appendTail(sb);
		
		String txt = sb.toString().trim();
		txt = txt.replace("&nbsp;", " ");
		txt = txt.replaceAll(" +", " ");
		txt = txt.replace("&amp;", "&");
		txt = txt.replace("&lt;", "<");
		txt = txt.replace("&gt;", ">");
		
		return txt;
	}
	
	/**
	 * Reads the whole file into memory, closes it, and then reads one serialized Java object from
	 * the bytes.
	 */
	public static Object readObject(File file) throws Exception
	{
		FileInputStream fis = new FileInputStream(file);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[1024];
		int readBytes;
		
		while((readBytes = fis.read(buffer)) != -1) bos.write(buffer, 0, readBytes);
		
		fis.close();
			
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		Object obj = ois.readObject();
		ois.close();
		
		return obj;
	}
	
	/**
	 * Throws and catches an Exception only to print the current call stack to stderr.
	 */
	public static void stackTrace()
	{
		try
		{
			throw new Exception();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Values are in bytes. On a JVM without the com.sun.management interface, the cast or class
	 * loading fails and 0 is returned, so 0 means unknown; the three methods below behave the same
	 * way.
	 */
	public static long getTotalPhysicalMemorySize() 
	{
		try{
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
			return os.getTotalPhysicalMemorySize();
		}
		catch(Throwable t){return 0;}
	}

	public static long getFreePhysicalMemorySize() 
	{
		try{
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
			return os.getFreePhysicalMemorySize();
		}
		catch(Throwable t){return 0;}
	}

	public static long getCommittedVirtualMemorySize() 
	{
		try{
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
			return os.getCommittedVirtualMemorySize();
		}
		catch(Throwable t){return 0;}
	}

	public static long getFreeSwapSpaceSize() 
	{
		try{
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
			return os.getFreeSwapSpaceSize();
		}
		catch(Throwable t){return 0;}
	}
}
