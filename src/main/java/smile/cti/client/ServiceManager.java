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

import com.smile.telephony.AudioConverter;
import com.smile.telephony.ToneGenerator;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import net.calrora.client.ios.CallKitAdapter;
import org.json.smile.JSONObject;
import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.RedirectionException;
import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.HttpRequest;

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
 // password for keyStore
	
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
					MessageInfo prevmess = stored.get(stored.size()-2);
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
					MessageInfo firstMessage = sessionInfo.getFirstMessage();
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
							MessageInfo messageInfo = stored.get(i);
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
						MessageInfo messageInfo = messages.get(i);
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
				File tmp = tmpFiles.get(file.getPath());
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
			LineInfo lineinf = lines.get(i);
			names.add(lineinf.getName());
		}
		return names;
	}
	
	public LineInfo getLine(String name) {
		// Linear search by name; returns null when no line matches, and a null name throws
		// NullPointerException.
		for (int i=0; i<lines.size(); i++) {
			LineInfo lineinf = lines.get(i);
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
	/*
	* Signs a client in to a server and loads the user's profile, contacts, sessions and related
	* objects, either fresh from the server or from a copy saved locally. Credentials and settings
	* live in localProperties, which signIn, logIn, saveCredentials and initObjects read and write.
	* signIn and logIn register through the private signIn/signIn_ pair, then call initOnline, which
	* sends loadObjects and passes the reply through initObjects and initProfile; when registration
	* fails they may fall back to initOffline, whose background thread keeps retrying the connection.
	* Background threads coordinate through lastSavedTime, which signIn polls, and through
	* wait/notifyAll on this, signalled by initObjects. The session lookups at the end resolve a
	* session from a group, an id or a phone number, loading it or building a placeholder.
	*/


    /**
     * Returns the reply's "services" list, or null when the reply has none.
     */
    public List getLoginOptions(String serverAddress) throws Exception
    {
        Map params = new HashMap();
        params.put("termid", client.getTerminalId());
        Map result = sendCommand(serverAddress, "getLoginOptions", params);
        return (List) result.get("services");
    }

    /**
     * On success stores the returned user name, the terminal password and the server, and clears
     * signout so that the next signIn is not stopped by the signout check.
     */
    public void authWithService(String serverAddress) throws Exception
    {
        Map params = new HashMap();
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        Map result = sendCommand(serverAddress, "authWithService", params);
        String termpass = (String) result.get("termpass");
        if(termpass != null)
        {
            localProperties.put("login", result.get("username"));
            // Kept as char[] because signIn, logIn and the local password check all cast termpass
            // to char[].
            localProperties.put("termpass", termpass.toCharArray());
            localProperties.put("server", serverAddress);
            localProperties.remove("signout");
        }
        else
        {
            throw new Exception((String) result.get("error"));
        }
    }

    public Map getQRCodeInfo(File file) throws Exception
    {
        Map params = new HashMap();
        params.put("file", file);
        return sendCommand("shell.vendor.example/support", "getQRCodeInfo", params);
    }

    public Map codeRequest(String serverAddress, Map map) throws Exception
    {
        return sendCommand(serverAddress, "codeRequest", map);
    }

    public Map resetPassword(String serverAddress, Map map) throws Exception
    {
        return sendCommand(serverAddress, "resetPassword", map);
    }

    /**
     * Automatic sign-in that keeps an online session with active calls instead of registering
     * again.
     */
    public int signIn(String serverAddress) throws Exception
    {
        return signIn(serverAddress, false);
    }

    /**
     * Returns 0 when no server or login is known, 1 when a password is missing, the user signed
     * out or loading failed, 2 when ready (or when left alone because of active calls), and 3 when
     * registered while the online load continues in the background; throws Forbidden when neither
     * online nor offline sign-in works.
     */
    public int signIn(String serverAddress, boolean forceReconnect) throws Exception
    {
    	if(serverAddress == null)
        {
            serverAddress = (String) localProperties.get("server");
		}
        if(serverAddress == null)
        {
            return 0;
        }
        if(online && hasActiveCalls() && !forceReconnect)
        {
            return 2;
        }
        
        // A stored terminal password wins: the terminal authenticates with its own id instead of
        // the user login.
        char[] password = (char[]) localProperties.get("termpass");
        String login;
        if(password != null)
        {
            login = client.getTerminalId();
        }
        else
        {
            login	= (String) localProperties.get("login");
            password = (char[]) localProperties.get("password");
        }
        // Any stored signout value, true or false, blocks automatic sign-in.
        Boolean signout = (Boolean) localProperties.get("signout");
        toLog("signIn login=" + login + " password=" + password + " signout=" + signout);
        if(login == null)
        {
            return 0;
        }
        if(password == null)
        {
            return 1;
        }
        else if(signout != null)
        {
            return 1;
        }
        
        serverAddr = serverAddress;
        // The stored user login is preferred even when the terminal id authenticates, so
        // setUserDir gets the user's name.
        userlogin = (String) localProperties.get("login");
        if(userlogin == null)
            userlogin = login;

        setUserDir(serverAddress, userlogin);

        // Nothing loaded yet and data not encrypted: check the password against the locally stored
        // ones, then load the local copy in the background while registration goes on below.
        if(numbers == null && localProperties.get("encrypt_data") == null)
        {
            if(!signIn(login, password))
                throw new Exception("Forbidden");
            
            new Thread()
            {   
                public void run()
                {
                    loadObjects(null);
                }
            }
            .start();
        }

        String proxy = (String) localProperties.get("proxy");
        // Tries the saved proxy first; the private signIn retries without it on failure.
        if(signIn(serverAddress, login, password, proxy, forceReconnect))
        {
            if(startedOnline)
                return 2;
            // wait up to 10 seconds for the local objects to be loaded
            if(lastSavedTime == -1)
            {
                // Stops polling as soon as lastSavedTime leaves -1, for example when the
                // background load above finishes; if it stays -1 the synchronous path below is
                // taken, since -1 is not greater than 0.
                for(int i = 0; i < 50; i ++)
                {
                    Thread.sleep(200);
                    if(lastSavedTime != -1)
                        break;
                }
            }
            // A local copy exists, so the client can start with it: the online load runs in the
            // background, and if it fails the code falls back to offline mode with the same
            // password and reports CommunicationError.
            if(localProperties.get("encrypt_data") == null && lastSavedTime > 0)
            {
                // The anonymous thread needs a final copy of the password.
                final char[] pass = password;
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            initOnline(true);
                        }
                        catch (Exception e)
                        {
                            toLog(e);
                            initOffline(pass);
                            client.initError("CommunicationError");
                        }
                    }
                }
                .start();
                return 3;
            }
            else
            {
                // With no usable local copy the load must finish before returning; a failure
                // unregisters and reports 1.
                try
                {
                    initOnline(true);
                    return 2;
                }
                catch (Exception e)
                {
                    toLog(e);
                    unregister();
                }
                return 1;
            }
        }
        else if(localProperties.get("encrypt_data") != null || Boolean.FALSE.equals(localProperties.get("localcopy")))
        {
            return 1;
        }
        else if(signIn(login, password) && initOffline(password))
        {
            return 2;
        }
        throw new Exception("Forbidden");
    }
    
    /**
     * Interactive sign-in with typed credentials; returns true online or offline, otherwise throws
     * InvalidServer, NotConnected, CommunicationError or the registration error.
     */
    public boolean logIn(String serverAddress, String username, char[] password, String proxy, boolean save) throws Exception
    {
        if(serverAddress == null)
        {
            throw new Exception("InvalidServer");
        }
        // Changing user or server ends the current session and drops the terminal password and all
        // cached objects so the new account starts empty.
        if(userlogin != null && !(userlogin.equals(username) && serverAddress.equals(serverAddr)))
        {
            onExit(true, false);
            localProperties.remove("termpass");
            startedOnline = false;
            numbers = null;
            lastSavedTimeBak = 0;
            lastSavedTime = 0;
        }
        userlogin = username;
        serverAddr = serverAddress;
        setUserDir(serverAddress, userlogin);
        String login = username;
        char[] termpass = (char[]) localProperties.get("termpass");
        // A typed password equal to the stored terminal password for the same stored login means
        // the terminal id is used as the login.
        if(termpass != null && new String(termpass).equals(new String(password)) && username.equals(localProperties.get("login")))
        {
            login = client.getTerminalId();
        }
        String err = "NotConnected";
        // An empty proxy is treated as no proxy.
        if("".equals(proxy))
            proxy = null;
        if(signIn(serverAddress, login, password, proxy, true))
        {
            // Credentials are saved once registration succeeds and before loading, so they are
            // kept even when initOnline then fails.
            saveCredentials(serverAddress, username, password, proxy, save);
            try
            {
                initOnline(true);
                return true;
            }
            catch (Exception e)
            {
                toLog(e);
                unregister();
                err = "CommunicationError";
            }  
        }
        // Offline fallback needs objects already in memory, a local copy not turned off, and a
        // password that matches a stored one.
        if(numbers != null && !Boolean.FALSE.equals(localProperties.get("localcopy")) && signIn(login, password))
        {
            saveCredentials(serverAddress, username, password, proxy, save);
            if(initOffline(password))
                return true;
        }
        throw new Exception(err);
    }

    /**
     * Tries with the proxy, then once without it if the proxy was non-empty; e.g. a failed attempt
     * through "p:1" is followed by a direct one.
     */
    private boolean signIn(String serverAddress, String login, char[] password, String proxy, boolean reconnect) throws Exception
    {
        boolean result = signIn_(serverAddress, login, password, proxy, reconnect);
        if(!result && proxy != null && proxy.length() > 0)
        {
            result = signIn_(serverAddress, login, password, null, reconnect);
        }
        return result;
    }

    /**
     * Returns true when registration succeeds and false for errors worth retrying another way;
     * Forbidden, Unauthorized, Registration limit reached and any message containing "certificate"
     * are rethrown so callers do not fall back.
     */
    private boolean signIn_(String serverAddress, String login, char[] password, String proxy, boolean reconnect) throws Exception
    {
        toLog("signIn login=" + login + " pass=" + password + 
                " domain=" + serverAddress + " proxy=" + proxy);
        try
        {
            pass = password;
            server.register(serverAddress, login, password, proxy, client.getProductTitle(), reconnect);
            return true;
        }
        catch (Exception e)
        {
            client.stateChanged(0);
            String message = e.getMessage();
            toLog("signIn: " + message);
            toLog(e);
            if(proxy == null)
            {
                // Only direct attempts upload the log, named from the server address up to its
                // first dot, the login and the terminal id, e.g. server a.b.c, login bob, terminal
                // t1 give a-bob-t1.txt.
                sendLog("shell.vendor.example/bugreport/" + serverAddress.substring(0, serverAddress.indexOf('.')) + "-" +
                login + "-" + client.getTerminalId() + ".txt");
            }
            if(message != null && ( "Forbidden".equals(message) || "Unauthorized".equals(message) 
            		|| "Registration limit reached".equals(message) || message.contains("certificate")))
            {
                throw e;
            }
            return false;
        }
    }

    /**
     * Checks the password locally in three steps: the terminal password (login must be the
     * terminal id), the saved password (login must be the saved login), then the stored hash for
     * this login; a hashing error gives false.
     */
    private boolean signIn(String login, char[] password)
    {
        char[] pass = (char[]) localProperties.get("termpass");
        if(pass != null && login.equals(client.getTerminalId()) 
                && String.valueOf(password).equals(String.valueOf(pass)))
        {
            return true;
        }
        pass = (char[]) localProperties.get("password");
        if(pass != null && login.equals(localProperties.get("login")) 
                && String.valueOf(password).equals(String.valueOf(pass)))
        {
            return true;
        }
        Map hashMap = (Map) localProperties.get("passwords");
        if(hashMap != null)
        {
            String hash = (String) hashMap.get(login);
            if(hash != null)
            {
                try
                {
                    return hash.equals(hash(new String(password)));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    protected void initProfile(Map profile)
    {
        toLog("initProfile: myInfo=" + myInfo + " " + profile);
        // These entries are removed before the ContactInfo is built, so secrets and settings never
        // end up in the profile object.
        String termpass = (String) profile.remove("termpass");
        String pass = (String) profile.remove("password");
        Map properties = (Map) profile.remove("properties");
        ContactInfo newinfo = new ContactInfo(profile, true);
        File imageFile = null;
        if(myInfo != null)
        {
            // For the same contact the cached avatar file and the trunks are carried over;
            // listeners are carried over in every case.
            if(myInfo.equals(newinfo))
            {
                imageFile = myInfo.getImageFile();
                newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
            }
            Iterator<ContactEventListener> listeners = myInfo.getContactEventListeners().iterator();
            while(listeners.hasNext())
            {
                newinfo.addListener(listeners.next());
            }
        }
        myInfo = newinfo;

        String country = (String) profile.get("country");
        if(country != null)
            client.setCountryCode(country);

        // The loader starts with the connection's own credentials; a terminal password and then a
        // user password override them, so a password wins when both are present.
        ConnectionInfo connectionInfo = server.getConnectionInfo();
        fileLoader.setServer(connectionInfo.getServer(), connectionInfo.getProxy());
        fileLoader.setUsername(connectionInfo.getAuthName());
        fileLoader.setPassword(connectionInfo.getPassword());

        if(termpass != null)
        {
            localProperties.put("termpass", termpass.toCharArray());
            // The registration password is changed only when the connection authenticated as this
            // terminal.
            if(connectionInfo.getAuthName().equals(client.getTerminalId()))
                server.setRegistrationPassword(termpass);
            fileLoader.setUsername(client.getTerminalId());
            fileLoader.setPassword(termpass);
            toLog("registered auth=" + connectionInfo.getAuthName() + " termid=" + client.getTerminalId() +
                " termpass=***");
        }
        if(pass != null)
        {
            fileLoader.setUsername(getUserId());
            fileLoader.setPassword(pass);
        }
        // Server-side profile flags force local options off; failures are ignored.
        if(Boolean.TRUE.equals(myInfo.getProperty("norecents")))
        {
            try {setProperty("includesCallsInRecents", false);}  catch (Exception e) {}
        }
        if(Boolean.TRUE.equals(myInfo.getProperty("noautoansopt")))
        {
            try {setProperty("Auto answer", false);}  catch (Exception e) {}
        }
        Object obj = myInfo.getProperty("acceptedCNs");
        if(obj != null)
        {
            try {setProperty("acceptedCNs", obj);}  catch (Exception e) {}
        }
        // Each server property is applied on its own, so one failing key is logged and the rest
        // are still applied.
        if(properties != null)
        {
            Iterator itr = properties.keySet().iterator();
            while(itr.hasNext())
            {
                String key = (String) itr.next();
                try
                {
                    this.setProperty(key, properties.get(key));
                }
                catch (Exception e)
                {
                   toLog(e);
                }
            }
        }
        long imgdate = myInfo.getImageTimestamp();
        // The avatar is fetched when the profile has a timestamp and there is no cached file or it
        // is older, e.g. file modified at 100 and timestamp 200 trigger a download.
        if(imgdate > 0 && (imageFile == null || imageFile.lastModified() < imgdate))
        {
            imageFile = new File(client.getAvatarsDir(), myInfo.getUserID() + "ava");
            loadFile("$AVATAR$", imageFile, myInfo);
        }
        myInfo.setImageFile(imageFile);
        toLog("initProfile " + myInfo + " termid=" + client.getTerminalId() + " status=" + myInfo.getStatus() + 
                " state=" + myInfo.getState());
    }

    /**
     * Applies a loadObjects reply in order: service settings, clock offset, profile, then
     * contacts, sessions, groups and the rest; finally wakes waiters and saves the settings.
     */
    protected void initObjects(Map map) throws Exception
    {
        Object service = map.get("service");
        if(service != null)
        {
            serviceProperties = (Map) service;
            Integer mod = (Integer) serviceProperties.get("mod");
            if(mod != null)
            {
                // Bits are checked in order, so 0x40 wins: mod 0x1040 gives channels, 0x1000 gives
                // internal, 0 gives phones, and 0x80 alone leaves the mode unchanged.
                if((mod & 0x40) != 0)
                    localProperties.put("application_mode", "channels");
                else if((mod & 0x1000) != 0)
                    localProperties.put("application_mode", "internal");
                else if((mod & 0x80) == 0)
                    localProperties.put("application_mode", "phones");
            }
            Boolean enc = (Boolean) serviceProperties.get("encryption");
            // False stores null, so later get("encrypt_data") checks treat it as absent.
            if(enc != null)
                localProperties.put("encrypt_data", enc ? "AES" : null);
            Boolean localcopy = (Boolean) serviceProperties.get("localcopy");
            if(localcopy != null)
                localProperties.put("localcopy", localcopy);
        }
        else
        {
            // Without a service section: no mode, no encryption, local copy allowed.
            localProperties.remove("application_mode");
            localProperties.remove("encrypt_data");
            localProperties.put("localcopy", true);
        }

        Long serverTime = (Long) map.get("systime");
        if(serverTime != null)
        {
            deltaTime = System.currentTimeMillis() - serverTime.longValue();
            localProperties.put("deltaTime", deltaTime);
        }

        Boolean b = (Boolean) localProperties.get("showstatus");
        // Must run before the trunks are set, because initProfile replaces myInfo.
        initProfile((Map) map.get("profile"));
        Object trunks = map.get("trunks");
        if(trunks != null)
            myInfo.setProperty("trunks", trunks);
        Object devices = map.get("devices");
        if(devices instanceof List)
            setDevices((List) devices);

        // The log lines call size(), so initContacts and initSessions must leave both maps
        // non-null.
        initContacts((List) map.get("contacts"));
        toLog("Init Contacts " + contacts.size());
        initSessions((List) map.get("sessions"));
        toLog("Init Sessions " + sessions.size());
        checkSessions();
        Object groups = map.get("contactgroups");
        if(groups != null)
            initContactGroups((List) groups);

        String stunserver = (String) map.get("stunserver");
        if(stunserver != null)
            server.setStun(stunserver);

        Object confs = map.get("confs");
        if(confs != null)
            setConferenceStates((List) confs);

        Object obj = map.get("providers");
        if(obj != null)
            providers = (List) obj;

        Object tones = map.get("tones");
        if(tones != null)
            ToneGenerator.setTones((List) tones);

        // Ends the wait in getSessionByPhoneNumber early once the profile is in place.
        synchronized (this)
        {
            notifyAll();
        }
        saveProperties();
    }

    /**
     * The argument is sent to the server as the "signin" flag.
     */
    protected void initOnline(boolean b) throws Exception
    {
        long since = lastSavedTimeBak;
        toLog("initOnline since " + since);
        Map params = new HashMap();
        // "since" is left out only when it is 0 or less and the local copy is explicitly turned
        // off.
        if(since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
            params.put("since", since);
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        params.put("type", localProperties.get("terminalType"));
        params.put("signin", b);
        Map result = (Map) sendCommand("loadObjects", params, 60000);
        // An incremental load over an existing profile: check whether the user, visibility or
        // branch changed.
        if(myInfo != null && since > 0)
        {
            Map profile = (Map) result.get("profile");
            boolean visibilityChanged = false;
            Integer visibility = (Integer) profile.get("visibility");
            if(visibility != null)
            {
                Integer old_visibility = (Integer) myInfo.getProperty("visibility");
                // With no stored visibility, nousers stands in: a new visibility of 2 counts as
                // changed when nousers is false, any other value when nousers is true.
                if(old_visibility != null)
                {
                    visibilityChanged = !old_visibility.equals(visibility);
                }
                else if(visibility == 2)
                {
                    visibilityChanged = Boolean.FALSE.equals(myInfo.getProperty("nousers"));
                }
                else
                {
                    visibilityChanged = Boolean.TRUE.equals(myInfo.getProperty("nousers"));
                }
            }

            String branchid = (String) myInfo.getProperty("branchid");
            if(branchid != null && !branchid.equals(profile.get("branchid")))
            {
                visibilityChanged = true;
            }

            // another user or changed visibility: reload everything from scratch
            if(!myInfo.getUserID().equals(profile.get("userid")) || visibilityChanged)
            {
                // The full reply replaces the incremental one before the caches are cleared; with
                // myInfo null, initProfile carries no listeners over.
                params.put("since", 0);
                toLog("initOnline since 0");
                result = (Map) sendCommand("loadObjects", params, 60000);
                deleteCache();
                myInfo = null;
                sessions = new HashMap();
                contacts = new HashMap();
                numbers = new Hashtable<String,ContactInfo>();
                contactgroups = new HashMap();
                lastSavedTimeBak = 0;
                lastSavedTime = 0;
                since = 0;
            }
        }
        // Runs with since reset to 0 when a full reload happened.
        initObjects(result);
        initLoad(since);
        startedOnline = true;
        toLog("initOnline OK");   
    }

    /**
     * After a short delay tells the client loading is done, fetches messages since the given time,
     * saves the objects, and loads avatars even when an earlier step threw.
     */
    private void initLoad(final long since)
    {
        new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    Thread.sleep(100);
                    client.initOk();

                    if(since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
                        loadMessages(null, since, 0, 0);
                    saveObjects();
                }
                catch(Exception e)
                {
                    toLog(e);
                }
                loadAvatars();
            }   
        }).start();
    }

    /**
     * Loads the saved objects if needed, gives the profile one more second, and fails when none
     * appears; otherwise starts a thread that keeps trying to reconnect.
     */
    protected boolean initOffline(final char[] pass)
    {
        if(numbers == null)
            loadObjects(pass);
        if(myInfo == null)
        {
            try {Thread.sleep(1000);} catch (InterruptedException e) { }
        }
        if(myInfo == null)
            return false;

        new Thread(new Runnable()
        {
            public void run()
            {
                // offline is true only while this thread runs.
                offline = true;
                try {Thread.sleep(500);} catch (Exception e) {}
               
                // retry until an attempt completes without an error
                while(true)
                {
                    try
                    {
                        client.stateChanged(0);
                        if(server.tryReconnect())
                        {
                           initOnline(false);
                           setUnsentTask(1000);
                        }
                    }
                    catch(Exception e)
                    {
                        toLog(e);
                        continue;
                    }
                    offline = false;
                    return;
                }
            }
        }).start();
        toLog("Inited Offline");
        return true;
    }

    public boolean isOffline()
    {
        return offline;
    }

    public boolean isOnline()
    {
        return online;
    }

    /**
     * The plain password is stored only when save is true, but its hash is always stored, keyed by
     * userlogin rather than the login argument, so userlogin must be set first.
     */
    public void saveCredentials(String server, String login, 
            char[] password, String proxy, boolean save)
    {
        localProperties.put("server", server);
        localProperties.put("proxy", proxy);
        localProperties.put("login", login);
        localProperties.put("savepass", save);
        if(save)
            localProperties.put("password", password);
        else
            localProperties.remove("password");
        localProperties.remove("signout");
        Map hashMap = (Map) localProperties.get("passwords");
        if(hashMap == null)
        {
            hashMap = new HashMap();
            localProperties.put("passwords", hashMap);
        }
        try
        {
            hashMap.put(userlogin, hash(new String(password)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        saveProperties();
    }

    public SessionInfo getSessionInfo(String id)
    {
        return sessions.get(id);
    }

    /**
     * Uses the cached session for the group's session id; otherwise loads the group's session
     * (permanent groups) or a plain one, caches it and tells the client; returns null when the
     * reply is empty or loading throws.
     */
    public SessionInfo getSession(ContactGroup group)
    {
        SessionInfo sessionInfo = null;
        String sessionid = group.getSessionId();
        if(sessionid != null)
            sessionInfo = sessions.get(sessionid);
        if(sessionInfo == null)
        {
            try
            {
                Map map;
                if(group.isPermanent())
                    map = loadGroupSession(group.getId());
                else
                    map = loadSession(group.getId());
                if(!map.isEmpty())
                {
                    sessionInfo = createSession(map);
                    sessions.put(sessionInfo.getSessionId(), sessionInfo);
                    client.sessionCreated(sessionInfo);
                    return sessionInfo;
                }
                return null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return sessionInfo;
    }

    /**
     * A null id or a failed load is logged and gives null.
     */
    protected SessionInfo getSession(String id)
    {
        SessionInfo sessionInfo = sessions.get(id);
        if(sessionInfo == null)
        {
            try
            {
                if(id == null)
                    throw new NullPointerException();
                Map map = loadSession(id);
                if(!map.isEmpty())
                    sessionInfo = createNewSession(map);
            }
            catch(Exception e)
            {
                toLog(e);
            }
        }
        return sessionInfo;
    }

    /**
     * Never returns null when a contact is found: without a session a placeholder is built, with
     * status 0 for a user and -4 otherwise.
     */
    protected SessionInfo getSessionForSMS(String number)
    {
        ContactInfo contactInfo = findContactByPhoneNumber(number);
        if(!contactInfo.isGlobal())
        {
            try
            {
                contactInfo = getContactInfo(contactInfo);
            }
            catch (Exception e)
            {
                toLog("getSessionForSMS: " + e);
            }
        }
        SessionInfo sessionInfo = findSession(contactInfo);
        toLog("getSessionForSMS " + number + " contact=" + contactInfo + " valid=" + contactInfo.isGlobal() +
                " session=" + sessionInfo);
        if(sessionInfo == null && contactInfo.isGlobal())
            sessionInfo = loadSession(contactInfo, null);
        if(sessionInfo == null)
        {
            sessionInfo = new SessionInfo();
            sessionInfo.setStatus(contactInfo.isUser() ? 0 : -4);
            List<ContactInfo> parties = new ArrayList<ContactInfo>();
            parties.add(contactInfo);
            sessionInfo.setParties(parties);
        }
        return sessionInfo;
    }

    /**
     * Waits up to 1.5 seconds for the profile, ending early when initObjects calls notifyAll.
     */
    protected SessionInfo getSessionByPhoneNumber(String number, String name)
    {
        if(myInfo == null)
        {
            synchronized (this)
            {
                try {wait(1500);} catch (InterruptedException e) { }
            }
        }

        SessionInfo session = null;
        // "CHANNEL" plus a user id: the contact is cloned so that status 10 does not change the
        // shared entry.
        if(number.startsWith("CHANNEL"))
        {
            String userid = number.substring(7);
            ContactInfo contact = numbers.get(userid);
            if(contact != null)
            {
                try { contact = (ContactInfo) contact.clone(); } catch (Exception e) { }
            }
            else
            {
                contact = findContact(userid);   
            }
            contact.setStatus(10);
            session = new SessionInfo();
            session.addParty(contact);
            return session;
        }
        // Long strings without '@' are taken as session or dialog ids, with a leading "P" removed.
        if(number.length() > 20 && number.indexOf('@') == -1)
        {
            if(number.startsWith("P"))
                number = number.substring(1);
            session = sessions.get(number);
            if(session == null)
                session = findSessionByDialogId(number);
        }
        if(session == null)
        {
            ContactInfo contact = findContactByPhoneNumber(number, name);
            if(!contact.isGlobal() || contact.isSlot())
            {
                try
                {
                    contact = getContactInfo(contact);
                }
                catch (Exception e)
                {
                    toLog("getSessionByPhoneNumber: " + e);
                }
            }

            session = findSession(contact, name);
            toLog("findSession=" + session + " name=" + name);
            if(session == null && contact.isGlobal())
                session = loadSession(contact, name);
            // When the caller's name differs from the session's and does not start with the
            // contact's name, a group session is renamed and any other is dropped so a new one is
            // made.
            if(name != null && session != null && !name.equals(session.getName())
                    && (contact.getName().isEmpty() || !name.startsWith(contact.getName())))
            {
                if(session.isGroup())
                    session.setName(name);
                else
                    session = null;
            }

            if(session == null)
            {
                // Status 0 for a contact whose state is not -1; otherwise -3 when not blocked and
                // 5 when blocked.
                int status = contact.getState() != -1 ? 0 :
                    ( !contact.isBlocked() ? -3 : 5 );

                List<ContactInfo> list = new ArrayList<ContactInfo>();
                list.add(contact);
                try
                {
                    session = createSession(list, name, status);
                }
                catch(Exception e)
                {
                    toLog("getSessionByPhoneNumber: " + e);
                }
                // If createSession fails a bare session with the same party and status is
                // returned.
                if(session == null)
                {
                    session = new SessionInfo();
                    session.addParty(contact);
                    session.setStatus(status);
                }
            }
        }
        return session;
    }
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
	/*
	* Abstract client-side session manager that keeps local caches of contacts, numbers, contact
	* groups, the user's own ContactInfo and local properties, and sits between a client connector, a
	* server connector and a file loader. Most operations build a parameter map and pass it by name to
	* sendCommand or sendIndication. Replies are then folded into the contact cache through
	* addContactInfo or findContactByUserId. onExit and setExited coordinate through this object's
	* monitor: onExit waits up to five seconds for setExited's notifyAll before it either finishes
	* sign-out or starts a reconnect. Autoanswer is driven by daily TimerTasks keyed by property name.
	*/

	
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
                task = new AutoanswerTask(key);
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

    class AutoanswerTask extends TimerTask {
        private String key;

        AutoanswerTask(String key) {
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
	/*
	* Keeps a client-side cache of contacts, sessions and contact groups, mirrors changes to the
	* server through sendIndication and sendCommand, and persists local state through saveObjects and
	* per-session message saves. Contact and group edits send to the server first. The local cache is
	* updated and saved only if that call returns without throwing. Query methods walk the shared
	* sessions map through sessionsIterator, filter by status, type and a name prefix, and mostly
	* return clones that carry a single representative message. Message loading runs on background
	* threads. Sending stamps a message, adds it to its session at once, and then either transmits it
	* on a new thread when online or saves it and schedules a retry through setUnsentTask when
	* offline.
	*/



    /**
     * Sends status 3 before touching local state, so a throwing sendIndication leaves the
     * contact's status and the saved objects unchanged.
     */
    public void blockContact(ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", 3);
        sendIndication("updateContact", params);
        contactInfo.setStatus(3);
        saveObjects();
    }

    public void unblockContact(ContactInfo contactInfo) throws Exception {
        // The restored status depends on the contact kind: 4 when isUser() is true, otherwise -1.
        int status = contactInfo.isUser() ? 4 : -1;
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", status);
        sendIndication("updateContact", params);
        contactInfo.setStatus(status);
        saveObjects();
    }

    /**
     * Unlike blockContact and unblockContact, this only notifies the server: the contact's local
     * status is not changed and nothing is saved.
     */
    public void setContactBlocked(ContactInfo contactInfo, boolean blocked) throws Exception {
        Map params = new HashMap();
        params.put("blocked", blocked);
        params.put("userid", contactInfo.getUserID());
        params.put("phone", contactInfo.getPrimaryPhoneNumber());
        params.put("about", contactInfo.getAbout());
        params.put("name", contactInfo.getName());
        sendIndication("setContactBlocked", params);
    }


    /**
     * The group id comes from the server's reply. The same params map is then cached with "id"
     * added, so the cached entry holds name, members and id. A non-String reply throws
     * ClassCastException before anything is cached.
     */
    public String createContactGroup(String name, List members) throws Exception {
        Map params = new HashMap();
        params.put("name", name);
        params.put("members", members);
        String result = (String) sendCommand("createContactGroup", params);
        params.put("id", result);
        contactgroups.put(result, params);
        saveObjects();
        return result;
    }

    /**
     * Replaces the whole cached entry with the new map, and creates the entry if the id was not
     * cached yet.
     */
    public void updateContactGroup(String id, String name, List members) throws Exception {
        Map params = new HashMap();
        params.put("id", id);
        params.put("name", name);
        params.put("members", members);
        sendIndication("updateContactGroup", params);
        contactgroups.put(id, params);
        saveObjects();
    }

    /**
     * The indication is sent even for an id that is not cached; the local remove is then a no-op.
     */
    public void deleteContactGroup(String id) throws Exception {
        Map params = new HashMap();
        params.put("id", id);
        sendIndication("deleteContactGroup", params);
        contactgroups.remove(id);
        saveObjects();
    }


    /**
     * Collects messages whose code is exactly 32 from channel sessions only. A null or empty
     * filter matches every channel.
     */
    public List<MessageInfo> getMessageQueue(String filter) {
        List list = new ArrayList();
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();
            if (!(sessionInfo.isChannel())) {
                continue;
            }
            // The session's toString is split on spaces, and the session matches when any word
            // contains the filter. Example: "Sales Team" with filter "Tea" matches through "Team".
            if (filter != null && filter.length() > 0) {
                boolean matched = false;
                String[] names = sessionInfo.toString().split(" ");
                for (int j = 0; j < names.length; j++) {
                    if (names[j].contains(filter)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    continue;
                }
            }
            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo messageInfo = messages.get(i);
                if (messageInfo.getCode() == 32) {
                    // Tags each returned message with its session id so callers can trace it back,
                    // since the result is a flat list across sessions.
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }
        }

        return list;
    }

    /**
     * Uses mask 128 with the bitwise test in getMessages, not the exact-code test used by
     * getMessageQueue.
     */
    public List<MessageInfo> getArcMessages(String filter) {
        return getMessages(128, filter);
    }

    /**
     * Skips sessions with status below 1 rather than non-channels. A message is kept when every
     * bit of the mask is set in its code. Example: code 129 & 128 == 128 is kept, while code 64 is
     * dropped. A mask of 0 would keep every message.
     */
    private List<MessageInfo> getMessages(int attibutes, String filter) {
        List list = new ArrayList();
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();
            if (sessionInfo.getStatus() < 1) {
                continue;
            }
            if (filter != null && filter.length() > 0) {
                boolean matched = false;
                String[] names = sessionInfo.toString().split(" ");
                for (int j = 0; j < names.length; j++) {
                    if (names[j].contains(filter)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    continue;
                }
            }
            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo messageInfo = messages.get(i);
                if ((messageInfo.getCode() & attibutes) == attibutes) {
                    messageInfo.setSessionId(sessionInfo.getSessionId());
                    list.add(messageInfo);
                }
            }
        }

        return list;
    }

    protected List<SessionInfo> getChannelSessions(String filter) {
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo sessionInfo = iterator.next();
            if (sessionInfo.isChannel()) {
                // Here the filter is a substring of the whole toString, so it can span words: "s
                // T" matches "Sales Team". The word-split test in getMessageQueue would reject
                // that.
                if (filter != null && filter.length() > 0 && !sessionInfo.toString().contains(filter)) {
                    continue;
                }
                list.add(sessionInfo);
            }
        }

        return list;
    }

    /**
     * The prefix must be non-null because it is lowercased straight away. The name matches when
     * the prefix is empty, starts the name, or starts any word after a space.
     */
    protected List<SessionInfo> getExternalSessions(int type, String prefix) {
        prefix = prefix.toLowerCase();
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();
            if (session.getMessages().isEmpty() && session.getMessagesCount() == 0) {
                continue; // do not show empty chats
            }
            String name = session.toString().toLowerCase();
            int status = session.getStatus();
            // Type 0 returns whole sessions with status -4 or -3, and type 1 returns whole
            // sessions with status -4.
            if ((type == 0 && (status == -4 || status == -3) || (type == 1 && status == -4))
                    && (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" " + prefix))) {
                list.add(session);
            } else if (status == -3) {
                if (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" " + prefix)) {
                    MessageInfo messageInfo = session.getLastMessage(type);
                    if (messageInfo != null) {
                        try {
                            SessionInfo sessionInfo = session.clone();
                            List<MessageInfo> messages = new ArrayList<MessageInfo>();
                            messages.add(messageInfo);
                            sessionInfo.setMessages(messages);
                            list.add(sessionInfo);
                        } catch (Exception e) {
                            // A failed clone is printed and that session is skipped, so the rest
                            // of the list is still built.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return list;
    }


    public List<SessionInfo> getChats(String prefix) {
        // Passing null as the trunk selects chat messages rather than SMS in the two-argument
        // form.
        return getChats(prefix, null);
    }

    public List<SessionInfo> getChats(String prefix, String trunkNumber) {
        String firstPart = null;
        String secondPart = null;
        // The prefix is lowercased. A single trailing space is trimmed ("ann " becomes "ann"). An
        // inner space splits it at the first space into parts matched against the name's first
        // word and the rest ("ann sm" becomes "ann" and "sm"; "a b c" becomes "a" and "b c").
        if (prefix != null && prefix.length() > 0) {
            prefix = prefix.toLowerCase();
            int spaceAt = prefix.indexOf(' ');
            if (spaceAt == prefix.length() - 1) {
                prefix = prefix.substring(0, spaceAt);
            } else if (spaceAt > 0) {
                firstPart = prefix.substring(0, spaceAt);
                secondPart = prefix.substring(spaceAt + 1);
            }
        }
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();
            // Status 10 sessions are left out; initSessions treats the same status as removal.
            if (session.getStatus() == 10) {
                continue;
            }
            MessageInfo messageInfo;
            // With a trunk number, only sessions with an SMS on that trunk qualify. Otherwise a
            // session without a chat message is kept only when it is a group whose status is below
            // 4.
            if (trunkNumber != null && trunkNumber.length() > 0) {
                messageInfo = session.getLastSMSMessage(trunkNumber);
                if (messageInfo == null) {
                    continue;
                }
            } else {
                messageInfo = session.getLastChatMessage();
                if (messageInfo == null && (!session.isGroup() || session.getStatus() >= 4)) {
                    continue;
                }
            }
            String name = session.toString().toLowerCase();
            // Both parts must prefix the name's halves around its first space. Example: "ann
            // smith" matches "an sm", while a one-word name never matches a two-part query.
            if (firstPart != null) {
                int spaceAt = name.indexOf(' ');
                if (spaceAt == -1) {
                    continue;
                }
                String fname = name.substring(0, spaceAt);
                String sname = name.substring(spaceAt + 1);
                if (!fname.startsWith(firstPart) || !sname.startsWith(secondPart)) {
                    continue;
                }
            } else if (prefix != null && prefix.length() != 0 && !name.startsWith(prefix) && !name.contains(" " + prefix)) {
                // Fallback for a non-matching name: the SMS party number must start with the
                // prefix. Example: prefix "555" keeps a session whose number is "5551234".
                String number = messageInfo != null ? messageInfo.getSMSPartyNumber() : null;
                if (number == null || !number.startsWith(prefix)) { // skip
                    continue;
                }
            }
            try {
                // The clone receives a one-element list only when there is a message, so a group
                // kept without messages keeps the list that came with the clone. Compare type 1 is
                // set on the clone after it is added.
                SessionInfo sessionInfo = session.clone();
                if (messageInfo != null) {
                    List<MessageInfo> messages = new ArrayList<MessageInfo>();
                    messages.add(messageInfo);
                    sessionInfo.setMessages(messages);
                }
                list.add(sessionInfo);
                sessionInfo.setCompareType(1);
            } catch (Exception e) {
                toLog(e);
            }
        }

        return list;
    }

    protected List<SessionInfo> getCalls(String prefix) {
        // Unlike getChats, this form and the next need a non-null prefix, because length() is
        // called on it directly.
        return getCalls(prefix, null);
    }

    protected List<SessionInfo> getCalls(String prefix, String trunkNumber) {
        String firstPart = null;
        String secondPart = null;
        if (prefix.length() > 0) {
            prefix = prefix.toLowerCase();
            int spaceAt = prefix.indexOf(' ');
            if (spaceAt == prefix.length() - 1) {
                prefix = prefix.substring(0, spaceAt);
            } else if (spaceAt > 0) {
                firstPart = prefix.substring(0, spaceAt);
                secondPart = prefix.substring(spaceAt + 1);
            }
        }
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        Iterator<SessionInfo> iterator = sessionsIterator();
        while (iterator.hasNext()) {
            SessionInfo session = iterator.next();
            // Same status 10 exclusion and prefix handling as getChats. A session without a
            // matching call is always skipped.
            if (session.getStatus() == 10) {
                continue;
            }
            String name = session.toString().toLowerCase();

            MessageInfo messageInfo;
            if (trunkNumber != null && trunkNumber.length() > 0) {
                messageInfo = session.getLastCallWithTrunk(trunkNumber);
            } else {
                messageInfo = session.getLastCall();
            }
            if (messageInfo == null) {
                continue;
            }
            String number = messageInfo.getCallPartyNumber();
            if (prefix.length() != 0) {
                if (firstPart != null) {
                    int spaceAt = name.indexOf(' ');
                    if (spaceAt == -1) {
                        continue;
                    }
                    String fname = name.substring(0, spaceAt);
                    String sname = name.substring(spaceAt + 1);
                    if (!fname.startsWith(firstPart) || !sname.startsWith(secondPart)) {
                        continue;
                    }
                } else if (!name.startsWith(prefix) && !name.contains(" " + prefix) && (number == null || !number.contains(prefix))) {
                    continue;
                }
            }
            try {
                // Each result is a clone holding only the matched call, marked with compare type 2
                // so it can be told apart from chat results of type 1.
                SessionInfo sessionInfo = session.clone();
                List<MessageInfo> messages = new ArrayList<MessageInfo>();
                messages.add(messageInfo);
                sessionInfo.setMessages(messages);
                list.add(sessionInfo);
                sessionInfo.setCompareType(2);
            } catch (Exception e) {
                toLog(e);
            }
        }

        return list;
    }

    /**
     * Swaps each party for the shared ContactInfo in numbers with the same user id, so every
     * session refers to one instance per user. Parties without a user id, or with an unknown one,
     * keep their own object. Every party, swapped or not, then gets the session added as a
     * listener. The list from getParties must accept set().
     */
    protected void checkSessions() throws Exception {
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();
            List<ContactInfo> parties = session.getParties();
            for (int i = 0; i < parties.size(); i++) {
                ContactInfo contactInfo = parties.get(i);
                String userid = contactInfo.getUserID();
                if (userid != null) {
                    ContactInfo contact = numbers.get(userid);
                    if (contact != null) {
                        parties.set(i, contact);
                        contactInfo = contact;
                    }
                }
                contactInfo.addListener(session);
            }
        }
    }

    /**
     * Each entry must carry a String "id". The "status", if present, must be an Integer, or the
     * cast throws.
     */
    protected void initSessions(List list) throws Exception {
        Map createdSessions = new HashMap();
        Set unknownContacts = new HashSet();

        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String sessionid = (String) map.get("id");
            Integer status = (Integer) map.get("status");
            // Status 10 removes the session, clears its messages and deletes its file under
            // filedir, all while holding the sessions lock.
            if (status != null && status.intValue() == 10) {
                synchronized (sessions) {
                    SessionInfo sessionInfo = sessions.remove(sessionid);
                    if (sessionInfo != null) {
                        sessionInfo.removeAllMessages();
                        new File(filedir, sessionid).delete();
                    }
                }
            } else {
                SessionInfo session = sessions.get(sessionid);
                // A known session is updated in place. A new one is built, seeded with its "top"
                // message if present (saved at once), and held in createdSessions.
                if (session != null) {
                    sessionUpdated(session, map);
                } else {
                    SessionInfo sessionInfo = createSession(map, unknownContacts);
                    Map message = (Map) map.get("top");
                    if (message != null) {
                        MessageInfo messageInfo = getMessageInfo(message, sessionInfo);
                        sessionInfo.addMessage(messageInfo);
                        saveSessionMessage(sessionInfo, messageInfo);
                    }
                    createdSessions.put(sessionInfo.getSessionId(), sessionInfo);
                }
            }
        }
        // New sessions become visible in one synchronized putAll after the loop. If two new
        // entries share an id in the same list, the later one wins.
        synchronized (sessions) {
            sessions.putAll(createdSessions);
        }
    }

    /**
     * A null user becomes "*" in the request. The "filters" key is sent only when filters is
     * non-null.
     */
    public List getFiles(String user, String[] filters) throws Exception {
        Boolean share = (Boolean) localProperties.get("sharedocs");
        File dir = share != null && share.booleanValue() ? client.getDocumentsDir() : client.getFilesDir();
        Map prms = new HashMap();
        if (user == null) {
            user = "*";
        }
        prms.put("userid", user);
        if (filters != null) {
            prms.put("filters", filters);
        }
        List list = (List) sendCommand("getFiles", prms);
        Vector files = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            String name = (String) map.get("id");
            String owner = (String) map.get("owner");
            // Ownership is getUserId().equals(owner), so a null owner gives false. Each entry
            // needs an "id", a numeric "size" (any Number is accepted) and a "time" that is
            // exactly a Long.
            CloudFile file = new CloudFile(dir, name, owner, getUserId().equals(owner));
            file.setSize(((Number) map.get("size")).longValue());
            file.setTimestamp((Long) map.get("time"));
            files.add(file);
        }

        return files;
    }


    /**
     * "till" is sent only when positive, and "groupid" only for group or public sessions. With a
     * null session the fetched maps go to processMessages instead, and 0 is returned.
     */
    private int loadMessages(SessionInfo sessionInfo, long since, long till, int limit) throws Exception {
        Map prms = new HashMap();
        if (sessionInfo != null) {
            prms.put("sessionid", sessionInfo.getSessionId());
            if (sessionInfo.isGroup() || sessionInfo.isPublic()) {
                prms.put("groupid", sessionInfo.getDialogId());
            }
        }
        prms.put("since", since);
        if (till > 0) {
            prms.put("till", till);
        }
        prms.put("limit", limit);
        toLog(sessionInfo + " loadMessages: " + "since=" + since + " limit=" + limit);
        List<Map> list = getMessages(prms);
        toLog(sessionInfo + " loadMessages: " + list.size());
        if (!list.isEmpty()) {
            if (sessionInfo != null) {
                List<MessageInfo> messages = new Vector<MessageInfo>();
                Map msgs = new HashMap();
                Map replied = new HashMap();
                for (int i = 0; i < list.size(); i++) {
                    // msgs holds the messages converted so far in this batch, and replied gathers
                    // reply-target ids, each mapped to the list of messages replying to it.
                    MessageInfo messageInfo = getMessageInfo(list.get(i), sessionInfo, msgs, list.size(), replied);
                    messages.add(messageInfo);
                    msgs.put(messageInfo.getId(), messageInfo);
                }
                Map toload = new HashMap();
                Iterator itr = replied.keySet().iterator();
                while (itr.hasNext()) {
                    String id = (String) itr.next();
                    List mess = (List) replied.get(id);
                    // This lookup runs before addMessages, so it sees only messages the session
                    // already held. Targets not found are fetched afterwards through
                    // loadRepliedMessages.
                    MessageInfo mi = sessionInfo.getMessage(id);
                    if (mi != null) {
                        for (int i = 0; i < mess.size(); i++) {
                            ((MessageInfo) mess.get(i)).setRepliedMessage(mi);
                        }
                    } else {
                        toload.put(id, mess);
                    }
                }
                // The return value counts the messages addMessages reports back, which are also
                // the ones saved. Sessions with status -6 are added to but never written to disk.
                List<MessageInfo> tosave = sessionInfo.addMessages(messages, true);
                if (sessionInfo.getStatus() != -6) {
                    saveSessionMessages(sessionInfo, tosave);
                }
                if (!toload.isEmpty()) {
                    loadRepliedMessages(toload, sessionInfo);
                }
                toLog(sessionInfo + " loadMessages: " + "since=" + since + " limit=" + limit + " new=" + list.size() + " loaded=" + tosave.size() + " total=" + sessionInfo.getMessages().size() + " toload=" + toload.size());
                return tosave.size();
            } else {
                processMessages(list, false);
            }
        }
        return 0;
    }

    public List<Map> getMessages(Map prms) throws Exception {
        // Unchecked cast: the command's reply is trusted to be a list of maps.
        return (List<Map>) sendCommand("getMessages", prms);
    }

    public List<MessageInfo> getMessages(SessionInfo sessionInfo) {
        List<MessageInfo> messages = sessionInfo.getMessages();
        // Returns the current list at once. When needMore() is true, older messages are requested
        // on a background thread with till 0 and arrive later.
        if (sessionInfo.needMore()) {
            loadPreviousMessages(sessionInfo, 0);
        }
        return messages;
    }

    public void loadPreviousMessages(final SessionInfo session, final long till) {
        // Sessions without an id are ignored. Every other call starts a new thread, and nothing
        // shown here prevents overlapping loads.
        if (session.getSessionId() == null) {
            return;
        }
        Thread mloader = new Thread() {
            public void run() {
                loadMessages(session, till);
            }
        };
        mloader.start();
    }


    public void sendReminder(SessionInfo sessionInfo, String text, long time) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setContent(text, 22);
        // Lifetime is the number of whole seconds until the reminder time: a time 90,000 ms ahead
        // gives 90, and a past time gives a negative value. sendMessage keeps it because it
        // overrides the lifetime only when getType() is not 22.
        messageInfo.setLifetime((time - System.currentTimeMillis()) / 1000);
        sendMessage(messageInfo, sessionInfo);
    }

    public SessionInfo sendSMS(String number, String text, String trunk) {
        // Returns the session found or created for the number, so callers can show the message
        // that was just sent.
        SessionInfo sessionInfo = getSessionForSMS(number);
        sendSMS(sessionInfo, number, text, trunk);
        return sessionInfo;
    }

    /**
     * Builds the JSON by hand from the first trunk whose "sms" is Boolean true and whose name
     * matches (any trunk when trunk is null). If none qualifies, "trunkid" and "from" are left
     * out, giving {"number":...,"text":...}.
     */
    public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
        MessageInfo messageInfo = new MessageInfo();
        String content = "{";
        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map m = (Map) trunks.get(i);
            String name = (String) m.get("name");
            // The flag must be a Boolean true; a String "true" would not match.
            if (new Boolean(true).equals(m.get("sms")) && (trunk == null || trunk.equals(name))) {
                content += "\"trunkid\":\"" + m.get("oid") + "\"," +
                        "\"from\":\"" + name + "\",";
                break;
            }
        }
        // Double quotes in the text become U+201C so they cannot end the JSON string early.
        text = text.replace("\"", "\u201c");
        content += "\"number\":\"" + normalizePhoneNumber(number, null) + "\"," +
                "\"text\":\"" + text + "\"}";
        messageInfo.setContent(content, 20);
        sendMessage(messageInfo, sessionInfo);
    }

    public SessionInfo sendMMS(String number, File file, String trunk) {
        SessionInfo sessionInfo = getSessionForSMS(number);
        sendMMS(sessionInfo, number, file, trunk);
        return sessionInfo;
    }

    /**
     * Trunk selection works as in sendSMS but uses the "mms" flag, and the message goes out as a
     * FileInfo with the file attached under content code 20.
     */
    public void sendMMS(SessionInfo session, String number, File file, String trunk) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        String content = "{";
        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map m = (Map) trunks.get(i);
            String name = (String) m.get("name");
            if (new Boolean(true).equals(m.get("mms")) && (trunk == null || trunk.equals(name))) {
                content += "\"trunkid\":\"" + m.get("oid") + "\"," +
                        "\"from\":\"" + name + "\",";
                break;
            }
        }
        // A CloudFile is referenced by its resource name. A local file is referenced as user id,
        // hyphen and file name, so user "u1" sending "pic.jpg" gives "u1-pic.jpg".
        String filename = file instanceof CloudFile ? (((CloudFile) file).getResourceName()) : (getUserId() + "-" + file.getName());
        content += "\"number\":\"" + normalizePhoneNumber(number, null) + "\"," +
                "\"content\":\"" + filename + "\"}";
        fileInfo.setContent(content, 20);
        sendMessage(fileInfo, session);
    }

    private void sendFile(File file, SessionInfo session) {
        // Code 0 is the default when no code is given.
        sendFile(file, session, 0);
    }

    public void sendFile(File file, SessionInfo session, int code) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFile(file);
        // A CloudFile is sent by resource name with content code 7, and a local file by its plain
        // name with code 2. The code argument is applied afterwards.
        if (file instanceof CloudFile) {
            fileInfo.setContent(((CloudFile) file).getResourceName(), 7);
        } else {
            fileInfo.setContent(file.getName(), 2);
        }
        fileInfo.setCode(code);
        sendMessage(fileInfo, session);
    }

    public SessionInfo sendMail(SessionInfo session, String to, String cc, String bcc, String from, String subject, String text, String html, List<File> attachments, FileTransferListener listener) throws Exception {
        // Wraps the separate fields in an EmailInfo and delegates.
        return sendMail(session, new EmailInfo(to, cc, bcc, from, subject, text, html, attachments));
    }

    public SessionInfo sendMail(SessionInfo session, EmailInfo emailInfo) throws Exception {
        // The email is written to the cache directory under the current time in milliseconds plus
        // ".eml", e.g. "12345.eml", and attached before sending.
        String fileid = System.currentTimeMillis() + ".eml";
        File file = new File(client.getCacheDir(), fileid);
        emailInfo.writeTo(file);
        emailInfo.setFile(file);
        if (session == null) {
            session = getSession(emailInfo);
        }
        sendMessage(emailInfo, session);
        return session;
    }

    /**
     * Stores a message locally without sending it: status -2, lifetime -1, with sender and a GUID
     * from server time. A null session is resolved by casting to EmailInfo, so any other message
     * type with a null session throws ClassCastException.
     */
    protected void saveMessage(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception {
        if (sessionInfo == null) {
            sessionInfo = getSession((EmailInfo) messageInfo);
        }
        messageInfo.setStatus(-2);
        messageInfo.setTime(getServerTime());
        messageInfo.setLifetime(-1);
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        sessionInfo.addMessage(messageInfo);
        toLog("saveMessage " + messageInfo + " time=" + messageInfo.getTime() + " sid=" + sessionInfo.getSessionId() + " status=" + sessionInfo.getStatus());
        saveSessionMessage(sessionInfo, messageInfo);
    }

    protected void sendMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo) {
        // Only a status of 0 becomes -1, so a status set earlier is kept. The session must be
        // non-null, as its lifetime and message list are used straight away.
        if (messageInfo.getStatus() == 0) {
            messageInfo.setStatus(-1);
        }
        messageInfo.setTime(getServerTime());
        messageInfo.setSenderId(getUserId());
        messageInfo.setId(Utils.generateGUID(getServerTime()));
        if (messageInfo.getType() != 22) {
            messageInfo.setLifetime(sessionInfo.getMessageLifetime());
        }

        // The message is added before any network work, so it shows in the session whether or not
        // the send later succeeds.
        sessionInfo.addMessage(messageInfo);

        if (online) {
            new Thread() {
                public void run() {
                    try {
                        sendMessage_(messageInfo, sessionInfo);
                    } catch (Exception e) {
                        toLog("sendMessage - " + e);
                        String err = e.getMessage();
                        // "InvalidSession" and "ChatClosed" take the message back out and set the
                        // session's status to 4. Any other failure calls setUnsentTask with 5000
                        // for a later retry.
                        if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
                            sessionInfo.removeMessage(messageInfo.getId());
                            sessionInfo.setStatus(4);
                        } else {
                            setUnsentTask(5000);
                        }
                    }
                }
            }.start();

        } else {
            toLog("sendMessage " + messageInfo + " state=offline time=" + messageInfo.getTime());
            // Offline messages are saved with the session and the same retry task is scheduled.
            saveSessionMessage(sessionInfo, messageInfo);
            setUnsentTask(5000);
        }
    }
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
 
  private void sendDeliveryReport(SessionInfo session, List<MessageInfo> messages) throws Exception
  {
    Boolean b = (Boolean) localProperties.get("senddeliveryreport");
    if(b != null && b == false) return;
    
    List messageIds = new ArrayList();
    for(int i=0; i < messages.size(); i++)
    {
      messageIds.add(messages.get(i).getId());
    }
    toLog(session+" sendDeliveryReport: messageIds="+messageIds);
    Map smap = new HashMap();
    smap.put("messageid", messageIds);
    smap.put("sessionid", session.getSessionId());
    sendIndication("messageDelivered", smap);

    for(int i=0; i < messages.size(); i++)
    {
      messages.get(i).setDeliveryTime(getServerTime());
    }
  }
  
  public void sendRead(SessionInfo session) throws Exception
  {
    List<MessageInfo> messages = session.setRead(getServerTime());
    if(messages.isEmpty() && !session.hasRead()) return;
    
    toLog(session+" sendRead messages="+messages.size());
    
    Map smap = new HashMap();
    smap.put("sessionid", session.getSessionId());
    sendIndication("messageRead", smap);
    session.readSent();
    if(!messages.isEmpty()) saveSessionMessages(session, messages);
  }
  
  public void sendReadAll() 
  {
    List<SessionInfo> sessionsList = new ArrayList();
    Iterator<SessionInfo> it = sessionsIterator();
    while(it.hasNext()) 
    {
      SessionInfo session = it.next();
      if(session.hasNewMessage())
      {
        sessionsList.add(session);
      }
    }
    if(sessionsList.isEmpty()) return;
    new Thread()
    {
      public void run()
      {
        Iterator<SessionInfo> itr = sessionsList.iterator();
        while(itr.hasNext())
        {
          SessionInfo session = itr.next();
          try
          {
            sendRead(session);
          }
          catch(Exception e)
          {
            toLog(session + " sendRead - " + e);
          }
        }
      }
    }.start();
  }
  
  public void sendUnread(SessionInfo session) throws Exception
  {
    MessageInfo messageInfo = session.getLastChatMessage();
    if(messageInfo != null && messageInfo.getStatus() == 2)
    {
      Map smap = new HashMap();
      smap.put("sessionid", session.getSessionId());
      smap.put("messageid", messageInfo.getId());
      sendIndication("messageUnread", smap);
    }
  }

  public void clearMissedCallsIndication()
  {
    Map toSave = new HashMap();
    synchronized(sessions)
    {
      Iterator<SessionInfo> itr = sessions.values().iterator();
      while(itr.hasNext())
      {
        SessionInfo sessionInfo = itr.next();
        List<MessageInfo> messages = sessionInfo.clearMissedCalls();
        if(!messages.isEmpty())
        {
          toSave.put(sessionInfo, messages);
        }
      }
    }
    if(!toSave.isEmpty())
    {
      Iterator itr = toSave.keySet().iterator();
      while(itr.hasNext())
      {
        SessionInfo sessionInfo = (SessionInfo)itr.next();
        List<MessageInfo> messages = (List<MessageInfo>)toSave.get(sessionInfo);
        saveSessionMessages(sessionInfo, messages);
      }
      saveObjects();
    }
  }
  
  public void sendTypingIndication(String sessionid, boolean state) throws Exception
  {
    HashMap map = new HashMap();
    map.put("sessionid", sessionid);
    map.put("typing", state);
    sendIndication("messageTyped", map);
  }
  
  public void updateMessage(SessionInfo session, MessageInfo messageInfo) throws Exception
  {
    Map prms = new HashMap();
    prms.put("sessionid", session.getSessionId());
    prms.put("id", messageInfo.getId());
    
    int code = messageInfo.getCode();
    if(getUserId().equals(messageInfo.getSenderId()))
    {
      prms.put("content", messageInfo.getContent());
      code |= 0x200;
    }
    prms.put("code", code);
    sendIndication("updateMessage", prms);
  }
  
  public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception
  {
    if(message.canBeDeleted())
    {
      if(message.getStatus() > -1) // send to server
      {
        Map prms = new HashMap();
        prms.put("id", message.getId());
        sendIndication("deleteMessage", prms);
      }
      session.removeMessage(message.getId());
      removeSessionMessage(session, message);
    }
    else
    {
      List<MessageInfo> messages = new Vector();
      messages.add(message);
      removeMessages(session, messages);
    }
  }
  
  public void deleteMessages(SessionInfo session) throws Exception
  {
    Map prms = new HashMap();
    prms.put("sessionid", session.getSessionId()); 
    sendIndication("deleteMessages", prms);
    
    session.removeAllMessages();
    new File(filedir, session.getSessionId()).delete();
  }
  
  /** Remove call history messages on Calls tab
  * @param sessionid not null to remove call history by session
  *                  null to remove call history of all sessions
  */
  public void removeCalls(String sessionid) throws Exception
  {
    Map map = new HashMap();
    if(sessionid != null)
    {
      SessionInfo session = sessions.get(sessionid);
      map.put(session, session.getCalls());
    }
    else
    {
      Iterator itr = sessionsIterator();
      while(itr.hasNext())
      {
        SessionInfo session = (SessionInfo)itr.next();
        map.put(session, session.getCalls());
      }
    }
    List messageIds = new ArrayList();
    Iterator itr = map.values().iterator();
    while(itr.hasNext())
    {
      List calls = (List)itr.next();
      for(int i=0; i < calls.size(); i++)
      {
        messageIds.add(((MessageInfo)calls.get(i)).getId());
      }
    }
    if(messageIds.isEmpty()) return;

    Map prms = new HashMap();
    prms.put("messages", messageIds);
    prms.put("sessionid", sessionid);
    sendIndication("removeMessages", prms);
    
    itr = map.keySet().iterator();
    while(itr.hasNext())
    {
      SessionInfo session = (SessionInfo)itr.next();
      session.removeCalls();
      removeSessionMessages(session, (List)map.get(session)); 
    }
  }
  
  public void removeMessages(SessionInfo session, List<MessageInfo> messages) throws Exception
  {
    Map prms = new HashMap();
    
    if((session == null || session.getStatus() == -5) 
      && messages != null && !messages.isEmpty())
    {
      //find channel or group only messages in my sessions
      Iterator<SessionInfo> itr = sessionsIterator();
      while(itr.hasNext())
      {
        SessionInfo sessionInfo = itr.next();
        if(sessionInfo.isGroup() || sessionInfo.isChannel())
        {
          MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
          if(mess != null)
          {
            session = sessionInfo;
            break;
          }
        }
      }
    }
    
    if(session != null) 
    {
      prms.put("sessionid", session.getSessionId());
    }
    
    List ids = new Vector();
    if(messages != null)
    {
      for(int i=0; i < messages.size(); i++)
      {
        ids.add(messages.get(i).getId());
      }
      prms.put("messages", ids);
    }
    
    sendIndication("removeMessages", prms);
    
    if(session != null)
    {
      if(messages == null)
      {
        session.removeAllMessages();
      }
      else
      {
        for(int i=0; i < ids.size(); i++)
        {
          session.removeMessage((String)ids.get(i));
        }
      }
      removeSessionMessages(session, messages);
    }
    else
    {
      removeAllMessages();
    }
  }
  
  public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception
  {
    Map prms = new HashMap();
    
    if(session == null)
    {
      Iterator<SessionInfo> itr = sessionsIterator();
      while(itr.hasNext())
      {
        SessionInfo sessionInfo = itr.next();
        if(sessionInfo.isGroup() || sessionInfo.isChannel())
        {
          MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
          if(mess != null)
          {
            session = sessionInfo;
            break;
          }
        }
      }
    }

    prms.put("sessionid", session.getSessionId());
    prms.put("code", code);
    
    if(messages != null)
    {
      if(code == 1 && messages.size() == 1)
      {
        MessageInfo message = messages.get(0);
        if(message.canBeDeleted())
        {
          prms.put("id", message.getId());
          sendIndication("updateMessage", prms);
          return;
        }
      }
      
      List ids = new Vector();
      for(int i=0; i < messages.size(); i++)
      {
        MessageInfo message = messages.get(i);
        ids.add(message.getId());
        if(code == 128)
        {
          message.setStatus(2);
        }
      }
      prms.put("messages", ids);
    }
    sendIndication("markMessages", prms);
  }
  
  protected void removeCallHistory(String sessionid) throws Exception 
  {
    List ids;
    if(sessionid != null) 
    {
      ids = sessions.get(sessionid).removeCallHistory();
    }
    else 
    {
      ids = new ArrayList();
      Iterator<SessionInfo> itr = sessionsIterator();
      while(itr.hasNext())
      {
        ids.addAll(itr.next().removeCallHistory());
      }
    }
    if(ids.isEmpty()) return;

    Map prms = new HashMap();
    if(sessionid != null)
    {
      prms.put("sessionid", sessionid);
    }
    prms.put("messages", ids);
    sendIndication("removeMessages", prms);
  }
  
  public void sendState(int state, String note, int timeout, String termid) throws Exception
  {
    toLog("sendState "+state+" termid="+termid);
    if(state == 0)
    {
      unregister();
    }
    else
    {
      if(!online)
      {
        if(!server.isReconnecting())
        {
          signIn(client.getServerAddress());
          try{Thread.sleep(500);}catch(Exception ex){}
        }
        if(!online && state != 0) throw new Exception("NotConnected");
      }
      boolean dp = state == 5;
      if(dp) state = 4;

      sendStateIndication(state, note, timeout, termid); 
    
      localProperties.put("callfromphone", Boolean.valueOf(dp));
      saveProperties();
    }
  }
  
  public void sendStateIndication(int state, String note, int timeout, String termid) throws Exception
  {
    Map params = new HashMap();
    params.put("state", state);
    params.put("note", note);
    params.put("termid", termid);
    if(timeout > 0) 
    {
      params.put("timeout", timeout);
    }
    sendIndication("setState", params);
  }
  
  protected SessionInfo getPostSession(Map commentInfo)
  {
    String sessionid = (String)commentInfo.get("sessionid");
    SessionInfo sessionInfo = sessions.get(sessionid);
    if(sessionInfo == null)
    {
      sessionInfo = new SessionInfo();
      sessionInfo.setSessionId(sessionid);
      ContactInfo contact = findContact((String)commentInfo.get("userid"));
      sessionInfo.setName((String)commentInfo.get("name"));
      sessionInfo.addParty(contact);
      sessionInfo.setSubject((String)commentInfo.get("subject"));
      sessionInfo.setDescription((String)commentInfo.get("serviceid"));
      
      String ownerid = (String)commentInfo.get("owner");
      if(ownerid != null && !ownerid.equals(getUserId()))
      {
        ContactInfo ownerInfo = findContact(ownerid);
        sessionInfo.addParty(ownerInfo);
      }
      
      sessionInfo.setProperty("post", commentInfo.get("post"));
      sessionInfo.setProperty("postid", commentInfo.get("postid"));
      sessionInfo.setStatus(-6);
    }
    return sessionInfo;
  }
  
  protected SessionInfo getSession(ContactInfo contact, Activity activity)
  {
    String id = activity.getSessionId();
    SessionInfo sessionInfo = sessions.get(id);
    if(sessionInfo == null)
    {
      sessionInfo = new SessionInfo();
      sessionInfo.setSessionId(id);
      sessionInfo.setName(contact.toString());
      sessionInfo.addParty(contact);
      String ownerid = activity.getOwnerId();
      if(ownerid != null && !ownerid.equals(getUserId()))
      {
        ContactInfo ownerInfo = findContact(ownerid);
        sessionInfo.addParty(ownerInfo);
      }
      sessionInfo.setStatus(-6);
    }
    return sessionInfo;
  }
  
  protected SessionInfo getChatRequest(MessageInfo message) throws Exception
  {
    String senderid = message.getSenderId();
    ContactInfo contact = findContact(senderid);
    int status = (message.getCode() == 32) ? -5 
              : -6;
    SessionInfo sessionInfo = new SessionInfo();
    sessionInfo.addParty(contact);
    sessionInfo.addMessage(message);
    sessionInfo.setStatus(status);
    return sessionInfo;
  }
  
  protected SessionInfo acceptChatRequest(MessageInfo message) throws Exception
  {
    Map params = new HashMap();
    String id = message.getId();
    params.put("id", id);
    Map map = (Map) sendCommand("acceptChatRequest", params);
    
    SessionInfo sessionInfo = null;
    Iterator<SessionInfo> itr = sessionsIterator();
    while(itr.hasNext())
    {
      SessionInfo session = itr.next();
      if(session.isChannel() && session.getMessage(id) != null)
      {
        sessionInfo = session;
        break;
      }
    }
    toLog("acceptChatRequest channel="+sessionInfo);

    message.setCode(message.getCode() | 0x10);
    sessionInfo.notifyMessageUpdated(message);
    
    if(map.isEmpty()) throw new Exception("RequestAlreadyAssigned");
    
    String sessionId = (String)map.get("id");
    SessionInfo session = sessions.get(sessionId);
    toLog("acceptChatRequest session="+session);
    
    if(session == null)
    {
      session = createSession(map);
      synchronized(sessions)
      {
        sessions.put(session.getSessionId(), session);
      }
    }
    session.addMessage(message);
    List messages = (List)map.get("messages");
    if(messages != null)
    {
      for(int i=0; i < messages.size(); i++)
      {
        String mid = (String)messages.get(i);
        if(!mid.equals(message.getId()))
        {
          MessageInfo mess = sessionInfo.getMessage(mid);
          if(mess != null) session.addMessage(mess);
        }
      }
    }
    return session;
  }
  
  protected SessionInfo getActivitySession(MessageInfo message) throws Exception
  {
    Map params = new HashMap();
    params.put("messageid", message.getId());
    Map map = (Map) sendCommand("getActivitySession", params);
    
    String sessionId = (String)map.get("sessionid");
    return getSession(sessionId);
  }
  
  public void transferSession(SessionInfo sessionInfo, ContactInfo contactInfo) throws Exception
  {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("userid", contactInfo.getUserID());
    sendIndication("transferSession", params);
  }
  
  protected List getActivitySubjects(int category)
  {
    try
    {
      Map params = new HashMap();
      if(category != -1)
      {
        params.put("category", category);
      }
      subjects = (List)sendCommand("getActivitySubjects", params);
    }
    catch(Exception e)
    {
      subjects = new Vector();
    }
    return subjects;
  }
  
  protected List<String> getTags()
  {
    try
    {
      tags = (List) sendCommand("getTags", new HashMap());
    }
    catch(Exception e)
    {
      tags = new Vector();
    }
    return tags;
  }

  protected void getActivities(ContactInfo contactInfo) throws Exception
  {
    if(!online) return;
    Map params = new HashMap();
    params.put("userid", contactInfo.getUserID());
    List<Activity> activities = contactInfo.getActivities();
    if(!activities.isEmpty())
    {
      params.put("since", Long.valueOf(activities.get(0).getLastUpdatedTime()));
    }
    List list = (List)sendCommand("getActivities", params);
    if(list.isEmpty()) return;
    
    List<Activity> newActivities = new ArrayList();
    for(int i=0; i < list.size(); i++)
    {
      Activity activity = new Activity((Map)list.get(i));
      String userid = activity.getOwnerId();
      if(userid != null)
      {
        ContactInfo owner = userid.equals(getUserId()) ? myInfo : findContact(userid);
        activity.setOwnerName(owner.toString());
        newActivities.add(activity);
      }
    }
    contactInfo.addActivities(newActivities);
    saveObjects();
  }
  
  protected void createActivity(ContactInfo contactInfo, String type, String comment, long timedue) throws Exception
  {
    Map params = new HashMap();
    params.put("userid", contactInfo.getUserID());
    params.put("comment", comment);
    if(timedue != 0) params.put("timedue", Long.valueOf(timedue));
    
    Map map = (Map)sendCommand("createActivity", params);
    String id = (String)map.get("id");
    long timestart = ((Long)map.get("timestart")).longValue();

    Activity activity = new Activity(type);
    activity.setId(id);
    activity.setComment(comment);
    activity.setTimedue(timedue);
    activity.setTimestart(timestart);
    contactInfo.addActivity(activity);
  }
  
  protected void updateActivity(Activity activity, boolean close) throws Exception
  {
    Map params = new HashMap();
    params.put("id", activity.getId());
    params.put("subject", activity.getSubject());
    params.put("comment", activity.getComment());
    if(close)
    {
      long timestop = getServerTime();
      activity.setTimestop(timestop);
      params.put("timestop", timestop);
    }
    else
    {
      long timedue = activity.getTimedue();
      if(timedue > 0) params.put("timedue", timedue);
    }
    sendIndication("updateActivity", params);
    saveObjects();
  }
  
  protected void updateCallInfo(Activity activity) throws Exception
  {
    Map params = new HashMap();
    String activityid = activity.getId();
    if(activityid != null) params.put("activityid", activityid);
    params.put("subject", activity.getSubject());
    params.put("comment", activity.getComment());
    params.put("timestart", activity.getTimestart());
    params.put("ref", activity.getRef());
    sendIndication("updateCallInfo", params);
    saveObjects();
  }
  
  protected void sendCallInfo(Map callinfo, String userid) throws Exception
  {
    Map params = new HashMap();
    params.put("callinfo", callinfo);
    params.put("userid", userid);
    sendIndication("sendCallInfo", params);
  }
  
  private void processCallInfo(Map params)
  {
    toLog("processCallInfo "+params);
    Iterator<LineInfo> itr = lines.iterator();
    while(itr.hasNext())
    {
      LineInfo line = itr.next();
      if(line.setCallInfo(params))
      {
        toLog("processCallInfo line="+line+" activity="+line.getActivity());
        break;
      }
    }
    
    String url = (String)params.get("run");
    if(url != null)
    {
      Map map = new HashMap();
      map.put("url", url);
      client.commandReceived("runApplication", map);
    }
  }
  
  protected void processConferenceStart(Map params)
  {
    String id = (String)params.get("id");
    List parties = (List)params.get("parties");
    Boolean video = (Boolean)params.get("video");
    
    SessionInfo session = findSessionByDialogId(id);
    if(session != null)
    {
      session.setConferenceState(video.booleanValue() ? 2 : 1);
    }
    
    toLog("processConferenceStart "+params+" session="+session);
    
    Iterator<LineInfo> itr = lines.iterator();
    while(itr.hasNext())
    {
      LineInfo line = itr.next();
      if(!line.isConference()) continue;
      
      Iterator it = parties.iterator();
      while(it.hasNext())
      {
        String userid = (String)it.next();
        if(!userid.equals(getUserId()))
        {
          line.addContactInfo(findContact(userid));
        }
      }
      break;
    }
  }
  
  protected void processConferenceStop(Map params)
  {
    String id = (String)params.get("id");
    SessionInfo session = findSessionByDialogId(id);
    if(session != null) session.setConferenceState(0);
  }
  
  protected void processConferenceUpdate(Map params)
  {
    toLog("processConferenceUpdate "+params);
    String id = (String)params.get("id");
    String number = (String)params.get("number");
    Integer state = (Integer)params.get("state");
    
    SessionInfo session = findSessionByDialogId(id);
    if(session != null) session.processConferenceUpdate(params);
    
    if(state != null)
    {
      conferenceUpdated(id, number, state.intValue() == 1 ? 1 : 2);
    }
  }
  
  private void conferenceCreated(Map map)
  {
    String id = (String)map.get("id");
    String owner = (String)map.get("owner");
    List parties = (List)map.get("parties");
    
    String userid = getUserId();
    if(!userid.equals(owner))
    {
      for(int i=0; i < lines.size(); i++)
      {
        LineInfo line = lines.get(i);
        if(line.containsParty(owner)) 
        {
          for(int j=0; j < parties.size(); j++) 
          {
            String uid = (String)parties.get(j);
            if(!uid.equals(userid))
              line.addContactInfo(findContact(uid));  
          }
          line.setConferenceId(id, owner);
          break;
        }
      }
    }
  }
  
  private void conferenceUpdated(Map map)
  {
    String id = (String)map.get("id");
    String party = (String)map.get("party");
    int event = ((Integer)map.get("event")).intValue();
    conferenceUpdated(id, party, event);
  }
  
  private void conferenceUpdated(String id, String number, int event)
  {
    if(number.equals(getUserId())) return;
    
    for(int i=0; i < lines.size(); i++)
    {
      LineInfo line = lines.get(i);
      toLog("conferenceUpdated line="+line+" conf="+line.getConferenceId());
      if(id.equals(line.getConferenceId()))
      {
        ContactInfo contactInfo = findContact(number);
        if(event == 1)
        {
          line.addContactInfo(contactInfo);
          contactInfo.setConferenceState(1);
        }
        else
        {
          line.removeContactInfo(contactInfo);
          contactInfo.setConferenceState(0);
        }
        line.notifyListeners();
        break;
      }
    }
  }
  
  private void conferenceDeleted(Map map)
  {
    toLog("conferenceDeleted "+map);
    String id = (String)map.get("id");
    String owner = (String)map.get("owner");
    
    for(int i=0; i < lines.size(); i++)
    {
      LineInfo line = lines.get(i);
      if(id.equals(line.getConferenceId())) 
      {
        line.setConferenceId(null, null);
        server.setConnectedNumber(line.getName(), line.getConnectedNumber());
        break;
      }
    }
  }
  
  protected void conferenceUpdateRequest(Map map)
  {
    String id = (String)map.get("id");
    String user = (String)map.get("user");
    String party = (String)map.get("party");
    String action = (String)map.get("action");
    
    for(int i=0; i < lines.size(); i++)
    {
      LineInfo line = lines.get(i);
      if(id.equals(line.getConferenceId()))
      {
        ContactInfo contact = findContact(party);
        makeCall(contact, line.isVideoEnabled());
        break;
      }
    }
  }

  public void sendConferenceUpdateRequest(String confid, String number) throws Exception
  {
    Map params = new HashMap();
    params.put("id", confid);
    params.put("party", number);
    params.put("action", "add");
    sendIndication("conferenceUpdateRequest", params);
  }
  
  public String sendConferenceCreated(List parties, boolean video) throws Exception
  {
    Map prms = new HashMap();
    prms.put("parties", parties);
    prms.put("owner", getUserId());
    prms.put("media", Integer.valueOf(video ? 1 : 0));
    return (String)sendCommand("conferenceCreated", prms);
  }
  
  public void sendConferenceDeleted(String conferenceId) throws Exception
  {
    Map prms = new HashMap();
    prms.put("id", conferenceId);
    sendIndication("conferenceDeleted", prms);
  }
  
  public void sendConferenceUpdated(String conferenceId, String party, int event) throws Exception
  {
    Map prms = new HashMap();
    prms.put("id", conferenceId);
    prms.put("owner", getUserId());
    prms.put("party", party);
    prms.put("event", Integer.valueOf(event));
    sendIndication("conferenceUpdated", prms);
  }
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
            if (sessionInfo.getParties().size() == 1 && sessionInfo.getParties().get(0).isPhone()) {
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
        return (String) sendCommand("setChannel", params);
    }

    /**
     * Deletes the channel by the oid that setEmailChannel returned.
     */
    public void deleteEmailChannel(String oid) throws Exception {
        Map params = new HashMap();
        params.put("oid", oid);
        sendCommand("deleteChannel", params);
    }
	/*
	* Keeps a client's sessions, messages and profile settings, saves them as serialized objects
	* (encrypted when a cipher is configured), and sends user actions to the server as indications or
	* commands. Message history is paged by merging locally stored messages with server results. Chat
	* and call searches start from local data and can run a background server query whose larger
	* result replaces the cached one. loadKeyStore must run before any encrypted load or save, and
	* filedir and localProperties must be set before the name-based loadObject and saveObject are
	* used. Server loading happens only while both startedOnline and online are true.
	*/



  public void setEmailSignature(String address, String signature)
  {
    // The signatures map lives inside the profile property, so it is created and attached on first
    // use and later edits change it in place.
    Map signatures = (Map)myInfo.getProperty("email_signatures");
    if (signatures == null) {
      signatures = new HashMap();
      myInfo.setProperty("email_signatures", signatures);
    }
    signatures.put(address, signature);
    // The profile is saved locally before the server is told, so the new signature is kept even
    // when sending setProfile fails; that failure is only logged and not thrown.
    saveProperties();
    try {
      Map params = new HashMap();
      params.put("email_signatures", signatures);
      // The whole signatures map is sent, not just the changed entry.
      sendIndication("setProfile", params);
    } catch (Exception e) {
      ResourceStore.error("setEmailSignature", e);
    }
  }

  public String getEmailSignature(String address)
  {
    Map signatures = (Map)myInfo.getProperty("email_signatures");
    // Returns null both when no signature map exists yet and when the address has no entry.
    return signatures != null ? (String)signatures.get(address) : null;
  }

  public void mailRead(EmailInfo emailInfo, SessionInfo sessionInfo)
  {
    String sessionid = sessionInfo.getSessionId();

    // A session without an id is replaced by the entry in sessions under the email's session id;
    // if that lookup finds nothing, sessionInfo becomes null.
    if (sessionid == null) {
      sessionid = emailInfo.getSessionId();
      sessionInfo = sessions.get(sessionid);
    }

    Map map = new HashMap();
    map.put("sessionid", sessionid);
    map.put("messageid", emailInfo.getId());
    // The message is marked read locally, saved and reported to the client only when the
    // indication throws; on success nothing local changes here.
    try {
      sendIndication("mailRead", map);
    } catch (Exception e) {
      Object object = sessionInfo.messageRead(map);
      saveSessionMessage(sessionInfo, (MessageInfo)object);
      client.sessionUpdated(sessionInfo);
    }
  }

  public void adRead(MessageInfo messageInfo, SessionInfo sessionInfo)
    throws Exception
  {
    Map map = new HashMap();
    map.put("sessionid", sessionInfo.getSessionId());
    List messageIds = new ArrayList();
    // The server expects a list of ids even though only one message is sent.
    messageIds.add(messageInfo.getId());
    map.put("messages", messageIds);
    sendIndication("messageRead", map);
  }

  public void markSpam(MessageInfo message)
    throws Exception
  {
    // The status is set before sending, so the local message keeps it even if sendIndication
    // throws and the exception reaches the caller.
    message.setStatus(2);
    Map map = new HashMap();
    map.put("messageid", message.getId());
    sendIndication("markSpam", map);
  }

  /**
   * Like the other conference calls below, this sends the conference id as "confid" and the user
   * as "party"; failures are not caught and reach the caller.
   */
  public void conferenceAddParty(String confid, String userid)
    throws Exception
  {
    Map map = new HashMap();
    map.put("confid", confid);
    map.put("party", userid);
    sendIndication("conferenceAddParty", map);
  }

  public void conferenceDropParty(String confid, String userid)
    throws Exception
  {
    Map map = new HashMap();
    map.put("confid", confid);
    map.put("party", userid);
    sendIndication("conferenceDropParty", map);
  }

  public void conferenceSetSpeaker(String confid, String userid)
    throws Exception
  {
    Map map = new HashMap();
    map.put("confid", confid);
    map.put("party", userid);
    sendIndication("conferenceSetSpeaker", map);
  }

  public void conferenceAddSpeaker(String confid, String userid)
    throws Exception
  {
    Map map = new HashMap();
    map.put("confid", confid);
    map.put("party", userid);
    sendIndication("conferenceAddSpeaker", map);
  }

  public void conferenceRemoveSpeaker(String confid, String userid)
    throws Exception
  {
    Map map = new HashMap();
    map.put("confid", confid);
    map.put("party", userid);
    sendIndication("conferenceRemoveSpeaker", map);
  }

  public void conferenceClose(String confid)
    throws Exception
  {
    Map map = new HashMap();
    map.put("confid", confid);
    sendIndication("conferenceClose", map);
  }

  public void conferenceSetOptions(Map map)
    throws Exception
  {
    // The caller's map is sent unchanged, so it must already hold the conference id and options.
    sendIndication("conferenceSetOptions", map);
  }

  private Object loadObject(File file)
    throws Exception
  {
    return loadObject(new FileInputStream(file));
  }

  /**
   * Reads the whole stream into memory and closes it before deserializing. An 8192-byte buffer
   * copies until read returns -1, and the ObjectInputStream then reads a single object.
   */
  private Object loadObject(InputStream is)
    throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = is.read(buffer)) != -1) {
      bos.write(buffer, 0, read);
    }
    is.close();
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
    Object obj = ois.readObject();
    ois.close();
    return obj;
  }

  public void saveObject(File file, Object obj)
    throws Exception
  {
    saveObject(new FileOutputStream(file), obj);
  }

  public void saveObject(OutputStream out, Object obj)
    throws Exception
  {
    // Holds obj's monitor while it is written, so code that also synchronizes on the same object
    // cannot change it mid-write. Closing the ObjectOutputStream also closes the buffered and
    // underlying streams, which makes a CipherOutputStream write its final block.
    synchronized (obj) {
      BufferedOutputStream buf = new BufferedOutputStream(out, 2000000);
      ObjectOutputStream oos = new ObjectOutputStream(buf);
      oos.writeObject(obj);
      oos.flush();
      oos.close();
    }
  }

  public Object loadObject(File file, String alg)
    throws Exception
  {
    InputStream is = new BufferedInputStream(new FileInputStream(file));
    // Mode 2 is Cipher.DECRYPT_MODE; a null alg reads the file as plain serialized data.
    if (alg != null) is = new CipherInputStream(is, getCipher(2, alg));
    return loadObject(is);
  }

  public void saveObject(File file, Object obj, String alg)
    throws Exception
  {
    OutputStream out = new FileOutputStream(file);
    // Mode 1 is Cipher.ENCRYPT_MODE. The alg given here must match the one later used to load, or
    // the data cannot be read back.
    if (alg != null) out = new CipherOutputStream(out, getCipher(1, alg));
    saveObject(out, obj);
  }

  public Object loadObject(String name)
    throws Exception
  {
    // The "encrypt_data" local property names the cipher transformation; when it is absent, files
    // are read and written unencrypted.
    return loadObject(new File(filedir, name), (String)localProperties.get("encrypt_data"));
  }

  public void saveObject(String name, Object obj)
    throws Exception
  {
    saveObject(new File(filedir, name), obj, (String)localProperties.get("encrypt_data"));
  }

  protected Cipher getCipher(int mode, String alg)
    throws Exception
  {
    // The secret key entry is protected by the terminal id, not the store password, so a different
    // terminal id cannot recover the key stored by createKeyStore.
    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
    KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("fkey", pp);
    Cipher cipher = Cipher.getInstance(alg);
    cipher.init(mode, keyEntry.getSecretKey());
    return cipher;
  }

  protected void loadKeyStore(char[] pass)
    throws Exception
  {
    String kstype = KeyStore.getDefaultType();
    // JKS keystores cannot hold secret key entries, so JCEKS is used in its place to store the
    // file key.
    if (kstype.equalsIgnoreCase("JKS")) kstype = "JCEKS";
    toLog("loadKeyStore type=" + kstype + " def=" + KeyStore.getDefaultType());
    keyStore = KeyStore.getInstance(kstype);

    // The keystore lives in ".k" under filedir. It is opened if present; otherwise a new one is
    // created with a freshly generated key.
    File keystoreFile = new File(filedir, ".k");
    if (keystoreFile.exists()) {
      loadKeystore(keystoreFile, pass);
    } else {
      createKeyStore(keystoreFile, pass);
    }
  }

  private void loadKeystore(File keystoreFile, char[] storepass)
    throws Exception
  {
    InputStream input = new FileInputStream(keystoreFile);
    keyStore.load(input, storepass);
    input.close();
  }

  private void createKeyStore(File keystoreFile, char[] storepass)
    throws Exception
  {
    // Loading with a null stream initializes an empty keystore protected by storepass.
    keyStore.load(null, storepass);
    byte[] key = Utils.generateCryptoKey(128);
    // The bytes from Utils.generateCryptoKey(128) become an AES key, stored under "fkey" with the
    // terminal id as entry password and written to disk immediately.
    SecretKeySpec spec = new SecretKeySpec(key, "AES");
    KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(spec);
    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
    keyStore.setEntry("fkey", keyEntry, pp);
    saveKeystore(keystoreFile, storepass);
  }

  private void saveKeystore(File keystoreFile, char[] storepass)
    throws Exception
  {
    FileOutputStream output = new FileOutputStream(keystoreFile);
    keyStore.store(output, storepass);
    output.close();
  }

  private void loadAvatars()
  {
    // Sessions
    List<SessionInfo> list = getSorted(sessionsIterator());
    // Each session is checked and loaded independently; a failing avatar load is ignored so the
    // rest still load.
    for (int i = 0; i < list.size(); i++) {
      SessionInfo sessionInfo = list.get(i);
      checkAvatar(sessionInfo);
      try {
        loadAvatar(sessionInfo);
      } catch (Exception e) {
      }
    }
    // Contacts
    List<ContactInfo> contacts = getSorted(contactsIterator());
    for (int i = 0; i < contacts.size(); i++) {
      ContactInfo contactInfo = contacts.get(i);
      checkAvatar(contactInfo);
      try {
        loadAvatar(contactInfo);
      } catch (Exception e) {
      }
    }
  }

  public void loadMessages(SessionInfo sessionInfo, long till)
  {
    // A positive till loads without a count limit back to that time; otherwise one page of
    // messagesByRequest messages is requested.
    int limit = (till > 0) ? Integer.MAX_VALUE : messagesByRequest;
    loadMessages(sessionInfo, limit, till);
  }

  public void loadMessages(SessionInfo sessionInfo, int count, long till)
  {
    loadMessages(sessionInfo, count, false, till);
  }

  /**
   * First fills the session from locally stored messages, then, when not checking for new ones and
   * the client is online, asks the server for older messages before the computed since time.
   * messageNotLoaded is signalled only when the final loaded count is 0. When the server load
   * runs, its count replaces the count from stored messages.
   */
  private void loadMessages(SessionInfo sessionInfo, int count, boolean checknew, long till)
  {
    int loaded = 0;
    long since = 0;

    // load stored messages
    List<MessageInfo> stored = loadSessionMessages(sessionInfo);
    if (stored != null && stored.size() > 0) {
      try {
        List<MessageInfo> messages = new Vector<MessageInfo>();
        long now = System.currentTimeMillis();
        if (checknew) {
          // collect the most recent messages that have not expired
          int i = stored.size();
          // Takes up to count of the newest stored messages. For example, with 30 stored and count
          // 25, indexes 29 down to 5 are examined.
          int j = Math.max(i - count, 0);
          for (i--; i >= j; i--) {
            MessageInfo message = stored.get(i);
            if (message.getType() != 14 && message.getExpired() - now > 0) {
              if (message instanceof FileInfo) {
                checkFileInfo((FileInfo)message);
              }
              messages.add(message);
            }
          }
          // Continues below the window only while messages have status 1 or 12; the first other
          // status stops the scan. Type 14 is not excluded here.
          for ( ; i >= 0; i--) {
            MessageInfo message = stored.get(i);
            if (message.getStatus() != 1 && message.getStatus() != 12)
              break;
            if (message.getExpired() - now > 0) {
              if (message instanceof FileInfo) {
                checkFileInfo((FileInfo)message);
              }
              messages.add(message);
            }
          }
          loaded = sessionInfo.addMessages(messages, false).size();
          // In this mode since is the accepted time of the newest stored message.
          since = stored.get(stored.size() - 1).getAcceptedTime();
        } else {
          MessageInfo firstMessage = sessionInfo.getFirstMessage();
          // When the session holds no message, stored messages are not added and since becomes the
          // current time, so the server is asked from now.
          if (firstMessage == null) {
            since = System.currentTimeMillis();
          } else if (firstMessage.getTime() > stored.get(0).getTime()) {
            int i = stored.size();
            // Counts stored messages older than the session's first message. For example, stored
            // times 10, 20, 30, 40 with a first message at 35 leave i at 3.
            for ( ; i > 0 ; ) {
              if (firstMessage.getTime() <= stored.get(i - 1).getTime())
                i--;
              else
                break;
            }

            // Walks back from the newest older stored message, adding unexpired ones that are not
            // type 14. The message that crosses till is still added before the break, and with no
            // till the walk stops once 100 messages are collected.
            for (i--; i >= 0; i--) {
              MessageInfo message = stored.get(i);
              if (message.getType() != 14) {
                long lifetime = message.getExpired() - now;
                if (lifetime > 0) {
                  if (message instanceof FileInfo) {
                    checkFileInfo((FileInfo)message);
                  }
                  messages.add(message);
                }
                if (message.getTime() < till || (till == 0 && messages.size() >= 100))
                  break;
              }
            }
            loaded = sessionInfo.addMessages(messages, true).size();
            // If the walk stopped with stored messages left below index 0, older local history
            // remains, so the server is not asked.
            if (i > 0)
              return;
            since = stored.get(0).getTime();
          } else {
            // Nothing stored is older than what the session already holds, so the server is asked
            // from the session's first message.
            since = firstMessage.getTime();
          }
        }
      } catch (Exception e) {
        toLog(sessionInfo + " loadMessages - " + e.getMessage());
        toLog(e);
      }
    }

    // Covers the case where the stored list was empty or loading threw before since was set.
    if (since == 0) {
      MessageInfo firstMessage = sessionInfo.getFirstMessage();
      if (firstMessage != null) 
        since = firstMessage.getTime();
      else
        since = System.currentTimeMillis();
    }
    // load older messages from the server
    if (!checknew) {
      if (startedOnline && online) {
        try {
          loaded = loadMessages(sessionInfo, since, till, count);
        } catch (Exception e) {
          toLog(e);
        } 
      }
      if (loaded == 0) {
        sessionInfo.messageNotLoaded();
      }
    }
  }

  private void checkFileInfo(FileInfo fileInfo)
  {
    File file = fileInfo.getFile();
    // Only repairs a FileInfo whose file is missing and which has a filename. The client's file
    // directory for that message is tried first, then the cache directory; if neither file exists,
    // the FileInfo is left as it was.
    if ((file == null || !file.exists()) && fileInfo.getFilename() != null) {
      String name = file != null ? file.getName() : fileInfo.getFilename();
      file = new File(client.getFileDir(fileInfo), name);
      if (!file.exists())
        file = new File(client.getCacheDir(), name);
      if (file.exists())
        fileInfo.setFile(file);
    }
  }

  public List<MessageInfo> findMessages(SessionInfo sessionInfo, Map prms)
    throws Exception
  {
    Vector<MessageInfo> list = new Vector<MessageInfo>();
    String find = (String)prms.get("find");
    String orig = (String)prms.get("orig");
    Integer code = (Integer)prms.get("code");
    Integer type = (Integer)prms.get("type");
    Long since = (Long)prms.get("since");
    // With no "since" given, the search covers everything older than now.
    long time = System.currentTimeMillis();
    if (since == null) {
      since = time;
    }
    MessageInfo firstMessage = sessionInfo.getFirstMessage();
    if (firstMessage != null) {
      // Stored messages are added only if older than both since and the session's first message;
      // the break assumes the stored list is in ascending time order.
      time = Math.min(since, firstMessage.getTime());
    }
    // load stored messages
    List<MessageInfo> stored = loadSessionMessages(sessionInfo);
    if (stored != null) {
      List messages = new ArrayList();
      for (int i = 0; i < stored.size(); i++) {
        MessageInfo messageInfo = stored.get(i);
        if (messageInfo.getTime() >= time)
          break;
        messages.add(messageInfo);
      }
      sessionInfo.addMessages(messages, false);
    }
    // search messages
    List<MessageInfo> messages = sessionInfo.getMessages();
    for (int i = 0; i < messages.size(); i++) {
      MessageInfo messageInfo = messages.get(i);
      if (messageInfo.getTime() >= since)
        break;
      // Only the first filter present is applied, in the order find, type, orig, code; code
      // matches when it shares any bit with the message's code.
      if (find != null) {
        if (messageInfo.getContent().toLowerCase().contains(find.toLowerCase()))
          list.add(messageInfo);
      } else if (type != null) {
        if (messageInfo.getType() == type)
          list.add(messageInfo);
      } else if (orig != null) {
        if (messageInfo.getSenderId().equals(orig))
          list.add(messageInfo);
      } else if (code != null) {
        if ((messageInfo.getCode() & code) != 0)
          list.add(messageInfo);
      }
      if (messageInfo instanceof FileInfo) {
        checkFileInfo((FileInfo)messageInfo);
      }
    }

    // Fewer than 20 local hits triggers a server query. since is moved back to the earliest
    // message in the session, and prms is changed in place with sessionid, since and a limit of
    // messagesByRequest.
    if (online && list.size() < 20) {
      if (!messages.isEmpty() && since > messages.get(0).getTime()) {
        since = messages.get(0).getTime();
      }
      prms.put("sessionid", sessionInfo.getSessionId());
      prms.put("since", since);
      prms.put("limit", messagesByRequest);
      List<Map> mess = getMessages(prms);
      for (int i = 0; i < mess.size(); i++) {
        MessageInfo message = getMessageInfo(mess.get(i), sessionInfo);
        // Each server result is inserted at the front, so server hits come before local ones and
        // in reverse of the server's order.
        list.insertElementAt(message, 0);
      }
    }
    toLog("findMessages since=" + since + " list=" + list.size());
    return list;
  }

  public List findInChats(String text, boolean ext)
  {
    // Queries shorter than two characters clear the cache and return an empty list.
    if (text.length() < 2) {
      searhChatsResult = null;
      return new ArrayList();
    }
    if (searhChatsResult == null) {
      searhChatsResult = localSearchMessages(text);
      if (ext) {
        // The server result replaces the cache only if it has more sessions, and the client is
        // told through searchUpdated.
        new Thread() {
          public void run() {
            try {
              List result = serverSearchMessages(text);
              if (result.size() > searhChatsResult.size()) {
                searhChatsResult = result;
                client.searchUpdated();
              }
            } catch (Exception e) {
              toLog(e);
            }
          }
        }.start();
      }
      return searhChatsResult;
    }
    // Later queries filter the cached result by each entry's single message, matching text at its
    // start or after a space. A query that does not extend the first one can only find sessions
    // already in the cache.
    String str = text.toLowerCase();
    List result = new ArrayList();
    Iterator itr = searhChatsResult.iterator();
    while (itr.hasNext()) {
      SessionInfo sessionInfo = (SessionInfo)itr.next();
      MessageInfo messageInfo = sessionInfo.getFirstMessage();
      if (messageInfo == null) continue;
      String content = messageInfo.getText().toLowerCase();
      if (!content.startsWith(str) && !content.contains(" " + str)) continue;
      result.add(sessionInfo);
    }
    return result;
  }

  protected List serverSearchMessages(String text)
    throws Exception
  {
    List result = new ArrayList();
    Map params = new HashMap();
    params.put("text", text);
    List list = (List)sendCommand("searchMessages", params);
    for (int i = 0; i < list.size(); i++) {
      Map map = (Map)list.get(i);
      String sessionid = (String)map.get("sessionid");
      String content = (String)map.get("content");
      Long created = (Long)map.get("created");
      Integer type = (Integer)map.get("type");
      Integer status = (Integer)map.get("status");
      String name = (String)map.get("name");
      // A result without a name takes the known session's display name; results whose session is
      // unknown and unnamed are dropped.
      if (name == null) {
        SessionInfo sessionInfo = getSession(sessionid);
        if (sessionInfo != null) {
          name = sessionInfo.toString();
        }
      }
      if (name != null) {
        SessionInfo session = new SessionInfo();
        session.setSessionId(sessionid);
        session.setName(name);
        String id = (String)map.get("id");
        String orig = (String)map.get("orig");
        MessageInfo message = new MessageInfo(id, orig, content, type, status, created);
        message.setSessionId(sessionid);
        session.addMessage(message);
        result.add(session);
      }
    }
    return result;
  }

  private List localSearchMessages(String text)
  {
    text = text.toLowerCase();
    List result = new ArrayList();
    Iterator<SessionInfo> itr = sessionsIterator();
    while (itr.hasNext()) {
      SessionInfo sessionInfo = itr.next();
      // Sessions with status 10 are skipped. Each matching message of type 1 or 20 becomes its own
      // one-message session copy, so one session can appear several times.
      if (sessionInfo.getStatus() == 10) continue;
      Iterator<MessageInfo> it = sessionInfo.getMessages().iterator();
      while (it.hasNext()) {
        MessageInfo messageInfo = it.next();
        int type = messageInfo.getType();
        if ((type == 1 || type == 20)) {
          String content = messageInfo.getText().toLowerCase();
          if (!content.startsWith(text) && !content.contains(" " + text)) continue;
          SessionInfo session = new SessionInfo();
          session.setSessionId(sessionInfo.getSessionId());
          session.setName(sessionInfo.toString());
          session.addMessage(messageInfo);
          // Also stamps the original message with its session id, since the copy shares the same
          // MessageInfo.
          messageInfo.setSessionId(sessionInfo.getSessionId());
          result.add(session);
        }
      }
    }
    return result;
  }

  public List findInCalls(String text, boolean ext)
  {
    if (text.length() < 2) {
      searhCallsResult = null;
      return new ArrayList();
    }
    if (searhCallsResult == null) {
      searhCallsResult = localSearchCalls(text);
      if (ext) {
        new Thread() {
          public void run() {
            try {
              List result = serverSearchCalls(text);
              if (result.size() > searhCallsResult.size()) {
                searhCallsResult = result;
                client.searchUpdated();
              }
            } catch (Exception e) {
              toLog(e);
            }
          }
        }.start();
      }
      return searhCallsResult;
    }
    String str = text.toLowerCase();
    // Queries that parse as a long are matched anywhere in the content; other queries must start a
    // word. Text right after a double quote matches either way.
    boolean isnumber = true;
    try {
      Long.parseLong(text);
    } catch (Exception e) {
      isnumber = false;
    }
    List result = new ArrayList();
    Iterator itr = searhCallsResult.iterator();
    while (itr.hasNext()) {
      SessionInfo sessionInfo = (SessionInfo)itr.next();
      MessageInfo messageInfo = sessionInfo.getFirstMessage();
      if (messageInfo == null) continue;
      String content = messageInfo.getContent().toLowerCase();
      if ((isnumber && content.contains(text)) 
       || (!isnumber && content.contains(" " + str)) 
       || content.contains("\"" + str)) 
      {
        result.add(sessionInfo);
      }
    }
    return result;
  }

  protected List serverSearchCalls(String text)
    throws Exception
  {
    List result = new ArrayList();
    Map params = new HashMap();
    params.put("text", text);
    List list = (List)sendCommand("searchCalls", params);
    for (int i = 0; i < list.size(); i++) {
      Map map = (Map)list.get(i);
      String sessionid = (String)map.get("sessionid");
      String content = (String)map.get("content");
      Long created = (Long)map.get("created");
      Integer status = (Integer)map.get("status");
      String messageid = (String)map.get("id");
      String name = (String)map.get("name");
      if (name == null) {
        SessionInfo sessionInfo = getSession(sessionid);
        if (sessionInfo != null) {
          name = sessionInfo.toString();
        }
      }
      if (name != null) {
        SessionInfo session = new SessionInfo();
        session.setSessionId(sessionid);
        session.setName(name);
        // Server call results are built as type 8 messages with no originator.
        MessageInfo messageInfo = new MessageInfo(messageid, null, content, 8, status, created);
        messageInfo.setSessionId(sessionid);
        session.addMessage(messageInfo);
        result.add(session);
      }
    }
    return result;
  }

  private List localSearchCalls(String text)
  {
    text = text.toLowerCase();
    List result = new ArrayList();
    Iterator<SessionInfo> itr = sessionsIterator();
    while (itr.hasNext()) {
      SessionInfo sessionInfo = itr.next();
      if (sessionInfo.getStatus() == 10) continue;
      List<MessageInfo> messages = sessionInfo.getMessages();
      // Scans each session from its newest message and keeps only the first matching type 8
      // message, so a session appears at most once.
      for (int i = messages.size() - 1; i >= 0; i--) {
        MessageInfo message = messages.get(i);
        if (message.getType() == 8) {
          String subject = message.getCallSubject();
          String comment = message.getCallComment();
          String number = message.getCallPartyNumber();
          // The party number matches the query anywhere, while subject and comment must start with
          // it or contain it after a space, compared in lower case.
          if (number != null && number.contains(text) 
           || subject != null && (subject.toLowerCase().startsWith(text) || subject.toLowerCase().contains(" " + text)) 
           || comment != null && (comment.toLowerCase().startsWith(text) || comment.toLowerCase().contains(" " + text))) {
            SessionInfo session = new SessionInfo();
            session.setSessionId(sessionInfo.getSessionId());
            session.setName(sessionInfo.toString());
            session.addMessage(message);
            result.add(session);
            break;
          }
        }
      }
    }
    return result;
  }
	/*
	* Keeps the client's model of chat sessions, contacts, calls and stored files in step with events
	* and data from the server, and hands the results to the client layer. Incoming maps are turned
	* into MessageInfo objects in getMessageInfo, which can resolve replied-to messages from a batch,
	* from the session, or with a background load. Session and avatar updates go from the server event
	* into the shared sessions map, then to loadFile or loadMessages, then to the client callbacks,
	* and are persisted with saveObjects. When localProperties holds "encrypt_data", stored files and
	* avatars are decrypted into temp copies that are cached in tmpFiles by the encrypted path.
	*/


    /////////////////////// Public methods ///////////////////////////////////
    public List<FileInfo> getImages(SessionInfo sessionInfo) {
        // Returned as a Vector, so callers get a synchronized list.
        Vector<FileInfo> list = new Vector();

        // With no messages in the session yet, the cutoff is now, so every stored message counts
        // as older.
        Long since = System.currentTimeMillis();
        MessageInfo messageInfo = sessionInfo.getFirstMessage();
        if (messageInfo != null) {
            since = messageInfo.getTime();
        }

        List<MessageInfo> messages = loadSessionMessages(sessionInfo);
        if (messages != null) {
            // stored messages older than the first message already in the session
            List older = new ArrayList();
            // The loop stops at the first stored message that is not older than the cutoff, so
            // only the leading run is added, which assumes stored messages are in ascending time
            // order.
            for (int i = 0; i < messages.size(); i++) {
                MessageInfo m = messages.get(i);
                if (m.getTime() < since) {
                    older.add(m);
                } else {
                    break;
                }
            }
            sessionInfo.addMessages(older, false);
        }
        messages = sessionInfo.getMessages();
        // Scans the session's full list after the merge, so images both from storage and from
        // memory are returned, each passed through checkFileInfo first.
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if (m instanceof FileInfo && ((FileInfo) m).isImage()) {
                FileInfo fileInfo = (FileInfo) m;
                checkFileInfo(fileInfo);
                list.add(fileInfo);
            }
        }
        return list;
    }

    public void setAutoconnect(LineInfo lineInfo) {
        // Only the line name is passed, so the server side resolves the line by name.
        server.setAutoconnect(lineInfo.getName());
    }

    public String getTrunkName(String number, boolean singletrunk) {
        // Null or empty numbers return null before getTrunks is called.
        if (number == null || number.length() == 0) {
            return null;
        }
        List l = getTrunks();
        // With singletrunk true, any non-empty trunk list is searched; otherwise at least two
        // trunks are needed, so a lone trunk gives null. The number may match the trunk's
        // "number", "user" or "oid" entry.
        if (l.size() > (singletrunk ? 0 : 1)) {
            for (int i = 0; i < l.size(); i++) {
                Map map = (Map) l.get(i);
                if (number.equals(map.get("number")) || number.equals(map.get("user")) || number.equals(map.get("oid"))) {
                    return (String) map.get("name");
                }
            }
        }
        return null;
    }

    public void logGSMCall(String number, int duration) {
        toLog("logGSMCall number=" + number + " t=" + duration);
        // A duration of -1 only passes the number to a CallKitAdapter listener and logs nothing to
        // a session; any other value becomes a call record message.
        if (duration == -1) {
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).setGSMCall(number);
            }
        } else {
            SessionInfo sessionInfo = getSessionByPhoneNumber(number, null);
            String from = (String) getProperty("gsm_number");
            if (from == null) {
                // Without a "gsm_number" property, the sender comes from the user's details: a
                // label containing "phone" sets it but the scan goes on, while the first "mobile"
                // label wins and ends the loop.
                List<ContactInfo.Detail> details = myInfo.getUserDetails();
                for (int i = 0; i < details.size(); i++) {
                    ContactInfo.Detail detail = details.get(i);
                    String label = detail.getLabel().toLowerCase();
                    if (label.contains("phone")) {
                        from = detail.toString();
                    } else if (label.contains("mobile")) {
                        from = detail.toString();
                        break;
                    }
                }
            }
            // An empty or missing sender falls back to the literal "GSM".
            if (from == null || from.length() == 0) {
                from = "GSM";
            }
            Map map = new HashMap();
            map.put("called", number);
            map.put("caller", from);
            map.put("duration", duration);
            map.put("channel", "GSM");
            MessageInfo messageInfo = new MessageInfo();
            // The call record is sent as JSON text with content type 8 and status 6, through the
            // same sendMessage path as chat messages.
            messageInfo.setContent(new JSONObject(map).toString(), 8);
            messageInfo.setStatus(6);
            sendMessage(messageInfo, sessionInfo);
        }
    }

    /////////////////////////// Local methods //////////////////////////////////
    protected void setIncomingCall(Map params) {
        String callerid = (String) params.get("name");
        String callednumber = (String) params.get("number");
        // Without a number the call is only reported to CallKit as "unknown" and no line is
        // created.
        if (callednumber == null) {
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).reportIncomingCall("unknown");
            }
            return;
        }
        // Both the shown number and the caller id default to the raw number and are refined only
        // when the numbers map is loaded.
        String display = callednumber;
        if (callerid == null) {
            callerid = display;
        }
        if (numbers != null && callednumber.length() > 0) {
            ContactInfo contactInfo = numbers.get(callednumber);
            // Second lookup prefixes the user's branch, e.g. branch "12" and number "345" look up
            // "12345".
            if (contactInfo == null && myInfo != null) {
                String branch = (String) myInfo.getProperty("branch");
                if (branch != null) {
                    contactInfo = numbers.get(branch + callednumber);
                }
            }
            if (contactInfo != null) {
                callerid = contactInfo.toString();
                // A contact's "extension" property, or failing that "ext", becomes the shown
                // number; if neither exists and the number is the contact's own user id, the
                // contact name is shown instead.
                String number = (String) contactInfo.getProperty("extension");
                if (number == null) {
                    number = (String) contactInfo.getProperty("ext");
                }
                if (number != null) {
                    display = number;
                } else if (callednumber.equals(contactInfo.getUserID())) {
                    display = callerid;
                }
            } else {
                // Without a contact match, a session whose dialog id equals the number supplies
                // the caller id.
                Iterator<SessionInfo> itr = sessionsIterator();
                while (itr.hasNext()) {
                    SessionInfo sessionInfo = itr.next();
                    if (callednumber.equals(sessionInfo.getDialogId())) {
                        callerid = sessionInfo.toString();
                        break;
                    }
                }
            }
        }

        // The server creates the Line; when it returns null the CallKit listener is still told of
        // the call by number.
        Line line = server.setIncomingCall(null, callednumber, new HashMap());
        if (line != null) {
            LineInfo lineInfo = (LineInfo) line.getLinePane();
            lineInfo.setConnectedNumber(display);
            lineInfo.setStateDescription(callerid);
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).incomingCall(lineInfo);
            }
        } else if (lineEventListener instanceof CallKitAdapter) {
            ((CallKitAdapter) lineEventListener).reportIncomingCall(callednumber);
        }
    }

    protected void setIncomingMessage(Map map) {
        String sessionid = (String) map.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo != null) {
            // Status 1 is forced before the map is parsed, so getMessageInfo uses it when the map
            // has no "event" key.
            map.put("status", 1);
            MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
            sessionInfo.addMessage(messageInfo);
            client.messageReceived(messageInfo, sessionInfo);
            toLog("setIncomingMessage " + messageInfo + " sessionInfo=" + sessionInfo);
            // The delivery report goes out one second after the client was notified, on the
            // calling thread, and any failure there is only logged.
            try {
                Thread.sleep(1000);
                sendDeliveryReport(sessionInfo, messageInfo);
            } catch (Exception e) {
                toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
            }
        } else if (numbers == null) {
            pushmessage = map;
        }
    }

    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo) {
        // Passes mc 0 and no batch maps, so a replied-to message not found locally is loaded in
        // the background with an update notification.
        return getMessageInfo(map, sessionInfo, null, 0, null);
    }

    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo, Map msgs, int mc, Map repliedMessages) {
        // "event" takes precedence over "status", and "id" over "mid"; "time" and "type" must be
        // present, since unboxing a missing value throws NullPointerException.
        Integer status = (Integer) map.get("event");
        if (status == null) {
            status = (Integer) map.get("status");
        }
        long time = (Long) map.get("time");
        String messageId = (String) map.get("id");
        if (messageId == null) {
            messageId = (String) map.get("mid");
        }
        String originator = (String) map.get("orig");
        if (originator == null) {
            originator = "";
        }
        int dataType = (Integer) map.get("type");
        String textContent = (String) map.get("content");
        MessageInfo messageInfo;
        // Types 2, 6, 7 and 13 become FileInfo, 5 an EmailInfo, 17 a MenuInfo and 20 a FileInfo
        // only when its text carries a "content" string key in plain or escaped JSON; every other
        // case falls through to a plain MessageInfo.
        switch (dataType) {
            case 2:
            case 6:
            case 7:
            case 13:
                FileInfo fileInfo = new FileInfo(messageId, originator, textContent, dataType, status, time);
                Number len = (Number) map.get("length");
                if (len != null) {
                    fileInfo.setFileLength(len.longValue());
                }
                messageInfo = fileInfo;
                break;
            case 5:
                messageInfo = new EmailInfo(messageId, originator, textContent, dataType, status, time);
                len = (Number) map.get("length");
                if (len != null) {
                    ((FileInfo) messageInfo).setFileLength(len.longValue());
                }
                break;
            case 20: {
                messageInfo = null;
                if (textContent.contains("\"content\":\"") || textContent.contains("\\\"content\\\":\\\"")) {
                    messageInfo = new FileInfo(messageId, originator, textContent, dataType, status, time);
                }
                break;
            }
            case 17:
                messageInfo = new MenuInfo(messageId, originator, textContent, dataType, status, time);
                break;
            default:
                messageInfo = null;
        }
        if (messageInfo == null) {
            messageInfo = new MessageInfo(messageId, originator, textContent, dataType, status, time);
        }
        messageInfo.setSessionId(sessionInfo.getSessionId());

        Integer lifetime = (Integer) map.get("lifetime");
        if (lifetime != null && lifetime > 0) {
            messageInfo.setLifetime(lifetime);
        }
        Integer code = (Integer) map.get("code");
        if (code != null) {
            messageInfo.setCode(code);
        }
        Number deliveryTime = (Number) map.get("delivery");
        if (deliveryTime != null) {
            messageInfo.setDeliveryTime(deliveryTime.longValue());
        }
        List dest = (List) map.get("dest");
        if (dest != null) {
            messageInfo.setRecepients(dest);
        }
        List mentions = (List) map.get("mentions");
        if (mentions != null) {
            messageInfo.setMentions(mentions);
        }
        // Content checks are skipped for file messages that this user sent or that come from a
        // batch with mc of 100 or more.
        if (!(messageInfo instanceof FileInfo && (originator.equals(getUserId()) || mc >= 100))) {
            checkUpdateContent(sessionInfo, messageInfo);
        }
        // The channel address is recorded only on messages from others.
        if (!originator.equals(getUserId())) {
            String channelAddr = (String) map.get("extid");
            if (channelAddr != null) {
                messageInfo.setChannel(channelAddr);
            }
        }
        String subjid = (String) map.get("subjid");
        if (subjid != null) {
            messageInfo.setSubjectId(subjid);
        }
        String repliedMid = (String) map.get("replied");
        // A replied-to message is looked up first in the batch map, then in the session; if still
        // missing, it is queued in repliedMessages for a later batch load when that map is given,
        // or loaded on its own thread.
        if (repliedMid != null) {
            MessageInfo replied = null;
            if (msgs != null) {
                replied = (MessageInfo) msgs.get(repliedMid);
            }
            if (replied == null) {
                replied = getMessageInfo(repliedMid, sessionInfo);
            }
            if (replied != null) {
                messageInfo.setRepliedMessage(replied);
            } else if (repliedMessages != null) {
                List l = (List) repliedMessages.get(repliedMid);
                if (l == null) {
                    l = new ArrayList();
                    repliedMessages.put(repliedMid, l);
                }
                l.add(messageInfo);
            } else {
                loadRepliedMessage(messageInfo, repliedMid, sessionInfo, mc == 0);
            }
        }
        return messageInfo;
    }

    private void loadRepliedMessage(MessageInfo messageInfo, String replied, SessionInfo sessionInfo, boolean notify) {
        // Runs on its own thread so the caller is not blocked by the server; errors are ignored
        // and the reply link is set even when the lookup gives null.
        new Thread() {
            @Override
            public void run() {
                try {
                    MessageInfo message = getMessage(replied, sessionInfo);
                    messageInfo.setRepliedMessage(message);
                    // Listeners are told only when a message was found and the caller asked for
                    // it, which is when mc was 0.
                    if (message != null && notify) {
                        sessionInfo.notifyMessageUpdated(messageInfo);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * The map keys are replied-to message ids and the values are lists of messages waiting for
     * them, as built by getMessageInfo.
     */
    private void loadRepliedMessages(Map map, SessionInfo sessionInfo) {
        new Thread() {
            @Override
            public void run() {
                List messages = new ArrayList();

                Iterator itr = map.keySet().iterator();
                while (itr.hasNext()) {
                    String mid = (String) itr.next();
                    try {
                        Map smap = new HashMap();
                        smap.put("id", mid);
                        Map m = (Map) sendCommand("getMessage", smap);
                        // mc 1 with no batch maps means any reply inside this message is loaded on
                        // its own thread without notifying listeners.
                        MessageInfo message = getMessageInfo(m, sessionInfo, null, 1, null);
                        if (message != null) {
                            List<MessageInfo> l = (List) map.get(mid);
                            for (int i = 0; i < l.size(); i++) {
                                l.get(i).setRepliedMessage(message);
                            }
                            messages.add(message);
                        }
                    } catch (Exception e) {
                    }
                }
                if (!messages.isEmpty()) {
                    // Fetched messages are merged into the session, and whatever addMessages
                    // returns is saved unless the session status is -6.
                    List<MessageInfo> tosave = sessionInfo.addMessages(messages, true);
                    if (sessionInfo.getStatus() != -6) {
                        saveSessionMessages(sessionInfo, tosave);
                    }
                }
            }
        }.start();
    }

    protected void loadAvatar(ContactInfo contact) {
        // A contact with no image timestamp has no avatar to load.
        if (contact.getImageTimestamp() <= 0) {
            return;
        }
        File file = contact.getImageFile();
        if (file == null) {
            file = new File(client.getAvatarsDir(), contact.getImageId());
        }
        // A cached file modified at or after the image timestamp is used as is; a stale or missing
        // file is fetched only while online.
        if (file.exists() && file.lastModified() >= contact.getImageTimestamp()) {
            if (!file.equals(contact.getImageFile())) {
                contact.setImageFile(file);
            }
            return;
        }
        if (!online) {
            return;
        }
        String resource;
        if (contact.isUser() || contact.isChannel() || contact.isPhone()) {
            String userid = contact.getUserID();
            if (contact.isChannel()) {
                // Channel ids drop their first seven characters before being sent as the avatar
                // userid.
                userid = userid.substring(7);
            }
            resource = "$AVATAR$?userid=" + userid;
        } else if (contact.getGlobalId() != null) {
            // Contacts without a user, channel or phone id use the user id joined to the global id
            // with a dash; with neither, nothing is loaded.
            resource = getUserId() + "-" + contact.getGlobalId();
        } else {
            return;
        }
        loadFile(resource, file, contact);
    }

    protected void loadAvatar(SessionInfo session) {
        // While offline, any non-empty cached file for the session is used regardless of age.
        if (!online) {
            File file = new File(client.getAvatarsDir(), session.getSessionId());
            if (file.exists() && file.length() > 0) {
                session.setImageFile(file);
            }
            return;
        }
        if (session.getImageTimestamp() > 0) {
            File file = new File(client.getAvatarsDir(), session.getSessionId());
            if (file.exists() && file.length() > 0 && file.lastModified() >= session.getImageTimestamp()) {
                session.setImageFile(file);
            } else if (session.getImageId() != null) {
                loadFile(session.getImageId(), file, session);
            }
        } else if (!session.isGroup() && session.getParties().size() == 1) {
            loadAvatar(session.getParties().get(0));
        }
    }

    private void checkAvatar(ContactInfo contactInfo) {
        File file = contactInfo.getImageFile();
        // A stored path that no longer exists is retried by file name under the current avatars
        // dir, and the contact is updated only if that file exists.
        if (file != null && !file.exists()) {
            file = new File(client.getAvatarsDir(), file.getName());
            if (file.exists()) {
                contactInfo.setImageFile(file);
            }
        }
    }

    private void checkAvatar(SessionInfo sessionInfo) {
        File file = sessionInfo.getImageFile();
        if (file != null && !file.exists()) {
            file = new File(client.getAvatarsDir(), file.getName());
            if (file.exists()) {
                sessionInfo.setImageFile(file);
            }
        }
    }

    private void imageChanged(Map params) {
        String userid = (String) params.get("userid");
        if (userid != null) {
            ContactInfo contactInfo = userid.equals(getUserId()) ? myInfo : findContactByUserId(userid);
            if (contactInfo != null) {
                // Setting the timestamp to server time makes any cached file older than now stale,
                // so loadAvatar fetches it again while online.
                contactInfo.setImageTimestamp(getServerTime());
                loadAvatar(contactInfo);
            }
        }
    }

    private void sessionUpdated(Map params) throws Exception {
        String sid = (String) params.get("id");
        // Events may carry the session under "id" or "sessionid"; unknown sessions are ignored.
        if (sid == null) {
            sid = (String) params.get("sessionid");
        }
        if (sid != null) {
            SessionInfo sessionInfo = getSession(sid);
            if (sessionInfo != null) {
                sessionUpdated(sessionInfo, params);
            }
        }
    }

    private void sessionUpdated(SessionInfo sessionInfo, Map params) throws Exception {
        String ch;
        if ((ch = (String) params.get("name")) != null) {
            sessionInfo.setName(ch);
        }
        if ((ch = (String) params.get("description")) != null) {
            sessionInfo.setDescription(ch);
        }
        if ((ch = (String) params.get("subject")) != null) {
            sessionInfo.setSubject(ch);
        }
        // "imgfile" is preferred over "image"; the file is named after the session id, and
        // "imgdate" is applied after loadFile is called.
        if ((ch = (String) params.get("imgfile")) == null) {
            ch = (String) params.get("image");
        }
        if (ch != null) {
            File file = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
            loadFile(ch, file, sessionInfo);
            Long imgdate = (Long) params.get("imgdate");
            if (imgdate != null) {
                sessionInfo.setImageTimestamp(imgdate);
            }
        }

        List admins = (List) params.get("admins");
        if (admins != null) {
            sessionInfo.setAdmins(admins);

            // Status 3 is left alone; otherwise it becomes 1 when this user is among the admins
            // and 2 when not.
            if (sessionInfo.getStatus() != 3) {
                if (sessionInfo.getAdmins().contains(getUserId())) {
                    sessionInfo.setStatus(1);
                } else {
                    sessionInfo.setStatus(2);
                }
            }
        }

        List userids = (List) params.get("parties");
        if (userids != null) {
            List<ContactInfo> parties = new ArrayList();
            for (int j = 0; j < userids.size(); j++) {
                String userid = (String) userids.get(j);
                // This user's id is skipped unless the session had no parties and two have already
                // been collected, e.g. ["a","b",me] on an empty session keeps all three.
                if (!userid.equals(getUserId())
                        || (sessionInfo.getParties().isEmpty() && parties.size() == 2 && j >= parties.size() - 1)) {
                    ContactInfo contactInfo = findContactByUserId(userid);
                    if (contactInfo == null) {
                        // Ids with no known contact get a new ContactInfo passed through
                        // getContactInfo.
                        contactInfo = getContactInfo(new ContactInfo(userid));
                    }
                    parties.add(contactInfo);
                }
            }
            sessionInfo.setParties(parties);
        }

        Integer status = (Integer) params.get("status");
        if (status != null) {
            // The old status is read before setStatus, because a dialog of type 3 leaving status 5
            // or 6 must reload messages since the last one, or from 0 when there is none, on a
            // background thread.
            final int oldstatus = sessionInfo.getStatus();
            if (sessionInfo.getDialogType() == 3 && (oldstatus == 5 || oldstatus == 6)) {
                long time = 0;
                MessageInfo lastMessage = sessionInfo.getLastMessage();
                if (lastMessage != null) {
                    time = lastMessage.getTime();
                }
                final long since = time;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            loadMessages(sessionInfo, since, 0L, 0);
                        } catch (Exception e) {
                            toLog(e);
                        }
                    }
                }.start();
            }
            sessionInfo.setStatus(status);
        }
        Integer dialogtype = (Integer) params.get("type");
        if (dialogtype != null) {
            sessionInfo.setDialogType(dialogtype);
        }
        Integer messagettl = (Integer) params.get("messagettl");
        if (messagettl != null) {
            sessionInfo.setMessageLifetime(messagettl);
        }
        Map properties = (Map) params.get("properties");
        if (properties != null) {
            sessionInfo.setProperties(properties);
        }
        // The client is notified only after all fields are applied, and saveObjects then persists
        // the change.
        client.sessionUpdated(sessionInfo);

        saveObjects();

        toLog(sessionInfo + "(" + sessionInfo.hashCode() + ") id=" + sessionInfo.getSessionId() + " sessionUpdated params=" + params + " STATUS=" + sessionInfo.getStatus() + " parties=" + sessionInfo.getParties());
    }

    private void sessionDeleted(Map params) {
        sessionDeleted((String) params.get("id"));
    }

    private void sessionDeleted(String sessionid) {
        SessionInfo sessionInfo;
        // Removal locks the sessions map; the cleanup that follows runs outside the lock and only
        // when the id was known.
        synchronized (sessions) {
            sessionInfo = sessions.remove(sessionid);
        }
        if (sessionInfo != null) {
            sessionInfo.removeAllMessages();
            // The session's stored file in filedir has the session id as its name.
            new File(filedir, sessionid).delete();

            client.sessionDeleted(sessionInfo);

            saveObjects();
        }
    }

    protected Map getNewMessagesCount() {
        Map map = new HashMap();
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();
            int key = sessionInfo.getStatus();
            // Only statuses -4 to 3 are counted, and channel sessions go under key -6; e.g. two
            // status-1 sessions with 2 and 3 new messages give {1=5}.
            if (key >= -4 && key <= 3) {
                if (sessionInfo.isChannel()) {
                    key = -6;
                }
                int n = sessionInfo.getNewMessagesCount();
                if (n > 0) {
                    Integer count = (Integer) map.get(key);
                    if (count == null) {
                        count = 0;
                    }
                    map.put(key, count.intValue() + n);
                }
            }
        }
        return map;
    }

    protected int getTotalNewMessagesCount() {
        int n = 0;
        synchronized (sessions) {
            Iterator itr = sessionsIterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = (SessionInfo) itr.next();
                // Sums new messages from sessions with status below 4, holding the sessions lock
                // for the scan.
                if (sessionInfo.getStatus() < 4) {
                    n += sessionInfo.getNewMessagesCount();
                }
            }
        }
        return n;
    }

    protected Cipher getCipher(File file) throws Exception {
        Cipher cipher = null;
        String alg = (String) localProperties.get("encrypt_data");
        // Returns null when no algorithm is configured, which means the file is written
        // unencrypted.
        if (alg != null) {
            file.getParentFile();
            cipher = getCipher(Cipher.ENCRYPT_MODE, alg);
        }
        return cipher;
    }

    protected File getFile(FileInfo fileInfo) throws Exception {

        File file = fileInfo.getFile();
        // Null, missing or empty files are returned unchanged, without decryption.
        if (file == null || !file.exists() || file.length() == 0) {
            return file;
        }
        // For a thumbnail, a full-size file with the same name in the client's file dir is
        // preferred when non-empty, and fileInfo is repointed to it.
        if (fileInfo.isThumbnail()) {
            File f = new File(client.getFileDir(fileInfo), fileInfo.getFilename());
            if (f.exists() && f.length() > 0) {
                fileInfo.setFile(f);
                file = f;
            }
        }
        // Only files marked "file-encrypted" are decrypted; decrypt errors propagate to the caller
        // here, unlike in getAvatar.
        boolean encrypted = Boolean.TRUE.equals(fileInfo.getProperty("file-encrypted"));
        if (encrypted) {
            File tmp = tmpFiles.get(file.getPath());
            if (tmp == null || !tmp.exists() || tmp.length() <= 0) {
                tmp = decrypt(file, (String) localProperties.get("encrypt_data"));
                tmpFiles.put(file.getPath(), tmp);
                // WAV duration is measured from the decrypted copy, and any failure to read it is
                // ignored.
                if (file.getName().toLowerCase().endsWith(".wav")) {
                    try {
                        fileInfo.setMediaDuration(AudioConverter.getMediaDuration(tmp));
                    } catch (Exception e) {
                    }
                }
            }
            file = tmp;
        }
        return file;
    }

    public File getAvatar(ContactInfo contact) {
        File file;
        synchronized (contact) {
            file = getAvatar(contact.getImageFile());
            // A decrypt failure gives null; the stored avatar file is then deleted and cleared
            // under the contact's lock so it is not tried again.
            if (file == null && contact.hasAvatar()) {
                contact.getImageFile().delete();
                contact.setImageFile(null);
            }
        }
        return file;
    }

    public File getAvatar(SessionInfo session) {
        File file;
        synchronized (session) {
            file = getAvatar(session.getImageFile());
            // Same cleanup as for contacts, locking the session instead.
            if (file == null && session.hasAvatar()) {
                session.getImageFile().delete();
                session.setImageFile(null);
            }
        }
        return file;
    }

    public File getAvatar(File file) {
        // Without an algorithm the given file is returned unchanged, and a null file gives null.
        String alg = (String) localProperties.get("encrypt_data");
        if (file != null) {
            if (alg != null) {
                File tmp = tmpFiles.get(file.getPath());
                if (tmp == null || !tmp.exists() || tmp.length() <= 0) {
                    try {
                        tmp = decrypt(file, alg);
                        tmpFiles.put(file.getPath(), tmp);
                    } catch (Exception e) {
                        toLog("getAvatar - " + e);
                        return null;
                    }
                }
                file = tmp;
            }
        }
        return file;
    }

    private File decrypt(File file, String alg) throws Exception {
        long t = System.currentTimeMillis();
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, alg);
        // The plain copy goes to the client temp dir under the source file name and overwrites any
        // earlier file there.
        File tmp = new File(client.getTempDir(), file.getName());
        FileOutputStream fos = new FileOutputStream(tmp);
        InputStream is = new CipherInputStream(new FileInputStream(file), cipher);
        byte[] buffer = new byte[1024];
        int readBytes;
        while ((readBytes = is.read(buffer)) != -1) {
            fos.write(buffer, 0, readBytes);
        }
        is.close();
        fos.close();
        long dt = System.currentTimeMillis() - t;
        // Only decrypts that take more than 25 ms are logged, with input and output sizes.
        if (dt > 25) {
            toLog("decrypt " + file.getName() + " len=" + file.length() + " out=" + tmp.length() + " t=" + dt);
        }
        return tmp;
    }

    public boolean isLoading(File file) {
        // Delegates to fileLoader, which tracks downloads started through loadFile.
        return fileLoader.isLoading(file);
    }
	/*
	* Turns server event maps into updates of sessions, messages, contacts, avatars and attached
	* files, saves them, and reports each change to the client connector. processEvents handles each
	* keyed list of an event batch in a fixed order and sends message lists through processMessages,
	* which groups them by session, merges them, notifies the client and sends delivery and read
	* reports. Downloads go through fileLoader into the cache or audio directory; fileLoaded and
	* avatarLoaded then attach the result and notify. setAvatar copies an image into the avatars
	* directory, encrypting it when localProperties holds an "encrypt_data" algorithm. The sessions
	* map, tmpFiles, localProperties and the online flag are shared by all of these paths.
	*/

  
  /**
   * Builds a fresh name from the extension, the base name without any numeric "_N" suffix, and the
   * current millis. "photo_1700.jpg" becomes "photo_<millis>.jpg", while "a_b.txt" keeps "a_b"
   * because "b" is not a number.
   */
  private String createNewFileName(String filename) {
    String ext = "";
    int n = filename.lastIndexOf('.');
    if(n != -1) {
      ext = filename.substring(n);
      filename = filename.substring(0, n);
    }
    n = filename.lastIndexOf('_');
    if(n != -1) {
      try {
        // The parse only tests the suffix; if it throws, the suffix is not numeric and the name is
        // kept whole.
        Long.parseLong(filename.substring(n + 1));
        filename = filename.substring(0, n);
      } catch(Exception e) {
      }
    }
    return filename + "_" + System.currentTimeMillis() + ext;
  }
  
  protected void loadFile(final FileInfo fileInfo) {
    loadFile(fileInfo, fileInfo.getFilename());
  }
  protected void loadFile(final FileInfo fileInfo, String filename) {
    // Only the last path component is kept, so the download always lands directly in the cache
    // directory.
    filename = new File(filename).getName();
    File file = new File(client.getCacheDir(), filename);
    if(file.exists()) {
      // An existing cached file is never overwritten; the new copy gets a timestamped name
      // instead.
      file = new File(client.getCacheDir(), createNewFileName(filename));
    }
    // Unless the target is a CloudFile, the server resource keeps the message's original filename
    // even when the local name was changed above.
    String resource = file instanceof CloudFile ? ((CloudFile) file).getResourceName() : fileInfo.getFilename();
    loadFile(resource, file, fileInfo);
  }
  protected void loadFile(String resource, File file, Object listener) {
    // Every download overload ends here; the listener is passed unchanged to fileLoader.
    fileLoader.load(resource, file, listener);
  }
  
  /**
   * Persists the loaded file with the first session whose messages contain it, then always
   * notifies the client, even when no session owns the file.
   */
  protected void fileLoaded(FileInfo fileInfo) {
    tmpFiles.remove(fileInfo.getFile().getPath());
    SessionInfo session = null;
    synchronized(sessions) {
      Iterator<SessionInfo> itr = sessions.values().iterator();
      while(itr.hasNext()) {
        SessionInfo sessionInfo = itr.next();
        if(sessionInfo.containsMessage(fileInfo)) {
          session = sessionInfo;
          break;
        }
      }
    }
    if(session != null) saveSessionMessage(session, fileInfo);
    client.fileLoaded(fileInfo);
  }
  /**
   * A missing or zero-length file counts as no avatar and resets the timestamp to 0; otherwise the
   * image is stamped with the current server time.
   */
  protected void avatarLoaded(ContactInfo contactInfo, File file) {
    clearAvacache(file);
    if(file.exists() && file.length() > 0) {
      contactInfo.setImageFile(file);
      contactInfo.setImageTimestamp(getServerTime());
    } else {
      contactInfo.setImageFile(null);
      contactInfo.setImageTimestamp(0);
    }
    client.contactImageChanged(contactInfo);
  }
  
  protected void avatarLoaded(SessionInfo sessionInfo, File file) {
    clearAvacache(file);
    if(file.exists() && file.length() > 0) {
      sessionInfo.setImageFile(file);
      sessionInfo.setImageTimestamp(getServerTime());
    } else {
      sessionInfo.setImageFile(null);
      sessionInfo.setImageTimestamp(0);
    }
    client.sessionUpdated(sessionInfo);
  }
  
  /**
   * Deletes sibling files whose names start with this file's name and are longer. For "123" it
   * removes "123.tmp" and "1234" but keeps "123" itself. listFiles returns null when the parent
   * cannot be listed, so nothing is deleted in that case.
   */
  private void clearAvacache(File file) {
    toLog("clearAvacache " + file + " exists=" + file.exists());
    tmpFiles.remove(file.getPath());
    String filename = file.getName();
    File[] files = file.getParentFile().listFiles();
    if(files == null) return;
    for(int i = 0; i < files.length; i++) {
      File f = files[i];
      if(f.getName().startsWith(filename) && f.getName().length() > filename.length()) {
        boolean b = f.delete();
        toLog("clearAvacache file=" + f + " del=" + b);
      }
    }
  }
  
  protected void setAvatar(ContactInfo contact, File file) throws Exception {
    // A null file removes the contact's avatar: the existing image file is deleted and the
    // reference is cleared.
    if(file == null) {
      if(contact.hasAvatar()) contact.getImageFile().delete();
      contact.setImageFile(null);
      return;
    }
    // Contact avatars are stored under the contact's image id, whatever the source file is called.
    File outfile = new File(client.getAvatarsDir(), contact.getImageId());
    String alg = (String) localProperties.get("encrypt_data");
    // The copy is skipped only when the source already is the target and no encryption is
    // configured. With encryption on, even the same file is rewritten so that it ends up
    // encrypted.
    if(!outfile.equals(file) || alg != null) saveFile(file, outfile, alg);
    contact.setImageFile(outfile);
  }
  protected void setAvatar(SessionInfo session, File file) throws Exception {
    if(file == null) {
      if(session.hasAvatar()) session.getImageFile().delete();
      session.setImageFile(null);
      return;
    }
    // Session avatars keep the source file's own name inside the avatars directory.
    File outfile = new File(client.getAvatarsDir(), file.getName());
    String alg = (String) localProperties.get("encrypt_data");
    if(!outfile.equals(file) || alg != null) saveFile(file, outfile, alg);
    session.setImageFile(outfile);
  }
  
  /**
   * Copies file to outfile, encrypting with alg when it is not null. When source and target are
   * the same file, the source is first moved aside to a ".tmp" file in the cache directory,
   * because opening the output stream would otherwise truncate the data still to be read.
   */
  private void saveFile(File file, File outfile, String alg) throws Exception {
    File tmp = null;
    if(file.equals(outfile)) { //rename to tmp
      tmp = new File(client.getCacheDir(), System.currentTimeMillis() + ".tmp");
      if(!file.renameTo(tmp)) {
        // renameTo can fail, for example across file systems, so the data is copied by hand into
        // the tmp file instead.
        toLog("Could not rename " + file + " to " + tmp);
        OutputStream out = new FileOutputStream(tmp);
        InputStream is = new FileInputStream(file);
        byte[] b = new byte[4096];
        long length = file.length();
        do {
          // Each read asks for no more than the bytes still expected, so at most file.length()
          // bytes are copied, and the loop ends early on end of stream.
          int n = is.read(b, 0, (int) Math.min(length, b.length));
          if(n == -1) break;
          out.write(b, 0, n);
          length -= n;
        } while(length > 0);        
        is.close();
        out.close();
      }
      file = tmp;
    }
    OutputStream out = new FileOutputStream(outfile);
    if(alg != null) {
      // Wrapping the output stream encrypts everything written after this point; closing it at the
      // end completes the cipher's final block.
      out = new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, alg));
    }
    InputStream is = new FileInputStream(file);
    byte[] b = new byte[4096];
    long length = file.length();
    do {
      int n = is.read(b, 0, (int) Math.min(length, b.length));
      if(n == -1) break;
      out.write(b, 0, n);
      length -= n;
    } while(length > 0);
    is.close();
    out.close();
    // The tmp copy is deleted only after the target has been fully written and closed.
    if(tmp != null) tmp.delete();
    tmpFiles.remove(outfile.getPath());
    toLog("saveFile " + file + " len=" + file.length() + " to " + outfile + " len=" + outfile.length());
  }
  
  /**
   * Applies one event batch. Sessions are handled before messages, so messages in the same batch
   * can refer to sessions created or updated above.
   */
  private void processEvents(Map map) throws Exception {
    List list = (List) map.get("states");
    int i;
    if(list != null) {
      for(i = 0; i < list.size(); i++) setContactState((Map) list.get(i));
    }
    list = (List) map.get("contacts");
    if(list != null) {
      Iterator itr = list.iterator();
      while(itr.hasNext()) contactChanged((Map) itr.next(), true);
    }
    list = (List) map.get("sessions");
    if(list != null) {
      Iterator itr = list.iterator();
      while(itr.hasNext()) {
        Map params = (Map) itr.next();
        SessionInfo session = sessions.get(params.get("id"));
        Integer status = (Integer) params.get("status");
        // Status 10 deletes the session whether or not it is known locally; otherwise a known id
        // is updated and an unknown one is created.
        if(status != null && status.intValue() == 10) {
          sessionDeleted(params);
        } else if(session != null) {
          sessionUpdated(session, params);
        } else {
          createNewSession(params);
        }
      }
    }
    list = (List) map.get("messages");
    if(list != null) processMessages(list, true);
    list = (List) map.get("confs");
    if(list != null) setConferenceStates(list);
    list = (List) map.get("trunks");
    if(list != null) {
      Iterator itr = list.iterator();
      while(itr.hasNext()) trunkState((Map) itr.next());
    }
    list = (List) map.get("devices");
    if(list != null) setDevices(list);
    Integer state = (Integer) map.get("state");
    if(state != null) stateChanged(state);
    list = (List) map.get("contactgroups");
    if(list != null) initContactGroups(list);
    Long serverTime = (Long) map.get("systime");
    if(serverTime != null) {
      // The offset is also saved in the local properties so it is kept across restarts.
      deltaTime = System.currentTimeMillis() - serverTime.longValue();
      localProperties.put("deltaTime", deltaTime);
      saveProperties();
    }
    Map userProperties = (Map) map.get("userProperties");
    if(userProperties != null) userPropertiesSet(userProperties);    
  }
  
  /**
   * An entry's id is tried first as a session id and then as a dialog id; entries that match
   * neither are ignored.
   */
  private void setConferenceStates(List list) {
    int i;
    for(i = 0; i < list.size(); i++) {
      Map m = (Map) list.get(i);
      String id = (String) m.get("id");
      SessionInfo session = sessions.get(id);
      if(session == null) session = findSessionByDialogId(id);
      toLog("setConferenceStates id=" + id + " session=" + session + " params=" + m);
      if(session != null)  session.setConferenceState(m);
    }
  }
  
  /**
   * Works in two passes. The first groups new messages by session, skipping unknown sessions and
   * those with status 5; the second merges each group, notifies the client and sends reports. A
   * message with code 1048576 in the batch triggers a single getSIPAccounts call at the end, and
   * its failure is ignored.
   */
  private void processMessages(List list, boolean b) {
    boolean t = false;
    Map sessionsMap = new HashMap();
    Map msgs = new HashMap();
    int i;
    for(i = 0; i < list.size(); i++) {
      Map mmap = (Map) list.get(i);
      SessionInfo sessionInfo = getSession((String) mmap.get("sessionid"));
      if(sessionInfo == null || sessionInfo.getStatus() == 5) {
        continue;
      }
      // The map of messages built so far in this batch and the batch size are passed on so
      // getMessageInfo can see earlier messages of the same batch.
      MessageInfo messageInfo = getMessageInfo(mmap, sessionInfo, msgs, list.size(), null);
      List messages = (List) sessionsMap.get(sessionInfo);
      if(messages == null) {
        messages = new Vector();
        sessionsMap.put(sessionInfo, messages);
      }
      messages.add(messageInfo);
      msgs.put(messageInfo.getId(), messageInfo);
      if(!t && messageInfo.getCode() == 1048576) t = true;
    }
    Iterator itr = sessionsMap.keySet().iterator();
    while(itr.hasNext()) {
      List delivered = new Vector();
      SessionInfo sessionInfo = (SessionInfo) itr.next();
      List<MessageInfo> messages = (List) sessionsMap.get(sessionInfo);
      boolean read = false;
      // addMessages returns only the messages that are new to the session. The flag b is passed
      // through and also enables the status 5 to 12 rewrite below.
      List<MessageInfo> newmess = sessionInfo.addMessages(messages, b);
      for(i = 0; i < newmess.size(); i++) {
        MessageInfo messageInfo = newmess.get(i);
        if(messageInfo.getStatus() == 1) {
          client.messageReceived(messageInfo, sessionInfo);
          // Types 16 and 18 are switched to status 2 after the client is notified, but they still
          // go into the delivery report.
          if(messageInfo.getType() == 16 || messageInfo.getType() == 18) {
            messageInfo.setStatus(2);
          }
          delivered.add(messageInfo);          
        } else if(messageInfo.getStatus() == 2) {
          // One received message with status 2 is enough to send a single sendRead for the
          // session.
          read = true;
        } else if(messageInfo.getType() == 8) {
          // A type 8 message with status 5 whose content has "duration":0 and neither "cause":26
          // nor "cause":17 is rewritten to status 12, and only status 12 messages of type 8 reach
          // the client.
          if(b && messageInfo.getStatus() == 5 && 
              messageInfo.getContent().contains("\"duration\":0") && 
              !messageInfo.getContent().contains("\"cause\":26") && !messageInfo.getContent().contains("\"cause\":17")) {
            messageInfo.setStatus(12);
          }
          if(messageInfo.getStatus() == 12) {            
            client.messageReceived(messageInfo, sessionInfo);            
          }
        }
      }
      // A failed report is logged and does not stop the other sessions from being processed.
      if(!delivered.isEmpty()) {
        try {
          sendDeliveryReport(sessionInfo, delivered);
        } catch(Exception e) {
          toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
        }
      }
      if(read) {
        try {
          sendRead(sessionInfo);
        } catch(Exception e) {
          toLog(sessionInfo + " sendRead: " + e.toString());
        }
      }
      client.sessionUpdated(sessionInfo);
      // The whole group is saved, not only the messages that addMessages reported as new.
      saveSessionMessages(sessionInfo, messages);
    }
    if(t) {
      try {
        getSIPAccounts();
      } catch(Exception e) {        
      }
    }
  }
  
  /**
   * Handles one pushed message. Unlike the batch path, the status 5 to 12 rewrite here does not
   * depend on the message type or any flag.
   */
  private void processMessage(Map map) {
    SessionInfo sessionInfo = getSession((String) map.get("sessionid"));
    if(sessionInfo == null || sessionInfo.getStatus() == 5) {
      return;
    }
    MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
    if(messageInfo.getStatus() == 5 && 
        messageInfo.getContent().contains("\"duration\":0") && 
        !messageInfo.getContent().contains("\"cause\":26") && !messageInfo.getContent().contains("\"cause\":17")) {
      messageInfo.setStatus(12);
    }
    // addMessage returns true for a message new to the session; otherwise the stored copy, which
    // may have been updated, is saved again.
    if(sessionInfo.addMessage(messageInfo)) {
      int status = messageInfo.getStatus();
      if(status == 1) {
        client.messageReceived(messageInfo, sessionInfo);
        if(messageInfo.getType() == 16 || messageInfo.getType() == 18) {
          messageInfo.setStatus(2);
        }
        // No report goes out for types 8 and 5, when offline, or for types 16 and 18, because
        // those were already set to status 2 just above.
        if(messageInfo.getType() != 8 && messageInfo.getType() != 5 && 
            online && messageInfo.getStatus() == 1) {
          try {
            sendDeliveryReport(sessionInfo, messageInfo);
          } catch(Exception e) {
            toLog(sessionInfo + " sendDeliveryReport: " + e.toString());
          }
        }
        if(messageInfo.getCode() == 1048576) {
          try {
            getSIPAccounts();
          } catch(Exception e) {
          }
        }
      } else if(messageInfo.getType() == 8) {
        client.messageReceived(messageInfo, sessionInfo);
      } else if(messageInfo.getType() == 18 && 
          messageInfo.getContent().contains("#yourphoto$")) {
        client.messageReceived(messageInfo, sessionInfo);
      }
      saveSessionMessage(sessionInfo, messageInfo);
      // A newly added message also triggers saveObjects.
      saveObjects();
    } else {
      MessageInfo updatedMessage = sessionInfo.getMessage(messageInfo.getId());
      if(updatedMessage != null) {
        saveSessionMessage(sessionInfo, updatedMessage);
      }
    }
  }
  
  /**
   * Fetches the recording named in the activity into the audio directory as "records/<name>" 3000
   * ms later on the shared timer. The listener is a fresh FileInfo that is not tied to this
   * message.
   */
  protected void loadCallRecord(MessageInfo messageInfo) {
    Activity activity = messageInfo.getActivity();
    String filename = activity.getFile();
    if(filename == null) return;
    int n = filename.lastIndexOf("/");
    if(n != -1) filename = filename.substring(n + 1);
    final File file = new File(client.getAudioDir(), filename);
    final String resource = "records/" + filename; 
    TimerTask task = new TimerTask() {
      public void run() {
        loadFile(resource, file, new FileInfo());
      }
    };
    Utils.getTimer().schedule(task, 3000);
  }
  
  /**
   * Stores a message in its session without notifying the client or sending any report.
   */
  protected void setMessage(Map map) {
    SessionInfo sessionInfo = getSession((String) map.get("sessionid"));
    if(sessionInfo == null || sessionInfo.getStatus() == 5) {
      return;
    }
    MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
    sessionInfo.addMessage(messageInfo);
    saveSessionMessage(sessionInfo, messageInfo);
  }
  
  private void processCommand(Map map) {
    // The temporary SessionInfo is never stored, so a command reaches only the client.
    SessionInfo sessionInfo = new SessionInfo();
    MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
    client.messageReceived(messageInfo, sessionInfo);
  }
  
  /**
   * Rewrites membership messages, whose content is a comma-separated list of user ids, into
   * display names and updates the session's party list. Files go to checkNeedLoadFile, and type 10
   * is left untouched. For type 4, "u1,u2" (neither being the user nor the sender) removes both
   * parties and becomes "Name1, Name2".
   */
  private void checkUpdateContent(SessionInfo sessionInfo, MessageInfo messageInfo) {
    if(messageInfo instanceof FileInfo) {
      checkNeedLoadFile((FileInfo) messageInfo, sessionInfo);
    } else if(messageInfo.getType() != 10) {
      int i;
      if(messageInfo.getType() == 4) {
        String content = "";
        String[] parties = messageInfo.getContent().split(",");
        for(i = 0; i < parties.length; i++) {
          if(parties[i].equals(getUserId())) {
            // When the user is among the removed parties, the session gets status 4, the content
            // becomes the user's own name, and the remaining ids are not processed.
            sessionInfo.setStatus(4);
            content = myInfo.getName();
            client.sessionUpdated(sessionInfo);
            break;
          }
          if(parties[i].equals(messageInfo.getSenderId())) { //party leaved himself
            sessionInfo.removeParty(parties[i]);
            content = "";
            break;
          }
          ContactInfo contactInfo = sessionInfo.removeParty(parties[i]);
          // A party that is not in the session is looked up in the contacts instead.
          if(contactInfo == null) contactInfo = findContact(parties[i]);
          if(content.length() > 0) content += ", ";
          content += contactInfo.toString();
        }
        messageInfo.setContent(content, 4);
        return;
      } 
      if(messageInfo.getType() == 3) {
        String content = "";
        String[] parties = messageInfo.getContent().split(",");
        for(i = 0; i < parties.length; i++) {
          // For type 3, reaching the user's own id ends the loop with the content set to the
          // user's own name only, dropping any names collected before it.
          if(parties[i].equals(getUserId())) {
            content = myInfo.getName();
            break;
          }
          ContactInfo contactInfo = findContact(parties[i]);
          sessionInfo.addParty(contactInfo);
          if(content.length() > 0) content += ", ";
          content += contactInfo.toString();
        }
        messageInfo.setContent(content, 3);
        return;
      }
      if(messageInfo.getType() == 12) {
        String message = messageInfo.getContent();
        // Expects "added:<ids> removed:<ids>". For "added:a,b removed:c", n is 6 and m is 9, so
        // the removed ids start at index 18 ("c") and the added ids are the substring from 6 to 9
        // ("a,b").
        int n = message.indexOf("added:") + 6;
        int m = message.indexOf(" removed:");
        String removed = "";
        String[] parties = message.substring(m + 9).split(",");
        for(i = 0; i < parties.length; i++) {
          if(parties[i].equals(getUserId())) {
            // Removed ids are checked before added ones; finding the user's own id turns the
            // message into type 4 (removed) or type 3 (added) that carries only the user's name.
            messageInfo.setContent(myInfo.getName(), 4);
            return;
          }
          ContactInfo contactInfo = sessionInfo.removeParty(parties[i]);
          if(contactInfo == null) contactInfo = findContact(parties[i]);
          if(removed.length() > 0) removed += ",";
          removed += contactInfo.toString();
        }
        parties = message.substring(n, m).split(",");
        String added = "";
        for(i = 0; i < parties.length; i++) {
          if(parties[i].equals(getUserId())) {
            messageInfo.setContent(myInfo.getName(), 3);
            return;
          }
          ContactInfo contactInfo = findContact(parties[i]);
          sessionInfo.addParty(contactInfo);
          if(added.length() > 0) added += ",";
          added += contactInfo.toString();
        }
        messageInfo.setContent("added:" + added + " removed:" + removed, 12);
        return;
      }
    }
  }
  
  /**
   * Starts a download only when online, the file is not yet loaded, its status is 1 and no call is
   * active. The filename must also have an extension. Sounds are always fetched; images are
   * fetched as a ".jpg" preview unless the "preview" property is false, and an absent property
   * counts as on. Other file types are not fetched.
   */
  private void checkNeedLoadFile(final FileInfo fileInfo, SessionInfo sessionInfo) {
    if(online && !fileInfo.isLoaded() && fileInfo.getStatus() == 1 && !hasActiveCalls()) {
      String filename = fileInfo.getFilename();
      if(filename == null) return;
      int n = filename.lastIndexOf('.');
      if(n == -1) return;
      if(fileInfo.isSound()) {
        if(sessionInfo.isAutoPlayback()) {
          // With auto playback on, the sound is played through the server connector once its
          // transfer ends with the file loaded.
          fileInfo.addTransfrerListener(new FileTransferListener() {
            public void transferStarted(FileInfo fileInfo) {
            }
            public void transferProgress(FileInfo fileInfo) {
            }
            public void transferEnded(FileInfo fileInfo) {
              if(fileInfo.isLoaded()) {
                try {
                  server.playFile(fileInfo.getFile());
                } catch(Exception e) {
                  toLog("backplayFile: " + e);
                }
              }
            }
          });                  
        }
        fileInfo.setLoading(true);
        loadFile(fileInfo);
      } else if(fileInfo.isImage()) {
        Boolean b = (Boolean) localProperties.get("preview");
        if(b == null || b.booleanValue()) {
          fileInfo.setLoading(true);
          loadFile(fileInfo, filename + ".jpg");
        }
      }
    }
  }
  
  /**
   * For a known session, changed messages are saved and the client is always notified; otherwise
   * every session is checked and only changed ones are saved and reported.
   */
  private void messageRead(Map map) {
    String sessionid = (String) map.get("sessionid");
    SessionInfo session = sessions.get(sessionid);
    List messages;
    if(session != null) {
      messages = session.messageRead(map);
      if(!messages.isEmpty()) saveSessionMessages(session, messages);
      client.sessionUpdated(session);
    } else {
      Iterator<SessionInfo> it = sessions.values().iterator();
      while(it.hasNext()) {
        session = it.next();
        messages = session.messageRead(map);
        if(!messages.isEmpty()) {
          saveSessionMessages(session, messages);
          client.sessionUpdated(session);
        }
      }
    }
  }
  
  /**
   * Stops at the first session that reports a change, which may be either a single MessageInfo or
   * a non-empty List.
   */
  private void messageDelivered(Map map) {
    Iterator<SessionInfo> it = sessions.values().iterator();
    while(it.hasNext()) {
      SessionInfo session = it.next();
      Object object = session.messageDelivered(map);
      if(object instanceof MessageInfo) {
        saveSessionMessage(session, (MessageInfo) object);
        break;
      } else if(object instanceof List && !((List) object).isEmpty()) {
        saveSessionMessages(session, (List) object);
        break;
      }
    }
  }
  
  /**
   * The id may be a single id or a List of ids. Without a known session, all sessions are searched
   * and the first match ends the search. A code with bit 0x20 clear and not equal to 128 goes to
   * messageUpdated; anything else goes to messageQueueUpdated. For example, code 0x21 is a queue
   * update, while code 1 is a message update.
   */
  private void messageUpdated(Map map) {
    Object mid = map.get("id");
    MessageInfo messageInfo = null;
    SessionInfo session = null;
    String sessionid = (String) map.get("sessionid");
    if(sessionid != null) session = sessions.get(sessionid);
    if(session == null) {
      Iterator<SessionInfo> it = sessionsIterator();
      while(it.hasNext()) {
        session = it.next();
        if(mid instanceof List) {
          List<MessageInfo> messages = session.messageUpdated(map, (List) mid);
          if(messages.size() > 0) {
            for(int i = 0; i < messages.size(); i++) {
              MessageInfo message = messages.get(i);
              if((message.getCode() & 0x20) == 0 && message.getCode() != 128) {
                client.messageUpdated(message, session);
              } else {
                client.messageQueueUpdated(message);
              }
            }
            saveSessionMessages(session, messages);
            return;
          }
        } else {
          messageInfo = session.messageUpdated(map, (String) mid);
          if(messageInfo != null) {
            if((messageInfo.getCode() & 0x20) == 0 && messageInfo.getCode() != 128) {
              client.messageUpdated(messageInfo, session);
            } else {
              client.messageQueueUpdated(messageInfo);
            }
            saveSessionMessage(session, messageInfo);
            return;
          }
        }
      }
    } else {
      if(mid instanceof List) {
        List<MessageInfo> messages = session.messageUpdated(map, (List) mid);
        if(messages.size() > 0) {
          for(int i = 0; i < messages.size(); i++) {
            MessageInfo message = messages.get(i);
            if((message.getCode() & 0x20) == 0 && message.getCode() != 128) {
              client.messageUpdated(message, session);
            } else {
              client.messageQueueUpdated(message);
            }
          }
          saveSessionMessages(session, messages);
        }
      } else {
        messageInfo = session.messageUpdated(map, (String) mid);
        if(messageInfo != null) {
          if((messageInfo.getCode() & 0x20) == 0 && messageInfo.getCode() != 128) {
            // Only on this path, an update carrying status 1 refreshes the whole session instead
            // of the single message.
            Integer status = (Integer) map.get("status");
            if(status != null && status.intValue() == 1) {
              client.sessionUpdated(session);
            } else {
              client.messageUpdated(messageInfo, session);
            }
          } else {
            client.messageQueueUpdated(messageInfo);
          }
          saveSessionMessage(session, messageInfo);
        }
      }
    }
  }
	/*
	* Keeps the client-side picture of a messaging and telephony account: the own user's contact,
	* contacts indexed under several keys, a number and user-id index, and chat sessions. Loosely
	* typed event maps arrive in processState, messageDeleted and messageTyped, which update these
	* objects and then report each change through callbacks on client. Every contact passes through
	* addContactInfo, which merges duplicates into one object before indexing it. createSession
	* resolves party ids against the same indexes. Contact uploads are batched by a timer task that
	* keeps retrying while online until the latest list has been delivered.
	*/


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
				SessionInfo session = sessions.get(sessionid);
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
		SessionInfo session = sessions.get(sessionid);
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
				contactInfo = contacts.get(id);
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
				c = contacts.get(localid);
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
		ContactInfo contactInfo = contacts.get(id);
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
		return this.numbers.get(userid);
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
				contact = numbers.get(prefix + number);
			}
		}
		
		if (contact == null) {
			contact = numbers.get(number);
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
			contact = numbers.get(normalizePhoneNumber(number, client.getCountryCode()));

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
		ContactInfo contact = numbers.get(number);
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
	/*
	* Keeps the client's contact cache and the cache of per-service directory contacts, and exchanges
	* both with the server. setContacts merges an incoming contact list into the shared contacts map,
	* drops entries that are no longer listed, exports changed or new contacts, re-keys them by the
	* ids in the reply, and starts avatar uploads on a background thread. getServiceContacts answers
	* from a persisted per-service cache, refreshes it on background threads and tells a listener
	* about the results. Writes to the contacts map are wrapped in synchronized(contacts), and the
	* serviceid-keyed request set stops the same fetch from being sent twice at once.
	*/


    
    protected void setContacts(Collection<ContactInfo> contactList, boolean shared) throws Exception 
    {
    	// Contacts are exported to the server when the "exportContacts" property is Boolean.TRUE
    	// or the list is shared. Otherwise they are only registered locally through
    	// addContactInfo.
    	boolean export = Boolean.TRUE.equals(getProperty("exportContacts")) || shared;
    	Collection exported = new HashSet();    	
        HashSet localIds = new HashSet();
        
        for (Iterator<ContactInfo> itr = contactList.iterator(); itr.hasNext(); ) 
        {
            ContactInfo contact = itr.next();
            contact.setCountryCode(client.getCountryCode());
            
            String localid = contact.getLocalId();
            if (localid != null) 
            {
            	localIds.add(localid); 
                ContactInfo contactInfo = contacts.get(localid);
                if (contactInfo != null)
                {
                    contactInfo.setLocalId(localid);
                                
                    // A contact already known by local id is updated only when its freshly
                    // calculated hash differs from the stored one. In that case the custom details
                    // are copied and the hash is refreshed, and a contact the server already knows
                    // (global id set) is queued for re-export.
                    long hash = contact.calculateHash();
                    if (hash != contactInfo.getHash())
                    {
                        contactInfo.setCustomDetails(contact.getCustomDetails());
                        contactInfo.setHash();
                        
                        if (export && contactInfo.getGlobalId() != null)
                            exported.add(contactInfo);
                    }
                    // When exporting, a contact that has never been exported (no global id) is
                    // queued even if its hash has not changed. When not exporting, only the image
                    // file is refreshed.
                    if (export)
                    {
                        if (contactInfo.getGlobalId() == null)
                            exported.add(contactInfo);
                    }
                    else
                    {
                        contactInfo.setImageFile(contact.getImageFile());
                    }
                }
                else
                {
                    // A new local contact is cached under its local id with its hash stored, so
                    // the next call can detect changes.
                    contact.setHash();                    
                    synchronized(contacts) { contacts.put(localid, contact); }
                    if (export)
                        exported.add(contact);
                    else
                        addContactInfo(contact, false);
                }
            }
            else
            {
                // A contact without a local id is never matched against the cache. It is cached
                // only under getId when that is non-null.
                contact.setHash();                                
                if (export)
                    exported.add(contact);
                else
                    addContactInfo(contact, false);

                if (contact.getId() != null)
                	synchronized(contacts) { contacts.put(contact.getId(), contact); }
            }
        }
        
        toLog("setContacts: contactList=" + contactList.size() + " exported=" + exported.size() + " localIds=" + localIds.size());
        
        // If the list is non-empty but no entry carries a local id, pruning is skipped entirely,
        // so nothing is deleted.
        if (!localIds.isEmpty() || contactList.isEmpty()) // localIds is empty if all phone contacts were deleted 
	    {	        
	        Map map = new HashMap();
	        synchronized(contacts)
	        {
    	        for (Iterator it = contacts.keySet().iterator(); it.hasNext(); ) 
    	        {
    	        	String id = (String)it.next();
    	        	ContactInfo contactInfo = contacts.get(id);
    	        	// An entry survives when its key is its own global id, or when its local id
    	        	// arrived in this list. Every other entry becomes a candidate for removal.
    	        	if (id != null && 
    	        			(id.equals(contactInfo.getGlobalId()) || 
    	        					localIds.contains(contactInfo.getLocalId())))
    	        		continue;    	                	        	
    	        	map.put(id, contactInfo);
    	        }
	        }
	
	        HashSet todelete = new HashSet();
	        for (Iterator it = map.keySet().iterator(); it.hasNext(); )
	        {
	            String id = (String)it.next();
	            // A candidate is always removed from the cache. It is deleted outright only when
	            // its status is at most 0 and no other entry holds its global id under a different
	            // local id. Example: a candidate under "5" with global id "g1", where "g1" maps to
	            // a contact whose local id is also "5", is deleted. If "g1" maps to a contact with
	            // local id "7", it is kept.
	            synchronized(contacts) { contacts.remove(id); }
	                        
	            ContactInfo contactInfo = (ContactInfo)map.get(id);
	            ContactInfo other = contacts.get(contactInfo.getGlobalId());
	            
	            if (contactInfo.getStatus() <= 0 && (other == null || id == null || id.equals(other.getLocalId())))
	                todelete.add(contactInfo);
	        }
        
	        List ids = new ArrayList();
	        for (Iterator it = todelete.iterator(); it.hasNext(); )
	        {
	            ContactInfo contact = (ContactInfo)it.next();
	            // Global ids of the deleted contacts are collected, because only those are known
	            // to the server.
	            removeContactInfo(contact);
	            String id = contact.getGlobalId();
	            if (id != null)
	                ids.add(id);
            }
            
            // The server is told about deletions only in export mode. A purely local list never
            // reaches the server.
            if (export && !ids.isEmpty())
            {
                Map prms = new HashMap();
                prms.put("id", ids);            
    			sendIndication("deleteContacts", prms);                				        	        
            }    			    
	    }

        if (!exported.isEmpty())
        {
            List forUpload = new Vector();
            List list = new Vector();
            for (Iterator itr = exported.iterator(); itr.hasNext(); )
            {
                ContactInfo contact = (ContactInfo)itr.next();
                // Each exported contact is flattened to a map. "extid" carries the local id so the
                // reply can be matched back to the cached entry.
                Map map = new HashMap();
                map.put("id", contact.getGlobalId());
                map.put("name", contact.getName());
                map.put("extid", contact.getLocalId());
                map.put("userid", contact.getUserID());
                map.put("usinfo", contact.getCustomDetailsMap());
                map.put("info", contact.getUserDetailsMap());
                map.put("page", contact.getProperty("page"));

                map.put("serviceid", contact.getProperty("serviceid"));
                map.put("hash", contact.getHash());
                list.add(map);
            }
            Map prms = new HashMap();
            prms.put("list", list);
            prms.put("shared", shared);
            prms.put("country", client.getCountryCode());
            
    		// Blocks until the server replies, passing a timeout argument of 60000. The reply is
    		// read as a list of maps carrying "id" (the global id) and optionally "extid".
    		list = (List)sendCommand("exportContacts", prms, 60000);                				        	        
                                        
            ContactInfo contact = null;
            for (Iterator it = list.iterator(); it.hasNext(); )
            {
                Map map = (Map)it.next();
                                
                String extid = (String)map.get("extid");
                String id = (String)map.get("id");
                // The reply is matched by extid first, because a newly exported contact is still
                // keyed by its local id. It falls back to the global id.
                ContactInfo contactInfo = contacts.get(extid != null ? extid : id);
                if (contactInfo != null)
                {
                    contactInfo.updateProperties(map);

                    String localid = null;      
                    contact = contacts.get(id);
                    if (contact != null)
                        localid = contact.getLocalId();
        
                	// If no entry under the global id has a local id, the local-id key is dropped,
                	// so the contact will be found only under its global id.
                	if (localid == null && extid != null)
                        synchronized(contacts) { contacts.remove(extid); }
                                            
                    contact = addContactInfo(contactInfo, false); 
                    
                    toLog("contactInfo=" + contactInfo + " (" + contactInfo.hashCode() + ") id=" + contactInfo.getGlobalId() + 
                            " localid=" + contactInfo.getLocalId() + " contact=" + contact + 
                            " (" + contact.hashCode() + ") id=" + contact.getGlobalId() +                             
                            " id=" + id + " lid=" + localid);
                    
                    // If an entry under the global id had a different local id, that local-id key
                    // is dropped and the registered contact is stored under the global id.
                    if (localid != null && !id.equals(localid))
                    {
                        synchronized(contacts) { contacts.remove(localid); }
                        synchronized(contacts) { contacts.put(id, contact); }
                    }
                    
                    // An avatar is queued when the contact has a non-empty image file and the
                    // server properties give no positive image timestamp for it.
                    if (contact.getImageFile() != null && contactInfo.getImageTimestamp() <= 0 && contact.getImageFile().length() > 0)
                        forUpload.add(contact); 
                }
            }
            
            if (!forUpload.isEmpty())
                uploadIcons(forUpload);
            
	        // Only the last contact from the reply is passed to contactAdded.
	        if (contact != null)
	        {                
	            client.contactAdded(contact);
	        }            
        }

        // Saving and contactListUploaded run on every call, even when nothing was exported or
        // pruned.
        saveObjects();
        
        client.contactListUploaded();
    }

    /**
     * Uploads the given contacts one after another on a single new thread and returns at once. A
     * failure is logged and the loop moves to the next contact. When the cache holds a different
     * object under the same id, that object also gets the uploaded image file.
     */
    private void uploadIcons(List list)
    {
        final List part = list;

        Thread mloader = new Thread()
        {
            public void run() 
            {
                for (Object obj : part) 
                {
                    ContactInfo contact = (ContactInfo)obj;
                    try 
                    {
                        int status = putContactImage(contact);                        
                        ContactInfo contactInfo = contacts.get(contact.getId());
                        if (contactInfo != null && contact != contactInfo)                            
                            contactInfo.setImageFile(contact.getImageFile());                        
                        toLog("uploadIcon " + contact + " id=" + contact.getId() + " len=" + contact.getImageFile().length() + " status=" + status);
                    } 
                    catch (Exception e) 
                    {
                        toLog("uploadIcon " + contact + ": " + e);
                    }
                }
            }
        };
        mloader.start();
    }
    
    /**
     * Sent straight through the server connector with an empty parameter map.
     */
    protected void removeContacts() throws Exception 
    {
        server.sendIndication("removeContacts", new HashMap());        
    }
    
    /**
     * Sends only the name and user details as "setUserInfo", saves, and optionally pushes or
     * deletes the avatar through setAvatar.
     */
    protected void setUserInfo(ContactInfo contact, boolean withImage) throws Exception 
    {
        Map map = new HashMap();
        map.put("name", contact.getName());
        map.put("info", contact.getUserDetailsMap());  
        sendIndication("setUserInfo", map);  
        
        saveObjects();
        
        if (withImage)
            setAvatar(contact);
    }

    /**
     * There are three cases. The own contact sends its details as "setUserInfo". A contact with a
     * global id is updated. Any other contact is first matched to a stored one by user id, then by
     * local id; if that match has a global id it is adopted and the contact is updated, otherwise
     * a new contact is created.
     */
    protected void setContactInfo(ContactInfo contact, boolean withImage) throws Exception 
    {    
    	if (contact.equals(myInfo))
    	{
            sendIndication("setUserInfo", contact.getUserDetailsMap());
            myInfo.setUserDetails(contact.getUserDetails());
        }
        else if (contact.getGlobalId() != null)
        {        
			updateContact(contact);
        }
        else // We may have saved it already so let's try finding it to prevent duplicates
        {
            ContactInfo contactInfo = findContactByUserId(contact.getUserID());
            if (contactInfo == null)
                contactInfo = contacts.get(contact.getLocalId());

            if (contactInfo != null && contactInfo.getGlobalId() != null)
            {
                contact.setGlobalId(contactInfo.getGlobalId());
                updateContact(contact);
            }
            else
                createContact(contact, false);
        }
        
        saveObjects();
        
        if (withImage)
            setAvatar(contact);        

        // Contacts other than the own one are also written to every service that allows "write".
        if (!contact.equals(myInfo))
        	setServiceContact(contact);
    }

    /**
     * A contact with an avatar is uploaded on a background thread. Without an avatar, the own
     * avatar is deleted, or the file stored under the global id is deleted. A contact with neither
     * a global id nor an avatar causes no request.
     */
    private void setAvatar(ContactInfo contact) throws Exception
    {
        toLog("setAvatar " + contact + " hasAvatar=" + contact.hasAvatar() + " my=" + contact.equals(myInfo));
        
        if (contact.hasAvatar()) 
        {
            List list = new Vector();
            list.add(contact);
            uploadIcons(list);
        }
        else if (contact.equals(myInfo))
            deleteAvatar();
        else if (contact.getGlobalId() != null)
            deleteFile(contact.getGlobalId());
    }
      
	protected List getServices()
	{
		// If the own contact is not yet set, this waits one fixed 500 ms and then carries on
		// whether or not it has arrived.
		if (myInfo == null)
		{
			try {
				Thread.sleep(500);
			} catch (Exception x) {}
		}
		
		List services = myInfo.getList("services");		
		List list = new ArrayList();
		for (int i = 0; i < services.size(); i++)
		{
			Map service = (Map)services.get(i);
			Integer types = (Integer)service.get("types");
			// Services whose "types" has none of the low four bits set are skipped. Example: types
			// 16 gives 16 & 0xf = 0 and is skipped, while types 3 is kept.
			if (types == null || (types & 0xf) == 0)
				continue;
			list.add(service);
		}
		return list;
	}
	
	/**
	 * Returns the names, not the maps, of services whose "types" shares at least one bit with
	 * type. Example: type 2 matches types 3 but not types 4. It returns an empty list when there
	 * are no services.
	 */
	protected List getServices(int type)
	{
		List list = new ArrayList();
		List services = myInfo.getList("services");
        if (services != null)
        {
    		for (int i = 0; i < services.size(); i++)
    		{
    			Map service = (Map)services.get(i);
    			Integer types = (Integer)service.get("types");
    			if (types == null || (types & type) == 0)
    				continue;
    			list.add(service.get("name"));
    		}
        }
		return list;
	}
	
	/**
	 * A linear scan by name. It returns null when there is no services list or no match.
	 */
	protected String getServiceId(String serviceName)
	{
	    List services = myInfo.getList("services");
        if (services == null)
            return null;
	    for (int i = 0; i < services.size(); i++)
        {
            Map service = (Map)services.get(i);
            if (serviceName.equals(service.get("name")))
                return (String)service.get("serviceid");
        }
        return null;
	}
    
    /**
     * The reverse of getServiceId. It also returns null when there is no list or no match.
     */
    protected String getServiceName(String serviceid)
    {
        List services = myInfo.getList("services");
        if (services == null)
            return null;
        for (int i = 0; i < services.size(); i++)
        {
            Map service = (Map)services.get(i);
            if (serviceid.equals(service.get("serviceid")))
                return (String)service.get("name");
        }
        return null;
    }
        
	/**
	 * On first use this loads the persisted cache, falling back to an empty map if loading fails.
	 * With cached data for the service it returns the cached, locally filtered contacts
	 * immediately and may start a background refresh whose result goes to the listener. Without
	 * cached data it fetches synchronously.
	 */
	public List<ContactInfo> getServiceContacts(final String serviceid, final String prefix,
                                                final ServiceContactsListener listener) throws Exception
	{
        if (serviceContacts == null)
        {
            try
            {
                serviceContacts = (Map)loadObject("ServiceContacts");
            }
            catch (Exception x)
            {
                toLog("Loading ServiceContacts - " + x);
            }
            if (serviceContacts == null)
                serviceContacts = new HashMap();
        }
		// Only a prefix of two or more characters is sent to the server as a search. A single
		// character is filtered locally only.
		final boolean search = (prefix != null && prefix.length() > 1);
        final Map params = new HashMap();
        params.put("serviceid", serviceid);        	        
        if (search) // Multi-character search
            params.put("prefix", prefix);

		Object obj = serviceContacts.get(serviceid);
        List contacts;        
        
        if (obj instanceof Map)
        {
            contacts = new ArrayList(((Map) obj).values());
            int count = contacts.size();
            Long time = (Long)serviceContacts.get(serviceid + "_ts");
            long now = System.currentTimeMillis();
            String prevsearch = (String)serviceContactsSearch.get(serviceid);
            // A request is made for a search that does not extend the previous one (after "jo",
            // "joh" is local but "ja" is requested), or for no prefix when the timestamp is
            // missing or older than 30000 ms.
            if ((search && (prevsearch == null || !prefix.startsWith(prevsearch))) ||
                    (prefix == null || prefix.isEmpty()) && (time == null || now - time > 30000))
            {                                                
                // A non-search refresh asks only for changes "since" the last fetch when the cache
                // is non-empty and under 36000000 ms (10 hours) old, or holds over 2000 contacts
                // and is under 360000000 ms old. Otherwise the full list is requested.
                if (!search && time != null && (count > 0 && now - time < 36000000 || count > 2000 && now - time < 360000000))                
                    params.put("since", time);                    
                    
                new Thread()
                {
                    public void run()
                    {
    		            try
    		            {                            
                            List contacts = getServiceContacts(serviceid, params);
                            listener.serviceContactsUpdated(contacts, serviceid);
    		            }
    		            catch (Exception x)
    		            {
    		            	// On failure the remembered search is cleared so the next call
    		            	// requests again. A redirection is passed to the listener, and other
    		            	// errors are dropped.
    		            	serviceContactsSearch.remove(serviceid);
                            if (x instanceof RedirectionException)
                                listener.serviceAuthenticationRedirect(((RedirectionException)x).getLocation(), serviceid);
    		            }
                    }
                }.start();
            }
            
            // Filtering applies to any non-empty prefix, including a single character that
            // triggered no search.
            if (prefix != null && prefix.length() > 0)
            {
                List result = new ArrayList();
            	boolean isnumber = true;
            	// A prefix that parses as a long, such as "0123", is also matched against the
            	// contact's phone numbers.
            	try {
            		Long.parseLong(prefix);
            	}
            	catch (Exception x) {                    
            		isnumber = false;
            	}
            	
            	String pref = prefix.toLowerCase();
                for (Iterator itr = contacts.iterator(); itr.hasNext(); )
            	{
                    ContactInfo contact = (ContactInfo)itr.next();
                    String name = contact.toString().toLowerCase();
                    String desc = contact.getDescription();

                    // A contact matches when its name starts with the prefix, when any word after
                    // a space in the name starts with it, or when its description starts with it.
                    if ((isnumber && contact.findPhoneNumbers(pref).length() > 0) ||
                            name.startsWith(pref) ||
                            name.contains(" " + pref) ||
                            (desc != null && desc.toLowerCase().startsWith(pref)))
                    {
                        result.add(contact);
                    }
                }
                contacts = result;
            }
        }
        else
        {
            // With no cached map, exceptions from the fetch, including redirection, reach the
            // caller.
            contacts = getServiceContacts(serviceid, params);
        }

        // The prefix is remembered only for searches. Any other call clears it, so the next search
        // always goes to the server.
        if (search)
            serviceContactsSearch.put(serviceid, prefix);
        else
            serviceContactsSearch.remove(serviceid);
		
		return contacts;
	}

    private List<ContactInfo> getServiceContacts(String serviceid, Map params) throws Exception
    {
        toLog("getServiceContacts serviceid=" + serviceid + " params=" + params + " sr=" + serviceContactsRequest);

        // The cached map for the service is reused so that incremental and search replies are
        // merged into it.
        Object obj = serviceContacts.get(serviceid);
        if (!(obj instanceof Map))
            obj = new HashMap();
        Map contactsMap = (Map)obj;

        // A second request for a service already in flight gets an empty list instead of waiting.
        if (serviceContactsRequest.contains(serviceid)) // don't send twice
            return new ArrayList();
        serviceContactsRequest.add(serviceid);

        Object result;
        try
        {
            result = sendCommand("getServiceContacts", params, 60000);
            // The in-flight mark is cleared on both success and failure, so one failure does not
            // block later requests.
            serviceContactsRequest.remove(serviceid);
        }
        catch (Throwable x)
        {
            serviceContactsRequest.remove(serviceid);
            throw x;
        }

		if (result instanceof List)
		{
            // Only a full fetch (no "prefix" and no "since") replaces the cached map. Incremental
            // and search replies are merged into it.
            if (!params.containsKey("prefix") && !params.containsKey("since"))
                contactsMap.clear();

			List contacts = new ArrayList();
			List list = (List)result;
            for (int i = 0; i < list.size(); i++)
            {
                ContactInfo contact = new ContactInfo((Map)list.get(i));
                // A returned contact with an empty name is treated as a deletion and removed from
                // the cache.
                if ("".equals(contact.getName()))
                    contactsMap.remove(contact.getId());
                else
                {
                    contact.setProperty("serviceid", serviceid);

                    contactsMap.put(contact.getId(), contact);
                    contacts.add(contact);
                }
            }
            serviceContacts.put(serviceid, contactsMap);
            // The cache and its timestamp are saved after every list reply. A save failure is only
            // logged and the result is still returned.
            serviceContacts.put(serviceid + "_ts", System.currentTimeMillis());
            try
            {
                saveObject("ServiceContacts", serviceContacts);
            }
            catch (Exception x)
            {
                toLog("Saving ServiceContacts - " + x);
            }

            // A search returns only this reply's matches. Other requests return the whole merged
            // cache.
            return params.containsKey("prefix") ? contacts : new ArrayList(contactsMap.values());
		}
		else
        {
    		// Any reply that is not a list is read as a map whose "location" is thrown as a
    		// RedirectionException.
    		Map map = (Map)result;
    		String location = (String)map.get("location");    		

    		throw new RedirectionException(location);
        }
    }
	
	protected void setServiceContact(String serviceid, ContactInfo contact) throws Exception
	{
	    Map prms = new HashMap();
	    prms.put("serviceid", serviceid);
	    prms.put("id", contact.getId());
	    prms.put("userid", contact.getUserID());
	    prms.put("name", contact.getName());
	    prms.put("usinfo", contact.getCustomDetailsMap());
        Map map = (Map)sendCommand("setServiceContact", prms);                        

		// A "location" in the reply means the service needs authentication elsewhere, so it is
		// thrown to the caller.
		String location = (String)map.get("location");
		if (location != null)
			throw new RedirectionException(location);		
	}
    
    protected void setServiceContact(ContactInfo contact) throws Exception
    {
    	// Sends the cached instance for this id when there is one, so the stored details are the
    	// ones written.
    	ContactInfo contactInfo = contacts.get(contact.getId());
    	if (contactInfo == null)
            contactInfo = contact;
    	
        List services = getServices();
        for (int i = 0; i < services.size(); i++)
		{
			Map service = (Map)services.get(i);
			String options = (String)service.get("options");
			if (options == null ||
                    !options.contains("write"))
			    continue;
			
        	// A redirection ends the loop and reaches the caller. Other failures are logged and
        	// the next writable service is still tried.
        	try
        	{
        	    setServiceContact((String)service.get("serviceid"), contactInfo);
        	}
        	catch (RedirectionException x)
        	{
        	    throw x;
			}
			catch (Exception x)
			{
				toLog(x);
			}
		}
    }
	
	protected void deleteServiceContact(String serviceid, ContactInfo contact) throws Exception
	{
	    Map prms = new HashMap();
	    prms.put("serviceid", serviceid);
	    prms.put("id", contact.getId());
	    prms.put("userid", contact.getUserID());
        Map map = (Map)sendCommand("deleteServiceContact", prms);    
        String location = (String)map.get("location");
        if (location != null)
            throw new RedirectionException(location);
	}

    /**
     * Unlike setServiceContact, any exception from one service stops the loop and reaches the
     * caller.
     */
    protected void deleteServiceContact(ContactInfo contact) throws Exception
    {
        List services = getServices();
        for (int i = 0; i < services.size(); i++)
        {
            Map service = (Map)services.get(i);
            String options = (String)service.get("options");
            if (options == null || !options.contains("delete"))
                continue;

            deleteServiceContact((String)service.get("serviceid"), contact);
        }
    }

    protected void serviceContactDeleted(Map parameters)
    {
        // Does nothing until the service cache has been loaded.
        if (serviceContacts == null)
            return;

        String serviceid = (String)parameters.get("serviceid");
        String contactid = (String)parameters.get("contact_id");
        Map map = (Map)serviceContacts.get(serviceid);
        try
        {
            // Saves only when the contact was actually in the cache.
            if (map != null && map.remove(contactid) != null)
                saveObject("ServiceContacts", serviceContacts);
        }
        catch (Exception x)
        {
            toLog("Saving ServiceContacts - " + x);
        }
    }

    public List<ContactInfo> getBlockedContacts()
    {
        // The set removes duplicates of contacts reachable under both a local and a global id.
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            if (contact.isBlocked())
                set.add(contact);
        }
        return new ArrayList(set);
    }
    
    public List getContacts()
    {
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            // Leaves out contacts with an empty name and the user's own entry.
            if (contact.getName().length() > 0 && !getUserId().equals(contact.getUserID()))
                set.add(contact);
        }
        return new ArrayList(set);
    }
    
    /**
     * Every group with this name contributes its members, resolved through numbers. Members with
     * no contact there are skipped.
     */
    public List getContacts(String groupName)
    {
        List list = new ArrayList();
        for (Iterator itr = contactgroups.values().iterator(); itr.hasNext(); )
        {
            Map map = (Map)itr.next();
            if (groupName.equals(map.get("name")))
            {
                List members = (List)map.get("members");
                for (Iterator itr2 = members.iterator(); itr2.hasNext(); )
                {
                    ContactInfo contact = numbers.get(itr2.next());
                    if (contact != null)                        
                        list.add(contact);
                }
            }
        }
        return list;
    }
    
    public List<String> getDepartments()
    {
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            // Only user and phone contacts with a non-empty "Department" detail contribute, each
            // department once.
            if (contact.isUser() || contact.isPhone())
            {
            	ContactInfo.Detail detail = contact.getUserDetail("Department");
                if (detail != null && !detail.toString().isEmpty()) set.add(detail.toString());
            }
        }
        return new ArrayList(set);
    }
    
    public List<ContactInfo> getDepartmentUsers()
    {
        // Uses the own contact's department and returns an empty list when it has none.
        ContactInfo.Detail detail = myInfo.getUserDetail("Department");
        if (detail != null && !detail.toString().isEmpty()) return getDepartmentUsers(detail.toString());
        return new ArrayList();
    }
    
    
    /**
     * The department is compared case-insensitively, and the own user is left out.
     */
    public List<ContactInfo> getDepartmentUsers(String department)
    {
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            if ((contact.isUser() || contact.isPhone()) && !getUserId().equals(contact.getUserID()))
            {
            	ContactInfo.Detail detail = contact.getUserDetail("Department");
            	if (detail != null && department.equalsIgnoreCase(detail.toString()))
            		set.add(contact);
            }
        }
        return new ArrayList(set);
    }

    public List getSessions(String prefix)
    {
		// A prefix containing a space is split into first-name and last-name parts. Example: "john
		// sm" gives p1 "john" and p2 "sm", while "john " is trimmed to "john". A leading space
		// gives n = 0 and no split.
		String p1 = null, p2 = null;
		if (prefix.length() > 0)
		{
			prefix = prefix.toLowerCase();
			int n = prefix.indexOf(' ');
			if (n == prefix.length() -1)
				prefix = prefix.substring(0, n);
			else if (n > 0)
				{
				p1 = prefix.substring(0, n);
				p2 = prefix.substring(n+1);
				}
		}
		
		List al = new ArrayList();
        for (Iterator<SessionInfo> it = sessionsIterator(); it.hasNext(); ) 
        {
        	SessionInfo session = it.next();
            // Sessions with status 10 are never listed.
            if (session.getStatus() == 10) continue;
            		
            if (prefix.length() == 0) al.add(session);
            else
            {
                String name = session.toString().toLowerCase();                
                // A session matches when its name starts with the whole prefix or has a word
                // starting with it. Otherwise, with a split prefix, the first word must start with
                // p1 and the rest with p2. Example: "jo sm" matches "john smith".
                if (name.startsWith(prefix) || name.contains(" " + prefix))
                	al.add(session);
                else if (p1 != null)
                {
                	int m = name.indexOf(' ');
                	if (m > 0)
                	{
                		String fname = name.substring(0, m);
                		String sname = name.substring(m+1);
                		if (fname.startsWith(p1) && sname.startsWith(p2)) al.add(session);
                	}
                }
            }
        }
        return al;
    }

    /**
     * Removes duplicates by equals, keeping the first occurrence, then sorts by natural order. If
     * the elements cannot be compared, the exception is ignored and the deduplicated list is
     * returned unsorted.
     */
    private List getSorted(Iterator itr)
    {
        List list = new ArrayList();
        while (itr.hasNext()) 
        {
            Object obj = itr.next();
            if (!list.contains(obj))
                list.add(obj);
        }
        try {
            Collections.sort(list);
        } catch (Exception x) {
        }
        return list;
    }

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

	    SessionInfo sessionInfo = sessions.get(sessionid);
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
	SessionInfo sessionInfo = sessions.get(sessionid);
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

	SessionInfo sessionInfo = sessions.get(sessionid);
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
	SessionInfo sessionInfo = sessions.get(sessionid);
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
		ContactInfo contactInfo = numbers.get(userid);
		if (contactInfo != null) {
		    removeContactInfo(contactInfo);
		}
	    }
	}
    }

    protected void removeContact(String id) {
	ContactInfo contactInfo = contacts.get(id);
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
	    makeCall(sessionInfo.getParties().get(0), video);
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
	    String number = sessionInfo.getPartyNumbers().get(0);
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
