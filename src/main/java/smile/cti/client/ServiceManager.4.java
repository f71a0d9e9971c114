/*
 * Abstract client-side manager that keeps the user's sessions, contacts and settings and passes
 * call, conference, audio, video and file actions to the server connector and the file loader.
 * Session and message lookups scan the local session map in iterator order. A dialog-id lookup
 * falls back to a server "getSession" command and caches what it returns. Property changes go
 * through setProperty, which stores the value in localProperties, runs checkPropertyAction and
 * then applies a key-specific side effect; it can also persist the map to the home and backup
 * directories. getProperty lets the user's own settings override localProperties, and
 * initProperties replays checkPropertyAction over the loaded map.
 */
package smile.cti.client;
import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.cti.phone.video.DisplayPane;
import smile.util.ResourceStore;

public abstract class ServiceManager {
	/**
	 * Supplies the avatar, files and documents directories and the country code, and receives init
	 * errors from onError.
	 */
	protected ClientConnector client;
	/**
	 * Target of nearly every call, conference, media and line command; most public methods here
	 * forward to it one-to-one.
	 */
	protected ServerConnector server;
	private List<LineInfo> lines;
	protected FileLoader fileLoader;
	/**
	 * Raw name-to-value settings map; saveProperties writes it to properties.ser, and getProperty
	 * falls back to it when the user settings hold no value.
	 */
	private Map localProperties;
	private Map serviceProperties;
	/**
	 * The current user's contact; its settings map takes precedence in getProperty and is pushed
	 * to the server by setUserProperty.
	 */
	private ContactInfo myInfo;
	private File homedir;
	/**
	 * Optional second location for properties.ser; when null, only homedir is written.
	 */
	private File backupdir;
	/**
	 * Restored from the "deltaTime" property in initProperties.
	 */
	private long deltaTime;
	private Map<String,ContactInfo> contacts;
	/**
	 * Keyed by session id; findSessionByDialogId inserts into it while holding its lock.
	 */
	private Map<String,SessionInfo> sessions;
	/**
	 * Checked against the iOS CallKit adapter type in setMute and for the recents and ringtone
	 * keys.
	 */
	private LineEventListener lineEventListener;

	/**
	 * dialogid must be non-null, because equals is called on it. A cache miss asks the server and
	 * stores the built session, so a second call with the same id is answered from the cache. An
	 * empty result returns null without caching. Any exception, including a null result failing on
	 * isEmpty, is logged and yields null.
	 */
	protected SessionInfo findSessionByDialogId(String dialogid){
		Iterator<SessionInfo> itr = sessionsIterator();
			while(itr.hasNext()) {
		SessionInfo session = itr.next();
			if(dialogid.equals(session.getDialogId()))
			return session;
			}
		try{
			Map params=new HashMap();
			params.put("dialogid",dialogid);
			Map result=(Map)sendCommand("getSession",params);
			if(result.isEmpty())
				return null;
			SessionInfo session=createSession(result);
			// The new session is stored under its own session id, not under the dialog id that was
			// searched for.
			synchronized(sessions){
				sessions.put(session.getSessionId(),session);
				}
			return session;
			}
		catch(Exception e){
			ResourceStore.error("findSessionByDialogId",e);
			}
		return null;
		}

	/**
	 * Returns the first session, in iterator order, whose message lookup by this id is non-null.
	 */
	protected SessionInfo getSessionInfoByMessageId(String id) {
		Iterator<SessionInfo> it = sessionsIterator();
		while(it.hasNext()) {
			SessionInfo sessionInfo = it.next();
			MessageInfo messageInfo = sessionInfo.getMessage(id);
			if (messageInfo != null)
				return sessionInfo;
			}
		return null;
		}

	protected MessageInfo getMessageInfo(String id) {
		Iterator<SessionInfo> it = sessionsIterator();
		while(it.hasNext()) {
			SessionInfo sessionInfo = it.next();
			MessageInfo messageInfo = sessionInfo.getMessage(id);
			if (messageInfo != null)
				return messageInfo;
			}
		return null;
		}

	/**
	 * An unknown session id gives null from the map, and the overload below turns that into a null
	 * result.
	 */
	protected MessageInfo getMessageInfo(String id,String sessionid) {
		return getMessageInfo(id,sessions.get(sessionid));
		}

