/*
 * Adapts the generic service manager to a PBX server. Server notifications about users, phones,
 * groups, channels and conferences become contact and group changes that are reported to the
 * client. A map from server line ids to local lines lets server-side call states drive the local
 * line display. processCommand is the entry point for notifications, and setContactGroup attaches
 * contacts to groups. Outgoing actions go through follow-me checks, prefixed dial strings or
 * indications to the server. User state 1 or 4 is reported as 5 while trunks are disabled.
 */
package smile.cti.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smile.cti.phone.Line;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Keeps its own group list and server line map, and overrides the base getGroups and getGroup so
 * that every group lookup uses that list.
 */
public class PbxServiceManager extends ServiceManager
{
  /**
   * Holds the server groups, the built-in Telephones group and conference groups built from
   * selectors. Lookups scan it in order by id, so on duplicate ids the first entry wins.
   */
  private List<ContactGroup> groups = new ArrayList<ContactGroup>();
  /**
   * Set from the ext of an owner state message that carried alerted entries, and cleared on each
   * new connection. answerCall dials it after the pickup prefix.
   */
  private String forwardedExtension;
  
  /**
   * The SIP message connector is installed as the server connector and auto-answer is enabled
   * before any command can be processed.
   */
  public PbxServiceManager(ClientConnector client) throws Exception
  {
    super(client);
    setServerConnector(new SIPMessageConnector(this, "SERVER"));
    setAllowAutoanswer(true);
    toLog("PbxServiceManager created");
  }
  
