/*
 * Holds the client-side state of one dialog and tells listeners when it changes. That state is the
 * dialog's identity, status and type, its party contacts, a property map and a time-ordered list
 * of messages. Server-side changes arrive through the protected methods, such as
 * addMessage/addMessages, messageRead, messageDelivered, messageUpdated, messageTyped and the
 * party and conference updates. These edit the message or party list, then fire
 * SessionEventListener or ConferenceEventListener callbacks, while tasks on Utils.getTimer() later
 * drop messages that have a lifetime and typing placeholders. The session registers itself on its
 * parties as a ContactEventListener, relays their changes as numbered session events and forwards
 * file transfer events to its own FileTransferListeners. The message list and listener sets are
 * transient, so a deserialized session starts with no messages and no listeners.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

public class SessionInfo
  implements Comparable, Serializable, Cloneable, ContactEventListener, FileTransferListener
{
  /**
   * Fixed value, so sessions serialized earlier stay readable as long as the non-transient fields
   * keep compatible types.
   */
  static final long serialVersionUID = 4235834605436340253L;
  
  /**
   * Order matters: isExternal treats negative values as external. getNewMessagesCount,
   * getMissedCallsCount, isNotificationEnabled and isInternal treat SESSION_STATUS_REMOVED (4) and
   * everything above it as inactive, and isGroup treats 1 to 3 as group states.
   */
  public final static int SESSION_STATUS_EXT_CHANNEL = -6; // External channel
  public final static int SESSION_STATUS_EXT_REQUEST = -5; // Request to call to client
  public final static int SESSION_STATUS_EXT_CHAT = -4; // External chat
  public final static int SESSION_STATUS_EXT = -3; // External party
  public final static int SESSION_STATUS_ADS = -2; // Advertisement
  public final static int SESSION_STATUS_SYSTEM = -1; // System message session
  public final static int SESSION_STATUS_CLIENT = 0; // Client is a party
  public final static int SESSION_STATUS_MASTER = 1; // Client is a master
  public final static int SESSION_STATUS_GROUP_CLIENT = 2; // Client is a party
  public final static int SESSION_STATUS_GROUP_MASTER = 3; // Client is a master
  public final static int SESSION_STATUS_REMOVED = 4; // Client has removed this dialog
  public final static int SESSION_STATUS_LEFT = 5; // Has left the group
  public final static int SESSION_STATUS_LEFT_MASTER = 6; // Has left the group
  public final static int SESSION_STATUS_NOTAUTH = 7; // Not authorized
  public final static int SESSION_STATUS_BLOCKED = 8; // Blocked
  public final static int SESSION_STATUS_DELETED = 10; // Deleted
  
  // Dialog type constants
  public final static int DIALOG_TYPE_PRIVATE = 0;
  /**
   * canChat treats every type from DIALOG_TYPE_PUBLIC upward alike, so the numeric order of these
   * values is relied on.
   */
  public final static int DIALOG_TYPE_CHANNEL = 1;
  public final static int DIALOG_TYPE_PUBLIC = 2;
  public final static int DIALOG_TYPE_GROUP = 3;
  public final static int DIALOG_TYPE_BRANCH = 4;
  public final static int DIALOG_TYPE_BRANCH_GROUP = 5;
  
  public final static int EVENT_CONFERENCE_ADD = 1; // add to conference
  public final static int EVENT_CONFERENCE_REMOVE = 2; // remove from conference
  public final static int EVENT_CONFERENCE_DROPPED = 3; // conference destroyed
  
  // Message group mode flags
  public final static int MESSAGE_GROUP_MODE_1 = 1; // Not view message senders name on their message
  /**
   * Distinct bit values (1 and 2), so both modes can be ORed into one int.
   */
  public final static int MESSAGE_GROUP_MODE_2 = 1<<1; // Read and get messages of group in history on creating

  /**
   * Keys into the properties map. NODISTURB, NOSOUND and AUTOPLAY are read as Boolean by the
   * notification and playback checks, and getStatus reads BLOCKED from the first party's
   * properties, not from this map.
   */
  public final static String NODISTURB = "nodisturb";
  public final static String BLOCKED = "blocked";
  public final static String PUSH = "push";
  public final static String AUTOPLAY = "autoplay";
  public final static String ALLOWGEO = "allowgeo";
  public final static String NOSOUND = "nosound";
  public final static String NOPHOTO = "nophoto";
  public final static String MESSAGE_TTL = "messageTTL";

  
  /**
   * sessionid alone decides equals, and a null sessionid makes the session unequal to everything,
   * itself included.
   */
  private String sessionid, dialogid;
  private String name = "";
  private File imageFile;
  private int status;
  /**
   * Starts at -1 and is only stored and returned here; the removal timers in insertMessage use
   * each MessageInfo's own lifetime instead.
   */
  private int msgLifetime = -1; // default message lifetime
  private long created;
  /**
   * insertMessage only ever raises this value, and compareTo falls back to it when a session has
   * no message that qualifies.
   */
  private long lastUpdated;
  private String createdby;
  private String description;
  private String subject;
  private String imageid;
  /**
   * -1 means no image; setImageFile derives it from the file's modification time and
   * setImageTimestamp overwrites it directly.
   */
  private long imgdate = -1;
  private int type; // dialog type
  private List<String> admins = new Vector();
  private Map properties = new HashMap();
  /**
   * Every party added through addParty or setParties has this session registered as its
   * ContactEventListener, so contact changes come back as session events.
   */
  private List<ContactInfo> parties = new Vector();
  /**
   * Kept in ascending time order by insertMessage, with the newest message last. Most lookups
   * therefore scan from the end to find the latest match first.
   */
  private transient List<MessageInfo> messages = new Vector();
  private transient Set<SessionEventListener> listeners = new HashSet();
  private transient Set<FileTransferListener> filelisteners = new HashSet();
  private transient Set<ConferenceEventListener> conflisteners = new HashSet();
  /**
   * 0 until a conference update arrives. canMakeCall requires it to be non-zero, and
   * canMakeVideoCall requires it to equal 2, for group members who are not masters.
   */
  private transient int conferenceState;
  /**
   * Message total reported from outside; getMessagesCount reports whichever is larger, this or the
   * number of messages actually loaded.
   */
  private transient int total;
  /**
   * Set by setNewMessagesCount and setMissesCallsCount and reset to 0 by setRead, with
   * clearMissedCalls resetting mc as well.
   */
  private transient int nm, mc;
  /**
   * read is raised by setRead when it changed something and cleared by readSent. nomore is raised
   * by messageNotLoaded and stops needMore from asking for further history.
   */
  private transient boolean read, nomore;
  /**
   * 0 makes compareTo consider every message, 1 only messages not of type 8, and any other value
   * only type 8 messages.
   */
  private transient int compareType;

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    // defaultReadObject leaves the transient collections null, so they must be recreated here
    // before any listener registration or message insertion. The transient int and boolean fields
    // simply start at zero or false.
    in.defaultReadObject();
    messages = new Vector();
    listeners = new HashSet();
    filelisteners = new HashSet();
    conflisteners = new HashSet();
  }

  public SessionInfo clone() throws CloneNotSupportedException
  {
    // Object.clone is shallow, so the copy shares the message list, the parties, the properties
    // and the listener sets with the original; changes through either object show in both.
    return (SessionInfo)super.clone();
  }


  // SessionEventListener manipulation

  /**
    * Adds SessionEventListener
    * @param listener SessionEventListener
    */
  public synchronized void addSessionEventListener(SessionEventListener listener)
  {
    // Synchronized on the session like the notify methods, so a registration waits while a
    // notification round is running.
    listeners.add(listener);
  }

  /**
    * Removes SessionEventListener
    * @param listener SessionEventListener
    */
  public synchronized void removeSessionEventListener(SessionEventListener listener)
  {
    listeners.remove(listener);
  }

  /**
    * notifies session listeners
    */
  private synchronized void notifySessionListeners(int event)
  {
    // Iterates over a copy, so a listener may add or remove listeners from inside its callback.
    // Event codes sent here are 1 for party list changes, 2 for contact state, 3 for images, 4 for
    // name or contact data, 5 for status and conference state, 6 from messageNotLoaded and 7 from
    // removeAllMessages.
    Iterator<SessionEventListener> it = new ArrayList<SessionEventListener>(listeners).iterator();
    for (; it.hasNext(); )
    {
      try {
        it.next().sessionEvent(event, this);
      } catch (Exception e) {
        // Each listener's exception is logged and the loop continues, so one failing listener does
        // not keep the others from being told.
        ResourceStore.error("" + this + ": sessionEvent " + event, e);
      }
    }
  }

  private synchronized void notifyMessagesLoaded(List<MessageInfo> messages)
  {
    // Called once per addMessages batch with only the messages actually inserted, rather than once
    // per message.
    Iterator<SessionEventListener> it = new ArrayList<SessionEventListener>(listeners).iterator();
    for (; it.hasNext(); )
    {
      try {
        it.next().messagesLoaded(messages, this);
      } catch (Exception e) {
        ResourceStore.error("" + this + ": messagesLoaded " + messages.size(), e);
      }
    }
  }

  /**
    * notifies session listeners
    */
  private synchronized void notifyMessageReceived(MessageInfo messageInfo)
  {
    Iterator<SessionEventListener> it = new ArrayList<SessionEventListener>(listeners).iterator();
    for (; it.hasNext(); )
    {
      try {
        it.next().messageReceived(messageInfo, this);
      } catch (Exception e) {
        ResourceStore.error("" + this + ": messageReceived " + messageInfo, e);
        e.printStackTrace();
      }
    }
  }

  /**
    * notifies session listeners
    */
  private synchronized void notifyMessageRemoved(MessageInfo messageInfo)
  {
    Iterator<SessionEventListener> it = new ArrayList<SessionEventListener>(listeners).iterator();
    for (; it.hasNext(); )
    {
      try {
        it.next().messageRemoved(messageInfo, this);
      } catch (Exception e) {
        ResourceStore.error("" + this + ": messageRemoved " + messageInfo, e);
      }
    }
  }

  /**
    * notifies session listeners
    */
  protected synchronized void notifyMessageUpdated(MessageInfo messageInfo)
  {
    Iterator<SessionEventListener> it = new ArrayList<SessionEventListener>(listeners).iterator();
    for (; it.hasNext(); )
    {
      try {
        it.next().messageUpdated(messageInfo, this);
      } catch (Exception e) {
        ResourceStore.error("" + this + ": messageUpdated " + messageInfo, e);
      }
    }
  }

  /**
    * Returns session event listeners
    * @return Set of ssession event listeners
    */
  public Set<SessionEventListener> getSessionEventListeners()
  {
    // Returns the live set itself, so a caller that changes it changes who receives events.
    return listeners;
  }

  /**
    * Sets session event listeners. For internal purposes!
    * @param set Set of ssession event listeners
    */
  protected void setSessionEventListeners(Set<SessionEventListener> set)
  {
    // Replaces the set wholesale, so listeners registered earlier stop hearing events unless they
    // are also in the new set.
    listeners = set;
  }

  /**
    * Adds ConferenceEventListener
    * @param listener ConferenceEventListener
    */
  public void addConferenceListener(ConferenceEventListener listener)
  {
    conflisteners.add(listener);
  }

  /**
    * Removes ConferenceEventListener
    * @param listener ConferenceEventListener
    */
  public void removeConferenceListener(ConferenceEventListener listener)
  {
    conflisteners.remove(listener);
  }

  public int getConferenceState()
  {
    return conferenceState;
  }

  protected void setConferenceState(int state)
  {
    // Sends session event 5 only; conference listeners hear of state changes through the Map
    // variant and processConferenceUpdate.
    conferenceState = state;
    notifySessionListeners(5);
  }

  protected void setConferenceState(Map map)
  {
    Boolean video = (Boolean)map.get("video");
    List list = (List)map.get("parties");
    Integer state = (Integer)map.get("state");
    if (state == null)
      state = 0;
    // Worked cases: state 3 with video TRUE becomes 2, with video FALSE becomes 1, and with no
    // video entry stays 3; a missing or 0 state stays 0 whatever video says.
    if (state != 0 && video != null)
      state = video.booleanValue() ? 2 : 1;
    setConferenceState(state);

    // Each party's conference state is recomputed from its contact state, 1 when that is 8 and 0
    // otherwise.
    Iterator<ContactInfo> itr = parties.iterator();
    for (; itr.hasNext(); )
    {
      ContactInfo contactInfo = itr.next();
      contactInfo.setConferenceState(contactInfo.getState() == 8 ? 1 : 0);
    }

    // Conference listeners receive the derived state, not the raw map value, and their exceptions
    // are dropped without logging.
    Iterator<ConferenceEventListener> it = conflisteners.iterator();
    while (it.hasNext())
    {
      try {
        it.next().stateChanged(state);
      } catch (Exception e) {}
    }
  }

  protected void processConferenceUpdate(Map params)
  {
    // The map must carry a "number" entry whenever the session has parties, because it is the
    // receiver of equals in the loop below.
    String party = (String)params.get("number");
    String partyStatus = (String)params.get("status");
    Integer state = (Integer)params.get("state");

    {
      Iterator<ContactInfo> itr = parties.iterator();
      for (; itr.hasNext(); )
      {
        // Only the first party whose number equals the given one is updated; the break ends the
        // search after it.
        ContactInfo contactInfo = itr.next();
        if (!party.equals(contactInfo.getNumber()))
          continue;
        if (partyStatus != null)
        {
          contactInfo.setConferenceStatus(partyStatus);

          Iterator<ConferenceEventListener> it = conflisteners.iterator();
          while (it.hasNext())
          {
            try {
              it.next().partyStatusChanged(contactInfo, partyStatus);
            } catch (Exception e) {}
          }
        }
        // Recomputed for the matched party even when the update carried no status.
        contactInfo.setConferenceState(contactInfo.getState() == 8 ? 1 : 0);
        break;
      }
    }

    // Broadcast whether or not a party matched; the conferenceState field itself is not changed
    // here.
    if (state != null)
    {
      Iterator<ConferenceEventListener> it = conflisteners.iterator();
      while (it.hasNext())
      {
        try {
          it.next().stateChanged(state);
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Returns only the messages that insertMessage accepted; rejected duplicates and status 8
   * entries are left out.
   */
  protected List<MessageInfo> addMessages(List<MessageInfo> list, boolean notify)
  {
    List<MessageInfo> inserted = new Vector();

    for (int i = 0; i < list.size(); i++)
    {
      MessageInfo message = list.get(i);
      if (insertMessage(message) != -1)
        inserted.add(message);
    }
    // With notify set, an empty result calls messageNotLoaded instead, which raises nomore so
    // needMore stops asking for older history.
    if (notify)
    {
      if (!inserted.isEmpty())
        notifyMessagesLoaded(inserted);
      else
        messageNotLoaded();
    }
    return inserted;
  }

  protected boolean addMessage(MessageInfo messageInfo)
  {
    // A -1 from insertMessage covers rejected, merged, replaced and removed messages alike, and
    // none of them sends messageReceived.
    int position = insertMessage(messageInfo);
    if (position == -1)
      return false;

    notifyMessageReceived(messageInfo);

    // Position 0 means the message went to the front, so it has no predecessor to check.
    if (position > 0)
    {
      MessageInfo info = messages.get(position - 1);
      // A type 14 entry (as created by messageTyped) from the same sender right before the new
      // message is replaced by it. The new message must have a non-null sender id.
      if (info.getType() == 14
         && messageInfo.getSenderId().equals(info.getSenderId()))
      {
        messages.remove(position - 1);
        notifyMessageRemoved(info);
      }
    }
    return true;
  }

  private int insertMessage(MessageInfo messageInfo)
  {
    // Type 1 messages without content are rejected before any list change.
    if (messageInfo.getContent() == null
        && messageInfo.getType() == 1)
      return -1;

    // 0 doubles as "no older message found yet". Because the loop index never reaches 0, a real
    // position found in the loop is always at least 1.
    int insertAt = 0;
    for (int i = messages.size(); i > 0; i--)
    {
      MessageInfo message = messages.get(i - 1);

      // The whole list is scanned for a duplicate even after a position is found, so a duplicate
      // anywhere in the list is caught.
      if (message.equals(messageInfo))
      {
        // Incoming status 1 on a known message replaces the stored object with the new one but
        // keeps the stored status, so an already-read message is not marked new again.
        if (messageInfo.getStatus() == 1)
        {
          // keep the status already known for this message
          int result = -1;
          messageInfo.setStatus(message.getStatus());
          messages.set(i - 1, messageInfo);
          notifyMessageUpdated(messageInfo);
          return result;
        }
        else if (messageInfo.getStatus() == 8)
        {
          // A status 8 update for a known message removes it from the list.
          messages.remove(i - 1);
          notifyMessageRemoved(message);
        }
        else if (message.update(messageInfo))
          notifyMessageUpdated(message);
        // Plain updates are merged through MessageInfo.update, and listeners are only told when
        // update reports a change.
        return -1;
      }
      else if (insertAt == 0 && messageInfo.getTime() > message.getTime())
      {
        // Insertion point is just after the newest message that is strictly older. Times [10, 20,
        // 30] with a new time of 25 give i = 2, so the list becomes [10, 20, 25, 30]; equal times
        // land before the existing message.
        insertAt = i;
        // The menu is cleared from the message the new one is inserted right after.
        if (message instanceof MenuInfo)
        {
          ((MenuInfo)message).removeMenu();
          notifyMessageUpdated(message);
        }
      }
    }
    // A status 8 message that matched nothing is not added at all.
    if (messageInfo.getStatus() == 8)
      return -1;

    messages.add(insertAt, messageInfo);
    // Only raises lastUpdated, so an older history message never moves it backwards.
    if (messageInfo.getTime() > lastUpdated)
      setLastUpdated(messageInfo.getTime());

    // Lifetime is in seconds; multiplying by 1000L in long keeps large values such as 3,000,000 s
    // from overflowing int milliseconds.
    if (messageInfo.getLifetime() > 0)
    {
      final MessageInfo msg = messageInfo;
      // The task removes the message by equals and fires messageRemoved even when the message has
      // already gone from the list.
      Utils.getTimer().schedule(new TimerTask()
      {
        public void run()
        {
          messages.remove(msg);
          notifyMessageRemoved(msg);
        }
      }, messageInfo.getLifetime() * 1000L);
    }
    return insertAt;
  }

  /**
    * Returns new messages count
    * @return int
    */
  public int getNewMessagesCount()
  {
    // Status 12 messages count as new only when calls are possible in this session.
    return getNewMessagesCount(canMakeCall());
  }

  /**
    * Returns new messages count
    * @return int
    */
  public int getNewMessagesCount(boolean includeMissedCalls)
  {
    // Uses the raw status field, not getStatus(), so a removed, left, blocked or deleted session
    // reports 0.
    if (status >= SESSION_STATUS_REMOVED)
      return 0;

    int n = 0;
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      // Statuses [1, 12, 5, 1] give 3 when missed calls are included and 2 when they are not.
      int status = messages.get(i).getStatus();
      if (status == 1
          || (includeMissedCalls && status == 12))
      {
        n++;
      }
    }
    return n;
  }

  /**
    * Returns missed calls count
    * @return int
    */
  public int getMissedCallsCount()
  {
    if (status >= SESSION_STATUS_REMOVED)
      return 0;

    int n = 0;
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (messages.get(i).getStatus() == 12)
      {
        n++;
      }
    }
    return n;
  }

  /**
    * Returns messages count
    * @return int
    */
  public int getMessagesCount()
  {
    // With 20 loaded messages and a reported total of 150 this returns 150; with no total it
    // returns 20.
    return Math.max(messages.size(), total);
  }

  /**
    * Sets messages total
    * @param n int
    */
  protected void setMessagesCount(int n)
  {
    total = n;
  }

  /**
    * Sets new messages count
    * @param n int
    */
  protected void setNewMessagesCount(int n)
  {
    nm = n;
  }

  /**
    * Sets missed calls count
    * @param n int
    */
  protected void setMissesCallsCount(int n)
  {
    mc = n;
  }

  /**
    * Adds party to contact list. For internal purposes!
    * @param contactInfo ContactInfo
    */
  protected void addParty(ContactInfo contactInfo)
  {
    // Duplicates are found with ContactInfo.equals and are not added again.
    for (int i = 0; i < parties.size(); i++)
    {
      if (contactInfo.equals(parties.get(i)))
      {
        // Re-adding the sole party of a removed session brings it back to SESSION_STATUS_CLIENT
        // and fires event 5 through setStatus.
        if (parties.size() == 1 && status == SESSION_STATUS_REMOVED)
          setStatus(SESSION_STATUS_CLIENT);
        return;
      }
    }
    // The session registers as the party's listener before announcing the party list change.
    parties.add(contactInfo);
    contactInfo.addListener(this);
    notifySessionListeners(1);
  }

  /**
    * Removes contact from party list. For internal purposes!
    * @param userId String
    * @return ContactInfo
    */
  protected ContactInfo removeParty(String userId)
  {
    // Returns null both when no party has the id and when the match is the last remaining party.
    ContactInfo party = null;
    for (int i = 0; i < parties.size();)
    {
      if (!userId.equals(parties.get(i).getUserID()))
      {
        i++;
        continue;
      }
      // The last party is never taken out; instead the session is marked SESSION_STATUS_REMOVED
      // and event 5 is fired.
      if (parties.size() > 1)
      {
        party = parties.remove(i);
        party.removeListener(this);
        notifySessionListeners(1);
      } else {
        status = SESSION_STATUS_REMOVED;
        notifySessionListeners(5);
      }
      break;
    }
    return party;
  }

  /**
    * Returns party
    * @param userId String
    * @return ContactInfo
    */
  public ContactInfo getParty(String userId)
  {
    for (int i = 0; i < parties.size(); i++)
    {
      ContactInfo contactInfo = parties.get(i);
      if (userId.equals(contactInfo.getUserID()))
        return contactInfo;
    }
    return null;
  }

  /**
    * Sets message lifetime
    * @param time int
    */
  protected void setMessageLifetime(int time)
  {
    this.msgLifetime = time;
  }

  /**
    * Returns message lifetime
    * @return int
    */
  public int getMessageLifetime()
  {
    return msgLifetime;
  }

  /**
    * Returns name
    * @return String
    */
  public String getName()
  {
    return name;
  }

  /**
    * Returns creator
    * @return String
    */
  public String getCreatedBy()
  {
    return createdby;
  }

  /**
    * Returns description
    * @return String
    */
  public String getDescription()
  {
    return description;
  }

  /**
    * Returns subject
    * @return String
    */
  public String getSubject()
  {
    return subject;
  }

  /**
    * Returns last update time
    * @return long
    */
  public long getLastUpdated()
  {
    return lastUpdated;
  }

  /**
    * Returns parties
    * @return List
    */
  public List<ContactInfo> getParties()
  {
    return parties;
  }

  /**
    * Returns messages, dropping the expired ones
    */
  public List<MessageInfo> getMessages()
  {
    // Expired messages are dropped in place without messageRemoved events, and the live list is
    // returned, so callers see and share later changes.
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (messages.get(i).getExpired() < now)
        messages.remove(i);
    }
    return messages;
  }

  /**
    * Sets messages. For internal purposes!
    * @param list List
    */
  protected void setMessages(List<MessageInfo> list)
  {
    this.messages = list;
  }

  /**
    * Returns first message
    * @return MessageInfo
    */
  public MessageInfo getFirstMessage()
  {
    long now = System.currentTimeMillis();
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo m = messages.get(i);
      // Expired messages are skipped here but left in the list; only getMessages prunes them.
      if (m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
    * Returns last message
    * @return MessageInfo
    */
  public MessageInfo getLastMessage()
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
    * Returns last message
    * @return MessageInfo
    */
  public MessageInfo getLastChatMessage()
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      // Newest unexpired message whose type is not 8.
      if (m.getType() != 8 && m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
    * Returns last SMS
    * @return MessageInfo
    */
  public MessageInfo getLastSMSMessage(String number)
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      // number must be non-null, since it is the receiver of equals.
      if (m.getType() == 20 && number.equals(m.getTrunkId()) && m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
    * Returns last call made with the specified trunk number
    * @param number String
    * @return MessageInfo
    */
  public MessageInfo getLastCallWithTrunk(String number)
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getType() == 8 && number.equals(m.getCallTrunkNumber()) && m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
   * Returns last message of specified type
   * @param type int
   * @return MessageInfo
   */
  public MessageInfo getLastMessage(int type)
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      // Messages carrying the 0x100 code bit, which removeCallHistory sets, are skipped here, in
      // getLastCall and in getLastCallTrunk.
      if (m.getType() == type
          && (m.getCode() & 0x100) == 0
          && m.getExpired() > now)
        return m;
    }
    return null;
  }
  
  /**
    * Returns last e-mail
    * @return MessageInfo
    */
  public MessageInfo getLastEmail()
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getType() == 5 && m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
    * Returns last call
    * @return MessageInfo
    */
  public MessageInfo getLastCall()
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getType() == 8
         && (m.getCode() & 0x100) == 0
         && m.getExpired() > now)
        return m;
    }
    return null;
  }

  /**
    * Returns last call
    * @param partyNumber phone number of party called
    * @return MessageInfo
    */
  public MessageInfo getLastCall(String partyNumber)
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getType() == 8
         && (m.getCode() & 0x100) == 0
         && m.getExpired() > now)
      {
        String callPartyNumber = m.getCallPartyNumber();
        // Matched by suffix, so a partyNumber of "1234" matches a stored "+15551234".
        if (callPartyNumber != null && callPartyNumber.endsWith(partyNumber))
          return m;
      }
    }
    return null;
  }

  /**
    * Returns trunk used to last call
    * @param partyNumber phone number of party called
    * @return String
    */
  public String getLastCallTrunk(String partyNumber, boolean outbound)
  {
    long now = System.currentTimeMillis();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      // With outbound set, only messages of status 6 qualify; the newest match's trunk number is
      // returned.
      if (m.getType() == 8
         && (m.getCode() & 0x100) == 0
         && m.getExpired() > now
         && (!outbound || m.getStatus() == 6))
      {
        String callPartyNumber = m.getCallPartyNumber();
        if (callPartyNumber != null && callPartyNumber.endsWith(partyNumber))
          return m.getCallTrunkNumber();
      }
    }
    return null;
  }

  /**
   * Removes call history. For internal purposes!
   * @return List
   */
  protected List removeCallHistory()
  {
    // Nothing is removed from the list. Each type 8 message gets its code replaced by 256 (0x100),
    // which hides it from the call lookups, and the ids are returned newest first.
    List list = new ArrayList();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getType() == 8)
      {
        // setCode replaces the whole code, so any other bits the message had are lost.
        m.setCode(256);
        list.add(m.getId());
      }
    }
    return list;
  }

  /**
    * Returns session id
    * @return String
    */
  public String getSessionId()
  {
    return sessionid;
  }

  /**
    * Returns session status
    * @return int
    */
  public int getStatus()
  {
    // Derived status: with no parties the raw value is returned unchanged.
    if (parties.isEmpty())
      return this.status;
    if (status == SESSION_STATUS_CLIENT)
    {
      // Only a client session is reinterpreted from the first party's status. -1 is tested first
      // because it also satisfies the < 3 rule, and party status above 3 leaves
      // SESSION_STATUS_CLIENT as is.
      int partyStatus = parties.get(0).getStatus();
      if (partyStatus == -1)
        return SESSION_STATUS_EXT; // external party
      if (partyStatus == 3)
        return SESSION_STATUS_LEFT;// left group
      if (partyStatus < 3)
        return SESSION_STATUS_NOTAUTH;
    }
    // A left session shows as blocked only when the first party's BLOCKED property is
    // Boolean.TRUE.
    if ((status == SESSION_STATUS_LEFT || status == SESSION_STATUS_LEFT_MASTER)
        && Boolean.TRUE.equals(parties.get(0).getProperty(BLOCKED)))      
      return SESSION_STATUS_BLOCKED;
    return this.status;
  }

  /**
    * Returns property
    * @param key String
    * @return Object
    */
  public Object getProperty(String key)
  {
    return this.properties.get(key);
  }

  /**
    * Sets property. For internal purposes!
    * @param key String
    * @param value Object
    */
  public void setProperty(String key, Object value)
  {
    this.properties.put(key, value);
  }

  /**
    * Returns properties. For internal purposes!
    * @return Map
    */
  public Map getProperties()
  {
    return this.properties;
  }

  /**
    * Sets properties. For internal purposes!
    * @param map Map
    */
  public void setProperties(Map map)
  {
    this.properties = map;
  }

  protected void setCreatedBy(String createdBy)
  {
    this.createdby = createdBy;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  protected void messageTyped(String userid, boolean state)
  {
    // Handles a typing indicator: the sender's type 14 placeholder is updated, removed or created,
    // and each placeholder disappears 7 s after the last typing event.
    TimerTask task;
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      if ((messageInfo).getType() == 14
         && messageInfo.getSenderId().equals(userid))
      {
        // The pending expiry of the existing placeholder is cancelled first, so an old timer
        // cannot remove the refreshed one early.
        task = messageInfo.getExpiredTask();
        if (task != null)
          task.cancel();

        if (!state)
        {
          messages.remove(i);
          notifyMessageRemoved(messageInfo);
        } else
        {
          String text = messageInfo.getContent();
          // Dots grow by one per event and wrap after six: ".." → "..." → "...." → "....." →
          // "......" → "..".
          if (text.length() > 5)
            text = "..";
          else
            text = text + ".";
          messageInfo.setContent(text, 14);

          final String mid = messageInfo.getId();
          task = new TimerTask()
          {
            public void run()
            {
              removeMessage(mid);
            }
          };
          // The new task is stored on the message so the next typing event can cancel it.
          messageInfo.setExpiredTask(task);
          Utils.getTimer().schedule(task, 7000L);
        }
        return;
      }
    }
    
    // With state false and no placeholder present, nothing happens.
    if (state)
    {
      final String mid = Utils.createCallId();
      MessageInfo messageInfo = new MessageInfo();
      messageInfo.setId(mid);
      messageInfo.setTime(System.currentTimeMillis());
      messageInfo.setSenderId(userid);
      messageInfo.setContent("..", 14);
      // Appended directly rather than through insertMessage, so it does not take part in time
      // ordering or raise lastUpdated.
      messages.add(messageInfo);
      notifyMessageReceived(messageInfo);

      task = new TimerTask()
      {
        public void run()
        {
          removeMessage(mid);
        }
      };
      messageInfo.setExpiredTask(task);
      Utils.getTimer().schedule(task, 7000L);
    }
  }

  protected List messageRead(Map map)
  {
    // The map must hold a numeric "time"; messageids may be absent, and then every message is
    // considered.
    long time = ((Number)map.get("time")).longValue();
    List messageids = (List)map.get("messageids");
    List<MessageInfo> mess = new Vector();

    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      int oldStatus = messageInfo.getStatus();

      // Matched ids are removed from the caller's list, so that list is consumed as messages are
      // found.
      if (messageids == null || messageids.remove(messageInfo.getId()))
      {
        // Transitions: 0 or 3 become 4 and 1 becomes 2, both with the delivery time, while 12
        // becomes 5 without it; any other status is left unchanged and not reported.
        if (oldStatus == 0 || oldStatus == 3)
        {
          messageInfo.setStatus(4);
          messageInfo.setDeliveryTime(time);
        } else if (messageInfo.getStatus() == 1)
        {
          messageInfo.setStatus(2);
          messageInfo.setDeliveryTime(time);
        } else if (messageInfo.getStatus() == 12)
        {
          messageInfo.setStatus(5);
        } else
        {
          continue;
        }
        notifyMessageUpdated(messageInfo);
        mess.add(messageInfo);
      }
      // Once every listed id has been found, the scan stops early.
      if (messageids != null && messageids.isEmpty())
        break;
    }
    return mess;
  }

  protected Object messageDelivered(Map map)
  {
    Number time = (Number)map.get("time");
    Object object = map.get("messageid");
    // "messageid" may be a single id or a list of ids; the two overloads return a MessageInfo or a
    // List respectively.
    if (object instanceof List)
      return messageDelivered((List)object, time.longValue());
    else
      return messageDelivered((String)object, time.longValue());
  }

  private MessageInfo messageDelivered(String messageid, long time)
  {
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      if (messageid.equals(messageInfo.getId()))
      {

        // Only status 0 moves to 3; other statuses keep their value.
        if (messageInfo.getStatus() == 0)
        {
          messageInfo.setStatus(3);
          messageInfo.setDeliveryTime(time);
          notifyMessageUpdated(messageInfo);
        }
        // The matched message is returned even when its status was not changed, and null only when
        // no message has the id.
        return messageInfo;
      }
    }
    return null;
  }

  private List messageDelivered(List messageids, long time)
  {
    List<MessageInfo> mess = new Vector();
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      if (!messageids.contains(messageInfo.getId()))
        continue;

      // Unlike the single-id variant, this returns only the messages whose status actually
      // changed.
      if (messageInfo.getStatus() == 0)
      {
        messageInfo.setStatus(3);
        messageInfo.setDeliveryTime(time);
        notifyMessageUpdated(messageInfo);
        mess.add(messageInfo);
      }
    }
    return mess;
  }

  protected MessageInfo messageUpdated(Map map, String messageid)
  {
    // Only the first message with the id is updated.
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      if (messageid.equals(messageInfo.getId()))
      {
        updateMessage(messageInfo, map);
        return messageInfo;
      }
    }
    return null;
  }

  protected List messageUpdated(Map map, List mids)
  {
    List<MessageInfo> mess = new Vector();
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      // Every message whose id is listed gets the same update.
      if (mids.contains(messageInfo.getId()))
      {
        updateMessage(messageInfo, map);
        mess.add(messageInfo);
      }
    }
    return mess;
  }

  protected List setRead(long time)
  {
    List<MessageInfo> mess = new Vector();
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      // Status 1 becomes 2, except for type 19 messages and for type 5 messages outside channel
      // sessions, which stay at 1.
      if (messageInfo.getStatus() == 1
         && (messageInfo.getType() != 5 || isChannel())
         && messageInfo.getType() != 19)
      {
        messageInfo.setStatus(2);
        messageInfo.setDeliveryTime(time);
        mess.add(messageInfo);
      } else if (messageInfo.getStatus() == 12)
      {
        messageInfo.setStatus(5);
        mess.add(messageInfo);
      }
    }
    // No listeners are told here; the caller gets the changed messages, and read records that
    // something changed.
    if (mess.size() > 0)
      read = true;
    nm = 0;
    mc = 0;
    return mess;
  }

  protected void readSent()
  {
    read = false;
  }

  protected boolean hasRead()
  {
    return read;
  }

  protected List<MessageInfo> clearMissedCalls()
  {
    List<MessageInfo> list = new ArrayList();
    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      // Status 12 becomes 5 with no listener notification; the changed messages are returned to
      // the caller.
      if (messageInfo.getStatus() == 12)
      {
        list.add(messageInfo);
        messageInfo.setStatus(5);
      }
    }
    mc = 0;
    return list;
  }

  /**
    * Updates message
    * @param messageInfo MessageInfo
    * @param map Map
    */
  private void updateMessage(MessageInfo messageInfo, Map map)
  {
    Integer code = (Integer)map.get("code");
    if (code != null)
    {
      // Code 128 is ORed into the existing code, so existing 0x100 gives 0x180; any other code
      // replaces the old one outright.
      if (code.intValue() == 128)
        code |= messageInfo.getCode();
      messageInfo.setCode(code);
    }

    Integer newStatus = (Integer)map.get("status");
    if (newStatus != null)
      messageInfo.setStatus(newStatus.intValue());

    List dest = (List)map.get("dest");
    if (dest != null)
      messageInfo.setRecepients(dest);

    String content = (String)map.get("content");
    if (content != null)
    {
      // Content without a "type" entry is stored as type 1; any value under "append" makes the
      // text add to the existing content.
      Integer type = (Integer)map.get("type");
      if (type == null)
        type = 1;
      if (map.get("append") != null)
        content = messageInfo.getContent() + content;
      messageInfo.setContent(content, type);

      // Edited content sets the 0x200 bit unless the resulting type is 8.
      if (messageInfo.getType() != 8)
        messageInfo.setCode(messageInfo.getCode() | 0x200);
    }

    List mentions = (List)map.get("mentions");
    // "mentions" is applied after "dest" and both go to setRecepients, so mentions win when both
    // are present.
    if (mentions != null)
      messageInfo.setRecepients(mentions);
    notifyMessageUpdated(messageInfo);
  }

  /**
    * Removes message. For internal purposes!
    * @param messageId String
    * @return MessageInfo
    */
  protected MessageInfo removeMessage(String messageId)
  {
    for (int i = 0; i < messages.size(); i++)
    {
      if (messageId.equals(messages.get(i).getId()))
      {
        MessageInfo messageInfo = messages.remove(i);
        // A file message also has its local file deleted from disk; the result of delete is not
        // checked.
        if (messageInfo instanceof FileInfo)
        {
          File file = ((FileInfo)messageInfo).getFile();
          if (file != null)
            file.delete();
        }
        notifyMessageRemoved(messageInfo);
        return messageInfo;
      }
    }
    return null;
  }

  /**
    * Removes messages. For internal purposes!
    */
  protected void removeAllMessages()
  {
    // An empty list sends no event.
    if (messages.isEmpty())
      return;

    for (int i = 0; i < messages.size(); i++)
    {
      MessageInfo messageInfo = messages.get(i);
      if (messageInfo instanceof FileInfo)
      {
        File file = ((FileInfo)messageInfo).getFile();
        if (file != null)
          file.delete();
      }
    }

    // Listeners receive one event 7 for the whole clearing rather than one removal event per
    // message.
    messages.clear();
    notifySessionListeners(7);
  }

  /**
    * Returns call history. For internal purposes!
    * @return List
    */
  protected List getCalls()
  {
    List list = new ArrayList();
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo messageInfo = messages.get(i);
      if (messageInfo.getType() == 8)
        list.add(messageInfo);
    }
    return list;
  }

  /**
    * Removes call history. For internal purposes!
    */
  protected void removeCalls()
  {
    // Type 8 messages are removed without events and without deleting any files.
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo messageInfo = messages.get(i);
      if (messageInfo.getType() == 8)
        messages.remove(i).getId();
    }
  }

  /**
    * Returns true if the messageInfo exists in the list. For internal purposes!
    * @param messageInfo MessageInfo
    * @return boolean
    */
  protected boolean containsMessage(MessageInfo messageInfo)
  {
    return messages.contains(messageInfo);
  }

  /**
    * Returns message with specified id
    * @param id String
    * @return MessageInfo
    */
  public MessageInfo getMessage(String id)
  {
    // Searches from the end, so the newest message with the id is returned.
    for (int i = messages.size(); i > 0; i--)
    {
      MessageInfo message = messages.get(i - 1);
      if (id.equals(message.getId()))
        return message;
    }
    return null;
  }

  public void setName(String name)
  {
    this.name = name;
    notifySessionListeners(4);
  }

  public void setParties(List<ContactInfo> list)
  {
    for (int i = 0; i < parties.size(); i++)
      parties.get(i).removeListener(this);
    // The given list is kept itself, not copied, and must be non-null; listeners move from the old
    // parties to the new ones.
    this.parties = list;
    for (int i = 0; i < parties.size(); i++)
      parties.get(i).addListener(this);
    notifySessionListeners(1);
  }

  protected void setLastUpdated(long time)
  {
    lastUpdated = time;
  }

  protected void setSessionId(String id)
  {
    this.sessionid = id;
  }

  protected void setDialogId(String id)
  {
    this.dialogid = id;
  }

  public String getDialogId()
  {
    return dialogid;
  }

  public void setStatus(int status)
  {
    // Event 5 fires even when the status is unchanged.
    this.status = status;
    notifySessionListeners(5);
  }

  public String toString()
  {
    // An unnamed session shows its parties without the list brackets, for example "[Ann, Bob]"
    // becomes "Ann, Bob".
    if (name == null || name.length() == 0)
    {
      String text = parties.toString();
      return text.substring(1, text.length() - 1);
    }
    
    // For DIALOG_TYPE_GROUP names holding "(", the first non-user party's name takes the place of
    // the part before the last "(". "Sales (3)" with party "Ann" gives "Ann (3)".
    if (type == DIALOG_TYPE_GROUP && !parties.isEmpty())
    {
      int n = name.lastIndexOf("(");
      if (n != -1)
      {
        for (int i = 0; i < parties.size(); i ++)
        {
          ContactInfo contactInfo = parties.get(i);
          if (contactInfo.isUser())
            continue;

          String cname = contactInfo.getName();
          // An unusable or identical name on that first non-user party leaves the plain session
          // name.
          if (cname == null || cname.length() <= 0 || cname.equals(name))
            break;

          return cname + " " + name.substring(n);
        }
      }
    }
    else if (!isGroup() && parties.size() == 1)
    {
      // A single non-group party is used unless its status is 3 or its name already starts the
      // session name.
      ContactInfo contactInfo = parties.get(0);
      if (contactInfo.getStatus() != 3)
      {
        String cname = contactInfo.getName();
        if (cname != null && !cname.isEmpty() && !name.startsWith(cname))
        {
          // A client session whose name has no ":" or "#" shows just the contact name; otherwise
          // the name goes in brackets, as in "Ann (sip:x)".
          if (status == SESSION_STATUS_CLIENT
              && !name.contains(":") && !name.contains("#"))
              return cname;
          else
              return cname + " (" + name + ")";
        }
      }
    }
    return name;
  }

  protected void setCompareType(int type)
  {
    compareType = type;
  }

  public int compareTo(Object object)
  {
    if (object instanceof SessionInfo)
    {
      MessageInfo lastHere = null;
      for (int i = messages.size() - 1; i >= 0; i--)
      {
        MessageInfo m = messages.get(i);
        // This session's compareType filters both sessions' messages.
        if (compareType == 0
            || new Boolean(compareType == 1).equals(m.getType() != 8))
        {
          lastHere = m;
          break;
        }
      }
      
      SessionInfo other = (SessionInfo)object;
      MessageInfo lastOther = null;
      for (int i = other.messages.size() - 1; i >= 0; i--)
      {
        MessageInfo m = other.messages.get(i);
        if (compareType == 0
            || new Boolean(compareType == 1).equals(m.getType() != 8))
        {
          lastOther = m;
          break;
        }
      }

      long time1 = (lastHere == null) ? lastUpdated : lastHere.getTime();
      long time2 = (lastOther == null) ? ((SessionInfo)object).lastUpdated :  lastOther.getTime();
      // Sorts newest first: if this session's latest time is 100 and the other's is 200, the
      // result is 1 and the other sorts ahead.
      return time2 > time1 ? 1 : (time2 < time1 ? -1 : 0);
    } else
    {
      // Non-session objects are ordered by display text, ignoring case.
      return toString().compareToIgnoreCase(object.toString());
    }
  }

  public boolean equals(Object object)
  {
    if (!(object instanceof SessionInfo))
      return false;
    else
      return sessionid != null 
               && sessionid.equals(((SessionInfo)object).getSessionId());
  }

  public boolean equalsContacts(Collection<ContactInfo> contacts)
  {
    // Mutual containment, so order and duplicates are ignored: parties [A, B] match [B, A, A].
    Iterator<ContactInfo> it = contacts.iterator();
    for (; it.hasNext(); )
    {
      ContactInfo next = it.next();
      if (!parties.contains(next))
        return false;
    }
    for (int i = 0; i < parties.size(); i ++)
    {
      if (!contacts.contains(parties.get(i)))
        return false;
    }
    return true;
  }

  public boolean matches(List<String> numbers)
  {
    // Every party must match; a session with no parties matches any list.
    for (int i = 0; i < parties.size(); i++)
    {
      if (!parties.get(i).matches(numbers))
        return false;
    }
    return true;
  }

  public int getPartyState()
  {
    if (parties.isEmpty())
      return 0;
    // All parties' common state, 0 for no parties and -1 when they differ, so -1 also results when
    // every party has state -1.
    int state = parties.get(0).getState();
    for (int i = 1; i < parties.size(); i++)
    {
      if (parties.get(i).getState() != state)
      {
        state = -1;
        break;
      }
    }
    return state;
  }

  public int getPartyStatus()
  {
    if (parties.isEmpty())
      return -1;
    // Several parties outside DIALOG_TYPE_GROUP report 4; otherwise the first party's status is
    // used.
    if ((parties.size() > 1) && (type != DIALOG_TYPE_GROUP))
      return 4;
    else
      return parties.get(0).getStatus();
  }

  public String getPartyName()
  {
    if (parties.isEmpty())
      return "";
    return parties.get(0).getName();
  }

  public boolean hasName()
  {
    if (name != null && name.length() > 0)
      return true;

    // Falls back to the first party's name when the session itself is unnamed.
    String partyName = getPartyName();
    return partyName != null && partyName.length() > 0;
  }

  public boolean isExternal()
  {
    // External when the raw status is negative, the dialog is a channel, or the single party has
    // state -1.
    return (status < SESSION_STATUS_CLIENT)
        || (type == DIALOG_TYPE_CHANNEL)
        || (parties.size() == 1 && (parties.get(0).getState() == -1));
  }

  public boolean isInternal()
  {
    // Uses the raw status, so a client session whose party is unauthorized still counts as
    // internal here.
    return status >= SESSION_STATUS_CLIENT && status < SESSION_STATUS_REMOVED && type == DIALOG_TYPE_PRIVATE;
  }

  protected void messageNotLoaded()
  {
    nomore = true;
    notifySessionListeners(6);
  }

  protected boolean needMore()
  {
    // Asks for more history only while fewer than two messages are loaded, older history has not
    // run out and the session has not been left.
    return messages.size() < 2 && !nomore && status != SESSION_STATUS_LEFT && status != SESSION_STATUS_LEFT_MASTER;
  }

  // ContactEventListener
  public void statusChanged(ContactInfo contact)
  {
    // Contact changes map to session events: status to 5, state to 2, image to 3 and data to 4.
    notifySessionListeners(5);
  }

  public void stateChanged(ContactInfo contact)
  {
    notifySessionListeners(2);
  }

  public void imageLoaded(ContactInfo contact)
  {
    notifySessionListeners(3);
  }

  public void dataChanged(ContactInfo contact)
  {
    notifySessionListeners(4);
  }

  public boolean isNotificationEnabled()
  {
    Boolean nodisturb = (Boolean)getProperty(NODISTURB);
    // Property values must be Boolean or null, or the cast fails; a null value counts as
    // notifications allowed.
    return status < SESSION_STATUS_REMOVED && (nodisturb == null || !nodisturb);
  }

  public boolean isNotificationSoundEnabled()
  {
    Boolean nosound = (Boolean)getProperty(NOSOUND);
    return (nosound == null || !nosound);
  }

  /**
    * Returns true if this session allow video calls
    * @return boolean
    */
  public boolean canMakeVideoCall()
  {
    if (isChannel() || isPublic()
        || status == SESSION_STATUS_EXT_CHANNEL || status == SESSION_STATUS_LEFT || status == SESSION_STATUS_LEFT_MASTER)
      return false;

    // Group members who are not masters may start video only when conferenceState is 2; afterwards
    // any party able to take video is enough.
    if (isGroup()
      && status != SESSION_STATUS_GROUP_MASTER && status != SESSION_STATUS_MASTER
      && conferenceState != 2)
      return false;

    Iterator<ContactInfo> it = parties.iterator();
    while (it.hasNext())
    {
      if (it.next().canReceiveVideoCalls())
        return true;
    }
    return false;
  }

  /**
    * Returns true if this session allow calls
    * @return boolean
    */
  public boolean canMakeCall()
  {
    if (isChannel() || isPublic()
        || status == SESSION_STATUS_EXT_CHANNEL || status == SESSION_STATUS_LEFT || status == SESSION_STATUS_LEFT_MASTER)
      return false;

    // Group members who are not masters may call only while a conference is active, that is, while
    // conferenceState is non-zero.
    if (isGroup()
        && status != SESSION_STATUS_GROUP_MASTER && status != SESSION_STATUS_MASTER
        && conferenceState == 0)
      return false;

    Iterator<ContactInfo> it = parties.iterator();
    while (it.hasNext())
    {
      if (it.next().canMakeCalls())
        return true;
    }
    return false;
  }

  /**
    * Returns true if this session allow chat messages
    * @return boolean
    */
  public boolean canChat()
  {
    // Public, group and branch dialogs allow chat for statuses 1 to 3 without the checks below.
    if (type >= DIALOG_TYPE_PUBLIC && status > SESSION_STATUS_CLIENT && status < SESSION_STATUS_REMOVED)
      return true;
    // getStatus() is used for the blocked check because blocking is derived from the first party's
    // properties.
    if (type != DIALOG_TYPE_CHANNEL
        && status != SESSION_STATUS_REMOVED
        && status != SESSION_STATUS_EXT
        && status != SESSION_STATUS_EXT_CHANNEL
        && !parties.isEmpty()
        && status != SESSION_STATUS_SYSTEM
        && getStatus() != SESSION_STATUS_BLOCKED)
    {
      // A call request allows chat only when its first message is of type 1 or 15.
      if (status == SESSION_STATUS_EXT_REQUEST)
      {
        if (messages.isEmpty())
          return false;
        int type = messages.get(0).getType();
        return type == 1
            || type == 15;
      }
      // In a client session, the first party must accept messages.
      if (status == SESSION_STATUS_CLIENT)
      {
        ContactInfo contact = parties.get(0);
        if (!contact.canReceiveMessages())
          return false;
      }
      return true;
    }
    return false;
  }

  /**
    * Returns true if this session allow e-mail messages
    * @return boolean
    */
  public boolean canMail()
  {
    // Only external parties, or parties in an external chat, are mailed, and only when the first
    // party has an address.
    if (parties.isEmpty() || !(status == SESSION_STATUS_EXT
        || status == SESSION_STATUS_EXT_CHAT))
      return false;

    return parties.get(0).hasEmail();
  }

  /**
    * Returns true if this session allow SMS messages
    * @return boolean
    */
  public boolean canSMS()
  {
    if (parties.isEmpty()
        || status == SESSION_STATUS_LEFT || status == SESSION_STATUS_LEFT_MASTER)
      return false;

    // Any external session, phone party or DIALOG_TYPE_GROUP allows SMS. A client session needs a
    // first party with status below 3 and an SMS number.
    return (status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHAT)
        || parties.get(0).isPhone()
        || type == DIALOG_TYPE_GROUP
        || (status == SESSION_STATUS_CLIENT
           && parties.get(0).getStatus() < 3
           && parties.get(0).hasSMSNumber());
  }

  /**
    * Returns true if this session allow update message
    * @return boolean
    */
  public boolean canUpdateMessage()
  {
    return status != SESSION_STATUS_EXT && type != DIALOG_TYPE_GROUP;
  }

  /**
    * Returns true if this session allow group assignment
    * @return boolean
    */
  public boolean canGroup()
  {
    return status == SESSION_STATUS_CLIENT || status == SESSION_STATUS_MASTER
      || status == SESSION_STATUS_GROUP_MASTER
      || status == SESSION_STATUS_EXT
      || status == SESSION_STATUS_EXT_CHAT;
  }

  public boolean hasInfo()
  {
    return !isSlot() && !isFeature();
  }
  
  protected File getImageFile()
  {
    return imageFile;
  }

  public boolean hasAvatar()
  {
    return imageFile != null;
  }

  protected void setImageFile(File file)
  {
    imageFile = file;
    // File.lastModified gives 0 for a missing file, so a non-null file that is not on disk stores
    // 0 rather than -1.
    imgdate = file != null? file.lastModified() : -1;

    // External single-party sessions pass the image on to their contact as well.
    if (parties.size() == 1 && status < SESSION_STATUS_CLIENT)
      parties.get(0).setImageFile(file);
    notifySessionListeners(3);
  }

  /**
    * Adds FileTransferListener
    * @param listener FileTransferListener
    */
  public void addFileTransferListener(FileTransferListener listener)
  {
    if (!filelisteners.contains(listener))
      filelisteners.add(listener);
  }

  /**
    * Removes FileTransferListener
    * @param listener FileTransferListener
    */
  public void removeFileTransferListener(FileTransferListener listener)
  {
    filelisteners.remove(listener);
  }

  /**
    * Returns admins
    * @return List
    */
  public List<String> getAdmins()
  {
    return admins;
  }

  /**
    * Sets admins
    * @param list java.util.List
    */
  public void setAdmins(List<String> list)
  {
    this.admins = list;
  }

  /**
    * Returns session created time
    * @return long
    */
  public long getCreated()
  {
    return created;
  }

  /**
    * Sets session created time
    * @param time long
    */
  public void setCreated(long time)
  {
    this.created = time;
  }

  /**
    * Returns true if this is a group chat
    * @return boolean
    */
  public boolean isGroup()
  {
    // Statuses 1 to 3 are always group; removed or left states count as group only while more than
    // one party remains.
    return status > SESSION_STATUS_CLIENT
      && (status < SESSION_STATUS_REMOVED || parties.size() > 1);
  }

  public boolean hasNewMessage()
  {
    if (messages.isEmpty())
      return false;
    // Based on the newest unexpired message, whose status must be 1 or 12.
    MessageInfo last = getLastMessage();
    if (last == null)
      return false;
    int status = last.getStatus();
    return status == 1 || status == 12;
  }

  protected boolean isEmpty()
  {
    return messages.isEmpty();
  }

  protected void setImageTimestamp(long ts)
  {
    imgdate = ts;
  }

  protected long getImageTimestamp()
  {
    return imgdate;
  }

  protected void setImageId(String id)
  {
    imageid = id;
  }

  protected String getImageId()
  {
    return imageid;
  }

  protected void setDialogType(int type)
  {
    this.type = type;
  }

  public int getDialogType()
  {
    return type;
  }

  public boolean isChannel()
  {
    return type == DIALOG_TYPE_CHANNEL;
  }

  public boolean isPublic()
  {
    return type == DIALOG_TYPE_PUBLIC;
  }

  public boolean isSMSGroup()
  {
    return type == DIALOG_TYPE_GROUP;
  }

  public boolean isSlot()
  {
    return parties.size() == 1 && parties.get(0).isSlot();
  }

  public boolean isFeature()
  {
    return parties.size() == 1 && parties.get(0).isFeature();
  }

  public boolean isAutoPlayback()
  {
    Boolean autoplay = (Boolean)getProperty(AUTOPLAY);
    // Without an explicit AUTOPLAY property, only system sessions play automatically.
    if (autoplay == null)
      autoplay = status == SESSION_STATUS_SYSTEM;
    return autoplay;
  }
  
  public String getPostId()
  {
    String postid = (String)properties.get("postid");
    // A "postid" property takes precedence over the value parsed from the first message.
    return postid != null ? postid : getCommentParameter("postid");
  }
  
  public String getPostLink()
  {
    String postid = (String)properties.get("post");
    return postid != null ? postid : getCommentParameter("post");
  }
  
  private String getCommentParameter(String key)
  {
    // try to extract the parameter from the first post message
    if (!messages.isEmpty() && messages.get(0).getType() == 15)
    {
      String content = messages.get(0).getContent();
      // Looks for "key":" in the first message's content, which must be of type 15; the value runs
      // to the next quote character.
      int p = content.indexOf("\""+key+"\":\"");
      if (p == -1)
        return null;

      // Worked example: for key "postid" and content {"postid":"abc"} the match starts at 1.
      // Adding 6 + 4 moves p to 11, and the next quote is at 14, which yields "abc".
      p += key.length() + 4;
      return content.substring(p, content.indexOf('"', p));
    }
    return null;
  }

  public void transferStarted(FileInfo fileInfo)
  {
    // Listener exceptions are not caught here, so a throwing listener stops delivery to the rest
    // and reaches the caller.
    Iterator<FileTransferListener> it = filelisteners.iterator();
    while (it.hasNext())
      it.next().transferStarted(fileInfo);
  }

  public void transferProgress(FileInfo fileInfo)
  {
    Iterator<FileTransferListener> it = filelisteners.iterator();
    while (it.hasNext())
      it.next().transferProgress(fileInfo);
  }

  public void transferEnded(FileInfo fileInfo)
  {
    Iterator<FileTransferListener> it = filelisteners.iterator();
    while (it.hasNext())
      it.next().transferEnded(fileInfo);
  }

  public List<String> getPartyNumbers()
  {
    if (parties.isEmpty())
      return new ArrayList();
    ContactInfo contactInfo = parties.get(0);
    MessageInfo messageInfo = null;
    // The newest message of type 8 or 20, if any, is passed on to getPhoneNumbersList and may be
    // null.
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      MessageInfo m = messages.get(i);
      if (m.getType() == 8 || m.getType() == 20)
      {
        messageInfo = m;
        break;
      }
    }
    // In DIALOG_TYPE_GROUP sessions whose first party is the user, the first non-user party
    // supplies the numbers.
    if (contactInfo.isUser() && parties.size() > 1 && type == DIALOG_TYPE_GROUP)
    {
      for (int i = 1; i < parties.size(); i++)
      {
        if (!(parties.get(i)).isUser())
        {
          contactInfo = parties.get(i);
          break;
        }
      }
    }
    return contactInfo.getPhoneNumbersList(messageInfo);
  }
  
  /**
   * Not assigned anywhere in the class, because setInputText discards its argument.
   */
  private String inputText = ""; 
  
  /**
   * Input text is not stored
   * @param inputText 
   */
  public void setInputText(String inputText)
  {
  }

  /**
   * Returns input text
   * @return String
   */
  public String getInputText()
  {
    if (inputText == null)
      inputText = "";
    return inputText;
  }
}
