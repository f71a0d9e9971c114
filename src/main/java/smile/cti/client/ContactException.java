/*
 * Checked exception that carries the server response map; the message is the map's toString, so
 * the map must be non-null.
 */
package smile.cti.client;

import java.util.Map;

/**
 * ContactException represents the contact server error (e.g. contact doesn't exist in SMILE contact database).
 * 
 * The exception object contains the map of the server response that caused exception.
 * 
 * **/
public class ContactException extends Exception
{
    private Map map;

    public ContactException(Map map)
    {
        super(map.toString());
        this.map = map;
    }

    public Map getMap()
    {
        return map;
    }
}
