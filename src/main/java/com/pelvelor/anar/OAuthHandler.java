/*
 * Sends the app's account and post requests as HTTP POSTs, each on its own ServerCall thread, and
 * turns the JSON reply into an integer or Bundle message for whatever handler is set in
 * oAuthHandler. Form bodies come from form, multipart bodies from addText plus image parts, and a
 * null reply stands for any transport or parse failure. A successful sign in or sign up goes
 * through saveToken, which stores the token that tokenReturn reads and later calls put in their
 * URLs. When a request with a token in its URL gets authentication_required back, ServerCall signs
 * in again with the stored login.
 */
package com.pelvelor.anar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the access token in "anar_tokens" and sends the account and post requests. Each request
 * runs on its own thread; its outcome goes to oAuthHandler as a message code.
 */
public class OAuthHandler {

	/**
	 * Base of every request except ignore, which posts to its own host.
	 */
	private static final String API_URL = "https://api.example/apps/appanar/";
	private static final ContentType TEXT = ContentType.create("application/text", Charset.forName("UTF-8"));
	private static final List<String> SIGNUP_ERRORS = Arrays.asList("email_exists", "number_exists",
			"lastname_not_alphabetic", "firstname_not_alphabetic", "wrong_number", "number_error");
	/**
	 * Parallel to SIGNUP_ERRORS by index: email_exists gives 6, number_exists 8,
	 * lastname_not_alphabetic 9, firstname_not_alphabetic 10, wrong_number 11, number_error 12.
	 */
	private static final int[] SIGNUP_CODES = { 6, 8, 9, 10, 11, 12 };

	// ban end in epoch seconds, set before code 4 of doSignIn
	public static String bannedUntil;
	/**
	 * Read on the request thread only when the reply arrives, so the handler set at that moment
	 * receives the result; if it is null the result is dropped.
	 */
	public Handler oAuthHandler;
	private Context mContext;

	public OAuthHandler(Context context) {
		mContext = context;
	}

	public String tokenReturn() {
		return mContext.getSharedPreferences("anar_tokens", Context.MODE_PRIVATE).getString("access_token", null);
	}

	// signs in again with the stored login: 1000 when a fresh token is stored, 3 wrong login, 4 no connection
	public void tokenChecker() {
		SharedPreferences anarLogins = mContext.getSharedPreferences("anar_logins", Context.MODE_PRIVATE);
		// Without a stored e-mail nothing is sent and no message follows.
		if (anarLogins.getString("LOGINEMAIL", null) == null) {
			return;
		}
		new ServerCall(API_URL + "user/login", form("email", anarLogins.getString("LOGINEMAIL", null),
				"password", anarLogins.getString("LOGINPASS", null), "clientId", new NetworkHandler(mContext).generateClientId())) {
			@Override
			void result(JSONObject j) throws JSONException {
				// Any reply without success status, including a ban or a code-required error, maps
				// to 3.
				send(j == null ? 4 : saveToken(j) ? 1000 : 3);
			}
		}.start();
	}

	public void loginPrompt(String title, String body, String loginButton, String cancelButton) {
		NetworkHandler.promptDialog(mContext, title, body, loginButton, cancelButton, new Intent(mContext, Login.class));
	}

	public String replaceUriParam(Uri uri, String key, String value) {
		StringBuilder query = new StringBuilder();
		String encodedQuery = uri.getEncodedQuery();
		// A URI without a query starts from an empty list; every existing parameter named key is
		// dropped, and the others keep their order and their encoding.
		for (String param : encodedQuery == null ? new String[0] : encodedQuery.split("&")) {
			if (!param.split("=")[0].equals(key)) {
				query.append(param).append('&');
			}
		}
		// The new value always goes last: query a=1&b=2 with key a and value "x y" becomes
		// b=2&a=x%20y.
		query.append(key).append('=').append(Uri.encode(value));
		return uri.buildUpon().encodedQuery(query.toString()).build().toString();
	}

