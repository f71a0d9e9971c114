package smile.cti.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.json.smile.JSONObject;

/**
 * An e-mail message (type 5). Its content is the JSON of the mail fields (to, cc, bcc, from,
 * subject, text, html, and "file", the server resource of the .eml), and getMap sends it as a Map.
 * writeTo writes the mail with its attachments as an RFC 822 file, which is uploaded as the file
 * of the message.
 */
public class EmailInfo extends FileInfo {
    static final long serialVersionUID = 3377150912467083301L;

    private transient List<File> attachments;

    public EmailInfo(String to, String cc, String bcc, String from, String subject, String text, String html, List<File> attachments) {
        Map content = new HashMap();
        content.put("to", to);
        content.put("cc", cc);
        content.put("bcc", bcc);
        content.put("from", from);
        content.put("subject", subject);
        content.put("text", text);
        content.put("html", html);
        setContent(new JSONObject(content).toString(), MESSAGE_TYPE_EMAIL);
        this.attachments = attachments != null ? new ArrayList<File>(attachments) : new ArrayList<File>();
    }

    protected EmailInfo(String id, String senderid, String content, int type, int status, long time) {
        super(id, senderid, content, type, status, time);
    }

    protected Map getMap() {
        Map prms = super.getMap();
        prms.put("content", getContentMap());
        return prms;
    }

    /** The mail fields; a content that is not JSON is taken as the text. */
    private Map getContentMap() {
        try {
            return new JSONObject(getContent()).getMap();
        } catch(Exception e) {
            Map map = new HashMap();
            map.put("text", getContent());
            return map;
        }
    }

    public String getTo() {
        return (String)getContentMap().get("to");
    }

    /** The "file" of the content once the mail was sent; while sending, the local .eml's name. */
    public String getFilename() {
        Object name = getStatus() == MESSAGE_NOT_SENT ? null : getContentMap().get("file");
        if (name != null) return (String)name;
        return getFile() != null ? getFile().getName() : null;
    }

    /** Addresses may be separated by commas, semicolons or spaces. */
    public void writeTo(File file) throws Exception {
        Map c = getContentMap();
        javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(Session.getInstance(new Properties()));
        String from = (String)c.get("from");
        if (from != null && from.length() > 0) message.setFrom(new InternetAddress(from));
        setRecipients(message, Message.RecipientType.TO, (String)c.get("to"));
        setRecipients(message, Message.RecipientType.CC, (String)c.get("cc"));
        setRecipients(message, Message.RecipientType.BCC, (String)c.get("bcc"));
        message.setSubject((String)c.get("subject"), "UTF-8");
        message.setSentDate(new Date());

        String text = (String)c.get("text"), html = (String)c.get("html");
        MimeBodyPart body = new MimeBodyPart();
        if (html != null && text != null) {
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart part = new MimeBodyPart();
            part.setText(text, "UTF-8");
            alternative.addBodyPart(part);
            part = new MimeBodyPart();
            part.setText(html, "UTF-8", "html");
            alternative.addBodyPart(part);
            body.setContent(alternative);
        } else if (html != null) {
            body.setText(html, "UTF-8", "html");
        } else {
            body.setText(text != null ? text : "", "UTF-8");
        }
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(body);
        if (attachments != null) {
            for (File f : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(f);
                mixed.addBodyPart(part);
            }
        }
        message.setContent(mixed);
        message.saveChanges();
        try (OutputStream out = new FileOutputStream(file)) {
            message.writeTo(out);
        }
    }

    private static void setRecipients(javax.mail.internet.MimeMessage message, Message.RecipientType type, String list) throws Exception {
        if (list != null && list.trim().length() > 0)
            message.setRecipients(type, InternetAddress.parse(list.replace(';', ','), false));
    }
}
