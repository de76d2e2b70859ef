/*
 * Shows the conversation inbox from the local database, one row per conversation with title, time
 * or a deleting marker, last message, picture, unread bar and group tag. firstSetup rebuilds the
 * whole list from DatabaseHelper.getData, while sortInbox moves one conversation, read from a
 * caller's cursor, to the top. Ids being deleted live in isDeletingList, which survives reloads,
 * so every rebuild re-applies the deleting flag to matching rows. Most accessors take a list
 * position, so callers must pass positions valid for the current list.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.ConversationObject;
import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.R;
import com.pelvelor.anar.dataUtils.EmojiconTextView;
import com.pelvelor.anar.dataUtils.TimeCalculator;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    /**
     * Rows in display order; index 0 is the top of the inbox.
     */
    private ArrayList<ConversationObject> convoArray = new ArrayList<>();
    /**
     * Conversation ids currently being deleted. Kept across firstSetup so a reload still shows
     * their rows as deleting.
     */
    private List <String>isDeletingList = new ArrayList<>();
    private LayoutInflater mInflater;
    private TimeCalculator timeCal;
    private DatabaseHelper dbHelper;

    public MessageAdapter(Context context) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dbHelper = new DatabaseHelper(context);
        timeCal = new TimeCalculator(true, context);
        // Runs after the field initializers, so isDeletingList already exists (empty) at the first
        // load.
        firstSetup();
    }

    /**
     * Clears and refills convoArray in cursor order but does not notify the list view;
     * sortInboxAfterChange adds the notify. The cursor and the helper are closed in finally, even
     * if reading a column throws.
     */
    public void firstSetup() {
        convoArray.clear();
        dbHelper.open();
        Cursor c = null;
        try {
        c = dbHelper.getData();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs and
        // the inbox stays empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String convoId = c.getString(c.getColumnIndex("conversation_id"));
            boolean isDeleting = false;
            for (String str : isDeletingList) {
                if(str.equals(convoId)) {
                    isDeleting = true;
                }
            }
            // Integer flag columns become booleans by comparing with 1, so any other value,
            // including 0, reads as false.
            convoArray.add(new ConversationObject(
                    c.getString(c.getColumnIndex("title")),
                    convoId,
                    c.getString(c.getColumnIndex("lastm_body")),
                    c.getString(c.getColumnIndex("last_message_url")),
                    c.getInt(c.getColumnIndex("lastm_date_sec")),
                    c.getInt(c.getColumnIndex("lastm_date_milli")),
                    c.getInt(c.getColumnIndex("date_created_sec")),
                    c.getInt(c.getColumnIndex("date_created_milli")),
                    c.getInt(c.getColumnIndex("discussionType")),
                    c.getInt(c.getColumnIndex("membershipStatus")),
                    c.getInt(c.getColumnIndex("isRead")) == 1,
                    c.getInt(c.getColumnIndex("isReply")) == 1,
                    c.getString(c.getColumnIndex("userId")),
                    c.getInt(c.getColumnIndex("canReply"))==1,
                    c.getInt(c.getColumnIndex("is_ignored"))== 1,
                    isDeleting));
            c.moveToNext();
        }
        } finally {
            if (c != null) {
                c.close();
            }
            dbHelper.close();
        }
    }

    @Override
    public int getCount() {
        return convoArray.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a ConversationObject; the data is reached through
        // returnId and the other position accessors.
        return position;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.person_row_details, parent, false);
            // Every inflated row gets the same view id, 1.
            convertView.setId(1);

            holder.notificationName = (TextView) convertView.findViewById(R.id.notifdrawer_default_text_name);
            holder.notificationDate = (TextView) convertView.findViewById(R.id.notifdrawer_default_text_date);
            holder.notificationStatus = (EmojiconTextView) convertView.findViewById(R.id.notifdrawer_default_text_status);
            holder.notifProfPic = (NetworkImageView) convertView.findViewById(R.id.notifdrawer_default_pic);
            // The placeholder shows while the picture loads and again if loading fails.
            holder.notifProfPic.setDefaultImageResId(R.drawable.no_pic);
            holder.notifProfPic.setErrorImageResId(R.drawable.no_pic);
            holder.groupIndicator = (TextView) convertView.findViewById(R.id.inbox_group_indicator);
            holder.unreadView = convertView.findViewById(R.id.notifdrawer_unread_bar);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConversationObject convoObj = convoArray.get(position);
        // Tags the picture with the row index it currently shows, updated on each reuse.
        holder.notifProfPic.setTag(position);

        if (convoObj.getMessageType() == 1) {
            holder.notificationName.setText(convoObj.getTitle());
            if(convoObj.returnIsDeleting()){
                holder.notificationDate.setText("Deleting...");
            }else {
                // Seconds and milliseconds are joined as decimal text before parsing; for example
                // 1500 and 250 give "1500.250", so getRealTime receives 1500.25.
                holder.notificationDate.setText(timeCal.getRealTime(Double.valueOf(convoObj.getUpdatedDateSec() + "." + convoObj.getUpdatedDateMilli())));
            }
        } else {
            holder.notificationName.setText(convoObj.getTitle());
            if(convoObj.returnIsDeleting()){
                holder.notificationDate.setText("Deleting...");
            }else {
                holder.notificationDate.setText(timeCal.getRealTime(Double.valueOf(convoObj.getUpdatedDateSec() + "." + convoObj.getUpdatedDateMilli())));
            }
        }
        holder.notificationStatus.setText(convoObj.getMessageBody());
        holder.notifProfPic.setImageUrl(convoObj.getUserUrl(), AnarController.getInstance().getImageLoader());
        // The bar marks unread conversations; INVISIBLE keeps its space so rows stay aligned.
        if (!convoObj.getReadStatus()) {
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.INVISIBLE);
        }
        // Type 2 rows are group conversations, the same test isGroup uses; GONE removes the
        // indicator's space on other rows.
        if (convoObj.getMessageType() == 2) {
            holder.groupIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.groupIndicator.setVisibility(View.GONE);
        }
        return convertView;
    }

    public String returnId(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getId();
    }

    /**
     * Marks the row read through setReadStatus and refreshes so its unread bar disappears; set
     * stores the same object back.
     */
    public void setInboxFlag(int position) {
        ConversationObject convoObj = convoArray.get(position);
        convoObj.setReadStatus();
        convoArray.set(position, convoObj);
        notifyDataSetChanged();
    }

    /**
     * Removes by position, shifting later rows up by one.
     */
    public void delete(int position) {
        convoArray.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removes the first row with this id and the first matching pending-deletion entry, so a
     * reload no longer flags it. An unknown id changes nothing but still refreshes.
     */
    public void deleteMessageById(String messageId){
        for(int i=0;i< convoArray.size();i++){
            ConversationObject convoObj = convoArray.get(i);
            if(convoObj.getId().equals(messageId)){
                convoArray.remove(i);
                break;
            }
        }
        for(int i = 0;i<isDeletingList.size();i++){
            String id = isDeletingList.get(i);
            if(id.equals(messageId)){
                isDeletingList.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * True records the id and flags its row; false removes one copy of the id and clears the flag.
     * Recording the same id twice stores two copies, so after one false call firstSetup would
     * still flag the row.
     */
    public void updateDeletingMessageMode(String messageId,boolean isDeleting){
        if(!isDeleting) {
            for (int i = 0; i < isDeletingList.size(); i++) {
                String id = isDeletingList.get(i);
                if (id.equals(messageId)) {
                    isDeletingList.remove(i);
                    break;
                }
            }
        } else {
            isDeletingList.add(messageId);
        }
        for(int i=0;i< convoArray.size();i++) {
            ConversationObject convoObj = convoArray.get(i);
            if (convoObj.getId().equals(messageId)) {
                convoObj.setIsDeleting(isDeleting);
                convoArray.set(i, convoObj);
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Unlike deleteMessageById, this leaves isDeletingList untouched.
     */
    public void delete(String discId) {
        for(int i=0;i< convoArray.size();i++){
            ConversationObject convoObj = convoArray.get(i);
            if(convoObj.getId().equals(discId)){
                convoArray.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isGroup(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getMessageType() == 2;
    }

    public boolean canReply(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getCanReplyStatus();
    }

    public int getMembershipStatus(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getMembership();
    }

    public String getGroupName(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getTitle();
    }
    public boolean isIgnored(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getIgnoredStatus();
    }
    /**
     * Reads only the cursor's first row. Any row with the same id is removed first, then the new
     * object goes to index 0, so an existing conversation moves to the top instead of appearing
     * twice. A null cursor does nothing, and the cursor is not closed here, so closing stays with
     * the caller.
     */
    public void sortInbox(Cursor c) {
        if (c != null) {
            c.moveToFirst();
            ConversationObject convoObj;
            String convoId = c.getString(c.getColumnIndex("conversation_id"));
            boolean isDeleting = false;
            for (String str : isDeletingList) {
                if(str.equals(convoId)) {
                    isDeleting = true;
                    break;
                }
            }
            convoObj = new ConversationObject(
                    c.getString(c.getColumnIndex("title")),
                    c.getString(c.getColumnIndex("conversation_id")),
                    c.getString(c.getColumnIndex("lastm_body")),
                    c.getString(c.getColumnIndex("last_message_url")),
                    c.getInt(c.getColumnIndex("lastm_date_sec")),
                    c.getInt(c.getColumnIndex("lastm_date_milli")),
                    c.getInt(c.getColumnIndex("date_created_sec")),
                    c.getInt(c.getColumnIndex("date_created_milli")),
                    c.getInt(c.getColumnIndex("discussionType")),
                    c.getInt(c.getColumnIndex("membershipStatus")),
                    c.getInt(c.getColumnIndex("isRead")) == 1,
                    c.getInt(c.getColumnIndex("isReply")) == 1,
                    c.getString(c.getColumnIndex("userId")),
                    c.getInt(c.getColumnIndex("canReply"))==1,
                    c.getInt(c.getColumnIndex("is_ignored"))== 1,
                    isDeleting);

            for (int i = 0; i < convoArray.size(); i++) {
                ConversationObject cObj = convoArray.get(i);
                if (cObj.getId().equals(convoObj.getId())) {
                    convoArray.remove(i);
                    break;
                }
            }
            convoArray.add(0, convoObj);
            notifyDataSetChanged();
        }
    }
    /**
     * Full reload from the database, followed by the refresh that firstSetup leaves out.
     */
    public void sortInboxAfterChange() {
        firstSetup();
        notifyDataSetChanged();
    }

    /**
     * Joins the top row's updated seconds and milliseconds with a dash, e.g. 1500 and 250 give
     * "1500-250". On an empty inbox get(0) throws IndexOutOfBoundsException.
     */
    public String getCombinedOffset() {
        ConversationObject convoObj = convoArray.get(0);
        return String.valueOf(convoObj.getUpdatedDateSec()).concat("-").concat(String.valueOf(convoObj.getUpdatedDateMilli()));
    }
    /**
     * Any nonzero isIgnored marks the conversation ignored and 0 clears it; only the first row
     * with this id changes.
     */
    public void changeIgnoredValue(String discId,int isIgnored){
        for(int i=0;i< convoArray.size();i++){
            ConversationObject convoObj = convoArray.get(i);
            if(convoObj.getId().equals(discId)){
                convoObj.setIgnoredStatus(isIgnored!=0);
                convoArray.set(i, convoObj);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean returnIsDeleting(int position){
        return convoArray.get(position).returnIsDeleting();
    }

    // returns the title of the conversation at the given position
    public String returnTitle(int position) {
        ConversationObject convoObj = convoArray.get(position);
        return convoObj.getTitle();

    }

    static class ViewHolder {
        TextView notificationName;
        TextView notificationDate;
        EmojiconTextView notificationStatus;
        NetworkImageView notifProfPic;
        TextView groupIndicator;
        View unreadView;
    }
}
