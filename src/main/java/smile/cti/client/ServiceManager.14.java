/*
 * Keeps the client's contact cache and the cache of per-service directory contacts, and exchanges
 * both with the server. setContacts merges an incoming contact list into the shared contacts map,
 * drops entries that are no longer listed, exports changed or new contacts, re-keys them by the
 * ids in the reply, and starts avatar uploads on a background thread. getServiceContacts answers
 * from a persisted per-service cache, refreshes it on background threads and tells a listener
 * about the results. Writes to the contacts map are wrapped in synchronized(contacts), and the
 * serviceid-keyed request set stops the same fetch from being sent twice at once.
 */
package smile.cti.client;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import smile.util.RedirectionException;

public abstract class ServiceManager 
{
    /**
     * Supplies the country code stamped on contacts and receives the contactAdded and
     * contactListUploaded notifications.
     */
    protected ClientConnector client;    
    /**
     * Used directly only by removeContacts; other messages go through sendIndication and
     * sendCommand.
     */
    protected ServerConnector server;
    
    /**
     * The user's own contact. Its "services" list drives every service lookup below, and
     * setContactInfo and setAvatar treat it differently from other contacts.
     */
    private ContactInfo myInfo;
    
    /**
     * Resolves the entries of a group's "members" list to contacts in getContacts(groupName).
     */
    private Map<String,ContactInfo> numbers;    
    /**
     * A phone contact is keyed by its local id until the export reply re-keys it by its global id,
     * so the same ContactInfo can be reachable under two keys. This is why the list getters
     * collect into sets.
     */
    private Map<String,ContactInfo> contacts;    
    /**
     * Each value is a map read for its "name" and its "members" list.
     */
    private Map<String,Map> contactgroups;    
    
