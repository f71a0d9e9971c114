/*
 * Checks that the service section passed to initObjects sets localcopy even when it carries no
 * encryption flag. user.home is redirected only while the ServiceManager is built, and initProfile
 * is overridden to do nothing.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void takesTheServiceLocalcopyFlagWithoutAnEncryptionFlag() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		ServiceManager service;
		try {
			service = new ServiceManager(null) {
				protected void initProfile(Map profile) {
				}
			};
		} finally {
			System.setProperty("user.home", home);
		}
		// Empty contacts and sessions lists are supplied next to the service map.
		Map objects = new HashMap(Map.of("contacts", new ArrayList(), "sessions", new ArrayList()));
		objects.put("service", new HashMap(Map.of("localcopy", false)));
		service.initObjects(objects);
		// The false given in the service map is read back unchanged.
		assertEquals(false, service.getProperty("localcopy"));
	}
}
