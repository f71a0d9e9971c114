/*
 * Builds SIP header objects, either field by field or by parsing header text. On the parse path,
 * parseSIPHeader strips leading whitespace, folds continuation lines and passes the text to the
 * static createHeader. That method splits at the first colon, swaps compact or oddly cased names
 * for their canonical spelling using headerNames, and hands name and value to
 * HeaderList.createHeader. The instance methods createHeader(name, value) and createHeaders go
 * through the same parse path and then unwrap or require a HeaderList result. The many typed
 * create methods each build a fresh header and fill it through its setters. The only shared state
 * is the name table, which the static initializer fills once.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.URI;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Provides factory methods that create SIP header objects. Such objects may
 * then be placed within a SIP message.
 */
public class HeaderFactory {

    /**
     * Maps each lookup key to the canonical header name. Keys are either one-letter compact forms
     * or full names in lower case; values keep their usual mixed case. Lookups always lowercase
     * the incoming name first. Because of that, a name with no entry here is passed on exactly as
     * it was written, case included.
     */
    static HashMap headerNames = new HashMap();

    static {
        // Compact forms: a single letter stands for a full header name. Since lookups are
        // lowercased, "T" resolves to "To" just like "t". The letters mapped here are t, f, v, i,
        // m, c, l, e and s; any other single letter is not translated.
        headerNames.put("t", "To");
        headerNames.put("f", "From");
        headerNames.put("v", "Via");
        headerNames.put("i", "Call-ID");
        headerNames.put("m", "Contact");
        headerNames.put("c", "Content-Type");
        headerNames.put("l", "Content-Length");
        headerNames.put("e", "Content-Encoding");
        headerNames.put("s", "Subject");
        // Make the system case insensitive by adding these hash mappings.
        headerNames.put("Authorization".toLowerCase(), "Authorization");
        // Keys are produced with toLowerCase; those containing a capital I use Locale.ROOT, as
        // does the lookup in createHeader. The two sides therefore always agree, so "CALL-ID",
        // "Call-Id" and "call-id" all resolve to "Call-ID".
        headerNames.put("Call-ID".toLowerCase(Locale.ROOT), "Call-ID");
        headerNames.put("Content-Disposition".toLowerCase(),
                "Content-Disposition");
        headerNames.put("Content-Length".toLowerCase(), "Content-Length");
        headerNames.put("Content-Type".toLowerCase(), "Content-Type");
        headerNames.put("CSeq".toLowerCase(), "CSeq");
        headerNames.put("Date".toLowerCase(), "Date");
        headerNames.put("Event".toLowerCase(), "Event");
        headerNames.put("Expires".toLowerCase(), "Expires");
        headerNames.put("From".toLowerCase(), "From");
        headerNames.put("Max-Forwards".toLowerCase(), "Max-Forwards");
        headerNames.put("MIME-Version".toLowerCase(Locale.ROOT), "MIME-Version");
        headerNames.put("Min-Expires".toLowerCase(), "Min-Expires");
        headerNames.put("Organization".toLowerCase(), "Organization");
        headerNames.put("Priority".toLowerCase(), "Priority");
        headerNames.put("Proxy-Authenticate".toLowerCase(),
                "Proxy-Authenticate");
        headerNames.put("Proxy-Authorization".toLowerCase(),
                "Proxy-Authorization");
        headerNames.put("WWW-Authenticate".toLowerCase(),
                "WWW-Authenticate");
        headerNames.put("RAck".toLowerCase(), "RAck");
        headerNames.put("RSeq".toLowerCase(), "RSeq");
        headerNames.put("Reason".toLowerCase(), "Reason");
        headerNames.put("Refer-To".toLowerCase(), "Refer-To");
        headerNames.put("Reply-To".toLowerCase(), "Reply-To");
        headerNames.put("Retry-After".toLowerCase(), "Retry-After");
        headerNames.put("Server".toLowerCase(), "Server");
        headerNames.put("Subject".toLowerCase(), "Subject");
        headerNames.put("Subscription-State".toLowerCase(),
                "Subscription-State");
        headerNames.put("Timestamp".toLowerCase(), "Timestamp");
        headerNames.put("To".toLowerCase(), "To");
        headerNames.put("User-Agent".toLowerCase(), "User-Agent");
        headerNames.put("Accept".toLowerCase(), "Accept");
        headerNames.put("Accept-Encoding".toLowerCase(), "Accept-Encoding");
        headerNames.put("Accept-Language".toLowerCase(), "Accept-Language");
        headerNames.put("Alert-Info".toLowerCase(Locale.ROOT), "Alert-Info");
        headerNames.put("Allow".toLowerCase(), "Allow");
        headerNames.put("Allow-Events".toLowerCase(), "Allow-Events");
        headerNames.put("Authentication-Info".toLowerCase(Locale.ROOT),
                "Authentication-Info");
        headerNames.put("Call-Info".toLowerCase(Locale.ROOT), "Call-Info");
        headerNames.put("Contact".toLowerCase(), "Contact");
        headerNames.put("Content-Encoding".toLowerCase(), "Content-Encoding");
        headerNames.put("Content-Language".toLowerCase(), "Content-Language");
        headerNames.put("Error-Info".toLowerCase(Locale.ROOT), "Error-Info");
        headerNames.put("In-Reply-To".toLowerCase(Locale.ROOT), "In-Reply-To");
        headerNames.put("Proxy-Require".toLowerCase(), "Proxy-Require");
        headerNames.put("Record-Route".toLowerCase(), "Record-Route");
        headerNames.put("Require".toLowerCase(), "Require");
        headerNames.put("Route".toLowerCase(), "Route");
        headerNames.put("Supported".toLowerCase(), "Supported");
        headerNames.put("Unsupported".toLowerCase(), "Unsupported");
        headerNames.put("Warning".toLowerCase(), "Warning");
        headerNames.put("Via".toLowerCase(), "Via");
        // A header that must be matched regardless of case needs an entry in this table. Without
        // one, its name reaches HeaderList.createHeader in the caller's own casing.
        headerNames.put("P-Asserted-Identity".toLowerCase(Locale.ROOT), "P-Asserted-Identity");
    }