    /**
     * Loaded lazily from the "ServiceContacts" object. For each serviceid it holds a map of
     * contact id to ContactInfo, and under the key serviceid + "_ts" a Long time of the last
     * fetch.
     */
    private Map serviceContacts;
    /**
     * The last multi-character prefix searched per service. A longer prefix that extends it is
     * filtered locally and needs no new request.
     */
    private Map serviceContactsSearch = new HashMap();    
    /**
     * Service ids with a getServiceContacts command in flight.
     */
    private Set serviceContactsRequest = new HashSet();

    
    protected void setContacts(Collection<ContactInfo> contactList, boolean shared) throws Exception 
    {
    	// Contacts are exported to the server when the "exportContacts" property is Boolean.TRUE
    	// or the list is shared. Otherwise they are only registered locally through
    	// addContactInfo.
    	boolean export = Boolean.TRUE.equals(getProperty("exportContacts")) || shared;
    	Collection exported = new HashSet();    	
        HashSet localIds = new HashSet();
        
        for (Iterator<ContactInfo> itr = contactList.iterator(); itr.hasNext(); ) 
        {
            ContactInfo contact = itr.next();
            contact.setCountryCode(client.getCountryCode());
            
            String localid = contact.getLocalId();
            if (localid != null) 
            {
            	localIds.add(localid); 
                ContactInfo contactInfo = contacts.get(localid);
                if (contactInfo != null)
                {
                    contactInfo.setLocalId(localid);
                                
                    // A contact already known by local id is updated only when its freshly
                    // calculated hash differs from the stored one. In that case the custom details
                    // are copied and the hash is refreshed, and a contact the server already knows
                    // (global id set) is queued for re-export.
                    long hash = contact.calculateHash();
                    if (hash != contactInfo.getHash())
                    {
                        contactInfo.setCustomDetails(contact.getCustomDetails());
                        contactInfo.setHash();
                        
                        if (export && contactInfo.getGlobalId() != null)
                            exported.add(contactInfo);
                    }
                    // When exporting, a contact that has never been exported (no global id) is
                    // queued even if its hash has not changed. When not exporting, only the image
                    // file is refreshed.
                    if (export)
                    {
                        if (contactInfo.getGlobalId() == null)
                            exported.add(contactInfo);
                    }
                    else
                    {
                        contactInfo.setImageFile(contact.getImageFile());
                    }
                }
                else
                {
                    // A new local contact is cached under its local id with its hash stored, so
                    // the next call can detect changes.
                    contact.setHash();                    
                    synchronized(contacts) { contacts.put(localid, contact); }
                    if (export)
                        exported.add(contact);
                    else
                        addContactInfo(contact, false);
                }
            }
            else
            {
                // A contact without a local id is never matched against the cache. It is cached
                // only under getId when that is non-null.
                contact.setHash();                                
                if (export)
                    exported.add(contact);
                else
                    addContactInfo(contact, false);

                if (contact.getId() != null)
                	synchronized(contacts) { contacts.put(contact.getId(), contact); }
            }
        }
        
        toLog("setContacts: contactList=" + contactList.size() + " exported=" + exported.size() + " localIds=" + localIds.size());
        
        // If the list is non-empty but no entry carries a local id, pruning is skipped entirely,
        // so nothing is deleted.
        if (!localIds.isEmpty() || contactList.isEmpty()) // localIds is empty if all phone contacts were deleted 
	    {	        
	        Map map = new HashMap();
	        synchronized(contacts)
	        {
    	        for (Iterator it = contacts.keySet().iterator(); it.hasNext(); ) 
    	        {
    	        	String id = (String)it.next();
    	        	ContactInfo contactInfo = contacts.get(id);
    	        	// An entry survives when its key is its own global id, or when its local id
    	        	// arrived in this list. Every other entry becomes a candidate for removal.
    	        	if (id != null && 
    	        			(id.equals(contactInfo.getGlobalId()) || 
    	        					localIds.contains(contactInfo.getLocalId())))
    	        		continue;    	                	        	
    	        	map.put(id, contactInfo);
    	        }
	        }
	
	        HashSet todelete = new HashSet();
	        for (Iterator it = map.keySet().iterator(); it.hasNext(); )
	        {
	            String id = (String)it.next();
	            // A candidate is always removed from the cache. It is deleted outright only when
	            // its status is at most 0 and no other entry holds its global id under a different
	            // local id. Example: a candidate under "5" with global id "g1", where "g1" maps to
	            // a contact whose local id is also "5", is deleted. If "g1" maps to a contact with
	            // local id "7", it is kept.
	            synchronized(contacts) { contacts.remove(id); }
	                        
	            ContactInfo contactInfo = (ContactInfo)map.get(id);
	            ContactInfo other = contacts.get(contactInfo.getGlobalId());
	            
	            if (contactInfo.getStatus() <= 0 && (other == null || id == null || id.equals(other.getLocalId())))
	                todelete.add(contactInfo);
	        }
        
	        List ids = new ArrayList();
	        for (Iterator it = todelete.iterator(); it.hasNext(); )
	        {
	            ContactInfo contact = (ContactInfo)it.next();
	            // Global ids of the deleted contacts are collected, because only those are known
	            // to the server.
	            removeContactInfo(contact);
	            String id = contact.getGlobalId();
	            if (id != null)
	                ids.add(id);
            }
            
            // The server is told about deletions only in export mode. A purely local list never
            // reaches the server.
            if (export && !ids.isEmpty())
            {
                Map prms = new HashMap();
                prms.put("id", ids);            
    			sendIndication("deleteContacts", prms);                				        	        
            }    			    
	    }

        if (!exported.isEmpty())
        {
            List forUpload = new Vector();
            List list = new Vector();
            for (Iterator itr = exported.iterator(); itr.hasNext(); )
            {
                ContactInfo contact = (ContactInfo)itr.next();
                // Each exported contact is flattened to a map. "extid" carries the local id so the
                // reply can be matched back to the cached entry.
                Map map = new HashMap();
                map.put("id", contact.getGlobalId());
                map.put("name", contact.getName());
                map.put("extid", contact.getLocalId());
                map.put("userid", contact.getUserID());
                map.put("usinfo", contact.getCustomDetailsMap());
                map.put("info", contact.getUserDetailsMap());
                map.put("page", contact.getProperty("page"));

                map.put("serviceid", contact.getProperty("serviceid"));
                map.put("hash", contact.getHash());
                list.add(map);
            }
            Map prms = new HashMap();
            prms.put("list", list);
            prms.put("shared", shared);
            prms.put("country", client.getCountryCode());
            
    		// Blocks until the server replies, passing a timeout argument of 60000. The reply is
    		// read as a list of maps carrying "id" (the global id) and optionally "extid".
    		list = (List)sendCommand("exportContacts", prms, 60000);                				        	        
                                        
            ContactInfo contact = null;
            for (Iterator it = list.iterator(); it.hasNext(); )
            {
                Map map = (Map)it.next();
                                
                String extid = (String)map.get("extid");
                String id = (String)map.get("id");
                // The reply is matched by extid first, because a newly exported contact is still
                // keyed by its local id. It falls back to the global id.
                ContactInfo contactInfo = contacts.get(extid != null ? extid : id);
                if (contactInfo != null)
                {
                    contactInfo.updateProperties(map);

                    String localid = null;      
                    contact = contacts.get(id);
                    if (contact != null)
                        localid = contact.getLocalId();
        
                	// If no entry under the global id has a local id, the local-id key is dropped,
                	// so the contact will be found only under its global id.
                	if (localid == null && extid != null)
                        synchronized(contacts) { contacts.remove(extid); }
                                            
                    contact = addContactInfo(contactInfo, false); 
                    
                    toLog("contactInfo=" + contactInfo + " (" + contactInfo.hashCode() + ") id=" + contactInfo.getGlobalId() + 
                            " localid=" + contactInfo.getLocalId() + " contact=" + contact + 
                            " (" + contact.hashCode() + ") id=" + contact.getGlobalId() +                             
                            " id=" + id + " lid=" + localid);
                    
                    // If an entry under the global id had a different local id, that local-id key
                    // is dropped and the registered contact is stored under the global id.
                    if (localid != null && !id.equals(localid))
                    {
                        synchronized(contacts) { contacts.remove(localid); }
                        synchronized(contacts) { contacts.put(id, contact); }
                    }
                    
                    // An avatar is queued when the contact has a non-empty image file and the
                    // server properties give no positive image timestamp for it.
                    if (contact.getImageFile() != null && contactInfo.getImageTimestamp() <= 0 && contact.getImageFile().length() > 0)
                        forUpload.add(contact); 
                }
            }
            
            if (!forUpload.isEmpty())
                uploadIcons(forUpload);
            
	        // Only the last contact from the reply is passed to contactAdded.
	        if (contact != null)
	        {                
	            client.contactAdded(contact);
	        }            
        }

        // Saving and contactListUploaded run on every call, even when nothing was exported or
        // pruned.
        saveObjects();
        
        client.contactListUploaded();
    }

