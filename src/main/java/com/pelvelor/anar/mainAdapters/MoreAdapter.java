/*
 * Fills the "more" menu from two parallel resource arrays, item texts and icon drawables, matched
 * by index. The row count depends on OAuthHandler.tokenReturn, so without a token the last array
 * entry is never shown.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;

public class MoreAdapter extends BaseAdapter {
    ViewHolder holder;
    private LayoutInflater mInflater;
    /**
     * Entry i pairs with navRes entry i, so both arrays must keep the same length and order.
     */
    private TypedArray navItems;
    private TypedArray navRes;

    private OAuthHandler oAuthHandlerMoreAdapterObj;

    public MoreAdapter(Context context) {
        // Initialize OAuthHandler Object
        oAuthHandlerMoreAdapterObj = new OAuthHandler(context);
        navItems = context.getResources().obtainTypedArray(R.array.left_nav);
        navRes = context.getResources().obtainTypedArray(R.array.leftnav_res);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // without a token the last item is hidden
        if (oAuthHandlerMoreAdapterObj.tokenReturn() == null) {
            // For example, with six entries and no token, five rows show and index 5 is never
            // bound.
            return navItems.length() - 1;
        } else {
            return navItems.length();
        }
    }

    @Override
    public Object getItem(int pos) {
        // Always null; callers work with positions instead.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The fresh holder is kept only for a newly inflated row; on reuse it is replaced by the
        // tagged one.
        holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.more_activity_adapter, null);
            holder.moreOptionText = (TextView) convertView.findViewById(R.id.more_item_text);
            holder.moreOptionRes = (ImageView) convertView.findViewById(R.id.more_item_pic);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder)convertView.getTag();
        }
        holder.moreOptionText.setText(navItems.getText(position));
        // getResourceId yields -1 when the entry holds no resource id.
        holder.moreOptionRes.setImageResource(navRes.getResourceId(position, -1));
        return convertView;
    }
    static class ViewHolder {
        TextView moreOptionText;
        ImageView moreOptionRes;

    }
}
