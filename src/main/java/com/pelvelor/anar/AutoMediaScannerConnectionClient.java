package com.pelvelor.anar;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class AutoMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {

	
	private String mFilename;
	private MediaScannerConnection mConn;
	private String mMimetype;

	public AutoMediaScannerConnectionClient(Context ctx, File file, String mimetype) {

		mFilename = file.getAbsolutePath();

		mMimetype = mimetype;

		if(mConn != null) {

			ctx.unbindService(mConn);

			mConn = null;
		}

		mConn = new MediaScannerConnection(ctx, this);

		mConn.connect();
	}

	@Override
	public void onMediaScannerConnected() {

		mConn.scanFile(mFilename, mMimetype);

		Log.v("AutoMediaScannerConnectionClient", "onMediaScannerConnected");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

		mConn.disconnect();

		Log.v("AutoMediaScannerConnectionClient", "onScanCompleted");
	}
}
