/*
 * Reads the lines once from a string-array resource and serves them by position. getItemViewType
 * decides both which layout is inflated and whether the leading "#" is cut from the text.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvelor.anar.R;

/**
 * Change log lines of a string array. A line starting with "#" is a version header
 * (changelog_version_row, without the "#"); any other line is a bulleted item (changelog_row).
 */
public class ChangeLogAdapter extends BaseAdapter {

	private String[] lines;
	private LayoutInflater mInflater;

	public ChangeLogAdapter(Context context, int stringArrayRes) {
		lines = context.getResources().getStringArray(stringArrayRes);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lines.length;
	}

	@Override
	public String getItem(int position) {
		return lines[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Declaring two view types makes the list recycle a header row only into header positions,
		// so a reused convertView always has the layout its line needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return lines[position].startsWith("#") ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean header = getItemViewType(position) == 1;
		if (convertView == null)
			convertView = mInflater.inflate(header ? R.layout.changelog_version_row : R.layout.changelog_row, parent, false);
		((TextView) convertView.findViewById(R.id.changelog_row_text)).setText(header ? lines[position].substring(1).trim() : lines[position]);
		return convertView;
	}
}