  @Override
  public void processCommand(String method, Map parameters) throws Exception
  {
    // A stateChanged that carries a userid is a user's call state and goes to the base handler
    // under the name "state". Without a userid it targets a conference group by oid.
    if(method.equals("stateChanged"))
    {
      String user = (String) parameters.get("userid");
      if(user != null)
      {
        if(user.equals(getUserId()))
        {
          Boolean b = (Boolean) getOwnerProperties().get("fwdall");
          if(b != null && b.booleanValue())
          {
            Integer state = (Integer) parameters.get("state");
            if(state.intValue() == 7 || state.intValue() == 8)
            {
              List list = (List) parameters.get(state.intValue() == 7 ? "alerted" : "connected");
              if(list != null)
              {
                Map map = (Map) list.get(0);
                if(map != null)
                {
                  String s = (String) map.get("party");
                }
              }
            }
          }
        }
        // This runs for every user id, not only the owner.
        super.processCommand("state", parameters);
      }
      else
      {
        // No userid means a conference notification. An oid that is missing, unknown or not a
        // ConferenceGroup is ignored, because getGroup(null) returns null and instanceof fails on
        // null.
        String oid = (String) parameters.get("oid");
        Integer state = (Integer) parameters.get("state");
        ContactGroup group = getGroup(oid);
        if(group instanceof ConferenceGroup)
          ((ConferenceGroup) group).setState(state);
      }
    }
    else if(method.equals(METHOD_CONFERENCE_UPDATE))
    {
      // Conference updates for oids that are not known conference groups are passed to the base
      // conference handler.
      String oid = (String) parameters.get("oid");
      ContactGroup group = getGroup(oid);
      if(group instanceof ConferenceGroup)
      {
        String number = (String) parameters.get("number");
        String status = (String) parameters.get("status");
        Integer state = (Integer) parameters.get("state");
        // State and party status are applied independently, so a message may carry either one or
        // both.
        if(state != null)
          ((ConferenceGroup) group).setState(state);
        if(status != null)
          ((ConferenceGroup) group).setPartyStatus(number, status);
      }
      else
        super.processConferenceUpdate(parameters);
    }
    else if(method.equals(METHOD_EXTENSION_CREATED))
    {
      // Only extensions of these kinds become contacts; other kinds are dropped without notice.
      String kind = (String) parameters.get("kind");
      if("channel".equals(kind) || "hunting".equals(kind) || "unit".equals(kind) || "selector".equals(kind))
        addContactInfo(parameters);
    }
    else if(method.equals(METHOD_OBJECT_CREATED))
    {
      String kind = (String) parameters.get("kind");
      // Users and phones become contacts, and group-like kinds become permanent groups whose
      // members are resolved before the client is told about the group.
      if("user".equals(kind) || "phone".equals(kind))
        addContactInfo(parameters);
      else if("users".equals(kind) || "unit".equals(kind) || "equipment".equals(kind) || "hunting".equals(kind) || "chatchannel".equals(kind) || "selector".equals(kind))
      {
        ContactGroup group = new ContactGroup(parameters);
        group.setPermanent(true);
        List list = (List) parameters.get("members");
        if(list != null)
        {
          updateGroupMembers(group, list);
          parameters.put("members", list);
        }
        addGroup(group);
      }
    }
    else if(method.equals(METHOD_OBJECT_UPDATED))
    {
      String kind = (String) parameters.get("kind");
      if("user".equals(kind) || "phone".equals(kind))
      {
        // An update for an unknown userid is treated as a creation.
        String userid = (String) parameters.get("userid");
        ContactInfo contact = findContact(userid);
        if(contact == null)
          addContactInfo(parameters);
        else
        {
          // The owner's own group membership is never moved here; only other contacts switch
          // groups.
          if(!userid.equals(getUserId()))
          {
            String groupid = (String) parameters.get("groupid");
            String prevgroupid = (String) contact.getProperty("groupid");
            // The contact is moved only when groupid actually changed. It joins the new group
            // first and then leaves the previous one, and either group may be missing.
            if(groupid != null && !groupid.equals(prevgroupid))
            {
              ContactGroup group = getGroup(groupid);
              if(group != null)
                group.add(contact);
              if(prevgroupid != null)
              {
                group = getGroup(prevgroupid);
                if(group != null)
                  group.remove(contact);
              }
            }
          }
          // Properties are updated after the move because prevgroupid must be read from the old
          // properties; updating first would make it equal the new groupid.
          contact.updateProperties(parameters);
          client.contactStatusChanged(contact);
        }
      }
      else if("users".equals(kind) || "unit".equals(kind) || "equipment".equals(kind) || "hunting".equals(kind) || "chatchannel".equals(kind) || "selector".equals(kind))
      {
        String oid = (String) parameters.get("oid");
        ContactGroup group = getGroup(oid);
        // An unknown oid creates the group, so an update also serves as a creation.
        boolean isnew = (group == null);
        if(isnew)
        {
          group = new ContactGroup(parameters);
          group.setPermanent(true);
        }
        else
        {
          group.setProperties(parameters);
          // When the updated group is the owner's group, its pmask is copied to the owner and the
          // features it does not allow are stripped.
          if(group.getId().equals(getOwner().getProperty("groupid")))
            updateContactProperties(getOwner(), group);
        }
        List list = (List) parameters.get("members");
        if(list != null)
        {
          group.getMembers().clear();
          updateGroupMembers(group, list);
          parameters.put("members", list);
        }
        // A new group is added, and the client notified, only after its members are filled.
        if(isnew)
          addGroup(group);
      }
      else if("channel".equals(kind))
      {
        // An update to a known channel whose members list omits the owner's user id removes the
        // channel contact. An update without a members list leaves it in place.
        String oid = (String) parameters.get("oid");
        ContactInfo contact = findContact(oid);
        if(contact == null)
          addContactInfo(parameters);
        else
        {
          List list = (List) parameters.get("members");
          if(list != null)
          {
            if(!list.contains(getUserId()))
            {
              removeContact(oid);
            }
          }
        }
      }
      
    }
    else if(method.equals(METHOD_OBJECT_DELETED))
    {
      String kind = (String) parameters.get("kind");
      if("user".equals(kind) || "phone".equals(kind))
        contactDeleted(parameters);
      else if("users".equals(kind) || "unit".equals(kind) || "equipment".equals(kind) || "hunting".equals(kind) || "chatchannel".equals(kind) || "selector".equals(kind))
      {
        String oid = (String) parameters.get("oid");
        removeGroup(oid);
      }
      else if("channel".equals(kind))
        removeContact((String) parameters.get("oid"));
    }
    else if(method.equals(METHOD_EXTENSION_DELETED))
      removeContact((String) parameters.get("oid"));
    else
      super.processCommand(method, parameters);
  }
  
  /**
   * Copies the group's pmask to the contact and removes each feature whose bit is clear. It uses
   * the GROUP_ deny bits, not the per-user ones. Example: pmask 0x0500 has 0x0100 and 0x0400 set,
   * so pickupdeny and busyoverdeny stay, while monitordeny (0x0800), recording (0x4000) and
   * voicemail (0x8000) are removed. Features are only ever removed, never added.
   */
  private void updateContactProperties(ContactInfo contact, ContactGroup group)
  {
    Integer pmask = (Integer) group.getProperty("pmask");
    // A group without pmask leaves the contact unchanged.
    if(pmask == null)
      return;
    contact.setProperty("pmask", pmask);
    Map features = contact.getPropertiesMap("features");
    if(features != null)
    {
      if((pmask.intValue() & GROUP_PICKUPDENY) == 0)
        features.remove("pickupdeny");
      if((pmask.intValue() & GROUP_BUSYOVERDENY) == 0)
        features.remove("busyoverdeny");
      if((pmask.intValue() & GROUP_MONITORDENY) == 0)
        features.remove("monitordeny");
      if((pmask.intValue() & RECORDING) == 0)
        features.remove("recording");
      if((pmask.intValue() & VOICEMAIL) == 0)
        features.remove("voicemail");
    }
  }
  
