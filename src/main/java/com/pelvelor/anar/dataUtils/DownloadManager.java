/*
 * Downloads one image from a URL into a directory as <name>.jpg on a worker thread and shows its
 * progress in a notification whose id is mPosition. The constructor prepares the notification
 * builder. downloadImage then posts the first notification and starts a thread. That thread skips
 * the download when the file already exists; otherwise it streams the response to disk, updates
 * the progress bar and hands the file to the media scanner. It reports through
 * downloadImageHandler: 1 for a new save, 2 when the file was already saved and 0 for any failure.
 * downloadImageHandler must be set before downloadImage is called, because the thread sends to it
 * without a null check.
 */
package com.pelvelor.anar.dataUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvelor.anar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadManager {
    private Context mContext;

    private String mDownloadPath;
    private String mDownloadFileName;
    private String mDownloadUrl;
    /**
     * Used as the notification id in every notify call. Downloads with different positions keep
     * separate notifications, while one with the same position replaces the earlier one.
     */
    private int mPosition;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Set by the caller and read only from the worker thread. It receives an empty message whose
     * code is 0, 1 or 2.
     */
    public Handler downloadImageHandler;

    public DownloadManager(String mDownloadUrl, String mDownloadPath,String mDownloadFileName,
                           int mPosition, Context context) {
        this.mContext = context;
        this.mDownloadPath = mDownloadPath;
        this.mPosition = mPosition;
        this.mDownloadUrl = mDownloadUrl;
        this.mDownloadFileName = mDownloadFileName;

        // Builds the notification once with a fixed ticker, title, text and icon. The worker
        // thread later changes only the text, the progress bar and the tap action.
        mNotifyManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setTicker("دریافت");
        mBuilder.setContentTitle("ذخیره تصویر");
        mBuilder.setContentText("درحال دریافت فایل");
        mBuilder.setSmallIcon(R.drawable.ic_file_download_white_36dp);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

    }

    public void downloadImage() {

        // Points at the same path that the thread writes, so tapping the notification opens the
        // saved file in an image viewer.
        Intent notifIntent = new Intent();
        notifIntent.setAction(android.content.Intent.ACTION_VIEW);
        notifIntent.setDataAndType(Uri.fromFile(
                        new File(mDownloadPath + "/" + mDownloadFileName +".jpg")),
                "image/*");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // A determinate bar at 0 of 100 until the first read updates it.
        mBuilder.setProgress(100, 0, false);
        mNotifyManager.notify(mPosition, mBuilder.build());
        new Thread(new Runnable() {
            public void run() {
                mNotifyManager.notify(mPosition, mBuilder.build());
                try {
                    // A URL that doesn't start with "http" downloads nothing and ends in the
                    // failed text and message 0.
                    if (mDownloadUrl.startsWith("http")) {

                            // A file already in mDownloadPath ends the run before anything is
                            // opened or written.
                            if(isDownloadedBefore(mDownloadFileName)){
                                mBuilder.setContentText(mContext.getString(R.string.saved_in_anar_str));
                                mBuilder.setProgress(0, 0, false);
                                mNotifyManager.notify(mPosition, mBuilder.build());
                                downloadImageHandler.sendEmptyMessage(2);
                                return;
                            }

                        // FileOutputStream fails when the parent directory is missing, so the
                        // directory is created first. The mkdirs result is not checked; if
                        // creation fails, opening the stream throws and the run ends with message
                        // 0.
                        File anarImgeDir = new File(mDownloadPath);

                        if (!anarImgeDir.exists()) {
                            anarImgeDir.mkdirs();
                        }

                        URL imageUrl = new URL(mDownloadUrl);

                        File storagePath = new File(mDownloadPath, mDownloadFileName+".jpg");
                        HttpURLConnection connSticker = (HttpURLConnection) imageUrl.openConnection();
                        FileOutputStream fileOutput = null;
                        InputStream inputStream = null;
                        try {
                            connSticker.connect();
                            fileOutput = new FileOutputStream(storagePath);
                            inputStream = connSticker.getInputStream();
                            // getContentLength is -1 when the server sends no length.
                            int totalSize = connSticker.getContentLength();
                            int downloadedSize = 0;
                            // one percent of the file per read; fall back to a fixed buffer when the length is unknown or tiny
                            int byteCount = totalSize / 100;
                            // For a 250000-byte image, byteCount is 2500, so the buffer is 2500
                            // bytes and progress is downloadedSize / 2500. After 125000 bytes that
                            // gives 50. For a 50-byte or unknown length, byteCount is 0, the
                            // buffer is 1024 bytes and the bar stays at 0.
                            byte[] buffer = new byte[byteCount > 0 ? byteCount : 1024];
                            int bufferLength;

                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutput.write(buffer, 0, bufferLength);
                                downloadedSize += bufferLength;
                                if (byteCount > 0) {
                                    mBuilder.setProgress(100, downloadedSize / byteCount, false);
                                    mNotifyManager.notify(mPosition, mBuilder.build());
                                }
                            }

                            // The stream is closed inside the try, so an error raised on close
                            // counts as a failed download and deletes the file. The second close
                            // in finally then has nothing left to flush.
                            fileOutput.close();
                        } catch (IOException e) {
                            // A failed download leaves no file that a later save would take as saved.
                            storagePath.delete();
                            // Rethrown so that the outer catch shows the failure text and sends 0.
                            throw e;
                        } finally {
                            if (inputStream != null) {
                                try { inputStream.close(); } catch (IOException ignored) { }
                            }
                            if (fileOutput != null) {
                                try { fileOutput.close(); } catch (IOException ignored) { }
                            }
                            connSticker.disconnect();
                        }
                        // Runs only after both streams are closed and the connection has been
                        // released, so the scanner sees the complete file.
                        galleryAddPic(storagePath);
                    } else {
                        throw new MalformedURLException(mDownloadUrl);
                    }
                    mBuilder.setContentText(mContext.getString(R.string.saved_in_anar_str));
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(mPosition, mBuilder.build());
                    // Clearing the progress to 0, 0 removes the bar and leaves only the saved
                    // text.
                    downloadImageHandler.sendEmptyMessage(1);

                } catch (Exception ex) {
                    // Catches the rethrown IOException, the MalformedURLException for non-http
                    // URLs and any runtime error in the steps above.
                    Log.d("Exception", ex.toString());
                    mBuilder.setContentText("فایل دریافت نشد.");
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(mPosition, mBuilder.build());
                    downloadImageHandler.sendEmptyMessage(0);
                }

            }
        }).start();

    }

    /**
     * Returns true when mDownloadPath holds targetFileName with ".jpg" added. A
     * missing or empty directory gives false.
     */
    private boolean isDownloadedBefore(String targetFileName){

        File root = new File(mDownloadPath);
        File[] listFile = root.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                // The comparison is exact and case-sensitive, so "a.JPG" does not count as
                // "a.jpg".
                if(listFile[i].getName().equals(targetFileName + ".jpg"))
                    return true;
            }
        }
        return false;
    }

    /**
     * On KitKat and later this asks the media scanner for this one file. Older versions broadcast
     * ACTION_MEDIA_MOUNTED with the file URI instead, a broadcast that KitKat and later reserve
     * for the system.
     */
    private void galleryAddPic(File imgFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imgFile);
            mediaScanIntent.setData(contentUri);
            mContext.sendBroadcast(mediaScanIntent);
        } else {
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(imgFile)));
        }
    }

}
