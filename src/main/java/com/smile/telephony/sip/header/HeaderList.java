/*
 * Groups several headers of the same name, such as a comma-separated Via or Contact value, into
 * one ordered header that also works as a java.util.List. The static table decides which names are
 * treated as lists: createHeader checks it, and parse uses the same table to build one element per
 * item and append each in input order. Every list operation forwards to one LinkedList, and
 * encodeBody writes the elements back out in that order, joined by commas, so insertion order is
 * output order.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A linked list of headers that should be output together. Guaranteed
 * to output the headers in the list in the same order in which
 * they are received or appended to the list.
 */
public class HeaderList extends Header implements List {

	// static classTable for automatic creation
	// of classes of the appropriate type
	// based on the Header-name.

	private static HashMap classTable = new HashMap();

	static {
		// Keys are exact, case-sensitive header names. Each value is the element class that parse
		// creates through Class.newInstance, so every class listed needs an accessible no-argument
		// constructor. A name missing here is never parsed as a list.
		classTable.put("Accept", AcceptHeader.class);
		classTable.put("Accept-Encoding",
				AcceptEncodingHeader.class);
		classTable.put("Accept-Language",
				AcceptLanguageHeader.class);
		classTable.put("Alert-Info", AlertInfoHeader.class);
		classTable.put("Allow", AllowHeader.class);
		classTable.put("Allow-Events",
				AllowEventsHeader.class);
		classTable.put("Authentication-Info",
				AuthenticationInfoHeader.class);
		classTable.put("Call-Info", CallInfoHeader.class);
		classTable.put("Contact", ContactHeader.class);
		classTable.put("Content-Encoding",
				ContentEncodingHeader.class);
		classTable.put("Content-Language",
				ContentLanguageHeader.class);
		classTable.put("Error-Info", ErrorInfoHeader.class);
		classTable.put(InReplyToHeader.NAME, InReplyToHeader.class);
		classTable.put(ProxyRequireHeader.NAME,
				ProxyRequireHeader.class);
		classTable.put(RecordRouteHeader.NAME, RecordRouteHeader.class);
		classTable.put(RequireHeader.NAME, RequireHeader.class);
		classTable.put("Route", RouteHeader.class);
		classTable.put("Supported", SupportedHeader.class);
		classTable.put("Unsupported",
				UnsupportedHeader.class);
		classTable.put("Warning", WarningHeader.class);
		classTable.put("Via", ViaHeader.class);
		classTable.put(PAssertedIdentityHeader.NAME,
				PAssertedIdentityHeader.class);
	}

	/**
	 * Return a SIPHeader given its name and its value.
	 * 
	 * @param name
	 *            the header name
	 * @param value
	 *            the textual value of the header (slice from the value
	 *            field to the end of the line).
	 * @return A newly constructed Header of the appropriate type.
	 */
	public static Header createHeader(String name, String value)
			throws Exception {
		// Names not in the table go to Header.createHeader unchanged. A listed name gets an empty
		// HeaderList that then parses the whole value from offset 0, so a Via value yields one
		// HeaderList whose elements are ViaHeader instances.
		if (!classTable.containsKey(name))
			return Header.createHeader(name, value);
		else {
			HeaderList hlist = new HeaderList(name);

			hlist.parse(value, 0);
			return hlist;
		}

	}

	/**
	 * Check for a header that is actually a list ( a ListHeader or a
	 * HeaderList )
	 */
	public static boolean isHeaderList(String name) {
		// Lookup is by exact key, so a differently cased name such as via reports false.
		return classTable.containsKey(name);
	}

