/*
 * Opens every activity declared in the app's manifest once, with no intent extras. A failure
 * counts only when its cause chain holds a missing resource, a failed inflation, or a missing or
 * mismatched class. Other failures, such as those from absent extras, are printed but allowed.
 */
package com.pelvelor.anar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Every activity of the manifest opens without failing for want of a class, layout, id, string or drawable. */
@RunWith(AppRunner.class)
public class ScreensTest {
	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Accounts.device(ctx);
		List<String> missing = new ArrayList<>();
		for (ActivityInfo info : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			try {
				// Each activity is started with a plain intent, so screens that need extras may
				// fail for other reasons.
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
			} catch (Throwable t) {
				// The whole cause chain is walked, because the wanted error is often wrapped, for
				// example inside a RuntimeException from setup.
				for (Throwable c = t; c != null; c = c.getCause())
					if (c instanceof Resources.NotFoundException || c instanceof InflateException || c instanceof ClassNotFoundException
							|| c instanceof NoClassDefFoundError || c instanceof ClassCastException)
						missing.add(info.name + ": " + c);
				System.out.println(info.name + " (no extras): " + t);
			}
		}
		// The message lists every qualifying failure, not just the first.
		assertTrue(missing.toString(), missing.isEmpty());
	}
}
