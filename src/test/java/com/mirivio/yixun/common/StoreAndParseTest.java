/*
 * Checks two pieces the rest of the app relies on, with no screen involved: the remembered-account
 * store and the JSON parser for backend answers.
 */
package com.mirivio.yixun.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mirivio.yixun.network.JSONParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remembered accounts and the backend's JSON, which the sign-in and every backend call rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndParseTest
{
	@Test
	public void lastUserIsTheLastAddedAndAddingAgainMovesItLast()
	{
		DBAdapter loDb = new DBAdapter(RuntimeEnvironment.getApplication(), "db", null, 1);
		assertNull(loDb.getLastUser());
		loDb.addUser("18900000001", "old");
		loDb.addUser("18900000003", "345678");
		assertEquals("18900000003", loDb.getLastUser().get("username"));

		// Adding a username again replaces its password and makes it the last user without adding
		// a row: 2 users, last 18900000001 with 123456.
		loDb.addUser("18900000001", "123456");
		assertEquals("18900000001", loDb.getLastUser().get("username"));
		assertEquals("123456", loDb.getLastUser().get("password"));
		assertEquals(2, loDb.getUsers().size());

		loDb.removeUser("18900000001");
		assertEquals("18900000003", loDb.getLastUser().get("username"));
	}

	@Test
	public void jsonValuesAreReadAsStringsAndOtherTextIsRefused() throws JSONException
	{
		// Numbers and booleans come back as their text.
		assertEquals("12", JSONParser.parseOne("{\"success\":true,\"point\":12}").get("point"));
		assertEquals("true", JSONParser.parseOne("{\"success\":true}").get("success"));
		assertEquals("b", JSONParser.parseMulti("[{\"name\":\"a\"},{\"name\":\"b\"}]").get(1).get("name"));
		// HTML such as a gateway error page, a list, or empty text must throw rather than give an
		// empty result.
		for (String lsText : new String[] { "<html>502 Bad Gateway</html>", "[{\"a\":1}]", "" })
		{
			try
			{
				JSONParser.parseOne(lsText);
				fail("parsed " + lsText);
			}
			catch (JSONException e)
			{
			}
		}
		try
		{
			// An object is refused where a list is expected, as when the backend answers a list
			// call with a failure.
			JSONParser.parseMulti("{\"success\":\"false\",\"msg\":\"请重新登录\"}");
			fail("parsed an object as a list");
		}
		catch (JSONException e)
		{
		}
	}
}