	protected MessageInfo getMessageInfo(String id,SessionInfo sessionInfo) {
		if(sessionInfo==null)
			return null;
		return sessionInfo.getMessage(id);
		}

	/**
	 * Stops after the first session that actually removed the message, and only that session is
	 * passed on to removeSessionMessage.
	 */
	protected void removeMessageInfo(String id) {
		Iterator<SessionInfo> it = sessionsIterator();
		while(it.hasNext()) {
			SessionInfo sessionInfo = it.next();
			MessageInfo messageInfo = sessionInfo.removeMessage(id);
			if (messageInfo != null) {
				removeSessionMessage(sessionInfo,messageInfo);
				return;
				}
			}
		}
	
	/**
	 * Returns the first session whose equalsContacts accepts the collection, or null when none
	 * does.
	 */
	protected SessionInfo findSession(Collection<ContactInfo> contacts) {
		SessionInfo session;
		Iterator<SessionInfo> it = sessionsIterator();
		while(it.hasNext()) {
			session = it.next();
			if (session.equalsContacts(contacts))
				return session;
			}
		return null;
        }

	/**
	 * With no name, a one-to-one session can win immediately only through status 8; otherwise the
	 * newest qualifying session wins.
	 */
	protected SessionInfo findSession(ContactInfo contact) {
		return findSession(contact,null);
		}

	/**
	 * Sessions with status 4 or above are ignored unless they are 7 or 8. A one-to-one session
	 * wins at once when its name matches or its status is 8. Failing that, one-to-one sessions
	 * with status 0 or below that match by party id or toString compete, and the newest
	 * getLastUpdated wins. Example: matches updated at 100 and 200 give the 200 one. A group
	 * session counts only if its dialog type is 3 and the contact is its first party.
	 */
	protected SessionInfo findSession(ContactInfo contact,String name) {
		SessionInfo s1 = null;
		Iterator<SessionInfo> it = sessionsIterator();
		while(it.hasNext()) {
			SessionInfo session = it.next();
			int status=session.getStatus();
			// sessions with status 4 or higher are skipped, except 7 and 8
			if(status >=4 && status!=7 && status!=8)
				continue;
			List<ContactInfo> parties = session.getParties();
			if (parties.contains(contact)) {
				if(parties.size()==1) {
					// && binds tighter than ||, so this reads as (name given and equal to the
					// session name) or (status 8).
					if(name !=null && name.equals(session.getName()) || status==8) {
						s1 = session;
						break;
						}
					// A status-7 one-to-one session fails this test, so it is returned only
					// through the name match above.
					if(session.getStatus()<=0 &&
					(contact.getId().equals(parties.get(0).getId()) || contact.toString().equals(session.toString())) &&
					(s1==null || session.getLastUpdated() > s1.getLastUpdated()))
						s1 = session;
					}
			else if(session.getDialogType()==3) {
				// Only a strictly newer timestamp replaces the candidate, so on a tie the session
				// scanned first is kept.
				if (parties.get(0).equals(contact) && (s1 == null || session.getLastUpdated() > s1.getLastUpdated()))
					s1 = session;
					}
				}
			}
		return s1;
		}

	public int putFile(FileInfo fileInfo) throws Exception {
	 	// The resource name is taken from the FileInfo's own filename, and the file loader's int
	 	// result is returned unchanged.
	 	return fileLoader.putFile(fileInfo.getFilename(),fileInfo.getFile(),fileInfo);
		}

	public int putFile(String resourceName,File file) throws Exception {
		return fileLoader.putFile(resourceName,file,null);
		}

	public int putFile(String resourceName,File file,FileInfo fileInfo) throws Exception {
		return fileLoader.putFile(resourceName,file,fileInfo);
	 	}

	public int putContactImage(ContactInfo contact) throws Exception {
		// The user's own contact is uploaded under "$AVATAR$"; every other contact is uploaded
		// under its global id.
		return putFile(contact.equals(myInfo) ? "$AVATAR$" : contact.getGlobalId(),getAvatar(contact));
		}

