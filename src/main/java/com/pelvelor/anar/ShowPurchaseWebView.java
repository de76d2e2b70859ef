/*
 * Runs a paid sticker-pack purchase in a WebView, then downloads and installs the pack. setUp
 * reads the pack and position extras and creates the OAuth helper. goToKookojaeeWallet configures
 * the WebView and asks for a token; once the token arrives, the wallet pay page loads with the
 * token, pack id and device id. When the WebView reaches the finish_pay address,
 * GetPurchaseDetails checks the server's reply against a locally computed MD5 token. Only on a
 * match does it broadcast the purchase and start downloadSticker, which saves, unzips and records
 * the pack on a background thread.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.PurchaseAsync;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.dataUtils.ZipManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are filled in onCreate and setUp and then read by the WebView callbacks, the async
 * task and the download thread, so they must be set before the first page loads.
 */
public class ShowPurchaseWebView extends ActionBarActivity {
    private ProgressDialog progressBar;
    private WebView purchaceWebView;
    private String mDeviceID;
    private String packId;
    /**
     * Used both as the notification id and as a broadcast extra, so each list position updates its
     * own single notification.
     */
    private int position;
    private OAuthHandler oAuthHandlerDownloadObj;
    private String accessToken;
    private String url;
    /**
     * Created in onCreate on the main thread, so the background download thread can post message 0
     * here and the toast still shows on the UI thread.
     */
    private Handler downloadStickerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.download_selected_sticker));
        setContentView(R.layout.purchase_web_view);
        setUp();
        // Only what value 0 is handled; any other what value is consumed and ignored because the
        // callback always returns true.
        downloadStickerHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(ShowPurchaseWebView.this,
                                getString(R.string.download_sticker_error), Toast.LENGTH_LONG).show();
                        break;

                }
                return true;
            }
        });
        goToKookojaeeWallet();
        // Message 1000 means the OAuth helper has a token; only then is the pay page requested, so
        // no wallet page loads without an access token.
        oAuthHandlerDownloadObj.oAuthHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        accessToken = oAuthHandlerDownloadObj.tokenReturn();
                        // The wallet links the payment to three values: the access token, the pack
                        // from the intent extra and the ANDROID_ID read in setUp.
                        url = "http://stickershop.example/apps/appanar/wallet/pay?access_token=" + accessToken +
                                "&packId=" + packId + "&token=" + mDeviceID;
                        purchaceWebView.loadUrl(url);
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Sets up the views and other fields to use in the activity
     */
    private void setUp() {
        purchaceWebView = (WebView) findViewById(R.id.purchase_webview);
        // The dialog is shown right away and dismissed in onPageFinished; it can be cancelled, so
        // a slow page does not lock the user out.
        progressBar = ProgressDialog.show(this, getString(R.string.title_loading_web_view),
                getString(R.string.loading_web_view) + "...");
        progressBar.setCancelable(true);
        mDeviceID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // getExtras() returns null when the intent has no extras, so the caller must supply at
        // least "packId" and "position" or this line throws.
        packId = getIntent().getExtras().getString("packId");
        position = getIntent().getExtras().getInt("position");
        //Needed to get the access token
        oAuthHandlerDownloadObj = new OAuthHandler(this);
    }

    /**
     * Goes to kookojaee wallet to pay the price.
     */
    private void goToKookojaeeWallet() {
            // The settings object is kept only for the API 21+ mixed-content call; the other
            // settings go through getSettings() directly.
            final WebSettings settings = purchaceWebView.getSettings();
            purchaceWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            purchaceWebView.getSettings().setJavaScriptEnabled(true);
            purchaceWebView.setWebChromeClient(new WebChromeClient());
            purchaceWebView.getSettings().setBlockNetworkLoads(false);
            // setAllowContentAccess exists only from API 11, hence the check for versions above
            // 10.
            if (Build.VERSION.SDK_INT > 10) {
                purchaceWebView.getSettings().setAllowContentAccess(true);
            }
            if (Build.VERSION.SDK_INT > 20) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            purchaceWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler, SslError error) {
                    // refuse pages with an invalid certificate
                    handler.cancel();

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView continue the navigation; true is returned
                    // only for the finish address, which ends the activity instead.
                    view.loadUrl(url);
                    boolean returnValue = false;
                    // The finish_pay address is how the wallet says payment is done; the whole
                    // url, query included, goes to GetPurchaseDetails for checking.
                    if (url.contains("/apps/appanar/wallet/finish_pay")) {
                        getPurchaseDetails(url);
                        // The activity finishes right after the task starts, so the task's result
                        // handling and the download run after the WebView screen is gone.
                        finish();
                        returnValue = true;
                    }

                    return returnValue;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Saved HTTP-auth and form credentials are cleared after every page load.
                    WebViewDatabase.getInstance(ShowPurchaseWebView.this).
                            clearHttpAuthUsernamePassword();
                    WebViewDatabase.getInstance(ShowPurchaseWebView.this).
                            clearUsernamePassword();
                    // The guard keeps a second page load, or a dialog the user already cancelled,
                    // from calling dismiss again.
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }

                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {

                    // One AlertDialog is reused for every load error; its OK button has an empty
                    // listener, so pressing it only closes the dialog.
                    alertDialog.setTitle(getString(R.string.error_title));
                    alertDialog.setMessage(getString(R.string.please_try_again_toast));
                    alertDialog.setButton(getString(R.string.ok_str), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }

                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                      String host, String realm) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    handler.proceed("", "");
                    handler.proceed(null, null);
                }
            });
            // Starts the token request whose answer arrives as message 1000 on oAuthHandler.
            oAuthHandlerDownloadObj.tokenChecker();

    }

    /**
     * The url is passed to the PurchaseAsync task, which runs the lookup and hands its JSON to
     * onPostExecute.
     */
    private void getPurchaseDetails(String url) {
        GetPurchaseDetails tsk = new GetPurchaseDetails(this);
        tsk.execute(url);
    }

    /**
     * Downloads the purchased sticker pack and installs it.
     */
    private void downloadSticker(String title) {
        NotificationManager mNotifyManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.receive_sticker_str))
                .setContentText("")
                .setSmallIcon(R.drawable.ic_file_download_white_36dp);
        Intent intent = new Intent();
        // The empty Intent makes tapping the notification open nothing; the PendingIntent is there
        // only because a content intent is set.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(contentIntent);
        // The bar starts at 0 of 100 and is posted before the thread starts, so the user sees the
        // download begin at once.
        mBuilder.setProgress(100, 0, false);
        // Issues the notification
        mNotifyManager.notify(position, mBuilder.build());
        // All network and file work runs off the main thread; any exception ends the run in the
        // single catch below, which reports failure.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    File anarStickerPack = new File(Environment.getExternalStorageDirectory() + "/.anar/sticker.zip");
                    File anarDir = new File(Environment.getExternalStorageDirectory() + "/.anar");
                    if (!anarDir.exists()) {
                        anarDir.mkdirs();
                    }
                    // The zip always goes to the same sticker.zip path, so a later download
                    // overwrites an earlier one.
                    anarStickerPack.createNewFile();
                    // The density bucket chosen by screenSize decides which image set the server
                    // sends.
                    String platform = screenSize();
                    URL stickerUrl = new URL("http://stickershop.example/apps/appanar/sticker/download?id=" +
                            packId + "&platform=" + platform + "&access_token=" + accessToken);
                    HttpURLConnection connSticker = (HttpURLConnection) stickerUrl.openConnection();
                    FileOutputStream fileOutput = null;
                    InputStream inputStream = null;
                    try {
                    connSticker.connect();
                    fileOutput = new FileOutputStream(anarStickerPack);
                    inputStream = connSticker.getInputStream();
                    int totalSize = connSticker.getContentLength();
                    int downloadedSize = 0;
                    // The buffer is one percent of the file, so each read moves progress by about
                    // one point. Example: a length of 250000 gives 2500-byte reads. An unknown
                    // length (-1) or one under 100 falls back to 8192 bytes.
                    byte[] buffer = new byte[totalSize >= 100 ? totalSize / 100 : 8192];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // Example: with totalSize 250000 and 50000 bytes read, 50000 / 2500 = 20,
                        // so newPerc is 20. When totalSize is under 100, newPerc stays 0 and the
                        // bar never moves.
                        int newPerc = totalSize >= 100 ? (int) (downloadedSize / (totalSize / 100)) : 0;
                        // The notification is posted only on multiples of 5, and shows newPerc-5,
                        // to keep updates few.
                        if (newPerc != 0 && newPerc % 5 == 0) {
                            mBuilder.setProgress(100, newPerc-5, false);
                            mNotifyManager.notify(position, mBuilder.build());
                        }

                    }
                    fileOutput.close();
                    } finally {
                        if (fileOutput != null) {
                            try { fileOutput.close(); } catch (IOException ignored) { }
                        }
                        if (inputStream != null) {
                            try { inputStream.close(); } catch (IOException ignored) { }
                        }
                        connSticker.disconnect();
                    }
                    // The cover image is saved as a thumbnail named after packId in
                    // /.anar/coverPacks; a failure here throws into the catch, so the pack is then
                    // not installed.
                    saveimgeofurl(getIntent().getExtras().getString("coverPackImageUrl"), packId,
                            "coverPacks");

                    mNotifyManager.notify(position, mBuilder.build());
                    mBuilder.setContentText(getString(R.string.sticker_str) + " " + title + " "
                            + getString(R.string.received_sticker_str));
                    mBuilder.setContentTitle("");
                    // Progress (0, 0, false) removes the bar, leaving only the finished text.
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(position, mBuilder.build());
                    String zipFile = Environment.getExternalStorageDirectory() + "/.anar/" + "sticker.zip";
                    String unzipLocation = Environment.getExternalStorageDirectory() + "/.anar/Packs/" + packId;
                    ZipManager zipManager = new ZipManager();
                    // The zip is unpacked into a folder named after packId under /.anar/Packs.
                    zipManager.unzip(zipFile, unzipLocation);
                    UserDetails userObj = new UserDetails(ShowPurchaseWebView.this);
                    // The pack is stored under the current user's id only after the unzip step has
                    // returned, so listed packs have files on disk.
                    DatabaseHelper db = new DatabaseHelper(ShowPurchaseWebView.this);
                    db.open();
                    db.insertStickerPackages(packId, userObj.returnUserId());
                    db.close();
                    // The zip is deleted only after unzip and the database write succeed; after a
                    // failure it stays in place.
                    anarStickerPack.delete();
                    // The buttonTxt extra tells the receiver the download is finished, unlike the
                    // in-progress text sent by GetPurchaseDetails.
                    Intent broadcastIntent = new Intent("com.pelvelor.anar.STICKER_DOWNLOAD");
                    broadcastIntent.putExtra("packId", packId);
                    broadcastIntent.putExtra("position", position);
                    broadcastIntent.putExtra("free", false);
                    broadcastIntent.putExtra("buttonTxt", getString(R.string.sticker_downloaded_finish));
                    sendBroadcast(broadcastIntent);

                } catch (Exception e) {
                    // The same notification id is reused, so the failure text replaces the
                    // progress bar for this position.
                    mBuilder.setContentText(getString(R.string.download_sticker_error));
                    mBuilder.setContentTitle("فایل دریافت نشد.");
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(position, mBuilder.build());
                    downloadStickerHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * This function returns the screen density name in order to determine which
     * sticker we have to download.
     */
    private String screenSize() {
        float density = getResources().getDisplayMetrics().density;
        // Density 1.33 does not equal 1.33f exactly, so it is matched through its two-decimal
        // text; "1.33" maps to hdpi, like 1.5.
        String dens = String.format("%.2f", density);
        // Any density not listed, such as 2.625 or 4.0, falls through to xxxhdpi.
        if (density == 0.75)
            return "Android_ldpi";
        else if (density == 1)
            return "Android_mdpi";
        else if (dens.equals("1.33"))
            return "Android_hdpi";
        else if (density == 1.5)
            return "Android_hdpi";
        else if (density == 2.0)
            return "Android_xhdpi";
        else if (density == 3.0)
            return "Android_xxhdpi";
        else
            return "Android_xxxhdpi";
    }

    /**
     * Saves the cover image to the external storage.
     *
     * @param urlpath   The image url.
     * @param imageName The cover Image name.
     * @throws IOException Throws an Io exception.
     */
    private void saveimgeofurl(String urlpath, String imageName, String saveLocation) throws IOException {
        // The folder is made before downloading, even though saveThumbNail writes to the fixed
        // coverPacks path whatever saveLocation is.
        File anarImgeDir = new File(Environment.getExternalStorageDirectory() + "/.anar/" + saveLocation);
        if (!anarImgeDir.exists()) {
            anarImgeDir.mkdirs();
        }
        URL url = new URL(urlpath);
        InputStream input = url.openStream();
        try {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                input);
        // The decoded bitmap is cropped and scaled to a square whose side comes from
        // coverStickerSize.
        Bitmap b = ThumbnailUtils.extractThumbnail(
                BitmapFactory.decodeStream(bufferedInputStream),
                coverStickerSize(), coverStickerSize());
        saveThumbNail(imageName, b);
        } finally {
        // Only the raw stream is closed; the buffered wrapper holds no resource of its own.
        input.close();
        }
    }

    /**
     * Calculates the cover Image size.
     *
     * @return the Image size.
     */
    private int coverStickerSize() {
        // The sizes are 36 at density 1 scaled by the density: 0.75 and 1 give 36, 1.5 gives 54
        // and 2 gives 72. Any other density, such as 1.33 or 3, gets 108.
        float density = getResources().getDisplayMetrics().density;
        if (density == 0.75 || density == 1) {
            return 36;
        }
        else if (density == 1.5) {
            return 54;
        }
        else if (density == 2.0) {
            return 72;
        }
        else {
            return 108;
        }

    }

    /**
     * Saves the cover Image.
     *
     * @param coverStickerName The cover image name.
     * @param thumbnail        The image.
     */
    private void saveThumbNail(String coverStickerName, Bitmap thumbnail) {
        try {

            String file_path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.anar/coverPacks";
            File dir = new File(file_path);
            if (!dir.exists())
                dir.mkdirs();
            // The file is named packId.png, so buying the same pack again overwrites its cover.
            File file = new File(dir, coverStickerName + ".png");
            FileOutputStream fOut = new FileOutputStream(file);
            // A null bitmap, as when the image could not be decoded, still leaves an empty png
            // file behind.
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

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform charset, or null if MD5
     * is not available.
     */
    private static String md5(final String input) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(input.getBytes());
			// Signum 1 makes the digest a positive number, so toString never adds a minus sign.
			BigInteger bigInt = new BigInteger(1, messageDigest);
			md5 = bigInt.toString(16);
			// toString(16) drops leading zeros, so a digest starting with byte 0x0a would give 31
			// digits; padding restores all 32.
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
        return md5;
    }


    /**
     * Returns true for every item, so the up button finishes the activity and any other item is
     * consumed without action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Handles the payment check on the main thread once PurchaseAsync has fetched the JSON for the
     * finish_pay url.
     */
    private class GetPurchaseDetails extends PurchaseAsync {
        public GetPurchaseDetails(Context mContext) {
            super(mContext);
        }

        protected void onPostExecute(JSONObject resultJson) {
            super.onPostExecute(resultJson);
            // A null result does nothing, with no message; a JSON without "status" or "token"
            // throws and is only logged.
            if (resultJson != null) {
                try {
                    if (resultJson.getString("status").equals("success")) {
                        String resultToken = resultJson.getString("token");
                        // The expected token is md5(md5(deviceId + packId) + "Success"), so it
                        // matches only for this device and pack.
                        String token1 = md5(md5(mDeviceID + packId) + "Success");
                        // A mismatch on a "success" status does nothing visible; nothing is
                        // broadcast and nothing is downloaded.
                        if (token1.equals(resultToken)) {
                            Intent broadcastIntent = new Intent("com.pelvelor.anar.STICKER_PURCHASED");
                            broadcastIntent.putExtra("position", position);
                            broadcastIntent.putExtra("free", false);
                            sendBroadcast(broadcastIntent);
                            // The first download broadcast carries the in-progress button text;
                            // downloadSticker later sends the finished text under the same action.
                            Intent broadcastDownloadIntent = new Intent("com.pelvelor.anar.STICKER_DOWNLOAD");
                            broadcastDownloadIntent.putExtra("packId", packId);
                            broadcastDownloadIntent.putExtra("position", position);
                            broadcastDownloadIntent.putExtra("free", false);
                            broadcastDownloadIntent.putExtra("buttonTxt", getString(R.string.sticker_downloader_message));
                            sendBroadcast(broadcastDownloadIntent);
                            downloadSticker(getIntent().getExtras().getString("title"));
                        }

                    }
                    else {
                        // Any status other than "success" shows the timeout message.
                        Toast.makeText(ShowPurchaseWebView.this, getString(R.string.purchasee_timeoutStr),
                                Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
