/*
 * A JSON object over org.json. get gives null for a missing key and for JSON null, and a nested
 * object or array comes back as this package's JSONObject or JSONArray. getMap converts deeply into
 * mutable HashMaps and ArrayLists. Integers that fit in an int are Integer, larger ones Long.
 */
package org.json.smile;

import java.util.Map;

public class JSONObject {

	private final org.json.JSONObject json;

	public JSONObject() {
		json = new org.json.JSONObject();
	}

	/**
	 * Nested maps, collections and arrays are taken over as JSON objects and arrays; null values
	 * are left out.
	 */
	public JSONObject(Map map) {
		json = new org.json.JSONObject(map);
	}

	public JSONObject(String text) throws JSONException {
		try {
			json = new org.json.JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public Object get(String key) {
		return wrap(json.opt(key));
	}

	public JSONObject put(String key, Object value) {
		json.put(key, org.json.JSONObject.wrap(value));
		return this;
	}

	public Map getMap() {
		return json.toMap();
	}

	public String toString() {
		return json.toString();
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
		return value == org.json.JSONObject.NULL ? null : value;
	}
}
