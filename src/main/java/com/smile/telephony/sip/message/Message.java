package com.smile.telephony.sip.message;

import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentDispositionHeader;
import com.smile.telephony.sip.header.ContentEncodingHeader;
import com.smile.telephony.sip.header.ContentLanguageHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.ExtensionHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a SIP request and response messages.
 */
public abstract class Message {
  public static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";

  public static final String DEFAULT_CHARSET = "UTF-8";

  protected String sipVersion;

  protected HashMap headers;

  /** Body contents of the message as a byte array */
  private byte[] contentBytes;

  /** Body contents of the message as an input stream */
  private InputStream contentStream;

  /**
   * Creates a new Message instance.
   */
  public Message() {
    sipVersion = "SIP/2.0";
    headers = new HashMap();
    contentBytes = null;
  }

  /**
   * Gets the first line of this SIP message.
   * 
   * @return the first line.
   */
  abstract String getFirstLine();

  /**
   * Sets the SIP version for this SIP message.
   * 
   * @param sipVers
   *          SIP version string.
   */
  public void setSIPVersion(String sipVers) {
    sipVersion = sipVers;
  }

  /**
   * Gets the SIP version for this SIP message.
   * 
   * @return the SIP version string.
   */
  public String getSIPVersion() {
    return sipVersion;
  }

  public Iterator getHeaderNames() {
    return headers.keySet().iterator();
  }

  /**
   * Gets the headers in this message as an iterator over all the headers.
   * may be HeaderList objects or single Header objects.
   * 
   * @return iterator over all headers.
   */
  public Iterator getHeaders() {
    return headers.values().iterator();
  }

  /**
   * Gets the specified headers as an iterator over the list of headers.
   * Note that when you add a new header to the message while iterating
   * over the headers of a given type (using this method),
   * a ConcurrentModificationException will occur on your code when you next
   * call next() on the iterator.
   * 
   * @param headerName
   *          name of header to iterate over.
   * @return iterator over the list of headers.
   */
  public ListIterator getHeaders(String headerName) {
    Header header = (Header) headers.get(headerName);
    if (header instanceof HeaderList) {
      return ((HeaderList) header).listIterator();
    }
    // If no header exists or it's not a headerlist yet create a
    // new empty one
    HeaderList headerList = new HeaderList(headerName);

    // If it's a regular header add it to the list first.
    if (header != null) {
      headerList.add(header);
    }
    return headerList.listIterator();
  }

  /**
   * Gets the headers of the given type as a HeaderList. If it doesnt
   * exist returns null.
   * 
   * @param headerName
   *          name of headers to get.
   * @return the headers as a HeaderList.
   */
  public HeaderList getHeaderList(String headerName) {
    Header header = (Header) headers.get(headerName);
    if (header == null) {
      return null;
    }
    if (header instanceof HeaderList) {
      return (HeaderList) header;
    }
    HeaderList headerList = new HeaderList(headerName);
    headerList.add(header);
    return headerList;
  }

  /**
   * Gets the extension headers from this SIP message.
   * 
   * @return list of extension headers.
   */
  public List getExtensionHeaders() {
    Iterator headerIter;
    Vector extensionHdrs = new Vector();
    for (headerIter = this.headers.values().iterator(); headerIter.hasNext();) {
      Object header = headerIter.next();
      if (header instanceof com.smile.telephony.sip.header.ExtensionHeader) {
        extensionHdrs.add(header);
      }
    }
    return extensionHdrs;
  }

  /**
   * Gets the first header of the named type. Note that you will
   * miss headers if you just call this on headers that commonly use
   * multiple headers such as Via or Route.
   * 
   * 
   * @param headerName
   *          name of header to get.
   * @return The header of the named type.
   */
  public Header getHeader(String headerName) {
    Header header = (Header) headers.get(headerName);
    if (header instanceof HeaderList) {
      header = ((HeaderList) header).getFirst();
    }
    return header;
  }

