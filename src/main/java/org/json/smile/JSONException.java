/*
 * Checked exception for JSON text that does not parse.
 */
package org.json.smile;

public class JSONException extends Exception {

	public JSONException(String message) {
		super(message);
	}
}