    /**
     * Uploads the given contacts one after another on a single new thread and returns at once. A
     * failure is logged and the loop moves to the next contact. When the cache holds a different
     * object under the same id, that object also gets the uploaded image file.
     */
    private void uploadIcons(List list)
    {
        final List part = list;

        Thread mloader = new Thread()
        {
            public void run() 
            {
                for (Object obj : part) 
                {
                    ContactInfo contact = (ContactInfo)obj;
                    try 
                    {
                        int status = putContactImage(contact);                        
                        ContactInfo contactInfo = contacts.get(contact.getId());
                        if (contactInfo != null && contact != contactInfo)                            
                            contactInfo.setImageFile(contact.getImageFile());                        
                        toLog("uploadIcon " + contact + " id=" + contact.getId() + " len=" + contact.getImageFile().length() + " status=" + status);
                    } 
                    catch (Exception e) 
                    {
                        toLog("uploadIcon " + contact + ": " + e);
                    }
                }
            }
        };
        mloader.start();
    }
    
    /**
     * Sent straight through the server connector with an empty parameter map.
     */
    protected void removeContacts() throws Exception 
    {
        server.sendIndication("removeContacts", new HashMap());        
    }
    
    /**
     * Sends only the name and user details as "setUserInfo", saves, and optionally pushes or
     * deletes the avatar through setAvatar.
     */
    protected void setUserInfo(ContactInfo contact, boolean withImage) throws Exception 
    {
        Map map = new HashMap();
        map.put("name", contact.getName());
        map.put("info", contact.getUserDetailsMap());  
        sendIndication("setUserInfo", map);  
        
        saveObjects();
        
        if (withImage)
            setAvatar(contact);
    }