  /**
   * Parses a header line and adds it to the message. Optional headers
   * that cannot be parsed are kept as extension headers.
   * @throws ParseException 
   * 
   * @param headerLine
   *          the header to add to the message.
   */
  public void addHeader(String headerLine) throws ParseException {
    try {
    	Header header = HeaderFactory.createHeader(headerLine);
    	addHeader(header);
    }
    // this may be an extension header
    catch (ParseException ex) {
        int colon = headerLine.indexOf(':');
        if (colon == -1) throw ex;
        String h = headerLine.substring(0,colon).trim();
        if (Header.isRequired(h) || h.equals("Contact")) throw ex;
        if (! HeaderList.isHeaderList(h)) {
            ExtensionHeader eh = new ExtensionHeader(h);
            eh.setValue(headerLine.substring(colon+1));
            this.headers.put(h,eh);
        } 
            
    }
  }

  /**
   * Adds a header to the message.
   * 
   * @param header
   *          Header to add to this SIP message.
   */
  public void addHeader(Header header) {
//  First get the header field name headerName for header and look it up in headers
    Object obj = headers.get(header.getName());
    if (obj instanceof HeaderList) {
//  If found, we have a HeaderList. If header is a regular header, append
//  it to the end of the HeaderList
      if (header instanceof HeaderList) {
//  If header is a HeaderList, append its items to the end of the recorded list.
        Iterator items = ((HeaderList) header).iterator();
        while (items.hasNext()) {
          ((HeaderList) obj).add(items.next());
        }
      } else {
        ((HeaderList) obj).add(header);
      }
    }
    // If a single header of a list type is added, create a new Header list
    // holding any previous header and record that as the mapping for the message.
    else if ( ! (header instanceof HeaderList) 
    		&& (HeaderList.isHeaderList(header.getName()) || header.getName().equals("Diversion")) ) {
        HeaderList hlist = new HeaderList(header.getName());
        if (obj instanceof Header) hlist.add(obj);
        hlist.add(header);
        headers.put(header.getName(),hlist);
    } else {
      headers.put(header.getName(),
        header);
    }

  }

  /**
   * Removes the named header from the message.
   * 
   * @param headerName
   *          the name of the header to remove.
   */
  public void removeHeader(String headerName) {
    headers.remove(headerName);
  }

  /**
   * Compares for equality.
   * 
   * @param other
   *          Other key to compare.
   * @return true if the object is equal to this one.
   */
  public boolean equals(Object other) {
    return getClass().equals(other.getClass()) && headers.equals(((Message) other).headers);
  }

  /**
   * Gets the ContentLengthHeader of this SIP Message.
   * 
   * @return the ContentLengthHeader of this SIP Message.
   */
  public ContentLengthHeader getContentLengthHeader() {
    return (ContentLengthHeader) getHeader("Content-Length");
  }

  /**
   * Gets the ContentTypeHeader of this SIP Message.
   * 
   * @return the ContentTypeHeader of this SIP Message.
   */
  public ContentTypeHeader getContentTypeHeader() {
    return (ContentTypeHeader) getHeader("Content-Type");
  }

  /**
   * Gets the FromHeader of this SIP message.
   * 
   * @return the FromHeader of this SIP message.
   */
  public FromHeader getFrom() {
    return (FromHeader) getHeader("From");
  }

  /**
   * Gets the ContactHeader of this SIP Message.
   * 
   * @return the ContactHeader of this SIP Message.
   */
  public HeaderList getContactHeaders() {
    return getHeaderList("Contact");
  }

  /**
   * Gets the vias for this SIP Message as a HeaderList.
   * 
   * 
   * @return the ViaHeaders for this SIP Message.
   */
  public HeaderList getViaHeaders() {
    return getHeaderList("Via");
  }

  /**
   * Gets the topmost via header.
   * 
   * @return the top most via header from this request.
   */
  public ViaHeader getTopmostVia() {
    Iterator iter = getHeaders("Via");
    if (!iter.hasNext())
      return null;
    else
      return (ViaHeader) iter.next();
  }

  /**
   * Sets the vias for this message.
   * 
   * @param via
   *          the list of vias for this request.
   */
  public void setVia(List via) {
    HeaderList vList = new HeaderList("Via");
    for (ListIterator iter = via.listIterator(); iter.hasNext();) {
      ViaHeader v = (ViaHeader) iter.next();
      vList.add(v);
    }
    removeHeader("Via");
    addHeader(vList);
  }

  /**
   * Gets the sequence number for this SIP Message.
   * 
   * @return the sequence number for this SIP Message.
   */
  public int getSequenceNumber() {
    CSeqHeader cSeq = getCSeq();
    if (cSeq != null)
      return cSeq.getSequenceNumber();
    else
      return -1;
  }

