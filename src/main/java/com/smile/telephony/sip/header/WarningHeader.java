/*
 * Warning: a three-digit code, the agent and a quoted text, "399 host \"text\"", one per list
 * element.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * Splits a Warning value at its first two blanks into code, agent and quoted text. encodeBody
 * rebuilds "code agent \"text\"" from these fields, so ValueHeader's stringValue is not what gets
 * written.
 */
public class WarningHeader extends ValueHeader {

	public static final String NAME = "Warning";

	protected int code;

	protected String agent;

	protected String text;

	public WarningHeader() {
		setHeaderName(NAME);
	}

	protected void parseValue(String value) throws ParseException {
		int sp1 = value.indexOf(' ');
		// Both blanks are required, so "399 host" fails. The text may hold further blanks, since
		// only the first two split the value.
		int sp2 = sp1 == -1 ? -1 : value.indexOf(' ', sp1 + 1);
		if (sp2 == -1)
			throw new ParseException(value, 0);
		try {
			code = Integer.parseInt(value.substring(0, sp1));
		} catch (NumberFormatException ex) {
			throw new ParseException(value, 0);
		}
		agent = value.substring(sp1 + 1, sp2);
		String t = value.substring(sp2 + 1).trim();
		// The text must be wrapped in double quotes, which are then stripped. For example, "399
		// host \"\"" gives an empty text.
		if (t.length() < 2 || !t.startsWith("\"") || !t.endsWith("\""))
			throw new ParseException(value, sp2 + 1);
		text = t.substring(1, t.length() - 1);
	}

	protected String encodeBody() {
		return code + " " + agent + " \"" + text + "\"";
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
