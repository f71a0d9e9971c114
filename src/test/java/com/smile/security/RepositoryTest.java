/*
 * Checks the bundle repository. The service-manager bundle lists exactly two providers, in order.
 * Each provider holds one board, and that board's entry is a non-empty byte array. An unknown
 * bundle gives an empty enumeration rather than failing. Repository info for the parameters key is
 * present.
 */
package com.smile.security;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RepositoryTest {
	@Test
	public void listsPhoneAndSipProvidersForTheServiceManagerBundle() {
		RepositoryResource resource = Repository.getRepositoryResource("smile.cti.client.PbxServiceManager");
		List providers = Collections.list(resource.getKeysEnumeration());
		assertEquals(List.of("smile.cti.phone.PhoneDevice", "com.smile.telephony.sip.SipDeviceEx"), providers);
		for (Object provider : providers) {
			ResourceEntry entry = resource.getResourceEntry((String)provider);
			List boards = Collections.list(entry.getKeysEnumeration());
			assertEquals(1, boards.size());
			assertTrue(((byte[])entry.get((String)boards.get(0))).length > 0);
		}
		assertFalse(Repository.getRepositoryResource("unknown.Bundle").getKeysEnumeration().hasMoreElements());
		assertNotNull(Repository.getRepositoryInfo("parameters"));
	}
}
