/*
 * Builds an EmailInfo with two recipients, a subject, a plain body and one attachment, writes it
 * to an .eml file, and reads that file back with JavaMail's MimeMessage and MimeMessageParser.
 * Passing these checks means the file is RFC 822 text that a standard mail parser accepts.
 */
package smile.cti.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.smile.mail.MimeMessageParser;

public class EmailInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAnRfc822FileThatMimeMessageParserReadsBack() throws Exception {
		File attachment = tmp.newFile("report.csv");
		Files.writeString(attachment.toPath(), "a;b\n1;2\n");
		// Both recipients go in one semicolon-separated string; the null arguments are left unset.
		EmailInfo email = new EmailInfo("ann@example.org; bob@example.org", null, null, "me@example.org",
				"Quarterly report", "See the attached file.", null, List.of(attachment));
		// The map view keeps the recipients joined, so splitting at the semicolon yields the first
		// address.
		assertEquals("ann@example.org", ((Map)email.getMap().get("content")).get("to").toString().split(";")[0]);
		File eml = new File(tmp.getRoot(), "mail.eml");
		email.writeTo(eml);

		try (InputStream in = new FileInputStream(eml)) {
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
			assertEquals("Quarterly report", message.getSubject());
			// On the wire the joined string becomes two separate TO addresses.
			assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
			MimeMessageParser parser = new MimeMessageParser(message);
			// trim drops any line break the writer puts after the body text.
			assertEquals("See the attached file.", parser.getPlainContent().trim());
			List<MimePart> attachments = parser.getAttachments();
			assertEquals(1, attachments.size());
			assertEquals("report.csv", attachments.get(0).getFileName());
			// The CSV bytes must come back unchanged, line breaks included.
			assertEquals("a;b\n1;2\n", new String(attachments.get(0).getInputStream().readAllBytes()));
		}
	}
}
