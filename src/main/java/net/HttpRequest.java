package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request. {@link #send} and {@link #execute} return a Hashtable
 * with "respCode" (Integer), "contType" (the Content-Type header) and, for a
 * 2xx answer, "data" (the body).
 */
public class HttpRequest {
	private String url;
	private final String method;
	private byte[] body;
	private final Hashtable headers;

	/**
	 * A GET request sends a String body as the URL's query, percent-encoded
	 * except for '&' and '='; a POST request sends it as UTF-8.
	 */
	public HttpRequest(String url, String method, String body, Hashtable headers) {
		this(url, method, (byte[]) null, headers);
		if (body != null) {
			byte[] bytes = utf8(body);
			if ("GET".equals(method)) {
				this.url = url + (url.indexOf('?') < 0 ? "?" : "&") + encodeQuery(bytes);
			} else {
				this.body = bytes;
			}
		}
	}

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	/**
	 * Sends the request and returns the result, or null when the connection
	 * failed. The connection-mode flag and the extra table are not used: every
	 * request goes directly to its URL.
	 */
	public static Hashtable send(HttpRequest request, boolean mode, Hashtable extra) {
		try {
			return request.perform();
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Like {@link #send}, but a failed connection throws a RuntimeException.
	 */
	public static Hashtable execute(HttpRequest request, boolean mode, String extra) {
		try {
			return request.perform();
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	private Hashtable perform() throws IOException {
		HttpConnection conn = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
		try {
			conn.setRequestMethod(this.method);
			if (this.headers != null) {
				Enumeration keys = this.headers.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					conn.setRequestProperty(key, (String) this.headers.get(key));
				}
			}
			if (this.body != null) {
				OutputStream out = conn.openOutputStream();
				out.write(this.body);
				out.close();
			}
			Hashtable result = new Hashtable();
			int code = conn.getResponseCode();
			result.put("respCode", new Integer(code));
			String type = conn.getHeaderField("Content-Type");
			if (type != null) {
				result.put("contType", type);
			}
			if (code >= 200 && code <= 299) {
				InputStream in = conn.openInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					data.write(buffer, 0, n);
				}
				in.close();
				result.put("data", data.toByteArray());
			}
			return result;
		} finally {
			conn.close();
		}
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException ex) {
			return text.getBytes();
		}
	}

	private static String encodeQuery(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "&=-_.".indexOf(b) >= 0) {
				sb.append((char) b);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}
}