    /**
     * There are three cases. The own contact sends its details as "setUserInfo". A contact with a
     * global id is updated. Any other contact is first matched to a stored one by user id, then by
     * local id; if that match has a global id it is adopted and the contact is updated, otherwise
     * a new contact is created.
     */
    protected void setContactInfo(ContactInfo contact, boolean withImage) throws Exception 
    {    
    	if (contact.equals(myInfo))
    	{
            sendIndication("setUserInfo", contact.getUserDetailsMap());
            myInfo.setUserDetails(contact.getUserDetails());
        }
        else if (contact.getGlobalId() != null)
        {        
			updateContact(contact);
        }
        else // We may have saved it already so let's try finding it to prevent duplicates
        {
            ContactInfo contactInfo = findContactByUserId(contact.getUserID());
            if (contactInfo == null)
                contactInfo = contacts.get(contact.getLocalId());

            if (contactInfo != null && contactInfo.getGlobalId() != null)
            {
                contact.setGlobalId(contactInfo.getGlobalId());
                updateContact(contact);
            }
            else
                createContact(contact, false);
        }
        
        saveObjects();
        
        if (withImage)
            setAvatar(contact);        

        // Contacts other than the own one are also written to every service that allows "write".
        if (!contact.equals(myInfo))
        	setServiceContact(contact);
    }

    /**
     * A contact with an avatar is uploaded on a background thread. Without an avatar, the own
     * avatar is deleted, or the file stored under the global id is deleted. A contact with neither
     * a global id nor an avatar causes no request.
     */
    private void setAvatar(ContactInfo contact) throws Exception
    {
        toLog("setAvatar " + contact + " hasAvatar=" + contact.hasAvatar() + " my=" + contact.equals(myInfo));
        
        if (contact.hasAvatar()) 
        {
            List list = new Vector();
            list.add(contact);
            uploadIcons(list);
        }
        else if (contact.equals(myInfo))
            deleteAvatar();
        else if (contact.getGlobalId() != null)
            deleteFile(contact.getGlobalId());
    }
      
	protected List getServices()
	{
		// If the own contact is not yet set, this waits one fixed 500 ms and then carries on
		// whether or not it has arrived.
		if (myInfo == null)
		{
			try {
				Thread.sleep(500);
			} catch (Exception x) {}
		}
		
		List services = myInfo.getList("services");		
		List list = new ArrayList();
		for (int i = 0; i < services.size(); i++)
		{
			Map service = (Map)services.get(i);
			Integer types = (Integer)service.get("types");
			// Services whose "types" has none of the low four bits set are skipped. Example: types
			// 16 gives 16 & 0xf = 0 and is skipped, while types 3 is kept.
			if (types == null || (types & 0xf) == 0)
				continue;
			list.add(service);
		}
		return list;
	}
	
	/**
	 * Returns the names, not the maps, of services whose "types" shares at least one bit with
	 * type. Example: type 2 matches types 3 but not types 4. It returns an empty list when there
	 * are no services.
	 */
	protected List getServices(int type)
	{
		List list = new ArrayList();
		List services = myInfo.getList("services");
        if (services != null)
        {
    		for (int i = 0; i < services.size(); i++)
    		{
    			Map service = (Map)services.get(i);
    			Integer types = (Integer)service.get("types");
    			if (types == null || (types & type) == 0)
    				continue;
    			list.add(service.get("name"));
    		}
        }
		return list;
	}
	
