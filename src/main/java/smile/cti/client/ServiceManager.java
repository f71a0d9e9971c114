/*
 * Holds a client's cached state (contacts, chat sessions, lines and a lookup index from numbers to
 * contacts) and fills it from a serialized objects file after the user registers. The constructor
 * picks the home directory and loads local properties from properties.ser; these properties later
 * decide whether the object file is decrypted or skipped. userRegistered records the password and,
 * the first time only, runs loadObjects. loadObjects rebuilds the numbers index, replays any
 * pending push message, then loads session messages and avatar files. UploadContactsTask applies a
 * contact list later, on a timer, or hands it back to uploadContacts.
 */
package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import net.calrora.client.ios.CallKitAdapter;
import smile.util.ResourceStore;

public abstract class ServiceManager {
	
	/**
	 * Supplies the application name, the avatars directory and the country code used while
	 * indexing phone numbers.
	 */
	protected ClientConnector client;
	protected ServerConnector server;
	/**
	 * A Vector; applicationStateChanged walks it by index.
	 */
	private List<LineInfo> lines;
	protected FileLoader fileLoader;
	protected boolean localConfmode;
	/**
	 * Loaded once in the constructor; loadObjects reads ENCRYPT_DATA and LOCAL_COPY from it.
	 */
	private Map localProperties;
	private Map serviceProperties;
	private ContactInfo myInfo;
	private String userlogin;
	private String serverAddr;
	private File homedir;
	private File filedir;
	private File backupdir;
	private Map timerTasks;
	private long deltaTime;
	/**
	 * Stays -1 until loadObjects sets it to the stored timestamp, or to 0 when the local copy is
	 * disabled or loading fails.
	 */
	private long lastSavedTime = -1;
	private long lastSavedTimeBak;
	private int messagesByRequest = 25;
	/**
	 * Null until loadObjects creates it, and userRegistered uses that null to decide whether
	 * loading is still needed. Keys are user IDs, extensions and raw or normalized phone numbers;
	 * each maps to its owning contact.
	 */
	private Map<String,ContactInfo> numbers;
	private Map<String,ContactInfo> contacts;
	private Map<String,SessionInfo> sessions;
	private Map<String,Map> contactgroups;
	private boolean startedOnline;
	/**
	 * Set only by userRegistered in the shown code; UploadContactsTask reads it to decide whether
	 * to apply or re-upload contacts.
	 */
	private boolean online;
	private boolean exited;
	private TimerTask unsentTask;
	private TimerTask saveTask;
	private TimerTask logTask;
	private UploadContactsTask ucTask;
	private List subjects;
	private List tags;
	private List providers;
	private LineEventListener lineEventListener;
	private KeyStore keyStore;
	private Map<String,File> tmpFiles;
	/**
	 * Held until loadObjects has filled the numbers index, then replayed through
	 * setIncomingMessage and cleared; a failed load discards it.
	 */
	private Map pushmessage;
	/**
	 * Kept from the most recent userRegistered call that had a non-null password.
	 */
	private char[]pass;
	/**
	 * Becomes true in the constructor everywhere except where the CallKit adapter is installed.
	 */
	private boolean writelog;
	private boolean ismobile;
	private boolean offline;
	private List searhChatsResult;
	private List searhCallsResult;
	private Map serviceContacts;
	/**
	 * Created eagerly, unlike serviceContacts, which starts null.
	 */
	private Map serviceContactsSearch = new HashMap();
	private Set serviceContactsRequest = new HashSet();
	private boolean sendingLog;
	
	
	/**
	 * Message and call event codes; the value 11 is not used.
	 */
	public static final int EVENT_MESSAGE_INCOMING_NEW = 1;
	public static final int EVENT_MESSAGE_INCOMING = 2;
	public static final int EVENT_MESSAGE_OUTGOING_NEW = 3;
	public static final int EVENT_MESSAGE_OUTGOING = 4;
	public static final int EVENT_CALL_INCOMING = 5;
	public static final int EVENT_CALL_OUTGOING = 6;
	public static final int EVENT_VIDEOCALL_INCOMING = 7;
	public static final int EVENT_VIDEOCALL_OUTGOING = 8;
	public static final int EVENT_CONFERENCE_CALL = 9;
	public static final int EVENT_CONFERENCE_CHAT = 10;
	public static final int EVENT_CALL_MISSED_NEW = 12;
	public static final int EVENT_CALL_INCOMING_MISSED = 13;
	public static final int EVENT_CALL_OUTGOING_MISSED = 14;
	public static final int EVENT_SUBSCRIPTION_REQUEST = 15;
	public static final int EVENT_SUBSCRIPTION_ACCEPT = 16;
	public static final int EVENT_SUBSCRIPTION_REJECT = 17;
	public static final int EVENT_INVITATION = 18;
	public static final int EVENT_INVITATION_ACCEPT = 19;
	public static final int EVENT_INVITATION_REJECT = 20;
	public static final int EVENT_LOG_ON = 21;
	public static final int EVENT_LOG_OFF = 22;
	