  /**
   * Builds a contact from server data, gives it status 4 and attaches it to groups. It then
   * registers it as shared through the overriding addContactInfo below.
   */
  private void addContactInfo(Map map)
  {
    ContactInfo contact = new ContactInfo(map);
    contact.setStatus(4);
    setContactGroup(contact);
    super.addContactInfo(contact, true);
  }
  
  /**
   * Without a groupid, only contacts that have a kind join the group found by
   * getGroup("Telephones"). With a groupid, the contact joins the group with that id and takes
   * that group's name. It also joins every other group whose parties list holds its number, so one
   * contact can land in several groups.
   */
  protected void setContactGroup(ContactInfo contact)
  {
    String groupid = (String) contact.getProperty("groupid");
    if(groupid == null)
    {
      if(contact.getProperty("kind") != null)
      {
        ContactGroup group = getGroup("Telephones");
        if(group != null)
          group.add(contact);
      }
    }
    else
      for(int i = 0; i < groups.size(); i++)
      {
        ContactGroup group = groups.get(i);
        if(group.getId().equals(groupid))
        { 
          contact.setProperty("group", group.getName());
          group.add(contact);
        }
        else
        {
          List parties = (List) group.getProperty("parties");
          if(parties != null && parties.contains(contact.getNumber()))
            group.add(contact);
        }
      }
  }
  
  @Override
  protected void initObjects(Map map) throws Exception
  {
    super.initObjects(map);
    List groups = (List) map.get("groups");
    if(groups != null)
    {
      initGroups(groups);
      // Existing contacts are regrouped only after initGroups has rebuilt the list, because
      // setContactGroup searches that list.
      for(Iterator itr = contactsIterator(); itr.hasNext(); )
        setContactGroup((ContactInfo) itr.next());
    }
    List selectors = (List) map.get("selectors");
    // Selectors are appended after initGroups, which clears the list, so conference groups survive
    // the rebuild.
    if(selectors != null)
      initSelectors(selectors);
    int state = super.getUserState();
    // The initial state is pushed to the client only when it is 1 or 4, and becomes 5 when trunks
    // are disabled.
    if(state == 1 || state == 4)
      client.stateChanged(isTrunksDisabled() ? 5 : state);
  }
  
  /**
   * After the base class adds the contact, status -1 on users and phones becomes 4; other contacts
   * keep -1.
   */
  @Override
  protected ContactInfo addContactInfo(ContactInfo contactInfo, boolean shared)
  {
    ContactInfo contact = super.addContactInfo(contactInfo, shared);
    int status = contact.getStatus();
    if(status == -1 && (contact.isUser() || contact.isPhone()))
      contact.setStatus(4);
    return contact;
  }
  
  /**
   * Replaces the whole list. The owner's group pmask is applied as soon as that group is read. The
   * Telephones group is appended last, so groups from the server come first in every scan.
   */
  protected void initGroups(List list)
  {
    groups.clear();
    Iterator itr = list.iterator();
    while(itr.hasNext())
    {
      Map map = (Map) itr.next();
      ContactGroup group = new ContactGroup(map);
      groups.add(group);
      if(group.getId().equals(getOwner().getProperty("groupid")))
        updateContactProperties(getOwner(), group);
    }
    ContactGroup phones = new ContactGroup("Telephones");
    phones.setPermanent(true);
    groups.add(phones);
  }
  
  /**
   * Each selector becomes a permanent ConferenceGroup, so stateChanged and conferenceUpdate
   * notifications with its oid reach it through getGroup.
   */
  private void initSelectors(List selectors)
  {
    for(int i = 0; i < selectors.size(); i++)
    {
      Map map = (Map) selectors.get(i);
      ConferenceGroup group = new ConferenceGroup(map);
      group.setPermanent(true);
      List list = (List) map.get("members");
      if(list != null)
      {
        updateGroupMembers(group, list);
        map.put("members", list);
      }
      groups.add(group);
    }
  }

  /**
   * Returns the live list rather than a copy, so callers see later additions and removals.
   */
  @Override
  public List<ContactGroup> getGroups()
  {
    return groups;
  }
  
  @Override
  protected ContactGroup getGroup(String groupid)
  {
    // A null id matches nothing, which lets callers pass missing map values straight in.
    if(groupid == null)
      return null;
    for(int i = 0; i < groups.size(); i++)
    {
      ContactGroup group = groups.get(i);
      if(group.getId().equals(groupid))
        return group;
    }
    return null;
  }

  /**
   * The client is notified only after the group is in the list, so a getGroups call from the
   * listener already finds it.
   */
  protected void addGroup(ContactGroup group)
  {
    groups.add(group);
    client.groupAdded(group);
  }
  
  /**
   * Removes only the first group with that id and notifies the client; an unknown id does nothing.
   */
  protected void removeGroup(String groupid)
  {
    for(int i = 0; i < groups.size(); i++)
    {
      ContactGroup group = groups.get(i);
      if(group.getId().equals(groupid))
      {
        groups.remove(i);
        client.groupRemoved(group);
        break;
      }
    }
  }
  
