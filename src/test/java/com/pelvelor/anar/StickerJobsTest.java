/*
 * Exercises the sticker shop against the test server with a freshly signed-in user. It covers the
 * free, paid and promoted lists, a pack's page opened from a list or from a chat sticker, a free
 * pack downloaded and then offered in chat sticker popups, and a paid pack refused by the wallet
 * page. shop waits until both lists have adapters and the promoted flipper holds two pages, and
 * page turns a list click into the StickerPage it starts. Background work is awaited either
 * through conditions on the views or through drainTasks, which relies on AsyncTask's serial
 * default executor.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvelor.anar.dataUtils.FaCalendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The sticker shop: lists, a pack's page, a free download into the chat's sticker popup, a paid pack behind the wallet. */
@RunWith(AppRunner.class)
public class StickerJobsTest {
	/**
	 * Pack ids as the server lists them: the free Smileys pack and the paid Gems pack.
	 */
	private static final String SMILEYS = "5b0000000000000000000001", GEMS = "5b0000000000000000000003";
	private final Application ctx = RuntimeEnvironment.getApplication();
	private Accounts.User me;

	@Before
	public void setUp() throws Exception {
		Accounts.device(ctx);
		// Each test signs in its own new user, and the database check at the end of the paid-pack
		// test is made for that user's id.
		me = Accounts.newUser("Sara");
		Accounts.signIn(ctx, me);
	}

	private static ListView list(StickerShop shop, int id) {
		return (ListView) shop.findViewById(id);
	}

	private StickerShop shop(Intent intent) {
		// the server answers after the shop's first frame has laid out its two pages, as on a device
		StickerShop shop = Accounts.afterFirstFrame(StickerShop.class, intent);
		Accounts.waitFor(() -> list(shop, R.id.free_sticker_list).getAdapter() != null && list(shop, R.id.commercial_sticker_list).getAdapter() != null
				&& ((ViewFlipper) shop.findViewById(R.id.sticker_flipper)).getChildCount() == 2);
		return shop;
	}

	private static String title(ListView lv, int pos) {
		// Builds a fresh row with no view to recycle and reads its title, so the list need not be
		// laid out.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.pack_title)).getText().toString();
	}

