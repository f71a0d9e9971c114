/*
 * Keeps the client's view of chat sessions, contacts and messages and keeps it in step with a
 * server through sendCommand and sendIndication. Sessions can exist locally without a server id.
 * The first send, update or open creates them on the server through getSessionInfo, which may hand
 * back an already known SessionInfo for the same id. Outgoing messages left at status -1 are
 * resent by a timer-driven retry loop while online. File messages are copied into the client
 * cache, uploaded and optionally encrypted before the message indication goes out. Server results
 * are registered in the shared sessions map, and the client is told through its sessionCreated and
 * sessionUpdated callbacks.
 */
package smile.cti.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.Utils;

public abstract class ServiceManager {
	/**
	 * Supplies the cache directory and terminal id, and receives sessionCreated and sessionUpdated
	 * callbacks.
	 */
	protected ClientConnector client = null;
	/**
	 * Read for "encrypt_data", "terminalType" and "senddeliveryreport" without a null check, so it
	 * must be set before those paths run.
	 */
	private Map localProperties = null;
	private ContactInfo myInfo = null;
	/**
	 * Keyed by the phone number strings that getPhoneNumbers returns; getSession uses it to swap a
	 * caller's contact for the stored one.
	 */
	private Map<String, ContactInfo> numbers;
	private Map<String, ContactInfo> contacts;
	/**
	 * Keyed by server session id; the writes in this class synchronize on the map itself.
	 */
	private Map<String, SessionInfo> sessions;
	/**
	 * While false, checkUnsentMessages returns at once and nothing is retried.
	 */
	private boolean online = false;
	/**
	 * At most one retry is pending; it is cleared when it fires so the retry pass can schedule the
	 * next one.
	 */
	private TimerTask unsentTask;
	