	/**
	 * A linear scan by name. It returns null when there is no services list or no match.
	 */
	protected String getServiceId(String serviceName)
	{
	    List services = myInfo.getList("services");
        if (services == null)
            return null;
	    for (int i = 0; i < services.size(); i++)
        {
            Map service = (Map)services.get(i);
            if (serviceName.equals(service.get("name")))
                return (String)service.get("serviceid");
        }
        return null;
	}
    
    /**
     * The reverse of getServiceId. It also returns null when there is no list or no match.
     */
    protected String getServiceName(String serviceid)
    {
        List services = myInfo.getList("services");
        if (services == null)
            return null;
        for (int i = 0; i < services.size(); i++)
        {
            Map service = (Map)services.get(i);
            if (serviceid.equals(service.get("serviceid")))
                return (String)service.get("name");
        }
        return null;
    }
        
	/**
	 * On first use this loads the persisted cache, falling back to an empty map if loading fails.
	 * With cached data for the service it returns the cached, locally filtered contacts
	 * immediately and may start a background refresh whose result goes to the listener. Without
	 * cached data it fetches synchronously.
	 */
	public List<ContactInfo> getServiceContacts(final String serviceid, final String prefix,
                                                final ServiceContactsListener listener) throws Exception
	{
        if (serviceContacts == null)
        {
            try
            {
                serviceContacts = (Map)loadObject("ServiceContacts");
            }
            catch (Exception x)
            {
                toLog("Loading ServiceContacts - " + x);
            }
            if (serviceContacts == null)
                serviceContacts = new HashMap();
        }
		// Only a prefix of two or more characters is sent to the server as a search. A single
		// character is filtered locally only.
		final boolean search = (prefix != null && prefix.length() > 1);
        final Map params = new HashMap();
        params.put("serviceid", serviceid);        	        
        if (search) // Multi-character search
            params.put("prefix", prefix);

		Object obj = serviceContacts.get(serviceid);
        List contacts;        
        
        if (obj instanceof Map)
        {
            contacts = new ArrayList(((Map) obj).values());
            int count = contacts.size();
            Long time = (Long)serviceContacts.get(serviceid + "_ts");
            long now = System.currentTimeMillis();
            String prevsearch = (String)serviceContactsSearch.get(serviceid);
            // A request is made for a search that does not extend the previous one (after "jo",
            // "joh" is local but "ja" is requested), or for no prefix when the timestamp is
            // missing or older than 30000 ms.
            if ((search && (prevsearch == null || !prefix.startsWith(prevsearch))) ||
                    (prefix == null || prefix.isEmpty()) && (time == null || now - time > 30000))
            {                                                
                // A non-search refresh asks only for changes "since" the last fetch when the cache
                // is non-empty and under 36000000 ms (10 hours) old, or holds over 2000 contacts
                // and is under 360000000 ms old. Otherwise the full list is requested.
                if (!search && time != null && (count > 0 && now - time < 36000000 || count > 2000 && now - time < 360000000))                
                    params.put("since", time);                    
                    
                new Thread()
                {
                    public void run()
                    {
    		            try
    		            {                            
                            List contacts = getServiceContacts(serviceid, params);
                            listener.serviceContactsUpdated(contacts, serviceid);
    		            }
    		            catch (Exception x)
    		            {
    		            	// On failure the remembered search is cleared so the next call
    		            	// requests again. A redirection is passed to the listener, and other
    		            	// errors are dropped.
    		            	serviceContactsSearch.remove(serviceid);
                            if (x instanceof RedirectionException)
                                listener.serviceAuthenticationRedirect(((RedirectionException)x).getLocation(), serviceid);
    		            }
                    }
                }.start();
            }
            
            // Filtering applies to any non-empty prefix, including a single character that
            // triggered no search.
            if (prefix != null && prefix.length() > 0)
            {
                List result = new ArrayList();
            	boolean isnumber = true;
            	// A prefix that parses as a long, such as "0123", is also matched against the
            	// contact's phone numbers.
            	try {
            		Long.parseLong(prefix);
            	}
            	catch (Exception x) {                    
            		isnumber = false;
            	}
            	
            	String pref = prefix.toLowerCase();
                for (Iterator itr = contacts.iterator(); itr.hasNext(); )
            	{
                    ContactInfo contact = (ContactInfo)itr.next();
                    String name = contact.toString().toLowerCase();
                    String desc = contact.getDescription();

                    // A contact matches when its name starts with the prefix, when any word after
                    // a space in the name starts with it, or when its description starts with it.
                    if ((isnumber && contact.findPhoneNumbers(pref).length() > 0) ||
                            name.startsWith(pref) ||
                            name.contains(" " + pref) ||
                            (desc != null && desc.toLowerCase().startsWith(pref)))
                    {
                        result.add(contact);
                    }
                }
                contacts = result;
            }
        }
        else
        {
            // With no cached map, exceptions from the fetch, including redirection, reach the
            // caller.
            contacts = getServiceContacts(serviceid, params);
        }

        // The prefix is remembered only for searches. Any other call clears it, so the next search
        // always goes to the server.
        if (search)
            serviceContactsSearch.put(serviceid, prefix);
        else
            serviceContactsSearch.remove(serviceid);
		
		return contacts;
	}

