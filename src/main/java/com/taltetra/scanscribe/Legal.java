/*
 * Shows one of two long scrolling texts in a single TextView, chosen by the int "flag" extra of
 * the starting intent. Flag 1 gives the about text and flag 2 the license and privacy text, each
 * with a colored action bar title. Flag 0 instead starts CircleViewFlowExample. The options menu
 * comes from menu_legal, item handling is left to the superclass, and back finishes the activity.
 */
package com.taltetra.scanscribe;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class Legal extends ActionBarActivity{
	
/**
 * The one output view, filled by onCreate according to the flag.
 */
TextView text;	
private String ocrSettings=" ";

@Override
protected void onCreate(Bundle savedInstanceState) {
	
	// super.onCreate runs first so that the support action bar used below is set up.
	super.onCreate(savedInstanceState);
	// Must come before findViewById, which finds nothing until a layout is set.
	setContentView(R.layout.activity_legal);
	Intent intent=getIntent();
	
	// getExtras returns null when the intent has no extras, so callers must put "flag". A bundle
	// without that key yields 0 from getInt, which takes the first branch.
	int flag=intent.getExtras().getInt("flag");

	// The action bar background is plain white behind the orange titles set below.
	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		
	
	text=(TextView)findViewById(R.id.out);
	// Lets the TextView scroll its own content when the text is taller than the view.
	text.setMovementMethod(new ScrollingMovementMethod());
	
	
	// Any value other than 0, 1 or 2 leaves both the title and the layout's text unchanged.
	if(flag==0){
				
		// This branch sets neither a title nor text here; it only starts the other screen.
		Intent nextScreen1= new Intent(Legal.this,CircleViewFlowExample.class);
		
		startActivity(nextScreen1);
	
	}else if(flag==1){
		
		Spannable WordtoSpan = new SpannableString("About Us");
		// 8 is the length of "About Us", so the span colors the whole title, in the same color as
		// the rating dialog title.
		WordtoSpan.setSpan(new ForegroundColorSpan(0xffe46c0a), 0,8, 0);
		getSupportActionBar().setTitle(WordtoSpan);
		// A literal joined with +, using "\n \n" between paragraphs and single newlines between
		// the contact lines at the end.
		text.setText("Northfield University’s Kestrel OCR Research Group was established under the grant from Government of Pakistan’s National ICT R&D Fund. Its primary responsibility was to execute the funded project “Smart Intelligence - An OCR Engine for Android & iPhone Smart Phone”. \n \n" +
				"Objective of the project was the development of an OCR Engine for Smart Phones capable of reading English text from images – taken by cell phone camera - containing both printed and handwritten characters. Aim was to design an efficient OCR system with affordable complexity for a mobile device. \n \n" +
				"This mobile application is the culmination of 18 months of hard work. Kestrel OCR Research Group will continue to improve the OCR engine for handwritten English text as well as other languages like Urdu, Arabic etc.\n \n" +

				"For queries regarding our Mobile Apps products, App development and testing services or career opportunities please feel free to contact us.\n \n" +

				"Phone:+00 00 5550100\n"+
				"Fax:+00 00 5550101\n"+
				"Project Website: http://www.northfield-uni.example/ocr\n"+

				"App Website: http://apps.kestrel.example \n"+
				"Email: apps@kestrel.example");
		
	

	}else if(flag==2){
		
		Spannable WordtoSpan = new SpannableString("Legal & Privacy");
		// 15 is the length of "Legal & Privacy". Changing the title means changing this end index
		// too, because setSpan throws when the end exceeds the text length.
		WordtoSpan.setSpan(new ForegroundColorSpan(0xffe46c0a), 0,15, 0);
		getSupportActionBar().setTitle(WordtoSpan);
		// Built from many adjacent literals. Numbered clauses start with "\n\n", sub-clauses with
		// a newline and two spaces, and quoted license text with two tabs. Several words are split
		// across literal boundaries; the concatenation rejoins them on screen, but a phrase search
		// in the source may miss them.
		text.setText("BY DOWNLOADING OUR MOBILE APPLICATION(s) SCAN & SCRIBE, YOU ACCEPT AND AGREE TO THESE TERMS AND CONDITIONS.\n\n" +
				"This End User License Agreement (\"EULA\") is a legal agreement between the user and Northfield University's Kestrel OCR " +
				"Research Group (herein referred to as \"we\" or \"us\") with regard to Scan & Scribe Application for Android-based "+
				"Mobile Phones (herein referred to as \"Software Product\" or \"Software\"). By installing or using the Software Product "+
				"you agree to be bound by the terms of this EULA."+
				"\n\n1. Eligible Licensees: This Software is available for license solely to Software Owners, with no right of duplication "+
				"or further distribution, licensing, or sub-licensing. A Software Owner is someone who legally obtained a copy of the " +
				"Software Product via Google Play."+
				"\n\n2. License Grant: We grant you a personal, non-transferable and non-exclusive right to use the copy of the " +
				"Software obtained via Google Play. Modifying, translating, renting, copying, transferring or assigning all or part " +
				"of the Software, or any rights granted hereunder, to any other persons and removing any proprietary notices, " +
				"labels or marks from the Software is strictly prohibited. Furthermore, you " +
				"hereby agree not to create derivative works based on the Software. You may not transfer this Software."+
				"\n\n3. Copyright: The Software is licensed, not sold. You acknowledge that no title to the intellectual property "+
				"in the Software is transferred to you. You further acknowledge that title and full ownership rights to the " +
				"Software will remain the exclusive property of Northfield University's Kestrel OCR Research Group, and you will not "+
				"acquire any rights to the Software, except as expressly set forth above."+
				"\n\n4. Reverse Engineering: You agree that you will not attempt, and if you are a corporation, you will use your "+
				"best efforts to prevent your employees and contractors from attempting to reverse compile, modify, translate or "+
				"disassemble the Software in whole or in part. Any failure to comply with the above or any other terms and " +
				"conditions contained herein will result in the automatic termination of this license."+
				"\n\n5. Disclaimer of Warranty: The Software is provided \"AS IS\" without warranty of any kind. We disclaim "+
				"and make no express or implied warranties and specifically disclaim the warranties of merchantability, fitness " +
				"for a particular purpose and non-infringement of third-party rights. The entire risk related to the quality a" +
				"nd performance of the Software is with you. We do not warrant that the functions contained in the Software" +
				" will meet your requirements or that the operation of the Software will be error-free."+
				"\n\n6. Limitation of Liability: Our entire liability and your exclusive remedy under this EULA shall not excee" +
				"d the price paid for the Software, if any. In no event shall we be liable to you for any consequential, sp" +
				"ecial, incidental or indirect damages of any kind arising out of the use or inability to use the software."+
				"\n\n7. Rental: You may not loan, rent, or lease the Software."+
				"\n\n8. Updates and Upgrades: All updates and upgrades of the Software from a previously released version are" +
				" governed by the terms and conditions of this EULA."+
				"\n\n9. Third Party Content: Content obtained from Third Party is the property of the respective organizatio" +
				"ns and we neither claim the ownership nor the responsibility of such content. Content from third party or" +
				"ganizations is protected by their respective copyright policies and license agreements."+
				"\n\n10. Third Party Licenses: Content obtained from Third Party are the property of the respective organiza" +
				"tions and we neither claim the ownership nor the responsibility of such content. Content from third party" +
				" organizations is protected by their respective copyright policies and license agreements."+
				"\n  10a. Most of the icons used in this app are from Icons8 icon pack and are used under free license from Icons8.\n" +
				"\t\thttps://icons8.com/"+
				"\n  10b. Tess-two used is the property of Jordan Hale. Copyright 2011. It is licensed under the Apache License as mentioned in clause 10n."+
				"\n  10c. TouchImageView is the property of Casey Lind Copyright 2012 . It is licensed under the MIT license as mentioned in clause 10m."+
				"\n  10d. OpenCV is used under the 3-clause BSD License agreement."+
				"\n  10m. The MIT license (MIT) for third party tools mentioned in 10b, 10c and 10d is as follows; " +
				"By downloading our mobile application(s), you accept and agree to these terms and\tconditions."+
				"\n\t\tPermission is hereby granted, free of charge, to any person obtaining a copy of this software and associated " +
				"documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the " +
				"rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit " +
				"persons to whom the Software is furnished to do so, subject to the following conditions:"+
				"\n\t\tThe above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software."+
				"\n\t\tTHE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE " +
				"WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR " +
				"COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, " +
				"ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE."+
				"\n  10n. Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License. You may obtain a copy of the License at"+
				"\n\t\thttp://www.apache.org/licenses/LICENSE-2.0"+
				"\n\t\tUnless required by applicable law or agreed to in writing, software distributed under the License is distributed on an " +
				"\"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing " +
				"permissions and limitations under the License."+
				"\n  10o. Licensed under the (3-clause BSD License). This software is provided by the copyright holders and " +
				"contributors “as is” and any express or implied warranties, including, but not limited to, the implied warranties of merchantability and " +
				"fitness for a particular purpose are disclaimed. In no event shall copyright holders or contributors be liable for any direct, indirect, " +
				"incidental, special, exemplary, or consequential damages (including, but not limited to, procurement of substitute goods or services; loss of " +
				"use, data, or profits; or business interruption) however caused and on any theory of liability, whether in contract, strict liability, or tort " +
				"(including negligence or otherwise) arising in any way out of the use of this software, even if advised of the possibility of such damage."+
				"\n\n11. No Liability for Consequential Damages: In no event shall we be liable for any damages whatsoever (inc" +
				"luding, without limitation, incidental, direct, indirect special and consequential damages, damages for l" +
				"oss of business profits, business interruption, loss of business information, or other pecuniary loss) ar" +
				"ising out of the use or inability to use the Software Product. Because some states/countries do not allo" +
				"w the exclusion or limitation of liability for consequential or incidental damages, the above limitation" +
				" may not apply to you."+
				"\n\n12. Indemnification by You: You agree to indemnify, hold harmless and defend us from and against any cl" +
				"aims or lawsuits, including attorney's fees that arise or result from the use or distribution of the Sof" +
				"tware in violation of this Agreement."+
				"\n\n13. Acknowledgment of Understanding/Entire Agreement: You acknowledge that You have read this Agreement" +
				", understand it and agree to be bound by its terms and conditions. You also agree that this Agreement is " +
				"the complete and exclusive statement of the Agreement between Northfield University's Kestrel OCR Research Gro" +
				"up and You and supersedes all proposals, representations or prior agreements, oral or written, and any ot" +
				"her communications between Northfield University's Kestrel OCR Research Group and You relating to the subject " +
				"matter of this Agreement."+
				"\n\nBY DOWNLOADING THIS MOBILE APPLICATION, YOU ACCEPT AND AGREE TO THESE TERMS AND CONDITIONS"+
				"\n" +
				"\n\napps.kestrel.example © 2015" +
				""
				

				+"");
		
	}

}

/**
 * Inflates menu_legal; returning true makes the menu visible.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.menu_legal, menu);
	return true;
}

/**
 * Handles no item itself and returns the superclass result unchanged.
 */
public boolean onOptionsItemSelected(MenuItem item) {
	return super.onOptionsItemSelected(item);
}
/**
 * Ends this activity with finish instead of calling super.onBackPressed.
 */
public void onBackPressed(){
	
	finish();
	
}
}