	/**
	 * These conference codes reuse the values 1 to 3 of the message event codes, so the caller's
	 * context decides which set a code belongs to.
	 */
	public static final int EVENT_CONFERENCE_ADD = 1;
	public static final int EVENT_CONFERENCE_REMOVE = 2;
	public static final int EVENT_CONFERENCE_DROPPED = 3;
	
	public static final String METHOD_CHECK_UPDATES = "checkUpdates";
	public static final String METHOD_LOAD_OBJECTS = "loadObjects";
	/**
	 * Unlike the other method names, this value ends with an underscore, so use the constant
	 * rather than retyping the string.
	 */
	public static final String METHOD_SEND_MESSAGE = "sendMessage_";
	public static final String METHOD_UPDATE_MESSAGE = "updateMessage";
	public static final String METHOD_DELETE_MESSAGE = "deleteMessage";
	public static final String METHOD_DELETE_MESSAGES = "deleteMessages";
	public static final String METHOD_REMOVE_MESSAGES = "removeMessages";
	public static final String METHOD_MARK_MESSAGES = "markMessages";
	public static final String METHOD_MESSAGE_DELIVERED = "messageDelivered";
	public static final String METHOD_MESSAGE_READ = "messageRead";
	public static final String METHOD_MESSAGE_SHOWN = "messageShown";
	public static final String METHOD_MESSAGE_UPDATED = "messageUpdated";
	public static final String METHOD_MESSAGE_DELETED = "messageDeleted";
	public static final String METHOD_MESSAGE_TYPED = "messageTyped";
	public static final String METHOD_GET_MESSAGE = "getMessage";
	public static final String METHOD_GET_MESSAGE_STATUS = "getMessageStatus";
	public static final String METHOD_SET_STATE = "setState";
	public static final String METHOD_UPDATE_SESSION = "updateSession";
	public static final String METHOD_CREATE_SESSION = "createSession";
	public static final String METHOD_CLOSE_SESSION = "closeSession";
	public static final String METHOD_OPEN_SESSION = "openSession";
	public static final String METHOD_SESSION_UPDATED = "sessionUpdated";
	public static final String METHOD_SESSION_DELETED = "sessionDeleted";
	public static final String METHOD_GET_SESSION = "getSession";
	public static final String METHOD_FIND_CONTACT = "findContact";
	public static final String METHOD_INVITE_CONTACT = "inviteContact";
	public static final String METHOD_CONTACT_REQUEST = "contactRequest";
	public static final String METHOD_CONTACT_ACCEPT = "contactAccept";
	public static final String METHOD_CONTACT_REJECT = "contactReject";
	public static final String METHOD_CONTACT_REQUESTED = "contactRequested";
	public static final String METHOD_CONTACT_ACCEPTED = "contactAccepted";
	public static final String METHOD_CONTACT_REJECTED = "contactRejected";
	public static final String METHOD_CONTACT_CREATED = "contactCreated";
	public static final String METHOD_CONTACT_UPDATED = "contactUpdated";
	public static final String METHOD_CONTACT_DELETED = "contactDeleted";
	public static final String METHOD_GET_PROFILE = "getProfile";
	public static final String METHOD_GET_USERINFO = "getUserInfo";
	public static final String METHOD_SET_USERINFO = "setUserInfo";
	public static final String METHOD_ADD_USER_CONTACT = "addUserContact";
	public static final String METHOD_UPDATE_USER_CONTACT = "updateUserContact";
	public static final String METHOD_REMOVE_USER_CONTACT = "removeUserContact";
	public static final String METHOD_SET_PASSWORD = "setUserPassword";
	public static final String METHOD_SET_USER_PROPERTIES = "setUserProperties";
	public static final String METHOD_GET_USER_PROPERTIES = "getUserProperties";
	public static final String METHOD_GET_CONTACTS = "getContacts";
	public static final String METHOD_GET_CONTACT = "getContact";
	public static final String METHOD_GET_CALLS = "getCalls";
	public static final String METHOD_GET_EVENTS = "getEvents";
	public static final String METHOD_GET_GROUPS = "getGroups";
	public static final String METHOD_GET_DEVICES = "getDevices";
	public static final String METHOD_GET_SESSIONS = "getSessions";
	public static final String METHOD_GET_MESSAGES = "getMessages";
	public static final String METHOD_GET_FILES = "getFiles";
	public static final String METHOD_REGISTRATION_REQUEST = "registrationRequest";
	public static final String METHOD_REGISTRATION_COMPLETE = "registrationComplete";
	public static final String METHOD_CREATE_GROUP = "createGroup";
	public static final String METHOD_UPDATE_GROUP = "updateGroup";
	public static final String METHOD_DELETE_GROUP = "deleteGroup";
	public static final String METHOD_CREATE_CONTACT = "createContact";
	public static final String METHOD_UPDATE_CONTACT = "updateContact";
	public static final String METHOD_DELETE_CONTACT = "deleteContact";
	public static final String METHOD_SHARE_CONTACT = "shareContact";
	public static final String METHOD_MERGE_CONTACTS = "mergeContacts";
	public static final String METHOD_EXPORT_CONTACTS = "exportContacts";
	public static final String METHOD_UPDATE_CONTACTS = "updateContacts";
	public static final String METHOD_UPDATE_CONTACT_INFO = "updateContactInfo";
	public static final String METHOD_UPDATE_CONTACT_STATUS = "updateContactStatus";
	public static final String METHOD_CONFERENCE_CREATED = "conferenceCreated";
	public static final String METHOD_CONFERENCE_DELETED = "conferenceDeleted";
	public static final String METHOD_CONFERENCE_UPDATED = "conferenceUpdated";
	public static final String METHOD_CONFERENCE_UPDATE_REQUEST = "conferenceUpdateRequest";
	public static final String METHOD_GET_CONFERENCE_CALLS = "getConferenceCalls";
	public static final String METHOD_CALL_REPORT = "callReport";
	public static final String METHOD_SET_RECORDING_STATE = "setRecordingState";
	public static final String METHOD_VOICE_RECORDING = "voiceRecording";
	public static final String METHOD_DELETE_FILE = "deleteFile";
	public static final String METHOD_DELETE_FILES = "deleteFiles";
	public static final String METHOD_DELETE_RECORD = "deleteRecord";
	public static final String METHOD_GET_CHANNEL_STATE = "getChannelState";
	public static final String METHOD_MICROPHONE_STATE = "microphoneState";
	public static final String METHOD_SPEAKER_STATE = "speakerState";
	public static final String METHOD_DEVICE_INFO = "deviceInfo";
	public static final String METHOD_CUSTOM_EXTENSION = "customExtension";
	public static final String METHOD_BILLING_EXTENSION = "billingExtension";
	public static final String METHOD_IMAGE_CHANGED = "imageChanged";
	public static final String METHOD_STATE_CHANGED = "stateChanged";
	public static final String METHOD_SET_DEVICE_TOKEN = "setDeviceToken";
	public static final String METHOD_DELETE_CALL_HISTORY = "deleteCallHistory";
	public static final String METHOD_GET_CHAT_REQUEST = "getChatRequest";
	public static final String METHOD_ACCEPT_CHAT_REQUEST = "acceptChatRequest";
	public static final String METHOD_ACCEPT_TASK = "acceptTask";
	
