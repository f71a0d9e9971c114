/*
 * Keeps a client-side cache of contacts, sessions and contact groups, mirrors changes to the
 * server through sendIndication and sendCommand, and persists local state through saveObjects and
 * per-session message saves. Contact and group edits send to the server first. The local cache is
 * updated and saved only if that call returns without throwing. Query methods walk the shared
 * sessions map through sessionsIterator, filter by status, type and a name prefix, and mostly
 * return clones that carry a single representative message. Message loading runs on background
 * threads. Sending stamps a message, adds it to its session at once, and then either transmits it
 * on a new thread when online or saves it and schedules a retry through setUnsentTask when
 * offline.
 */
package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import smile.util.Utils;

/**
 * The connector is protected so subclasses can reach it directly, while the caches below are
 * private and change only through this class's methods.
 */
public abstract class ServiceManager {

    /**
     * Source of the documents, files and cache directories used by getFiles and sendMail.
     */
    protected ClientConnector client;
    /**
     * Only "sharedocs" is read here: a Boolean true selects the documents directory in getFiles,
     * and a missing or false value selects the files directory.
     */
    private Map localProperties;

    /**
     * Its "trunks" property, a list of maps, drives trunk selection in sendSMS and sendMMS and
     * must be non-null there.
     */
    private ContactInfo myInfo;
    /**
     * Holds one file per session, named by session id; initSessions deletes that file when a
     * session is removed.
     */
    private File filedir;

    /**
     * Contacts keyed by user id; checkSessions swaps session parties for these shared instances.
     */
    private Map<String, ContactInfo> numbers;
    /**
     * Sessions keyed by session id; initSessions synchronizes on this map for removals and for the
     * final bulk insert.
     */
    private Map<String, SessionInfo> sessions;
    /**
     * Group id mapped to the same params map that was sent to the server, with "id" included.
     */
    private Map<String, Map> contactgroups;
    /**
     * Selects between background transmission and offline save-and-retry in sendMessage.
     */
    private boolean online;


    /**
     * Sends status 3 before touching local state, so a throwing sendIndication leaves the
     * contact's status and the saved objects unchanged.
     */
    public void blockContact(ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", 3);
        sendIndication("updateContact", params);
        contactInfo.setStatus(3);
        saveObjects();
    }

    public void unblockContact(ContactInfo contactInfo) throws Exception {
        // The restored status depends on the contact kind: 4 when isUser() is true, otherwise -1.
        int status = contactInfo.isUser() ? 4 : -1;
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", status);
        sendIndication("updateContact", params);
        contactInfo.setStatus(status);
        saveObjects();
    }

    /**
     * Unlike blockContact and unblockContact, this only notifies the server: the contact's local
     * status is not changed and nothing is saved.
     */
    public void setContactBlocked(ContactInfo contactInfo, boolean blocked) throws Exception {
        Map params = new HashMap();
        params.put("blocked", blocked);
        params.put("userid", contactInfo.getUserID());
        params.put("phone", contactInfo.getPrimaryPhoneNumber());
        params.put("about", contactInfo.getAbout());
        params.put("name", contactInfo.getName());
        sendIndication("setContactBlocked", params);
    }


    /**
     * The group id comes from the server's reply. The same params map is then cached with "id"
     * added, so the cached entry holds name, members and id. A non-String reply throws
     * ClassCastException before anything is cached.
     */
    public String createContactGroup(String name, List members) throws Exception {
        Map params = new HashMap();
        params.put("name", name);
        params.put("members", members);
        String result = (String) sendCommand("createContactGroup", params);
        params.put("id", result);
        contactgroups.put(result, params);
        saveObjects();
        return result;
    }

    /**
     * Replaces the whole cached entry with the new map, and creates the entry if the id was not
     * cached yet.
     */
    public void updateContactGroup(String id, String name, List members) throws Exception {
        Map params = new HashMap();
        params.put("id", id);
        params.put("name", name);
        params.put("members", members);
        sendIndication("updateContactGroup", params);
        contactgroups.put(id, params);
        saveObjects();
    }

