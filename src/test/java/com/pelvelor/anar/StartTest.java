/*
 * Checks where the Splash launcher leads: on a first run to the four-page intro, whose end opens
 * the tabs screen, and on later runs straight to the tabs screen, where each of the four tabs
 * selects its own container fragment. launch builds Splash, expects it to finish at once and
 * returns the intent it started, so each test reaches the next screen the way a device would.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.pelvelor.anar.dataUtils.SlidingTabLayout;
import com.pelvelor.anar.fragments.MessageContainer;
import com.pelvelor.anar.fragments.MoreContainer;
import com.pelvelor.anar.fragments.NotificationContainer;
import com.pelvelor.anar.fragments.StreamContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the intro on the first run, the four tabs after it. */
@RunWith(AppRunner.class)
public class StartTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Accounts.device(ctx);
	}

	private Intent launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunPagesThroughTheIntroAndLaterStartsGoStraightToTheTabs() {
		Intent first = launch();
		assertEquals(IntroAnar.class.getName(), first.getComponent().getClassName());
		IntroAnar intro = Robolectric.buildActivity(IntroAnar.class, first).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.anar_intro_wizard);
		ImageView dots = (ImageView) intro.findViewById(R.id.anar_intro_indicator);
		assertEquals(4, pager.getAdapter().getCount());
		// Indicator drawables for pages 1 to 3, read as stages[page - 1], so page 1 shows
		// intro_stage2_dots.
		int[] stages = {R.drawable.intro_stage2_dots, R.drawable.intro_stage3_dots, R.drawable.intro_stage4_dots};
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			assertEquals(stages[page - 1], shadowOf(dots.getDrawable()).getCreatedFromResId());
		}
		// Ending the intro must record the first run, since the later launch below skips the
		// intro.
		intro.endOfIntro(null);
		assertTrue(intro.isFinishing());
		assertEquals(AnarContainer.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

		assertEquals(AnarContainer.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void tabsSwitchToEachContainer() {
		// Marks the first run as done, so launch returns the tabs screen's intent, not the
		// intro's.
		ctx.getSharedPreferences("first_run", 0).edit().putString("state", "FALSE").commit();
		AnarContainer home = Robolectric.buildActivity(AnarContainer.class, launch()).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		SlidingTabLayout tabs = (SlidingTabLayout) home.findViewById(R.id.sliding_tabs);
		Class<?>[] containers = {StreamContainer.class, MessageContainer.class, NotificationContainer.class, MoreContainer.class};
		// Counting down from the last tab makes every click move the pager, which starts on page
		// 0.
		for (int i = 3; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			assertEquals(i, pager.getCurrentItem());
			// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>.
			assertTrue(containers[i].isInstance(home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i)));
		}
	}
}
