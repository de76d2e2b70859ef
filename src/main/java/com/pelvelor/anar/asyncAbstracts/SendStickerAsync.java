/*
 * Sends a sticker message to the chat service and records the server's reply locally through
 * updateOwnStickerMessage. doInBackground takes the access token, discussion id, sticker id,
 * sticker pack id and a dummy id. It posts them as a form together with a platform value from
 * screenSize, then reads and parses the body. The post, read and parse stages each catch their own
 * exceptions. A failed post leaves is null and json as "", so parsing throws and null is returned
 * without touching the database.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendStickerAsync extends AsyncTask<String, Void, JSONObject> {

	private HttpPost sendPost;
	String json = "";
	String accessToken;
	String convoId;
	String stickerId;
	String stickerPackId;
	private String dummyId;
	private DatabaseHelper dbHelper;
	/**
	 * The context is kept only so screenSize can read the display density.
	 */
	private Context context;
	
	private InputStream is = null;
	private HttpClient anarHttpClient;
	JSONObject jObj;

	public SendStickerAsync(Context context){
		this.context = context;
		anarHttpClient = new DefaultHttpClient();
		dbHelper=new DatabaseHelper(context);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		accessToken = params[0];
		convoId = params[1];
		stickerId = params[2];
		stickerPackId = params[3];
		// params[4] is the dummy id. It is sent in the form and stays readable through getDummyId.
		setDummyId(params[4]);
		try {
			String mSendUrl = "https://chatservice.example/apps/appchat/discussion/sendsticker?access_token=" + accessToken;
			sendPost = new HttpPost(mSendUrl);
			List<NameValuePair> sendParams = new ArrayList<NameValuePair>();
			sendParams.add(new BasicNameValuePair("discussionId", convoId));
			sendParams.add(new BasicNameValuePair("stickerPackId", stickerPackId));
			sendParams.add(new BasicNameValuePair("stickerId", stickerId));
			sendParams.add(new BasicNameValuePair("platform", screenSize()));
			sendParams.add(new BasicNameValuePair("dummyId", getDummyId()));
			sendPost.setEntity(new UrlEncodedFormEntity(sendParams, "UTF-8"));
			HttpResponse httpResponse = anarHttpClient.execute(sendPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {

			// The body is read as ISO-8859-1, with each line followed by the platform line
			// separator.
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder("");
			String l = "";
			String nl = System.getProperty("line.separator");
			while ((l = in.readLine()) != null) {
				sb.append(l).append(nl);
			}
			in.close();
			json = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ServerCall.close(is);
		}
		try {
			// The local update happens only when this parse succeeds.
			jObj = new JSONObject(json);
			if(jObj!=null){
				dbHelper.open();
				dbHelper.updateOwnStickerMessage(jObj);
				dbHelper.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return jObj;
	}
	
	
	public String getDummyId() {
		return dummyId;
	}
	public void setDummyId(String dummyId) {
		this.dummyId = dummyId;
	}
	
	// Maps the screen density to the platform name sent with the sticker
	private String screenSize(){
		// The 1.33 case is matched on the text rounded to two decimals because such densities are
		// not exact in binary: 1.33125 formats as "1.33" and maps to Android_hdpi. The other
		// buckets compare the float directly. Any value that matches none of them, such as 2.625
		// or 4.0, falls through to Android_xxxhdpi.
		float density = context.getResources().getDisplayMetrics().density;
		String s=String.format(Locale.US, "%.2f", density);
		if(density==.75)return "Android_ldpi";
		if(density==1)return "Android_mdpi";
		if(s.equals("1.33"))return "Android_hdpi";
		if(density==1.5)return "Android_hdpi";
		if(density==2)return "Android_xhdpi";
		if(density==3)return "Android_xxhdpi";
		return "Android_xxxhdpi";
	}
}
