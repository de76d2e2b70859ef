/*
 * Shows the stickers of one package as a grid and reports each tap to a listener together with the
 * sticker name and the package id. For one fixed package id the names come from a built-in array
 * and the images from app assets in a folder chosen by screen density. For any other package the
 * images are decoded from files under external storage. getItem returns an empty string past the
 * end of the list, and getView shows such a cell as invisible.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvelor.anar.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class StickerGridAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList<String>  paths = new ArrayList<String>();
	 Context mContext;
	private String StickerPakageId;
	StickerKeyClickListener mListener;
	private Animation likeAnimation;
	private LayoutInflater mInflater = null;

	public StickerGridAdapter(Context context,ArrayList<String> paths,String StickerPakageId,StickerKeyClickListener mListener) {
		
		likeAnimation = AnimationUtils.loadAnimation(context, R.anim.sticker_anim);
		mContext=context;
		this.StickerPakageId=StickerPakageId;
		this.mListener=mListener;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built-in sticker names for the fixed package; images for these are loaded from assets by
		// name rather than from files.
		String[] defStickerPath=new String[]{"556597925fa320328189c7da","556597ea5fa320508089e42f","5565984c5fa320bd5a8a292c","5565989f5fa3209c7589fe0f",
				"556598e45fa3206a8989c2b5","5565993c5fa320928889d009","556599ad5fa320aa8889c792","55659b245fa320529389bfc1",
				"55659bb15fa320009289c024","55659c7a5fa320356c8a1ab5","55659ce65fa320448289ef60","55659d505fa3205c9489c899",
				"55659dff5fa320867789f83b","55659e585fa320f79889c1b2","55659ebd5fa320558f89d4e8","55659f3a5fa320e29289e420",
				"55659f8a5fa320d49289e7cb","5565a0335fa320249c89db2a"};
		// For any other package the caller's list is used as it is, sharing the same object, and
		// for the fixed package the caller's list is ignored in favor of all 18 built-in names.
		if(!StickerPakageId.equals("556597165fa320717589dfd9")){
			this.paths=paths;
		}else{
			this.paths.addAll(Arrays.asList(defStickerPath).subList(0, 18)); 
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StickerViewHolder holder = null;
		if (convertView == null) {
			holder = new StickerViewHolder();
			convertView = mInflater.inflate(R.layout.sticker_template, parent,false);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.sticker_layout);
			holder.stickerImage0= (ImageView) convertView.findViewById(R.id.sticker_image0);
			convertView.setTag(holder);

		} else {
			holder = (StickerViewHolder) convertView.getTag();
		}
		String StickerName=getItem(position);
		if(!StickerName.equals("")){
			// Downloaded packs are read from external storage, for example
			// <storage>/.anar/Packs/<packageId>/<name>, and the tag drops the ".png" suffix so
			// "smile.png" is reported as "smile".
			if(!StickerPakageId.equals("556597165fa320717589dfd9")){
				String path = Environment.getExternalStorageDirectory() + "/.anar/Packs" + "/" + StickerPakageId + "/" + StickerName;
				holder.stickerImage0.setVisibility(View.VISIBLE);
				Bitmap bit = BitmapFactory.decodeFile(path);
				holder.stickerImage0.setImageBitmap(bit);
				holder.stickerImage0.setTag(StickerName.replace(".png", ""));
				holder.stickerImage0.setOnClickListener(this);
			}
			else{
				holder.stickerImage0.setVisibility(View.VISIBLE);
				holder.stickerImage0.setImageBitmap(getDefaultSticker(StickerName));
				// Built-in names carry no extension, so the tag is the bare name and ".png" is
				// added only when the asset is opened.
				holder.stickerImage0.setTag(StickerName);
				holder.stickerImage0.setOnClickListener(this);
			}
		}
		else{
			// An empty name comes from getItem for positions past the end of the list; INVISIBLE
			// keeps the cell's space in the grid.
			holder.stickerImage0.setVisibility(View.INVISIBLE);
		}
		

		return convertView;

	}



	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public String getItem(int index) {
		return index<paths.size()?paths.get(index):"";
	}


	public String getStickerPakageId() {
		return StickerPakageId;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	static class StickerViewHolder {
		LinearLayout layout;
		ImageView stickerImage0;

	}

	@Override
	public void onClick(View v) {
		// The tap animation starts before the listener is told, and the view's tag supplies the
		// sticker name that was set in getView.
		v.startAnimation(likeAnimation);
		mListener.keyClickedIndex(v.getTag().toString(),getStickerPakageId());
	}
	public interface StickerKeyClickListener {

		public void keyClickedIndex(String StickerIndex,String StickerId);

	}
	/**
	 * Opens <density folder>/<name>.png from the app assets; an error while opening is only
	 * printed and decoding still runs, and the stream is closed afterwards when it was opened.
	 */
	private Bitmap getDefaultSticker(String path){
		
		AssetManager mngr = mContext.getAssets();
		InputStream in=null;
		try {
			in = mngr.open(getBundleFolder()+"/"+path+".png");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		Bitmap bit = BitmapFactory.decodeStream(in,null,null);
		if(in!=null){
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bit;	
	}
	
	private String getBundleFolder(){
		float density   = mContext.getResources().getDisplayMetrics().density;
		// Exact density matches choose the folder, for example 1.5 gives "Android_hdpi_bundle",
		// while any unmatched value such as 3.0 or 1.33 falls through to "Android_xxhdpi_bundle".
		return density==0.75?"Android_ldpi_bundle":(density==1.0f?"Android_mdpi_bundle":(density==1.5?"Android_hdpi_bundle":(density==2?"Android_xhdpi_bundle":"Android_xxhdpi_bundle")));
	}
}
