/*
 * Lists conversations read from the local inbox database so the user can pick one recipient, and
 * lets a user search temporarily replace that list with users parsed from a JSON response.
 * getCount, getItem and getView all read searchList while it holds anything and otherwise fall
 * back to defaultList, so clearing searchList is what switches the display back to the inbox.
 * Selection is kept in selectedList, which updateSelectedList keeps at zero or one entry and
 * returnSelected reads. Every selection change also clears the search results and refreshes the
 * list.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.ConversationObject;
import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserObject;
import com.pelvelor.anar.dataUtils.UserDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactToSendMessageAdapter extends BaseAdapter {

	/**
	 * defaultList holds the inbox rows loaded once at construction, searchList holds the current
	 * search hits and has priority while non-empty, and selectedList holds the chosen
	 * conversation.
	 */
	private ArrayList<ConversationObject> searchList=new ArrayList<ConversationObject>(),selectedList=new ArrayList<ConversationObject>(),defaultList=new ArrayList<ConversationObject>();
	private LayoutInflater mInflater=null;
	private UserDetails userDetails;
	private ImageLoader imageLoader;
	private DatabaseHelper dbHelper;

	public SelectContactToSendMessageAdapter(Context context) {
		imageLoader=AnarController.getInstance().getImageLoader();
		userDetails=new UserDetails(context);
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		dbHelper=new DatabaseHelper(context);
		firstSetup();
	}
	
	//method to setup contact objects from inbox data
	public void firstSetup(){
		
		// The database is opened only around the cursor walk and closed again afterwards, so this
		// method needs no open connection from the caller.
		dbHelper.open();
		Cursor c = dbHelper.getInboxToSendMessage();
		c.moveToFirst();
		// defaultList is never cleared here, so calling firstSetup a second time appends every
		// inbox row again.
		while(!c.isAfterLast()){
			defaultList.add(new ConversationObject(c.getString(c.getColumnIndex("title")),c.getString(c.getColumnIndex("conversation_id")), c.getString(c.getColumnIndex("lastm_body")), c.getString(c.getColumnIndex("last_message_url")), c.getInt(c.getColumnIndex("lastm_date_sec")), c.getInt(c.getColumnIndex("lastm_date_milli")), c.getInt(c.getColumnIndex("date_created_sec")), c.getInt(c.getColumnIndex("date_created_milli")), c.getInt(c.getColumnIndex("discussionType")), c.getInt(c.getColumnIndex("membershipStatus")), (c.getInt(c.getColumnIndex("isRead"))==1), (c.getInt(c.getColumnIndex("isReply"))==1), c.getString(c.getColumnIndex("userId")), (c.getInt(c.getColumnIndex("canReply"))==1), (c.getInt(c.getColumnIndex("is_ignored"))==1), false));
			c.moveToNext();
		}
		c.close();
		dbHelper.close();
		
	}

	@Override
	public int getCount() {
		// Three search hits give a count of 3 whatever the inbox size, and an empty search list
		// falls back to the inbox count.
		return searchList.size()>0?searchList.size():defaultList.size();
	}

	@Override
	public ConversationObject getItem(int index) {
		return searchList.size()>0?searchList.get(index):defaultList.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null) {
			convertView = mInflater.inflate(R.layout.select_contact_cell, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.select_contact_cell_text);
			holder.profilePicture=(NetworkImageView)convertView.findViewById(R.id.select_contact_cell_image);
			holder.profilePicture.setDefaultImageResId(R.drawable.no_pic);
			holder.profilePicture.setErrorImageResId(R.drawable.no_pic);
			holder.selectionMark=(ImageView)convertView.findViewById(R.id.select_contact_selection_mark);
			holder.groupIndicator=(TextView)convertView.findViewById(R.id.inbox_group_indicator);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		try {
			ConversationObject convoObj;
			
			if(searchList.size()>0){
				convoObj=searchList.get(position);
			}else{
				convoObj=defaultList.get(position);
			}
			
			holder.name.setText(convoObj.getTitle());
			holder.profilePicture.setImageUrl(convoObj.getUserUrl(), imageLoader) ;
			// The selection mark is hidden on every row, so a choice is not shown on the row
			// itself.
			holder.selectionMark.setVisibility(View.GONE);
			// A message type of 2 marks a group conversation and shows the group indicator; any
			// other type hides it so a recycled row does not keep the indicator.
			if(convoObj.getMessageType()==2){
				holder.groupIndicator.setVisibility(View.VISIBLE);
			}else{
				holder.groupIndicator.setVisibility(View.GONE);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		return convertView;
	}

	/**
	 * Toggles a single-choice selection by conversation id: with A selected, passing B gives [B],
	 * and passing B again gives []. Entries with a null id never match, so they are always treated
	 * as new.
	 */
	public void updateSelectedList(ConversationObject convoObject){
		boolean there = false;
		int row = 0;
		if(selectedList.size()>0){
			for(int i = 0;i<selectedList.size();i++){
				ConversationObject temp = selectedList.get(i);
				if(temp.getId() != null && temp.getId().equals(convoObject.getId())){
					row = i;
					there =true;
					break;
				}else{
					there = false;
				}
			}  
			if(there == true){
				selectedList.remove(row);
			}else{
				// Clearing before adding keeps at most one conversation selected.
				selectedList.clear();
				selectedList.add(convoObject);
			}
		}else{
			selectedList.add(convoObject);
		}
		// Clearing the search here means any selection change returns the list to the inbox view.
		clean();
	}

	/**
	 * Compares the ids of the selected conversations with a user id, so it reports true only when
	 * a selected entry was built with that id.
	 */
	private boolean isSelected(UserObject userObj){
		boolean userId = false;
		if(selectedList.size()>0){
			for(int i = 0;i<selectedList.size();i++){
				ConversationObject temp = selectedList.get(i);
				if(temp.getId() != null && temp.getId().equals(userObj.getId())){
					userId = true;
					break;
				}
			}     
		}
		return userId;
	}

	public void clean() {
		searchList.clear();
		notifyDataSetChanged();		
	}

	static class ViewHolder {
		ImageView selectionMark;
		TextView name,groupIndicator;
		NetworkImageView profilePicture;
	}

	/**
	 * Replaces the search results with the "users" array, marked as type 1 and keyed by user id. A
	 * JSON error stops the loop, which keeps the entries added so far and notifies the list.
	 */
	public void getResults(JSONObject result) {
		try {
			// Clearing first means a response with an empty "users" array leaves searchList empty,
			// and the adapter then shows the inbox again.
			searchList.clear();
			JSONArray jArray = result.getJSONArray("users");
			for(int i=0,size=jArray.length();i<size;i++){
				JSONObject obj=jArray.getJSONObject(i);
				JSONObject profObj=obj.getJSONObject("profilePicture");
				searchList.add(new ConversationObject(obj.getString("fullName"), null,null,profObj.getString("url"), 0, 0, 0,0,1, 0, true, true, obj.getString("id"), true, true, false));

			}	 

			notifyDataSetChanged();
		} 
		catch (JSONException e) {

			e.printStackTrace();
			notifyDataSetChanged();
		} catch(Exception e) {

			e.printStackTrace();
		}			
	}

	/**
	 * Reads the first selected entry, so callers must have made a selection first or the list
	 * access throws.
	 */
	public ConversationObject returnSelected() {
		return selectedList.get(0);
	}

}