  /**
   * Rebuilds the members from party numbers. Each number gets the owner's branch prefix, the owner
   * is skipped, and parties without a known contact get a bare ContactInfo so the group still
   * lists them. Example: with prefix "b" and party "200", the contact "b200" is looked up.
   */
  private void updateGroupMembers(ContactGroup group, List list)
  {
    group.getMembers().clear();
    String prefix = getBranchPrefix();
    for(int j = 0; j < list.size(); j++)
    {
      String party = prefix + (String) list.get(j);
      if(party.equals(getUserId()))
        continue;
      ContactInfo contact = findContact(party);
      if(contact != null)
        group.add(contact);
      else
        group.add(new ContactInfo(party));
    }
  }
  
  /**
   * The prefix is the part of the owner's user id before the first occurrence of its number.
   * Example: user id "x12" with number "12" yields "x". If the number starts the id or does not
   * occur in it, the result is empty.
   */
  public String getBranchPrefix()
  {
    ContactInfo myInfo = getOwner();
    int n = myInfo.getUserID().indexOf(myInfo.getNumber());
    return n > 0 ? myInfo.getUserID().substring(0, n) : "";
  }

  /**
   * New contacts with status -1 are created with status 4.
   */
  @Override
  public String createContact(ContactInfo contact, boolean shared) throws Exception
  {
    if(contact.getStatus() == -1)
      contact.setStatus(4);
    return super.createContact(contact, shared);
  }
  
  /**
   * Status 3 is stored as 4 on update.
   */
  @Override
  public void updateContact(ContactInfo contact) throws Exception
  {
    if(contact.getStatus() == 3)
      contact.setStatus(4);
    super.updateContact(contact);
  }

  /**
   * Contacts with an ext property are answered from getUserInfo for their user id instead of the
   * base lookup.
   */
  @Override
  public ContactInfo getContactInfo(ContactInfo contact) throws Exception
  {
    if(contact.getProperty("ext") == null)
      return super.getContactInfo(contact);
    contact.setProperty("info", getUserInfo(contact.getUserID()));
    return contact;
  }
  
  /**
   * Drops everything up to the CONFERENCE marker plus the one character after it. Example:
   * "CONFERENCE*200" has the marker at index 0 and length 10, so the lookup uses substring(11),
   * which is "200".
   */
  @Override
  protected ContactInfo findContact(String uid)
  {
    int n = uid.indexOf(CONFERENCE_);
    if(n != -1)
      uid = uid.substring(n + CONFERENCE_.length() + 1);
    return super.findContact(uid);
  }
  
  @Override
  public void blockContact(ContactInfo contactInfo) throws Exception
  {
    setContactBlocked(contactInfo, true);
  }

  @Override
  public void unblockContact(ContactInfo contactInfo) throws Exception
  {
    setContactBlocked(contactInfo, false);
  }
  
  /**
   * Names as confid the first line that has a conference id and contains the contact. If none
   * matches, the indication is sent without confid.
   */
  @Override
  public void dropFromConference(ContactInfo contact) throws Exception
  {
    Map prms = new HashMap();
    prms.put("party", contact.getUserID());
    Iterator lines = getLines().iterator();
    while(lines.hasNext())
    {
      LineInfo line = (LineInfo) lines.next();
      String confid = line.getConferenceId();
      if(confid != null && line.containsParty(contact))
      {
        prms.put("confid", confid);
        break;
      }
    }
    sendIndication("dropConnectedParty", prms);
  }
  
  @Override
  public void transferCall(String number, LineInfo line)
  {
    server.transferCall(number, line.getName());
  }
  
  /**
   * Example: number 200 dials "PICKUP*200".
   */
  public void callPickup(ContactInfo contact)
  {
    super.makeCall(PICKUP_ + contact.getNumber());
  }
  
  public void callBargein(ContactInfo contact)
  {
    // The extra "*" gives "OVERRIDE**200" for number 200; callMonitor builds "MONITOR**200" the
    // same way.
    super.makeCall(OVERRIDE_ + "*" + contact.getNumber());
  }
  
  public void callMonitor(ContactInfo contact)
  {
    super.makeCall(MONITOR_ + "*" + contact.getNumber());
  }

  @Override
  public void setDeviceProperties() throws Exception
  {
    super.setDeviceProperties();
    // The owner's whole property map is sent to the server as its profile after the base device
    // setup.
    if(getOwner() != null)
      sendIndication("setProfile", getOwner().getProperties());
  }

  @Override
  public void connectionSet()
  {
    // A new connection forgets all server line mappings and the forwarded extension before the
    // base setup, so line ids from an earlier session cannot match new notifications.
    serverLines.clear();
    forwardedExtension = null;
    super.connectionSet();
  }

