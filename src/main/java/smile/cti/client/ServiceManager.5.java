/*
 * Abstract client-side session manager that keeps local caches of contacts, numbers, contact
 * groups, the user's own ContactInfo and local properties, and sits between a client connector, a
 * server connector and a file loader. Most operations build a parameter map and pass it by name to
 * sendCommand or sendIndication. Replies are then folded into the contact cache through
 * addContactInfo or findContactByUserId. onExit and setExited coordinate through this object's
 * monitor: onExit waits up to five seconds for setExited's notifyAll before it either finishes
 * sign-out or starts a reconnect. Autoanswer is driven by daily TimerTasks keyed by property name.
 */
package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import smile.cti.phone.PhoneDevice;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {
	protected ClientConnector client;
	protected ServerConnector server;
	protected FileLoader fileLoader;
	/**
	 * Property map read and written under keys such as "localcopy", "signout", "server",
	 * "passwords", "Autoanswer", "Autoanswer On" and "Autoanswer Off".
	 */
	private Map localProperties;
	private ContactInfo myInfo;
	private String userlogin;
	private File filedir;
	/**
	 * Maps a property key to its scheduled MyTimerTask, so setTimerTask can cancel the previous
	 * task before scheduling a new one.
	 */
	private Map timerTasks;
    /**
     * Starts at -1 and is set to the server time when onExit completes a sign-out.
     */
    private long lastSavedTime = -1;
	/**
	 * Wall-clock reference that onWakeUp compares with System.currentTimeMillis() to decide
	 * whether missed events must be fetched.
	 */
	private long lastSavedTimeBak;
	private Map<String, ContactInfo> numbers;
    /**
     * Cache of contacts; createContact stores entries under the local id, and updateContactsStatus
     * looks them up by getId().
     */
    private Map<String, ContactInfo> contacts;
	/**
	 * Raw group maps keyed by group id, each holding "id", "name" and a "members" list of user
	 * ids.
	 */
	private Map<String, Map> contactgroups;
    private boolean startedOnline;
	private boolean online;
	/**
	 * Set by setExited, which onExit waits for; onExit resets it to false so the next exit waits
	 * again.
	 */
	private boolean exited;
	private TimerTask saveTask;
	private List tags;
	private KeyStore keyStore;
	
	/**
	 * Returns true when the exit may go ahead and false when it must be abandoned. The full
	 * save-and-sign-out sequence below runs only when unregistering with a known user.
	 */
	public boolean onExit(final boolean unreg, final boolean confirm) {
		toLog("onExit unreg=" + unreg + " confirm=" + confirm + " online=" + online);
		server.clearLines();
		// An explicit false for "localcopy" removes the whole cache; any other value keeps it and
		// removes only the temporary directory.
		if (Boolean.FALSE.equals(localProperties.get("localcopy")))
			deleteCache();
		else
			deleteTmpDir();
		if (unreg && myInfo != null) {
            if (confirm) {
                // Gives a dropped connection three seconds to come back before requiring
                // confirmation; if it is still offline, the exit is refused.
                if (!online) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ignore) {
                    }
                }
                if (!online) return false;
			}
			server.unregister(true);
            if (confirm) {
                // The exited check under the lock stops the wait from running its full five
                // seconds when setExited has already been called.
                synchronized (this) {
                    if (!exited)
                        try {
                            wait(5000);
                        } catch (InterruptedException ignore) {
                        }
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (Exception ignore) {
                }
            }
			toLog("onExit unreg=" + unreg + " status=" + myInfo.getStatus() + " exited=" + exited + " c=" + confirm);
			// If unregistration was not confirmed in time, the reconnect starts on its own thread
			// so this method can return false without blocking.
			if (!exited && confirm) {
				new Thread() {
					@Override
					public void run() {
						server.tryReconnect();
					}
				}.start();
				return false;
			}
		} else {
			// Without unregistering, or with no user info, the method returns at once and skips
			// the cleanup and saving below.
			server.unregister(unreg);
			return true;
		}
		// Reached only after a confirmed or unconfirmed unregistration; the save task is cancelled
		// before the final save so the two do not overlap.
		server.closeAudioLines();
		if (saveTask != null) saveTask.cancel();
		lastSavedTime = getServerTime();
		fileLoader.setUsername(null);
		saveObjects_();
		numbers = null;
		// Records an explicit sign-out in the saved properties.
		localProperties.put("signout", true);
		saveProperties();
		exited = false;
		if (unreg) {
			startedOnline = false;
		}
		return true;
	}

	public void setExited() {
		synchronized (this) {
			exited = true;
			notifyAll();
		}
	}

	public void reconnect() {
		server.reconnect();
	}

	/**
	 * Resets audio first, then decides between catching up and signing in again. reg starts true
	 * when offline; a failed getEvents also sets it.
	 */
	public void onWakeUp() {
		try {
			server.resetAudioLines();
		} catch (Exception e) {
			toLog(e);
		}
		boolean reg = !online;
		long now = System.currentTimeMillis();
		toLog("onWakeUp online=" + online + " now=" + now + " lastSavedTimeBack=" + lastSavedTimeBak);
		// catch up on missed events after a long sleep, otherwise sign in again
		if (online && now - lastSavedTimeBak > 30000) {
			try {
				getEvents(lastSavedTimeBak);
			} catch (Exception e) {
				reg = true;
				toLog(e);
			}
		}
		if (reg) {
			// Sign-in runs on a separate thread so the wake-up handler returns without waiting for
			// the network.
			new Thread() {
				@Override
				public void run() {
					try {
						signIn(null);
					} catch (Exception e) {
						toLog(e);
					}
				}
			}.start();
		}
	}

	public PhoneDevice getPhoneDevice() {
		return server.getDevice();
	}

	public ContactInfo getUserInfo() {
		return getUserInfo(false);
	}
	
	/**
	 * When no profile is cached, waits one second before fetching. Any failure is swallowed, and
	 * the previous myInfo, which may be null, is returned.
	 */
	public ContactInfo getUserInfo(boolean reload) {
		if (myInfo == null) {
			try {
				Thread.sleep(1000);
			} catch (Exception ignore) {
			}
		}
		if (reload || myInfo == null) {
			try {
				ContactInfo newinfo = new ContactInfo(getProfile(new HashMap<>()), true);
				// The profile reply does not carry the image file or trunks, so both are copied
				// from the old info before it is replaced.
				if (myInfo != null) {
					newinfo.setImageFile(myInfo.getImageFile());
					newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
				}
				loadAvatar(newinfo);
				myInfo = newinfo;
			} catch (Exception e) {
			}
		}
		return myInfo;
	}

    public ContactInfo getOwner() {
        return myInfo;
    }

    public String getProductTitle() {
		return client.getProductTitle();
	}

    public Map getFallbackMode() {
        return (Map) myInfo.getProperty("fallback");
    }

    /**
     * A missing "emergency" property yields a new empty list that is not stored back.
     */
    public List getEmergencyNumbers() {
        List numbers = (List) myInfo.getProperty("emergency");
        if (numbers == null) numbers = new ArrayList<>();
        return numbers;
    }

    public List getCustomPages() {
        List pages = (List) myInfo.getProperty("custompages");
        if (pages == null) pages = new ArrayList<>();
        return pages;
    }

    /**
     * Builds one {title, url} map per link whose service id getServiceName resolves; links with an
     * unknown service are dropped.
     */
    public List getContactLinks(ContactInfo contactInfo) {
        List links = new ArrayList<>();
        Map map = contactInfo.getLinks();
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String serviceid = (String) itr.next();
            String name = getServiceName(serviceid);
            if (name == null) continue;
            Map m = new HashMap<>();
            m.put("title", name);
            m.put("url", map.get(serviceid));
            links.add(m);
        }
        return links;
    }

    public String getConsentLink(ContactInfo contact, String profileid) {
        // The host comes from the "server" local property.
        return "https://" + localProperties.get("server") + "/public/consent.html?basis=2&profileid=" + profileid
                + "&customerid=" + contact.getUserID() + "&userid=" + getUserId();
    }

    public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
        Map params = new HashMap<>();
        params.put("customerid", contact.getUserID());
        params.put("basis", basis);
        params.put("file", file);
        fileLoader.postFile("setCustomerConsent", params);
        getContactInfo(contact);
    }

    /**
     * Downloads into a temp file; the server reports the real file name in the map, and no name
     * means null is returned.
     */
    public File downloadCustomerConsent(ContactInfo contact) throws Exception {
        String resource = "consent?customerid=" + contact.getUserID();
        File tmp = File.createTempFile("aaa", "xxx");
        Map map = new HashMap<>();
        fileLoader.getFile(resource, tmp, null, map);
        String filename = (String) map.get("filename");
        if (filename == null) return null;
        File dir = tmp.getParentFile();
        // getName keeps only the last path part, so "a/b/report.pdf" becomes "report.pdf" in the
        // temp directory.
        String name = new File(filename).getName();
        File file = new File(dir, name);
        // Rejects an empty name or any name whose canonical location is not directly inside the
        // temp directory.
        if (name.isEmpty() || !dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) return null;
        tmp.renameTo(file);
        return file;
    }

	protected Map getProfile(Map params) throws Exception {
		return (Map) sendCommand("getProfile", params);
	}

	protected void initContactGroups(List list) {
		Iterator itr = list.iterator();
		while (itr.hasNext()) setContactGroup((Map) itr.next());
	}

	/**
	 * A group map without a name works as a deletion of that id; the client is told after every
	 * change.
	 */
	private void setContactGroup(Map map) {
		String id = (String) map.get("id");
		if (map.get("name") != null)
			contactgroups.put(id, map);
		else
			contactgroups.remove(id);
		client.contactGroupsListChanged();
	}

	protected Collection getContactGroupNames() {
		// A HashSet, so two groups with the same name give a single entry.
		Collection names = new HashSet<>();
		Iterator itr = contactgroups.values().iterator();
		while (itr.hasNext()) {
			Map map = (Map) itr.next();
			String name = (String) map.get("name");
			if (name != null) names.add(name);
		}
		return names;
	}

    /**
     * Returns the live members list of the first group with this name, so changes to it affect the
     * cached group. A missing list, or no match, gives a fresh empty list that is not stored.
     */
    protected List getContactGroupList(String name) {
		Iterator itr = contactgroups.values().iterator();
		while (itr.hasNext()) {
			Map map = (Map) itr.next();
			if (name.equals(map.get("name"))) {
				List members = (List) map.get("members");
				if (members == null) {
					members = new ArrayList<>();
				}
				return members;
			}
		}
		return new ArrayList<>();
	}

    /**
     * Acts only on the first group with the given name and adds the user id only if it is absent,
     * so members hold no duplicates.
     */
    protected void addToGroup(ContactInfo contactInfo, String groupName) {
		String userid = contactInfo.getUserID();
		Iterator itr = contactgroups.values().iterator();
		while (itr.hasNext()) {
			Map map = (Map) itr.next();
			if (!groupName.equals(map.get("name"))) continue;
			List members = (List) map.get("members");
			if (!members.contains(userid)) members.add(userid);
			break;
		}
	}
	
	/**
	 * Like addToGroup, acts only on the first group with a matching name.
	 */
	protected void removeFromGroup(ContactInfo contactInfo, String groupName) {
		Iterator itr = contactgroups.values().iterator();
		while (itr.hasNext()) {
			Map map = (Map) itr.next();
			if (!groupName.equals(map.get("name"))) continue;
			List members = (List) map.get("members");
			members.remove(contactInfo.getUserID());
			break;
		}
	}
	
	public String getContactGroupId(String name) {
		Iterator itr = contactgroups.values().iterator();
		while (itr.hasNext()) {
			Map map = (Map) itr.next();
			if (name.equals(map.get("name"))) return (String) map.get("id");
		}
		return null;
	}
	
	/**
	 * A skip of -1 and a limit of 0 or less leave those parameters out of the request.
	 */
	public List<ContactInfo> findContacts(String text, int skip, int limit) throws Exception {
        List<ContactInfo> retval = new Vector<>();
		Map params = new HashMap<>();
		params.put("user", text);
        if (skip != -1) params.put("skip", skip);
        if (limit > 0) params.put("limit", limit);
        List list = (List) sendCommand("findContact", params);
		for (int i = 0; i < list.size(); i++) {
			ContactInfo contactInfo = new ContactInfo((Map) list.get(i));
			// Results are merged into cached contacts by user id, so callers get the cached
			// instance. A cached status of -1 and every new contact are set to status 0.
			ContactInfo contact = findContactByUserId(contactInfo.getUserID());
            if (contact != null) {
                contact.updateProperties(contactInfo.getProperties());
				if (contact.getStatus() == -1) contact.setStatus(0);
            } else {
                contact = contactInfo;
				contact.setStatus(0);
            }
            retval.add(contact);
			// Avatars load unless the contact's settings hold an explicit false for "showavatar".
			if (!Boolean.FALSE.equals(contact.getSettings().get("showavatar"))) loadAvatar(contact);
        }
        return retval;
	}

	public ContactInfo getContact(String id, String ownerid) throws Exception {
		Map map = new HashMap<>();
		map.put("id", id);
		map.put("owner", ownerid);
		map.put("country", client.getCountryCode());
		Map result = (Map) sendCommand("getContact", map);
		return addContactInfo(new ContactInfo(result), true);
	}

	public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception {
		// A contact without a global id is first created on the server, not shared, so the message
		// can carry its id as "name <id>".
		String contactid = contact.getGlobalId();
		if (contactid == null)
			contactid = createContact(contact, false);
		MessageInfo messageInfo = new MessageInfo();
		String content = contact.toString() + " <" + contactid + ">";
		messageInfo.setContent(content, 10);
        if (code > 0) messageInfo.setCode(code);
		sendMessage(messageInfo, session);
	}

	/**
	 * The server call comes first; if it throws, no local credential is changed.
	 */
	public void changePassword(String oldpass, String newpass) throws Exception {
		Map map = new HashMap<>();
		map.put("password", newpass);
		map.put("oldpass", oldpass);
		sendCommand("setUserPassword", map);
		ConnectionInfo connectionInfo = server.getConnectionInfo();
		// The stored connection password is replaced only when the auth name differs from the
		// terminal id.
		if (!connectionInfo.getAuthName().equals(client.getTerminalId()))
			connectionInfo.setPassword(newpass);
		// The file loader is updated only if it held the old password.
		if (oldpass.equals(fileLoader.getPassword()))
			fileLoader.setPassword(newpass);
        Map hashMap = (Map) localProperties.get("passwords");
        if (hashMap != null) {
            hashMap.remove(oldpass);
            // The hash of the new password is stored under the current login.
            hashMap.put(userlogin, hash(newpass));
        }
        if (keyStore != null) {
			// The keystore is saved again under the new password.
			saveKeystore(new File(filedir, ".k"), newpass.toCharArray());
		}
	}

	public void addUserContact(Map params) throws Exception {
		Map result = (Map) sendCommand("addUserContact", params);
		// A non-zero code becomes an Exception carrying the server's message.
		Integer code = (Integer) result.get("code");
		if (code != 0)
			throw new Exception((String) result.get("message"));
	}

	public void updateUserContact(Map properties) throws Exception {
		sendIndication("updateUserContact", properties);
	}

	public void removeUserContact(Map properties) throws Exception {
		sendIndication("removeUserContact", properties);
	}

	public void updatePersonalInfo(Map properties) throws Exception {
		// The avatar file is taken out of the map before sending, so only text fields go in the
		// indication, and an empty remainder sends none.
		File file = (File) properties.remove("file");
		toLog("setUserInfo " + properties);
		if (!properties.isEmpty()) {
			sendIndication("setUserInfo", properties);
			myInfo.updateUserDetails(properties);
		}
		if (file != null) {
			putFile("$AVATAR$", file);
			setAvatar(myInfo, file);
		}
		saveObjects();
	}

	public void setUserProperties(Map properties) throws Exception {
		sendIndication("setUserProperties", properties);
	}

    // custom session operations
	
	public Object getBillingInfo(Map prms) throws Exception {
		// Billing and custom commands both go through sendCustomCommand to sendCommand.
		return sendCustomCommand("billingExtension", prms);
	}

	public void sendDeviceInfo(Map prms) throws Exception {
		sendIndication("deviceInfo", prms);
	}

	public void sendCustomInfo(Map prms) throws Exception {
		sendIndication("customExtension", prms);
	}

    public Object getCustomInfo(Map prms) throws Exception {
		return sendCustomCommand("customExtension", prms);
	}

	private Object sendCustomCommand(String method, Map prms) throws Exception {
		return sendCommand(method, prms);
	}

	public List<Map> getDevices() throws Exception {
        List<Map> retval = new Vector<>();
		// Copies the reply into a Vector of maps.
		List list = (List) sendCommand("getDevices", new HashMap());
		for (int i = 0; i < list.size(); i++)
			retval.add((Map) list.get(i));
		return retval;
	}
	
	public Map getUserInfo(String userid) throws Exception {
		Map prms = new HashMap<>();
		prms.put("userid", userid);
		return (Map) sendCommand("getUserInfo", prms);
	}

	/**
	 * Picks one of three lookups: by global id when it exists, the contact is not a slot, and it
	 * has no serviceid or has a user id; otherwise by user id; otherwise by name and details.
	 */
	public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
        Map params = new HashMap<>();
		String id = contact.getGlobalId();
		if (id != null && id.length() > 0 && !contact.isSlot() && (contact.getProperty("serviceid") == null || contact.getUserID() != null))
			params.put("id", id);
		else {
			String userid = contact.getUserID();
			if (userid != null && userid.length() > 0) {
				params.put("userid", userid);
				}
			else {
				// The hash is computed here so that getHash below sends the current value.
				contact.setHash();
				String name = contact.getName();
				if (name != null && name.length() > 0) {
					params.put("name", name);
				}
				Map usinfo = contact.getCustomDetailsMap();
				// Custom details are preferred; user details are sent only when there are no
				// custom details.
				if (usinfo.isEmpty()) usinfo = contact.getUserDetailsMap();

				params.put("extid", contact.getLocalId());
				params.put("usinfo", usinfo);
				params.put("country", client.getCountryCode());
		        params.put("status", contact.getStatus());
		        params.put("hash", contact.getHash());
		    }
		}
		
		Map map = (Map) sendCommand("getContact", params);
        // An empty reply returns the original contact unchanged and uncached.
        if (map.isEmpty())
            return contact;

        ContactInfo contactInfo = new ContactInfo(map);

        // For non-slot contacts, the local id and local fields are carried over, and a local name
        // is kept when the server returned an empty one.
        if (!contact.isSlot()) {
			contactInfo.setLocalId(contact.getLocalId());
			contactInfo.update(contact);
			if ("".equals(contactInfo.getName()) && !"".equals(contact.getName()))
				contactInfo.setName(contact.getName());
		}

		return addContactInfo(contactInfo, true);
	}

	/**
	 * Notifies the server first, then sets the status locally and saves, so a failed send leaves
	 * the local state as it was.
	 */
	public void updateContactStatus(ContactInfo contact, int status) throws Exception {
		Map prms = new HashMap<>();
		prms.put("id", contact.getGlobalId());
		prms.put("userid", contact.getUserID());
		String name = contact.getName();
		if (!"".equals(name)) prms.put("name", name);
		prms.put("status", status);
		sendIndication("updateContact", prms);
		contact.setStatus(status);
		saveObjects();
	}

	/**
	 * Contacts without a global id are left out of the request, and when none have one no request
	 * is sent, but cached copies still get the new status.
	 */
	public void updateContactsStatus(Collection<ContactInfo> updated, int status) throws Exception {
		Map prms = new HashMap<>();
		Set ids = new HashSet<>();
        String id;
        for (ContactInfo contact : updated) {
            id = contact.getGlobalId();
			if (id != null) ids.add(id);
		}
		if (!ids.isEmpty()) {
			prms.put("ids", ids);
			prms.put("status", status);
			sendIndication("updateContacts", prms);
		}
		ContactInfo contactInfo;
        for (ContactInfo contact : updated) {
			// Only the cached instance, found by getId, is updated, not the object passed in.
			contactInfo = contacts.get(contact.getId());
			if (contactInfo != null) contactInfo.setStatus(status);
		}
		saveObjects();
	}

	public List<ContactInfo> findContacts(Map prms) throws Exception {
        List<ContactInfo> retval = new Vector<>();
		List list = (List) sendCommand("findContacts", prms);
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
            String userid = (String) map.get("userid");
			// Rows are matched to cached contacts by user id; unmatched rows become new, uncached
			// ContactInfo objects.
			ContactInfo contact = findContactByUserId(userid);
			if (contact != null)
                contact.updateProperties(map);
            else
                contact = new ContactInfo(map);
            retval.add(contact);
		}
		return retval;
	}

	/**
	 * Splits on '#' and trims: "#sales #vip" gives ["sales", "vip"]. No tags returns an empty list
	 * without a request.
	 */
	public List<ContactInfo> findContactsByTag(String text) {
        List<String> tags = new Vector<>();
		String tag;
		String[] str = text.split("#");
		for (int i = 0; i < str.length; i++) {
			tag = str[i].trim();
			if (tag.length() > 0)
                tags.add(tag);
		}
		if (tags.isEmpty())
			return new ArrayList<>();

		try {
			Map prms = new HashMap<>();
			prms.put("tags", tags);
			return findContacts(prms);
		} catch (Exception e) {
			ResourceStore.error("findContactsByTag " + text, e);
			// fall back to searching the local contacts
			List<ContactInfo> list = new ArrayList<>();
			Iterator<ContactInfo> itr = contactsIterator();
			while (itr.hasNext()) {
				ContactInfo contact = itr.next();
                if (contact.hasTag(tags)) list.add(contact);
            }
			return list;
		}
	}

	public ContactInfo mergeContacts(ContactInfo contact1, ContactInfo contact2) throws Exception {
		Map prms = new HashMap<>();
		prms.put("cid1", contact1.getUserID());
		prms.put("cid2", contact2.getUserID());
		Map result = (Map) sendCommand("mergeContacts", prms);
		// The merged contact is looked up in the cache by the user id the server returns.
		ContactInfo contactInfo = findContactByUserId((String) result.get("userid"));
		setServiceContact(contactInfo);
		return contactInfo;
	}
	
    // mngContacts

    public String createContact(ContactInfo contact, boolean shared) throws Exception {
        // Caches the contact under its local id before the request, so it is visible while the
        // reply is awaited. The returned id becomes its global id.
        String localId = contact.getLocalId();
        if (localId != null)
			synchronized (this.contacts) {
				this.contacts.put(localId, contact);
			}
		Map prms = new HashMap<>();
        prms.put("id", contact.getGlobalId());
		prms.put("name", contact.getName());
		prms.put("extid", localId);
		prms.put("userid", contact.getUserID());
		prms.put("usinfo", contact.getCustomDetailsMap());
		prms.put("country", client.getCountryCode());
		// setHash computes and returns the hash that is sent.
		prms.put("hash", contact.setHash());
		prms.put("status", contact.getStatus());
        prms.put("shared", shared);
		String id = (String) sendCommand("createContact", prms);
        contact.setGlobalId(id);
        return id;
    }

    public void updateContact(ContactInfo contact) throws Exception {
        Map prms = new HashMap<>();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserID());
        prms.put("name", contact.getName());
        prms.put("hash", contact.setHash());
        prms.put("usinfo", contact.getCustomDetailsMap());
        int status = contact.getStatus();
		// Status 3 is sent as 4 for users and -1 otherwise, and the translated value is kept
		// locally.
		if (status == 3)
			status = contact.isUser() ? 4 : -1;
        prms.put("status", status);
        contact.setUpdating(true);
        sendIndication("updateContact", prms);
		contact.setUpdating(false);
        contact.setStatus(status);
    }

    /**
     * Unlike updateContact, sends both user details ("info") and custom details ("usinfo"), with
     * the status unchanged.
     */
    public void shareContact(ContactInfo contact) throws Exception {
        Map prms = new HashMap<>();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserID());
        prms.put("name", contact.getName());
        prms.put("hash", contact.setHash());
        prms.put("info", contact.getUserDetailsMap());
        prms.put("usinfo", contact.getCustomDetailsMap());
        prms.put("status", contact.getStatus());
        sendIndication("shareContact", prms);
    }

	public void deleteContact(ContactInfo contactInfo) throws Exception {
        // Removed locally first; the server is told only when the contact has a global id.
        removeContactInfo(contactInfo);
		if (contactInfo.getGlobalId() != null) {
			Map params = new HashMap<>();
			params.put("id", contactInfo.getGlobalId());
			params.put("userid", contactInfo.getUserID());
			sendIndication("deleteContact", params);
			deleteServiceContact(contactInfo);
		}
	}

	protected void initContacts(List list) {
		// Each map goes through contactChanged with false.
		for (Object aList : list) contactChanged((Map) aList, false);
	}

    /**
     * Zero-padded HH:mm strings sort lexically in time order, which the string comparisons below
     * rely on.
     */
    public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * A missing "Autoanswer" flag counts as on. When on, the On/Off properties define a window,
     * and the current time must fall strictly inside it.
     */
    private void setAllowAutoanswer() {
        Boolean on = (Boolean) localProperties.get("Autoanswer");
        if (on == null) on = true;
        if (on) {
            Object time1 = localProperties.get("Autoanswer On");
            Object time2 = localProperties.get("Autoanswer Off");
            if (time1 instanceof String) {
                String time = DAYTIME_FORMAT.format(new Date());
                String timeon = (String) time1;
                String timeoff = (String) time2;
                // Example: on "08:00", off "18:00", now "12:30" is inside. A wrapping window, on
                // "22:00" and off "06:00", accepts "23:15". Exactly "08:00" is outside.
                on = (timeoff.compareTo(timeon) > 0) ? time.compareTo(timeon) > 0 && time.compareTo(timeoff) < 0 :
                        time.compareTo(timeon) > 0 || time.compareTo(timeoff) < 0;
            } else if (time1 instanceof Number) {
                try {
                    // Numeric bounds are compared with the current HH:mm parsed back into
                    // milliseconds, the offset of that time on the format's base day.
                    long time = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
                    long timeon = ((Number) time1).longValue();
                    long timeoff = ((Number) time2).longValue();
                    on = (timeoff > timeon) ? time > timeon && time < timeoff : time > timeon || time < timeoff;
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e.getLocalizedMessage());
                }
            }
        }
        server.setAutoanswerMode(on ? 1 : 0);
    }

    protected void setAllowAutoanswer(boolean b) {
        server.setAutoanswerMode(b ? 1 : 0);
    }

    private void setTimerTask(String key, Object value) {
        // Any earlier task for the key is cancelled first, so a new value replaces the schedule
        // and a null value only cancels it.
        TimerTask task = (TimerTask) timerTasks.remove(key);
        if (task != null) task.cancel();
        if (value != null) {
            try {
                task = new MyTimerTask(key);
                long time;
                if (value instanceof Number) time = ((Number) value).longValue();
                else time = DAYTIME_FORMAT.parse((String) value).getTime();
                long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
                long diff = time - now;
                // Example: target "07:00" and now "22:30" give -15.5 hours; adding a day makes it
                // 8.5 hours, and the task then repeats every 24 hours.
                if (diff < 0) diff += 24 * 3600 * 1000;
                Utils.getTimer().schedule(task, diff, 24 * 3600 * 1000);
                timerTasks.put(key, task);
            } catch (ParseException e) {
                // An unparsable time is removed from the properties before the error is raised.
                localProperties.remove(key);
                throw new IllegalArgumentException(e.getLocalizedMessage());
            }
        }
    }

    class MyTimerTask extends TimerTask {
        private String key;

        MyTimerTask(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            // The On task still respects the master "Autoanswer" flag, defaulting to on; the Off
            // task always disables.
            if (key.equals("Autoanswer On")) {
                Boolean on = (Boolean) localProperties.get("Autoanswer");
                if (on == null) on = true;
                if (on) server.setAutoanswerMode(1);
            } else if (key.equals("Autoanswer Off")) {
                server.setAutoanswerMode(0);
            }
        }
    }
}