    /**
     * Creates a header from a "Name: value" line. Compact and differently
     * cased header names are mapped to their canonical form.
     *
     * @param line - the header line.
     * @return The created header, or null if the line has no name before ':'.
     * @throws ParseException if the header could not be created.
     */
    public static Header createHeader(String line)
            throws ParseException {
        // Only the first colon separates name from value, so later colons stay in the value. For
        // example, in "To: sip:bob@host" the name is "To" and the value is "sip:bob@host".
        int n = line.indexOf(':');
        // n is -1 when there is no colon and 0 when the line starts with one. In both cases null
        // is returned rather than an exception. A name made only of spaces, such as " :x", passes
        // this check and trims to an empty name.
        if (n < 1)
            return null;

        String headerName = line.substring(0, n).trim();
        // Canonicalizes the name. For example, "f" becomes "From" and "CONTENT-LENGTH" becomes
        // "Content-Length". A name missing from headerNames keeps its trimmed original text.
        String canonicName = (String) headerNames.get(headerName.toLowerCase(Locale.ROOT));
        if (canonicName != null)
            headerName = canonicName;
        // The value is everything after the first colon, trimmed, so it may be an empty string.
        // Trimming also removes the trailing newlines that parseSIPHeader adds.
        String headerValue = line.substring(n + 1).trim();
        try {
            // The result of HeaderList.createHeader is returned unchanged. The callers below check
            // whether it is a HeaderList and unwrap or reject it accordingly.
            return HeaderList.createHeader(headerName, headerValue);
        } catch (Exception e) {
            // Any Exception, including unchecked ones, is turned into a ParseException. Its
            // message is the whole line and its error offset is 0. The original exception is not
            // attached as a cause.
            ParseException pe = new ParseException(line, 0);
            throw pe;
        }

    }

    /**
     * Creates a new AcceptEncodingHeader.
     *
     * @param encoding - type of accept encoding value to set in the
     *                 AcceptEncodingHeader.
     * @return The newly created AcceptEncodingHeader.
     */
    public AcceptEncodingHeader createAcceptEncodingHeader(String encoding) {
        // Like every typed create method here, this builds a new instance on each call and caches
        // nothing, so the caller owns the returned header and may change it.
        AcceptEncodingHeader acceptEncoding = new AcceptEncodingHeader();
        acceptEncoding.setEncoding(encoding);
        return acceptEncoding;
    }

    /**
     * Creates a new AcceptHeader.
     *
     * @param contentType    - type of accept header value to set in the AcceptHeader.
     * @param contentSubType - sub type of accept header value to set in the
     *                       AcceptHeader.
     * @return The newly created AcceptHeader.
     */
    public AcceptHeader createAcceptHeader(String contentType,
                                           String contentSubType) {
        AcceptHeader accept = new AcceptHeader();
        accept.setContentType(contentType);
        accept.setContentSubType(contentSubType);
        return accept;
    }

    /**
     * Creates a new AcceptLanguageHeader.
     *
     * @param language - the Locale to use to set the AcceptLanguageHeader.
     * @return The newly created AcceptLanguageHeader.
     */
    public AcceptLanguageHeader createAcceptLanguageHeader(Locale language) {
        AcceptLanguageHeader acceptLanguage = new AcceptLanguageHeader();
        acceptLanguage.setAcceptLanguage(language);
        return acceptLanguage;
    }

