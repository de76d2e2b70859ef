/*
 * setViewPager builds one tab per layout in TABS and ties the tabs to the pager: taps select a
 * page, scroll events move the indicator, and selections mark a tab. Counters are found by text
 * view id within the tabs, shown in Persian digits and left blank at zero.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.R;
import com.pelvelor.anar.services.MQTTMainService;

/**
 * The tab strip over AnarContainer's pager: one tab per page (stream, messages, notifications,
 * more), an indicator under the selected tab that follows the swipe, and the counters of the
 * first three tabs (new posts, unread discussions, notifications plus followers).
 */
public class SlidingTabLayout extends LinearLayout {

	/**
	 * Tab order must match the pager's pages, since tab i selects page i.
	 */
	private static final int[] TABS = {R.layout.anar_tab_home, R.layout.anar_tab_message, R.layout.anar_tab_notification, R.layout.anar_tab_extra};
	private ViewPager viewPager;
	/**
	 * The page at the indicator's left and the fraction scrolled toward the next page, both taken
	 * from onPageScrolled.
	 */
	private int position;
	private float offset;
	private Paint indicator = new Paint();
	private FaCalendar faCalendar;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		indicator.setColor(getResources().getColor(R.color.anar_red_color));
		faCalendar = new FaCalendar(context);
	}

	/**
	 * Each call adds another page listener to the pager.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < TABS.length; i++) {
			View tab = inflater.inflate(TABS[i], this, false);
			// Zero width with weight 1 gives every tab an equal share of the strip.
			tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			final int page = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(page);
				}
			});
			addView(tab);
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
				position = pos;
				offset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int pos) {
				select(pos);
			}
		});
		// Sets the indicator and the selection on the current page, since no scroll event may have
		// arrived yet.
		position = pager.getCurrentItem();
		select(position);
	}

	private void select(int page) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == page);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Nothing is drawn before the tabs exist or when the page index is past them.
		if (position >= getChildCount())
			return;
		View tab = getChildAt(position);
		float left = tab.getLeft(), right = tab.getRight();
		// Moves the indicator toward the next tab; for example, offset 0.25 between a tab at 0-100
		// and one at 100-200 draws from 25 to 125.
		if (offset > 0 && position + 1 < getChildCount()) {
			View next = getChildAt(position + 1);
			left += offset * (next.getLeft() - left);
			right += offset * (next.getRight() - right);
		}
		// The bar is 3 dp tall and sits at the bottom edge.
		canvas.drawRect(left, getHeight() - 3 * getResources().getDisplayMetrics().density, right, getHeight(), indicator);
	}

	/** New posts waiting on the stream tab. */
	public void setStreamNumber(int number) {
		setCounter(R.id.home_tv, number);
	}

	/** Unread discussions from the inbox table, unread notifications plus new followers from the MQTT counts. */
	public void setNumbers() {
		// The database is opened and closed around each count.
		DatabaseHelper db = new DatabaseHelper(getContext());
		db.open();
		setCounter(R.id.message_tv, db.getUnreadCount());
		db.close();
		// Adds the two static MQTT counters; for example, 2 notifications and 3 followers show ۵.
		setCounter(R.id.whole_notif_tv, MQTTMainService.sNotificationCount + MQTTMainService.sFollowCount);
	}

	public void cleanTabNotifs() {
		setCounter(R.id.home_tv, 0);
		setCounter(R.id.message_tv, 0);
		setCounter(R.id.whole_notif_tv, 0);
	}

	private void setCounter(int id, int number) {
		TextView counter = (TextView) findViewById(id);
		// Missing ids are skipped, and zero or negative counts clear the text.
		if (counter != null)
			counter.setText(number > 0 ? faCalendar.translateNumber(String.valueOf(number)) : "");
	}
}