  @Override
  public void lineStateChanged(int state, String number, String description, Line line)
  {
    LineInfo lineInfo = (LineInfo) line.getLinePane();
    toLog("lineStateChanged state=" + state + " number=" + number + " description=" + description + " line=" + lineInfo.getName()
        + " activity=" + lineInfo.getActivity() + " session=" + lineInfo.getSessionInfo() + " serverLines=" + serverLines);
    // A pickup line in state 1 takes the activity of a mapped server line in state 2. If several
    // lines qualify, the last one iterated wins, and HashMap order is unspecified.
    if(number.startsWith(PICKUP_))
    {
      if(state == 1)
      {
        Iterator itr = serverLines.values().iterator();
        while(itr.hasNext())
        {
          Line ln = (Line) itr.next();
          if(ln.getState() == 2)
          {
            LineInfo lnInfo = (LineInfo) ln.getLinePane();
            lineInfo.setActivity(lnInfo.getActivity());
          }
        }
      }
    }
    else if(state == 1 || state == 2)
    {
      // A session is attached only once, on the first state 1 or 2 that finds none.
      if(lineInfo.getSessionInfo() == null)
        setLineSession(lineInfo, number);
    }
    else if(state == 3)
    {
      // A comma-separated number means several parties. Each one is looked up with the base
      // findContact, bypassing the conference stripping above. A session is searched only when
      // there are two or more contacts.
      if(number.indexOf(',') != -1)
      {
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        String[] numbers = number.split(",");
        for(int i = 0; i < numbers.length; i++)
          contacts.add(super.findContact(numbers[i]));
        SessionInfo session = null;
        if(contacts.size() > 1)
          try
          {
            session = super.findSession(contacts);
            if(session != null)
              lineInfo.setSessionInfo(session);
          }
          catch(Exception e)
          { e.printStackTrace(); }
        if(session != null)
          description = session.toString();
        else
        {
          // Without a session the description is the list text without its brackets: "[a, b]"
          // becomes "a, b".
          description = contacts.toString();
          description = description.substring(1, description.length() - 1);
        }
        lineInfo.setStateDescription(description);
      }
      Activity activity = lineInfo.getActivity();
      if(activity != null)
        activity.setTimeAssign(getServerTime());
    }
    else if(state == 18)
      lineInfo.setStateDescription(description);
    else if(state == 8)
    {
        Activity activity = lineInfo.getActivity();
        if(activity != null)
          activity.setTimestop(getServerTime());
    }
    else if(state == 0)
    {
      // The removal is followed at once by break, so the iterator is never advanced after the map
      // changes under it.
      Iterator itr = serverLines.keySet().iterator();
      while(itr.hasNext())
      {
        try
        {
          String sline = (String) itr.next();
          Line line2 = (Line) serverLines.get(sline);
          if(line2.getName().equals(lineInfo.getName()))
          {
            serverLines.remove(sline);
            break;
          }
        }
        catch(Exception e)
        {}
      }
    }
  }
  
  @Override
  protected void myStateChanged(Map map)
  {
    // The lists are processed in a fixed order: disconnected (8), then alerted (2), dialed (1) and
    // connected (3). A server line id reported as disconnected is therefore unmapped before the
    // same message can map it again.
    super.myStateChanged(map);
    String ext = (String) map.get("ext");
    List obj = (List) map.get("disconnected");
    if(obj != null)
      processLineState(obj, 8, map);
    obj = (List) map.get("alerted");
    if(obj != null)
    {
      processLineState(obj, 2, map);
      // ext is recorded whenever an alerted list is present, for answerCall's pickup dial.
      forwardedExtension = ext;
    }
    obj = (List) map.get("dialed");
    if(obj != null)
      processLineState(obj, 1, map);
    obj = (List) map.get("connected");
    if(obj != null)
      processLineState(obj, 3, map);
  }
  
