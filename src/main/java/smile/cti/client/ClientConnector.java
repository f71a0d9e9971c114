/*
 * Exposes one process-wide client object that the user interface calls for sign-in, contacts,
 * sessions, messages, calls, conferences, media devices, files and account settings. Nearly every
 * method forwards to a single service manager chosen when the object is built. The first
 * getInstance call fixes the mode, and with it the service manager and product title; later calls
 * return the same object whatever they pass. The protected callback methods relay events to the
 * ClientEventListener when one is registered. The directory fields all start as one cache
 * directory under the user's home, and a sign-in timestamp stops init from starting overlapping
 * sign-ins until the connection, init or exit paths clear it.
 */
package smile.cti.client;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.RedirectionException;
import smile.util.Utils;

public class ClientConnector {
    
    /**
     * Mode codes for the private constructor. The unkeyed getInstance picks SIP_TV_MODE and the
     * keyed one picks PBX_MODE or IVIE_MODE. The constructor tests only IVIE_MODE and PBX_MODE, so
     * SIP_TV_MODE or any other value gets the unified service manager.
     */
    public static final int SIP_TV_MODE = 0;
    public static final int IVIE_MODE = 1;
    public static final int PBX_MODE = 2;
    
    /**
     * User state codes. signIn() counts any service result at or above SIGNED_IN as success, so a
     * result of 3 is treated as signed in too.
     */
    public static final int NEED_SIGNUP = 0;
    public static final int NEED_SIGNIN = 1;
    public static final int SIGNED_IN = 2;
    
    /**
     * Singleton kept for the life of the class. Nothing resets it, so the mode chosen when it is
     * first created stays fixed.
     */
    private static ClientConnector connector;
    
    /**
     * Creates the singleton in SIP_TV_MODE on the first call. The method is synchronized, so two
     * threads racing on first use build only one instance. If the keyed overload ran first, its
     * mode is kept and app is ignored here.
     */
    public static synchronized ClientConnector getInstance(String app)
    throws Exception {
        if (connector == null)
            connector = new ClientConnector(app, SIP_TV_MODE);
        return connector;
    }
    
    /**
     * Takes the mode from the first letter of key, ignoring case: "PBX" lowercases to "pbx" and
     * gives PBX_MODE, while "abc" gives IVIE_MODE. The key is read only when no instance exists
     * yet, so a null key throws NullPointerException on first creation and is ignored on later
     * calls.
     */
    public static synchronized ClientConnector getInstance(String app,
    String key)
    throws Exception {
        if (connector == null) {
            int mode = key.toLowerCase().startsWith("p") ? PBX_MODE : IVIE_MODE;
            connector = new ClientConnector(app, mode);
        }
        return connector;
    }
    
    
    /**
     * Application name given at creation and returned unchanged by getApplicationName.
     */
    private String appname;
    /**
     * Terminal identifier, set by setTerminalId or filled lazily by getTerminalId.
     * getProductTitle, deleteDevice and both setState overloads read the field directly, so they
     * see null until one of those two has run.
     */
    private String terminalId;
    /**
     * Free-form device description from setDeviceInfo. It is appended to the product title and
     * returned by getTerminalInfo.
     */
    private String terminalInfo;
    /**
     * Chosen by mode in the constructor; getProductTitle decorates it with the terminal id and
     * device info.
     */
    private String productTitle;
    /**
     * Address used by signIn, init, codeRequest, resetPassword(Map), findLogin and signUp. It must
     * be set with setServerAddress before those calls, or they pass null on to the service.
     */
    private String serverAddress;
    /**
     * Country code kept only for getCountryCode; nothing in this class reads it otherwise.
     */
    private String countryCode;
    
    /**
     * Backend that receives almost every call. It is assigned once in the constructor and never
     * replaced, so the methods below use it without null checks.
     */
    private ServiceManager service;
    /**
     * Listener for the protected event callbacks. It is null until setClientEventListener runs,
     * and every callback checks it, so events that arrive before registration are dropped.
     */
    private ClientEventListener uiClient;

    /**
     * Local storage directories. All of them except temp_dir start as the same File object as
     * cache_dir; temp_dir is created on demand by getTempDir.
     */
    private File cache_dir;
    private File files_dir;
    private File audio_dir;
    private File video_dir;
    private File images_dir;
    private File avatars_dir;
    private File docs_dir;
    private File temp_dir;
    
    /**
     * Builds "cache" under the user.home system property and creates it with mkdir when it is
     * missing. mkdir creates only the last level, and its result is not checked. Every media
     * directory then points at that cache directory, and the mode picks the product title and
     * service manager. All fields are assigned before the service manager is created and handed
     * this object.
     */
    private ClientConnector(String app, int mode) throws Exception {
        appname = app;
        
        cache_dir = new File(System.getProperty("user.home"), "cache");

        if (!cache_dir.exists())
            cache_dir.mkdir();
        
        // Each directory setter below replaces just its own field. After setCacheDir, these fields
        // still point at the original cache directory unless they are set themselves.
        files_dir = cache_dir;
        audio_dir = cache_dir;
        video_dir = cache_dir;
        images_dir = cache_dir;
        avatars_dir = cache_dir;
        docs_dir = cache_dir;
        
        // IVIE_MODE gets its own manager and title, PBX_MODE gets the PBX manager, and everything
        // else falls to the unified manager in the last branch.
        if (mode == IVIE_MODE) {
            productTitle = "iVie";
            service = new IvieServiceManager(this);
        }
        else if (mode == PBX_MODE) {
            productTitle = "Ringotel";
            service = new PbxServiceManager(this);
        }
        else {
            productTitle = "Ringotel";
            service = new UnifiedServiceManager(this);
        }
    }
    
    protected String getApplicationName() {
        return appname;
    }
    
    /**
     * Log writing is switched inside the service manager; this object keeps no flag of its own.
     */
    public void setWritelog(boolean enabled) {
        service.setWritelog(enabled);
    }
    
    /**
     * Default directory for files that getFileDir does not route to audio, video or images.
     */
    public File getFilesDir() {
        return files_dir;
    }
    
    protected File getVideoDir() {
        return video_dir;
    }

    protected File getAudioDir() {
        return audio_dir;
    }

    protected File getAvatarsDir() {
        return avatars_dir;
    }

    protected File getDocumentsDir() {
        return docs_dir;
    }

    public File getImagesDir() {
        return images_dir;
    }

    public File getCacheDir() {
        return cache_dir;
    }
    
    /**
     * Creates "tmp" under whatever cache_dir is at the first call and keeps it. A later
     * setCacheDir does not move it; setTempDir replaces it, and setting null makes the next call
     * rebuild it under the current cache_dir.
     */
    protected File getTempDir() {
        if (temp_dir == null) {
            temp_dir = new File(cache_dir, "tmp");

            if (!temp_dir.exists())
                temp_dir.mkdir();
        }
        return temp_dir;
    }
    
    /**
     * Checks audio first, then video, then image, and the first match wins. An item reporting both
     * audio and video therefore goes to audio_dir, and an item matching none goes to files_dir.
     * Documents are not routed here, so docs_dir is reached only through getDocumentsDir.
     */
    protected File getFileDir(FileInfo fileInfo) {
        File dir = files_dir;
        
        if (fileInfo.isAudio())
            dir = audio_dir;
        else if (fileInfo.isVideo())
            dir = video_dir;
        else if (fileInfo.isImage())
            dir = images_dir;
        
        return dir;
    }
    
    public void setTempDir(File dir) {
        temp_dir = dir;
    }
    
    /**
     * Replaces only cache_dir. The media directory fields and any temp_dir already created keep
     * their old values.
     */
    public void setCacheDir(File dir) {
        cache_dir = dir;
    }
    
    public void setFilesDir(File dir) {
        files_dir = dir;
    }
    
    public void setVideoDir(File dir) {
        video_dir = dir;
    }
    
    public void setAudioDir(File dir) {
        audio_dir = dir;
    }

    public void setImagesDir(File dir) {
        images_dir = dir;
    }

    public void setAvatarsDir(File dir) {
        avatars_dir = dir;
    }

    public void setDocumentsDir(File dir) {
        docs_dir = dir;
    }
    
    /**
     * Sound directory is passed to the service manager as a path string rather than stored here
     * like the other directories.
     */
    public void setSystemSoundsDir(String path) {
        service.setSystemSoundsDir(path);
    }
    
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Takes effect for the next sign-in or account request that reads serverAddress. Nothing
     * already connected is changed here.
     */
    public void setServerAddress(String address) {
        this.serverAddress = address;
    }
    
    /**
     * Replaces any earlier listener; only one receives events at a time.
     */
    public void setClientEventListener(ClientEventListener listener) {
        uiClient = listener;
    }
    
    /**
     * Builds "title (id) info" from the fields as they stand. Java string concatenation renders a
     * null reference as "null", so a missing id or device info shows up that way. For example,
     * title T, id 42 and info "Desktop" give "T (42) Desktop".
     */
    public String getProductTitle() {
        return productTitle + " (" + terminalId + ") " + terminalInfo;
    }
    
    public void setDeviceInfo(String info) {
        terminalInfo = info;
    }
    
    public void setTerminalId(String id) {
        terminalId = id;
    }
    
    public void setCountryCode(String code) {
        this.countryCode = code;
    }
    
    public void applicationStateChanged(boolean active) {
        service.applicationStateChanged(active);
    }
    
    /**
     * A network change is handled exactly like reconnect(): the service manager is asked to
     * reconnect.
     */
    public void networkConnectionChanged() {
        service.reconnect();
    }
    
    /**
     * Get user's devices.
     * 
     * @return The list of devices.
     * @throws Exception 
     */
    public List<Map> getDevices() throws Exception {
        return service.getDevices();
    }
    
