/*
 * Connects phone line events and user requests to a conference and messaging server. Line
 * callbacks (identity change, state change, merged lines) update each LineInfo's contacts, session
 * and conference id, then report conference creation, party changes and deletion through the send
 * methods. Outgoing calls first pass through trunk selection, which rewrites a dialled number
 * using the trunk maps stored under myInfo's "trunks" property. They then either start a
 * call-from-phone request on a background thread or go to the server connector. The SIP account,
 * SMS/MMS and email channel helpers read, edit and persist that same trunk list, and localConfmode
 * decides how conference membership is changed.
 */
package smile.cti.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.Line;
import smile.util.ResourceStore;

/**
 * Holds the per-user line, contact and trunk state shared by every call and conference handler.
 * The lines list is always scanned by index from the start, so its order decides which line wins
 * when several lines match a rule.
 */
public abstract class ServiceManager {

    /**
     * Receives contact status changes and call-from-phone progress, and supplies the default
     * country code for number normalization.
     */
    protected ClientConnector client;
    /**
     * Places calls, and in local conference mode drops connected parties by number.
     */
    protected ServerConnector server;
    /**
     * One LineInfo per phone line; conference, recording and transcription lookups all walk this
     * list.
     */
    private List<LineInfo> lines;
    /**
     * When true, parties are dropped through the server connector and the line's contact set. When
     * false, adds and drops go through each line's conference id.
     */
    protected boolean localConfmode;
    /**
     * Untyped settings map, read here for the Boolean "callfromphone" and the "serviceTrunkName"
     * fallback.
     */
    private Map localProperties;
    /**
     * The user's own contact. Its "trunks" property is a List of Maps keyed by oid, name, state,
     * country, default, cli, number, user, sms and mms, and its "devices" property lists
     * registered devices. getSIPDevice, setDefaultSIPTrunk, getTrunksForSIPSimple and the SIP
     * account methods read it without a null check, so it must be set before they run.
     */
    private ContactInfo myInfo;
    /**
     * Maps a dialled number to a known contact. A contact whose user id equals the number is
     * dialled as is, with no trunk rewrite.
     */
    private Map<String, ContactInfo> numbers;
    private boolean online;

    /**
     * In server mode the contact's user id is sent to every line whose conference id is non-empty,
     * not just the first. In local mode nothing happens.
     */
    public void addToConference(ContactInfo contact) throws Exception {
        if (!localConfmode) {
            for (int i = 0; i < lines.size(); i++) {
                String confid =  lines.get(i).getConferenceId();
                if (confid != null && confid.length() > 0) {
                    conferenceAddParty(confid, contact.getUserID());
                }
            }
        }
    }

