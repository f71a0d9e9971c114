package smile.cti.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import smile.cti.phone.PhoneDevice;
import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.HttpRequest;

public abstract class ServiceManager {
    protected ClientConnector client;
    protected ServerConnector server;
    protected FileLoader fileLoader;
    private Map localProperties;

    private ContactInfo myInfo;
    private File filedir;

    private Map<String, ContactInfo> numbers;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;

    private boolean startedOnline;
    private boolean online;

    private List providers;

    private boolean writelog;

    private boolean sendingLog;

    public int inviteContact(ContactInfo contact, String text) throws Exception {
	Map params = new HashMap();
	params.put("userid", contact.getUserID());
	params.put("destname", contact.getName());
	params.put("origname", getOwner().getName());
	if (text != null)
	    params.put("message", text);
	Map result = (Map) sendCommand("inviteContact", params);
	Integer status = (Integer) result.get("status");
	String contactid = (String) result.get("contactid");
	if (contactid == null)
	    return status;
	String sessionid = (String) result.remove("sessionid");
	String messageid = (String) result.remove("messageid");
	String message = (String) result.remove("message");

	contact.updateProperties(result);
	contact = addContactInfo(contact, true);
	if (sessionid != null) {
	    Long created = (Long) result.get("created");
	    if (created == null)
		created = getServerTime();
	    Long expired = (Long) result.get("expired");

	    SessionInfo sessionInfo = (SessionInfo) sessions.get(sessionid);
	    if (sessionInfo != null) {
		sessionInfo.setStatus(0);
	    } else {
		sessionInfo = new SessionInfo();
		sessionInfo.setSessionId(sessionid);
		sessionInfo.setStatus(0);
		sessionInfo.addParty(contact);
		sessionInfo.setCreated(created);
		sessions.put(sessionid, sessionInfo);
		client.sessionCreated(sessionInfo);
	    }
	    if (messageid != null) {
		if (text == null)
		    text = message;
		MessageInfo messageInfo = new MessageInfo(messageid, getUserId(),
			text, 1, 3,
			created.longValue());
		if (expired != null)
		    messageInfo.setExpired(expired);
		sessionInfo.addMessage(messageInfo);
		client.messageReceived(messageInfo, sessionInfo);
	    }
	}
	return status;
    }

    protected void sendContactAccept(String userid, String text)
	    throws Exception {
	Map params = new HashMap();
	params.put("userid", userid);
	params.put("message", text);
	Map map = (Map) sendCommand("contactAccept", params);
	String sessionid = (String) map.remove("sessionid");
	String messageid = (String) map.remove("messageid");
	String message = (String) map.remove("message");
	ContactInfo contactInfo = addContactInfo(new ContactInfo(map), true);
	SessionInfo sessionInfo = (SessionInfo) sessions.get(sessionid);
	if (sessionInfo != null) {
	    sessionInfo.getParties().clear();
	    sessionInfo.addParty(contactInfo);
	    sessionInfo.setStatus(0);
	    if (text == null)
		text = message;
	    MessageInfo messageInfo = new MessageInfo(messageid, getUserId(),
		    text, 1, 3,
		    System.currentTimeMillis());
	    sessionInfo.addMessage(messageInfo);
	    client.messageReceived(messageInfo, sessionInfo);
	}
    }

    protected void sendContactReject(String userid) throws Exception {
	Map params = new HashMap();
	params.put("userid", userid);
	sendIndication("contactReject", params);
	ContactInfo contact = findContactByUserId(userid);
	if (null != contact) {
	    contact.setStatus(3);
	    contactStatusChanged(contact);
	}
    }

