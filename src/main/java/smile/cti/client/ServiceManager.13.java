/*
 * Keeps the client-side picture of a messaging and telephony account: the own user's contact,
 * contacts indexed under several keys, a number and user-id index, and chat sessions. Loosely
 * typed event maps arrive in processState, messageDeleted and messageTyped, which update these
 * objects and then report each change through callbacks on client. Every contact passes through
 * addContactInfo, which merges duplicates into one object before indexing it. createSession
 * resolves party ids against the same indexes. Contact uploads are batched by a timer task that
 * keeps retrying while online until the latest list has been delivered.
 */
package smile.cti.client;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import smile.util.ResourceStore;

/**
 * Declared abstract, so it is used only through a subclass. The maps and flags below are shared by
 * the event handlers and the upload timer thread.
 */
public abstract class ServiceManager {
	/**
	 * Receives every change notification this class produces.
	 */
	protected ClientConnector client;

	/**
	 * The own user's contact. findContactByUserId returns it for the own id instead of looking in
	 * numbers. It may be null, and most handlers check for that before using it.
	 */
	private ContactInfo myInfo;
	/**
	 * Per-session files are named by session id inside this directory, and messageDeleted removes
	 * them.
	 */
	private File filedir;

	/**
	 * One contact object can sit under several keys here, so removing a contact must drop both its
	 * global and local id (see removeContactInfo). Writes are synchronized on the map.
	 */
	private Map<String, ContactInfo> contacts; 
		// contact.getGlobalId -> contact
		// contact.getLocalId -> contact
		// key -> contact
	private Map<String, ContactInfo> numbers; 
		// number -> contact

	private Map<String, SessionInfo> sessions; // sessionid -> session

	/**
	 * Read by the upload task to decide whether an undelivered list must be retried.
	 */
	private boolean online;

	/**
	 * Non-null while an upload is scheduled, so later uploadContacts calls only swap its list. The
	 * task clears it itself before any rescheduling.
	 */
	private UploadContactsTask ucTask;
	
	/**
	 * Runs once on a timer thread about 500 ms after being scheduled and sends the most recent
	 * list handed to it.
	 */
	class UploadContactsTask extends TimerTask { 
		/**
		 * Replaced by every uploadContacts call while the task is pending, so only the last list
		 * is sent.
		 */
		private Collection<ContactInfo> contactList;
		boolean shared;
	
		public void setContactList(Collection<ContactInfo> contacts, boolean shared) {
			contactList = contacts;
			this.shared = shared;
		}