	/**
	 * A smaller number means a longer span: ONE_YEAR is 1 and ONE_DAY is 4.
	 */
	public static final int ONE_DAY = 4;
	public static final int ONE_WEEK = 3;
	public static final int ONE_MONTH = 2;
	public static final int ONE_YEAR = 1;
	
	public static final String NAME_AVATAR = "$AVATAR$";
	public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";
	
	/**
	 * Property keys. EXPORT_CONTACTS has the same value as METHOD_EXPORT_CONTACTS, and
	 * UploadContactsTask reads it through getProperty.
	 */
	public static final String EXPORT_CONTACTS = "exportContacts";
	public static final String SHOW_STATUS = "showstatus";
	public static final String SEND_DELIVERY_REPORT = "senddeliveryreport";
	public static final String PREVIEW = "preview";
	public static final String SHARE_DOCS = "sharedocs";
	public static final String SHOW_AVATAR = "showavatar";
	public static final String SHOW_PUSH_MESSAGES = "showpushmessages";
	public static final String PUSH_MESSAGE = "push_message";
	public static final String POPUP_WINDOWS = "popupwindows";
	public static final String INCLUSION_WINDOWS = "inclusionwindows";
	public static final String UNLOCK_SCREEN = "unlockscreen";
	public static final String OUTGOING_MESS_NOTIFY = "outgoingmessnotify";
	public static final String SYSTEM_NOTIFY = "systemnotify";
	public static final String VIDEO_CALL = "videocall";
	public static final String ENTER_KEY = "enterkey";
	public static final String AUTOLOAD_MEDIA = "autoloadmedia";
	public static final String SAVE_MEDIA_IN_CLOUD = "savemadiaincloud";
	public static final String SAVE_TO_GALLERY = "savetogallery";
	public static final String SHOW_M1_TOOLBAR = "showm1toolbar";
	public static final String WIFI_POLICY = "wifipolicy";
	public static final String CONNECT_TO_M1 = "connecttom1";
	public static final String LIVETV_CAMERA = "livetvcamera";
	public static final String TERMINAL_TYPE = "terminalType";
	public static final String NEARBY_USERS_LIST = "nearbyUsersList";
	public static final String SERVICE_TRUNK_NAME = "serviceTrunkName";
	public static final String POLICY_URL = "policy_url";
	public static final String ENCRYPT_DATA = "encrypt_data";
	public static final String APPLICATION_MODE = "application_mode";
	public static final String GSM_NUMBER = "gsm_number";
	public static final String ALWAYS_ONLINE = "alwaysonline";
	public static final String NO_LOCAL_COPY = "nolocalcopy";
	public static final String LOCAL_COPY = "localcopy";
	public static final String CALL_FROM_PHONE = "callfromphone";
	/**
	 * Keys naming push channels; the _dev variants sit beside the production ones.
	 */
	public static final String APNS = "apns";
	public static final String APNS_DEV = "apns_dev";
	public static final String APNS_VOIP = "apns_voip";
	public static final String APNS_VOIP_DEV = "apns_voip_dev";
	public static final String GCM = "gcm";
    