  private void processLineState(List list, int state, Map params)
  {
    String ext = (String) params.get("ext");
    // The call is assisted when the message's ext is not the owner's number. In that case this
    // method drives the local line itself, below, instead of leaving it to the line's own
    // callbacks.
    boolean assisted = !getOwner().getNumber().equals(ext);
    for(int i = 0; i < list.size(); i++)
    {
      Map map = (Map) list.get(i);
      String sline = (String) map.get("line");
      Line line = (Line) serverLines.get(sline);
      String party = (String) map.get("party");
      String description = party;
      ResourceStore.toLog("processLineState line=" + line + " party=" + party + " state=" +state + " assisted=" + assisted + " serverLines=" + serverLines);
      if(state == 1 || state == 2)
      {
        // Dialed entries only map an unmapped server line, while alerted entries always remap. An
        // assisted call takes a fresh line from the server connector with the party as its number.
        // Otherwise an existing mapping is kept or a line is found by party. When no line is
        // found, the rest of the list is skipped too, not just this entry.
        if(line == null || state == 2)
        {
          if(assisted)
          {
            line = server.getLine();
            line.setConnectedNumber(party);
          }
          else
          {
            if(line == null)
              line = server.findLine(party);
          }
          if(line == null)
          {
            ResourceStore.toLog("processLineState No line available params=" + params);
            return;
          }
          serverLines.put(sline, line);
        }
      }
      else if(state == 3)
      {
        description = "Connected";
        if(line == null)
        {
          // With no mapping, a connected party is matched against the local lines. The first local
          // line whose number starts with the pickup, override or monitor prefix adopts the party.
          // Otherwise a conference party takes the line being examined, and otherwise a line whose
          // number equals the party is used.
          Iterator<Line> itr = server.getLines().getLines().iterator();
          while(itr.hasNext())
          {
            Line ln = itr.next();
            String cnumber = ln.getConnectedNumber();
            if(cnumber.startsWith(PICKUP_) || cnumber.startsWith(OVERRIDE_) || cnumber.startsWith(MONITOR_))
            {
              line = ln;
              line.setConnectedNumber(party);
              setConnectedLine(line, party);
              if(!assisted)
                server.lineStateChanged(state, party, description, line);
              break;
            }
            else if(party.startsWith(CONFERENCE_))
            {
              // Example: "CONFERENCE*300" becomes "300", everything up to and including the first
              // '*' removed.
              party = party.substring(party.indexOf('*') + 1);
              line = ln;
              line.setConnectedNumber(party);
              serverLines.put(sline, line);
              break;
            }
            else if(cnumber.equals(party))
            {
              line = ln;
              setConnectedLine(line, party);
              serverLines.put(sline, line);
              break;
            }
          }
        }
        else if(!party.equals(line.getConnectedNumber()) && !party.startsWith(CONFERENCE_))
        {
          LineInfo lineInfo = (LineInfo) line.getLinePane();
          ResourceStore.toLog("processLineState line=" + line + " party=" + party + " number=" + line.getConnectedNumber() + " session=" + lineInfo.getSessionInfo() + " time=" + lineInfo.getConnectionTime());
          line.setConnectedNumber(party);
          if(party.contains(","))
          {
            Set parties = lineInfo.getContacts();
            parties.clear();
            String[] numbers = party.split(",");
            for(int j = 0; j < numbers.length; j++)
              parties.add(findContact(numbers[j].trim()));
          }
          else if(lineInfo.getConnectionTime() > 0)
          {
            SessionInfo sessionInfo = lineInfo.getSessionInfo();
            if(sessionInfo == null || sessionInfo.getStatus() <= 0)
              setLineSession(lineInfo, party);
          }
          // Non-assisted lines in state 3 or 5 report to the server connector, and a comma list
          // turns state 3 into 5, for example "a,b".
          if(!assisted && (line.getState() == 3 || line.getState() == 5))
          {
            int lineState = state;
            if(state == 3 && party.indexOf(",") != -1)
              lineState = 5;
            server.lineStateChanged(lineState, party, description, line);
          }
        }
      }
      else if(state == 8)
      {
        description = "Disconnect";
        serverLines.remove(sline);
      }
      // Entries that found no line are skipped here, so only mapped lines get the assisted state
      // reports below.
      if(line == null)
        continue;
      if(assisted)
      {
        // Assisted lines are told only about state changes, and a disconnect is followed by state
        // 0 with empty texts to free the line.
        if(state != line.getState())
          server.lineStateChanged(state, party, description, line);
        if(state == 8)
          server.lineStateChanged(0, "", "", line);
      }
    }
  }
  
  /**
   * Starts a session for the number, then copies call info from mapped lines. It stops at the
   * first line for which setCallInfo returns true.
   */
  private void setConnectedLine(Line line, String number)
  {
    LineInfo lineInfo = (LineInfo) line.getLinePane();
    setLineSession(lineInfo, number);
    Iterator<Line> it = serverLines.values().iterator();
    while(it.hasNext())
    {
      LineInfo li = (LineInfo) it.next().getLinePane();
      Map callInfo = li.getCallInfo();
      if(callInfo != null)
      {
        if(lineInfo.setCallInfo(callInfo))
          break;
      }
    }
  }
  
  /**
   * Asks the PBX to start the call, then shows it on a fresh local line as state 1 with the number
   * as description. sendIndication runs first, so a failure leaves no line claimed.
   */
  private void initPhoneCall(String number) throws Exception
  {
    Map prms = new HashMap();
    prms.put("number", number);
    sendIndication("initCall", prms);
    Line line = server.getLine();
    line.setConnectedNumber(number);
    server.lineStateChanged(1, number, number, line);
  }

  /**
   * Follow-me applies only when it is set, non-empty and not the owner's own number. A failed
   * initCall is logged and returns false, so the caller falls back to a direct call.
   */
  private boolean checkFollowMe(String number)
  {
    String followme = (String) getOwner().getProperty("followme");
    if(followme != null && followme.length() > 0 && !followme.equals(getOwner().getNumber()))
    {
      try
      {
        initPhoneCall(number);
        return true;
      }
      catch(Exception e)
      { ResourceStore.error("initCall", e); }
    }
    return false;
  }
  
