/*
 * Holds the state of one call line: its numeric state, connected number, parties, conference
 * membership, recording and transcription flags, and the activity for the current call. setState
 * records the previous state and the inbound direction, starts the connection timer, and wipes
 * per-call data on state 0; it then tells every LineEventListener through stateChanged.
 * setSessionInfo rebuilds the parties from a session and fires identityChanged. toString composes
 * the display name that getDescription and getPartyName build on. The parties set is guarded by
 * synchronizing on the set itself, and listeners sit in a copy-on-write set so notification loops
 * iterate over a snapshot.
 */
package smile.cti.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

public class LineInfo implements LinePane{
    
    private String lineName;
    
    private SessionInfo session;
    
    private Set<ContactInfo> parties;
    
    private int state;
        
    private String description;
    
    private String connectedNumber;
    
    private String trunkid;
        
    private boolean video;
    
    private boolean recording;
    
    private boolean autoanswer;
    
    private long connectionStart;
    
    /**
     * CopyOnWriteArraySet iterators see a snapshot, so a listener can be added or removed while a
     * notification loop is running.
     */
    private Set<smile.cti.client.LineEventListener> listeners = new CopyOnWriteArraySet();
    
    private String conferenceId;
    
    private String conferenceOwner;

    private String callId;

    private String callerName;

    private String calledName;
    
    private String partyName;
    
    private boolean inbound;
    
    private Map callInfo;

    private Activity activity;
    
    /**
     * Parsed from the description when state 8 arrives. It is not cleared by state 0, so it
     * survives until the next state 8.
     */
    private int lastDisconnectCause;
    
    /**
     * Set by each setState(int) call, and by setSessionInfo(SessionInfo, String) when the state is
     * 3 or 5.
     */
    private int previousState;
    
    private boolean mute;
    
    private boolean transcription; // Session transcribing state

    // MyVideo is enabled flag
    private boolean myVideoEnabledFlag;
    
    private boolean wasAnswered;
    
    protected LineInfo(String name){
        super();
        lineName = name;
        parties = new HashSet();
    }
    
    public void addLineEventListener(smile.cti.client.LineEventListener listener){
        // The set would ignore a duplicate anyway; the check only returns early.
        if(listeners.contains(listener)) return;
        listeners.add(listener);
    }

    public void removeLineEventListener(smile.cti.client.LineEventListener listener){    
        listeners.remove(listener);
    }
    
    /**
     * A listener that throws is logged and the loop goes on, so one failing listener never keeps
     * the others from being told.
     */
    protected void notifyListeners(){
        Set set = listeners;
        Iterator itr = set.iterator();
        while(itr.hasNext()){
            try{
                ((LineEventListener)itr.next()).stateChanged(this);
            }
            catch(Exception e){
                ResourceStore.error(this + " notifyListeners: " + e);
            }
        }
    }
    
    /**
     * Returns the line name
     */
    public String getName(){return lineName;}
    
    public Set<ContactInfo> getContacts(){return parties;}
    
    /**
     * Returns the line state
     * @return return code
     */
    public int getState(){return state;}
    
    /**
     * Returns the line description
     */
    public String toString(){
        // A group session's own name takes priority over the party names.
        if(session!=null && session.isGroup()) return session.toString();
        synchronized(parties){
            switch(parties.size()){
                case 0:
                    // With no parties, the description is shown, and the line name when there is
                    // none.
                    return (description!=null) ? description : lineName;
                case 1:
                    // A name set through setPartyName overrides the contact's own name.
                    if(partyName!=null) return partyName;
                    ContactInfo contactInfo = parties.iterator().next();
                    String contactName = contactInfo.toString();
                    final char protocolSeparator = ':';
                    if(session==null) return contactName;
                    String name = session.getName();
                    if(name==null || name.length()== 0) return contactName;
                    // The session name's prefix up to ':' is put in front of the contact name;
                    // e.g. session "sip:bob" with contact "Bob" gives "sip:Bob".
                    int n = name.indexOf(protocolSeparator);
                    if(n==-1) {
                        // Without ':', a '#' is used instead, but only if the character before it
                        // is a letter or digit. "ab#1" gives the prefix "ab#", while "-#1" gives
                        // no prefix.
                        n = name.indexOf('#');
                        if(n > 0 && !Character.isLetterOrDigit(name.charAt(n-1))) n = -1; 
                    }
                    // A separator at index 0 adds no prefix.
                    if(n > 0){
                        String contactPrefix = name.substring(0, n + 1);
                        contactName = contactPrefix + contactName;
                    }
                    return contactName;
                default:
                    String str = "";
                    Iterator itr = parties.iterator();
                    while(itr.hasNext()){
                        contactInfo = (ContactInfo)itr.next();
                        str += contactInfo + ", ";                        
                    }
                    // Names are joined with ", " and the trailing separator is cut off; e.g.
                    // parties A and B give "A, B".
                    return (str.length() > 0) ? str.substring(0, str.length() - 2) : str;                
            }
        }
    }
    