	/**
	 * The home directory is set before properties are read, because properties.ser is looked up
	 * relative to it.
	 */
	public ServiceManager(ClientConnector client){
		this.client = client;
		lines = new Vector();
		timerTasks = new HashMap();
		serviceProperties = new HashMap();
		fileLoader = new FileLoader(this, 2);
		
		// With an Android vendor the home is a hidden folder named after the lowercased
		// application name; for example, name "Sips" gives user.home/.sips. Any other vendor uses
		// user.home itself.
		String jvendor = System.getProperty("java.vendor");
		if (jvendor.contains("Android")){
			homedir = new File(System.getProperty("user.home")+"/."+client.getApplicationName().toLowerCase());	
		}
		else{
			homedir = new File(System.getProperty("user.home"));
		}
		System.err.println("ServiceManager jvendor = "+jvendor+" homedir : "+homedir);
		// mkdir creates only the last level, which is enough because user.home is its parent.
		if (!homedir.exists()){
			homedir.mkdir();
		}
		
		// backupdir stays null unless the user.backup system property is set.
		String backupPath = System.getProperty("user.backup");
		if (backupPath != null){
			backupdir = new File(backupPath);
		}
		
		contacts = new HashMap();
		sessions = new HashMap();
		tmpFiles = new HashMap();
		contactgroups = new HashMap();
		// properties.ser is tried in the home directory first, then in its parent (user.home
		// itself on Android); if both reads fail the properties start empty.
		try{
			localProperties = (Map)loadObject(new File(homedir, "properties.ser"));
		}catch(Exception ex){
			toLog("localProperties - "+ex);
			try{
				localProperties = (Map)loadObject(new File(homedir.getParentFile(), "properties.ser"));
			}catch(Exception ex1){
				localProperties = new HashMap();
			}
		}
		String osname = System.getProperty("os.name").toLowerCase();
		// Mobile means an os.name of exactly "ios" or a Dalvik VM.
		ismobile = "ios".equalsIgnoreCase(osname)||"dalvik".equalsIgnoreCase(System.getProperty("java.vm.name"));
		// An iOS os.name on an architecture other than x86_64 gets a CallKitAdapter as the line
		// event listener. Every other platform gets writelog enabled instead.
		if (osname.indexOf("ios") != -1 && !"x86_64".equals(System.getProperty("os.arch"))){
			lineEventListener = new CallKitAdapter(this);
		}else{
			writelog = true;
		}
		toLog(this+" created");
	}
	
