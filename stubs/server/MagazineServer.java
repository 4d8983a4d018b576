/*
 * Stand-in for the magazine's server (not app code; the real one can't be had). A plain Java
 * program on com.sun.net.httpserver, listening on 127.0.0.1 only. The app reaches it through the
 * settings http.proxyHost/http.proxyPort, so every plain-http host the app names arrives here and
 * requests are told apart by path alone. It works from a data folder (issues.json, issues/<id>/,
 * index.json, ads.json, popup.json, articles.json, goods.json; a run may add users.json and
 * readercodes.json) and keeps its own state in memory: accounts, sessions, verify codes (printed
 * here, no SMS or mail is sent), comments, reader codes used, entitlements, orders (unpaid unless a test says so:
 * billing is not rebuilt), short URLs; statistics are appended to <data>/census.log.
 * Each API request answers HTTP 200 with the JSON the app's parsers read (issue files, activation
 * and short links answer as files, pages and redirects do); parameters come from the query string
 * and the form body alike.
 *
 * Start: java -cp <classes> server.MagazineServer <data folder> <port>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static server.Json.obj;

/**
 * Requests for issue zips, covers, short links, activation pages and short-link creation are
 * served straight from handle. Every other path goes through answer while the server object is
 * locked, so the API handlers run one at a time over the shared lists and maps. Data files other
 * than users.json are read again on each request, so a test can change them between calls.
 * users.json is read once, in the constructor, and nothing but census.log is written back.
 */
public class MagazineServer implements HttpHandler {

	/** One account. */
	static class User {
		String uid, email = "", mobile = "", nickname = "", password = "", avatar = "", code = "";
		boolean activated = true;
		String activationKey;
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		/** Third-party bindings: fromid, userid, tokens, expiretime, valid. */
		List<Map<String, String>> thirds = new ArrayList<Map<String, String>>();
	}

	private final File data;
	private HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final List<User> users = new ArrayList<User>();
	private int nextUid = 10001;
	/** (account|purpose) -> {code, time} */
	private final Map<String, String[]> verifyCodes = new HashMap<String, String[]>();
	private final Map<String, List<Map<String, Object>>> comments = new HashMap<String, List<Map<String, Object>>>();
	private int nextCommentId = 1;
	private final Set<String> usedCards = new HashSet<String>();
	private final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
	/** Set only by a test's own call: orders made from then on count as paid (no billing is rebuilt here). */
	public volatile boolean paid;
	private final List<String> shortUrls = new ArrayList<String>();
	private final Map<String, byte[]> zips = new HashMap<String, byte[]>();