	/**
	 * Backing store for every List method below; its order is the output order for encodeBody and
	 * getHeadersAsEncodedStrings.
	 */
	protected LinkedList hlist;;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the name of the list
	 */
	public HeaderList(String name) {
		this(name, new LinkedList());
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            is the header name for this HeaderList
	 * @param list
	 *            is the linked list
	 */
	public HeaderList(String name, LinkedList list) {
		// The given list is kept by reference, not copied, so the caller and this header see the
		// same elements; required becomes true only when the name is exactly Via.
		setHeaderName(name);
		hlist = list;
		// Via header lists are mandatory headers.
		required = name.equals("Via");
	}

	/**
	 * Add this header to the list.
	 * 
	 * @param sipheader
	 *            Header to add.
	 */
	public boolean add(Object sipheader) {
		// Accepts any object, but getHeaders, toArray, encodeBody and clone cast elements to
		// Header, so only Header instances should be stored.
		return hlist.add(sipheader);

	}

	/**
	 * Adds a new SIPHeader at the front of the list
	 * 
	 * @param sipheader
	 *            SIPHeader to add.
	 */
	public void addFirst(Object sipheader) {
		// Front insertion makes the new header come before all existing ones in the encoded
		// output, as add(header, true) relies on.
		hlist.addFirst(sipheader);
	}

	/**
	 * Add a new SIPHeader to the head or the tail of the list.
	 * 
	 * @param sipheader
	 *            Header to add.
	 * @param top
	 *            Flag to indicate whether the header needs to be added to
	 *            the head of list. By default the header is added to to
	 *            the tail of the list
	 */
	public void add(Header sipheader, boolean top) {
		if (top)
			addFirst(sipheader);
		else
			add(sipheader);

	}

	/**
	 * Concatenate another header list to this list.
	 * 
	 * @param hl
	 *            HeaderList to concatenate to this list.
	 * @param top -
	 *            if true then add to the top of this list else add to the
	 *            end of this list.
	 */
	public void concatenate(HeaderList hl, boolean top) {
		// Elements are shared with hl, not copied. With top set, hl's headers go before the
		// current ones and keep hl's own order: this list [c] with hl [a, b] becomes [a, b, c].
		if (!top)
			hlist.addAll(hl);
		else
			hlist.addAll(0, hl);

	}

	/**
	 * Concatenate another HeaderList to the bottom of this HeaderList.
	 */
	public void concatenate(HeaderList hl) {
		this.concatenate(hl, false);
	}

	/**
	 * Parse the header (starting at the given offset) and append to this
	 * header list. Return the index of the last character after parsing
	 * this header.
	 * 
	 * @param header
	 *            -- the header to parse bufferized as a string.
	 * @param start
	 *            -- offset from where to start parsing.
	 * @exception throws
	 *                ParseException on parse error.
	 * 
	 * @see Header#parse
	 */
	public int parse(String header, int start) throws ParseException {
		Header sh;
		Class headerClass;

		// The element class comes from the static table keyed by this list's name. If the name has
		// no entry, headerClass is null and the first newInstance call fails, which the catch
		// below reports as a ParseException.
		headerClass = (Class) classTable.get(headerName);
		try {
			do {

				// Blanks and tabs before each element are skipped: for a value that opens with a
				// space and a tab, start moves from 0 to 2 before the element parser runs.
				while (start < header.length()
						&& ((header.charAt(start) == ' ') || (header
								.charAt(start) == '\t')))
					start++;
				// Reaching the end here is the normal exit and returns the length itself, not one
				// past it.
				if (start >= header.length())
					return start;
				sh = (Header) headerClass.newInstance();
				// Each element parser returns the offset where it stopped. A result that is not
				// beyond start means no progress was made, so the loop stops instead of repeating
				// at the same offset.
				int shead = sh.parse(header, start);
				if (shead <= start)
					break;
				start = shead;
				// Only elements that consumed input are appended, so the list keeps input order.
				this.add(sh);
			} while (true);

		} catch (Exception ex) {
			// Every failure, including a failed instantiation or an element's own ParseException,
			// is rethrown with the full input and the offset reached so far.
			throw new ParseException(header, start);
		}
		// Reached only after the no-progress break, and it adds one position to the offset where
		// the last element stopped.
		return start + 1;
	}

	/**
	 * Get a vector of encoded strings corresponding to this list.
	 * 
	 * @return the list linked list of headers encoded into Strings
	 */
	public LinkedList getHeadersAsEncodedStrings() {
		LinkedList retval = new LinkedList();
		ListIterator iterator = hlist.listIterator();
		while (iterator.hasNext()) {
			Header sipheader = (Header) iterator.next();
			// Each element encodes itself in full, name included, giving one string per element in
			// list order; an empty list gives an empty LinkedList.
			retval.add(sipheader.encode());
		}
		return retval;
	}

	/**
	 * Return the first header in the list ( null if the list is empty).
	 * 
	 * @return -- the first header.
	 */
	public Header first() {
		Iterator it = hlist.iterator();
		// Reads through an iterator, so an empty list yields null rather than the
		// NoSuchElementException that LinkedList.getFirst would throw.
		return it.hasNext() ? (Header) it.next() : null;
	}

	/**
	 * Return first header in the list ( null if the list is empty).
	 */
	public Header getFirst() {
		// Return the first item in the list if the list is non empty
		if (hlist == null || hlist.isEmpty())
			return null;
		else
			return (Header) hlist.getFirst();
	}

	/**
	 * return the last Header in the list ( null if the list is empty )
	 */
	public Header getLast() {
		if (hlist == null || hlist.isEmpty())
			return null;
		else
			return (Header) hlist.getLast();
	}

	/**
	 * Get an array of our Headers
	 * 
	 * @return an array of our Headers
	 */
	public Header[] getHeaders() {
		// The array is sized from size() before it is filled, so it matches the element count
		// exactly; a non-Header element fails the cast.
		Header[] retval = new Header[size()];
		ListIterator li = listIterator();
		int index = 0;
		while (li.hasNext()) {
			Header nextContact = (Header) li.next();
			retval[index] = nextContact;
			index++;
		}
		return retval;
	}

	/**
	 * Return true if this HeaderList is empty ( HeaderList exists but
	 * there are no headers in the list )
	 * 
	 * @return - true if the list is empty.
	 */
	public boolean isEmpty() {
		return hlist.isEmpty();
	}

	/**
	 * Get a list iterator into the list of headers in this list.
	 * 
	 * @return -- the list iterator.
	 */
	public ListIterator listIterator() {
		return hlist.listIterator(0);
	}

	/**
	 * Get the internal linked list that stores the headers.
	 *
	 * @return a linked list of Headers (Objects or SIPHeaders ).
	 *
	 */
	public LinkedList getHeaderList() {
		// Returns the live internal list, so changes made through it change this header and its
		// encoding.
		return hlist;
	}

	/**
	 * Get a list iterator into the list of headers starting at the given
	 * index.
	 * 
	 * @param index
	 *            --starting index from which to iterator the list of
	 *            headers.
	 */
	public ListIterator listIterator(int index) {
		// Return the list iterator corresponding to this list
		return hlist.listIterator(index);
	}

	/**
	 * Remove the first element of this listheader. (removes the first
	 * SIPHeader)
	 */
	public void removeFirst() {
		// The size check turns removal from an empty list into a no-op, where
		// LinkedList.removeFirst would throw NoSuchElementException.
		if (hlist.size() == 0)
			return;
		else
			hlist.removeFirst();
	}

	/**
	 * Remove the last element of this list.
	 */
	public void removeLast() {
		// Check to see if there are any elements in the list
		if (hlist.size() == 0)
			return;
		else
			hlist.removeLast();
	}

	/**
	 * Remove an element of this listheader.
	 * 
	 * @param obj
	 *            -- header to remove.
	 */
	public boolean remove(Header obj) {
		// Check to see if there are any elements in the list
		if (hlist.size() == 0)
			return false;
		else {
			// Removes the first element equal to obj by its equals method and reports whether one
			// was found.
			return hlist.remove(obj);
		}
	}

	/**
	 * Get an array of objects.
	 * 
	 * @return -- the array of objects.
	 */
	public Object[] toArray() {
		Header[] hdrs = new Header[hlist.size()];
		// An array of exactly the right size makes LinkedList fill and return that same array, so
		// callers can cast the result to Header[]; a non-Header element raises
		// ArrayStoreException.
		return (Header[]) hlist.toArray(hdrs);
	}

	/**
	 * Gets the index of the object.
	 * 
	 * @param obj --
	 *            object whose index is to be obtained.
	 * @return -- the index of the object if found.
	 */
	public int indexOf(Object obj) {
		return hlist.indexOf(obj);
	}

	/**
	 * Add a header at a specified index.
	 * 
	 * @param index
	 *            --index at which the header is to be placed.
	 * @param sipHeader
	 *            -- the header to add.
	 */
	public void add(int index, Header sipHeader) throws IndexOutOfBoundsException {
		hlist.add(index, sipHeader);
	}

	public boolean equals(Object other) {
		// True only if the Header-level comparison passes and both lists hold equal elements in
		// the same order.
		return super.equals(other)
				&& hlist.equals(((HeaderList) other).hlist);
	}

	/**
	 * Clone a list Header - clone just the sublist ( not the encoding )
	 * 
	 * @return - the cloned list header.
	 */
	public Object clone() {
		// A new list with the same name and required flag gets a shallow copy of the element list,
		// and then each element is swapped for its own clone. The copy therefore shares no Header
		// objects with the original.
		HeaderList retval = new HeaderList(this.getHeaderName());
		retval.required = this.required;
		if (hlist != null) {
			retval.hlist = ((LinkedList) hlist.clone());
			ListIterator it = retval.listIterator();
			while (it.hasNext()) {
				Header next = (Header) it.next();
				it.set(next.clone());
			}
		}
		return retval;
	}

	/**
	 * Returns the count of header items in this headerList.
	 * 
	 * @return -- the size of the headerlist.
	 */
	public int size() {
		return hlist.size();
	}

	/**
	 * Return true if the header is ListHeader
	 * 
	 * @return true
	 */
	public boolean isHeaderList() {
		return true;
	}

	/**
	 * Return the encoded body of the headerlist.
	 * 
	 * @return String The encoded body of this Headerlist type, without
	 *         the header name.
	 * @see Header#encodeBody
	 * @see HeaderList
	 */
	protected String encodeBody() {
		StringBuffer encoding = new StringBuffer();
		ListIterator iterator = listIterator();
		while (iterator.hasNext()) {
			Header siphdr = ((Header) iterator.next());
			// Only element bodies are written, joined by commas with no spaces: elements with
			// bodies a and b produce a,b, and an empty list produces an empty string.
			encoding.append(siphdr.encodeBody());
			if (!iterator.hasNext())
				break;
			else
				encoding.append(",");
		}
		return encoding.toString();
	}

	@Override
	public void add(int position, Object headerToAdd) {
		hlist.add(position, headerToAdd);
	}

	@Override
	public boolean addAll(Collection collection) {
		return hlist.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection collection) {
		return hlist.addAll(index, collection);
	}

	@Override
	public void clear() {
		hlist.clear();
	}

	@Override
	public boolean contains(Object header) {
		return hlist.contains(header);
	}

	@Override
	public boolean containsAll(Collection collection) {
		return hlist.containsAll(collection);
	}

	@Override
	public Object get(int index) {
		// An index at or past the end returns null instead of throwing, while a negative index
		// still throws from LinkedList.get.
		if (index >= hlist.size()) {
			return null;
		}
		return hlist.get(index);
	}

	@Override
	public Iterator iterator() {
		// The returned iterator belongs to the backing list, so its remove changes this header.
		return hlist.listIterator();
	}

	@Override
	public int lastIndexOf(Object obj) {
		return hlist.lastIndexOf(obj);
	}

	@Override
	public boolean remove(Object obj) {
		return hlist.remove(obj);
	}

	@Override
	public Object remove(int index) {
		return hlist.remove(index);
	}

	@Override
	public boolean removeAll(Collection collection) {
		return hlist.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection collection) {
		return hlist.retainAll(collection);
	}

	@Override
	public Object set(int index, Object obj) {
		return hlist.set(index, obj);
	}

	@Override
	public List subList(int index1, int index2) {
		// The sublist is a view backed by the internal list, not a copy.
		return hlist.subList(index1, index2);
	}

	@Override
	public Object[] toArray(Object[] obj) {
		return hlist.toArray(obj);
	};

};