  @Override
  public void makeCall(String number)
  {
    if(!checkFollowMe(number))
      super.makeCall(number);
  }
  
  @Override
  public void makeVideoCall(String number)
  {
    if(!checkFollowMe(number))
      super.makeVideoCall(number);
  }
  
  @Override
  public void answerCall(String lineName, boolean video)
  {
    // A mapped server line without a call id is answered by dialing pickup plus the last forwarded
    // extension. Unmapped lines, or lines with a call id, use the base answer.
    Line line = findLine(lineName);
    if(line != null && line.getCallId() == null)
    {
      if(video)
        super.makeVideoCall(PICKUP_ + forwardedExtension);
      else
        super.makeCall(PICKUP_ + forwardedExtension);
    }
    else
      super.answerCall(lineName, video);
  }
  
  @Override
  public void dropCall(LineInfo lineInfo)
  {
    if(lineInfo.getCallId() == null)
      dropCall(lineInfo, null);
    super.dropCall(lineInfo);
  }
  
  @Override
  public void dropCall(LineInfo lineInfo, String number)
  {
    // Unmapped lines, or any line in the mobile version, are handled locally. With a number the
    // base drops that party; without one the line is driven to 8 and then 0. Mapped lines send
    // dropCall with the server line id and party, and a named party is also dropped from the line.
    String sline = findServerPort(lineInfo.getName());
    if(sline == null || isMobileVersion())
    {
      if(number != null)
        super.dropCall(lineInfo, number);
      else
      {
        Line line = server.getLines().getLine(lineInfo.getName());
        server.lineStateChanged(8, "", "", line);
        server.lineStateChanged(0, "", "", line);
      }
    }
    else
    {
      Map map = new HashMap();
      map.put("line", sline);
      map.put("party", number);
      try
      {
        server.sendIndication("dropCall", map);
        Line line = (Line) serverLines.get(sline);
        if(number != null)
          line.dropParty(number);
      }
      catch(Exception e)
      { e.printStackTrace(); }
    }
  }
  
  @Override
  public List getTrunks(String number)
  {
    // Without the mod service property, the base trunk list is used. Otherwise the server's trunk
    // maps for the normalized number are cached in trunks for makeCall, a failure caches an empty
    // list, and only the names are returned.
    if(getServiceProperty("mod") == null)
      return super.getTrunks(number);
    List list = new ArrayList();
    try
    {
      Map params = new HashMap();
      params.put("number", Utils.normalizePhoneNumber(number));
      trunks = (List) sendCommand("getTrunks", params);
    }
    catch(Exception e)
    { trunks = new ArrayList(); }
    for(int i = 0; i < trunks.size(); i++)
    {
      Map trunk = (Map) trunks.get(i);
      list.add(trunk.get("name"));
    }
    return list;
  }
  
  @Override
  public void makeCall(String number, String trunk, boolean video)
  {
    // An empty trunk cache defers to the base call. A null trunk uses the follow-me aware calls. A
    // named trunk appends "_" and its oid to the number normalized with the trunk's country, or
    // the client's country code. Example: oid "T1" gives "<normalized>_T1". An unknown trunk name
    // leaves the number unchanged.
    if(trunks.isEmpty())
      super.makeCall(number, trunk, video);
    else if(trunk == null)
    {
      if(video)
        makeVideoCall(number);
      else
        makeCall(number);
    }
    else
    {
      for(int i = 0; i < trunks.size(); i++)
      {
        Map m = (Map) trunks.get(i);
        if(trunk.equals(m.get("name")))
        {
          String cc = (String) m.get("country");
          if(cc == null)
            cc = client.getCountryCode();
          number = Utils.normalizePhoneNumber(number, cc) + "_" + m.get("oid");
          break;
        }
      }
      // Follow-me is checked here directly, so that initCall gets the trunk-suffixed number rather
      // than a number re-routed through makeCall.
      String followme = (String) getOwner().getProperty("followme");
      if(followme != null && followme.length() > 0 && !followme.equals(getOwner().getNumber()))
      {
        try
        {
          initPhoneCall(number);
          return;
        }
        catch(Exception e)
        { ResourceStore.error("initCall", e); }
      }
      server.makeCall(number, video);
    }
  }

  /**
   * Reverse lookup from local line name to the mapped Line; it is null for lines with no server
   * mapping.
   */
  private Line findLine(String lineName)
  {
    Iterator itr = serverLines.values().iterator();
    while(itr.hasNext())
    {
      Line line = (Line) itr.next();
      if(line.getName().equals(lineName))
        return line;
    }
    return null;
  }
  
