/*
 * A tel: URL: tel:number{;name[=value]}. getPhoneNumber gives the number alone, without the scheme
 * and the parameters.
 */
package com.smile.telephony.sip.address;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The number and the parameters are kept apart rather than in schemeData, and encode joins them
 * again.
 */
public class TelURL extends URI {

	private String phoneNumber;

	private LinkedHashMap parameters = new LinkedHashMap();

	public TelURL() {
		scheme = "tel";
	}

	void parse(String text) {
		// The first ';' segment is the number and the rest are parameters. For example,
		// "5551234;ext=22" gives number 5551234 and ext=22. A segment without '=' is stored with
		// null and written back bare.
		String[] parts = text.split(";");
		phoneNumber = parts[0];
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq == -1)
				parameters.put(parts[i], null);
			else
				parameters.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String number) {
		phoneNumber = number;
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public String encode() {
		StringBuffer sb = new StringBuffer(scheme).append(':').append(phoneNumber);
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			sb.append(';').append(e.getKey());
			if (e.getValue() != null)
				sb.append('=').append(e.getValue());
		}
		return sb.toString();
	}

	public Object clone() {
		TelURL u = (TelURL) super.clone();
		// The parameter map is cloned so that the copy and the original do not share it.
		u.parameters = (LinkedHashMap) parameters.clone();
		return u;
	}
}