    private List<ContactInfo> getServiceContacts(String serviceid, Map params) throws Exception
    {
        toLog("getServiceContacts serviceid=" + serviceid + " params=" + params + " sr=" + serviceContactsRequest);

        // The cached map for the service is reused so that incremental and search replies are
        // merged into it.
        Object obj = serviceContacts.get(serviceid);
        if (!(obj instanceof Map))
            obj = new HashMap();
        Map contactsMap = (Map)obj;

        // A second request for a service already in flight gets an empty list instead of waiting.
        if (serviceContactsRequest.contains(serviceid)) // don't send twice
            return new ArrayList();
        serviceContactsRequest.add(serviceid);

        Object result;
        try
        {
            result = sendCommand("getServiceContacts", params, 60000);
            // The in-flight mark is cleared on both success and failure, so one failure does not
            // block later requests.
            serviceContactsRequest.remove(serviceid);
        }
        catch (Throwable x)
        {
            serviceContactsRequest.remove(serviceid);
            throw x;
        }

		if (result instanceof List)
		{
            // Only a full fetch (no "prefix" and no "since") replaces the cached map. Incremental
            // and search replies are merged into it.
            if (!params.containsKey("prefix") && !params.containsKey("since"))
                contactsMap.clear();

			List contacts = new ArrayList();
			List list = (List)result;
            for (int i = 0; i < list.size(); i++)
            {
                ContactInfo contact = new ContactInfo((Map)list.get(i));
                // A returned contact with an empty name is treated as a deletion and removed from
                // the cache.
                if ("".equals(contact.getName()))
                    contactsMap.remove(contact.getId());
                else
                {
                    contact.setProperty("serviceid", serviceid);

                    contactsMap.put(contact.getId(), contact);
                    contacts.add(contact);
                }
            }
            serviceContacts.put(serviceid, contactsMap);
            // The cache and its timestamp are saved after every list reply. A save failure is only
            // logged and the result is still returned.
            serviceContacts.put(serviceid + "_ts", System.currentTimeMillis());
            try
            {
                saveObject("ServiceContacts", serviceContacts);
            }
            catch (Exception x)
            {
                toLog("Saving ServiceContacts - " + x);
            }

            // A search returns only this reply's matches. Other requests return the whole merged
            // cache.
            return params.containsKey("prefix") ? contacts : new ArrayList(contactsMap.values());
		}
		else
        {
    		// Any reply that is not a list is read as a map whose "location" is thrown as a
    		// RedirectionException.
    		Map map = (Map)result;
    		String location = (String)map.get("location");    		

    		throw new RedirectionException(location);
        }
    }
	