  /**
   * Returns the server line id mapped to the named local line, or null; dropCall uses null to
   * choose local handling.
   */
  private String findServerPort(String lineName)
  {
    Iterator itr = serverLines.keySet().iterator();
    while(itr.hasNext())
    {
      String sline = (String) itr.next();
      Line line = (Line) serverLines.get(sline);
      if(line.getName().equals(lineName))
        return sline;
    }
    return null;
  }

  /**
   * Maps server line ids from notifications to local Line objects. processLineState fills it, and
   * it is emptied on connectionSet and trimmed at disconnect and state 0.
   */
  private Map serverLines = new HashMap();
  /**
   * Trunk maps with name, oid and optional country, cached by getTrunks and read by makeCall.
   */
  private List trunks = new ArrayList();
  
  /**
   * Method names recognized by processCommand; any other name goes to the base class.
   */
  public static final String METHOD_OBJECT_CREATED = "objectCreated";
  public static final String METHOD_OBJECT_UPDATED = "objectUpdated";
  public static final String METHOD_OBJECT_DELETED = "objectDeleted";
  public static final String METHOD_EXTENSION_CREATED = "extensionCreated";
  public static final String METHOD_EXTENSION_DELETED = "extensionDeleted";
  public static final String METHOD_CONFERENCE_UPDATE = "conferenceUpdate";
  
  /** Call pickup feature bit */
  public static final int PICKUP = 0x04;
  /** Do not disturb override feature bit */
  public static final int DNDOVER = 0x0008;
  /** Call barge-in feature bit */
  public static final int BUSYOVER = 0x0010;
  /** Call monitor feature bit */
  public static final int MONITOR = 0x0020;
  /** Call pickup deny feature bit */
  public static final int PICKUPDENY = 0x0040;
  /** Call barge-in deny feature bit */
  public static final int BUSYOVERDENY = 0x0080;
  /** Call monitor deny feature bit */
  public static final int MONITORDENY = 0x0200;
  /** Call recording feature bit */
  public static final int RECORDING = 0x4000;
  /** Voicemail feature bit */
  public static final int VOICEMAIL = 0x8000;
  /** Personal greeting message voice file name */
  public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";

  /**
   * Group permission bits, checked against a group's pmask by updateContactProperties, distinct
   * from the per-user deny bits above.
   */
  public static final int GROUP_PICKUPDENY = 0x0100;
  public static final int GROUP_BUSYOVERDENY = 0x0400;
  public static final int GROUP_MONITORDENY = 0x0800;
  
  /**
   * Dial prefixes. processLineState recognizes lines by these prefixes on their connected number.
   */
  public static final String MONITOR_ = "MONITOR*";
  public static final String OVERRIDE_ = "OVERRIDE*";
  public static final String PICKUP_ = "PICKUP*";
  public static final String PARK_ = "PARK*";
  /**
   * Unlike the dial prefixes this marker has no '*', so findContact and processLineState skip the
   * following separator themselves.
   */
  public static final String CONFERENCE_ = "CONFERENCE";
  public static final String VIDEOCONFERENCE_ = "VIDEOCONFERENCE";
  public static final String STATUS_ = "0";
  public static final String OPERATOR_ = "9";
  
  public static final String CALLED = "Call in progress";
  public static final String CONNECTED = "Connected";
  public static final String LEADING = "Leading";
  public static final String SPEAKING = "Speaking";
  public static final String REQUEST = "Requested";
  public static final String MUTED = "Muted";
  public static final String DISCONNECT = "Disconnected";
  
  @Override
  protected void trunkState(Map params)
  {
    super.trunkState(params);
    // When state is missing, the enabled flag maps to 1 or 0. Trunk state 0 while the user state
    // is 1 or 4 shows 5; otherwise the current user state is shown.
    Integer state = (Integer) params.get("state");
    if(state == null)
      state = ((Boolean) params.get("enabled")).booleanValue() ? 1 : 0;

    int currentState = super.getUserState();
    boolean off = state.intValue() == 0
        && (currentState == 1 || currentState == 4);
    client.stateChanged(off ? 5 : currentState);
    ContactInfo info = getUserInfo();
    if(info != null)
      info.notifyStateChanged();
  }
  
  @Override
  public int getUserState()
  {   
    // Example: base state 4 with trunks disabled returns 5, and state 2 is returned unchanged.
    int state = super.getUserState();
    if((state == 1 || state == 4) && isTrunksDisabled())
      state = 5;
    return state;
  }
  
  @Override
  public void stateChanged(int state)
  {
    // While trunks are disabled, a requested state 1 or 4 is stored on the user info but the
    // client is shown 5; other states go to the base handler.
    if((state == 1 || state == 4)
        && isTrunksDisabled())
    {
      ContactInfo info = getUserInfo();
      if(info != null)
        info.setState(state);
      client.stateChanged(5);
    }
    else
      super.stateChanged(state);
  }
}
