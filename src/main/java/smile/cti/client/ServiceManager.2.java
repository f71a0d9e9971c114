/*
 * Keeps the client's state for a CTI server session (own profile, contacts, chat sessions, contact
 * groups and phone lines) and mirrors it to a local cache under filedir, optionally encrypted per
 * the "encrypt_data" property. Server commands enter through processCommand, which dispatches by
 * method name and forwards unknown ones to the client connector. Outgoing calls go through
 * sendCommand and sendIndication, which briefly wait for a pending connection. connectionSet and
 * connectionLost drive the online flag, the resync of missed events from the last saved timestamp,
 * and the periodic log and unsent-message timers. Clock skew is kept in deltaTime so server
 * timestamps can be mapped to local time.
 */
package smile.cti.client;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.cti.phone.LinePane;
import smile.util.ConnectionInfo;
import smile.util.Utils;

/**
 * Client endpoint for CTI server.
 * This is main class for server interactions.
 */

public abstract class ServiceManager {

	protected ClientConnector client;
	protected ServerConnector server;
	/** lines */
	private List<LineInfo> lines;
	protected FileLoader fileLoader;
	protected boolean localConfmode;
	private Map localProperties;
	
	private ContactInfo myInfo;
	private String userlogin;
	private File homedir;
	private File filedir;
	private File backupdir;
	
	/**
	 * Offset added to a server timestamp to get local time; for example, with deltaTime 2000,
	 * server time 8000 maps to local 10000.
	 */
	private long deltaTime; // localTime - serverTime
	/** synchronized time */
	private long lastSavedTime=-1;
	/**
	 * Timestamp of the last save that reached disk; saveObjects_ rolls lastSavedTime back to it on
	 * failure, and connectionSet uses it as the "since" bound for getEvents.
	 */
	private long lastSavedTimeBak;
	
	private Map<String,ContactInfo> numbers; // <number, ContactInfo>
	private Map<String,ContactInfo> contacts; // <userid, ContactInfo>
	private Map<String,SessionInfo> sessions; // <sessionid, SessionInfo>
	private Map<String,Map> contactgroups;
	private boolean startedOnline;
	private boolean online;
	private TimerTask saveTask;
	private TimerTask logTask;
	private LineEventListener lineEventListener;
	private KeyStore keyStore;
	/**
	 * Maps a file path to its already decrypted temporary copy, which restore reuses instead of
	 * decrypting again.
	 */
	private Map<String,File> tmpFiles;
	private char[] pass; // password for keyStore
	
	/**
	 * Schedule saving of all objects in local cache.
	 */
	
	private void saveObjects() {
		// A missing "localcopy" value still allows saving; only an explicit FALSE turns local
		// caching off.
		if (Boolean.FALSE.equals(localProperties.get("localcopy")))
			return;
		// The timestamp advances only while connected in online mode, so an offline save does not
		// move the resync bound past events not yet fetched.
		if (online && startedOnline)
			lastSavedTime = getServerTime();
		
		// Debounces writes: while a task is pending, further calls only update lastSavedTime, so
		// calls within the 3 s window coalesce into one write.
		if (saveTask==null) {
			saveTask = new TimerTask() {
				public void run() {
				    // The write runs on its own thread so disk and encryption work does not block
				    // the shared timer; clearing saveTask afterwards lets the next call schedule a
				    // new save.
				    new Thread(){
				    	public void run() {
						    saveObjects_();
						    saveTask = null; 
				    	}
				    }.start();
				}				
			};
			try {
				Utils.getTimer().schedule(saveTask, 3000L);
			} catch (Exception e) {
				toLog("saveObjects() - "+e);
			}				
		}		
	}

	/** Saves client data in local storage */
	
