package smile.cti.client;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.smile.JSONObject;

/**
 * Identity is the id alone (equals, hashCode), while natural ordering is the server time alone, so
 * two different messages with the same time compare as 0.
 */
public class MessageInfo implements Serializable, Comparable, Cloneable {
    static final long serialVersionUID = 934587102512512453L;
    public static final int MESSAGE_OUTGOING = 0;
    public static final int MESSAGE_INCOMING_NEW = 1;
    public static final int MESSAGE_INCOMING = 2;
    public static final int MESSAGE_OUTGOING_NEW = 3;
    public static final int MESSAGE_OUTGOING_READ = 4;
    public static final int MESSAGE_CALL_INCOMING = 5;
    public static final int MESSAGE_CALL_OUTGOING = 6;
    public static final int MESSAGE_CALL_MISSED_NEW = 12;
    public static final int MESSAGE_DELETED = 8;
    public static final int MESSAGE_CONF_EVENT = 10;
    public static final int MESSAGE_NOT_SENT = -1;
    public static final int MESSAGE_DRAFT = -2;
    public static final int MESSAGE_ERROR = -3;

    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_FILE = 2;
    public static final int MESSAGE_TYPE_CONF_ADD = 3;
    public static final int MESSAGE_TYPE_CONF_REMOVE = 4;
    public static final int MESSAGE_TYPE_EMAIL = 5;
    public static final int MESSAGE_TYPE_PHOTO = 6;
    public static final int MESSAGE_TYPE_FILE_LINK = 7;
    public static final int MESSAGE_TYPE_CALL = 8;
    public static final int MESSAGE_TYPE_PUSH = 9;
    public static final int MESSAGE_TYPE_CONTACT = 10;
    public static final int MESSAGE_TYPE_LOCATION = 11;
    public static final int MESSAGE_TYPE_CONF_CHANGE = 12;
    public static final int MESSAGE_TYPE_AUDIO = 13;
    public static final int MESSAGE_TYPE_TYPING = 14;
    public static final int MESSAGE_TYPE_COMMENT = 15;
    public static final int MESSAGE_TYPE_TTS = 16;
    public static final int MESSAGE_TYPE_MENU = 17;
    public static final int MESSAGE_TYPE_COMMAND = 18;
    public static final int MESSAGE_TYPE_AD = 19;
    public static final int MESSAGE_TYPE_SMS = 20;
    public static final int MESSAGE_TYPE_CALLBACK = 21;
    public static final int MESSAGE_TYPE_REMINDER = 22;
    public static final int MESSAGE_TYPE_MEETING = 23;

    /**
     * Attribute values are distinct powers of two, so several can be combined in one int with
     * bitwise OR and tested with AND; TRUNK_RELATED is bit 20.
     */
    public static final int MESSAGE_ATTRIBUTE_MARK = 1;
    public static final int MESSAGE_ATTRIBUTE_MENTION = 2;
    public static final int MESSAGE_ATTRIBUTE_LIKE = 4;
    public static final int MESSAGE_ATTRIBUTE_LINK = 8;
    public static final int MESSAGE_ATTRIBUTE_READONLY = 16;
    public static final int MESSAGE_ATTRIBUTE_TASK = 32;
    public static final int MESSAGE_ATTRIBUTE_SPAM = 64;
    public static final int MESSAGE_ATTRIBUTE_ARC = 128;
    public static final int MESSAGE_ATTRIBUTE_HIDDEN = 256;
    public static final int MESSAGE_ATTRIBUTE_UPDATED = 512;
    public static final int MESSAGE_ATTRIBUTE_COMMENT = 1024;
    public static final int MESSAGE_ATTRIBUTE_TRUNK_RELATED = 1048576;

    /**
     * Measured from localtime, not from the server time, in canBeDeleted.
     */
    public static final int DELETE_TIMEOUT = 3600000; //1hour

