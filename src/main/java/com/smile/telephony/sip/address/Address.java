/*
 * A display name with a URI, as in From, To, Contact and Route. encode always puts the URI in angle
 * brackets, so URI parameters and headers are never read back as header parameters. The Contact
 * wildcard encodes as "*".
 */
package com.smile.telephony.sip.address;

public class Address implements Cloneable {

	private String displayName;

	private URI uri;

	private boolean wildcard;

	public Address() {
	}

	public URI getURI() {
		return uri;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard() {
		wildcard = true;
	}

	public String encode() {
		if (wildcard)
			return "*";
		String retval = "<" + uri.encode() + ">";
		if (displayName != null && displayName.length() > 0)
			retval = "\"" + displayName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" " + retval;
		return retval;
	}

	public String toString() {
		return encode();
	}

	public boolean equals(Object other) {
		if (!(other instanceof Address))
			return false;
		Address a = (Address) other;
		return wildcard == a.wildcard && (uri == null ? a.uri == null : uri.equals(a.uri))
				&& (displayName == null ? a.displayName == null : displayName.equals(a.displayName));
	}

	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	public Object clone() {
		try {
			Address a = (Address) super.clone();
			if (uri != null)
				a.uri = (URI) uri.clone();
			return a;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
