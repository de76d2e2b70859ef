/*
 * Lists change-log entries taken from a string array resource. Its confirm button records in the
 * "changelog_stat" preferences that the log was acknowledged, by setting "state" to "FALSE", and
 * then closes the screen.
 */
package com.pelvelor.anar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.pelvelor.anar.mainAdapters.ChangeLogAdapter;

public class ChangeLogActivity extends ActionBarActivity {

	private SharedPreferences changeLogStat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changelog);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
		// The preferences are fetched once here so that the click handler below can write to them.
		changeLogStat = getSharedPreferences("changelog_stat", MODE_PRIVATE);
		
		ListView lv = (ListView) findViewById(R.id.changelog_listview);
		Button positive_btn = (Button) findViewById(R.id.positive_btn);
				
		ChangeLogAdapter changeLogAdapter = new ChangeLogAdapter(ChangeLogActivity.this, R.array.array_for_activity);
		lv.setAdapter(changeLogAdapter);
		
		positive_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor changeLogDone = changeLogStat.edit();
				changeLogDone.putString("state", "FALSE");
				// commit writes the preference synchronously, so the value is stored before finish
				// closes the activity.
				changeLogDone.commit();
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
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
}
