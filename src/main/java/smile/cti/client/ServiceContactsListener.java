/*
 * Callback for updated service contact lists and for authentication redirects.
 */
package smile.cti.client;

import java.util.List;

public interface ServiceContactsListener 
{
	public void serviceContactsUpdated(List<ContactInfo> localData, final String name);
	
	public void serviceAuthenticationRedirect(String addr, final String pin);
}