	// 2 ok, 3 banned forever, 4 banned until bannedUntil, 5 wrong login, 6 no connection, 8 login code needed
	public void doSignIn(String email, String password, String clientId) {
		new ServerCall(API_URL + "user/login", form("email", email, "password", password, "clientId", clientId)) {
			@Override
			void result(JSONObject j) throws JSONException {
				if (j == null) {
					send(6);
				} else if (saveToken(j)) {
					send(2);
				} else if (j.optString("error").equals("user_banned")) {
					// A ban with bannedUntil null or missing gives code 3; the field is written
					// before the message is sent, so the handler can read it on code 4.
					bannedUntil = j.isNull("bannedUntil") ? null : j.getString("bannedUntil");
					send(bannedUntil == null ? 3 : 4);
				} else {
					// Any other error, or none at all, counts as a wrong login.
					send(j.optString("error").equals("login_code_required") ? 8 : 5);
				}
			}
		}.start();
	}

	// on success the login form gets the e-mail and the new password back
	public void doChangePassWord(final String email, final String password, String code, String phone) {
		new ServerCall(API_URL + "user/forgotpass/change", form("email", email, "password", password, "code", code, "phone", phone)) {
			@Override
			void result(JSONObject j) throws JSONException {
				if (j == null) {
					send(6);
				} else if (isSuccess(j)) {
					Bundle data = new Bundle();
					data.putString("userName", email);
					data.putString("passWord", password);
					send(data);
				} else {
					// A success sends a Bundle message whose what is 0; any other reply sends 8.
					send(8);
				}
			}
		}.start();
	}

	public void doSignUp(String email, String password, String firstName, String lastName, String gender,
			String clientId, String numberCode, String number) {
		doSignUp(email, password, firstName, lastName, gender, null, clientId, numberCode, number);
	}

	// 5 ok, 4 no connection, otherwise the code of the server's error (SIGNUP_ERRORS)
	public void doSignUp(String email, String password, String firstName, String lastName, String gender,
			File photo, String clientId, String numberCode, String number) {
		MultipartEntityBuilder entity = addText(MultipartEntityBuilder.create(), "email", email, "password", password,
				"firstName", firstName, "lastName", lastName, "gender", gender, "clientId", clientId,
				"numberCode", numberCode, "number", number);
		// The photo goes as a JPEG part named profilePicture, carrying the file's own name.
		if (photo != null) {
			entity.addBinaryBody("profilePicture", photo, ContentType.create("image/jpeg"), photo.getName());
		}
		new ServerCall(API_URL + "user/signup", entity.build()) {
			@Override
			void result(JSONObject j) throws JSONException {
				if (j == null) {
					send(4);
				} else if (saveToken(j)) {
					send(5);
				} else {
					int error = SIGNUP_ERRORS.indexOf(j.optString("error"));
					// An unknown error, or none, maps to 4, the same code as no connection.
					send(error < 0 ? 4 : SIGNUP_CODES[error]);
				}
			}
		}.start();
	}

	// 2 ok, 4 try again, 6 no connection
	public void doLogout(String token, String clientId) {
		call(API_URL + "user/logout?access_token=" + token, form("clientId", clientId), 2, 4, 6);
	}

	public void makePost(String token, String type, String mood, double longitude, double latitude, String location,
			String whereKey, String where, String whereId, String doingKey, String doing, String doingId,
			String with, String body, String circle, String[] mentions) {
		makePost(token, type, mood, longitude, latitude, location, null, whereKey, where, whereId, doingKey, doing,
				doingId, with, body, circle, mentions);
	}

