/*
 * Keeps a client's sessions, messages and profile settings, saves them as serialized objects
 * (encrypted when a cipher is configured), and sends user actions to the server as indications or
 * commands. Message history is paged by merging locally stored messages with server results. Chat
 * and call searches start from local data and can run a background server query whose larger
 * result replaces the cached one. loadKeyStore must run before any encrypted load or save, and
 * filedir and localProperties must be set before the name-based loadObject and saveObject are
 * used. Server loading happens only while both startedOnline and online are true.
 */
package smile.cti.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager
{
  protected ClientConnector client;

  private Map localProperties;

  private ContactInfo myInfo;
  private File filedir;
  /**
   * Page size for history requests: the default count when loading without a time bound, and the
   * limit sent with server message searches.
   */
  private int messagesByRequest = 25;

  /**
   * Sessions keyed by session id; mailRead uses it to resolve a session from an email's own
   * session id.
   */
  private Map<String, SessionInfo> sessions;

  private boolean startedOnline;
  private boolean online;

  /**
   * Filled by loadKeyStore; getCipher reads its "fkey" entry, so encrypted loads and saves fail
   * until it is loaded.
   */
  private KeyStore keyStore;
  private char[] pass;

  /**
   * Cached result of the first chat query since the last reset; later queries only filter this
   * list, and it is cleared when the query drops below two characters.
   */
  private List searhChatsResult;
  private List searhCallsResult;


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
      sessionInfo = (SessionInfo)sessions.get(sessionid);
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
      SessionInfo sessionInfo = (SessionInfo)list.get(i);
      checkAvatar(sessionInfo);
      try {
        loadAvatar(sessionInfo);
      } catch (Exception e) {
      }
    }
    // Contacts
    List<ContactInfo> contacts = getSorted(contactsIterator());
    for (int i = 0; i < contacts.size(); i++) {
      ContactInfo contactInfo = (ContactInfo)contacts.get(i);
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
        MessageInfo message = getMessageInfo((Map)mess.get(i), sessionInfo);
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
}
