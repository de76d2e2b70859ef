/*
 * Drives the account screens under Robolectric against the API at Accounts.API and checks both
 * what the UI shows and what the server and local storage end up holding. Each test builds
 * activities, types into their fields and clicks. It then polls with Accounts.waitFor for
 * asynchronous results such as started intents, toasts, button states or stored preferences. Every
 * test runs after Accounts.device(ctx) and makes its own users with Accounts.newUser; e-mails and
 * numbers include a clock value so they vary between runs. Private helpers cover the recurring
 * steps: reading field errors, consuming the next started activity, clicking for a toast, calling
 * the API with a token, and reaching the pager's tabs.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.services.MQTTMainService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The account jobs: sign in, forgotten password, sign up, phone verification and change, log out, start-up data. */
@RunWith(AppRunner.class)
public class AccountJobsTest {
	/**
	 * Both preference stores are read from the application context, so assertions see whatever the
	 * activities wrote there.
	 */
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences userPref = ctx.getSharedPreferences("userPref", 0);

	@Before
	public void setUp() {
		Accounts.device(ctx);
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/**
	 * Polls until an activity start is queued, then consumes it with getNextStartedActivity, so
	 * the next call sees the following start. The class-name check fails the test on any other
	 * target.
	 */
	private static Intent started(Activity a, Class<?> expected) {
		Accounts.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Returns null when the field shows no error, otherwise the error as a String so it can be
	 * compared with a resource string.
	 */
	private static String error(EditText e) {
		return e.getError() == null ? null : e.getError().toString();
	}

	/** Clicks the view and waits for the toast it brings. */
	private static void toast(View button, String text) {
		// The count is taken before the click, so the wait ends only on a toast shown after this
		// click and not on one left from an earlier step.
		int shown = ShadowToast.shownToastCount();
		button.performClick();
		Accounts.waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The server's answer to a sign-in with the user's e-mail and password. */
	private static JSONObject login(Accounts.User u) throws Exception {
		return new JSONObject(Accounts.post(Accounts.API + "user/login", "email", u.email, "password", u.password, "clientId", "test"));
	}

	private static JSONObject api(String path, String token, String... form) throws Exception {
		// The token becomes the access_token query parameter and the remaining arguments are
		// posted as name/value form pairs. A null token is concatenated as the text "null".
		return new JSONObject(Accounts.post(Accounts.API + path + "?access_token=" + token, form));
	}

	private static Fragment tab(AnarContainer home, int i) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// returns the pager's tab i once it has been created, and null before that.
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	/** The More tab's list of jobs, once the tab is shown. */
	private static ListView more(AnarContainer home) {
		((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(3).performClick();
		// The More container's list fragment may not exist right after the tab click, so the
		// lookup is polled before its view is read.
		Accounts.waitFor(() -> tab(home, 3).getChildFragmentManager().findFragmentByTag("moreFragment") != null);
		return (ListView) tab(home, 3).getChildFragmentManager().findFragmentByTag("moreFragment").getView().findViewById(R.id.more_lv);
	}

	/** Once ConfirmPhoneNumber's countdown runs, types the code the server sent to phone and waits for the verify button. */
	private static Button enterCode(ConfirmPhoneNumber confirm, String phone) throws Exception {
		Button button = (Button) confirm.findViewById(R.id.retry_btn);
		// The retry button doubles as the verify button. It is expected to go disabled while the
		// countdown runs and to come back on once the code is typed, which the second wait
		// catches.
		Accounts.waitFor(() -> !button.isEnabled());
		field(confirm, R.id.validate_code_edt).setText(Accounts.smsCode(phone));
		Accounts.waitFor(button::isEnabled);
		return button;
	}

	private static String newNumber() {
		// Gives "93" plus the last eight digits of the microsecond clock, zero-padded. For
		// example, nanoTime 123456789012345 becomes 123456789012 microseconds, then 56789012, then
		// "9356789012"; a remainder of 42 would give "9300000042".
		return "93" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
	}

	@Test
	public void signInStoresTheTokenStartsMessagingAndOpensTheTabs() throws Exception {
		Accounts.User u = Accounts.newUser("Sara");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		field(login, R.id.email_input).setText(u.email);
		field(login, R.id.password_input).setText(u.password);
		login.findViewById(R.id.login_button).performClick();
		Intent home = started(login, AnarContainer.class);
		// The home intent must carry FLAG_ACTIVITY_CLEAR_TOP, and the next service started must be
		// MQTTMainService.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(MQTTMainService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
		assertEquals(u.email, ctx.getSharedPreferences("anar_logins", 0).getString("LOGINEMAIL", null));
		assertEquals(u.id, userPref.getString("userId", null));
		assertEquals("true", userPref.getString("isVerifiedNumber", null));
		// The stored token is shown to be valid by using it for a profile call that returns the
		// same user id.
		JSONObject me = api("user/profile", new OAuthHandler(ctx).tokenReturn());
		assertEquals(u.id, me.getJSONObject("user").getString("id"));
	}

	@Test
	public void signInRefusesEmptyFieldsAWrongPasswordAndAnUnknownEmail() throws Exception {
		Accounts.User u = Accounts.newUser("Reza");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		EditText email = field(login, R.id.email_input), password = field(login, R.id.password_input);
		View signIn = login.findViewById(R.id.login_button);
		// The first three clicks walk the client-side checks in order: empty e-mail, malformed
		// e-mail, then empty password. Each error is asserted straight after its click, so these
		// checks complete synchronously.
		signIn.performClick();
		assertEquals(ctx.getString(R.string.no_email_entered_error), error(email));
		email.setText("reza.mail.example");
		signIn.performClick();
		assertEquals(ctx.getString(R.string.wrong_email_entered_error), error(email));
		email.setText(u.email);
		signIn.performClick();
		assertEquals(ctx.getString(R.string.no_password_entered_error), error(password));
		password.setText("wrong-" + u.password);
		// A wrong password and an unknown e-mail must give the same toast. Afterwards no token is
		// stored and no activity has been started.
		toast(signIn, ctx.getString(R.string.wrong_email_or_password));
		email.setText("nobody" + System.nanoTime() + "@mail.example");
		password.setText(u.password);
		toast(signIn, ctx.getString(R.string.wrong_email_or_password));
		assertNull(new OAuthHandler(ctx).tokenReturn());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aBannedUserIsToldForHowLongAndNotSignedIn() throws Exception {
		Accounts.User u = Accounts.newUser("Nima");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		field(login, R.id.email_input).setText(u.email);
		field(login, R.id.password_input).setText(u.password);
		// The ban ends three days ahead, in Unix seconds. The expected message embeds the
		// FaCalendar date of that instant, converted to milliseconds.
		long until = System.currentTimeMillis() / 1000 + 3 * 86400;
		try {
			// The property value "email=seconds" is expected to give the dated message, and the
			// bare e-mail the message for a ban without end.
			System.setProperty("stubserver.banned", u.email + "=" + until);
			toast(login.findViewById(R.id.login_button), ctx.getString(R.string.banned_user_dialog_msg_until)
					.replace("_date_", new FaCalendar(ctx).getCurrentShamsidate(until * 1000)));
			System.setProperty("stubserver.banned", u.email);
			toast(login.findViewById(R.id.login_button), ctx.getString(R.string.banned_user_dialog_msg_forever));
		} finally {
			// Cleared in finally, so the property is removed even when an assertion fails.
			System.clearProperty("stubserver.banned");
		}
		assertNull(new OAuthHandler(ctx).tokenReturn());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCodeAndTheFormRefilled() throws Exception {
		Accounts.User u = Accounts.newUser("Mina");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		EditText email = field(login, R.id.email_input), password = field(login, R.id.password_input);
		Button receive = (Button) login.findViewById(R.id.receive_code_button);
		// Forgot-password mode reuses the sign-in form. The e-mail field takes the phone number,
		// the password field takes the SMS code, and receive_code_button both requests the code
		// and submits it.
		login.findViewById(R.id.loging_forgot_password).performClick();
		email.setText(u.number);
		receive.performClick();
		Accounts.waitFor(() -> !receive.isEnabled());
		// The number is typed without a country code, but the SMS code is looked up under "+98"
		// plus the number.
		password.setText(Accounts.smsCode("+98" + u.number));
		Accounts.waitFor(receive::isEnabled);
		receive.performClick();
		// A correct code fills in the account's e-mail and locks the field; the form then takes a
		// new password and its repeat.
		Accounts.waitFor(() -> email.getText().toString().equals(u.email) && !email.isEnabled());
		password.setText("newpass7");
		field(login, R.id.rewrite_password_input).setText("newpass7");
		login.findViewById(R.id.login_button).performClick();
		// Saving re-enables the e-mail field and keeps both values in the form, so the later click
		// signs in with the new password.
		Accounts.waitFor(() -> email.isEnabled());
		assertEquals(u.email, email.getText().toString());
		assertEquals("newpass7", password.getText().toString());
		// The original password held in u is refused by the server after the reset.
		assertEquals("error", login(u).getString("status"));
		login.findViewById(R.id.login_button).performClick();
		started(login, AnarContainer.class);
	}

	@Test
	public void signUpWithAGalleryAvatarThenConfirmsThePhone() throws Exception {
		// Writes a 300 by 200 JPEG to external storage for the gallery pick to return.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/sara.jpg");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Pick";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);

		SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
		signUp.findViewById(R.id.register_photo).performClick();
		ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.abstract_dialog_listview);
		// Item 1 of the source dialog must start ACTION_GET_CONTENT. That intent is then answered
		// with RESULT_OK and the file's Uri.
		sources.performItemClick(null, 1, 1);
		Intent pick = shadowOf(signUp).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		ImageView avatar = (ImageView) signUp.findViewById(R.id.register_photo);
		// The avatar shown must be the picked image at a width of 110 pixels.
		assertEquals(110, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		String email = "sara" + System.nanoTime() + "@mail.example", number = newNumber();
		field(signUp, R.id.email_input).setText(email);
		field(signUp, R.id.password_input).setText("secret12");
		field(signUp, R.id.firstname_input).setText("Sara");
		field(signUp, R.id.lastname_input).setText("Ahmadi");
		((Spinner) signUp.findViewById(R.id.genderSelection)).setSelection(2);
		field(signUp, R.id.number_input).setText(number);
		signUp.findViewById(R.id.register_button).performClick();
		Intent confirmIntent = started(signUp, ConfirmPhoneNumber.class);
		assertEquals(number, confirmIntent.getStringExtra("phoneNumber"));
		// Sign-up also signs the user in: the login e-mail is stored, and the number is marked
		// unverified until it is confirmed.
		assertEquals(email, ctx.getSharedPreferences("anar_logins", 0).getString("LOGINEMAIL", null));
		assertEquals("false", userPref.getString("isVerifiedNumber", null));

		JSONObject me = api("user/profile", new OAuthHandler(ctx).tokenReturn());
		assertEquals("Sara Ahmadi", me.getJSONObject("user").getString("fullName"));
		// The picture at the profile URL must match the written file byte for byte.
		try (InputStream in = new URL(me.getJSONObject("user").getJSONObject("profilePicture").getString("url")).openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}

		// The confirm screen is built from the exact intent that SignUp started, so it reads the
		// phoneNumber extra and prefills the field.
		ConfirmPhoneNumber confirm = Robolectric.buildActivity(ConfirmPhoneNumber.class, confirmIntent).setup().get();
		assertEquals(number, field(confirm, R.id.phonNumEt).getText().toString());
		enterCode(confirm, "+98" + number).performClick();
		started(confirm, AnarContainer.class);
		assertEquals("true", userPref.getString("isVerifiedNumber", null));
		// No country code was chosen during this flow, and the stored code is "+98".
		assertEquals("+98", userPref.getString("countryCode", null));
	}

	@Test
	public void signUpChecksItsFieldsAndTheServerRefusesATakenEmailAndANonAlphabeticName() throws Exception {
		Accounts.User taken = Accounts.newUser("Taken");
		SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
		EditText email = field(signUp, R.id.email_input), password = field(signUp, R.id.password_input),
				first = field(signUp, R.id.firstname_input), number = field(signUp, R.id.number_input);
		View register = signUp.findViewById(R.id.register_button);
		email.setText(taken.email);
		password.setText("12345");
		first.setText("Sa");
		field(signUp, R.id.lastname_input).setText("Ahmadi");
		// The number is typed with its "+98" prefix, which is expected to be refused once the
		// earlier checks pass.
		number.setText("+98" + newNumber());
		register.performClick();
		assertEquals(ctx.getString(R.string.register_warning_6_character_pass_limit), error(password));
		password.setText("secret12");
		register.performClick();
		assertEquals(ctx.getString(R.string.register_warning_two_character_limit_firstname), error(first));
		first.setText("Sara");
		// A missing gender gives a toast rather than a field error.
		toast(register, ctx.getString(R.string.signup_choose_gender));
		((Spinner) signUp.findViewById(R.id.genderSelection)).setSelection(1);
		register.performClick();
		assertEquals(ctx.getString(R.string.wrong_num_entered_error), error(number));
		number.setText(newNumber());
		// Only the server-side refusals are waited for: first the taken e-mail, then the digit in
		// the first name.
		register.performClick();
		Accounts.waitFor(() -> ctx.getString(R.string.email_already_exist_error).equals(error(email)));
		email.setText("sara" + System.nanoTime() + "@mail.example");
		first.setText("Sar4");
		register.performClick();
		Accounts.waitFor(() -> ctx.getString(R.string.alphebetical_error).equals(error(first)));
		assertNull(new OAuthHandler(ctx).tokenReturn());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	@Test
	public void verifyingThePhoneFromTheStreamBannerOpensTheGatedJobs() throws Exception {
		// The account is made by a direct sign-up call with numberCode 98 and a fresh number, then
		// signed in, so it starts out unverified.
		Accounts.User u = new Accounts.User();
		u.email = "pari" + System.nanoTime() + "@mail.example";
		Accounts.post(Accounts.API + "user/signup", "email", u.email, "password", u.password, "firstName", "Pari", "lastName", "Tester",
				"gender", "2", "numberCode", "98", "number", newNumber(), "clientId", "test");
		Accounts.signIn(ctx, u);
		assertEquals("false", userPref.getString("isVerifiedNumber", null));
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		tab(home, 0).getView().findViewById(R.id.not_verified_tv).performClick();
		ConfirmPhoneNumber confirm = Robolectric.buildActivity(ConfirmPhoneNumber.class, started(home, ConfirmPhoneNumber.class)).setup().get();

		// a number that another account holds is refused, and the next request still counts down its minute
		field(confirm, R.id.phonNumEt).setText(Accounts.newUser("Taken").number);
		toast(confirm.findViewById(R.id.retry_btn), ctx.getString(R.string.eterate_num));
		Spinner codes = (Spinner) confirm.findViewById(R.id.codeSelection);
		String[] list = ctx.getResources().getStringArray(R.array.code_selection);
		assertEquals(list.length, codes.getAdapter().getCount());
		// Picks the "DE (49)" entry by its position in the resource array, which the spinner lists
		// in full.
		codes.setSelection(java.util.Arrays.asList(list).indexOf("DE (49)"));
		String number = newNumber();
		field(confirm, R.id.phonNumEt).setText(number);
		View retry = confirm.findViewById(R.id.retry_btn);
		retry.performClick();
		Accounts.waitFor(() -> !retry.isEnabled());
		// After 2.5 seconds and a drained main looper the button must still be disabled.
		Thread.sleep(2500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(retry.isEnabled());
		// The code is looked up under "+49", which confirms that the spinner's code was used in
		// the request.
		Button button = enterCode(confirm, "+49" + number);
		String code = field(confirm, R.id.validate_code_edt).getText().toString();
		// Changes only the first digit, a 1 to 2 and anything else to 1, so the typed code always
		// differs: "123456" becomes "223456" and "512345" becomes "112345".
		field(confirm, R.id.validate_code_edt).setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		toast(button, ctx.getString(R.string.send_wrong_verify_code));
		assertEquals("false", userPref.getString("isVerifiedNumber", null));
		field(confirm, R.id.validate_code_edt).setText(code);
		button.performClick();
		started(confirm, AnarContainer.class);
		assertEquals("true", userPref.getString("isVerifiedNumber", null));
		assertEquals("+49", userPref.getString("countryCode", null));
		// The number is stored without its country code, which is kept separately.
		assertEquals(number, userPref.getString("phonNumber", null));
		assertTrue(login(u).getBoolean("isVerifiedNumber"));

		// A new home screen is built after verifying, and item 3 of More must now open
		// FriendInvitation.
		AnarContainer again = Robolectric.buildActivity(AnarContainer.class).setup().get();
		more(again).performItemClick(null, 3, 3);
		started(again, FriendInvitation.class);
	}

	@Test
	public void changingThePhoneNumberFromTheProfileMovesTheAccountToTheNewNumber() throws Exception {
		Accounts.User u = Accounts.newUser("Nima");
		Accounts.signIn(ctx, u);
		LocalProfile profile = Robolectric.buildActivity(LocalProfile.class).setup().get();
		shadowOf(profile).clickMenuItem(R.id.profile_change_number);
		ConfirmPhoneNumber confirm = Robolectric.buildActivity(ConfirmPhoneNumber.class, started(profile, ConfirmPhoneNumber.class)).setup().get();
		Button button = (Button) confirm.findViewById(R.id.retry_btn);
		// In change mode the retry button is labelled with change_num.
		assertEquals(ctx.getString(R.string.change_num), button.getText().toString());
		String number = newNumber();
		field(confirm, R.id.phonNumEt).setText(number);
		// This click sends the new number; enterCode then waits for the countdown it starts.
		button.performClick();
		enterCode(confirm, "+98" + number).performClick();
		started(confirm, AnarContainer.class);
		assertEquals("true", userPref.getString("isVerifiedNumber", null));
		assertEquals(number, userPref.getString("phonNumber", null));
		// Forgot-password code requests now succeed for the new number and return error 409 for
		// the old one.
		assertEquals("success", new JSONObject(Accounts.post(Accounts.API + "user/forgotpass/sendcode", "number", number, "numberCode", "98")).getString("status"));
		assertEquals(409, new JSONObject(Accounts.post(Accounts.API + "user/forgotpass/sendcode", "number", u.number, "numberCode", "98")).getInt("error"));
	}

	@Test
	public void leavingANumberChangeBeforeTheCodeLeavesTheAccountUnverified() throws Exception {
		Accounts.User u = Accounts.newUser("Leila");
		Accounts.signIn(ctx, u);
		// The change_number extra puts ConfirmPhoneNumber into change mode.
		Intent change = new Intent(ctx, ConfirmPhoneNumber.class).putExtra("change_number", "change_number");
		ConfirmPhoneNumber confirm = Robolectric.buildActivity(ConfirmPhoneNumber.class, change).setup().get();
		field(confirm, R.id.phonNumEt).setText(newNumber());
		Button button = (Button) confirm.findViewById(R.id.retry_btn);
		button.performClick();
		Accounts.waitFor(() -> !button.isEnabled());
		// Going back after the code request must start LocalProfile with the "Exit me" extra and
		// finish this screen. The account stays unverified both locally and on the server.
		confirm.onBackPressed();
		Intent exit = started(confirm, LocalProfile.class);
		assertTrue(exit.getBooleanExtra("Exit me", false) && confirm.isFinishing());
		assertEquals("false", userPref.getString("isVerifiedNumber", null));
		// Given that extra, LocalProfile moves straight on to AnarContainer.
		started(Robolectric.buildActivity(LocalProfile.class, exit).setup().get(), AnarContainer.class);
		assertFalse(login(u).getBoolean("isVerifiedNumber"));
	}

	@Test
	public void logOutFromTheMoreTabTellsTheServerWipesTheDeviceAndDropsTheTopics() throws Exception {
		Accounts.User u = Accounts.newUser("Omid"), ali = Accounts.newUser("Ali");
		Accounts.signIn(ctx, u);
		String token = new OAuthHandler(ctx).tokenReturn();
		// Stores a conversation so the wipe can later be checked through an empty table.
		DatabaseHelper db = new DatabaseHelper(ctx);
		db.open();
		db.insertNewConversation("d" + u.id, "Team", 2, "http://x/img", ali.id);
		db.close();
		// sFollowCount is static, so it is reset for this test's counts to start from zero.
		MQTTMainService.sFollowCount = 0;
		Robolectric.buildService(MQTTMainService.class).create();
		// The connectivity broadcast is sent, and a registered receiver for the PING action is
		// taken as the sign that the service is connected.
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Accounts.waitFor(() -> shadowOf(ctx).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction("com.pelvelor.anar.PING")));
		String aliToken = login(ali).getString("access_token");
		// A follow by ali must reach the service as exactly one follow event before the log-out.
		api("user/follow", aliToken, "userId", u.id);
		Accounts.waitFor(() -> MQTTMainService.sFollowCount == 1);

		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		// Item 6 of More must open a dialog, and its positive button confirms the log-out.
		more(home).performItemClick(null, 6, 6);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.positive_btn).performClick();
		Accounts.waitFor(() -> new OAuthHandler(ctx).tokenReturn() == null);
		started(home, AnarContainer.class);
		// The token held from before is refused by the server once the log-out is done.
		assertEquals("authentication_required", api("user/profile", token).getString("error"));
		assertNull(userPref.getString("userId", null));
		assertNull(ctx.getSharedPreferences("anar_logins", 0).getString("LOGINEMAIL", null));
		db.open();
		assertEquals(0, db.getData().getCount());
		db.close();
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".anar").exists());

		// After the log-out a fresh unfollow and follow must not reach the service: after 1.5
		// seconds the counter is still 1.
		api("user/unfollow", aliToken, "userId", u.id);
		api("user/follow", aliToken, "userId", u.id);
		Thread.sleep(1500);
		assertEquals(1, MQTTMainService.sFollowCount);
	}

	@Test
	public void startUpDataFillsTheMoreHeaderAndTheTabBadges() throws Exception {
		AnarContainer guest = Robolectric.buildActivity(AnarContainer.class).setup().get();
		View header = tab(guest, 3).getView();
		assertEquals(ctx.getString(R.string.guest_user_text), ((TextView) header.findViewById(R.id.more_user_name)).getText().toString());
		assertEquals(View.GONE, header.findViewById(R.id.active_btn).getVisibility());
		// For a guest the header shows guest_user_text, hides active_btn and opens Login when
		// tapped.
		header.findViewById(R.id.more_header).performClick();
		started(guest, Login.class);

		Accounts.User u = Accounts.newUser("Sara"), ali = Accounts.newUser("Ali");
		// Ali follows Sara before she signs in, so her start-up data has one follower.
		api("user/follow", login(ali).getString("access_token"), "userId", u.id);
		Accounts.signIn(ctx, u);
		AnarContainer first = Robolectric.buildActivity(AnarContainer.class).setup().get();
		// Start-up data arrives after the home screen starts, and a stored userName marks that it
		// has been saved.
		Accounts.waitFor(() -> userPref.getString("userName", null) != null);
		JSONObject profile = api("user/profile", new OAuthHandler(ctx).tokenReturn()).getJSONObject("user");
		assertEquals("Sara Tester", userPref.getString("userName", null));
		assertEquals(u.id, userPref.getString("userId", null));
		assertEquals(1, userPref.getInt("userFollowerCount", 0));
		assertEquals(profile.getJSONObject("profilePicture").getString("url"), userPref.getString("userUrl", null));
		TextView badge = (TextView) first.findViewById(R.id.whole_notif_tv);
		// The badge is polled because it is filled asynchronously, and it must end up as the
		// literal shown.
		Accounts.waitFor(() -> "\u06f1".equals(badge.getText().toString()));

		// A second home screen builds the More header from the stored start-up data.
		header = tab(Robolectric.buildActivity(AnarContainer.class).setup().get(), 3).getView();
		assertEquals("Sara Tester", ((TextView) header.findViewById(R.id.more_user_name)).getText().toString());
		NetworkImageView avatar = (NetworkImageView) header.findViewById(R.id.more_picure);
		// Volley's ImageLoader hands a loaded image over 100 ms later, so the main looper's clock must move.
		Accounts.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return avatar.getDrawable() instanceof BitmapDrawable && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.no_pic;
		});
		// The active button's background must be the verified-user icon.
		assertEquals(R.drawable.ic_verified_user_white_24dp, shadowOf(header.findViewById(R.id.active_btn).getBackground()).getCreatedFromResId());
	}
}
