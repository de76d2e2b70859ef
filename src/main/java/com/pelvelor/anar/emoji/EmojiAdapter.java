/*
 * Cells are recycled: the click listener is set once for each new view, and each bind stores the
 * position as the tag that onClick reads back.
 */
package com.pelvelor.anar.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvelor.anar.R;

/**
 * Grid of People.DATA (row emojicon_item, image emojicon_icon = drawable emoji_<hex>). A tap on a
 * cell reports its Emojicon to the listener; the grid itself has no item listener.
 */
public class EmojiAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater mInflater;
	private EmojiKeyClickListener mListener;

	public interface EmojiKeyClickListener {
		void keyClickedEmoji(Emojicon emojicon);
	}

	public EmojiAdapter(Context context, EmojiKeyClickListener listener) {
		this.context = context;
		this.mListener = listener;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return People.DATA.length;
	}

	@Override
	public Emojicon getItem(int position) {
		return People.DATA[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.emojicon_item, parent, false);
			// The listener is set only on inflation; recycled views keep this adapter as their
			// listener.
			convertView.setOnClickListener(this);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.emojicon_icon);
		// Resolves the drawable by name from the emoji's first code point; for example, U+1F600
		// gives emoji_1f600.
		icon.setImageResource(context.getResources().getIdentifier("emoji_" + Integer.toHexString(getItem(position).getEmoji().codePointAt(0)), "drawable", context.getPackageName()));
		// The tag is set again on every bind, so a recycled cell reports its new position.
		convertView.setTag(position);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag holds an Integer position, set in getView, which is mapped back to its emoji
		// here.
		mListener.keyClickedEmoji(getItem((Integer) v.getTag()));
	}
}
