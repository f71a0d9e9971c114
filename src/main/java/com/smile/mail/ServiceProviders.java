/*
 * Maps mail provider display names to their IMAP host names, filled once by the static initializer
 * and read only through static lookups by name, by listing the names, or by testing a host.
 */
package com.smile.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ServiceProviders {

	public static final String[] SERVICES = {
		"GMail",
		"Outlook",
		"Office 365",
		"ICloud",
		"Yahoo",
		"AOL"};
	
	static HashMap services = new HashMap();
	
	static {
		services.put("GMail", "imap.gmail.com");
		services.put("Outlook", "imap-mail.outlook.com");
		services.put("Office 365", "outlook.office365.com");
		services.put("ICloud", "imap.mail.me.com");
		services.put("Yahoo", "imap.mail.yahoo.com");
		services.put("AOL", "imap.aol.com");
	}
	
	/**
	 * Names come back in HashMap iteration order, which need not match the order of SERVICES.
	 */
	public static List getServices() {
		Iterator iterator = services.keySet().iterator();
		List list = new ArrayList<>();
		while(iterator.hasNext())
			list.add(iterator.next());
		return list;
	}
	
	public static String getServiceAddress(String name) {
		return (String)services.get(name);
	}
	
	/**
	 * Matching is exact and case-sensitive against the host values, and a null host throws
	 * NullPointerException.
	 */
	public static boolean containsServiceHost(String host) {
		Iterator iterator = services.values().iterator();
		while(iterator.hasNext()) {
			if(host.equals(iterator.next()))
				return true;
		}
		return false;
	}
}
