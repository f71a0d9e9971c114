/*
 * Checks that Utility.parseJson reads an RPC-style reply into JSONObject, JSONArray, plain maps
 * and lists with typed numbers, and that a JSONObject built from nested maps, lists and arrays
 * serialises to text that parses back to the same data.
 */
package org.json.smile;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONObjectTest {
	@Test
	public void readsAnRpcReplyAsSipMessageConnectorDoes() throws Exception {
		JSONObject json = Utility.parseJson("{\"id\":-17,\"result\":{\"profile\":{\"userid\":\"u1\",\"tags\":[\"a\",{\"b\":null}]},"
				+ "\"systime\":1700000000000,\"state\":2,\"sessions\":[]},\"extra\":null}");
		// Numbers that fit an int come back as Integer, while larger ones such as 1700000000000
		// come back as Long.
		assertEquals(Integer.valueOf(-17), json.get("id"));
		// A missing key and a key with an explicit null both read as null.
		assertNull(json.get("error"));
		assertNull(json.get("extra"));
		Map result = ((JSONObject)json.get("result")).getMap();
		assertEquals(Long.valueOf(1700000000000L), result.get("systime"));
		assertEquals(Integer.valueOf(2), result.get("state"));
		Map profile = (Map)result.get("profile");
		// The nested maps and lists can be modified, so remove works on them.
		assertEquals("u1", profile.remove("userid"));
		List tags = (List)profile.get("tags");
		// A null value inside an array's object keeps its key.
		assertTrue(((Map)tags.get(1)).containsKey("b"));
		assertNull(((Map)tags.get(1)).get("b"));
		tags.remove(0);
		assertTrue(((List)result.get("sessions")).isEmpty());

		JSONArray list = (JSONArray)Utility.parseJson("{\"result\":[1,{\"x\":3000000000}]}").get("result");
		assertEquals(Long.valueOf(3000000000L), ((Map)list.getList().get(1)).get("x"));
		assertEquals("bad", ((JSONObject)Utility.parseJson("{\"id\":1,\"error\":{\"message\":\"bad\"}}").get("error")).get("message"));
	}

	@Test
	public void writesNestedMapsListsAndArrays() throws Exception {
		Map params = new HashMap();
		params.put("filters", new String[] {"a", "b"});
		params.put("inner", new HashMap(Map.of("n", 5)));
		params.put("none", null);
		Map request = new HashMap(Map.of("method", "getFiles", "params", params, "id", 7));
		// The request is serialised to text and parsed back, so the asserts check what the writer
		// produced.
		Map back = Utility.parseJson(new JSONObject(request).toString()).getMap();
		assertEquals(Integer.valueOf(7), back.get("id"));
		Map p = (Map)back.get("params");
		// A String array is written as a JSON array and comes back as a List.
		assertEquals(List.of("a", "b"), p.get("filters"));
		assertEquals(Map.of("n", 5), p.get("inner"));
		// An entry whose value is null is left out of the output entirely.
		assertFalse(p.containsKey("none"));
		try {
			// Truncated input must raise JSONException.
			Utility.parseJson("{\"id\":");
			fail();
		} catch (JSONException e) {
		}
	}
}