    /**
     * Creates a new AlertInfoHeader.
     *
     * @param alertInfo - the URI to use to set the AlertInfoHeader.
     * @return The newly created AlertInfoHeader.
     */
    public AlertInfoHeader createAlertInfoHeader(URI alertInfo) {
        AlertInfoHeader alertInfoHeader = new AlertInfoHeader();
        alertInfoHeader.setURI(alertInfo);
        return alertInfoHeader;
    }

    /**
     * Creates a new AllowEventsHeader.
     *
     * @param eventType - the String event type to set in the
     *                  AllowEventsHeader.
     * @return The newly created AllowEventsHeader.
     */
    public AllowEventsHeader createAllowEventsHeader(String eventType) {
        AllowEventsHeader allowEvents = new AllowEventsHeader();
        allowEvents.setEventType(eventType);
        return allowEvents;
    }

    /**
     * Creates a new AllowHeader.
     *
     * @param method - the String method to use to set the allow header.
     * @return The newly created AllowHeader.
     */
    public AllowHeader createAllowHeader(String method) {
        AllowHeader allow = new AllowHeader();
        allow.setMethod(method);
        return allow;
    }

    /**
     * Creates a new AuthenticationInfoHeader.
     *
     * @param response - the response to the authentication.
     * @return The newly created AuthenticationInfoHeader.
     * @throws ParseException which signals that an error has been reached
     *                        unexpectedly while parsing the response.
     */
    public AuthenticationInfoHeader createAuthenticationInfoHeader(
            String response) throws ParseException {
        // Only the response field is set. The declared ParseException can only come from
        // setResponse, since nothing else here throws it.
        AuthenticationInfoHeader auth = new AuthenticationInfoHeader();
        auth.setResponse(response);
        return auth;
    }

    /**
     * Creates a new AuthorizationHeader.
     *
     * @param scheme - the scheme to use to build authorization header.
     * @return The newly created AuthorizationHeader.
     */
    public AuthorizationHeader createAuthorizationHeader(String scheme) {
        AuthorizationHeader auth = new AuthorizationHeader();
        auth.setScheme(scheme);
        return auth;
    }

    /**
     * Creates a new CSeqHeader.
     *
     * @param sequenceNumber - the sequence number you wish to use to build the
     *                       CSeqHeader.
     * @param method         - the method you wish to use to build the CSeqHeader.
     * @return The newly created CSeqHeader.
     */
    public CSeqHeader createCSeqHeader(int sequenceNumber, String method) {
        CSeqHeader cseq = new CSeqHeader();
        // The method name is set before the sequence number. Both come straight from the
        // arguments, and this method adds no range check of its own.
        cseq.setMethod(method);
        cseq.setSequenceNumber(sequenceNumber);
        return cseq;
    }

    /**
     * Creates a new CallIdHeader.
     *
     * @param callId - the callId to use to build the CallIdHeader.
     * @return The newly created CallIdHeader.
     */
    public CallIdHeader createCallIdHeader(String callId) {
        CallIdHeader c = new CallIdHeader();
        c.setCallId(callId);
        return c;
    }

    /**
     * Creates a new CallInfoHeader.
     *
     * @param callInfo - the callInfo to use to set the CallInfoHeader.
     * @return The newly created CallInfoHeader.
     */
    public CallInfoHeader createCallInfoHeader(URI callInfo) {
        CallInfoHeader c = new CallInfoHeader();
        c.setURI(callInfo);
        return c;
    }

    /**
     * Creates a new ContactHeader.
     *
     * @param address - the Address to use to build the ContactHeader.
     * @return The newly created ContactHeader.
     */
    public ContactHeader createContactHeader(Address address) {
        ContactHeader contact = new ContactHeader();
        contact.setAddress(address);
        return contact;
    }

    /**
     * Creates a new ContactHeader with the WildCard address.
     *
     * @return The newly created ContactHeader.
     */
    public ContactHeader createContactHeader() {
        ContactHeader contact = new ContactHeader();
        // Besides the wildcard address, expires is set to 0. Callers get a wildcard contact with a
        // zero expiry without having to set it themselves.
        contact.setWildCardAddress();
        contact.setExpires(0);
        return contact;
    }

    /**
     * Creates a new ContentDispositionHeader.
     *
     * @param contentDisposition - the content disposition to set in the
     *                           ContentDispositionHeader.
     * @return The newly created ContentDispositionHeader.
     */
    public ContentDispositionHeader createContentDispositionHeader(
            String contentDisposition) {
        ContentDispositionHeader c = new ContentDispositionHeader();
        // The disposition string is stored as the disposition type, with no parameters added.
        c.setDispositionType(contentDisposition);
        return c;
    }

