package json;

import java.util.Hashtable;

/**
 * A JSON object parsed by {@link JsonArray}.
 */
public class JsonObject {
	private final Hashtable table;

	JsonObject(Hashtable table) {
		this.table = table;
	}

	/**
	 * Returns the value of the key as text, or throws when the key is missing.
	 */
	public String getString(String key) {
		Object value = this.table.get(key);
		if (value == null) {
			throw new IllegalArgumentException("no key " + key);
		}
		return value.toString();
	}
}