	private void saveObjects_() {
		// Profile, contacts, sessions, contact groups, the save timestamp and the clock offset go
		// into one map written to objects.ser; session messages are stored in separate per-session
		// files.
		Map localObjects = new HashMap();
		localObjects.put("profile",myInfo);
		localObjects.put("contacts",contacts);
		localObjects.put("sessions",sessions);
		localObjects.put("timestamp",lastSavedTime);
		localObjects.put("delta",new Long(deltaTime));
		localObjects.put("contactgroups", contactgroups);
		toLog("saveObjects timestamp="+lastSavedTime);
		try {
			File file = new File(filedir,"objects.ser");
			saveObject( file, localObjects, (String)localProperties.get("encrypt_data"));
			toLog("saveObjects file="+file+" size="+file.length());
			lastSavedTimeBak = lastSavedTime;			
		} catch (Throwable e) {
			toLog("saveObjects: "+e);
			// On failure the timestamp reverts, so the next resync asks the server for everything
			// after the last save that succeeded.
			lastSavedTime = lastSavedTimeBak;			
		}
	}
	
	/** @return iterator for clone of contacts */
	
	protected Iterator contactsIterator() {
		synchronized (contacts) {
			// Returns an iterator over a snapshot, so callers can loop without holding the lock
			// while other threads change the map; the cast requires the map to be a HashMap, which
			// reloadObjects keeps.
			Map clone = (Map)((HashMap)contacts).clone();
			return clone.values().iterator();
		}
	}
		
	/** @return iterator for clone of sessions */
	
	protected Iterator sessionsIterator() {
		synchronized (sessions) {
			Map clone = (Map)((HashMap)sessions).clone();
			return clone.values().iterator();
		}
	}
	
	/**
	 * Explicity save sessions and messages in local cache
	 */
	