	public MagazineServer(File data) throws IOException {
		this.data = data;
		Object seed = readJson("users.json", null);
		if (seed != null) {
			for (Object o : (List<?>) seed) {
				Map<?, ?> m = (Map<?, ?>) o;
				User u = new User();
				u.uid = str(m.get("uid"));
				if (u.uid.isEmpty()) {
					u.uid = "" + nextUid++;
				}
				u.email = str(m.get("email"));
				u.mobile = str(m.get("mobile"));
				u.nickname = str(m.get("nickname"));
				u.password = str(m.get("password"));
				u.activated = !Boolean.FALSE.equals(m.get("activated"));
				if (m.get("records") != null) {
					for (Object r : (List<?>) m.get("records")) {
						u.records.add(new LinkedHashMap<String, Object>(cast(r)));
					}
				}
				users.add(u);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java server.MagazineServer <data folder> <port>");
			System.exit(2);
		}
		MagazineServer server = new MagazineServer(new File(args[0]));
		server.start(Integer.parseInt(args[1]));
		System.out.println("magazine server on 127.0.0.1:" + server.port() + ", data " + args[0]);
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The code last sent to an account for a purpose ("1" register/bind, "2" password), as printed. */
	public synchronized String verifyCode(String account, String purpose) {
		String[] c = verifyCodes.get(account + "|" + purpose);
		return c == null ? null : c[0];
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/android/magazine/")) {
				serveZip(ex, path);
			} else if (path.startsWith("/android/showcover/")) {
				serveCover(ex, path);
			} else if (path.startsWith("/s/")) {
				redirect(ex, path.substring(3));
			} else if (path.equals("/activate")) {
				send(ex, 200, "text/html; charset=utf-8", activate(p).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/getShortUrl")) {
				send(ex, 200, "text/plain; charset=utf-8", shortUrl(ex, p).getBytes(StandardCharsets.UTF_8));
			} else {
				Object answer;
				synchronized (this) {
					answer = answer(path, p);
				}
				if (answer == null) {
					send(ex, 404, "text/plain", ("no such request: " + path).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON answer of each request, or null for an unknown path. */
	private Object answer(String path, Map<String, String> p) throws IOException {
		switch (path) {
		// content and comments (API_BASE_URL)
		case "/android/getEmailListMagazines": return issueList(p);
		case "/android/getIndex": return readJson("index.json", obj());
		case "/android/getAds": return readJson("ads.json", obj());
		case "/android/getArticle": return article(p.get("id"));
		case "/android/getCommentList": return commentList(p);
		case "/android/addComment": return addComment(p);
		case "/android/shareComplete":
			log("share " + p);
			return obj("success", true);
		// accounts, codes, popup (MAPI_BASE_URL)
		case "/login": return login(p);
		case "/thirdLogin": return thirdLogin(p);
		case "/register": return register(p);
		case "/registerEmail": return registerEmail(p);
		case "/bindAccount": return bindAccount(p);
		case "/sendCheckCode": return sendCheckCode(p);
		case "/sendActiveMail": return sendActiveMail(p);
		case "/resetPassword": return resetPassword(p);
		case "/registerThirdAccount": return registerThirdAccount(p);
		case "/bindThirdAccount": return bindThirdAccount(p);
		case "/loginAndBind": return loginAndBind(p);
		case "/updateThirdAccount": return updateThirdAccount(p);
		case "/queryThirdAccounts": return queryThirdAccounts(p);
		case "/getActivityInfo": return readJson("popup.json", obj("pop", 0, "url", ""));
		// shop: reader codes, records, goods, orders (SHOP_URL)
		case "/index.php/useCard": return useCard(p);
		case "/index.php/getBookRecords": return bookRecords(p);
		case "/index.php/getGoods": return goods(p);
		case "/index.php/createOrder": return createOrder(p);
		case "/index.php/getOrderStatus": return orderStatus(p);
		// statistics (STATS_URL)
		case "/index.php/mobile_client_access/mobile_client":
		case "/index.php/mobile_client_access/mobile_client/device":
			census(path, p);
			return obj("errorcode", 0, "msg", "", "data", "");
		default: return null;
		}
	}

	// ---------------------------------------------------------------- issues

	private Object issueList(Map<String, String> p) throws IOException {
		User user = session(p.get("uid"), p.get("dln"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object o : (List<?>) readJson("issues.json", new ArrayList<Object>())) {
			Map<String, Object> row = new LinkedHashMap<String, Object>(cast(o));
			row.put("power", user != null && entitled(user, row) ? "1" : "0");
			rows.add(row);
		}
		Collections.sort(rows, (a, b) -> Long.compare(num(b.get("publication_time")), num(a.get("publication_time"))));
		return rows;
	}

	/** A period record covers the issues published in it; a single-issue record (endtime <= 0) names its issue. */
	private boolean entitled(User user, Map<String, Object> row) {
		long time = num(row.get("publication_time"));
		for (Map<String, Object> r : user.records) {
			long start = num(r.get("starttime")), end = num(r.get("endtime"));
			// A record whose endtime is 0 or missing counts only for the issue whose id equals its
			// magazine_id; otherwise publication_time must lie within starttime..endtime, both
			// ends included.
			if (end <= 0 ? str(r.get("magazine_id")).equals(str(row.get("id"))) : start <= time && time <= end) {
				return true;
			}
		}
		return false;
	}

	private void serveZip(HttpExchange ex, String path) throws IOException {
		// /android/magazine/1/{id}/true
		String[] parts = path.split("/");
		String id = parts.length > 4 ? parts[4] : "";
		File dir = new File(data, "issues/" + id);
		if (!id.matches("\\d+") || !dir.isDirectory()) {
			send(ex, 404, "text/plain", "no such issue".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] zip;
		synchronized (zips) {
			zip = zips.get(id);
			if (zip == null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream out = new ZipOutputStream(bytes);
				addToZip(out, dir, "");
				out.close();
				zip = bytes.toByteArray();
				zips.put(id, zip);
			}
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			// Only one range of the form first-last or first- is served, and the end is cut to the
			// last byte: bytes=100-99999 on a 5000-byte zip sends bytes 100-4999 with 206, while
			// bytes=6000- gets 416.
			String[] r = range.substring(6).split("-", -1);
			int from = Integer.parseInt(r[0].trim());
			int to = r.length > 1 && !r[1].trim().isEmpty() ? Math.min(Integer.parseInt(r[1].trim()), zip.length - 1) : zip.length - 1;
			if (from >= zip.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
			byte[] part = new byte[to - from + 1];
			System.arraycopy(zip, from, part, 0, part.length);
			send(ex, 206, "application/zip", part);
		} else {
			send(ex, 200, "application/zip", zip);
		}
	}

	private void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addToZip(out, f, prefix + f.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}

	private void serveCover(HttpExchange ex, String path) throws IOException {
		// /android/showcover/1/{id}/{coverID}[/gif]: the gif is the home cover, else the list cover
		String[] parts = path.split("/");
		String id = parts.length > 4 ? parts[4] : "";
		File f = new File(data, "issues/" + id + "/files/" + (path.endsWith("/gif") ? "cover3.gif" : "cover1.jpg"));
		if (!id.matches("\\d+") || !f.isFile()) {
			send(ex, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, path.endsWith("/gif") ? "image/gif" : "image/jpeg", Files.readAllBytes(f.toPath()));
	}

	private Object article(String id) throws IOException {
		Object article = cast(readJson("articles.json", obj())).get(id == null ? "" : id);
		// No such article: an empty one, which the app shows as failed to load.
		return article != null ? article : obj("article", obj());
	}

	// ---------------------------------------------------------------- comments

	private Object commentList(Map<String, String> p) {
		List<Map<String, Object>> all = comments.get(p.get("source") + "|" + p.get("id"));
		if (all == null) {
			all = new ArrayList<Map<String, Object>>();
		}
		int page = Math.max(1, (int) num(p.get("page")));
		int size = Math.max(1, (int) num(p.get("pagesize")));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// newest first
		for (int k = all.size() - 1 - (page - 1) * size; k >= 0 && rows.size() < size; k--) {
			rows.add(all.get(k));
		}
		return obj("success", true, "record_count", all.size(), "data", rows);
	}

	private Object addComment(Map<String, String> p) {
		User user = session(p.get("uid"), p.get("code"));
		if (user == null) {
			return obj("success", false, "message", "需要登陆");
		}
		String content = str(p.get("content")).trim();
		if (content.isEmpty()) {
			return obj("success", false, "message", "评论内容不能为空");
		}
		String key = p.get("source") + "|" + p.get("id");
		List<Map<String, Object>> list = comments.get(key);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			comments.put(key, list);
		}
		int replyId = (int) num(p.get("reply_id"));
		String name = str(p.get("nickname"));
		Map<String, Object> c = obj("comment_id", nextCommentId++, "user_id", (int) num(user.uid),
				"user_name", name.isEmpty() ? user.nickname : name, "comment_content", content, "city", "",
				"reply_id", replyId, "sp", "", "op", "", "topic_id", (int) num(p.get("id")),
				"create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		for (Map<String, Object> other : list) {
			if (replyId != 0 && num(other.get("comment_id")) == replyId) {
				c.put("reply", other);
			}
		}
		list.add(c);
		if (!"0".equals(str(p.get("share"))) && !str(p.get("share")).isEmpty()) {
			log("comment " + c.get("comment_id") + " to be shared, mode " + p.get("share") + " (no share is sent)");
		}
		return obj("success", true, "message", "评论成功");
	}

	// ---------------------------------------------------------------- accounts

	private User session(String uid, String code) {
		for (User u : users) {
			if (u.uid.equals(uid) && !u.code.isEmpty() && u.code.equals(code)) {
				return u;
			}
		}
		return null;
	}

	private User find(String account) {
		if (account == null || account.trim().isEmpty()) {
			return null;
		}
		account = account.trim();
		for (User u : users) {
			if (account.equalsIgnoreCase(u.email) || account.equals(u.mobile) || account.equals(u.nickname)) {
				return u;
			}
		}
		return null;
	}

	private User findNickname(String nickname) {
		for (User u : users) {
			if (u.nickname.equalsIgnoreCase(nickname)) {
				return u;
			}
		}
		return null;
	}

	/** A free nickname: the wish (读者 when there is none) itself, else with a number. */
	private String freeNickname(String wish) {
		String base = wish.isEmpty() ? "读者" : wish;
		String name = base;
		// Suffixes count up from 1 until no nickname matches, ignoring case: if 读者 and 读者1 are
		// taken, 读者2 comes back.
		for (int n = 1; findNickname(name) != null; n++) {
			name = base + n;
		}
		return name;
	}

	private User newUser(String account, String password, String nickname) {
		User u = new User();
		u.uid = "" + nextUid++;
		if (account.contains("@")) {
			u.email = account;
		} else {
			u.mobile = account;
		}
		u.password = password;
		u.nickname = nickname;
		users.add(u);
		return u;
	}

	private String newToken() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private Map<String, Object> userData(User u) {
		List<Object> thirds = new ArrayList<Object>();
		long now = System.currentTimeMillis() / 1000;
		for (Map<String, String> t : u.thirds) {
			long expires = num(t.get("expiretime"));
			// expiretime may come in seconds or milliseconds
			boolean valid = expires <= 0 || (expires > 100000000000L ? expires / 1000 : expires) > now;
			thirds.add(obj("fromid", t.get("fromid"), "valid", valid ? "1" : "0"));
		}
		return obj("uid", u.uid, "email", u.email, "nickname", u.nickname, "code", u.code, "mobile", u.mobile,
				"avatar", u.avatar, "thirds", thirds);
	}

	private Map<String, Object> accountOk(User u) {
		return obj("err_code", 0, "err_msg", "", "data", userData(u));
	}

	private Map<String, Object> err(int code, String msg) {
		return obj("err_code", code, "err_msg", msg);
	}

	/** Checks and uses up the code sent to an account for a purpose. */
	private boolean useVerifyCode(String account, String purpose, String code) {
		String[] c = verifyCodes.get(str(account).trim() + "|" + purpose);
		if (c == null || !c[0].equals(str(code).trim())) {
			return false;
		}
		verifyCodes.remove(str(account).trim() + "|" + purpose);
		return true;
	}

	private Object login(Map<String, String> p) {
		User u = find(p.get("account"));
		if (u == null || !u.password.equals(p.get("password"))) {
			return obj("error", 2, "message", "帐号或密码错误");
		}
		if (!u.activated) {
			return obj("error", 1, "message", "帐号未激活", "data", obj("email", u.email));
		}
		u.code = newToken();
		return obj("error", 0, "message", "", "data", userData(u));
	}

	private User boundUser(String userId) {
		for (User u : users) {
			for (Map<String, String> t : u.thirds) {
				if (t.get("userid").equals(userId)) {
					return u;
				}
			}
		}
		return null;
	}

	private Object thirdLogin(Map<String, String> p) {
		User u = str(p.get("userid")).isEmpty() ? null : boundUser(p.get("userid"));
		if (u == null) {
			return err(1007, "");
		}
		u.code = newToken();
		return accountOk(u);
	}

	private Object register(Map<String, String> p) {
		String mobile = str(p.get("mobile")).trim();
		String nickname = str(p.get("nickname")).trim();
		if (mobile.isEmpty() || nickname.isEmpty() || str(p.get("password")).isEmpty()) {
			return err(1002, "");
		}
		if (find(mobile) != null) {
			return err(1002, "该手机号已注册");
		}
		if (findNickname(nickname) != null) {
			return obj("err_code", 1006, "err_msg", "昵称已被使用", "data", obj("nickname", freeNickname(nickname)));
		}
		if (!useVerifyCode(mobile, "1", p.get("code"))) {
			return err(1001, "");
		}
		User u = newUser(mobile, p.get("password"), nickname);
		u.code = newToken();
		return accountOk(u);
	}

	private Object registerEmail(Map<String, String> p) {
		String email = str(p.get("email")).trim();
		String username = str(p.get("username")).trim();
		if (!email.contains("@") || username.isEmpty() || str(p.get("password")).isEmpty()) {
			return obj("errorcode", 1002, "msg", "参数错误");
		}
		if (find(email) != null) {
			return obj("errorcode", 1002, "msg", "该邮箱已注册");
		}
		if (findNickname(username) != null) {
			return obj("errorcode", 1006, "msg", "用户名已被使用");
		}
		User u = newUser(email, p.get("password"), username);
		u.activated = false;
		mailActivation(u);
		return obj("errorcode", 0, "msg", "", "data", obj("uid", u.uid, "email", u.email, "username", u.nickname));
	}

	private void mailActivation(User u) {
		u.activationKey = newToken();
		log("activation mail to " + u.email + ": http://mapi.magazine.example/activate?email=" + u.email + "&key=" + u.activationKey);
	}

	private String activate(Map<String, String> p) {
		synchronized (this) {
			User u = find(p.get("email"));
			if (u == null || u.activationKey == null || !u.activationKey.equals(p.get("key"))) {
				return "<html><body>激活链接无效</body></html>";
			}
			u.activated = true;
			u.activationKey = null;
			return "<html><body>帐号已激活</body></html>";
		}
	}

	private Object sendActiveMail(Map<String, String> p) {
		User u = find(p.get("email"));
		if (u == null || u.email.isEmpty()) {
			return err(1007, "");
		}
		if (u.activated) {
			return err(1002, "帐号已激活");
		}
		mailActivation(u);
		return err(0, "");
	}

	private Object sendCheckCode(Map<String, String> p) {
		String account = str(p.get("account")).trim();
		String purpose = str(p.get("name"));
		if (account.isEmpty() || !(purpose.equals("1") || purpose.equals("2"))) {
			return err(1002, "");
		}
		if (purpose.equals("2") && find(account) == null) {
			return err(1007, "");
		}
		String key = account + "|" + purpose;
		String[] c = verifyCodes.get(key);
		// Within 60 s the same code is sent again.
		if (c == null || System.currentTimeMillis() - Long.parseLong(c[1]) > 60000) {
			// %06d keeps leading zeros, so 4217 becomes 004217; c[1] holds the creation time read
			// back by the 60 s check, and useVerifyCode removes the entry once it matches.
			c = new String[] { String.format("%06d", random.nextInt(1000000)), "" + System.currentTimeMillis() };
			verifyCodes.put(key, c);
		}
		log("verify code for " + account + " (" + (purpose.equals("1") ? "register/bind" : "password") + "): " + c[0]);
		return err(0, "");
	}

	private Object resetPassword(Map<String, String> p) {
		User u = find(p.get("account"));
		if (u == null) {
			return err(1007, "");
		}
		if (str(p.get("password")).isEmpty()) {
			return err(1002, "");
		}
		if (!useVerifyCode(p.get("account"), "2", p.get("code"))) {
			return err(1001, "");
		}
		u.password = p.get("password");
		u.code = "";
		return err(0, "");
	}

	private Object bindAccount(Map<String, String> p) {
		User u = session(p.get("uid"), p.get("dln"));
		if (u == null) {
			return err(1004, "");
		}
		String account = str(p.get("account")).trim();
		User other = find(account);
		if (account.isEmpty() || (other != null && other != u)) {
			return err(1002, "该帐号已被使用");
		}
		if (!useVerifyCode(account, "1", p.get("verifycode"))) {
			return err(1001, "");
		}
		if (account.contains("@")) {
			u.email = account;
		} else {
			u.mobile = account;
		}
		if (!str(p.get("password")).isEmpty()) {
			u.password = p.get("password");
		}
		return accountOk(u);
	}

	private void bind(User u, Map<String, String> p) {
		Map<String, String> t = null;
		for (Map<String, String> old : u.thirds) {
			if (old.get("fromid").equals(str(p.get("fromid")))) {
				t = old;
			}
		}
		if (t == null) {
			t = new HashMap<String, String>();
			u.thirds.add(t);
		}
		for (String k : new String[] { "fromid", "userid", "openid", "stoken", "rtoken", "expirein", "expiretime", "userlink" }) {
			t.put(k, str(p.get(k)));
		}
		if (u.avatar.isEmpty()) {
			u.avatar = str(p.get("portrait"));
		}
	}

	private Object registerThirdAccount(Map<String, String> p) {
		if (str(p.get("userid")).isEmpty()) {
			return err(1002, "");
		}
		User u = boundUser(p.get("userid"));
		if (u == null) {
			u = newUser("", "", freeNickname(str(p.get("nickname"))));
			bind(u, p);
		}
		u.code = newToken();
		return accountOk(u);
	}

	private Object bindThirdAccount(Map<String, String> p) {
		String account = str(p.get("account")).trim();
		if (account.isEmpty() || str(p.get("password")).isEmpty() || str(p.get("userid")).isEmpty()) {
			return err(1002, "");
		}
		if (find(account) != null) {
			return err(1002, "该帐号已注册");
		}
		if (!useVerifyCode(account, "1", p.get("verifycode"))) {
			return err(1001, "");
		}
		User u = newUser(account, p.get("password"), freeNickname(str(p.get("nickname"))));
		bind(u, p);
		u.code = newToken();
		return accountOk(u);
	}

	private Object loginAndBind(Map<String, String> p) {
		User u = find(p.get("account"));
		if (u == null) {
			return err(1007, "");
		}
		if (!u.password.equals(p.get("password"))) {
			return err(1002, "帐号或密码错误");
		}
		if (!u.activated) {
			return err(1005, "");
		}
		bind(u, p);
		u.code = newToken();
		return accountOk(u);
	}

	private Object updateThirdAccount(Map<String, String> p) {
		User u = session(p.get("uid"), p.get("dln"));
		if (u == null) {
			return err(1004, "");
		}
		for (Map<String, String> t : u.thirds) {
			if (t.get("fromid").equals(str(p.get("fromid"))) && !t.get("userid").equals(str(p.get("userid")))) {
				return err(1007, "");
			}
		}
		bind(u, p);
		return err(0, "");
	}

	private Object queryThirdAccounts(Map<String, String> p) {
		User u = session(p.get("uid"), p.get("dln"));
		return u == null ? err(1004, "") : accountOk(u);
	}

	private String shortUrl(HttpExchange ex, Map<String, String> p) {
		synchronized (this) {
			String url = str(p.get("url"));
			int k = shortUrls.indexOf(url);
			if (k < 0) {
				shortUrls.add(url);
				k = shortUrls.size() - 1;
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			// The key is the list index in base 36, so the URL at index 40 becomes /s/14, and
			// redirect parses it back with the same radix. A URL already listed gets its old key.
			return "http://" + (host == null ? "mapi.magazine.example" : host) + "/s/" + Integer.toString(k, 36);
		}
	}

	private void redirect(HttpExchange ex, String key) throws IOException {
		String url = null;
		synchronized (this) {
			try {
				url = shortUrls.get(Integer.parseInt(key, 36));
			} catch (RuntimeException e) {
				// unknown key
			}
		}
		if (url == null) {
			send(ex, 404, "text/plain", "no such link".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Location", url);
		send(ex, 302, "text/plain", new byte[0]);
	}

	// ---------------------------------------------------------------- shop

	private Object useCard(Map<String, String> p) throws IOException {
		User u = session(p.get("uid"), p.get("dln"));
		if (u == null) {
			return obj("success", false, "info", "请先登录");
		}
		String card = str(p.get("card")).trim().toUpperCase();
		Map<String, Object> cards = cast(readJson("readercodes.json", obj()));
		if (!cards.containsKey(card)) {
			return obj("success", false, "info", "读者编号无效");
		}
		if (usedCards.contains(card)) {
			return obj("success", false, "info", "读者编号已被使用");
		}
		usedCards.add(card);
		Map<String, Object> grant = cast(cards.get(card));
		u.records.add(obj("magazine_type", str(grant.get("magazine_type")), "starttime", num(grant.get("starttime")),
				"endtime", num(grant.get("endtime")), "free_count", 0, "type", (int) num(grant.get("type")),
				"email", u.email.isEmpty() ? u.mobile : u.email));
		return obj("success", true, "info", obj("starttime", num(grant.get("starttime")), "endtime", num(grant.get("endtime")),
				"magazine_type", str(grant.get("magazine_type")), "type", str(grant.get("type"))));
	}

	private Object bookRecords(Map<String, String> p) {
		User u = session(p.get("uid"), p.get("dln"));
		return obj("info", u == null ? new ArrayList<Object>() : u.records);
	}

	private Object goods(Map<String, String> p) throws IOException {
		Map<String, Object> all = cast(readJson("goods.json", obj()));
		Object data = all.get(str(p.get("channel")));
		if (data == null) {
			data = all.get("default");
		}
		if (data == null) {
			return obj("errorcode", 1, "msg", "没有商品");
		}
		return obj("errorcode", 0, "msg", "", "data", data);
	}

	private Object createOrder(Map<String, String> p) throws IOException {
		User u = session(p.get("uid"), p.get("dln"));
		if (u == null) {
			return obj("errorcode", 1004, "msg", "需要登陆");
		}
		Map<String, Object> goods = null;
		for (Object channel : cast(readJson("goods.json", obj())).values()) {
			for (Object g : (List<?>) cast(channel).get("goods")) {
				if (str(cast(g).get("goods_id")).equals(str(p.get("goods_id")))) {
					goods = cast(g);
				}
			}
		}
		if (goods == null) {
			return obj("errorcode", 1002, "msg", "商品不存在");
		}
		// The suffix is the count of orders so far plus one, appended to yyyyMMddHHmmss, so the
		// third order in a run ends in 3; orders are never removed.
		String sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (orders.size() + 1);
		Map<String, Object> order = obj("order_sn", sn, "subject", str(goods.get("title")), "total_fee", str(goods.get("price")),
				"status", paid ? "1" : "0", "uid", u.uid, "goods_id", str(goods.get("goods_id")), "paymode", str(p.get("paymode")),
				"magazine_id", str(p.get("magazine_id")));
		orders.put(sn, order);
		log("order " + sn + " created, " + (paid ? "paid (a test's own call)" : "unpaid (no payment is taken here)"));
		return obj("errorcode", 0, "msg", "",
				"data", obj("order_sn", sn, "subject", order.get("subject"), "total_fee", order.get("total_fee")),
				"outparams", obj("retcode", 0, "retmsg", "", "appid", "", "noncestr", newToken(), "package", "Sign=WXPay",
						"prepayid", sn, "timestamp", "" + System.currentTimeMillis() / 1000, "sign", "", "partnerid", ""),
				"package", "out_trade_no=\"" + sn + "\"&subject=\"" + order.get("subject") + "\"&total_fee=\"" + order.get("total_fee") + "\"");
	}

	private Object orderStatus(Map<String, String> p) {
		Map<String, Object> order = orders.get(str(p.get("order_sn")));
		User u = session(p.get("uid"), p.get("dln"));
		if (order == null || u == null || !u.uid.equals(order.get("uid"))) {
			return obj("errorcode", 1002, "msg", "订单不存在");
		}
		return obj("errorcode", 0, "msg", "", "data", obj("order_sn", order.get("order_sn"), "status", order.get("status")));
	}

	private void census(String path, Map<String, String> p) throws IOException {
		try (FileWriter w = new FileWriter(new File(data, "census.log"), StandardCharsets.UTF_8, true)) {
			w.write(System.currentTimeMillis() + " " + (path.endsWith("/device") ? "device " : "visit ") + Json.write(p) + "\n");
		}
	}

	// ---------------------------------------------------------------- plumbing

	private Object readJson(String name, Object absent) throws IOException {
		File f = new File(data, name);
		if (!f.isFile()) {
			return absent;
		}
		return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			// The body is read in full even when it is not a form. Form fields are put after the
			// query's, so a key present in both takes the body's value.
			parse(body.toString("UTF-8"), p);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			// URLDecoder reads + as a space and %XX as UTF-8 bytes; a pair without = gets the
			// value "".
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// In com.sun.net.httpserver a length of -1 means no body, whereas 0 would start a chunked
		// one of any length, so empty answers such as 302 and 416 pass -1.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void log(String line) {
		System.out.println("[server] " + line);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o) {
		return (Map<String, Object>) o;
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private static long num(Object o) {
		try {
			// Missing or unparsable values count as 0: a Long 12 or the string "12" gives 12, but
			// "12.5" gives 0 while a Double 12.5 gives 12.
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