    /**
     * The indication is sent even for an id that is not cached; the local remove is then a no-op.
     */
    public void deleteContactGroup(String id) throws Exception {
        Map params = new HashMap();
        params.put("id", id);
        sendIndication("deleteContactGroup", params);
        contactgroups.remove(id);
        saveObjects();
    }


    /**
     * Collects messages whose code is exactly 32 from channel sessions only. A null or empty
     * filter matches every channel.
     */
    public List<MessageInfo> getMessageQueue(String filter) {
        List list = new ArrayList();
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();
            if (!(sessionInfo.isChannel())) {
                continue;
            }
            // The session's toString is split on spaces, and the session matches when any word
            // contains the filter. Example: "Sales Team" with filter "Tea" matches through "Team".
            if (filter != null && filter.length() > 0) {
                boolean matched = false;
                String[] names = sessionInfo.toString().split(" ");
                for (int j = 0; j < names.length; j++) {
                    if (names[j].contains(filter)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    continue;
                }
            }
            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo messageInfo = messages.get(i);
                if (messageInfo.getCode() == 32) {
                    // Tags each returned message with its session id so callers can trace it back,
                    // since the result is a flat list across sessions.
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }
        }

        return list;
    }

    /**
     * Uses mask 128 with the bitwise test in getMessages, not the exact-code test used by
     * getMessageQueue.
     */
    public List<MessageInfo> getArcMessages(String filter) {
        return getMessages(128, filter);
    }

    /**
     * Skips sessions with status below 1 rather than non-channels. A message is kept when every
     * bit of the mask is set in its code. Example: code 129 & 128 == 128 is kept, while code 64 is
     * dropped. A mask of 0 would keep every message.
     */
    private List<MessageInfo> getMessages(int attibutes, String filter) {
        List list = new ArrayList();
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();
            if (sessionInfo.getStatus() < 1) {
                continue;
            }
            if (filter != null && filter.length() > 0) {
                boolean matched = false;
                String[] names = sessionInfo.toString().split(" ");
                for (int j = 0; j < names.length; j++) {
                    if (names[j].contains(filter)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    continue;
                }
            }
            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo messageInfo = messages.get(i);
                if ((messageInfo.getCode() & attibutes) == attibutes) {
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }
        }

        return list;
    }

    protected List<SessionInfo> getChannelSessions(String filter) {
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo sessionInfo = iterator.next();
            if (sessionInfo.isChannel()) {
                // Here the filter is a substring of the whole toString, so it can span words: "s
                // T" matches "Sales Team". The word-split test in getMessageQueue would reject
                // that.
                if (filter != null && filter.length() > 0 && !sessionInfo.toString().contains(filter)) {
                    continue;
                }
                list.add(sessionInfo);
            }
        }