	// 7 ok, 8 invalid data, 5 try again, 4 no connection; coordinates go only with a pinned location
	public void makePost(String token, String type, String mood, double longitude, double latitude, String location,
			File photo, String whereKey, String where, String whereId, String doingKey, String doing, String doingId,
			String with, String body, String circle, String[] mentions) {
		// whereKey and doingKey name their fields and the matching Id fields: whereKey "place"
		// sends place and placeId. Pairs with a null value are left out.
		MultipartEntityBuilder entity = addText(MultipartEntityBuilder.create(), "type", type, "mood", mood,
				whereKey, where, whereKey + "Id", whereId, doingKey, doing, doingKey + "Id", doingId,
				"with", with, "body", body, "circle", circle);
		// Longitude is added before latitude, both under coordinates[], so the server receives
		// them in that order.
		if (location != null) {
			addText(entity, "coordinates[]", String.valueOf(longitude), "coordinates[]", String.valueOf(latitude),
					"location", location);
		}
		if (photo != null) {
			entity.addBinaryBody("image", photo, ContentType.create("image/jpeg"), photo.getName());
		}
		// One mentions[] part per entry; mentions must not be null, and an empty array adds no
		// parts.
		for (String mention : mentions) {
			addText(entity, "mentions[]", mention);
		}
		new ServerCall(API_URL + "post/add?access_token=" + token, entity.build()) {
			@Override
			void result(JSONObject j) throws JSONException {
				// A failure whose validationErrors is null or missing is reported as 5, try again;
				// one that has them is 8, invalid data.
				send(j == null ? 4 : isSuccess(j) ? 7 : j.isNull("validationErrors") ? 5 : 8);
			}
		}.start();
	}

	// type "profilePicture" or "coverProfilePicture": 30 / 31 changed, 32 failed, 4 no connection
	public void changePicture(String token, String type, File picture) {
		MultipartEntityBuilder entity = addText(MultipartEntityBuilder.create(), "type", type);
		entity.addBinaryBody("image", picture, ContentType.create("image/jpeg"), picture.getName());
		// Any type other than profilePicture reports success as 31.
		call(API_URL + "user/changepicture?access_token=" + token, entity.build(),
				type.equals("profilePicture") ? 30 : 31, 32, 4);
	}

	// Bundle "return_code": 1004 blocked, 1005 block failed
	public void blockUser(String userId) {
		ignore("ignore", userId, 1004, 1005);
	}

	// Bundle "return_code": 1003 unblocked, 1006 unblock failed
	public void unBlockUser(String userId) {
		ignore("unignore", userId, 1003, 1006);
	}

	// type "Post", "Comment" or "Message"
	public void abuseReport(String token, String id, String type) {
		new ServerCall(API_URL + "abuse/report?access_token=" + token, form("id", id, "type", type)).start();
	}

	public void Like(String token, String postId) {
		new ServerCall(API_URL + "post/like?access_token=" + token, form("postId", postId)).start();
	}

	public void Unlike(String token, String postId) {
		new ServerCall(API_URL + "post/unlike?access_token=" + token, form("postId", postId)).start();
	}

	// 7 sent, 5 try again, 4 no connection
	public void sendAnarInvitation(String token, String email) {
		call(API_URL + "user/invite?access_token=" + token, form("email", email), 7, 5, 4);
	}

	// 35 sent, 36 failed
	public void sendProfileAnarInvitation(String token, String userId) {
		// No connection also reports 36, so receivers cannot tell it from a refusal.
		call(API_URL + "user/inviteprofile?access_token=" + token, form("userId", userId), 35, 36, 36);
	}

	// marks notifications read, 39 on success
	public void setNotifFlag(String token, String[] ids) {
		// Each id becomes its own ids[] pair: ids {"a","b"} give ids[]=a&ids[]=b.
		String[] params = new String[ids.length * 2];
		for (int i = 0; i < ids.length; i++) {
			params[i * 2] = "ids[]";
			params[i * 2 + 1] = ids[i];
		}
		new ServerCall(API_URL + "notification/setflag?access_token=" + token, form(params)) {
			@Override
			void result(JSONObject j) throws JSONException {
				// Failure and no connection send nothing.
				if (isSuccess(j)) {
					send(39);
				}
			}
		}.start();
	}

