/*
 * Posts a text message to the chat service and stores the server's reply locally through
 * updateOwnMessage. doInBackground runs three stages in order: it sends the form POST, reads the
 * response body into json, then parses it and updates the database. Each stage catches its own
 * exceptions, so a failure in one stage leaves the fields at their defaults and the later stages
 * work from those.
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

public class SendMessageAsync extends AsyncTask<String, Void, JSONObject> {

	private HttpPost sendPost;
	String json = "";
	String accessToken;
	String convoId;
	String body;
	private DatabaseHelper dbHelper;
	private String dummyId;
	
	private InputStream is = null;
	private HttpClient anarHttpClient = new DefaultHttpClient();
	JSONObject jObj;

	public SendMessageAsync(Context context){
		dbHelper=new DatabaseHelper(context);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		accessToken = params[0];
		convoId = params[1];
		body = params[2];
		// params[3] is the dummy id. It is sent with the message and stays readable through
		// getDummyId after the task runs.
		setDummyId(params[3]);
		try {
			String mSendUrl = "https://chatservice.example/apps/appchat/discussion/send?access_token=" + accessToken;
			sendPost = new HttpPost(mSendUrl);
			List<NameValuePair> sendParams = new ArrayList<NameValuePair>();
			sendParams.add(new BasicNameValuePair("discussionId", convoId));
			sendParams.add(new BasicNameValuePair("body", body));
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

			// If the POST failed, is is still null and this line throws, and the catch below
			// leaves json as "".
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
			// Worked trace of a failed send: json is still "", so parsing throws JSONException, no
			// database update happens and the returned jObj stays null.
			jObj = new JSONObject(json);
			if(jObj!=null){
				dbHelper.open();
				dbHelper.updateOwnMessage(jObj);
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
}