  /**
   * Gets the CSeqHeader of this SIP message.
   * 
   * @return the CSeqHeader of this SIP message.
   */
  public CSeqHeader getCSeq() {
    return (CSeqHeader) getHeader("CSeq");
  }

  /**
   * Gets the AuthorizationHeader of this SIP Message.
   * 
   * @return the AuthorizationHeader of this SIP Message.
   */
  public AuthorizationHeader getAuthorization() {
    return (AuthorizationHeader) getHeader("Authorization");
  }

  /**
   * Gets the Max-Forwards header from this SIP Message.
   * 
   * @return the Max-Forwards header from this SIP Message.
   */
  public MaxForwardsHeader getMaxForwards() {
    return (MaxForwardsHeader) getHeader("Max-Forwards");
  }

  /**
   * Sets the Max-Forwards header for this request.
   * 
   * @param maxForwards
   *          the Max-Forwards header to set.
   */
  public void setMaxForwards(MaxForwardsHeader maxForwards) {
    addHeader(maxForwards);
  }

  /**
   * Gets the Route headers from this SIP message.
   * 
   * @return the route headers from this message or null if absent.
   */
  public HeaderList getRouteHeaders() {
    return getHeaderList("Route");
  }

  /**
   * Gets the CallIDHeader of this SIP message.
   * 
   * @return the CallIDHeader of this SIP message.
   */
  public CallIdHeader getCallIdHeader() {
    return (CallIdHeader) getHeader("Call-ID");
  }

  /**
   * Gets the callId string of this SIP message.
   * 
   * @return the callId string of this SIP message.
   */
  public String getCallId() {
    return getCallIdHeader().getCallId();
  }

  /**
   * Sets the callId header for this message.
   * 
   * @param callId
   *          the callId header to set.
   */
  public void setCallId(CallIdHeader callId) {
    addHeader(callId);
  }

  /**
   * Sets the callId string for this message.
   * 
   * @param callId
   *          the callId string to set.
   */
  public void setCallId(String callId) {
    CallIdHeader callIDHeader = getCallIdHeader();
    if (callIDHeader == null) {
      callIDHeader = new CallIdHeader();
      addHeader(callIDHeader);
    }
    callIDHeader.setCallId(callId);
  }

  /**
   * Gets the record routes from this SIP message.
   * 
   * @return the Record-Route headers as a HeaderList, or null if absent.
   */
  public HeaderList getRecordRouteHeaders() {
    return getHeaderList("Record-Route");
  }

  /**
   * Gets the ToHeader of this SIP message.
   * 
   * @return the ToHeader of this SIP message.
   */
  public ToHeader getTo() {
    return (ToHeader)getHeader("To");
  }

  /**
   * Sets the ToHeader of this SIP message.
   * 
   * @param to
   *          the ToHeader of this SIP message.
   */
  public void setTo(ToHeader to) {
    addHeader(to);
  }

  /**
   * Sets the FromHeader of this SIP message.
   * 
   * @param from
   *          the FromHeader of this SIP message.
   */
  public void setFrom(FromHeader from) {
    addHeader(from);
  }

  /**
   * Check to see if a header is present in the Message.
   * 
   * @param headerName
   *          the header name to check
   * @return true if header is present, false otherwise
   */
  public boolean hasHeader(String headerName) {
    return headers.containsKey(headerName);
  }

  /**
   * Gets the tag of the To Header of this SIP message.
   * 
   * @return the tag of the To Header of this SIP message.
   */
  public String getToTag() {
    ToHeader to = getTo();
    return to == null ? null : to.getTag();
  }

  /**
   * Gets the Content-Disposition header, if present.
   * 
   * @return the Content-Disposition Header of this SIP Message.
   */
  public ContentDispositionHeader getContentDisposition() {
    return (ContentDispositionHeader) getHeader("Content-Disposition");
  }

  /**
   * Gets the Content-Encoding header, if present.
   * 
   * @return the Content-Encoding Header of this SIP Message.
   */
  public ContentEncodingHeader getContentEncoding() {
    return (ContentEncodingHeader) getHeader("Content-Encoding");
  }

