/*
 * Shows a horizontal strip of sticker pack covers, one for each id in plotsImages, and highlights
 * the one whose id equals selectedTag. One fixed pack id uses a bundled drawable, and every other
 * id loads "<id>.png" from external storage. Ids whose file is missing are removed from the list
 * while their row is being bound. Tapping a cover makes it the selected one, redraws the strip and
 * reports the id to the BundleStickerKeyClickListener. setPackIdToEmoji and refreshHorizontalList
 * change the selection from outside.
 */
package com.pelvelor.anar.mainAdapters;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvelor.anar.R;

import java.io.File;
import java.util.List;

/**
 * Adapter responsible for showing image List Item in Horizontal List View  StickerKeyBoard.
 */
public class HorizontalImageAdapter extends BaseAdapter {

    private LayoutInflater l_Inflater;
    /**
     * A raw List whose elements are used only through toString(), which must give the pack id.
     * removePackId changes this same list object.
     */
    private List plotsImages;
    /**
     * Compared against each cover's tag to choose the darker background; it starts as "emoji".
     */
    private String selectedTag = "emoji";
    BundleStickerKeyClickListener mListener;

    public HorizontalImageAdapter(Activity activity, List plotsImages, BundleStickerKeyClickListener clickListener, String bundleType) {
        this.plotsImages = plotsImages;
        l_Inflater = LayoutInflater.from(activity);
        mListener = clickListener;
        this.selectedTag = bundleType;
    }

    public void removePackId(int pos) {
        plotsImages.remove(pos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return plotsImages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.horizontal_list_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.sticker_pack_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The default pack uses a bundled cover; other packs load their cover from external storage
        if (plotsImages.get(position).toString().equals("556597165fa320717589dfd9")) {
            holder.imageView.setImageResource(R.drawable.def_sticker_cover_img);
            holder.imageView.setTag(plotsImages.get(position).toString());
        } else {
            // Builds the path <external storage>/.anar/coverPacks/<id>.png.
            String fileUri = Environment.getExternalStorageDirectory() + "/.anar/coverPacks/" + plotsImages.get(position).toString() + ".png";
            File file = new File(fileUri);
            if (!file.exists()) {
                holder.imageView.setImageDrawable(null);
                holder.imageView.setTag(null);
                holder.imageView.setOnClickListener(null);
                // Removing the id while binding shifts the later ids down one place, and
                // notifyDataSetChanged rebinds. For example, [a, b, c] with b's file missing
                // becomes [a, c] with a count of 2. This row comes back blank with a null tag.
                removePackId(position);
            } else {
                holder.imageView.setImageURI(Uri.parse(fileUri));
                holder.imageView.setTag(plotsImages.get(position).toString());
            }
        }

        // A null tag marks a removed pack, which gets no background and no click listener.
        if (holder.imageView.getTag() != null) {
            if (holder.imageView.getTag().toString().equals(selectedTag)) {
                // The selected cover gets the darker grey #616161, and the others get #9E9E9E.
                holder.imageView.setBackgroundColor(Color.parseColor("#616161"));
            } else {
                holder.imageView.setBackgroundColor(Color.parseColor("#9E9E9E"));
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedTag is updated before the redraw so the new cover is highlighted,
                    // and the listener is told afterwards.
                    selectedTag = v.getTag().toString();
                    notifyDataSetChanged();
                    mListener.keyClickedIndexsticker(v.getTag().toString());
                }
            });
        }


        return convertView;
    }


    public void setPackIdToEmoji() {
        selectedTag = "emoji";
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView imageView;
    }

    public interface BundleStickerKeyClickListener {
        void keyClickedIndexsticker(String index);
    }

    /**
     * Replaces the list and the selection together, then redraws.
     */
    public void refreshHorizontalList(List plotsImages, String selectedBundle) {
        this.plotsImages = plotsImages;
        selectedTag = selectedBundle;
        notifyDataSetChanged();
    }
}
