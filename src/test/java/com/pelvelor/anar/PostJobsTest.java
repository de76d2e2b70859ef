/*
 * Covers NewPost, where a post is composed from place, activity, people, mood, free text, photo
 * and circle sections and then published, and SinglePost, opened from notifications. Results are
 * checked both through the API and in other users' streams. titles and pick find list rows by
 * their text, section opens a NewPost section and returns its list, and search types text and
 * advances the looper clock. open builds a SinglePost and waits until it has loaded, confirm
 * presses a dialog's positive button, notifications reads the server's notify list, and log reads
 * the server's log file. Users switch between steps by calling Accounts.signIn again, so each
 * screen acts as whoever signed in last.
 */
package com.pelvelor.anar;

import static com.pelvelor.anar.Accounts.waitFor;
import static com.pelvelor.anar.StreamJobsTest.api;
import static com.pelvelor.anar.Accounts.token;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** NewPost (compose and publish) and SinglePost (a post opened from a notification). */
@RunWith(AppRunner.class)
public class PostJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Accounts.device(ctx);
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
		// tmpLocation is static, so it keeps its value between tests in the same JVM unless it is
		// reset here.
		LocationFinder.tmpLocation = null; // a fresh process has no place found yet
	}

	/**
	 * Builds each row through the adapter, not from laid-out children, so rows off screen are
	 * included. A null entry for a row without the text view keeps indices equal to list
	 * positions.
	 */
	private static java.util.List<String> titles(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.newpost_listview_text);
			out.add(t == null ? null : t.getText().toString());
		}
		return out;
	}

	/**
	 * The title's index is used as both position and id for the click.
	 */
	private static void pick(ListView list, String title) {
		int i = titles(list).indexOf(title);
		assertTrue("no " + title + " in the list", i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * Action on a holder view opens that section's fragment; idling lets the fragment transaction
	 * run before the lookup by tag.
	 */
	private static ListView section(NewPost np, int holder, String tag) {
		np.Action(np.findViewById(holder));
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = np.getSupportFragmentManager().findFragmentByTag(tag);
		return (ListView) f.getView().findViewById(R.id.newpost_listview);
	}

	private static void search(Fragment f, String text) {
		((EditText) f.getView().findViewById(R.id.newpost_listview_edittext)).setText(text);
		// Moves the main looper clock 250 ms forward, so tasks posted with a delay up to that run
		// after typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	@Test
	public void newPostFromTheStreamIsComposedPublishedAndShownToAuthorAndFollower() throws Exception {
		Accounts.User me = Accounts.newUser("Sara"), friend = Accounts.newUser("Reza"), follower = Accounts.newUser("Mina");
		String t = token(me);
		// The friend's posts supply the place names the where list offers.
		api("post/add", token(friend), "where", "کافه نادری", "doing", "کتاب خواندن", "body", "seed");
		api("post/add", token(friend), "where", "پارک ملت", "body", "seed");
		api("user/follow", t, "userId", friend.id);
		// The follower follows the author, so the new post is expected at the top of the
		// follower's stream at the end.
		api("user/follow", token(follower), "userId", me.id);
		Accounts.signIn(ctx, me);
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		waitFor(() -> tab.getView() != null);
		tab.getView().findViewById(R.id.newpost_button).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(NewPost.class.getName(), started.getComponent().getClassName());
		NewPost np = Robolectric.buildActivity(NewPost.class, started).setup().get();
		// Composing waits for the initial load to finish and for the mood list to be present.
		waitFor(() -> np.findViewById(R.id.newpost_loading_progressbar).getVisibility() == View.GONE && np.jArrayMood != null);

		ListView where = section(np, R.id.newpost_place_holder, "whereFragment");
		Fragment whereFragment = np.getSupportFragmentManager().findFragmentByTag("whereFragment");
		assertTrue(titles(where).contains("پارک ملت"));
		search(whereFragment, "نادری");
		waitFor(() -> whereFragment.getView().findViewById(R.id.newpost_progressbar).getVisibility() == View.GONE);
		// The search for one place must drop the other from the list.
		assertFalse(titles(where).contains("پارک ملت"));
		pick(where, "کافه نادری");
		ListView doing = section(np, R.id.newpost_activity_holder, "doingFragment");
		((EditText) np.getSupportFragmentManager().findFragmentByTag("doingFragment").getView().findViewById(R.id.newpost_listview_edittext)).setText("شنا");
		// Adds the typed activity as a new entry, since it is not in the list.
		np.addNew(null);
		ListView with = section(np, R.id.newpost_people_holder, "withFragment");
		pick(with, "Reza Tester");
		ListView moods = section(np, R.id.newpost_mood_holder, "moodFragment");
		// Mood at position 1, matched against mood_keys[1] after publishing.
		moods.performItemClick(moods.getAdapter().getView(1, null, moods), 1, 1);
		np.Action(np.findViewById(R.id.newpost_freetext_holder));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) np.findViewById(R.id.freetxt)).setText("test");
		String sentence = ((TextView) np.findViewById(R.id.textView1)).getText().toString();
		// The preview sentence starts with the free text and includes the place, the person and
		// the activity.
		assertTrue(sentence, sentence.startsWith("test ") && sentence.contains("کافه نادری") && sentence.contains("Reza Tester") && sentence.contains("شنا"));

		np.makeNewPost(null);
		waitFor(np::isFinishing);
		// RESULT_OK is what lets the stream reload when NewPost returns.
		assertEquals(Activity.RESULT_OK, shadowOf(np).getResultCode());
		JSONObject post = api("post/fetch", t).getJSONArray("posts").getJSONObject(0);
		// The stored body is the typed activity and the free text joined by " - ".
		assertEquals("شنا - test", post.getString("body"));
		assertEquals("کافه نادری", post.getJSONObject("coordinate").getString("location"));
		assertEquals(ctx.getResources().getStringArray(R.array.mood_keys)[1], post.getString("mood"));
		assertEquals(friend.id, post.getJSONArray("mentions").getJSONObject(0).getString("id"));

		// the stream asks for the new posts when NewPost returns
		shadowOf(home).receiveResult(started, Activity.RESULT_OK, new Intent());
		ListView list = (ListView) tab.getChildFragmentManager().findFragmentByTag("streamFragment").getView().findViewById(android.R.id.list);
		waitFor(() -> "شنا - test".equals(((TextView) StreamJobsTest.row(list, 0).findViewById(R.id.post_body)).getText().toString()));
		home.finish();

		// Signing in as the follower and building a new home screen shows the stream as another
		// user sees it.
		Accounts.signIn(ctx, follower);
		AnarContainer other = Robolectric.buildActivity(AnarContainer.class).setup().get();
		Fragment tab2 = other.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		waitFor(() -> tab2.getChildFragmentManager().findFragmentByTag("streamFragment") != null
				&& ((ListView) tab2.getChildFragmentManager().findFragmentByTag("streamFragment").getView().findViewById(android.R.id.list)).getAdapter() != null);
		ListView list2 = (ListView) tab2.getChildFragmentManager().findFragmentByTag("streamFragment").getView().findViewById(android.R.id.list);
		assertEquals("شنا - test", ((TextView) StreamJobsTest.row(list2, 0).findViewById(R.id.post_body)).getText().toString());
	}

	@Test
	public void anEmptyPostIsRefusedAndAPhotoPostForMeOnlyIsKeptFromOthers() throws Exception {
		Accounts.User me = Accounts.newUser("Sara"), follower = Accounts.newUser("Mina");
		String t = token(me);
		api("user/follow", token(follower), "userId", me.id);
		Accounts.signIn(ctx, me);
		LocalProfile profile = Robolectric.buildActivity(LocalProfile.class).setup().get();
		// Starts NewPost from the profile screen instead of the stream.
		profile.Add(null);
		Intent started = shadowOf(profile).getNextStartedActivity();
		NewPost np = Robolectric.buildActivity(NewPost.class, started).setup().get();
		waitFor(() -> np.jArrayMood != null);
		np.makeNewPost(null);
		// Publishing with nothing chosen only shows the toast and leaves the screen open.
		assertEquals(ctx.getString(R.string.newpost_select_atleast), ShadowToast.getTextOfLatestToast());
		assertFalse(np.isFinishing());

		java.io.File photo = new java.io.File(ctx.getExternalFilesDir(null), "pick.jpg");
		// Writes a real 8x8 JPEG, so the picked file decodes as an image.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		// Registers an activity for the image picker intent so that it resolves under Robolectric.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(pickIntent, new android.content.pm.ResolveInfo() {
			{
				activityInfo = new android.content.pm.ActivityInfo();
				activityInfo.packageName = "gallery";
				activityInfo.name = "Gallery";
			}
		});
		np.takePostImage(null);
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.abstract_dialog_listview);
		// Option 1 of the dialog is the one that starts the picker for a result.
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		Intent pick = shadowOf(np).getNextStartedActivityForResult().intent;
		// Returns the file's Uri as the picker's result, as a gallery would.
		shadowOf(np).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
		assertTrue(np.findViewById(R.id.post_camera_icon).isSelected());
		np.Action(np.findViewById(R.id.newpost_circle_holder));
		shadowOf(Looper.getMainLooper()).idle();
		ListView circles = (ListView) np.findViewById(R.id.cicleList);
		// Circle row 2 is the restricted choice, and the follower check below relies on it.
		circles.performItemClick(circles.getAdapter().getView(2, null, circles), 2, 2);
		np.makeNewPost(null);
		waitFor(np::isFinishing);

		JSONObject post = api("post/fetch", t).getJSONArray("posts").getJSONObject(0);
		assertFalse(post.isNull("image"));
		assertTrue(post.isNull("body"));
		// The follower cannot fetch the post, even though they follow its author.
		assertEquals("Post Not Found", api("post/getpost", token(follower), "postId", post.getString("id")).getString("validationErrors"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private SinglePost open(String postId) {
		// Waits for the progress bar to go and for the long-click listener to be set, so the
		// comments can be used right away.
		SinglePost sp = Robolectric.buildActivity(SinglePost.class, new Intent(ctx, SinglePost.class).putExtra("postID", postId)).setup().get();
		waitFor(() -> sp.findViewById(R.id.single_post_progressbar).getVisibility() == View.GONE
				&& ((ListView) sp.findViewById(R.id.single_post_listview)).getOnItemLongClickListener() != null);
		return sp;
	}

	private static void confirm() {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONArray notifications(String token) throws Exception {
		// Reads the notify group of the user's notification list from the server.
		return api("notification/notif", token, "group", "notify").getJSONObject("notification").getJSONArray("notify");
	}

	@Test
	public void postsOpenedFromNotificationsAreCommentedLikedReportedAndCommentsAndThePostDeleted() throws Exception {
		Accounts.User owner = Accounts.newUser("Sara"), fan = Accounts.newUser("Ali");
		String t = token(owner), ft = token(fan);
		api("post/add", t, "body", "single post", "circle", "1");
		String id = StreamJobsTest.newestPostId(t, owner.id);
		api("comment/add", ft, "postId", id, "body", "nice one");

		// the owner opens the post from the notification of the comment and answers
		Accounts.signIn(ctx, owner);
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		waitFor(() -> tab.getChildFragmentManager().findFragmentByTag("notifFragment") != null
				&& ((ListView) tab.getChildFragmentManager().findFragmentByTag("notifFragment").getView().findViewById(R.id.notification_listview)).getAdapter() != null);
		ListView notifs = (ListView) tab.getChildFragmentManager().findFragmentByTag("notifFragment").getView().findViewById(R.id.notification_listview);
		// Position 1 is the first notification after the header, here the fan's comment.
		notifs.performItemClick(notifs.getAdapter().getView(1, null, notifs), 1, 1);
		Intent fromNotif = shadowOf(home).getNextStartedActivity();
		assertEquals(id, fromNotif.getStringExtra("postID"));
		SinglePost sp = open(fromNotif.getStringExtra("postID"));
		assertEquals("single post", text(sp, R.id.post_body));
		assertEquals("Sara Tester", text(sp, R.id.post_name));
		ListView comments = (ListView) sp.findViewById(R.id.single_post_listview);
		assertEquals("nice one", ((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.commentrow_text)).getText().toString());
		((EditText) sp.findViewById(R.id.comment_typing_edittext)).setText("ok");
		sp.sendComment(null);
		// The comment count updates on screen at once; the server count is awaited separately.
		assertEquals("2", text(sp, R.id.post_comment_number));
		waitFor(() -> StreamJobsTest.comments(t, id) == 2);
		sp.finish();

		// the fan opens it from the "also commented" notification, likes it, sees the likers, reports it, deletes the own comment
		Accounts.signIn(ctx, fan);
		// The fan's newest notification comes from the owner's answer; its resourceId is the
		// post's id.
		JSONObject n = notifications(ft).getJSONObject(0);
		assertEquals(owner.id, n.getJSONObject("audience").getString("id"));
		SinglePost fp = open(n.getString("resourceId"));
		fp.findViewById(R.id.post_like_icon).performClick();
		assertEquals("1", text(fp, R.id.post_like_number));
		waitFor(() -> StreamJobsTest.likes(t, id) == 1);
		// The owner's newest notification is the fan's like.
		assertEquals(fan.id, notifications(t).getJSONObject(0).getJSONObject("audience").getString("id"));
		fp.findViewById(R.id.post_like_icon_list).performClick();
		ListView likers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.likes_listview);
		waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1);
		ShadowDialog.getLatestDialog().dismiss();

		fp.findViewById(R.id.post_extra_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.abuse_report_option).performClick();
		assertEquals(ctx.getString(R.string.abuse_report_done_toast), ShadowToast.getTextOfLatestToast());
		// The report shows up only as a line in the server log, so the log is polled.
		waitFor(() -> log().contains("Abuse report by " + fan.id + ": Post " + id));

		ListView fanComments = (ListView) fp.findViewById(R.id.single_post_listview);
		// The fan's comment is row 1 or row 2, depending on the order the comments come back in;
		// it is the one whose text is "nice one".
		int mine = ((TextView) fanComments.getAdapter().getView(1, null, fanComments).findViewById(R.id.commentrow_text)).getText().toString().equals("nice one") ? 1 : 2;
		fanComments.getOnItemLongClickListener().onItemLongClick(fanComments, null, mine, mine);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_post_option).performClick();
		confirm();
		assertEquals("1", text(fp, R.id.post_comment_number));
		waitFor(() -> StreamJobsTest.comments(t, id) == 1);
		fp.finish();

		// the owner deletes the post
		Accounts.signIn(ctx, owner);
		SinglePost own = open(id);
		own.findViewById(R.id.post_extra_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_post_option).performClick();
		// This dialog uses its own positive_btn view instead of an AlertDialog button.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		assertTrue(own.isFinishing());
		// Once the post is deleted, getpost answers with validationErrors.
		waitFor(() -> {
			try {
				return api("post/getpost", t, "postId", id).has("validationErrors");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Reads the server's log file from the target directory, relative to the working directory of
	 * the test run.
	 */
	static String log() {
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/stub-server.log")), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
