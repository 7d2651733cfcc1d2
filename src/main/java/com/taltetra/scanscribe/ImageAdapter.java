/*
 * Feeds a fixed list of nine OCR tips to a list-style view. Each row shows an image, a title and a
 * subtitle, taken from parallel arrays indexed by position. Row views are recycled, so getView
 * resets every field it uses on each call. Row 0 gets a styled subtitle, and row 1 gets an extra
 * line whose link opens OcrSettings.
 */
package com.taltetra.scanscribe;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter
{
	/**
	 * Kept so the row 1 link can start OcrSettings and so the highlight color can be read from
	 * resources.
	 */
	private Context contextMain;
	private LayoutInflater mInflater;

	public ImageAdapter(Context context)
	{
		contextMain = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount(){
		
		// Must equal the length of tipImages, titles and subTitles in getView, which are nine
		// each; a larger count would index past them.
		return 9;
	}

	public Object getItem(int position){
		// The item and the id are both just the position; no backing data objects exist.
		return position;
	}

	public long getItemId(int position){
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		
		if (convertView == null){
			// Inflates only when no recycled row is offered; a recycled row still holds what its
			// last position set, hence the resets that follow.
			convertView = mInflater.inflate(R.layout.image_item, null);
		}
    	int[] tipImages= new int[] {
    			R.drawable.selection,
    			R.drawable.handwritten_type,
    			R.drawable.rotate_image,
    			R.drawable.crop,
    			R.drawable.bright_enviornment,
    			R.drawable.shadow,
    			R.drawable.lines_text,
    			R.drawable.coloredbcg,
    			R.drawable.curved
    	};

    	
    	String[] titles = new String[] {
    			"OCR Selection",
    			"Remember",
    			"Remember",
    			"Remember",
    			"While capturing image",
    			"While capturing image",
    			"Not yet",
		    	"Not yet",
		    	"Not yet",
    	};
    	
    	Spannable ws0 = new SpannableString("In OCR screen, select ");
	    ws0.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,ws0.length(), 0);
    	
	    Spannable ws1= new SpannableString("Handwritten");
	    ws1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC),0, ws1.length(), 0);
	    
	    Spannable ws2= new SpannableString("Typed");
	    ws2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC),0, ws2.length(), 0);
	    
	    Spannable ws3 = new SpannableString(" option for handwritten text and ");
	    ws3.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,ws3.length(), 0);
	    
	    Spannable ws4 = new SpannableString(" option for typed text");
	    ws4.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,ws4.length(), 0);
	    
		
    	String[] subTitles= new String[] {
    			"In OCR screen, select Handwritten option for handwritten text and Typed option for typed text",
    			"It works better on typed/printed or disjoint handwriting",
		    	"If image’s text direction is not from left-to-right, rotate the image until text direction is from left-to-right",
		    	"Image should be cropped so that only the text remains in the cropped image",
		    	"Properly focus the image in bright environment (Turn on flash if required)",
		    	"Avoid shadow of phone and/or any other object on the text to be captured",
		    	"Text written on a background having lines (e.g. lined notebook, grid-lined pages) is not supported yet",
		    	"Text written on a multicolor background  is not supported yet",
		    	"Text image taken from a curved page  is not supported yet"
    	};
    	
    	
    	((ImageView)convertView.findViewById(R.id.tipImage)).setImageDrawable(null);// clear any image left from a recycled view
    	
    	 ((TextView)convertView.findViewById(R.id.title)).setText(titles[position]); 
    	
    	 
    		// Row 0 joins the spans in the order ws0, ws1, ws3, ws2, ws4, giving the same sentence
    		// as subTitles[0] but with Handwritten and Typed in bold italic.
    		if(position==0){
    			((TextView)convertView.findViewById(R.id.subTitle)).setText( TextUtils.concat(ws0,ws1,ws3,ws2,ws4));
    		}else{
    			((TextView)convertView.findViewById(R.id.subTitle)).setText(subTitles[position]);
    		
    		}
    		
		((ImageView)convertView.findViewById(R.id.tipImage)).setImageResource(tipImages[position]);
		
		// Only row 1 shows subTitleBelow; every other row sets it to GONE, so a view recycled from
		// row 1 does not carry the link into another row.
		if(position==1){
			convertView.findViewById(R.id.subTitleBelow).setVisibility(View.VISIBLE);
			
			  String s1 = "To enable connected handwriting go to ";
			  String s2 = "settings";
			  SpannableString ss = new SpannableString(s1 + s2);
			  ClickableSpan clickableSpan = new ClickableSpan() {
			     
			    // Starts OcrSettings through the adapter's context when the linked word is tapped.
			    public void onClick(View textView) {
			    	
			    	 Intent nextScreen = new Intent(contextMain.getApplicationContext(), OcrSettings.class);
		    		 contextMain.startActivity(nextScreen);
			    	
			     }
			     
			      @Override
			      public void updateDrawState(TextPaint ds) {
			        // Keeps the default link styling from super and sets the underline explicitly.
			        super.updateDrawState(ds);
			        ds.setUnderlineText(true);
			      }
			  };
			  // s1 is 38 characters long and "settings" is 8, so the span runs from 38 to 46 and
			  // only that word is clickable.
			  ss.setSpan(clickableSpan, s1.length(), s1.length() + s2.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		     
			  ((TextView)convertView.findViewById(R.id.subTitleBelow)).setText(ss);
			  ((TextView)convertView.findViewById(R.id.subTitleBelow)).setMovementMethod(LinkMovementMethod.getInstance()) ;
			  ((TextView)convertView.findViewById(R.id.subTitleBelow)).setHighlightColor(contextMain.getResources().getColor(R.color.holo_blue));
			  
		}else{
			convertView.findViewById(R.id.subTitleBelow).setVisibility(View.GONE);
		}

		return convertView;
	
	}
}
