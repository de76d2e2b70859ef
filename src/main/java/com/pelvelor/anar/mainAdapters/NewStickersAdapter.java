/*
 * Lists sticker packs from a caller-supplied list, showing title, price, cover image and a tick
 * for downloaded packs. Position-based getters expose each pack's fields. refreshList and
 * refreshListAfterPurchase flip a pack's downloaded or purchased flag and redraw. Because the list
 * is held by reference, these changes reach the caller's objects, and items the caller adds show
 * after notifyDataSetChanged.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.R;
import com.pelvelor.anar.StickerPackageObject;
import com.pelvelor.anar.dataUtils.FaCalendar;

import java.util.ArrayList;

public class NewStickersAdapter extends BaseAdapter {
    private FaCalendar faCalendar;
    private LayoutInflater mInflater;
    private ArrayList<StickerPackageObject> stickerPackList;
    private ImageLoader imageLoader;


    public NewStickersAdapter(Context context, ArrayList<StickerPackageObject> stickerPackList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = AnarController.getInstance().getImageLoader();
        // Keeps the caller's list object, not a copy.
        this.stickerPackList = stickerPackList;
        faCalendar = new FaCalendar(context);
    }

    @Override
    public int getCount() {
        return stickerPackList.size();
    }

    @Override
    public StickerPackageObject getItem(int pos) {
        return stickerPackList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public String getPackId(int pos) {
        return stickerPackList.get(pos).getPackId();
    }

    public String getOffsetPackId() {
        // Id of the last pack in the list; throws IndexOutOfBoundsException when the list is
        // empty.
        return stickerPackList.get(getCount() - 1).getPackId();
    }

    public String getPackTitle(int pos) {
        return stickerPackList.get(pos).getTitle();
    }

    public String getPackDesc(int pos) {
        return stickerPackList.get(pos).getPackageDesc();
    }

    public String getPackContactImage(int pos) {
        return stickerPackList.get(pos).getPackageContactImage();
    }

    public String getThumbnailPackUrl(int pos) {
        return stickerPackList.get(pos).getThumbnailPackUrl();
    }

    public boolean isDownloaded(int pos) {
        return stickerPackList.get(pos).isDownloaded();
    }

    public boolean isPurchased(int pos) {
        return stickerPackList.get(pos).getIsPurchased();
    }
    
    ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sticker_pack_item, null);
            holder.packTitle = (TextView) convertView.findViewById(R.id.pack_title);
            holder.priceTxt = (TextView) convertView.findViewById(R.id.pack_price);
            holder.coverImage = (NetworkImageView)convertView.findViewById(R.id.cover_pic);
            holder.sticker_listview_tick = (ImageView)convertView.findViewById(R.id.sticker_listview_tick);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A price of exactly "0" shows a fixed free label. Any other value has its digits passed
        // through translateNumber and a currency word appended, so "12000" shows the translated
        // number followed by the unit.
        holder.priceTxt.setText(stickerPackList.get(position).getPrice().equals("0")?"رایگان":faCalendar.translateNumber(stickerPackList.get(position).getPrice())+" ریال ");
        holder.packTitle.setText(stickerPackList.get(position).getTitle());
        // The progress drawable stands in while the cover image loads.
        holder.coverImage.setDefaultImageResId(R.drawable.red_image_progressbar);
        holder.coverImage.setImageUrl(stickerPackList.get(position).getCoverImageUrl(), imageLoader);
        // GONE collapses the tick's space for packs that are not downloaded.
        holder.sticker_listview_tick.setVisibility(isDownloaded(position)?View.VISIBLE:View.GONE);
        return convertView;
    }

    /**
     * Marks the pack downloaded so its tick appears on the redraw; set stores the same object
     * back.
     */
    public void refreshList(int pos) {
        StickerPackageObject stickerObj = stickerPackList.get(pos);
        stickerObj.setIsDownloaded();
        stickerPackList.set(pos, stickerObj);
        notifyDataSetChanged();
    }
    /**
     * Marks the pack purchased. getView does not show this flag, so only isPurchased reflects it.
     */
    public void refreshListAfterPurchase(int pos) {
        StickerPackageObject stickerObj = stickerPackList.get(pos);
        stickerObj.setIsPurchased();
        stickerPackList.set(pos, stickerObj);
        notifyDataSetChanged();
    }
    public String getPrice(int position) {
        return stickerPackList.get(position).getPrice();
    }

    static class ViewHolder {
        TextView packTitle;
        TextView priceTxt;
        NetworkImageView coverImage;
        ImageView sticker_listview_tick;
    }
}
