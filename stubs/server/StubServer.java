// Stand-in server replacing every remote server the app and its SDK talk to: the micro-blog API
// (api.t.sina.com.cn), the key server (ws.keyserver.example), the picture host (img.stub.example) and
// the SDK's stats, message, feedback and update servers (sdk.*.example). JDK only.
//
// Run from the project root: java stubs/server/StubServer.java
// (as root for ports 80/443, or with -Dstubs.http.port / -Dstubs.https.port; also -Dstubs.dir, -Dstubs.inbox).
// It answers from stubs/data and keeps what it receives under stubs/inbox/<kind>/ (emptied at start and by
// /admin/reset). It makes its TLS keystore stubs/work/stub.p12 and the clients' truststore
// stubs/work/trust.p12 (both "changeit"; PEM copy stubs/work/stub.crt) with keytool, prints
// "stubs ready", then one line per request: method, host, path, status.
// Admin (any host): /admin/reset, /admin/add_statuses?count=N, /admin/refuse_builtin?on=1|0,
// /admin/wrong_md5?on=1|0, /admin/next_update?on=1|0.

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

import static java.nio.charset.StandardCharsets.*;

public class StubServer {
	static final String PASS = "changeit", JSON = "application/json; charset=utf-8", XML = "text/xml; charset=utf-8",
			TEXT = "text/plain; charset=utf-8", OK = "<result status=\"true\"/>";

	static Path dir, data, work, inbox;
	/** Guards timeline, credentials and added. */
	static final Object lock = new Object();
	static List<Map<String, Object>> timeline;
	static Map<String, Object> credentials;
	static int added;
	static volatile boolean refuseBuiltin, wrongMd5, nextUpdate = true;
	/** Last sequence number used per inbox kind; also guards the inbox directory. */
	static final Map<String, Integer> seq = new HashMap<>();
	/** The inbox subdirectories, one per kind of received data; reset empties just these. */
	static final List<String> KINDS = List.of("receive_file", "rev_event", "device", "rev_usedata", "feedback");

