package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path of a picked image: file:// gives its path, content:// (also a media document of the
 * KitKat picker) the MediaStore _data column; null when the provider has no such row.
 */
public class ImageFilePath {

	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String selection = null;
		String[] args = null;
		if (DocumentsContract.isDocumentUri(context, uri) && "com.android.providers.media.documents".equals(uri.getAuthority())) {
			args = new String[] {DocumentsContract.getDocumentId(uri).split(":")[1]};
			selection = MediaStore.Images.Media._ID + "=?";
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, selection, args, null);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
