package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonArrayTest {

	@Test
	public void parsesObjectsNestedValuesEscapesAndWhitespace() {
		JsonArray array = new JsonArray(" [ {\"q\" : \"gc\", \"r\":-777, \"d\":\"a\\\"b\\\\c\\n\\u4f60\"} , [1, true, null], {} ,\"x\"] ");
		assertEquals(4, array.length());
		JsonObject first = (JsonObject) array.get(0);
		assertEquals("gc", first.getString("q"));
		assertEquals("-777", first.getString("r"));
		assertEquals("a\"b\\c\n你", first.getString("d"));
		JsonArray inner = (JsonArray) array.get(1);
		// Numbers, true and null come back as strings.
		assertEquals("true", inner.get(1));
		assertEquals("null", inner.get(2));
		assertEquals("x", array.get(3));
		assertEquals(0, new JsonArray("[]").length());
	}

	@Test
	public void rejectsTextThatIsNotAnArrayAndMissingKeys() {
		String[] bad = {"null", "{\"a\":\"b\"}", "[\"a\" \"b\"]", "[{\"a\"}]", "[\"open", "["};
		for (int i = 0; i < bad.length; i++) {
			try {
				new JsonArray(bad[i]);
				// fail throws AssertionError, which is not a RuntimeException, so it escapes the
				// catch below.
				fail(bad[i]);
			} catch (RuntimeException expected) {
			}
		}
		try {
			((JsonObject) new JsonArray("[{\"a\":\"1\"}]").get(0)).getString("b");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
