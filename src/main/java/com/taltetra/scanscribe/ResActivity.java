/*
 * Shows the text recognised from one scanned image and lets the user correct, save, share, speak
 * or report it. onCreate starts a worker thread that turns the bitmap held in PerformOcr into an
 * OpenCV Mat and blocks on the native perform method. While it runs, setProgressNative,
 * setOutText, textHighlight and setImage take in progress steps, words, per-word distances and
 * word images one call at a time. Those calls fill outTextC and three lists (outputText1D,
 * editDistance1D, sepWords1D) whose indexes line up word by word. Tapping a word or pressing OK
 * maps the cursor to a word index, and highlightWord then recolours the words whose distance
 * reaches the chosen threshold. Saving writes the text and a thumbnail under the external album
 * folder and stores a timestamp in shared preferences, keyed by the bare name.
 */
package com.taltetra.scanscribe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class ResActivity extends ActionBarActivity implements TextToSpeech.OnInitListener {

	/**
	 * Static stream to the thumbnail file. Each saveImageThumbnail thread reassigns it, then
	 * writes, flushes and closes it.
	 */
	private static FileOutputStream out; 
	private File newFileThumb;
	
	private File file;
	
	/**
	 * Set once a name has been chosen. From then on, saves overwrite that file without asking, and
	 * edits put a "*" before the toolbar title.
	 */
	private boolean alreadySavedFlag = false;

	/**
	 * Status returned by perform: 0 means success and any other value shows the report dialog. The
	 * value also goes into every report mail.
	 */
	public int exceptionFlag;

	private RadioGroup radioGroupOne;
	static ImageButton btnOk;

	private RadioButton rLo, rSt;

	private Bitmap bmp;
	
	private Toolbar actionBarToolbar;

	private TouchImageView imgView;
	TouchImageView mImg;
	
	private RelativeLayout imgLayout;
	private RelativeLayout textLayout;


	ProgressBar pb;

	private TextToSpeech myTTS;

    private EditText editText;

	ProgressDialog progressBar;
	/**
	 * Last milestone seen by setProgressNative (15, 40, 70 or 100). Its value is copied into the
	 * progress dialog.
	 */
	private int progressBarStatus = 0;
	private final Context context = this;
	private Handler progressBarHandler = new Handler();
	/**
	 * Request code for the speech-data check. onActivityResult matches results against it.
	 */
	private int MY_DATA_CHECK_CODE = 0;

	SharedPreferences spSave;
	/**
	 * Suffix number for duplicate file names. It is never reset, so a second clash in the same
	 * activity continues from the last number.
	 */
	private int countSameFiles = 0;
	Spannable WordtoSpanProc1;

	/**
	 * Set by the speech listener. onPrepareOptionsMenu reads it to pick the speaker or stop icon.
	 */
	private boolean speaking = false;
	/**
	 * Name chosen in the save dialog. ".txt" is appended just before writeToFile, which uses it as
	 * the file name.
	 */
	private String fileName = " ";
	/**
	 * Bare saved name without ".txt". It is used for the toolbar title, with or without the "*"
	 * mark.
	 */
	private String fileNameTemp = " ";
	private String savePrefName = "prefSave";
	/**
	 * Snapshot of the editor text taken when saving or sharing. writeToFile and the share intent
	 * use it.
	 */
	private String Result = " ";
	/**
	 * The recognised text as first produced. It is sent with feedback mail even after edits.
	 */
	private String tempRes = " ";
	/**
	 * Editor text at the last save or at recognition. onTextChanged drops the "*" mark when the
	 * editor matches it again.
	 */
	private String tempResSave = " ";

	/**
	 * textCount counts setOutText calls, imageCount is the next appWords slot setImage reads, and
	 * endLineCount counts newlines since the last word.
	 */
	private int textCount = 0, imageCount = 0, endLineCount = 0;
	
	/**
	 * Toolbar title saved on entering the image view. It is used to restore the "*" mark on the
	 * way back.
	 */
	private CharSequence title;
	
	/**
	 * True while the text layout is shown. The show-image menu item toggles it.
	 */
	private boolean showImage;

	public String text;
	private int tessBin;

	/**
	 * Current editor text. highlightWord colours it and the play item speaks it.
	 */
	String outputTextStr;
	String selectedWord = "";
	/**
	 * Snapshots from the TextWatcher. The editor click handler compares them word by word to find
	 * the edited word.
	 */
	String beforeTextChanged = " ";
	String afterTextChanged = " ";

	/**
	 * When false, tapping a word shows that word's image.
	 */
	static boolean flagTess;
	/**
	 * True until recognition succeeds. While it is set, onPrepareOptionsMenu keeps the first four
	 * menu items disabled.
	 */
	private boolean awaitingResult;

	static {
		// Runs when the class is first loaded, before perform can be called. If a library cannot
		// be loaded, an UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("opencv_java3");
		System.loadLibrary("lept");
		System.loadLibrary("tess");
		System.loadLibrary("ocrEngine");
	}

	/**
	 * Recognised words in order, without newline entries. A word's index here is the same index
	 * used in editDistance1D and sepWords1D.
	 */
	Vector<String> outputText1D = new Vector<String>();
	/**
	 * One distance per word, added by textHighlight. Setting an entry to 0 marks the word as
	 * accepted, so no shade is drawn for it.
	 */
	Vector<Integer> editDistance1D = new Vector<Integer>();
	/**
	 * Word images added by setImage in word order. The tap handler reads them by the same index as
	 * outputText1D.
	 */
	Vector<Mat> sepWords1D = new Vector<Mat>();

	/**
	 * Recognised text built up by setOutText from words and newlines.
	 */
	private String outTextC = "";

	/**
	 * Highlight threshold, either 1 or 3 from the radio buttons. Only words whose distance is at
	 * least this value are shaded.
	 */
	private int distanceThreshold;

	/**
	 * Output slots for perform. onCreate fills all 1000 with empty Mats and passes their native
	 * addresses.
	 */
	Mat[] appWords = new Mat[1000];

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_res);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));

		pb = (ProgressBar) findViewById(R.id.pbLoading);
		imgView = (TouchImageView) findViewById(R.id.imgOrg);
		LinearLayout lv = (LinearLayout) findViewById(R.id.ocrSub);
		
		textLayout = (RelativeLayout) findViewById(R.id.textLayout);
		imgLayout = (RelativeLayout) findViewById(R.id.imgLayout);

		GradientDrawable gdl = new GradientDrawable();
		gdl.setColor(getResources().getColor(R.color.white)); // Changes this drawbale to use a single color instead of a gradient
		gdl.setStroke(1, 0xFFB0B0B0);	
		lv.setBackground(gdl);
	
		// Checked once at start. sendMail uses it as its fallback route.
		mailClientPresent = isMailClientPresent(ResActivity.this);

		Intent checkTTSIntent = new Intent();
		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// Asks the platform whether speech data is installed. The answer arrives in
		// onActivityResult under MY_DATA_CHECK_CODE.
		startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);

		showImage = true;
		
		rSt = (RadioButton) findViewById(R.id.ed1);
		rLo = (RadioButton) findViewById(R.id.ed3);
		mImg = (TouchImageView) findViewById(R.id.imageView);

		btnOk = (ImageButton) findViewById(R.id.btnOk);
		editText = (EditText) findViewById(R.id.outputText);
		editText.setTextColor(Color.BLACK);

		radioGroupOne = (RadioGroup) findViewById(R.id.radioGroup1);

		actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);
		if (actionBarToolbar != null) {
			actionBarToolbar.setTitleTextColor(getResources().getColor(
					R.color.orange));
		}

        // Keeps the first four menu items disabled until the result is ready.
        awaitingResult = true;

        // Controls stay disabled while the native work runs. The success branch enables them
        // again.
        runOnUiThread(new Runnable() { // following things should run on UI thread
            public void run() {
				btnOk.setEnabled(false);
				rSt.setEnabled(false);
				rLo.setEnabled(false);
				editText.setEnabled(false);
				invalidateOptionsMenu();
			}
		});

		// Starts at 3, the same value the ed3 radio button sets.
		distanceThreshold = 3;

		flagTess = PerformOcr.flagTess;
		// With no bitmap, no work starts and the controls stay disabled.
		if (PerformOcr.bitmap != null) {

			new Thread(new Runnable() {
				public void run() {

					// 14 is the length of "Processing ...", so the colour covers the whole
					// message.
					Spannable WordtoSpanProcOrg = new SpannableString(
							"Processing ...");
					WordtoSpanProcOrg.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0, 14, 0);

					// Scales the bitmap on this worker thread. The drawable is handed to the image
					// view on the UI thread.
					scaleToActualAspectRatio(PerformOcr.bitmap);

					runOnUiThread(new Runnable() {
						public void run() {
							// The dialog is built on the UI thread. setProgressNative later
							// changes its message and progress.
							progressBar = new ProgressDialog(ResActivity.this);
							progressBar.setCancelable(false);
							progressBar.getWindow().setGravity(Gravity.BOTTOM);
							progressBar.setMessage(WordtoSpanProcOrg);
							progressBar
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressBar.setProgress(0);
							progressBar.setProgressNumberFormat(null);
							progressBar.setCanceledOnTouchOutside(false);
							progressBar.setMax(100);
							progressBar.show();
						}
					});

					/* OcrEngine code here */
					flagTess = false;

					exceptionFlag = 0;
					text = "";

					// Each slot gets a fresh empty Mat, and its native address goes into the array
					// at the same index. setImage later reads appWords in that order.
					long[] appWordsAddr = new long[1000];
					for (int i = 0; i < appWordsAddr.length; i++) {
						appWords[i] = new Mat();
						appWordsAddr[i] = appWords[i].getNativeObjAddr();
					}

					Mat in = new Mat();
					// Utils.bitmapToMat fills the Mat with four-channel RGBA pixels from the
					// bitmap.
					Utils.bitmapToMat(PerformOcr.bitmap, in);

					tessBin = 1;

					// Blocks this worker thread until the native work ends. The progress, text and
					// image methods are called in the meantime.
					exceptionFlag = perform(in.getNativeObjAddr(),
							appWordsAddr, PerformOcr.textType,
							PerformOcr.dictFlag, tessBin, PerformOcr.handTypeFlag);

					
					// On failure, Send opens a crash report and Cancel closes the dialog and the
					// activity.
					if (exceptionFlag != 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								LayoutInflater layoutInflater = LayoutInflater.from(context);
								View promptView = layoutInflater.inflate(R.layout.prompts_del, null);

								TextView t = (TextView) promptView.findViewById(R.id.textView);
								t.setText("Something went wrong ...\nPlease send us this image to fix such problematic cases in future");
								
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										ResActivity.this);

								alertDialogBuilder.setView(promptView);

								Spannable WordtoSpan = new SpannableString("Send");
								WordtoSpan.setSpan(
										new ForegroundColorSpan(0xFFE46C0A), 0,
										4, 0);

								Spannable WordtoSpan1 = new SpannableString("Cancel");
								WordtoSpan1.setSpan(
										new ForegroundColorSpan(0xFFE46C0A), 0,
										6, 0);

								alertDialogBuilder
										.setCancelable(false)
										.setPositiveButton(
												WordtoSpan,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {

														// The result text is null here. Because
														// exceptionFlag is nonzero, sendMail puts only the
														// settings into the body.
														sendMail(
																"Android: Crash Report",
																null);

													}
												})
										.setNegativeButton(
												WordtoSpan1,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {

														dialog.cancel();

														finish();
													}
												});

								AlertDialog alertD = alertDialogBuilder.create();

								alertD.show();

							}
						});
					}

					else if (exceptionFlag == 0) {
						// perform is finished with the input, so its native memory is freed.
						in.release();

						// text takes the string built by setOutText. tempRes keeps it for feedback
						// mail, and tempResSave makes it the unchanged state for the title mark.
						text = outTextC;
						tempRes = text;
						tempResSave = tempRes;
						
						// Clearing awaitingResult lets onPrepareOptionsMenu enable the first four
						// menu items.
						awaitingResult = false;

						runOnUiThread(new Runnable() {
							public void run() {
								// Hides the spinner that setOutText shows, then enables the
								// controls.
								pb.setVisibility(View.GONE);
								btnOk.setEnabled(true);
								rSt.setEnabled(true);
								rLo.setEnabled(true);
								editText.setEnabled(true);
	        					// Puts the cursor at the end of the shown text.
	        					if (text.length() > 0) {
									editText.setSelection(editText.getText()
											.length());
	        					}
								invalidateOptionsMenu();
							}
						});
					}

				}
			}).start();

		}

		// On a worker thread, finds the word under the cursor, marks its distance 0 so it loses
		// its shade, then redraws the highlights.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						String tempS = editText.getText().toString();
						if (tempS.length() != 0) {

							int startSelection = editText.getSelectionStart();

							tempS = tempS.substring(0, startSelection);
							tempS = tempS.trim();

							// Counts pairs of adjacent spaces before the cursor, so the position
							// maps into the text with space runs collapsed. Example: "ab   cd"
							// with the cursor before 'd' (6): the prefix "ab   c" has 2 pairs,
							// giving 4, which is 'd' in "ab cd".
							int mS = 0;
							for (int y = 0; y < tempS.length() - 1; y++) {
								if (tempS.charAt(y) == ' ') {
									if (tempS.charAt(y + 1) == ' ') {
										mS++;
									}
								}
							}
							startSelection = startSelection - mS;

							String h = editText.getText().toString();
							h = h.replaceAll("\\s+", " ").trim();

							int length = 0, wordNumber = 0;

							String[] words = h.split(" ");
							// Walks the words, adding each length plus one separator. The first
							// word whose running end passes the position is the word under the
							// cursor. Example: "Hello world" at position 7: "Hello" ends at 6 and
							// "world" at 12, so wordNumber is 2.
							for (int i = 0; i < words.length; i++) {
								String currentWord = words[i];
								length = length + currentWord.length() + 1;
								wordNumber++;

								// found chosen word
								if (length > startSelection) {
									selectedWord = currentWord;
									break;
								}
							}
							// The guard skips words past the end of the distance list.
							if (wordNumber - 1 < editDistance1D.size()) {
								editDistance1D.setElementAt(0, wordNumber - 1);
							}

							// Clamped to the collapsed text's length so setSelection stays in
							// range after the text is reset.
							int l = editText.getSelectionStart();
							if (l > h.length()) {
								l = h.length();
							}
							final int l1 = l;

							// highlightWord and setSelection change views, so they run on the UI
							// thread.
							runOnUiThread(new Runnable() {
								public void run() {
									highlightWord(distanceThreshold);
									editText.setSelection(l1);
								}
							});

							return;
						} else if (tempS.length() == 0) {

							runOnUiThread(new Runnable() {
								public void run() {
									// An empty editor only shows a toast.
									Toast.makeText(getApplicationContext(),
											"Text editor is empty",
											Toast.LENGTH_LONG).show();
								}
							});

						}
					}
				}).start();
			}
		});

		// Compares the word lists before and after the last edit. If the word count is unchanged,
		// the first differing word gets distance 0, so an edited word loses its shade.
		editText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				afterTextChanged = afterTextChanged.replaceAll("\\s+", " ");
				afterTextChanged = afterTextChanged.trim();
				String[] as = afterTextChanged.split(" ");
				Vector<String> af = new Vector<String>(Arrays.asList(as));

				beforeTextChanged = beforeTextChanged.replaceAll("\\s+", " ");
				beforeTextChanged = beforeTextChanged.trim();
				String[] bs = beforeTextChanged.split(" ");
				Vector<String> bf = new Vector<String>(Arrays.asList(bs));

				// Only equal counts are compared, because an added or removed word shifts every
				// later index.
				if (af.size() == bf.size()) {
					for (int i = 0; i < af.size(); i++) {
						if (i < editDistance1D.size()) {
							if (!af.elementAt(i).equals(bf.elementAt(i))) {
								editDistance1D.setElementAt(0, i);
								break;
							}
						}
					}
				}

				// The word list now follows the edited text, so highlight offsets search for the
				// current words.
				outputText1D = af;

				int l = editText.getSelectionStart();
				if (l > editText.getText().length()) {
					l = editText.getText().length();
				}
				final int l1 = l;

				// Already on the UI thread, so runOnUiThread runs the block at once.
				runOnUiThread(new Runnable() {
					public void run() {
						highlightWord(distanceThreshold);
						editText.setSelection(l1);
					}
				});

				if (!flagTess) {

					// Same cursor-to-word mapping as the OK button: double-space pairs are
					// subtracted, then word lengths plus one are summed.
					int startSelection = editText.getSelectionStart();

					String tempS = editText.getText().toString();
					tempS = tempS.substring(0, startSelection);
					tempS = tempS.trim();

					int mS = 0;
					for (int y = 0; y < tempS.length() - 1; y++) {
						if (tempS.charAt(y) == ' ') {
							if (tempS.charAt(y + 1) == ' ') {
								mS++;
							}
						}
					}
					startSelection = startSelection - mS;

					String h = editText.getText().toString();
					h = h.replaceAll("\\s+", " ").trim();

					int length = 0, wordNumber = 0;

					String[] words = h.split(" ");
					for (int i = 0; i < words.length; i++) {
						String currentWord = words[i];
						length = length + currentWord.length() + 1;
						wordNumber++;

						// found chosen word
						if (length > startSelection) {
							selectedWord = currentWord;
							break;
						}
					}
					// wordNumber - 1 is the tapped word's index. sepWords1D is assumed to hold one
					// word image per recognised word, in the same order. An empty word image
					// shows no image.
					if (wordNumber - 1 < sepWords1D.size()) {
						if (sepWords1D.elementAt(wordNumber - 1) != null && !sepWords1D.elementAt(wordNumber - 1).empty()) {
							bmp = Bitmap.createBitmap(sepWords1D
									.elementAt(wordNumber - 1).cols(),
									sepWords1D.elementAt(wordNumber - 1).rows(),
									Bitmap.Config.ARGB_8888);
							Utils.matToBitmap(sepWords1D
									.elementAt(wordNumber - 1), bmp);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mImg.setImageBitmap(bmp);
								}
							});

						} else {
							// An empty or missing word image clears the view.
							mImg.setImageDrawable(null);
						}
					}

				}

			}
		});
		
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Snapshot before each change. The click handler compares it with the snapshot
				// taken after.
				beforeTextChanged = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// After a save, any edit shows "*name". If the text matches tempResSave again, the
				// plain name returns. Example: typing then deleting one letter gives "*notes",
				// then "notes".
				if (alreadySavedFlag) {

					Spannable WordtoSpan = new SpannableString("*" + fileNameTemp);
					WordtoSpan.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							fileNameTemp.length() + 1, 0);
					
					if (actionBarToolbar != null) {
						actionBarToolbar.setTitle(WordtoSpan);
						actionBarToolbar.setTitleTextColor(getResources()
								.getColor(R.color.orange));
					}

					if (editText.getText().toString().equals(tempResSave)) {

						Spannable WordtoSpan1 = new SpannableString(fileNameTemp);
						WordtoSpan1.setSpan(
								new ForegroundColorSpan(0xFFE46C0A), 0,
								fileNameTemp.length(), 0);

						if (actionBarToolbar != null) {
							actionBarToolbar.setTitle(WordtoSpan1);
							actionBarToolbar.setTitleTextColor(getResources()
									.getColor(R.color.orange));
						}

					}

				}

				int selectionStart = editText.getSelectionStart();
				if (selectionStart >= editText.getText().length()) {
					selectionStart = editText.getText().length() - 1;
				}
				if (selectionStart >= 0) {

				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// outputTextStr follows every edit, so highlighting and speech use the latest
				// text.
				afterTextChanged = s.toString();
				outputTextStr = afterTextChanged;
			}

		});

		radioGroupOne
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// ed1 sets threshold 1, so every word with distance 1 or more is shaded.
						// ed3 sets 3, so only words with distance 3 or more are shaded.
						switch (checkedId) {
						case R.id.ed1:
							new Thread(new Runnable() {
								public void run() {
									distanceThreshold = 1;

									outputTextStr = String.valueOf(editText.getText());
									int l = editText
											.getSelectionStart();
									if (l > editText.getText()
											.length()) {
										l = editText.getText()
												.length();
									}
									final int l1 = l;

									runOnUiThread(new Runnable() {
										public void run() {
											highlightWord(distanceThreshold);
											editText.setSelection(l1);
										}
									});
								}
							}).start();
							break;

						case R.id.ed3:
							new Thread(new Runnable() {
								public void run() {
									distanceThreshold = 3;

									outputTextStr = String.valueOf(editText.getText());
									int l = editText
											.getSelectionStart();
									if (l > editText.getText()
											.length()) {
										l = editText.getText()
												.length();
									}
									final int l1 = l;

									runOnUiThread(new Runnable() {
										public void run() {
											highlightWord(distanceThreshold);
											editText.setSelection(l1);
										}
									});
								}
							}).start();
							break;
						}
					}
				});

	}

	/* Menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu addresses these items by position 0 to 4, so their order decides
		// which items get enabled and which icons change.
		getMenuInflater().inflate(R.menu.menu_res, menu);
		return true;
	}

	@Override
	public void onDestroy() {

		// Clears the word lists. If an engine was created, stop and shutdown release it.
		sepWords1D.clear();
		editDistance1D.clear();
		outputText1D.clear();

		if (myTTS != null) {
			myTTS.stop();
			myTTS.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a passing check the engine is created and onInit follows. Otherwise the installer
		// opens and myTTS stays null, so the play item does nothing.
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				myTTS = new TextToSpeech(context, this);
			} else {
				// missing data, install it
				Intent installTTSIntent = new Intent();
				installTTSIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installTTSIntent);
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_save : {
				// The text being saved becomes the new unchanged state for the "*" mark.
				tempResSave = String.valueOf(editText.getText());

				Result = String.valueOf(editText.getText());

				LayoutInflater layoutInflater = LayoutInflater.from(context);
				View promptView = layoutInflater.inflate(R.layout.prompts, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);

				alertDialogBuilder.setView(promptView);

				Spannable WordtoSpan = new SpannableString("Ok");
				WordtoSpan.setSpan(new ForegroundColorSpan(0xFFE46C0A), 0, 2, 0);

				Spannable WordtoSpan1 = new SpannableString("Cancel");
				WordtoSpan1.setSpan(new ForegroundColorSpan(0xFFE46C0A), 0, 6,
						0);

				Spannable WordtoSpanYes = new SpannableString("Yes");
				WordtoSpanYes.setSpan(new ForegroundColorSpan(0xFFE46C0A), 0, 3,
						0);

				Spannable WordtoSpanNo = new SpannableString("No");
				WordtoSpanNo.setSpan(new ForegroundColorSpan(0xFFE46C0A), 0, 2,
						0);

				final EditText input = (EditText) promptView
						.findViewById(R.id.userInput);

				// The first save asks for a name. Later saves take the branch below and overwrite
				// the same file.
				if (!alreadySavedFlag) {

					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton(
									WordtoSpan,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											fileName = input.getText()
													.toString();

											boolean repeatFlag = false;

											// An empty name becomes "Untitled".
											if (fileName == null
													|| fileName.length() == 0) {
												fileName = "Untitled";
											}

											fileNameTemp = fileName;
											if (actionBarToolbar != null) {
												actionBarToolbar
														.setTitle(fileName);
												actionBarToolbar
														.setTitleTextColor(getResources()
																.getColor(
																		R.color.orange));
											}

											// Names are compared case-insensitively against
											// readable, non-hidden files in the outputs folder.
											String tempName = fileName + ".txt";
											alreadySavedFlag = true;

											File fRepeat = new File(
													"/"
															+ Environment
																	.getExternalStorageDirectory()
																	.toString()
															+ "/"
															+ getAlbumName()
															+ "/"
															+ getString(R.string.title_text_outputs)
															+ "/");

											if (fRepeat.exists()) {
												File[] files = fRepeat.listFiles();

												if (files.length != 0) {
													for (int i = 0; i < files.length; i++) {

														if (!files[i].isHidden()
																&& files[i].canRead()) {

															if (tempName
																	.toLowerCase()
																	.equals(files[i]
																			.getName()
																			.toLowerCase())) {
																// Example: "notes.txt" and "notes (1).txt" exist and
																// countSameFiles is 0. The first match gives "notes
																// (1).txt", the rescan finds that name too and gives
																// "notes (2).txt", and a third scan finds no clash.
																repeatFlag = true;
																countSameFiles++;
																tempName = fileName
																		+ " (" 
																		+ countSameFiles
																		+ ").txt";
																// The new name is checked against every file again.
																i = -1;
															}

														}

													}

													// Yes overwrites the name as typed. No saves under
													// the numbered name found by the scan.
													if (repeatFlag) {

														LayoutInflater layoutInflater = LayoutInflater
																.from(context);
														View promptView = layoutInflater
																.inflate(
																		R.layout.prompts_wn,
																		null);

														TextView t = (TextView) promptView
																.findViewById(R.id.textView);
														t.setText("File \""
																+ fileName
																+ "\" already exists.\nPress \"Yes\" to replace it\nOR Press \"No\" to add a numbered name.");

														AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
																context);

														alertDialogBuilder
																.setView(promptView);

														alertDialogBuilder
																.setCancelable(
																		false)
																.setPositiveButton(
																		WordtoSpanYes,
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int id) {

																				new Thread(new Runnable() {
																					public void run() {

																						saveImageThumbnail(fileName);

																						spSave = getSharedPreferences(
																								savePrefName,
																								Context.MODE_PRIVATE);
																						SharedPreferences.Editor editor = spSave
																								.edit();
																						editor.putString(
																								fileName,
																								DateFormat
																										.getDateTimeInstance()
																										.format(new Date()));
																						editor.commit();

																						// ".txt" is added after the preference write, so the
																						// preference key and the thumbnail name stay bare.
																						fileName = fileName
																								+ ".txt";
																						writeToFile(Result);
																					}
																				}).start();

																			}
																		})
																.setNegativeButton(
																		WordtoSpanNo,
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int id) {

																				alreadySavedFlag = true;
																				// countSameFiles still holds the last number tried
																				// by the scan, so this name is the one known to be
																				// free.
																				fileName = fileName
																						+ " (" 
																						+ countSameFiles
																						+ ")";
            																	saveImageThumbnail(fileName);

																				spSave = getSharedPreferences(
																						savePrefName,
																						Context.MODE_PRIVATE);
																				SharedPreferences.Editor editor = spSave.edit();
																				editor.putString(
																						fileName,
																						DateFormat
																								.getDateTimeInstance()
																								.format(new Date()));
																				editor.commit();

																				fileName = fileName
																						+ ".txt";
																				writeToFile(Result);

																				dialog.cancel();
																			}
																		});

														AlertDialog alertD = alertDialogBuilder.create();

														alertD.show();

													} else if (!repeatFlag) {
														// No clash, so the name is saved as typed.
														saveImageThumbnail(fileName);

														spSave = getSharedPreferences(
																savePrefName,
																Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = spSave
																.edit();
														editor.putString(
																fileName,
																DateFormat
																		.getDateTimeInstance()
																		.format(new Date()));
														editor.commit();

														fileName = fileName
																+ ".txt";
														writeToFile(Result);
													}
												} else {

													// Empty folder, so the name cannot clash.
													alreadySavedFlag = true;

													saveImageThumbnail(fileName);

													spSave = getSharedPreferences(
															savePrefName,
															Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = spSave
															.edit();
													editor.putString(fileName,
															DateFormat
																	.getDateTimeInstance()
																	.format(new Date()));
													editor.commit();

													fileName = fileName + ".txt";
													writeToFile(Result);

												}
											}

										}
									})
							.setNegativeButton(
									WordtoSpan1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											dialog.cancel();
										}
									});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					return true;

				}

				else if (alreadySavedFlag) {

					// A save clears the "*" mark from the title.
					Spannable WordtoSpanAS = new SpannableString(fileNameTemp);
					WordtoSpanAS.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							fileNameTemp.length(), 0);

					if (actionBarToolbar != null) {
						actionBarToolbar.setTitle(WordtoSpanAS);
						actionBarToolbar.setTitleTextColor(getResources()
								.getColor(R.color.orange));
					}

					// Later saves reuse fileName, which already ends in ".txt", and overwrite that
					// file. The preference key is the bare name, as on the first save.
					spSave = getSharedPreferences(savePrefName,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spSave.edit();
					editor.putString(fileName.replaceFirst("\\.txt$", ""), DateFormat.getDateTimeInstance()
							.format(new Date()));
					editor.commit();

					writeToFile(Result);
					// The save is already written before the call to super, which decides the
					// return value.
					return super.onOptionsItemSelected(item);
				}
			}

			case R.id.action_send_res :
				// Shares the current editor text as plain text through a chooser.
				Result = String.valueOf(editText.getText());

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, Result);
				startActivity(Intent.createChooser(sendIntent,"Share Result Using"));
				return true;

			case R.id.action_play :

				// With no engine, as when the voice data check failed, there is nothing to play.
				if (myTTS == null) {
					return true;
				}
				// Acts as a toggle: it stops speech in progress, otherwise it speaks
				// outputTextStr. "UniqueID" is the utterance id the listener in onInit waits for.
				if (myTTS.isSpeaking()) {
					myTTS.stop();
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							"UniqueID");
					myTTS.speak(outputTextStr, TextToSpeech.QUEUE_FLUSH, map);
					myTTS.setSpeechRate(0.55f);
				}
				invalidateOptionsMenu();
				return true;

			case R.id.action_warning :

				// Feedback mail carries tempRes, the text as first recognised, not the edited
				// text.
				sendMail("Android: Feedback of Bad Results", tempRes);
				return true;

			case R.id.action_showImage :
				// Entering the image view saves the title, hides the text layout and the keyboard,
				// and shows EditActivity.bitmap scaled.
				if (showImage) {
					title = actionBarToolbar.getTitle();
					showImage = false;
					
					textLayout.setVisibility(View.GONE);
					imgLayout.setVisibility(View.VISIBLE);
					
					runOnUiThread(new Runnable() {
						public void run() {

							View view2 = getCurrentFocus();
							if (view2 != null) {
								hiddenKeyboard(view2);
							}
							
							invalidateOptionsMenu();
							
						}
					});
					
					Spannable WordtoSpan1 = new SpannableString("Image");
					WordtoSpan1.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							5, 0);
					if (actionBarToolbar != null) {
						actionBarToolbar.setTitle(WordtoSpan1);
						actionBarToolbar.setTitleTextColor(getResources()
								.getColor(R.color.orange));
					}
					
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int deviceWidth = size.x;
					int width = EditActivity.bitmap.getWidth();
					int height = EditActivity.bitmap.getHeight();

					// The pixel width is passed through dpToPx, so bounding is width times
					// density. Example: 1080 px at density 3 gives 3240. A 2000x4000 bitmap then
					// has scales 1.62 and 0.81, takes 0.81, and becomes 1620x3240.
					int bounding = dpToPx(deviceWidth); // pixels
					// Determine how much to scale: the dimension requiring less scaling is
					// closer to the its side. This way the image always stays inside your
					// bounding box AND either x/y axis touches it.  
					float xScale = ((float) bounding)/width;
					float yScale = ((float) bounding)/height;
					float scale = (xScale <= yScale) ? xScale : yScale;

					// Create a matrix for the scaling and add the scaling data
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);

					// Create a scaled bitmap using the matrix above
					Bitmap scaledBitmap = Bitmap.createBitmap(EditActivity.bitmap, 0, 0, width, height, matrix, true);

					// finally here converted the scaled bitmap into a drawable type to show it on image view
					BitmapDrawable result = new BitmapDrawable(scaledBitmap);

					imgView.setImageDrawable(result);

				} else if (!showImage) {
					
					// Leaving the image view restores the saved name, or "Result" if nothing was
					// saved.
					if (alreadySavedFlag) {

						if (actionBarToolbar != null) {
							Spannable WordtoSpan;
							// An unsaved-changes mark taken from the saved title is put back when
							// leaving the image view.
							if (title.charAt(0) == '*') {
								WordtoSpan = new SpannableString("*" + fileNameTemp);
								WordtoSpan.setSpan(
										new ForegroundColorSpan(0xFFE46C0A), 0,
										fileNameTemp.length() + 1, 0);
							} else {
								WordtoSpan = new SpannableString(fileNameTemp);
								WordtoSpan.setSpan(
										new ForegroundColorSpan(0xFFE46C0A), 0,
										fileNameTemp.length(), 0);
							}
							if (actionBarToolbar != null) {
								actionBarToolbar.setTitle(WordtoSpan);
								actionBarToolbar.setTitleTextColor(getResources()
										.getColor(R.color.orange));
							}
						}

					} else if (!alreadySavedFlag) {
						Spannable WordtoSpan1 = new SpannableString("Result");
						WordtoSpan1.setSpan(
								new ForegroundColorSpan(0xFFE46C0A), 0,
								6, 0);
						if (actionBarToolbar != null) {
							actionBarToolbar.setTitle(WordtoSpan1);
							actionBarToolbar.setTitleTextColor(getResources()
									.getColor(R.color.orange));
						}
					}
					
					imgLayout.setVisibility(View.GONE);
					textLayout.setVisibility(View.VISIBLE);
					showImage = true;
					
					runOnUiThread(new Runnable() {
						public void run() {
							invalidateOptionsMenu();
						}
					});

				}
				return true;

		default :
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The first four items are enabled once recognition has succeeded.
		if (!awaitingResult) {
			menu.getItem(0).setEnabled(true);
			menu.getItem(1).setEnabled(true);
			menu.getItem(2).setEnabled(true);
			menu.getItem(3).setEnabled(true);

			// While speech is playing, item 2 shows a stop icon.
			if (speaking) {
				menu.getItem(2).setIcon(R.drawable.stop_or);
			} else {
				menu.getItem(2).setIcon(R.drawable.speaker);
			}

		} else if (awaitingResult) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(1).setEnabled(false);
			menu.getItem(2).setEnabled(false);
			menu.getItem(3).setEnabled(false);

		}

		// In the image view, items 0 to 3 are disabled whatever awaitingResult is, and item 4
		// shows the icon for going back to the document.
		if (!showImage) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(1).setEnabled(false);
			menu.getItem(2).setEnabled(false);
			menu.getItem(3).setEnabled(false);
			
			menu.getItem(4).setIcon(R.drawable.open_doc);

		} else if (showImage) {
			menu.getItem(4).setIcon(R.drawable.show_image);
		}

		// Returning true keeps the menu shown.
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/* Menu ends */

	public void setProgressNative(int progress) {
		// Each progress call hides the soft keyboard.
		runOnUiThread(new Runnable() {
			public void run() {
				View view1 = ResActivity.this.getCurrentFocus();
				if (view1 != null) {
					hiddenKeyboard(view1);
				}
			}
		});

		// Only the values 15, 40, 70 and 100 change the message and the stored status. Any other
		// value reposts the last status unchanged. Message lengths match the span ends: 19, 20, 20
		// and 8.
		if (progress == 15) {
			runOnUiThread(new Runnable() {
				public void run() {
					
					View view1 = ResActivity.this.getCurrentFocus();
					if (view1 != null) {
						hiddenKeyboard(view1);
					}
					
					WordtoSpanProc1 = new SpannableString(
							"Enhancing Image ...");
					WordtoSpanProc1.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							19, 0);
					progressBar.setMessage(WordtoSpanProc1);
				}
			});
			progressBarStatus = 15;
		} else if (progress == 40) {
			progressBarStatus = 40;
			runOnUiThread(new Runnable() {
				public void run() {
					WordtoSpanProc1 = new SpannableString(
							"Extracting Lines ...");
					WordtoSpanProc1.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							20, 0);
					progressBar.setMessage(WordtoSpanProc1);
				}
			});
		} else if (progress == 70) {
			runOnUiThread(new Runnable() {
				public void run() {
					WordtoSpanProc1 = new SpannableString(
							"Extracting Words ...");
					WordtoSpanProc1.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							20, 0);
					progressBar.setMessage(WordtoSpanProc1);
				}
			});
			progressBarStatus = 70;
		} else if (progress == 100) {
			runOnUiThread(new Runnable() {
				public void run() {
					WordtoSpanProc1 = new SpannableString("Done ...");
					WordtoSpanProc1.setSpan(
							new ForegroundColorSpan(0xFFE46C0A), 0,
							8, 0);
					progressBar.setMessage(WordtoSpanProc1);
				}
			});
			progressBarStatus = 100;
		}

		// The dialog closes once status reaches 100.
		if (progressBarStatus >= 100)
			progressBar.dismiss();

		// The handler was created with the activity on the main thread, so the progress update
		// runs there.
		progressBarHandler.post(new Runnable() {
			public void run() {
				progressBar.setProgress(progressBarStatus);
			}
		});

	}

	/**
	 * Called once per recognised token and returns the text so far. The first call only switches
	 * to the text layout and ignores its argument. The second call starts outTextC. Each later
	 * word is joined with a space, or with no space right after a single newline. Example: calls
	 * "x", "The", "cat", "\n", "sat" give "The cat\nsat".
	 */
	public String setOutText(String text) {

		runOnUiThread(new Runnable() {
			public void run() {
				pb.setVisibility(View.VISIBLE);
			}
		});

		if (textCount == 0) {

			runOnUiThread(new Runnable() {
				public void run() {
					imgLayout.setVisibility(View.GONE);
					textLayout.setVisibility(View.VISIBLE);
				}
			});

			textCount++;
		} else if (textCount == 1) {
			outTextC = text;

			// Newlines are never added to the word list, so word indexes count words only.
			if (!text.equals("\n")) {
				outputText1D.add(text);
			}

			textCount++;
		} else if (textCount > 0) {
			if (text.equals("\n")) {
				outTextC = outTextC + text;
				endLineCount++;
			} else if (!text.equals("\n")) {
				if (endLineCount == 1) {
					outTextC = outTextC + text;
					endLineCount = 0;
				} else {
					outTextC = outTextC + " " + text;
				}
				outputText1D.add(text);
			}

			textCount++;
		}

		return outTextC;
	}

	/**
	 * Adds the next word's distance, then rebuilds the spans over outTextC, shading in red each
	 * word whose distance is 3 or more.
	 */
	public void textHighlight(final int ed) {

		editDistance1D.add(ed);

		final String outTextCTemp = outTextC;

		if (outTextCTemp != null) {

			Spannable WordtoSpan = new SpannableString(outTextCTemp);

			int ter = 0;

			for (int j = 0; j < outputText1D.size(); j++) {
				if (j < editDistance1D.size() && j < outputText1D.size()) {
					// ter is where the search starts, advanced by the word length plus one, so
					// repeated words map to successive positions. Example: "to be to" finds "to"
					// at 0, "be" at 3, then "to" at 6.
					int ofe = outTextCTemp.indexOf(outputText1D.elementAt(j),
							ter);
					if (ofe >= 0 && ofe < WordtoSpan.length()) {
						if (editDistance1D.elementAt(j) >= 3) {
							WordtoSpan.setSpan(new BackgroundColorSpan(
									0xAAFF4E4E), ofe, ofe
									+ outputText1D.elementAt(j).length(), 0);
						}
						ter = ter + outputText1D.elementAt(j).length() + 1;
					} else if (editDistance1D.elementAt(j) < ed && ofe >= 0
							&& ofe < WordtoSpan.length()) {
						ter = ter + outputText1D.elementAt(j).length() + 1;
					}
				}
			}

			runOnUiThread(new Runnable() {
				public void run() {
					// setText starts the TextWatcher, which updates outputTextStr and
					// afterTextChanged.
					editText.setText(WordtoSpan);
				}
			});

		}

	}

	public void setImage(final int image) {

        // appWords slots are consumed in order, one a call. An empty slot is still added to
        // sepWords1D, so its entries stay in line with the words.
        if (appWords[imageCount] != null) {
            sepWords1D.add(appWords[imageCount]);
            if (appWords[imageCount].cols() != 0 && appWords[imageCount].rows() != 0) {
                bmp = Bitmap.createBitmap(appWords[imageCount].cols(), appWords[imageCount].rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(appWords[imageCount], bmp);

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The view shows the most recent word image while recognition runs.
                        mImg.setImageBitmap(bmp);
                    }
                });
            }
            imageCount++;
        }


	}

	@Override
	public void onInit(int status) {
		// Uses US English when the engine reports it as available, then sets the default rate.
		if (status == TextToSpeech.SUCCESS) {
			if (myTTS.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE)
				myTTS.setLanguage(Locale.US);

			myTTS.setSpeechRate(0.6f);

			myTTS
					.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onDone(String utteranceId) {

							// Only the utterance started by the play item clears the flag. The
							// menu refresh is posted to the UI thread.
							if (utteranceId.equals("UniqueID")) {

								myTTS.stop();

								speaking = false;

								runOnUiThread(new Runnable() {
									public void run() {

										invalidateOptionsMenu();
									}
								});

							}
						}

						@Override
						public void onError(String utteranceId) {
						}

						@Override
						public void onStart(String utteranceId) {
							// Sets the flag so the menu shows the stop icon.
							speaking = true;
							runOnUiThread(new Runnable() {
								public void run() {

									invalidateOptionsMenu();
								}
							});

						}
					});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/* WRITING IN FILE */

	@SuppressWarnings("resource")
	void writeToFile(String data) {

		// Replaces the whole file on each call. A failure is shown, and the title and flag go back
		// to unsaved, so the next save asks for a name again.
		try {

			// The path is the external storage root, the album name, the outputs folder string,
			// then fileName, which already ends in ".txt".
			String textPath = "/"
					+ Environment.getExternalStorageDirectory().toString() + "/"
					+ getAlbumName() + "/"
					+ getString(R.string.title_text_outputs) + "/" + fileName;

			file = new File(textPath);

			// FileOutputStream truncates any existing file. PrintWriter does not throw on write
			// errors, so the catch sees errors from opening or closing the stream.
			FileOutputStream f1 = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(f1);
			pw.print(data);
			pw.flush();
			pw.close();
			f1.close();
			
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
			alreadySavedFlag = false;
			runOnUiThread(new Runnable() {
				public void run() {
					if (actionBarToolbar != null) {
						actionBarToolbar.setTitle(getTitle());
					}
					Toast.makeText(getApplicationContext(), "File could not be saved",
							Toast.LENGTH_LONG).show();
				}
			});
		} 
	}

	/* WRITING IN FILE ENDS */

	private void saveImageThumbnail(final String fN) {

		// Takes the bitmap at call time. The scaling and writing run on a separate thread.
		final Bitmap bitmap = EditActivity.bitmap;
		
		new Thread(new Runnable() {
			public void run() {

				try {
					
					int newWidth = 0, newHeight = 0;
					
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					
					Bitmap bm;
					
					// If both sides are under 800 px, the bitmap shrinks by 1.5 and is saved at
					// JPEG quality 100 (600x450 becomes 400x300). Otherwise it is halved and saved
					// at quality 35.
					if (bitmap.getWidth() < 800 && bitmap.getHeight() < 800) {
						
						newWidth = (int) (bitmap.getWidth() / 1.5);
						newHeight = (int) (bitmap.getHeight() / 1.5);
						
						bm = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
						
						bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					
					} else {
						
						// The division is integer: a 1601 px side becomes 800.
						newWidth = bitmap.getWidth() / 2;
						newHeight = bitmap.getHeight() / 2;
						
						bm = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

						bm.compress(Bitmap.CompressFormat.JPEG, 35, bytes);  
						
					}
					
					// The bare name gives Thumbs/name.JPEG, the same key used in the preferences.
					String thumbPath = "/"
							+ Environment.getExternalStorageDirectory()
									.toString() + "/" + getAlbumName() + "/"
							+ "Thumbs" + "/" + fN + ".JPEG";

					newFileThumb = new File(thumbPath);
					out = new FileOutputStream(newFileThumb);

					out.write(bytes.toByteArray());

					out.flush();
					out.close();
					bytes.flush();

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	public static boolean isMailClientPresent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/*");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		if (list.size() == 0) {
			return false;
		}
		return true;
	}

	boolean mailClientPresent;

	private String getAlbumName() {
		return getString(R.string.album_name);
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which yields
	 * false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	@SuppressWarnings("ResourceType")
	private void scaleToActualAspectRatio(Bitmap bitmap) {

    		// Same fit-to-square scaling as the show-image item, run on the worker thread. Only
    		// setting the drawable is posted to the UI thread.
    		Display display = getWindowManager().getDefaultDisplay();
    		Point size = new Point();
			display.getSize(size);
			int deviceWidth = size.x;
    		int width = bitmap.getWidth();
    		int height = bitmap.getHeight();

			int bounding = dpToPx(deviceWidth); // pixels
			// Determine how much to scale: the dimension requiring less scaling is
			// closer to the its side. This way the image always stays inside your
			// bounding box AND either x/y axis touches it.  
			float xScale = ((float) bounding)/width;
			float yScale = ((float) bounding)/height;
			float scale = (xScale <= yScale) ? xScale : yScale;

			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			// Create a scaled bitmap using the matrix above
			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			// finally here converted the scaled bitmap into a drawable type to show it on image view
			final BitmapDrawable result = new BitmapDrawable(scaledBitmap);

    		runOnUiThread(new Runnable() {
    			public void run() {
    				imgView.setImageDrawable(result);
    			}
    		});

	}

	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		// Example: 360 at density 3.0 gives 1080.
		return Math.round(dp * density);
	}

	/**
	 * Rebuilds the spans over outputTextStr. Words at or above the threshold get one of three
	 * shades: strongest at 3 or more, medium at 2, lightest at 1. A threshold of 0 or less shows
	 * plain text. Example: threshold 3 with distances [1, 4] shades only the second word.
	 */
	public void highlightWord(int distanceThreshold) {
	
		if (outputTextStr != null) {
			
			Spannable WordtoSpan = new SpannableString(outputTextStr);
	
			if (distanceThreshold > 0) {
	
				int ter = 0;
	
				for (int j = 0; j < outputText1D.size(); j++) {
	
					if (j < editDistance1D.size() && j < outputText1D.size()) {
	
						int ofe = outputTextStr.indexOf(
								outputText1D.elementAt(j), ter);
						// ter advances past every word found, shaded or not, so later searches
						// start after it.
						if (editDistance1D.elementAt(j) >= distanceThreshold) {
	
							if (ofe >= 0 && ofe < WordtoSpan.length()) {
	
								if (editDistance1D.elementAt(j) >= 3) {
									WordtoSpan.setSpan(new BackgroundColorSpan(
											0xAAFF4E4E), ofe, ofe
											+ outputText1D.elementAt(j).length(),
											0);
								} else if (editDistance1D.elementAt(j) == 2) {
									WordtoSpan.setSpan(new BackgroundColorSpan(
											0xAAFF8484), ofe, ofe
											+ outputText1D.elementAt(j).length(),
											0);
								} else if (editDistance1D.elementAt(j) == 1) {
									WordtoSpan.setSpan(new BackgroundColorSpan(
											0xAAFFCBCB), ofe, ofe
											+ outputText1D.elementAt(j).length(),
											0);
								}
	
								ter = ter + outputText1D.elementAt(j).length()
										+ 1;
							}
	
						} else if (editDistance1D.elementAt(j) < distanceThreshold
								&& ofe >= 0 && ofe < WordtoSpan.length()) {
							ter = ter + outputText1D.elementAt(j).length() + 1;
						}
	
					}
	
				}
	
				// Setting the text starts the TextWatcher. If the text still matches the saved
				// text, the title keeps no "*".
				editText.setText(WordtoSpan);
	
			} else {
				editText.setText(outputTextStr);
			}
	
		}

	}

	private void hiddenKeyboard(View v) {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for the window that holds v.
		keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void sendMail(String msg, String res) {

		String hwt = "", df = "";

		// The settings block records handwriting type, accuracy mode, exception flag, device and
		// OS version. A dictFlag other than 0 or 1 leaves the mode empty.
		if (PerformOcr.handTypeFlag) {
			hwt = "Cursive/Connected";
		} else if (!PerformOcr.handTypeFlag) {
			hwt = "Disjoint";
		}

		if (PerformOcr.dictFlag == 0) {
			df = "Coarse but Fast";
		} else if (PerformOcr.dictFlag == 1) {
			df = "Fine but Slow";
		}

		final String settings = "SETTINGS: <br /> Handwriting type: "
				+ hwt + " <br /> Accuracy Mode: " + df
				+ " <br /> Exception Flag: " + exceptionFlag
				+ " <br /> Device: " + android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL + " <br /> Android Version: "
				+ android.os.Build.VERSION.SDK_INT + " ("
				+ android.os.Build.VERSION.RELEASE
				+ ") <br /> Scan   Scribe Version: 11 (1.4)";

		// If that package is installed, a mailto URI goes through ACTION_SENDTO. Otherwise a
		// generic ACTION_SEND is used if a mail client was found, and failing both a toast
		// appears.
		if (appInstalledOrNot("com.google.android.gm")) {
			String toEmail = "support@mail.example";

			String body = settings;
			
			// After a failure only the settings are sent. Otherwise the result text comes first.
			if (exceptionFlag != 0) {
				body = settings;
			} else {
				body = res + "<br/><br/>" + settings;
			}

			// Subject and body are URI-encoded; the body keeps its <br /> line breaks.
			String uriText = "mailto:" + toEmail + "?subject="
					+ Uri.encode(msg) + "&body=" + Uri.encode(body);
			Uri uri = Uri.parse(uriText);

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(uri);

			// Attaches the scanned image file held by PerformOcr.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri
					.fromFile(PerformOcr.newFile));

			startActivity(Intent.createChooser(sendIntent, "Send email"));
		} else if (mailClientPresent) {

			String[] TO = {"support@mail.example"};
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, " ");
			emailIntent.putExtra(android.content.Intent.EXTRA_BCC, " ");

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, msg);

			emailIntent.setType("plain/*");

			// Same rule as above, with plain newlines in place of <br /> tags.
			if (exceptionFlag != 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, settings);
			} else {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, res + "\n\n" + settings);
			}

			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri
					.fromFile(PerformOcr.newFile));
			startActivity(Intent.createChooser(emailIntent, msg));

		} else {
			Toast.makeText(
					getApplicationContext(),
					"Please install Email client first",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity directly.
		finish();
	}

	/* OcrEngine Native function */
	public native int perform(long inImage, long[] m, boolean textType, int dictFlag, int tessBin, boolean handTypeFlag);

}