    private void contactRequested(Map params) {
	String userid = (String) params.get("userid");
	ContactInfo contact = findContactByUserId(userid);
	if (null != contact) {
	    if (contact.getStatus() == 3) {
		try {
		    sendContactReject(userid);
		} catch (Exception e) {
		}
		return;
	    }
	    if (contact.getStatus() >= 4) {
		try {
		    sendContactAccept(userid, null);
		} catch (Exception e) {
		}
		return;
	    }
	} else {
	    contact = addContactInfo(new ContactInfo(params), true);
	}
	contact.setStatus(1);
	String mid = (String) params.get("messageid");
	String message = (String) params.get("message");
	long time = (Long) params.get("time");
	String sessionid = (String) params.get("sessionid");

	SessionInfo sessionInfo = (SessionInfo) sessions.get(sessionid);
	if (sessionInfo == null) {
	    sessionInfo = new SessionInfo();
	    sessionInfo.setSessionId(sessionid);
	    sessionInfo.setDialogId((String) params.get("dialogid"));
	    sessionInfo.setStatus(0);
	    sessionInfo.addParty(contact);
	    sessionInfo.setCreated(time);
	    sessionInfo.setLastUpdated(time);
	    String name = (String) params.get("name");
	    if (name == null || name.length() == 0)
		name = contact.toString();
	    sessionInfo.setName(name);
	    sessions.put(sessionid, sessionInfo);
	    client.sessionCreated(sessionInfo);
	}
	MessageInfo messageInfo = new MessageInfo(mid, userid, message,
		1, 1, time);
	Integer lifetime = (Integer) params.get("lifetime");
	if (lifetime != null && lifetime.intValue() > 0) {
	    messageInfo.setLifetime(lifetime.intValue());
	}
	sessionInfo.addMessage(messageInfo);
	client.contactAdded(contact);
	client.messageReceived(messageInfo, sessionInfo);
	saveSessionMessage(sessionInfo, messageInfo);
    }

    private void contactAccepted(Map map) {
	String userid = (String) map.get("userid");
	ContactInfo contact = findContactByUserId(userid);
	if (contact == null)
	    return;
	contact.setStatus(4);
	Integer state = (Integer) map.get("state");
	contact.setState(state);
	String id = (String) map.get("contactid");
	if (id != null)
	    contact.setGlobalId(id);
	contactStatusChanged(contact);
	String sessionid = (String) map.get("sessionid");
	SessionInfo sessionInfo = (SessionInfo) sessions.get(sessionid);
	if (sessionInfo != null)
	    sessionInfo.setStatus(0);
    }

    private void contactRejected(Map map) {
	String userid = (String) map.get("userid");
	ContactInfo contact = findContactByUserId(userid);
	if (null == contact)
	    return;
	contact.setStatus(-1);
	contact.setState(0);
	contactStatusChanged(contact);
    }

    private void contactCreated(Map map) {
	addContactInfo(new ContactInfo(map), true);
    }

    private void contactUpdated(Map map) {
	addContactInfo(new ContactInfo(map), true);
    }

    protected void contactChanged(Map map, boolean syncLocalId) {
	ContactInfo contactInfo = new ContactInfo(map);
	if (contactInfo.getStatus() == 3
		&& contactInfo.getProperty("blocked") == null) {
	    removeContactInfo(contactInfo);
	} else {
	    addContactInfo(contactInfo, syncLocalId);
	}
    }

    protected void contactDeleted(Map map) {
	String id = (String) map.get("id");
	if (id != null) {
	    removeContact(id);
	} else {
	    String userid = (String) map.get("userid");
	    if (userid != null) {
		ContactInfo contactInfo = (ContactInfo) numbers.get(userid);
		if (contactInfo != null) {
		    removeContactInfo(contactInfo);
		}
	    }
	}
    }

    protected void removeContact(String id) {
	ContactInfo contactInfo = (ContactInfo) contacts.get(id);
	if (contactInfo != null)
	    removeContactInfo(contactInfo);
    }

