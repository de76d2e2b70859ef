/*
 * Shows a list of JSON entries by their "title", ticking and shading the rows whose title appears
 * in a selection list. mMainList keeps the full list and mArrayListNames the one currently shown.
 * updateList swaps in entries from an "acts" array and backToMain restores the full list.
 * UpdatePositionList replaces the selection and both lists at once.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithAdapter extends BaseAdapter {

	private LayoutInflater mInflater=null;
	/**
	 * A single holder field is shared by every row, reassigned on each getView call and read only
	 * within that call.
	 */
	private ViewHolder holder;
	private ArrayList<String> mPositionList=new ArrayList<String>();
	private ArrayList<JSONObject> mArrayListNames=new ArrayList<JSONObject>(),mMainList=new ArrayList<JSONObject>();

	// Holds the views of a row so they are looked up only once.
	static class ViewHolder{
		TextView mText;
		ImageView mTick,mMoodImage;
	}
	//Constructor
	public WithAdapter(Context context, ArrayList<JSONObject> actualList) {
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both fields start as the same list object, so the full list and the shown list are
		// identical until updateList replaces the shown one.
		this.mMainList = actualList;
		this.mArrayListNames = actualList;
	}

	@Override
	public int getCount() { 
		return mArrayListNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrayListNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflate the row layout
			convertView = mInflater.inflate(R.layout.newpost_listview_row, null);
			holder = new ViewHolder();

			// Initialize the views in the layout
			holder.mText = (TextView) convertView.findViewById(R.id.newpost_listview_text);
			holder.mTick=(ImageView)convertView.findViewById(R.id.newpost_listview_tick);
			// Set the holder to the tag of the convertView
			convertView.setTag(holder);
		} else {
			// Get the holder back from the tag
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// Set the data to the views
			JSONObject jSon=mArrayListNames.get(position);
			holder.mText.setText(jSon.getString("title"));
			// A row counts as selected when its "title" value equals one of the strings in
			// mPositionList; selected rows get the tick and the darker #f1f1f1 background, others
			// #fafafa.
			holder.mTick.setVisibility(mPositionList.contains(mArrayListNames.get(position).get("title"))?View.VISIBLE:View.INVISIBLE);
			convertView.setBackgroundColor(mPositionList.contains(mArrayListNames.get(position).get("title"))?Color.parseColor("#f1f1f1"):Color.parseColor("#fafafa"));
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception x){
			x.printStackTrace();
		}
		return convertView;
	}

	public void UpdatePositionList(ArrayList<String> mPlaceArray, ArrayList<JSONObject> updatedList){
		this.mPositionList=mPlaceArray;
		this.mArrayListNames=updatedList;
		this.mMainList=updatedList;
		notifyDataSetChanged();
	}

	public void updateList(JSONObject jSon) {
		try {

			// The entries are collected in a temporary list and assigned only after the whole
			// array parses, so a JSON error leaves the displayed list unchanged.
			ArrayList<JSONObject> tempJson=new ArrayList<>();
			JSONArray jArray=jSon.getJSONArray("acts");
			for(int i=0,size=jArray.length();i<size;i++){
				JSONObject obj=jArray.getJSONObject(i);
				tempJson.add(obj);
			}
			mArrayListNames=tempJson;
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void backToMain(){
		// When the full list is empty the current list is kept and no refresh happens.
		if(mMainList.size()>0){
			mArrayListNames=mMainList;
			notifyDataSetChanged();
		}
	}
}