	public int setVoicemailPrompt(File file) throws Exception {
		// setVoicemailPrompt, getVoicemailPrompt and deleteVoicemailPrompt all use this same
		// resource name.
		return fileLoader.putFile("$voicemail_greeting$.wav",file,null);
		}

	public File getVoicemailPrompt() throws Exception {
		File file=File.createTempFile("greeting","wav");
		// The greeting is downloaded into a fresh temp file; only a return code of 200 hands that
		// file back, and any other code gives null.
		int c=fileLoader.getFile("$voicemail_greeting$.wav",file,null,new HashMap());
		return (c==200?file:null);
		}

	public void deleteVoicemailPrompt() throws Exception {
		deleteFile("$voicemail_greeting$.wav");
		}

	public void deleteAvatar() throws Exception {
		// Deletes the locally cached avatar, named by the user id plus "ava", and ignores the
		// result before asking the server to delete its copy.
		new File(client.getAvatarsDir(),getUserId()+"ava").delete();
		deleteFile("$AVATAR$");
		}

	public void deleteFile(String fileid) throws Exception {
		Map prms=new HashMap();
		prms.put("id",fileid);
		server.sendIndication("deleteFile",prms);
		}

	public void deleteFiles() throws Exception {
		server.sendIndication("deleteFiles",new HashMap());
		}

	/**
	 * Stores the features map on myInfo and sends the full profile. When CallWaiting is present,
	 * it sets "Incoming lines" and saves: off gives 1, and on gives the server maximum raised to
	 * at least 2. Example: a maximum of 1 with call waiting on becomes 2, and 4 stays 4.
	 */
	public void setOwnerProperties(Map options) throws Exception {
		myInfo.setProperty("features",options);
		sendIndication("setProfile",myInfo.getProperties());
		Boolean callWaiting=(Boolean)options.get("CallWaiting");
		if(callWaiting!=null) {
			int lines=server.getMaxIncomingLines();
			if(!callWaiting.booleanValue())
				lines=1;
			else if(lines<2)
				lines=2;
			setProperty("Incoming lines",lines,true);
			}
		}

	/**
	 * Refreshes features and settings from the server profile; on any failure it reuses the
	 * features cached on myInfo. A missing CallWaiting counts as true. The line count comes from
	 * the same rule as setOwnerProperties. The resolved flag is written back into the returned
	 * map.
	 */
	public Map getOwnerProperties() {
		Map options;
		try {
			Map profile=getProfile(new HashMap());
			options=(Map)profile.get("features");
			myInfo.setProperty("features",options);
			Map settings=(Map)profile.get("settings");
			if(settings !=null)
				myInfo.setProperty("settings",settings);
			}
		catch(Exception ex) {
			options=myInfo.getPropertiesMap("features");
			}
		Boolean callWaiting=(Boolean)options.get("CallWaiting");
		if(callWaiting ==null)
			callWaiting=true;
		int lines=server.getMaxIncomingLines();
		if(!callWaiting.booleanValue())
			lines=1;
		else if(lines<2)
			lines=2;
		try {
			setProperty("Incoming lines",lines,true);
			}
		catch(Exception e) {
			// If saving through setProperty fails, the line limit is still applied to the server
			// directly.
			server.setMaxIncomingLines(lines);
			}
		options.put("CallWaiting",callWaiting);
		return options;
		}

    /**
     * Applies the settings and properties maps from a server message. Each property is set one at
     * a time and is not saved to disk. A failure is logged and the remaining keys are still
     * applied.
     */
    private void userPropertiesSet(Map map) {
		Map settings=(Map)map.get("settings");
		if(settings !=null)
			myInfo.setProperty("settings",settings);
		Map properties=(Map)map.get("properties");
		if(properties !=null) {
			Iterator itr=properties.keySet().iterator();
			while(itr.hasNext()) {
				String key=(String)itr.next();
				// These two keys are skipped, so this path never reaches the System.setProperty
				// copy that checkPropertyAction makes for them.
				if(key.equals("acceptedCNs") || key.equals("noverifycert"))
					continue;
				try {
					setProperty(key,properties.get(key));
					}
				catch(Exception e) {
					toLog(e);
					}
				}
			}
		}

