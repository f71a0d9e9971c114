/*
 * Keeps the client's model of chat sessions, contacts, calls and stored files in step with events
 * and data from the server, and hands the results to the client layer. Incoming maps are turned
 * into MessageInfo objects in getMessageInfo, which can resolve replied-to messages from a batch,
 * from the session, or with a background load. Session and avatar updates go from the server event
 * into the shared sessions map, then to loadFile or loadMessages, then to the client callbacks,
 * and are persisted with saveObjects. When localProperties holds "encrypt_data", stored files and
 * avatars are decrypted into temp copies that are cached in tmpFiles by the encrypted path.
 */
package smile.cti.client;

import com.smile.telephony.AudioConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import net.calrora.client.ios.CallKitAdapter;

import org.json.smile.JSONObject;

import smile.cti.phone.Line;

/**
 * Subclasses supply the abstract helpers used here, such as getProperty, sendCommand, loadFile,
 * getSession, saveObjects and getCipher(int, String); client, server and fileLoader must be set
 * before any method below runs.
 */
public abstract class ServiceManager {

    protected ClientConnector client;
    protected ServerConnector server;
    protected FileLoader fileLoader;
    /**
     * The "encrypt_data" entry names the cipher algorithm; while it is absent, files and avatars
     * are used as stored.
     */
    private Map localProperties;
    private ContactInfo myInfo;
    private File filedir;
    /**
     * Phone-number or branch-prefixed number to contact; while it is still null,
     * setIncomingMessage keeps an unmatched message in pushmessage.
     */
    private Map<String, ContactInfo> numbers;
    /**
     * Keyed by session id; removal and the total count lock on this map.
     */
    private Map<String, SessionInfo> sessions;
    private boolean online;
    private LineEventListener lineEventListener;
    /**
     * Path of an encrypted file to its decrypted copy in the temp dir, reused while that copy
     * exists and is non-empty.
     */
    private Map<String, File> tmpFiles;
    private Map pushmessage;

