package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The job of trunks, SIP accounts, SMS and MMS: alice, a JobClient in a child JVM, lists the trunks
 * of stubs/server/trunks.txt, sets a SIP account and deletes it, texts one number twice and calls it
 * through a trunk.
 */
public class TrunksJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	@Test
	public void trunksAccountsAndTwoSmsToOneNumberInOneSession() throws Exception {
		String a = server.start("1", "alice", List.of(), "trunks",
				"sip-account name=Home user=alice100 password=pw domain=sip.example.net", "trunks", "delete-sip-account Home",
				"trunks", "sms +12025550123 hello there", "listen-sms", "await status 3: {", "sms +12025550123 second one",
				"await status 3: {", "call-trunk +12025550123 Office", "await state 8").output();
		String listed = "trunks [Office 1, Fax 1] sip [Office, Fax] default Office sms [Office] mms [Office] can true,true\n";
		assertTrue(a, a.contains("\n" + listed) && a.indexOf("\n" + listed) < a.indexOf("\ntrunks [Office 1, Fax 1, Home 1] sip [Office, Fax, Home]")
				&& a.lastIndexOf("\n" + listed) > a.indexOf("Home 1"));
		Matcher m = Pattern.compile("\nseen sms updated (\\S+) type 20 status 3: \\{\"trunkid\":\"t1\",\"from\":\"Office\",\"number\":\"12025550123\",\"text\":\"(.*)\"}\n").matcher(a);
		assertTrue(a, m.find() && m.group(2).equals("hello there"));
		String session = m.group(1);
		assertTrue(a, m.find() && m.group(2).equals("second one"));
		assertEquals(session, m.group(1));
		assertTrue(a, a.contains("\nseen line line1 state 8 UserAbsent"));
	}
}
