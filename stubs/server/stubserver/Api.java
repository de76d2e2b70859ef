// Stand-in for the app's servers (not a defect): the in-memory data and every endpoint the client calls.
package stubserver;

import static stubserver.Json.o;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Api {
	static final class User {
		String id, email, password, first, last, about = "", number, numberCode, pendingNumber, pendingCc, pendingCode, resetCode, avatar, cover;
		int gender, codesToday;
		long codesDay;
		boolean verified;
		final Set<String> following = new LinkedHashSet<>(), ignored = new LinkedHashSet<>();
		List<String[]> contacts = new ArrayList<>();

		String name() {
			return (first + " " + last).trim();
		}
	}

	static final class Post {
		String id, owner, mood, body, location, image;
		Double lon, lat;
		int circle, type;
		long created;
		final List<String> mentions = new ArrayList<>();
		final Set<String> likes = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	static final class Comment {
		String id, poster, body;
		long created;
	}

	static final class Notif {
		String id, user, group, resource, actor, message;
		double date;
		int status = 1;
	}

	static final class Disc {
		String id, title;
		int type, seq;
		long updated;
		final Map<String, Integer> members = new LinkedHashMap<>(); // user id -> last sequence number before the user's view starts
		final List<Msg> msgs = new ArrayList<>();
	}

	static final class Msg {
		String id, sender, type, body, image, sticker, pack;
		int seq;
		long ms;
		final Set<String> deletedFor = new HashSet<>();
	}

	record Pack(String id, String title, String description, String price, boolean promoted, float hue, int stickers) {
	}

	record Act(String id, String kind, String title) {
	}

	record Image(byte[] data, String type, String disc) {
	}

	private static final Set<String> OPEN = Set.of("user/login", "user/signup", "forgotpass/sendcode", "forgotpass/checkcode", "forgotpass/change",
			"user/profile", "post/fetch", "stream/fetch", "post/getpost", "comment/fetch", "post/getpostlike", "user/followers", "user/followings",
			"sticker/list", "sticker/info", "sticker/download", "sticker/view", "sticker/image", "wallet/pay", "wallet/endpoint", "wallet/finish_pay",
			"image/view", "discussion/image", "app/info", "sponsor/list", "download/app.json", "download/app.apk", "log/save");
	private static final String IMG = "http://api.example/apps/appanar/image/view?size=big&id=";
	private static final String STICKER = "http://messenger.example/apps/appanar/sticker/";

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, User> invitees = new LinkedHashMap<>(); // addresses invited by e-mail: profiles, not members, until one signs up
	private final Map<String, String> tokens = new LinkedHashMap<>();
	private final List<Post> posts = new ArrayList<>();
	private final List<Notif> notifs = new ArrayList<>();
	private final Map<String, Disc> discs = new LinkedHashMap<>();
	private final Map<String, Image> images = new HashMap<>();
	private final List<Act> acts = new ArrayList<>();
	private final List<String> reports = new ArrayList<>();
	private final List<Pack> packs = List.of(
			new Pack("5b0000000000000000000001", "Smileys", "Round faces for every mood", "0", true, 0.12f, 6),
			new Pack("5b0000000000000000000002", "Shapes", "Simple coloured shapes", "0", false, 0.55f, 5),
			new Pack("5b0000000000000000000003", "Gems", "Shining gems", "5000", true, 0.8f, 6));
	private final SecureRandom random = new SecureRandom();
	private long counter, lastNotifMs;
	private List<Map<String, Object>> moods;

	Object handle(StubServer.Req r) {
		String[] seg = r.path.split("/");
		String key = seg.length < 2 ? "" : seg[seg.length - 2] + "/" + seg[seg.length - 1];
		String uid = r.p("access_token") == null ? null : tokens.get(r.p("access_token"));
		User me = uid == null ? null : users.get(uid);
		if (me == null && !OPEN.contains(key))
			return err("authentication_required");
		switch (key) {
		case "user/login": return login(r);
		case "user/signup": return signup(r);
		case "user/logout": tokens.remove(r.p("access_token")); return ok();
		case "number/sendcode": return sendNumberCode(r, me);
		case "number/verify": return verifyNumber(r, me);
		case "forgotpass/sendcode": return forgotSend(r);
		case "forgotpass/checkcode": return forgotCheck(r);
		case "forgotpass/change": return forgotChange(r);
		case "user/profile": return profile(r, me);
		case "user/setting": return setting(r, me);
		case "user/changepicture": return changePicture(r, me);
		case "user/follow": case "user/unfollow": return follow(r, me, key.equals("user/follow"));
		case "user/followers": case "user/followings": return followList(r, me, key.equals("user/followers"));
		case "user/search": return search(r, me);
		case "user/ignore": case "user/unignore": return ignore(r, me, key.equals("user/ignore"));
		case "user/ignoredlist": return ignoredList(r, me);
		case "user/invite": return invite(r, me);
		case "user/inviteprofile": return invitees.containsKey(r.p("userId")) ? invite(invitees.get(r.p("userId")).email, me)
				: users.containsKey(r.p("userId")) ? msgErr("User is already a member.") : msgErr("User not found.");
		case "contacts/sync": return syncContacts(r, me);
		case "post/fetch": return userPosts(r, me);
		case "stream/fetch": return feed(r, me);
		case "post/getpost": return getPost(r, me);
		case "post/add": return addPost(r, me);
		case "post/delete": return deletePost(r, me);
		case "post/like": case "post/unlike": return like(r, me, key.equals("post/like"));
		case "post/getpostlike": return likers(r, me);
		case "comment/fetch": return comments(r, me);
		case "comment/add": return addComment(r, me);
		case "comment/delete": return deleteComment(r, me);
		case "abuse/report": return report("Abuse report by " + me.id + ": " + r.p("type") + " " + r.p("id"));
		case "act/init": return actsInit(me);
		case "act/fetch": return actsFetch(r, me);
		case "notification/notif": return notifications(r, me);
		case "notification/setflag": return setFlag(r, me);
		case "notification/unreadcount": return ok("unreadCount", o("notify", unread(me, "notify"), "follow", unread(me, "follower")));
		case "discussion/list": return discussions(me);
		case "discussion/view": return view(r, me);
		case "discussion/getmessagesequence": return sequence(r, me);
		case "discussion/info": return info(r, me);
		case "discussion/send": case "discussion/sendimage": case "discussion/sendsticker": return send(r, me, key.substring(11));
		case "discussion/create": return create(r, me);
		case "discussion/invite": return inviteToGroup(r, me);
		case "discussion/deletemessage": return deleteMessages(r, me);
		case "discussion/leave": return leave(r, me);
		case "discussion/rename": return rename(r, me);
		case "discussion/image": return messageImage(r, me);
		case "sticker/list": return stickerList(r);
		case "sticker/info": return stickerInfo(r);
		case "sticker/download": return stickerZip(r);
		case "sticker/view": return stickerPng(pack(r.p("packid")), r.p("stickerid"), r.p("platform"));
		case "sticker/image": return stickerPng(pack(r.p("id")), r.p("name"), r.p("platform"));
		case "wallet/pay": case "wallet/endpoint": return new StubServer.Raw(200, "text/html",
				("<html><body><h3>Wallet</h3><p>Not paid: this billing stand-in takes no payments.</p>" + (key.equals("wallet/pay")
						? "<a href=\"http://stickershop.example/apps/appanar/wallet/finish_pay?packId=" + java.net.URLEncoder.encode(String.valueOf(r.p("packId")),
								java.nio.charset.StandardCharsets.UTF_8) + "\">Back to the shop</a>" : "") + "</body></html>").getBytes());
		case "wallet/finish_pay": return o("status", "error", "error", "not_paid");
		case "image/view": return image(r.p("id"));
		case "app/info": case "sponsor/list": return ok("sponsors", List.of());
		case "download/app.json": return o("versioncode", versionCode());
		case "download/app.apk": return apk();
		case "log/save": return report("Crash report: " + firstLine(r.p("STACK_TRACE")) + " (" + r.params.size() + " fields)");
		default: return new StubServer.Raw(404, "application/json", Json.str(o("status", "error", "error", "not_found")).getBytes());
		}
	}

	// ---- helpers ----

	private String id() {
		return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = o("status", "success");
		m.putAll(o(kv));
		return m;
	}

	private static Map<String, Object> err(Object code) {
		return o("status", "error", "error", code);
	}

	private static Map<String, Object> msgErr(String message) {
		return o("status", "error", "message", message);
	}

	private static Map<String, Object> invalid(String field, String message) {
		return o("status", "error", "error", "validation_error", "validationErrors", o(field, List.of(message)));
	}

	private static Map<String, Object> postNotFound() {
		return o("status", "error", "validationErrors", "Post Not Found");
	}

	private static Map<String, Object> pic(String image) {
		return image == null ? null : o("url", IMG + image);
	}

	private static Map<String, Object> tm(long ms) {
		return o("sec", (int) (ms / 1000), "usec", (int) (ms % 1000) * 1000);
	}

	private Map<String, Object> mini(User u) {
		return o("id", u.id, "fullName", u.name(), "profilePicture", pic(u.avatar));
	}

	private Map<String, Object> person(User u, User me) {
		Map<String, Object> m = mini(u);
		m.put("isLoggedInUser", me != null && me.id.equals(u.id));
		m.put("isIgnored", ignored(me, u));
		return m;
	}

	private static int ignored(User me, User other) {
		return me == null ? 0 : me.ignored.contains(other.id) ? 1 : other.ignored.contains(me.id) ? -1 : 0;
	}

	private static Map<String, Object> peerBlock(User me, User other) {
		int i = ignored(me, other);
		return i == 0 ? null : o("status", "error", "error", "ignored_by_peer", "ignore", o("direction", i == 1 ? 1 : 2));
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "").replaceFirst("^0+", "");
	}

	private static boolean letters(String s) {
		return !blank(s) && s.chars().allMatch(c -> Character.isLetter(c) || c == ' ');
	}

	private static String firstLine(String s) {
		return s == null ? "-" : s.lines().findFirst().orElse("-");
	}

	private String image(byte[] data, String type, String disc) {
		String id = id();
		images.put(id, new Image(data, type, disc));
		return id;
	}

	private Object image(String id) {
		Image i = id == null ? null : images.get(id);
		return i == null ? new StubServer.Raw(404, "text/plain", "no such image".getBytes()) : new StubServer.Raw(200, i.type(), i.data());
	}

	private Map<String, Object> report(String line) {
		reports.add(line);
		StubServer.log(line);
		return ok();
	}

	private void publish(String topic, Map<String, Object> payload) {
		payload.put("eventId", id());
		StubServer.publish(topic, Json.str(payload));
	}

	private Notif notify(User to, String group, String resource, User actor, String message) {
		Notif n = new Notif();
		n.id = id();
		n.user = to.id;
		n.group = group;
		n.resource = resource;
		n.actor = actor.id;
		n.message = message;
		lastNotifMs = Math.max(System.currentTimeMillis(), lastNotifMs + 1);
		n.date = lastNotifMs / 1000.0;
		notifs.add(n);
		return n;
	}

	private int unread(User u, String group) {
		return (int) notifs.stream().filter(n -> n.user.equals(u.id) && n.group.equals(group) && n.status == 1).count();
	}

	private User byEmail(String email) {
		return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	private User byPhone(String cc, String number) {
		return users.values().stream().filter(u -> u.verified && u.numberCode.equals(cc) && u.number.equals(number)).findFirst().orElse(null);
	}

	private String latestToken(String userId) {
		String t = null;
		for (Map.Entry<String, String> e : tokens.entrySet())
			if (e.getValue().equals(userId))
				t = e.getKey();
		return t;
	}

	// the code goes where a phone would get it by SMS: the log
	private boolean sendCode(User u, String phone, boolean reset) {
		long day = System.currentTimeMillis() / 86400000L;
		if (u.codesDay != day) {
			u.codesDay = day;
			u.codesToday = 0;
		}
		if (++u.codesToday > 5)
			return false;
		String code = String.format("%05d", random.nextInt(100000));
		if (reset)
			u.resetCode = code;
		else
			u.pendingCode = code;
		StubServer.log("SMS to " + phone + ": " + code);
		return true;
	}

	// ---- accounts ----

	private Map<String, Object> session(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder t = new StringBuilder();
		for (byte x : b)
			t.append(String.format("%02x", x));
		tokens.put(t.toString(), u.id);
		return ok("access_token", t.toString(), "user", mini(u), "isVerifiedNumber", u.verified,
				"countryCode", u.verified ? "+" + u.numberCode : null, "phonNumber", u.verified ? u.number : null);
	}

	private Object login(StubServer.Req r) {
		User u = byEmail(r.p("email"));
		if (u == null || !u.password.equals(r.p("password")))
			return o("status", "error", "error", "invalid_credentials", "message", "Wrong email or password.");
		long until = bannedUntil(u);
		if (until > System.currentTimeMillis() / 1000)
			return o("status", "error", "error", "user_banned", "bannedUntil", until == Long.MAX_VALUE ? null : until);
		return session(u);
	}

	// bans are the operator's: -Dstubserver.banned=<e-mail>[=<until, epoch seconds>],... (without a date: for good)
	private static long bannedUntil(User u) {
		for (String ban : System.getProperty("stubserver.banned", "").split(","))
			if (ban.split("=")[0].equalsIgnoreCase(u.email))
				return ban.contains("=") ? Long.parseLong(ban.split("=")[1]) : Long.MAX_VALUE;
		return 0;
	}

	private Object signup(StubServer.Req r) {
		String email = r.p("email"), password = r.p("password"), cc = digits(r.p("numberCode")), number = digits(r.p("number"));
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return err("invalid_email");
		if (password == null || password.length() < 6)
			return err("invalid_password");
		if (!letters(r.p("firstName")))
			return err("firstname_not_alphabetic");
		if (!letters(r.p("lastName")))
			return err("lastname_not_alphabetic");
		if (cc.isEmpty() || cc.length() > 4)
			return err("number_error");
		if (number.length() < 6 || number.length() > 12)
			return err("wrong_number");
		if (byEmail(email) != null)
			return err("email_exists");
		if (byPhone(cc, number) != null)
			return err("number_exists");
		User u = new User();
		u.id = id();
		u.email = email.trim();
		u.password = password;
		u.first = r.p("firstName").trim();
		u.last = r.p("lastName").trim();
		u.gender = r.i("gender", 0);
		u.pendingCc = cc;
		u.pendingNumber = number;
		StubServer.Part photo = r.file();
		u.avatar = photo != null ? image(photo.data(), photo.type(), null) : avatar(u);
		invitees.values().removeIf(i -> i.email.equalsIgnoreCase(u.email));
		users.put(u.id, u);
		sendCode(u, "+" + cc + number, false);
		joined(u, "Email");
		return session(u);
	}

	private String avatar(User u) {
		return image(StubServer.png(96, 96, java.awt.Color.HSBtoRGB((u.id.hashCode() & 255) / 255f, 0.5f, 0.9f), 1), "image/png", null);
	}

	private Object sendNumberCode(StubServer.Req r, User me) {
		String cc = digits(r.p("numberCode")), number = digits(r.p("number"));
		if (number.isEmpty())
			return msgErr("not entered mobile number.");
		if (cc.isEmpty() || cc.length() > 4 || number.length() < 6 || number.length() > 12)
			return o("status", "error", "message", "retry again.", "validationErrors", o("numberCode", List.of("Only Mobile Number.")));
		User owner = byPhone(cc, number);
		if (owner != null && owner != me)
			return o("status", "error", "message", "retry again.", "validationErrors", o("number", List.of("This number has already been taken.")));
		me.pendingCc = cc;
		me.pendingNumber = number;
		if (!sendCode(me, "+" + cc + number, false))
			return msgErr("daily limitation.");
		me.verified &= (cc + "/" + number).equals(me.numberCode + "/" + me.number); // another number stays unconfirmed until its code comes back
		return ok("message", "check your sms box.");
	}

	private Object verifyNumber(StubServer.Req r, User me) {
		if (me.pendingCode == null || !me.pendingCode.equals(r.p("code")))
			return msgErr("wrong code.");
		me.pendingCode = null;
		me.numberCode = me.pendingCc;
		me.number = me.pendingNumber;
		me.verified = true;
		joined(me, "Number");
		return ok();
	}

	private Object forgotSend(StubServer.Req r) {
		String cc = digits(r.p("numberCode")), number = digits(r.p("number"));
		User u = byPhone(cc, number);
		if (u == null)
			return err(409);
		return sendCode(u, "+" + cc + number, true) ? ok("phone", "+" + cc + number) : err(509);
	}

	private User byPhone(String phone) {
		return users.values().stream().filter(u -> u.verified && ("+" + u.numberCode + u.number).equals(phone)).findFirst().orElse(null);
	}

	private Object forgotCheck(StubServer.Req r) {
		User u = byPhone(r.p("phone"));
		return u != null && u.resetCode != null && u.resetCode.equals(r.p("code")) ? ok("Email", u.email) : err(0);
	}

	private Object forgotChange(StubServer.Req r) {
		User u = byPhone(r.p("phone"));
		if (u == null || u.resetCode == null || !u.resetCode.equals(r.p("code")) || !u.email.equalsIgnoreCase(r.p("email")))
			return err(0);
		if (r.p("password") == null || r.p("password").length() < 6)
			return err("invalid_password");
		u.password = r.p("password");
		u.resetCode = null;
		return ok("email", u.email);
	}

	// ---- profiles, settings, follows, blocks, contacts ----

	private User target(StubServer.Req r, String param, User me) {
		return r.p(param) == null ? me : users.get(r.p(param));
	}

	private List<User> followers(User u) {
		return users.values().stream().filter(x -> x.following.contains(u.id)).collect(Collectors.toList());
	}

	private Object profile(StubServer.Req r, User me) {
		if (r.p("id") == null && me == null)
			return err("authentication_required");
		User u = target(r, "id", me) != null ? target(r, "id", me) : invitees.get(r.p("id"));
		if (u == null)
			return err("user_not_found");
		if (bannedUntil(u) > System.currentTimeMillis() / 1000)
			return err("user_banned");
		return ok("user", o("id", u.id, "fullName", u.name(), "about", u.about, "isAnarUser", users.containsKey(u.id), "isIgnored", ignored(me, u),
				"profilePicture", pic(u.avatar), "coverProfilePicture", pic(u.cover)),
				"follow", me != null && me.following.contains(u.id), "followerCount", followers(u).size(), "followingCount", u.following.size());
	}

	private Object setting(StubServer.Req r, User me) {
		if (r.p("firstName") == null && r.p("lastName") == null && r.p("gender") == null && r.p("about") == null)
			return ok("user", o("firstName", me.first, "lastName", me.last, "about", me.about, "gender", me.gender));
		if (!letters(r.p("firstName")))
			return invalid("firstName", "Only letters.");
		if (!letters(r.p("lastName")))
			return invalid("lastName", "Only letters.");
		me.first = r.p("firstName").trim();
		me.last = r.p("lastName").trim();
		me.gender = r.i("gender", me.gender);
		me.about = r.p("about") == null ? "" : r.p("about");
		return ok();
	}

	private Object changePicture(StubServer.Req r, User me) {
		StubServer.Part f = r.file();
		String type = r.p("type");
		if (f == null || !("profilePicture".equals(type) || "coverProfilePicture".equals(type)))
			return invalid("type", "A picture and its type are needed.");
		String id = image(f.data(), f.type(), null);
		if (type.equals("profilePicture"))
			me.avatar = id;
		else
			me.cover = id;
		return ok();
	}

	private Object follow(StubServer.Req r, User me, boolean on) {
		User u = users.get(r.p("userId"));
		if (u == null)
			return msgErr("User not found.");
		if (u == me)
			return msgErr("User cannot follow itself.");
		Map<String, Object> block = peerBlock(me, u);
		if (on && block != null)
			return block;
		if (on && !me.following.add(u.id))
			return msgErr("Entity has already followed the to-be-followed entity.");
		if (on) {
			notify(u, "follower", me.id, me, "started following you.");
			publish("TOPICS/SINGLE/" + u.id + "/FollowUser",
					o("_", me.id, "unreadCount", unread(u, "follower"), "follower", o("id", me.id, "fullName", me.name())));
		} else {
			me.following.remove(u.id);
		}
		return ok("secondUser", o("followerCount", followers(u).size()));
	}

	private Object followList(StubServer.Req r, User me, boolean followers) {
		User u = target(r, "userId", me);
		if (u == null)
			return me == null ? err("authentication_required") : err("user_not_found");
		List<User> list = followers ? followers(u) : u.following.stream().map(users::get).collect(Collectors.toList());
		return ok(followers ? "followers" : "following", page(list, r.i("offset", 0), r.i("limit", 15)).stream().map(this::mini).collect(Collectors.toList()));
	}

	private static <T> List<T> page(List<T> list, int offset, int limit) {
		return list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + Math.max(limit, 0), list.size()));
	}

	private Object search(StubServer.Req r, User me) {
		String q = r.p("q") == null ? "" : r.p("q").toLowerCase();
		return ok("users", java.util.stream.Stream.concat(users.values().stream(), invitees.values().stream()).filter(u -> u != me && (u.name().toLowerCase().contains(q) || u.email.toLowerCase().contains(q)))
				.limit(30).map(this::mini).collect(Collectors.toList()));
	}

	private Object ignore(StubServer.Req r, User me, boolean on) {
		User u = users.get(r.p("userId"));
		if (u == null || u == me)
			return msgErr("User not found.");
		if (on)
			me.ignored.add(u.id);
		else
			me.ignored.remove(u.id);
		return ok();
	}

	private Object ignoredList(StubServer.Req r, User me) {
		int offset = r.i("offset", 0), limit = r.i("limit", 15);
		List<User> list = page(me.ignored.stream().map(users::get).collect(Collectors.toList()), offset, limit);
		return ok("ignored", list.stream().map(this::mini).collect(Collectors.toList()), "paging",
				o("next", r.base + r.path + "?access_token=" + r.p("access_token") + "&limit=" + limit + "&offset=" + (offset + list.size())));
	}

	private Object invite(StubServer.Req r, User me) {
		String email = r.p("email");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return msgErr("Invalid email.");
		if (byEmail(email) == null && invitees.values().stream().noneMatch(i -> i.email.equalsIgnoreCase(email))) {
			User u = new User();
			u.id = id();
			u.email = u.first = email;
			u.last = "";
			u.avatar = avatar(u);
			invitees.put(u.id, u);
		}
		return invite(email, me);
	}

	private Object invite(String email, User me) {
		return report("Invitation e-mail to " + email + " from " + me.email);
	}

	private List<Map<String, Object>> matches(List<String[]> contacts, User u) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (String[] c : contacts)
			if (c[0].equals("Email") ? c[1].trim().equalsIgnoreCase(u.email)
					: u.verified && digits(c[1]).length() >= 6 && (digits(c[1]).endsWith(u.number)))
				out.add(o("type", c[0], "value", c[1]));
		return out;
	}

	private Object syncContacts(StubServer.Req r, User me) {
		List<String[]> contacts = new ArrayList<>();
		Pattern p = Pattern.compile("contacts\\[(\\d+)\\]\\[type\\]");
		for (String k : r.params.keySet()) {
			Matcher m = p.matcher(k);
			String value = m.matches() ? r.p("contacts[" + m.group(1) + "][value]") : null;
			if (value != null && (r.p(k).equals("Email") || r.p(k).equals("Number")))
				contacts.add(new String[] { r.p(k), value });
		}
		me.contacts = contacts;
		List<Map<String, Object>> active = new ArrayList<>();
		for (User u : users.values()) {
			List<Map<String, Object>> found = u == me ? List.of() : matches(contacts, u);
			if (!found.isEmpty()) {
				Map<String, Object> m = mini(u);
				m.put("follow", me.following.contains(u.id));
				m.put("contact", found);
				active.add(m);
			}
		}
		return ok("active", active);
	}

	// tells users who have the newcomer's e-mail or (now confirmed) number in their synced contacts
	private void joined(User nu, String type) {
		for (User u : users.values()) {
			List<Map<String, Object>> found = u == nu ? List.of() : matches(u.contacts, nu);
			if (found.stream().anyMatch(c -> c.get("type").equals(type)) && (type.equals("Email") || found.stream().noneMatch(c -> c.get("type").equals("Email")))) {
				notify(u, "follower", nu.id, nu, "joined from your contacts.");
				publish("TOPICS/SINGLE/" + u.id + "/JoinedContactUser", o("_", nu.id, "unreadCount", unread(u, "follower"), "user", mini(nu), "contacts", found));
			}
		}
	}

	// ---- posts, comments, likes ----

	private boolean visible(Post p, User me) {
		return p.circle == 1 || me != null && (me.id.equals(p.owner) || p.circle == 2 && me.following.contains(p.owner));
	}

	private Post post(String id, User me) {
		return posts.stream().filter(p -> p.id.equals(id) && visible(p, me)).findFirst().orElse(null);
	}

	private Map<String, Object> post(Post p, User me) {
		User owner = users.get(p.owner);
		Map<String, Object> ownerJson = person(owner, me);
		return o("id", p.id, "type", p.type, "likeCount", p.likes.size(), "commentCount", p.comments.size(),
				"userHasLiked", me != null && p.likes.contains(me.id), "canDelete", me != null && me.id.equals(p.owner), "owner", ownerJson,
				"createdDate", p.created, "mentions", p.mentions.stream().map(users::get).map(u -> o("id", u.id, "isLoggedInUser", u == me,
						"profilePicture", pic(u.avatar))).collect(Collectors.toList()),
				"mood", p.mood, "body", p.body, "coordinate", o("location", p.location), "image", pic(p.image));
	}

	// newest first; offset = id of the last post shown (older ones follow) or, with update=1, of the newest (newer ones follow)
	private Map<String, Object> postPage(StubServer.Req r, User me, List<Post> list, String query, int defLimit, String countKey) {
		String offset = r.p("offset");
		boolean update = "1".equals(r.p("update"));
		int limit = r.i("limit", defLimit);
		List<Post> sel = new ArrayList<>();
		for (int i = list.size() - 1; i >= 0; i--)
			if (offset == null || (update ? list.get(i).id.compareTo(offset) > 0 : list.get(i).id.compareTo(offset) < 0))
				sel.add(list.get(i));
		List<Post> pg = page(sel, 0, limit);
		String next = update || pg.size() == sel.size() ? null : r.base + r.path + "?" + (me != null ? "access_token=" + r.p("access_token") + "&" : "")
				+ query + "limit=" + limit + "&offset=" + pg.get(pg.size() - 1).id;
		return ok(countKey, countKey.equals("count") ? pg.size() : list.size(), "posts", pg.stream().map(p -> post(p, me)).collect(Collectors.toList()),
				"paging", next == null ? null : o("next", next));
	}

	private Object userPosts(StubServer.Req r, User me) {
		User u = target(r, "userId", me);
		if (u == null)
			return me == null ? err("authentication_required") : err("user_not_found");
		List<Post> list = posts.stream().filter(p -> p.owner.equals(u.id) && visible(p, me)).collect(Collectors.toList());
		return postPage(r, me, list, r.p("userId") == null ? "" : "userId=" + u.id + "&", 10, "count_total");
	}

	private Object feed(StubServer.Req r, User me) {
		String type = r.p("type") == null ? "public" : r.p("type");
		List<String> c = r.all("coordinates[]");
		double lon = c.size() == 2 ? parse(c.get(0)) : Double.NaN, lat = c.size() == 2 ? parse(c.get(1)) : Double.NaN;
		List<Post> list = posts.stream().filter(p -> switch (type) {
		case "friends" -> me != null && (p.owner.equals(me.id) || me.following.contains(p.owner)) && visible(p, me);
		case "geo" -> p.lat != null && visible(p, me) && km(lat, lon, p.lat, p.lon) <= 50;
		default -> p.circle == 1;
		}).collect(Collectors.toList());
		return postPage(r, me, list, "type=" + type + "&", 30, "count");
	}

	private static double parse(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private Object getPost(StubServer.Req r, User me) {
		Post p = post(r.p("postId"), me);
		return p == null ? postNotFound() : ok("posts", post(p, me));
	}

	private String actTitle(String kind, String id, String title) {
		Act a = acts.stream().filter(x -> x.id().equals(id) || id == null && x.kind().equals(kind) && x.title().equals(title)).findFirst().orElse(null);
		if (a == null && !blank(title)) {
			a = new Act(id(), kind, title.trim());
			acts.add(a);
		}
		return a == null ? null : a.title();
	}

	private Object addPost(StubServer.Req r, User me) {
		Post p = new Post();
		p.type = r.i("type", 1); // 2 an ad (body: a link), 3 a shop item (body: the page StreamPostWebview opens)
		p.circle = r.i("circle", 1);
		if (p.circle != 1 && p.circle != 2 && p.circle != 4)
			return invalid("circle", "Unknown circle.");
		String where = actTitle("where", r.p("whereId"), r.p("where")), doing = actTitle("doing", r.p("doingId"), r.p("doing"));
		String with = r.p("with") == null ? null : acts.stream().filter(a -> a.id().equals(r.p("with"))).map(Act::title).findFirst().orElse(null);
		String body = List.of(doing == null ? "" : doing, with == null ? "" : with, r.p("body") == null ? "" : r.p("body").trim()).stream()
				.filter(s -> !s.isEmpty()).collect(Collectors.joining(" - "));
		String location = List.of(where == null ? "" : where, r.p("location") == null ? "" : r.p("location")).stream().filter(s -> !s.isEmpty())
				.collect(Collectors.joining(" - "));
		for (String m : r.all("mentions[]"))
			if (users.containsKey(m) && !p.mentions.contains(m))
				p.mentions.add(m);
		StubServer.Part f = r.file();
		if (f != null)
			p.image = image(f.data(), f.type(), null);
		List<String> c = r.all("coordinates[]");
		if (c.size() == 2 && !Double.isNaN(parse(c.get(0))) && !Double.isNaN(parse(c.get(1))) && (parse(c.get(0)) != 0 || parse(c.get(1)) != 0)) {
			p.lon = parse(c.get(0));
			p.lat = parse(c.get(1));
		}
		p.mood = blank(r.p("mood")) ? null : r.p("mood");
		p.body = body.isEmpty() ? null : body;
		p.location = location.isEmpty() ? null : location;
		if (p.mood == null && p.body == null && p.location == null && p.image == null && p.mentions.isEmpty())
			return invalid("body", "The post is empty.");
		p.id = id();
		p.owner = me.id;
		p.created = System.currentTimeMillis() / 1000;
		posts.add(p);
		for (String m : p.mentions)
			if (!m.equals(me.id) && visible(p, users.get(m)))
				notify(users.get(m), "notify", p.id, me, "mentioned you in a post.");
		return ok();
	}

	private Object deletePost(StubServer.Req r, User me) {
		return posts.removeIf(p -> p.id.equals(r.p("id")) && p.owner.equals(me.id)) ? ok() : postNotFound();
	}

	private Object like(StubServer.Req r, User me, boolean on) {
		Post p = post(r.p("postId"), me);
		if (p == null)
			return postNotFound();
		if (on && p.likes.add(me.id) && !p.owner.equals(me.id)) {
			User owner = users.get(p.owner);
			notify(owner, "notify", p.id, me, "liked your post.");
			publish("TOPICS/SINGLE/" + owner.id + "/LikePost", o("_", me.id, "unreadCount", unread(owner, "notify"), "post", o("id", p.id, "body", p.body),
					"liker", o("fullName", me.name())));
		} else if (!on) {
			p.likes.remove(me.id);
		}
		return ok();
	}

	private Object likers(StubServer.Req r, User me) {
		Post p = post(r.p("postId"), me);
		if (p == null)
			return postNotFound();
		List<String> ids = new ArrayList<>(p.likes);
		Collections.reverse(ids);
		List<Map<String, Object>> list = page(ids, r.i("offset", 0), r.i("limit", 20)).stream().map(id -> {
			Map<String, Object> m = mini(users.get(id));
			m.put("isLoggedInUser", me != null && me.id.equals(id));
			return m;
		}).collect(Collectors.toList());
		return ok("likers", list, "likeCounts", list.size());
	}

	private Map<String, Object> comment(Comment c, Post p, User me) {
		return o("id", c.id, "body", c.body, "created", c.created, "canDelete", me != null && (me.id.equals(c.poster) || me.id.equals(p.owner)),
				"poster", person(users.get(c.poster), me));
	}

	// first page = newest comments; offset = id of the oldest comment shown; ascending unless reverse=1
	private Object comments(StubServer.Req r, User me) {
		Post p = post(r.p("postId"), me);
		if (p == null)
			return postNotFound();
		String offset = r.p("offset");
		List<Comment> sel = p.comments.stream().filter(c -> offset == null || c.id.compareTo(offset) < 0).collect(Collectors.toList());
		List<Comment> pg = new ArrayList<>(sel.subList(Math.max(0, sel.size() - r.i("limit", 20)), sel.size()));
		if ("1".equals(r.p("reverse")))
			Collections.reverse(pg);
		return ok("count", pg.size(), "comments", pg.stream().map(c -> comment(c, p, me)).collect(Collectors.toList()));
	}

	private Object addComment(StubServer.Req r, User me) {
		Post p = post(r.p("postId"), me);
		if (p == null)
			return postNotFound();
		User owner = users.get(p.owner);
		Map<String, Object> block = peerBlock(me, owner);
		if (block != null)
			return block;
		if (blank(r.p("body")))
			return invalid("body", "The comment is empty.");
		Comment c = new Comment();
		c.id = id();
		c.poster = me.id;
		c.body = r.p("body");
		c.created = System.currentTimeMillis() / 1000;
		Set<String> told = new LinkedHashSet<>();
		told.add(owner.id);
		p.comments.forEach(x -> told.add(x.poster));
		told.remove(me.id);
		p.comments.add(c);
		for (String uid : told) {
			User u = users.get(uid);
			int type = uid.equals(owner.id) ? 1 : 2;
			notify(u, "notify", p.id, me, type == 1 ? "commented on your post." : "also commented on a post.");
			publish("TOPICS/SINGLE/" + uid + "/Comment", o("_", me.id, "unreadCount", unread(u, "notify"), "recipientType", type,
					"post", o("id", p.id, "body", p.body), "comment", o("body", c.body, "sender", o("fullName", me.name())), "comments", List.of(comment(c, p, u))));
		}
		return ok("fakeCommentId", r.p("fakeCommentId"), "commentId", c.id);
	}

	private Object deleteComment(StubServer.Req r, User me) {
		String id = r.p("id") == null ? "" : r.p("id");
		int dash = id.indexOf('-');
		Post p = dash < 0 ? null : post(id.substring(0, dash), me);
		if (p == null)
			return postNotFound();
		boolean gone = p.comments.removeIf(c -> c.id.equals(id.substring(dash + 1)) && (c.poster.equals(me.id) || p.owner.equals(me.id)));
		return gone ? ok() : msgErr("Comment not found.");
	}

	private List<Map<String, Object>> moods() {
		if (moods == null) {
			moods = new ArrayList<>();
			try (var files = Files.list(Path.of(System.getProperty("stub.res", "src/main/res/values")))) {
				String xml = files.filter(f -> f.toString().endsWith(".xml")).map(f -> {
					try {
						return Files.readString(f);
					} catch (java.io.IOException e) {
						return "";
					}
				}).collect(Collectors.joining());
				List<String> keys = array(xml, "mood_keys"), names = array(xml, "mood_names");
				for (int i = 0; i < keys.size(); i++)
					moods.add(o("id", keys.get(i), "name", i < names.size() ? names.get(i) : keys.get(i)));
			} catch (java.io.IOException e) {
				StubServer.log("No mood list: " + e);
			}
		}
		return moods;
	}

	private static List<String> array(String xml, String name) {
		Matcher m = Pattern.compile("<string-array name=\"" + name + "\"[^>]*>(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
		List<String> out = new ArrayList<>();
		if (m.find())
			for (Matcher i = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL).matcher(m.group(1)); i.find();)
				out.add(i.group(1).trim());
		return out;
	}

	private List<Map<String, Object>> actList(String kind, String q, User me) {
		if (kind.equals("with"))
			return (q == null ? me.following.stream().map(users::get) : users.values().stream().filter(u -> u != me && u.name().toLowerCase().contains(q)))
					.map(u -> o("id", u.id, "title", u.name(), "type", "user")).collect(Collectors.toList());
		List<Map<String, Object>> out = new ArrayList<>();
		for (int i = acts.size() - 1; i >= 0 && out.size() < 30; i--)
			if (acts.get(i).kind().equals(kind) && (q == null || acts.get(i).title().toLowerCase().contains(q)))
				out.add(o("id", acts.get(i).id(), "title", acts.get(i).title()));
		return out;
	}

	private Object actsInit(User me) {
		return ok("acts", o("where", actList("where", null, me), "doing", actList("doing", null, me), "with", actList("with", null, me), "moods", moods()));
	}

	private Object actsFetch(StubServer.Req r, User me) {
		String type = r.p("type");
		if (!"where".equals(type) && !"doing".equals(type) && !"with".equals(type))
			return invalid("type", "Unknown type.");
		return ok("acts", actList(type, r.p("title") == null ? "" : r.p("title").toLowerCase(), me));
	}

	// ---- notifications ----

	private Object notifications(StubServer.Req r, User me) {
		String group = "follower".equals(r.p("group")) ? "follower" : "notify", direct = r.p("direct");
		double offset = r.p("offset") == null ? Double.NaN : parse(r.p("offset"));
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = notifs.size() - 1; i >= 0 && list.size() < r.i("limit", Integer.MAX_VALUE); i--) {
			Notif n = notifs.get(i);
			if (n.user.equals(me.id) && n.group.equals(group) && (Double.isNaN(offset) || ("gt".equals(direct) ? n.date > offset : n.date < offset)))
				list.add(o("id", n.id, "resourceId", n.resource, "date", n.date, "status", n.status, "message", n.message, "audience", mini(users.get(n.actor))));
		}
		return ok("notification", o("count", list.size(), "notify", list));
	}

	private Object setFlag(StubServer.Req r, User me) {
		Set<String> ids = new HashSet<>(r.all("ids[]"));
		for (Notif n : notifs)
			if (n.user.equals(me.id) && ids.contains(n.id))
				n.status = 0;
		return ok();
	}

	// ---- discussions ----

	private boolean seen(Msg m, Disc d, User u) {
		Integer from = d.members.get(u.id);
		return from != null && m.seq > from && !m.deletedFor.contains(u.id);
	}

	private List<Msg> seen(Disc d, User u) {
		return d.msgs.stream().filter(m -> seen(m, d, u)).collect(Collectors.toList());
	}

	private User other(Disc d, User me) {
		return d.members.keySet().stream().filter(id -> !id.equals(me.id)).map(users::get).findFirst().orElse(me);
	}

	private static String messageImageUrl(String image, String token) {
		return "http://chatservice.example/apps/appchat/discussion/image?size=big&id=" + image + "&access_token=" + (token == null ? "" : token);
	}

	private Map<String, Object> message(Msg m, User viewer, String token) {
		User s = users.get(m.sender);
		Map<String, Object> j = o("messageId", m.id, "sequenceNumber", m.seq, "type", m.type, "body", m.body, "datetime", tm(m.ms),
				"isCurrentUser", viewer != null && viewer.id.equals(m.sender),
				"sender", o("id", s.id, "model", "User", "fullName", s.name(), "profilePicture", pic(s.avatar)));
		if (m.image != null)
			j.put("image", o("url", messageImageUrl(m.image, token)));
		if (m.sticker != null)
			j.put("sticker", o("id", m.sticker, "packId", m.pack));
		return j;
	}

	private Map<String, Object> participant(User u) {
		Map<String, Object> m = mini(u);
		m.put("model", "User");
		return m;
	}

	private Disc disc(StubServer.Req r, User me) {
		Disc d = discs.get(r.p("discussionId"));
		return d != null && d.members.containsKey(me.id) ? d : null;
	}

	private static Map<String, Object> notMember() {
		return o("status", "error", "error", "not_member", "message", "Discussion not found.");
	}

	private Object discussions(User me) {
		List<Disc> list = discs.values().stream().filter(d -> d.members.containsKey(me.id) && (d.type == 2 || !seen(d, me).isEmpty()))
				.sorted((a, b) -> Long.compare(b.updated, a.updated)).collect(Collectors.toList());
		List<Map<String, Object>> out = new ArrayList<>();
		for (Disc d : list) {
			List<Msg> msgs = seen(d, me);
			Msg last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
			User other = other(d, me), sender = last == null ? null : users.get(last.sender);
			Map<String, Object> op = participant(other);
			op.put("isIgnored", ignored(me, other));
			out.add(o("id", d.id, "title", d.type == 1 ? other.name() : d.title, "updatedDate", tm(d.updated), "discussionType", d.type,
					"membershipStatus", 2, "isReply", last != null && last.sender.equals(me.id), "canReply", true, "otherParticipant", d.type == 1 ? op : null,
					"lastMessage", last == null ? null : o("type", last.type, "body", last.body, "sender", o("id", sender.id, "profilePicture", pic(sender.avatar)))));
		}
		return ok("discussions", out);
	}

	// first page = newest messages; offset = oldest sequence number shown, or with update=1 the newest
	private Object view(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		if (d == null)
			return notMember();
		int offset = r.i("offset", -1);
		boolean update = "1".equals(r.p("update"));
		List<Msg> sel = seen(d, me).stream().filter(m -> offset < 0 || (update ? m.seq > offset : m.seq < offset)).collect(Collectors.toList());
		if (!update)
			sel = sel.subList(Math.max(0, sel.size() - r.i("limit", 30)), sel.size());
		return ok("discussionId", d.id, "count", sel.size(),
				"messages", sel.stream().map(m -> message(m, me, r.p("access_token"))).collect(Collectors.toList()));
	}

	private Object sequence(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		if (d == null)
			return notMember();
		int lower = r.i("lower", 0), upper = r.i("upper", Integer.MAX_VALUE);
		return ok("messages", seen(d, me).stream().filter(m -> m.seq > lower && m.seq < upper).map(m -> message(m, me, r.p("access_token")))
				.collect(Collectors.toList()));
	}

	private Object info(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		return d == null ? notMember() : ok("participants", d.members.keySet().stream().map(users::get).map(this::participant).collect(Collectors.toList()));
	}

	private Object send(StubServer.Req r, User me, String kind) {
		Disc d = disc(r, me);
		if (d == null)
			return notMember();
		Map<String, Object> block = d.type == 1 ? peerBlock(me, other(d, me)) : null;
		if (block != null)
			return block;
		Msg m = new Msg();
		m.body = r.p("body") == null ? "" : r.p("body");
		if (kind.equals("send")) {
			if (m.body.isBlank())
				return invalid("body", "The message is empty.");
			m.type = "Text";
		} else if (kind.equals("sendimage")) {
			StubServer.Part f = r.file();
			if (f == null)
				return invalid("image", "An image is needed.");
			m.type = "Image";
			m.image = image(f.data(), f.type(), d.id);
		} else {
			Pack p = pack(r.p("stickerPackId"));
			if (r.p("stickerId") == null || p != null && stickerIndex(p, r.p("stickerId")) < 0)
				return invalid("stickerId", "Unknown sticker.");
			if (p != null && !p.price().equals("0"))
				return o("status", "error", "error", "not_purchased", "message", "This sticker pack is not purchased.");
			m.type = "Sticker";
			m.body = "";
			m.pack = r.p("stickerPackId");
			m.sticker = r.p("stickerId");
		}
		m.id = id();
		m.sender = me.id;
		m.seq = ++d.seq;
		m.ms = System.currentTimeMillis();
		d.updated = m.ms;
		d.msgs.add(m);
		if (d.type == 1) {
			User to = other(d, me);
			publish("TOPICS/SINGLE/" + to.id + "/New2ParticipantMessage", o("_", me.id, "discussion", o("id", d.id), "message", message(m, to, latestToken(to.id))));
		} else {
			publish("TOPICS/GROUP/discussion/" + d.id + "/NewMessage", o("_", me.id, "discussion", o("id", d.id), "message", message(m, null, null)));
		}
		Map<String, Object> sent = o("id", m.id, "sequenceNumber", m.seq, "sentDate", tm(m.ms));
		if (m.image != null)
			sent.put("image", o("url", messageImageUrl(m.image, r.p("access_token"))));
		if (m.sticker != null)
			sent.put("sticker", o("id", m.sticker, "packId", m.pack, "url", STICKER + "view?packid=" + m.pack + "&stickerid=" + m.sticker
					+ "&platform=" + (r.p("platform") == null ? "" : r.p("platform"))));
		return ok("discussionId", d.id, "dummyId", r.p("dummyId"), "message", sent);
	}

	private List<User> participants(StubServer.Req r, User me) {
		return r.all("participants[]").stream().distinct().map(users::get).filter(u -> u != null && u != me).collect(Collectors.toList());
	}

	private void joinGroup(Disc d, User u, User by) {
		publish("TOPICS/SINGLE/" + u.id + "/YouJoined", o("_", by.id, "discussion", o("id", d.id, "info", o("title", d.title, "updatedDate", tm(d.updated),
				"discussionType", 2, "membershipStatus", 2, "isRead", false, "isReply", false))));
		publish("TOPICS/SINGLE/" + u.id + "/Subscribe", o("_", by.id, "topic", "TOPICS/GROUP/discussion/" + d.id + "/#"));
	}

	private Object create(StubServer.Req r, User me) {
		List<User> with = participants(r, me);
		if (with.isEmpty())
			return invalid("participants", "Nobody to talk with.");
		if (with.size() == 1) {
			User u = with.get(0);
			Map<String, Object> block = peerBlock(me, u);
			if (block != null)
				return block;
			Disc d = discs.values().stream().filter(x -> x.type == 1 && x.members.containsKey(me.id) && x.members.containsKey(u.id)).findFirst().orElse(null);
			if (d == null) {
				d = newDisc(1, null);
				d.members.put(me.id, 0);
				d.members.put(u.id, 0);
			}
			return ok("id", d.id, "title", u.name());
		}
		String title = blank(r.p("title")) ? with.stream().map(u -> u.first).collect(Collectors.joining(", ")) : r.p("title").trim();
		Disc d = newDisc(2, title);
		d.members.put(me.id, 0);
		publish("TOPICS/SINGLE/" + me.id + "/Subscribe", o("_", me.id, "topic", "TOPICS/GROUP/discussion/" + d.id + "/#"));
		for (User u : with) {
			d.members.put(u.id, 0);
			joinGroup(d, u, me);
		}
		return ok("id", d.id, "title", d.title);
	}

	private Disc newDisc(int type, String title) {
		Disc d = new Disc();
		d.id = id();
		d.type = type;
		d.title = title;
		d.updated = System.currentTimeMillis();
		discs.put(d.id, d);
		return d;
	}

	private Object inviteToGroup(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		if (d == null || d.type != 2)
			return notMember();
		for (User u : participants(r, me))
			if (!d.members.containsKey(u.id)) {
				d.members.put(u.id, d.seq);
				publish("TOPICS/GROUP/discussion/" + d.id + "/UserJoined", o("_", me.id, "discussion", o("id", d.id), "user", participant(u)));
				joinGroup(d, u, me);
			}
		return ok();
	}

	private Object deleteMessages(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		if (d == null)
			return notMember();
		Set<String> ids = new HashSet<>(r.all("messageIds[]"));
		if (r.p("messageId") != null)
			ids.add(r.p("messageId"));
		d.msgs.stream().filter(m -> ids.contains(m.id)).forEach(m -> m.deletedFor.add(me.id));
		return ok();
	}

	private Object leave(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		if (d == null)
			return notMember();
		if (d.type == 1) {
			d.members.put(me.id, d.seq);
		} else {
			d.members.remove(me.id);
			publish("TOPICS/GROUP/discussion/" + d.id + "/UserLeft", o("_", me.id, "discussion", o("id", d.id), "user", o("id", me.id)));
			publish("TOPICS/SINGLE/" + me.id + "/Unsubscribe", o("_", me.id, "topic", "TOPICS/GROUP/discussion/" + d.id + "/#"));
			if (d.members.isEmpty())
				discs.remove(d.id);
		}
		return ok("id", d.id);
	}

	private Object rename(StubServer.Req r, User me) {
		Disc d = disc(r, me);
		if (d == null || d.type != 2)
			return notMember();
		if (blank(r.p("title")))
			return invalid("title", "The title is empty.");
		d.title = r.p("title").trim();
		publish("TOPICS/GROUP/discussion/" + d.id + "/TitleChanged", o("_", me.id, "discussion", o("id", d.id, "title", d.title)));
		return ok("newTitle", d.title);
	}

	// message images are shown only to members of their discussion, through the token the URL carries
	private Object messageImage(StubServer.Req r, User me) {
		Image i = images.get(r.p("id") == null ? "" : r.p("id"));
		if (i == null || i.disc() == null)
			return image((String) null);
		if (me == null)
			return new StubServer.Raw(401, "application/json", Json.str(err("authentication_required")).getBytes());
		Disc d = discs.get(i.disc());
		if (d == null || !d.members.containsKey(me.id))
			return new StubServer.Raw(403, "application/json", Json.str(notMember()).getBytes());
		return r.method.equals("POST") ? ok() : new StubServer.Raw(200, i.type(), i.data());
	}

	// ---- stickers (the shop's packs are the only data the server starts with) ----

	private Pack pack(String id) {
		return packs.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
	}

	private static int stickerIndex(Pack p, String sticker) {
		for (int i = 1; i <= p.stickers(); i++)
			if (("s" + i).equals(sticker))
				return i;
		return -1;
	}

	private Map<String, Object> packJson(Pack p, String platform, boolean list) {
		String img = STICKER + "image?id=" + p.id() + "&platform=" + (platform == null ? "" : platform) + "&name=";
		Map<String, Object> m = o("id", p.id(), "title", p.title(), "description", p.description(), "price", p.price(), "isPurchased", false);
		if (list)
			m.put("download", o("url", STICKER + "download?id=" + p.id() + "&platform=" + (platform == null ? "" : platform)));
		m.put("coverImage", o("url", img + "cover"));
		m.put("coverFrameImage", o("url", img + "frame"));
		m.put("contactImage", o("url", img + "contact"));
		m.put("thumbnailImage", o("url", img + "thumbnail"));
		return m;
	}

	private Object stickerList(StubServer.Req r) {
		String filter = r.p("filter");
		List<Pack> sel = packs.stream().filter(p -> "paid".equals(filter) ? !p.price().equals("0") : "promoted".equals(filter) ? p.promoted()
				: !"free".equals(filter) || p.price().equals("0")).collect(Collectors.toList());
		int from = sel.indexOf(pack(r.p("offset"))) + 1;
		List<Map<String, Object>> out = page(sel, from, r.i("limit", sel.size())).stream().map(p -> packJson(p, r.p("platform"), true))
				.collect(Collectors.toList());
		return ok("count", out.size(), "stickers", out);
	}

	private Object stickerInfo(StubServer.Req r) {
		Pack p = pack(r.p("id"));
		if (p == null)
			return msgErr("Sticker pack not found.");
		Map<String, Object> m = ok();
		m.putAll(packJson(p, r.p("platform"), false));
		return m;
	}

	private static int size(String platform) {
		String dpi = platform == null ? "" : platform.substring(platform.indexOf('_') + 1);
		return switch (dpi) {
		case "ldpi" -> 48;
		case "mdpi" -> 64;
		case "hdpi" -> 96;
		case "xxhdpi" -> 192;
		case "xxxhdpi" -> 256;
		default -> 128;
		};
	}

	private static byte[] sticker(Pack p, int i, String platform) {
		return StubServer.png(size(platform), size(platform), java.awt.Color.HSBtoRGB(p.hue() + i * 0.07f, 0.75f, 0.95f), 1 + i % 5);
	}

	private Object stickerPng(Pack p, String name, String platform) {
		if (p == null || name == null)
			return image((String) null);
		int c = java.awt.Color.HSBtoRGB(p.hue(), 0.6f, 0.9f);
		byte[] png = switch (name) {
		case "cover" -> StubServer.png(320, 160, c, 0);
		case "frame" -> StubServer.png(480, 200, c, 0);
		case "contact", "thumbnail" -> StubServer.png(96, 96, c, 1);
		default -> stickerIndex(p, name) < 0 ? null : sticker(p, stickerIndex(p, name), platform);
		};
		return png == null ? image((String) null) : new StubServer.Raw(200, "image/png", png);
	}

	// a paid pack is never purchased here (billing stand-in), so only free packs download
	private Object stickerZip(StubServer.Req r) {
		Pack p = pack(r.p("id"));
		if (p == null)
			return image((String) null);
		if (!p.price().equals("0"))
			return new StubServer.Raw(403, "application/json", Json.str(o("status", "error", "error", "not_purchased")).getBytes());
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int i = 1; i <= p.stickers(); i++)
			files.put("s" + i + ".png", sticker(p, i, r.p("platform")));
		return new StubServer.Raw(200, "application/zip", StubServer.zip(files));
	}

	// the package of the published version: the operator's -Dstubserver.apk=<path>, else the one the build makes
	private static Object apk() {
		try {
			return new StubServer.Raw(200, "application/vnd.android.package-archive",
					Files.readAllBytes(Path.of(System.getProperty("stubserver.apk", "target/resources.ap_"))));
		} catch (java.io.IOException e) {
			return new StubServer.Raw(404, "application/json", Json.str(o("status", "error", "error", "not_found")).getBytes());
		}
	}

	// the published version is the manifest's, unless the server is started with -Dstubserver.versionCode=<newer>
	private static String versionCode() {
		if (System.getProperty("stubserver.versionCode") != null)
			return System.getProperty("stubserver.versionCode");
		try {
			Matcher m = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(Files.readString(Path.of("src/main/AndroidManifest.xml")));
			return m.find() ? m.group(1) : "0";
		} catch (java.io.IOException e) {
			return "0";
		}
	}
}
