package standin.server;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The contacts job: dave and erin, JobClients in child JVMs who start as no one's contacts, invite
 * each other (the first invitation rejected, the second accepted); dave then makes, changes, shares
 * and deletes phone-book contacts, blocks erin and makes, renames and deletes a contact list, while
 * erin (PBX mode) reads her department and a selector, blocks and unblocks dave, tries a pickup and,
 * after reloading her objects as at sign-in, reads her users group.
 */
public class ContactsJobTest {
	@Rule
	public JobServer server = new JobServer();

	@Test
	public void invitationsPhoneBookBlockingAndContactLists() throws Exception {
		// erin waits before rejecting: dave's client adds erin only once the invitation is answered, and
		// a rejection pushed before that finds no contact to mark
		JobClient.Child erin = server.signedIn("2", "erin", List.of(), "await hello erin",
				"sleep 1000", "reject dave", "invite dave hi dave", "await contactStatusChanged Dave Dunn status 4", "departments",
				"pbx-group front", "block dave", "await contactStatusChanged Dave Dunn status 3", "unblock dave",
				"await contactStatusChanged Dave Dunn status 4", "pickup pickup dave", "await state 0", "reload", "pbx-group support");
		String d = server.start("1", "dave", "invite erin hello erin",
				"await contactStatusChanged Erin Evans status -1", "await contactAdded Erin Evans status 1",
				"accept erin welcome", "by-userid erin", "create-contact Pizza Place;5551234",
				"await contactAdded Pizza Place", "by-number 5551234", "rename-contact 5551234;Pizza Town", "share 5551234",
				"speed-dial Voicemail;5550097", "upload Local Friend;5559876", "await contactListUploaded",
				"delete-contact 5551234", "block erin", "await contactStatusChanged Erin Evans status 3", "blocked",
				"create-list Friends;erin", "lists", "update-list Friends;Best;erin,carol", "lists", "delete-list Best",
				"lists").output();
		String e = erin.output();
		assertTrue(e, e.contains("\nseen contactAdded Dave Dunn status 1\n") && e.contains(" hello erin\n"));
		assertTrue(d, d.contains("\ninvited 2\n") && d.contains("\nseen contactStatusChanged Erin Evans status 4\n"));
		assertTrue(e, e.contains("\ninvited 2\n") && e.contains("\nseen contactStatusChanged Dave Dunn status 4\n"));
		assertTrue(d, d.contains("\nby number Pizza Place status "));
		assertTrue(e, e.contains("\ndepartments [Sales, Support] [Carol Cooper 4, Dave Dunn 4]\n"));
		// after a reload (the sign-in's loadObjects), the users group holds erin's contact in it
		assertTrue(e, e.contains("\ngroup Support [Dave Dunn]\n"));
		assertTrue(d, d.contains("\nblocked [Erin Evans 3]\n"));
		assertTrue(d, d.contains("\nlist Friends [erin]\n") && d.contains("\nlist Best [erin, carol]\n")
				&& d.contains("\nlists 0\n"));
	}
}
