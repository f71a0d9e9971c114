package smile.cti.client;

/**
 * ContactEventListener is the interface used internally to notify <code>ContactInfo</code> about different events in Client module.
 * 
 * The client application that wants to listen changes for a contact should use <code>ContactListener</code> interface, that provides more user-friendly.
 **/
public interface ContactEventListener 
{
	/**
	 * Called when contact status has been changed (e.g. from offline to online)
	 * @param contact
	 */
	public void statusChanged(ContactInfo contact);
	
	/**
	 * Called when a service state has been updated (e.g. contact has become in call state or online again)
	 * @param contact
	 */
    public void stateChanged(ContactInfo contact);
    
    /**
     * Called when newer image for contact has been downloaded from server
     * @param contact
     */
    public void imageLoaded(ContactInfo contact);

    /**
     * Called when the data internal in <code>ContactInfo</code> has been changed (e.g. properties)
     * @param contact
     */
    public void dataChanged(ContactInfo contact);
}
