package smile.cti.client;

import java.util.Map;

/**
 * ClientEventListener is the interface used internally to notify <code>ContactManager</code> about different events in Client module.
 * 
 * The <b>client</b> application that listens to changes in the contact list or sessions 
 * should use the <i>ContactListener</i> and <i>SessionListener</i> interfaces, that provide more user-friendly <code>ContactInfo</code> and <code>SessionInfo</code> objects 
 * instead of technical server-side messages.
 * 
 * **/
public interface ClientEventListener 
{
	/**
	 * Called when the <code>Contact</code> must be found by userid (not displayname, which may be duplicated)
	 * 
	 * @param userid
	 * @return contact
	 */
	public ContactInfo findContact(String userid);

    /**
     * Called when a <code>Contact</code> has been added to the contact list 
     * 
     * @param contact
     */
	public void contactAdded(ContactInfo contact);
	
    /**
     * Called when a <code>Contact</code> has been removed from the contact list
     * 
     * @param contact
     */
    public void contactRemoved(ContactInfo contact);

    /**
     * Called when the status of a single <code>Contact</code> from the list has been changed
     * 
     * @param contact
     */
	public void contactStatusChanged(ContactInfo contact);

    /**
     * Called when the thumbnail image of a <code>Contact</code> from the list has been loaded
     * @param contact
     */
	public void contactImageChanged(ContactInfo contact);

    /**
     * Called when a <code>ContactGroup</code> has been added to the contact list 
     * 
     * @param cg
     */
	public void groupAdded(ContactGroup cg);
	
    /**
     * Called when a <code>ContactGroup</code> has been removed from the contact list
     *      
     * @param cg
     */
    public void groupRemoved(ContactGroup cg);
    
    /**
     * Called when a client state has been changed
     * 
     * @param connectInfo
     */
    public void stateChanged(int connectInfo);
    
    /**
     * Called when the assistant state has been changed
     * 
     * @param assistantState
     * @param errorMessage
     */
    public void assistantStateChanged(int assistantState, String errorMessage);
    
    /**
     * Called when the assistant call state has been changed (currently the CallBack call state only)
     * 
     * @param callState
     */
    public void assistantCallState(int callState);
    
    /**
     * Called when the client's main <code>Session</code> has been created. The session object itself is cached until <code>sessionDeleted</code> method is called
     * 
     * @param session
     */
	public void sessionCreated(SessionInfo session);

    /**
     * Called when the client's main <code>Session</code> has been changed and must be updated in GUI.
     * 
     * @param session
     */
	public void sessionUpdated(SessionInfo session);
	
    /**
     * Called when a new <code>Message</code> has been received from the server
     * 
     * @param smsInfo
     * @param session
     */
	public void messageReceived(MessageInfo smsInfo, SessionInfo session);

    /**
     * Called when the <code>Message</code> has been deleted from the server
     * 
     * @param smsInfo
     * @param session
     */
    public void messageDeleted(MessageInfo smsInfo, SessionInfo session);

    /**
     * Called when the <code>Message</code> content has been changed
     * 
     * @param smsInfo
     * @param session
     */
    public void messageUpdated(MessageInfo smsInfo, SessionInfo session);

    /**
     * Called when a new <code>Message</code> has been queued for sending to the server
     * 
     * @param smsInfo
     */
	public void messageQueueUpdated(MessageInfo smsInfo);

    /**
     * Called when a <code>SessionInfo</code> has been deleted from the server
     * 
     * @param session
     */
    public void sessionDeleted(SessionInfo session);

    /**
     * Called when a <code>ClientManager</code> object has been successfully created. Now it is available via <code>ClientManager.getInstance</code> method.
     * 
     */
	public void initOk();

    /**
     * Called when a <code>ClientManager</code> object could not be created - for example due to invalid url or server authentication error.
     * 
     * @param ex the description of the error
     */
	public void initError(String ex);

    /**
     * Called when the client command has been received from the server (e.g. 'request to start desktop sharing session').
     * 
     * @param command
     * @param params
     */ 
	public void commandReceived(String command, Map params);	

    /**
     * Called when the server side search results are available.
     * 
     */ 
	public void searchUpdated();

    /**
     * Fires when the contact group has been changed (e.g. members added to group). No default handler
     * 
     */ 
	public void contactGroupsListChanged();
	
	/**
	 * Called when the contact list has been uploaded
	 */
	public void contactListUploaded();
	
	/**
     * Called when a file has been loaded fully
     * 
     * @param finfo
     */
	public void fileLoaded(FileInfo finfo);
}
