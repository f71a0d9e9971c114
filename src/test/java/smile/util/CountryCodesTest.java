/*
 * Checks CountryCodes.getE164, which gives a number as digits with its country code, and
 * formatToString, which groups a number for display.
 */
package smile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountryCodesTest {
	@Test
	public void convertsNationalNumbersToE164() {
		assertEquals("49301234567", CountryCodes.getE164("0301234567", "DE"));
		assertEquals("12125551234", CountryCodes.getE164("2125551234", "US"));
		// The US exit prefix 011 is dropped instead of adding 1.
		assertEquals("441234567890", CountryCodes.getE164("011441234567890", "US"));
		// A number that already starts with + comes back unchanged.
		assertEquals("+358401234567", CountryCodes.getE164("+358401234567", "FI"));
		// A number too short for the region is returned as it is.
		assertEquals("12345", CountryCodes.getE164("12345", "US"));
	}

	@Test
	public void formatsNumbersForDisplay() {
		assertEquals("+1 212 555 1234", CountryCodes.formatToString("+12125551234", "US"));
		// Country code 44 keeps its area digits attached.
		assertEquals("+441481 123 456", CountryCodes.formatToString("441481123456", "US"));
		assertEquals("1234", CountryCodes.formatToString("1234", "US"));
	}
}