    /**
     * Creates a new ContentEncodingHeader.
     *
     * @param encoding - the encoding to set in this ContentEncodingHeader.
     * @return The newly created ContentEncodingHeader.
     * @throws ParseException which signals that an error has been reached
     *                        unexpectedly while parsing the encoding value.
     */
    public ContentEncodingHeader createContentEncodingHeader(String encoding)
            throws ParseException {
        ContentEncodingHeader c = new ContentEncodingHeader();
        c.setEncoding(encoding);
        return c;
    }

    /**
     * Creates a new ContentLanguageHeader.
     *
     * @param contentLanguage - the contentLanguage to use to build the
     *                        ContentLanguageHeader.
     * @return The newly created ContentLanguageHeader.
     */
    public ContentLanguageHeader createContentLanguageHeader(
            String contentLanguage) {
        ContentLanguageHeader c = new ContentLanguageHeader();
        c.setLanguageTag(contentLanguage);
        return c;
    }

    /**
     * Creates a new ContentLengthHeader.
     *
     * @param contentLength - the content length to set.
     * @return The newly created ContentLengthHeader.
     */
    public ContentLengthHeader createContentLengthHeader(int contentLength) {
        ContentLengthHeader c = new ContentLengthHeader();
        c.setContentLength(contentLength);
        return c;
    }

    /**
     * Creates a new ContentTypeHeader.
     *
     * @param contentType    - the contentType to use to set the ContentTypeHeader.
     * @param contentSubType - the contentSubType to use to set the
     *                       ContentTypeHeader.
     * @return The newly created ContentTypeHeader.
     * @throws ParseException which signals that an error has been reached
     *                        unexpectedly while parsing the contentType or contentSubType
     *                        values.
     */
    public ContentTypeHeader createContentTypeHeader(String contentType,
                                                     String contentSubType) throws ParseException {
        ContentTypeHeader c = new ContentTypeHeader();
        // Type and subtype are set in a single setter call. Any ParseException for a malformed
        // value comes from setContentType.
        c.setContentType(contentType, contentSubType);
        return c;
    }

    /**
     * Creates a new DateHeader.
     *
     * @param date - calendar object to set in a DateHeader.
     * @return The newly created DateHeader.
     */
    public DateHeader createDateHeader(Calendar date) {
        // Only the instant is kept. Calendar.getTime yields a Date, which carries no time zone,
        // and the overload below does the rest. A null calendar fails on getTime before any header
        // is created.
        return createDateHeader(date.getTime());
    }

    /**
     * Creates a new DateHeader.
     *
     * @param date - date object to set in a DateHeader.
     * @return The newly created DateHeader.
     */
    public DateHeader createDateHeader(Date date) {
        DateHeader d = new DateHeader();
        d.setDate(date);
        return d;
    }

    /**
     * Creates a new EventHeader.
     *
     * @param eventType - the event type to set in the EventHeader.
     * @return The newly created EventHeader.
     */
    public EventHeader createEventHeader(String eventType) {
        EventHeader event = new EventHeader();
        event.setEventType(eventType);
        return event;
    }

    /**
     * Creates a new ExpiresHeader.
     *
     * @param expires - the expires value to set in the expires header.
     * @return The newly created ExpiresHeader.
     */
    public ExpiresHeader createExpiresHeader(int expires) {
        ExpiresHeader e = new ExpiresHeader();
        e.setExpires(expires);
        return e;
    }

    /**
     * Creates a new ExtensionHeader.
     *
     * @param name  - the header name of the extension header.
     * @param value - the header value of the extension header.
     * @return The newly created ExtensionHeader.
     */
    public ExtensionHeader createExtensionHeader(String name, String value) {
        // The name goes to the constructor and the value to a setter. Unlike the parse path, the
        // name is not looked up in headerNames, so it keeps the casing the caller gave.
        ExtensionHeader ext = new ExtensionHeader(name);
        ext.setValue(value);
        return ext;
    }

    /**
     * Creates a new FromHeader.
     *
     * @param address - address object to use to create the FromHeader.
     * @param tag     - tag to use to set the FromHeader. This parameter
     *                could be null.
     * @return The newly created FromHeader.
     * @throws ParseException which signals that an error has been reached
     *                        unexpectedly while parsing the tag.
     */
    public FromHeader createFromHeader(Address address, String tag) throws ParseException {
        FromHeader from = new FromHeader();
        from.setAddress(address);
        // The tag is optional. setTag is called only for a non-null tag, so null simply leaves the
        // header without one, and any ParseException can only come from setTag.
        if (tag != null)
            from.setTag(tag);
        return from;
    }