	private void ignore(String action, String userId, final int success, final int failure) {
		// Posts to a different host than API_URL and reads the stored token itself instead of
		// taking one as an argument.
		new ServerCall("https://service.example/apps/appanar/user/" + action + "?access_token=" + tokenReturn(), form("userId", userId)) {
			@Override
			void result(JSONObject j) throws JSONException {
				// The Bundle message's what is obtainMessage's default 0, so receivers tell it
				// apart by return_code.
				Bundle data = new Bundle();
				data.putInt("return_code", isSuccess(j) ? success : failure);
				if (isSuccess(j)) {
					DatabaseHelper db = new DatabaseHelper(mContext);
					db.open();
					// On success the discussion with that user is marked ignored (1) or not (0) in
					// the local database, which is opened and closed around this single update.
					db.updateDiscussionIgnored(action.equals("ignore") ? 1 : 0, userId);
					db.close();
				}
				send(data);
			}
		}.start();
	}

	private void call(String url, HttpEntity entity, final int success, final int failure, final int noConnection) {
		new ServerCall(url, entity) {
			@Override
			void result(JSONObject j) throws JSONException {
				// A null reply gives noConnection, a success status gives success, and anything
				// else gives failure.
				send(j == null ? noConnection : isSuccess(j) ? success : failure);
			}
		}.start();
	}

	// stores the token, user id, verification state and a confirmed number (as ConfirmPhoneNumber does) of a successful sign in or sign up
	private boolean saveToken(JSONObject j) throws JSONException {
		if (!isSuccess(j)) {
			return false;
		}
		// If user.id, isVerifiedNumber or access_token is missing, a JSONException leaves result
		// and is caught in ServerCall.run, so no code is sent; the token is written last, after
		// the user data is committed.
		SharedPreferences.Editor user = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE).edit()
				.putString("userId", j.getJSONObject("user").getString("id"))
				.putString("isVerifiedNumber", String.valueOf(j.getBoolean("isVerifiedNumber")));
		// Country code and number are stored only together, and only when countryCode is present
		// and not null.
		if (!j.isNull("countryCode")) {
			user.putString("countryCode", j.getString("countryCode")).putString("phonNumber", j.getString("phonNumber"));
		}
		user.commit();
		// commit writes synchronously on the request thread, so the token is saved before the
		// success code is sent.
		mContext.getSharedPreferences("anar_tokens", Context.MODE_PRIVATE).edit().putString("access_token", j.getString("access_token")).commit();
		return true;
	}

	private static boolean isSuccess(JSONObject j) {
		return j != null && j.optString("status").equals("success");
	}

	private void send(int what) {
		// The field is read once, so a handler cleared by another thread between the check and the
		// call cannot cause a NullPointerException.
		Handler handler = oAuthHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	private void send(Bundle data) {
		Handler handler = oAuthHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	private static HttpEntity form(String... params) {
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		// params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		for (int i = 0; i < params.length; i += 2) {
			formParams.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		try {
			return new UrlEncodedFormEntity(formParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	// text parts of a multipart body; null values are left out
	private static MultipartEntityBuilder addText(MultipartEntityBuilder entity, String... params) {
		for (int i = 0; i < params.length; i += 2) {
			// A null value leaves out the whole pair, name included.
			if (params[i + 1] != null) {
				entity.addTextBody(params[i], params[i + 1], TEXT);
			}
		}
		return entity;
	}

	// POSTs the entity and hands the JSON reply (null on any failure) to result()
	private class ServerCall extends Thread {
		private String url;
		private HttpEntity entity;

		ServerCall(String url, HttpEntity entity) {
			this.url = url;
			this.entity = entity;
		}

		@Override
		public void run() {
			// Stays null on any exception: no connection, or a reply body that is not a JSON
			// object.
			JSONObject j = null;
			try {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(entity);
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
				j = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Only requests with a token in the URL trigger the re-login; it runs on its own
				// thread, so result still gets the failed reply.
				if (j != null && url.contains("access_token=") && j.optString("error").equals("authentication_required")) {
					tokenChecker();
				}
				// A JSONException thrown by a subclass's result is caught here, so that call sends
				// no message.
				result(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		void result(JSONObject j) throws JSONException {
		}
	}
}
