/*
 * Keeps both the label list and the selected list by reference. getView ticks and shades a row
 * when its label equals an entry in selected. UpdatePositionList swaps both lists together and
 * redraws.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelor.anar.R;

import java.util.ArrayList;

/**
 * Audience labels of a new post; the selected labels get a tick and a darker background.
 */
public class CircleAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<String> labels;
	/**
	 * Starts empty, so no row is ticked until UpdatePositionList supplies a selection.
	 */
	private ArrayList<String> selected = new ArrayList<String>();

	public CircleAdapter(Context context, ArrayList<String> labels) {
		mInflater = LayoutInflater.from(context);
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.newpost_circle_listview_row, parent, false);
		// Matching uses string equality, so two equal labels in the list are ticked or unticked
		// together.
		boolean isSelected = selected.contains(labels.get(position));
		((TextView) convertView.findViewById(R.id.newpost_listview_text)).setText(labels.get(position));
		// INVISIBLE, unlike GONE, keeps the tick's space reserved in the row whether or not it is
		// selected.
		convertView.findViewById(R.id.newpost_listview_tick).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
		convertView.setBackgroundColor(isSelected ? Color.parseColor("#f1f1f1") : Color.parseColor("#fafafa"));
		return convertView;
	}

	public void UpdatePositionList(ArrayList<String> selectedLabels, ArrayList<String> labels) {
		// Both lists are stored as passed, not copied. Later changes the caller makes to them show
		// up on the next redraw.
		this.selected = selectedLabels;
		this.labels = labels;
		notifyDataSetChanged();
	}
}