    /**
     * Creates a new InReplyToHeader.
     *
     * @param callId - the callId to use to create the InReplyToHeader.
     * @return The newly created InReplyToHeader.
     */
    public InReplyToHeader createInReplyToHeader(String callId) {
        InReplyToHeader inReplyTo = new InReplyToHeader();
        inReplyTo.setCallId(callId);
        return inReplyTo;
    }

    /**
     * Creates a new MaxForwardsHeader.
     *
     * @param maxForwards - the maxForwards value to use to create the
     *                    MaxForwardsHeader.
     * @return The newly created MaxForwardsHeader.
     */
    public MaxForwardsHeader createMaxForwardsHeader(int maxForwards) {
        MaxForwardsHeader m = new MaxForwardsHeader();
        m.setMaxForwards(maxForwards);
        return m;
    }

    /**
     * Creates a new MimeVersionHeader.
     *
     * @param majorVersion - major version number to set in the MimeVersionHeader
     * @param minorVersion - minor version number to set in the MimeVersionHeader
     * @return The newly created MimeVersionHeader
     */
    public MimeVersionHeader createMimeVersionHeader(int majorVersion,
                                                    int minorVersion) {
        MimeVersionHeader m = new MimeVersionHeader();
        // The version is stored as text built from the two numbers. For example, 1 and 0 give
        // "1.0" and 2 and 10 give "2.10". Negative numbers are not rejected here.
        m.setValue(majorVersion + "." + minorVersion);
        return m;
    }

    /**
     * Creates a new MinExpiresHeader.
     *
     * @param minExpires - minimum expiration value to set.
     * @return The newly created MinExpiresHeader.
     */
    public MinExpiresHeader createMinExpiresHeader(int minExpires) {
        MinExpiresHeader min = new MinExpiresHeader();
        // The minimum is stored through setExpires; there is no separate setter call for a
        // minimum.
        min.setExpires(minExpires);
        return min;
    }

    /**
     * Creates a new OrganizationHeader.
     *
     * @param organization - the organization to use to set the OrganizationHeader.
     * @return The newly created OrganizationHeader.
     */
    public OrganizationHeader createOrganizationHeader(String organization) {
        OrganizationHeader o = new OrganizationHeader();
        o.setOrganization(organization);
        return o;
    }

    /**
     * Creates a new PriorityHeader.
     *
     * @param priority - the priority to use to set the PriorityHeader.
     * @return The newly created PriorityHeader.
     */
    public PriorityHeader createPriorityHeader(String priority) {
        PriorityHeader p = new PriorityHeader();
        // The priority text is stored as given; this method does not restrict it to a fixed set of
        // values.
        p.setPriority(priority);
        return p;
    }

    /**
     * Creates a new ProxyAuthenticateHeader.
     *
     * @param scheme - the scheme to use in the ProxyAuthenticateHeader.
     * @return The newly created ProxyAuthenticateHeader.
     */
    public ProxyAuthenticateHeader createProxyAuthenticateHeader(String scheme) {
        ProxyAuthenticateHeader p = new ProxyAuthenticateHeader();
        // Only the authentication scheme is filled in. Any other challenge fields must be set by
        // the caller on the returned header.
        p.setScheme(scheme);
        return p;
    }

    /**
     * Creates a new ProxyAuthorizationHeader.
     *
     * @param scheme - scheme to use to set the ProxyAuthorizationHeader.
     * @return The newly created ProxyAuthorizationHeader.
     */
    public ProxyAuthorizationHeader createProxyAuthorizationHeader(
            String scheme) {
        ProxyAuthorizationHeader p = new ProxyAuthorizationHeader();
        p.setScheme(scheme);
        return p;
    }

    /**
     * Creates a new ProxyRequireHeader.
     *
     * @param optionTag - optionTag to use to set in the Proxy-Require header.
     * @return The newly created ProxyRequireHeader.
     */
    public ProxyRequireHeader createProxyRequireHeader(String optionTag) {
        ProxyRequireHeader p = new ProxyRequireHeader();
        p.setOptionTag(optionTag);
        return p;
    }

    /**
     * Creates a new RAckHeader.
     *
     * @param rSeqNumber - response sequence number to use to set in the
     *                   RAckHeader.
     * @param cSeqNumber - CSeq sequence number to use to set in the RAckHeader.
     * @param method     - the method to set in the RAckHeader.
     * @return The newly created RAckHeader
     */
    public RAckHeader createRAckHeader(int rSeqNumber, int cSeqNumber,
                                       String method) {
        RAckHeader rack = new RAckHeader();
        // The three values are set in the order method, CSeq number, RSeq number. None is
        // range-checked here.
        rack.setMethod(method);
        rack.setCSeqNumber(cSeqNumber);
        rack.setRSeqNumber(rSeqNumber);
        return rack;
    }

