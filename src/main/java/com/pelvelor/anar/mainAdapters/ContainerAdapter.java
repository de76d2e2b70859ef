/*
 * Supplies the home pager's tab fragments by position, creating a new fragment each time it is
 * asked.
 */
package com.pelvelor.anar.mainAdapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvelor.anar.fragments.MessageContainer;
import com.pelvelor.anar.fragments.MoreContainer;
import com.pelvelor.anar.fragments.NotificationContainer;
import com.pelvelor.anar.fragments.StreamContainer;

/**
 * AnarContainer's four tabs: 0 stream, 1 messages, 2 notifications, 3 more.
 */
public class ContainerAdapter extends FragmentPagerAdapter {

	public ContainerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment is stored yet under the tag
		// "android:switcher:<pager id>:<position>". Every position past 2 gives MoreContainer, but
		// getCount limits positions to 0 to 3.
		switch (position) {
		case 0:
			return new StreamContainer();
		case 1:
			return new MessageContainer();
		case 2:
			return new NotificationContainer();
		default:
			return new MoreContainer();
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}