	private void saveAllMessages() {
		// Writes the object map, then writes every session's in-memory message list to a file
		// named by its session id, under the sessions lock.
		saveObjects_();
		synchronized (sessions) {
			for (Iterator itr=sessions.values().iterator(); itr.hasNext();) {
				SessionInfo sessionInfo = (SessionInfo)itr.next();
				try {
					saveObject(new File(filedir,sessionInfo.getSessionId()), sessionInfo.getMessages(), 
							(String)localProperties.get("encrypt_data"));
				} catch (Exception e) {
					toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+e);
				}
			}
		}
	}
	
	/** Load session messages from local storage */
	
	private List loadSessionMessages(SessionInfo sessionInfo) {
		// Returns null when there is no id or no file, which callers treat as "nothing stored"; a
		// read failure instead yields an empty list.
		if (sessionInfo.getSessionId()==null)
			return null;
		File file = new File(filedir,sessionInfo.getSessionId());
		if (!file.exists())
			return null;
		try {
			return (List)loadObject( file, (String)localProperties.get("encrypt_data"));
		} catch (Exception e) {
			toLog("loadSessionMessages: "+e);
			return new ArrayList();
		}			
	}
	
	/** Save session messages in local storage */
	
	private void saveSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update) {
		// An empty update writes nothing.
		if (Boolean.FALSE.equals(localProperties.get("localcopy")) || update.isEmpty())
			return;
		// Sessions not in the sessions map are not cached.
		if (!sessions.containsKey(sessionInfo.getSessionId()))
			return;
		synchronized (sessionInfo) {
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			// With no stored file, the whole in-memory list is written rather than merged.
			if (stored==null) {
				stored = sessionInfo.getMessages();
			}
			else {
				// Merges by equality: a message with status 8 is removed from the stored list, an
				// equal message replaces the stored one in place, and any other message is
				// appended.
				for (int i=0; i<update.size(); i++) {
					MessageInfo mi = update.get(i);
					if (mi.getStatus()==8) {
						stored.remove(update.get(i));
						continue;
					}
					int n = stored.indexOf(mi);
					if (n==-1)
						stored.add(mi);
					else
						stored.set(n, mi);
				}
				try {
					// If sorting throws, the method returns without writing, leaving the file as
					// it was.
					Collections.sort(stored);
				} catch (Exception e) {
					return;
				}
			}
			try {
				saveObject(new File(filedir,sessionInfo.getSessionId()), stored, 
						(String)localProperties.get("encrypt_data"));
				toLog(sessionInfo+" saveSessionMessages "+update.size()+" stored="+stored.size());
			} catch (Exception e) {
				toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+e);
				e.printStackTrace();
			}			
		}
	}

	/** Save session message in local storage */
	
	private void saveSessionMessage(SessionInfo sessionInfo, MessageInfo mi) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy")))
			return;
		// Locking on the session serializes the read-modify-write of its file with the other
		// per-session save and remove methods.
		synchronized (sessionInfo) {
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored==null) {
				stored = new Vector();
			}
			int n = stored.indexOf(mi);
			if (n==-1) {
				stored.add(mi);
				// When a new message is appended after a MenuInfo, the earlier message's menu is
				// removed; for example, with stored [menu, text] and a new reply, removeMenu is
				// called on the menu message before saving.
				if (stored.size()>1) {
					MessageInfo prevmess = (MessageInfo)stored.get(stored.size()-2);
					if (prevmess instanceof MenuInfo) {
						((MenuInfo)prevmess).removeMenu();
					}
				}
			}
			else
				stored.set(n, mi);
			try {
				saveObject(new File(filedir,sessionInfo.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
			} catch (Exception e) {
				toLog("saveSessionMessage: "+e);
			}			
		}
	}

	/** Remove session messages in local storage */
	
	private void removeSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy")))
			return;
		synchronized (sessionInfo) {
			List<MessageInfo> stored = loadSessionMessages(sessionInfo);
			if (stored==null)
				return;
			// A null update clears the whole stored list; otherwise only the equal messages are
			// removed and the rest is rewritten.
			if (update==null)
				stored.clear();
			else
				for (int i=0; i<update.size(); i++)
					stored.remove(update.get(i));
			try {
				saveObject(new File(filedir,sessionInfo.getSessionId()), stored, 
						(String)localProperties.get("encrypt_data"));
			} catch (Exception e) {
				toLog("removeSessionMessages: "+e);
			}			
		}
	}
	
	/** Remove session message in local storage */
	
	private void removeSessionMessage(SessionInfo sessionInfo, MessageInfo mi) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy")))
			return;
		synchronized (sessionInfo) {
		List<MessageInfo> stored = loadSessionMessages(sessionInfo);
		if (stored==null)
			return;
		stored.remove(mi);
		try {
			saveObject(new File(filedir,sessionInfo.getSessionId()), stored, 
					(String)localProperties.get("encrypt_data"));
		} catch (Exception e) {
			toLog("removeSessionMessage: "+e);
		}
		}
	}
	
	
	/** Remove all sessions in local storage */
	
	private void removeAllMessages() {
		// Clears messages in memory and deletes each session's file; the session entries
		// themselves stay in the map.
		synchronized  (sessions) {
			for (Iterator itr=sessions.values().iterator(); itr.hasNext();) {
				SessionInfo sessionInfo = (SessionInfo)itr.next();
				sessionInfo.removeAllMessages();
				new File(filedir,sessionInfo.getSessionId()).delete();
			}
		}
	}
	
	/** Restore local storage (after change property "encrypt_data") */
	
	private void restoreAll(String oldenc, String newenc) throws Exception {
		if (Boolean.FALSE.equals(localProperties.get("localcopy")))
			return;
		// Nothing to do when the new setting equals the old one; if both are null the
		// re-encryption pass still runs.
		if (newenc!=null && newenc.equals(oldenc))
			return;
		toLog("restoreAll oldenc="+oldenc+" newenc="+newenc+" keyStore="+keyStore+" pass="+pass);
		
		// The key store is loaded before any decrypt or encrypt step needs it.
		if (keyStore==null)
			loadKeyStore(pass);
		
		saveObjects_();
		
		synchronized (sessions) {
			for (Iterator itr=sessions.values().iterator(); itr.hasNext();) {
				SessionInfo sessionInfo = (SessionInfo)itr.next();
				File imageFile = sessionInfo.getImageFile();
				if (imageFile!=null && imageFile.exists()) 
					restore(imageFile, oldenc, newenc);
				
				File file = new File(filedir,sessionInfo.getSessionId());
				if (!file.exists())
					continue;
				try {
					// The bound defaults to now, so with no in-memory messages every stored
					// message older than the present is taken.
					Long since = new Long(System.currentTimeMillis());
					MessageInfo firstMessage = (MessageInfo)sessionInfo.getFirstMessage();
					if (firstMessage!=null)
						since = firstMessage.getTime(); // do not reload messages below bound
					// Stored messages earlier than the first in-memory one are read with the old
					// key and handed to the session; the loop stops at the first stored message at
					// or after the bound, relying on the stored list being in time order. Example:
					// bound 1000 and stored times 200, 600, 1000, 1500 collect 200 and 600.
					List<MessageInfo> stored = (List)loadObject(file, oldenc);
					if (stored!=null) {
						List messages = new ArrayList(); 
						for (int i=0; i<stored.size(); i++) {
							MessageInfo messageInfo = (MessageInfo)stored.get(i);
							if (messageInfo.getTime()>=since.longValue())
								break;
							messages.add(messageInfo);
						}
						sessionInfo.addMessages(messages, false);
					}
					// Each file attachment is re-encrypted, then the full message list is written
					// back under the new setting.
					List<MessageInfo> messages = sessionInfo.getMessages();
					for (int i=0; i<messages.size(); i++) {
						MessageInfo messageInfo = (MessageInfo)messages.get(i);
						if (messageInfo instanceof FileInfo) {
							restore((FileInfo)messageInfo, oldenc, newenc);
						}
					}
					saveObject(file, messages, newenc);
				} catch (Exception e) {
					toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+e);
				}
			}
		}
		// Contact and own profile images are re-encrypted after the sessions, each under its own
		// lock scope.
		synchronized (contacts) {
			for (Iterator itr=contacts.values().iterator(); itr.hasNext();) {
				ContactInfo contactInfo = (ContactInfo)itr.next();
				File imageFile = contactInfo.getImageFile();
				if (imageFile!=null && imageFile.exists()) 
					restore(imageFile, oldenc, newenc);
			}
		}
		File imageFile = myInfo.getImageFile();
		if (imageFile!=null && imageFile.exists()) 
			restore(imageFile, oldenc, newenc);
	}
	
	/** Restore file of message and set its new encryption status on success */
	
	private void restore(FileInfo fileInfo, String oldenc, String newenc) {
		// The "file-encrypted" flag is updated only when the file was actually rewritten.
		if (restore(fileInfo.getFile(), oldenc, newenc))
			fileInfo.setProperty("file-encrypted",newenc!=null);
	}
	
	/** @return true if success */
	
	private boolean restore(File file, String oldenc, String newenc) {
		if (file==null || !file.exists()) 
			return false;
		boolean ok = false;
		try {
			// With an old setting, the decrypted copy replaces the original file; with a new
			// setting, the file is then encrypted in place. Both null returns false without
			// touching the file.
			if (oldenc!=null) {
				File tmp = (File)tmpFiles.get(file.getPath());
				if (tmp==null)
					tmp = decrypt(file, oldenc);
				ok = file.delete() &&  tmp.renameTo(file);
			} 
			if (newenc!=null) {
				saveFile(file,file,newenc);
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any error in the middle of the process deletes the file rather than leave it half
			// converted.
			file.delete(); // file is corrupted
		}
		toLog("restore="+ok+" file="+file);
		return ok;
	}
	
	
	
	
	/**
	 * Get application name.
	 * @return application name
	 */
	
	public String getApplicationName() {
		return client.getApplicationName();
	}
	
	/**
	 * Set folder for system sounds.
	 * @param dir local file system directory
	 */
	
	public void setSystemSoundsDir(String dir) {
		server.setSystemSoundsDir(dir);
	}
	
	/** Send command to another server */
	
	public Map sendCommand(String server, String method, Map params) throws Exception {
		// Goes through fileLoader with an explicit server address, so it does not depend on the
		// online state.
		return fileLoader.sendCommand(server, method, params);
	}
	
	public Object sendCommand(String method, Map params) throws Exception {
		// Default reply timeout is 10000 ms.
		return sendCommand(method,params,10000L);
	}
	
	public Object sendCommand(String method, Map params, long timeout) throws Exception {
		// While a connection attempt is under way, waits on this object up to 5 s; connectionSet's
		// notifyAll ends the wait early. If still offline afterwards, it throws
		// IllegalStateException("NotConnected").
		if (!online) {
			if (server.isConnecting())
				synchronized (this) {
					wait(5000L);
				}
			if (!online)
				throw new IllegalStateException("NotConnected");
		}
		return server.sendCommand(method, params, timeout);
	}
	
	
	public void sendIndication(String method, Map params) throws Exception {
		// Uses the same wait-then-fail rule as sendCommand, but sends without awaiting a reply.
		if (!online) {
			if (server.isConnecting())
				synchronized (this) {
					wait(5000L);
				}
			if (!online)
				throw new IllegalStateException("NotConnected");
		}
		server.sendIndication(method, params);
	}
		
	/**
	 * Process command from server.
	 * If command is not recognized by default implementation, than
	 * it is passed to the client by method <code>commandReceived</code>.
	 * 
	 * @param method server method
	 * @param parameters parameters
	 * @throws Exception on processing request
	 */
	
	protected void processCommand(String method, Map parameters) throws Exception {
		toLog("processCommand "+method);
		
		// Dispatch is by exact method name; names not matched below are forwarded to the client.
		if (method.equals("state"))
			processState(parameters);
		
		// command interface
		else if (method.equals("callinfo"))
			processCallInfo(parameters);
		else if (method.equals("events"))
			processEvents(parameters);
		else if (method.equals("message"))
			processMessage(parameters);
		else if (method.equals("command"))
			processCommand(parameters);
		else if (method.equals("delivery"))
			messageDelivered(parameters);
		else if (method.equals("read"))
			messageRead(parameters);
		else if (method.equals("typing") || method.equals("messageTyped"))
			messageTyped(parameters);
		
		else if (method.equals("conferenceStart"))
			processConferenceStart(parameters);
		else if (method.equals("conferenceStop"))
			processConferenceStop(parameters);
		else if (method.equals("conferenceUpdate"))
			processConferenceUpdate(parameters);
		
		else if (method.equals("terminate"))
			terminate(parameters);
		else if (method.equals("trunkState"))
			trunkState(parameters);
		else if (method.equals("sessionUpdated"))
			sessionUpdated(parameters);
		else if (method.equals("sessionDeleted"))
			sessionDeleted(parameters);
		else if (method.equals("imageChanged"))
			imageChanged(parameters);
		else if (method.equals("messageUpdated"))
			messageUpdated(parameters);
		else if (method.equals("messageDeleted"))
			messageDeleted(parameters);
		else if (method.equals("contactRequested"))
			contactRequested(parameters);
		else if (method.equals("contactAccepted"))
			contactAccepted(parameters);
		else if (method.equals("contactRejected"))
			contactRejected(parameters);
		else if (method.equals("contactCreated"))
			contactCreated(parameters);
		else if (method.equals("contactUpdated"))
			contactUpdated(parameters);
		else if (method.equals("contactDeleted"))
			contactDeleted(parameters);
		
		else if (method.equals("voiceRecording")) {
			// A false return leads to one retry after one second; the second result is ignored.
			if (!setRecordingIndication(parameters)) {
				Thread.sleep(1000);
				setRecordingIndication(parameters);
			}
		}
		else if (method.equals("voiceTranscription")) {
			if (!setTranscriptionIndication(parameters)) {
				Thread.sleep(1000);
				setTranscriptionIndication(parameters);
			}
		}
		
		else if (method.equals("conferenceCreated"))
			conferenceCreated(parameters);
		else if (method.equals("conferenceDeleted"))
			conferenceDeleted(parameters);
		else if (method.equals("conferenceUpdated"))
			conferenceUpdated(parameters);
		else if (method.equals("conferenceUpdateRequest"))
			conferenceUpdateRequest(parameters);
		else if (method.equals("contactGroupCreated") || method.equals("contactGroupUpdated") || method.equals("contactGroupDeleted")) {
			setContactGroup(parameters);
		}
		else if (method.equals("serviceContactDeleted")) {
			serviceContactDeleted(parameters);
		}
		else {
			// userPropertiesSet is applied locally and then also forwarded to the client.
			if (method.equals("userPropertiesSet"))
				userPropertiesSet(parameters);
			client.commandReceived(method, parameters);
		}
	}
	
	/**
	 * Create line control pane with listener for line events
	 * @param lineName name of line
	 * @param listener listener added to the line
	 * @return line pane for graphical controls
	 */

	public LinePane createLinePane(String lineName, LineEventListener listener) {
		// The returned LineInfo is kept in lines; it gets the caller's listener and, if set, the
		// shared lineEventListener.
		LineInfo lineInfo = new LineInfo(lineName);
		lines.add(lineInfo);
		lineInfo.addLineEventListener(listener);
		if (lineEventListener!=null)
			lineInfo.addLineEventListener(lineEventListener);
		return lineInfo;
	}
	
	public boolean getLocalConferenceMode() {
		return localConfmode;
	}
	
	protected List<LineInfo> getLines() {
		// Returns the live list, not a copy.
		return lines;
	}
	/**
	 * Get names of lines
	 * @return list of line names or empty list
	 */
	
	public List<String> getLineNames() {
		List<String> names = new Vector();
		for (int i=0; i<lines.size(); i++) {
			LineInfo lineinf = (LineInfo)lines.get(i);
			names.add(lineinf.getName());
		}
		return names;
	}
	
	public LineInfo getLine(String name) {
		// Linear search by name; returns null when no line matches, and a null name throws
		// NullPointerException.
		for (int i=0; i<lines.size(); i++) {
			LineInfo lineinf = (LineInfo)lines.get(i);
			if (name.equals(lineinf.getName()))
				return lineinf;
		}
		return null;
	}
	
	protected long getLocalTime(long timestamp) {
		return timestamp+deltaTime;		
	}
	
	protected long getLocalTimeOffset() {
		return deltaTime;		
	}
	
	protected long getServerTime() {
		// Subtracts the offset to turn local time into server time, the inverse of getLocalTime.
		return System.currentTimeMillis()-deltaTime;		
	}
	
	
	/**
	 * On connection to CTI server this method is called from remote endpoint.
	 * If you override this method then you have to call <code>super.connectionSet()</code>
	 * in overridden method.
	 */
	
	public void connectionSet() {
		server.connectionSet();
		// Setting online before notifyAll lets threads blocked in sendCommand or sendIndication
		// see the connected state when they wake.
		online = true;
		synchronized (this) {
			notifyAll();
		}
		toLog("connectionSet lastSavedTime="+lastSavedTime+" startedOnline="+startedOnline+
				" state="+(myInfo!=null? myInfo.getState() : null));
		
		if (startedOnline) {
			// Restores the saved state if it is nonzero, otherwise reports state 1.
			if (myInfo!=null && myInfo.getState()!=0) 
				stateChanged(myInfo.getState());
			else
				stateChanged(1);
			client.connectionSet();
	
			// Catch-up: fetches events since the last successful save, retrying every 500 ms until
			// one attempt succeeds. If failures continue beyond 10 minutes (mobile) or 1 minute
			// since the last registration, online is set false and the timers below are not
			// started.
			if (lastSavedTime>0) {
				long since = lastSavedTimeBak;
				long timeout = isMobileVersion() ? 10*60000L : 60000L;
				
		    	while (online) {
					try {
						Thread.sleep(500);
						getEvents(since);
						break;
					} catch (Exception e) {
						toLog(e);
						if ((System.currentTimeMillis() - server.getLastRegistrationTime()) > timeout) {
							online = false;
							break;
						}
					}
				}
			}		
		}
		if (online) {
			setUnsentTask(5000L);

			// Any previous log task is cancelled first so only one runs; the new task starts after
			// 1 s and repeats every 3 s, each run sending on its own thread.
			if (logTask != null)
				try { logTask.cancel(); } catch (Exception e) {}
			logTask = new TimerTask() {
				public void run() {
					new Thread(){
						public void run() {
							sendLog();
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(logTask, 1000, 3000);
		}
	}
	
	public void connectionLost() {
		online = false;
		client.stateChanged(0);
		// States 3 and 4 are kept across a disconnect; any other state becomes 0.
		if (myInfo!=null && (myInfo.getState()!=3 && myInfo.getState()!=4))
			myInfo.setState(0);
		
		if (logTask != null) {
			try { logTask.cancel(); } catch (Exception ex) {}
			logTask = null;
		}

		toLog("connectionLost");
	}
	
	
	public String getUserId() {
		return myInfo!=null ? myInfo.getUserID() : null;
	}
	
	public String getUserExtension() {
		if (myInfo==null)
			return null;
		String ext = (String)myInfo.getProperty("extension");
		// Falls back to the "ext" property when "extension" is absent.
		if (ext==null)
			ext = (String)myInfo.getProperty("ext");
		return ext;
	}
	
	/** @return current status of user */
	public int getUserState() {
		return myInfo!=null ? myInfo.getState() : 0;
	}
	
	/** @return connection info or null */
	
	public ConnectionInfo getConnectionInfo() {
		return server.getConnectionInfo();
	}
	
	
	/**
	 * Unregister on server
	 */
	
	public void unregister() {
		server.unregister(true);
	}
		
	
	public void deleteTmpDir() {
		// Deletes only the top-level entries of the temp dir; subdirectories with content are not
		// removed.
		File[] tmps = client.getTempDir().listFiles();
		if (tmps!=null) {
			int c=0;
			for (int i=0; i<tmps.length; i++)
				if (tmps[i].delete()) c++;
			toLog("deleteTmpDir delete "+c+" files from "+tmps.length);
		}
	}
	
	public void deleteUser(String termid) throws Exception {
		// Local cleanup happens before the server command, so it has already run even if
		// sendCommand throws.
		deleteCache();
		
		// File.delete removes a directory only when it is empty, so anything left in filedir keeps
		// it.
		filedir.delete(); // delete file only if empty 
		new File(homedir,"properties.ser").delete();
		if (backupdir!=null)
			new File(backupdir,"properties.ser").delete();
		
		Map map = new HashMap();
		if (termid!=null)
			map.put("termid", termid);
		sendCommand("deleteUser",map);
	}
		
	
	private void deleteCache() {
		deleteTmpDir();
		removeAllMessages();
		clearDir(filedir);
		clearDir(client.getCacheDir());
		clearDir(client.getFilesDir());
	}
	
	/**
	 * Recurses into subdirectories but deletes only files, returning how many were removed; a null
	 * dir or an unreadable listing counts as 0.
	 */
	private int clearDir(File dir) {
		if (dir==null)
			return 0;
		int c=0;
		File[] files = dir.listFiles();
		if (files!=null)
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory())
					c += clearDir(files[i]);
				else
					if (files[i].delete()) c++;
			}
		toLog("delete "+c+" files from "+dir);
		return c;
	}
	
	protected void reloadObjects() throws Exception {
		toLog("reloadObjects");
		Map params = new HashMap();
		// Asks for every object from time 0; the local cache is cleared only after this call
		// returns, so a failed request leaves the cache intact.
		params.put("since", new Integer(0));
		params.put("termid", client.getTerminalId());
		params.put("devinfo", client.getTerminalInfo());
		params.put("type", localProperties.get("terminalType"));
		Map result = (Map)sendCommand("loadObjects", params);

		deleteCache();
		
		contacts = new HashMap(); // <userid, ContactInfo>
		sessions = new HashMap(); // <sessionid, SessionInfo>
		numbers = new Hashtable(); // <number, ContactInfo>
		contactgroups = new HashMap();
		
		// Both timestamps are reset so the next save and resync start from a clean bound.
		lastSavedTimeBak = 0L;
		lastSavedTime = 0L;
		
		initObjects(result);
		initLoad(0L);

		
		toLog("reloadObjects OK");
	}
	
	
	/**
	 * Check login
	 * @param serverAddress CTI server address or null
	 * @param login login
	 * @return result map
	 * @throws Exception on bad request
	 */
	
	public Map findLogin(String serverAddress, String login) throws Exception {
		Map prms = new HashMap();
		prms.put("login", login);
		return sendCommand(serverAddress, "findLogin", prms);
	}
	
	
	/**
	 * Register user.
	 * @param serverAddress CTI server address
	 * @param map user data.
	 * Use key <code>oauth</code> to send OAuth token. 
	 * @return result map
	 * @throws Exception on error
	 * @see #connectionSet
	 */
	
	public Map signUp(String serverAddress, Map map) throws Exception {
		// Signing up while logged in first exits and drops the stored terminal password, so the
		// new registration starts without the previous login.
		if (userlogin!=null) {
			onExit(false, false);
			localProperties.remove("termpass");
			startedOnline = false;
			userlogin = null;
		}
		// Presence of "code", "callback" or "oauth" means the registration is being completed;
		// otherwise a new request is made with terminal id, device info and language.
		String method = map.containsKey("code") || map.containsKey("callback") || map.containsKey("oauth") ? "registrationComplete" : "registrationRequest";
		if (method.equals("registrationRequest")) {
			map.put("termid", client.getTerminalId());
			map.put("devinfo", client.getTerminalInfo());
			map.put("language", Locale.getDefault().getLanguage());
		}
		else if (map.containsKey("oauth")) {
			map.put("termid", client.getTerminalId());
		}
		
		map.put("country", Locale.getDefault().getCountry());
		
		toLog("signUp method="+method+" params="+map);
		Map result = sendCommand(serverAddress, method, map);
		// The terminal password is removed from the result, so it is neither logged nor returned,
		// and is saved as a char array in the properties.
		String termpass = (String)result.remove("termpass");
		if (termpass!=null) {
			localProperties.put("termpass",termpass.toCharArray());
			saveProperties();
		}
		
		Integer code = (Integer)result.get("code");
		// Only result code 0 sets the profile from the reply.
		if (code!=null && code.intValue()==0)
			myInfo = new ContactInfo(result, true);
		toLog("signUp result="+result+" myInfo="+myInfo);
		return result;
	}
	
	/**
	 * Reset user password
	 * @param serverAddress CTI server address
	 * @param username userid
	 * @throws Exception 
	 */
	
	public Map resetPassword(String serverAddress, String username) throws Exception {
		// Goes straight to the given server address, so it works without an open connection.
		Map map = new HashMap();
		map.put("username", username);
		return sendCommand(serverAddress, "resetPassword", map);
	}
	
	
}
