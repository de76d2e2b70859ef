/*
 * Builds the rows of a conversation's side drawer from a participant list. The layout depends on
 * discType: for "2" a title row, a leave row, an add row and a participants header come before the
 * participants, and otherwise only a leave row and the header do. getCount, getItemViewType and
 * getView must agree on these 4 or 2 leading rows. Each participant picture carries a tag that
 * names whose profile a tap opens. onClick reads that tag only after checking connectivity and the
 * OAuth token.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserObject;
import com.pelvelor.anar.UserProfile;
import com.pelvelor.anar.dataUtils.FaCalendar;

import java.util.ArrayList;

/**
 * Acts as the click listener for every participant picture it inflates, so one instance handles
 * all picture taps.
 */
public class ConversationDrawerAdapter extends BaseAdapter implements View.OnClickListener{
	
	private ImageLoader imageLoader;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Only the value "2" is tested; any other value gives the shorter layout, without title and
	 * add rows.
	 */
	private String discType;
	private String title;
	/**
	 * Shared by all getView calls and overwritten at the start of each one, so it only refers to
	 * the row currently being bound.
	 */
	ViewHolder holder;
	private ArrayList<UserObject> participantList = new ArrayList<UserObject>();
    private SharedPreferences userPrefs;
	
    private NetworkHandler networkHandlerConvoDrawerAdapterObj;
    private OAuthHandler oAuthHandlerConvoDrawerAdapterObj;
    
    private FaCalendar faCalendar;
    
	public ConversationDrawerAdapter(Context context, String discType, ArrayList<UserObject> participantsList, String title) {
		
		this.discType = discType;
		this.title = title;
		this.context = context;
		
		imageLoader = AnarController.getInstance().getImageLoader();
		
		networkHandlerConvoDrawerAdapterObj = new NetworkHandler(context);
		oAuthHandlerConvoDrawerAdapterObj = new OAuthHandler(context);
		
		faCalendar = new FaCalendar(context);
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Private preferences whose "userId" entry identifies the signed-in user when participant
		// cells are tagged.
		userPrefs = context.getSharedPreferences("userPref", context.MODE_PRIVATE);
		
		participantList = participantsList;
	}
	
	static class ViewHolder {
		TextView groupName;
		TextView deleteText;
		TextView participantCount;
		TextView participantName;
		NetworkImageView profilePicture;
	}
	
	@Override
	public int getCount() {
		
		// Fixed rows before the participants are 4 for "2" (title, leave, add, header) and 2
		// otherwise (leave, header); for example, 3 participants with "2" give 7 rows.
		if (discType.equals("2"))
			return participantList.size() + 4 ;
		else return participantList.size() + 2;
			
		
		
		
	}
	