		public void run() {
			Collection<ContactInfo> contacts = null;
			// Skips the upload while calls are active, and also when offline with the
			// exportContacts property set to TRUE. contacts then stays null, which marks the list
			// as not sent.
			if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty("exportContacts")))) {
				contacts = contactList;
				try {
					setContacts(contacts, shared);
				} catch (Exception e) {
					ResourceStore.error("setContacts", e);
					// A failed upload is treated like a skipped one, so the retry check below sees
					// a mismatch.
					contacts = null;
				}
			}
			// Cleared first so that uploadContacts builds a fresh task; a TimerTask that has
			// already been scheduled cannot be scheduled again.
			ucTask = null;
			// Retries only while online and only if this exact list was not delivered. Example: an
			// active call skips the upload, so another attempt is scheduled 500 ms later.
			if (online && !contactList.equals(contacts))
				uploadContacts(contactList, shared);
		}
	}

	/**
	 * Collapses calls made within the 500 ms window into a single upload of the newest list. Each
	 * new task gets its own Timer.
	 */
	protected void uploadContacts(Collection<ContactInfo> contactList, boolean shared) {
		if (ucTask == null) {
			ucTask = new UploadContactsTask();
			(new Timer()).schedule(ucTask, 500);
		}
		ucTask.setContactList(contactList, shared);
	}
	
	/**
	 * Handles three shapes of "id": a single message id, a list of ids, or no id, which clears one
	 * session or every session.
	 */
	private void messageDeleted(Map map) {
		Object obj = map.get("id");
		if (obj instanceof String) {
			String messageid = (String) obj;
			// Stops at the first session holding the message, so a given id is removed from at
			// most one session.
			for (Iterator<SessionInfo> it = sessionsIterator(); it.hasNext();) {
				SessionInfo session = it.next();
				MessageInfo messageInfo = session.removeMessage(messageid);
				if (messageInfo != null) {
					// Messages whose code has bit 0x20 set also trigger messageQueueUpdated before
					// the deletion callback.
					if ((messageInfo.getCode() & 0x20) != 0)
						client.messageQueueUpdated(messageInfo);
					removeSessionMessage(session, messageInfo);
					client.messageDeleted(messageInfo, session);
					break;
				}
			}
		}
		else if (obj instanceof List) {
			List list = (List) obj;
			for (Iterator<SessionInfo> it = sessionsIterator(); it.hasNext();) {
				SessionInfo session = it.next();
				List<MessageInfo> removed = new ArrayList<MessageInfo>();
				// Walks backwards so that list.remove(i) never shifts entries not yet visited.
				// Found ids leave the list, so later sessions do not search for them. This mutates
				// the list that came in the event map.
				for (int i = list.size() - 1; i >= 0; i--) {
					MessageInfo messageInfo = session.removeMessage((String)list.get(i));
					if (messageInfo != null) {
						removed.add(messageInfo);
						list.remove(i);
						if ((messageInfo.getCode() & 0x20) != 0)
							client.messageQueueUpdated(messageInfo);
						client.messageDeleted(messageInfo, session);
					}
				}
				// Called for every session, including sessions where nothing was removed.
				removeSessionMessages(session, removed);
			}
		}
		else {
			// With no id at all, the whole session is emptied and its file deleted. With no
			// sessionid either, every message is removed.
			String sessionid = (String) map.get("sessionid");
			if (sessionid != null) {
				SessionInfo session = (SessionInfo) sessions.get(sessionid);
				if (session != null)
					session.removeAllMessages();
				File sessionFile = new File(filedir, sessionid);
				// The file is deleted only when its canonical path lies under filedir, so a
				// session id containing ".." or separators cannot reach outside that directory.
				if (isInDirectory(filedir, sessionFile))
					sessionFile.delete();
			}
			else {
				removeAllMessages();
			}
		}
			
	}
	
	private void messageTyped(Map map) {
		String userid = (String) map.get("userid");
		String sessionid = (String) map.get("sessionid");
		SessionInfo session = (SessionInfo) sessions.get(sessionid);
		if (session != null) {
			// A missing "typing" flag counts as typing started. Events for unknown sessions are
			// ignored.
			Boolean state = (Boolean) map.get("typing");
			if (state == null)
				state = Boolean.TRUE;
			session.messageTyped(userid, state.booleanValue());
		}
	}
	
	/**
	 * Routes by userid and termid. For the own user, no termid means the own state. A termid other
	 * than this terminal updates the device list. No user, but this terminal's id, also means the
	 * own state. Anything else is a contact's state.
	 */
	private void processState(Map map) {
		toLog("processState: " + map);
		String user = (String) map.get("userid");
		String tid = (String) map.get("termid");
		if (user != null && user.equals(getUserId())) {
			Integer state = (Integer) map.get("state");
			if (state == null)
				return;
			if (tid == null) {
				myStateChanged(map);
			}
			else {
				// Starts at 0, so a device seen for the first time counts as previously in state
				// 0.
				Integer prevstate = 0;
				// Other terminals of the own user are tracked in place inside myInfo's "devices"
				// list; this terminal is never added there.
				if (!tid.equals(client.getTerminalId()) && myInfo != null) {
					List devices = (List) myInfo.getProperty("devices");
					if (devices != null) {
						boolean exists = false;
						for (int i = 0; i < devices.size(); i++) {
							Map device = (Map)devices.get(i);
							if (tid.equals(device.get("id"))) {
								prevstate = (Integer)device.get("state");
								device.put("state", state);
								device.put("ua", map.get("devinfo"));
								exists = true;
								break;
							}
						}
						if (!exists) {
							Map device = new HashMap();
							device.put("id", tid);
							device.put("ua", map.get("devinfo"));
							device.put("state", state);
							devices.add(device);
						}
					}
				}

				// Notifies only for a termid equal to the user id, and only on state 0 or on a
				// change from 0 to 1. Example: the stored state is 0 and the event carries 1, so
				// the client is notified; a second 1 is not reported.
				if (tid.equals(getUserId()) &&
				    (state.intValue() == 0 || state.intValue() == 1 && prevstate.intValue() == 0))
					client.assistantStateChanged(state, (String)map.get("devinfo"));
				// State 8 from another of the own terminals is also applied as the own state.
				if (state.intValue() == 8)
					myStateChanged(map);
			}
		}
		else if (user == null && tid != null && tid.equals(client.getTerminalId())) {
			myStateChanged(map);
		}
		else {
			setContactState(map);
		}
	}

	/**
	 * Requires myInfo to be set. Replaces the device list and reports the device whose id equals
	 * the own user id, collapsing any positive state to 1 and all others to 0.
	 */
	private void setDevices(List devices) {
		myInfo.setProperty("devices", devices);
		for (int i = 0; i < devices.size(); i++) {
			Map device = (Map)devices.get(i);
			String id = (String)device.get("id");
			if (id.equals(myInfo.getUserID()))
				client.assistantStateChanged(((Integer)device.get("state")).intValue() > 0 ? 1 : 0, (String)device.get("ua"));
		}
	}

	public void stateChanged(int state) {
		// The client is told first; myInfo is updated only if it exists.
		client.stateChanged(state);
		if (myInfo != null){
			myInfo.setState(state);
		}
		
	}
	
	/**
	 * Expects an Integer "state" in the map. Both branches notify client and update myInfo, but
	 * only states up to 5 go through the overridable stateChanged and also take the note.
	 */
	protected void myStateChanged(Map map) {
		Integer state = (Integer) map.get("state");
		if (state.intValue() <= 5) {
			stateChanged(state.intValue());
			String note = (String) map.get("note");
			if (note != null && myInfo != null)
				myInfo.setNote(note);
		}
		else {
			client.stateChanged(state.intValue());
			if (myInfo != null)
				myInfo.setState(state.intValue());
		}
	}

	/**
	 * Returns the "ua" of the first other terminal in state 8. Returns null when there is no such
	 * terminal or no myInfo.
	 */
	protected String getConnectedDeviceInfo() {
		if (myInfo == null)
			return null;
		List devices = (List) myInfo.getProperty("devices");
		if (devices != null) {
			for (int i = 0; i < devices.size(); i++) {
				Map device = (Map)devices.get(i);
				if (!client.getTerminalId().equals(device.get("id"))) {
					Integer state = (Integer)device.get("state");
					if (state.intValue() == 8)
						return (String)device.get("ua");
				}
			}
		}
		return null;
	}
	
	/**
	 * The session is registered under its id before the client hears of it. Public sessions then
	 * load earlier messages starting at offset 0.
	 */
	private SessionInfo createNewSession(Map params) throws Exception {
		SessionInfo session = createSession(params);
		synchronized (sessions) {
			sessions.put(session.getSessionId(), session);
		}
		client.sessionCreated(session);
		if (session.isPublic())
			loadPreviousMessages(session, 0);
		return session;
	}
	
	private SessionInfo createSession(Map map) throws Exception {
		// Each single call gets a fresh set of unknown ids.
		return createSession(map, new HashSet());
	}
		
	/**
	 * unknownContacts can be shared across calls, so an id that already failed to resolve is
	 * skipped without another lookup.
	 */
	private SessionInfo createSession(Map map, Set unknownContacts) throws Exception {
		SessionInfo sessionInfo = new SessionInfo();
		String sessionId = (String)map.get("id");
		sessionInfo.setSessionId(sessionId);
		String dialogid = (String)map.get("dialogid");
		sessionInfo.setDialogId(dialogid);

		Integer status = (Integer)map.get("status");
		if (status != null)
			sessionInfo.setStatus(status.intValue());
		
		Integer type = (Integer)map.get("type");
		if (type != null)
			sessionInfo.setDialogType(type.intValue());
		
		List parties = (List)map.get("parties");
		if (parties != null && !parties.isEmpty()) {
			for (int j = 0; j < parties.size(); j++) {
				String uid = (String)parties.get(j);
				if (unknownContacts.contains(uid)) {
					continue;
				}
				// the own user is added only as the last of at most two parties of an otherwise empty session
				if (uid.equals(getUserId()) && (!sessionInfo.getParties().isEmpty() || parties.size() > 2 || j < parties.size() - 1))
					continue;
				// Example: with parties ["x", own id], the own id is dropped if x resolves, but
				// added if x is unknown and so left out.
				ContactInfo contact = findContactByUserId(uid);
				if (contact == null) {
					// A lookup result without an id means the id is unknown. It is remembered and
					// left out of the session.
					contact = getContactInfo(new ContactInfo(uid));
					if (contact.getId() == null) {
						unknownContacts.add(uid);
						continue;
					}
				}
				// An unnamed non-user contact with status 0 borrows the name of the matching
				// contact stored on the phone, found by its primary number, and the change is
				// pushed with updateContact.
				if (!contact.isUser() && contact.getStatus() == 0 && "".equals(contact.getName())) {
					String number = contact.getPrimaryPhoneNumber();
					if (number != null) {
						ContactInfo contactInfo = client.findContact(number);
						if (contactInfo != null) {
							contact.setName(contactInfo.getName());
							updateContact(contact);
						}
					}
				}
				sessionInfo.addParty(contact);
			}
		}
		Object object = map.get("properties");
		if (object != null)
			sessionInfo.setProperties((Map)object);
			
		Number created = (Number)map.get("created");
		if (created != null)
			sessionInfo.setCreated(created.longValue());
		
		String createdby = (String) map.get("createdby");
		if (createdby != null)
			sessionInfo.setCreatedBy(createdby);

		String description = (String) map.get("description");
		if (description != null)
			sessionInfo.setDescription(description);

		String subject = (String) map.get("subject");
		if (subject != null)
			sessionInfo.setSubject(subject);

		// Falls back to the creation time when no update time is given.
		Number time = (Number)map.get("updated");
		if (time != null)
			sessionInfo.setLastUpdated(time.longValue());
		else if (created != null)
			sessionInfo.setLastUpdated(created.longValue());
		
		String name = (String) map.get("name");
		if (name != null && name.length() > 0)
			sessionInfo.setName(name);
		List admins = (List) map.get("admins");
		if (admins != null)
			sessionInfo.setAdmins(admins);
		object = map.get("top");
		if (object != null)
			sessionInfo.addMessage(getMessageInfo((Map)object, sessionInfo));
			
		Number imgdate = (Number)map.get("imgdate");
		if (imgdate == null)
			imgdate = Long.valueOf(0); 
		sessionInfo.setImageTimestamp(imgdate.longValue());
		
		String imgfile = (String) map.get("imgfile");
		// The avatar file is named after the session id and is loaded only when that path stays
		// inside the avatars directory.
		if (imgfile != null && imgfile.length() > 0) {
			sessionInfo.setImageId(imgfile);
			File avatarsDir = client.getAvatarsDir();
			File file = new File(avatarsDir, sessionId);
			if (isInDirectory(avatarsDir, file))
				loadFile(imgfile, file, sessionInfo);
		}
		Integer messagettl = (Integer)map.get("messagettl");
		if (messagettl != null)
			sessionInfo.setMessageLifetime(messagettl.intValue());
		Integer tm = (Integer)map.get("tm");
		if (tm != null)
			sessionInfo.setMessagesCount(tm.intValue());
		Integer nm = (Integer)map.get("nm");
		if (nm != null)
			sessionInfo.setNewMessagesCount(nm.intValue());
		Integer mc = (Integer)map.get("mc");
		if (mc != null)
			sessionInfo.setMissesCallsCount(mc.intValue());

		return sessionInfo;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. A null dir means
	 * the working directory, and an IOException yields false.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = (dir != null ? dir : new File("")).getCanonicalPath();
			// The trailing separator keeps "/a/b" from matching a file in "/a/bc".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private ContactInfo setContactState(Map map) {
		ContactInfo contactInfo = null;
		String userid = (String) map.get("userid");
		// Looks the contact up by userid, then by ext, and only without either by the "oid" key in
		// contacts.
		if (userid == null)
			userid = (String) map.get("ext");
		if (userid != null)
			contactInfo = findContactByUserId(userid);
		else {
			String id = (String) map.get("oid");
			if (id != null)
				contactInfo = (ContactInfo) contacts.get(id);
		}
		
		if (contactInfo == null)
			return null;

		Integer state = (Integer) map.get("state");
		if (state == null) {
			Boolean enabled = (Boolean) map.get("enabled");
			// With no explicit state, "enabled" true gives 1; false or missing gives 0.
			state = Integer.valueOf(enabled != null && enabled.booleanValue() ? 1 : 0);
		}
		
		String note = (String) map.get("note");
		Number stime = (Number)map.get("stime");
		// Without "stime" the server's current time is used.
		contactInfo.setStateTime(stime != null ? stime.longValue() : getServerTime());

		if (note != null)
			contactInfo.setNote(note);

		// State 0 clears the contact's location.
		if (state.intValue() == 0)
			contactInfo.setProperty("location", null);

		Number imgdate = (Number)map.get("imgdate");
		if (imgdate != null) {
			contactInfo.setImageTimestamp(imgdate.longValue());
			loadAvatar(contactInfo);
		}
		
		contactInfo.setState(state.intValue());
		
		// Only slot contacts, and BLF contacts whose "notify" detail is TRUE, are reported to the
		// client.
		if (contactInfo.isSlot()) {
			client.contactStatusChanged(contactInfo);
		}
		else if (contactInfo.isBlf()) {
			ContactInfo.Detail notify = contactInfo.getUserDetail("notify");
			if (notify != null && Boolean.TRUE.equals(notify.getValue()))
				client.contactStatusChanged(contactInfo);
		}

		return contactInfo;
	}

	/**
	 * Asks getContactInfo for the full contact. If that throws, the bare contact is registered and
	 * announced instead.
	 */
	private ContactInfo addContactInfo(String userid, boolean b) {
		ContactInfo contact = new ContactInfo(userid);
		try {
			return getContactInfo(contact);
		} catch (Exception e) {
			toLog("getContactInfo: " + e);
		}
		return addContactInfo(contact, b);
	}

	/**
	 * Merges contactInfo into an object that is already indexed whenever one matches. The match is
	 * tried by id, then by phone number or user id, then by local id. The surviving object is
	 * returned, so callers must use the return value.
	 */
	protected ContactInfo addContactInfo(ContactInfo contactInfo, boolean b) {
		String id = contactInfo.getId();
		String userid = contactInfo.getUserID();
		String localid = contactInfo.getLocalId();
		contactInfo.getStatus();
		
		ContactInfo c = contacts.get(id);
		if (c != null) {
			if (c != contactInfo) {
				// Numbers of the old object are unindexed before the merge, and setNumbers below
				// indexes the merged result again.
				removeNumbers(c);
				c.update(contactInfo);
				contactInfo = c;
			}
		}
		else {
			if (userid == null) {
				List<String> phonenumbers = getPhoneNumbers(contactInfo);
				for (int i = 0; i < phonenumbers.size(); i++) {
					c = numbers.get(normalizePhoneNumber(phonenumbers.get(i), client.getCountryCode()));
					if (c != null)
						break;
				}
			} else {
				c = findContactByUserId(userid);
			}
			
			// The own contact is never merged into. The merged object keeps the matched object's
			// global id.
			if (c != null && c != contactInfo && c != myInfo) {
				id = c.getId();
				toLog("findContactByUserId " + c + " (" + c.getCustomDetailsMap() + ") status=" + c.getStatus() + " id=" + id);
				removeNumbers(c);
				c.update(contactInfo);
				contactInfo = c;
				contactInfo.setGlobalId(id);
			}
			
			if (c == null && localid != null) {
				c = (ContactInfo)contacts.get(localid);
				if (c != null && c != contactInfo) {
					c.update(contactInfo);
					contactInfo = c;
				}
			}

			// Stored under its global id only when one is known.
			if (id != null) {
				synchronized (contacts) {
					contacts.put(id, contactInfo);
				}
			}
		}
		toLog("addContactInfo " + contactInfo + " (" + contactInfo.getUserDetailsMap() + ", " + contactInfo.getCustomDetailsMap() + ") status=" + contactInfo.getStatus() + " id=" + id + " userid=" + userid + " c=" + c + " e=" + (c == contactInfo) + " blocked=" + contactInfo.getProperty("blocked"));
		setNumbers(contactInfo);
		// The local id key is kept current if it already exists, or added when exportContacts is
		// not TRUE.
		if (localid != null && (contacts.containsKey(localid) || !Boolean.TRUE.equals(getProperty("exportContacts")))) {
			synchronized (contacts) {
				contacts.put(localid, contactInfo);
			}
		}
		if (b) {
			if (contactInfo.getId() == null) {
				// Builds a synthetic id from the own user id and userid, e.g. "100-205".
				id = getUserId() + '-' + userid;
				contactInfo.setGlobalId(id);
				synchronized (contacts) {
					contacts.put(id, contactInfo);
				}
			}
			// A contact that matched nothing is reported as added; a merged one is reported as a
			// status change. It is then persisted with saveObjects.
			if (c == null)
				client.contactAdded(contactInfo);
			else
				contactStatusChanged(contactInfo);
			loadAvatar(contactInfo);
			saveObjects();
		}
		return contactInfo;
	}

	/**
	 * Drops both map keys and the number index, removes the contact from sessions, notifies the
	 * client and persists.
	 */
	protected void removeContactInfo(ContactInfo contact) {
		synchronized (contacts) {
			contacts.remove(contact.getGlobalId());
			contacts.remove(contact.getLocalId());
		}
		removeNumbers(contact);
		removeFromSessions(contact);
		client.contactRemoved(contact);
		saveObjects();
	}

	/**
	 * Tries the contacts key, then the user-id index, and finally fetches and registers a new
	 * contact via addContactInfo.
	 */
	protected ContactInfo findContact(String id) {
		ContactInfo contactInfo = (ContactInfo) contacts.get(id);
		if (contactInfo != null)
			return contactInfo;

		if (id != null) {
			contactInfo = findContactByUserId(id);
		}

		if (contactInfo == null)
			contactInfo = addContactInfo(id, true);
		
		return contactInfo;
	}

	protected ContactInfo findContactByUserId(String userid) {
		// Returns null until numbers exists. The numbers map also serves as the user-id index.
		if (userid == null || numbers == null)
			return null;

		if (userid.equals(this.getUserId()))
			return this.myInfo;
		ContactInfo contactInfo = (ContactInfo) this.numbers.get(userid);
		return contactInfo;
	}
	
	protected ContactInfo findContactByPhoneNumber(String number) {
		return findContactByPhoneNumber(number, null);
	}
	
	/**
	 * Search order: branch prefix plus number, then the raw number, then the number normalized
	 * with the client's country code.
	 */
	protected ContactInfo findContactByPhoneNumber(String number, String name) {
		ContactInfo contact = null;
		if (myInfo != null) {
			String prefix = (String)myInfo.getProperty("branch");
			if (prefix != null) {
				contact = (ContactInfo)numbers.get(prefix + number);
			}
		}
		
		if (contact == null) {
			contact = (ContactInfo)numbers.get(number);
			// A non-user, non-phone, non-feature entry whose current phone numbers no longer
			// include this number is dropped from the index.
			if (contact != null && !contact.isUser() && !contact.isPhone() && !contact.isFeature()) {
				List<String> phones = getPhoneNumbers(contact);
				if (!phones.contains(number)) {
					// stale entry
					numbers.remove(number);
					contact = null;
				}
			}
		}
		
		if (contact == null)
			contact = (ContactInfo)numbers.get(normalizePhoneNumber(number, client.getCountryCode()));

		// When nothing is found, or the match has status 0, the phone's own contacts are
		// consulted. A hit is merged into an existing match, or adopted when name is null or ends
		// with the number.
		if (contact == null || contact.getStatus() == 0) {
			ContactInfo contactInfo = client.findContact(number);
			if (contactInfo != null) {
				if (contact != null)
					contact.update(contactInfo);
				else if (name == null || name.endsWith(number))
					contact = contactInfo;
			}
		}
		if (contact == null) {
			// Otherwise a new contact is created whose detail is "sip" when the number contains
			// '@', e.g. "alice@host", and "phone" otherwise.
			contact = ContactInfo.createContact(null);
			contact.addCustomDetail(number.indexOf('@') != -1 ? "sip" : "phone", number);
		}
		toLog("findContactByPhoneNumber number=" + number + " name=" + name + " contact=" + contact + " status=" + contact.getStatus() + " valid=" + contact.isValid() + " global=" + contact.isGlobal() + " state=" + contact.getState() + " name=" + contact.getName());
		return contact;
	}

	public ContactInfo findContactInPhone(String number) {
		return client.findContact(number);
	}
	
	public ContactInfo setSpeedDialContact(String name, String number) throws Exception {
		ContactInfo contact = (ContactInfo)numbers.get(number);
		// Reuses the contact indexed under the number unless it is missing or has status 3. A name
		// is filled in only when the contact has none.
		if (contact == null || contact.getStatus() == 3)
			contact = ContactInfo.createContact(null);
		if ("".equals(contact.getName()))
			contact.setName(name);
		contact.setSpeedDialNumber(number);
		// Contacts with a global id are updated; others are created.
		if (contact.getGlobalId() != null)
			updateContact(contact);
		else
			createContact(contact, false);
		return contact;
	}

	public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
		// Feature contacts are deleted outright. Others only lose their custom speed dial and are
		// then updated.
		if (contact.isFeature())
			deleteContact(contact);
		else {
			contact.deleteCustomSpeedDial();
			updateContact(contact);
		}
	}
}