  /**
   * Gets the Content-Language header, if present.
   * 
   * @return the Content-Language header of this SIP Message.
   */
  public ContentLanguageHeader getContentLanguage() {
    return (ContentLanguageHeader) getHeader("Content-Language");
  }

  /**
   * Gets the ExpiresHeader of this SIP Message.
   * 
   * @return the ExpiresHeader of this SIP message.
   */
  public ExpiresHeader getExpires() {
    return (ExpiresHeader) getHeader("Expires");
  }

  /**
   * Sets the ExpiresHeader for this SIP Message.
   * 
   * @param expiresHeader
   *          the ExpiresHeader to set.
   */
  public void setExpires(ExpiresHeader expiresHeader) {
    addHeader(expiresHeader);
  }

  /**
   * Sets the ContentDispositionHeader for a SIP Message.
   * 
   * @param contentDispositionHeader
   *          the ContentDispositionHeader to set.
   */
  public void setContentDisposition(
    ContentDispositionHeader contentDispositionHeader) {
    addHeader(contentDispositionHeader);
  }

  /**
   * Sets the ContentEncodingHeader for a SIP Message.
   * 
   * @param contentEncodingHeader
   *          the ContentEncodingHeader to set.
   */
  public void setContentEncoding(ContentEncodingHeader contentEncodingHeader) {
    addHeader(contentEncodingHeader);
  }

  /**
   * Sets the ContentLanguageHeader for a SIP Message.
   * 
   * @param contentLanguageHeader
   *          the ContentLanguageHeader to set.
   */
  public void setContentLanguage(ContentLanguageHeader contentLanguageHeader) {
    addHeader(contentLanguageHeader);
  }

  /**
   * Sets the ContentTypeHeader for a SIP Message.
   * 
   * @param contentTypeHeader
   *          the ContentTypeHeader to set.
   */
  public void setContentType(ContentTypeHeader contentTypeHeader) {
    addHeader(contentTypeHeader);
  }

  /**
   * Sets the ContentLengthHeader for a SIP Message.
   * 
   * @param cl
   *          the ContentLengthHeader to set.
   */
  public void setContentLength(ContentLengthHeader cl) {
    addHeader(cl);

  }

  /**
   * Sets the ContentLengthHeader for a SIP Message.
   * 
   * @param contentLength
   *          the ContentLengthHeader to set.
   */
  public void setContentLength(int contentLength) {
     ContentLengthHeader cl = getContentLengthHeader();
     if ( cl == null ) {
       cl = new ContentLengthHeader();
       addHeader(cl);
     }
     cl.setContentLength(contentLength);
  }

  /**
   * Sets the CSeqHeader for a SIP Message.
   * 
   * @param cSeqHeader
   *          the CSeqHeader to set.
   */
  public void setCSeq(CSeqHeader cSeqHeader) {
    addHeader(cSeqHeader);
  }
  
  /**
   * Sets the CSeq number for a SIP Message.
   * 
   * @param num the sequence number to set.
   */
  public void setCSeqNumber(int num) {
    CSeqHeader cSeqHeader = getCSeq();
    if ( cSeqHeader == null ) {
      cSeqHeader = new CSeqHeader();
      addHeader(cSeqHeader);
    }
    cSeqHeader.setSequenceNumber(num);
  }

  public int getContentLength() {
    ContentLengthHeader clHdr = getContentLengthHeader();
    return (clHdr != null) ? clHdr.getContentLength() : 0;
  }

  /**
   * Return the input stream that represents the contents of this message.
   * 
   * @return the content stream, or null if none is set.
   */    
  public InputStream getContentStream() {
    return contentStream;
  }

  /**
   * Sets the content of this message as a byte array.
   * 
   * @param obj
   *          bytes to set as the contents of the message.
   */
  public void setContentBytes(byte[] obj) {
    contentBytes = obj;
  }

  /**
   * Sets the content of this message as an input stream.
   * 
   * @param obj
   *          stream to set as the contents of the message.
   */
  public void setContentStream(InputStream obj) {
    contentStream = obj;
  }

  /**
   * Sets the content of this message.
   * 
   * @param obj
   *          Object to set as the contents of the message.
   */
  public void setContent(Object obj) {
    if (obj instanceof byte[])
      contentBytes = (byte[]) obj;
    else if (obj instanceof InputStream)
      contentStream = (InputStream) obj;
  }

