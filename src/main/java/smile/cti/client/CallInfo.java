/*
 * Records one call-log entry with its number, timestamp, status and cause codes, duration in an
 * int and an attached file name, where only the duration can change afterwards through package
 * code. Sorting with compareTo puts the newest entries first, and the cause code is turned into
 * text by ServiceManager.
 */
package smile.cti.client;

import java.io.Serializable;

public class CallInfo implements Comparable, Serializable
{
	static final long serialVersionUID = 2350006793565235937L;

    public static final int CALL_INCOMING           = 5;
    public static final int CALL_OUTGOING           = 6;
    public static final int VIDEOCALL_INCOMING      = 7;
    public static final int VIDEOCALL_OUTGOING      = 8;
    public static final int CONFERENCE_CALL         = 9;
    public static final int CONFERENCE_CHAT         = 10;
	public static final int CALL_MISSED_NEW         = 12;
	public static final int CALL_INCOMING_MISSED    = 13;
	public static final int CALL_OUTGOING_MISSED    = 14;

	private String  id;
	private String  number;
	private long    timestamp;
	private int     status, cause, duration;
	private String  file;

	protected CallInfo(String id, String number, long timestamp, int status, int cause, int duration, String file)
	{
		this.id        = id;
		this.number    = number;
		this.timestamp = timestamp;
		this.status    = status;
		this.cause     = cause;
		this.duration  = duration;
		this.file      = file;
	}

	protected String getId()
	{
		return id;
	}

	public String getNumber()
	{
		return number;
	}

	public String getFile()
	{
		return file;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getCause()
	{
		return cause;
	}

	public int getStatus()
	{
		return status;
	}

	public int getDuration()
	{
		return duration;
	}

	protected void setDuration(int duration)
	{
		this.duration = duration;
	}

	/**
	 * Descending by timestamp: if the other entry is newer the difference is positive and this one
	 * sorts after it. Equal timestamps give 0.
	 */
	public int compareTo(Object obj)
	{
		long diff = ((CallInfo)obj).timestamp - timestamp;
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}
	
	public String getCauseDescription()
	{
		return ServiceManager.getCauseDescription(cause);
	}
}
