/*
 * Tests messaging between the signed-in device user and other users who act on the server over
 * HTTP with their own tokens. setUp opens the local database, marks first_run done, creates the
 * device user and signs in. Tests then build AnarContainer, Discussion, SelectContact and related
 * screens with Robolectric and read them back through their adapters with rows, bodies and
 * messages. serverView, serverTitles and untilServerShows read what a member sees on the server.
 * App work runs on background threads, so each check of app state goes through Accounts.waitFor,
 * which idles the main looper until the condition holds or 15 seconds pass.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.anar.dataUtils.SlidingTabLayout;
import com.pelvelor.anar.emoji.Emojicon;
import com.pelvelor.anar.fragments.MessageFragment;
import com.pelvelor.anar.mainAdapters.ConversationAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Messages: the inbox, chats and groups, between the signed-in device and a second user acting on the server over HTTP. */
@RunWith(AppRunner.class)
public class MessageJobsTest {
	/**
	 * Base for discussion calls made as the other user; serverView and serverTitles read
	 * discussions through a different base.
	 */
	static final String CHAT = "http://chatservice.example/apps/appchat/discussion/";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Accounts.User me;
	/**
	 * Opened in setUp and shared by the tests, which check stored inbox rows, participants and
	 * messages through it.
	 */
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		Accounts.device(ctx);
		// the database exists before the first screen's background work, as after an earlier start
		db = new DatabaseHelper(ctx);
		db.open();
		// Marks the first_run state as FALSE before any activity is built.
		ctx.getSharedPreferences("first_run", 0).edit().putString("state", "FALSE").commit();
		me = Accounts.newUser("Mina");
		Accounts.signIn(ctx, me);
	}

	/** The other user's own session on the server. */
	static JSONObject chat(String call, String token, String... form) throws Exception {
		return new JSONObject(Accounts.post(CHAT + call + "?access_token=" + token, form));
	}

	/** The texts of each row (name and last message) as the list shows them. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Header and footer rows of a HeaderViewListAdapter report a negative view type and
			// are skipped. With one header, the first data row sits at list position 1, which is
			// why later tests click position 1 and add 1 to an index.
			if (a.getItemViewType(i) < 0)
				continue;
			android.view.View v = a.getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.notifdrawer_default_text_name), body = (TextView) v.findViewById(R.id.notifdrawer_default_text_status);
			out.add(name.getText() + ": " + body.getText());
		}
		return out;
	}

	/**
	 * Clicks the second tab, then finds the page fragment by the tag FragmentPagerAdapter gives
	 * position 1, "android:switcher:<pager id>:1". Waits until its child fragment
	 * "messageFragment" exists and has a view before returning that view's list.
	 */
	static ListView inbox(AnarContainer home) {
		((SlidingTabLayout) home.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
		Fragment container = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		Accounts.waitFor(() -> container.getChildFragmentManager().findFragmentByTag("messageFragment") != null
				&& container.getChildFragmentManager().findFragmentByTag("messageFragment").getView() != null);
		return (ListView) container.getChildFragmentManager().findFragmentByTag("messageFragment").getView().findViewById(R.id.message_listview);
	}

	@Test
	public void inboxListsTheChatsTheOtherUserStarted() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam Mina");

		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		ListView list = inbox(home);
		Accounts.waitFor(() -> rows(list).size() == 1);
		assertEquals("Sara Tester: salam Mina", rows(list).get(0));
	}

	/** A one-to-one chat that the other user (token) starts with me by sending its first text; its id. */
	private String startedWithMe(String token, String text) throws Exception {
		// The other user creates a discussion with the device user as participant, then sends the
		// first text; a status other than "success" fails the test here.
		String disc = chat("create", token, "participants[]", me.id).getString("id");
		assertEquals("success", chat("send", token, "discussionId", disc, "body", text, "dummyId", "d1").getString("status"));
		return disc;
	}

	/**
	 * A new OAuthHandler reads the token that signIn stored, so this is the device user's server
	 * token.
	 */
	private String myToken() {
		return new OAuthHandler(ctx).tokenReturn();
	}

	/**
	 * Follows u as the device user on the server. The pick screens are then expected to list
	 * exactly the followed users.
	 */
	private void follow(Accounts.User u) throws Exception {
		assertEquals("success", new JSONObject(Accounts.post(Accounts.API + "user/follow?access_token=" + myToken(), "userId", u.id)).getString("status"));
	}

	/** The discussion a contact pick leads to. */
	private Intent pick(String type, Accounts.User... users) {
		Intent i = new Intent(ctx, SelectContact.class).putExtra("contact select type", type);
		SelectContact select = Robolectric.buildActivity(SelectContact.class, i).setup().get();
		ListView list = (ListView) select.findViewById(R.id.conversation_search_list);
		// Waits until the list holds one row per user passed in.
		Accounts.waitFor(() -> list.getAdapter().getCount() == users.length);
		// A group pick clicks every row, names the group "G1" and confirms from the action bar; a
		// single pick clicks row 0 and nothing else.
		if (type.startsWith("group")) {
			for (int p = 0; p < users.length; p++)
				shadowOf(list).performItemClick(p);
			((EditText) select.findViewById(R.id.conversation_group_name_edittext)).setText("G1");
			shadowOf(select).clickMenuItem(R.id.select_contact_actionbar_confirm);
		} else {
			shadowOf(list).performItemClick(0);
		}
		Accounts.waitFor(select::isFinishing);
		// The activity the pick started, read once the select screen has finished.
		return shadowOf(select).getNextStartedActivity();
	}

	static ConversationAdapter messages(Discussion d) {
		ListAdapter a = ((ListView) d.findViewById(R.id.message_listview)).getAdapter();
		// The list may wrap its adapter to add header or footer views, so it is unwrapped to reach
		// ConversationAdapter.
		return (ConversationAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static List<String> bodies(Discussion d) {
		List<String> out = new ArrayList<>();
		ConversationAdapter a = messages(d);
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(a.getItem(i).getBody());
		return out;
	}

	static Discussion open(String disc, String name, boolean group) {
		// canReply is always true here; isGroup and name come from the caller.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Discussion.class).putExtra("convoId", disc).putExtra("name", name).putExtra("isGroup", group)
				.putExtra("canReply", true);
		return Robolectric.buildActivity(Discussion.class, i).setup().get();
	}

	/** The texts of a discussion as a member reads them on the server. */
	static List<String> serverView(String token, String disc) throws Exception {
		// Each message becomes "fullName: body" as seen through the reading member's own token.
		JSONArray m = new JSONObject(Accounts.post("http://messenger.example/apps/appanar/discussion/view?access_token=" + token, "discussionId", disc))
				.getJSONArray("messages");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < m.length(); i++)
			out.add(m.getJSONObject(i).getJSONObject("sender").getString("fullName") + ": " + m.getJSONObject(i).getString("body"));
		return out;
	}

	/** Waits until a member reads n messages of the discussion on the server. */
	static void untilServerShows(String token, String disc, int n) {
		// BooleanSupplier cannot throw checked exceptions, so a failing read is rethrown unchecked
		// and ends the wait.
		Accounts.waitFor(() -> {
			try {
				return serverView(token, disc).size() == n;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void pickingAFollowingStartsAOneToOneChat() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		follow(sara);
		Intent chat = pick("single contact select", sara);
		assertEquals(Discussion.class.getName(), chat.getComponent().getClassName());
		assertEquals("Sara Tester", chat.getStringExtra("name"));
		// Creating the same one-to-one discussion again as the other user returns the id the pick
		// opened, so the app used the server's existing discussion.
		assertEquals(chat.getStringExtra("convoId"), chat("create", Accounts.token(sara), "participants[]", me.id).getString("id"));
		// The picked discussion must also get its own local inbox row.
		Accounts.waitFor(() -> db.getInboxRow(chat.getStringExtra("convoId")).getCount() == 1);
	}

	@Test
	public void aGroupNeedsTwoMembersAndReachesThemWithItsName() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara"), reza = Accounts.newUser("Reza");
		follow(sara);
		follow(reza);
		Intent i = new Intent(ctx, SelectContact.class).putExtra("contact select type", "group contact select");
		SelectContact select = Robolectric.buildActivity(SelectContact.class, i).setup().get();
		ListView list = (ListView) select.findViewById(R.id.conversation_search_list);
		Accounts.waitFor(() -> list.getAdapter().getCount() == 2);
		// Only one member is chosen, so confirming shows the "at least two" toast and the screen
		// stays open.
		shadowOf(list).performItemClick(0);
		shadowOf(select).clickMenuItem(R.id.select_contact_actionbar_confirm);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("at least two"));
		assertFalse(select.isFinishing());

		Intent group = pick("group contact select", sara, reza);
		assertTrue(group.getBooleanExtra("isGroup", false));
		assertEquals("G1", group.getStringExtra("name"));
		// Each member's first listed discussion on the server is the new group, with the picked
		// name and id.
		for (Accounts.User u : new Accounts.User[] {sara, reza}) {
			JSONArray list2 = new JSONObject(Accounts.post("http://messenger.example/apps/appanar/discussion/list?access_token=" + Accounts.token(u))).getJSONArray("discussions");
			assertEquals("G1", list2.getJSONObject(0).getString("title"));
			assertEquals(group.getStringExtra("convoId"), list2.getJSONObject(0).getString("id"));
		}
	}

	@Test
	public void openingAChatShowsTheNewestMessagesAndPagesOlderOnScroll() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = chat("create", t, "participants[]", me.id).getString("id");
		// Thirty-five messages m1 to m35, sent one by one so their order is fixed.
		for (int n = 1; n <= 35; n++)
			chat("send", t, "discussionId", disc, "body", "m" + n, "dummyId", "d" + n);

		Discussion d = open(disc, "Sara Tester", false);
		// The first load holds the newest 30: 35 - 30 + 1 = 6, so it runs from m6 to m35.
		Accounts.waitFor(() -> bodies(d).size() == 30);
		assertEquals("m6", bodies(d).get(0));
		assertEquals("m35", bodies(d).get(29));
		ListView list = (ListView) d.findViewById(R.id.message_listview);
		// A touch-scroll state followed by onScroll with first visible row 0 asks for older
		// messages; after the load all 35 are shown and m1 is first.
		d.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		d.onScroll(list, 0, 5, list.getCount());
		Accounts.waitFor(() -> bodies(d).size() == 35);
		assertEquals("m1", bodies(d).get(0));
	}

	@Test
	public void aTextSentInTheChatReachesTheOtherUser() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam");
		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 1);

		((EditText) d.findViewById(R.id.message_input_edittext)).setText("hello Sara");
		d.findViewById(R.id.message_input_confirm).performClick();
		// The input box is emptied as soon as the send is clicked, before the server replies.
		assertEquals("", ((EditText) d.findViewById(R.id.message_input_edittext)).getText().toString());
		untilServerShows(t, disc, 2);
		assertEquals("Mina Tester: hello Sara", serverView(t, disc).get(1));
		// The sent item starts with a temporary id beginning "messageId" and gets the server's id
		// once the send is confirmed.
		Accounts.waitFor(() -> !messages(d).getItem(1).getMessageId().startsWith("messageId"));
	}

	@Test
	public void aMessageArrivesLiveInTheOpenChat() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam");
		// Connects the MQTT service through MqttServiceTest.connect; the finally block destroys it
		// whatever the outcome.
		ServiceController<MQTTMainService> service = MqttServiceTest.connect(ctx);
		try {
			Discussion d = open(disc, "Sara Tester", false);
			Accounts.waitFor(() -> bodies(d).size() == 1);
			chat("send", t, "discussionId", disc, "body", "are you there?", "dummyId", "d2");
			// The message sent over HTTP must reach the open chat without any action by the device
			// user.
			Accounts.waitFor(() -> bodies(d).size() == 2);
			assertEquals("are you there?", bodies(d).get(1));
			// No notification is posted for a message in the chat that is open.
			assertEquals(0, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void anImagePickedFromTheGalleryIsPreviewedAndSent() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "a photo please");
		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 1);

		// A 64x48 JPEG written to the cache directory acts as the gallery's chosen file.
		File picked = new File(ctx.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.gallery";
		app.activityInfo.name = "Gallery";
		// Registering a resolver entry gives ACTION_GET_CONTENT for images a handler on the
		// device.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(gallery, app);

		d.findViewById(R.id.message_input_image).performClick();
		ListView sources = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.send_photo_listview);
		// Item 1 of the photo source dialog is the gallery choice.
		shadowOf(sources).performItemClick(1);
		ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The picked file comes back as a file Uri, which makes the chat start the preview screen
		// for a result.
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		ShadowActivity.IntentForResult preview = shadowOf(d).getNextStartedActivityForResult();
		ShowImageMessageBeforeSend show = Robolectric.buildActivity(ShowImageMessageBeforeSend.class, preview.intent).setup().get();
		((EditText) show.findViewById(R.id.image_title)).setText("my cat");
		show.findViewById(R.id.send_image).performClick();
		assertTrue(show.isFinishing());
		// The preview's result code and intent are passed back by hand to the activity that asked
		// for them.
		shadowOf(d).receiveResult(preview.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());

		untilServerShows(t, disc, 2);
		assertEquals("Mina Tester: my cat", serverView(t, disc).get(1));
		Accounts.waitFor(() -> ctx.getString(R.string.success_send_image).equals(ShadowToast.getTextOfLatestToast()));
		// The picture's title is sent as its body, and the local item gets the server id once the
		// upload succeeds.
		assertFalse(messages(d).getItem(1).getMessageId().startsWith("messageId"));
		JSONObject sent = new JSONObject(Accounts.post("http://messenger.example/apps/appanar/discussion/view?access_token=" + t, "discussionId", disc))
				.getJSONArray("messages").getJSONObject(1);
		// The server's image url for the sent message must serve a non-empty body with status 200.
		HttpURLConnection img = (HttpURLConnection) new URL(sent.getJSONObject("image").getString("url")).openConnection();
		assertEquals(200, img.getResponseCode());
		assertTrue(img.getInputStream().readAllBytes().length > 0);
	}

	/**
	 * The titles of the discussions the token's user sees, in the server's order.
	 */
	private static List<String> serverTitles(String token) throws Exception {
		JSONArray l = new JSONObject(Accounts.post("http://messenger.example/apps/appanar/discussion/list?access_token=" + token)).getJSONArray("discussions");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.length(); i++)
			out.add(l.getJSONObject(i).getString("title"));
		return out;
	}

	@Test
	public void leavingAGroupAndDeletingAChatFromTheInbox() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara"), reza = Accounts.newUser("Reza");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam");
		// A group titled "Team" with the device user and a third user, next to the one-to-one
		// chat.
		String group = chat("create", t, "title", "Team", "participants[]", me.id, "participants[]", reza.id).getString("id");

		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		ListView list = inbox(home);
		Accounts.waitFor(() -> rows(list).size() == 2);
		MessageFragment inbox = (MessageFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getChildFragmentManager().findFragmentByTag("messageFragment");
		for (String title : new String[] {"Team", "Sara Tester"}) {
			// Finds the row by its title prefix and adds 1 for the header to get the list
			// position.
			int row = 1 + rows(list).indexOf(rows(list).stream().filter(r -> r.startsWith(title + ":")).findFirst().get());
			inbox.onItemLongClick(list, null, row, 0);
			TextView option = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_post_option);
			// A group offers the leave label and a one-to-one chat the single leave label.
			assertEquals(ctx.getString(title.equals("Team") ? R.string.conversation_leave_label : R.string.conversation_single_leave_label), option.getText().toString());
			option.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits until the row has left the list before handling the next title.
			Accounts.waitFor(() -> rows(list).stream().noneMatch(r -> r.startsWith(title + ":")));
		}
		// The device user sees no discussions on the server, while the other user still sees both;
		// the one-to-one chat is titled with the device user's name.
		assertEquals(List.of(), serverTitles(myToken()));
		assertEquals(List.of("Team", "Mina Tester"), serverTitles(t));
		assertFalse(chat("info", t, "discussionId", group).toString().contains(me.id));
		// Both discussions' local inbox rows are removed too.
		Accounts.waitFor(() -> db.getInboxRow(group).getCount() == 0 && db.getInboxRow(disc).getCount() == 0);
	}

	/**
	 * Opens its own DatabaseHelper, returns null when the discussion has no inbox row, and closes
	 * the cursor before returning.
	 */
	static String groupTitle(String disc) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.getInboxRow(disc);
		String title = c.moveToFirst() ? c.getString(c.getColumnIndex("title")) : null;
		c.close();
		return title;
	}

	@Test
	public void theGroupDrawerRenamesAddsMembersAndLeaves() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara"), reza = Accounts.newUser("Reza"), ali = Accounts.newUser("Ali");
		follow(ali);
		String t = Accounts.token(sara);
		String group = chat("create", t, "title", "Team", "participants[]", me.id, "participants[]", reza.id).getString("id");
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		ListView inbox = inbox(home);
		Accounts.waitFor(() -> rows(inbox).size() == 1);
		// Position 1 is the only inbox row, after the header.
		shadowOf(inbox).performItemClick(1);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(group, opened.getStringExtra("convoId"));
		Discussion d = Robolectric.buildActivity(Discussion.class, opened).setup().get();
		shadowOf(d).clickMenuItem(R.id.disc_settings);
		// Each round advances the main clock by 50 ms and draws the window onto an offscreen
		// 480x800 canvas, then checks whether the end drawer reports open.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		Accounts.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			d.getWindow().getDecorView().draw(canvas);
			return ((DrawerLayout) d.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.END);
		});

		d.changeName(null);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edittext)).setText("Crew");
		rename.findViewById(R.id.positive_btn).performClick();
		// The rename must reach both the local inbox title and the server.
		Accounts.waitFor(() -> "Crew".equals(groupTitle(group)));
		assertEquals("Crew", serverTitles(t).get(0));

		d.addParticipant(null);
		Intent add = shadowOf(d).getNextStartedActivity();
		SelectContact select = Robolectric.buildActivity(SelectContact.class, add).setup().get();
		ListView list = (ListView) select.findViewById(R.id.conversation_search_list);
		// Only the followed user is offered, so the list holds one row.
		Accounts.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		shadowOf(select).clickMenuItem(R.id.select_contact_actionbar_confirm);
		Accounts.waitFor(select::isFinishing);
		assertEquals(ctx.getString(R.string.conversation_invite_sent_label), ShadowToast.getTextOfLatestToast());
		assertTrue(chat("info", t, "discussionId", group).toString().contains(ali.id));

		// Leaving needs the option and then the alert's confirmation; the screen then finishes and
		// starts AnarContainer.
		d.leaveGroup(null);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_post_option)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Accounts.waitFor(d::isFinishing);
		assertEquals(AnarContainer.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertFalse(chat("info", t, "discussionId", group).toString().contains(me.id));
	}

	@Test
	public void blockingThePartnerStopsTheirMessagesUntilUnblocked() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam");
		Discussion d = open(disc, "Sara Tester", false);
		// Also waits until the local database records the other participant, which is in place
		// before the block item is used.
		Accounts.waitFor(() -> bodies(d).size() == 1 && sara.id.equals(db.getParticipantUser(disc, me.id)));

		shadowOf(d).clickMenuItem(R.id.disc_block);
		Accounts.waitFor(() -> ctx.getString(R.string.block_toast_str).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject refused = chat("send", t, "discussionId", disc, "body", "hello?", "dummyId", "d2");
		// The server refuses the other user's send with ignored_by_peer and an ignore direction of
		// 2.
		assertEquals("ignored_by_peer", refused.getString("error"));
		assertEquals(2, refused.getJSONObject("ignore").getInt("direction"));

		// A second click on the same item unblocks, and the same send then succeeds.
		shadowOf(d).clickMenuItem(R.id.disc_block);
		Accounts.waitFor(() -> ctx.getString(R.string.unblock_toast_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("success", chat("send", t, "discussionId", disc, "body", "hello?", "dummyId", "d3").getString("status"));
	}

	@Test
	public void aBlockFromAChatStandsWhenTheChatIsReopenedFromTheInbox() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam");
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		ListView list = inbox(home);
		Accounts.waitFor(() -> rows(list).size() == 1 && sara.id.equals(db.getParticipantUser(disc, me.id)));
		// Titles the menu should offer on each of three openings: block, unblock, block. done
		// holds the toast expected after clicking in the first two rounds; the third round only
		// checks the title.
		int[] offered = {R.string.block_users_actionbar_tag, R.string.unblock_users_actionbar_tag, R.string.block_users_actionbar_tag};
		int[] done = {R.string.block_toast_str, R.string.unblock_toast_str};
		for (int k = 0; k < offered.length; k++) {
			shadowOf(list).performItemClick(1);
			// Every round opens the chat again from inbox position 1, so the title must come from
			// state that outlives the activity.
			Discussion d = Robolectric.buildActivity(Discussion.class, shadowOf(home).getNextStartedActivity()).setup().get();
			assertEquals(ctx.getString(offered[k]), shadowOf(d).getOptionsMenu().findItem(R.id.disc_block).getTitle().toString());
			if (k < done.length) {
				String toast = ctx.getString(done[k]);
				shadowOf(d).clickMenuItem(R.id.disc_block);
				Accounts.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
				d.finish();
			}
		}
	}

	/** Long-press selection: checks the rows and picks the item from the action mode's menu. */
	private static void act(Discussion d, int item, int... rows) {
		ListView list = (ListView) d.findViewById(R.id.message_listview);
		for (int r : rows)
			list.setItemChecked(r, true);
		// The action mode is read from ListView's private mChoiceActionMode field with reflection,
		// then the item must be visible before it is performed.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertTrue(mode.getMenu().findItem(item).isVisible());
		mode.getMenu().performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void selectedMessagesAreCopiedForwardedReportedAndDeleted() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "one");
		// The second message's server id is kept to match the abuse report line below.
		String second = chat("send", t, "discussionId", disc, "body", "two", "dummyId", "d2").getJSONObject("message").getString("id");
		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 2);

		// Copy on row 0 puts its body, "one", on the clipboard.
		act(d, R.id.item_copy, 0);
		assertEquals("one", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		act(d, R.id.item_forward, 0);
		Intent forward = shadowOf(d).getNextStartedActivity();
		assertEquals(SelectContactToSendMessage.class.getName(), forward.getComponent().getClassName());
		assertEquals("one", forward.getStringExtra("message_body_extra"));
		// The report on row 1 shows a toast at once, and the server log must get a line naming the
		// device user, the discussion and the second message's id.
		act(d, R.id.item_abuse_report, 1);
		assertEquals(ctx.getString(R.string.abuse_report_done_toast), ShadowToast.getTextOfLatestToast());
		Accounts.waitFor(() -> {
			try {
				return Files.readString(Paths.get("target/stub-server.log"))
						.contains("Abuse report by " + me.id + ": Message " + disc + "-" + second);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});

		// Deletes both rows after confirming, which empties the list and the stored messages.
		act(d, R.id.item_delete, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), bodies(d));
		assertEquals(0, MqttServiceTest.count(db.getMessage(disc)));
		// The device user then reads no messages on the server while the other user still reads
		// both.
		untilServerShows(myToken(), disc, 0);
		assertEquals(2, serverView(t, disc).size());
	}

	@Test
	public void aMessageIsForwardedToAUserFoundBySearch() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara"), reza = Accounts.newUser("Reza"), ali = Accounts.newUser("Ali");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "pass it on");
		String tr = Accounts.token(reza);
		chat("send", tr, "discussionId", chat("create", tr, "participants[]", me.id).getString("id"), "body", "hi", "dummyId", "d1");
		ListView inbox = inbox(Robolectric.buildActivity(AnarContainer.class).setup().get());
		// A second chat is started by another user so the forward screen has two discussions to
		// offer.
		Accounts.waitFor(() -> rows(inbox).size() == 2);

		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 1);
		act(d, R.id.item_forward, 0);
		SelectContactToSendMessage select = Robolectric.buildActivity(SelectContactToSendMessage.class, shadowOf(d).getNextStartedActivity()).setup().get();
		ListView list = (ListView) select.findViewById(R.id.conversation_search_list);
		List<String> chats = new ArrayList<>();
		// Before any search the forward screen lists the device user's existing discussions by
		// title.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			chats.add(((ConversationObject) list.getAdapter().getItem(i)).getTitle());
		assertEquals(2, chats.size());
		assertTrue(chats.containsAll(List.of("Sara Tester", "Reza Tester")));

		((EditText) select.findViewById(R.id.conversation_search_edittext)).setText(ali.email);
		Accounts.waitFor(() -> {
			// Each round advances the main clock by 200 ms, letting the search run, until its
			// single result is the user with that e-mail.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return list.getAdapter().getCount() == 1 && "Ali Tester".equals(((ConversationObject) list.getAdapter().getItem(0)).getTitle());
		});
		shadowOf(list).performItemClick(0);
		Accounts.waitFor(select::isFinishing);
		Intent target = shadowOf(select).getNextStartedActivity();
		// The started chat carries forwardAuto, and building it sends the forwarded text with no
		// further input.
		assertTrue(target.getBooleanExtra("forwardAuto", false));
		Discussion withAli = Robolectric.buildActivity(Discussion.class, target).setup().get();
		String ta = Accounts.token(ali);
		untilServerShows(ta, target.getStringExtra("convoId"), 1);
		assertEquals("Mina Tester: pass it on", serverView(ta, target.getStringExtra("convoId")).get(0));
		assertEquals(List.of("pass it on"), bodies(withAli));
	}

	/** The other user sends an image as its client would: a multipart form. */
	static JSONObject sendImage(String token, String disc, String title) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CHAT + "sendimage?access_token=" + token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		OutputStream out = c.getOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"discussionId\"\r\n\r\n" + disc + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"body\"\r\n\r\n"
				+ title + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		out.write(jpeg.toByteArray());
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void aReceivedImageIsOpenedSavedAndDeleted() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = chat("create", t, "participants[]", me.id).getString("id");
		assertEquals("success", sendImage(t, disc, "sunset").getString("status"));
		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 1);
		// The item shows the image type, and its title is checked on the viewer.
		assertEquals("Image", messages(d).getItem(0).getType());

		ListView list = (ListView) d.findViewById(R.id.message_listview);
		messages(d).getView(0, null, list).findViewById(R.id.image_layout).performClick();
		ShadowActivity.IntentForResult tap = shadowOf(d).getNextStartedActivityForResult();
		// Tapping the image starts the viewer for a result with request code 60.
		assertEquals(60, tap.requestCode);
		ShowImageMesageAfterClick show = Robolectric.buildActivity(ShowImageMesageAfterClick.class, tap.intent).setup().get();
		assertEquals("sunset", ((TextView) show.findViewById(R.id.image_title)).getText().toString());

		shadowOf(show).clickMenuItem(R.id.save_image);
		Accounts.waitFor(() -> ctx.getString(R.string.saved_in_anar_str).equals(ShadowToast.getTextOfLatestToast()));
		// Saving writes exactly one non-empty file under DCIM/Anar on external storage.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Anar").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);

		shadowOf(show).clickMenuItem(R.id.delete_image);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(show.isFinishing());
		// The viewer's result is passed back, and the chat then drops the deleted image from its
		// list.
		shadowOf(d).receiveResult(tap.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
		assertEquals(List.of(), bodies(d));
		untilServerShows(myToken(), disc, 0);
		// The deletion removes the message for the device user only; the sender still reads it.
		assertEquals(1, serverView(t, disc).size());
	}

	@Test
	public void anEmojiAndAStickerFromAnInstalledPackAreSent() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "salam");
		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 1);

		d.openStickerFooter(null);
		// The footer opens as a popup window, and its emoji grid is read from the popup's content
		// view.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		GridView grid = (GridView) popup.findViewById(R.id.emoticons_grid);
		grid.getAdapter().getView(0, null, grid).performClick();
		String emoji = ((EditText) d.findViewById(R.id.message_input_edittext)).getText().toString();
		// Clicking the first grid cell puts that emoji into the input box, and it is sent as text.
		assertEquals(((Emojicon) grid.getAdapter().getItem(0)).getEmoji(), emoji);
		d.findViewById(R.id.message_input_confirm).performClick();

		// the free pack is installed from its shop page, as the shop starts it
		String pack = "5b0000000000000000000001";
		JSONObject info = new JSONObject(Accounts.post("http://messenger.example/apps/appanar/sticker/info?id=" + pack));
		StickerPage page = Robolectric.buildActivity(StickerPage.class, new Intent(ctx, StickerPage.class).putExtra("packId", pack)
				.putExtra("title", info.getString("title")).putExtra("price", info.getString("price")).putExtra("position", 0)
				.putExtra("thumbnailPackImage", info.getJSONObject("thumbnailImage").getString("url"))
				.putExtra("contactImage", info.getJSONObject("contactImage").getString("url"))).setup().get();
		page.findViewById(R.id.download_btn).performClick();
		// After the download the popup gets a view tagged with the pack id, and clicking it shows
		// the pack's stickers in the grid.
		Accounts.waitFor(() -> popup.findViewWithTag(pack) != null);
		popup.findViewWithTag(pack).performClick();
		Accounts.waitFor(() -> grid.getAdapter().getCount() == 6);
		View first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.sticker_image0);
		// The sticker id is read from the cell's tag and then compared with what the server
		// stored.
		String sticker = first.getTag().toString();
		first.performClick();

		// Three messages: the opening text, the emoji, then the sticker.
		untilServerShows(t, disc, 3);
		JSONArray seen = new JSONObject(Accounts.post("http://messenger.example/apps/appanar/discussion/view?access_token=" + t, "discussionId", disc))
				.getJSONArray("messages");
		assertEquals(emoji, seen.getJSONObject(1).getString("body"));
		assertEquals("Sticker", seen.getJSONObject(2).getString("type"));
		assertEquals(sticker, seen.getJSONObject(2).getJSONObject("sticker").getString("id"));
		assertEquals(pack, seen.getJSONObject(2).getJSONObject("sticker").getString("packId"));
	}

	@Test
	public void aTextToSomeoneWhoBlockedMeIsRefusedWithTheAppsMessage() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = startedWithMe(t, "bye");
		// The other user ignores the device user on the server, so the device user's sends are
		// refused.
		Accounts.post(Accounts.API + "user/ignore?access_token=" + t, "userId", me.id);
		Discussion d = open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> bodies(d).size() == 1);
		((EditText) d.findViewById(R.id.message_input_edittext)).setText("wait");
		d.findViewById(R.id.message_input_confirm).performClick();
		// The refusal shows the he_ignored_error_str toast, and the server still holds only the
		// first message.
		Accounts.waitFor(() -> ctx.getString(R.string.he_ignored_error_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, serverView(t, disc).size());
		// The unsent item keeps its temporary "messageId" id.
		assertTrue(messages(d).getItem(1).getMessageId().startsWith("messageId"));
	}
}