    /**
     * Creates a new RSeqHeader.
     *
     * @param sequenceNumber - the sequence number to use to set in the
     *                       RSeqHeader.
     * @return The newly created RSeqHeader.
     */
    public RSeqHeader createRSeqHeader(int sequenceNumber) {
        RSeqHeader rseq = new RSeqHeader();
        rseq.setSequenceNumber(sequenceNumber);
        return rseq;
    }

    /**
     * Creates a new ReasonHeader.
     *
     * @param protocol - protocol of reason.
     * @param cause    - cause of reason.
     * @param text     - text to set in the ReasonHeader.
     * @return the newly created ReasonHeader object.
     */
    public ReasonHeader createReasonHeader(String protocol, int cause,
                                           String text) {
        ReasonHeader reason = new ReasonHeader();
        reason.setProtocol(protocol);
        // The cause is a plain int that is passed through. The protocol and text strings are
        // stored as given, and null is not filtered out here.
        reason.setCause(cause);
        reason.setText(text);
        return reason;
    }

    /**
     * Creates a new RecordRouteHeader.
     *
     * @param address - address to use to set the RecordRouteHeader.
     * @return The newly created RecordRouteHeader.
     */
    public RecordRouteHeader createRecordRouteHeader(Address address) {
        RecordRouteHeader recordRoute = new RecordRouteHeader();
        recordRoute.setAddress(address);
        return recordRoute;
    }

    /**
     * Creates a new ReplyToHeader.
     *
     * @param address - address to use to set the ReplyToHeader.
     * @return The newly created ReplyToHeader.
     */
    public ReplyToHeader createReplyToHeader(Address address) {
        ReplyToHeader replyTo = new ReplyToHeader();
        replyTo.setAddress(address);
        return replyTo;
    }

    /**
     * Creates a new RequireHeader.
     *
     * @param optionTag - optionTag to set in the RequireHeader.
     * @return The newly created RequireHeader.
     */
    public RequireHeader createRequireHeader(String optionTag) {
        RequireHeader require = new RequireHeader();
        require.setOptionTag(optionTag);
        return require;
    }

    /**
     * Creates a new RetryAfterHeader.
     *
     * @param retryAfter - the retryAfter value to use to set in the
     *                   RetryAfterHeader.
     * @return The newly created RetryAfterHeader.
     */
    public RetryAfterHeader createRetryAfterHeader(int retryAfter) {
        RetryAfterHeader r = new RetryAfterHeader();
        // The retry value goes straight to setRetryAfter. No other fields are set on the returned
        // header.
        r.setRetryAfter(retryAfter);
        return r;
    }

    /**
     * Creates a new RouteHeader.
     *
     * @param address - address to use to set the RouteHeader.
     * @return The newly created RouteHeader.
     */
    public RouteHeader createRouteHeader(Address address) {
        RouteHeader route = new RouteHeader();
        route.setAddress(address);
        return route;
    }

    /**
     * Creates a new ServerHeader.
     *
     * @param product the products that constitute the server header.
     * @return The newly created ServerHeader.
     */
    public ServerHeader createServerHeader(String product) {
        ServerHeader server = new ServerHeader();
        server.setProduct(product);
        return server;
    }

    /**
     * Creates a new SubjectHeader.
     *
     * @param subject the subject to use to set the SubjectHeader.
     * @return The newly created SubjectHeader.
     */
    public SubjectHeader createSubjectHeader(String subject) {
        SubjectHeader s = new SubjectHeader();
        s.setSubject(subject);
        return s;
    }

    /**
     * Creates a new SubscriptionStateHeader.
     *
     * @param subscriptionState - state to set in the SubscriptionStateHeader.
     * @return The newly created SubscriptionStateHeader.
     */
    public SubscriptionStateHeader createSubscriptionStateHeader(String subscriptionState) {
        SubscriptionStateHeader s = new SubscriptionStateHeader();
        s.setState(subscriptionState);
        return s;
    }

    /**
     * Creates a new SupportedHeader.
     *
     * @param optionTag - option tag to set in the SupportedHeader.
     * @return The newly created SupportedHeader.
     */
    public SupportedHeader createSupportedHeader(String optionTag) {
        SupportedHeader supported = new SupportedHeader();
        supported.setOptionTag(optionTag);
        return supported;
    }

    /**
     * Create a new TimeStampHeader.
     *
     * @param timeStamp - the timestamp to set in the TimeStampHeader.
     * @return The newly created TimeStampHeader.
     */
    public TimeStampHeader createTimeStampHeader(float timeStamp) {
        TimeStampHeader t = new TimeStampHeader();
        // The timestamp is accepted as a float and passed on unchanged; any precision limits come
        // from the float type itself.
        t.setTimeStamp(timeStamp);
        return t;
    }