    /////////////////////// Public methods ///////////////////////////////////
    public List<FileInfo> getImages(SessionInfo sessionInfo) {
        // Returned as a Vector, so callers get a synchronized list.
        Vector<FileInfo> list = new Vector();

        // With no messages in the session yet, the cutoff is now, so every stored message counts
        // as older.
        Long since = System.currentTimeMillis();
        MessageInfo messageInfo = sessionInfo.getFirstMessage();
        if (messageInfo != null) {
            since = messageInfo.getTime();
        }

        List<MessageInfo> messages = loadSessionMessages(sessionInfo);
        if (messages != null) {
            // stored messages older than the first message already in the session
            List older = new ArrayList();
            // The loop stops at the first stored message that is not older than the cutoff, so
            // only the leading run is added, which assumes stored messages are in ascending time
            // order.
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo m = messages.get(i);
                if (m.getTime() < since) {
                    older.add(m);
                } else {
                    break;
                }
            }
            sessionInfo.addMessages(older, false);
        }
        messages = sessionInfo.getMessages();
        // Scans the session's full list after the merge, so images both from storage and from
        // memory are returned, each passed through checkFileInfo first.
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if (m instanceof FileInfo && ((FileInfo) m).isImage()) {
                FileInfo fileInfo = (FileInfo) m;
                checkFileInfo(fileInfo);
                list.add(fileInfo);
            }
        }
        return list;
    }

    public void setAutoconnect(LineInfo lineInfo) {
        // Only the line name is passed, so the server side resolves the line by name.
        server.setAutoconnect(lineInfo.getName());
    }

    public String getTrunkName(String number, boolean singletrunk) {
        // Null or empty numbers return null before getTrunks is called.
        if (number == null || number.length() == 0) {
            return null;
        }
        List l = getTrunks();
        // With singletrunk true, any non-empty trunk list is searched; otherwise at least two
        // trunks are needed, so a lone trunk gives null. The number may match the trunk's
        // "number", "user" or "oid" entry.
        if (l.size() > (singletrunk ? 0 : 1)) {
            for (int i = 0; i < l.size(); i++) {
                Map map = (Map) l.get(i);
                if (number.equals(map.get("number")) || number.equals(map.get("user")) || number.equals(map.get("oid"))) {
                    return (String) map.get("name");
                }
            }
        }
        return null;
    }

    public void logGSMCall(String number, int duration) {
        toLog("logGSMCall number=" + number + " t=" + duration);
        // A duration of -1 only passes the number to a CallKitAdapter listener and logs nothing to
        // a session; any other value becomes a call record message.
        if (duration == -1) {
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).setGSMCall(number);
            }
        } else {
            SessionInfo sessionInfo = getSessionByPhoneNumber(number, null);
            String from = (String) getProperty("gsm_number");
            if (from == null) {
                // Without a "gsm_number" property, the sender comes from the user's details: a
                // label containing "phone" sets it but the scan goes on, while the first "mobile"
                // label wins and ends the loop.
                List<ContactInfo.Detail> details = myInfo.getUserDetails();
                for (int i = 0; i < details.size(); i++) {
                    ContactInfo.Detail detail = details.get(i);
                    String label = detail.getLabel().toLowerCase();
                    if (label.contains("phone")) {
                        from = detail.toString();
                    } else if (label.contains("mobile")) {
                        from = detail.toString();
                        break;
                    }
                }
            }
            // An empty or missing sender falls back to the literal "GSM".
            if (from == null || from.length() == 0) {
                from = "GSM";
            }
            Map map = new HashMap();
            map.put("called", number);
            map.put("caller", from);
            map.put("duration", duration);
            map.put("channel", "GSM");
            MessageInfo messageInfo = new MessageInfo();
            // The call record is sent as JSON text with content type 8 and status 6, through the
            // same sendMessage path as chat messages.
            messageInfo.setContent(new JSONObject(map).toString(), 8);
            messageInfo.setStatus(6);
            sendMessage(messageInfo, sessionInfo);
        }
    }

    /////////////////////////// Local methods //////////////////////////////////
    protected void setIncomingCall(Map params) {
        String callerid = (String) params.get("name");
        String callednumber = (String) params.get("number");
        // Without a number the call is only reported to CallKit as "unknown" and no line is
        // created.
        if (callednumber == null) {
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).reportIncomingCall("unknown");
            }
            return;
        }
        // Both the shown number and the caller id default to the raw number and are refined only
        // when the numbers map is loaded.
        String display = callednumber;
        if (callerid == null) {
            callerid = display;
        }
        if (numbers != null && callednumber.length() > 0) {
            ContactInfo contactInfo = numbers.get(callednumber);
            // Second lookup prefixes the user's branch, e.g. branch "12" and number "345" look up
            // "12345".
            if (contactInfo == null && myInfo != null) {
                String branch = (String) myInfo.getProperty("branch");
                if (branch != null) {
                    contactInfo = numbers.get(branch + callednumber);
                }
            }
            if (contactInfo != null) {
                callerid = contactInfo.toString();
                // A contact's "extension" property, or failing that "ext", becomes the shown
                // number; if neither exists and the number is the contact's own user id, the
                // contact name is shown instead.
                String number = (String) contactInfo.getProperty("extension");
                if (number == null) {
                    number = (String) contactInfo.getProperty("ext");
                }
                if (number != null) {
                    display = number;
                } else if (callednumber.equals(contactInfo.getUserID())) {
                    display = callerid;
                }
            } else {
                // Without a contact match, a session whose dialog id equals the number supplies
                // the caller id.
                Iterator<SessionInfo> itr = sessionsIterator();
                while (itr.hasNext()) {
                    SessionInfo sessionInfo = (SessionInfo) itr.next();
                    if (callednumber.equals(sessionInfo.getDialogId())) {
                        callerid = sessionInfo.toString();
                        break;
                    }
                }
            }
        }

        // The server creates the Line; when it returns null the CallKit listener is still told of
        // the call by number.
        Line line = server.setIncomingCall(null, callednumber, new HashMap());
        if (line != null) {
            LineInfo lineInfo = (LineInfo) line.getLinePane();
            lineInfo.setConnectedNumber(display);
            lineInfo.setStateDescription(callerid);
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).incomingCall(lineInfo);
            }
        } else if (lineEventListener instanceof CallKitAdapter) {
            ((CallKitAdapter) lineEventListener).reportIncomingCall(callednumber);
        }
    }

    protected void setIncomingMessage(Map map) {
        String sessionid = (String) map.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo != null) {
            // Status 1 is forced before the map is parsed, so getMessageInfo uses it when the map
            // has no "event" key.
            map.put("status", 1);
            MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
            sessionInfo.addMessage(messageInfo);
            client.messageReceived(messageInfo, sessionInfo);
            toLog("setIncomingMessage " + messageInfo + " sessionInfo=" + sessionInfo);
            // The delivery report goes out one second after the client was notified, on the
            // calling thread, and any failure there is only logged.
            try {
                Thread.sleep(1000);
                sendDeliveryReport(sessionInfo, messageInfo);
            } catch (Exception e) {
                toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
            }
        } else if (numbers == null) {
            pushmessage = map;
        }
    }

    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo) {
        // Passes mc 0 and no batch maps, so a replied-to message not found locally is loaded in
        // the background with an update notification.
        return getMessageInfo(map, sessionInfo, null, 0, null);
    }

    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo, Map msgs, int mc, Map repliedMessages) {
        // "event" takes precedence over "status", and "id" over "mid"; "time" and "type" must be
        // present, since unboxing a missing value throws NullPointerException.
        Integer status = (Integer) map.get("event");
        if (status == null) {
            status = (Integer) map.get("status");
        }
        long time = (Long) map.get("time");
        String messageId = (String) map.get("id");
        if (messageId == null) {
            messageId = (String) map.get("mid");
        }
        String originator = (String) map.get("orig");
        if (originator == null) {
            originator = "";
        }
        int dataType = (Integer) map.get("type");
        String textContent = (String) map.get("content");
        MessageInfo messageInfo;
        // Types 2, 6, 7 and 13 become FileInfo, 5 an EmailInfo, 17 a MenuInfo and 20 a FileInfo
        // only when its text carries a "content" string key in plain or escaped JSON; every other
        // case falls through to a plain MessageInfo.
        switch (dataType) {
            case 2:
            case 6:
            case 7:
            case 13:
                FileInfo fileInfo = new FileInfo(messageId, originator, textContent, dataType, status, time);
                Number len = (Number) map.get("length");
                if (len != null) {
                    fileInfo.setFileLength(len.longValue());
                }
                messageInfo = fileInfo;
                break;
            case 5:
                messageInfo = new EmailInfo(messageId, originator, textContent, dataType, status, time);
                len = (Number) map.get("length");
                if (len != null) {
                    ((FileInfo) messageInfo).setFileLength(len.longValue());
                }
                break;
            case 20: {
                messageInfo = null;
                if (textContent.contains("\"content\":\"") || textContent.contains("\\\"content\\\":\\\"")) {
                    messageInfo = new FileInfo(messageId, originator, textContent, dataType, status, time);
                }
                break;
            }
            case 17:
                messageInfo = new MenuInfo(messageId, originator, textContent, dataType, status, time);
                break;
            default:
                messageInfo = null;
        }
        if (messageInfo == null) {
            messageInfo = new MessageInfo(messageId, originator, textContent, dataType, status, time);
        }
        messageInfo.setSessionId(sessionInfo.getSessionId());

        Integer lifetime = (Integer) map.get("lifetime");
        if (lifetime != null && lifetime > 0) {
            messageInfo.setLifetime(lifetime);
        }
        Integer code = (Integer) map.get("code");
        if (code != null) {
            messageInfo.setCode(code);
        }
        Number deliveryTime = (Number) map.get("delivery");
        if (deliveryTime != null) {
            messageInfo.setDeliveryTime(deliveryTime.longValue());
        }
        List dest = (List) map.get("dest");
        if (dest != null) {
            messageInfo.setRecepients(dest);
        }
        List mentions = (List) map.get("mentions");
        if (mentions != null) {
            messageInfo.setMentions(mentions);
        }
        // Content checks are skipped for file messages that this user sent or that come from a
        // batch with mc of 100 or more.
        if (!(messageInfo instanceof FileInfo && (originator.equals(getUserId()) || mc >= 100))) {
            checkUpdateContent(sessionInfo, messageInfo);
        }
        // The channel address is recorded only on messages from others.
        if (!originator.equals(getUserId())) {
            String channelAddr = (String) map.get("extid");
            if (channelAddr != null) {
                messageInfo.setChannel(channelAddr);
            }
        }
        String subjid = (String) map.get("subjid");
        if (subjid != null) {
            messageInfo.setSubjectId(subjid);
        }
        String repliedMid = (String) map.get("replied");
        // A replied-to message is looked up first in the batch map, then in the session; if still
        // missing, it is queued in repliedMessages for a later batch load when that map is given,
        // or loaded on its own thread.
        if (repliedMid != null) {
            MessageInfo replied = null;
            if (msgs != null) {
                replied = (MessageInfo) msgs.get(repliedMid);
            }
            if (replied == null) {
                replied = getMessageInfo(repliedMid, sessionInfo);
            }
            if (replied != null) {
                messageInfo.setRepliedMessage(replied);
            } else if (repliedMessages != null) {
                List l = (List) repliedMessages.get(repliedMid);
                if (l == null) {
                    l = new ArrayList();
                    repliedMessages.put(repliedMid, l);
                }
                l.add(messageInfo);
            } else {
                loadRepliedMessage(messageInfo, repliedMid, sessionInfo, mc == 0);
            }
        }
        return messageInfo;
    }

    private void loadRepliedMessage(MessageInfo messageInfo, String replied, SessionInfo sessionInfo, boolean notify) {
        // Runs on its own thread so the caller is not blocked by the server; errors are ignored
        // and the reply link is set even when the lookup gives null.
        new Thread() {
            @Override
            public void run() {
                try {
                    MessageInfo message = getMessage(replied, sessionInfo);
                    messageInfo.setRepliedMessage(message);
                    // Listeners are told only when a message was found and the caller asked for
                    // it, which is when mc was 0.
                    if (message != null && notify) {
                        sessionInfo.notifyMessageUpdated(messageInfo);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * The map keys are replied-to message ids and the values are lists of messages waiting for
     * them, as built by getMessageInfo.
     */
    private void loadRepliedMessages(Map map, SessionInfo sessionInfo) {
        new Thread() {
            @Override
            public void run() {
                List messages = new ArrayList();

                Iterator itr = map.keySet().iterator();
                while (itr.hasNext()) {
                    String mid = (String) itr.next();
                    try {
                        Map smap = new HashMap();
                        smap.put("id", mid);
                        Map m = (Map) sendCommand("getMessage", smap);
                        // mc 1 with no batch maps means any reply inside this message is loaded on
                        // its own thread without notifying listeners.
                        MessageInfo message = getMessageInfo(m, sessionInfo, null, 1, null);
                        if (message != null) {
                            List<MessageInfo> l = (List) map.get(mid);
                            for (int i = 0; i < l.size(); i++) {
                                l.get(i).setRepliedMessage(message);
                            }
                            messages.add(message);
                        }
                    } catch (Exception e) {
                    }
                }
                if (!messages.isEmpty()) {
                    // Fetched messages are merged into the session, and whatever addMessages
                    // returns is saved unless the session status is -6.
                    List<MessageInfo> tosave = sessionInfo.addMessages(messages, true);
                    if (sessionInfo.getStatus() != -6) {
                        saveSessionMessages(sessionInfo, tosave);
                    }
                }
            }
        }.start();
    }

    protected void loadAvatar(ContactInfo contact) {
        // A contact with no image timestamp has no avatar to load.
        if (contact.getImageTimestamp() <= 0) {
            return;
        }
        File file = contact.getImageFile();
        if (file == null) {
            file = new File(client.getAvatarsDir(), contact.getImageId());
        }
        // A cached file modified at or after the image timestamp is used as is; a stale or missing
        // file is fetched only while online.
        if (file.exists() && file.lastModified() >= contact.getImageTimestamp()) {
            if (!file.equals(contact.getImageFile())) {
                contact.setImageFile(file);
            }
            return;
        }
        if (!online) {
            return;
        }
        String resource;
        if (contact.isUser() || contact.isChannel() || contact.isPhone()) {
            String userid = contact.getUserID();
            if (contact.isChannel()) {
                // Channel ids drop their first seven characters before being sent as the avatar
                // userid.
                userid = userid.substring(7);
            }
            resource = "$AVATAR$?userid=" + userid;
        } else if (contact.getGlobalId() != null) {
            // Contacts without a user, channel or phone id use the user id joined to the global id
            // with a dash; with neither, nothing is loaded.
            resource = getUserId() + "-" + contact.getGlobalId();
        } else {
            return;
        }
        loadFile(resource, file, contact);
    }

    protected void loadAvatar(SessionInfo session) {
        // While offline, any non-empty cached file for the session is used regardless of age.
        if (!online) {
            File file = new File(client.getAvatarsDir(), session.getSessionId());
            if (file.exists() && file.length() > 0) {
                session.setImageFile(file);
            }
            return;
        }
        if (session.getImageTimestamp() > 0) {
            File file = new File(client.getAvatarsDir(), session.getSessionId());
            if (file.exists() && file.length() > 0 && file.lastModified() >= session.getImageTimestamp()) {
                session.setImageFile(file);
            } else if (session.getImageId() != null) {
                loadFile(session.getImageId(), file, session);
            }
        } else if (!session.isGroup() && session.getParties().size() == 1) {
            loadAvatar((ContactInfo) session.getParties().get(0));
        }
    }

    private void checkAvatar(ContactInfo contactInfo) {
        File file = contactInfo.getImageFile();
        // A stored path that no longer exists is retried by file name under the current avatars
        // dir, and the contact is updated only if that file exists.
        if (file != null && !file.exists()) {
            file = new File(client.getAvatarsDir(), file.getName());
            if (file.exists()) {
                contactInfo.setImageFile(file);
            }
        }
    }

    private void checkAvatar(SessionInfo sessionInfo) {
        File file = sessionInfo.getImageFile();
        if (file != null && !file.exists()) {
            file = new File(client.getAvatarsDir(), file.getName());
            if (file.exists()) {
                sessionInfo.setImageFile(file);
            }
        }
    }

    private void imageChanged(Map params) {
        String userid = (String) params.get("userid");
        if (userid != null) {
            ContactInfo contactInfo = userid.equals(getUserId()) ? myInfo : findContactByUserId(userid);
            if (contactInfo != null) {
                // Setting the timestamp to server time makes any cached file older than now stale,
                // so loadAvatar fetches it again while online.
                contactInfo.setImageTimestamp(getServerTime());
                loadAvatar(contactInfo);
            }
        }
    }

    private void sessionUpdated(Map params) throws Exception {
        String sid = (String) params.get("id");
        // Events may carry the session under "id" or "sessionid"; unknown sessions are ignored.
        if (sid == null) {
            sid = (String) params.get("sessionid");
        }
        if (sid != null) {
            SessionInfo sessionInfo = getSession(sid);
            if (sessionInfo != null) {
                sessionUpdated(sessionInfo, params);
            }
        }
    }

    private void sessionUpdated(SessionInfo sessionInfo, Map params) throws Exception {
        String ch;
        if ((ch = (String) params.get("name")) != null) {
            sessionInfo.setName(ch);
        }
        if ((ch = (String) params.get("description")) != null) {
            sessionInfo.setDescription(ch);
        }
        if ((ch = (String) params.get("subject")) != null) {
            sessionInfo.setSubject(ch);
        }
        // "imgfile" is preferred over "image"; the file is named after the session id, and
        // "imgdate" is applied after loadFile is called.
        if ((ch = (String) params.get("imgfile")) == null) {
            ch = (String) params.get("image");
        }
        if (ch != null) {
            File file = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
            loadFile(ch, file, sessionInfo);
            Long imgdate = (Long) params.get("imgdate");
            if (imgdate != null) {
                sessionInfo.setImageTimestamp(imgdate);
            }
        }

        List admins = (List) params.get("admins");
        if (admins != null) {
            sessionInfo.setAdmins(admins);

            // Status 3 is left alone; otherwise it becomes 1 when this user is among the admins
            // and 2 when not.
            if (sessionInfo.getStatus() != 3) {
                if (sessionInfo.getAdmins().contains(getUserId())) {
                    sessionInfo.setStatus(1);
                } else {
                    sessionInfo.setStatus(2);
                }
            }
        }

        List userids = (List) params.get("parties");
        if (userids != null) {
            List<ContactInfo> parties = new ArrayList();
            for (int j = 0; j < userids.size(); j++) {
                String userid = (String) userids.get(j);
                // This user's id is skipped unless the session had no parties and two have already
                // been collected, e.g. ["a","b",me] on an empty session keeps all three.
                if (!userid.equals(getUserId())
                        || (sessionInfo.getParties().isEmpty() && parties.size() == 2 && j >= parties.size() - 1)) {
                    ContactInfo contactInfo = findContactByUserId(userid);
                    if (contactInfo == null) {
                        // Ids with no known contact get a new ContactInfo passed through
                        // getContactInfo.
                        contactInfo = getContactInfo(new ContactInfo(userid));
                    }
                    parties.add(contactInfo);
                }
            }
            sessionInfo.setParties(parties);
        }

        Integer status = (Integer) params.get("status");
        if (status != null) {
            // The old status is read before setStatus, because a dialog of type 3 leaving status 5
            // or 6 must reload messages since the last one, or from 0 when there is none, on a
            // background thread.
            final int oldstatus = sessionInfo.getStatus();
            if (sessionInfo.getDialogType() == 3 && (oldstatus == 5 || oldstatus == 6)) {
                long time = 0;
                MessageInfo lastMessage = sessionInfo.getLastMessage();
                if (lastMessage != null) {
                    time = lastMessage.getTime();
                }
                final long since = time;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            loadMessages(sessionInfo, since, 0L, 0);
                        } catch (Exception e) {
                            toLog(e);
                        }
                    }
                }.start();
            }
            sessionInfo.setStatus(status);
        }
        Integer dialogtype = (Integer) params.get("type");
        if (dialogtype != null) {
            sessionInfo.setDialogType(dialogtype);
        }
        Integer messagettl = (Integer) params.get("messagettl");
        if (messagettl != null) {
            sessionInfo.setMessageLifetime(messagettl);
        }
        Map properties = (Map) params.get("properties");
        if (properties != null) {
            sessionInfo.setProperties(properties);
        }
        // The client is notified only after all fields are applied, and saveObjects then persists
        // the change.
        client.sessionUpdated(sessionInfo);

        saveObjects();

        toLog(sessionInfo + "(" + sessionInfo.hashCode() + ") id=" + sessionInfo.getSessionId() + " sessionUpdated params=" + params + " STATUS=" + sessionInfo.getStatus() + " parties=" + sessionInfo.getParties());
    }

    private void sessionDeleted(Map params) {
        sessionDeleted((String) params.get("id"));
    }

    private void sessionDeleted(String sessionid) {
        SessionInfo sessionInfo;
        // Removal locks the sessions map; the cleanup that follows runs outside the lock and only
        // when the id was known.
        synchronized (sessions) {
            sessionInfo = sessions.remove(sessionid);
        }
        if (sessionInfo != null) {
            sessionInfo.removeAllMessages();
            // The session's stored file in filedir has the session id as its name.
            new File(filedir, sessionid).delete();

            client.sessionDeleted(sessionInfo);

            saveObjects();
        }
    }

    protected Map getNewMessagesCount() {
        Map map = new HashMap();
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = (SessionInfo) itr.next();
            int key = sessionInfo.getStatus();
            // Only statuses -4 to 3 are counted, and channel sessions go under key -6; e.g. two
            // status-1 sessions with 2 and 3 new messages give {1=5}.
            if (key >= -4 && key <= 3) {
                if (sessionInfo.isChannel()) {
                    key = -6;
                }
                int n = sessionInfo.getNewMessagesCount();
                if (n > 0) {
                    Integer count = (Integer) map.get(key);
                    if (count == null) {
                        count = 0;
                    }
                    map.put(key, count.intValue() + n);
                }
            }
        }
        return map;
    }

    protected int getTotalNewMessagesCount() {
        int n = 0;
        synchronized (sessions) {
            Iterator itr = sessionsIterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = (SessionInfo) itr.next();
                // Sums new messages from sessions with status below 4, holding the sessions lock
                // for the scan.
                if (sessionInfo.getStatus() < 4) {
                    n += sessionInfo.getNewMessagesCount();
                }
            }
        }
        return n;
    }

    protected Cipher getCipher(File file) throws Exception {
        Cipher cipher = null;
        String alg = (String) localProperties.get("encrypt_data");
        // Returns null when no algorithm is configured, which means the file is written
        // unencrypted.
        if (alg != null) {
            file.getParentFile();
            cipher = getCipher(Cipher.ENCRYPT_MODE, alg);
        }
        return cipher;
    }

    protected File getFile(FileInfo fileInfo) throws Exception {

        File file = fileInfo.getFile();
        // Null, missing or empty files are returned unchanged, without decryption.
        if (file == null || !file.exists() || file.length() == 0) {
            return file;
        }
        // For a thumbnail, a full-size file with the same name in the client's file dir is
        // preferred when non-empty, and fileInfo is repointed to it.
        if (fileInfo.isThumbnail()) {
            File f = new File(client.getFileDir(fileInfo), fileInfo.getFilename());
            if (f.exists() && f.length() > 0) {
                fileInfo.setFile(f);
                file = f;
            }
        }
        // Only files marked "file-encrypted" are decrypted; decrypt errors propagate to the caller
        // here, unlike in getAvatar.
        boolean encrypted = Boolean.TRUE.equals(fileInfo.getProperty("file-encrypted"));
        if (encrypted) {
            File tmp = tmpFiles.get(file.getPath());
            if (tmp == null || !tmp.exists() || tmp.length() <= 0) {
                tmp = decrypt(file, (String) localProperties.get("encrypt_data"));
                tmpFiles.put(file.getPath(), tmp);
                // WAV duration is measured from the decrypted copy, and any failure to read it is
                // ignored.
                if (file.getName().toLowerCase().endsWith(".wav")) {
                    try {
                        fileInfo.setMediaDuration(AudioConverter.getMediaDuration(tmp));
                    } catch (Exception e) {
                    }
                }
            }
            file = tmp;
        }
        return file;
    }

    public File getAvatar(ContactInfo contact) {
        File file;
        synchronized (contact) {
            file = getAvatar(contact.getImageFile());
            // A decrypt failure gives null; the stored avatar file is then deleted and cleared
            // under the contact's lock so it is not tried again.
            if (file == null && contact.hasAvatar()) {
                contact.getImageFile().delete();
                contact.setImageFile(null);
            }
        }
        return file;
    }

    public File getAvatar(SessionInfo session) {
        File file;
        synchronized (session) {
            file = getAvatar(session.getImageFile());
            // Same cleanup as for contacts, locking the session instead.
            if (file == null && session.hasAvatar()) {
                session.getImageFile().delete();
                session.setImageFile(null);
            }
        }
        return file;
    }

    public File getAvatar(File file) {
        // Without an algorithm the given file is returned unchanged, and a null file gives null.
        String alg = (String) localProperties.get("encrypt_data");
        if (file != null) {
            if (alg != null) {
                File tmp = tmpFiles.get(file.getPath());
                if (tmp == null || !tmp.exists() || tmp.length() <= 0) {
                    try {
                        tmp = decrypt(file, alg);
                        tmpFiles.put(file.getPath(), tmp);
                    } catch (Exception e) {
                        toLog("getAvatar - " + e);
                        return null;
                    }
                }
                file = tmp;
            }
        }
        return file;
    }

    private File decrypt(File file, String alg) throws Exception {
        long t = System.currentTimeMillis();
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, alg);
        // The plain copy goes to the client temp dir under the source file name and overwrites any
        // earlier file there.
        File tmp = new File(client.getTempDir(), file.getName());
        FileOutputStream fos = new FileOutputStream(tmp);
        InputStream is = new CipherInputStream(new FileInputStream(file), cipher);
        byte[] buffer = new byte[1024];
        int readBytes;
        while ((readBytes = is.read(buffer)) != -1) {
            fos.write(buffer, 0, readBytes);
        }
        is.close();
        fos.close();
        long dt = System.currentTimeMillis() - t;
        // Only decrypts that take more than 25 ms are logged, with input and output sizes.
        if (dt > 25) {
            toLog("decrypt " + file.getName() + " len=" + file.length() + " out=" + tmp.length() + " t=" + dt);
        }
        return tmp;
    }

    public boolean isLoading(File file) {
        // Delegates to fileLoader, which tracks downloads started through loadFile.
        return fileLoader.isLoading(file);
    }

}
