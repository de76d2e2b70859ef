/*
 * Loads the user's profile settings into an edit form and sends changed values back to the same
 * settings endpoint. onCreate checks the network and the token, then runs GetSettings in "get"
 * mode, which posts with no body and fills the fields from the reply. SendChanges validates the
 * form and runs GetSettings in "change" mode, which adds a multipart body. On success it caches
 * the new name and bio in "userPref" and closes. Both modes pass the same six-slot params array:
 * token, first name, last name, an unread slot, gender index and bio.
 */
package com.pelvelor.anar;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSettings extends ActionBarActivity {
	
	private OAuthHandler oAuthHandlerSettingObject;
	private EditText firstName;
	private EditText lastNameET;
	private Spinner genderSelector;
	private ProgressBar progressBar;
	private String[] signupKeysArray;
	private EditText biography;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.changedata);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile_change_information));
        
        // Setup must run before the task starts, because onPostExecute writes into the views it
        // looks up.
        Setup();
        
		oAuthHandlerSettingObject = new OAuthHandler(this);
    	NetworkHandler networkHandlerSettingObject = new NetworkHandler(this);
    	
    	if(networkHandlerSettingObject.isOnline())
    	{
    		if(oAuthHandlerSettingObject.tokenReturn() != null)
        	{
    			GetSettings getSetting = new GetSettings("get");
    			// The null name slot is what makes doInBackground send a body-less request that
    			// only fetches the current settings.
    			getSetting.execute(oAuthHandlerSettingObject.tokenReturn(), null, null, null, null, null);
        	}
    		else
    			oAuthHandlerSettingObject.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
    	}
    	else
    		networkHandlerSettingObject.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox),getString(R.string.cancel_string_for_dialogbox));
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
	
	private void Setup(){
		firstName = (EditText) findViewById(R.id.firstname_input);
		lastNameET = (EditText) findViewById(R.id.lastname_input);
		biography = (EditText) findViewById(R.id.bio_input);
		genderSelector = (Spinner) findViewById(R.id.genderSelection);
		
		// Position 0 of this spinner is rejected by SendChanges, so a real choice is always an
		// index of 1 or more.
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,R.array.gender_selection, R.layout.my_spinner_textview);
		adapter1.setDropDownViewResource(R.layout.my_spinner_textview);
		genderSelector.setAdapter(adapter1);
		
		progressBar = (ProgressBar) findViewById(R.id.changedata_progressbar);
		
		signupKeysArray = getResources().getStringArray(R.array.signup_location_keys);
	}
	
	/**
	 * Its View parameter lets it act as a click handler. The checks run in order: first name
	 * non-empty and at least 3 characters, last name non-empty and at least 2, gender position not
	 * 0. The first check that fails shows its error and nothing is sent.
	 */
	public void SendChanges(View v)
	{
		int genderPos = genderSelector.getSelectedItemPosition();
		
		if(firstName.getText().toString().equals(""))
		{
			firstName.requestFocus();
			firstName.setError(getString(R.string.register_warning_no_firstname));
		}
		else if(firstName.getText().length() < 3)
		{
			firstName.requestFocus();
			firstName.setError(getString(R.string.register_warning_two_character_limit_firstname));
		}
		else if(lastNameET.getText().toString().equals(""))
		{
			lastNameET.requestFocus();
			lastNameET.setError(getString(R.string.register_warning_no_lastname));
		}
		else if(lastNameET.getText().length() < 2)
		{
			lastNameET.requestFocus();
			lastNameET.setError(getString(R.string.register_warning_two_character_limit_lastname));
		}
		else if(genderPos == 0)
		{
			Toast.makeText(this, getString(R.string.signup_choose_gender), Toast.LENGTH_SHORT).show();
		}
		else
		{
			progressBar.setVisibility(View.VISIBLE);
			
			String signupFirstName = firstName.getText().toString();
			String signupLastName = lastNameET.getText().toString();
			// The gender is sent as the spinner index, so the third item is sent as "2". The "get"
			// path restores the selection from that same integer.
			String signupGender = String.valueOf(genderSelector.getSelectedItemPosition());
			String bio = biography.getText().toString();
			
			try
			{
				GetSettings getSetting = new GetSettings("change");
    			// The empty string fills slot 3, which doInBackground never reads, so gender and
    			// bio stay at indexes 4 and 5.
    			getSetting.execute(oAuthHandlerSettingObject.tokenReturn(), signupFirstName, signupLastName, "", signupGender, bio);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
		}
	}
	
	private class GetSettings extends AsyncTask<String, Void, JSONObject>{

		private String accessToken,type;
		private JSONObject jSon;
		private HttpClient anarHttpClient = new DefaultHttpClient();
		private String name, lastName, gender, bio;

		public GetSettings(String type)
		{
			this.type = type;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken = params[0];
			name = params[1];
			lastName = params[2];
			gender = params[4];
			bio = params[5];

			try
			{
				// The token travels in the query string for both modes. Any body is only added
				// below.
				HttpPost settingPost = new HttpPost("https://service.example/apps/appanar/user/setting?access_token=" + accessToken);

				// Without a name only the current settings are fetched
				if(name != null)
				{
					MultipartEntityBuilder settingEntity = MultipartEntityBuilder.create();
					// Each field goes as a UTF-8 text part, so non-ASCII names and bios keep their
					// characters.
					settingEntity.addTextBody("firstName", name, ContentType.create("application/text", Charset.forName("UTF-8")));
					settingEntity.addTextBody("lastName", lastName, ContentType.create("application/text", Charset.forName("UTF-8")));
					settingEntity.addTextBody("gender", gender, ContentType.create("application/text", Charset.forName("UTF-8")));
					settingEntity.addTextBody("about", bio, ContentType.create("application/text", Charset.forName("UTF-8")));

					settingPost.setEntity(settingEntity.build());
				}

				HttpResponse settingHttpResp = anarHttpClient.execute(settingPost);
				String changePicReturnedResp = EntityUtils.toString(settingHttpResp.getEntity());
				// Any network or parse error leaves jSon null, and onPostExecute reports that as a
				// connection error.
				jSon = new JSONObject(changePicReturnedResp);
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}

			return jSon;
		}

		@Override
		protected void onPostExecute(JSONObject j) {
			// Hidden first so that every outcome, including a null result, clears the spinner.
			progressBar.setVisibility(View.GONE);
			if(j != null)
			{	
				try 
				{
					if(type.equals("get"))
					{
						if(j.getString("status").equals("success"))
						{
							JSONObject temp  = j.getJSONObject("user");
							firstName.setText(temp.getString("firstName"));
							lastNameET.setText(temp.getString("lastName"));
							
							if(!temp.isNull("about") || temp.getString("about").equals(""))
							{
								biography.setText(temp.getString("about"));
							}
							
							int genderPos = temp.getInt("gender");
							// The server's gender integer is used directly as the spinner
							// position, which matches the index sent by SendChanges.
							genderSelector.setSelection(genderPos);
							
							for(int i = 0;i < signupKeysArray.length; i++)
							{
								String s = signupKeysArray[i];
								progressBar.setVisibility(View.GONE);
							}
						}
						else if(j.getString("status").equals("error"))
						{
							if( !j.isNull("error") && j.getString("error").equals("authentication_required"))
							{
								oAuthHandlerSettingObject.tokenChecker();
								Toast.makeText(getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
								// In "get" mode the form cannot be filled without the data, so
								// every error reply closes the screen.
								finish();
							}
							else
							{
								Toast.makeText(ChangeSettings.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
								finish();
							}
						}
					}
					else if(type.equals("change"))
					{
						if(j.getString("status").equals("success"))
						{
							SharedPreferences userPrefs = getSharedPreferences("userPref", MODE_PRIVATE);
							SharedPreferences.Editor editor = userPrefs.edit();
							// The cached name joins first and last name with one space, so "Ana"
							// and "Lee" become "Ana Lee".
							editor.putString("userName", name + " " + lastName);
							editor.putString("userAbout", bio);
							editor.commit();
							
							progressBar.setVisibility(View.GONE);
							Toast.makeText(getApplication(), getString(R.string.success_change_toast), Toast.LENGTH_SHORT).show();
							finish();
						}
						else if(j.getString("status").equals("error"))
						{
							if( !j.isNull("error") && j.getString("error").equals("authentication_required"))
							{
								// In "change" mode the screen stays open after an auth error, so
								// the user can send again after tokenChecker has run.
								oAuthHandlerSettingObject.tokenChecker();
								Toast.makeText(getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// This message covers both network and parse failures, and the activity stays
				// open.
				Toast.makeText(ChangeSettings.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}	
}