    /**
     * Creates a new ToHeader.
     *
     * @param address     - address to be used to create this ToHeader.
     * @param tag         - tag to be used to create this ToHeader This parameter
     *                    could be null.
     * @return The newly created ToHeader.
     * @throws ParseException which signals that an error has been reached
     *                        unexpectedly while parsing the tag.
     */
    public ToHeader createToHeader(Address address, String tag)
            throws ParseException {
        ToHeader to = new ToHeader();
        // Follows the same pattern as createFromHeader: the address is always set, and the tag
        // only when it is non-null.
        to.setAddress(address);
        if (tag != null)
            to.setTag(tag);
        return to;
    }

    /**
     * Creates a new UnsupportedHeader.
     *
     * @param optionTag - option tag to set in the UnsupportedHeader.
     * @return The newly created UnsupportedHeader.
     */
    public UnsupportedHeader createUnsupportedHeader(String optionTag) {
        UnsupportedHeader unsupported = new UnsupportedHeader();
        unsupported.setOptionTag(optionTag);
        return unsupported;
    }

    /**
     * Creates a new UserAgentHeader.
     *
     * @param product - product to set in the UserAgentHeader.
     * @return The newly created UserAgentHeader.
     */
    public UserAgentHeader createUserAgentHeader(String product) {
        UserAgentHeader userAgent = new UserAgentHeader();
        userAgent.setProduct(product);
        return userAgent;
    }

    /**
     * Creates a new ViaHeader. A host containing ':' but no '[' is enclosed
     * in square brackets.
     *
     * @param host      - host address of the ViaHeader.
     * @param port      - port number of the ViaHeader.
     * @param transport - transport of the ViaHeader.
     * @param branch    - branch ID of the ViaHeader.
     * @return The newly created ViaHeader.
     * @throws ParseException which signals that an error has been reached
     *                        unexpectedly while parsing the host, branch, and/or
     *                        transport.
     */
    public ViaHeader createViaHeader(String host, int port, String transport,
                                     String branch) throws ParseException {
        ViaHeader via = new ViaHeader();
        // The branch is optional and is skipped when null. It is set before host, port and
        // transport, though those setters take their values independently of it.
        if (branch != null)
            via.setBranch(branch);
        // A colon with no '[' is treated as a bare IPv6 literal and bracketed. For example,
        // "2001:db8::1" becomes "[2001:db8::1]", while "[::1]" and "example.com" pass unchanged.
        // Because any colon triggers this, the port must be given in port and not inside host. A
        // null host fails on indexOf.
        if (host.indexOf(':') >= 0 && host.indexOf('[') < 0)
            host = '[' + host + ']';
        via.setHost(host);
        // The port and transport are stored as given; this method performs no range check on the
        // port.
        via.setPort(port);
        via.setTransport(transport);
        return via;
    }

    /**
     * Creates a new WWW-AuthenticateHeader.
     *
     * @param scheme - scheme to set in the WWW-AuthenticateHeader.
     * @return The newly created WWW-AuthenticateHeader.
     */
    public WWWAuthenticateHeader createWWWAuthenticateHeader(String scheme) {
        WWWAuthenticateHeader www = new WWWAuthenticateHeader();
        www.setScheme(scheme);
        return www;
    }

    /**
     * Creates a new WarningHeader.
     *
     * @param agent   - host name and version number to set in the WarningHeader.
     * @param code    - warning code to set in the WarningHeader.
     * @param comment - warning comment to set in the WarningHeader.
     * @return the newly created WarningHeader.
     */
    public WarningHeader createWarningHeader(String agent, int code,
                                             String comment) {
        WarningHeader warning = new WarningHeader();
        // The agent, code and comment map to agent, code and text; the comment argument becomes
        // the header's text.
        warning.setAgent(agent);
        warning.setCode(code);
        warning.setText(comment);
        return warning;
    }

    /**
     * Creates a ErrorInfoHeader.
     *
     * @param errorInfo -- the errorInfo to use to set the errorInfoHeader.
     * @return The newly created ErrorInfoHeader.
     */
    public ErrorInfoHeader createErrorInfoHeader(URI errorInfo) {
        // Unlike the other URI-based methods, the URI is passed to the constructor instead of a
        // setter.
        return new ErrorInfoHeader(errorInfo);
    }

