/*
 * Robolectric tests for the More tab of the tabs screen, run against a live server through the
 * Accounts helpers. Each test signs in a fresh account and taps a More row by position through
 * moreRow. It then builds the activity named by the returned intent and drives it, checking
 * toasts, dialogs and the intents it starts. The static helpers create unique users, start the
 * MQTT service and wait for its threads, and make one user follow another over the HTTP API.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.anar.fragments.MoreContainer;
import com.pelvelor.anar.fragments.MoreFragment;
import com.pelvelor.anar.services.MQTTMainService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

/** The More tab's rows: search, contacts, preferences, invitation, about. */
@RunWith(AppRunner.class)
public class MoreJobsTest {
	/**
	 * The same application object that ctx() returns; the static helpers use ctx() because they
	 * cannot reach this instance field.
	 */
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Accounts.device(ctx);
		// commit writes synchronously, so the stored value is already in place when a test builds
		// the first activity.
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
	}

	/** Taps a row of the More tab of the tabs screen and returns what it started (null if nothing). */
	static Intent moreRow(AnarContainer home, int row) {
		((android.view.ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(3).performClick();
		// Runs the tab switch and fragment transactions posted by the click, so the fragment
		// lookups below find attached fragments.
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags the page at position 3 as android:switcher:<pager id>:3, which
		// matches the tab child clicked above.
		MoreContainer more = (MoreContainer) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		MoreFragment rows = (MoreFragment) more.getChildFragmentManager().findFragmentByTag("moreFragment");
		ListView list = (ListView) rows.getView().findViewById(R.id.more_lv);
		// Passes a null view with position and id both equal to row; the tests use rows 0 to 4 for
		// search, contacts, preferences, invitation and about.
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the click started no activity, as with an unverified number; reading
		// it also consumes it.
		return shadowOf(home).getNextStartedActivity();
	}

	/** A first name no other test uses (letters only, as the server wants). */
	static String uniqueName() {
		StringBuilder s = new StringBuilder("Zed");
		// Appends the base-26 digits of the clock, least significant first; for example n = 27
		// appends 'b' (27 % 26 = 1), then n = 1 appends 'b', giving "Zedbb".
		for (long n = System.nanoTime(); n > 0; n /= 26)
			s.append((char) ('a' + n % 26));
		return s.toString();
	}

	/** A new user who signed up but has not confirmed the number. */
	static Accounts.User unverifiedUser(String first) throws Exception {
		Accounts.User u = new Accounts.User();
		u.first = first;
		u.email = uniqueName().toLowerCase() + "@mail.example";
		// Uses the microsecond clock modulo 10^7, zero-padded to seven digits; 1234 gives
		// "9350001234".
		u.number = "935" + String.format("%07d", System.nanoTime() / 1000 % 10000000);
		// Signs up directly through the API and does no confirmation step, so the number stays
		// unverified; u.password is whatever the User constructor set.
		JSONObject j = new JSONObject(Accounts.post(Accounts.API + "user/signup", "email", u.email, "password", u.password, "firstName", first,
				"lastName", "Tester", "gender", "1", "numberCode", "98", "number", u.number, "clientId", "test"));
		u.id = j.getJSONObject("user").getString("id");
		return u;
	}

	static AnarContainer home() {
		// setup() takes the activity through create, start and resume, so its views and pager
		// exist when moreRow runs.
		return Robolectric.buildActivity(AnarContainer.class).setup().get();
	}

	@Test
	public void searchFindsAUserByNameAndOpensTheirProfile() throws Exception {
		// The other user's unique first name lets the search wait for exactly one result.
		Accounts.User me = Accounts.newUser("Sara"), other = Accounts.newUser(uniqueName());
		Accounts.signIn(ctx, me);
		Intent toSearch = moreRow(home(), 0);
		assertEquals(Search.class.getName(), toSearch.getComponent().getClassName());
		Search search = Robolectric.buildActivity(Search.class, toSearch).setup().get();
		((EditText) search.findViewById(R.id.search_box)).setText(other.first);
		// Advances the main looper clock 300 ms so work the search screen posted with a delay
		// after the text change comes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ListView results = (ListView) search.findViewById(R.id.search_list);
		// Results arrive asynchronously, so this polls until the adapter holds exactly one row.
		Accounts.waitFor(() -> results.getAdapter().getCount() == 1);
		// Builds the row from the adapter, not from the list's laid-out children, so the row can
		// be inspected and clicked.
		View row = results.getAdapter().getView(0, null, results);
		assertEquals(other.first + " Tester", ((TextView) row.findViewById(R.id.search_cell_text)).getText().toString());
		row.findViewById(R.id.search_cell_image).performClick();
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(other.id, profile.getStringExtra("userId"));
	}

	@Test
	public void contactsOpenOnlyForAVerifiedNumber() throws Exception {
		// Granted up front so the contacts row is not held back by a permission request.
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS);
		Accounts.signIn(ctx, Accounts.newUser("Sara"));
		Intent toContacts = moreRow(home(), 1);
		assertEquals(ContactsList.class.getName(), toContacts.getComponent().getClassName());

		// an account whose number is not confirmed gets the verify dialog, which leads to ConfirmPhoneNumber
		Accounts.signIn(ctx, unverifiedUser("Reza"));
		AnarContainer home = home();
		// Null here means the row started nothing, because the dialog is shown instead.
		assertNull(moreRow(home, 1));
		Dialog verify = ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.not_verified_text), ((TextView) verify.findViewById(R.id.dialog_message)).getText().toString());
		verify.findViewById(R.id.positive_btn).performClick();
		assertEquals(ConfirmPhoneNumber.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The MQTT service of the signed-in device, connected and subscribed to the user's topics. */
	static ServiceController<MQTTMainService> mqtt() throws InterruptedException {
		// Snapshot of live threads taken before the service exists, so its new threads can be
		// picked out afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<MQTTMainService> service = Robolectric.buildService(MQTTMainService.class).create();
		// The connectivity broadcast is sent after create, and the looper idle delivers it on the
		// main thread.
		ctx().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Joins each new thread that is running code from a nested class of MQTTMainService, for
		// up to 15 seconds each; threads that already existed or run other code are not waited
		// for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(MQTTMainService.class.getName() + "$")))
				t.join(15000);
		return service;
	}

	private static Application ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static void follow(Accounts.User who, Accounts.User whom) throws Exception {
		// Logs in as the follower to get an access token, then sends the follow request with that
		// token in the query string.
		String token = new JSONObject(Accounts.post(Accounts.API + "user/login", "email", who.email, "password", who.password, "clientId", "test"))
				.getString("access_token");
		Accounts.post("http://app.example/apps/appanar/user/follow?access_token=" + token, "userId", whom.id);
	}

	@Test
	public void preferencesTurnOffSystemNotificationsAndTheLocationOfNewPosts() throws Exception {
		Accounts.User me = Accounts.newUser("Sara");
		Accounts.signIn(ctx, me);
		Intent toPrefs = moreRow(home(), 2);
		assertEquals(Preferences.class.getName(), toPrefs.getComponent().getClassName());
		Preferences prefs = Robolectric.buildActivity(Preferences.class, toPrefs).setup().get();
		CheckBoxPreference notify = (CheckBoxPreference) prefs.findPreference("receiveNotifications");
		CheckBoxPreference location = (CheckBoxPreference) prefs.findPreference("sendLocation");
		// Both preferences start checked for a new account.
		assertTrue(notify.isChecked() && location.isChecked());
		notify.setChecked(false);
		location.setChecked(false);

		// a new follower still reaches the device, but makes no system notification
		ServiceController<MQTTMainService> service = mqtt();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The static counter is reset so the wait below counts only this follow.
		MQTTMainService.sFollowCount = 0;
		follow(Accounts.newUser("Ali"), me);
		Accounts.waitFor(() -> MQTTMainService.sFollowCount == 1);
		// The follow reached the service, as the counter shows, yet no system notification was
		// posted while receiveNotifications was off.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		notify.setChecked(true);
		follow(Accounts.newUser("Reza"), me);
		Accounts.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// The title ends with the new-follower string and the text names the follower.
		assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).endsWith(ctx.getString(R.string.mqtt_new_follower_received)));
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Reza Tester"));
		// The service is destroyed before the location checks, which do not use it.
		service.destroy();

		NewPost newPost = Robolectric.buildActivity(NewPost.class).setup().get();
		// With sendLocation off, asking for a location only shows the toast below.
		newPost.askForLocation(null);
		assertEquals(ctx.getString(R.string.location_is_off_from_preferences), ShadowToast.getTextOfLatestToast());
		// turned on again, a post asks for the device's location source, which is off here
		location.setChecked(true);
		newPost.askForLocation(null);
		assertEquals(ctx.getString(R.string.location_dialog_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
	}

	@Test
	public void invitationIsSentToAWellFormedAddressOnly() throws Exception {
		Accounts.User me = Accounts.newUser("Sara");
		Accounts.signIn(ctx, me);
		Intent toInvite = moreRow(home(), 3);
		assertEquals(FriendInvitation.class.getName(), toInvite.getComponent().getClassName());
		FriendInvitation invite = Robolectric.buildActivity(FriendInvitation.class, toInvite).setup().get();
		EditText email = (EditText) invite.findViewById(R.id.invitation_email);

		// An empty address gets the enter-email toast.
		invite.sendInvitation(null);
		assertEquals(ctx.getString(R.string.friend_invitation_enter_email_toast), ShadowToast.getTextOfLatestToast());
		email.setText("not an address");
		invite.sendInvitation(null);
		// A malformed address ends in the try-again toast, which arrives asynchronously, and the
		// screen stays open.
		Accounts.waitFor(() -> ctx.getString(R.string.please_try_again_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(invite.isFinishing());

		email.setText("friend@example.com");
		invite.sendInvitation(null);
		Accounts.waitFor(invite::isFinishing);
		assertEquals(ctx.getString(R.string.friend_invitation_success_toast), ShadowToast.getTextOfLatestToast());
		// The stub server's log, read relative to the working directory, shows that the invitation
		// mail was sent from the signed-in user's address.
		assertTrue(Files.readString(Paths.get("target/stub-server.log")).contains("Invitation e-mail to friend@example.com from " + me.email));
	}

	@Test
	public void aboutShowsTheVersionTheLinksAndTheIntro() {
		Intent toAbout = moreRow(home(), 4);
		About about = Robolectric.buildActivity(About.class, toAbout).setup().get();
		// Compares the exact version text, including its leading space.
		assertEquals(" نسخه ۱.۰", ((TextView) about.findViewById(R.id.versionTxt)).getText().toString());
		about.openFAQLink(null);
		assertEquals("http://app-site.example/faq", shadowOf(about).getNextStartedActivity().getDataString());
		about.openAnarWebsite(null);
		assertEquals("http://app-site.example/", shadowOf(about).getNextStartedActivity().getDataString());
		// This link is checked through the developer list becoming visible rather than through a
		// started intent.
		about.openKookojaWebsite(null);
		assertEquals(View.VISIBLE, about.findViewById(R.id.developerListTxt).getVisibility());
		about.openAnarIntro(null);
		assertEquals(IntroAnar.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}
}
