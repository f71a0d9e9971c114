/*
 * A header holding an address and header parameters: From, To, Contact, Route and the like. parse
 * reads a name-addr ("Name" <uri>, where everything inside the angle brackets belongs to the URI) or
 * an addr-spec (the URI runs to the first ';' or ','), then the parameters. A Contact may be "*".
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;

import java.text.ParseException;
import java.util.LinkedHashMap;

public abstract class AddressHeader extends ParametersHeader {

	protected Address address;

	public AddressHeader() {
		parameters = new LinkedHashMap();
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getDisplayName() {
		return address == null ? null : address.getDisplayName();
	}

	protected int parse(String text, int start) throws ParseException {
		int i = start;
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t'))
			i++;
		Address a = new Address();
		int lt = indexOfUnquoted(text, '<', i);
		int semi = indexOfUnquoted(text, ';', i);
		int comma = indexOfUnquoted(text, ',', i);
		int end = semi == -1 ? comma : (comma == -1 ? semi : Math.min(semi, comma));
		if (end == -1)
			end = text.length();
		if (lt != -1 && lt < end) {
			int gt = text.indexOf('>', lt);
			if (gt == -1)
				throw new ParseException(text, lt);
			a.setDisplayName(AddressFactory.unquote(text.substring(i, lt)));
			a.setURI(AddressFactory.parseURI(text.substring(lt + 1, gt)));
			i = gt + 1;
			while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t'))
				i++;
		} else {
			String spec = text.substring(i, end).trim();
			if (spec.equals("*"))
				a.setWildcard();
			else
				a.setURI(AddressFactory.parseURI(spec));
			i = end;
		}
		address = a;
		if (i >= text.length())
			return text.length();
		if (text.charAt(i) == ';')
			return super.parse(text, i + 1);
		if (text.charAt(i) == ',')
			return i + 1;
		throw new ParseException(text, i);
	}

	protected String encodeBody() {
		return address.encode() + super.encodeBody();
	}

	/**
	 * user@host of a SIP URI (host alone without a user), the number of a tel: URL.
	 */
	public String getUserAtHost() {
		if (address.getURI() instanceof SipURI) {
			SipURI u = (SipURI) address.getURI();
			return u.getUser() == null ? u.getHost() : u.getUser() + "@" + u.getHost();
		}
		if (address.getURI() instanceof TelURL)
			return ((TelURL) address.getURI()).getPhoneNumber();
		return address.getURI().encode();
	}

	public boolean equals(Object other) {
		return super.equals(other)
				&& java.util.Objects.equals(address, ((AddressHeader) other).address);
	}

	public Object clone() {
		AddressHeader h = (AddressHeader) super.clone();
		if (address != null)
			h.address = (Address) address.clone();
		return h;
	}
}
