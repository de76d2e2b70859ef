/*
 * A single sticker pack's details are shown here, and the pack can be downloaded or bought.
 * Details come either from the launching intent's extras or, when only a stickerId is passed, from
 * an async fetch. On download, a background thread streams a zip to external storage and reports
 * progress in a notification. It then saves a cover thumbnail, unzips the pack, records it in the
 * database and broadcasts completion. The handler and the receiver then update the button on the
 * UI thread.
 */
package com.pelvelor.anar;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.pelvelor.anar.asyncAbstracts.FetchStickerBundleInfo;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.dataUtils.ZipManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerPage extends ActionBarActivity{
	
	private OAuthHandler oAuthHandlerDownloadObj;
	private TextView titleTxt;
	private TextView descTxt;
    private TextView priceTxt;
    private String title;
	private com.android.volley.toolbox.NetworkImageView stickerImages;
	private ImageLoader imageLoader;
	private Button download_btn;
	/**
	 * Guards against starting a second download while one is running; the worker thread sets it
	 * back to false on failure so the user can retry.
	 */
	private boolean downloadIsClicked = false;
	private NetworkHandler networkHandlerObj;
	/**
	 * Created in onCreate on the UI thread, so the worker thread's messages are handled there: 0
	 * restores the button after a failure, 1 locks it as finished.
	 */
	private Handler downloadStickerHandler;


	private String price;
	private String thumbnailPackImage;
	private String packId;
	/**
	 * When true, the button opens the purchase web view instead of downloading; it comes from the
	 * extras or from the fetched price and purchase flag.
	 */
	private boolean goToWebView  = false;
	private DatabaseHelper db;

	private IntentFilter stickerFilter;
	private StickerReceiver sReceiver;
	/**
	 * Used as the notification id for every progress update of this download, so each notify
	 * replaces the previous one; it is also sent in the completion broadcast.
	 */
	private int position;
	/**
	 * Set once the receiver is registered so onDestroy only unregisters what was registered.
	 */
	private boolean registeredSticer = false;
	/**
	 * setUp must run after setContentView, because it looks up the views that setPageView and the
	 * handler use. With a stickerId extra the button stays hidden until GetOneSticker decides
	 * between buy and download. Without it, every field is read from the extras. With no extras at
	 * all, nothing is filled in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.sticker_download));

		setContentView(R.layout.sticker_page);

		setUp();

		downloadStickerHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					download_btn.setText(getString(R.string.download_str));
					download_btn.setBackgroundResource(R.drawable.anar_button_selector);
					download_btn.setEnabled(true);
					Toast.makeText(StickerPage.this, getString(R.string.download_sticker_error), Toast.LENGTH_LONG).show();
					break;
				case 1:
					download_btn.setText(getString(R.string.sticker_downloaded_finish));
					download_btn.setBackgroundColor(Color.parseColor("#616161"));
					download_btn.setEnabled(false);
					break;
				}
				return true;
			}
		});

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			if(extras.containsKey("stickerId")){
				download_btn.setVisibility(View.GONE);
				if(networkHandlerObj.isOnline()){
					GetOneSticker stickerTask = new GetOneSticker();
					stickerTask.execute(oAuthHandlerDownloadObj.tokenReturn(), screenSize() ,extras.getString("stickerId"));
				}else {
					networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
							getString(R.string.no_internet_dialog_msg),
							getString(R.string.setting_string_for_dialogbox),
							getString(R.string.cancel_string_for_dialogbox));
				}
			}
			else{
				thumbnailPackImage = getIntent().getExtras().getString("thumbnailPackImage");
				position = getIntent().getExtras().getInt("position");
				price = getIntent().getExtras().getString("price");
				packId = getIntent().getExtras().getString("packId");
				title = getIntent().getExtras().getString("title");
				String description = getIntent().getExtras().getString("description");
				String contactImage = getIntent().getExtras().getString("contactImage");
				boolean hasDownloaded = getIntent().getExtras().getBoolean("hasDownloaded");
				goToWebView = getIntent().getExtras().getBoolean("goToWebView");
				setPageView(title, description, contactImage, hasDownloaded, goToWebView);
			}
		}


	}
	/********** set XML views *********/
	private void setPageView(String title, String description, String contactImage, boolean hasDownloaded, boolean goToWebView){
		// A paid, unpurchased pack shows its translated price and a buy label. Otherwise an
		// already downloaded pack gets a disabled grey button. In every case the image, title and
		// description are set.
		if(goToWebView){
			FaCalendar faCalendar = new FaCalendar(this);
			priceTxt.setVisibility(View.VISIBLE);
			priceTxt.setText(" \u0642\u06cc\u0645\u062a: " + faCalendar.translateNumber(price) + " \u0631\u06cc\u0627\u0644 ");
			download_btn.setText(getString(R.string.sticker_buy));

		}else{
			if(hasDownloaded){
				download_btn.setText(getString(R.string.sticker_downloaded_str));
				download_btn.setBackgroundResource(R.drawable.anar_grey_button);
				download_btn.setEnabled(false);
			}
		}

		stickerImages.setImageUrl(contactImage, imageLoader);
		titleTxt.setText(title);
		descTxt.setText(description);
	}

	/********* set up views and sticker receiver *********/
	private void setUp(){
		// Also registers the completion receiver, so the page reacts to STICKER_DOWNLOAD
		// broadcasts for as long as the activity lives.
		oAuthHandlerDownloadObj = new OAuthHandler(this);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		descTxt = (TextView) findViewById(R.id.desc_txt);
		priceTxt = (TextView) findViewById(R.id.price_txt);
		stickerImages = (com.android.volley.toolbox.NetworkImageView) findViewById(R.id.stickers_img);
		imageLoader = AnarController.getInstance().getImageLoader();
		download_btn = (Button) findViewById(R.id.download_btn);
		networkHandlerObj = new NetworkHandler(this);
		db = new DatabaseHelper(this);

		sReceiver = new StickerReceiver();
		stickerFilter = new IntentFilter();
		registerNewSticker();
	}

	/********** Click Listeners **********/
	public void download(View v){
		// Purchase mode forwards the pack details, including position and cover URL, to
		// ShowPurchaseWebView. Otherwise the button is greyed and disabled before the thread
		// starts, so a quick second tap cannot start another download.
		if(goToWebView){
			Intent showWebView = new Intent(this, ShowPurchaseWebView.class);
			showWebView.putExtra("title", title);
			showWebView.putExtra("packId", packId);
			showWebView.putExtra("price", price);
			showWebView.putExtra("position", position);
			showWebView.putExtra("coverPackImageUrl", thumbnailPackImage);
			startActivity(showWebView);
		}
		else if(!downloadIsClicked){
			download_btn.setText(getString(R.string.sticker_downloader_message));
			download_btn.setBackgroundResource(R.drawable.anar_grey_button);
			download_btn.setEnabled(false);
			downloadSticker();
			downloadIsClicked = true;
		}

	}
	
	/**********Set Menu********** **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	
	/********** Download and unzip sticker **********/
	private void downloadSticker(){
 		// The notification starts at 0 of 100. Later notifies with the same position id update it
 		// in place.
 		final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
 		mBuilder.setContentTitle(getString(R.string.receive_sticker_str))
	    .setContentText("")
	    .setSmallIcon(R.drawable.ic_file_download_white_36dp);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setProgress(100, 0, false);
		mNotifyManager.notify(position, mBuilder.build());

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connSticker = null;
				FileOutputStream fileOutput = null;
				InputStream inputStream = null;
				try {
					// The zip always goes to the same path, so it is overwritten on each download
					// and deleted after unzipping.
					File anarStickerPack = new File(Environment.getExternalStorageDirectory() + "/.anar"+"/sticker.zip");
					File anarDir = new File(Environment.getExternalStorageDirectory() + "/.anar");
					if(!anarDir.exists()){
						anarDir.mkdirs();
					}
					anarStickerPack.createNewFile();
					String platform = screenSize();
					URL downloadStickerUrl = new URL("https://sticker-host.example/apps/store/sticker/download?id=" + packId + "&platform="+ platform +"&access_token=" +oAuthHandlerDownloadObj.tokenReturn());
					connSticker = (HttpURLConnection) downloadStickerUrl.openConnection();
					connSticker.connect();
					fileOutput = new FileOutputStream(anarStickerPack);
					inputStream = connSticker.getInputStream();
					int totalSize = connSticker.getContentLength();
					int downloadedSize = 0;
					// For a known length of at least 100 bytes, the buffer is one percent of the
					// file: 200000 bytes gives a 2000-byte buffer. A shorter or unknown length,
					// which HttpURLConnection reports as -1, uses 8192 bytes and shows no
					// progress.
					byte[] buffer = new byte[totalSize >= 100 ? totalSize/100 : 8192];
					int bufferLength = 0;

					// progress is reported every 5 percent
					while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;

						// The percent is downloadedSize divided by one percent of the total. With
						// 200000 bytes, 10000 read gives 5 percent, so the bar is set to 0. At 100
						// percent it is set to 95, because 5 is subtracted. Only multiples of 5
						// trigger a notify.
						if(totalSize >= 100 && downloadedSize/(totalSize/100) != 0){
							if((downloadedSize/(totalSize/100))%5==0){
								mBuilder.setProgress(100, (downloadedSize/(totalSize/100))-5, false);
								mNotifyManager.notify(position, mBuilder.build());
							}
						}
					}
					// The zip must be fully written and closed before unzip reads it.
					fileOutput.close();
					// A failure fetching the cover throws IOException into the catch below, so the
					// whole download is reported as failed before anything is unzipped.
					saveimgeofurl(thumbnailPackImage, packId, "coverPacks");
					mNotifyManager.notify(position, mBuilder.build());
					mBuilder.setContentText(getString(R.string.sticker_str)+ " " +title +" " + getString(R.string.received_sticker_str));
					mBuilder.setContentTitle("");
					// Progress 0 of 0 removes the bar, leaving only the completion text.
					mBuilder.setProgress(0,0, false);
					mNotifyManager.notify(position, mBuilder.build());
					String zipFile = Environment.getExternalStorageDirectory() + "/.anar" + "/sticker" +".zip";
					// Each pack is extracted into its own folder named by packId under Packs.
					String unzipLocation = Environment.getExternalStorageDirectory() + "/.anar/Packs/" + packId;
					ZipManager zipManager = new ZipManager();
					zipManager.unzip(zipFile, unzipLocation);

					UserDetails userObj = new UserDetails(StickerPage.this);
					db.open();
					db.insertStickerPackages(packId, userObj.returnUserId());
					db.close();
					anarStickerPack.delete();

					Intent stickerDownloaded = new Intent("com.pelvelor.anar.STICKER_DOWNLOAD");
					stickerDownloaded.putExtra("packId", packId);
					stickerDownloaded.putExtra("position", position);
					// The pack counts as free only when the trimmed price is exactly "0".
					stickerDownloaded.putExtra("free", (price.trim().equals("0")) ? true: false);
					stickerDownloaded.putExtra("buttonTxt", getString(R.string.sticker_downloaded_finish));
					// Sent after the database insert so receivers see a recorded pack. This page's
					// own receiver also gets it and locks the button.
					sendBroadcast(stickerDownloaded);
					downloadStickerHandler.sendEmptyMessage(1);

				}catch (Exception e) {
					// Resetting the flag lets the user tap download again after an error.
					downloadIsClicked = false;
					mBuilder.setContentText(getString(R.string.download_sticker_error));
					mBuilder.setContentTitle("\u0641\u0627\u06cc\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f.");
					mBuilder.setProgress(0,0, false);
					mNotifyManager.notify(position, mBuilder.build());
					downloadStickerHandler.sendEmptyMessage(0);

				} finally {
					// Runs on success and failure alike, releasing the stream and connection
					// whichever step threw.
					if(fileOutput != null){
						try { fileOutput.close(); } catch (IOException ignored) {}
					}
					if(inputStream != null){
						try { inputStream.close(); } catch (IOException ignored) {}
					}
					if(connSticker != null){
						connSticker.disconnect();
					}
				}
			}
		}).start();
	}
	/********** save pack Image***********/
	private void saveimgeofurl(String coverImageUrl, String name, String savePath) throws IOException{

		// Creates the target folder, decodes the image at the URL and center-crops it to a square
		// of coverStickerSize pixels. It is then saved as name.png through saveThumbNail.
		File anarImgeDir = new File(Environment.getExternalStorageDirectory() + "/.anar/" + savePath);
		if(!anarImgeDir.exists()){
			anarImgeDir.mkdirs();
		}
		URL url = new URL(coverImageUrl);
		InputStream in = url.openStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
		Bitmap myBitmap = BitmapFactory.decodeStream(bufferedInputStream);
		Bitmap thumb = ThumbnailUtils.extractThumbnail(myBitmap, coverStickerSize(), coverStickerSize());
		saveThumbNail(name, thumb);
		in.close();
	}
	/**
	 * Always writes into coverPacks, whatever folder saveimgeofurl was given. If the bitmap is
	 * null the file is still created but left empty. Errors are printed, not thrown.
	 */
	private void saveThumbNail(String coverStickerName, Bitmap thumbnail)
	{
		FileOutputStream fOut;
		String savePath = "coverPacks";
		try {
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.anar/"+savePath;
			File dir = new File(file_path);
			if(!dir.exists()){
				dir.mkdirs();
			}
			File file = new File(dir, coverStickerName + ".png");
			fOut = new FileOutputStream(file);
			if (thumbnail!=null)
			{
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
	 * Maps exact screen densities to a square side in pixels: 0.75 and 1 give 36, 1.5 gives 54 and
	 * 2 gives 72. Any other density, such as 3.0 or 1.33, falls through to 108.
	 */
	private int coverStickerSize(){
		float density = getResources().getDisplayMetrics().density;
		int  stickerSize;
		if (density == 0.75 || density == 1){
			stickerSize = 36;
		}else if(density == 1.5){
			stickerSize = 54;
		}else if(density == 2){
			stickerSize = 72;
		}else{
			stickerSize = 108;
		}
		return stickerSize;
	}
	/**
	 * Executed with the token, the platform string and the sticker id. The result is handled here
	 * on the UI thread.
	 */
	private class GetOneSticker extends FetchStickerBundleInfo{
		/**
		 * On success it fills the pack fields and reveals the button. A price of "0" or an already
		 * purchased pack goes to download mode, and anything else to purchase mode. position is
		 * fixed at 40 for notifications, and hasDownloaded is passed as false. An
		 * authentication_required error triggers a token check. A null result or malformed JSON
		 * shows a connection error toast.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result != null){

				try {
					if(result.getString("status").equals("success")){
						db.open();

						packId = result.getString("id");
						title = result.getString("title");
						String description = result.getString("description");
						price = result.getString("price");
						boolean isPurchased = result.getBoolean("isPurchased");
						if(price.equals("0") || isPurchased){
							goToWebView = false;
							download_btn.setVisibility(View.VISIBLE);
						}else{
							goToWebView = true;
							download_btn.setVisibility(View.VISIBLE);
						}

						thumbnailPackImage = result.getJSONObject("thumbnailImage").getString("url");
						String contactImage = result.getJSONObject("contactImage").getString("url");
						position = 40;
						setPageView(title, description, contactImage, false, goToWebView);
						db.close();
					}else if(result.getString("status").equals("error")){
						if(!result.isNull("error") && (result.getString("error").equals("authentication_required"))){
							oAuthHandlerDownloadObj.tokenChecker();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(StickerPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				} catch (Exception e){
					e.printStackTrace();
				}


			}else{
				Toast.makeText(StickerPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}

	}
	/*********get the screen size*********/
	private String screenSize(){
		// Gives the platform name sent with the fetch and the download. Exact densities select
		// ldpi through xxhdpi. A density that formats as "1.33" is treated as hdpi. Anything
		// unmatched, such as 2.625 or 4.0, becomes xxxhdpi.
		float density = getResources().getDisplayMetrics().density;
		String densityStr = String.format(Locale.US, "%.2f", density);
		String size;

		if(density == 0.75){
			size = "Android_ldpi";
		}else if(density == 1){
			size = "Android_mdpi";
		}else if(densityStr.equals("1.33") || density == 1.5){
			size = "Android_hdpi";
		}else if(density == 2){
			size = "Android_xhdpi";
		}else if(density == 3){
			size = "Android_xxhdpi";
		}else{
			size = "Android_xxxhdpi";
		}

		return size;
	}

	/**
	 * The filter accepts only STICKER_DOWNLOAD, the action the download thread broadcasts.
	 */
	private void registerNewSticker(){
		registeredSticer = true;
		stickerFilter.addAction("com.pelvelor.anar.STICKER_DOWNLOAD");
		registerReceiver(sReceiver, stickerFilter);

	}
	/**
	 * Unregisters the receiver registered in setUp.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(registeredSticer){
			unregisterReceiver(sReceiver); 
		}
	}


	/**
	 * Only a broadcast whose packId matches the pack on this page changes the button. It shows the
	 * sent buttonTxt, turns grey and is disabled. An intent without extras throws inside the try
	 * and is only printed.
	 */
	public class StickerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String packIdValue = intent.getExtras().getString("packId");
				if(packIdValue.equals(packId)){
					download_btn.setText(intent.getExtras().getString("buttonTxt"));
					download_btn.setBackgroundColor(Color.parseColor("#616161"));
					download_btn.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

}
