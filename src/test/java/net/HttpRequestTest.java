package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Requests against the stand-in server started in-process on 127.0.0.1:8765. */
public class HttpRequestTest {

	static final String SNS = "http://127.0.0.1:8765/portal/sns";

	@BeforeClass
	public static void startServer() throws Exception {
		server.StandInServer.main(new String[] {"8765", "stubs/server/seed.txt"});
	}

	static Hashtable form(String method, String url, String body) {
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return HttpRequest.send(new HttpRequest(url, method, body, headers), false, null);
	}

	static String[] utfs(Hashtable result, int count) throws Exception {
		// Reads exactly count strings written with writeUTF; the -1 check makes any extra byte
		// fail.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) result.get("data")));
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = in.readUTF();
		}
		assertEquals(-1, in.read());
		return texts;
	}

	@Test
	public void postSendsTheFormAndReturnsCodeTypeAndBody() throws Exception {
		// keytext asks two queries, so the body is the meta array followed by one string per
		// query.
		Hashtable result = form("POST", SNS, "u=alice&p=alice123&t=v&gameCode=X&keytext=userinfo:loadscore&locale=cn");
		assertEquals(new Integer(200), result.get("respCode"));
		assertEquals("audio/midi", result.get("contType"));
		String[] body = utfs(result, 3);
		assertEquals("[{\"q\":\"userinfo\",\"r\":\"0\",\"d\":\"\"},{\"q\":\"loadscore\",\"r\":\"0\",\"d\":\"\"}]", body[0]);
		assertEquals("[{\"key\":\"K10001\",\"uid\":\"10001\"}]", body[1]);
		// Two integer ratings summing to 9 give 900 / 2 = 450 hundredths, shown as "4.50".
		assertEquals("[{\"score\":\"4.50\",\"count\":\"2\"}]", body[2]);
	}

	@Test
	public void getCarriesTheFormAsAnEncodedQuery() throws Exception {
		// The server reads cnt up to "&cp=", so the '&' inside the text stays part of it.
		form("GET", SNS, "key=K10001&t=s&cnt=你好 & more&cp=0&keytext=gc");
		String[] body = utfs(form("POST", SNS, "t=v&keytext=gc"), 2);
		// The newest post comes first, with id 2.
		assertEquals("[{\"total\":\"2\",\"content\":\"你好 & more\",\"id\":\"2\"},"
				+ "{\"total\":\"2\",\"content\":\"这个游戏真好玩!\",\"id\":\"1\"}]", body[1]);
	}

	@Test
	public void anAnswerOutside2xxHasNoData() {
		Hashtable result = form("GET", "http://127.0.0.1:8765/gs/downstore.do?gamecode=G&saveid=swd2&u=alice&p=bad", null);
		assertEquals(new Integer(403), result.get("respCode"));
		// A 403 answer has no "data" entry.
		assertFalse(result.containsKey("data"));
	}

	@Test
	public void aFailedConnectionGivesNullToSendAndThrowsFromExecute() {
		HttpRequest request = new HttpRequest("http://127.0.0.1:1/", "GET", (String) null, new Hashtable());
		assertNull(HttpRequest.send(request, false, null));
		try {
			HttpRequest.execute(request, false, "");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
