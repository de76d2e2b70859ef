package com.pelvelor.anar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: the intro on the first run (IntroAnar.endOfIntro writes first_run/state), the tabs after it.
 */
public class Splash extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean firstRun = getSharedPreferences("first_run", MODE_PRIVATE).getString("state", "TRUE").equals("TRUE");
		startActivity(new Intent(this, firstRun ? IntroAnar.class : AnarContainer.class));
		finish();
	}
}
