/*
 * Keeps a header's name=value parameters in a HashMap, where a null value marks a bare name. parse
 * fills the map from text separated by semicolons and stops at an unquoted comma, so a list parser
 * can move to the next element. encodeBody writes the map back as a run of ;name=value pairs. The
 * typed getters read the same map and fall back to fixed defaults.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ParametersHeader extends Header {

	/** a table of parameters. */
	protected HashMap parameters = new HashMap();

	/**
	 * Return true if the given object matches with respect to contents
	 * 
	 * @param other -
	 *            the other object to compare with.
	 */
	public boolean equals(Object other) {
		// Parameters compare as maps, so order does not matter, but names and values must match
		// exactly.
		return super.equals(other)
				&& parameters.equals(((ParametersHeader) other).parameters);
	}

	/**
	 * Get the parameter value given its name.
	 * 
	 * @param name -
	 *            name of value to get.
	 * @return null if no parameter of that name.
	 */
	public String getParameter(String name) {
		// Returns null both for a missing parameter and for one present without a value;
		// hasParameter tells the two apart.
		return (String) parameters.get(name);
	}

	/**
	 * Get an iterator for parameter names.
	 * 
	 * @return Iterator
	 */
	public Iterator getParameterNames() {
		// HashMap gives no defined order, so names may come back in any order.
		return parameters.keySet().iterator();
	}

	/**
	 * Return true if this object has parameters.
	 * 
	 * @return boolean
	 */
	public boolean hasParameters() {
		return !parameters.isEmpty();
	}

	/**
	 * Remove a parameter (if it exists).
	 * 
	 * @param parameter
	 *            String to remove.
	 */
	public void removeParameter(String parameter) {
		parameters.remove(parameter);
	}

	/**
	 * Set a parameter.
	 * 
	 * @param name
	 *            the name of the parameter
	 * @param value
	 *            the value of the parameter. Null if no value assigned.
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Return true if it has the parameter of the given name.
	 * 
	 * @param parameterName
	 *            Name of parameter to check.
	 * @return boolean
	 */
	public boolean hasParameter(String parameterName) {
		return parameters.containsKey(parameterName);
	}

	public void removeParameters() {
		parameters.clear();
	}

	/**
	 * Return hash map of parameteres.
	 * 
	 * @return HashMap
	 */
	public HashMap getParameters() {
		// The live map is returned, so changes made through it change this header.
		return parameters;
	}

	public void setParameters(HashMap p) {
		// The given map is used by reference and becomes the store for all later reads and writes.
		this.parameters = p;
	}

	/**
	 * Get the integer value of a parameter. Return -1 if the parameter does not
	 * exist or if the parameter does not have a valid integer value. return the
	 * found value / -1 on error
	 * 
	 * @param name
	 *            the name of the parameter to set
	 * @return int
	 */
	public int getIntParameter(String name) {
		// A missing parameter, a bare name or text such as abc all give -1, so this result cannot
		// be told apart from a real value of -1.
		Object value = parameters.get(name);
		if (value == null)
			return -1;
		else {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException ex) {
				return -1;
			}
		}
	}

	/**
	 * Get the float value of a parameter. Return -1.0 if the parameter does
	 * not exist or if the parameter does not have a valid float value. return
	 * the found value / -1 on error
	 * 
	 * @param name
	 *            the name of the parameter to set
	 * @return float
	 */
	public float getFloatParameter(String name) {
		// Uses the same fallback as the integer version: 0.5 gives 0.5f, while a missing or
		// non-numeric value gives -1.0f.
		Object value = parameters.get(name);
		if (value == null)
			return -1f;
		else {
			try {
				return Float.parseFloat((String) value);
			} catch (NumberFormatException ex) {
				return -1f;
			}
		}
	}

	/**
	 * Get a boolean parameter. Return false if the parameter does not exist or
	 * if the parameter cannot be parsed to a value.
	 * 
	 * @param name
	 *            the name of the parameter to set
	 */
	public boolean getBooleanParameter(String name) {
		Object value = parameters.get(name);
		if (value == null)
			return false;
		else {
			try {
				// Boolean.parseBoolean never throws and gives true only for true in any letter
				// case, so yes or 1 read as false.
				return Boolean.parseBoolean((String) value);

			} catch (NumberFormatException ex) {
				return false;
			}
		}
	}

	/**
	 * Parse Parameters. Looks for ";" as separator but honors quotes
	 */
	protected int parse(String data, int start) throws ParseException {
		// Walks the text once, tracking the start s of the current token and a pending name. For
		// a=1; b;c="x;y" it stores a=1, then b with no value after skipping the blank, then c with
		// the quoted text and its quotes, because a ';' inside quotes is not a separator.
		String name = null;
		boolean quoted = false;
		int p = start;
		int s = p;
		while (p < data.length()) {

			char la = data.charAt(p);
			switch (la) {
			case '\"':
				// Quotes only toggle the quoted flag; they stay in the stored value.
				quoted = !quoted;
				break;
			case ';':
				if (!quoted) {
					if (name != null) {
						setParameter(name, data.substring(s, p));
						name = null;

					} else if (p > s)
						setParameter(data.substring(s, p).trim(), null);
					// The next token starts just after the semicolon, and an empty token, as in
					// ;;, stores nothing.
					s = p + 1;
				}
				break;
			case ',':
				if (!quoted) {
					if (name != null)
						setParameter(name, data.substring(s, p));
					else if (p > s)
						setParameter(data.substring(s, p).trim(), null);
					// An unquoted comma ends this header's parameters. The returned offset is just
					// past the comma, so a list parser continues with the next element.
					return p + 1;
				}
				break;
			case '=':
				if (!quoted) {
					// Text before '=' becomes the pending name, and a later '=' before the next
					// separator replaces it.
					name = data.substring(s, p).trim();
					s = p + 1;
				}
				break;
			case ' ':
			case '\t':
				// A blank at the token start before any '=' moves the token start forward by one,
				// which trims leading blanks; blanks after '=' stay in the value.
				if (quoted || name != null || p > s)
					break;
				else
					s++;
			}
			p++;
		}

		// Store the last parameter when the input ends
		if (p > s)

		{
			// Stores the last token when the text ends without a separator; the returned offset is
			// then the full length.
			if (name != null)
				setParameter(name, data.substring(s, p));
			else
				setParameter(data.substring(s, p).trim(), null);
		}
		return p;
	}

	/**
	 * Parse a declaration and set it's &lt;name, value&gt; pair as a parameter
	 * of the object.
	 * 
	 * @param prm
	 *            the parameter String, e.g. foo = "xyz" or boo = sip:user@host.example
	 */

	public void parseParameter(String prm) {
		// Splits at the first '=' without trimming, so foo = x gives the name foo with a trailing
		// blank and a value that starts with a blank. With no '=', the name is stored with a null
		// value.
		int eq = prm.indexOf('=');
		String name, value;
		if (eq != -1) {
			name = prm.substring(0, eq);
			value = prm.substring(eq + 1);
		} else {
			name = prm;
			value = null;
		}
		parameters.put(name, value);

	}

	/**
	 * Get the parameter string. Returns an empty string if
	 * there are no parmas
	 * 
	 * @return String.
	 * 
	 */
	protected String encodeBody() {
		// Each entry becomes ;name or ;name=value, in HashMap order. An empty map yields an empty
		// string, which lets InfoHeader put the URI in front without a stray separator.
		String retval = "";
		Iterator it = parameters.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = parameters.get(key);
			retval += ";" + key;
			if (value != null)
				retval += "=" + value.toString();
		}
		return retval;

	}
}
