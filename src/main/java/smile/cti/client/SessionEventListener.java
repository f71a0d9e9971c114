/*
 * Callbacks for messaging sessions: sessionEvent carries one of the event codes declared here, and
 * the other methods deliver loaded, received, updated or removed messages along with their
 * session.
 */
package smile.cti.client;

import java.util.List;

/**
 * Messaging session event listener
 *
 */
public interface SessionEventListener 
{
	/**
	 * Values for eventType in sessionEvent, numbered 1 to 7.
	 */
	public final static int PARTIES_LIST_CHANGED = 0x0001;
	public final static int PARTY_STATE_CHANGED = 0x0002;
	public final static int PARTY_ICON_LOADED = 0x0003;
	public final static int PARTY_NAME_CHANGED = 0x0004;
	public final static int SESSION_STATUS_CHANGED = 0x0005;

	public final static int MESSAGES_NOT_LOADED = 0x0006;
	public final static int ALL_MESSAGES_REMOVED = 0x0007;
		
	public void sessionEvent(int eventType, SessionInfo session);

	public void messagesLoaded(List<MessageInfo> messages, SessionInfo session);
	
	public void messageReceived(MessageInfo mi, SessionInfo session);

	public void messageUpdated(MessageInfo mi, SessionInfo session);

	public void messageRemoved(MessageInfo mi, SessionInfo session);
}