	public boolean isMobileVersion(){
		return ismobile;
	}
	protected void setWritelog(boolean b){
		writelog = b;
	}
	
	/**
	 * The address only reaches the file loader here; no port or user directory is derived from it.
	 */
	protected void setServerAddress(String address){
		fileLoader.setServer(address, null);
	}
	
	/**
	 * initProperties runs on every call, so the server connector must be set before properties are
	 * initialised.
	 */
	protected void setServerConnector(ServerConnector server){
		this.server = server;
		initProperties();
	}
	
	/**
	 * On activation every line in state 4 is moved to state 9; deactivation changes nothing.
	 */
	protected void applicationStateChanged(boolean active){
		if (active){
			for (int i=0; i < lines.size(); i++){
				LineInfo lineInfo = lines.get(i);
				if (lineInfo.getState() == 4){
					lineInfo.setState(9);
				}
			}
		}
	}
	
	/**
	 * While any call is active a network change does not trigger a reconnect.
	 */
	protected void networkConnectionChanged(){
		if (!hasActiveCalls()){
			reconnect();
		}
	}
	
	protected File getHomeDir(){
		return homedir;
	}
	
	/**
	 * The port is stripped before building the path: server "host:5060" and user "alice" give
	 * homedir/host/alice. mkdirs creates both levels.
	 */
	private void setUserDir(String server, String user){
		int n = server.indexOf(':');
		if (n != -1){
			server = server.substring(0, n);
		}
		filedir = new File(homedir, server+"/"+user);
		if (!filedir.exists()){
			filedir.mkdirs();
		}
	}

	/**
	 * Loading runs only while numbers is null. An encrypted store with a null password returns
	 * before numbers is created, so a later call that does carry the password still loads the
	 * objects.
	 */
	public void userRegistered(String password){
		online = true;
		if (password != null){
			pass = password.toCharArray();
		}
		if (numbers == null){
			loadObjects(password != null ? password.toCharArray() : null);
		}
	}
	