	/**
	 * Gives the session a server id if it has none, uploads the file for file messages, then sends
	 * the message. It throws when the upload is cancelled so the caller can retry.
	 */
	private void sendMessage_(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception {
		SessionInfo session = sessionInfo;
		String id = session.getSessionId();
		if (id == null) {
			// getSessionInfo sends the session's current status, so a -3 session is created on the
			// server with status -4.
			if (sessionInfo.getStatus() == -3)
				sessionInfo.setStatus(-4);
			// The returned object may be a different, already registered SessionInfo; the caller's
			// object only receives its id.
			session = getSessionInfo(sessionInfo, messageInfo.getTrunkId());
			sessionInfo.setSessionId(session.getSessionId());
		}
		messageInfo.setSessionId(session.getSessionId());
		Map prms = messageInfo.getMap();
		// For sessions at status -1 the recipients are listed explicitly as the parties' user ids
		// under "dest".
		if (session.getStatus() == -1) {
			List dest = new ArrayList();
			List<ContactInfo> parties = session.getParties();
			for (int i = 0; i < parties.size(); i++)
				dest.add(parties.get(i).getUserID());
			prms.put("dest", dest);
		}
		// Type 7 file messages skip the upload and go out like plain messages.
		if (messageInfo instanceof FileInfo && messageInfo.getType() != 7) {
			FileInfo fileInfo = (FileInfo)messageInfo;
			File file = fileInfo.getFile();
			toLog("sendingFile " + file);
			if (file == null)
				return;
			File copy = new File(client.getCacheDir(), file.getName());
			// A cached file of the same name is reused only if its length and modification time
			// match. Otherwise a new name is taken so the other cached file is not overwritten.
			// Example: a 100-byte a.jpg against a cached 90-byte a.jpg gets a new name.
			if (copy.exists() && (copy.length() != file.length() || copy.lastModified() != file.lastModified()))
				copy = new File(client.getCacheDir(), createNewFileName(file.getName()));
			// If the copy fails, fileInfo keeps pointing at the original file and the upload uses
			// it.
			if (copy.exists() || Utils.copyFile(file, copy)) {
				copy.setLastModified(file.lastModified());
				fileInfo.setFile(copy);
				file = copy;
			}
			// The session listens only for the length of the upload; every later path removes it
			// again.
			fileInfo.addTransfrerListener(session);
			fileInfo.setLoading(true);
			try {
				int status = putFile(fileInfo);
				// Only status 200 counts as loaded; any other value cancels with "Error <status>".
				if (status == 200) {
					fileInfo.setLoaded();
				} else {
					fileInfo.cancel("Error " + status);
				}
			} catch(Exception e) {
				toLog("sendingFile " + e.toString());
				fileInfo.cancel(e.getLocalizedMessage());
				// A missing file, or a message more than 86400000 ms (24 hours) old by server
				// time, is given up. The message gets status -3 and the method returns without
				// throwing, so no retry follows.
				if (e instanceof FileNotFoundException || getServerTime()-messageInfo.getTime() > 86400000L) {
					fileInfo.removeTransfrerListener(session);
					fileInfo.setStatus(-3);
					return;
				}
			}
			fileInfo.removeTransfrerListener(session);
			// Both a non-200 status and a retriable exception end here, so the error reaches
			// checkUnsentMessages, which schedules another attempt.
			if (fileInfo.isCancelled()) {
				throw new Exception(fileInfo.getErrorMessage());
			}
			if (messageInfo instanceof EmailInfo) {
				// The file is referenced as "<userId>-<name of the uploaded file>", e.g. user "u1"
				// and cached "a.jpg" give "u1-a.jpg". The message map must already hold a
				// "content" map.
				String fileid = getUserId()+"-"+fileInfo.getFile().getName();
				Map content = (Map)prms.get("content");
				content.put("file", fileid);
			}
			// Encryption runs after the upload, and the message then carries the "@"-prefixed
			// cache file and its encrypted length.
			String alg = (String)localProperties.get("encrypt_data");
			if (alg != null) {
				File outfile = new File(client.getCacheDir(), "@"+file.getName());
				try {
					saveFile(file, outfile, alg);
					fileInfo.setFile(outfile);
					fileInfo.setLoadedBytes(outfile.length());
					fileInfo.setProperty("file-encrypted", true);
				} catch (Exception e) {
					toLog("saveFile "+file+" - "+e);
				}
				// The plain file is deleted only when it sits in the cache directory, so a file
				// outside the cache is left in place.
				if (file.getParentFile().equals(outfile.getParentFile()))
					file.delete();
			}
		}
		
		sendIndication("sendMessage_", prms);
		// Only a message still at -1 is moved to 0 and reported; any other status is kept.
		if (messageInfo.getStatus() == -1) {
			messageInfo.setStatus(0);
			session.notifyMessageUpdated(messageInfo);
		}
		toLog("sendMessage " + messageInfo);
	}

	/**
	 * Does nothing while a retry is pending; delay is in milliseconds on the shared Utils timer.
	 */
	private void setUnsentTask(long delay) {
		if (unsentTask == null) {
			unsentTask = new TimerTask() {
				public void run() {
					// Sending runs on a new thread, so network calls never hold up the shared
					// timer thread.
					new Thread() {
						public void run() {
							// Cleared before the pass so that a failure inside it can schedule the
							// next retry.
							unsentTask = null;
							checkUnsentMessages();
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(unsentTask, delay);
		}
	}

	/**
	 * Resends every message at status -1 in every session, sends pending read reports and pushes
	 * contacts marked as updating. If anything retriable failed, it tries again in 30000 ms.
	 */
	private void checkUnsentMessages() {
		toLog("checkUnsentMessages online="+online);
		if (!online)
			return;
		boolean retry = false;
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessionInfo = iterator.next();
			List<MessageInfo> messages = sessionInfo.getMessages();
			for (int i = messages.size()-1; i >= 0; i--) {
				MessageInfo message = messages.get(i);
				if (message.getStatus() == -1) {
					try {
						sendMessage_(message, sessionInfo);
					} catch (Exception e) {
						toLog("sendMessage: "+e);
						String err = e.getMessage();
						// These two errors drop the message and set the session to status 4
						// without a retry; any other error asks for one.
						if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
							sessionInfo.removeMessage(message.getId());
							sessionInfo.setStatus(4);
						} else {
							retry = true;
						}
					}
				}
			}
			// Read-report failures are ignored and do not cause a retry.
			if (sessionInfo.hasRead() && sessionInfo.getNewMessagesCount()==0) {
				try {
					sendRead(sessionInfo);
				} catch(Exception e) {}
			}
		}
		for (Iterator<ContactInfo> iterator = contactsIterator(); iterator.hasNext();) {
			ContactInfo contactInfo = iterator.next();
			if (contactInfo.isUpdating()) {
				try {
					updateContact(contactInfo);
				} catch (Exception e) {
					toLog("updateContact: "+e);
					retry = true;
				}
			}
		}
		if (retry)
			setUnsentTask(30*1000);
	}

	/**
	 * "since" comes from the caller and "now" from the local clock. Type and terminal id are added
	 * only when "terminalType" is set. The events are processed and then saved.
	 */
	private void getEvents(long since) throws Exception {
		Map params = new HashMap();
		params.put("since", since);
		params.put("now", System.currentTimeMillis());
		Integer type = (Integer)localProperties.get("terminalType");
		if (type != null) {
			params.put("type", type);
			params.put("termid", client.getTerminalId());
		}
		Map events = (Map)sendCommand("getEvents", params);
		processEvents(events);
		saveObjects();
	}

	/**
	 * Returns the raw server map for the session id; loadGroupSession sends the same command keyed
	 * by "groupid".
	 */
	private Map loadSession(String sessionid) throws Exception {
		Map params = new HashMap();
		params.put("sessionid", sessionid);
		return (Map)sendCommand("getSession", params);
	}

	private Map loadGroupSession(String groupid) throws Exception {
		Map params = new HashMap();
		params.put("groupid", groupid);
		return (Map)sendCommand("getSession", params);
	}

	public SessionInfo getSession(EmailInfo emailInfo) throws Exception {
		String to = emailInfo.getTo();
		int n = to.indexOf(' ');
		if (n == -1)
			n = to.indexOf(',');
		if (n == -1)
			n = to.indexOf(';');
		if (n != -1)
			to = to.substring(0, n);
		ContactInfo contact = null;
		for (Iterator it = contactsIterator(); it.hasNext();) {
			ContactInfo contactInfo = (ContactInfo)it.next();
			if (contactInfo.hasEmail(to)) {
				contact = contactInfo;
				break;
			}
		}
		// An unknown address gets a new ContactInfo holding only the Email detail; it is not added
		// to the contact store.
		if (contact == null) {
			contact = new ContactInfo();
			contact.addCustomDetail("Email", to);
		}
		return getSession(contact);
	}
		
	/**
	 * Returns null when the server result has no "id" or when any step fails; failures are only
	 * logged.
	 */
	private SessionInfo loadSession(ContactInfo contactInfo, String name) {
		SessionInfo session = null;
		Map params = new HashMap();
		params.put("userid", contactInfo.getUserID());
		params.put("name", name);
		try {
			Map result = (Map)sendCommand("getSession", params);
			if (result.containsKey("id")) {
				session = createSession(result);
				synchronized (sessions) {
					sessions.put(session.getSessionId(), session);
				}
				client.sessionCreated(session);
			}
			toLog("loadSession for "+contactInfo+" session="+session);
		} catch (Exception e) {
			toLog("getSession for "+contactInfo+" - "+e);
		}
		return session;
	}
	
	/**
	 * May return a new SessionInfo with no id. That happens when no stored session matches, the
	 * server has none for a global contact, or the found session is at status 5. Such a session
	 * gets its server id later, through getSessionInfo.
	 */
	public SessionInfo getSession(ContactInfo contactInfo) {
		// A non-global contact is replaced by the first stored contact that shares any of its
		// phone numbers.
		if (!contactInfo.isGlobal()) {
			List list = getPhoneNumbers(contactInfo);
			for (int i=0; i < list.size(); i++) {
				ContactInfo contact = numbers.get(list.get(i));
				if (contact != null) {
					contactInfo = contact;
					break;
				}
			}
		}
		SessionInfo session = findSession(contactInfo);
		if (session == null && contactInfo.isGlobal()) {
			session = loadSession(contactInfo, null);
		}
		if (session == null || session.getStatus() == 5) {
			session = new SessionInfo();
			session.addParty(contactInfo);
			if (contactInfo.getState() == -1)
				session.setStatus(-3);
		}
		toLog(contactInfo+" getSession="+session+" STATUS="+session.getStatus());
		return session;
	}

	/**
	 * Several contacts create a session with status 1; a single contact follows the rules of
	 * createSession(collection, name).
	 */
	public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
		SessionInfo session = findSession(contacts);
		if (session == null) {
			if (contacts.size() > 1)
				session = createSession(contacts, null, 1);
			else
				session = createSession(contacts, null);
		}
		return session;
	}

	/**
	 * An empty collection throws after printing a stack trace. Two or more contacts give status 3
	 * and any other contact gives 0. A single contact in state -1 gives -3 if it is in the
	 * contacts map; otherwise it gets a local session and no server call is made.
	 */
	public SessionInfo createSession(Collection<ContactInfo> collection, String name) throws Exception {
		if (collection.isEmpty()) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		int status;
		if (collection.size() != 1) { 
			status = 3;
		} else {
			ContactInfo contact = collection.iterator().next();
			if (contact.getState() == -1) {
				if (!contacts.containsKey(contact.getId())) {
					SessionInfo sessionInfo = new SessionInfo();
					sessionInfo.addParty(contact);
					return sessionInfo;
				}
				status = -3;
			}
			else {
				status = 0;
			}
		}
		return createSession(collection, name, status);
	}

	/**
	 * Each party is replaced by its stored contact, and the session asks the server to create it.
	 * If the returned id is already registered, the caller's messages and listeners are merged
	 * into that object and it is returned. Example: two parties at status 0 are sent as status 3.
	 */
	private SessionInfo getSessionInfo(SessionInfo sessionInfo, String trunkid) throws Exception {
		if (sessionInfo.getParties().isEmpty()) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		List parties = new Vector();
		List contacts = new Vector();
		for (Iterator<ContactInfo> it=sessionInfo.getParties().iterator(); it.hasNext();) {
			ContactInfo contact = it.next();
			String userid = contact.getUserID();
			if (userid != null) {
				// The contact found is used at once, so findContact must find every party's user
				// id.
				contact = findContact(userid);
			} else {
				contact = getContactInfo(contact);
			}
			parties.add(contact.getUserID());
			contacts.add(contact);
		}
		sessionInfo.setParties(contacts);
		int status = sessionInfo.getStatus();
		if (parties.size() > 1 && status == 0)
			status = 3;
		Map params = new HashMap();
		params.put("parties", parties);			
		params.put("status", status);
		// myInfo must be set before any session is created.
		params.put("myname", myInfo.toString());
		if (trunkid != null) {
			Map properties = new HashMap();
			properties.put("trunkid", trunkid);
			params.put("properties", properties);
		}
		// The reply must hold "id", and for a new session an Integer "status".
		Map map = (Map)sendCommand("createSession", params);
		String sessionId = (String)map.get("id");
		SessionInfo session = sessions.get(sessionId);
		boolean isnew = session==null;
		if (isnew) {
			session = sessionInfo;
			session.setSessionId(sessionId);
			session.setCreated(getServerTime());
			session.setStatus((Integer)map.get("status"));
			synchronized (sessions) {
				sessions.put(sessionId, session);
			}
			client.sessionCreated(sessionInfo);
		} else {
			session.addMessages(sessionInfo.getMessages(), false);
			session.setSessionEventListeners(sessionInfo.getSessionEventListeners());
			sessionInfo.setSessionId(sessionId);
			client.sessionUpdated(sessionInfo);
		}
		String dialogid = (String)map.get("dialogid");
		if (dialogid != null)
			session.setDialogId((String)map.get("dialogid"));
		String description = (String)map.get("description");
		if (description != null)
			session.setDescription(description);
		String subject = (String)map.get("subject");
		if (subject != null)
			session.setSubject(subject);
		return session;
	}

	/**
	 * Contacts that still have no user id after getContactInfo are dropped. A status of -1 is left
	 * out of the request. The status the server returns is the one that is kept.
	 */
	protected SessionInfo createSession(Collection<ContactInfo> collection, String name, int status) throws Exception {
		List parties = new Vector();
		List contacts = new Vector();
		for (Iterator<ContactInfo> it=collection.iterator(); it.hasNext();) {
			ContactInfo contactInfo = it.next();
			String userid = contactInfo.getUserID();
			if (userid == null) {
				contactInfo = getContactInfo(contactInfo);
				userid = contactInfo.getUserID();
			}
			if (userid != null) {
				parties.add(userid);
				contacts.add(contactInfo);
			}
		}
		Map params = new HashMap();
		params.put("parties", parties);			
		if (status != -1)
			params.put("status", status);
		if (name != null && name.length() > 0)
			params.put("name", name);
		params.put("myname", myInfo.toString());
		Map result = (Map)sendCommand("createSession", params);
		status = ((Integer)result.get("status")).intValue();
		SessionInfo sessionInfo = createSessionInfo(result, contacts, name, status);
		client.sessionCreated(sessionInfo);
		return sessionInfo;
	}
	
	/**
	 * A successful image upload names the image "<userId>-<guid>"; any other result creates the
	 * group without an image. Members are gathered in a set, so duplicate user ids collapse. The
	 * session gets status 3, dialog type 2 and no local parties.
	 */
	protected SessionInfo createPublic(String name, Collection<ContactInfo> list, String description, File imageFile) throws Exception {
		long ts = getServerTime();
		String image = null;
		if (imageFile != null) {
			image = Utils.generateGUID(ts);
			int result = putFile(image, imageFile);
			if (result == 200) {
				image = getUserId()+"-"+image;
			} else {
				image = null;
			}
		}
		if (description == null)
			description = "";
		Map params = new HashMap();
		params.put("name", name);
		params.put("image", image);
		params.put("description", description);
		if (list != null && !list.isEmpty()) {
			Collection members = new HashSet();
			for (Iterator<ContactInfo> itr = list.iterator(); itr.hasNext();) {
				members.add(itr.next().getUserID());
			}
			params.put("members", members);
		}
		Map result = (Map)sendCommand("createPublic", params);
		SessionInfo sessionInfo = createSessionInfo(result, new ArrayList(), name, 3);
		sessionInfo.setDialogType(2);
		sessionInfo.setDescription(description);
		if (image != null)
			setAvatar(sessionInfo, imageFile);
		client.sessionCreated(sessionInfo);
		return sessionInfo;
	}
	
	/**
	 * Each listed session is built from its map, and avatars are loaded only for those with an
	 * image id.
	 */
	protected List<SessionInfo> getPublicSessions() throws Exception {
		List result = new ArrayList();
		Map params = new HashMap();
		List list = (List)sendCommand("getPublicSessions", params);
		for (int i=0; i < list.size(); i++) {
			Map map = (Map)list.get(i);
			SessionInfo sessionInfo = createSession(map);
			result.add(sessionInfo);
			if (sessionInfo.getImageId() != null)
				loadAvatar(sessionInfo);
		}
		return result;
	}
	
	/**
	 * The admin flag goes out only when subscribing, and only for an admin of a public session.
	 * The local status becomes 3 for an admin, 2 for a member and 5 after unsubscribing.
	 */
	protected void setPublicStatus(SessionInfo session, boolean signed) throws Exception {
		Map params = new HashMap();
		params.put("id", session.getSessionId());
		params.put("signed", signed);
		boolean adm = session.isPublic() && session.getAdmins().contains(getUserId());
		if (signed && adm)
			params.put("admin", true);
		sendIndication("setPublicStatus", params);
		session.setStatus(signed ? (adm ? 3 : 2) : 5);
	}
	
	/**
	 * The permission check is local and happens before anything is sent; the exception message is
	 * kept exactly as written.
	 */
	protected void deletePublic(SessionInfo session) throws Exception {
		toLog("deletePublic "+session+" admins="+session.getAdmins()+" userid="+getUserId());
		if (session.getAdmins().contains(getUserId()) == false)
			throw new Exception("InsuffiencePermissions");
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		sendIndication("deletePublic", params);
		saveObjects();
	}
	
	/**
	 * The server returns user ids, and each one is resolved through findContact in the same order.
	 */
	protected List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception {
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		List result = (List)sendCommand("getPublicMembers", params);
		List<ContactInfo> contacts = new ArrayList();
		for (int i=0; i < result.size(); i++) {
			String userid = (String)result.get(i);
			contacts.add(findContact(userid));
		}
		return contacts;
	}

	/**
	 * For dialog type 2, "nodisturb" true means unsubscribing, which sets status 5. "messageTTL"
	 * goes to the server first and must be an Integer. Any other key is stored locally only.
	 */
	public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception {
		if (key.equals("nodisturb")) {
			if (session.getDialogType() == 2) {
				setPublicStatus(session, !((Boolean)value).booleanValue());
			} else {
				updateSessionProperty(session, key, value);
			}
		} else if (key.equals("messageTTL")) {
			Map params = new HashMap();
			params.put("sessionid", session.getSessionId());
			params.put("messagettl", value);
			sendCommand("updateSession", params);
			session.setMessageLifetime(((Integer)value).intValue());
			saveObjects();
		} else {
			session.setProperty(key, value);
			saveObjects();
		}
	}

	/**
	 * The property is set first because sendSessionUpdate sends all properties. On failure the old
	 * value is restored and the error rethrown.
	 */
	public void updateSessionProperty(SessionInfo session, String key, Object value) throws Exception {
		Object oldval = session.getProperty(key);
		try {
			session.setProperty(key, value);
			sendSessionUpdate(session, -1, null, false);
		} catch (Exception e) {
			session.setProperty(key, oldval);
			throw e;
		}
	}

	/**
	 * The id comes from "id", else "sessionid". Only contacts whose user id is in the server's
	 * parties list become parties. The result replaces any registered session with the same id.
	 */
	private SessionInfo createSessionInfo(Map map, Collection<ContactInfo> contacts, String name, int status) {
		String sessionId = (String)map.get("id");
		if (sessionId == null)
			sessionId = (String)map.get("sessionid");
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setSessionId(sessionId);
		String dialogid = (String)map.get("dialogid");
		if (dialogid != null)
			sessionInfo.setDialogId(dialogid);
		Integer type = (Integer)map.get("type");
		if (type != null)
			sessionInfo.setDialogType(type.intValue());
		String description = (String)map.get("description");
		if (description != null)
			sessionInfo.setDescription(description);
		String subject = (String)map.get("subject");
		if (subject != null)
			sessionInfo.setSubject(subject);
		if (name != null)
			sessionInfo.setName(name);
		sessionInfo.setStatus(status);
		long time = getServerTime();
		sessionInfo.setCreated(time);
		sessionInfo.setLastUpdated(time);
		List parties = (List)map.get("parties");
		if (parties != null && !parties.isEmpty()) {
			for (Iterator<ContactInfo> itr = contacts.iterator(); itr.hasNext();) {
				ContactInfo contact = itr.next();
				if (parties.contains(contact.getUserID()))
					sessionInfo.addParty(contact);
			}
		}
		synchronized (sessions) {
			sessions.put(sessionInfo.getSessionId(), sessionInfo);
		}
		return sessionInfo;
	}

	public void sendSessionUpdate(SessionInfo session, int event, Collection<ContactInfo> contacts, boolean withImage) throws Exception {
		String img = null;
		// The image id is built from the session id whatever the upload status was.
		if (withImage && session.hasAvatar()) {
			int status = putFile(session.getSessionId(), getAvatar(session));
			toLog("uploadIcon "+session+" len="+session.getImageFile().length()+" status="+status);
			img = getUserId()+"-"+session.getSessionId();
		}
		String id = session.getSessionId();
		// A session with no id is created on the server here, and the rest of the method works on
		// the object that comes back.
		if (id == null)
			session = getSessionInfo(session, null);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		String name = session.getName();
		if (name != null && name.length() > 0)
			params.put("name", name);
		if (img != null) {
			params.put("image", img);
		}
		String description = session.getDescription();		
		if (description != null) {
			params.put("description", description);
		}
		params.put("properties", session.getProperties());
		List admins = session.getAdmins();
		if (admins != null)
			params.put("admins", admins);
		// event: -1 none, 0 replace parties, 1 add parties, otherwise remove parties
		if (contacts != null && event != -1) {
			List parties = new Vector();
			for (Iterator<ContactInfo> it=contacts.iterator(); it.hasNext();) {
				parties.add(it.next().getUserID());
			}
			params.put("event", event);
			if (event == 0) {
				params.put("parties", parties);
			} else if (event == 1) {
				params.put("add", parties);
			} else {
				params.put("remove", parties);
			}
		}
		// Local parties and image change only after the server command succeeds.
		sendCommand("updateSession", params);
		if (img != null) {
			session.setImageId(img);
			session.setImageTimestamp(getServerTime());
		}
		// Locally, event 0 clears the parties and then adds the contacts, 2 removes them by user
		// id, and any other event adds them.
		if (contacts != null && event != -1) {
			if (event == 0)
				session.getParties().clear();
			for (Iterator<ContactInfo> it=contacts.iterator(); it.hasNext();) {
				if (event == 2) {
					session.removeParty(it.next().getUserID());
				} else {
					session.addParty(it.next());
				}
			}
		}
		toLog(session+"("+session.hashCode()+") updateSession params="+params+" STATUS="+session.getStatus()+" parties="+session.getParties());
		saveObjects();
	}
	
	/**
	 * Creates the session on the server first if it has no id yet.
	 */
	public void openSession(SessionInfo session) throws Exception {
		String id = session.getSessionId();
		if (id == null)
			session = getSessionInfo(session, null);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		sendCommand("openSession", params);
	}
	
	public void closeSession(SessionInfo session, boolean delete) throws Exception {
		// A session without an id was never registered under an id, so only a null key is removed
		// and nothing is sent.
		if (session.getSessionId() == null) {
			sessions.remove(null);
			return;
		}
		if (delete && session.getStatus() == 3) {
		}
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		params.put("delete", delete);
		sendIndication("closeSession", params);
		session.setStatus(5);
		if (delete)
			sessionDeleted(session.getSessionId());
	}
	
	public MessageInfo getMessage(String messageid, SessionInfo session) throws Exception {
		Map smap = new HashMap();
		smap.put("id", messageid);
		Map map = (Map)sendCommand("getMessage", smap);
		return getMessageInfo(map, session);
	}
	
	/**
	 * Maps each other party's user id to its "delivered" time. The current user is left out, and
	 * every entry must carry a user id and a numeric "delivered".
	 */
	public Map getMessageStatus(String messageid) throws Exception {
		Map smap = new HashMap();
		smap.put("messageid", messageid);
		List list = (List)sendCommand("getMessageStatus", smap);
		Map retval = new HashMap();
		for (int i=0; i < list.size(); i++) {
			Map map = (Map)list.get(i);
			String userid = (String)map.get("userid");
			if (!userid.equals(getUserId())) {
				Long deliveryTime = ((Number)map.get("delivered")).longValue();
				retval.put(userid, deliveryTime);
			}
		}
		return retval;
	}
	
	private void sendDeliveryReport(SessionInfo session, MessageInfo message) throws Exception {
		// Reports are sent unless the property is explicitly false, so a missing key means send.
		Boolean b = (Boolean)localProperties.get("senddeliveryreport");
		if (b != null && b.booleanValue() == false)
			return;
		Map smap = new HashMap();
		smap.put("messageid", message.getId());
		smap.put("sessionid", session.getSessionId());
		sendIndication("messageDelivered", smap);
		message.setDeliveryTime(getServerTime());
	}

}
