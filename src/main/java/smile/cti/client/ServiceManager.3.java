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
package smile.cti.client;
import com.smile.telephony.ToneGenerator;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import smile.util.ConnectionInfo;

public abstract class ServiceManager
{   
    protected ClientConnector client;
    protected ServerConnector server;
    /**
     * Gets its server address and credentials only in initProfile, so it has no usable settings
     * until a profile has been received.
     */
    protected FileLoader fileLoader;

    /**
     * Settings saved by saveProperties, keyed by strings such as server, login, proxy, signout,
     * encrypt_data, localcopy, password and termpass (both char[]) and passwords (a map from login
     * to password hash).
     */
    private Map localProperties;
    /**
     * The "service" section of the last loadObjects reply that had one.
     */
    private Map serviceProperties;
    private ContactInfo myInfo;
    private String userlogin;
    private String serverAddr;
    /**
     * Local clock minus server clock in milliseconds, e.g. local 1000500 and server 1000000 give
     * 500.
     */
    private long deltaTime;
    /**
     * -1 means the local objects are not yet known; signIn polls until it changes and takes the
     * background online path only when it is positive.
     */
    private long lastSavedTime = -1;
    /**
     * Sent as "since" by initOnline; 0 asks the server for a full load.
     */
    private long lastSavedTimeBak;

    /**
     * Stays null until objects are loaded, which signIn, logIn and initOffline test;
     * getSessionByPhoneNumber looks up user ids here.
     */
    private Map<String, ContactInfo> numbers;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private Map<String, Map> contactgroups;

    /**
     * Set once initOnline completes; a later signIn that registers returns 2 at once instead of
     * loading again.
     */
    private boolean startedOnline;
    private boolean online;
    private List providers;

    /**
     * The password of the last registration attempt, kept whether or not it succeeded.
     */
    private char[] pass;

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
            if(enc != null)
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
    private boolean offline;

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
        return (SessionInfo) sessions.get(id);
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
            sessionInfo = (SessionInfo) sessions.get(sessionid);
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
        SessionInfo sessionInfo = (SessionInfo) sessions.get(id);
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
            ContactInfo contact = (ContactInfo) numbers.get(userid);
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
            session = (SessionInfo) sessions.get(number);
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

}