	public void setAssistentPhone(String number) throws Exception {
		Map params=new HashMap();
		// A null number falls back to the user's own number, and only the followme entry is sent.
		if(number==null)
			number=myInfo.getNumber();
		params.put("followme",number);
		sendIndication("setProfile",params);
		}

	public void answerCall(String lineName,boolean video) {
		server.answerCall(lineName,video);
		}

	public void rejectCall(LineInfo line) {
		server.rejectCall(line.getName());
		}

	public void dropCall(LineInfo line) {
		server.dropCall(line.getName());
		}

	public void dropCall(LineInfo li,String hintMessage) {
		server.dropCall(li.getName(),hintMessage);
		}

	protected void makeCall(ContactInfo contact,boolean practise) {
		// User, phone, channel and feature contacts are dialed by number. Any other contact goes
		// through getTrunkNumber and passes its name along.
		if(contact.isUser() || contact.isPhone() || contact.isChannel() || contact.isFeature())
			makeCall(contact.getNumber(),practise,null);
		else
			makeCall(getTrunkNumber(contact.getNumber(),null),practise,contact.getName());
		}

	public void makeConferenceCall(String sessionId,boolean practise) {
		makeCall(sessionId,practise,null);
		}

	public void transferCall(LineInfo line) {
		// Only a line in state 1 is transferred; a line in any other state is dropped.
		if(line.getState()==1)
			server.transferCall2(line.getName());
		else
			server.dropCall(line.getName());
		}

	public void transferCall(ContactInfo contactInfo) {
		// Slot contacts use their "park" property and others their "extension" property; when that
		// is missing, the contact's number is used.
		String number=(String)contactInfo.getProperty(contactInfo.isSlot()?"park":"extension");
		if(number==null)
			number=contactInfo.getNumber();
		server.transferCall(number);
		}

	public void transferCall(String number) {
		// The number is normalized with the client's country code before the transfer.
		server.transferCall(normalizePhoneNumber(number,client.getCountryCode()));
		}

	public void transferCall(String number,String lineName) {
		server.transferCall(normalizePhoneNumber(number,client.getCountryCode()),lineName);
		}

	public void transferCall(String number,LineInfo line) {
		transferCall(number,line.getName());
		}

	public void holdCall() {
		server.holdCall();
		}

	public void holdCall(String lineName) {
		server.holdCall(lineName);
		}

	public void resumeCall() {
		server.resumeCall();
		}

	public void resumeCall(String lineName) {
		server.resumeCall(lineName);
		}

	public void makePushCall(SessionInfo session) {
		// The dial target is the "wss:P" prefix followed by the session id.
		makeCall("wss:P"+session.getSessionId(),false,null);
		}

	public void setActiveLine(String lineName) {
		server.setActiveLine(lineName);
		}

	public void processActionCommand(String name,String command) {
		server.processMenuCommand(name,command);
		}

	public void processActionKey(char name) {
		server.processKey(name);
		}

	public void showLineActionMenu(String lineName,int x,int y) {
		server.lineActionMenu(lineName,x,y);
		}

	public void callToConference(String number) {
		server.callToConference(getTrunkNumber(number,null));
		}

	public void joinToConference(ContactInfo contactInfo) {
		// Contacts with status 4 or above are called by their number; others are called by the
		// trunk form of their primary phone number.
		String number=contactInfo.getStatus()>=4?
			contactInfo.getNumber():getTrunkNumber(contactInfo.getPrimaryPhoneNumber(),null);
		server.callToConference(number);
		}

	public void joinToConference(String lineName) {
		server.joinToConference(lineName);
		}

	public String startSelectorConference(String sessionOrLineName,boolean video) {
		return server.startSelectorConference(sessionOrLineName,video);
		}

	public void addConferenceSpeaker(String name,String lineName) {
		server.addConferenceSpeaker(name,lineName);
		}

	public void removeConferenceSpeaker(String name,String lineName) {
		server.removeConferenceSpeaker(name,lineName);
		}

	public void setConferenceMainSpeaker(String name,String lineName) {
		server.setConferenceMainSpeaker(name,lineName);
		}

	public void setConferenceSpeakersMode(int mode,String lineName) {
		server.setConferenceSpeakersMode(mode,lineName);
		}

	public void setConferencePromptMode(int code,String lineName) {
		server.setConferencePromptMode(code,lineName);
		}

