/*
 * Date: an RFC 1123 date in GMT, such as "Sat, 13 Nov 2010 23:29:00 GMT".
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the Date header both as a java.util.Date and as text. Parsing reads the trimmed value with
 * a US-locale GMT pattern and keeps the text as received. setDate formats the date back, so
 * encodeBody writes the new value.
 */
public class DateHeader extends ValueHeader {

	public static final String NAME = "Date";

	private Date date;

	public DateHeader() {
		setHeaderName(NAME);
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	protected void parseValue(String value) throws ParseException {
		// A value that does not match the pattern throws ParseException before stringValue
		// changes.
		date = format().parse(value.trim());
		stringValue = value.trim();
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		stringValue = format().format(date);
	}
}