	/** Waits until the AsyncTasks started so far have delivered their results (they run one after another). */
	private static void drainTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// Executed after the tasks under test, this empty task's background step only runs once
		// theirs are done, and its onPostExecute is queued on the main thread behind their
		// results, so done turning true means those results have been delivered.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done.set(true);
			}
		}.execute();
		Accounts.waitFor(done::get);
	}

	private static StickerPage page(StickerShop shop, int listId, int pos) {
		// No row view is passed: the shop gets the position, and the id passed is the position
		// too.
		list(shop, listId).performItemClick(null, pos, pos);
		// The StickerPage is built from the exact intent the shop started, extras included.
		return Robolectric.buildActivity(StickerPage.class, shadowOf(shop).getNextStartedActivity()).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void shopListsFreePaidAndPromotedPacksAndPagesOnWithoutRepeats() {
		StickerShop shop = shop(null);
		ListView free = list(shop, R.id.free_sticker_list), paid = list(shop, R.id.commercial_sticker_list);
		assertEquals(2, free.getAdapter().getCount());
		assertEquals("Smileys", title(free, 0));
		assertEquals("Shapes", title(free, 1));
		assertEquals(1, paid.getAdapter().getCount());
		assertEquals("Gems", title(paid, 0));
		// A price is the number in FaCalendar.translateNumber's digits, then the rial word and a
		// trailing space.
		assertEquals(new FaCalendar(ctx).translateNumber("5000") + " ریال ",
				((TextView) paid.getAdapter().getView(0, null, paid).findViewById(R.id.pack_price)).getText().toString());
		ViewFlipper promoted = (ViewFlipper) shop.findViewById(R.id.sticker_flipper);
		// Each promoted page carries its pack object as its tag, Smileys first and Gems second.
		assertEquals(SMILEYS, ((StickerPackageObject) promoted.getChildAt(0).getTag()).getPackId());
		assertEquals(GEMS, ((StickerPackageObject) promoted.getChildAt(1).getTag()).getPackId());

		// reaching the end asks for the packs after the last one shown: there are none, so nothing repeats
		shop.onScroll(free, 0, 2, 2);
		drainTasks();
		assertEquals(2, free.getAdapter().getCount());
	}

	@Test
	public void packPageShowsAFreePackForDownloadAndAPaidOneWithItsPrice() {
		StickerShop shop = shop(null);
		StickerPage free = page(shop, R.id.free_sticker_list, 1);
		assertEquals("Shapes", text(free, R.id.title_txt));
		assertEquals("Simple coloured shapes", text(free, R.id.desc_txt));
		assertEquals(ctx.getString(R.string.download_str), text(free, R.id.download_btn));
		// A free pack has no price line at all.
		assertEquals(View.GONE, free.findViewById(R.id.price_txt).getVisibility());

		StickerPage paid = page(shop, R.id.commercial_sticker_list, 0);
		assertEquals(ctx.getString(R.string.sticker_buy), text(paid, R.id.download_btn));
		assertTrue(text(paid, R.id.price_txt).contains(new FaCalendar(ctx).translateNumber("5000")));

		// a sticker of an unknown pack tapped in a chat opens the page by the pack's id
		StickerPage fromChat = Robolectric.buildActivity(StickerPage.class, new Intent(ctx, StickerPage.class).putExtra("stickerId", GEMS)).setup().get();
		// This page starts with only the pack id, so its title arrives from the server later and
		// is waited for.
		Accounts.waitFor(() -> text(fromChat, R.id.title_txt).equals("Gems"));
		assertEquals(View.VISIBLE, fromChat.findViewById(R.id.download_btn).getVisibility());
		assertEquals(ctx.getString(R.string.sticker_buy), text(fromChat, R.id.download_btn));
	}

	private Discussion chatWith(Accounts.User other) throws Exception {
		// The signed-in user's access token, as the app keeps it in the anar_tokens preferences.
		String token = ctx.getSharedPreferences("anar_tokens", 0).getString("access_token", null);
		JSONObject d = new JSONObject(Accounts.post("http://chatservice.example/apps/appchat/discussion/create?access_token=" + token,
				"participants[]", other.id));
		Intent open = new Intent(ctx, Discussion.class).putExtra("convoId", d.getString("id")).putExtra("name", d.getString("title"));
		Discussion chat = Robolectric.buildActivity(Discussion.class, open).setup().get();
		// Opens the sticker footer, whose popup the tests then find as the latest popup window.
		chat.openStickerFooter(null);
		return chat;
	}

	@Test
	public void freePackIsDownloadedIntoTheChatsStickerPopup() throws Exception {
		Discussion chat = chatWith(Accounts.newUser("Ali"));
		View popup = shadowOf(ctx).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.get_new).performClick();
		StickerShop shop = shop(shadowOf(chat).getNextStartedActivity());
		StickerPage page = page(shop, R.id.free_sticker_list, 0);
		// download is the page's button handler, called directly with a null view.
		page.download(null);
		Accounts.waitFor(() -> text(page, R.id.download_btn).equals(ctx.getString(R.string.sticker_downloaded_finish)));
		// Runs what the download left queued on the main thread before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		File pack = new File(Environment.getExternalStorageDirectory(), ".anar/Packs/" + SMILEYS);
		// The six stickers are unpacked as PNG files into a folder named by the pack id, and
		// sticker.zip is gone afterwards.
		assertEquals(6, pack.list((dir, name) -> name.endsWith(".png")).length);
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".anar/sticker.zip").exists());
		ListView free = list(shop, R.id.free_sticker_list);
		// The shop's free list now shows a tick on the downloaded pack.
		assertEquals(View.VISIBLE, free.getAdapter().getView(0, null, free).findViewById(R.id.sticker_listview_tick).getVisibility());

		// the open chat offers the pack next to the built-in one, with its six stickers
		ViewGroup bundles = (ViewGroup) ((ViewGroup) popup.findViewById(R.id.sticker_bundles)).getChildAt(0);
		// The first child of sticker_bundles holds the bundle buttons: the built-in bundle and the
		// new one, tagged with its pack id.
		assertEquals(2, bundles.getChildCount());
		assertEquals(SMILEYS, bundles.getChildAt(1).findViewById(R.id.sticker_pack_img).getTag());
		assertEquals(6, ((GridView) popup.findViewById(R.id.emoticons_grid)).getAdapter().getCount());

		// a chat opened later finds it too, through the database
		Discussion later = chatWith(Accounts.newUser("Reza"));
		PopupWindow w = shadowOf(ctx).getLatestPopupWindow();
		// The later chat's popup is filled by main-thread work, so the looper is idled before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup laterBundles = (ViewGroup) ((ViewGroup) w.getContentView().findViewById(R.id.sticker_bundles)).getChildAt(0);
		assertEquals(SMILEYS, laterBundles.getChildAt(1).findViewById(R.id.sticker_pack_img).getTag());
		assertNotNull(later);
	}

	@Test
	public void paidPackStaysLockedWhenTheWalletAnswersUnpaid() throws Exception {
		StickerShop shop = shop(null);
		StickerPage page = page(shop, R.id.commercial_sticker_list, 0);
		page.download(null);
		// A paid pack sends the user to the wallet page instead of downloading.
		Intent toWallet = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowPurchaseWebView.class.getName(), toWallet.getComponent().getClassName());
		ShowPurchaseWebView wallet = Robolectric.buildActivity(ShowPurchaseWebView.class, toWallet).setup().get();
		WebView web = (WebView) wallet.findViewById(R.id.purchase_webview);
		Accounts.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String token = ctx.getSharedPreferences("anar_tokens", 0).getString("access_token", null);
		String deviceId = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The pay URL carries the user's token, the pack id and the device's ANDROID_ID as token.
		assertEquals("http://stickershop.example/apps/appanar/wallet/pay?access_token=" + token + "&packId=" + GEMS + "&token=" + deviceId,
				shadowOf(web).getLastLoadedUrl());

		String html;
		// Fetches the page the WebView was given, to read its answer and its link back.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue(html.contains("Not paid"));
		Matcher back = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(back.find());
		// The app takes over loading the link back (true) and closes the wallet.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back.group(1)));
		assertTrue(wallet.isFinishing());
		// An unpaid answer ends in the purchase timeout toast.
		Accounts.waitFor(() -> ctx.getString(R.string.purchasee_timeoutStr).equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(new File(Environment.getExternalStorageDirectory(), ".anar/Packs/" + GEMS).exists());
		DatabaseHelper db = new DatabaseHelper(ctx);
		db.open();
		// Nothing was stored for this user, neither on disk nor in the database, and a reopened
		// page still offers to buy.
		assertFalse(db.checkBundleExistance(GEMS, me.id));
		db.close();
		assertEquals(ctx.getString(R.string.sticker_buy), text(page(shop, R.id.commercial_sticker_list, 0), R.id.download_btn));
	}
}