	public void setConferenceLayoutMode(int mode,String lineName) {
		server.setConferenceLayoutMode(mode,lineName);
		}

	public void setConferenceViewMode(int mode,String lineName) {
		server.setConferenceViewMode(mode,lineName);
		}

	public void setConferenceLayout(int layout,String lineName) {
		server.setConferenceLayout(layout,lineName);
		}

	public int getConferenceControlActions(int speakerCount,int secondsInDialogSession,String lineName) {
		return server.getConferenceControlActions(speakerCount,secondsInDialogSession,lineName);
		}

	public void setConferenceControl(int controlCode,String lineName) {
		server.setConferenceControl(controlCode,lineName);
		}

	public void setConferenceBitrate(int bitrate,String lineName) {
		server.setConferenceBitrate(bitrate,lineName);
		}

	public boolean hasActiveCalls() {
		// True as soon as the server's line set reports at least one active line.
		return server.getLines().getActiveLinesCount()>0;
		}

	public String[] getCaptureDeviceNames() {
		return server.getCaptureDeviceNames();
		}

	public List getCameraFormats(String deviceName) {
		return server.getCameraFormats(deviceName);
		}

	public String getCaptureFormat() {
		return server.getCaptureFormat();
		}

	public void setCaptureChannel(String captureName,String sizeStr,String fps) throws Exception {
		server.setCaptureChannel(captureName,sizeStr,fps);
		}

	public String setCaptureChannel(String format,boolean landscape) throws Exception {
		return server.setCaptureChannel(format,landscape);
		}

	public boolean isCapturing() {
		return server.isCapturing();
		}

	public void setCapturing(boolean capturing) {
		server.setCapturing(capturing);
		}

	public void setVideoMode(int mode) {
		server.setVideoMode(mode);
		}

	public int getVideoMode() {
		return server.getVideoMode();
		}

	public void startVideo() {
		server.startVideo();
		}

	public void stopVideo() {
		server.stopVideo();
		}

	public void setDisplayChannel(DisplayPane display) {
		server.getDevice().setDisplayChannel(display);
		}

	public void setLocalView(DisplayPane display) {
		server.getDevice().setLocalView(display);
		}

	public void setAudioSessionState(boolean active) {
		server.setAudioSessionState(active);
		}

	public void setAudioPlaybackChannel(String channelName) throws Exception {
		server.setAudioPlaybackChannel(channelName);
		}

	public String getAudioPlaybackChannel() {
		return server.getAudioPlaybackChannel();
		}

	public void setAudioPagingChannel(String channelName) throws Exception {
		server.setAudioPagingChannel(channelName);
		}

	public String getAudioPagingChannel() {
		return server.getAudioPagingChannel();
		}

	public void setAudioCaptureChannel(String channelName) throws Exception {
		server.setAudioCaptureChannel(channelName);
		}

	public String getAudioCaptureChannel() {
		return server.getAudioCaptureChannel();
		}

	public int getFileDuration(File file) {
		return server.getFileDuration(file);
		}

	public boolean playFile(File file,int duration,int offset,String lineName) throws Exception {
		return server.playFile(file,duration,offset,lineName);
		}

	public void playTone(String name,boolean play) {
		server.playTone(name,play);
		}

	public void stopPlay(String lineName) {
		server.stopPlay(lineName);
		}

	public void stopPlayRing() {
		server.stopPlayRing();
		}

	public void startRecord(OutputStream out) {
		server.startRecord(out);
		}

	public void stopRecord() {
		server.stopRecord();
		}

	public void onMute(boolean mute) {
		server.setMute(mute);
		}

	public void setMute(boolean mute) {
		// When unmuting, the CallKit adapter is told first and then the server. Muting, and onMute
		// in either direction, go to the server only.
		if(!mute && lineEventListener instanceof net.calrora.client.ios.CallKitAdapter)
			((net.calrora.client.ios.CallKitAdapter)lineEventListener).unmute();
		server.setMute(mute);
		}

	public boolean getMute() {
		return server.getMute();
		}

	public void setVAD(boolean enable) {
		server.setVAD(enable);
		}

	public void setPlaybackLevel(float level) {
		server.setPlaybackLevel(level);
		}

