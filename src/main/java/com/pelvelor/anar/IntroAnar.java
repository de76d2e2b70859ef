/*
 * Runs a four-page intro pager whose indicator image follows the selected page, then records that
 * the intro has been seen. The inner adapter inflates one layout per position. For the third page
 * it also fills the activity's stage3Txt field with HTML-formatted text. endOfIntro writes "FALSE"
 * under "state" in the "first_run" preferences, opens AnarContainer and finishes this activity, so
 * the intro is not left on the back stack.
 */
package com.pelvelor.anar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class IntroAnar extends Activity {
	
	/**
	 * Private "first_run" preferences; endOfIntro is the only writer shown here, and it stores the
	 * seen flag under the "state" key.
	 */
	SharedPreferences firstRun;

	ViewPager anarIntroPager;
	ImageView anarIntroIndicator;
	TextView stage3Txt;
	
	IntroAnarAdapter introAnarAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_anar);
		
		firstRun = getSharedPreferences("first_run", MODE_PRIVATE);
		
    	anarIntroIndicator = (ImageView)findViewById(R.id.anar_intro_indicator);
		anarIntroPager = (ViewPager)findViewById(R.id.anar_intro_wizard);
		introAnarAdapter = new IntroAnarAdapter();

		anarIntroPager.setAdapter(introAnarAdapter);
		// The page listener is attached after this call, so the indicator for the first page comes
		// from the layout, not from onPageSelected.
		anarIntroPager.setCurrentItem(0);
		
		anarIntroPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {

				// Positions 0 to 3 match getCount; any other position leaves the current indicator
				// image unchanged.
				switch (position) {
				
					case 0 :
						anarIntroIndicator.setImageResource(R.drawable.intro_stage1_dots);
						break;
						
					case 1 :
						anarIntroIndicator.setImageResource(R.drawable.intro_stage2_dots);
						break;
						
					case 2 :
						anarIntroIndicator.setImageResource(R.drawable.intro_stage3_dots);
						break;
						
					case 3 :
						anarIntroIndicator.setImageResource(R.drawable.intro_stage4_dots);
						break;
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	public void endOfIntro(View v) {
		
		SharedPreferences.Editor firstRunEditor = firstRun.edit();
		firstRunEditor.putString("state", "FALSE");
		// commit writes synchronously, so the flag is stored before AnarContainer starts.
		firstRunEditor.commit();

		startActivity(new Intent(this, AnarContainer.class));
		finish();
	}
	
	public class IntroAnarAdapter extends PagerAdapter {
		
		/**
		 * Both fields are overwritten on every instantiateItem call, so they only hold the most
		 * recently created page and its inflater.
		 */
		View introStage;
		LayoutInflater introInflater;

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// This placeholder survives only for a position outside 0 to 3; every valid position
			// replaces it with an inflated layout.
			introStage = new View(getApplicationContext());
			
        	introInflater = (LayoutInflater)container.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);

			switch (position) {
				
				case 0 :
					introStage = introInflater.inflate(R.layout.intro_first_stage, null, false);
					break;
					
				case 1 :
					introStage = introInflater.inflate(R.layout.intro_second_stage, null, false);
					break;
					
				case 2 :
					introStage = introInflater.inflate(R.layout.intro_third_stage, null, false);
					stage3Txt = (TextView)introStage.findViewById(R.id.intro_third_stage_desc);
					// Html.fromHtml turns the markup in the string resource into styled text,
					// which plain setText would show as raw tags.
					stage3Txt.setText(Html.fromHtml(getString(R.string.intro_stage3_desc_text)));
					break;
					
				case 3 :
					introStage = introInflater.inflate(R.layout.intro_forth_stage, null, false);
					break;
			}

			assert introStage != null;
						
		    container.addView(introStage, 0);
		    
		    // The page view is returned as its own key object, which is what the identity check in
		    // isViewFromObject and the cast in destroyItem rely on.
		    return introStage;
		}
		
		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
}
