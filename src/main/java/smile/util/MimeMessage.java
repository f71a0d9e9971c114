/*
 * Carries one MIME message: an ID, a sender, a domain, recipients, a main type and subtype that
 * default to text/plain, named string parameters and a body. The body is held as either an
 * InputStream or a byte array. getContentBytes reads a stream once, for the number of bytes set
 * through setContentLength, and then keeps the array in its place, so later calls and
 * getContentStream work from that array. parseContentType fills the type and subtype from a header
 * value, and getBoundary reads the "boundary" parameter for multipart bodies.
 */
package smile.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Class represents MIME standard message.
 */
public class MimeMessage
{
   public final static String CONTENT_TYPE_TEXT = "text";
   public final static String CONTENT_MULTY_TYPE = "multipart";
   public final static String CONTENT_APPLICATION_TYPE = "application";
   public final static String CONTENT_SUBTYPE_XML = "xml";
   public final static String CONTENT_SUBTYPE_PLAIN = "plain";
   public final static String CONTENT_SUBTYPE_MIXED = "mixed";
   public final static String CONTENT_SUBTYPE_RESURSLIST = "resource-lists+xml";
   public final static String CONTENT_SUBTYPE_OCTET_STREAM = "octet-stream";

   /**
    * Set at construction and never changed afterwards.
    */
   private String messageId;
   private List   recipients;
   private String domain;
   private String sender;
   private String replyTo;
   /**
    * text/plain stays in place until a setter or parseContentType replaces it.
    */
   private String contentType = CONTENT_TYPE_TEXT;
   private String contentSubType = CONTENT_SUBTYPE_PLAIN;
   /**
    * Named string values such as "boundary", read back by getParameter and getBoundary.
    */
   private Properties parameters = new Properties();
   /**
    * Holds null, an InputStream or a byte array; getContentBytes casts to byte[], so any other
    * object makes it throw ClassCastException.
    */
   private Object     content;
   /**
    * Number of bytes that getContentBytes reads from a stream body; nothing here derives it from
    * the content itself.
    */
   private int        contentLength;
   private String     branchId;

   //----------------------------------------------------------------------------------
   /**
    * Creates new MIME message.
    * 
    * @param messageId Unique message id
    */
   public MimeMessage(String messageId)
   {
      this.messageId = messageId;
   }

   /**
    * Message ID accessor.
    *
    * @return Internal message ID
    */
   public String getId() { return messageId; }

   /**
    * Message content accessor.
    *
    * @return Content of the message
    */
   public Object getContent() { return content; }

   /**
    * Returns content size in bytes.
    *
    * @return Content length
    */
   public int getContentLength() { return contentLength; }

   /**
    * Returns MIME main content type.
    *
    * @return Content type (text,multipart,...)
    */
   public String getContentType() { return contentType; }

   /**
    * Returns MIME content sub type.
    *
    * @return Content subtype
    */
   public String getContentSubType() { return contentSubType; }

   /**
    * Returns list of recipients.
    *
    * @return Recipient list
    */
   public List getRecipients() { return recipients; }

   /**
    * Returns sender's domain.
    *
    * @return Sender's domain
    */
   public String getDomain() { return domain; }

   /**
    * Returns sender phone.
    *
    * @return Sender's phone
    */
   public String getSender() { return sender; }

   //----------------------------------------------------------------------------------
   /**
    * Replies ID accessor.
    *
    * @return Reply ID
    */
   public String getReplyTo() { return replyTo; }

   //-----------------------------------------------------------------------------------
   /**
    * Returns the value of the message parameter.
    *
    * @param name Name of the parameter
    * @return Value of the parameter
    */
   public String getParameter(String name) { return parameters.getProperty(name); }

   //----------------------------------------------------------------------------------
   /**
    * Message content mutator.
    *
    * @param content Content of the message
    */
   public void setContent(Object content) { this.content = content; }

   //----------------------------------------------------------------------------------
   /**
    * Content length mutator.
    *
    * @param length Content length
    */
   public void setContentLength(int length) { contentLength = length; }

   //----------------------------------------------------------------------------------
   /**
    * Content sub type mutator.
    *
    * @param type Content sub type
    */
   public void setContentSubType(String type) { contentSubType = type; }

   //----------------------------------------------------------------------------------
   /**
    * Content type mutator.
    *
    * @param type Content type
    */
   public void setContentType(String type) { contentType = type; }

   //----------------------------------------------------------------------------------
   /**
    * Content type mutator.
    *
    * @param type Content type
    * @param subType Content sub type
    */
   public void setContentType(String type, String subType)
   {
      contentType = type;
      contentSubType = subType;
   }

