/*
 * Displays one image message full screen. A url containing "http" is shown through Volley's
 * NetworkImageView; any other value is treated as a local path and decoded into a TouchImageView
 * in onResume. The options menu shares, saves, forwards or deletes the image. Sharing copies a
 * remote image into the DCIM folder on a worker thread, or reuses a copy already there, then opens
 * a chooser. Saving goes through DownloadManager with a refreshed token, and forwarding opens
 * SelectContactToSendMessage. Deleting removes the message on the server and in the local database
 * and returns its position with result code 60. Every value comes from the intent extras read in
 * onCreate.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.pelvelor.anar.asyncAbstracts.DeleteMessageAsync;
import com.pelvelor.anar.dataUtils.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;

public class ShowImageMesageAfterClick extends ActionBarActivity {

	private TouchImageView image_message;
	private NetworkHandler mNetworkHandler;
	private String url;
	private String messageId;
	private String convoId;
	/**
	 * List index supplied by the caller; it is handed to DownloadManager and sent back after a
	 * delete.
	 */
	private int position;
	private DownloadManager downloadManager;
	private TextView image_title;
	private DatabaseHelper dbHelper;
	private ImageLoader imageLoader;
	private OAuthHandler oAuthHandlerConvo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar a = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
		a.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#000000")));
		setContentView(R.layout.chat_show_image_activity);
		image_title = (TextView) findViewById(R.id.image_title);
		image_title.setBackgroundColor(Color.TRANSPARENT);
		 dbHelper = new DatabaseHelper(this);
		image_title.setText(getIntent().getExtras().getString("title"));
		messageId = getIntent().getExtras().getString("messageId");
		convoId = getIntent().getExtras().getString("convoId");
		url = getIntent().getExtras().getString("imageUrl");
		position = getIntent().getExtras().getInt("position");
		oAuthHandlerConvo = new OAuthHandler(this);
		mNetworkHandler = new NetworkHandler(this);
		// This check decides remote versus local for the whole activity. image_message stays null
		// for remote urls, which makes onResume skip local decoding.
		if (url.contains("http")) {
			NetworkImageView volley_image_message = (NetworkImageView) findViewById(R.id.volley_image_message);
			imageLoader = AnarController.getInstance().getImageLoader();
			volley_image_message.setImageUrl(url, imageLoader);
			volley_image_message.setVisibility(View.VISIBLE);
		} else {
			image_message = (TouchImageView) findViewById(R.id.image_message);
		}
		// Always show the overflow menu, even on devices with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			// getDeclaredField throws when the field is missing rather than returning null, so
			// that case lands in the catch and is only logged.
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.image_message_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.share_image:
			// msg and b are final so the worker thread can fill b and send msg once. The handler
			// runs on the UI thread: result 1 opens the chooser with the saved file's URI, -1
			// shows the offline message, and anything else (0 after an IOException) asks the user
			// to retry.
			final Message msg = new Message();
			final Bundle b = new Bundle();
			final ProgressDialog shareProgress = new ProgressDialog(this);
			shareProgress.setTitle(null);
			shareProgress.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.progressbar_circle));
			shareProgress.setMessage(getString(R.string.waiting_dialogbox));
			shareProgress.setCancelable(false);
			shareProgress.setIndeterminate(true);
			final Handler handler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message m) {
							shareProgress.dismiss();
							if (m.getData().getInt("result") == 1) {
								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse(m.getData().getString("URI")));
								shareIntent.setType("image/jpeg");
								startActivity(Intent.createChooser(shareIntent,
										getString(R.string.share_image_str)));
							} else if (m.getData().getInt("result") == -1) {
								Toast.makeText(
										ShowImageMesageAfterClick.this,
										getString(R.string.no_internet_dialog_msg),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										ShowImageMesageAfterClick.this,
										getString(R.string.please_try_again_toast),
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					});
			if (url.contains("http")) {
				// The name is the text between "&id=" and "&access". For example,
				// "...&id=42&access_token=t" gives "42", and that name is used both for the cached
				// file check and for the saved file.
				final String name = url.substring(url.indexOf("&id=") + 4,
						url.indexOf("&access"));
				// A .jpg in DCIM/Anar named after this id counts as already
				// downloaded, and it is shared without a network call.
				if (!isDownloadedBefore(name)) {
					shareProgress.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The online check and saveImageOfUrl do blocking network and file
							// I/O, so they run on this thread rather than the UI thread.
							if (mNetworkHandler.isOnline()) {
								Uri newUri;
								try {
									newUri = saveImageOfUrl(url, name);
									b.putString("URI", newUri.toString());
									b.putInt("result", 1);
									msg.setData(b);
								} catch (IOException e) {
									b.putInt("result", 0);
									msg.setData(b);
									e.printStackTrace();
								}
							} else {
								b.putInt("result", -1);
								msg.setData(b);
							}
							handler.sendMessage(msg);
						}
					}).start();
				} else {
					shareProgress.dismiss();
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent
							.putExtra(
									Intent.EXTRA_STREAM,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory()
											+ "/DCIM/Anar", name + ".jpg")));
					shareIntent.setType("image/jpeg");
					startActivity(Intent.createChooser(shareIntent,
							getString(R.string.share_image_str)));
				}
			} else {
				// A local path is shared directly as a file URI, with no download or progress
				// dialog.
				shareProgress.dismiss();
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(url)));
				shareIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_image_str)));
			}
			break;
		case R.id.save_image:
			if (url.contains("http")) {
				if (mNetworkHandler.isOnline()) {
					// Cuts everything from "&access_token" onward and appends the current token,
					// so "...&id=42&access_token=old" becomes "...&id=42&access_token=<current
					// token>". The url field itself is overwritten, so a later share or forward
					// also uses the new token.
					url = url.substring(0, url.indexOf("&access_token"))
							+ "&access_token="
							+ oAuthHandlerConvo.tokenReturn();
					final String name = url.substring(url.indexOf("&id=") + 4,
							url.indexOf("&access"));
					downloadManager = new DownloadManager(url, Environment
							.getExternalStorageDirectory() + "/DCIM/Anar", name,
							position, this);
					downloadManager.downloadImageHandler = new Handler(
							new Handler.Callback() {
								@Override
								public boolean handleMessage(Message message) {

									// DownloadManager reports through message.what; 0 shows a
									// download error, and both 1 and 2 show the saved toast.
									switch (message.what) {
									case 0:
										Toast.makeText(
												ShowImageMesageAfterClick.this,
												getString(R.string.download_error),
												Toast.LENGTH_LONG).show();
										break;
									case 2:
										Toast.makeText(
												ShowImageMesageAfterClick.this,
												getString(R.string.saved_in_anar_str),
												Toast.LENGTH_LONG).show();
										break;
									case 1:
										Toast.makeText(
												ShowImageMesageAfterClick.this,
												getString(R.string.saved_in_anar_str),
												Toast.LENGTH_LONG).show();
										break;
									}
									return true;
								}
							});
					downloadManager.downloadImage();
				} else {
					mNetworkHandler.noInternetDialog(
							getString(R.string.no_internet_dialog_title),
							getString(R.string.no_internet_dialog_msg),
							getString(R.string.setting_string_for_dialogbox),
							getString(R.string.cancel_string_for_dialogbox));
				}
			} else {
				// A local path is not downloaded again; the toast only tells the user the picture
				// is already stored.
				Toast.makeText(this, getString(R.string.pic_isin_anar_str),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.forward_image:
			if (mNetworkHandler.isOnline()) {
				intent = new Intent(ShowImageMesageAfterClick.this, 
						SelectContactToSendMessage.class);
				// Forwards the current url field, which already carries a refreshed token if Save
				// ran first, together with the title shown on screen.
				intent.putExtra("Image_message_url", url);
				intent.putExtra("Image_message_title", image_title
						.getText().toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				mNetworkHandler.noInternetDialog(
						getString(R.string.no_internet_dialog_title),
						getString(R.string.no_internet_dialog_msg),
						getString(R.string.setting_string_for_dialogbox),
						getString(R.string.cancel_string_for_dialogbox));
			}
			break;
		case R.id.delete_image:
			if (mNetworkHandler.isOnline()) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.delete_message_dialoge_message)
						.setPositiveButton(
								R.string.delete_dialoge_confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The server delete is started with a null argument and
										// its result is not awaited. The local row is removed at
										// once, and result code 60 with position tells the caller
										// which list item to drop.
										DeleteMessageAsync dm = new DeleteMessageAsync(
												null);
										dm.execute(new String[] {
												oAuthHandlerConvo.tokenReturn(),
												convoId, messageId });
										dbHelper.open();
										dbHelper.deleteMessage(messageId,
												convoId);
										dbHelper.close();
										Toast.makeText(
												ShowImageMesageAfterClick.this,
												getString(R.string.delete_message_toast),
												Toast.LENGTH_SHORT).show();
										Intent data = new Intent();
										data.putExtra("position", position);
										setResult(60, data);
										finish();
									}
								})
						.setNegativeButton(
								R.string.delete_dialoge_cancel, null)
						.show();
			} else {
				mNetworkHandler.noInternetDialog(
						getString(R.string.no_internet_dialog_title),
						getString(R.string.no_internet_dialog_msg),
						getString(R.string.setting_string_for_dialogbox),
						getString(R.string.cancel_string_for_dialogbox));
			}
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so a local image is decoded again each time.
		// decodeFile returns null for an unreadable file instead of throwing, which leaves the
		// view empty.
		if (image_message != null) {
			Uri imageUri = Uri.parse(url);
			if (imageUri != null) {
				try {
					BitmapFactory.Options inputBitmapOptions = new BitmapFactory.Options();
					if (imageUri != null) {
						Bitmap photo = BitmapFactory.decodeFile(url,
								inputBitmapOptions);
						image_message.setVisibility(View.VISIBLE);
						image_message.setImageBitmap(photo);
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

			}
		}
		imageLoader = AnarController.getInstance().getImageLoader();
	}

	/**
	 * Scans only the direct children of the DCIM folder for an exact "<fileName>.jpg" match. A
	 * missing or empty folder, where listFiles gives null or length 0, counts as not downloaded.
	 */
	private boolean isDownloadedBefore(String fileName) {
		File root = new File(Environment.getExternalStorageDirectory()
				+ "/DCIM/Anar");
		File[] listFile = root.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int j = 0; j < listFile.length; j++) {
				if (listFile[j].getName().endsWith(".jpg")) {
					if (listFile[j].getName().equals(fileName + ".jpg")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the folder if needed and copies the stream into "<name>.jpg" in 1024-byte chunks
	 * until read returns -1, then returns the file URI. If reading or writing fails, the partial
	 * file is deleted and the exception rethrown. Both streams are closed in finally blocks. A
	 * failure in openStream throws before any file is created.
	 */
	public Uri saveImageOfUrl(String coverImageUrl, String name)
			throws IOException {
		File anarImgeDir = new File(Environment.getExternalStorageDirectory()
				+ "/DCIM/Anar");
		if (!anarImgeDir.exists()) {
			anarImgeDir.mkdirs();
		}
		URL url = new URL(coverImageUrl);
		InputStream input = url.openStream();
		File storagePath = Environment.getExternalStorageDirectory();
		File storageImage = new File(storagePath + "/DCIM/Anar", name + ".jpg");
		try {
			OutputStream output = new FileOutputStream(storageImage);
			try {
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
					output.write(buffer, 0, bytesRead);
				}
			} catch (IOException e) {
				storageImage.delete();
				throw e;
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
		Uri uri = Uri.fromFile(storageImage);
		return uri;
	}
}