    public String getDescription(){
        // In a conference with known parties, the composed name replaces the stored description.
        if(conferenceId!=null && parties.isEmpty()==false){
            return toString();
        }
        return description;
    }
    
    /**
     * Checks is video enabled for this line
     * @return true if video is enabled
     */
    public boolean isVideoEnabled(){return video;}
    
    /**
     * Returns the connection time
     * @return connection time in sec 
     */
    public int getConnectionTime(){
        // Returns 0 when the line never reached state 3. Otherwise elapsed milliseconds are
        // divided by 1000, e.g. 90500 ms gives 90.
        if(connectionStart==0) return 0;
        return (int)(System.currentTimeMillis() - connectionStart)/1000;
    }

    public long getConnectionStartTimestamp(){
        return connectionStart;
    }

    public boolean isRecording(){return recording;}
    
    /**
     * The flag is stored before the listeners are told; a listener exception is printed and not
     * propagated.
     */
    public void setRecording(boolean rec){
        recording = rec;
        Iterator itr = listeners.iterator();
        while(itr.hasNext()){
            try{
                ((LineEventListener)itr.next()).setRecording(this, rec);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public boolean isTranscribing(){
        return transcription;
    }
    
    /**
     * Same pattern as setRecording: store the flag, then call every listener, printing any
     * exception.
     */
    public void setTranscriptionState(boolean enabled){
        transcription = enabled;
        Iterator itr = listeners.iterator();
        while(itr.hasNext()){
            try{
                ((LineEventListener)itr.next()).setTranscriptionState(this, enabled);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public void setActive(boolean mode){
        // Only swaps between states 4 and 3; any other state is left alone and no listener is
        // called.
        if(mode && state==4){
            state = 3;
            notifyListeners();
        }
        else if(!mode && state==3){
            state = 4;
            notifyListeners();
        }
    }

    public void setState(int state, String description){
        this.description = description;
        // For states 1 and 2, the description doubles as the connected number.
        if(state==2 || state==1) connectedNumber = description;
        else if(state==8){
            video = false;
            // For state 8, video is cleared and the description is read as the disconnect cause.
            // Text that is not a number gives 16 if the line had connected, else 0.
            // connectionStart is still set at this point because only state 0 clears it.
            try{lastDisconnectCause = Integer.parseInt(description);}
            catch(Exception e){lastDisconnectCause = connectionStart>0 ? 16 : 0;}
        }
        setState(state);
    }    
    
    public void setState(int newState){
        // The old state is kept before it is overwritten, so getPreviousState reports the state
        // just left.
        previousState = state;
        state = newState;
        if(state==2){
            // Incoming call received
            inbound = true;
        }
        else if(state==1){
            inbound = false;
            // State 1 with no connected number, or one starting "PICKUP*", returns before
            // notifying. The state is changed, but listeners are not told.
            if(connectedNumber==null || connectedNumber.startsWith("PICKUP*")) return;            
        }
        else if(state==3 && connectionStart==0){
            connectionStart = System.currentTimeMillis();
        }
        else if(state==0){
            mute = false;
            recording = false;
            autoanswer = false;
            transcription = false;
            connectionStart = 0;
            conferenceId = null;
            conferenceOwner = null;
            connectedNumber = null;
            description = null;
            calledName = null;
            callerName = null;
            partyName = null;
            trunkid = null;
            callId = null;
            callInfo = null;
            activity = null;
            session = null;
            parties.clear();
        }
        
        notifyListeners();
        
        // Listeners see state 9 first. Afterwards it is replaced by 5 for a conference or 3
        // otherwise, with no second notification.
        if(state == 9){
            state = isConference() ? 5 : 3; 
        }
    }
    
    public void setStateDescription(String desc){
        description = desc;
        // A "push" prefix turns on auto-answer. A "TRUNK" prefix yields the trunk id between index
        // 5 and the first '*': "TRUNK12*555" gives "12", while "TRUNK*5" has n=5 and leaves
        // trunkid unchanged.
        if(desc != null && desc.startsWith("push")){
            autoanswer = true;
        }
        if(desc != null && desc.startsWith("TRUNK")){
            int n = desc.indexOf("*");
            if(n > 5){
                trunkid = desc.substring(5, n);
            }            
        }

    }
    
    public String getCalledTrunk(){
        return trunkid;
    }
    
    public void setCallProperties(Map map){
        // Video and auto-answer follow whether their keys are present. The call counts as inbound
        // only when "cti.OffHook" is Boolean.FALSE; otherwise the caller and called names keep
        // their earlier values.
        video = map.get("cti.VideoCodec")!=null;
        callId = (String)map.get("cti.CallID");
        boolean isInbound = Boolean.FALSE.equals(map.get("cti.OffHook"));;
        if(isInbound){
            callerName = (String)map.get("cti.CallingName");
            calledName = (String)map.get("cti.CalledName");
        }
        autoanswer = map.get("cti.AUTOANSWER")!=null;
        ResourceStore.toLog(this + " setCallProperties isInbound=" + isInbound + " video=" + video + " callId=" + callId + 
            " callerName=" + callerName + " calledName=" + calledName);        
    }

    public String getCalledName(){
        return calledName;
    }
    
    public String getCallerName(){
        return callerName;
    }
    
    public String getPartyName(){
        String name = toString();
        String number = getConnectedNumber();
        if(callerName!=null && callerName.length()>0 && number!=null &&
            (name.endsWith(number) || number.endsWith(name) || callerName.endsWith(name))) name = callerName;
        return name;
    }
    
    public String getPartyNumber(){
        String number = getConnectedNumber();
        // The caller name is used as the number when it ends with the connected number and differs
        // from the party name.
        if(callerName!=null && callerName.endsWith(number) && !callerName.equals(getPartyName())){
            number = callerName;
        }
        return number;
    }
    
    public void setPartyName(String name){
        partyName = name;
    }

    public void setVideo(boolean on){
        video = on;
    }
    
    /**
     * The LinePane callbacks have no effect in this class.
     */
    public void fireAction(String cmd){
        //Do nothing.
    }
    
    public void showActionMenu(int x, int y, Vector menuItems){
        //Do nothing.
    }

    public void showAnswerActionMenu(int x, int y, Vector fwdNumbers){
        //Do nothing.
    }
    
    public boolean isAutoanswer(){
        return autoanswer;
    }
    
    /**
     * The number becomes both description and connected number, and the caller name is taken from
     * the session name. previousState is overwritten only from state 3 or 5 before the shared
     * setup runs.
     */
    protected void setSessionInfo(SessionInfo sessionInfo, String number){
        description = number;
        connectedNumber = number; 
        callerName = sessionInfo.getName();
        if(state==3 || state==5) previousState = state;
        setSessionInfo(sessionInfo);
    }

    protected void setSessionInfo(SessionInfo sessionInfo){
        session = sessionInfo;
        // A null session only drops the reference; the parties stay and listeners are not called.
        if(session==null) return;
        synchronized(parties){
            parties.clear();
        }
        // Parties are rebuilt only for a non-group session with exactly one party, or for dialog
        // type 3. Otherwise the set stays empty after the clear.
        if(session.isGroup()==false && session.getParties().size()==1 || 
            session.getDialogType()==3){
            ContactInfo contact = session.getParties().iterator().next();
            addContactInfo(contact);
            // Change the connected party
            if(connectedNumber==null || connectedNumber.equals(contact.getUserID())){
                String ext = (String)contact.getProperty("extension");
                if(ext==null) ext = (String)contact.getProperty("ext");
                if(ext!=null) {
                    connectedNumber = ext;
                }
            }
        }
        
        Iterator itr = listeners.iterator();
        while(itr.hasNext()){
            try{
                ((LineEventListener)itr.next()).identityChanged(this);
            }
            catch(Exception e){
                ResourceStore.error(this + " notifyListeners: " + e);
            }
        } 
    }
    
    public SessionInfo getSessionInfo(){
        return session;
    }
    
    protected void addContactInfo(ContactInfo contact){
        synchronized(parties){
            parties.add(contact);
        }
    }

    protected boolean removeContactInfo(ContactInfo contact){
        boolean remove;
        synchronized(parties){
            remove = parties.remove(contact);
        }
        return remove;
    }
    
    /**
     * Searches the session's parties, not this line's own set, and returns false without a
     * session.
     */
    protected boolean containsParty(String userid){
        if(session==null) return false;
        Iterator itr = session.getParties().iterator();
        while(itr.hasNext()){
            if(userid.equals(((ContactInfo)itr.next()).getUserID())) return true;
        }
        return false;
    }

    protected boolean containsParty(ContactInfo contact){
        if(session==null) return false;
        Iterator itr = session.getParties().iterator();
        while(itr.hasNext()){
            if(contact.equals(((ContactInfo)itr.next()))) return true;
        }
        return false;
    }

    protected void setConnectedNumber(String number){
        connectedNumber = number;
    }

    public String getConnectedNumber(){
        // Falls back to the description when no connected number is set.
        return connectedNumber!=null ? connectedNumber : description;
    }

    public void setConferenceId(String id, String owner){
        conferenceId = id;
        conferenceOwner = owner;
        // Clearing the id while in state 5 drops the line to state 3. With a single party, its
        // primary phone number becomes the connected number.
        if(id==null && state==5){
            state = 3;
            if(parties.size()==1) connectedNumber = parties.iterator().next().getPrimaryPhoneNumber();
        }
        // A line in state 0 is not announced.
        if(state!=0) notifyListeners();
    }
    
    public String getConferenceId(){
        return conferenceId;
    }
    
    public String getConferenceOwner(){
        return conferenceOwner;
    }

    public String getCallId(){
        return callId;
    }
    
    public int getLastDisconnectCause(){
        return lastDisconnectCause;
    }
  
    public boolean isInbound(){
        return inbound;
    }

    public boolean isExternal(){
        return session!=null && session.isExternal();
    }
    
    public boolean isConference(){
        // A conference is either a known conference id or more than one party.
        return conferenceId!=null || parties.size()>1;
    }

    public int getPreviousState(){
        return previousState; 
    }

    public Activity getActivity(){
        // Built lazily, labelled by direction, with the first party's user ID and the session id.
        // It stays cached until state 0 or a setter replaces it.
        if(activity==null){
            activity = new Activity(inbound ? "inbound" : "outbound"); 
            if(parties.isEmpty()==false) activity.setUserId(parties.iterator().next().getUserID());
            if(session!=null) activity.setSessionId(session.getSessionId());
        }
        return activity;
    }
    
    protected void setActivity(Activity activity){
        this.activity = activity;
    }
    
    protected void setActivity(Map activityMap){
        activity = new Activity(activityMap);
        String userid = (String)activityMap.get("userid");
        if(userid==null) return;
        // When the map carries a userid, a session must be set, since its parties are searched.
        // The activity is attached to the matching party only if it has an id, and then gets the
        // session id if it has none.
        Iterator itr = session.getParties().iterator();
        while(itr.hasNext()){
            ContactInfo party = (ContactInfo)itr.next();
            if(userid.equals(party.getUserID())){
                if(activity.getId()==null) return;
                party.addActivity(activity);
                if(activity.getSessionId()==null) activity.setSessionId(session.getSessionId());
                return;
            }
        }
    }

    public Map getCallInfo(){
        if(callInfo==null) return null;
        Map actmap = (Map)callInfo.get("activity");
        // The current activity's subject and comment are copied into the stored "activity" map, so
        // edits made through getActivity show up in the returned map.
        actmap.put("subject", activity.getSubject());
        actmap.put("comment", activity.getComment());
        return callInfo;
    }
    
    protected boolean setCallInfo(Map params){
        // Returns false only when there is no session; every other path returns true. The activity
        // is attached to the party whose user ID matches, provided the activity has an id.
        if(session==null) return false;
        Map actmap = (Map)params.get("activity");
        callInfo = params;
        activity = new Activity(actmap);
        if(activity.getSessionId()==null) activity.setSessionId(session.getSessionId());
        String userid = (String)actmap.get("userid");
        if(userid==null) return true;
        Iterator itr = session.getParties().iterator();
        while(itr.hasNext()){
            ContactInfo party = (ContactInfo)itr.next();
            if(userid.equals(party.getUserID())){
                if(activity.getId()==null) return true;
                party.addActivity(activity);
                return true;
            }
        }
        return true;
    }
        
    // Microphone mute flag
    public void setMute(boolean mode){
        mute = mode;
    }
    
    public boolean getMute(){
        return mute;
    }

    public boolean isMyVideoEnabledFlag(){
        return myVideoEnabledFlag;
    }

    public void setMyVideoEnabledFlag(boolean myVideoEnabledFlag){
        this.myVideoEnabledFlag = myVideoEnabledFlag;
    }
    /**
     * This flag is not reset by state 0.
     */
    public void setWasAnswered(boolean mode){
        wasAnswered = mode;
    }
    
    public boolean isWasAnswered(){
        return wasAnswered;
    }
}
