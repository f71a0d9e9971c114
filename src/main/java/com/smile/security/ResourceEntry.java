/*
 * The boards of one provider, in the order listed: each board name maps to a byte array whose
 * length is the number of lines the board serves.
 */
package com.smile.security;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceEntry {

	private final Map<String, byte[]> boards = new LinkedHashMap<>();

	void put(String board, byte[] data) {
		boards.put(board, data);
	}

	public Enumeration getKeysEnumeration() {
		return Collections.enumeration(boards.keySet());
	}

	public Object get(String board) {
		return boards.get(board);
	}
}
