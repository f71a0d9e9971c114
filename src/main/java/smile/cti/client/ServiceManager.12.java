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
package smile.cti.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import smile.util.Utils;

public abstract class ServiceManager  {
  
  protected ClientConnector client;
  protected ServerConnector server;
  protected FileLoader fileLoader;
  private Map localProperties;
  private ContactInfo myInfo;
  /**
   * Local clock minus server clock, taken from the "systime" event field. For example, a local
   * time of 1000500 and a server time of 1000000 give 500.
   */
  private long deltaTime;
  /**
   * Sessions keyed by session id; fileLoaded scans this map while holding its monitor.
   */
  private Map<String, SessionInfo> sessions;
  /**
   * Gates automatic file downloads and the delivery report sent for a single incoming message.
   */
  private boolean online;
  /**
   * Keyed by file path; an entry is dropped once that path is loaded, refreshed as an avatar or
   * written by saveFile.
   */
  private Map<String, File> tmpFiles;
  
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
      List<MessageInfo> newmess = (List<MessageInfo>) sessionInfo.addMessages(messages, b);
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
          ContactInfo contactInfo = (ContactInfo) sessionInfo.removeParty(parties[i]);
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
          ContactInfo contactInfo = (ContactInfo) findContact(parties[i]);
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
          ContactInfo contactInfo = (ContactInfo) sessionInfo.removeParty(parties[i]);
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
          ContactInfo contactInfo = (ContactInfo) findContact(parties[i]);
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
    if(sessionid != null) session = (SessionInfo) sessions.get(sessionid);
    if(session == null) {
      Iterator<SessionInfo> it = sessionsIterator();
      while(it.hasNext()) {
        session = (SessionInfo) it.next();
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
}