    private String id, senderid, content, extid, subjectid;
    private List recipients;
    private Collection mentions;
    private int type, status, code;
    /**
     * expired stays Long.MAX_VALUE, meaning no expiry, until setLifetime gets a positive value or
     * setExpired is called.
     */
    private long time, lifetime, expired = Long.MAX_VALUE;
    /**
     * localtime is this client's clock when the message was built or its time was last set, kept
     * apart from the server-side time.
     */
    private long delivered, localtime;
    private String sessionid;
    private MessageInfo replied;
    /**
     * Both are transient: the timer task is not serialized, and callInfo comes back null after
     * deserialization, so it is parsed again from content on first use.
     */
    private transient TimerTask expiredTask;
    private transient Map callInfo;

    protected MessageInfo() {
        localtime = System.currentTimeMillis();
    }
    /**
     * Sets no localtime, so it stays 0 until setTime is called.
     */
    protected MessageInfo(String id, String senderid, String content, int type, int status, long time) {
        this.id = id;
        this.senderid = senderid;
        this.content = content;
        this.type = type;
        this.status = status;
        this.time = time;
    }

    /**
     * Builds the parameters for sending: id, type, content, lifetime, code and a fixed mode of 1
     * are always present, and dest, mentions, sessionid and replied only when set. The replied
     * message goes out as its id only.
     */
    protected Map getMap() {
        Map prms = new HashMap();
        prms.put("id", id);
        prms.put("type", type);
        prms.put("content", content);
        prms.put("lifetime", lifetime);
        prms.put("code", code);
        prms.put("mode", 1);
        if(recipients != null) prms.put("dest", recipients);
        if(mentions != null) prms.put("mentions", mentions);
        if(sessionid != null) prms.put("sessionid", sessionid);
        if(replied != null) prms.put("replied", replied.getId());
        return prms;
    }

    public boolean equals(Object obj) {
        // A message whose id is still null equals no other message, and hashCode gives 0 for it.
        return (obj instanceof MessageInfo) && id != null && id.equals(((MessageInfo)obj).id);
    }

    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns plain content as is; for JSON content it cuts the value of "text", or else of
     * "content", up to the next double quote without JSON parsing, so an escaped quote inside the
     * value ends it early. The offset is the key pattern's length: "text":" is 8 characters, and
     * "content":" is 11, reached as 3 plus 8.
     */
    public String getText() {
        // Assumes content is non-null.
        if(!content.startsWith("{")) return content;
        int n = content.indexOf("\"text\":\"");
        if(n == -1) {
            n = content.indexOf("\"content\":\"");
            if(n == -1) return content;
            else n += 3;
        }
        n += 8;
        return content.substring(n, content.indexOf('"', n));
    }
    public long getDeliveryTime() {
        return delivered;
    }

    public long getExpired() {
        return expired;
    }

    public String getId() {
        return id;
    }

    public long getLifetime() {
        return lifetime;
    }

