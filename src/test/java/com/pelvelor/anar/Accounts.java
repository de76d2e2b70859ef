package com.pelvelor.anar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test set-up shared by the job tests: the device (an ANDROID_ID, playable raw sounds), users made on the
 * stand-in server, and the device signed in through OAuthHandler's own silent sign-in, as Login leaves it.
 */
final class Accounts {
	static final String API = "http://api.example/apps/appanar/";
	private static final AtomicInteger SEQ = new AtomicInteger();

	/** A user made on the server: e-mail, password, id, phone number (without the country code). */
	static final class User {
		String email, password = "secret1", id, number, first, last;
	}

	/** A provider of the device's data that only answers what a test gives it (Robolectric.setupContentProvider). */
	abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void device(Context ctx) {
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
		// granted at install for a target SDK of 22; the home screen asks for it otherwise
		shadowOf((android.app.Application) ctx.getApplicationContext()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static String post(String url, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The last code the server "sent by SMS" to the number (it writes them to its log). */
	static String smsCode(String phone) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/stub-server.log"));
		for (int i = lines.size() - 1; i >= 0; i--)
			if (lines.get(i).startsWith("SMS to " + phone + ": "))
				return lines.get(i).substring(("SMS to " + phone + ": ").length()).trim();
		throw new AssertionError("no code sent to " + phone);
	}

	/** A new user with a confirmed phone number (+98...). */
	static User newUser(String first) throws Exception {
		User u = new User();
		int n = SEQ.incrementAndGet();
		u.first = first;
		u.last = "Tester";
		u.email = first.toLowerCase() + n + "." + System.nanoTime() + "@mail.example";
		u.number = "912" + String.format("%07d", (System.nanoTime() / 1000 + n) % 10000000);
		JSONObject j = new JSONObject(post(API + "user/signup", "email", u.email, "password", u.password, "firstName", first,
				"lastName", u.last, "gender", "1", "numberCode", "98", "number", u.number, "clientId", "test"));
		u.id = j.getJSONObject("user").getString("id");
		post(API + "user/number/verify?access_token=" + j.getString("access_token"), "code", smsCode("+98" + u.number));
		return u;
	}

	/** A token of u's own, for a second user acting through the server. */
	static String token(User u) throws Exception {
		return new JSONObject(post(API + "user/login", "email", u.email, "password", u.password, "clientId", "other")).getString("access_token");
	}

	/** Signs the device in as u: Login's stored credentials, then OAuthHandler.tokenChecker(). */
	static void signIn(Context ctx, User u) {
		ctx.getSharedPreferences("anar_logins", 0).edit().putString("LOGINEMAIL", u.email).putString("LOGINPASS", u.password).commit();
		ctx.getSharedPreferences("anar_tokens", 0).edit().remove("access_token").commit(); // so that the wait below is for u's token
		final OAuthHandler oauth = new OAuthHandler(ctx);
		oauth.tokenChecker();
		waitFor(() -> oauth.tokenReturn() != null);
	}

	/** Builds the activity with its AsyncTasks held until after its first frame (menu, layout), then runs them: the server answers later, as on a device. */
	static <T extends Activity> T afterFirstFrame(Class<T> type, Intent intent) {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		return activity;
	}

	/** Runs the main looper until cond holds (AsyncTask and OAuthHandler work runs on real threads). */
	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