	protected void setServiceContact(String serviceid, ContactInfo contact) throws Exception
	{
	    Map prms = new HashMap();
	    prms.put("serviceid", serviceid);
	    prms.put("id", contact.getId());
	    prms.put("userid", contact.getUserID());
	    prms.put("name", contact.getName());
	    prms.put("usinfo", contact.getCustomDetailsMap());
        Map map = (Map)sendCommand("setServiceContact", prms);                        

		// A "location" in the reply means the service needs authentication elsewhere, so it is
		// thrown to the caller.
		String location = (String)map.get("location");
		if (location != null)
			throw new RedirectionException(location);		
	}
    
    protected void setServiceContact(ContactInfo contact) throws Exception
    {
    	// Sends the cached instance for this id when there is one, so the stored details are the
    	// ones written.
    	ContactInfo contactInfo = contacts.get(contact.getId());
    	if (contactInfo == null)
            contactInfo = contact;
    	
        List services = getServices();
        for (int i = 0; i < services.size(); i++)
		{
			Map service = (Map)services.get(i);
			String options = (String)service.get("options");
			if (options == null ||
                    !options.contains("write"))
			    continue;
			
        	// A redirection ends the loop and reaches the caller. Other failures are logged and
        	// the next writable service is still tried.
        	try
        	{
        	    setServiceContact((String)service.get("serviceid"), contactInfo);
        	}
        	catch (RedirectionException x)
        	{
        	    throw x;
			}
			catch (Exception x)
			{
				toLog(x);
			}
		}
    }
	
	protected void deleteServiceContact(String serviceid, ContactInfo contact) throws Exception
	{
	    Map prms = new HashMap();
	    prms.put("serviceid", serviceid);
	    prms.put("id", contact.getId());
	    prms.put("userid", contact.getUserID());
        Map map = (Map)sendCommand("deleteServiceContact", prms);    
        String location = (String)map.get("location");
        if (location != null)
            throw new RedirectionException(location);
	}

    /**
     * Unlike setServiceContact, any exception from one service stops the loop and reaches the
     * caller.
     */
    protected void deleteServiceContact(ContactInfo contact) throws Exception
    {
        List services = getServices();
        for (int i = 0; i < services.size(); i++)
        {
            Map service = (Map)services.get(i);
            String options = (String)service.get("options");
            if (options == null || !options.contains("delete"))
                continue;

            deleteServiceContact((String)service.get("serviceid"), contact);
        }
    }

    protected void serviceContactDeleted(Map parameters)
    {
        // Does nothing until the service cache has been loaded.
        if (serviceContacts == null)
            return;

        String serviceid = (String)parameters.get("serviceid");
        String contactid = (String)parameters.get("contact_id");
        Map map = (Map)serviceContacts.get(serviceid);
        try
        {
            // Saves only when the contact was actually in the cache.
            if (map != null && map.remove(contactid) != null)
                saveObject("ServiceContacts", serviceContacts);
        }
        catch (Exception x)
        {
            toLog("Saving ServiceContacts - " + x);
        }
    }

