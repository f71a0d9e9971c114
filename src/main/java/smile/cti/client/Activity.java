/*
 * Holds one contact-center activity record (a call, chat, message, file transfer, task or note),
 * built either from a bare type or from a server response map whose strings it unescapes and whose
 * timestamps it reads as numbers. The map constructor also fills in missing values: a stop time
 * from a duration, and the extension and channel from the caller and called numbers according to
 * call direction. Package code supplies the user, owner name, session and ids through protected
 * setters, and update copies the editable fields from a newer copy of the same activity. Durations
 * are computed when asked for, using the current clock while the activity is still open.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Map;

public class Activity implements Serializable
{
	static final long serialVersionUID = 2749063857421365209L;

	/**
	 * Values matched against the map's "type" entry; letter case differs between them, and only
	 * the inbound and outbound values change how the map constructor derives the extension and
	 * channel.
	 */
	public static final String ACTIVITY_CALL_INBOUND   = "inbound";
	public static final String ACTIVITY_CALL_OUTBOUND  = "outbound";
	public static final String ACTIVITY_CALL_MISSED    = "missed";
	public static final String ACTIVITY_CALLBACK       = "callback";
	public static final String ACTIVITY_WEB_CHAT       = "WebChat";
	public static final String ACTIVITY_FILE_SENT      = "sent";
	public static final String ACTIVITY_FILE_RECEIVED  = "received";
	public static final String ACTIVITY_EMAIL_IN       = "Email";
	public static final String ACTIVITY_EMAIL_OUT      = "EmailOut";
	public static final String ACTIVITY_MEETING        = "meeting";
	public static final String ACTIVITY_MAIL           = "mail";
	public static final String ACTIVITY_TASK           = "task";
	public static final String ACTIVITY_UPDATE         = "update";
	public static final String ACTIVITY_COMMENT        = "comment";
	public static final String ACTIVITY_MESSENGER      = "FacebookMessenger";
	public static final String ACTIVITY_FACEBOOK       = "Facebook";
	public static final String ACTIVITY_TELEGRAM       = "Telegram";
	public static final String ACTIVITY_TWITTER        = "Twitter";
	public static final String ACTIVITY_SKYPE		   = "Skype";
	public static final String ACTIVITY_VIBER 		   = "Viber";

	public static final int SUBJECT_INTERNAL           = 0;
	public static final int SUBJECT_ACTIVITY           = 1;
	public static final int SUBJECT_EMAIL              = 2;
	public static final int SUBJECT_MESS               = 3;

	private String            id;
	private String            type;
	private String            userid;
	/**
	 * All times are milliseconds, with 0 meaning unset; the duration fallback and the duration
	 * getters test for that 0.
	 */
	private long              timestart, timestop, timedue, timeassign, queuetime, updated;
    private String            owner, ownerid;
	private String            channel;
	private String            comment;
	private String            subject;
	private String            ext, group;
	private String            sessionid;
	private String            messageid;
    private String            refsrc;
    private String            file, t_file;
	private String            ref;

	protected Activity(String type)
	{
		this.type = type;
	}

	protected Activity(Map map)
	{
		// The id may arrive under "activityid" or "id", and equals relies on it.
		id           = (String)map.get("activityid");
		if (id == null) id = (String)map.get("id");
		type         = (String)map.get("type");
		ownerid      = (String)map.get("owner");
		channel      = (String)map.get("channel");
        subject      = (String)map.get("subject");
        // "content" is used only when "subject" is absent, and escaped quotes in either are turned
        // back into plain quotes.
        if (subject == null) subject = (String)map.get("content");
        if (subject != null) subject = subject.replace("\\\"", "\"");
        comment      = (String)map.get("comment");
        if (comment != null)
        {
            // Turns the two-character sequences backslash-r, backslash-n and backslash-quote into
            // the real characters, so a received a\nb becomes two lines.
            comment = comment.replace("\\r", "\r");
            comment = comment.replace("\\n", "\n");
            comment = comment.replace("\\\"", "\"");
        }
		
		// Each time is read as any Number and narrowed to long, so both integer and floating-point
		// values are accepted; an absent key leaves the field at 0.
		Number ts = (Number)map.get("timestart");
		if (ts != null) timestart = ts.longValue();
		   ts = (Number)map.get("timedue");
		if (ts != null) timedue = ts.longValue();
		   ts = (Number)map.get("timestop");
		if (ts != null) timestop = ts.longValue();
		   ts = (Number)map.get("timeassign");
		if (ts != null) timeassign = ts.longValue();
        ts = (Number)map.get("queuetime");
        if (ts != null) queuetime = ts.longValue();
        ts = (Number)map.get("updated");
        if (ts != null) updated = ts.longValue();
           
        // A duration in seconds gives a stop time only when none was sent, counted from timedue
        // or, if that is 0, from timestart; with timestart 1000 and duration 5, timedue becomes
        // 1000 and timestop 6000.
        Number duration = (Number)map.get("duration");
        if (duration != null && timestop == 0)
        {
			if (timedue == 0) timedue = timestart;
            timestop = timedue + duration.longValue() * 1000;
        }
		
		ext     = (String)map.get("ext");
		// Without an explicit "ext", the extension is the remote party: caller for inbound, called
		// for outbound, otherwise "phone". The other number becomes the channel only if no channel
		// was sent; type must be non-null here.
		if (ext == null)
		{
            if (type.equals(ACTIVITY_CALL_INBOUND)) 
		    {
			    ext = (String)map.get("caller");
                if (channel == null) channel = (String)map.get("called");
            }
		    else if (type.equals(ACTIVITY_CALL_OUTBOUND)) 
		    {
			    ext = (String)map.get("called");
                if (channel == null) channel = (String)map.get("caller");
            }
            else ext = (String)map.get("phone");
		}
		
		group      = (String)map.get("group");
		sessionid  = (String)map.get("sessionid");
        messageid  = (String)map.get("messageid");
        file       = (String)map.get("file");
        t_file     = (String)map.get("transcription");
        ref        = (String)map.get("ref");
        refsrc     = (String)map.get("refsrc");
	}
	
	/**
	 * Latest of the updated, stop and start times; with updated 0, stop 0 and start 500 the result
	 * is 500.
	 */
	protected long getLastUpdatedTime()
	{
	    return Math.max(Math.max(updated, timestop), timestart);
	}

	protected void setUserId(String userid)
	{
		this.userid = userid;
	}

	protected String getUserId()
	{
		return userid;
	}

	public String getType()
	{
		return type;
	}
	
	public String getOwnerId()
	{
	    return ownerid;
	}

	protected void setChannel(String channel)
	{
		this.channel = channel;
	}

	public String getChannel()
	{
		return channel;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getOwnerName()
	{
		return owner;
	}

	protected void setOwnerName(String owner)
	{
		this.owner = owner;
	}

	protected void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getRef()
	{
	    return ref;
	}

	public void setComment(String txt)
	{
		comment = txt;
	}

	public String getComment()
	{
		return comment;
	}

	protected void setTimestart(long ts)
	{
		timestart = ts;
	}

	public long getTimestart()
	{
		return timestart;
	}

	protected void setTimestop(long ts)
	{
		timestop = ts;
	}

	public long getTimestop()
	{
		return timestop;
	}

	protected void setTimeAssign(long ts)
	{
		timeassign = ts;
	}

	public long getTimeAssign()
	{
		return timeassign;
	}

	/**
	 * Milliseconds from assignment to the stop time or, while still open, to now; 0 when never
	 * assigned.
	 */
	public long getAssignedDuration()
	{
		if (timeassign == 0) return 0; //not assigned
		return timestop != 0 ? (timestop-timeassign) : (System.currentTimeMillis() - timeassign);
	}

	/**
	 * Same rule measured from timestart, so an open activity grows on every call.
	 */
	public long getTotalDuration()
	{
		return timestop != 0 ? (timestop-timestart) : (System.currentTimeMillis() - timestart);
	}

	public void setTimedue(long ts)
	{
		timedue = ts;
	}

	public long getTimedue()
	{
		return timedue;
	}

	protected void setExtInfo(String txt)
	{
		ext = txt;
	}

	public String getExtInfo()
	{
		return ext;
	}

	public String getGroup()
	{
		return group;
	}

	protected void setSessionId(String txt)
	{
		sessionid = txt;
	}

	protected String getSessionId()
	{
		return sessionid;
	}

	protected void setMessageId(String txt)
	{
		messageid = txt;
	}

	public String getMessageId()
	{
		return messageid;
	}

    public String getApplicationUrl()
    {
        return refsrc;
    }

    /**
     * Returns the text after the first "@" in ref, so "x@svc" gives "svc"; null when ref is null
     * or has no "@".
     */
    public String getServiceId()
    {
        if (ref != null)
        {
            int index = ref.indexOf("@");
            if (index != -1) return ref.substring(index+1);
        }
        return null;
    }
    
    public String getFile()
    {
    	return file;
    }

    public String getTranscription()
    {
    	return t_file;
    }
    
    /**
     * Only timedue, subject and comment are taken over; ids, start and stop times and owner are
     * kept.
     */
    protected void update(Activity activity)
    {
		timedue = activity.timedue;
		subject = activity.subject;
        comment = activity.comment;
    }

    /**
     * Identity is the id alone, so this side's id must be non-null.
     */
    public boolean equals(Object obj)
	{
		return obj instanceof Activity && id.equals(((Activity) obj).id);
	}

	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}

	public String toString()
	{
		return "Activity " + type + " subject=" + subject + " owner=" + owner + " sid=" + sessionid;
	}
}
