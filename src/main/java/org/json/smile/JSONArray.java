/*
 * A JSON array over org.json; getList converts deeply into mutable ArrayLists and HashMaps.
 */
package org.json.smile;

import java.util.List;

public class JSONArray {

	private final org.json.JSONArray json;

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public List getList() {
		return json.toList();
	}

	public String toString() {
		return json.toString();
	}
}
