/*
 * Runs in the background, posting a device's phone numbers and email addresses as form fields to a
 * contacts sync endpoint. It returns the reply parsed as JSON. doInBackground takes the access
 * token as its first parameter, sends one POST, reads the whole response into a string and builds
 * a JSONObject from it. A failed request, read or parse is logged and yields null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsListAsync extends AsyncTask<String, Void, JSONObject> {

	/**
	 * Only the first element of each entry is sent; other elements are ignored.
	 */
	private ArrayList<String[]> contactNumbers;
	private ArrayList<String[]> contactEmails;
	private HttpPost contactPost;
	/**
	 * Stays null unless the reply parses, and it is what the task returns.
	 */
	JSONObject jObj;
	/**
	 * Starts empty, so a failed read leaves nothing parseable and the result is null.
	 */
	String json = "";
	private InputStream is = null;
	private HttpClient anarHttpClient = new DefaultHttpClient();

	public ContactsListAsync(ArrayList<String[]> contactNumbers,
			ArrayList<String[]> contactEmails) {

		this.contactEmails = contactEmails;
		this.contactNumbers = contactNumbers;
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		final String accessToken = params[0];

		try {
			
			String mContactUrl = new StringBuilder()
			.append("https://service.example/apps/appanar/contacts/sync?access_token=")
			.append(accessToken).toString();
			
			contactPost = new HttpPost(mContactUrl);
			List<NameValuePair> contactsParams = new ArrayList<NameValuePair>();
					
			// Numbers take the first indexes, emails continue after them
			for (int i=0 ; i < contactNumbers.size() + contactEmails.size(); i++){
				
				// Blank values are skipped but keep their index, so numbers ["1", " "] and emails
				// ["e"] send contacts[0] and contacts[2] with no contacts[1].
				if(i < contactNumbers.size()){
					
					String number = contactNumbers.get(i)[0];
					
					if(!number.trim().equals("")){
				       contactsParams.add(new BasicNameValuePair(new StringBuilder().append("contacts[")
				    		   .append(i).append("][type]").toString(), "Number"));
		    		   contactsParams.add(new BasicNameValuePair(new StringBuilder().append("contacts[")
		    				   .append(i).append("][value]").toString(), number));
					}
					
				}else{
					
					// Subtracting the number count maps the combined index back into the email
					// list, so i = 3 with 2 numbers reads email 1.
					String email= contactEmails.get(i - contactNumbers.size())[0];
					
					if(!email.trim().equals("")){
					   contactsParams.add(new BasicNameValuePair(new StringBuilder().append("contacts[")
						.append(i).append("][type]").toString(), "Email"));
					   contactsParams.add(new BasicNameValuePair(new StringBuilder().append("contacts[")
						.append( i ).append("][value]").toString(),email));			
					}
				}
			}
			
			// Field names such as contacts[0][type] are URL-encoded as UTF-8 in the body.
			contactPost.setEntity(new UrlEncodedFormEntity(contactsParams, HTTP.UTF_8));
							
			HttpResponse httpResponse = anarHttpClient.execute(contactPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when the request failed before a response body was obtained.
		if (is == null) {
			return null;
		}

		try {

			// The body is decoded as ISO-8859-1, and each line is rejoined with the platform line
			// separator.
			BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder("");
			String line ;
			String nl = System.getProperty("line.separator");
			
			while ((line = in.readLine()) != null) {
				
				sb.append(line).append(nl);
			}
			
			in.close();

			json = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ServerCall.close(is);
		}
		

		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jObj;
	}

}