    private void removeFromSessions(ContactInfo contact) {
	String userid = contact.getUserID();
	if (userid == null)
	    return;
	Iterator itr = sessionsIterator();
	while (itr.hasNext()) {
	    SessionInfo session = (SessionInfo) itr.next();
	    if (session.getStatus() <= 0 && session.getParty(userid) != null) {
		sessionDeleted(session.getSessionId());
		break;
	    }
	}
    }

    private void terminate(Map map) {
	String termid = (String) map.get("termid");
	toLog("terminate " + map + " tid=" + client.getTerminalId());
	if (termid == null || termid.equals(client.getTerminalId())) {
	    unregister();
	    deleteCache();
	    filedir.delete();
	    localProperties.put("savepass", false);
	    localProperties.remove("password");
	    saveProperties();
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
	    }
	    System.exit(0);
	}
    }

    protected void setLocation(double latitude, double longitude)
	    throws Exception {
	Map prms = new HashMap();
	if (latitude != -1)
	    prms.put("latitude", latitude);
	if (longitude != -1)
	    prms.put("longitude", longitude);
	prms.put("termid", client.getTerminalId());
	sendIndication("setLocation", prms);
    }

    protected List<ContactInfo> findNearbyUsers(double latitude,
	    double longitude, int skip, int limit, int gender) throws Exception {
	List<ContactInfo> retval = new Vector();
	Map params = new HashMap();
	params.put("termid", client.getTerminalId());
	if (skip != -1)
	    params.put("skip", skip);
	if (limit > 0)
	    params.put("limit", limit);
	if (gender != -1)
	    params.put("gender", gender);
	if (latitude != -1)
	    params.put("latitude", latitude);
	if (longitude != -1)
	    params.put("longitude", longitude);
	List list = (List) sendCommand("findUsers", params);
	for (int i = 0; i < list.size(); i++) {
	    ContactInfo contactInfo = new ContactInfo((Map) list.get(i));
	    ContactInfo contact = findContactByUserId(contactInfo.getUserID());
	    if (contact != null) {
		contact.updateProperties(contactInfo.getProperties());
		retval.add(contact);
		loadAvatar(contact);
	    } else {
		contactInfo.setState(4);
		contactInfo.setStatus(0);
		retval.add(contactInfo);
		loadAvatar(contactInfo);
	    }
	}
	return retval;
    }

    protected boolean makeCall(SessionInfo sessionInfo, boolean video) {
	if (sessionInfo.isGroup()
		&& sessionInfo.getDialogType() != 3) {
	    makeConferenceCall(sessionInfo.getSessionId(), video);
	} else if (sessionInfo.getStatus() == 0) {
	    makeCall((ContactInfo) sessionInfo.getParties().get(0), video);
	} else {
	    sessions.get(sessionInfo.getSessionId()).setLastUpdated(
		    getServerTime());
	    List trunks = (List) myInfo.getProperty("trunks");
	    if (trunks == null || trunks.isEmpty())
		return false;
	    trunks = new ArrayList(trunks);
	    int en = 0;
	    for (int i = trunks.size() - 1; i >= 0; i--) {
		Map trunk = (Map) trunks.get(i);
		Integer state = (Integer) trunk.get("state");
		if (state != null) {
		    if (state.intValue() == 2)
			trunks.remove(i);
		    else if (state.intValue() == 1)
			en++;
		}
	    }
	    Map trunkMap = null;
	    String number = (String) sessionInfo.getPartyNumbers().get(0);
	    MessageInfo messageInfo = sessionInfo.getLastCall();
	    if (messageInfo != null) {
		if ("GSM".equals(messageInfo.getCallChannel()))
		    return false;
		String partyNumber = messageInfo.getCallPartyNumber();
		if (partyNumber != null)
		    number = partyNumber;
		String trunkNumber = messageInfo.getCallTrunkNumber();
		toLog("makeCall sessionInfo=" + sessionInfo + " messageInfo="
			+ messageInfo + " status=" + messageInfo.getStatus()
			+ " partyNumber=" + partyNumber + " trunkNumber="
			+ trunkNumber + " trunks=" + trunks);
		if (trunkNumber != null) {
		    for (int i = 0; i < trunks.size(); i++) {
			Map trunk = (Map) trunks.get(i);
			if (trunkNumber.equals(trunk.get("number"))
				|| trunkNumber.equals(trunk.get("user"))) {
			    // the trunk used by the last call must be enabled and allowed for this call
			    if (new Integer(1).equals(trunk.get("state"))
				    && (!Boolean.TRUE.equals(trunk.get("cli"))
					|| messageInfo.getStatus() == 6)) {
				trunkMap = trunk;
				break;
			    }
			    return false;
			}
		    }
		}
	    }
	    if (trunkMap != null) {
		String cc = (String) trunkMap.get("country");
		if (cc == null)
		    cc = client.getCountryCode();
		number = "TRUNK" + trunkMap.get("oid") + "*"
			+ normalizePhoneNumber(number, cc);
	    } else if (en == 1) {
		number = normalizePhoneNumber(number, client.getCountryCode());
	    } else {
		return false;
	    }
	    makeCall(number, video, sessionInfo.getName());
	}
	return true;
    }

    protected boolean isTrunkEnabled(String trunkNumber) {
	if (trunkNumber == null || myInfo == null)
	    return false;
	List trunks = (List) myInfo.getProperty("trunks");
	if (trunks != null) {
	    for (int i = 0; i < trunks.size(); i++) {
		Map trunk = (Map) trunks.get(i);
		if (new Integer(1).equals(trunk.get("state")))
		    if (trunkNumber.equals(trunk.get("number"))
			    || trunkNumber.equals(trunk.get("user")))
			return true;
	    }
	}
	return false;
    }

    protected String createMeeting(SessionInfo sessionInfo, String serviceName)
	    throws Exception {
	Map params = new HashMap();
	params.put("sessionid", sessionInfo.getSessionId());
	if (serviceName != null)
	    params.put("serviceid", getServiceId(serviceName));
	Map result = (Map) sendCommand("createMeeting", params);
	return (String) result.get("url");
    }

    protected List<ContactInfo> getChannels(int skip, int limit)
	    throws Exception {
	List<ContactInfo> retval = new Vector();
	Map params = new HashMap();
	if (skip != -1)
	    params.put("skip", skip);
	if (limit > 0)
	    params.put("limit", limit);
	List list = (List) sendCommand("getChannels", params);
	for (int i = 0; i < list.size(); i++) {
	    ContactInfo contactInfo = new ContactInfo((Map) list.get(i));
	    contactInfo.setNumber(contactInfo.getUserID());
	    contactInfo.setStatus(10);
	    retval.add(contactInfo);
	    loadAvatar(contactInfo);
	}
	return retval;
    }

    protected List getComments(String postid) throws Exception {
	Map params = new HashMap();
	params.put("postid", postid);
	return (List) sendCommand("getComments", params);
    }

    private void setTerminalType(int type) throws Exception {
	Map prms = new HashMap();
	prms.put("type", type);
	prms.put("termid", client.getTerminalId());
	sendIndication("setTerminalType", prms);
	server.setAutoanswerMode(type >= 2 ? 2 : 0);
    }

    protected void setDeviceToken(String svcid, String token, int type)
	    throws Exception {
	Map prms = new HashMap();
	prms.put("service", svcid);
	prms.put("termid", client.getTerminalId());
	prms.put("token", token);
	prms.put("type", type);
	sendIndication("setDeviceToken", prms);
    }

    public String hash(String pass) throws Exception {
	Mac mac = Mac.getInstance("HmacSHA256");
	SecretKeySpec key = new SecretKeySpec(
		client.getTerminalId().getBytes("UTF-8"), "HmacSHA256");
	mac.init(key);
	mac.update(pass.getBytes());
	byte[] hash = new byte[32];
	mac.doFinal(hash, 0);
	return Utils.encodeBase64String(hash);
    }

    public PhoneDevice getDevice() {
	return server.getDevice();
    }

    public List getProviders() {
	return providers;
    }

    public Map getOffer(String provider) throws Exception {
	Map parameters = new HashMap();
	parameters.put("provider", provider);
	Locale locale = Locale.getDefault();
	parameters.put("language", locale.getLanguage());
	parameters.put("country", locale.getCountry());
	return (Map) sendCommand("getOffer", parameters);
    }

    public Collection getPackagesList(String provider) throws Exception {
	Map parameters = new HashMap();
	parameters.put("provider", provider);
	return (Collection) sendCommand("getPackagesList", parameters);
    }

    public Collection getPhoneNumbers(String provider, String country,
	    String city) throws Exception {
	Map parameters = new HashMap();
	parameters.put("provider", provider);
	parameters.put("country", country);
	parameters.put("city", city);
	return (Collection) sendCommand("getPhoneNumbers", parameters);
    }
    public Map getPhoneNumber(String provider, String phone_number,
	    String package_id) throws Exception {
	Map parameters = new HashMap();
	parameters.put("provider", provider);
	parameters.put("package_id", package_id);
	parameters.put("phone_number", phone_number);
	return (Map) sendCommand("getPhoneNumber", parameters);
    }
    public Map connectPhoneNumber(String provider, String phone_number,
	    String package_id, String code) throws Exception {
	Map parameters = new HashMap();
	parameters.put("provider", provider);
	parameters.put("package_id", package_id);
	parameters.put("phone_number", phone_number);
	parameters.put("code", code);
	return (Map) sendCommand("connectPhoneNumber", parameters);
    }
    public Map getPhoneNumberBalance(String provider, String phone_number)
	    throws Exception {
	Map parameters = new HashMap();
	parameters.put("provider", provider);
	parameters.put("phone_number", phone_number);
	return (Map) sendCommand("getPhoneNumberBalance", parameters);
    }

    public void toLog(Throwable e) {
	String message = e.getLocalizedMessage();
	StackTraceElement[] ste = e.getStackTrace();
	for (int i = 0; i < ste.length; i++)
	    message += '\n' + ste[i].toString();
	toLog(message);
    }

    public void toLog(String text) {
	ResourceStore.toLog(text);
    }

    private void sendLog() {
	if (sendingLog || !online || !writelog || !startedOnline
		|| hasActiveCalls() || ResourceStore.getLogSize() < 2500)
	    return;
	sendingLog = true;
	try {
	    File file = ResourceStore.getLogFile();
	    String resource = "bugreport/" + getUserId() + "-"
		    + client.getTerminalId() + ".txt";
	    toLog("sending log " + resource + " (" + file.length() + " bytes)");
	    fileLoader.putFile(resource, file, null);
	    toLog("sendLog " + file.length() + " bytes OK");
	    ResourceStore.clearLogFile();
	} catch (Throwable e) {
	    toLog("sendLog: " + e);
	}
	sendingLog = false;
    }

    public void sendLog(String url) {
	try {
	    File file = ResourceStore.getLogFile();
	    new HttpRequest("https://" + url).put(file);
	} catch (Exception e) {
	    toLog("sendLog: " + e);
	}
    }

    protected List<ContactGroup> getGroups() {
	return new ArrayList<ContactGroup>();
    }

    protected ContactGroup getGroup(String id) {
	return null;
    }

    public List<String> checkUpdates(File binDir) throws Exception {
	return checkUpdates(binDir, null);
    }

    public List<String> checkUpdates(File binDir, String version)
	    throws Exception {
	String os = System.getProperty("os.name").toLowerCase();
	if (os.indexOf("windows") != -1) {
	    os = "windows";
	}
	String arch = System.getProperty("os.arch").toLowerCase();

	List<String> retval = new Vector();
	Map params = new HashMap();
	params.put("os", os);
	params.put("arch", arch);
	if (version != null)
	    params.put("version", version);
	List list = (List) sendCommand("checkUpdates", params);
	for (int i = 0; i < list.size(); i++) {
	    Map map = (Map) list.get(i);
	    String filename = (String) map.get("file");
	    long lastModified = (Long) map.get("date");
	    File file = new File(binDir, new File(filename).getName());
	    if (!file.exists() || file.lastModified() < lastModified) {
		retval.add(filename);
		toLog("checkUpdates: file=" + filename + " date=" + lastModified
			+ " localModified=" + file.lastModified());
	    }
	}
	return retval;
    }

    public boolean loadUpdates(List<String> updates, File binDir, String execname) {
	return loadUpdates(updates, binDir, execname, null);
    }

    public boolean loadUpdates(List<String> updates, File binDir,
	    String execname, String version) {
	toLog("loadUpdates: " + updates);
	boolean restart = false;
	try {
	    String path = "updates/";
	    if (version != null)
		path += version + "/";
	    for (int i = 0; i < updates.size(); i++) {
		String filename = updates.get(i);
		File tmp = File.createTempFile("xxx", ".tmp");
		int status = fileLoader.getFile(path + filename, tmp, null,
			new HashMap());
		if (status != 200)
		    throw new Exception("Error status=" + status);

		File file = new File(binDir, new File(filename).getName());
		File bak = File.createTempFile("xxx", ".bak");
		if (file.exists()) {
		    Utils.copyFile(file, bak);
		}
		FileOutputStream fos = null;
		try {
		    FileInputStream fis = new FileInputStream(tmp);
		    byte[] data = new byte[fis.available()];
		    fis.read(data);
		    fis.close();

		    fos = new FileOutputStream(file);
		    fos.write(data);
		    fos.close();

		    file.setLastModified(tmp.lastModified());

		    tmp.delete();
		    toLog("Save " + file + " lastModified=" + file.lastModified()
			    + " size=" + file.length());
		    restart = true;
		} catch (Exception e) {
		    ResourceStore.error(e.toString());
		    if (fos != null) {
			fos.close();
			Thread.sleep(1000);
			if (bak.exists())
			    Utils.copyFile(bak, file);
		    }
		}
	    }
	} catch (Exception e) {
	    ResourceStore.error("loadUpdates", e);
	}
	return restart;
    }

    public static String getCauseDescription(int cause) {
	cause &= 0x7f;
	switch (cause) {
	case 0:
	    return "";
	case 1:
	    return "UserAbsent";
	case 2:
	    return "NoRouteToNetwork";
	case 3:
	    return "NoRouteToDestination";
	case 16:
	    return "NoAnswer";
	case 17:
	    return "UserBusy";
	case 19:
	    return "NoAnswer";
	case 20:
	    return "SubscriberAbsent";
	case 21:
	    return "CallRejected";
	case 22:
	case 23:
	    return "NumberChanged";
	case 26:
	    return "AnsweredElsewhere";
	case 27:
	    return "DestinationOutOfOrder";
	case 28:
	    return "InvalidNumberFormat";
	case 31:
	    return "UserAbsent";
	case 34:
	    return "NoChannelAvailable";
	case 55:
	    return "UserBusy";
	case 63:
	    return "ServiceNotAvailable";
	default:
	    return "CommunicationError";
	}
    }

    public String normalizePhoneNumber(String number, String countryCode) {
	if (number.contains("@"))
	    return number;
	return Utils.normalizePhoneNumber(number, countryCode);
    }

    public List<String> getPhoneNumbers(ContactInfo contactInfo) {
	List list = new ArrayList<String>();
	List<ContactInfo.Detail> details = contactInfo.getPhoneDetails();
	for (int i = 0; i < details.size(); i++) {
	    Object value = details.get(i).getValue();
	    if (value != null && !value.toString().isEmpty())
		list.add(value);
	}
	return list;
    }
}
