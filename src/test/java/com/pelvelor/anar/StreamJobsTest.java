/*
 * Runs the stream tab against the test server, with new users made for each test. Each test seeds
 * posts, likes, comments or follows through the server API as other users, then signs in, drives
 * the first tab's list as a user would, and checks both the screen and the server's state. api
 * posts a form to a named call with a token; likes, comments and ignored wrap it for use inside
 * waitFor conditions, and photoPost sends multipart posts with an image. list finds the stream
 * fragment inside page 0 of the tabs, and row scrolls and lays the list out so row views exist to
 * click and read. The Places shadow replaces the Geocoder's lookup in the location test.
 */
package com.pelvelor.anar;

import static com.pelvelor.anar.Accounts.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.anar.fragments.StreamFragment;
import com.pelvelor.anar.mainAdapters.MainStreamAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The stream tab signed in as a verified user: loading, paging, likes, comments, options. */
@RunWith(AppRunner.class)
public class StreamJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Accounts.device(ctx);
		// FALSE keeps the change-log dialog from showing at start, so getLatestDialog refers to
		// the dialogs these tests open.
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
	}

	static JSONObject api(String call, String token, String... form) throws Exception {
		// form holds name/value pairs, and the token goes in the query string.
		return new JSONObject(Accounts.post(Accounts.API + call + "?access_token=" + token, form));
	}

	static String newestPostId(String token, String ownerId) throws Exception {
		// Takes the first entry of the owner's post/fetch answer as the newest post.
		return api("post/fetch", token, "userId", ownerId).getJSONArray("posts").getJSONObject(0).getString("id");
	}

	private AnarContainer home() {
		return Robolectric.buildActivity(AnarContainer.class).setup().get();
	}

	private ListView list(AnarContainer home) {
		// Page 0 of the tabs pager, found by FragmentPagerAdapter's tag; the stream itself is a
		// child fragment tagged streamFragment.
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// The stream fragment and its list's adapter both appear only after start-up work, so both
		// are waited for.
		waitFor(() -> tab.getChildFragmentManager().findFragmentByTag("streamFragment") != null
				&& ((ListView) tab.getChildFragmentManager().findFragmentByTag("streamFragment").getView().findViewById(android.R.id.list)).getAdapter() != null);
		return (ListView) tab.getChildFragmentManager().findFragmentByTag("streamFragment").getView().findViewById(android.R.id.list);
	}

	private static MainStreamAdapter adapter(ListView list) {
		// The list has header views, so its adapter is a HeaderViewListAdapter around the stream's
		// own adapter.
		return (MainStreamAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Scrolls post pos to the top of the list and lays the list out; returns its row. */
	static View row(ListView list, int pos) {
		// Positions count the headers first: with one header, post 29 is list position 30.
		list.setSelection(pos + list.getHeaderViewsCount());
		// Until the list is measured and laid out the test has no rows, so each call lays it out
		// at 480 by 1600.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Child views start at the first visible position: with one header and post 29 scrolled to
		// the top, it is child 30 - 30 = 0.
		return list.getChildAt(pos + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static String body(View row) {
		return ((TextView) row.findViewById(R.id.post_body)).getText().toString();
	}

	@Test
	public void streamLoadsThirtyNewestPostsAndPagesToOlderOnes() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author);
		// 35 posts are five more than the first page holds.
		for (int i = 1; i <= 35; i++)
			api("post/add", t, "body", "page post " + i, "circle", "1");
		Accounts.signIn(ctx, me);
		ListView list = list(home());
		MainStreamAdapter a = adapter(list);
		// The first page holds 30 posts, newest first.
		assertEquals(30, a.getCount());
		assertEquals("page post 35", body(row(list, 0)));
		// The row shows the author's full name.
		assertEquals("Ali Tester", ((TextView) row(list, 0).findViewById(R.id.post_name)).getText().toString());
		// Reaching the last loaded row asks for the next page.
		row(list, 29);
		waitFor(() -> a.getCount() > 30);
		assertTrue(a.getCount() >= 35);
		// Post 30 is the 31st newest, so 35 - 30 gives page post 5, and post 34 is the oldest.
		assertEquals("page post 5", body(row(list, 30)));
		assertEquals("page post 1", body(row(list, 34)));
	}

	@Test
	public void likeAndUnlikeWithTheButtonAndLikeByDoubleTapReachTheServer() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author);
		api("post/add", t, "body", "like me", "circle", "1");
		String id = newestPostId(t, author.id);
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);
		View row = row(list, 0);
		// The count and the icon change on screen at once, before the server has the like.
		row.findViewById(R.id.post_like_icon).performClick();
		assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.post_like_number)).getText().toString());
		assertTrue(row(list, 0).findViewById(R.id.post_like_icon).isSelected());
		// The server's count is polled until the like arrives.
		waitFor(() -> likes(t, id) == 1);
		// The author's first notify entry must be this like: on this post, by the signed-in user.
		JSONObject n = api("notification/notif", t, "group", "notify").getJSONObject("notification").getJSONArray("notify").getJSONObject(0);
		assertEquals(id, n.getString("resourceId"));
		assertEquals(me.id, n.getJSONObject("audience").getString("id"));

		row(list, 0).findViewById(R.id.post_like_icon).performClick();
		assertEquals("0", ((TextView) row(list, 0).findViewById(R.id.post_like_number)).getText().toString());
		waitFor(() -> likes(t, id) == 0);

		photoPost(t, "with a photo");
		String photoId = newestPostId(t, author.id);
		// A new screen loads the photo post at the top.
		home = home();
		list = list(home);
		View frame = row(list, 0).findViewById(R.id.post_picture_frame);
		long now = android.os.SystemClock.uptimeMillis();
		// A down, an up 20 ms later and a second down 100 ms after the up, all at (10, 10): the
		// sequence of a double tap.
		for (long[] e : new long[][] { { now, 0 }, { now + 20, 1 }, { now + 120, 0 } })
			frame.dispatchTouchEvent(android.view.MotionEvent.obtain(now, e[0], (int) e[1], 10, 10, 0));
		assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.post_like_number)).getText().toString());
		waitFor(() -> likes(t, photoId) == 1);
	}

	/** A post with a small PNG as its picture, sent as the app sends one (multipart). */
	static void photoPost(String token, String body, String... fields) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Accounts.API + "post/add?access_token=" + token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		java.io.OutputStream out = c.getOutputStream();
		// Extra fields come as name/value pairs before body and image; an odd count reads past the
		// array and throws.
		for (int i = 0; i < fields.length; i += 2)
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		// Parts are marked off by --XyZ lines: body always comes first, then the image part named
		// p.png.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"body\"\r\n\r\n" + body + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		// The PNG is an 8 by 8 ARGB bitmap compressed in memory.
		out.write(png.toByteArray());
		// The closing boundary ends with two dashes.
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		// getResponseCode sends the request and waits for the answer.
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * Checked exceptions are rethrown unchecked, so waitFor conditions can call it.
	 */
	static int likes(String token, String postId) {
		try {
			return api("post/getpost", token, "postId", postId).getJSONObject("posts").getInt("likeCount");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void commentsAreListedAddedAndAFailedOneIsRetried() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author);
		api("post/add", t, "body", "talk to me", "circle", "1");
		String id = newestPostId(t, author.id);
		// The author's own comment is the one listed when the dialog opens.
		api("comment/add", t, "postId", id, "body", "first word");
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);
		row(list, 0).findViewById(R.id.post_comment_icon).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView comments = (ListView) d.findViewById(R.id.comment_listview);
		waitFor(() -> comments.getAdapter() != null);
		assertEquals(1, comments.getAdapter().getCount());
		((EditText) d.findViewById(R.id.comment_typing_edittext)).setText("سلام");
		d.findViewById(R.id.comment_typing_confirm).performClick();
		// Waits on the post row's counter, which reads 2 only once the new comment is counted.
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.post_comment_number)).getText().toString().equals("2"));
		assertEquals(2, comments(t, id));

		// the author blocks me: my next comment fails and shows the retry icon; after the unblock a retry sends it
		api("user/ignore", t, "userId", me.id);
		((EditText) d.findViewById(R.id.comment_typing_edittext)).setText("again");
		d.findViewById(R.id.comment_typing_confirm).performClick();
		// The server refuses the comment, and the app toasts he_ignored_error_str.
		waitFor(() -> ctx.getString(R.string.he_ignored_error_str).equals(ShadowToast.getTextOfLatestToast()));
		// The failed comment is the third row of the comment list; row works for any ListView.
		View retry = row(comments, 2).findViewById(R.id.commentrow_retry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		api("user/unignore", t, "userId", me.id);
		retry.performClick();
		// Retrying after the unblock sends the same text, and the server now accepts it.
		waitFor(() -> comments(t, id) == 3);
		org.json.JSONArray list3 = api("comment/fetch", t, "postId", id).getJSONArray("comments");
		assertEquals("again", list3.getJSONObject(2).getString("body"));

		// long-press: the author's comment is copied and reported, my own one deleted
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.copy_comment_option).performClick();
		assertEquals("first word", ((android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.abuse_report_option).performClick();
		// The report line names the reporter and the comment as <post id>-<comment id>, taken from
		// the first listed comment.
		waitFor(() -> PostJobsTest.log().contains("Abuse report by " + me.id + ": Comment " + id + "-" + list3.optJSONObject(0).optString("id")));
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 1, 1);
		// Deleting the user's own comment asks for confirmation first.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_post_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		// The row leaves the list at once, and the server's count follows later.
		assertEquals(2, comments.getAdapter().getCount());
		waitFor(() -> comments(t, id) == 2);
		assertEquals("first word", api("comment/fetch", t, "postId", id).getJSONArray("comments").getJSONObject(0).getString("body"));
	}

	static int comments(String token, String postId) {
		try {
			return api("post/getpost", token, "postId", postId).getJSONObject("posts").getInt("commentCount");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void option(ListView list, int pos, int option) {
		row(list, pos).findViewById(R.id.post_extra_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
	}

	@Test
	public void postOptionsCopyShareReportBlockAndDeleteOwnPost() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author), mt = Accounts.token(me);
		// The body holds an HTML entity; copy and share both give the decoded text.
		api("post/add", t, "body", "copy &amp; share me", "circle", "1");
		String id = newestPostId(t, author.id);
		api("post/add", mt, "body", "my own", "circle", "1");
		// Posted after the author's post, so it is row 0 and the author's post is row 1.
		String mine = newestPostId(mt, me.id);
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);
		MainStreamAdapter a = adapter(list);
		int count = a.getCount();

		option(list, 1, R.id.copy_option);
		android.content.ClipboardManager clip = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy & share me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		option(list, 1, R.id.share_option);
		android.content.Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals("copy & share me", ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT));

		// Blocking toasts at once, and the server's ignored list gains the author later.
		option(list, 1, R.id.post_block_option);
		assertEquals(ctx.getString(R.string.block_toast_str), ShadowToast.getTextOfLatestToast());
		waitFor(() -> ignored(mt).contains(author.id));
		row(list, 1).findViewById(R.id.post_extra_options).performClick();
		// The same option now reads as unblock.
		TextView unblock = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.post_block_option);
		assertEquals(ctx.getString(R.string.post_unblock_option_str), unblock.getText().toString());
		unblock.performClick();
		waitFor(() -> !ignored(mt).contains(author.id));

		option(list, 1, R.id.abuse_report_option);
		assertEquals(ctx.getString(R.string.abuse_report_done_toast), ShadowToast.getTextOfLatestToast());
		// The reported post leaves the list after a delay, which idling the main looper for a
		// second lets run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(count - 1, a.getCount());
		assertEquals("my own", body(row(list, 0)));
		assertNotEquals("copy & share me", body(row(list, 1)));
		// The server logs the report as Post <post id>.
		waitFor(() -> PostJobsTest.log().contains("Abuse report by " + me.id + ": Post " + id));

		option(list, 0, R.id.delete_post_option);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		// Deleting the user's own post after confirming removes a second row.
		assertEquals(count - 2, a.getCount());
		waitFor(() -> {
			try {
				// Fetching a deleted post answers with validationErrors.
				return api("post/getpost", mt, "postId", mine).has("validationErrors");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static String ignored(String token) {
		try {
			// Returned as the array's JSON text, so contains checks for the id as a substring.
			return api("user/ignoredlist", token).getJSONArray("ignored").toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void newPostsArriveOnPullToRefreshAndOnThePollingAlarm() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author);
		for (int i = 1; i <= 12; i++)
			api("post/add", t, "body", "old " + i, "circle", "1");
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);
		MainStreamAdapter a = adapter(list);
		// The tabs screen starts PullingService as it opens.
		android.content.Intent service = shadowOf(home).getNextStartedService();
		assertEquals(com.pelvelor.anar.services.PullingService.class.getName(), service.getComponent().getClassName());

		api("post/add", t, "body", "pulled", "circle", "1");
		StreamFragment f = (StreamFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getChildFragmentManager().findFragmentByTag("streamFragment");
		f.onRefresh();
		// Row 0 is read only once the adapter has a first id.
		waitFor(() -> "pulled".equals(a.returnFirstId() == null ? null : body(row(list, 0))));

		// the service's alarm broadcasts "Get New"; the first broadcast is only a start mark
		Robolectric.buildService(com.pelvelor.anar.services.PullingService.class).create();
		android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The service's scheduled alarm, fired by hand below.
		android.app.PendingIntent alarm = shadowOf(am).getNextScheduledAlarm().operation;
		alarm.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		api("post/add", t, "body", "polled", "circle", "1");
		// Scrolls to post 5 before the second alarm fires, so the list is not at its top when new
		// posts come in.
		row(list, 5);
		alarm.send();
		View popup = f.getView().findViewById(R.id.stream_newpost_popup);
		waitFor(() -> popup.getVisibility() == View.VISIBLE);
		// The counter shows the number of new posts in FaCalendar.translateNumber's digits, then
		// the stream_newposts_available text.
		assertEquals(new com.pelvelor.anar.dataUtils.FaCalendar(ctx).translateNumber("1") + " " + ctx.getString(R.string.stream_newposts_available),
				((TextView) f.getView().findViewById(R.id.stream_newpost_counter)).getText().toString());
		popup.performClick();
		// Tapping the popup puts the new post at the top.
		assertEquals("polled", body(row(list, 0)));
	}

	/** The device's geocoder: it names the place of every fix with the address the test gives. */
	@org.robolectric.annotation.Implements(android.location.Geocoder.class)
	public static class Places {
		/**
		 * Static, so the list the test sets is what every Geocoder lookup returns, whatever the
		 * coordinates or max.
		 */
		static java.util.List<android.location.Address> found = java.util.List.of();

		@org.robolectric.annotation.Implementation
		protected java.util.List<android.location.Address> getFromLocation(double lat, double lon, int max) {
			return found;
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = Places.class)
	public void placeIsShownAndTheStreamIsFilteredToNearbyAndToFriends() throws Exception {
		Accounts.User friend = Accounts.newUser("Reza"), stranger = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String mt = Accounts.token(me);
		// Only the friend is followed, so the friends filter keeps only Reza's posts.
		api("user/follow", mt, "userId", friend.id);
		// coordinates[] goes longitude, then latitude: this post is about 0.01 degrees from the
		// fix below, while the friend's post is far off.
		api("post/add", Accounts.token(stranger), "body", "stranger near", "coordinates[]", "51.41", "coordinates[]", "35.76");
		api("post/add", Accounts.token(friend), "body", "friend far", "coordinates[]", "59.6", "coordinates[]", "36.3");
		// The location work needs fine location granted and the network provider enabled.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		// Sublocality and locality make the label shown, ونک تهران; the country is not part of it.
		android.location.Address place = new android.location.Address(new java.util.Locale("fa"));
		place.setSubLocality("ونک");
		place.setLocality("تهران");
		place.setCountryName("ایران");
		Places.found = java.util.List.of(place);
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");

		// nearby: the fix comes after the choice, the stream then holds only posts within reach
		tab.getView().findViewById(R.id.stream_cat_option).performClick();
		// The fix is simulated after nearby is chosen, as a device would deliver it later.
		ShadowDialog.getLatestDialog().findViewById(R.id.nearby_option).performClick();
		android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.75);
		fix.setLongitude(51.40);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		TextView where = (TextView) tab.getView().findViewById(R.id.stream_location_text);
		waitFor(() -> where.getText().toString().equals("ونک تهران"));
		waitFor(() -> adapter(list).getCount() > 0 && "stranger near".equals(body(row(list, 0))));
		// Every loaded row is checked, and none may be the far friend's post.
		for (int i = 0; i < adapter(list).getCount(); i++)
			assertNotEquals("friend far", body(row(list, i)));
		// While nearby is chosen, the category button shows the place icon.
		assertEquals(R.drawable.ic_place_white_24dp, shadowOf(((android.widget.ImageView) tab.getView().findViewById(R.id.stream_cat_option)).getDrawable()).getCreatedFromResId());

		tab.getView().findViewById(R.id.stream_cat_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.friends_option).performClick();
		waitFor(() -> "friend far".equals(body(row(list, 0))));
		for (int i = 0; i < adapter(list).getCount(); i++)
			assertEquals("Reza Tester", ((TextView) row(list, i).findViewById(R.id.post_name)).getText().toString());
	}

	@Test
	public void friendsStreamOfAUserWhoFollowsNobodyIsEmptyWithoutASpinner() throws Exception {
		Accounts.signIn(ctx, Accounts.newUser("Sara"));
		AnarContainer home = home();
		ListView list = list(home);
		Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		tab.getView().findViewById(R.id.stream_cat_option).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.friends_option).performClick();
		// The spinner must be gone even though the result is empty.
		waitFor(() -> tab.getView().findViewById(R.id.stream_progressbar).getVisibility() == View.GONE);
		assertEquals(0, adapter(list).getCount());
	}

	@Test
	public void likersImageSavingAndProfilesOpenFromAPost() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author), mt = Accounts.token(me);
		photoPost(t, "saved picture");
		String id = newestPostId(t, author.id);
		// The signed-in user likes the post through the API, so the likers dialog lists one user.
		api("post/like", mt, "postId", id);
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);

		row(list, 0).findViewById(R.id.post_like_icon_list).performClick();
		ListView likers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.likes_listview);
		waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1);
		ShadowDialog.getLatestDialog().dismiss();

		option(list, 0, R.id.download_image_option);
		String url = api("post/getpost", mt, "postId", id).getJSONObject("posts").getJSONObject("image").getString("url");
		// The image is saved in DCIM/Anar, named by the text after &id= in its URL plus .jpg.
		java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory() + "/DCIM/Anar", url.substring(url.indexOf("&id=") + 4) + ".jpg");
		waitFor(() -> ctx.getString(R.string.saved_in_anar_str).equals(ShadowToast.getTextOfLatestToast()));
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			// The saved bytes equal what the server serves for that URL.
			assertArrayEquals(in.readAllBytes(), java.nio.file.Files.readAllBytes(saved.toPath()));
		}
		// An image the server doesn't have fails each time it is saved, the second time too.
		for (int attempt = 0; attempt < 2; attempt++) {
			int[] outcome = { -1 };
			// Built on the same URL with the text after &id= replaced by missing, so the server
			// has no such image.
			com.pelvelor.anar.dataUtils.DownloadManager missing = new com.pelvelor.anar.dataUtils.DownloadManager(
					url.substring(0, url.indexOf("&id=") + 4) + "missing", saved.getParent(), "missing", 9, ctx);
			// The handler records m.what on the main thread; each of the two attempts must end
			// with 0.
			missing.downloadImageHandler = new android.os.Handler(android.os.Looper.getMainLooper(), m -> {
				outcome[0] = m.what;
				return true;
			});
			missing.downloadImage();
			waitFor(() -> outcome[0] != -1);
			assertEquals(0, outcome[0]);
		}

		// Tapping the post's picture holder opens the author's profile by id.
		row(list, 0).findViewById(R.id.post_picture_holder).performClick();
		android.content.Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(author.id, profile.getStringExtra("userId"));
	}

	@Test
	public void anAdOpensItsLinkAndAShopItemOpensItsPageWithTheUsersToken() throws Exception {
		Accounts.User seller = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(seller);
		// type 2 posts an ad whose body is the link it opens.
		photoPost(t, "http://ads.example/spring", "type", "2");
		// type 3 posts a shop item whose body is the page it loads.
		photoPost(t, "http://service.example/apps/appanar/wallet/pay", "type", "3");
		Accounts.signIn(ctx, me);
		AnarContainer home = home();
		ListView list = list(home);

		// Newest first: the shop item is row 0 and the ad is row 1.
		row(list, 1).findViewById(R.id.post_ad_frame_user).performClick();
		android.content.Intent ad = shadowOf(home).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://ads.example/spring", ad.getDataString());

		row(list, 0).findViewById(R.id.post_ad_frame_local).performClick();
		android.content.Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(StreamPostWebview.class.getName(), shop.getComponent().getClassName());
		StreamPostWebview page = Robolectric.buildActivity(StreamPostWebview.class, shop).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.purchase_webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String token = ctx.getSharedPreferences("anar_tokens", 0).getString("access_token", null);
		// The shop page loads the item's URL with the signed-in user's token added.
		assertEquals("http://service.example/apps/appanar/wallet/pay?access_token=" + token, shadowOf(web).getLastLoadedUrl());
		// Checks that this token belongs to the signed-in user.
		assertEquals(me.id, new JSONObject(Accounts.post(Accounts.API + "user/profile?access_token=" + token)).getJSONObject("user").getString("id"));
		// Reaching the endpoint URL finishes the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://service.example/apps/appanar/wallet/endpoint");
		assertTrue(page.isFinishing());
	}

	@Test
	public void aPostDeletedMeanwhileAndAnUnconfirmedUserAreTurnedAway() throws Exception {
		Accounts.User author = Accounts.newUser("Ali"), me = Accounts.newUser("Sara");
		String t = Accounts.token(author);
		api("post/add", t, "body", "soon gone", "circle", "1");
		String id = newestPostId(t, author.id);
		Accounts.signIn(ctx, me);
		ListView list = list(home());
		// Deleted on the server after the list has loaded.
		api("post/delete", t, "id", id);
		row(list, 0).findViewById(R.id.post_comment_icon).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The comment dialog closes by itself once the post is known to be gone.
		waitFor(() -> !d.isShowing());
		assertEquals(ctx.getString(R.string.post_not_found_toast), ShadowToast.getTextOfLatestToast());

		// signed up but the phone never confirmed: a like asks for the confirmation and sends nothing
		api("post/add", t, "body", "like me later", "circle", "1");
		Accounts.User fresh = new Accounts.User();
		// nanoTime keeps the email unique across tests, and seven of its digits make the phone
		// number.
		fresh.email = "unconfirmed" + System.nanoTime() + "@mail.example";
		Accounts.post(Accounts.API + "user/signup", "email", fresh.email, "password", fresh.password, "firstName", "Nima", "lastName", "Tester",
				"gender", "1", "numberCode", "98", "number", "935" + String.format("%07d", System.nanoTime() / 1000 % 10000000), "clientId", "test");
		Accounts.signIn(ctx, fresh);
		ListView list2 = list(home());
		// An unconfirmed user's like opens a dialog whose positive button asks to verify, and the
		// count stays 0.
		row(list2, 0).findViewById(R.id.post_like_icon).performClick();
		assertEquals(ctx.getString(R.string.verify_btn), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn)).getText().toString());
		assertEquals("0", ((TextView) row(list2, 0).findViewById(R.id.post_like_number)).getText().toString());
	}
}