    /**
     * Create a single header from a name and a value.
     *
     * @param headerName  - the header name.
     * @param headerValue - the header value.
     * @return The created header; an empty header list is returned as is.
     * @throws ParseException if parsing fails or more than one header results.
     */
    public Header createHeader(String headerName, String headerValue)
            throws ParseException {
        // Name and value are joined with a bare colon, so "Max-Forwards" and "70" give
        // "Max-Forwards:70". The static createHeader later splits at the first colon again, so a
        // colon inside headerName moves the split point. An empty headerName leaves the colon
        // first, and null comes back from this method.
        String hdrText = headerName + ":" + headerValue;
        Header sipHeader = parseSIPHeader(hdrText);
        // The parse step may return a HeaderList instead of a single header, so a list result is
        // unwrapped here.
        if (sipHeader instanceof HeaderList) {
            if (((HeaderList) sipHeader).size() > 1) {
                // A list with more than one entry is rejected because this method promises a
                // single header. The message carries the joined text, with offset 0.
                throw new ParseException("Only singleton allowed " + hdrText, 0);
            } else if (((HeaderList) sipHeader).size() == 0) {
                // An empty list is returned as it is, so callers may receive a HeaderList with no
                // entries instead of null.
                return sipHeader;
            } else {

                // A list with exactly one entry is unwrapped to that entry.
                return ((HeaderList) sipHeader).first();
            }
        } else {
            // A non-list result is returned directly. This includes null, which the static
            // createHeader returns when no usable name precedes the colon.
            return sipHeader;
        }
    }

    /**
     * Create a header list from a string containing multiple headers
     *
     * @param headers -- header string.
     * @return A list of headers from the string.
     * @throws ParseException if parsing fails or the header is not a list.
     */
    public List createHeaders(String headers)
            throws ParseException {
        // The whole string goes through the single-header parse path, so only the text before its
        // first colon is used as the name. Continuation lines are folded into the value before
        // that step.
        Header shdr = parseSIPHeader(headers);
        if (shdr instanceof HeaderList) {
            // A HeaderList result is returned directly as the List, without copying it into a new
            // list.
            return (HeaderList) shdr;
        } else {
            // Any non-list result is rejected, including a single header and a null from a line
            // with no name.
            throw new ParseException(
                    "List of headers of this type is not allowed in a message",
                    0);
        }
    }

    /**
     * Builds a Refer-To header holding the given address, in the same way as the other
     * address-based methods.
     */
    public ReferToHeader createReferToHeader(Address address) {
        ReferToHeader referTo = new ReferToHeader();
        referTo.setAddress(address);
        return referTo;
    }

    // ///////////////////////////////////////////////////
    // Implementation of parse routines.
    // ///////////////////////////////////////////////////

    /**
     * Parse a single SIP Header from a string.
     *
     * @param header - the header to parse.
     * @return - a SIPHeader structure for the parsed header.
     * @throws ParseException - if there was an error parsing the headerstring.
     */
    public static Header parseSIPHeader(String header)
            throws ParseException {
        // Two newlines are appended before scanning. The continuation check then always has a
        // following character to look at, and the text stays newline-terminated. These added
        // newlines never reach the value, because createHeader trims it.
        header += "\n\n";
        // The extra capacity only sets the initial buffer size; StringBuffer grows past it if
        // needed.
        StringBuffer nmessage = new StringBuffer(header.length() + 5);
        // Skip leading whitespace.
        int i = 0;
        // Leading spaces, tabs and newlines are dropped. Because of this, the colon position found
        // later is measured from the first real character, and text that begins with ':' after
        // whitespace still yields null.
        while (header.charAt(i) == '\n' || header.charAt(i) == '\t' ||
                header.charAt(i) == ' ') {
            i++;
        }
        // Fold continuation lines (newline followed by tab or space) into a space.
        while (i < header.length()) {
            // A newline followed by a space or tab is replaced by one space, and the extra i++
            // also consumes that space or tab. For example, "Subject: a\n b" becomes "Subject: a
            // b", and "a\n\t\tb" becomes "a \tb" because only the first tab is consumed. Only '\n'
            // counts as a line break here; a preceding '\r' is copied through.
            if (i < header.length() - 1 && header.charAt(i) == '\n' &&
                    (header.charAt(i + 1) == '\t' ||
                        header.charAt(i + 1) == ' ')) {
                nmessage.append(' ');
                i++;
            } else {
                // Every other character is copied unchanged, including newlines that are not
                // followed by whitespace. Those stay inside the text handed on.
                nmessage.append(header.charAt(i));
            }
            i++;
        }
        // One more trailing newline is added. Like the two added above, it is removed when
        // createHeader trims the value.
        nmessage.append('\n');
        // A single String argument resolves to the static createHeader. This class's text handling
        // therefore ends in the name lookup, splitting and exception wrapping described there.
        return createHeader(nmessage.toString());
    }
}
