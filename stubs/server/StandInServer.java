package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's three servers: the community portal (/portal/sns),
 * the passport server (/passport/phonebuddy.do) and the save store
 * (/gs/downstore.do, /gs/upstore.do). It listens on 127.0.0.1 only, answers in
 * the framing the game reads and keeps what clients post (accounts, messages,
 * ratings, invitations, saves) in memory. Seed data comes from a text file
 * (see seed.txt beside this file).
 *
 * Usage: java server.StandInServer [port, default 8765] [seed file]
 */
public class StandInServer {
	/** A player account: name, password, user id, phone number. */
	record Account(String user, String password, String uid, String phone) {
	}

	/** A guestbook thread: id, author, text and replies {author, text}. */
	record Post(String id, String author, String content, List<String[]> replies) {
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	final List<Post> posts = new ArrayList<>();
	final Map<String, Integer> ratings = new LinkedHashMap<>();
	final List<String[]> games = new ArrayList<>();
	final List<String[]> links = new ArrayList<>();
	final List<String> invitations = new ArrayList<>();
	final Map<String, byte[]> saves = new HashMap<>();
	final Map<String, String> texts = new HashMap<>();
	String[] recommendation = {"", "", ""};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		StandInServer state = new StandInServer();
		if (args.length > 1) {
			state.loadSeed(new File(args[1]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", state::handle);
		server.start();
		System.out.println("stand-in server on http://127.0.0.1:" + port);
	}

	/**
	 * Reads seed lines "kind|field|...": account|user|password|phone,
	 * intro|text, sms|text, prompt|text, game|list|code|title|description|url,
	 * plog|title|desc, cre|title|description|url, message|author|text,
	 * rating|user|score, save|user|saveid|file (a save's bytes, in a file beside the seed).
	 */
	void loadSeed(File seed) throws IOException {
		for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\|", -1);
			switch (fields[0]) {
				case "account" -> addAccount(fields[1], fields[2], fields[3]);
				case "game" -> games.add(new String[]{fields[1], fields[2], fields[3], fields[4], fields[5]});
				case "plog" -> links.add(new String[]{fields[1], fields[2]});
				case "cre" -> recommendation = new String[]{fields[1], fields[2], fields[3]};
				case "message" -> addPost(fields[1], fields[2]);
				case "rating" -> ratings.put(fields[1], Integer.valueOf(fields[2]));
				case "save" -> saves.put(fields[1] + "/" + fields[2], Files.readAllBytes(seed.toPath().resolveSibling(fields[3])));
				default -> texts.put(fields[0], fields[1]);
			}
		}
	}

	Account addAccount(String user, String password, String phone) {
		Account account = new Account(user, password, String.valueOf(10001 + accounts.size()), phone);
		accounts.put(user, account);
		return account;
	}

	void addPost(String author, String content) {
		posts.add(0, new Post(String.valueOf(posts.size() + 1), author, content, new ArrayList<>()));
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String query = uri.getRawQuery() == null ? "" : decode(uri.getRawQuery());
		String form = "GET".equals(exchange.getRequestMethod()) ? query : new String(body, StandardCharsets.UTF_8);
		int status = 200;
		byte[] answer;
		switch (path) {
			case "/portal/sns" -> answer = portal(params(form));
			case "/passport/phonebuddy.do" -> answer = passport(params(form));
			case "/gs/upstore.do" -> {
				Map<String, String> params = params(query);
				Account account = login(params.get("u"), params.get("p"));
				if (account != null) {
					saves.put(account.user() + "/" + params.get("saveid"), body);
				}
				status = account == null ? 403 : 200;
				answer = "ok".getBytes(StandardCharsets.UTF_8);
			}
			case "/gs/downstore.do" -> {
				Map<String, String> params = params(query.isEmpty() ? form : query);
				Account account = login(params.get("u"), params.get("p"));
				answer = account == null ? null : download(account.user(), params.get("saveid"));
				status = account == null ? 403 : answer == null ? 404 : 200;
			}
			default -> {
				status = 404;
				answer = null;
			}
		}
		System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", "audio/midi");
		if (answer == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	/** The save asked for, or null. */
	byte[] download(String user, String saveId) {
		return saves.get(user + "/" + saveId);
	}

	byte[] portal(Map<String, String> params) throws IOException {
		Account account = params.containsKey("key") && sessions.containsKey(params.get("key"))
				? accounts.get(sessions.get(params.get("key"))) : login(params.get("u"), params.get("p"));
		StringBuilder meta = new StringBuilder("[");
		List<String> contents = new ArrayList<>();
		for (String query : params.getOrDefault("keytext", "").split(":")) {
			String code = "0";
			String message = "";
			String content;
			switch (query) {
				case "userinfo" -> {
					String key = "";
					if (account != null) {
						key = "K" + account.uid();
						sessions.put(key, account.user());
					}
					content = json(new String[][]{{"key", key, "uid", account == null ? "" : account.uid()}});
				}
				case "qwp" -> content = json(new String[][]{{"title", "intro", "desc", texts.getOrDefault("intro", "")},
						{"title", "sms_context", "desc", texts.getOrDefault("sms", "")},
						{"title", "prompt_context", "desc", texts.getOrDefault("prompt", "")}});
				case "loadscore", "doscore" -> {
					if (query.equals("doscore")) {
						if (account == null) {
							contents.add("null");
							appendMeta(meta, query, "-1", "请先登录!");
							continue;
						}
						ratings.put(account.user(), Integer.valueOf(params.get("score")));
					}
					content = score();
				}
				case "gc" -> content = guestbook(params, account);
				case "gameuser", "playedgame", "plog" -> {
					if (account == null) {
						code = "-777";
						message = "请先登录!";
						content = "null";
					} else if (!query.equals("gameuser")) {
						content = query.equals("plog") ? links() : games(query);
					} else {
						List<String[]> rows = new ArrayList<>();
						for (Account player : accounts.values()) {
							if (player != account) {
								rows.add(new String[]{"name", player.user()});
							}
						}
						content = json(rows.toArray(new String[0][]));
					}
				}
				case "willplay", "hotgame" -> content = games(query);
				case "cre" -> content = json(new String[][]{{"title", recommendation[0], "context", recommendation[1],
						"url", recommendation[2], "size", "0"}});
				case "qgi" -> {
					content = "null";
					for (String[] game : games) {
						if (game[1].equals(params.get("gameCode"))) {
							content = json(new String[][]{{"title", game[2], "context", game[3], "url", game[4], "size", "0"}});
						}
					}
				}
				case "cin" -> {
					Matcher m = Pattern.compile("\"code\":\"([^\"]*)\"").matcher(params.getOrDefault("key", ""));
					int invited = 0;
					while (m.find()) {
						invitations.add(m.group(1));
						++invited;
					}
					message = "已发出" + invited + "条邀请,谢谢!";
					content = "null";
				}
				default -> {
					code = "-1";
					message = "unknown query " + query;
					content = "null";
				}
			}
			contents.add(content);
			appendMeta(meta, query, code, message);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(meta.append("]").toString());
		for (String content : contents) {
			out.writeUTF(content);
		}
		return bytes.toByteArray();
	}

	String games(String list) {
		List<String[]> rows = new ArrayList<>();
		for (String[] game : games) {
			if (game[0].equals(list)) {
				rows.add(new String[]{"title", game[2], "code", game[1]});
			}
		}
		return json(rows.toArray(new String[0][]));
	}

	String links() {
		List<String[]> rows = new ArrayList<>();
		for (String[] link : links) {
			rows.add(new String[]{"title", link[0], "desc", link[1]});
		}
		return json(rows.toArray(new String[0][]));
	}

	static void appendMeta(StringBuilder meta, String query, String code, String message) {
		String entry = json(new String[][]{{"q", query, "r", code, "d", message}});
		meta.append(meta.length() > 1 ? "," : "").append(entry, 1, entry.length() - 1);
	}

	String score() {
		if (ratings.isEmpty()) {
			return "null";
		}
		int sum = 0;
		for (int rating : ratings.values()) {
			sum += rating;
		}
		int hundredths = sum * 100 / ratings.size();
		return json(new String[][]{{"score", hundredths / 100 + "." + String.format("%02d", hundredths % 100),
				"count", String.valueOf(ratings.size())}});
	}

	String guestbook(Map<String, String> params, Account account) {
		String author = account == null ? "" : account.user();
		String action = params.getOrDefault("t", "v");
		Post post = null;
		for (Post candidate : posts) {
			if (candidate.id().equals(params.get("oid"))) {
				post = candidate;
			}
		}
		if (action.equals("d")) {
			if (post == null) {
				return "null";
			}
			List<String[]> rows = new ArrayList<>();
			rows.add(new String[]{"uname", post.author(), "floorNum", "", "content", post.content()});
			for (int i = 0; i < post.replies().size(); ++i) {
				String[] reply = post.replies().get(i);
				rows.add(new String[]{"uname", reply[0], "floorNum", String.valueOf(i + 1), "content", reply[1]});
			}
			return json(rows.toArray(new String[0][]));
		}
		if (action.equals("r") && post != null) {
			post.replies().add(new String[]{author, params.getOrDefault("cnt", "")});
		} else if (action.equals("s")) {
			addPost(author, params.getOrDefault("cnt", ""));
		}
		int from = Integer.parseInt(params.getOrDefault("pn", "0"));
		List<String[]> rows = new ArrayList<>();
		for (int i = from; i < posts.size() && i < from + 5; ++i) {
			rows.add(new String[]{"total", String.valueOf(posts.size()), "content", posts.get(i).content(), "id", posts.get(i).id()});
		}
		return rows.isEmpty() ? "null" : json(rows.toArray(new String[0][]));
	}

	byte[] passport(Map<String, String> params) throws IOException {
		String answer = "";
		if ("register".equals(params.get("cmd"))) {
			String user = "p" + (1001 + accounts.size());
			Account account = addAccount(user, String.valueOf(100000 + new Random().nextInt(900000)), "");
			answer = json(new String[][]{{"u", account.user(), "p", account.password(), "uid", account.uid()}});
		} else if ("import".equals(params.get("cmd"))) {
			List<String[]> rows = new ArrayList<>();
			Matcher m = Pattern.compile("\"msisdn\":\"([^\"]*)\"").matcher(params.getOrDefault("phonebook", ""));
			while (m.find()) {
				String tel = m.group(1).replace("+", "").replace(" ", "");
				for (Account player : accounts.values()) {
					if (!player.phone().isEmpty() && player.phone().replace("+", "").equals(tel)) {
						rows.add(new String[]{"msisdn", m.group(1), "nickname", player.user()});
					}
				}
			}
			answer = json(rows.toArray(new String[0][]));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(answer);
		return bytes.toByteArray();
	}

	Account login(String user, String password) {
		Account account = user == null ? null : accounts.get(user);
		return account != null && account.password().equals(password) ? account : null;
	}

	/**
	 * Splits a form leniently: at '&', then at the first '='. The free-text
	 * fields cnt and phonebook run up to the parameter the client sends next.
	 */
	static Map<String, String> params(String form) {
		Map<String, String> params = new HashMap<>();
		for (String part : form.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.putIfAbsent(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		span(form, params, "cnt=", "&cp=");
		span(form, params, "phonebook=", "&f=1");
		return params;
	}

	static void span(String form, Map<String, String> params, String start, String end) {
		int from = form.indexOf(start);
		int to = form.lastIndexOf(end);
		if (from >= 0 && to > from) {
			params.put(start.substring(0, start.length() - 1), form.substring(from + start.length(), to));
		}
	}

	/** Percent-decodes a query as UTF-8, leaving anything else as it is. */
	static String decode(String raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = raw.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < in.length; ++i) {
			if (in[i] == '%' && i + 2 < in.length) {
				out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
				i += 2;
			} else {
				out.write(in[i]);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** A JSON array of flat objects, each row given as key, value, key, value... */
	static String json(String[][] rows) {
		if (rows.length == 0) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (String[] row : rows) {
			sb.append(sb.length() > 1 ? ",{" : "{");
			for (int i = 0; i < row.length; i += 2) {
				sb.append(i > 0 ? "," : "").append(quote(row[i])).append(':').append(quote(row[i + 1]));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"', '\\' -> sb.append('\\').append(c);
				case '\n' -> sb.append("\\n");
				default -> {
					if (c < ' ') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
		}
		return sb.append('"').toString();
	}
}
