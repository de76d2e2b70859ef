/*
 * Shows the signed-in user's ignored-users list from the server in a paged list, 15 entries per
 * request. onCreate starts the first load, and onScroll starts each further load when the last row
 * comes into view. Every load goes through handleBlockedUsers, which checks the network and token
 * before running GetBlockedUsers off the UI thread; its onPostExecute either builds the adapter or
 * appends to it. The fields offset, mLoading and isLast carry paging state between loads: offset
 * is the position of the next page, mLoading blocks overlapping requests and isLast ends paging.
 */
package com.pelvelor.anar;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelor.anar.mainAdapters.BlockUsersAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUsers extends ActionBarActivity implements AbsListView.OnScrollListener{

	private ProgressBar progressBar;
	private ListView mBlockUsersList;
	/**
	 * True while a "more" request is pending. onScroll sets it and onPostExecute or the offline
	 * branch clears it, so repeated scroll events do not send duplicate requests.
	 */
	private boolean mLoading = false;
	/**
	 * Set to true only when a "more" load returns an empty page, after which onScroll stops
	 * requesting.
	 */
	private boolean isLast = false;
	private BlockUsersAdapter blockUsersAdapter;
	private OAuthHandler oAuthHandlerObjectBlock;
	private NetworkHandler networkHandlerObjectBlock;
	/**
	 * Starts as null, so the first request sends no offset. Afterwards it holds the offset parsed
	 * from the server's paging "next" link, and doInBackground reads this field directly rather
	 * than its params.
	 */
	private String offset = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.block_users_actionbar_str));
        
        mBlockUsersList = (ListView) findViewById(R.id.search_list);
        progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		progressBar.setVisibility(View.VISIBLE);
        
        oAuthHandlerObjectBlock = new OAuthHandler(this);
    	networkHandlerObjectBlock = new NetworkHandler(this);
        
    	handleBlockedUsers("first");
        
	}
	
	/**
	 * Takes the load type "first" or "more" and starts the task only when online and a token
	 * exists. Otherwise it shows the login prompt or the no-internet dialog.
	 */
	private void handleBlockedUsers(String type)
	{
		if(networkHandlerObjectBlock.isOnline())
		{
			if(oAuthHandlerObjectBlock.tokenReturn() != null)
			{
				GetBlockedUsers task = new GetBlockedUsers(type);
				task.execute(oAuthHandlerObjectBlock.tokenReturn(), offset, "15");
			}
			else
				oAuthHandlerObjectBlock.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
		}
		else
		{
			// Clearing the flag lets a later scroll try again once the connection is back.
			mLoading = false;
			networkHandlerObjectBlock.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
	
	private class GetBlockedUsers extends AsyncTask<String, Void, JSONObject>
	{

		private String accessToken;
		private String blockUsersLimit;
		private String loadType;
		private HttpGet streamGet;
		private URI uri;
		private InputStream is=null;
		private JSONObject jObj=null;
		private String json = "";
		private HttpClient anarHttpClient = new DefaultHttpClient();

		public GetBlockedUsers(String loadType)
		{
			this.loadType = loadType;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken = params[0];
			blockUsersLimit = params[2];
			
			try
			{
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();

				// URLEncodedUtils.format percent-encodes each value, so decoding the token first
				// keeps any escapes it already holds from being encoded twice.
				if(accessToken != null)
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				streamParams.add(new BasicNameValuePair("access_token", accessToken));
				if(offset != null)
					streamParams.add(new BasicNameValuePair("offset", offset));
				streamParams.add(new BasicNameValuePair("limit", blockUsersLimit));
				// Yields a query such as access_token=...&offset=15&limit=15. The offset pair is
				// absent on the first load.
				uri = URIUtils.createURI("https", "service.example", 443, "/apps/appanar/user/ignoredlist", URLEncodedUtils.format(streamParams, "UTF-8"), null);

				streamGet = new HttpGet(uri);
				HttpResponse httpResponse = anarHttpClient.execute(streamGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			try
			{
				// If the request above failed, is is still null and this line throws. The catch
				// below absorbs the error, and the unparsed body then leaves jObj null.
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder("");
				String l;
				String nl=System.getProperty("line.separator");
				while ((l=in.readLine())!=null)
				{
					sb.append(l).append(nl);
				}
				in.close();
				json=sb.toString();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			try
			{
				jObj=new JSONObject(json);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
			
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jSon) {

			// Cleared before the response is inspected, so even an error reply lets a later scroll
			// retry.
			mLoading = false;
			if(jSon != null)
			{
				try {

					if(loadType.equals("first"))
					{
						if(jSon.getString("status").equals("success"))
						{
							JSONArray blockUsersJson  = jSon.getJSONArray("ignored");
							// The paging link is read only for a non-empty page. After an empty
							// first page, offset stays null and isLast stays false.
							if(blockUsersJson.length() > 0)
							{
								// The next page's offset is taken from the paging URL
								String nextUrl = jSon.getJSONObject("paging").getString("next");
								Uri uri = Uri.parse(nextUrl);
								// For example, a next link ending in "?offset=15&limit=15" sets
								// offset to "15".
								offset = uri.getQueryParameter("offset");
							}
							
							blockUsersAdapter = new BlockUsersAdapter(BlockUsers.this, jSon);
							mBlockUsersList.setAdapter(blockUsersAdapter);
							// The scroll listener is attached only after the adapter exists,
							// because a "more" load calls blockUsersAdapter.addNew.
							mBlockUsersList.setOnScrollListener(BlockUsers.this);
							progressBar.setVisibility(View.GONE);
						}
						else if(jSon.getString("status").equals("error"))
						{
							if( !jSon.isNull("error") && jSon.getString("error").equals("authentication_required"))
							{
								// On authentication_required the token is handed to tokenChecker
								// and the list stays empty.
								oAuthHandlerObjectBlock.tokenChecker();
								progressBar.setVisibility(View.GONE);
							}
						}
					}
					else if(loadType.equals("more"))
					{
						if(jSon.getString("status").equals("success"))
						{
							JSONArray blockUsersJson = jSon.getJSONArray("ignored");

							if(blockUsersJson.length() > 0)
							{
								String nextUrl = jSon.getJSONObject("paging").getString("next");
								Uri uri = Uri.parse(nextUrl);
								offset = uri.getQueryParameter("offset");
								isLast = false;
							}
							else
							{
								isLast = true;
							}
							mLoading = false;
							// Appends this page's entries to the rows already shown. An empty
							// array appends nothing but has already set isLast.
							blockUsersAdapter.addNew(blockUsersJson);
						}
						else if(jSon.getString("status").equals("error"))
						{
							if(!jSon.isNull("error") && jSon.getString("error").equals("authentication_required"))
							{
								oAuthHandlerObjectBlock.tokenChecker();
							}
						}
					}
				} 
				catch (JSONException e) {
					progressBar.setVisibility(View.GONE);
					e.printStackTrace();
				}
				catch(Exception e)
				{
					progressBar.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
			else
			{
				// A null result covers both network and parse failures.
				Toast.makeText(BlockUsers.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with firstVisibleItem 5 and visibleItemCount 10, mLastItem is 15. With 15
		// rows in total, the bottom is reached and the next page loads.
		int mLastItem = firstVisibleItem + visibleItemCount;
		if((mLastItem == totalItemCount) && (!mLoading) && (!isLast))
		{
			mLoading = true;
			handleBlockedUsers("more");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}	
}
