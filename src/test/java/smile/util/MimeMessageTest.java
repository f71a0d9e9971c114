/*
 * Checks that parseContentType splits a multipart content type into type and subtype and keeps its
 * boundary parameter without the quotes.
 */
package smile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MimeMessageTest {
	@Test
	public void keepsTheMultipartBoundaryOfTheContentType() {
		MimeMessage message = new MimeMessage("1");
		message.parseContentType("multipart/mixed; charset=UTF-8; boundary=\"b-1\"");
		assertEquals("multipart", message.getContentType());
		assertEquals("mixed", message.getContentSubType());
		assertEquals("b-1", message.getBoundary());
	}
}
