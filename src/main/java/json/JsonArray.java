package json;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON array parsed from text. Strings, numbers and literals are kept as
 * their text; objects become {@link JsonObject}, arrays {@link JsonArray}.
 */
public class JsonArray {
	private final Vector values = new Vector();

	public JsonArray(String text) {
		int[] pos = new int[]{0};
		expect(next(text, pos), '[');
		this.readElements(text, pos);
	}

	private JsonArray() {
	}

	public int length() {
		return this.values.size();
	}

	public Object get(int index) {
		return this.values.elementAt(index);
	}

	private static Object readValue(String s, int[] pos) {
		char c = next(s, pos);
		if (c == '[') {
			JsonArray array = new JsonArray();
			array.readElements(s, pos);
			return array;
		}
		if (c == '{') {
			Hashtable table = new Hashtable();
			if (peek(s, pos) == '}') {
				++pos[0];
				return new JsonObject(table);
			}
			do {
				expect(next(s, pos), '"');
				String key = readString(s, pos);
				expect(next(s, pos), ':');
				table.put(key, readValue(s, pos));
				c = next(s, pos);
			} while (c == ',');
			expect(c, '}');
			return new JsonObject(table);
		}
		if (c == '"') {
			return readString(s, pos);
		}
		int start = pos[0] - 1;
		while (pos[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
			++pos[0];
		}
		return s.substring(start, pos[0]);
	}

	private void readElements(String s, int[] pos) {
		if (peek(s, pos) == ']') {
			++pos[0];
			return;
		}
		char c;
		do {
			this.values.addElement(readValue(s, pos));
			c = next(s, pos);
		} while (c == ',');
		expect(c, ']');
	}

	private static String readString(String s, int[] pos) {
		StringBuffer sb = new StringBuffer();
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				c = s.charAt(pos[0]++);
				switch (c) {
					case 'n':
						c = '\n';
						break;
					case 't':
						c = '\t';
						break;
					case 'r':
						c = '\r';
						break;
					case 'b':
						c = '\b';
						break;
					case 'f':
						c = '\f';
						break;
					case 'u':
						c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
						pos[0] += 4;
						break;
					default:
						break;
				}
			}
			sb.append(c);
		}
	}

	private static char next(String s, int[] pos) {
		char c = peek(s, pos);
		++pos[0];
		return c;
	}

	private static char peek(String s, int[] pos) {
		while (s.charAt(pos[0]) <= ' ') {
			++pos[0];
		}
		return s.charAt(pos[0]);
	}

	private static void expect(char c, char wanted) {
		if (c != wanted) {
			throw new IllegalArgumentException("expected '" + wanted + "' but found '" + c + "'");
		}
	}
}