        return list;
    }

    /**
     * The prefix must be non-null because it is lowercased straight away. The name matches when
     * the prefix is empty, starts the name, or starts any word after a space.
     */
    protected List<SessionInfo> getExternalSessions(int type, String prefix) {
        prefix = prefix.toLowerCase();
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();
            if (session.getMessages().isEmpty() && session.getMessagesCount() == 0) {
                continue; // do not show empty chats
            }
            String name = session.toString().toLowerCase();
            int status = session.getStatus();
            // Type 0 returns whole sessions with status -4 or -3, and type 1 returns whole
            // sessions with status -4.
            if ((type == 0 && (status == -4 || status == -3) || (type == 1 && status == -4))
                    && (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" " + prefix))) {
                list.add(session);
            } else if (status == -3) {
                if (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" " + prefix)) {
                    MessageInfo messageInfo = session.getLastMessage(type);
                    if (messageInfo != null) {
                        try {
                            SessionInfo sessionInfo = session.clone();
                            List<MessageInfo> messages = new ArrayList<MessageInfo>();
                            messages.add(messageInfo);
                            sessionInfo.setMessages(messages);
                            list.add(sessionInfo);
                        } catch (Exception e) {
                            // A failed clone is printed and that session is skipped, so the rest
                            // of the list is still built.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return list;
    }


    public List<SessionInfo> getChats(String prefix) {
        // Passing null as the trunk selects chat messages rather than SMS in the two-argument
        // form.
        return getChats(prefix, null);
    }

    public List<SessionInfo> getChats(String prefix, String trunkNumber) {
        String firstPart = null;
        String secondPart = null;
        // The prefix is lowercased. A single trailing space is trimmed ("ann " becomes "ann"). An
        // inner space splits it at the first space into parts matched against the name's first
        // word and the rest ("ann sm" becomes "ann" and "sm"; "a b c" becomes "a" and "b c").
        if (prefix != null && prefix.length() > 0) {
            prefix = prefix.toLowerCase();
            int spaceAt = prefix.indexOf(' ');
            if (spaceAt == prefix.length() - 1) {
                prefix = prefix.substring(0, spaceAt);
            } else if (spaceAt > 0) {
                firstPart = prefix.substring(0, spaceAt);
                secondPart = prefix.substring(spaceAt + 1);
            }
        }
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();
            // Status 10 sessions are left out; initSessions treats the same status as removal.
            if (session.getStatus() == 10) {
                continue;
            }
            MessageInfo messageInfo;
            // With a trunk number, only sessions with an SMS on that trunk qualify. Otherwise a
            // session without a chat message is kept only when it is a group whose status is below
            // 4.
            if (trunkNumber != null && trunkNumber.length() > 0) {
                messageInfo = session.getLastSMSMessage(trunkNumber);
                if (messageInfo == null) {
                    continue;
                }
            } else {
                messageInfo = session.getLastChatMessage();
                if (messageInfo == null && (!session.isGroup() || session.getStatus() >= 4)) {
                    continue;
                }
            }
            String name = session.toString().toLowerCase();
            // Both parts must prefix the name's halves around its first space. Example: "ann
            // smith" matches "an sm", while a one-word name never matches a two-part query.
            if (firstPart != null) {
                int spaceAt = name.indexOf(' ');
                if (spaceAt == -1) {
                    continue;
                }
                String fname = name.substring(0, spaceAt);
                String sname = name.substring(spaceAt + 1);
                if (!fname.startsWith(firstPart) || !sname.startsWith(secondPart)) {
                    continue;
                }
            } else if (prefix != null && prefix.length() != 0 && !name.startsWith(prefix) && !name.contains(" " + prefix)) {
                // Fallback for a non-matching name: the SMS party number must start with the
                // prefix. Example: prefix "555" keeps a session whose number is "5551234".
                String number = messageInfo != null ? messageInfo.getSMSPartyNumber() : null;
                if (number == null || !number.startsWith(prefix)) { // skip
                    continue;
                }
            }
            try {
                // The clone receives a one-element list only when there is a message, so a group
                // kept without messages keeps the list that came with the clone. Compare type 1 is
                // set on the clone after it is added.
                SessionInfo sessionInfo = session.clone();
                if (messageInfo != null) {
                    List<MessageInfo> messages = new ArrayList<MessageInfo>();
                    messages.add(messageInfo);
                    sessionInfo.setMessages(messages);
                }
                list.add(sessionInfo);
                sessionInfo.setCompareType(1);
            } catch (Exception e) {
                toLog(e);
            }
        }

        return list;
    }

    protected List<SessionInfo> getCalls(String prefix) {
        // Unlike getChats, this form and the next need a non-null prefix, because length() is
        // called on it directly.
        return getCalls(prefix, null);
    }

    protected List<SessionInfo> getCalls(String prefix, String trunkNumber) {
        String firstPart = null;
        String secondPart = null;
        if (prefix.length() > 0) {
            prefix = prefix.toLowerCase();
            int spaceAt = prefix.indexOf(' ');
            if (spaceAt == prefix.length() - 1) {
                prefix = prefix.substring(0, spaceAt);
            } else if (spaceAt > 0) {
                firstPart = prefix.substring(0, spaceAt);
                secondPart = prefix.substring(spaceAt + 1);
            }
        }
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();
            // Same status 10 exclusion and prefix handling as getChats. A session without a
            // matching call is always skipped.
            if (session.getStatus() == 10) {
                continue;
            }
            String name = session.toString().toLowerCase();

            MessageInfo messageInfo;
            if (trunkNumber != null && trunkNumber.length() > 0) {
                messageInfo = session.getLastCallWithTrunk(trunkNumber);
            } else {
                messageInfo = session.getLastCall();
            }
            if (messageInfo == null) {
                continue;
            }
            String number = messageInfo.getCallPartyNumber();
            if (prefix.length() != 0) {
                if (firstPart != null) {
                    int spaceAt = name.indexOf(' ');
                    if (spaceAt == -1) {
                        continue;
                    }
                    String fname = name.substring(0, spaceAt);
                    String sname = name.substring(spaceAt + 1);
                    if (!fname.startsWith(firstPart) || !sname.startsWith(secondPart)) {
                        continue;
                    }
                } else if (!name.startsWith(prefix) && !name.contains(" " + prefix) && (number == null || !number.contains(prefix))) {
                    continue;
                }
            }
            try {
                // Each result is a clone holding only the matched call, marked with compare type 2
                // so it can be told apart from chat results of type 1.
                SessionInfo sessionInfo = session.clone();
                List<MessageInfo> messages = new ArrayList<MessageInfo>();
                messages.add(messageInfo);
                sessionInfo.setMessages(messages);
                list.add(sessionInfo);
                sessionInfo.setCompareType(2);
            } catch (Exception e) {
                toLog(e);
            }
        }

        return list;
    }

    /**
     * Swaps each party for the shared ContactInfo in numbers with the same user id, so every
     * session refers to one instance per user. Parties without a user id, or with an unknown one,
     * keep their own object. Every party, swapped or not, then gets the session added as a
     * listener. The list from getParties must accept set().
     */
    protected void checkSessions() throws Exception {
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();
            List<ContactInfo> parties = session.getParties();
            for (int i = 0; i < parties.size(); i++) {
                ContactInfo contactInfo = parties.get(i);
                String userid = contactInfo.getUserID();
                if (userid != null) {
                    ContactInfo contact = numbers.get(userid);
                    if (contact != null) {
                        parties.set(i, contact);
                        contactInfo = contact;
                    }
                }
                contactInfo.addListener(session);
            }
        }
    }

    /**
     * Each entry must carry a String "id". The "status", if present, must be an Integer, or the
     * cast throws.
     */
    protected void initSessions(List list) throws Exception {
        Map createdSessions = new HashMap();
        Set unknownContacts = new HashSet();

        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String sessionid = (String) map.get("id");
            Integer status = (Integer) map.get("status");
            // Status 10 removes the session, clears its messages and deletes its file under
            // filedir, all while holding the sessions lock.
            if (status != null && status.intValue() == 10) {
                synchronized (sessions) {
                    SessionInfo sessionInfo = (SessionInfo) sessions.remove(sessionid);
                    if (sessionInfo != null) {
                        sessionInfo.removeAllMessages();
                        new File(filedir, sessionid).delete();
                    }
                }
            } else {
                SessionInfo session = sessions.get(sessionid);
                // A known session is updated in place. A new one is built, seeded with its "top"
                // message if present (saved at once), and held in createdSessions.
                if (session != null) {
                    sessionUpdated(session, map);
                } else {
                    SessionInfo sessionInfo = createSession(map, unknownContacts);
                    Map message = (Map) map.get("top");
                    if (message != null) {
                        MessageInfo messageInfo = getMessageInfo(message, sessionInfo);
                        sessionInfo.addMessage(messageInfo);
                        saveSessionMessage(sessionInfo, messageInfo);
                    }
                    createdSessions.put(sessionInfo.getSessionId(), sessionInfo);
                }
            }
        }
        // New sessions become visible in one synchronized putAll after the loop. If two new
        // entries share an id in the same list, the later one wins.
        synchronized (sessions) {
            sessions.putAll(createdSessions);
        }
    }

    /**
     * A null user becomes "*" in the request. The "filters" key is sent only when filters is
     * non-null.
     */
    public List getFiles(String user, String[] filters) throws Exception {
        Boolean share = (Boolean) localProperties.get("sharedocs");
        File dir = share != null && share.booleanValue() ? client.getDocumentsDir() : client.getFilesDir();
        Map prms = new HashMap();
        if (user == null) {
            user = "*";
        }
        prms.put("userid", user);
        if (filters != null) {
            prms.put("filters", filters);
        }
        List list = (List) sendCommand("getFiles", prms);
        Vector files = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String name = (String) map.get("id");
            String owner = (String) map.get("owner");
            // Ownership is getUserId().equals(owner), so a null owner gives false. Each entry
            // needs an "id", a numeric "size" (any Number is accepted) and a "time" that is
            // exactly a Long.
            CloudFile file = new CloudFile(dir, name, owner, getUserId().equals(owner));
            file.setSize(((Number) map.get("size")).longValue());
            file.setTimestamp((Long) map.get("time"));
            files.add(file);
        }

        return files;
    }


    /**
     * "till" is sent only when positive, and "groupid" only for group or public sessions. With a
     * null session the fetched maps go to processMessages instead, and 0 is returned.
     */
    private int loadMessages(SessionInfo sessionInfo, long since, long till, int limit) throws Exception {
        Map prms = new HashMap();
        if (sessionInfo != null) {
            prms.put("sessionid", sessionInfo.getSessionId());
            if (sessionInfo.isGroup() || sessionInfo.isPublic()) {
                prms.put("groupid", sessionInfo.getDialogId());
            }
        }
        prms.put("since", since);
        if (till > 0) {
            prms.put("till", till);
        }
        prms.put("limit", limit);
        toLog(sessionInfo + " loadMessages: " + "since=" + since + " limit=" + limit);
        List<Map> list = getMessages(prms);
        toLog(sessionInfo + " loadMessages: " + list.size());
        if (!list.isEmpty()) {
            if (sessionInfo != null) {
                List<MessageInfo> messages = new Vector<MessageInfo>();
                Map msgs = new HashMap();
                Map replied = new HashMap();
                for (int i = 0; i < list.size(); i++) {
                    // msgs holds the messages converted so far in this batch, and replied gathers
                    // reply-target ids, each mapped to the list of messages replying to it.
                    MessageInfo messageInfo = getMessageInfo(list.get(i), sessionInfo, msgs, list.size(), replied);
                    messages.add(messageInfo);
                    msgs.put(messageInfo.getId(), messageInfo);
                }
                Map toload = new HashMap();
                Iterator itr = replied.keySet().iterator();
                while (itr.hasNext()) {
                    String id = (String) itr.next();
                    List mess = (List) replied.get(id);
                    // This lookup runs before addMessages, so it sees only messages the session
                    // already held. Targets not found are fetched afterwards through
                    // loadRepliedMessages.
                    MessageInfo mi = sessionInfo.getMessage(id);
                    if (mi != null) {
                        for (int i = 0; i < mess.size(); i++) {
                            ((MessageInfo) mess.get(i)).setRepliedMessage(mi);
                        }
                    } else {
                        toload.put(id, mess);
                    }
                }
                // The return value counts the messages addMessages reports back, which are also
                // the ones saved. Sessions with status -6 are added to but never written to disk.
                List<MessageInfo> tosave = sessionInfo.addMessages(messages, true);
                if (sessionInfo.getStatus() != -6) {
                    saveSessionMessages(sessionInfo, tosave);
                }
                if (!toload.isEmpty()) {
                    loadRepliedMessages(toload, sessionInfo);
                }
                toLog(sessionInfo + " loadMessages: " + "since=" + since + " limit=" + limit + " new=" + list.size() + " loaded=" + tosave.size() + " total=" + sessionInfo.getMessages().size() + " toload=" + toload.size());
                return tosave.size();
            } else {
                processMessages(list, false);
            }
        }
        return 0;
    }

    public List<Map> getMessages(Map prms) throws Exception {
        // Unchecked cast: the command's reply is trusted to be a list of maps.
        return (List<Map>) sendCommand("getMessages", prms);
    }

    public List<MessageInfo> getMessages(SessionInfo sessionInfo) {
        List<MessageInfo> messages = sessionInfo.getMessages();
        // Returns the current list at once. When needMore() is true, older messages are requested
        // on a background thread with till 0 and arrive later.
        if (sessionInfo.needMore()) {
            loadPreviousMessages(sessionInfo, 0);
        }
        return messages;
    }

    public void loadPreviousMessages(final SessionInfo session, final long till) {
        // Sessions without an id are ignored. Every other call starts a new thread, and nothing
        // shown here prevents overlapping loads.
        if (session.getSessionId() == null) {
            return;
        }
        Thread mloader = new Thread() {
            public void run() {
                loadMessages(session, till);
            }
        };
        mloader.start();
    }


    public void sendReminder(SessionInfo sessionInfo, String text, long time) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setContent(text, 22);
        // Lifetime is the number of whole seconds until the reminder time: a time 90,000 ms ahead
        // gives 90, and a past time gives a negative value. sendMessage keeps it because it
        // overrides the lifetime only when getType() is not 22.
        messageInfo.setLifetime((time - System.currentTimeMillis()) / 1000);
        sendMessage(messageInfo, sessionInfo);
    }

    public SessionInfo sendSMS(String number, String text, String trunk) {
        // Returns the session found or created for the number, so callers can show the message
        // that was just sent.
        SessionInfo sessionInfo = getSessionForSMS(number);
        sendSMS(sessionInfo, number, text, trunk);
        return sessionInfo;
    }

    /**
     * Builds the JSON by hand from the first trunk whose "sms" is Boolean true and whose name
     * matches (any trunk when trunk is null). If none qualifies, "trunkid" and "from" are left
     * out, giving {"number":...,"text":...}.
     */
    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
        MessageInfo messageInfo = new MessageInfo();
        String content = "{";
        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map m = (Map) trunks.get(i);
            String name = (String) m.get("name");
            // The flag must be a Boolean true; a String "true" would not match.
            if (new Boolean(true).equals(m.get("sms")) && (trunk == null || trunk.equals(name))) {
                content += "\"trunkid\":\"" + m.get("oid") + "\"," +
                        "\"from\":\"" + name + "\",";
                break;
            }
        }
        // Double quotes in the text become U+201C so they cannot end the JSON string early.
        text = text.replace("\"", "\u201c");
        content += "\"number\":\"" + normalizePhoneNumber(number, null) + "\"," +
                "\"text\":\"" + text + "\"}";
        messageInfo.setContent(content, 20);
        sendMessage(messageInfo, sessionInfo);
    }

    public SessionInfo sendMMS(String number, File file, String trunk) {
        SessionInfo sessionInfo = getSessionForSMS(number);
        sendMMS(sessionInfo, number, file, trunk);
        return sessionInfo;
    }

    /**
     * Trunk selection works as in sendSMS but uses the "mms" flag, and the message goes out as a
     * FileInfo with the file attached under content code 20.
     */
    public void sendMMS(SessionInfo session, String number, File file, String trunk) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        String content = "{";
        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map m = (Map) trunks.get(i);
            String name = (String) m.get("name");
            if (new Boolean(true).equals(m.get("mms")) && (trunk == null || trunk.equals(name))) {
                content += "\"trunkid\":\"" + m.get("oid") + "\"," +
                        "\"from\":\"" + name + "\",";
                break;
            }
        }
        // A CloudFile is referenced by its resource name. A local file is referenced as user id,
        // hyphen and file name, so user "u1" sending "pic.jpg" gives "u1-pic.jpg".
        String filename = file instanceof CloudFile ? (((CloudFile) file).getResourceName()) : (getUserId() + "-" + file.getName());
        content += "\"number\":\"" + normalizePhoneNumber(number, null) + "\"," +
                "\"content\":\"" + filename + "\"}";
        fileInfo.setContent(content, 20);
        sendMessage(fileInfo, session);
    }

    private void sendFile(File file, SessionInfo session) {
        // Code 0 is the default when no code is given.
        sendFile(file, session, 0);
    }

    public void sendFile(File file, SessionInfo session, int code) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        // A CloudFile is sent by resource name with content code 7, and a local file by its plain
        // name with code 2. The code argument is applied afterwards.
        if (file instanceof CloudFile) {
            fileInfo.setContent(((CloudFile) file).getResourceName(), 7);
        } else {
            fileInfo.setContent(file.getName(), 2);
        }
        fileInfo.setCode(code);
        sendMessage(fileInfo, session);
    }

    public SessionInfo sendMail(SessionInfo session, String to, String cc, String bcc, String from, String subject, String text, String html, List<File> attachments, FileTransferListener listener) throws Exception {
        // Wraps the separate fields in an EmailInfo and delegates.
        return sendMail(session, new EmailInfo(to, cc, bcc, from, subject, text, html, attachments));
    }

    public SessionInfo sendMail(SessionInfo session, EmailInfo emailInfo) throws Exception {
        // The email is written to the cache directory under the current time in milliseconds plus
        // ".eml", e.g. "12345.eml", and attached before sending.
        String fileid = System.currentTimeMillis() + ".eml";
        File file = new File(client.getCacheDir(), fileid);
        emailInfo.writeTo(file);
        emailInfo.setFile(file);
        if (session == null) {
            session = getSession(emailInfo);
        }
        sendMessage(emailInfo, session);
        return session;
    }

    /**
     * Stores a message locally without sending it: status -2, lifetime -1, with sender and a GUID
     * from server time. A null session is resolved by casting to EmailInfo, so any other message
     * type with a null session throws ClassCastException.
     */
    protected void saveMessage(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception {
        if (sessionInfo == null) {
            sessionInfo = getSession((EmailInfo) messageInfo);
        }
        messageInfo.setStatus(-2);
        messageInfo.setTime(getServerTime());
        messageInfo.setLifetime(-1);
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        sessionInfo.addMessage(messageInfo);
        toLog("saveMessage " + messageInfo + " time=" + messageInfo.getTime() + " sid=" + sessionInfo.getSessionId() + " status=" + sessionInfo.getStatus());
        saveSessionMessage(sessionInfo, messageInfo);
    }

    protected void sendMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo) {
        // Only a status of 0 becomes -1, so a status set earlier is kept. The session must be
        // non-null, as its lifetime and message list are used straight away.
        if (messageInfo.getStatus() == 0) {
            messageInfo.setStatus(-1);
        }
        messageInfo.setTime(getServerTime());
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        if (messageInfo.getType() != 22) {
            messageInfo.setLifetime(sessionInfo.getMessageLifetime());
        }

        // The message is added before any network work, so it shows in the session whether or not
        // the send later succeeds.
        sessionInfo.addMessage(messageInfo);

        if (online) {
            new Thread() {
                public void run() {
                    try {
                        sendMessage_(messageInfo, sessionInfo);
                    } catch (Exception e) {
                        toLog("sendMessage - " + e);
                        String err = e.getMessage();
                        // "InvalidSession" and "ChatClosed" take the message back out and set the
                        // session's status to 4. Any other failure calls setUnsentTask with 5000
                        // for a later retry.
                        if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
                            sessionInfo.removeMessage(messageInfo.getId());
                            sessionInfo.setStatus(4);
                        } else {
                            setUnsentTask(5000);
                        }
                    }
                }
            }.start();

        } else {
            toLog("sendMessage " + messageInfo + " state=offline time=" + messageInfo.getTime());
            // Offline messages are saved with the session and the same retry task is scheduled.
            saveSessionMessage(sessionInfo, messageInfo);
            setUnsentTask(5000);
        }
    }

}