	public float getPlaybackLevel() {
		return server.getPlaybackLevel();
		}

	public float getRingLevel() {
		return server.getRingLevel();
		}

	public void setRingLevel(float ringLevel) {
		server.setRingLevel(ringLevel);
		}

	public void setRecordLevel(float recordLevel) {
		server.setRecordLevel(recordLevel);
		}

	public float getRecordLevel() {
		return server.getRecordLevel();
		}

	public Object getServiceProperty(String key) {
		return serviceProperties.get(key);
		}

	public void setDeviceProperties() throws Exception {
		server.setDeviceProperties(localProperties);
		}

	/**
	 * Keys come only from localProperties, but each value is resolved through getProperty, so user
	 * settings override them. A key that exists only in the settings is left out.
	 */
	public Map getProperties() {
		Map properties = new HashMap();
		Iterator itr = localProperties.keySet().iterator();

		while (itr.hasNext()) {
			String key = (String) itr.next();
			properties.put(key, getProperty(key));
			}
		return properties;
		}

	/**
	 * A non-null user setting wins. With myInfo present and no "showavatar" setting, that key
	 * defaults to true. Without myInfo, only localProperties is consulted and there is no default.
	 */
	public Object getProperty(String key) {
		if(myInfo !=null) {
			Object value = myInfo.getSettings().get(key);
			if(value==null && key.equals("showavatar"))
				value=true;
			if (value !=null)
				return value;
			}
		return localProperties.get(key);
		}

	public void setProperty(String key,Object value) throws Exception {
		setProperty(key,value,false);
		}

	/**
	 * The value is stored before anything else, and the previous value is kept for the localcopy
	 * and encrypt_data branches. Keys no branch knows are only stored. A value of the wrong type
	 * fails its cast after it has already been stored.
	 */
	public void setProperty(String key,Object value,boolean save) throws Exception {
		toLog("setProperty "+key+"="+value);
		Object oldvalue=localProperties.put(key,value);
		checkPropertyAction(key,value);
		// true sends state 1 and false sends state 4, together with the termid held in
		// localProperties.
		if(key.equals("showstatus"))
			sendStateIndication(((Boolean)value).booleanValue() ?1: 4,"",-1,(String)localProperties.get("termid"));
		else if(key.equals("Ring device"))
			server.setAudioPagingChannel((String)value);
		else if(key.equals("Speaker device"))
			server.setAudioPlaybackChannel((String)value);
		else if(key.equals("Microphone device"))
			server.setAudioCaptureChannel((String)value);
		else if(key.equals("VAD"))
			server.setVAD(((Boolean)value).booleanValue());
		else if(key.equals("Incoming lines"))
			server.setMaxIncomingLines(((Integer)value).intValue());
		else if(key.equals("Ring tone"))
			server.setRingtone((String)value);
		else if(key.equals("Play Ringtone"))
			server.setRingMode(((Integer)value).intValue());
		else if(key.equals("Auto answer"))
			server.setAutoanswer(((Boolean)value).booleanValue());
		else if(key.equals("terminalType"))
			setTerminalType(((Integer)value).intValue());
		else if(key.equals("sharedocs"))
			;// nothing further to do for sharedocs
		else if(key.equals("exportContacts")) {
			// Only an explicit FALSE removes contacts; true and null do nothing here.
			if(value.equals(Boolean.FALSE))
				removeContacts();
			}
		else if(key.equals("showavatar"))
			setUserProperty(key,value);
		else if(key.equals("push_message")) {
			// Null becomes empty, and an empty push message sets showpushmessages to true.
			if(value==null)
				value="";
            setUserProperty(key,value);
			localProperties.put("showpushmessages",value.toString().length()==0);
			}
		else if(key.equals("localcopy")) {
			if(Boolean.FALSE.equals(value)) {
				// Turning local copy off deletes the cache and writes the dependent keys straight
				// into the map, bypassing setProperty, so restoreAll is not triggered for
				// encrypt_data.
				deleteCache();
				localProperties.put("sharedocs",false);
				localProperties.put("savetogallery",false);
				localProperties.put("encrypt_data",null);
                }
			else if(Boolean.FALSE.equals(oldvalue))
				saveAllMessages();
			}
		else if(key.equals("encrypt_data"))
			restoreAll((String)oldvalue,(String)value);
		else if(key.equals("includesCallsInRecents")) {
			if(lineEventListener instanceof net.calrora.client.ios.CallKitAdapter)
				((net.calrora.client.ios.CallKitAdapter)lineEventListener).includeCallsInRecents((Boolean)value);
			}
		else if(key.equals("ringtoneSound")) {
			if(lineEventListener instanceof net.calrora.client.ios.CallKitAdapter)
				((net.calrora.client.ios.CallKitAdapter)lineEventListener).setRingtoneSound((String)value);
			}
		else if(key.equals("disableGroupChatNotification") || key.equals("disableGroupOutgoingNotification") || key.equals("enableRedirectNotification"))
			setUserProperty(key,value);
		// Saving comes after the side effects, so a throw above leaves the new value in memory but
		// not on disk.
		if(save)
			saveProperties();
		}