    /**
     * Get connected device info.
     * 
     * @return The info.
     */
    public String getConnectedDeviceInfo() {
        return service.getConnectedDeviceInfo();
    }
    
    /**
     * Delete current device.
     * 
     * @throws Exception 
     */
    public void deleteDevice() throws Exception {
        // Passes the terminalId field as it stands rather than calling getTerminalId, so no id is
        // generated here.
        service.deleteUser(terminalId);
    }
    
    /**
     * Delete selected device.
     * 
     * @param termid The device ID.
     * @throws Exception 
     */
    public void deleteDevice(String termid) throws Exception {
        service.deleteUser(termid);
    }
    
    /**
     * Deletes current user.
     * 
     * @throws Exception 
     */
    public void deleteUser() throws Exception {
        // Passes null as the terminal id, which the service manager receives as the whole-user
        // case rather than one device.
        service.deleteUser(null);
    }
    
    /**
     * Returns current user ID.
     * 
     * @return The ID.
     */
    public String getUserId() {
        return service.getUserId();
    }
    
    /**
     * Returns a state of current user.
     * 
     * @return The state.
     */
    public int getUserState() {
        return service.getUserState();
    }
    
    /**
     * Returns the current user info, reloading it.
     * 
     * @return The ContactInfo object with parameters of current user.
     */
    public ContactInfo getUserInfo() {
        return getUserInfo(true);
    }
    
    /**
     * Returns the current user info.
     * 
     * @param reload Reload flag.
     * @return The ContactInfo object with parameters of current user.
     */
    public ContactInfo getUserInfo(boolean reload) {
        // With reload false the service may answer from what it already holds; the permission
        // checks further down all use false.
        return service.getUserInfo(reload);
    }
    
    /**
     * Sets user info.
     * 
     * @param contact The user info.
     * @param withImage Whether the image is sent too.
     * @throws Exception 
     */
    public void setUserInfo(ContactInfo contact, boolean withImage) throws Exception {
        service.setUserInfo(contact, withImage);
    }
    
    /**
     * Returns device lines info.
     * 
     * @return The list of lines.
     */
    public List<LineInfo> getLines() {
        return service.getLines();
    }
    
    /**
     * Returns device lines.
     * 
     * @return The lines' names.
     */
    public List<String> getLineNames() {
        return service.getLineNames();
    }
    
    /**
     * Returns a device line by its name.
     * 
     * @param name The line name.
     * @return The LineInfo object.
     */
    public LineInfo getLine(String name) {
        return service.getLine(name);
    }
    
    /**
     * Returns RTCP stats for a call on a selected line.
     * 
     * @param name The line name.
     * @return The stats.
     */
    public Map<String,Integer> getRtcpStats(String name) {
        // Stats come from the service manager's phone device, not from the service manager itself.
        // The line is named by its string name.
        return service.getPhoneDevice().getRtcpStats(name);
    }
    
    /**
     * The contact-list methods here are the public names for the service manager's contact groups:
     * list names, ids and members map onto group calls one to one.
     */
    public Collection getContactListNames() {
        return service.getContactGroupNames();
    }
    
    public String createContactList(String name, List members) throws Exception {
        return service.createContactGroup(name, members);
    }
    
    public void updateContactList(String id, String name, List members) throws Exception {
        service.updateContactGroup(id, name, members);
    }
    
    public void deleteContactList(String id) throws Exception {
        service.deleteContactGroup(id);
    }
    
    public String getContactListId(String name) {
        return service.getContactGroupId(name);
    }
    
    public List getContactList(String name) {
        return service.getContactGroupList(name);
    }
    
    /**
     * Adds or removes by list name rather than id; resolving the name is left to the service
     * manager.
     */
    public void addToContactList(ContactInfo contactInfo, String name) {
        service.addToGroup(contactInfo, name);
    }
   
    public void removeFromContactList(ContactInfo contactInfo, String name) {
        service.removeFromGroup(contactInfo, name);
    }
    
    public List<ContactInfo> getContacts() {
        return service.getContacts();
    }
    
    public List getContacts(String groupName) {
        return service.getContacts(groupName);
    }
    
    public List<String> getDepartments() {
        return service.getDepartments();
    }
    
    public List<ContactInfo> getDepartmentUsers() {
        return service.getDepartmentUsers();
    }
    
    public List<ContactInfo> getDepartmentUsers(String department) {
        return service.getDepartmentUsers(department);
    }
    
    /**
     * Passes an empty prefix. The typed return is the only difference from getSessions(String).
     */
    public List<SessionInfo> getSessions() {
        return service.getSessions("");
    }
    
    public List getSessions(String prefix) {
        return service.getSessions(prefix);
    }
    
    public Object getServiceProperty(String key) {
        return service.getServiceProperty(key);
    }
    
    public Map getProperties() {
        return service.getProperties();
    }
    
    public Object getProperty(String key) {
        return service.getProperty(key);
    }
    
    /**
     * Passes true as the third argument. setProperties instead passes false for every key and then
     * applies device properties and saves once.
     */
    public void setProperty(String key, Object value) throws Exception {
        service.setProperty(key, value, true);
    }
    
    /**
     * Logs the whole map, writes each key with false as the last argument, then calls
     * setDeviceProperties and saveProperties once for the batch. Keys are cast to String, so a
     * non-String key throws ClassCastException partway, leaving earlier keys written and neither
     * follow-up call made. An empty map still triggers both follow-up calls.
     */
    public void setProperties(Map properties) throws Exception {
        service.toLog("setProperties: " + properties);
        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            service.setProperty(key, properties.get(key), false);
        }
        
