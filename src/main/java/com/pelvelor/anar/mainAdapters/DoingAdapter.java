/*
 * Shows a list of JSON objects by their "title" and marks each row whose "id" is in the
 * selected-id list with a tick and a darker background. Two lists are kept: mMainList holds the
 * full list and mArrayListNames the one on screen. updateList shows a list read from an "acts"
 * array, and backToMain puts the full list back. UpdatePositionList replaces both lists and the
 * selection together.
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

public class DoingAdapter extends BaseAdapter  {

    private LayoutInflater mInflater = null;
    /**
     * Selected ids; a row is marked when contains finds an entry equal to the value stored under
     * the row's "id".
     */
    private ArrayList<String> mPositionList = new ArrayList<String>();
    private ViewHolder holder;
	/**
	 * The list that backToMain restores; updateList leaves it untouched.
	 */
	private ArrayList<JSONObject> mMainList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> mArrayListNames = new ArrayList<JSONObject>();

	public DoingAdapter(Context context,ArrayList<JSONObject> actualList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMainList = actualList;  
        // Both fields start as the same list, so until updateList runs the shown list is the full
        // list.
        mArrayListNames = actualList;  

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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

          convertView = mInflater.inflate(R.layout.newpost_listview_row, null);
          holder = new ViewHolder();

          holder.mText = (TextView) convertView.findViewById(R.id.newpost_listview_text);
          holder.mTick = (ImageView) convertView.findViewById(R.id.newpost_listview_tick);
          
          convertView.setTag(holder);
          
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // bind the title and mark the row if its id is selected

        try {
        	
        	JSONObject jSon = mArrayListNames.get(position);
        	
        	holder.mText.setText(jSon.getString("title"));
        	
        	// INVISIBLE hides the tick but keeps its space, so text stays aligned in selected and
        	// unselected rows.
        	holder.mTick.setVisibility(mPositionList.contains(mArrayListNames.get(position).get("id")) ? View.VISIBLE:View.INVISIBLE);
        	
        	
    		// Selected rows get #f1f1f1 and others #fafafa; both colours are set on each bind
    		// because views are recycled.
    		convertView.setBackgroundColor(mPositionList.contains(mArrayListNames.get(position).get("id")) ? Color.parseColor("#f1f1f1"): Color.parseColor("#fafafa"));
        	
        } catch (JSONException e) {
        	
        	// A missing "title" or "id" is only printed, and the row keeps whatever a recycled
        	// view showed before.
        	e.printStackTrace();
        	
        } catch (Exception x) {
        	
            x.printStackTrace();
        }
          

        return convertView;
    }


    public void UpdatePositionList(ArrayList<String> mPlaceArray, ArrayList<JSONObject> updatedList)
    {
        mPositionList = mPlaceArray;
        mArrayListNames = updatedList;
        mMainList = updatedList;  
        
        notifyDataSetChanged();
    }


    static class ViewHolder {

        TextView mText;
        ImageView mTick,mMoodImage;

    }

    public void updateList(JSONObject jSon) {
    	
    	try {
            ArrayList<JSONObject> tempJson = new ArrayList<JSONObject>();
            // Throws if "acts" is missing; the shown list is replaced only after the whole array
            // has been read, so a failure leaves it unchanged.
            JSONArray jArray = jSon.getJSONArray("acts");

            for (int i=0; i < jArray.length(); i++)
            {
                JSONObject obj = jArray.getJSONObject(i);
                tempJson.add(obj);
            }

            mArrayListNames = tempJson;
            notifyDataSetChanged();

        } catch (JSONException e) {
        	
            e.printStackTrace();
            
        } catch (Exception e) {
        	
            e.printStackTrace();
            
        }
    	
    }

	public void backToMain() {
		// With an empty full list, the current list stays on screen.
		if (mMainList.size()>0)
		{
			mArrayListNames = mMainList;
			notifyDataSetChanged();
		}
		
	}
}
