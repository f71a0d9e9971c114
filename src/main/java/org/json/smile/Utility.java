/*
 * Parses the JSON text of an RPC message or reply.
 */
package org.json.smile;

public final class Utility {

	private Utility() {}

	public static JSONObject parseJson(String text) throws JSONException {
		return new JSONObject(text);
	}
}