    /**
     * Local mode drops the contact's number on the server, then removes the contact from the first
     * line holding it and reports event 2 with that number. Server mode asks every line with a
     * non-empty conference id to drop the user id.
     */
    public void dropFromConference(ContactInfo contact) throws Exception {
        if (localConfmode) {
            server.dropConnectedParty(contact.getNumber());

            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.removeContactInfo(contact)) {
                    conferenceUpdated(line, contact.getNumber(), 2);
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < lines.size(); i++) {
                String confid = lines.get(i).getConferenceId();
                if (confid != null && confid.length() > 0) {
                    conferenceDropParty(confid, contact.getUserID());
                }
            }
        }
    }

    /**
     * Returns true on the first line that has a conference id and an owner that is null or the
     * current user. Example: a line with conference "c1", owner "" and current user "u1" does not
     * count, because "" is neither null nor "u1".
     */
    public boolean isConferenceOwner() {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getConferenceId() != null) {
                String cowner = lines.get(i).getConferenceOwner();
                if (cowner == null || cowner.equals(getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In server mode a contact at state 1 or below leaves the first conferenced line holding it,
     * and event 2 is sent with its user id. The client is notified afterwards in both modes.
     */
    private void contactStatusChanged(ContactInfo contact) {
        if (!localConfmode && contact.getState() <= 1) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.getConferenceId() != null && line.removeContactInfo(contact)) {
                    conferenceUpdated(line, contact.getUserID(), 2);
                    break;
                }
            }
        }
        client.contactStatusChanged(contact);
    }

    /**
     * Attaches the known contact for the number, then picks a session and, when the session
     * qualifies, a conference id.
     */
    protected void setLineSession(LineInfo lineInfo, String number) {
        ContactInfo contactInfo = numbers.get(number);
        if (contactInfo != null) {
            lineInfo.addContactInfo(contactInfo);
        }
        String name = null;
        // For a state 2 line the caller name becomes the party name. A name equal to the number is
        // cleared so the session lookup gets no name: number "1001" with caller name "1001" shows
        // "1001" but passes null.
        if (lineInfo.getState() == 2) {
            name = lineInfo.getCallerName();
            if (name != null && name.length() > 0) {
                lineInfo.setPartyName(name);
                if (name.equals(number)) {
                    name = null;
                }
            }
        }
        SessionInfo session = getSessionByPhoneNumber(number, name);
        lineInfo.setSessionInfo(session);
        // State 1 lines take their party name from the session text, but only when the session has
        // a name.
        if (lineInfo.getState() == 1 && session.getName() != null) {
            lineInfo.setPartyName(session.toString());
        }
        // A conference id is copied only for session status 1 to 3 and a dialog type other than 3.
        // The owner is the current user on state 1 lines and "" otherwise, which isConferenceOwner
        // treats as not ours.
        if (session.getStatus() > 0 && session.getStatus() < 4 && session.getDialogType() != 3) {
            lineInfo.setConferenceId(session.getDialogId(), (lineInfo.getState() == 1) ? getUserId() : "");
        }
        toLog(lineInfo.getName() + " setSession=" + session + " status=" + session.getStatus() + " confid=" + lineInfo.getConferenceId());
    }

    /**
     * Called when the remote party of a call changes. Every Line's pane must be a LineInfo for the
     * cast to work, and number must be non-null for the comparison below.
     */
    public void lineIdentityChanged(String number, String name, Line line) {    // incoming call with changed caller data
        toLog("lineIdentityChanged number=" + number + " name=" + name + " line=" + line);
        if (line == null) {
            return;
        }
        LineInfo lineInfo = (LineInfo) line.getLinePane();
        // An unchanged number is ignored, which avoids replacing the session for the same party.
        if (number.equals(lineInfo.getConnectedNumber())) {
            return;
        }
        SessionInfo session = lineInfo.getSessionInfo();
        // Group sessions keep their session and connected number. Other lines take the new number,
        // party name and session, again clearing a name equal to the number.
        if (session == null || !session.isGroup()) {
            line.setConnectedNumber(number);
            if (name != null && name.length() > 0) {
                lineInfo.setPartyName(name);
                if (name.equals(number)) {
                    name = null;
                }
            }
            lineInfo.setSessionInfo(getSessionByPhoneNumber(number, name), number);
        }
    }

    public void lineStateChanged(int state, String number, String description, Line line) {
        LineInfo lineInfo = (LineInfo) line.getLinePane();
        toLog("lineStateChanged state=" + state + " number=" + number + " description=" + description + " line=" + lineInfo.getName() + " confid=" + lineInfo.getConferenceId() + " mode=" + localConfmode);

        // Dispatches on the numeric line state. Each branch touches only this line, except that
        // conference events go out through the send methods.
        switch (state) {
            case 1:
            case 2:
                // The session is resolved only once, on the first state 1 or 2 event, so later
                // events of the same kind keep it.
                if (lineInfo.getSessionInfo() == null) {
                    setLineSession(lineInfo, number);
                }
                break;
            case 18:
                lineInfo.setStateDescription(description);
                break;
            case 8:
                // In server mode, state 8 on a conferenced line sends event 3 for the current
                // user. A failure is printed and not thrown, so the state handling continues.
                if (lineInfo.getConferenceId() != null && !localConfmode) {
                    try {
                        sendConferenceUpdated(lineInfo.getConferenceId(), getUserId(), 3);
                    }
                    catch (Exception ex) {ex.printStackTrace();}
                }
                break;
            case 19:
                // State 19 creates a conference only when the line has none. Video is chosen only
                // when the description is exactly "videoconference", so description must be
                // non-null here.
                if (lineInfo.getConferenceId() == null) {
                    conferenceCreated(lineInfo, description.equals("videoconference"));
                }
                break;
            case 21: {
                // State 21 adds the contact found by number and party name. An existing conference
                // gets event 1; otherwise a new conference is created with that contact included,
                // using the line's video setting.
                ContactInfo contact = findContactByPhoneNumber(number, lineInfo.getPartyName());
                toLog("findContactByPhoneNumber " + number + " contact=" + contact + " valid=" + contact.isValid());
                lineInfo.addContactInfo(contact);
                if (lineInfo.getConferenceId() != null) {
                    conferenceUpdated(lineInfo, contact.getUserID(), 1);
                }
                else {
                    conferenceCreated(lineInfo, lineInfo.isVideoEnabled());
                }
                break;
            }
            case 22: {
                ContactInfo contact = findContactByPhoneNumber(number, lineInfo.getPartyName());
                // State 22 sends event 3 with the raw number, and only when the contact was
                // actually on the line.
                if (lineInfo.removeContactInfo(contact)) {
                    conferenceUpdated(lineInfo, number, 3);
                }
                break;
            }
            case 20:
                // State 20 passes the line's conference id on as is, even when it is null.
                conferenceDeleted(lineInfo.getConferenceId());
                break;
        }
    }

    /**
     * Merges line2's contacts into line1. Each merged contact is reported with event 1 only when
     * line1 already has a conference. Otherwise one conference is created afterwards with all
     * contacts, copying line2's recording flag only when it is true.
     */
    public void conferenceAdded(Line line1, Line line2) {
        LineInfo lineInfo = (LineInfo) line1.getLinePane();
        LineInfo lineInfo2 = (LineInfo) line2.getLinePane();
        Iterator<ContactInfo> itr = lineInfo2.getContacts().iterator();
        while (itr.hasNext()) {
            ContactInfo contactInfo = itr.next();
            lineInfo.addContactInfo(contactInfo);
            if (lineInfo.getConferenceId() != null) {
                conferenceUpdated(lineInfo, contactInfo.getUserID(), 1);
            }
        }
        if (lineInfo.getConferenceId() == null) {
            if (lineInfo2.isRecording()) {
                lineInfo.setRecording(true);
            }
            conferenceCreated(lineInfo, lineInfo.isVideoEnabled());
        }
    }

    /**
     * The party list starts with the current user, followed by each contact's user id in line
     * order: user "u1" with contacts u2 and u3 gives [u1, u2, u3]. The returned id is stored with
     * the current user as owner. If sending throws, setConferenceId is skipped and the error is
     * only printed.
     */
    protected void conferenceCreated(LineInfo line, boolean video) {
        try {
            String userid = getUserId();
            List parties = new Vector();
            parties.add(userid);
            Iterator<ContactInfo> it = line.getContacts().iterator();
            while (it.hasNext()) {
                parties.add(it.next().getUserID());
            }
            String conf = sendConferenceCreated(parties, video);
            line.setConferenceId(conf, userid);
            toLog("conferenceCreated line=" + line + " conf=" + conf + " parties=" + parties);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Errors are printed, not rethrown, so line state handling never fails on deletion.
     */
    protected void conferenceDeleted(String conferenceId) {
        toLog("conferenceDeleted conf=" + conferenceId);
        try {
            sendConferenceDeleted(conferenceId);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The log entry is written only after a successful send. Failures are printed and swallowed.
     */
    protected void conferenceUpdated(LineInfo linePanel, String party, int event) {
        try {
            sendConferenceUpdated(linePanel.getConferenceId(), party, event);
            toLog("conferenceUpdated line=" + linePanel + " conf=" + linePanel.getConferenceId() + " party=" + party + " event=" + event);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The flag is autoboxed under "rec", the same key setRecordingIndication reads back.
     */
    public void sendRecordingStateRequest(boolean rec) throws Exception {
        Map prms = new HashMap();
        prms.put("rec", rec);
        sendIndication("setRecordingState", prms);
    }

    /**
     * Picks the first line in state 3 or 5, or in state 1 when recording is being turned on. A
     * state 4 line is remembered but the scan goes on, so a later matching line replaces it, and
     * the last state 4 line is used if nothing else matches. Example: states [4, 1] with rec true
     * stop at the second line; with rec false they choose the first.
     */
    protected boolean setRecordingIndication(Map parameters) {
        LineInfo recline = null;
        Boolean state = (Boolean) parameters.get("rec");
        for (int i = 0; i < lines.size(); i++) {
            LineInfo line = lines.get(i);
            if (line.getState() == 3 || line.getState() == 5 || 
                    line.getState() == 4 || (line.getState() == 1 && state)) {
                recline = line;
                if (line.getState() != 4) {
                    break;
                }
            }
        }
        if (recline != null) {
            recline.setRecording(state.booleanValue());
            return true;
        }
        return false;
    }

    public void sendTranscriptionStateRequest(boolean rec) throws Exception {
        Map prms = new HashMap();
        prms.put("state", rec);
        sendIndication("setTranscriptionState", prms);
    }

    /**
     * Same selection as recording, without the state 1 case: the first state 3 or 5 line, or else
     * the last state 4 line. Returns false when no line qualifies.
     */
    protected boolean setTranscriptionIndication(Map parameters) {
        Boolean state = (Boolean) parameters.get("state");
        LineInfo line = null;
        for (int i = 0; i < lines.size(); i++) {
            LineInfo lineInfo = lines.get(i);
            if (lineInfo.getState() == 3 || 
                    lineInfo.getState() == 5) {
                line = lineInfo;
                break;
            }
            else if (lineInfo.getState() == 4) {
                line = lineInfo;
            }
        }
        if (line != null) {
            line.setTranscriptionState(state.booleanValue());
            return true;
        }
        return false;
    }

    public void deleteRecord(String recordid) throws Exception {
        Map prms = new HashMap();
        prms.put("id", recordid);
        sendIndication("deleteFile", prms);
    }

    /**
     * True only when at least one trunk exists and none has state equal to Integer 1. A missing
     * myInfo or an empty list gives false. Integer.equals needs an Integer value, so a stored Long
     * 1 would not count as enabled.
     */
    protected boolean isTrunksDisabled() {
        if (myInfo == null) return false;
        List trunks = (List)myInfo.getProperty("trunks");
        if (trunks != null && !trunks.isEmpty()) {
            for (int i = 0; i < trunks.size(); i++) {
                Map m = (Map)trunks.get(i);
                if (new Integer(1).equals(m.get("state"))) {
                    return false;
                }
            }
            return true; 
        }
        return false;
    }

    /**
     * Applies a trunk status update to the stored trunk list.
     */
    protected void trunkState(Map params) {
        toLog("trunkState: " + params + " myinfo=" + myInfo);
        // If myInfo is not yet set, this waits up to 500 ms on this object's monitor, or less if
        // something notifies it.
        if (myInfo == null) {
            synchronized(this) {
                try {
                    wait(500);
                }
                catch (Exception e) {}
            }
        }
        List trunks = (List)myInfo.getProperty("trunks");
        if (trunks == null) {
            trunks = new ArrayList();
        }
        String oid = (String)params.get("oid");
        String name = (String)params.get("name");
        Integer state = (Integer)params.get("state");
        // Without an Integer "state", the Boolean "enabled" gives 1 or 0, so one of the two keys
        // must be present.
        if (state == null) {
            state = ((Boolean)params.get("enabled")).booleanValue() ? 1 : 0;
        }
        Map trunk = null;
        Map oldtrunk = null;
        // The scan stops at the first trunk with the same oid. Before that, the last trunk with
        // the same name is remembered as the entry to replace.
        for (int i = 0; i < trunks.size(); i++) {
            Map m = (Map)trunks.get(i);
            if (oid.equals(m.get("oid"))) {
                trunk = m;
                break;
            }
            else if (name != null && name.equals(m.get("name"))) {
                oldtrunk = m;
            }
        }
        if (trunk != null) {
            trunk.put("state", state);
        }
        else {
            trunks.add(params);
            if (oldtrunk != null) {
                trunks.remove(oldtrunk);
            }
        }
        toLog("trunkState: trunks=" + trunks);
    }
    
    /**
     * Returns the number unchanged when it contains "@". With no trunk named, it is also unchanged
     * when it contains "CHANNEL" or a '*' after its first character, since && binds tighter than
     * ||.
     */
    protected String getTrunkNumber(String number, String trunk) {
        if (number.contains("@") || trunk == null && (number.contains("CHANNEL") || number.indexOf('*') > 0)) {
            return number;
        }
        String defaultTrunk = (String)getProperty("serviceTrunkName");
        List trunks = null;
        if (myInfo != null) {
            trunks = (List)myInfo.getProperty("trunks");
        }
        // The named trunk being the service trunk, or no trunk named while a service trunk is
        // configured, or no trunks at all, means plain normalization with the client's country
        // code.
        if (trunk != null && trunk.equals(defaultTrunk)) {
            return normalizePhoneNumber(number, client.getCountryCode());
        }
        else if (trunk == null && defaultTrunk != null || trunks == null || trunks.isEmpty()) {
            return normalizePhoneNumber(number, client.getCountryCode());
        }
        else if (trunk == null && trunks.size() > 1) {
            return "TRUNK*" + normalizePhoneNumber(number, client.getCountryCode());
        }
        // Otherwise the first trunk with state 1 that matches the name (or any name when none is
        // given) is used. Example: no trunk named, no service trunk, one trunk with oid "7" and no
        // country gives "TRUNK7*" plus the number normalized with the client's country code. If
        // nothing matches, the raw number is returned.
        for (int i = 0; i < trunks.size(); i++) {
            Map m = (Map)trunks.get(i);
            if ((trunk == null || trunk.equals(m.get("name"))) && new Integer(1).equals(m.get("state"))) {
                String cc = (String)m.get("country");
                if (cc == null) {
                    cc = client.getCountryCode();
                }
                return "TRUNK" + m.get("oid") + "*" + normalizePhoneNumber(number, cc);
            }
        }
        return (number);
    }

    /**
     * A number mapped to a contact whose user id equals it is dialled as is; any other number is
     * rewritten with no trunk named. The contact's name is still passed on when the number was
     * rewritten.
     */
    public void makeCall(String number) {
        if (number.length() == 0) return;
        ContactInfo contactInfo = numbers.get(number);
        if (contactInfo == null || !number.equals(contactInfo.getUserID())) {
            number = getTrunkNumber(number, null);
        }
        makeCall(number, false, contactInfo != null ? contactInfo.getName() : null);
    }

    /**
     * Same path as makeCall, but requests video.
     */
    public void makeVideoCall(String number) {
        if (number.length() == 0) return;
        ContactInfo contactInfo = numbers.get(number);
        if (contactInfo == null || !number.equals(contactInfo.getUserID())) {
            number = getTrunkNumber(number, null);
        }
        makeCall(number, true, contactInfo != null ? contactInfo.getName() : null);
    }

    /**
     * The number is always rewritten for the given trunk, and no display name is passed.
     */
    public void makeCall(String number, String trunk, boolean video) {
        if (number.length() == 0) return;
        makeCall(getTrunkNumber(number, trunk), video, null);
    }

    /**
     * Audio calls go through the call-from-phone request only when a SIP device is registered, the
     * target is not the user's own number and no call is active. Video calls and all other cases
     * go straight to the server connector.
     */
    private void makeCall(String number, boolean video, String name) {
        if (!video && hasSIPDevice() && !number.equals(myInfo.getNumber()) && !hasActiveCalls()) {
            initCall(number);
        }
        else {
            server.makeCall(number, name, video);
        }
    }
    
    /**
     * Runs on a new thread so the caller is not blocked by the server round trip. The client sees
     * state 0 first, then 1 for result 200, 2 for 480, and 3 for any other result or an exception.
     */
    private void initCall(String number) {
        (new Thread(new Runnable() {
            public void run() {
                client.assistantCallState(0);
                Map params = new HashMap();
                params.put("termid", getUserId());
                params.put("tonumber", number);
                try {
                    Integer result = (Integer) sendCommand("initCall", params);
                    client.assistantCallState(result.intValue() == 200 ? 1 : result.intValue() == 480 ? 2 : 3);
                }
                catch (Exception e) {
                    toLog(e);
                    client.assistantCallState(3);
                }
            }
        })).start();        
    }

    /**
     * The "callfromphone" check comes first, so getSIPDevice, and with it myInfo, is read only
     * when that property is Boolean TRUE.
     */
    public boolean hasSIPDevice() {
        return Boolean.TRUE.equals(localProperties.get("callfromphone")) && getSIPDevice() != null;
    }

    /**
     * Returns the "ua" of the first device whose id is the current user and whose state is at
     * least 1. Each device map needs an Integer "state", because it is unboxed before the id is
     * compared.
     */
    public String getSIPDevice() {
        List devices = (List) myInfo.getProperty("devices");
        if (devices == null) {
            return null;
        }
        for (int i = 0; i < devices.size(); i++) {
            Map device = (Map) devices.get(i);
            int state = (Integer) device.get("state");
            if (getUserId().equals(device.get("id")) && state >= 1) {
                return (String) device.get("ua");
            }
        }
        return null;
    }

    /**
     * Never returns null. When trunks are stored, the live list is returned, so a caller's edits
     * change myInfo's state.
     */
    public List getTrunks() {
        if (myInfo == null) return new ArrayList();
        List trunks = (List)myInfo.getProperty("trunks");
        return trunks != null ? trunks : new ArrayList();
    }
    
    public List getTrunks(String number) {
        return getSIPTrunks(number);
    }
    
    /**
     * The last trunk flagged "default" wins. Without one, the name falls back to localProperties'
     * "serviceTrunkName".
     */
    public String getDefaultSIPTrunk() {
        String def = null;
        if (myInfo != null) {
            List trunks = (List)myInfo.getProperty("trunks");
            if (trunks != null) for (int i = 0; i < trunks.size(); i++) {
                Map trunk = (Map)trunks.get(i);
                if (Boolean.TRUE.equals(trunk.get("default"))) {
                    def = (String)trunk.get("name");
                }
            }
        }
        if (def == null) {
            def = (String)localProperties.get("serviceTrunkName");
        }
        return def;
    }
    
    /**
     * Flags every trunk with the given name and clears the flag on all others, then persists the
     * change.
     */
    public void setDefaultSIPTrunk(String deftrunk) {
        List trunks = (List)myInfo.getProperty("trunks");
        if (trunks == null) return;
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map)trunks.get(i);
            if (deftrunk.equals(trunk.get("name"))) {
                trunk.put("default", true);
            }
            else {
                trunk.remove("default");
            }
        }
        saveObjects();
    }

    /**
     * The list starts with the service trunk name, followed by the names of trunks with state 1.
     * If the contact's session last called through a trunk whose number or user matches, the list
     * shrinks to that trunk alone. Example: service "svc" and enabled trunks A and B, where B
     * matches, build [svc, A] and then end as [B].
     */
    public List getSIPTrunks(String number) {
        List list = new ArrayList();

        String svctrunk = (String) getProperty("serviceTrunkName");
        if (svctrunk != null) {
            list.add(svctrunk);
        }
        if (myInfo != null) {
            SessionInfo sessionInfo = null;
            if (number != null) {
                ContactInfo contactInfo = numbers.get(number);
                if (contactInfo != null) {
                    sessionInfo = findSession(contactInfo);
                }
            }
            List trunks = (List)myInfo.getProperty("trunks");
            if (trunks != null) for (int i = 0; i < trunks.size(); i++) {
                Map trunk = (Map)trunks.get(i);
                Integer state = (Integer) trunk.get("state");
                if (state != null && state.intValue() == 1) {
                    if (sessionInfo != null) {
                        String trunkid = sessionInfo.getLastCallTrunk(number, Boolean.TRUE.equals(trunk.get("cli")));
                        if (trunkid != null && (trunkid.equals(trunk.get("number"))|| trunkid.equals(trunk.get("user")))) {
                            list.clear();
                            list.add(trunk.get("name"));
                            break;
                        }
                    }
                    list.add(trunk.get("name"));
                }
            }
            toLog("getSIPTrunks number=" + number + " list=" + list);
        }
        return list;
    }

    public List getSIPTrunksForSMS() {
        return getSIPTrunksForSMS(null);
    }

    public List getSIPTrunksForMMS() {
        return getSIPTrunksForMMS(null);
    }

    public List getSIPTrunksForSMS(SessionInfo sessionInfo) {
        return getTrunksForSMS(sessionInfo, "sms");
    }
    
    public List getSIPTrunksForMMS(SessionInfo sessionInfo) {
        return getTrunksForSMS(sessionInfo, "mms");
    }
    
    /**
     * Keeps trunks whose type key ("sms" or "mms") holds Boolean true. A trunk whose oid matches
     * the last message's trunk id becomes the only entry, and that check comes before the filter
     * below. Sessions with a single phone party keep only trunks with a "user" key.
     */
    private List getTrunksForSMS(SessionInfo sessionInfo, String type) {
        List list = new ArrayList();
        if (myInfo == null) return list;
        boolean simple = false;
        String trunkid = null;
        if (sessionInfo != null) {
            MessageInfo messageInfo = sessionInfo.getLastMessage(20);
            if (messageInfo != null) {
                trunkid = messageInfo.getTrunkId();
            }
            if (sessionInfo.getParties().size() == 1 && ((ContactInfo)sessionInfo.getParties().get(0)).isPhone()) {
                simple = true;
            }
        }
        List trunks = (List)myInfo.getProperty("trunks");
        if (trunks != null) for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map)trunks.get(i);
            if (new Boolean(true).equals(trunk.get(type))) {
                if (trunkid != null && trunkid.equals(trunk.get("oid"))) {
                    list.clear();
                    list.add(trunk.get("name"));
                    break;
                }
                else if (!simple || trunk.containsKey("user")) {
                    list.add(trunk.get("name"));
                }
            }
        }
        return list;
    }
    
    /**
     * Keeps SMS trunks that also have a "user" key, without the session-based narrowing.
     */
    public List getTrunksForSIPSimple() {
        List list = new ArrayList();
        List trunks = (List)myInfo.getProperty("trunks");
        if (trunks != null) for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map)trunks.get(i);
            if (new Boolean(true).equals(trunk.get("sms")) && trunk.containsKey("user")) {
                list.add(trunk.get("name"));
            }
        }
        return list;
    }
    
    /**
     * A List reply replaces the stored trunks. Any other reply leaves them untouched and returns
     * the cached list, or an empty one.
     */
    public List getSIPAccounts() throws Exception {
        Map params = new HashMap();
        Object object = sendCommand("getSIPAccounts", params);
        if (object instanceof List) {
            myInfo.setProperty("trunks", object);
            return (List)object;
        }
        List list = (List)myInfo.getProperty("trunks");
        if (list == null) {
            list = new ArrayList();
        }
        return list;
    }

    /**
     * A null reply raises "CommunicationError", and a missing or -1 state raises the server's
     * description. On success the caller's map gains "oid" (from the reply's "id") and "state", is
     * appended to the trunks and saved, and that same map is returned.
     */
    public Map setSIPAccount(Map params) throws Exception {
        Map map = (Map)sendCommand("setSIPAccount", params);
        if (map == null) {
            throw new Exception("CommunicationError");
        }
        Integer state = (Integer) map.get("state");
        if (state != null && state.intValue() != -1) {
            params.put("oid", map.get("id"));
            params.put("state", state);
            List trunks = (List)myInfo.getProperty("trunks");
            if (trunks == null) {
                trunks = new ArrayList();
            }
            trunks.add(params);
            saveObjects();
            return (params);
        }
        else {
            throw new Exception((String)map.get("description"));
        }
    }
    
    /**
     * The local entry and the saved copy change only after the indication succeeds. The state is
     * stored as an Integer, as the trunk lookups expect.
     */
    public void setSIPAccountState(String id, int state) throws Exception {
        Map prms = new HashMap();
        prms.put("oid", id);
        prms.put("enabled", state != 0);
        sendIndication("setSIPAccountState", prms);
        List trunks = (List)myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map)trunks.get(i);
            if (id.equals(trunk.get("oid"))) {
                trunk.put("state", state);
                break;
            }
        }
        saveObjects();
    }
    
    /**
     * The first trunk with this oid is removed only after the server command returns without
     * throwing.
     */
    public void deleteSIPAccount(String id) throws Exception {
        Map prms = new HashMap();
        prms.put("oid", id);
        sendCommand("deleteSIPAccount", prms);
        List trunks = (List)myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map)trunks.get(i);
            if (id.equals(trunk.get("oid"))) {
                trunks.remove(i);
                break;
            }
        }
        saveObjects();
    }

    /**
     * The reset flag asks the server to issue a new password along with the credentials map.
     */
    public Map getSIPCredentials(boolean resetPassword) throws Exception {
        Map params = new HashMap();
        params.put("reset", Boolean.valueOf(resetPassword));
        return (Map) sendCommand("getSIPCredentials", params);
    }

    /**
     * When online, every email channel from the server is listed; a failure is reported and the
     * entries gathered so far are kept. A private entry for the user's primary email is appended
     * unless that email is empty or some channel's profileid matches it, ignoring case.
     */
    public List getEmailChannels() {
        List result = new Vector();
        String myEmail = myInfo.getPrimaryEmail();
        boolean add = myEmail != null && myEmail.length() > 0;
        if (online) try {
            Map params = new HashMap();
            params.put("type", "Email");
            List array = (List) sendCommand("getChannels", params);
            for (int i = 0; i < array.size(); i++) {
                Map map = (Map) array.get(i);
                result.add(map);
                if (myEmail != null && myEmail.equalsIgnoreCase((String)map.get("profileid"))) {
                    add = false;
                }
            }
        }
        catch (Exception e) {ResourceStore.error("getChannels", e);}
        if (add) {
            Map map = new HashMap();
            map.put("profileid", myEmail);
            map.put("private", true);
            map.put("name", myInfo.toString());
            result.add(map);
        }
        return result;
    }

    /**
     * The form's "username" becomes the channel's "profileid", and the whole form is also sent as
     * "properties". Returns the oid from the server.
     */
    public String setEmailChannel(Map map) throws Exception {
        Map params = new HashMap();
        params.put("type", "Email");
        params.put("name", map.get("name"));
        params.put("profileid", map.get("username"));
        params.put("enabled", map.get("enabled"));
        params.put("properties", map);
        String oid = (String) sendCommand("setChannel", params);
        return oid;
    }

    /**
     * Deletes the channel by the oid that setEmailChannel returned.
     */
    public void deleteEmailChannel(String oid) throws Exception {
        Map params = new HashMap();
        params.put("oid", oid);
        sendCommand("deleteChannel", params);
    }

}