	public static void main(String[] args) throws Exception {
		dir = Path.of(System.getProperty("stubs.dir", "stubs"));
		data = dir.resolve("data").normalize();
		work = dir.resolve("work");
		inbox = Path.of(System.getProperty("stubs.inbox", dir.resolve("inbox").toString())).normalize();
		reset();
		SSLContext ssl = makeSsl();
		var pool = Executors.newFixedThreadPool(16);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.http.port", 80)), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.https.port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : List.of(http, https)) {
			s.createContext("/", StubServer::handle);
			s.setExecutor(pool);
			s.start();
		}
		System.out.println("stubs ready");
	}

	// ---- start-up: TLS material and state ----

	/** Makes keystore and truststore (a cert naming every host of stubs/hosts) when missing or older than hosts. */
	static SSLContext makeSsl() throws Exception {
		Files.createDirectories(work);
		Path ks = work.resolve("stub.p12"), trust = work.resolve("trust.p12"), pem = work.resolve("stub.crt"), hosts = dir.resolve("hosts");
		if (!Files.exists(ks) || !Files.exists(trust) || Files.getLastModifiedTime(hosts).compareTo(Files.getLastModifiedTime(ks)) > 0) {
			for (Path p : List.of(ks, trust, pem)) Files.deleteIfExists(p);
			List<String> san = new ArrayList<>();
			for (String line : Files.readAllLines(hosts)) {
				String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
				for (int i = 0; i < t.length; i++) if (!t[i].isEmpty()) san.add((i == 0 ? "ip:" : "dns:") + t[i]);
			}
			keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=StubServer", "-ext", "SAN=" + String.join(",", san),
					"-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
			keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.toString(), "-storepass", PASS, "-file", pem.toString());
			keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.toString(),
					"-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) {
			store.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().transferTo(System.err); // stdout is kept for the ready line and the request log
		if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed");
	}

	/** Initial state: timeline and credentials from the data files, switches at their defaults, inbox empty. */
	@SuppressWarnings("unchecked")
	static void reset() throws IOException {
		synchronized (lock) {
			timeline = new ArrayList<>();
			for (Object o : (List<Object>) Json.parse(read("timeline.json"))) timeline.add((Map<String, Object>) o);
			timeline.sort(Comparator.comparingLong((Map<String, Object> s) -> id(s)).reversed());
			credentials = (Map<String, Object>) Json.parse(read("credentials.json"));
			added = 0;
			refuseBuiltin = false;
			wrongMd5 = false;
			nextUpdate = true;
			synchronized (seq) {
				for (String kind : KINDS) {
					if (!Files.exists(inbox.resolve(kind))) continue;
					try (Stream<Path> all = Files.walk(inbox.resolve(kind))) {
						for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
					}
				}
				Files.createDirectories(inbox);
				seq.clear();
			}
		}
	}

	// ---- dispatch ----

	/** Thrown to give an answer at once, usually an error. */
	static final class Answer extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final String type, body;

		Answer(int code, String type, String body) {
			super(body, null, false, false);
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static void handle(HttpExchange ex) {
		Req r = null;
		try {
			r = new Req(ex);
			try {
				route(r);
			} catch (Answer a) {
				r.send(a.code, a.type, a.body);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				if (r != null && r.status == 0) r.send(500, TEXT, "internal error: " + e);
			} catch (IOException ignored) {
			}
		} finally {
			System.out.println(ex.getRequestMethod() + " " + (r == null ? "?" : r.host) + " "
					+ ex.getRequestURI().getRawPath() + " " + (r == null || r.status == 0 ? 500 : r.status));
			ex.close();
		}
	}

	static void route(Req r) throws Exception {
		if (r.path.startsWith("/admin/")) admin(r);
		else switch (r.host) {
			case "api.t.sina.com.cn" -> microblog(r);
			case "ws.keyserver.example" -> keys(r);
			case "img.stub.example" -> picture(r);
			case "sdk.stats.example" -> stats(r);
			case "sdk.msgserver.example" -> messages(r);
			case "sdk.feedback-service.example" -> feedback(r);
			case "sdk.appstore.example" -> appstore(r);
			default -> throw new Answer(404, TEXT, "unknown host " + r.host);
		}
	}

	static void admin(Req r) throws Exception {
		String cmd = r.path.substring("/admin/".length()), on = r.q("on"), count = r.q("count");
		if (cmd.equals("reset")) {
			reset();
		} else if (cmd.equals("add_statuses")) {
			int n = count != null && count.matches("\\d{1,4}") ? Integer.parseInt(count) : 0;
			if (n < 1 || n > 1000) throw new Answer(400, TEXT, "count must be 1..1000");
			r.send(200, TEXT, addStatuses(n));
			return;
		} else if (!cmd.matches("refuse_builtin|wrong_md5|next_update")) {
			throw new Answer(404, TEXT, "unknown admin command; use reset, add_statuses?count=N, refuse_builtin|wrong_md5|next_update?on=1|0");
		} else if (!"1".equals(on) && !"0".equals(on)) {
			throw new Answer(400, TEXT, "on=1 or on=0 is required");
		} else if (cmd.equals("refuse_builtin")) {
			refuseBuiltin = on.equals("1");
		} else if (cmd.equals("wrong_md5")) {
			wrongMd5 = on.equals("1");
		} else {
			nextUpdate = on.equals("1");
		}
		r.send(200, TEXT, "ok");
	}

	// ---- micro-blog API (old v1 JSON shape; errors {"request","error_code","error"}) ----

	static void microblog(Req r) throws Exception {
		if (r.path.equals("/statuses/user_timeline.json")) userTimeline(r);
		else if (r.path.equals("/emotions.json")) emotions(r);
		else throw apiError(r, 404, "40400:Error: no such api");
	}

	static Answer apiError(Req r, int code, String error) {
		return new Answer(code, JSON, Json.write(obj("request", r.path, "error_code", String.valueOf(code), "error", error)));
	}

	/** A JSON object with the given names and values, in that order. */
	static Map<String, Object> obj(Object... nameValue) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < nameValue.length; i += 2) m.put((String) nameValue[i], nameValue[i + 1]);
		return m;
	}

	/** The account's statuses, newest first: id > since_id (and <= max_id if given), then page and count. */
	static void userTimeline(Req r) throws Exception {
		String fail = checkOAuth(r), name = r.q("screen_name");
		if (fail != null) throw apiError(r, 401, "40113:Oauth Error: " + fail);
		if (name == null || name.isEmpty()) throw apiError(r, 400, "40031:Error: miss required parameter (screen_name)");
		long page = num(r, "page", 1), count = num(r, "count", 20), since = num(r, "since_id", 0), max = num(r, "max_id", 0);
		if (page < 1 || count < 1 || count > 200) throw apiError(r, 400, "40013:Error: page must be >= 1 and count 1..200");
		List<Object> out = new ArrayList<>();
		synchronized (lock) {
			long skip = (page - 1) * count;
			for (Map<String, Object> s : timeline) {
				long id = id(s);
				if (!name.equals(((Map<?, ?>) s.get("user")).get("screen_name")) || id <= since || (max > 0 && id > max)) continue;
				if (skip > 0) skip--;
				else if (out.size() < count) out.add(s);
			}
			r.send(200, JSON, Json.write(out));
		}
	}

	static long num(Req r, String name, long dflt) {
		String s = r.q(name);
		if (s == null || s.isEmpty()) return dflt;
		if (!s.trim().matches("-?\\d{1,18}")) throw apiError(r, 400, "40012:Error: " + name + " is not a number");
		return Long.parseLong(s.trim());
	}

	@SuppressWarnings("unchecked")
	static void emotions(Req r) throws IOException {
		String type = r.q("type");
		List<Object> out = new ArrayList<>();
		for (Object o : (List<Object>) Json.parse(read("emotions.json"))) {
			if (type == null || type.equals(((Map<String, Object>) o).get("type"))) out.add(o);
		}
		r.send(200, JSON, Json.write(out));
	}

	/** Puts n new statuses of the top status's account on top, created now; answers the new top id. */
	static String addStatuses(int n) throws Exception {
		synchronized (lock) {
			Map<String, Object> top = timeline.get(0);
			SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			// one second apart, the newest now, all after the old top (the app's cache sorts by time)
			long first = Math.max(System.currentTimeMillis() / 1000 - (n - 1), f.parse((String) top.get("created_at")).getTime() / 1000 + 1);
			for (int k = 1; k <= n; k++) {
				timeline.add(0, obj("created_at", f.format(new Date((first + k - 1) * 1000)), "id", id(top) + k,
						"text", "新微博 " + (++added) + " [哈哈]", "source", "<a href=\"http://example\">web</a>",
						"favorited", false, "truncated", false, "user", top.get("user")));
			}
			return String.valueOf(id(timeline.get(0)));
		}
	}

	/** RFC 5849 section 3.4 HMAC-SHA1 check of the Authorization header; null when an accepted set signed it. */
	@SuppressWarnings("unchecked")
	static String checkOAuth(Req r) throws Exception {
		String h = r.header("Authorization");
		if (h == null || !h.regionMatches(true, 0, "OAuth ", 0, 6)) return "missing OAuth Authorization header";
		Map<String, String> oa = new LinkedHashMap<>();
		try {
			for (String part : h.substring(6).split(",")) {
				if (part.isBlank()) continue;
				int eq = part.indexOf('=');
				if (eq < 0) return "malformed header parameter " + part.trim();
				String v = part.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
				oa.put(pctDecode(part.substring(0, eq).trim()), pctDecode(v));
			}
		} catch (IllegalArgumentException e) {
			return "malformed percent-encoding in header";
		}
		// Timestamp and nonce only have to be present and non-empty here. Their values are never
		// compared with the clock or with earlier requests. RFC 5849 gives a server that option
		// for refusing replayed requests, but in this stub a repeated header passes whenever its
		// signature matches.
		for (String k : List.of("oauth_consumer_key", "oauth_token", "oauth_signature_method", "oauth_signature", "oauth_timestamp", "oauth_nonce")) {
			if (oa.get(k) == null || oa.get(k).isEmpty()) return "missing " + k;
		}
		// Only HMAC-SHA1 is accepted. RFC 5849 also defines RSA-SHA1 and PLAINTEXT signatures, and
		// a client using either of those gets an unsupported-method error from this stub.
		if (!"HMAC-SHA1".equals(oa.get("oauth_signature_method"))) return "unsupported signature method " + oa.get("oauth_signature_method");
		if (oa.containsKey("oauth_version") && !"1.0".equals(oa.get("oauth_version"))) return "unsupported oauth_version";
		String key = oa.get("oauth_consumer_key"), setName = null;
		Map<String, Object> set = null;
		synchronized (lock) {
			for (Map.Entry<String, Object> e : credentials.entrySet()) {
				if (e.getValue() instanceof Map<?, ?> m && key.equals(m.get("app_key"))) {
					setName = e.getKey();
					set = (Map<String, Object>) m;
				}
			}
		}
		if (set == null) return "consumer_key_unknown: " + key;
		if (setName.equals("builtin") && refuseBuiltin) return "consumer_key_refused: key " + key + " has been revoked";
		if (!oa.get("oauth_token").equals(set.get("token"))) return "token_rejected";
		List<String[]> params = new ArrayList<>(r.query);
		params.addAll(r.form());
		oa.forEach((k, v) -> {
			if (!k.equals("realm") && !k.equals("oauth_signature")) params.add(new String[] { k, v });
		});
		String expected = sign(r.method, baseUrl(r), params, (String) set.get("app_secret"), (String) set.get("token_secret"));
		return MessageDigest.isEqual(expected.getBytes(UTF_8), oa.get("oauth_signature").getBytes(UTF_8)) ? null : "signature_invalid";
	}

	static String sign(String method, String url, List<String[]> params, String consumerSecret, String tokenSecret) throws Exception {
		String norm = params.stream().map(p -> new String[] { pct(p[0]), pct(p[1]) })
				.sorted(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]))
				.map(p -> p[0] + "=" + p[1]).collect(Collectors.joining("&"));
		String base = method.toUpperCase(Locale.ROOT) + "&" + pct(url) + "&" + pct(norm);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((pct(consumerSecret) + "&" + pct(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8)));
	}

	/** Scheme, Host header without the default port, and path (RFC 5849 section 3.4.1.2). */
	static String baseUrl(Req r) {
		String host = r.hostHeader.toLowerCase(Locale.ROOT);
		if (host.endsWith(r.scheme.equals("https") ? ":443" : ":80")) host = host.substring(0, host.lastIndexOf(':'));
		return r.scheme + "://" + host + r.ex.getRequestURI().getRawPath();
	}

	static String pct(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	static String pctDecode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
	}

	// ---- key server and picture host ----

	static void keys(Req r) throws IOException {
		if (!r.path.equals("/weibo/keys")) throw new Answer(404, JSON, "{\"error\":\"not found\"}");
		if (!"a".equals(r.q("catelog"))) throw new Answer(400, JSON, "{\"error\":\"unknown catelog\"}");
		synchronized (lock) {
			r.send(200, JSON, Json.write(credentials.get("issued")));
		}
	}

	/** pics/<kind>/<name>; a .gif that is not there is served from the PNG of the same name. */
	static void picture(Req r) throws IOException {
		Path root = data.resolve("pics"), f = root.resolve(r.path.substring(1)).normalize();
		if (f.startsWith(root) && !Files.isRegularFile(f)) f = Path.of(f.toString().replaceAll("\\.gif$", ".png"));
		if (!f.startsWith(root) || !Files.isRegularFile(f)) throw new Answer(404, TEXT, "no such picture " + r.path);
		byte[] b = Files.readAllBytes(f);
		r.send(200, b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : b.length > 3 && b[0] == 'G' ? "image/gif" : "application/octet-stream", b);
	}

	// ---- SDK servers: HTTP 200 with <result status="true">…</result>, or status="false" with <msg code>reason</msg> ----

	static Answer sdkError(String msg) {
		return new Answer(200, XML, xml("<result status=\"false\"><msg code=\"400\">" + esc(msg) + "</msg></result>"));
	}

	static String xml(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body;
	}

	static void stats(Req r) throws Exception {
		switch (r.path) {
			case "/libs/logger/receive_file" -> upload(r, "receive_file");
			case "/libs/logger/rev_event" -> upload(r, "rev_event");
			case "/libs/logger/device" -> field(r, "device", "hardware");
			case "/libs/logger/rev_usedata" -> field(r, "rev_usedata", "usedata");
			default -> throw new Answer(404, TEXT, "not found");
		}
	}

	/** Keeps the multipart part "file" (a zip) as inbox/kind/NNNN-name and unpacks it into inbox/kind/NNNN/. */
	static void upload(Req r, String kind) throws IOException {
		Part file = null;
		for (Part p : r.parts()) if ("file".equals(p.name()) && p.filename() != null) file = p;
		if (file == null || file.data().length == 0) throw sdkError("missing file part");
		String n = String.format("%04d", nextSeq(kind));
		Path d = inbox.resolve(kind);
		Files.write(d.resolve(n + "-" + file.filename().replaceAll("[^A-Za-z0-9._-]", "_")), file.data());
		if (unzip(file.data(), d.resolve(n)) <= 0) throw sdkError("file is not a zip archive");
		r.send(200, XML, xml(OK));
	}

	/** Number of files unpacked; -1 for a broken archive or an entry pointing outside. */
	static int unzip(byte[] zip, Path to) throws IOException {
		int n = 0;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.isDirectory()) continue; // folders (the SDK also writes one named "/") come with their files
				Path f = to.resolve(e.getName()).normalize();
				if (!f.startsWith(to)) return -1;
				Files.createDirectories(f.getParent());
				Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
				n++;
			}
		} catch (ZipException e) {
			return -1;
		}
		return n;
	}

	/** Keeps one posted form field as inbox/kind/NNNN.txt; device also gets an upt. */
	static void field(Req r, String kind, String name) throws IOException {
		String v = first(r.form(), name);
		if (v == null || v.isEmpty()) throw sdkError("missing field " + name);
		Files.writeString(inbox.resolve(kind).resolve(String.format("%04d.txt", nextSeq(kind))), v + "\n", UTF_8);
		r.send(200, XML, xml(!kind.equals("device") ? OK
				: "<result status=\"true\"><msg upt=\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\"/></result>"));
	}

	/**
	 * Messages of messages.xml with ver above the request's timecode and a type bit in validtype, never the
	 * withdrawn (illegal) ones. starttime is sent in seconds, overtime in milliseconds (see messages.xml).
	 */
	static void messages(Req r) throws Exception {
		if (!r.path.equals("/libs/apps/msg")) throw new Answer(404, TEXT, "not found");
		String tc = Objects.requireNonNullElse(r.q("timecode"), "0"), vt = Objects.requireNonNullElse(r.q("validtype"), "15");
		if (!tc.matches("\\d{1,18}") || !vt.matches("\\d{1,9}")) throw sdkError("timecode and validtype must be numbers");
		long timecode = Long.parseLong(tc), mask = Long.parseLong(vt), now = System.currentTimeMillis();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.resolve("messages.xml").toFile()).getDocumentElement();
		String illegal = root.getAttribute("illegal").trim();
		Set<String> withdrawn = Set.of(illegal.split("\\s*,\\s*"));
		StringBuilder sb = new StringBuilder("<result status=\"true\"><version ver_sync=\"" + esc(root.getAttribute("ver_sync")) + "\"");
		sb.append(illegal.isEmpty() ? "" : " illegal=\"" + esc(illegal) + "\"").append("/>");
		for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element m) || !m.getTagName().equals("msg") || Long.parseLong(m.getAttribute("ver")) <= timecode
					|| withdrawn.contains(m.getAttribute("id")) || (Long.parseLong(m.getAttribute("type")) & mask) == 0) continue;
			sb.append("<msg id=\"").append(esc(m.getAttribute("id")))
					.append("\" starttime=\"").append((now + offset(m.getAttribute("start"))) / 1000)
					.append("\" overtime=\"").append(now + offset(m.getAttribute("over")))
					.append("\" forceover=\"").append(esc(m.getAttribute("forceover"))).append("\">");
			for (Node k = m.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element e) writeXml(e, sb);
			sb.append("</msg>");
		}
		r.send(200, XML, xml(sb.append("</result>").toString()));
	}

	/** "-1d", "+30d", "3h", "15m", "20s" in milliseconds. */
	static long offset(String s) {
		Matcher m = Pattern.compile("([+-]?\\d+)([smhd])").matcher(s.trim());
		if (!m.matches()) throw new IllegalArgumentException("bad time offset in messages.xml: " + s);
		long unit = switch (m.group(2)) {
			case "s" -> 1000L;
			case "m" -> 60_000L;
			case "h" -> 3_600_000L;
			default -> 86_400_000L;
		};
		return Long.parseLong(m.group(1).replace("+", "")) * unit;
	}

	static void writeXml(Element e, StringBuilder sb) {
		sb.append('<').append(e.getTagName());
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			sb.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
		}
		sb.append('>');
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element k) writeXml(k, sb);
			else if (c.getNodeType() == Node.TEXT_NODE && !c.getNodeValue().isBlank()) sb.append(esc(c.getNodeValue().trim()));
		}
		sb.append("</").append(e.getTagName()).append('>');
	}

	/** POST /libs/apps/feedback keeps all fields as inbox/feedback/NNNN.txt (name=value lines); other GETs get the page. */
	static void feedback(Req r) throws IOException {
		if (!r.path.equals("/libs/apps/feedback")) {
			if (!r.method.equals("GET")) throw new Answer(405, TEXT, "GET only");
			r.send(200, "text/html; charset=utf-8", Files.readAllBytes(data.resolve("feedback.html")));
			return;
		}
		if (!r.method.equals("POST")) throw new Answer(405, TEXT, "POST only");
		List<String[]> form = r.form();
		String content = first(form, "content");
		if (content == null || content.isBlank()) throw sdkError("content is empty");
		StringBuilder sb = new StringBuilder();
		for (String[] p : form) {
			sb.append(p[0]).append('=').append(p[1].replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")).append('\n');
		}
		Files.writeString(inbox.resolve("feedback").resolve(String.format("%04d.txt", nextSeq("feedback"))), sb, UTF_8);
		r.send(200, XML, xml(OK));
	}

	static void appstore(Req r) throws Exception {
		String name = r.path.startsWith("/apk/") ? r.path.substring(5) : "";
		if (r.path.equals("/libs/apps/check_version")) checkVersion(r);
		else if (!name.matches("[A-Za-z0-9._-]+\\.apk") || !Files.isRegularFile(data.resolve(name))) throw new Answer(404, TEXT, "not found");
		else r.send(200, "application/vnd.android.package-archive", Files.readAllBytes(data.resolve(name)));
	}

	/** An <update> with the APK's real size and MD5 when latestver is below update.properties' versionCode, else a msg. */
	static void checkVersion(Req r) throws Exception {
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(data.resolve("update.properties"), UTF_8)) {
			p.load(in);
		}
		String sent = r.q("latestver");
		if (sent == null || !sent.trim().matches("-?\\d{1,18}")) throw sdkError("missing or bad latestver");
		if (!nextUpdate || Long.parseLong(sent.trim()) >= Long.parseLong(p.getProperty("versionCode").trim())) {
			r.send(200, XML, xml("<result status=\"true\"><msg>already the newest version</msg></result>"));
			return;
		}
		String apk = p.getProperty("apk").trim();
		byte[] b = Files.readAllBytes(data.resolve(apk));
		String md5 = wrongMd5 ? md5((md5(b) + "-wrong").getBytes(UTF_8)) : md5(b);
		String size = b.length < 1024 ? b.length + "B" : b.length < 1 << 20 ? String.format(Locale.US, "%.1fKB", b.length / 1024.0)
				: String.format(Locale.US, "%.1fMB", b.length / 1048576.0);
		String[][] attrs = { { "ver", p.getProperty("versionCode") }, { "versionName", p.getProperty("versionName") },
				{ "package", p.getProperty("package") }, { "uri", r.scheme + "://" + r.hostHeader + "/apk/" + apk },
				{ "force", p.getProperty("force") }, { "size", String.valueOf(b.length) }, { "sizeString", size },
				{ "title", p.getProperty("title") }, { "md5", md5 }, { "timestamp", p.getProperty("timestamp") } };
		StringBuilder sb = new StringBuilder("<result status=\"true\"><update");
		for (String[] a : attrs) sb.append(' ').append(a[0]).append("=\"").append(esc(a[1].trim())).append('"');
		r.send(200, XML, xml(sb.append('>').append(esc(p.getProperty("notes").trim())).append("</update></result>").toString()));
	}

	// ---- helpers ----

	static String md5(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** Next number for inbox/kind (its directory made if needed). */
	static int nextSeq(String kind) throws IOException {
		synchronized (seq) {
			Files.createDirectories(inbox.resolve(kind));
			return seq.merge(kind, 1, Integer::sum);
		}
	}

	/** A data file without its leading "//" comment lines. */
	static String read(String name) throws IOException {
		return Files.readString(data.resolve(name), UTF_8).replaceFirst("^(\\s*//[^\n]*\n)+", "");
	}

	static long id(Map<String, Object> status) {
		return ((Number) status.get("id")).longValue();
	}

	static String first(List<String[]> pairs, String name) {
		for (String[] p : pairs) if (p[0].equals(name)) return p[1];
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** name=value pairs of a query string or url-encoded form; a name without "=" gets "". */
	static List<String[]> pairs(String s) {
		List<String[]> out = new ArrayList<>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int eq = kv.indexOf('=');
			if (!kv.isEmpty()) {
				out.add(new String[] { URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8) });
			}
		}
		return out;
	}

	record Part(String name, String filename, byte[] data) {
	}

	/** Parts of a multipart/form-data body: each after "CRLF--boundary", headers up to a blank line, then data. */
	static List<Part> multipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
		byte[] b = new byte[body.length + 2]; // a CRLF in front, so that the first delimiter looks like the others
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);
		for (int pos = indexOf(b, delim, 0); pos >= 0;) {
			int start = pos + delim.length, next = indexOf(b, delim, start), headEnd = indexOf(b, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next || (b[start] == '-' && b[start + 1] == '-')) break;
			String head = new String(b, start, headEnd - start, UTF_8);
			parts.add(new Part(headerAttr(head, "name"), headerAttr(head, "filename"), Arrays.copyOfRange(b, headEnd + 4, next)));
			pos = next;
		}
		return parts;
	}

	static String headerAttr(String head, String key) {
		// Only quoted values are found. A Content-Disposition parameter written as a bare token,
		// such as filename=a.zip without quotes, gives null here, although the MIME header rules
		// allow that form. Such a file part is then passed over by upload and by form.
		Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** One request: host (lower case, no port), decoded path, query pairs, body; status once answered. */
	static final class Req {
		final HttpExchange ex;
		final String method, hostHeader, host, path, scheme;
		final List<String[]> query;
		final byte[] body;
		int status;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			hostHeader = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "localhost").trim();
			host = hostHeader.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
			path = ex.getRequestURI().getPath();
			scheme = ex instanceof HttpsExchange ? "https" : "http";
			query = pairs(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
		}

		String q(String name) {
			return first(query, name);
		}

		String header(String name) {
			return Objects.requireNonNullElse(ex.getRequestHeaders().getFirst(name), "");
		}

		/** Fields of a url-encoded body, or the text parts of a multipart body. */
		List<String[]> form() {
			if (header("Content-Type").toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) return pairs(new String(body, UTF_8));
			List<String[]> out = new ArrayList<>();
			for (Part p : parts()) if (p.filename() == null && p.name() != null) out.add(new String[] { p.name(), new String(p.data(), UTF_8) });
			return out;
		}

		List<Part> parts() {
			Matcher m = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)\"?").matcher(header("Content-Type"));
			return m.find() ? multipart(body, m.group(1)) : List.of();
		}

		void send(int code, String type, String text) throws IOException {
			send(code, type, text.getBytes(UTF_8));
		}

		void send(int code, String type, byte[] b) throws IOException {
			status = code;
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
	}

	/** Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, Long or Double, Boolean, null. */
	static final class Json {
		/**
		 * The number branch accepts leading zeros, so "007" parses as 7, which JSON grammar
		 * rejects. The string branch lets raw control characters through inside quotes, which JSON
		 * also forbids.
		 */
		static final Pattern TOKEN = Pattern.compile(
				"\\s*(?:(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)|\"((?:[^\"\\\\]++|\\\\.)*+)\"|(true|false|null)|([\\[\\]{}:,]))");
		static final Object NULL = new Object();
		final String s;
		final Matcher m;
		int pos;

		Json(String s) {
			this.s = s;
			m = TOKEN.matcher(s);
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object v = j.value(j.token());
			if (!s.substring(j.pos).isBlank()) throw j.error();
			return v;
		}

		/** The next token: a Character for punctuation, else the value (Long, Double, String, Boolean or NULL). */
		Object token() {
			if (!m.region(pos, s.length()).lookingAt()) throw error();
			pos = m.end();
			// Integers are read with Long.valueOf, so a whole number longer than a long holds
			// throws NumberFormatException instead of becoming a Double. JSON itself sets no size
			// limit on numbers.
			if (m.group(1) != null) return m.group(1).matches("-?\\d+") ? (Object) Long.valueOf(m.group(1)) : Double.valueOf(m.group(1));
			if (m.group(2) != null) return unescape(m.group(2));
			if (m.group(3) != null) return m.group(3).equals("null") ? NULL : Boolean.valueOf(m.group(3));
			return m.group(4).charAt(0);
		}

		/** The value that starts with token t. */
		Object value(Object t) {
			if (t.equals('{')) {
				Map<String, Object> map = new LinkedHashMap<>();
				for (Object k = token(); !k.equals('}');) {
					if (!(k instanceof String key) || !token().equals(':')) throw error();
					map.put(key, value(token()));
					k = token();
					if (k.equals(',')) k = token();
					else if (!k.equals('}')) throw error();
				}
				return map;
			}
			if (t.equals('[')) {
				List<Object> list = new ArrayList<>();
				for (Object v = token(); !v.equals(']');) {
					list.add(value(v));
					v = token();
					if (v.equals(',')) v = token();
					else if (!v.equals(']')) throw error();
				}
				return list;
			}
			if (t instanceof Character) throw error();
			return t == NULL ? null : t;
		}

		static String unescape(String s) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c != '\\') {
					sb.append(c);
				} else if (s.charAt(++i) == 'u') {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else {
					char e = s.charAt(i);
					sb.append(switch (e) {
						case 'n' -> '\n';
						case 't' -> '\t';
						case 'r' -> '\r';
						case 'b' -> '\b';
						case 'f' -> '\f';
						// Any escaped character other than the listed ones stands for itself, so
						// "\x" yields x. JSON allows only the escapes for quote, backslash, slash,
						// b, f, n, r, t and u.
						default -> e;
					});
				}
			}
			return sb.toString();
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException("JSON: unexpected text at offset " + pos);
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(v, sb);
			return sb.toString();
		}

		static void write(Object v, StringBuilder sb) {
			if (v instanceof String str) {
				sb.append('"');
				for (char c : str.toCharArray()) {
					if (c == '"' || c == '\\') sb.append('\\').append(c);
					else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
				sb.append('"');
			} else if (v instanceof Map<?, ?> map) {
				String sep = "{";
				for (Map.Entry<?, ?> e : map.entrySet()) {
					sb.append(sep);
					write(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
					sep = ",";
				}
				sb.append(map.isEmpty() ? "{}" : "}");
			} else if (v instanceof List<?> list) {
				String sep = "[";
				for (Object o : list) {
					sb.append(sep);
					write(o, sb);
					sep = ",";
				}
				sb.append(list.isEmpty() ? "[]" : "]");
			} else {
				sb.append(v); // Number, Boolean or null
			}
		}
	}
}
