/*
 * Drives the profile screens end to end against the test server. These screens are my own profile
 * with its post paging and follower counts, posting from the profile header, inviting an address
 * found by search, and changing the avatar from a gallery and the cover from a camera. They also
 * cover editing and validating my details, unblocking from the blocked list, paging follower and
 * following lists, and another user's profile for follow, block and chat. Each test starts signed
 * in as Sara with a second user, Ali, ready. State is checked both on the screens and by calling
 * the server API with the users' tokens.
 */
package com.pelvelor.anar;

import static com.pelvelor.anar.NotificationJobsTest.call;
import static com.pelvelor.anar.NotificationJobsTest.newPost;
import static com.pelvelor.anar.Accounts.token;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Profiles: mine, its pictures and settings, blocked users, follower lists, another user's profile. */
@RunWith(AppRunner.class)
public class ProfileJobsTest {
	/**
	 * The application context, shared by the helpers and by the preference and string lookups in
	 * each test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Accounts.User sara, ali;
	private String saraToken, aliToken;

	@Before
	public void setUp() throws Exception {
		// Device setup must come before the users are created and Sara is signed in, so that
		// OAuthHandler can read her stored token right after.
		Accounts.device(ctx);
		sara = Accounts.newUser("Sara");
		ali = Accounts.newUser("Ali");
		Accounts.signIn(ctx, sara);
		// Sara's token is the one the app itself stored at sign-in, so API calls made with it act
		// as the signed-in device user.
		saraToken = new OAuthHandler(ctx).tokenReturn();
		aliToken = token(ali);
	}

	/** The media store's part in handing a camera app the file to write (it scans the file into a content URI). */
	public static class MediaScanner extends Accounts.DeviceProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The returned URI is derived from the argument's hash, so the same file name always
			// maps to the same content URI.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs(arg.hashCode())));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Returns no rows for every query; only the call path that yields a URI is served.
			return null;
		}
	}

	/**
	 * Reads the visible text of a TextView by id.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fetches a profile as seen by the given token's user; a different token can change fields
	 * such as isIgnored.
	 */
	private JSONObject profile(String token, String id) throws Exception {
		return new JSONObject(call("user/profile", token, "id", id));
	}

	/**
	 * Builds a 64 by 48 JPEG filled with one colour, so that different colours give different
	 * bytes for the upload comparisons.
	 */
	private static byte[] jpeg(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Downloads a URL's full body, used to compare what the server serves with the bytes the app
	 * sent.
	 */
	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * The screen's scroll listener is first told a touch scroll began, and only then is the list
	 * jumped to its last row. The tests then wait for, or rule out, a further page being loaded.
	 */
	private static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setSelection(list.getCount() - 1);
	}

	private static int rows(ListView list) {
		// Counts only data rows. For a list with header or footer views it reads the wrapped
		// adapter, and a list with no adapter yet counts as 0.
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()
				: list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	@Test
	public void myProfileShowsCountsAndPagesThroughMyPosts() throws Exception {
		// Twelve posts are two pages: the first load is expected to show 10 rows and the scroll to
		// bring the other 2.
		for (int i = 0; i < 12; i++)
			newPost(saraToken, "post " + i);
		// Ali follows Sara and Sara follows Ali, so both counts on her profile should read one.
		call("user/follow", aliToken, "userId", sara.id);
		call("user/follow", saraToken, "userId", ali.id);
		LocalProfile me = Robolectric.buildActivity(LocalProfile.class).setup().get();
		ListView list = (ListView) me.findViewById(R.id.profile_stream_list);
		Accounts.waitFor(() -> rows(list) == 10 && text(me, R.id.profile_name).equals("Sara Tester"));
		// The post count is shown with Persian-script digits, here 12, and the two follow counts
		// carry a trailing space.
		assertEquals("۱۲ پست", text(me, R.id.post_count_txt));
		assertEquals("۱ ", text(me, R.id.profile_no_friends));
		assertEquals("۱ ", text(me, R.id.profile_no_follows));
		scrollToEnd(me, list);
		Accounts.waitFor(() -> rows(list) == 12);
	}

	@Test
	public void theHeadersNewPostButtonPublishesAPostThatMyProfileShows() throws Exception {
		LocalProfile me = Robolectric.buildActivity(LocalProfile.class).setup().get();
		Accounts.waitFor(() -> text(me, R.id.profile_name).equals("Sara Tester"));
		me.findViewById(R.id.profile_new_button).performClick();
		NewPost np = Robolectric.buildActivity(NewPost.class, shadowOf(me).getNextStartedActivity()).setup().get();
		// The post screen must finish loading its mood list before the free-text action is chosen.
		Accounts.waitFor(() -> np.jArrayMood != null);
		np.Action(np.findViewById(R.id.newpost_freetext_holder));
		// Running the main looper lets the free-text field appear before text is typed into it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) np.findViewById(R.id.freetxt)).setText("from my profile");
		np.makeNewPost(null);
		Accounts.waitFor(np::isFinishing);
		// A fresh profile screen is built so the new post comes from a new load, not from the old
		// screen's list.
		LocalProfile again = Robolectric.buildActivity(LocalProfile.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.profile_stream_list);
		Accounts.waitFor(() -> rows(list) == 1);
		assertEquals("from my profile", ((TextView) StreamJobsTest.row(list, 0).findViewById(R.id.post_body)).getText().toString());
		scrollToEnd(again, list);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With a single post, scrolling to the end must not add rows, such as a duplicate or an
		// empty second page.
		assertEquals(1, rows(list));
	}

	@Test
	public void anAddressInvitedByEmailIsFoundBySearchAndInvitedFromItsProfile() throws Exception {
		// A unique address keeps runs apart on the shared server; sent is the log line expected
		// for each invitation to it.
		String address = MoreJobsTest.uniqueName().toLowerCase() + "@friends.example", sent = "Invitation e-mail to " + address + " from " + sara.email;
		AnarContainer home = MoreJobsTest.home();
		// Row 3 of the More screen opens the invitation screen, and row 0 opens search.
		FriendInvitation invitation = Robolectric.buildActivity(FriendInvitation.class, MoreJobsTest.moreRow(home, 3)).setup().get();
		((EditText) invitation.findViewById(R.id.invitation_email)).setText(address);
		invitation.sendInvitation(null);
		Accounts.waitFor(invitation::isFinishing);
		Search search = Robolectric.buildActivity(Search.class, MoreJobsTest.moreRow(home, 0)).setup().get();
		((EditText) search.findViewById(R.id.search_box)).setText(address);
		// Advancing the looper 300 ms lets search work that is posted with a delay after typing
		// run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		ListView results = (ListView) search.findViewById(R.id.search_list);
		Accounts.waitFor(() -> results.getAdapter().getCount() == 1);
		results.getAdapter().getView(0, null, results).findViewById(R.id.search_cell_image).performClick();
		UserProfile profile = Accounts.afterFirstFrame(UserProfile.class, shadowOf(search).getNextStartedActivity());
		Accounts.waitFor(() -> text(profile, R.id.profile_name).equals(address));
		// An invited address with no account yet offers Invite and hides Follow.
		assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.profile_invite_actionbar).isVisible());
		assertFalse(shadowOf(profile).getOptionsMenu().findItem(R.id.profile_follow_actionbar).isVisible());
		ShadowToast.reset();
		shadowOf(profile).clickMenuItem(R.id.profile_invite_actionbar);
		Accounts.waitFor(() -> ctx.getString(R.string.friend_invitation_success_toast).equals(ShadowToast.getTextOfLatestToast()));
		// The server log must hold the invitation line exactly twice, once from the invitation
		// screen and once from the profile menu.
		assertEquals(2, Files.readAllLines(new File("target/stub-server.log").toPath()).stream().filter(sent::equals).count());
	}

	@Test
	public void avatarFromTheGalleryAndCoverFromTheCameraAreUploadedAndShown() throws Exception {
		LocalProfile me = Robolectric.buildActivity(LocalProfile.class).setup().get();
		Accounts.waitFor(() -> text(me, R.id.profile_name).equals("Sara Tester"));
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Gallery";
		// A gallery app is registered for the image-picking intent so that choosing the gallery
		// option has an app to start.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(pick, gallery);

		shadowOf(me).clickMenuItem(R.id.profile_change_prof_pic);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = (ListView) dialog.findViewById(R.id.abstract_dialog_listview);
		// In the picture-source dialog, position 1 is the gallery; the cover step uses position 0,
		// the camera.
		options.performItemClick(null, 1, 1);
		Intent asked = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		File picked = new File(ctx.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg(0x3366cc));
		shadowOf(me).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Accounts.waitFor(() -> ctx.getString(R.string.profile_activity_avatar_changed).equals(ShadowToast.getTextOfLatestToast()));
		String avatar = profile(saraToken, sara.id).getJSONObject("user").getJSONObject("profilePicture").getString("url");
		// The avatar URL is also stored under userUrl in userPref, and it must match the server's.
		Accounts.waitFor(() -> avatar.equals(ctx.getSharedPreferences("userPref", 0).getString("userUrl", null)));
		// The server serves back exactly the picked file's bytes.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), get(avatar));

		// The camera option needs the camera feature and a media provider that turns the output
		// file into a content URI.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		shadowOf(me).clickMenuItem(R.id.profile_change_cover_pic);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.abstract_dialog_listview)).performItemClick(null, 0, 0);
		Intent camera = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app creates the output file before starting the camera; the test then writes into it
		// as the camera app would.
		File shot = new File(Environment.getExternalStorageDirectory(), ".anar/anar_profile_big.jpg");
		assertTrue(shot.exists());
		Files.write(shot.toPath(), jpeg(0xcc3333));
		// No result data is passed, because the picture arrives through the file, not the intent.
		shadowOf(me).receiveResult(camera, Activity.RESULT_OK, null);
		Accounts.waitFor(() -> ctx.getString(R.string.profile_activity_cover_changed).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject cover = profile(saraToken, sara.id).getJSONObject("user").getJSONObject("coverProfilePicture");
		// The server's cover matches the smaller file the app wrote from the shot, not the shot
		// itself.
		assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".anar/anar_profile_small.jpg").toPath()),
				get(cover.getString("url")));
	}

	@Test
	public void editedInfoIsLoadedChangedAndSaved() throws Exception {
		ChangeSettings settings = Robolectric.buildActivity(ChangeSettings.class).setup().get();
		EditText first = (EditText) settings.findViewById(R.id.firstname_input);
		Accounts.waitFor(() -> first.getText().toString().equals("Sara"));
		assertEquals("Tester", text(settings, R.id.lastname_input));
		// The gender spinner is loaded at position 1; changing it to position 2 should save gender
		// 2 on the server.
		assertEquals(1, ((Spinner) settings.findViewById(R.id.genderSelection)).getSelectedItemPosition());
		first.setText("Sarah");
		((EditText) settings.findViewById(R.id.lastname_input)).setText("Ahmadi");
		((EditText) settings.findViewById(R.id.bio_input)).setText("hi");
		((Spinner) settings.findViewById(R.id.genderSelection)).setSelection(2);
		settings.SendChanges(null);
		Accounts.waitFor(settings::isFinishing);
		// The success toast is checked only after the screen finishes, since it follows the
		// server's reply.
		assertEquals(ctx.getString(R.string.success_change_toast), ShadowToast.getTextOfLatestToast());
		JSONObject user = profile(saraToken, sara.id).getJSONObject("user");
		assertEquals("Sarah Ahmadi", user.getString("fullName"));
		assertEquals("hi", user.getString("about"));
		assertEquals(2, new JSONObject(call("user/setting", saraToken)).getJSONObject("user").getInt("gender"));
		// The new full name is also stored on the device under userName.
		assertEquals("Sarah Ahmadi", ctx.getSharedPreferences("userPref", 0).getString("userName", null));
	}

	@Test
	public void namesTooShortOrEmptyAreRefusedBeforeAnythingIsSent() throws Exception {
		ChangeSettings settings = Robolectric.buildActivity(ChangeSettings.class).setup().get();
		EditText first = (EditText) settings.findViewById(R.id.firstname_input);
		EditText last = (EditText) settings.findViewById(R.id.lastname_input);
		Accounts.waitFor(() -> first.getText().toString().equals("Sara"));
		// Checks run in order: an empty first name, then one too short, then an empty last name.
		// Each shows its error on its field.
		first.setText("");
		settings.SendChanges(null);
		assertEquals(ctx.getString(R.string.register_warning_no_firstname), first.getError().toString());
		first.setText("Sa");
		settings.SendChanges(null);
		assertEquals(ctx.getString(R.string.register_warning_two_character_limit_firstname), first.getError().toString());
		first.setText("Sara");
		last.setText("");
		settings.SendChanges(null);
		assertEquals(ctx.getString(R.string.register_warning_no_lastname), last.getError().toString());
		// Failed checks keep the screen open and send nothing, so the server still has the old
		// name.
		assertFalse(settings.isFinishing());
		assertEquals("Sara Tester", profile(saraToken, sara.id).getJSONObject("user").getString("fullName"));

		// a name that the server refuses is not kept on the device either
		String shown = ctx.getSharedPreferences("userPref", 0).getString("userName", null);
		first.setText("Sara2");
		last.setText("Tester");
		settings.SendChanges(null);
		// The progress bar going away marks the end of the refused request.
		Accounts.waitFor(() -> settings.findViewById(R.id.changedata_progressbar).getVisibility() == View.GONE);
		assertEquals(shown, ctx.getSharedPreferences("userPref", 0).getString("userName", null));
		assertEquals("Sara Tester", profile(saraToken, sara.id).getJSONObject("user").getString("fullName"));
	}

	@Test
	public void blockedUsersListUnblocksOne() throws Exception {
		// Sara blocks Ali through the API before the blocked list opens.
		call("user/ignore", saraToken, "userId", ali.id);
		BlockUsers blocked = Robolectric.buildActivity(BlockUsers.class).setup().get();
		ListView list = (ListView) blocked.findViewById(R.id.search_list);
		// Both an adapter row and a laid-out child view are needed before a button in the row can
		// be clicked.
		Accounts.waitFor(() -> rows(list) == 1 && list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Ali Tester", ((TextView) row.findViewById(R.id.block_user_name)).getText().toString());
		row.findViewById(R.id.unblock_btn).performClick();
		Accounts.waitFor(() -> rows(list) == 0);
		assertEquals(ctx.getString(R.string.unblock_toast_str), ShadowToast.getTextOfLatestToast());
		// The server's ignored list for Sara is empty after the unblock.
		assertEquals(0, new JSONObject(call("user/ignoredlist", saraToken)).getJSONArray("ignored").length());
	}

	private UserProfile openProfile(Intent intent) {
		UserProfile p = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
		// Waits for the profile to load; every user made by newUser in these tests shows the
		// surname Tester.
		Accounts.waitFor(() -> text(p, R.id.profile_name).endsWith(" Tester"));
		return p;
	}

	/**
	 * Returns the length of a JSON array from an API call made as Sara. Checked exceptions are
	 * wrapped so the method can be used inside waitFor lambdas.
	 */
	private int count(String path, String key) {
		try {
			return new JSONObject(call(path, saraToken)).getJSONArray(key).length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void followerAndFollowingListsPageAndLeadToFollowAndUnfollow() throws Exception {
		// Sixteen followers are more than one page. The list must hold at least 15 rows, and
		// selecting row 14 then brings in the rest.
		String[] fans = new String[16];
		for (int i = 0; i < fans.length; i++) {
			Accounts.User fan = Accounts.newUser("Fan");
			fans[i] = fan.id;
			call("user/follow", token(fan), "userId", sara.id);
		}
		LocalProfile me = Robolectric.buildActivity(LocalProfile.class).setup().get();
		Accounts.waitFor(() -> text(me, R.id.profile_no_friends).equals("۱۶ "));
		me.followerGet(null);
		FollowersPage followers = Robolectric.buildActivity(FollowersPage.class, shadowOf(me).getNextStartedActivity()).setup().get();
		ListView list = (ListView) followers.findViewById(R.id.search_list);
		Accounts.waitFor(() -> rows(list) >= 15 && list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.search_cell_image).performClick();
		Intent fan = shadowOf(followers).getNextStartedActivity();
		// The first row opens the profile of the first fan to follow, carried as the userId extra.
		assertEquals(fans[0], fan.getStringExtra("userId"));
		list.setSelection(14);
		Accounts.waitFor(() -> rows(list) == 16);

		// Following that fan from his profile makes Sara's following list hold exactly one user.
		shadowOf(openProfile(fan)).clickMenuItem(R.id.profile_follow_actionbar);
		Accounts.waitFor(() -> count("user/followings", "following") == 1);
		me.followingGet(null);
		FollowersPage following = Robolectric.buildActivity(FollowersPage.class, shadowOf(me).getNextStartedActivity()).setup().get();
		ListView followed = (ListView) following.findViewById(R.id.search_list);
		Accounts.waitFor(() -> followed.getChildCount() == 1);
		assertEquals("Fan Tester", ((TextView) followed.getChildAt(0).findViewById(R.id.search_cell_text)).getText().toString());
		followed.getChildAt(0).findViewById(R.id.search_cell_image).performClick();
		// A second tap on the same menu item unfollows, so the following count returns to 0.
		shadowOf(openProfile(shadowOf(following).getNextStartedActivity())).clickMenuItem(R.id.profile_follow_actionbar);
		Accounts.waitFor(() -> count("user/followings", "following") == 0);
	}

	@Test
	public void anotherUsersProfileFollowsBlocksAndStartsAChat() throws Exception {
		newPost(aliToken, "first");
		newPost(aliToken, "second");
		UserProfile his = openProfile(new Intent(ctx, UserProfile.class).putExtra("userId", ali.id));
		ListView list = (ListView) his.findViewById(R.id.profile_stream_list);
		Accounts.waitFor(() -> rows(list) == 2);
		assertEquals("۲ پست", text(his, R.id.post_count_txt));
		scrollToEnd(his, list);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, rows(list));

		shadowOf(his).clickMenuItem(R.id.profile_follow_actionbar);
		// On another user's profile the follower count has no trailing space, unlike on my own.
		Accounts.waitFor(() -> text(his, R.id.profile_no_friends).equals("۱"));
		assertEquals(1, profile(aliToken, ali.id).getInt("followerCount"));
		shadowOf(his).clickMenuItem(R.id.profile_follow_actionbar);
		Accounts.waitFor(() -> text(his, R.id.profile_no_friends).equals("۰"));

		shadowOf(his).clickMenuItem(R.id.profile_block_actionbar);
		Accounts.waitFor(() -> ctx.getString(R.string.block_toast_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ctx.getString(R.string.you_ignored_error_str), text(his, R.id.block_txt));
		assertEquals(1, profile(saraToken, ali.id).getJSONObject("user").getInt("isIgnored"));
		shadowOf(his).clickMenuItem(R.id.profile_message_actionbar);
		assertEquals(ctx.getString(R.string.you_ignored_error_str), ShadowToast.getTextOfLatestToast());
		// The block item works as a toggle, so a second tap unblocks.
		shadowOf(his).clickMenuItem(R.id.profile_block_actionbar);
		Accounts.waitFor(() -> ctx.getString(R.string.unblock_toast_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, profile(saraToken, ali.id).getJSONObject("user").getInt("isIgnored"));

		shadowOf(his).clickMenuItem(R.id.profile_message_actionbar);
		// Messaging closes the profile and starts a Discussion with his name and a convoId.
		Accounts.waitFor(his::isFinishing);
		Intent chat = shadowOf(his).getNextStartedActivity();
		assertEquals(Discussion.class.getName(), chat.getComponent().getClassName());
		assertEquals("Ali Tester", chat.getStringExtra("name"));
		// Ali can send in that discussion, which shows it exists between the two users.
		JSONObject sent = new JSONObject(call("discussion/send", aliToken, "discussionId", chat.getStringExtra("convoId"), "body", "hi"));
		assertEquals("success", sent.getString("status"));
	}

	@Test
	public void aUserWhoBlockedMeShowsNoPostsAndRefusesMyFollow() throws Exception {
		newPost(aliToken, "hidden");
		// Here Ali blocks Sara, so his posts stay hidden and her follow attempt is refused with a
		// toast.
		call("user/ignore", aliToken, "userId", sara.id);
		UserProfile his = openProfile(new Intent(ctx, UserProfile.class).putExtra("userId", ali.id));
		assertEquals(ctx.getString(R.string.he_ignored_error_str), text(his, R.id.block_txt));
		assertEquals(0, rows((ListView) his.findViewById(R.id.profile_stream_list)));
		shadowOf(his).clickMenuItem(R.id.profile_follow_actionbar);
		Accounts.waitFor(() -> ctx.getString(R.string.he_ignored_error_str).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, profile(aliToken, ali.id).getInt("followerCount"));
	}
}
