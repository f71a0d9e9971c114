package com.smile.mail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import smile.util.Utils;

/**
 * The MimeMessageParser allows to parse a MimeMessage and return the various
 * elements of the MIME such as plain text content, HTML content and the list of
 * attachments included in the mail.
 */

public class MimeMessageParser {

	private List<MimePart> plainContent;
	private List<MimePart> htmlContent;
	private List<MimePart> attachments;
	private boolean multipart = false;

	/**
	 * Build a RFC822 parser.
	 * 
	 * @param mimeMessage
	 * @throws Exception
	 */
	public MimeMessageParser(MimeMessage mimeMessage) throws Exception {
		plainContent = new ArrayList<>();
		htmlContent = new ArrayList<>();
		attachments = new ArrayList<>();
		
		parse(mimeMessage);
	}

	protected void parse(MimePart part) throws Exception {
		
		String contentType = part.getContentType().toLowerCase();
		String disposition = part.getDisposition();
		
		if(contentType.startsWith("multipart/")) {
			Multipart mp = (Multipart)part.getContent();
			for(int i=0; i<mp.getCount(); i++) {
				parse((MimeBodyPart)mp.getBodyPart(i));
			}
			multipart = true;
		}
		else if(contentType.startsWith("text/plain") && !"attachment".equalsIgnoreCase(disposition))
			plainContent.add(part);
		
		else if(contentType.startsWith("text/html") && !"attachment".equalsIgnoreCase(disposition))
			htmlContent.add(part);
		
		else if(contentType.equals("message/rfc822") && !"attachment".equalsIgnoreCase(disposition)) {
			MimePart message = (MimePart)part.getContent();
			plainContent.add(message);
			parse(message);
		}
					
		else
			attachments.add(part);
	}

	/**
	 * Gets the MimeParts that we consider attachments: every part that is not
	 * non-attachment text/plain, text/html or message/rfc822 content.
	 * 
	 * @return the list of attachment parts, or an empty list if there
	 *         are none.
	 */
	public List<MimePart> getAttachments() {
		return attachments;
	}

	/**
	 * Indicates whether the MimeMessage contains neither Text/HTML content
	 * nor attachments.
	 * 
	 * @return true if the MimeMessage has no HTML content and no attachments
	 */
	public boolean isTextOnly() {
		return htmlContent.isEmpty() && attachments.isEmpty();
	}

	/**
	 * Get text/plain content.
	 * 
	 * @return an empty string if there is no such content, else the Plain text.
	 */
	public String getPlainContent() throws Exception {
		String result = "";
		for(int i=0; i<plainContent.size(); i++) {
			MimePart part = plainContent.get(i);
			if(multipart && part instanceof MimeMessage)
				result += getHeaders((MimeMessage)part) + "\r\n";
			else
				result += (String)part.getContent() + "\r\n";
		}
		
		return result;
	}

	/**
	 * Indicates whether the HTML content should be preferred over the plain content.
	 * 
	 * @return true if the MimeMessage has at least as many Text/HTML parts as Text/Plain parts
	 */
	public boolean isHtml() {
		return htmlContent.size() >= plainContent.size();
	}

	/**
	 * Returns the content of the MimeMessage as String.
	 * 
	 * @return the content if the MimeMessage is a Text/Plain or Text/HTML
	 *         message, empty if not.
	 * @throws Exception 
	 */
	public String getBodyText() throws Exception {
		if(plainContent.size() > htmlContent.size())
			return getPlainContent();
		
		if(htmlContent.size() == 0)
			return "";
		
		return (String)htmlContent.get(0).getContent();
	}

	public String getHtmlAsText(MimePart part) throws Exception {
		String html = (String)part.getContent();
		return Utils.htmlToText(html);
	}
	
	private String getHeaders(MimeMessage part) throws Exception {
		return "To: " + Utils.decodeRFC2047(part.getHeader("To", ";")) +
				"\r\nFrom: " + Utils.decodeRFC2047(part.getHeader("From", ";")) +
				"\r\nDate: " + part.getHeader("Date", ";") +
				"\r\nSubject: " + Utils.decodeRFC2047(part.getSubject()) +
				"\r\n";
	}
	
}
