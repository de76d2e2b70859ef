package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.FetchDiscsAsync;
import com.pelvelor.anar.asyncAbstracts.FetchInfoAsync;
import com.pelvelor.anar.asyncAbstracts.ProfileDataAsync;
import com.pelvelor.anar.asyncAbstracts.SponserInfoAsync;
import com.pelvelor.anar.asyncAbstracts.UnreadReceiver;
import com.pelvelor.anar.dataUtils.SlidingTabLayout;
import com.pelvelor.anar.fragments.FollowerFragment;
import com.pelvelor.anar.fragments.MessageFragment;
import com.pelvelor.anar.fragments.NotifFragment;
import com.pelvelor.anar.fragments.NotificationContainer;
import com.pelvelor.anar.fragments.StreamContainer;
import com.pelvelor.anar.fragments.StreamFragment;
import com.pelvelor.anar.mainAdapters.ChangeLogAdapter;
import com.pelvelor.anar.mainAdapters.ContainerAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnarContainer extends ActionBarActivity implements
		NotifFragment.RefreshTexts, FollowerFragment.RefreshTexts,
		MessageFragment.RefreshTexts, StreamFragment.RefreshStreamTexts,
		NotifFragment.SetFlag, FollowerFragment.SetFlag {

	private OAuthHandler oAuthHandlerAnarContainerObj;
	private NetworkHandler networkHandlerContainerObj;

	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager viewPager;

	private NotifReceiver notifReceiver;
	private IntentFilter filter;

	private ClearNotifReceiver clearNotifReceiver;
	private IntentFilter clearNotifFilter;
	// changelog preferences manager (SharedPreferences)
	private SharedPreferences changeLogStat;

	private boolean registered = false;
	private boolean registeredClear = false;

	public String cafeBazaarPkgName = "com.farsitel.bazaar";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.anar_container);

		oAuthHandlerAnarContainerObj = new OAuthHandler(this);
		networkHandlerContainerObj = new NetworkHandler(this);

		notifReceiver = new NotifReceiver();
		clearNotifReceiver = new ClearNotifReceiver();

		filter = new IntentFilter();
		clearNotifFilter = new IntentFilter();

		changeLogStat = getSharedPreferences("changelog_stat", Context.MODE_PRIVATE);

		ContainerAdapter containerAdapter = new ContainerAdapter(
				getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(containerAdapter);
		viewPager.setOffscreenPageLimit(4);

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(viewPager);

		createNoMedia();

		getSupportActionBar().hide();

		checkVersion();
		getProfileData();

		getUnreadNotifCount();
		getUnreadMessageCount();

		getInfo();

		if (oAuthHandlerAnarContainerObj.tokenReturn() != null) {
			register();
			registerClearNotif();

		}

		if (changeLogStat.getString("state", "TRUE").equals("TRUE")) {

			showChangeLog();
		}

	}

	public void createNoMedia() {
		try {
			File anarDir = new File(
					Environment.getExternalStorageDirectory() + "/.anar");

			if (!anarDir.exists()) {

				anarDir.mkdirs();

				File nomediaFile = new File(anarDir, ".nomedia");

				nomediaFile.createNewFile();

			} else {

				File nomediaFile = new File(anarDir, ".nomedia");

				nomediaFile.createNewFile();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void getInfo() {

		if (networkHandlerContainerObj.isOnline()
				&& oAuthHandlerAnarContainerObj.tokenReturn() != null) {

			FetchInfoAsync task = new FetchInfoAsync(AnarContainer.this);

			task.execute(oAuthHandlerAnarContainerObj.tokenReturn());

		}
	}

	private void getUnreadNotifCount() {
		if (networkHandlerContainerObj.isOnline()
				&& oAuthHandlerAnarContainerObj.tokenReturn() != null) {

			GetUnread task = new GetUnread();

			task.execute(oAuthHandlerAnarContainerObj.tokenReturn());

		}
	}

	private class GetUnread extends UnreadReceiver {

		@Override
		protected void onPostExecute(JSONObject result) {

			super.onPostExecute(result);

			try {

				if (result.getString("status").equals("success")) {

					JSONObject tempJ = result.getJSONObject("unreadCount");
					
					MQTTMainService.sNotificationCount = tempJ.getInt("notify");

					MQTTMainService.sFollowCount = tempJ.getInt("follow");
					
					setTexts();

				} else if (result.getString("status").equals("error")
						&& result.isNull("error") != true
						&& result.getString("error").equals(
								"authentication_required")) {
					oAuthHandlerAnarContainerObj.tokenChecker();
				}

			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	private void checkVersion() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				HttpClient checkAnarVersion = new DefaultHttpClient();

				try {

					HttpResponse chkVerRes = checkAnarVersion
							.execute(new HttpGet(
									"http://update.example/download/app.json"));

					String chkVerStr = EntityUtils.toString(chkVerRes
							.getEntity());

					JSONObject chkVerJSON = new JSONObject(chkVerStr);
					int installedVersion = getPackageManager()
							.getPackageInfo(getPackageName(), 0).versionCode;
					int publishedVersion = Integer.parseInt(chkVerJSON
							.getString("versioncode"));
					if (installedVersion < publishedVersion) {
						Looper.prepare();
						riseUpdateDialog();
						Looper.loop();
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception x) {
					x.printStackTrace();
				}

			}
		}).start();

	}

	private void getProfileData() {

		if (networkHandlerContainerObj.isOnline()
				&& oAuthHandlerAnarContainerObj.tokenReturn() != null) {

			ProfileData task = new ProfileData();

			task.execute(oAuthHandlerAnarContainerObj.tokenReturn(), null);

		}
	}

	private class ProfileData extends ProfileDataAsync {

		@Override
		protected void onPostExecute(JSONObject j) {

			JSONObject jObj = j;

			try {

				if (j.getString("status").equals("success")) {

					JSONObject tempJ = jObj.getJSONObject("user");

					String saveId = tempJ.getString("id");
					String saveName = tempJ.getString("fullName");
					String saveAbout = tempJ.getString("about");
					int saveFollowerCount = jObj.getInt("followerCount");
					String saveUrl = tempJ.getJSONObject("profilePicture")
							.getString("url");
					SharedPreferences userPrefs = getSharedPreferences(
							"userPref", MODE_PRIVATE);
					SharedPreferences.Editor editor = userPrefs.edit();
					editor.putString("userId", saveId);
					editor.putString("userName", saveName);
					editor.putString("userAbout", saveAbout);
					editor.putInt("userFollowerCount", saveFollowerCount);
					editor.putString("userUrl", saveUrl);
					editor.commit();

				} else if (j.getString("status").equals("error")
						&& j.isNull("error") != true
						&& j.getString("error").equals(
								"authentication_required")) {
					oAuthHandlerAnarContainerObj.tokenChecker();
				}

			} catch (Exception x) {
				x.printStackTrace();
			}

		}
	}

	private void getSponsorData() {

		if (networkHandlerContainerObj.isOnline()) {
			SponsorData task = new SponsorData();
			task.execute(oAuthHandlerAnarContainerObj.tokenReturn());
		}
	}

	private class SponsorData extends SponserInfoAsync {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			List<NameValuePair> sponExtra = new ArrayList<NameValuePair>();
			if (result != null) {
				try {

					if (result.getString("status").equals("success")) {
						JSONArray sponsorsArray = result
								.getJSONArray("sponsors");

						DatabaseHelper db = new DatabaseHelper(
								AnarContainer.this);
						db.open();
						db.addSponsers(sponsorsArray);
						db.close();

					} else if (result.getString("status").equals("error")
							&& result.isNull("error") != true
							&& result.getString("error").equals(
									"authentication_required")) {
						oAuthHandlerAnarContainerObj.tokenChecker();
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				Toast.makeText(AnarContainer.this,
						getString(R.string.error_in_server_connection),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	public boolean isBazaarInstalled() {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(cafeBazaarPkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void riseUpdateDialog() {
		AlertDialog.Builder mAnarAutoUpdate = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(
				R.layout.abstract_dialog_update, null);
		mAnarAutoUpdate.setView(convertView);

		mAnarAutoUpdate.setCancelable(false);
		final Dialog d = mAnarAutoUpdate.show();

		((TextView) d.findViewById(R.id.dialog_title))
				.setText(R.string.anar_update_dialog_title);
		((TextView) d.findViewById(R.id.dialog_message))
				.setText(R.string.anar_update_dialog_msg);

		Button b1 = (Button) d.findViewById(R.id.direct_download_btn);
		b1.setText(R.string.anar_update_dialog_download_button);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();

				SharedPreferences.Editor changeLogDone = changeLogStat.edit();

				changeLogDone.putString("state", "TRUE");

				changeLogDone.apply();

				updateDownloader();

			}
		});

		Button b2 = (Button) d.findViewById(R.id.market_download_btn);

		b2.setText(R.string.anar_update_dialog_download_button2);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ getPackageName()));
				Intent chooser = Intent.createChooser(intent, null);
				if (intent.resolveActivity(getPackageManager()) != null) {
					SharedPreferences.Editor changeLogDone = changeLogStat.edit();

					changeLogDone.putString("state", "TRUE");

					changeLogDone.apply();
					startActivity(chooser);

				} else {
					Toast.makeText(getApplicationContext(),
							R.string.action_handle_msg_no_market_found,
							Toast.LENGTH_LONG).show();
				}

			}
		});
		Button b3 = (Button) d.findViewById(R.id.cancel_download_btn);

		b3.setText(R.string.anar_update_dialog_cancel_button);

		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();

				finish();

			}
		});
		int dividerId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(dividerId);
		
		// newer dialog layouts may have no title divider
		if (divider != null) {
			
			divider.setBackgroundColor(0xFFFFFFFF);

		}

	}

	public void updateDownloader() {

		final ProgressDialog anarDownloadProgressBar = new ProgressDialog(this);
		anarDownloadProgressBar
				.setMessage(getString(R.string.update_downloader_message));
		anarDownloadProgressBar.setIndeterminate(true);
		anarDownloadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		anarDownloadProgressBar.setCancelable(false);
		anarDownloadProgressBar.show();
		
			new Thread(new Runnable() {
				public void run() {

					try {
						File anarApk = new File(
								Environment.getExternalStorageDirectory()
										+ "/.anar/anar.apk");
						File anarDir = new File(
								Environment.getExternalStorageDirectory()
										+ "/.anar");
						if (!anarDir.exists()) {
							anarDir.mkdirs();
						}
						anarApk.createNewFile();

						int downloadedSize = 0;
						int totalSize = 0;

						URL apkUrl = new URL(
								"https://update.example/download/app.apk");
						HttpURLConnection connApk = (HttpURLConnection) apkUrl
								.openConnection();

						connApk.connect();

						FileOutputStream fileOutput = new FileOutputStream(
								anarApk);

						InputStream inputStream = connApk.getInputStream();

						totalSize = connApk.getContentLength();
						downloadedSize = 0;
						byte[] buffer = new byte[1024];
						int bufferLength = 0;

						final int max = totalSize;
						runOnUiThread(new Runnable() {
							public void run() {
								anarDownloadProgressBar.setIndeterminate(false);
								anarDownloadProgressBar.setMax(max);
							}
						});
						
						while ((bufferLength = inputStream.read(buffer)) > 0) {

							fileOutput.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;
							anarDownloadProgressBar.setProgress(downloadedSize);

						}

						anarDownloadProgressBar.dismiss();
						fileOutput.close();

						Intent intentApk = new Intent(
								Intent.ACTION_VIEW);
						intentApk.setDataAndType(
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory()
										+ "/.anar/anar.apk")),
								"application/vnd.android.package-archive");

						intentApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentApk);
						finish();
						return;
							
					} catch (Exception x) {
						x.printStackTrace();
						anarDownloadProgressBar.dismiss();
					}
					
				}
			}).start();
	}
	
	public void showChangeLog() {

		AlertDialog.Builder showChangeLog = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.changelog, null);
		showChangeLog.setView(convertView);

		final Dialog d = showChangeLog.show();

		Button b1 = (Button) d.findViewById(R.id.positive_btn);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				SharedPreferences.Editor changeLogDone = changeLogStat.edit();

				changeLogDone.putString("state", "FALSE");

				changeLogDone.commit();

				d.cancel();

			}
		});

		ListView lv = (ListView) convertView
				.findViewById(R.id.changelog_listview);

		ChangeLogAdapter changeLogAdapter = new ChangeLogAdapter(this,
				R.array.array_for_alert);

		lv.setAdapter(changeLogAdapter);
		
		int dividerId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(0xFFFFFFFF);
		}

	}

	/* action ViewPager and STabLayout */

	public class ClearNotifReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				clearTexts();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class NotifReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				setTexts();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void getUnreads() {
	}

	@Override
	public void setStreamText(int number) {

		mSlidingTabLayout.setStreamNumber(number);

	}

	public void setTexts() {
		mSlidingTabLayout.setNumbers();
	}

	public void clearTexts() {
		mSlidingTabLayout.cleanTabNotifs();
	}

	public void register() {
		registered = true;
		filter.addAction("new notifs");
		filter.addAction("new followers");
		filter.addAction("new inbox");
		filter.addAction("new notification");

		registerReceiver(notifReceiver, filter);
	}

	public void registerClearNotif() {
		registeredClear = true;
		clearNotifFilter.addAction("clear notif text");

		registerReceiver(clearNotifReceiver, clearNotifFilter);
	}

	public void onDestroy() {
		super.onDestroy();

		if (registered == true) {

			unregisterReceiver(notifReceiver);

		}
		if (registeredClear == true) {

			unregisterReceiver(clearNotifReceiver);

		}
	}

	@Override
	public void setNumbers() {
		NotificationContainer notifContainer = ((NotificationContainer) getFragment(
				viewPager, 2));

		if (notifContainer != null) {

			notifContainer.setNumbers();
		}

	}

	// this method gets the fragment from the ViewPager
	public Fragment getFragment(ViewPager container, int position) {
		String name = makeFragmentName(container.getId(), position);
		return getSupportFragmentManager().findFragmentByTag(name);
	}

	private static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	public void retryComment(View view) {

		StreamContainer streamContainer = ((StreamContainer) getFragment(
				viewPager, 0));

		streamContainer.triggerRetry(view);

	}

	private void getUnreadMessageCount() {
		if (networkHandlerContainerObj.isOnline()
				&& oAuthHandlerAnarContainerObj.tokenReturn() != null) {
			DatabaseHelper db = new DatabaseHelper(this);

			db.open();

			Cursor c = db.getData();

			if (c.moveToFirst()) {
				new FetchDiscsAsync(AnarContainer.this)
						.execute(
								oAuthHandlerAnarContainerObj.tokenReturn(),
								c.getInt(c.getColumnIndex("lastm_date_sec"))
										+ "-"
										+ c.getInt(c
												.getColumnIndex("lastm_date_milli")));
			}
			c.close();
			db.close();
		}

	}
}