    public String getSenderId() {
        return senderid;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public void setCode(int c) {
        code = c;
    }

    public void setContent(String content, int type) {
        this.content = content;
        this.type = type;
        this.callInfo = null; // call params are parsed again from the new content
    }

    public List getRecepients() {
        return recipients;
    }

    protected void setRecepients(List list) {
        this.recipients = list;
    }

    public Collection getMentions() {
        return mentions;
    }

    protected void setMentions(Collection list) {
        this.mentions = list;
    }

    public void setDeliveryTime(long l) {
        this.delivered = l;
    }

    protected void setExpired(long l) {
        this.expired = l;
    }

    protected void setId(String id) {
        this.id = id;
    }

    protected void setType(int type) {
        this.type = type;
    }

    protected void setLifetime(long t) {
        this.lifetime = t;
        // lifetime is in seconds: a lifetime of 60 set at clock time T gives expired = T + 60000
        // ms. Zero or negative leaves expired as it was.
        if(lifetime > 0) this.expired = System.currentTimeMillis() + lifetime * 1000L;
    }

    protected void setSenderId(String senderid) {
        this.senderid = senderid;
    }

    protected void setStatus(int s) {
        this.status = s;
    }

    protected void setTime(long t) {
        this.time = t;
        localtime = System.currentTimeMillis();
    }

    public long getLocalTime() {
        return localtime;
    }

    protected void setSessionId(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getSessionId() {
        return sessionid;
    }

    protected void setExpiredTask(TimerTask task) {
        this.expiredTask = task;
    }

    protected TimerTask getExpiredTask() {
        return expiredTask;
    }

    /*
     * return true if message has changed
     */
    protected boolean update(MessageInfo mi) {
        // A null own content always counts as a change. recipients are copied but not compared,
        // and id, sender, time, lifetime and mentions are never taken from mi.
        boolean b = status != mi.status || delivered != mi.delivered || code != mi.code ||
                type != mi.type || content == null || !content.equals(mi.content);
        if(!b) return false;

        status = mi.status;
        content = mi.content;
        delivered = mi.delivered;
        code = mi.code;
        type = mi.type;
        recipients = mi.recipients;
        callInfo = null; // call params are parsed again from the new content
        return true;
    }

    protected long getAcceptedTime() {
        // The later of the server time and the delivery time; delivered is 0 until set, so
        // undelivered messages give time.
        return Math.max(time, delivered);
    }

    public String toString() {
        // The formatter is shared by all messages, so formatting holds its lock to keep concurrent
        // toString calls from using it at once.
        synchronized (ServiceManager.DATETIME_FORMAT) {
            return ServiceManager.DATETIME_FORMAT.format(time) + " (" + status + "," + type + "): " + id;
        }
    }

    public int compareTo(Object o) {
        // The cast throws ClassCastException for any object that is not a MessageInfo.
        return time > ((MessageInfo)o).time ? 1 : time < ((MessageInfo)o).time ? -1 : 0;
    }

    public boolean canBeDeleted() {
        // Unsent and unread outgoing messages can always be deleted; a read outgoing one only
        // while less than DELETE_TIMEOUT has passed since localtime, and incoming, call and event
        // statuses never.
        return status == MESSAGE_NOT_SENT || status == MESSAGE_OUTGOING || status == MESSAGE_OUTGOING_NEW ||
                (status == MESSAGE_OUTGOING_READ && System.currentTimeMillis() - localtime < DELETE_TIMEOUT);
    }

    /**
     * Builds an Activity from the message: file messages get received/sent, calls get
     * inbound/outbound on top of their parsed call data, callbacks and all other types get their
     * JSON content, or an empty map when content is not valid JSON. timestart falls back to the
     * message time.
     */
    public Activity getActivity() {
        Map map = new HashMap();
        if(type == MESSAGE_TYPE_FILE) {
            String type = status == MESSAGE_INCOMING || status == MESSAGE_INCOMING_NEW ? "received" : "sent";
            map.put("type", type);
        } else if(type == MESSAGE_TYPE_CALL) {
            // This is the cached callInfo map itself when parsing succeeded, so the type and
            // timestart put below also show up in later getCall* reads.
            map = getCallInfo();
            String type = status == MESSAGE_CALL_OUTGOING ? "outbound" : "inbound";
            map.put("type", type);
        } else if(type == MESSAGE_TYPE_CALLBACK) {
            try {
                map = new JSONObject(content).getMap();
            }
            catch(Exception e) {
            }
            map.put("type", "callback");
        } else {
            try {
                map = new JSONObject(content).getMap();
            }
            catch(Exception e) {
            }
            map.put("type", "comment");
        }
        if(!map.containsKey("timestart")) map.put("timestart", time);
        return new Activity(map);
    }

    protected void setSubjectId(String subj) {
        subjectid = subj;
    }

    public String getSubjectId() {
        return subjectid;
    }

    protected void setChannel(String id) {
        this.extid = id;
    }

    public String getChannel() {
        return extid;
    }

    protected void setRepliedMessage(MessageInfo message) {
        replied = message;
    }

    public MessageInfo getRepliedMessage() {
        return replied;
    }

    public String getCallTrunkNumber() {
        // For incoming and missed calls the called number is this side's trunk, for outgoing calls
        // the caller number; other statuses give null. getCallPartyNumber is the mirror case.
        if(status == MESSAGE_CALL_INCOMING || status == MESSAGE_CALL_MISSED_NEW) return getCallCalledNumber();
        else if(status == MESSAGE_CALL_OUTGOING) return getCallCallerNumber();
        return null;
    }

    public String getCallPartyNumber() {
        if(status == MESSAGE_CALL_INCOMING || status == MESSAGE_CALL_MISSED_NEW) return getCallCallerNumber();
        else if(status == MESSAGE_CALL_OUTGOING) return getCallCalledNumber();
        return null;
    }

    public String getCallCallerNumber() {
        // An empty cached map is parsed again, so content that failed to parse is retried on every
        // call.
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("caller");
    }

    public String getCallCalledNumber() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("called");
    }

    public String getCallTransfereeNumber() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("transferee");
    }

