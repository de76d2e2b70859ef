/*
 * Uploads an image message to the chat service as a multipart POST and writes the server's JSON
 * reply to the local database. The constructor resolves the file path once. doInBackground takes
 * the access token, discussion id, text body and a dummy id, sends them with the image, and passes
 * the parsed reply to updateOwnImageMessage. Callers can read the dummy id through getDummyId, and
 * any exception gives a null result. The client from returnThreadSafeClient is shut down whenever
 * it was created.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvelor.anar.DatabaseHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendImageMessageAsync extends AsyncTask<String, Void, JSONObject> {

	String json = "";
	private HttpPost mAnarDataPost;
	private HttpResponse mPostHttpResp;
	
	private File image;
	String accessToken;
	private String mPostUrlByToken;
	String convoId;
	String body;
	private String dummyId;
	
	private DatabaseHelper dbHelper;

	JSONObject jObj;
	public SendImageMessageAsync(Context context, String filePath){
		dbHelper=new DatabaseHelper(context);
		try {
			filePath=URLDecoder.decode(filePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Worked example: "a%2520b.jpg" decodes to "a%20b.jpg" and then becomes "a b.jpg".
		// URLDecoder also turns "+" into a space, and if decoding throws, the raw path still has
		// each "%20" replaced by a space.
		image=new File(filePath.replaceAll("%20", " "));
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		accessToken = params[0];
		convoId = params[1];
		body = params[2];
		dummyId=params[3];
		setDummyId(params[3]);
		DefaultHttpClient sendClient = null;
		try {
			MultipartEntityBuilder dataPostEntity=MultipartEntityBuilder.create();
			// The part is always labelled image/jpeg with the fixed file name message_photo.jpg,
			// whatever the file on disk is called.
			dataPostEntity.addBinaryBody("discussion_models_message_Image[image]", image, ContentType.create("image/jpeg"), "message_photo.jpg");
			dataPostEntity.addTextBody("body", body, ContentType.create("application/text", Charset.forName("UTF-8")));
			dataPostEntity.addTextBody("dummyId", dummyId, ContentType.create("application/text", Charset.forName("UTF-8")));
			dataPostEntity.addTextBody("discussionId", convoId, ContentType.create("application/text", Charset.forName("UTF-8")));
			
			mPostUrlByToken = "https://chatservice.example/apps/appchat/discussion/sendimage?access_token="+accessToken;
			mAnarDataPost = new HttpPost(mPostUrlByToken);
			mAnarDataPost.setEntity(dataPostEntity.build());
			sendClient = returnThreadSafeClient();
			mPostHttpResp = sendClient.execute(mAnarDataPost);
			// The reply is written to the database only after it parses; a body that is not JSON
			// throws at the next line and skips the update.
			String postReturnedResp = EntityUtils.toString(mPostHttpResp.getEntity());
			JSONObject app = new JSONObject(postReturnedResp);
			if(app!=null){
				dbHelper.open();
				dbHelper.updateOwnImageMessage(app);
				dbHelper.close();
			}
			return app;
		} catch (UnsupportedEncodingException e) {
			Log.d("UnsupportedEncodingException", e.toString());
		} catch (ClientProtocolException e) {
			Log.d("ClientProtocolException", e.toString());
		} catch (IOException e) {
			Log.d("IOExceptionSendImageMessageAsync", e.toString());
		}  catch (Exception e) {
			Log.d("Exception", e.toString());
		} finally {
			if(sendClient!=null){
				sendClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
	
	
	public String getDummyId() {
		return dummyId;
	}
	public void setDummyId(String dummyId) {
		this.dummyId = dummyId;
	}
	
	// Client with a thread-safe connection manager and browser-compatible cookie policy
	public static DefaultHttpClient returnThreadSafeClient(){
		DefaultHttpClient anarHttpClient = new DefaultHttpClient();
		ClientConnectionManager anarConnectionManager = anarHttpClient.getConnectionManager();
		// setParameter returns the same params object, which now carries the "compatibility"
		// cookie policy and is shared by the new client below.
		HttpParams anarParams = anarHttpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
		anarHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(anarParams, anarConnectionManager.getSchemeRegistry()), anarParams);
		// The first client's manager only supplied the scheme registry, so it is shut down and
		// only the thread-safe client is returned.
		anarConnectionManager.shutdown();
		return anarHttpClient;
	}
	
	 public String changeToUtf8(String data){
		 byte[] bute;
		 String s = "";
		 try {
			 // getBytes uses the platform default charset and the bytes are then read back as
			 // UTF-8, so where the default is UTF-8 the text comes back unchanged. The empty
			 // string is returned only if UTF-8 is reported unsupported.
			 bute = data.getBytes();
			 s = new String(bute, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 return s;
	 }
}
