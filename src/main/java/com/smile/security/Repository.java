/*
 * The provider registry, read from the class-path resource repository.properties next to this
 * class. A key naming a bundle (the ServiceManager subclass that PhoneManager starts with) lists
 * its providers as "<provider class>:<board>:<lines>" separated by commas; any other key is plain
 * information returned by getRepositoryInfo.
 */
package com.smile.security;

import java.io.InputStream;
import java.util.Properties;

public class Repository {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = Repository.class.getResourceAsStream("repository.properties")) {
			if (in != null) PROPERTIES.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Repository() {}

	/**
	 * An unknown bundle gives an empty resource, so no provider starts.
	 */
	public static RepositoryResource getRepositoryResource(String bundle) {
		RepositoryResource resource = new RepositoryResource();
		String list = PROPERTIES.getProperty(bundle, "").trim();
		if (list.isEmpty()) return resource;
		for (String item : list.split("\\s*,\\s*")) {
			String[] f = item.split(":");
			resource.entry(f[0]).put(f[1], new byte[Integer.parseInt(f[2])]);
		}
		return resource;
	}

	public static String getRepositoryInfo(String key) {
		return PROPERTIES.getProperty(key);
	}
}