        service.setDeviceProperties();
        service.saveProperties();
    }
    
    /**
     * Options are the owner properties of the service manager; getOptions reads the same map back.
     */
    public void setOptions(Map options) throws Exception {
        service.setOwnerProperties(options);
    }
    
    public Map getOptions() {
        return service.getOwnerProperties();
    }
    
    public void setAssistentPhone(String number) throws Exception {
        service.setAssistentPhone(number);
    }
    
    /**
     * Fills the given contact through the service manager and returns nothing. The String overload
     * instead looks the contact up with findContact and may return null.
     */
    public void getContactInfo(ContactInfo contact)
    throws Exception {
        service.getContactInfo(contact);
    }
    
    public ContactInfo getContactInfo(String userid) {
        return service.findContact(userid);
    }
    
    public ContactInfo getContact(String contactid, String ownerid)
    throws Exception {
        return service.getContact(contactid, ownerid);
    }
    
    public void changePassword(String oldpass, String newpass) throws Exception {
        service.changePassword(oldpass, newpass);
    }
    
    public void updateUserInfo(Map properties) throws Exception {
        service.updatePersonalInfo(properties);
    }

    public Map getQRCodeInfo(File file) throws Exception {
        return service.getQRCodeInfo(file);
    }
    
    public List getLoginOptions(String serverAddress)
    throws Exception {
        return service.getLoginOptions(serverAddress);
    }
    
    public void authWithService(String serverAddress) throws Exception {
        service.authWithService(serverAddress);
    }
    
    /**
     * codeRequest, resetPassword(Map), findLogin and signUp all use the stored serverAddress.
     * resetPassword(String, String) instead passes the domain it is given.
     */
    public Map codeRequest(Map params) throws Exception {
        return service.codeRequest(serverAddress, params);
    }
    
    public Map resetPassword(Map params) throws Exception {
        return service.resetPassword(serverAddress, params);
    }
    
    public Map resetPassword(String domain, String username)
    throws Exception {
        return service.resetPassword(domain, username);
    }
    
    public void addUserContact(Map params) throws Exception {
        service.addUserContact(params);
    }
    
    public void updateUserContact(Map params) throws Exception {
        service.updateUserContact(params);
    }
    
    public void removeUserContact(Map params) throws Exception {
        service.removeUserContact(params);
    }
    
    public Map findLogin(String login)
    throws Exception {
        return service.findLogin(serverAddress, login);
    }
   
    public Map signUp(Map params)
    throws Exception {
        return service.signUp(serverAddress, params);
    }
    
    /**
     * Success means the service result is at least SIGNED_IN, so NEED_SIGNUP (0) and NEED_SIGNIN
     * (1) give false. This path does not use the init guard.
     */
    public boolean signIn()
    throws Exception {
        return (service.signIn(serverAddress) >= SIGNED_IN);
    }
    
    /**
     * Uses the stored serverAddress. The password array and the storepasswd flag are passed
     * through unchanged to logIn.
     */
    public boolean signIn(String login, char[] password, String proxy, boolean storepasswd)
    throws Exception {
        return signIn(serverAddress, login, password, proxy, storepasswd);
    }
    
    private boolean signIn(String address, String login, char[] password, String proxy, boolean storepasswd)
    throws Exception {
        return service.logIn(address, login, password, proxy, storepasswd);
    }
    
    /**
     * Passes true as the first argument of the two-argument onExit. Unlike onExit(boolean), it
     * leaves the sign-in guard as it is.
     */
    public boolean signOut(boolean b) {
        return service.onExit(true, b);
    }
    
    /**
     * Start time in milliseconds of the sign-in that init launched, or 0 when none is pending.
     * init refuses to start another within 10 seconds of it. The field is cleared by
     * onExit(boolean), connectionSet, initOk, initError, and by init itself when the result is not
     * 3.
     */
    private long signingIn;
    
    /**
     * Clears the guard first, so an init right after exit is not refused.
     */
    public boolean onExit(boolean unreg) {
        signingIn = 0;
        return service.onExit(unreg);
    }
    
    /**
     * Always unregisters and, unlike onExit(boolean), does not clear the sign-in guard.
     */
    public boolean onExit() {
        return service.onExit(true);
    }
    
    public void reconnect() {
        service.reconnect();
    }
    
    /**
     * Passes -1 as the timeout; the three-argument overload passes the caller's value. Both send
     * the terminalId field as stored.
     */
    public void setState(int state, String note)
    throws Exception {
        service.sendState(state, note, -1, terminalId);
    }
    
    public void setState(int state, String note, int timeout)
    throws Exception {
        service.sendState(state, note, timeout, terminalId);
    }
    
    /**
     * The check and the store of signingIn happen together under synchronized(this), so two
     * callers cannot both get through; the service sign-in itself runs outside the lock. At start
     * signingIn is 0, so the difference is far above 10000. Example: a call at t=100000 stores
     * that time; a second call at t=105000 sees 5000 < 10000 and returns 3 without contacting the
     * service; a call at t=111000 sees 11000 and goes ahead even if the first has not finished.
     */
    public int init(boolean restart)
    throws Exception {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // a sign-in started less than 10 seconds ago is still in progress
            if ((now - signingIn) < 10000)
                return 3;
    
            signingIn = now;
        }
        int result = service.signIn(serverAddress, restart);
        
        // A result of 3 leaves the guard in place until a callback, onExit(boolean) or the
        // 10-second window clears it. Any other result clears it at once.
        if (result != 3)
            signingIn = 0;
        
        return result;
    }
    
    public List<MessageInfo> getMessages(SessionInfo session) {
        return service.getMessages(session);
    }
    
    public void loadPreviousMessages(SessionInfo session) {
        // Passes 0 as till.
        loadPreviousMessages(session, 0);
    }
    
    public void loadPreviousMessages(SessionInfo session, long till) {
        service.loadPreviousMessages(session, till);
    }
    
    public List<MessageInfo> findMessages(SessionInfo session, Map prms) throws Exception {
        return service.findMessages(session, prms);
    }
    
    public List<FileInfo> getImages(SessionInfo sessionInfo) {
        return service.getImages(sessionInfo);
    }
    
    /**
     * The getSession overloads differ only in the key handed to the service manager: a contact, a
     * contact collection (which may throw), a group, or a session id.
     */
    public SessionInfo getSession(ContactInfo contactInfo) {
        return service.getSession(contactInfo);
    }
    
    public SessionInfo getSession(Collection<ContactInfo> contacts)
    throws Exception {
        return service.getSession(contacts);
    }
    
    public SessionInfo getSession(ContactGroup group) {
        return service.getSession(group);
    }
    
    public SessionInfo getSession(String id) {
        return service.getSession(id);
    }
    
    public SessionInfo getSessionForSMS(String number) {
        return service.getSessionForSMS(number);
    }
    
    /**
     * Time conversions are answered by the service manager from its own offset; this object keeps
     * no clock state.
     */
    public long getLocalTime(long timestamp) {
        return service.getLocalTime(timestamp);
    }
    
    public long getServerTime() {
        return service.getServerTime();
    }
    
    public long getLocalTimeOffset() {
        return service.getLocalTimeOffset();
    }
    
    public void setRecordingState(boolean rec) throws Exception {
        service.sendRecordingStateRequest(rec);
    }
    
    public void setTranscriptionState(boolean state) throws Exception {
        service.sendTranscriptionStateRequest(state);
    }
    
    public void uploadContacts(Collection<ContactInfo> contactList, boolean shared) {
        service.uploadContacts(contactList, shared);
    }
    
    public void setContactInfo(ContactInfo contact, boolean withImage) throws Exception {
        service.setContactInfo(contact, withImage);
    }
    
    public void createContact(ContactInfo contact, boolean shared) throws Exception {
        service.createContact(contact, shared);
    }
    
    public void shareContact(ContactInfo contact) throws Exception {
        service.shareContact(contact);
    }
    
    /**
     * Wraps the contact in a one-element list to look up a session for it alone. That session is
     * deleted through deleteSession (closeSession with true) before the contact itself. If
     * deleting the session throws, the contact is not deleted.
     */
    public void deleteContact(ContactInfo contact) throws Exception {
        List list = new Vector();
        list.add(contact);
        SessionInfo session = service.findSession(list);
        
        if (session != null)
            deleteSession(session);
        
        service.deleteContact(contact);
    }
    
    public void blockContact(ContactInfo contact) throws Exception {
        service.blockContact(contact);
    }
    
    public void unblockContact(ContactInfo contact) throws Exception {
        service.unblockContact(contact);
    }

    public List<ContactInfo> getBlockedContacts() {
        return service.getBlockedContacts();
    }
    
    public ContactInfo setSpeedDialContact(String name, String number) throws Exception {
        return service.setSpeedDialContact(name, number);
    }
    
    public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
        service.deleteSpeedDialContact(contact);
    }
    
    public ContactInfo findContactByPhoneNumber(String number) {
        return service.findContactByPhoneNumber(number);
    }
    
    public List<ContactInfo> findContacts(Map prms) throws Exception {
        return service.findContacts(prms);
    }
    
    public List<ContactInfo> findContactsByTag(String text) {
        return service.findContactsByTag(text);
    }
    
    public ContactInfo findContactByUserId(String userid) {
        return service.findContactByUserId(userid);
    }
    
    /**
     * Same lookup as findContactByUserId; this is only a second name for it.
     */
    public ContactInfo getContact(String userid) {
        return service.findContactByUserId(userid);
    }
    
    public List<String> getTags() {
        return service.getTags();
    }
    
    public List<String> getActivitySubjects(int category) {
        return service.getActivitySubjects(category);
    }
    
    public void getActivities(ContactInfo contactInfo) throws Exception {
        service.getActivities(contactInfo);
    }
    
    public void createActivity(ContactInfo contactInfo, String type, String subject, long timedue) throws Exception {
        service.createActivity(contactInfo, type, subject, timedue);
    }

    /**
     * The call types inbound, outbound, missed and callback go to updateCallInfo. Every other type
     * goes to updateActivity with false, while closeActivity passes true. equals is called on the
     * type, so a null type throws NullPointerException.
     */
    public void updateActivity(Activity activity) throws Exception {
        String type = activity.getType();
        
        if (type.equals("inbound") ||
            type.equals("outbound") ||
            type.equals("missed") ||
            type.equals("callback"))
        {
            service.updateCallInfo(activity);
        }
        else
            service.updateActivity(activity, false);
    }
    
    public void closeActivity(Activity activity) throws Exception {
        service.updateActivity(activity, true);
    }
    
    public ContactGroup getGroup(String id) {
        return service.getGroup(id);
    }
    
    public void updateContactStatus(ContactInfo contact, int status)
    throws Exception {
        service.updateContactStatus(contact, status);
    }
    
    public void updateContactsStatus(Collection<ContactInfo> contacts, int status) 
    throws Exception {
        service.updateContactsStatus(contacts, status);
    }
    
    /**
     * connectionSet, initOk and initError all clear signingIn, so the next init can start at once
     * instead of waiting out the 10 seconds.
     */
    protected void connectionSet() {
        signingIn = 0;
    }
    
    protected void initOk() {
        signingIn = 0;
        // The guard is cleared before the listener runs, so a listener that calls init from inside
        // initOk is not refused.
        if (uiClient != null)
            uiClient.initOk();
    }
    
    protected void initError(String descr) {
        // The guard is cleared on failure too, so a retry can start immediately.
        signingIn = 0;
        if (uiClient != null)
            uiClient.initError(descr);
    }
    
    public boolean hasActiveCalls() {
        return service.hasActiveCalls();
    }
    
    /**
     * Each callback from here through searchUpdated forwards its arguments unchanged to uiClient
     * when one is set, and otherwise does nothing.
     */
    protected void commandReceived(String command, Map parameters) {
        if (uiClient != null)
            uiClient.commandReceived(command, parameters);
    }

    protected void contactAdded(ContactInfo contact) {
        if (uiClient != null)
            uiClient.contactAdded(contact);
    }
    
    protected void contactStatusChanged(ContactInfo contact) {
        if (uiClient != null)
            uiClient.contactStatusChanged(contact);
    }
    
    protected void contactImageChanged(ContactInfo contact) {
        if (uiClient != null)
            uiClient.contactImageChanged(contact);
    }
    
    protected void stateChanged(int state) {
        if (uiClient != null)
            uiClient.stateChanged(state);
    }
    
    protected void assistantStateChanged(int state, String name) {
        if (uiClient != null)
            uiClient.assistantStateChanged(state, name);
    }
    
    protected void assistantCallState(int state) {
        if (uiClient != null)
            uiClient.assistantCallState(state);
    }
    
    protected void sessionCreated(SessionInfo sessionInfo) {
        if (uiClient != null)
            uiClient.sessionCreated(sessionInfo);
    }
    
    protected void sessionUpdated(SessionInfo sessionInfo) {
        if (uiClient != null)
            uiClient.sessionUpdated(sessionInfo);
    }

    protected void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) {
        if (uiClient != null)
            uiClient.messageReceived(messageInfo, sessionInfo);
    }
    
    protected void messageDeleted(MessageInfo messageInfo, SessionInfo sessionInfo) {
        if (uiClient != null)
            uiClient.messageDeleted(messageInfo, sessionInfo);
    }

    protected void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo) {
        if (uiClient != null)
            uiClient.messageUpdated(messageInfo, sessionInfo);
    }
    
    protected void messageQueueUpdated(MessageInfo messageInfo) {
        if (uiClient != null)
            uiClient.messageQueueUpdated(messageInfo);
    }
    
    protected void fileLoaded(FileInfo fileInfo) {
        if (uiClient != null)
            uiClient.fileLoaded(fileInfo);
    }

    protected void groupAdded(ContactGroup group) {
        if (uiClient != null)
            uiClient.groupAdded(group);
    }

    protected void contactRemoved(ContactInfo contact) {
        if (uiClient != null)
            uiClient.contactRemoved(contact);
    }

    protected void groupRemoved(ContactGroup group) {
        if (uiClient != null)
            uiClient.groupRemoved(group);
    }

    protected void contactGroupsListChanged() {
        if (uiClient != null)
            uiClient.contactGroupsListChanged();
    }

    protected void contactListUploaded() {
        if (uiClient != null)
            uiClient.contactListUploaded();
    }

    protected void sessionDeleted(SessionInfo session) {
        if (uiClient != null)
            uiClient.sessionDeleted(session);
    }

    protected void searchUpdated() {
        if (uiClient != null)
            uiClient.searchUpdated();
    }

    /**
     * Returns null when no listener is set, so callers must handle a null result.
     */
    protected ContactInfo findContact(String number) {
        return (uiClient != null) ? uiClient.findContact(number) : null;
    }
    
    /**
     * Text starting with "#" is a tag search, and the full text, "#" included, goes to
     * findContactsByTag. Anything else goes to the paged search with skip -1 and limit 0. An empty
     * string is not a tag search; null throws NullPointerException.
     */
    public List<ContactInfo> findContacts(String text) throws Exception {
        if (text.startsWith("#"))
            return findContactsByTag(text);
        
        return findContacts(text, -1, 0);
    }
    
    public List<ContactInfo> findContacts(String text, int skip, int limit) throws Exception {
        return service.findContacts(text, skip, limit);
    }
    
    public int inviteContact(ContactInfo contactInfo, String message) throws Exception {
        return service.inviteContact(contactInfo, message);
    }
    
    public void sendContactAccept(String userid, String message) throws Exception {
        service.sendContactAccept(userid, message);
    }
    
    public void sendContactReject(String userid) throws Exception {
        service.sendContactReject(userid);
    }
    
    public List findInChats(String text, boolean ext) {
        return service.findInChats(text, ext);
    }
    
    public List findInCalls(String text, boolean ext) {
        return service.findInCalls(text, ext);
    }
    
    public List findInChatsExt(String text) throws Exception {
        return service.serverSearchMessages(text);
    }
    
    public List findInCallsExt(String text) throws Exception {
        return service.serverSearchCalls(text);
    }
    
    public void sendReminder(SessionInfo session, String message, long timedue) {
        service.sendReminder(session, message, timedue);
    }

    public void sendMessage(String text, SessionInfo sessionInfo) {
        // Passes code 0, no mentions and no replied message, so only link detection can set a
        // code.
        sendMessage(text, sessionInfo, 0, null);
    }

    public void sendMessage(String text, SessionInfo sessionInfo, int code, Collection mentions) {
        sendMessage(text, sessionInfo, code, mentions, null);
    }

    public void sendMessage(String text, SessionInfo sessionInfo, int code, Collection mentions, MessageInfo replied) {
        MessageInfo messageInfo = new MessageInfo();
        int type = 1;
        messageInfo.setContent(text, type);
        
        // flag messages that contain a link
        if ((text.indexOf("://") != -1) || (text.indexOf("www.") != -1))
            code |= 8;
        
        if (code > 0)
            messageInfo.setCode(code);
        
        if (replied != null)
            messageInfo.setRepliedMessage(replied);
        
        messageInfo.setMentions(mentions);
        service.sendMessage(messageInfo, sessionInfo);
    }

    public void sendMessage(MessageInfo messageInfo, SessionInfo sessionInfo) {
        service.sendMessage(messageInfo, sessionInfo);
    }
    
    /**
     * Looks the session up with getSession(contactInfo) and sends into it without further checks.
     */
    public void sendMessage(MessageInfo messageInfo, ContactInfo contactInfo) {
        SessionInfo sessionInfo = getSession(contactInfo);
        service.sendMessage(messageInfo, sessionInfo);
    }
    
    public void sendMessage(String text, ContactInfo contactInfo) {
        SessionInfo sessionInfo = getSession(contactInfo);
        // Chooses code -1 when the session has a positive message lifetime and 0 otherwise.
        // getMessageLifetime is called on the session, so it must not be null.
        sendMessage(text, sessionInfo, sessionInfo.getMessageLifetime() > 0 ? -1 : 0, null);
    }

    /**
     * Uses the same link detection as sendMessage but with content type 19 and a starting code of
     * 0. The only code this method can set is therefore 8, and no mentions or reply are attached.
     */
    public void sendAdminMessage(String text, SessionInfo sessionInfo) {
        MessageInfo messageInfo = new MessageInfo();
        int code = 0;
        int type = 19;
        messageInfo.setContent(text, type);

        if ((text.indexOf("://") != -1) || (text.indexOf("www.") != -1))
            code |= 8;

        if (code > 0)
            messageInfo.setCode(code);

        service.sendMessage(messageInfo, sessionInfo);
    }
    
    public void sendContact(ContactInfo contactInfo, SessionInfo sessionInfo, int code)
    throws Exception {
        service.sendContact(contactInfo, sessionInfo, code);
    }
    
    /**
     * The listener is attached to the FileInfo before putFile, so the service manager can report
     * progress on it. No resource name is passed, unlike the other upload overloads.
     */
    public void sendFile(File file, FileTransferListener listener) throws Exception {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        fileInfo.addTransfrerListener(listener);
        service.putFile(fileInfo);
    }
    
    public int sendFile(String resourceName, File file) throws Exception {
        return service.putFile(resourceName, file);
    }
    
    public void sendAvatar(File file, FileTransferListener listener) throws Exception {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        fileInfo.addTransfrerListener(listener);
        // Uploads under the fixed resource name "$AVATAR$", with the FileInfo carrying the
        // listener.
        service.putFile("$AVATAR$", file, fileInfo);
    }
    
    public void sendFile(File file, SessionInfo session, int code) {
        service.sendFile(file, session, code);
    }
    
    public void setVoicemailPrompt(File file) throws Exception {
        service.setVoicemailPrompt(file);
    }
    
    public File getVoicemailPrompt() throws Exception {
        return service.getVoicemailPrompt();
    }
    
    public void deleteVoicemailPrompt() throws Exception {
        service.deleteVoicemailPrompt();
    }
    
    /**
     * The content is the file's name with type 13. Unlike sendMessage, the code is set even when
     * it is 0 or negative. The file goes out as a message through sendMessage, not through
     * putFile.
     */
    public void sendVoiceMessage(File audioFile, SessionInfo sessionInfo, int code, MessageInfo repliedMessage)
    throws Exception {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(audioFile);
        fileInfo.setContent(audioFile.getName(), 13);
        fileInfo.setCode(code);
        
        if (repliedMessage != null)
            fileInfo.setRepliedMessage(repliedMessage);
        
        service.sendMessage(fileInfo, sessionInfo);
    }
    
    /**
     * Sends only the path string as type 7 content; no file is attached to the FileInfo.
     */
    public void shareFile(String path, SessionInfo sessionInfo) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setContent(path, 7);
        service.sendMessage(fileInfo, sessionInfo);
    }
    
    /**
     * Works on a clone, so the caller's FileInfo keeps its own recipient list, code and content
     * fields. The clone gets an empty recipient list, code 0, and its content replaced by the path
     * as type 7. For a type 20 item the SMS file path replaces the content path when it is
     * present; otherwise the content path is reused.
     */
    public void shareFile(FileInfo fileInfo, SessionInfo sessionInfo) throws Exception {
        FileInfo messageInfo = fileInfo.clone();
        messageInfo.setRecepients(new ArrayList());
        messageInfo.setCode(0);
        String path = fileInfo.getContent();
        
        if (messageInfo.getType() == 20) {
            String sms = fileInfo.getSMSFile();
            
            if (sms != null)
                path = sms;
        }
        
        messageInfo.setContent(path, 7);
        service.sendMessage(messageInfo, sessionInfo);
    }
    
    /**
     * Failures are logged and not thrown, unlike sendUnread, which passes them to the caller.
     */
    public void sendRead(SessionInfo sessionInfo) {
        try {
            service.sendRead(sessionInfo);
        }
        catch (Exception ex) {
            service.toLog(ex);
        }
    }
    
    public void sendReadAll() {
        service.sendReadAll();
    }
    
    public void sendUnread(SessionInfo sessionInfo) throws Exception {
        service.sendUnread(sessionInfo);
    }
    
    public void clearMissedCallsIndication() {
        service.clearMissedCallsIndication();
    }
    
    /**
     * The session id is read on the calling thread, so a null sessionInfo throws there. Sending
     * runs on a new thread for each call, and errors are printed to standard error rather than
     * raised. No ordering joins those threads, so a quick true-then-false pair can reach the
     * service in either order.
     */
    public void sendTypingIndication(SessionInfo sessionInfo, final boolean state) {
        final String sessionid = sessionInfo.getSessionId();
        
        Thread thread = new Thread()  {
            public void run() {
                try {
                    service.sendTypingIndication(sessionid, state);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        
        thread.start();
    }
    
    public void updateMessage(SessionInfo sessionInfo, MessageInfo messageInfo)
    throws Exception {
        service.updateMessage(sessionInfo, messageInfo);
    }
    
    public void deleteMessage(SessionInfo sessionInfo, MessageInfo messageInfo)
    throws Exception {
        service.deleteMessage(sessionInfo, messageInfo);
    }
    
    public void deleteMessages(SessionInfo sessionInfo) throws Exception {
        service.deleteMessages(sessionInfo);
    }
    
    public void removeMessages(SessionInfo sessionInfo, List<MessageInfo> messages)
    throws Exception {
        service.removeMessages(sessionInfo, messages);
    }
    
    public void markMessages(SessionInfo sessionInfo, List<MessageInfo> messages, int
    code) throws Exception {
        service.markMessages(sessionInfo, messages, code);
    }
    
    public void removeCallHistory(String sessionid) throws Exception {
        service.removeCallHistory(sessionid);
    }
    
    public Map getMessageStatus(String messageid) throws Exception {
        return service.getMessageStatus(messageid);
    }
    
    /**
     * The two-argument form leaves the status choice to the service manager. updateSession uses
     * the three-argument form with status 3.
     */
    public SessionInfo createSession(Collection<ContactInfo> contacts, String name)
    throws Exception {
        return service.createSession(contacts, name);
    }
    
    public SessionInfo createSession(Collection<ContactInfo> contacts, String name, int status)
    throws Exception {
        return service.createSession(contacts, name, status);
    }

    public SessionInfo createPublic(String label, Collection<ContactInfo> contacts, String description, File imageFile)
    throws Exception {
        return service.createPublic(label, contacts, description, imageFile);
    }
    
    public List<SessionInfo> getPublicSessions() throws Exception {
        return service.getPublicSessions();
    }
    
    public List<ContactInfo> getPublicMembers(SessionInfo sessionInfo) throws Exception {
        return service.getPublicMembers(sessionInfo);
    }


    public void setSessionProperty(SessionInfo sessionInfo, String property, Object value) throws Exception {
        service.setSessionProperty(sessionInfo, property, value);
    }

    /**
     * A session with an id whose status is 0 or below, given action 0 or 1, is replaced by a new
     * session of status 3. Its parties are the old parties plus any given contacts not already
     * present by equals; for example, parties [A, B] with contacts [B, C] give [A, B, C]. Other
     * actions or statuses send an update to the existing session. With no session or no id, the
     * result is getSession(contacts). Callers must use the returned session, which may be a
     * different object.
     */
    public SessionInfo updateSession(SessionInfo sessionInfo, int action, Collection<ContactInfo> contacts, boolean withImage) 
    throws Exception {
        if ((sessionInfo != null) && (sessionInfo.getSessionId() != null)) {
            
            if ((sessionInfo.getStatus() <= 0) && (action == 0 || action == 1)) {
                List<ContactInfo> list = new Vector();
                
                Iterator<ContactInfo> itr = sessionInfo.getParties().iterator();
                
                while(itr.hasNext())
                    list.add(itr.next());
                
                itr = contacts.iterator();
                
                while(itr.hasNext()) {
                    ContactInfo contactInfo = itr.next();
                    
                    if (!list.contains(contactInfo))
                        list.add(contactInfo);
                }

                sessionInfo = service.createSession(list, null, 3);
            }
            else
                service.sendSessionUpdate(sessionInfo, action, contacts, withImage);
        }
        else
            sessionInfo = getSession(contacts);
        
        return sessionInfo;
    }
    
    /**
     * closeSession passes false and deleteSession passes true to the same service call.
     */
    public void closeSession(SessionInfo session) throws Exception {
        service.closeSession(session, false);
    }
    
    public void deleteSession(SessionInfo session) throws Exception {
        service.closeSession(session, true);
    }
    
    public void openSession(SessionInfo session) throws Exception {
        service.openSession(session);
    }
    
    public String createMeeting(SessionInfo sessionInfo, String serviceName)
    throws Exception {
        return service.createMeeting(sessionInfo, serviceName);
    }

    public void makePushCall(SessionInfo sessionInfo) {
        service.makePushCall(sessionInfo);
    }

    /**
     * Starts a thread that waits 50 ms and then runs init(restart), while the calling thread hands
     * params to the service at once. The short delay lets setIncomingCall usually run before init,
     * but nothing enforces that order. init's 10-second guard still applies, so if a sign-in is
     * already pending the thread's init returns 3 without signing in again. Exceptions from the
     * thread are logged.
     */
    public void setIncomingCall(Map params, final boolean restart) {
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(50);
                    
                    init(restart);
                }
                catch (Exception ex) {
                    service.toLog(ex);
                }
            }
        };
        
        t.start();
        
        service.setIncomingCall(params);
    }
    
    /**
     * Only the line's name is passed, so lineInfo must not be null; the String overload takes the
     * name directly.
     */
    public void answerCall(LineInfo lineInfo, boolean video) {
        service.answerCall(lineInfo.getName(), video);
    }
    
    public void answerCall(String lineName, boolean video) {
        service.answerCall(lineName, video);
    }
    
    /**
     * Unlike answerCall, dropCall hands the whole LineInfo to the service manager.
     */
    public void dropCall(LineInfo lineInfo) {
        service.dropCall(lineInfo);
    }
    
    public void dropCall(LineInfo lineInfo, String number) {
        service.dropCall(lineInfo, number);
    }
    
    public void makeCall(String to) {
        service.makeCall(to);
    }
    
    public void makeVideoCall(String to) {
        service.makeVideoCall(to);
    }
    
    /**
     * The trunk overloads pass false for voice and true for video to the same three-argument
     * makeCall.
     */
    public void makeCall(String number, String trunkNumber) {
        service.makeCall(number, trunkNumber, false);
    }
    
    public void makeVideoCall(String number, String trunkNumber) {
        service.makeCall(number, trunkNumber, true);
    }
    
    /**
     * Contact calls use the two-argument makeCall with the video flag.
     */
    public void makeCall(ContactInfo contact) {
        service.makeCall(contact, false);
    }
    
    public void makeVideoCall(ContactInfo contact) {
        service.makeCall(contact, true);
    }
    
    /**
     * Both lines are reduced to their names, so neither may be null.
     */
    public void transferCall(LineInfo transfLineInfo, LineInfo diverterLineInfo) {
        service.transferCall(transfLineInfo.getName(), diverterLineInfo.getName());
    }
    
    public void transferCall(String number, String lineName) {
        service.transferCall(number, lineName);
    }
    
    public void transferCall(String number, LineInfo lineInfo) {
        service.transferCall(number, lineInfo);
    }
    
    public void transferCall(LineInfo transfLineInfo) {
        service.transferCall(transfLineInfo);
    }
    
    public void transferCall(String number) {
        service.transferCall(number);
    }
    
    public void transferCall(ContactInfo contactInfo) {
        service.transferCall(contactInfo);
    }
    
    /**
     * The no-argument hold and resume let the service manager choose the line.
     */
    public void holdCall(LineInfo lineInfo) {
        service.holdCall(lineInfo.getName());
    }
    
    public void holdCall() {
        service.holdCall();
    }
    
    public void resumeCall(LineInfo lineInfo) {
        service.resumeCall(lineInfo.getName());
    }
    
    public void resumeCall() {
        service.resumeCall();
    }
    
    /**
     * Returns the service manager's result, unlike the other makeCall overloads, which return
     * nothing.
     */
    public boolean makeCall(SessionInfo sessionInfo, boolean video) {
        return service.makeCall(sessionInfo, video);
    }
    
    public void joinToConference(LineInfo lineInfo) {
        service.joinToConference(lineInfo.getName());
    }
    
    /**
     * Calls callToConference, not joinToConference like the LineInfo and ContactInfo overloads.
     */
    public void joinToConference(String to) {
        service.callToConference(to);
    }
    
    public void joinToConference(ContactInfo contactInfo) {
        service.joinToConference(contactInfo);
    }
    
    public void dropFromConference(ContactInfo contactInfo) throws Exception {
        service.dropFromConference(contactInfo);
    }

    public void addToConference(ContactInfo contactInfo) throws Exception {
        service.addToConference(contactInfo);
    }
    
    public boolean isConferenceOwner() {
        return service.isConferenceOwner();
    }
    
    /**
     * Permissions are read from the user info without reload. Each "no..." property blocks its
     * feature only when it is Boolean.TRUE; a missing value, null, FALSE or the String "true" all
     * allow it. getUserInfo(false) must not return null here.
     */
    public boolean canRecord() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("norec"));
    }
    
    public boolean canTranscribe() {
        // Works the other way round from the checks around it: transcription is allowed only when
        // the property is Boolean.TRUE.
        return Boolean.TRUE.equals(getUserInfo(false).getProperty("transcribe"));
    }
       
    public boolean canChat() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nochats"));
    }
    
    public boolean canVideo() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("novideo"));
    }
    
    public boolean canChangeState() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nostates"));
    }
    
    public boolean canSetPBXOptions() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("noptions"));
    }
    
    public boolean canSetForwarding() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nofwd"));
    }
    
    public boolean canSetVoicemail() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("novmail"));
    }
    
    public boolean canSeeUsers() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nousers"));
    }
    
    public boolean canBlockNumbers() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("noblocks"));
    }
    
    public boolean canMakeScreenshot() {
        // Screenshots are allowed unless screenshotPrevention is Boolean.TRUE.
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("screenshotPrevention"));
    }
    
    public boolean canChangePassword() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nochangepass"));
    }
    
    public boolean canChangeAutoAnswerOption() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("noautoansopt"));
    }
    
    /**
     * Needs both the contact's allowance and the owner's capability. The contact check runs first,
     * and when it is false the owner is not asked.
     */
    public boolean canPickup(ContactInfo contactInfo) {
        return contactInfo.callPickupAllowed() &&
            service.getOwner().canCallPickup();
    }
    
    public boolean canBargein(ContactInfo contactInfo) {
        return contactInfo.callBargeinAllowed() &&
            service.getOwner().canCallBargein();
    }

    public boolean canMonitor(ContactInfo contactInfo) {
        return contactInfo.callMonitorAllowed() &&
            service.getOwner().canCallMonitor();
    }
    
    /**
     * Acts only when the service manager is a PbxServiceManager, which PBX_MODE creates. In the
     * other modes the call does nothing and reports nothing.
     */
    public void callPickup(ContactInfo contactInfo) {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager)service).callPickup(contactInfo);
    }
    
    public void callBargein(ContactInfo contactInfo) {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager)service).callBargein(contactInfo);
    }

    public void callMonitor(ContactInfo contactInfo) {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager)service).callMonitor(contactInfo);
    }
    
    public void setActiveLine(LineInfo lineInfo) {
        service.setActiveLine(lineInfo.getName());
    }
    
    /**
     * A dialled digit is routed to processActionKey.
     */
    public void sendDigit(char digit) {
        service.processActionKey(digit);
    }
    
    public void onWakeUp() throws Exception {
        service.onWakeUp();
    }
    
    public void setAudioSessionState(boolean active) {
        service.setAudioSessionState(active);
    }
    
    public void setAudioPlaybackChannel(String name) throws Exception {
        service.setAudioPlaybackChannel(name);
    }
    
    public String getAudioPlaybackChannel() {
        return service.getAudioPlaybackChannel();
    }
    
    public void setAudioPagingChannel(String name) throws Exception {
        service.setAudioPagingChannel(name);
    }
    
    public String getAudioPagingChannel() {
        return service.getAudioPagingChannel();
    }
    
    public void setAudioCaptureChannel(String name) throws Exception {
        service.setAudioCaptureChannel(name);
    }
    
    public String getAudioCaptureChannel() {
        return service.getAudioCaptureChannel();
    }
    
    public boolean playFile(File file, int fromSecond, int maxTime,
    String lineName) throws Exception {
        return service.playFile(file, fromSecond, maxTime, lineName);
    }
    
    /**
     * callWaiting plays the "Call Waiting" tone with false, while playTone passes true for any
     * named tone.
     */
    public void callWaiting() {
        service.playTone("Call Waiting", false);
    }
    
    public void playTone(String toneName) {
        service.playTone(toneName, true);
    }
    
    public void stopPlay(String lineName) {
        service.stopPlay(lineName);
    }
    
    public void stopPlayRing() {
        service.stopPlayRing();
    }
    
    /**
     * The output stream comes from the caller; this method keeps no reference to it.
     */
    public void startRecord(OutputStream output) {
        service.startRecord(output);
    }

    public void stopRecord() {
        service.stopRecord();
    }
    
    public void startVideo() {
        service.startVideo();
    }

    public void stopVideo() {
        service.stopVideo();
    }
    
    public boolean isCapturing() {
        return service.isCapturing();
    }
    
    public void setCapturing(boolean mode) {
        service.setCapturing(mode);
    }
    
    public void setVideoMode(int mode) {
        service.setVideoMode(mode);
    }
    
    public int getVideoMode() {
        return service.getVideoMode();
    }
    
    /**
     * Mute, VAD and level settings are held by the service manager; this object stores none of
     * them.
     */
    public void setMute(boolean mute) {
        service.setMute(mute);
    }
    
    public boolean getMute() {
        return service.getMute();
    }
    
    public void setVAD(boolean vad) {
        service.setVAD(vad);
    }
    
    public void setPlaybackLevel(float level) {
        service.setPlaybackLevel(level);
    }
    
    public float getPlaybackLevel() {
        return service.getPlaybackLevel();
    }
    
    public float getRingLevel() {
        return service.getRingLevel();
    }
    
    public void setRingLevel(float level) {
        service.setRingLevel(level);
    }
        
    public void setRecordLevel(float level) {
        service.setRecordLevel(level);
    }
    
    public float getRecordLevel() {
        return service.getRecordLevel();
    }
    
    /**
     * The remote and local display panes are handed over separately, through setDisplayChannel and
     * setLocalView.
     */
    public void setDisplayChannel(DisplayPane chan) {
        service.setDisplayChannel(chan);
    }
    
    public void setLocalView(DisplayPane chan) {
        service.setLocalView(chan);
    }
    
    public List getCameraFormats(String deviceName) {
        return service.getCameraFormats(deviceName);
    }
    
    public String getCaptureFormat() {
        return service.getCaptureFormat();
    }
    
    /**
     * The two-argument form returns a string from the service manager; the three-argument form
     * takes an explicit format and bitrate and returns nothing.
     */
    public String setCaptureChannel(String deviceName, boolean landscape) throws Exception {
        return service.setCaptureChannel(deviceName, landscape);
    }
    
    public void setCaptureChannel(String deviceName, String format, String bitrate) throws Exception {
        service.setCaptureChannel(deviceName, format, bitrate);
    }
    
    public List getFiles(String user, String[] filters) throws Exception {
        return service.getFiles(user, filters);
    }
    
    public List<SessionInfo> getChats(String filter) {
        return service.getChats(filter);
    }
    
    public List<SessionInfo> getChats(String filter, String trunkNumber) {
        return service.getChats(filter, trunkNumber);
    }
    
    public List<SessionInfo> getCalls(String filter) {
        return service.getCalls(filter);
    }
    
    public List<SessionInfo> getCalls(String filter, String trunkNumber) {
        return service.getCalls(filter, trunkNumber);
    }
    
    public List<SessionInfo> getExternalSessions(int type, String filter) {
        return service.getExternalSessions(type, filter);
    }
    
    /**
     * Keeps only the part of name after the last "/", so "a/b/rec.wav" becomes "rec.wav", and
     * looks for it in audio_dir. A non-empty local file that is not being loaded is reported
     * loaded at once on the caller's thread. Otherwise the check is repeated after a delay, and if
     * it still fails the file is fetched as "records/rec.wav" into that local path.
     */
    public void getRecord(String name, final FileTransferListener listener) {
        int index = name.lastIndexOf("/");
        if (index != -1)
            name = name.substring(index + 1);
        
        final File file = new File(audio_dir, name);
        final FileInfo fileInfo = new FileInfo();
        fileInfo.addTransfrerListener(listener);
        
        if (file.exists() && (file.length() > 0) && !service.isLoading(file)) {
            fileInfo.setFile(file);
            fileInfo.setLoaded();
        }
        else {
            final String fileName = name;
            final String resource = "records/" + fileName;
            
            // give a running download a chance to finish before loading the record
            TimerTask task = new TimerTask() {
                public void run() {
                    if (file.exists() && (file.length() > 0) && !service.isLoading(file)) {
                        fileInfo.setFile(file);
                        fileInfo.setLoaded();
                    }
                    else {
                        fileInfo.setFileName(resource);
                        service.loadFile(resource, file, fileInfo);
                    }
                }
            };
            
            // The recheck runs 3000 ms later on the shared timer from Utils.getTimer, so in this
            // branch setLoaded or loadFile is called from the timer's thread, not the caller's.
            Utils.getTimer().schedule(task, 3000);
        }
    }

    /**
     * Follows the same steps as getRecord, but with files_dir as the local directory and
     * "transcription/" as the resource prefix. For example, "x/t1.txt" is looked up as
     * files_dir/t1.txt and fetched as "transcription/t1.txt".
     */
    public void getTranscription(String name, final FileTransferListener listener) {
        int index = name.lastIndexOf("/");
        if (index != -1)
            name = name.substring(index + 1);
        
        final File file = new File(files_dir, name);
        final FileInfo fileInfo = new FileInfo();
        fileInfo.addTransfrerListener(listener);
        
        if (file.exists() && (file.length() > 0) && !service.isLoading(file)) {
            fileInfo.setFile(file);
            fileInfo.setLoaded();
        }
        else {
            final String fileName = name;
            final String resource = "transcription/" + fileName;
            
            TimerTask task = new TimerTask() {
                public void run() {
                    if (file.exists() && (file.length() > 0) && !service.isLoading(file)) {
                        fileInfo.setFile(file);
                        fileInfo.setLoaded();
                    }
                    else {
                        fileInfo.setFileName(resource);
                        service.loadFile(resource, file, fileInfo);
                    }
                }
            };
            
            Utils.getTimer().schedule(task, 3000);
        }
    }
    
    /**
     * A CloudFile is named by its remote resource name; a plain File is named by its last path
     * element only, without its directory.
     */
    public void loadFile(File file, FileTransferListener listener) {
        FileInfo fileInfo = new FileInfo();
        String name = (file instanceof CloudFile) ? ((CloudFile)file).getResourceName() : file.getName();
        fileInfo.setFileName(name);
        fileInfo.addTransfrerListener(listener);
        
        service.loadFile(fileInfo, name);
    }
    
    public void loadFile(FileInfo fileInfo) {
        service.loadFile(fileInfo);
    }
    
    /**
     * The remote copy of a CloudFile is deleted first; if that throws, the local delete is
     * skipped. The result of the local delete is ignored, so a file that is already missing causes
     * no error.
     */
    public void deleteFile(File file) throws Exception {
        if (file instanceof CloudFile)
            service.deleteFile(((CloudFile)file).getResourceName());
        
        file.delete();
    }
    
    public void deleteFile(FileInfo fileInfo) throws Exception {
        // The FileInfo must hold a file: getFile returning null would throw NullPointerException
        // at the local delete.
        File file = fileInfo.getFile();

        if (file instanceof CloudFile)
            service.deleteFile(((CloudFile)file).getResourceName());

        file.delete();
    }
    
    public File getFile(FileInfo fileInfo) throws Exception {
        return service.getFile(fileInfo);
    }
    
    public void setAvatar(ContactInfo contactInfo, File file)
    throws Exception {
        service.setAvatar(contactInfo, file);
    }
    
    public void setAvatar(SessionInfo sessionInfo, File file)
    throws Exception {
        service.setAvatar(sessionInfo, file);
    }
    
    public File getAvatar(ContactInfo contactInfo) {
        return service.getAvatar(contactInfo);
    }
       
    public File getAvatar(SessionInfo sessionInfo) {
        return service.getAvatar(sessionInfo);
    }
    
    public void loadAvatar(ContactInfo contactInfo) {
        service.loadAvatar(contactInfo);
    }
    
    public void loadAvatar(SessionInfo sessionInfo) {
        service.loadAvatar(sessionInfo);
    }

    public void deleteAvatar() throws Exception {
        service.deleteAvatar();
    }

    public void deleteFiles() throws Exception {
        service.deleteFiles();
    }

    /**
     * The session and message lookups return what the service manager returns, which may be null
     * for unknown ids.
     */
    public SessionInfo getSessionInfo(String sessionId) {
        return service.getSessionInfo(sessionId);
    }
    
    public SessionInfo getSessionInfoByMessageId(String messageId) {
        return service.getSessionInfoByMessageId(messageId);
    }

    public MessageInfo getMessageInfo(String messageId) {
        return service.getMessageInfo(messageId);
    }
    
    public MessageInfo getMessageInfo(String messageId, String sessionId) {
        return service.getMessageInfo(messageId, sessionId);
    }
    
    public void removeMessageInfo(String messageId) {
        service.removeMessageInfo(messageId);
    }
    
    public SessionInfo getPostSession(Map commentInfo) {
        return service.getPostSession(commentInfo);
    }
    
    public SessionInfo getSession(ContactInfo contactInfo, Activity activity) {
        return service.getSession(contactInfo, activity);
    }
    
    public List<MessageInfo> getMessageQueue(String filter) {
        return service.getMessageQueue(filter);
    }
    
    public SessionInfo getChatRequest(MessageInfo messageInfo) throws Exception {
        return service.getChatRequest(messageInfo);
    }
    
    public SessionInfo acceptChatRequest(MessageInfo messageInfo) throws Exception {
        return service.acceptChatRequest(messageInfo);
    }

    public SessionInfo getActivitySession(MessageInfo messageInfo) throws Exception {
        return service.getActivitySession(messageInfo);
    }
    
    public void transferSession(SessionInfo sessionInfo, ContactInfo contactInfo) throws Exception {
        service.transferSession(sessionInfo, contactInfo);
    }
    
    /**
     * Sends mail with explicit fields and attachment files; the listener is passed straight
     * through. The EmailInfo overload further down bundles the same data.
     */
    public SessionInfo sendMail(SessionInfo sessionInfo, String to, String cc, String bcc,
    String fromAddress, String subject, String mailText, String htmlText,
    List<File> documents, FileTransferListener listener) throws Exception {
        return service.sendMail(sessionInfo, to, cc, bcc, fromAddress, subject, mailText,
            htmlText, documents, listener);
    }
    
    /**
     * Conference commands with a confid address a conference by id and may throw. The line-based
     * setters below address the conference on a named line and throw nothing.
     */
    public String startSelectorConference(String confid, boolean video) {
        return service.startSelectorConference(confid, video);
    }
    
    public void conferenceAddParty(String confid, String userid) throws Exception {
        service.conferenceAddParty(confid, userid);
    }
    
    public void conferenceDropParty(String confid, String userid) throws Exception {
        service.conferenceDropParty(confid, userid);
    }
    
    public void conferenceSetSpeaker(String confid, String userid) throws Exception {
        service.conferenceSetSpeaker(confid, userid);
    }
    
    public void conferenceAddSpeaker(String confid, String userid) throws Exception {
        service.conferenceAddSpeaker(confid, userid);
    }
    
    public void conferenceRemoveSpeaker(String confid, String userid) throws Exception {
        service.conferenceRemoveSpeaker(confid, userid);
    }
    
    public void conferenceClose(String confid) throws Exception {
        service.conferenceClose(confid);
    }
    
    public void conferenceSetOptions(Map params) throws Exception {
        service.conferenceSetOptions(params);
    }
    
    public void addConferenceSpeaker(String user, String lineName) {
        service.addConferenceSpeaker(user, lineName);
    }
    
    public void removeConferenceSpeaker(String user, String lineName) {
        service.removeConferenceSpeaker(user, lineName);
    }
    
    public void setConferenceMainSpeaker(String user, String lineName) {
        service.setConferenceMainSpeaker(user, lineName);
    }
    
    public void setConferenceSpeakersMode(int mode, String lineName) {
        service.setConferenceSpeakersMode(mode, lineName);
    }
    
    public void setConferencePromptMode(int mode, String lineName) {
        service.setConferencePromptMode(mode, lineName);
    }
    
    public void setConferenceLayoutMode(int mode, String lineName) {
        service.setConferenceLayoutMode(mode, lineName);
    }
    
    public void setConferenceViewMode(int mode, String lineName) {
        service.setConferenceViewMode(mode, lineName);
    }
    
    public void setConferenceLayout(int mode, String lineName) {
        service.setConferenceLayout(mode, lineName);
    }
    
    /**
     * The x and y coordinates and the line name are passed on, and the service manager's action
     * code is returned unchanged.
     */
    public int getConferenceControlActions(int x, int y, String lineName) {
        return service.getConferenceControlActions(x, y, lineName);
    }
    
    public void setConferenceControl(int controlCode, String lineName) {
        service.setConferenceControl(controlCode, lineName);
    }
    
    public void setConferenceBitrate(int mode, String lineName) {
        service.setConferenceBitrate(mode, lineName);
    }
    
    public void conferenceUpdateRequest(String confid, String number) throws Exception {
        service.sendConferenceUpdateRequest(confid, number);
    }
    
    /**
     * Line control actions go to processActionCommand under the line's name.
     */
    public void sendLineControl(String name, String action) {
        service.processActionCommand(name, action);
    }
    
    public List getTrunks() {
        return service.getTrunks();
    }
    
    public List getTrunks(String number) {
        return service.getTrunks(number);
    }
    
    public boolean isTrunkEnabled(String number) {
        return service.isTrunkEnabled(number);
    }
    
    /**
     * A SIP URL is dialled as a voice call through makeCall(number, trunk), which passes false for
     * video.
     */
    public void makeSIPCall(String rurl, String trunkNumber) {
        makeCall(rurl, trunkNumber);
    }
    
    public String getDefaultSIPTrunk() {
        return service.getDefaultSIPTrunk();
    }
    
    public void setDefaultSIPTrunk(String trunkId) {
        service.setDefaultSIPTrunk(trunkId);
    }
    
    /**
     * Passes null to getSIPTrunks.
     */
    public List<String> getSIPTrunks() {
        return service.getSIPTrunks(null);
    }

    public List<Map> getSIPAccounts() throws Exception {
        return service.getSIPAccounts();
    }

    public Map setSIPAccount(Map params) throws Exception {
        return service.setSIPAccount(params);
    }

    public void setSIPAccountState(String id, int state) throws Exception {
        service.setSIPAccountState(id, state);
    }

    public void deleteSIPAccount(String id) throws Exception {
        service.deleteSIPAccount(id);
    }
   
    public List getSIPTrunksForSMS() {
        return service.getSIPTrunksForSMS();
    }
    
    public List getSIPTrunksForMMS() {
        return service.getSIPTrunksForMMS();
    }
    
    public List getSIPTrunksForSMS(SessionInfo sessionInfo) {
        return service.getSIPTrunksForSMS(sessionInfo);
    }
    
    public List getSIPTrunksForMMS(SessionInfo sessionInfo) {
        return service.getSIPTrunksForMMS(sessionInfo);
    }
    
    public Map getSIPCredentials(boolean resetPassword) throws Exception {
        return service.getSIPCredentials(resetPassword);
    }
    
    public List getEmailChannels() {
        return service.getEmailChannels();
    }
    
    public String setEmailChannel(Map channel) throws Exception {
        return service.setEmailChannel(channel);
    }
    
    public void deleteEmailChannel(String oid) throws Exception {
        service.deleteEmailChannel(oid);
    }
    
    public void setEmailSignature(String email, String signature) {
        service.setEmailSignature(email, signature);
    }
    
    public String getEmailSignature(String email) {
        return service.getEmailSignature(email);
    }
    
    /**
     * Saving runs on a new thread per call. Errors are logged with the exception text only, and
     * the caller is not told.
     */
    public void saveMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo) {
        new Thread() {
            public void run() {
                try {
                    service.saveMessage(messageInfo, sessionInfo);
                }
                catch (Exception ex) {
                    service.toLog("saveMessage - " + ex);
                }
            }
        }.start();
    }
    
    public SessionInfo sendMail(SessionInfo sessionInfo, EmailInfo emailInfo) throws Exception {
        return service.sendMail(sessionInfo, emailInfo);
    }
    
    /**
     * Runs on a new thread without a catch, so an exception from mailRead goes to that thread's
     * uncaught exception handling rather than to the caller.
     */
    public void mailRead(final EmailInfo emailInfo, final SessionInfo sessionInfo) {
        new Thread() {
            public void run() {
                service.mailRead(emailInfo, sessionInfo);
            }
        }.start();
    }
    
    public void adRead(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception {
        service.adRead(messageInfo, sessionInfo);
    }

    public void markSpam(MessageInfo messageInfo) throws Exception {
        service.markSpam(messageInfo);
    }

    
    public List<MessageInfo> getArcMessages(String filter) {
        return service.getArcMessages(filter);
    }
    
    public List<SessionInfo> getChannelSessions(String filter) {
        return service.getChannelSessions(filter);
    }
    
    public SessionInfo sendSMS(String number, String message, String trunkNumber) {
        return service.sendSMS(number, message, trunkNumber);
    }
    
    public void sendSMS(SessionInfo sessionInfo, String number, String message, String trunkNumber) {
        service.sendSMS(sessionInfo, number, message, trunkNumber);
    }
    
    public SessionInfo sendMMS(String number, File file, String trunkNumber) {
        return service.sendMMS(number, file, trunkNumber);
    }
    
    public void sendMMS(SessionInfo sessionInfo, String number, File file, String trunkNumber) {
        service.sendMMS(sessionInfo, number, file, trunkNumber);
    }
    
    /**
     * Changes the caller's map: "content" is set to the "filename" entry when present and to text
     * otherwise. For example, a filename of "a.jpg" with text "hi" gives content "a.jpg". params
     * must not be null, and the filename entry must be a String or the cast throws.
     */
    public void setIncomingMessage(String text, Map params) {
        String filename = (String)params.get("filename");
        params.put("content", (filename != null) ? filename : text);
        service.setIncomingMessage(params);
    }
    
    /**
     * A null map is replaced with a new HashMap. Otherwise the caller's own map gets "method" put
     * into it, overwriting any existing entry.
     */
    public Object getBillingInfo(String method, Map params) throws Exception {
        Map prms = (params != null) ? params : new HashMap();

        prms.put("method", method);
        return service.getBillingInfo(prms);
    }
    
    public void sendDeviceInfo(Map params) throws Exception {
        service.sendDeviceInfo(params);
    }
    
    public Object getCustomInfo(Map params) throws Exception {
        return service.getCustomInfo(params);
    }
    
    public void sendCustomInfo(Map params) throws Exception {
        service.sendCustomInfo(params);
    }
    
    /**
     * Failures are logged rather than thrown, so callers cannot tell whether the location was
     * sent.
     */
    public void setLocation(double latitude, double longitude) {
        try {
            service.setLocation(latitude, longitude);
        }
        catch (Exception ex) {
            service.toLog("setLocation " + ex);
        }
    }
    
    public void setDeviceToken(String serviceId, String deviceToken, int tokenType) throws Exception {
        service.setDeviceToken(serviceId, deviceToken, tokenType);
    }
    
    public List<ContactInfo> findNearbyUsers(double latitude, double longitude, int skip, int limit, int gender) throws Exception {
        return service.findNearbyUsers(latitude, longitude, skip, limit, gender);
    }
    
    public List<ContactInfo> getChannels(int skip, int limit) throws Exception {
        return service.getChannels(skip, limit);
    }
    
    public List getComments(String postid) throws Exception {
        return service.getComments(postid);
    }
    
    public Map getNewMessagesCount() {
        return service.getNewMessagesCount();
    }

    public int getTotalNewMessagesCount() {
        return service.getTotalNewMessagesCount();
    }
    
    protected String getTerminalInfo() {
        return terminalInfo;
    }
    
    /**
     * Fetches an id from Utils on first use and keeps it. setTerminalId can replace it at any
     * time.
     */
    public String getTerminalId() {
        if (terminalId == null)
            terminalId = Utils.getTerminalId();
        
        return terminalId;
    }
    
    public String getCountryCode() {
        return countryCode;
    }
    
    /**
     * Customer consent calls pass the contact and the other arguments through unchanged.
     */
    public String getConsentLink(ContactInfo contact, String profileid) {
        return service.getConsentLink(contact, profileid);
    }
    
    public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
        service.uploadCustomerConsent(contact, basis, file);
    }
    
    public File downloadCustomerConsent(ContactInfo contact) throws Exception {
        return service.downloadCustomerConsent(contact);
    }
    
    public PhoneDevice getPhoneDevice() {
        return service.getDevice();
    }
    
    public List<ContactInfo> getServiceContacts(String serviceid, String prefix, ServiceContactsListener listener) throws Exception {
        return service.getServiceContacts(serviceid, prefix, listener);
    }
    
    public void setServiceContact(ContactInfo contact) throws Exception {
        service.setServiceContact(contact);
    }
    
    public void deleteServiceContact(ContactInfo contact) throws Exception {
        service.deleteServiceContact(contact);
    }
    
    public ContactInfo mergeContacts(ContactInfo targetContact, ContactInfo sourceContact) throws Exception {
        return service.mergeContacts(targetContact, sourceContact);
    }
    
    /**
     * The update checks and loads pass the directory, and the optional version, through unchanged.
     */
    public List<String> checkUpdates(File dir) throws Exception {
        return service.checkUpdates(dir);
    }
    
    public List<String> checkUpdates(File dir, String version) throws Exception {
       return service.checkUpdates(dir, version);
    }
        
    public boolean loadUpdates(List<String> updates, File dir, String execute) {
        return service.loadUpdates(updates, dir, execute);
    }
    
    public boolean loadUpdates(List<String> updates, File dir, String execute, String version) {
        return service.loadUpdates(updates, dir, execute, version);
    }
    
    /**
     * Objects are saved and loaded by id through the service manager; this object caches none of
     * them.
     */
    public Object loadObject(String id) throws Exception {
        return service.loadObject(id);
    }
    
    public void saveObject(String id, Object obj) throws Exception {
        service.saveObject(id, obj);
    }
    
    public void setMessage(Map message) {
        service.setMessage(message);
    }
    
    public List getProviders() {
        return service.getProviders();
    }
    
    public Map getOffer(String provider) throws Exception {
        return service.getOffer(provider);
    }
    
    public Map getPhoneNumber(String provider, String phoneNumber, String packageId)
    throws Exception {
        return service.getPhoneNumber(provider, phoneNumber, packageId);
    }
    
    public Map connectPhoneNumber(String provider, String phoneNumber, String packageId, String code)
    throws Exception {
        return service.connectPhoneNumber(provider, phoneNumber, packageId, code);
    }
    
    public Map getPhoneNumberBalance(String provider, String phoneNumber)
    throws Exception {
        return service.getPhoneNumberBalance(provider, phoneNumber);
    }
    
    public List getServices() {
        return service.getServices();
    }
    
    public String getServiceName(String serviceid) {
        return service.getServiceName(serviceid);
    }
    
    public List getServices(int type) {
        return service.getServices(type);
    }
    
    /**
     * The meeting, calendar and storage lists call getServices(int) with the fixed type codes
     * 1024, 512 and 256.
     */
    public List getMeetingServices() {
        return getServices(1024);
    }
    
    public List getCalendarServices() {
        return getServices(512);
    }
    
    public List getStotrageServices() {
        return getServices(256);
    }
    
    /**
     * Sends the "setSubscription" command with the service id. A result whose "status" is 303
     * raises RedirectionException carrying the "location" value; any other or missing status
     * returns normally. The result is cast to Map, and a null result throws NullPointerException
     * at the get.
     */
    public void setSubscription(String serviceid) throws Exception {
        HashMap params = new HashMap();
        params.put("serviceid", serviceid);
        Map result = (Map) service.sendCommand("setSubscription", params);
        Integer status = (Integer) result.get("status");
        
        if ((status != null) && (status.intValue() == 303)) {
            String url = (String) result.get("location");
            throw new RedirectionException(url);
        }
    }
    
    public Map getFallbackMode() {
        return service.getFallbackMode();
    }
    
    public List getEmergencyNumbers() {
        return service.getEmergencyNumbers();
    }
    
    public List getCustomPages() {
        return service.getCustomPages();
    }
    
    public List getContactLinks(ContactInfo contactInfo) {
        return service.getContactLinks(contactInfo);
    }
    
    public void removeCalls(String sessionid) throws Exception {
        service.removeCalls(sessionid);
    }
    
    /**
     * A phone contact depends only on trunks for SIP simple. Any other contact needs at least one
     * SMS trunk and must not be a user. canSendMMS applies the same rule with MMS trunks.
     */
    public boolean canSendSMS(ContactInfo contactInfo) {
        if (contactInfo.isPhone())
            return !service.getTrunksForSIPSimple().isEmpty();
        
        return !service.getSIPTrunksForSMS().isEmpty() && !contactInfo.isUser();
    }
    
    public boolean canSendMMS(ContactInfo contactInfo) {
        if (contactInfo.isPhone())
            return !service.getTrunksForSIPSimple().isEmpty();

        return !service.getSIPTrunksForMMS().isEmpty() && !contactInfo.isUser();
    }
    
    /**
     * Without a contact, only the presence of SMS or MMS trunks is checked.
     */
    public boolean canSendSMS() {
        return !service.getSIPTrunksForSMS().isEmpty();
    }
    
    public boolean canSendMMS() {
        return !service.getSIPTrunksForMMS().isEmpty();
    }
    
    /**
     * Logs a call by number and duration through the service manager.
     */
    public void logGSMCall(String msisdn, int duration) {
        service.logGSMCall(msisdn, duration);
    }
    
    public String getTrunkName(String number, boolean singletrunk) {
        return service.getTrunkName(number, singletrunk);
    }
    
    public boolean hasSIPDevice() {
        return service.hasSIPDevice();
    }
    
    public String getSIPDevice() {
        return service.getSIPDevice();
    }
   
    /**
     * The iterators come straight from the service manager; no copy is made here.
     */
    public Iterator getSessionInfos() {
        return service.sessionsIterator();
    }
    
    public Iterator getContactInfos() {
        return service.contactsIterator();
    }
    
    public void reloadObjects() throws Exception {
        service.reloadObjects();
    }
    
    /**
     * Billing name constants; no code in this class reads them.
     */
    public static final String BILLING_BALANCE = "AccountBalance";
    public static final String BILLING_HISTORY = "AccountHistory";
    public static final String BILLING_PAYMENTS = "AccountPayments";
    public static final String BILLING_TARIFFS = "AccountTariffs";

}
