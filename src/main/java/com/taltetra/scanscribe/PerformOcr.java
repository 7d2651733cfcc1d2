/*
 * Shows the image handed over by EditActivity, saves copies of it and runs one of two recognition
 * paths on it. onCreate deletes old images from the album folder, then starts threads that write
 * Image.PNG and, depending on the image source and a preference, a timestamped copy under
 * EditedImages. Handwritten only sets static flags and opens ResActivity. Typed binarises the
 * image natively, runs Tesseract, corrects words natively, stores the suggestions, edit distances
 * and joined text in static fields, then opens TabsActivity. setProgressNative shows stage
 * messages on the dialog the Typed path creates.
 */
package com.taltetra.scanscribe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class PerformOcr extends ActionBarActivity{
    /**
     * Static, so its value outlives this activity instance. Row 0 holds the edit distance for each
     * corrected word, index-aligned with outputText row 0, and both are rebuilt each time the
     * Typed path runs.
     */
    public static Vector<Vector<Integer>> editDistance;
    /**
     * Holds the word count returned by performTess only while the Typed path copies the buffers;
     * it is set to 1 right after.
     */
    public static int c;
    /**
     * Both are set only by the Handwritten path; ocrDone is also reset to false in onCreate.
     */
    public static boolean ocrDone, handTypeFlag;
    public static Vector<Vector<String>> outputText;
    public static boolean printedDone;
    /**
     * Created on the UI thread by the Typed path and dismissed by setProgressNative or by the end
     * of that path, so it is null until Typed is first pressed.
     */
    ProgressDialog progressBar;
    SharedPreferences SP;
    Spannable WordtoSpanProc1;
    /**
     * Set from EditActivity.bitmap in onCreate; saveImage1, the preview and both OCR paths read
     * this field.
     */
    public static Bitmap bitmap;
    private ImageView mImageView;
    /**
     * Shared static streams: saveImage1 uses out and saveImage uses out1, each opened and closed
     * within one call.
     */
    private static FileOutputStream out, out1;
    private Button hw;
    private Button printed;
    public static String text;                                     // Stores the OCR Text
    /**
     * True marks the Typed path and false the Handwritten path; the value is also passed to
     * tessBinPerform.
     */
    public static boolean textType = false;
    /**
     * Set false by the Handwritten path and true just before Tesseract runs in the Typed path.
     */
    public static boolean flagTess = true;
    /**
     * Set true on Yes and for a camera image, and set back to false if saveImage1 hits an
     * IOException.
     */
    public static boolean fileSaved = false;
    public static AlbumStorageDirFactory mAlbumStorageDirFactory = null;    //Provides the album directory
    public static int dictFlag;                                             //Stores the Dict Option
    private TessOCR mTessOCR;
    public static File newFile;
    private File newFile1;
    private File albumF;
    /**
     * The Typed path passes 2 to tessBinPerform; the Handwritten path sets 1 but makes no native
     * call.
     */
    private int tessBin;
    private static final String IMAGE_FILE_PREFIX = "IMG_";
    private static final String PNG_FILE_SUFFIX = ".PNG";
    /**
     * Holds the last bar value set by setProgressNative: 15, 50, 70 or 100.
     */
    private int progressBarStatus = 0;
    private final Context context = this;
    public static long timeTaken = 0;                                //Time taken for OCR
    /**
     * Built once per instance from "IMG_", the date and time as yyyyMMdd_HHmmss, and a trailing
     * underscore. saveImage1 appends ".PNG", so each instance writes a single edited-image name.
     */
    private String fileName = IMAGE_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
    /**
     * Created while the activity is built on the UI thread, so runnables posted to it update the
     * bar there.
     */
    private Handler progressBarHandler = new Handler();
    /**
     * Read from "imageSavingFlag" in onCreate and again in onResume; only onCreate acts on it.
     */
    private int imageSaveOrNot;

    // Loads the native libraries on startup.
    static {
        // Loaded in this order when the class is first initialised; the native methods performTess
        // and tessBinPerform fail unless their library is loaded.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("lept");
        System.loadLibrary("tess");
        System.loadLibrary("ocrEngine");
    }

    private String getAlbumName() {
        return getString(R.string.album_name);
    }

    /**
     * Returns null when external storage is not mounted, when MainActivity's factory returns null,
     * or when the folder can't be created. mkdirs returns false for a folder that already exists,
     * so the exists check keeps an existing folder from counting as a failure.
     */
    private File getAlbumDir(){
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = MainActivity.mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
            if (storageDir != null) {
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }
        }
        return storageDir;
    }

    /**
     * Scale the image to the aspect ratio of the actual device
     * @param bitmap:: Stores the bitmap for displaying
     */
    private void scaleToActualAspectRatio(Bitmap bitmap){
        // Only the device width is used, so the image is fitted into a square whose side is the
        // screen width.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int deviceWidth = size.x;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The device width is already in pixels: a 1080 px wide screen gives a bound of 1080.
        int bounding = deviceWidth;
        float xScale = ((float)bounding)/width;
        float yScale = ((float)bounding)/height;
        // The smaller factor keeps both sides within the bound. Example: a width of 1080 and a
        // 2160 x 3240 bitmap give xScale 0.5 and yScale about 0.333, so the preview is 720 x 1080.
        // A bitmap smaller than the bound is scaled up.
        float scale = (xScale <= yScale) ? xScale : yScale;
        //Creating the matrix
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        //Recreating the bitmap
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The scaled copy goes only to the preview; the field bitmap keeps its full size for
        // saving and OCR.
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);
        mImageView.setImageDrawable(result);
    }

    /**
     * Scales values from DP to PX
     * @param dp:: Value in DP
     * @return:: Value in PX
     */
    private int dpToPx(int dp){
        // Multiplies by the display density and rounds: with density 2.0, 8 dp gives 16 px, and
        // with density 1.5, 5 dp gives 7.5, rounded to 8.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Maps the stage numbers 15, 50, 90 and 100 to dialog messages and bar values, and stage 90
     * stores 70 as the bar value. Any other number changes neither and only reposts the current
     * value. It relies on progressBar having already been created by the Typed path.
     */
    public void setProgressNative(int progress){
        if (progress == 15){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WordtoSpanProc1 = new SpannableString("Enhancing Image ...");
                    // The span end must equal the text length: "Enhancing Image ..." has 19
                    // characters, and the later stages' 18, 20 and 8 match their texts in the same
                    // way.
                    WordtoSpanProc1.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 19, 0);
                    progressBar.setMessage(WordtoSpanProc1);
                }
            });
            progressBarStatus = 15;
        }
        else if (progress == 50) {
            progressBarStatus = 50;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WordtoSpanProc1 = new SpannableString("Performing OCR ...");
                    WordtoSpanProc1.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 18, 0);
                    progressBar.setMessage(WordtoSpanProc1);
                }
            });
        }
        else if (progress == 90) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WordtoSpanProc1 = new SpannableString("Correcting Words ...");
                    WordtoSpanProc1.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 20, 0);
                    progressBar.setMessage(WordtoSpanProc1);
                }
            });
            progressBarStatus = 70;
        }
        else if (progress == 100) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WordtoSpanProc1 = new SpannableString("Done ...");
                    WordtoSpanProc1.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 8, 0);
                    progressBar.setMessage(WordtoSpanProc1);
                }
            });
            progressBarStatus = 100;
        }
        // Once stage 100 has set the value to 100, the dialog is dismissed directly from the
        // calling thread, without runOnUiThread.
        if(progressBarStatus >= 100){
            progressBar.dismiss();
        }
        // The bar value is applied on the UI thread through the handler. When called from another
        // thread, it runs after the message runnable posted above.
        progressBarHandler.post(new Runnable() {
            public void run() {
                progressBar.setProgress(progressBarStatus);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform_ocr);

        // A single-colour white background for the bottom button layout.
        LinearLayout lv = (LinearLayout)findViewById(R.id.dyn_layout_bot_ocr);
        GradientDrawable gdl = new GradientDrawable();
        gdl.setColor(getResources().getColor(R.color.white));
        lv.setBackground(gdl);

        printed = (Button) findViewById(R.id.btnPrinted);
        hw = (Button) findViewById(R.id.btnHW); // Handwritten
        ocrDone = false;
        printedDone = false;

        // Both buttons share one drawable: white with a 2 px orange outline and 8 px rounded
        // corners.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getResources().getColor(R.color.white)); // Changes this drawbale to use a single color instead of a gradient
        gd.setStroke(2, Color.parseColor("#E46C0A"));
        gd.setCornerRadius(8);
        hw.setBackground(gd);
        hw.setText("Handwritten\n\n");
        printed.setBackground(gd);
        printed.setText("Typed\n\n");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.left);
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);
        if (actionBarToolbar != null) {
            actionBarToolbar.setTitleTextColor(getResources().getColor(R.color.orange));
        }
        mImageView = (ImageView) findViewById(R.id.imgview);

        // The save mode, dictionary option and handwriting flag come from "MyPref"; the crash
        // marker is kept in a separate "prefs" file.
        SP = getSharedPreferences("MyPref", Context.MODE_PRIVATE); // File Storing the Preferences
        // Set before the save threads start, as saveImage1 reads this field.
        bitmap = EditActivity.bitmap;
        // This runs before the save threads start, so the album folders exist when they write and
        // the old images are deleted before Image.PNG is written.
        Thread createFile = new Thread(new Runnable() {
            public void run() {
                // getAlbumDir may return null, in which case nothing is deleted.
                albumF = getAlbumDir();
                assert albumF != null;
                if(albumF != null && !albumF.isHidden() && albumF.isDirectory()){
                    String[] children = albumF.list();
                    for (int i = 0; i < children.length; i++){
                        String filename = children[i];
                        // endsWith is case sensitive, so only these five spellings are deleted;
                        // other files and subfolders such as EditedImages are left alone.
                        if (filename.endsWith(".jpeg") || filename.endsWith(".JPEG") || filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".PNG")){
                            new File(albumF, filename).delete();
                        }
                    }
                }
            }
        });
        // run() executes on the current thread instead of starting a new one, so the deletion
        // finishes before the save threads below start.
        createFile.run();

        // Writes Image.PNG in the background; saveImage returns at once when EditActivity.bitmap
        // is null.
        Thread saveBitmap = new Thread(new Runnable() {
            public void run() {
                saveImage();
            }
        });
        saveBitmap.start();

        // Message shown in the Processing/Enhancing Bar
        final Spannable WordtoSpanProc = new SpannableString("Processing ...");
        // 14 is the length of "Processing ...", the first message shown by the Typed progress
        // dialog.
        WordtoSpanProc.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 14, 0);

        // imageSavingFlag selects the save mode. The default 1 saves nothing, 2 saves without
        // asking and 3 asks first. The mode applies only to an image from the gallery. A camera
        // image is always saved, and any other source never saves it.
        imageSaveOrNot = SP.getInt("imageSavingFlag", 1);              // Set From Settings Screen
        // chose is compared with EditActivity.PICK_FROM_FILE and ACTION_TAKE_PHOTO_B; any other
        // value skips both save branches.
        if (EditActivity.chose == EditActivity.PICK_FROM_FILE) {
            if (imageSaveOrNot == 3) {                                 // Ask the user whether to Save
                View promptView = LayoutInflater.from(context).inflate(R.layout.prompts_wn, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                Spannable WordtoSpan = new SpannableString("Yes");
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 3, 0);  // Change the Color of the Options

                Spannable WordtoSpan1 = new SpannableString("No");
                WordtoSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#E46C0A")), 0, 2, 0);

                alertDialogBuilder.setView(promptView);                     //Confirmation Dialog Box
                // The dialog is not cancelable, so it closes only through Yes or No. Yes writes
                // the edited copy, and No closes it without saving.
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton(WordtoSpan, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        // fileSaved is set on Yes and for a camera image, but not
                                        // in the save-without-asking mode.
                                        fileSaved = true;
                                        saveImage1();
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(WordtoSpan1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertD = alertDialogBuilder.create();
                alertD.show();
            } else if (imageSaveOrNot == 2) {                                 // Save without asking
                Thread saveBitmap1 = new Thread(new Runnable() {
                    public void run() {
                        saveImage1();
                    }
                });
                saveBitmap1.start();
            }
        } else if (EditActivity.chose == EditActivity.ACTION_TAKE_PHOTO_B) {
            fileSaved = true;
            Thread saveBitmap1 = new Thread(new Runnable() {
                public void run() {
                    saveImage1();
                }
            });
            saveBitmap1.start();
        }

        // With no bitmap the preview stays empty, and both buttons then show "Please Load Image".
        if (bitmap != null) {
            scaleToActualAspectRatio(bitmap);                    // Rescale the Image to Match the Device's Aspect Ratio
        }

        // This field is set after getAlbumDir has already run, and getAlbumDir reads
        // MainActivity's factory, not this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }

        // Each press starts a new thread. This path runs no OCR; it only records the options
        // before opening ResActivity.
        hw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread handwritten = new Thread(new Runnable() {
                    public void run() {
                        if (bitmap != null) {
                            tessBin = 1;
                            // dictSpeed defaults to 1; the Typed path always uses 0 instead.
                            dictFlag = SP.getInt("dictSpeed", 1);   //Storing dict option
                            textType = false;
                            flagTess = false;
                            handTypeFlag = SP.getBoolean("handTypeFlag", false);
                            ocrDone = true;
                            //Started the Result Activity
                            Intent nextScreen = new Intent(getApplicationContext(), ResActivity.class);
                            startActivity(nextScreen);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(),"Please Load Image", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                handwritten.start();
            }
        });

        // The Typed path does all its OCR on a new worker thread and posts UI changes through
        // runOnUiThread.
        printed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread printed1 = new Thread(new Runnable() {
                    public void run() {
                        if (bitmap != null) {
                            // printedDone stays true after the first run, so later presses reopen
                            // TabsActivity with the stored results and a timeTaken of 0. onCreate
                            // resets it for a new instance.
                            if (!printedDone) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Runs asynchronously on the UI thread while the worker
                                        // goes on to the native call below. The button turns solid
                                        // orange with white text while the work runs.
                                        progressBar = new ProgressDialog(PerformOcr.this);
                                        progressBar.setCancelable(false);
                                        progressBar.setMessage(WordtoSpanProc);
                                        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressBar.setProgress(0);
                                        // A null number format hides the numeric progress text,
                                        // leaving only the bar and the message.
                                        progressBar.setProgressNumberFormat(null);
                                        progressBar.setCanceledOnTouchOutside(false);
                                        progressBar.setMax(100);
                                        progressBar.show();

                                        GradientDrawable gd = new GradientDrawable();
                                        gd.setColor(getResources().getColor(R.color.orange)); // Changes this drawbale to use a single color instead of a gradient
                                        gd.setCornerRadius(8);
                                        printed.setBackground(gd);
                                        printed.setTextColor(getResources().getColor(R.color.white));
                                    }
                                });
                                // The Typed path always passes dictionary option 0, overriding any
                                // value read from preferences.
                                dictFlag = 0;
                                outputText = new Vector<Vector<String>>();      //Suggested Words
                                editDistance = new Vector<Vector<Integer>>();   //Edit Distance Corresponding to Suggested Words
                                textType = true;
                                tessBin = 2;
                                SharedPreferences prfs1 = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prfs1.edit();
                                // crashKey is written false before the native work and set true
                                // only after the result copy, so it stays false if the process
                                // ends in between.
                                editor.putBoolean("crashKey", false);
                                editor.apply();
                                long startTime = System.currentTimeMillis(); // Record the time when TessOCR is run
                                // Get the OpenCV Binarised Output
                                Mat in = new Mat();
                                // bitmapToMat produces a four-channel RGBA Mat from the bitmap.
                                Utils.bitmapToMat(bitmap, in);          // Converting bitmap to Mat for OCV processing
                                Mat out = new Mat();

                                // Only native addresses are passed. The native side reads in and
                                // writes the processed image into out, whose size then sets the
                                // bitmap below. The return value is not used.
                                tessBinPerform(in.getNativeObjAddr(), out.getNativeObjAddr(), textType, dictFlag, tessBin);// Calls the JNI function

                                // Converting the output to Bitmap for Tesseract
                                Bitmap bm = Bitmap.createBitmap(out.cols(), out.rows(), Bitmap.Config.ARGB_8888);   // Note that the 'cols()' is used instead of 'width'
                                // matToBitmap needs bm to match the size of out, which the cols
                                // and rows above ensure.
                                Utils.matToBitmap(out, bm);
                                mTessOCR = new TessOCR();
                                flagTess = true;
                                String result = mTessOCR.getOCRResult(bm);
                                // Set as soon as Tesseract returns. The cleanup below trims the
                                // text, collapses runs of spaces, and maps each run of U+FB01 or
                                // U+FB02 ligatures to a single "fi" or "fl". For example, "a", two
                                // spaces, two U+FB01 and "sh" become "a fish".
                                printedDone = true;
                                // Stripping of Extra Spaces and replacing ligatures
                                result = result.trim().replaceAll(" +", " ").trim().replaceAll("\ufb01+", "fi").trim().replaceAll("\ufb02+", "fl");
                                int[][] editDistanceTemp1;
                                String[][] outputTextTemp1;
                                // The native call fills fixed buffers of one row and 2500 slots.
                                // The loops below take only the first c slots, the count
                                // performTess returns.
                                editDistanceTemp1 = new int[1][2500];   //Edt dst for each word of OCR output
                                outputTextTemp1 = new String[1][2500];  //Dt Wrds for each wrd of OCR output
                                // performTess receives the cleaned text and the dictionary option,
                                // fills row 0 of both arrays and returns c. subList below throws
                                // if c is negative or above 2500.
                                c = performTess(result, dictFlag, editDistanceTemp1, outputTextTemp1);

                                Vector<String> tempOp;
                                Vector<Integer> eDT = new Vector<Integer>();
                                for (int t = 0; t < 1; t++) {
                                    // Only row 0 exists, so the loop runs once. Arrays.asList
                                    // wraps the array, and subList keeps slots 0 to c-1.
                                    tempOp = new Vector<String>(Arrays.asList(outputTextTemp1[t]).subList(0, c));
                                    // A clone is stored because tempOp is cleared below.
                                    outputText.add((Vector<String>) tempOp.clone());    // Adding the Suggested Words for every word in the OCR Output
                                    for (int u = 0; u < tempOp.size(); u++) {
                                        eDT.add(editDistanceTemp1[t][u]);
                                        // The first suggestion starts text, and each later one is
                                        // appended after a space, so "the" and "cat" give "the
                                        // cat". With c of 0 the inner loop doesn't run and text
                                        // keeps its previous value.
                                        if (u == 0 && t == 0) {
                                            text = outputText.get(t).get(u);
                                        } else {
                                            text = text + " " + outputText.get(t).get(u);
                                        }
                                    }
                                    // Cloned for the same reason as the words, since eDT is
                                    // cleared next.
                                    editDistance.add((Vector<Integer>) eDT.clone());
                                    eDT.clear();
                                    tempOp.clear();
                                    editor.putBoolean("crashKey", true);
                                    editor.apply();
                                }
                                // From here on c no longer holds the word count; the count is
                                // still available as the size of outputText row 0.
                                c = 1;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        GradientDrawable gd1 = new GradientDrawable();
                                        gd1.setColor(getResources().getColor(R.color.white));       // Changes this drawbale to use a single color instead of a gradient
                                        gd1.setCornerRadius(8);
                                        gd1.setStroke(2, Color.parseColor("#E46C0A"));
                                        printed.setBackground(gd1);
                                        printed.setTextColor(getResources().getColor(R.color.orange));
                                        progressBar.dismiss();
                                    }
                                });
                                long stopTime = System.currentTimeMillis(); // Time after TessOCR is run
                                // timeTaken covers binarisation, Tesseract, correction and the
                                // copy, from before bitmapToMat to just after the dismissal is
                                // posted.
                                timeTaken = stopTime - startTime;
                                //Start the Tabs Activity
                                Intent nextScreen = new Intent(getApplicationContext(), TabsActivity.class);
                                startActivity(nextScreen);
                            } else if (printedDone) {                       // If OCR done already, then don't re-process
                                // No work is repeated, so the reported time is 0.
                                timeTaken = 0;
                                Intent nextScreen = new Intent(getApplicationContext(), TabsActivity.class);
                                startActivity(nextScreen);
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(),"Please Load Image", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                printed1.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // finish closes the activity directly.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads both settings on each resume, for example after returning from OcrSettings,
        // which the menu opens. The Typed path still overrides dictFlag with 0.
        SP = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        dictFlag = SP.getInt("dictSpeed", 1);
        imageSaveOrNot = SP.getInt("imageSavingFlag", 1);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_perform_ocr, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            // The action_save item opens OcrSettings instead of saving; other items, such as the
            // home indicator, go to the superclass.
            case R.id.action_save:
                Intent nextScreen = new Intent(getApplicationContext(), OcrSettings.class);
                startActivity(nextScreen);
                return true;

            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    //Calls the Native C++ function
    public native int performTess(String result, int dictFlag, int[][] editDistance, String[][] outputText);

    /**
     * Takes the native addresses of two OpenCV Mats. performTess, declared above, takes one-row
     * arrays that it fills with corrected words and their distances.
     */
    public native int tessBinPerform(long inputImage, long outputImage, boolean textType, int dictFlag, int tessBin);

    /**
     * This starts a thread of its own even when called from a worker thread. The PNG quality
     * argument has no effect on the lossless output. The EditedImages directory is not created
     * here. If it is absent, createNewFile throws, and fileSaved and albumF are cleared.
     */
    private void saveImage1(){
        // The work runs on its own thread even when the caller is already a worker thread, so
        // callers return before the file exists.
        new Thread(new Runnable() {
            public void run() {
                try{
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    // The path is built from the album name, EditedImages, fileName and ".PNG".
                    // The leading "/" before the absolute storage path gives a doubled slash,
                    // which java.io.File collapses.
                    String pngUri = "/" + Environment.getExternalStorageDirectory().toString() + "/" + getAlbumName() + "/EditedImages/" + fileName + PNG_FILE_SUFFIX;
                    newFile1 = new File(pngUri);
                    // createNewFile returns false without error when the file already exists, and
                    // the stream below then overwrites it.
                    newFile1.createNewFile();
                    out = new FileOutputStream(newFile1);
                    try {
                        out.write(bytes.toByteArray());
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException ends up here, including the one thrown when the EditedImages
                    // folder is missing.
                    fileSaved = false;
                    albumF = null;
                }
            }
        }).start();
    }

    /**
     * This overwrites Image.PNG in the album directory, using EditActivity.bitmap rather than the
     * field. With no image loaded there is nothing to save.
     */
    private void saveImage(){
        // This local variable shadows the static field, so this method always writes
        // EditActivity.bitmap.
        Bitmap bitmap = EditActivity.bitmap;
        if (bitmap == null) {
            return;
        }
        try{
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // The name is fixed, so each run replaces the previous Image.PNG, since
            // FileOutputStream truncates an existing file.
            String pngUri = "/" + Environment.getExternalStorageDirectory().toString() + "/" + getAlbumName() + "/Image" + PNG_FILE_SUFFIX;
            newFile = new File(pngUri);
            out1 = new FileOutputStream(newFile);
            try {
                out1.write(bytes.toByteArray());
                out1.flush();
            } finally {
                out1.close();
            }
            bytes.flush();
        }catch(IOException ie){
            ie.printStackTrace();
        }
    }
}
