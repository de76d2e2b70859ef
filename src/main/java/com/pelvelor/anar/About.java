package com.pelvelor.anar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.dataUtils.FaCalendar;

public class About extends ActionBarActivity {
	TextView versionTxt;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		getSupportActionBar().setTitle(getString(R.string.about_title));

		versionTxt = (TextView) findViewById(R.id.versionTxt);
		String versionName = "";
		FaCalendar faCalendar = new FaCalendar(this);
		
		
		try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		
		versionTxt.setText(" نسخه "+faCalendar.translateNumber(versionName));
		
	}

	private void setSponsorPic() {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return super.onCreateOptionsMenu(menu);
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

	public void openSponsorLink(String url) {
		
		try {
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openLink);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplication(), getString(R.string.login_forget_password_no_intent_found), Toast.LENGTH_SHORT).show();
        }
		
	}
	
	public void openAnarWebsite(View v) {
		
		try {
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/"));
            startActivity(openLink);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplication(), getString(R.string.login_forget_password_no_intent_found), Toast.LENGTH_SHORT).show();
        }
		
	}
	
	public void openKookojaWebsite(View v) {
		
		TextView developerListTxt = (TextView) findViewById(R.id.developerListTxt); 
		
		String developerList = String.valueOf(Html.fromHtml("<![CDATA[<body style=\"text-align:justify;\">"+getString(R.string.developers_list)+"</body>]]>")); 
		
		developerListTxt.setText(Html.fromHtml(developerList));
		
		developerListTxt.setVisibility(View.VISIBLE);
		
		TextView developerListTitleTxt = (TextView) findViewById(R.id.developerListTitleTxt); 
		
		developerListTitleTxt.setText(Html.fromHtml(getString(R.string.developers_title_text)));
		
		developerListTitleTxt.setVisibility(View.VISIBLE);
		
	}
	
	public void openFAQLink(View v) {
		
		try {
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/faq"));
            startActivity(openLink);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplication(), getString(R.string.login_forget_password_no_intent_found), Toast.LENGTH_SHORT).show();
        }
		
	}

	public void openAnarIntro(View v) {
    	
    	Intent intent = new Intent(this, IntroAnar.class);
    	startActivity(intent);
    	
    }
	
}