   //----------------------------------------------------------------------------------
   /**
    * Recipient list mutator.
    *
    * @param recipients Recipient list
    */
   public void setRecepients(List recipients) { this.recipients = recipients; }

   //----------------------------------------------------------------------------------
   /**
    * Sender's domain mutator.
    *
    * @param domain Sender's domain
    */
   public void setDomain(String domain) { this.domain = domain; }

   //----------------------------------------------------------------------------------
   /**
    * Sets message parameter value.
    *
    * @param name Name of the parameter
    * @param value Value of the parameter
    */
   public void setParameter(String name, String value)
   {
      parameters.setProperty(name, value);
   }

   //----------------------------------------------------------------------------------
   /**
    * Sender's phone mutator.
    *
    * @param sender Sender's phone
    */
   public void setSender(String sender) { this.sender = sender; }

   //----------------------------------------------------------------------------------
   /**
    * Replies ID mutator.
    *
    * @param replyTo Reply ID
    */
   public void setReplyTo(String replyTo) { this.replyTo = replyTo; }

   //-----------------------------------------------------------------------------------
   /**
    * Parses Mime content type attributes.
    *
    * @param mimeContentType Mime content type
    */
   public void parseContentType(String mimeContentType)
   {
      // Text before the first '/' becomes the type, and the subtype runs to the first ';' after
      // the slash or to the end. For example, "multipart/mixed; boundary=abc" gives "multipart"
      // and "mixed"; the name=value parameters after it are stored, so getBoundary gives "abc".
      // A value without '/' leaves both fields unchanged.
      int n = mimeContentType.indexOf('/');
      if (n != -1)
      {
         contentType = mimeContentType.substring(0, n);
         int m = mimeContentType.indexOf(';', n);
         if (m == -1) contentSubType = mimeContentType.substring(n+1);
         else
         {
            contentSubType = mimeContentType.substring(n+1, m);
            for (String p : mimeContentType.substring(m+1).split(";"))
            {
               int e = p.indexOf('=');
               if (e != -1) parameters.setProperty(p.substring(0, e).trim(), p.substring(e+1).trim());
            }
         }
      }
   }

   //-----------------------------------------------------------------------------------
   /**
    * Returns multi body boundary.
    *
    * @return Boundary or null if not found
    */
   public String getBoundary()
   {
      String boundary = (String)parameters.get("boundary");
      if (boundary == null) return null;

      // Each end loses one double quote independently, so a quoted value comes back bare, and an
      // unbalanced quote on either side is removed too.
      if (boundary.startsWith("\"")) boundary = boundary.substring(1);
      if (boundary.endsWith("\"")) boundary = boundary.substring(0,boundary.length()-1);

      return boundary;
   }

   //-----------------------------------------------------------------------------------
   /**
    * Returns message content converted to byte array.
    *
    * @return Message content
    */
   public byte[] getContentBytes()
   {
      // A stream body is drained once into an array of exactly contentLength bytes, which then
      // replaces the stream, so contentLength must be set before this call.
      if (content instanceof InputStream)
      {
         InputStream contentStream = (InputStream)content;
         byte[] b = new byte[contentLength];

         try
         {
            int nread = 0;
            while (nread < contentLength)
            {
               // read may return fewer bytes than asked, so the loop keeps filling from nread. It
               // stops early at the end of the stream, leaving the remaining bytes zero.
               int readlength = contentStream.read(b, nread, contentLength-nread);
               if (readlength <= 0) break;
               nread += readlength;
            }
         }
         catch(IOException e)
         {
            throw new IllegalStateException("Unable to read message content", e);
         }
         // Once the read finishes without an IOException, the array with whatever was read
         // replaces the stream, so a second call never retries the read.
         content = b;
      }

      // Returns null when no content is set.
      return (byte[])content;
   }

   //-----------------------------------------------------------------------------------
   /**
    * Returns message content stream.
    *
    * @return Content stream
    */
   public InputStream getContentStream()
   {
      // A stream body is returned itself, not rewound, so reading it consumes it. A byte array
      // gets a fresh stream on each call, and other content gives null.
      if (content instanceof InputStream) return (InputStream)content;
      if (content instanceof byte[]) return new ByteArrayInputStream((byte[])content);

      return null;
   }

   //-----------------------------------------------------------------------------------
   /**
    * Branch ID accessor.
    *
    * @return Branch ID
    */
   public String getBranchId()
   {
      return branchId;
   }

   //-----------------------------------------------------------------------------------
   /**
    * Branch ID mutator.
    *
    * @param branchId Branch ID
    */
   public void setBranchId(String branchId)
   {
      this.branchId = branchId;
   }
}
