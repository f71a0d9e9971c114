/*
 * The providers of one bundle, in the order listed, each with its boards.
 */
package com.smile.security;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class RepositoryResource {

	private final Map<String, ResourceEntry> providers = new LinkedHashMap<>();

	/**
	 * Returns the entry of the provider class, creating an empty one on first use.
	 */
	ResourceEntry entry(String provider) {
		return providers.computeIfAbsent(provider, p -> new ResourceEntry());
	}

	public Enumeration getKeysEnumeration() {
		return Collections.enumeration(providers.keySet());
	}

	public ResourceEntry getResourceEntry(String provider) {
		return providers.get(provider);
	}
}