  /**
   * Removes the content of this message.
   */
  public void removeContent() {
    contentBytes = null;
    contentStream = null;
    setContentLength(0);
  }

  /**
   * Gets the content of this message.
   * 
   * @return the contents of the message.
   */
  public Object getContent() {
    return contentBytes != null ? (Object)contentBytes : (Object)contentStream;
  }

  public byte[] getContentBytes() {
    return contentBytes;
  }
  
  public byte[] getContentBytes(int maxbytes) {
    // test for the case where the content has noty yet been materialized.
    if (contentStream != null) {
      int clength = Math.min(maxbytes, getContentLength());
      if (clength > 0) {
        byte[] buffer = new byte[clength];
        try {
          int nread = 0;
          while (nread < clength) {
            int readlength = contentStream.read(buffer, nread, clength - nread);
            if (readlength > 0) {
              nread += readlength;
            } else {
              break;
            }
          }
          contentBytes = buffer;
          contentStream = null;
        } catch (IOException ex) {
        }
      }
    }
    return contentBytes;

  }

  /**
   * Gets the content of the Message as an encoded string.
   * 
   * @return the message content as an encoded string.
   */
  public String getContentAsString() {
    if ( contentBytes == null ) return "";
    String charset = null;
    ContentTypeHeader ct = getContentTypeHeader();
    if (ct != null) {
      charset = ct.getCharset();
    }
    if ( charset == null) {
      charset = DEFAULT_CHARSET;
    }
    
    try {
      return new String(contentBytes, charset);
    } catch (UnsupportedEncodingException ex) {
      return new String(contentBytes);
    }

  }

  /**
   * Encodes the SIP Message headers and leaves out the content.
   * 
   * @return the SIP message without the content and an empty line.
   */
  protected String encodeHeaders() {

    String retval = getFirstLine();
    ContentLengthHeader contentLengthHeader = getContentLengthHeader();
    if (contentLengthHeader == null) {
        contentLengthHeader = new ContentLengthHeader();
        if ( contentBytes != null ) {
          contentLengthHeader.setContentLength(contentBytes.length);
        }
    } 
    
    Header header = (Header) headers.get("Call-ID");
    if (header != null)
      retval += header.encode();
    
    header = (Header) headers.get("Via");
    if (header != null)
      retval += header.encode();

    header = (Header) headers.get("From");
    if (header != null)
        retval += header.encode();

    header = (Header) headers.get("To");
    if (header != null)
        retval += header.encode();

    header = (Header) headers.get("CSeq");
    if (header != null)
        retval += header.encode();
    
    for (Iterator it = headers.values().iterator(); it.hasNext();) {
      header = (Header) it.next();
      if ( header instanceof ContentLengthHeader )
        continue;
      else if ( header.isRequired() ) 
          continue;
      else
        retval += header.encode();
    }

    retval += contentLengthHeader.encode();
    retval += "\r\n";

    return retval;
  }

  /**
   * Encodes the SIP Message as a string. Gets the headers
   * and the content and puts it into a string.
   * 
   * @return the SIP message as a string.
   */
  public String encodeAsString() {
    return encodeHeaders() + getContentAsString();
  }

  /**
   * Encodes the SIP Message as an array of bytes. This is useful when
   * you are dealing with a message that contains binary data.
   * 
   * @return the SIP Message as an array of bytes.
   */
  public byte[] encodeAsBytes() throws UnsupportedEncodingException {
    byte[] retval = encodeHeaders().getBytes(DEFAULT_CHARSET);
    if ( contentBytes == null ) return retval;
    byte[] msg = new byte[retval.length + contentBytes.length];
    System.arraycopy(retval, 0, msg, 0, retval.length);
    System.arraycopy(contentBytes, 0, msg, retval.length, contentBytes.length);
    return msg;

  }

  /**
   * Gets the dialog identifier as the lower-cased string callid:from:to,
   * or callid:to:from for a server.
   * 
   * @param isServer
   *          -- flag that is true if we are a server.
   * @return key for this SIP Message.
   */
  public String getDialogId(boolean isServer) {
    FromHeader from = getFrom();
    ToHeader to = getTo();
    String retval = getCallId() + ":";
    if (!isServer) {
      retval = retval + from.getUserAtHost() + ":" + to.getUserAtHost();
    } else {
      retval = retval + to.getUserAtHost() + ":" + from.getUserAtHost();
    }
    return retval.toLowerCase();
  }

