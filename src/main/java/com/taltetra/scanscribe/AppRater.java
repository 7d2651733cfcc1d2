/*
 * Counts app launches in the private "apprater" preferences and shows a rate prompt dialog once
 * both thresholds are reached: the launch count and the days since the first launch. app_launched
 * is the entry point. It updates the counters through one editor, may pass that same editor to
 * showRateDialog, and then commits. Both dialog buttons zero the stored first-launch date and the
 * launch count through that editor. After either button, the prompt needs another ten launches and
 * another thirty days before it can appear again.
 */
package com.taltetra.scanscribe;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AppRater {
	    private final static String APP_TITLE = "Scan & Scribe";// App Name  
		private final static String APP_PNAME = "com.taltetra.scanscribe";// Package Name

		private final static int DAYS_UNTIL_PROMPT = 30;//Min number of days
		private final static int LAUNCHES_UNTIL_PROMPT = 10;//Min number of launches

		/**
		 * Holds the last count computed by app_launched; it is shared static state that is
		 * overwritten on every call.
		 */
		private static long launch_count;

		public static void app_launched(Context mContext) {
			SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			// A stored true flag returns before any counting, so neither counter changes.
			if (prefs.getBoolean("dontshowagain", false)) { return ; }

			SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			launch_count = prefs.getLong("launch_count", 0) + 1;
			// Example: a stored 9 becomes 10 here, which meets LAUNCHES_UNTIL_PROMPT below.
			editor.putLong("launch_count", launch_count);

			// Get date of first launch
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// Zero means unset, either on the first run or after a dialog button reset it, so the
			// current time becomes the new starting point.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least n days before opening
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				// The 24L makes the product long: 30*24*60*60*1000 is 2,592,000,000 ms, above the
				// int maximum of 2,147,483,647, so int arithmetic would overflow.
				if (System.currentTimeMillis() >= date_firstLaunch + 
						(DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
					showRateDialog(mContext, editor);
				}
			}

			// Dialog.show does not block, so the updated counts are committed here before any
			// button later commits its reset through the same editor.
			editor.commit();
		}   

		/**
		 * Builds the dialog in code as a vertical LinearLayout holding the message and two
		 * full-width buttons. It uses MainActivity.deviceWidth for the layout and text width, so
		 * that value must be set before this runs.
		 */
		public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

			 final Dialog dialog = new Dialog(mContext);
			 
			 String title="Rate "+APP_TITLE;
		     Spannable WordtoSpanTitle = new SpannableString(title);
			 // The span covers the whole title, from 0 to its length; the same title string also
			 // labels the first button.
			 WordtoSpanTitle.setSpan(new ForegroundColorSpan(0xffe46c0a), 0,title.length(), 0);
			 dialog.setTitle(WordtoSpanTitle);
			 
			 

			LinearLayout ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams (new LinearLayout.LayoutParams(MainActivity.deviceWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) ll.getLayoutParams();
			llParams.gravity = Gravity.CENTER_HORIZONTAL;
			ll.setLayoutParams(llParams); 

			TextView tv = new TextView(mContext);
			String titleText="If you enjoy using Scan & Scribe, please take a moment to rate it. Thanks for your support!";
			Spannable WordtoSpan = new SpannableString(titleText);
			WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0,titleText.length(), 0);
			tv.setText(WordtoSpan);

			tv.setWidth(MainActivity.deviceWidth);
			tv.setPadding(20, 0, 20, 15);
			ll.addView(tv);

			Button b1 = new Button(mContext); 

			Spannable WordtoSpan1 = new SpannableString(title);
			WordtoSpan1.setSpan(new ForegroundColorSpan(Color.BLACK), 0,title.length(), 0);
			b1.setTextSize(15);
			b1.setAllCaps(false);
			b1.setLayoutParams (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams b1Params = (LinearLayout.LayoutParams) b1.getLayoutParams();
			b1Params.gravity = Gravity.CENTER;
			b1Params.leftMargin=30;
			b1Params.rightMargin=30;
			b1.setLayoutParams(b1Params);
			
			b1.setTypeface(b1.getTypeface(), Typeface.NORMAL);

			b1.setText(WordtoSpan1);
			
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Opens the store listing for APP_PNAME through the market URI scheme.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ APP_PNAME)));
					} catch (ActivityNotFoundException e) {
						// No app store to open the link; the counters are still reset below.
						Toast.makeText(mContext, "No app store is installed", Toast.LENGTH_SHORT).show();
					}
					
			
					// Resets both counters so that the next prompt needs the full launch and day
					// thresholds again.
					editor.putLong("date_firstlaunch",0);
					editor.putLong("launch_count", 0);
					editor.commit();
					dialog.dismiss();
				}
			});
			ll.addView(b1);

			Button b2 = new Button(mContext);

			Spannable WordtoSpan2 = new SpannableString("Remind me later");
			// 15 is the length of "Remind me later", so the black span covers the whole label;
			// editing the label means editing this end index.
			WordtoSpan2.setSpan(new ForegroundColorSpan(Color.BLACK), 0,15, 0);
			b2.setAllCaps(false);
			
			b2.setTextSize(15);
		
			b2.setLayoutParams (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams b2Params = (LinearLayout.LayoutParams) b2.getLayoutParams();
			b2Params.gravity = Gravity.CENTER;
			b2Params.leftMargin=30;
			b2Params.rightMargin=30;
			b2Params.bottomMargin=35;

			b2.setLayoutParams(b2Params);
			b2.setTypeface(b2.getTypeface(), Typeface.NORMAL);
			b2.setText(WordtoSpan2);
			
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same reset as the rate button, so postponing and rating affect the counters
					// identically.
					editor.putLong("date_firstlaunch",0);
					editor.putLong("launch_count", 0);
					editor.commit();
					dialog.dismiss();
				}
			});
			ll.addView(b2);


			dialog.setContentView(ll);        
			dialog.show();        
		}
}
