/*
 * Produces square PNG thumbnails for stickers and caches them in a fixed folder on external
 * storage. Each method returns a Uri built from the cached file's path. The constructor sets the
 * edge length in size. Both lookup methods reuse a cached file when it exists. Otherwise they
 * decode the source, crop it with ThumbnailUtils and write it through saveThumbNail. One method
 * reads an image file path, and the other reads a bundled asset from a folder named for the screen
 * density.
 */
package com.pelvelor.anar;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StickerThumbnailCacher {

/**
 * Cache folder that both lookup methods build their file paths from; saveThumbNail rebuilds the
 * same path on its own.
 */
private String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.anar/thumbnails";
/**
 * Edge length in pixels for every thumbnail, set to 180 by the constructor before any lookup can
 * run.
 */
private int size;

	public StickerThumbnailCacher(Context mContext){
		screenSize(mContext);
	};

	public Uri getStickerThumbnailUri(String key,String path){
		// The key is used directly as the file name, so the same key always maps to the same
		// cached thumbnail.
		String thumbPath = file_path + "/" + key;
		File thumbnailFile = new File(thumbPath);
		
		if (!thumbnailFile.exists()) {
			Log.v("cache status", "sae thumbnail");
			
			// If the file cannot be decoded, extractThumbnail gets null and returns null, so
			// saveThumbNail writes nothing, yet the Uri below is still returned.
			Bitmap b = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), size, size);
			saveThumbNail(key,b);
		}
		// The Uri is a plain path with no scheme.
		return Uri.parse(thumbPath);
	}
	
	// Thumbnail size is the same for every screen density
	private int screenSize(Context mContext){
		float density = mContext.getResources().getDisplayMetrics().density;
	     size = 180;
	     if(density == 0.75)
	    	 size = 180;
	     else if(density == 1.0f)
	    	 size = 180;
	     else if(density == 1.5)
	    	 size = 180;
	     else if(density == 2.0)
	    	 size = 180;
	     else
	    	 size = 180;
	     
	     return size;
	}
	
	private String screenDensity(Context mContext){
		float density = mContext.getResources().getDisplayMetrics().density;
	     String resolution;
	     size = 180;
	     // Density must match exactly: 1.5 picks the hdpi folder, while 3.0 or 1.33 falls through
	     // to the xxhdpi folder.
	     if(density == 0.75)
	    	 resolution = "Android_ldpi_bundle";
	     else if(density == 1.0f)
	    	 resolution = "Android_mdpi_bundle";
	     else if(density == 1.5)
	    	 resolution = "Android_hdpi_bundle";
	     else if(density == 2.0)
	    	 resolution = "Android_xhdpi_bundle";
	     else
	    	 resolution = "Android_xxhdpi_bundle";
	     
	     return resolution;
	}
	
	private void saveThumbNail(String stickerName ,Bitmap thumbnail) {

		try {
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.anar/thumbnails";
			File dir = new File(file_path);

			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			// Returning here leaves the folder created but no file, so the next lookup with this
			// name tries again.
			if (thumbnail == null) {
				return;
			}
			
			File file = new File(dir, stickerName);
			FileOutputStream fOut = new FileOutputStream(file);
			
			if (thumbnail != null) {
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			}
			
			fOut.flush();
			fOut.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Uri getStickerThumbnail(String assetPath,Context mContext){
		
		// The cached name is the asset path plus .png, matching the name passed to saveThumbNail
		// below.
		String thumbPath = file_path + "/" + assetPath + ".png";
		File thumbnailFile = new File(thumbPath);
		
		if (!thumbnailFile.exists()) {
			AssetManager mngr = mContext.getAssets();
			InputStream in = null;

			// Opens the density folder followed by the asset path and .png, so at density 1.5 a
			// path of smile opens Android_hdpi_bundle/smile.png.
			try {
				in = mngr.open(screenDensity(mContext) + "/" + assetPath + ".png");
			} catch (Exception e) {
				e.printStackTrace();
				// A missing asset still yields the cache Uri, even though no file exists there.
				return Uri.parse(thumbPath);
			}
			
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Bitmap b = ThumbnailUtils.extractThumbnail(bitmap, size, size);
			saveThumbNail(assetPath + ".png" ,b);
		}
		
		return Uri.parse(thumbPath);
	}

}