    public List<ContactInfo> getBlockedContacts()
    {
        // The set removes duplicates of contacts reachable under both a local and a global id.
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            if (contact.isBlocked())
                set.add(contact);
        }
        return new ArrayList(set);
    }
    
    public List getContacts()
    {
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            // Leaves out contacts with an empty name and the user's own entry.
            if (contact.getName().length() > 0 && !getUserId().equals(contact.getUserID()))
                set.add(contact);
        }
        return new ArrayList(set);
    }
    
    /**
     * Every group with this name contributes its members, resolved through numbers. Members with
     * no contact there are skipped.
     */
    public List getContacts(String groupName)
    {
        List list = new ArrayList();
        for (Iterator itr = contactgroups.values().iterator(); itr.hasNext(); )
        {
            Map map = (Map)itr.next();
            if (groupName.equals(map.get("name")))
            {
                List members = (List)map.get("members");
                for (Iterator itr2 = members.iterator(); itr2.hasNext(); )
                {
                    ContactInfo contact = numbers.get(itr2.next());
                    if (contact != null)                        
                        list.add(contact);
                }
            }
        }
        return list;
    }
    
    public List<String> getDepartments()
    {
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            // Only user and phone contacts with a non-empty "Department" detail contribute, each
            // department once.
            if (contact.isUser() || contact.isPhone())
            {
            	ContactInfo.Detail detail = contact.getUserDetail("Department");
                if (detail != null && !detail.toString().isEmpty()) set.add(detail.toString());
            }
        }
        return new ArrayList(set);
    }
    
    public List<ContactInfo> getDepartmentUsers()
    {
        // Uses the own contact's department and returns an empty list when it has none.
        ContactInfo.Detail detail = myInfo.getUserDetail("Department");
        if (detail != null && !detail.toString().isEmpty()) return getDepartmentUsers(detail.toString());
        return new ArrayList();
    }
    
    
    /**
     * The department is compared case-insensitively, and the own user is left out.
     */
    public List<ContactInfo> getDepartmentUsers(String department)
    {
        Set set = new HashSet();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext(); ) 
        {
            ContactInfo contact = it.next();
            if ((contact.isUser() || contact.isPhone()) && !getUserId().equals(contact.getUserID()))
            {
            	ContactInfo.Detail detail = contact.getUserDetail("Department");
            	if (detail != null && department.equalsIgnoreCase(detail.toString()))
            		set.add(contact);
            }
        }
        return new ArrayList(set);
    }

    public List getSessions(String prefix)
    {
		// A prefix containing a space is split into first-name and last-name parts. Example: "john
		// sm" gives p1 "john" and p2 "sm", while "john " is trimmed to "john". A leading space
		// gives n = 0 and no split.
		String p1 = null, p2 = null;
		if (prefix.length() > 0)
		{
			prefix = prefix.toLowerCase();
			int n = prefix.indexOf(' ');
			if (n == prefix.length() -1)
				prefix = prefix.substring(0, n);
			else if (n > 0)
				{
				p1 = prefix.substring(0, n);
				p2 = prefix.substring(n+1);
				}
		}
		
		List al = new ArrayList();
        for (Iterator<SessionInfo> it = sessionsIterator(); it.hasNext(); ) 
        {
        	SessionInfo session = it.next();
            // Sessions with status 10 are never listed.
            if (session.getStatus() == 10) continue;
            		
            if (prefix.length() == 0) al.add(session);
            else
            {
                String name = session.toString().toLowerCase();                
                // A session matches when its name starts with the whole prefix or has a word
                // starting with it. Otherwise, with a split prefix, the first word must start with
                // p1 and the rest with p2. Example: "jo sm" matches "john smith".
                if (name.startsWith(prefix) || name.contains(" " + prefix))
                	al.add(session);
                else if (p1 != null)
                {
                	int m = name.indexOf(' ');
                	if (m > 0)
                	{
                		String fname = name.substring(0, m);
                		String sname = name.substring(m+1);
                		if (fname.startsWith(p1) && sname.startsWith(p2)) al.add(session);
                	}
                }
            }
        }
        return al;
    }

    /**
     * Removes duplicates by equals, keeping the first occurrence, then sorts by natural order. If
     * the elements cannot be compared, the exception is ignored and the deduplicated list is
     * returned unsorted.
     */
    private List getSorted(Iterator itr)
    {
        List list = new ArrayList();
        while (itr.hasNext()) 
        {
            Object obj = itr.next();
            if (!list.contains(obj))
                list.add(obj);
        }
        try {
            Collections.sort(list);
        } catch (Exception x) {
        }
        return list;
    }
}