  /**
   * Gets the transaction identifier. If the topmost Via has a branch starting
   * with the magic cookie, the branch is returned. Otherwise the from address,
   * from tag, to address, CallID, cseq number and topmost Via host and port
   * are concatenated and the result is put into a hash code.
   * 
   * @return the transaction identifier of this SIP Message.
   */
  public String getTransactionId() {
    ViaHeader topVia = null;
    HeaderList vialist = getViaHeaders();
    if (vialist != null && ! vialist.isEmpty() )
      topVia = (ViaHeader) getViaHeaders().get(0);
    if (
    		topVia != null
    		&& topVia.getBranch() != null 
    		&& topVia.getBranch().toUpperCase().startsWith(BRANCH_MAGIC_COOKIE.toUpperCase())) {
      return topVia.getBranch() ;
    } else {
      FromHeader from = getFrom();
      ToHeader to = getTo();
      String key = from.getUserAtHost() + ":";
      if (from.hasTag() ) {
        key += from.getTag() + ":" ;
      }
      key +=
         to.getUserAtHost()
        + ":"
        + getCallId()
        + ":"
        + getSequenceNumber();
      if (topVia != null) {
        key +=
          ":"
            + topVia.getHost()
            + ":"
            + (topVia.hasPort() ? topVia.getPort() : 5060);
      }
      return String.valueOf(key.hashCode());
    }
  }

  /**
   * Generate the transaction key for this message. It is generated by
   * appending the CSeq number and method with the transaction ID. The
   * transaction key works for both requests and responses.
   * 
   * @return an encoded string that represents the key for this pair of
   *         messages.
   */
  public String getTransactionKey() {
    return getCSeq().getMethod().toLowerCase()
      + getCSeq().getSequenceNumber()
      + ";"
      + this.getTransactionId();
  }

  /**
   * Generate an index key to index subscribe messages. The subscribe key is
   * different than the transaction key because we need to index unsolicited
   * notifys which would be useless if we only index them on transaction key. is
   * computed by CallId : From tag : Eventheader. This is so that we can create
   * a correlation to dialogs that are created by subscribes.
   */
  public String getSubsribeTransactionKey() {

    return getCallId()
      + ":"
      + getFrom().getTag()
      + ":"
      + getHeader("Event");
  }

  /**
   * Encodes the message as a string.
   * 
   * @return this SIP message encoded as a string.
   */
  public String toString() {
    return encodeAsString();
  }

  /**
   * Parses a string to create a message from it.
   * 
   * @param msgString
   *          string to parse.
   * @return a message parsed from the string.
   */
  public static Message parseMessage(String msgString) throws ParseException {
    Vector messageHeaders;

    //Find blank line separating headers from body.
    messageHeaders = new Vector();
    StringTokenizer tokenizer = new StringTokenizer(msgString, "\n", true);
    try {
      while (tokenizer.hasMoreElements()) {
        String nexttok = tokenizer.nextToken();
        if (nexttok.equals("\n")) {
          String nextnexttok = tokenizer.nextToken();
          if (nextnexttok.equals("\n") || nextnexttok.equals("\r")) {
            break; // blank line encountered
          }
          messageHeaders.add(nextnexttok);
        } else
          messageHeaders.add(nexttok);
      }
    } catch (NoSuchElementException ex) {
      // dont worry about it 
    }
    String firstLine = ((String) messageHeaders.elementAt(0)).trim();
    Message sipmsg = null;
    if (firstLine.startsWith("SIP")) {
      sipmsg = new Response(firstLine);
    } else {
      sipmsg = new Request(firstLine);
    }
    for (int i = 1; i < messageHeaders.size(); i++) {
      String hdrstring = (String) messageHeaders.elementAt(i);
      if ( ! hdrstring.trim().equals("") )
        sipmsg.addHeader(hdrstring);
    }
    int blank = msgString.indexOf("\r\n\r\n");
    int body = blank != -1 ? blank + 4 : msgString.indexOf("\n\n") + 2;
    if (body > 1 && body < msgString.length())
      sipmsg.setContentBytes(msgString.substring(body).getBytes(java.nio.charset.StandardCharsets.UTF_8));

    return sipmsg;
  }

}
