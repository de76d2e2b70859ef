/*
 * Downloads an image from a URL into a DCIM/Anar folder on external storage, with a notification
 * that opens the saved file when tapped. onPreExecute picks a random file name and posts the
 * notification. doInBackground streams the URL to that name plus .jpg and asks the media scanner
 * to index the file. onPostExecute turns the result code into a toast and a final notification
 * text. The position passed in serves as the notification id, so tasks that share it update the
 * same notification.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.pelvelor.anar.R;
import com.pelvelor.anar.dataUtils.RandomMessageGen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloaderAsyncTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * Notification id used by every notify call in this task.
	 */
	private int position;
	/**
	 * Chosen in onPreExecute, before the background thread starts, so the notification intent and
	 * the saved file share the same name.
	 */
	private String fileName;
	private String url;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;
	private Context mContext;
	private RandomMessageGen randomGen; 

	public DownloaderAsyncTask(Context context, String requestUrl, int position) {

		this.position = position;
		url = requestUrl;
		mContext = context;
		randomGen = new RandomMessageGen(context);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		mNotifyManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setTicker("دریافت");
        mBuilder.setContentTitle("ذخیره تصویر");
        mBuilder.setContentText("درحال دریافت فایل");
        mBuilder.setSmallIcon(R.drawable.ic_file_download_white_36dp);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        Intent notifIntent = new Intent();
        notifIntent.setAction(android.content.Intent.ACTION_VIEW);
        fileName  = randomGen.GetRandomMessage();
        notifIntent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory()
                        + "/DCIM/Anar/" + fileName + ".jpg"),
                "image/*");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // An empty bar at 0 out of 100 shows until progress arrives.
        mBuilder.setProgress(100, 0, false);
        // Issues the notification
        mNotifyManager.notify(position, mBuilder.build());

	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		// Redraws the notification under the same id with the given percent.
		mBuilder.setProgress(100, values[0], false);
      	mNotifyManager.notify(position, mBuilder.build());
		super.onProgressUpdate(values);
	}

	@Override
	protected Integer doInBackground(Void... params) {

		try {

			// Only URLs starting with http are fetched; any other URL skips the download and still
			// returns 1.
			if (url.startsWith("http")) {
				saveimgeofurl(url, fileName);
			}

		} catch (Exception e) {

			Log.d("Exception", e.toString());
			
			// 0 tells onPostExecute the download failed, and 1 tells it the download succeeded.
			return 0 ;
		}

		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {

		super.onPostExecute(result);
		
		if(result == 0){

			Toast.makeText(mContext,mContext.getString(R.string.download_error),Toast.LENGTH_LONG).show();
	        mBuilder.setContentText("فایل دریافت نشد.");
	        // A zero maximum hides the bar while the notification stays.
	        mBuilder.setProgress(0,0,false);
	        mNotifyManager.notify(position, mBuilder.build());
		}
	       	
		else{
			Toast.makeText(mContext,mContext.getString(R.string.saved_in_anar_str),Toast.LENGTH_LONG).show();
			mBuilder.setContentText(mContext.getString(R.string.saved_in_anar_str));
			// Removes the progress bar
          	mBuilder.setProgress(0,0,false);
			mNotifyManager.notify(position, mBuilder.build());
		}
	}

	public void saveimgeofurl(String coverImageUrl, String name)
			throws IOException {

		File anarImgeDir = new File(
                Environment.getExternalStorageDirectory() + "/DCIM/Anar");
        
        if (!anarImgeDir.exists()) {
            // Creates the whole folder chain on first use.
            anarImgeDir.mkdirs();
        }
        URL url = new URL(coverImageUrl);
		InputStream input = url.openStream();
		
		try {
			
			File storagePath = new File(
                    Environment.getExternalStorageDirectory() + "/DCIM/Anar",
                    name + ".jpg");
			
			OutputStream output = new FileOutputStream(storagePath);

			try {

				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				
				// read returns -1 at the end of the stream, which ends the loop; each chunk of up
				// to 1024 bytes is written as it is read.
				while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
					output.write(buffer, 0, bytesRead);
				}
				
				// Reached only after the whole stream was copied.
				galleryAddPic(storagePath);
				
			}

			finally {
				// The nested finally blocks close the file and then the network stream even when
				// copying throws. The exception still reaches doInBackground, which returns 0.
				output.close();
			}

		}

		finally {

			input.close();
		}
    }

    private void galleryAddPic(File storagePath) {

        // Notifies the media scanner in two ways: by a scan-file broadcast and by a direct
        // MediaScannerConnection scan whose completion is only logged.
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(storagePath);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);

        MediaScannerConnection.scanFile(mContext, new String[] { storagePath.getAbsolutePath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        Log.v("onScanCompleted", "onScanCompleted");
                    }
                }

        );
    }

}
