/*
 * Renders each mood as an image only. getView finds the mood's id in the mood_keys array and loads
 * the drawable named by mood_names at the same index. The two arrays must therefore line up entry
 * for entry.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvelor.anar.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Moods ({"id","name"}) shown by their image: the mood_names drawable at the index of the id in
 * mood_keys, index 0 when the id is not there (as NewPost.checkMood).
 */
public class MoodAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<JSONObject> moods;
	/**
	 * Both arrays are read once in the constructor. moodNames needs at least as many entries as
	 * moodCodes so that every found index is valid.
	 */
	private String[] moodCodes, moodNames;

	public MoodAdapter(Context context, ArrayList<JSONObject> moods) {
		this.context = context;
		this.moods = moods;
		mInflater = LayoutInflater.from(context);
		moodCodes = context.getResources().getStringArray(R.array.mood_keys);
		moodNames = context.getResources().getStringArray(R.array.mood_names);
	}

	@Override
	public int getCount() {
		return moods.size();
	}

	@Override
	public Object getItem(int position) {
		return moods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.newpost_listview_mood, parent, false);
		// indexOf gives -1 for an unknown id, and for a missing one, since optString then yields
		// "". Math.max turns -1 into 0, so such a mood shows the first drawable.
		int index = Math.max(0, Arrays.asList(moodCodes).indexOf(moods.get(position).optString("id")));
		((ImageView) convertView.findViewById(R.id.mood_image)).setImageResource(context.getResources().getIdentifier(moodNames[index], "drawable", context.getPackageName()));
		return convertView;
	}
}
