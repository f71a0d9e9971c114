/*
 * Named set of contacts with a free-form property map, used both for fixed lists (authorization
 * states, favorites, telephones) and for server-defined groups whose map supplies id, name, kind
 * and further properties. Members are kept in a Vector, and add keeps at most one entry per equal
 * contact. The capability checks combine the group's kind with each member's own abilities, and
 * shouldBeShown decides visibility from the id, name, permanence and emptiness.
 */
package smile.cti.client;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * ContactGroup represents the contact group that includes a list of contacts.
 *  
 */
public class ContactGroup implements Serializable
{
	static final long serialVersionUID = 4682246824561304601L;

	public static final String NoAuth          = "NoAuth";
	public static final String WaitingForAuth  = "WaitingForAuth";
	public static final String AuthRequest     = "AuthRequest";
	public static final String Authorized      = "Authorized";

	public static final String WhiteList       = "WhiteList";
	public static final String BlackList       = "BlackList";

	public static final String Favorites       = "Favorites";
	public static final String Telephones      = "Telephones";

	public static final String All             = "All";

	public static final String Users           = "users";
	public static final String Phones          = "phones";
	public static final String Equipment       = "equipment";

	public static final String Selector        = "selector";
    
	private String             id;
	private String             name = null;
	private File               imageFile;
	private List<ContactInfo>  members = new Vector<ContactInfo>();
	private Map                properties = new HashMap();
	private boolean            permanent;
	private String             sessionid;

	public ContactGroup()
	{
		properties = new HashMap();
	}

	protected ContactGroup(String id)
	{
		this.id = id;
	}

    /**
     * The whole map, including id, name and kind, is copied into properties; any "kind" entry
     * marks the group permanent.
     */
    protected ContactGroup(Map map)
	{
		id   = (String)map.get("id");
		if (id == null) id = (String)map.get("oid");
		name = (String)map.get("name");
		setPermanent(map.get("kind") != null);
        setProperties(map);
	}

	public void add(ContactInfo contact)
	{
		// an equal contact already in the group is replaced by the new one
		Iterator itr = members.iterator();
		while (itr.hasNext())
		{
			ContactInfo c = (ContactInfo)itr.next();
			if (c.equals(contact))
			{
				members.remove(c);
				break;
			}
		}
		// The new entry always goes to the end, so replacing a contact also moves it last.
		members.add(contact);
	}

	public List<ContactInfo> getMembers()
	{
		return members;
	}

	public void setMembers(Collection<ContactInfo> list)
	{
		members.clear();
		Iterator<ContactInfo> it = list.iterator();
		while (it.hasNext()) members.add(it.next());
	}

	public File getImageFile()
	{
		return imageFile;
	}

	public void setImageFile(File file)
	{
		imageFile = file;
	}

	public void remove(ContactInfo contact)
	{
		members.remove(contact);
	}

	public boolean contains(ContactInfo contact)
	{
		return members.contains(contact);
	}

	public String getKind()
	{
		return (String)properties.get("kind");
	}

	public String getId()
	{
	    return id;
	}

    protected void setId(String id)
    {
        this.id = id;
    }

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

    /**
     * Compares by summing the hash codes of the user ids on each side, so member order does not
     * matter; every user id must be non-null.
     */
    public boolean equalsSet(Set<ContactInfo> set)
    {
        int h1 = 0, h2 = 0;
        Iterator<ContactInfo> it = set.iterator();
        while (it.hasNext()) h1 += it.next().getUserID().hashCode();
        it = members.iterator();
        while (it.hasNext()) h2 += it.next().getUserID().hashCode();
        return h1 == h2;
    }

	public void removeAll()
	{
		members.clear();
	}

	public int getSize()
	{
		return members.size();
	}

	public String membersToString()
	{
		String result = "";
		Iterator it = members.iterator();
		while (it.hasNext())
		{
			if (result.length() > 0) result += ",";
			result += ((ContactInfo)it.next()).toString();
		}
		return result;
	}

	protected void setSessionId(String id)
	{
		sessionid = id;
	}

	public String getSessionId()
	{
		return sessionid;
	}

	public void setPermanent(boolean mode)
	{
		permanent = mode;
	}

	public boolean isPermanent()
	{
		return permanent;
	}

	public Map getProperties()
	{
		return properties;
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}
	
	protected void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	protected void setProperties(Map map)
	{
		properties.putAll(map);
	}

	/**
	 * Throws ClassCastException when the stored value is not a Map.
	 */
	protected Map getPropertiesMap(String key)
	{
		return (Map)properties.get(key);
	}

	/**
	 * Video needs a name, a kind that is absent, "users" or "conference", and every member able to
	 * receive video; a group with no members passes.
	 */
	public boolean canMakeVideoCall()
	{
		if (name == null) return false;
		String kind = (String)properties.get("kind");
		if (kind != null && !kind.equals("users") && !kind.equals("conference")) return false;
		Iterator it = members.iterator();
		while (it.hasNext()) if (!((ContactInfo)it.next()).canReceiveVideoCalls()) return false;
		return true;
	}

	/**
	 * Calls also allow the "phones" kind and need only one member able to receive calls; a group
	 * with no members fails.
	 */
	public boolean canMakeCall()
	{
		if (name == null) return false;
		String kind = (String)properties.get("kind");
		if (kind != null && !kind.equals("users") && !kind.equals("phones") && !kind.equals("conference")) return false;
		Iterator it = members.iterator();
		while (it.hasNext()) if (((ContactInfo)it.next()).canReceiveCalls()) return true;
		return false;
	}

	/**
	 * Messages ignore the kind, and one member able to receive them is enough.
	 */
	public boolean canSendMessage()
	{
		if (name == null) return false;
		Iterator it = members.iterator();
		while (it.hasNext()) if (((ContactInfo)it.next()).canReceiveMessages()) return true;
		return false;
	}

    /**
     * Telephones and the four authorization groups show only with members, whatever their name.
     * Other unnamed groups are hidden except Favorites and WhiteList, and permanent groups with no
     * members are hidden; an unnamed, empty, non-permanent Favorites is therefore shown.
     */
    public boolean shouldBeShown()
    {
		if (Telephones.equals(id) || NoAuth.equals(id) || WaitingForAuth.equals(id) || AuthRequest.equals(id) || Authorized.equals(id)) return !members.isEmpty();
		if (name == null && !Favorites.equals(id) && !WhiteList.equals(id)) return false;
		if (permanent && members.isEmpty()) return false;
		return true;
    }
	
	/**
	 * The name, or the id for unnamed groups such as the fixed lists.
	 */
	public String toString()
	{
		return name != null ? name : id;
	}
}
