/*
 * Any header without a class of its own, or an optional header whose value could not be
 * parsed: the name as given and the value as text.
 */
package com.smile.telephony.sip.header;

public class ExtensionHeader extends ValueHeader {

	public ExtensionHeader(String name) {
		setHeaderName(name);
	}

	public void setValue(String value) {
		stringValue = value == null ? null : value.trim();
	}
}