    public String getCallForwardingNumber() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("forward");
    }

    public String getCallConnectedNumber() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("connected");
    }

    public int getCallDuration() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        // Missing keys give 0; a value that is not an Integer in the parsed map would throw
        // ClassCastException.
        Integer duration = (Integer)callInfo.get("duration");
        if(duration == null) duration = 0;
        return duration;
    }

    public int getCallCauseCode() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        Integer cause = (Integer)callInfo.get("cause");
        if(cause == null) cause = 0;
        return cause;
    }

    public String getCallCauseDescription() {
        return ServiceManager.getCauseDescription(getCallCauseCode());
    }

    public String getCallSubject() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("subject");
    }

    public String getCallComment() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("comment");
    }

    public String getCallChannel() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("channel");
    }

    public String getCallRecording() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("file");
    }

    public String getCallTranscription() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("transcription");
    }

    public String getTrunkId() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("trunkid");
    }

    /**
     * Parses content once and caches the map until content changes. If strict parsing fails, a
     * second try first unescapes \" to a plain quote, then doubles each backslash and escapes raw
     * CR and LF; if that fails too, a new empty map is returned and nothing is cached.
     */
    public Map getCallInfo() {
        if(callInfo == null) {
            try {
                callInfo = new JSONObject(content).getMap();
            } catch(Exception e) {
                try {
                    callInfo = new JSONObject(content.replace("\\\"", "\"").replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")).getMap();
                }
                catch(Exception ee) {
                    return new HashMap();
                }
            }
        }
        return callInfo;
    }

    public String getSMSNumber() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("number");
    }

    public String getSMSFrom() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("from");
    }

    public String getSMSText() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("text");
    }

    public String getSMSFile() {
        if(callInfo == null || callInfo.isEmpty()) callInfo = getCallInfo();
        return (String)callInfo.get("content");
    }

    public String getSMSTrunkNumber() {
        // For incoming SMS the trunk is the "number" field and the party is "from"; for the three
        // outgoing statuses the two swap, and other statuses give null.
        if(status == MESSAGE_INCOMING || status == MESSAGE_INCOMING_NEW) return getSMSNumber();
        else if(status == MESSAGE_OUTGOING || status == MESSAGE_OUTGOING_NEW || status == MESSAGE_OUTGOING_READ) return getSMSFrom();
        return null;
    }

    public String getSMSPartyNumber() {
        if(status == MESSAGE_INCOMING || status == MESSAGE_INCOMING_NEW) return getSMSFrom();
        else if(status == MESSAGE_OUTGOING || status == MESSAGE_OUTGOING_NEW || status == MESSAGE_OUTGOING_READ) return getSMSNumber();
        return null;
    }

    @Override
    public MessageInfo clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares recipients, mentions, the
        // replied message, the timer task and the callInfo map with this one.
        return (MessageInfo)super.clone();
    }
}