	/**
	 * Updates the settings first and sends the whole settings map. If sending fails, the old value
	 * is put back and the exception is rethrown. A key that was absent before is put back as null
	 * rather than removed.
	 */
	private void setUserProperty(String key,Object value) throws Exception {
		Map settings=myInfo.getSettings();
		Object oldval=settings.get(key);
		settings.put(key,value);
		Map map=new HashMap();
		map.put("settings",settings);
		try {
			sendIndication("setUserInfo",map);
			}
		catch(Exception e) {
			settings.put(key,oldval);
			throw e;
			}
		}

    /**
     * Runs on every setProperty and for every key during initProperties. Both autoanswer timer
     * keys schedule a task before the autoanswer permission is recomputed. terminalType sets the
     * server's autoanswer mode here, and setProperty also calls setTerminalType for it.
     */
    private void checkPropertyAction(String key,Object value) throws Exception {
		if(key.equals("Autoanswer"))
			setAllowAutoanswer();
		else if(key.equals("Autoanswer On") || key.equals("Autoanswer Off")) {
			setTimerTask(key,value);
			setAllowAutoanswer();
			}
		else if(key.equals("terminalType"))
			server.setAutoanswerMode(((Integer)value).intValue());
        else if(key.equals("acceptedCNs") || key.equals("noverifycert"))
		System.setProperty(key,String.valueOf(value));
		}

	private void setShareDocs(boolean share) {
		if(client.getFilesDir().equals(client.getDocumentsDir()))
		return;
		if(!share) {
			File[] files=client.getDocumentsDir().listFiles();
			for(int i=0;i<files.length;i++) {
				File file=new File(client.getFilesDir(),files[i].getName());
				files[i].renameTo(file);
				}
			}
		}

	public void saveProperties() {
		// homedir is always written and backupdir only when set, and a failure in one does not
		// stop the other.
		saveProperties(homedir);
		if(backupdir !=null)
			saveProperties(backupdir);
		}

	private void saveProperties(File dir) {
		File file=new File(dir,"properties.ser");
		try {
			saveObject(file,localProperties);
			// After writing, the file is made writable by its owner only.
			file.setWritable(true,true);
			}
		catch(Exception e) {
			toLog("saveProperties - "+e.getLocalizedMessage());
			}
		}

	/**
	 * Replays checkPropertyAction over every stored key, so timers, autoanswer and system
	 * properties match the saved state. setProperty's server side effects are not replayed. Any
	 * Throwable stops the loop at that key and skips restoring deltaTime.
	 */
	public void initProperties() {
		try {
			toLog("localProperties="+localProperties);
			Iterator it=localProperties.keySet().iterator();
			while(it.hasNext()) {
				String key=(String)it.next();
				checkPropertyAction(key,localProperties.get(key));
				}
			Number delta=(Number)localProperties.get("deltaTime");
			if(delta !=null)
				deltaTime=delta.longValue();
			}
		catch(Throwable e) {
			toLog("initProperties - "+e.getLocalizedMessage());
			}
		}

	public void onError(String error) {
		// The file loader's username is cleared before the error is passed to the client.
		fileLoader.setUsername(null);
		client.initError(error);
		}

	public boolean onExit(boolean popup) {
		// The single-argument form always passes true as the second argument.
		return onExit(popup,true);
		}
	}
