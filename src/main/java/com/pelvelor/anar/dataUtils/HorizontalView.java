package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontally scrolling row of an adapter's views (the sticker pack bar). It rebuilds its row on
 * each data change; clicks are the item views' own listeners.
 */
public class HorizontalView extends HorizontalScrollView {

	private LinearLayout row;
	private ListAdapter adapter;
	private final Runnable rebuild = new Runnable() {
		@Override
		public void run() {
			row.removeAllViews();
			for (int i = 0; i < adapter.getCount(); i++)
				row.addView(adapter.getView(i, null, row));
		}
	};
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeCallbacks(rebuild);
			post(rebuild);
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
	}

	public void setAdapter(ListAdapter listAdapter) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = listAdapter;
		adapter.registerDataSetObserver(observer);
		rebuild.run();
	}
}