	@Override
	public Object getItem(int position) {
		return participantList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = new ViewHolder();
		
		if (convertView == null) {
			switch (this.getItemViewType(position)) {
			
			case 0:
				convertView = mInflater.inflate(R.layout.conversation_name_section, parent, false);
				holder.groupName = (TextView) convertView.findViewById(R.id.conversation_group_name);
				break;
				
			case 1:
				convertView = mInflater.inflate(R.layout.convo_leave_row, parent, false);
				holder.deleteText = (TextView) convertView.findViewById(R.id.conversation_leave_label);
				break;
				
			// The add row has no bound views, so nothing in it changes after inflation.
			case 2:
				convertView = mInflater.inflate(R.layout.conversation_add_section, parent, false);
				break;
				
			case 3:
				convertView = mInflater.inflate(R.layout.conversation_participants_section_header, parent, false);
				holder.participantCount = (TextView) convertView.findViewById(R.id.conversation_participants_number);
				convertView.setClickable(false);
				break;
				
			case 4:
				convertView = mInflater.inflate(R.layout.conversation_participants_cell, parent,
						false);
				holder.participantName = (TextView) convertView.findViewById(R.id.conversation_participant_name);
				holder.profilePicture = (NetworkImageView) convertView.findViewById(R.id.conversation_participant_picture);
				holder.profilePicture.setDefaultImageResId(R.drawable.no_pic);
				holder.profilePicture.setErrorImageResId(R.drawable.no_pic);
				// A tap on the picture reaches onClick, which reads the tag set in the binding
				// switch below.
				holder.profilePicture.setOnClickListener(this);
				
				break;
			}
			
			
			
			if(convertView != null)
				convertView.setTag(holder);
		}
		 else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// Runs for new and recycled views alike, so every bound type is refreshed on each call;
		// type 2 has nothing to bind.
		switch (this.getItemViewType(position)) {
			case 0:
				holder.groupName.setText(title);
				break;
			case 1:
				
				if (discType.equals("2"))
					holder.deleteText.setText(this.context.getString(R.string.conversation_leave_label));
				else holder.deleteText.setText(this.context.getString(R.string.conversation_single_leave_label));
				
				break;
			case 3:
				// The size goes through faCalendar.translateNumber before it is wrapped in
				// parentheses; for 3 participants the text is "(" + translateNumber("3") + ")".
				holder.participantCount.setText("(" + faCalendar.translateNumber(String.valueOf(participantList.size())) + ")");
				break;
			case 4:
				UserObject userObj;
				
				// Subtracts the fixed rows to index the list: with "2", position 4 is participant
				// 0, and otherwise position 2 is.
				if (discType.equals("2"))
					userObj = participantList.get(position - 4);
				else userObj = participantList.get(position - 2);
				
				holder.participantName.setText(userObj.getName());
				
				
				// Tag values are "null" for the signed-in user (opens LocalProfile), "admin" for
				// any model other than "User" (nothing opens), and otherwise the user id passed to
				// UserProfile.
				String storedUserId = userPrefs.getString("userId", null);
				if (storedUserId != null && storedUserId.equals(userObj.getId()))
					holder.profilePicture.setTag("null");
				else {
					
					if (!userObj.getModel().equals("User"))
						holder.profilePicture.setTag("admin");
					else holder.profilePicture.setTag(userObj.getId());
					
				}
				
				// The URL is set on every bind, so a recycled cell shows this participant's
				// picture, with no_pic as the default and error image.
				holder.profilePicture.setImageUrl(userObj.getUrl(), imageLoader);
				break;
		}
		
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		
		
		// For "2", positions 0 to 3 map to types 0 to 3 in order. Otherwise position 0 is the
		// leave row (1), position 1 is the header (3), and position 2 onward are participants (4).
		switch(position) {
			case 0:
				if (discType.equals("2"))
					type = 0;
				else type = 1;
				
				break;
			case 1:
				if (discType.equals("2"))
					type = 1;
				else type = 3;
				
				break;
			case 2:
				if (discType.equals("2"))
					type = 2;
				else type = 4;
				
				break;
				
			case 3:
				if (discType.equals("2"))
					type = 3;
				else type = 4;
				
				break;
				
			default:
				type = 4;
				break;
		}
		
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover every type value, 0 to 4, that getItemViewType returns, because the list
		// recycles views per type.
		return 5;
	}
	
	public void titleChange(String newTitle) {
		this.title = newTitle;
		// Rebinds the visible rows so that the title row picks up the new title.
		this.notifyDataSetChanged();
	}
	
	public void setParticipantsList(ArrayList<UserObject> participantsList) {
		// Stores the given list itself and not a copy; the row count follows its size from the
		// next notify onward.
		participantList = participantsList;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		
		// Checks run in this order: connectivity, then an OAuth token, then the tag. Failing the
		// first shows the no-internet dialog, and failing the second shows the login prompt.
		if (networkHandlerConvoDrawerAdapterObj.isOnline()) {
			
			if (oAuthHandlerConvoDrawerAdapterObj.tokenReturn() != null) {
				
				if (!((v.getTag()).toString()).equals("null")) {
					
					// admin participants have no profile to open
					if (!v.getTag().toString().equals("admin")) {
						Intent intent = new Intent(context, UserProfile.class);
						intent.putExtra("userId", v.getTag().toString());
						// NEW_TASK lets startActivity work when the context is not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
					
				else {
					// The "null" tag marks the signed-in user, whose own profile screen needs no
					// id.
					Intent intent = new Intent(context, LocalProfile.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
			
			else oAuthHandlerConvoDrawerAdapterObj.loginPrompt(context.getString(R.string.login_prompt_title_text), context.getString(R.string.login_prompt_body_text), context.getString(R.string.login_prompt_login_button), context.getString(R.string.login_prompt_cancel_button));
		}
		
		else {
			networkHandlerConvoDrawerAdapterObj.noInternetDialog(context.getString(R.string.no_internet_dialog_title), context.getString(R.string.no_internet_dialog_msg), context.getString(R.string.setting_string_for_dialogbox), context.getString(R.string.cancel_string_for_dialogbox));
		}
	}
	
	
}
