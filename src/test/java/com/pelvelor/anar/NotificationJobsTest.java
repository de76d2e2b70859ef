/*
 * Exercises the notifications page of AnarContainer (pager position 2) against the server API,
 * with Sara signed in on the device while Ali acts through his own token. call and newPost build
 * form requests. openTab builds the home screen and clicks a tab, and container finds the pager's
 * notifications fragment by its tag. unread reads the server's unread counts. The tests cover
 * paging and read-marking of activity notifications, the follower page leading to a follow-back,
 * tab badges updated over MQTT, and renewal of a token the server has dropped.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.anar.dataUtils.SlidingTabLayout;
import com.pelvelor.anar.fragments.NotifFragment;
import com.pelvelor.anar.fragments.NotificationContainer;
import com.pelvelor.anar.mainAdapters.NotifAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The notifications tab: activity and follower notifications made by the server, and the unread badges. */
@RunWith(AppRunner.class)
public class NotificationJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * sara is the signed-in device user; ali's actions create her notifications.
	 */
	private Accounts.User sara, ali;
	private String saraToken, aliToken;

	@Before
	public void setUp() throws Exception {
		Accounts.device(ctx);
		// Written before any activity is built, as the other screen tests here also do.
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
		sara = Accounts.newUser("Sara");
		ali = Accounts.newUser("Ali");
		Accounts.signIn(ctx, sara);
		// Read through OAuthHandler after sign-in, so it is the same token the app sends. Ali's
		// token comes straight from the server.
		saraToken = new OAuthHandler(ctx).tokenReturn();
		aliToken = Accounts.token(ali);
	}

	/**
	 * form is a flat list of alternating names and values, forwarded unchanged to Accounts.post.
	 */
	static String call(String path, String token, String... form) throws Exception {
		return Accounts.post(Accounts.API + path + "?access_token=" + token, form);
	}

	static String newPost(String token, String body, String... mentions) throws Exception {
		// Two entries for the body plus two per mention. For example, one mention gives 4 entries:
		// body, its text, mentions[], the id.
		String[] form = new String[2 + 2 * mentions.length];
		form[0] = "body";
		form[1] = body;
		for (int i = 0; i < mentions.length; i++) {
			form[2 + 2 * i] = "mentions[]";
			form[3 + 2 * i] = mentions[i];
		}
		call("post/add", token, form);
		// The single post returned by a fetch with limit 1 is taken to be the one just added.
		JSONObject posts = new JSONObject(call("post/fetch", token, "limit", "1"));
		return posts.getJSONArray("posts").getJSONObject(0).getString("id");
	}

	private AnarContainer openTab(int tab) {
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		((SlidingTabLayout) home.findViewById(R.id.sliding_tabs)).getChildAt(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static NotificationContainer container(AnarContainer home) {
		// "android:switcher:<pagerId>:<position>" is the tag FragmentPagerAdapter gives its pages;
		// position 2 is the notifications page.
		return (NotificationContainer) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void activityNotificationsPageRefreshAndAreMarkedRead() throws Exception {
		String post = newPost(saraToken, "my trip");
		for (int i = 0; i < 31; i++)
			call("comment/add", aliToken, "postId", post, "body", "nice " + i);
		call("post/like", aliToken, "postId", post);
		newPost(aliToken, "with Sara", sara.id);

		AnarContainer home = openTab(2);
		Fragment notif = container(home).getChildFragmentManager().findFragmentByTag("notifFragment");
		ListView list = (ListView) notif.getView().findViewById(R.id.notification_listview);
		Accounts.waitFor(() -> list.getAdapter() != null);
		NotifAdapter adapter = (NotifAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page holds 30 of the 33.
		assertEquals(30, adapter.getCount());
		// Newest first: the mention came last, so it is row 0, and the like is row 1.
		View newest = adapter.getView(0, null, list);
		assertEquals("Ali Tester", text(newest, R.id.notifdrawer_default_text_name));
		assertEquals("mentioned you in a post.", text(newest, R.id.notifdrawer_default_text_status));
		assertEquals("liked your post.", text(adapter.getView(1, null, list), R.id.notifdrawer_default_text_status));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.notifdrawer_unread_bar).getVisibility());

		// shown rows are marked read on the server; the bars go four seconds later
		Accounts.waitFor(() -> unread(saraToken, "notify") == 3);
		Accounts.waitFor(() -> {
			// Each pass moves the main looper clock forward one second, so the four-second delay
			// passes within a few checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return adapter.getView(0, null, list).findViewById(R.id.notifdrawer_unread_bar).getVisibility() == View.INVISIBLE;
		});

		((AbsListView.OnScrollListener) notif).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setSelection(list.getCount() - 1);
		Accounts.waitFor(() -> adapter.getCount() == 33);
		// Row 32 is the oldest notification, one of the comments.
		assertEquals("commented on your post.", text(adapter.getView(32, null, list), R.id.notifdrawer_default_text_status));
		Accounts.waitFor(() -> unread(saraToken, "notify") == 0);

		String second = newPost(saraToken, "second");
		call("post/like", aliToken, "postId", second);
		((NotifFragment) notif).onRefresh();
		Accounts.waitFor(() -> adapter.getCount() == 34);
		assertEquals("liked your post.", text(adapter.getView(0, null, list), R.id.notifdrawer_default_text_status));

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is the first row after the list header; clicking it opens the post of the
		// newest notification.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SinglePost.class.getName(), open.getComponent().getClassName());
		assertEquals(second, open.getStringExtra("postID"));
		// The avatar opens the actor's profile instead of the post.
		list.getChildAt(1).findViewById(R.id.notifdrawer_default_pic).performClick();
		assertEquals(ali.id, shadowOf(home).getNextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void followerNotificationOverHttpsLeadsToFollowingBack() throws Exception {
		// The follow happens before the screen opens, so the first load already includes it.
		call("user/follow", aliToken, "userId", sara.id);
		AnarContainer home = openTab(2);
		container(home).getView().findViewById(R.id.follower_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment follow = container(home).getChildFragmentManager().findFragmentByTag("followerfFragment");
		ListView list = (ListView) follow.getView().findViewById(R.id.notification_listview);
		Accounts.waitFor(() -> list.getAdapter() != null);
		// The wrapped adapter excludes the header, so exactly one follower row exists.
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// Asked through the header adapter, where position 0 is the header.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Ali Tester", text(row, R.id.notifdrawer_default_text_name));
		assertEquals("started following you.", text(row, R.id.notifdrawer_default_text_status));
		// Displaying the follower row marks it read on the server.
		Accounts.waitFor(() -> unread(saraToken, "follow") == 0);

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ali.id, open.getStringExtra("userId"));
		UserProfile profile = Robolectric.buildActivity(UserProfile.class, open).setup().get();
		// The profile loads asynchronously, so the menu is used only once the name is shown.
		Accounts.waitFor(() -> text(profile.findViewById(android.R.id.content), R.id.profile_name).equals("Ali Tester"));
		shadowOf(profile).clickMenuItem(R.id.profile_follow_actionbar);
		// Following back creates one unread follower notification for Ali.
		Accounts.waitFor(() -> unread(aliToken, "follow") == 1);
		JSONObject back = new JSONObject(call("notification/notif", aliToken, "group", "follower")).getJSONObject("notification");
		assertEquals("Sara Tester", back.getJSONArray("notify").getJSONObject(0).getJSONObject("audience").getString("fullName"));
	}

	@Test
	public void tabBadgesShowTheServersCountsAndFollowMqtt() throws Exception {
		String post = newPost(saraToken, "badge");
		call("post/like", aliToken, "postId", post);
		call("user/follow", aliToken, "userId", sara.id);
		AnarContainer home = openTab(0);
		TextView whole = (TextView) home.findViewById(R.id.whole_notif_tv);
		// The whole-notifications badge shows the combined unread count: one like plus one follow.
		Accounts.waitFor(() -> whole.getText().toString().equals("۲"));

		// Created without a start command; the connectivity broadcast below makes it connect.
		ServiceController<MQTTMainService> mqtt = Robolectric.buildService(MQTTMainService.class).create();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A receiver for the PING action is taken as the sign that the service is connected,
		// before the comment is sent.
		Accounts.waitFor(() -> shadowOf((Application) ctx).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction("com.pelvelor.anar.PING")));
		call("comment/add", aliToken, "postId", post, "body", "so nice");
		// The comment raises the badge to three without any reload, through the service.
		Accounts.waitFor(() -> whole.getText().toString().equals("۳"));
		View tab = container(home).getView();
		// The per-page badges split the total: like and comment on the activity page, the follow
		// on the follower page.
		assertEquals("۲", text(tab, R.id.notif_tv));
		assertEquals("۱", text(tab, R.id.follower_tv));
		// There is no tearDown in this class, so the service is destroyed here.
		mqtt.destroy();
	}

	@Test
	public void aTokenTheServerNoLongerKnowsIsRenewedWithTheStoredLogin() throws Exception {
		// Logging out through the API invalidates the token on the server, while the device still
		// holds it.
		call("user/logout", saraToken);
		openTab(2);
		// Opening the notifications page uses the dead token, and the app replaces it with a new
		// one from the stored login.
		Accounts.waitFor(() -> !saraToken.equals(new OAuthHandler(ctx).tokenReturn()));
		assertEquals("success", new JSONObject(call("notification/notif", new OAuthHandler(ctx).tokenReturn(), "group", "notify")).getString("status"));
		// The old token still fails, so the success above comes from the new token.
		assertEquals("error", new JSONObject(call("notification/notif", saraToken, "group", "notify")).getString("status"));
	}

	/**
	 * Checked exceptions are wrapped so the method can be called from wait conditions.
	 */
	static int unread(String token, String group) {
		try {
			return new JSONObject(call("notification/unreadcount", token)).getJSONObject("unreadCount").getInt(group);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
