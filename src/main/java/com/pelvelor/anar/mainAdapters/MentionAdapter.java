/*
 * Backs a list of mention candidates for a post, each row showing a title and a tick when
 * selected. The constructor seeds a master list from earlier selections. updateList swaps the
 * displayed list for search results parsed from JSON, and refreshListAfterSelected or backToMain
 * point the display back at the master list. Selection toggles go through checkIsExistInList,
 * which edits only master-list entries and keeps selectedCount at or below five.
 * getSelectedMentionIds reads the selections back out of the master list.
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
import android.widget.Toast;

import com.pelvelor.anar.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentionAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mCtx;
    /**
     * The list that getView and getItem read. It is either the same object as mMainList or a
     * separate search-result list from updateList.
     */
    private ArrayList<MentionMember> mArrayListNames = new ArrayList<>();
    private ArrayList<MentionMember> mMainList = new ArrayList<>();
    /**
     * Count of selected members in mMainList, raised and lowered by the toggle methods; increments
     * only happen while it is below 5.
     */
    private int selectedCount = 0;
    private ViewHolder holder;

    public MentionAdapter(Context context,ArrayList<String[]> selectedMentions) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCtx = context;
        // Each entry is read as {id, title}. Inserting at index 0 reverses the order, and
        // getSelectedMentionIds reverses it again, so ["a","b"] round-trips as ["a","b"].
        for(String []mentions:selectedMentions)
            mMainList.add(0,new MentionMember(mentions[0],mentions[1],true));
        // Every seeded member starts selected, so the count equals the list size.
        selectedCount = mMainList.size();
        // Shares the master list by reference, so edits to mMainList show directly while it is
        // displayed.
        mArrayListNames = mMainList;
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
            convertView = mInflater.inflate(R.layout.newpost_listview_row, null);
            holder = new ViewHolder();
            holder.mText = (TextView) convertView.findViewById(R.id.newpost_listview_text);
            holder.mTick = (ImageView) convertView.findViewById(R.id.newpost_listview_tick);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }
        MentionMember mentionMember = mArrayListNames.get(position);
        holder.mText.setText(mentionMember.getMentionTitle());
        // INVISIBLE rather than GONE keeps the tick's space, so titles stay aligned whether or not
        // a row is selected.
        holder.mTick.setVisibility(mentionMember.getMentionIsSelected()?View.VISIBLE:View.INVISIBLE);
        convertView.setBackgroundColor(mentionMember.getMentionIsSelected() ? Color.parseColor("#f1f1f1") : Color.parseColor("#fafafa"));
        return convertView;

    }

    /**
     * Expects an object with an "acts" array whose items carry string "id" and "title". Every
     * result is built unselected, even if the same id is selected in the master list.
     */
    public void updateList(JSONObject jSon) {
        try {
            ArrayList<MentionMember> tempJson = new ArrayList<>();
            MentionMember mentionMember;

            JSONArray jArray = jSon.getJSONArray("acts");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                String id = obj.getString("id");
                String title = obj.getString("title");

                mentionMember = new MentionMember(id, title, false);
                tempJson.add(mentionMember);
            }
            // Assigned only after the whole array has parsed, so a missing key or bad item leaves
            // the previous display in place and only prints the stack trace.
            mArrayListNames = tempJson;
            notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void backToMain(){
        mArrayListNames = mMainList;
        notifyDataSetChanged();
    }
    /**
     * The position indexes whatever list is displayed. A member already in the master list is
     * toggled there. A new one is selected if fewer than five are selected, otherwise left
     * unselected with the limit toast, and it is prepended to the master list either way. The
     * display then returns to the master list.
     */
    public void refreshListAfterSelected(int position){
        MentionMember mentionMember = (MentionMember) getItem(position);
        boolean add = checkIsExistInList(mentionMember);
        if(add){
            if(getSelectedCount()<5) {
                mentionMember.setMentionSelected(true);
                selectedCount++;
            } else {
                mentionMember.setMentionSelected(false);
                Toast.makeText(mCtx,mCtx.getString(R.string.mention_limit_selection_str), Toast.LENGTH_LONG).show();
            }
            mMainList.add(0, mentionMember);
        }
        mArrayListNames = mMainList;
        notifyDataSetChanged();
    }
    /**
     * Returns true when no master-list member has this id, meaning the caller should add it. On a
     * match it flips that entry and returns false. Selecting needs fewer than five selected,
     * otherwise the toast shows and nothing changes; deselecting always lowers the count, e.g.
     * from 5 to 4.
     */
    public boolean checkIsExistInList(MentionMember member){
        boolean result = true;
        String id = member.getMentionId();
        for(int i = 0;i<mMainList.size();i++){
            MentionMember temp = mMainList.get(i);
            String dataId = temp.getMentionId();
            if(id.equals(dataId)) {
                boolean isSelect = !temp.getMentionIsSelected();
                if(isSelect) {
                    if(getSelectedCount()<5) {
                        temp.setMentionSelected(isSelect);
                        selectedCount++;
                        mMainList.set(i, temp);
                    } else {
                        Toast.makeText(mCtx, mCtx.getString(R.string.mention_limit_selection_str), Toast.LENGTH_LONG).show();
                    }
                } else {
                   temp.setMentionSelected(isSelect);
                    selectedCount--;
                   mMainList.set(i, temp);
                }
                result = false;
                break;
            }
        }
        return result;
    }
    public ArrayList<String[]> getSelectedMentionIds() {
        ArrayList<String[]> selectedMentionIds = new ArrayList<>();
        // Insertion at index 0 reverses master-list order; the constructor's reversal makes this
        // round-trip.
        for(MentionMember mentionMember:mMainList) {
            if(mentionMember.getMentionIsSelected()) {
                String[] tempArr = {mentionMember.getMentionId(), mentionMember.getMentionTitle()};
                selectedMentionIds.add(0, tempArr);
            }
        }
        return selectedMentionIds;
    }
    public int getSelectedCount(){
        return selectedCount;
    }
    static class ViewHolder {
        TextView mText;
        ImageView mTick;
    }

    public class MentionMember {

        private String mentionId;
        private String mentionTitle;
        private boolean mentionSelected;

        public MentionMember(String mentionId, String mentionName, boolean mentionSelected) {
            this.mentionId = mentionId;
            this.mentionTitle = mentionName;
            this.mentionSelected = mentionSelected;
        }

        public void setMentionSelected(boolean mentionSelected) {
            this.mentionSelected = mentionSelected;
        }

        public String getMentionId() {
            return mentionId;
        }

        public String getMentionTitle() {
            return mentionTitle;
        }

        public boolean getMentionIsSelected() {
            return mentionSelected;
        }

    }
}