	private void loadObjects(char[] pass){
		File objfile = new File(filedir, "objects.ser");
		// When ENCRYPT_DATA is set, its value is passed to loadObject as the algorithm, and the
		// key store must be opened with the password first.
		String alg = (String)localProperties.get(ENCRYPT_DATA);
		toLog("loadObjects alg="+alg+" pass="+pass+" file="+objfile+" size="+objfile.length()+" local="+localProperties.get(LOCAL_COPY));
		try{
			if (alg != null){
				if (pass == null) return;
				loadKeyStore(pass);
			}
			numbers = new Hashtable();
			// An explicit LOCAL_COPY of FALSE starts from empty maps with lastSavedTime 0. It then
			// returns early, skipping the file read, number indexing, push replay, sessions and
			// avatars.
			if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))){
				contacts = new HashMap();
				sessions = new HashMap();
				contactgroups = new HashMap();
				lastSavedTime = 0;
				return;
			}
			// Expected keys are timestamp, delta, profile, contacts, sessions and contactgroups.
			// Only a missing contactgroups entry is replaced; a missing contacts or sessions entry
			// throws when the size is logged and ends in the catch below.
			Map localObjects = (Map)loadObject(objfile, alg);
			Number timestamp = (Number)localObjects.get("timestamp");
			if (timestamp != null){
				lastSavedTime = lastSavedTimeBak = timestamp.longValue();
			}
			Number delta = (Number)localObjects.get("delta");
			if (delta != null){
				deltaTime = delta.longValue();
			}
			myInfo = (ContactInfo)localObjects.get("profile");
			contacts = (Map)localObjects.get("contacts");
			sessions = (Map)localObjects.get("sessions");
			contactgroups = (Map)localObjects.get("contactgroups");
			if (contactgroups == null){
				contactgroups = new HashMap();
			}
			toLog("loadObjects: timestamp="+lastSavedTime+" deltaTime="+deltaTime+" t="+timestamp+
					" contacts="+contacts.size()+" sessions="+sessions.size());			
		}catch(Throwable ex){
			toLog("loadObjects: "+ex);
			resetCache(pass);
			contacts = new HashMap();
			sessions = new HashMap();
			numbers = new Hashtable();
			contactgroups = new HashMap();
			pushmessage = null;
			lastSavedTimeBak = lastSavedTime = deltaTime = 0;
			return;
		}
		// Each contact is indexed separately, so one contact that throws is skipped without
		// stopping the rest.
		for (Iterator itr=contactsIterator(); itr.hasNext(); ){
			try{
				setNumbers((ContactInfo)itr.next());
			}catch(Exception ex){
				continue;
			}
		}
		// Replayed only after the numbers index is filled.
		if (pushmessage != null){
			setIncomingMessage(pushmessage);
			pushmessage = null;
		}
		loadSessions();
		checkAvatars();
		toLog("loadObjects OK");
	}
	
	/**
	 * Loads messages for each session in the order given by getSorted. The session's image is the
	 * file named by its session ID in the avatars directory, attached only when it is non-empty.
	 * One failure stops the remaining sessions.
	 */
	private void loadSessions(){
		try {
			List<SessionInfo> list = getSorted(sessionsIterator());
			for (int i=0; i < list.size(); i++){
				SessionInfo sessionInfo = list.get(i);
				loadMessages(sessionInfo, 200, true, 0);
				String filename = sessionInfo.getSessionId();
				if (filename != null){
					File file = new File(client.getAvatarsDir(), filename);
					if (file.exists() && file.length() > 0){
						sessionInfo.setImageFile(file);
					}
				}
			}
		}catch(Throwable th){
			toLog("loadSessions: "+th);
		}
	}
	
	/**
	 * Looks for the avatar under the contact's image ID and falls back to localId plus "ava"
	 * (localId "17" gives "17ava"). Only an existing non-empty file is attached.
	 */
	private void checkAvatars(){
		for (Iterator itr=contactsIterator(); itr.hasNext(); ){
			ContactInfo contact = (ContactInfo)itr.next();
			File file = new File(client.getAvatarsDir(), contact.getImageId());
			if (!file.exists() && contact.getLocalId() != null){
				file = new File(client.getAvatarsDir(), contact.getLocalId()+"ava");
			}
			if (file.exists() && file.length() > 0){
				contact.setImageFile(file);
			}
		}
	}
	
	/**
	 * The key store is dropped after deleteCache and reopened only when a password is given; a
	 * failure to reopen is logged, not thrown.
	 */
	private void resetCache(char[] pass){
		deleteCache();
		keyStore = null;
		if (pass != null){
			try{
				loadKeyStore(pass);
			}catch(Exception ex){
				toLog("loadKeyStore - "+ex);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Deleted contacts are never indexed. BLF contacts are indexed by user ID only. The extension
	 * comes from "extension", falling back to "ext".
	 */
	private void setNumbers(ContactInfo contactInfo){
		if (contactInfo.isDeleted()) return;
		String userid = contactInfo.getUserID();
		if (userid != null){
			numbers.put(userid, contactInfo);
		}
		if (contactInfo.isBlf()) return;
		String extension = (String)contactInfo.getProperty("extension");
		if (extension == null){
			extension = (String)contactInfo.getProperty("ext");
		}
		if (extension != null){
			numbers.put(extension, contactInfo);
		}
		String cc = client.getCountryCode();
		List<String> phones = getPhoneNumbers(contactInfo);
		for (int i=0; i < phones.size(); i++){
			String phone = phones.get(i);
			// put returns the earlier owner of the phone number, so the new contact wins first and
			// may then be replaced by the old one.
			ContactInfo contact = numbers.put(phone, contactInfo);
			// keep the previous owner of the number if it is online or has the higher status
			if (contact != null && !contact.equals(contactInfo) && (contact.getState() != -1
					&& contactInfo.getState() == -1 || contact.getStatus() >= 4 && contactInfo.getStatus() < 4)){
				// Example: A (state 0) already owns "123" and B (state -1) is indexed with "123".
				// A's state is not -1 and B's is, so "123" is given back to A. In that case no
				// normalized key is added for B.
				numbers.put(phone, contact);
			}else if (cc != null){
				// The normalized form is written without the precedence check, so it always points
				// to the contact indexed last.
				numbers.put(normalizePhoneNumber(phone, cc), contactInfo);
			}
		}
	}
	
	/**
	 * Creates the index if it is missing, so it can run before loadObjects. It removes user ID,
	 * "extension" and raw and normalized phone keys.
	 */
	private void removeNumbers(ContactInfo contactInfo){
		String userid = contactInfo.getUserID();
		if (numbers == null){
			numbers = new Hashtable();
		}
		if (userid != null){
			numbers.remove(userid);
		}
		String extension = (String)contactInfo.getProperty("extension");
		if (extension != null){
			numbers.remove(extension);
		}
		String cc = client.getCountryCode();
		List<String> phones = getPhoneNumbers(contactInfo);
		for (int i=0; i < phones.size(); i++){
			String number = phones.get(i);
			numbers.remove(number);
			if (cc != null){
				numbers.remove(normalizePhoneNumber(number, cc));
			}
		}
	}
	
	/**
	 * Returns false before loading, and for any number that is not an exact key in the index.
	 */
	public boolean isInternalNumber(String number){
		if (numbers == null) return false;
		ContactInfo contact = numbers.get(number);
		return contact != null && (contact.isUser() || contact.isPhone());
	}
	
	/**
	 * setContactList must be called before the task runs, since run compares against contactList.
	 */
	class UploadContactsTask extends TimerTask{
		private Collection<ContactInfo> contactList;
		boolean shared;
		
		public void setContactList(Collection<ContactInfo> contacts, boolean shared){
			this.contactList = contacts;
			this.shared = shared;
		}

		public void run(){
			Collection<ContactInfo> contacts = null;
			// The list is applied locally only when no call is active and either the client is
			// online or EXPORT_CONTACTS is not TRUE. An exception sets contacts back to null.
			if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty(EXPORT_CONTACTS)))){
				contacts = contactList;
				try{
					setContacts(contacts, shared);
				}catch(Exception ex){
					ResourceStore.error("setContacts", ex);
					contacts = null;
				}
			}
			// Cleared before any re-upload, so uploadContacts can schedule a fresh task.
			ucTask = null;
			// While online, a list that was not applied (contacts null or different) is handed
			// back to uploadContacts.
			if (online && !contactList.equals(contacts)){
				uploadContacts(contactList, shared);
			}
		}
	}
	
	/**
	 * Patterns give hour:minute for DAYTIME_FORMAT and month.day hour.minute.second for
	 * DATETIME_FORMAT.
	 */
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");
}
