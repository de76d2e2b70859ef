/*
 * Drives the tabs screen's start-up jobs against the test server: the version check that may offer
 * an update dialog, that dialog's store, direct-download and cancel buttons, and the change-log
 * dialog. Before start builds AnarContainer and waits for its background check to settle, each
 * test sets the change-log state in the changelog_stat preferences and, where an update is wanted,
 * the stubserver.* system properties. tearDown clears those properties because system properties
 * are JVM-wide and would otherwise carry into the next test. Dialogs are found in Robolectric's
 * list of shown dialogs by a view that only that dialog holds.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

/** The tabs screen's start: the update check against the published version, and the change log shown once. */
@RunWith(AppRunner.class)
public class ShellJobsTest {
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Accounts.device(ctx);
	}

	@After
	public void tearDown() {
		System.clearProperty("stubserver.versionCode");
		System.clearProperty("stubserver.apk");
	}

	/** Starts the tabs screen and waits until its update check has had the server's answer. */
	private static AnarContainer start(boolean newer) throws InterruptedException {
		// Threads alive before the activity starts, so the wait below can pick out the ones the
		// start-up created.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		if (newer) {
			// The dialog shows on the check's own thread before its buttons get their listeners (cancel's last).
			Accounts.waitFor(() -> update() != null && update().findViewById(R.id.cancel_download_btn).hasOnClickListeners());
		} else {
			// Without an offer there is no dialog to wait for, so each new thread now running code
			// of AnarContainer or one of its nested classes (startsWith also matches names like
			// AnarContainer$1) is joined for up to 15 s; a thread that has already ended is not in
			// the map and needs no join.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(AnarContainer.class.getName())))
					t.join(15000);
			// Runs what the joined threads posted back to the main thread before the test looks
			// for dialogs.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return home;
	}

	/** The shown dialog that holds the view, or null. */
	private static Dialog dialogWith(int id) {
		// The first shown dialog holding the view wins, so a test that starts twice resets the
		// list in between (see changeLogIsShownOnceAfterAnUpdate).
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(id) != null)
				return d;
		return null;
	}

	private static Dialog update() {
		return dialogWith(R.id.direct_download_btn);
	}

	@Test
	public void updateIsOfferedOnlyWhenTheServerPublishesANewerVersion() throws Exception {
		// FALSE is the state the change log's positive button leaves (see the last test), so no
		// change log shows and only an update offer could be found.
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
		start(false);
		assertNull(update());

		// With the version code set to 2, the same start is expected to offer the update.
		System.setProperty("stubserver.versionCode", "2");
		AnarContainer home = start(true);
		Dialog offer = update();
		// No activity resolves the market link yet, so the click can only toast.
		offer.findViewById(R.id.market_download_btn).performClick();
		assertEquals(ctx.getString(R.string.action_handle_msg_no_market_found), ShadowToast.getTextOfLatestToast());

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.store";
		app.activityInfo.name = "Store";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(store, app);
		offer.findViewById(R.id.market_download_btn).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(store.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		// Leaving through the store also sets the change-log state to TRUE.
		assertEquals("TRUE", ctx.getSharedPreferences("changelog_stat", 0).getString("state", null));

		offer.findViewById(R.id.cancel_download_btn).performClick();
		// Cancel closes the whole tabs screen, not just the dialog.
		assertTrue(home.isFinishing());
	}

	@Test
	public void directDownloadSavesThePublishedPackageAndStartsTheInstaller() throws Exception {
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
		System.setProperty("stubserver.versionCode", "2");
		AnarContainer home = start(true);
		update().findViewById(R.id.direct_download_btn).performClick();
		// Both must hold: the installer intent has been started and the latest dialog is no longer
		// showing.
		Accounts.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
		Intent install = shadowOf(home).getNextStartedActivity();
		File apk = new File(Environment.getExternalStorageDirectory(), ".anar/anar.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package saved under .anar on external storage must equal target/resources.ap_ byte
		// for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("target/resources.ap_")), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aDownloadThatFailsClosesItsDialogAndStartsNoInstaller() throws Exception {
		ctx.getSharedPreferences("changelog_stat", 0).edit().putString("state", "FALSE").commit();
		System.setProperty("stubserver.versionCode", "2");
		// An apk path that does not exist makes the download fail.
		System.setProperty("stubserver.apk", "target/no-such.apk");
		AnarContainer home = start(true);
		update().findViewById(R.id.direct_download_btn).performClick();
		Accounts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// No installer intent is queued after the failed download.
		assertNull(shadowOf(home).peekNextStartedActivity());
	}

	@Test
	public void changeLogIsShownOnceAfterAnUpdate() throws Exception {
		// No changelog_stat state is set here, so this start shows the change log.
		start(false);
		Dialog log = dialogWith(R.id.changelog_listview);
		ListView lines = (ListView) log.findViewById(R.id.changelog_listview);
		// One list row for each entry of the array_for_alert string array.
		assertEquals(ctx.getResources().getStringArray(R.array.array_for_alert).length, lines.getAdapter().getCount());
		log.findViewById(R.id.positive_btn).performClick();
		assertEquals("FALSE", ctx.getSharedPreferences("changelog_stat", 0).getString("state", null));

		// Forgets the first start's dialogs, so the lookup below only sees dialogs of the second
		// start.
		ShadowDialog.reset();
		start(false);
		assertNull(dialogWith(R.id.changelog_listview));
	}
}
