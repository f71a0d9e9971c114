package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ServiceManager
{
  protected ClientConnector client;
  protected ServerConnector server;
  
  private List<LineInfo> lines;
  private Map localProperties;
  private ContactInfo myInfo;
  
  private File filedir;
  private Map<String, SessionInfo> sessions; // <sessionid, SessionInfo>
  private boolean online;
  private List subjects;
  private List tags;
 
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
      SessionInfo session = (SessionInfo)sessions.get(sessionid);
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
    SessionInfo sessionInfo = (SessionInfo)sessions.get(sessionid);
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
    SessionInfo sessionInfo = (SessionInfo)sessions.get(id);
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
    SessionInfo session = (SessionInfo)sessions.get(sessionId);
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
}
