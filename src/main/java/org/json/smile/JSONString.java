package org.json.smile;

/**
 * JSONString interface allows a toJSONString() 
 * method so that a class can change behavior if it is a JSON serializable 
 * object instead of anything else.
 */
public interface JSONString {      
	
	/**
	 * The <code>toJSONString</code> method allows a class to produce its own JSON
	 * serialization.
	 *
	 * @return A string in JSON notation format representing the object.
	 */
	public String toJSONString();
    
}
