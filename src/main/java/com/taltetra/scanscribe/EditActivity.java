/*
 * Loads one page image, from a content URI or from a camera file path given in the launching
 * intent, and shows it scaled in a zoomable image view. An overlay view lets the user drag an
 * eight-point selection (four corners plus edge midpoints). The keystone and done buttons
 * straighten that quadrilateral with an OpenCV perspective warp, and done then opens PerformOcr.
 * The current image lives in the static field bitmap, and each rotate, crop or warp pushes the
 * previous bitmap onto bitmapVec so the load-original button can undo it. makeGrid must run after
 * the image view has a size, because it sets the bounds w, w1, h, h1, width and height that both
 * touch clamping and warp read. Most work runs on short-lived threads that post UI changes through
 * runOnUiThread.
 */
package com.taltetra.scanscribe;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Editing state lives in fields shared by the UI thread, the worker threads that the buttons
 * start, and the inner DrawView.
 */
public class EditActivity extends ActionBarActivity {

    private ImageButton btnLoadOrg;
    private ImageButton btnRotateRight;
    private ImageButton btnKeyStone;
    private ImageButton btnDone;
    private ImageButton btnShow;

    /**
     * Image source read from the intent's "Choose" extra and compared against the two constants
     * below; being static, it outlives a single instance.
     */
    public static int chose;
    /**
     * Value of the "Choose" extra meaning the image is a camera file named by the "CameraPath"
     * extra.
     */
    public static final int ACTION_TAKE_PHOTO_B = 1;
    /**
     * Value of the "Choose" extra meaning the image comes from the content URI in the "imageUri"
     * extra.
     */
    public static final int PICK_FROM_FILE = 3;

    //Float values for the corners of the zoomed crop rectangle
    private Float top;
    /**
     * Set in the keystone handler: bottom holds the crop height in bitmap pixels (zoomed bottom
     * edge minus top), not an edge position.
     */
    private Float bottom;
    private Float left;
    /**
     * Likewise right holds the crop width in bitmap pixels (zoomed right edge minus left).
     */
    private Float right;

    /**
     * Shows the scaled bitmap; its zoom rectangle drives the keystone crop and its measured size
     * drives makeGrid.
     */
    private TouchImageView mImageView;

    /**
     * Screen width in pixels from Display.getSize; it is the base for w1 and the right-edge clamp
     * in the touch handler.
     */
    private int deviceWidth;

    /**
     * Selection overlay; makeGrid adds it to root and the keystone, done, load-original and back
     * handlers remove it.
     */
    private DrawView drawView;

    private RelativeLayout root;

    /**
     * One layout-params object reused for every image update; scaleToActualAspectRatio1 sets its
     * side margins to picFrameDim.
     */
    RelativeLayout.LayoutParams lp;

    /**
     * Created without a backing bitmap; the touch handler draws the path into it, while what shows
     * on screen is painted by DrawView.onDraw.
     */
    private Canvas c;

    /**
     * Index into myPath (0 to 7) of the point nearest the latest move event.
     */
    private int index = 0;

    /**
     * Becomes true once a drag actually moves a point; keystone and done only warp when it is set,
     * and warp and onResume clear it.
     */
    private boolean selectionMoved;
    /**
     * cropFlag true together with flag false means the selection overlay is showing; every handler
     * flips the two together.
     */
    private boolean cropFlag;
    private boolean flag;//flag for the first crop
    /**
     * True while the button labels are hidden, so the next tap on the show button reveals them.
     */
    private boolean showFlag = true;

    /**
     * Radius in px of the handle circles, set per screen density by the sizing runnable in
     * onCreate.
     */
    private float circRadius;
    /**
     * Also used as the inset of the default corners from the image's sides and as the image view's
     * side margins.
     */
    private int picFrameDim = 15;//density dependent frame thickness in px
    private static Vector<PointF> largestSq;
    //point of the selection that was touched
    private PointF origTouched;

    /**
     * Translucent black fill for the selected quadrilateral.
     */
    private Paint paint;
    /**
     * Orange outline paint for the corner and midpoint handles.
     */
    private Paint pC;
    /**
     * Eight points in drawing order: even indices are corners (0 top-left, 2 top-right, 4
     * bottom-right, 6 bottom-left as makeGrid places them) and each odd index i is the midpoint of
     * corners i-1 and i+1, with 7 joining 6 and 0.
     */
    private static Vector<PointF> myPath;

    /**
     * Closed outline through the four corners, reset and rebuilt whenever the corners change.
     */
    private Path path;
    /**
     * The image being edited; rotate, zoom crop, warp and undo each replace it.
     */
    public static Bitmap bitmap;
    /**
     * old0 to old6 keep the last in-bounds position of each corner so a drag that leaves the image
     * can be reverted.
     */
    private PointF old0;
    private PointF old2;
    private PointF old4;
    private PointF old6;

    //For scaling to aspect ratio
    private double drawLeft = 0;
    private double drawHeight = 0;
    private double drawTop = 0;
    private double drawWidth = 0;
    /**
     * w and w1 are the left and right x bounds of the displayed image in view coordinates, h and
     * h1 the top and bottom y bounds; makeGrid fills them.
     */
    private double w = 0;
    private double w1 = 0;
    private double h = 0;
    private double h1 = 0;

    /**
     * given points and their order
     */
    private static PointF point1;
    /**
     * point1, point3, point5 and point7 are the corners top-left, top-right, bottom-right and
     * bottom-left as makeGrid places them; warp declares locals of the same names that shadow
     * these.
     */
    private static PointF point3;
    private static PointF point5;
    private static PointF point7;

    /**
     * Screen density bucket used to size the handles and touch radius.
     */
    DisplayMetrics metrics;
    // Dimensions of the displayed image area
    private double height;
    /**
     * With height, the on-screen size of the image area, set by makeGrid; warp divides bitmap size
     * by these to turn screen offsets into bitmap pixels.
     */
    private double width;

    /**
     * Midpoints on the four lines & moves with point1-point8
     */
    private static PointF point2;
    private static PointF point4;
    private static PointF point6;
    private static PointF point8;

    // Stack that holds last used bitmap
    private Vector<Bitmap> bitmapVec = new Vector<Bitmap>();

    /**
     * Touch radius around the selection points
     */
    private double rad;
    /**
     * Context & preference manager
     */
    private Context context;
    /**
     * Private "prefs" store; onResume reads its "crashKey" entry.
     */
    private SharedPreferences prfs;
    public boolean notException = true;
    Display display;
    Point size = new Point();
    /**
     * Set true as soon as a rotation starts.
     */
    public static boolean rotated = false;
    private TypedArray styledAttributes;
    private LinearLayout buttonLabels;
    /**
     * "Cropping ..." dialog shown while warp runs on a worker thread.
     */
    private ProgressDialog prog;
    /**
     * Passed to makeGrid; each call here passes false, so the corners are recomputed from the
     * current layout.
     */
    private boolean startFlag;

    //Native text detection routine
    public native int textDetect(long bitmap, int[][] pointArr);
   private String mCurrentPhotoPath = " ";
   static {
            // Runs once when the class is first used, so the native libraries are loaded before
            // textDetect can be called; the C++ runtime goes first, then OpenCV and the engine
            // library.
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("opencv_java3");
            System.loadLibrary("ocrEngine");
        }

    /**
     * Masks the size bits of screenLayout and counts large or xlarge screens as tablets; a normal
     * phone (size 2) gives false, a large layout (size 3) gives true.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Sets up views and paints, decodes the image named by the intent, then queues three jobs:
     * scaling the image in the background, density-based sizing 1 ms later on the view's queue,
     * and the first selection grid after 1000 ms, once the image view has been measured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit);

        context = this;

        c = new Canvas();

        //Call of actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.left);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Full-size params later handed to the image view with picFrameDim side margins.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The toolbar with id action_bar may be absent from the layout, hence the null check
        // before tinting its title.
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);

        if (actionBarToolbar != null) {
            actionBarToolbar.setTitleTextColor(getResources().getColor(R.color.orange));
        }

        context = this;

        Intent intent = getIntent();

        //Assign viewgroups to objects
        mImageView = (TouchImageView) findViewById(R.id.imgview);

        root = (RelativeLayout) findViewById(R.id.dyn_layout_img);

        selectionMoved = false;

        paint = new Paint();
        pC = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        // ARGB colour string: alpha 0x55 (85 of 255, about a third opaque) over black, so the
        // image stays visible under the selection.
        paint.setColor(Color.parseColor("#55000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);

        // Handles are drawn as 5 px orange rings rather than filled dots.
        pC.setColor(getResources().getColor(R.color.orange));
        pC.setStrokeWidth(5);
        pC.setStyle(Paint.Style.STROKE);

        //Assign buttons to objects
        btnLoadOrg = (ImageButton) findViewById(R.id.btnLoadOrg);
        btnRotateRight = (ImageButton) findViewById(R.id.btnRotateRight);
        btnKeyStone = (ImageButton) findViewById(R.id.btnKeyStone);
        btnDone = (ImageButton) findViewById(R.id.btnDone);
        btnShow = (ImageButton) findViewById(R.id.btnShow);

        btnLoadOrg.setBackgroundColor(getResources().getColor(R.color.white));
        btnRotateRight.setBackgroundColor(getResources().getColor(R.color.white));
        btnKeyStone.setBackgroundColor(getResources().getColor(R.color.white));
        btnDone.setBackgroundColor(getResources().getColor(R.color.white));
        btnShow.setBackgroundColor(getResources().getColor(R.color.white));



        // Initialize OpenCV; the result is not checked further
        if (!OpenCVLoader.initDebug()) {
        }

        // DrawView's constructor creates myPath and path, which makeGrid later clears and fills,
        // so the constructor has to have run before the first makeGrid call.
        Thread t=new Thread(new Runnable() {
            public void run() {


            drawView = new DrawView(getApplicationContext());
            drawView.invalidate();

            }
        });
        t.start();

        //For the actionber dimension
        styledAttributes = getApplicationContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});

        styledAttributes.recycle();


         /* Calculate the width of the device's screen */
        display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Pixel width of the default display, used as the horizontal extent of the image area.
        deviceWidth = size.x;

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        buttonLabels = (LinearLayout) findViewById(R.id.dyn_layout_bot_text);
        prfs = getSharedPreferences("prefs", MODE_PRIVATE);

        // A missing extra takes the camera branch.
        chose = intent.getIntExtra("Choose", ACTION_TAKE_PHOTO_B);

        // For a picked file the URI stream is closed by try-with-resources; decodeStream returns
        // null for data it can't decode, which the null check below catches.
        if (chose == PICK_FROM_FILE) {
            Uri uri = intent.getParcelableExtra("imageUri");
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
               
            } catch (IOException e) {
               
                // No earlier image may stand in for one that can't be opened.
                bitmap = null;
                e.printStackTrace();
            }
           

        } else if (chose == ACTION_TAKE_PHOTO_B) { //for camera capture
            // When the camera screen is flagged as still open, it is finished and the flag cleared
            // before the photo is read.
            if (CameraActivity.launchingVal) {
                CameraActivity.fa.finish();
                CameraActivity.launchingVal = false;
            }

            mCurrentPhotoPath = intent.getExtras().getString("CameraPath");

            // decodeFile returns null when the path can't be decoded, leading to the
            // toast-and-finish branch.
            bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
        }

        // With no image to edit the screen says so and closes, before anything reads bitmap.
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), "Unable to open the image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

       /* Call scaleToActualAspectRatio to load the bitmap onto the screen */
                Runnable runnable = new Runnable() {
                    public void run() {
                        // Scaling runs off the UI thread; scaleToActualAspectRatio1 posts only the
                        // final view update back to it.
                        scaleToActualAspectRatio1(bitmap,false);

                    }
                };

                new Thread(runnable).start();


        // Picks handle radius, touch radius and frame inset by density bucket; for example XXHIGH
        // gives circRadius 28, rad 84 and picFrameDim 15. Densities between buckets, such as 420
        // dpi, fall to the last branch (rad 112, picFrameDim 12). A tablet then overrides
        // circRadius to 30 and rad to 60 but keeps picFrameDim.
        Runnable sizing = new Runnable() {
            @Override
            public void run() {
                boolean flagTab = isTablet(context);
                /* Set the radius at edge points of the rectangle on screen */
                if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
                    circRadius = 8.0f; rad = 20.0; picFrameDim = 9;
                } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                    circRadius = 10.0f; rad = 30.0; picFrameDim = 11;
                } else if ((metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)) {
                    circRadius = 14.0f; rad = 40.0; picFrameDim = 13;
                } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                    circRadius = 17.0f; rad = 50.0; picFrameDim = 15;
                } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                    circRadius = 28.0f; picFrameDim = 15;
                    rad = circRadius * 3;
                } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                    circRadius = 28.0f; picFrameDim = 15;
                    rad = circRadius * 4;
                } else {
                    circRadius = 28.0f; picFrameDim = 12;
                    rad = circRadius * 4;
                }
                if (flagTab) {
                    circRadius = 30.0f; rad = circRadius * 2;
                }
            }
        };
        // Posted through the view so it runs on the UI thread; the 1 ms delay is enough because
        // only fields are set.
        mImageView.postDelayed(sizing, 1);


        Runnable drawLargestSq = new Runnable() {
            @Override
            public void run() {
                        /*If startFlag is false, makeGrid calculates adaptive
                         * values for the page dimension */
                startFlag = false;
                makeGrid(startFlag);
                cropFlag = true;
                flag = false;
            }
        };
        // The one-second delay lets the image view be laid out, since makeGrid divides by its
        // width and height; afterwards the overlay counts as shown.
        mImageView.postDelayed(drawLargestSq, 1000);


        /**
         * On clicking the 'Load Original Button', either remove the selection
         * or restore the last bitmap from the stack
         */
        btnLoadOrg.setOnClickListener(new View.OnClickListener() {

            // Two-stage undo: the first tap while the overlay is shown only removes it; later taps
            // pop the most recent bitmap off bitmapVec and redisplay it. With an empty stack
            // nothing happens.
            public void onClick(View v) {
                Thread t=new Thread(new Runnable() {


                    public void run() {

                        if (cropFlag && !flag) {
                            selectionMoved = false;
                            EditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    root.removeView(drawView);
                                }
                            });
                            cropFlag = false;
                            flag = true;
                        } else {
                            // Guards elementAt against an empty stack, for example before any
                            // rotate or crop.
                            if (bitmapVec.size() != 0) {
                                bitmap = bitmapVec.elementAt(bitmapVec.size() - 1);
                                bitmapVec.removeElementAt(bitmapVec.size() - 1);
                                Runnable rr = new Runnable() {
                                    @Override
                                    public void run() {
                                        scaleToActualAspectRatio1(bitmap, false);
                                    }
                                };
                                new Thread(rr).start();
                            }
                        }

                    }
                });
                t.start();

            }
        });

        // Rotate(right) the image with the rotate button
        btnRotateRight.setOnClickListener(new View.OnClickListener() {

            // Rotates 90 degrees clockwise: transpose swaps rows and columns and flipping around
            // the y axis (code 1) mirrors left to right. A 400x300 image becomes 300x400. All
            // buttons stay disabled meanwhile so no other handler swaps bitmap or bitmapVec
            // mid-rotation.
            public void onClick(View arg0) {

            Thread  t=new Thread(new Runnable() {

                    public void run() {
                        // Pushed before any change so load-original can restore the unrotated
                        // image.
                        bitmapVec.add(bitmap);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnRotateRight.setEnabled(false);
                                btnKeyStone.setEnabled(false);
                                btnLoadOrg.setEnabled(false);
                                btnDone.setEnabled(false);
                                btnShow.setEnabled(false);
                            }
                        });

                        Mat src = new Mat();
                        Mat dst = new Mat();
                        rotated = true;
                        Utils.bitmapToMat(bitmap, src);
                        Core.transpose(src, dst);
                        src.release();
                        Core.flip(dst, dst, 1);
                        try{
                        // The full-size ARGB_8888 allocation is the step that can run out of
                        // memory.
                        bitmap = Bitmap.createBitmap(dst.cols(), dst.rows(),
                                Bitmap.Config.ARGB_8888);
                        } catch(OutOfMemoryError out){
                            // Nothing was rotated: free the matrix and drop the undo entry pushed above.
                            dst.release();
                            bitmapVec.removeElementAt(bitmapVec.size() - 1);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnRotateRight.setEnabled(true);
                                    btnKeyStone.setEnabled(true);
                                    btnLoadOrg.setEnabled(true);
                                    btnDone.setEnabled(true);
                                    btnShow.setEnabled(true);
                                }
                            });
                           return;
                        }

                        // bitmap now matches dst's size, as matToBitmap requires.
                        Utils.matToBitmap(dst, bitmap);
                        dst.release();

                        // With the overlay shown, the grid is rebuilt for the new dimensions
                        // (makeGrid also rescales the image); otherwise the image is only
                        // rescaled.
                        if (cropFlag && !flag) {
                            startFlag = false;
                            makeGrid(startFlag);
                        } else {
                            scaleToActualAspectRatio1(bitmap, false);
                        }
                        // Buttons come back only after the new bitmap is displayed or the grid
                        // rebuilt.
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                           btnRotateRight.setEnabled(true);
                           btnKeyStone.setEnabled(true);
                           btnLoadOrg.setEnabled(true);
                           btnDone.setEnabled(true);
                           btnShow.setEnabled(true);
                                          }
                                      });
                    }
                }
            );
                t.start();
            }
        });
        /*
        *
        On clicking the 'KeyStone Button', perform the following
         * a)Save the current Image into imagestack for undo function
         * b)Warp the bitmap with the selected points with warp()
         * c)Redraw the resized bitmap onto screen with
         *    scaleToActualAspectRatio1()
         */
        btnKeyStone.setOnClickListener(new View.OnClickListener() {

            // First crops to the visible zoom area if the view is zoomed, then toggles the
            // selection: a shown overlay is applied (warped only if moved) and removed, otherwise
            // a fresh grid is drawn.
            public void onClick(View arg0) {

                Thread ks=new Thread(new Runnable() {

                    public void run() {
                /*Crop the original Image within the bounds of TouchImageView */

                        if (mImageView.isZoomed()) {
                            // The zoomed rect is in fractions of the image, so it is scaled by the
                            // bitmap size: with left 0.25 and right 0.75 on a 1000 px bitmap, left
                            // is 250 and right becomes the width 500.
                            RectF zoomedRect = mImageView.getZoomedRect();
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            left = zoomedRect.left * bitmapWidth;
                            right = zoomedRect.right * bitmapWidth - left;
                            top = zoomedRect.top * bitmapHeight;
                            bottom = zoomedRect.bottom * bitmapHeight - top;
                            //Save bitmap to Stack
                            bitmapVec.add(bitmap);
                            bitmap = Bitmap.createBitmap(bitmap, Math.round(left), Math.round(top),
                                    Math.round(right), Math.round(bottom));
                        }

                        if (cropFlag && !flag) {
                            // An unmoved selection still covers the whole image, so it is only
                            // dismissed, with no warp.
                            if (selectionMoved) {
                                Spannable WordtoSpanCrop = new SpannableString("Cropping ...");
                                // The span covers all 12 characters of "Cropping ..." in an opaque
                                // orange.
                                WordtoSpanCrop.setSpan(new ForegroundColorSpan(0xFFE46C0A), 0, 12, 0);
                                EditActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dialog creation has to happen on the UI thread; since
                                        // the show and dismiss runnables are queued in order, show
                                        // always runs before dismiss.
                                        prog = ProgressDialog.show(context, "", WordtoSpanCrop, true);
                                    }
                                });
                                bitmapVec.add(bitmap);
                                // The warp itself runs on this worker thread.
                                bitmap = warp(bitmap, myPath);
                                EditActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        prog.dismiss();
                                    }
                                });
                                scaleToActualAspectRatio1(bitmap, false);
                            }
                            EditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    root.removeView(drawView);
                                }
                            });

                            cropFlag = false;
                            flag = true;
                        } else {
                            // Overlay not shown: build a new grid for the current bitmap and mark
                            // it shown.
                            startFlag = false;
                            makeGrid(startFlag);
                            cropFlag = true;
                            flag = false;
                        }
                    }
                });
                ks.start();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Thread t=new Thread(new Runnable() {

                    public void run() {

                        // Only a moved selection that is still shown is warped; otherwise the
                        // overlay stays and the bitmap goes on unchanged.
                        if (cropFlag && !flag && selectionMoved == true) {

                            Spannable WordtoSpanCrop = new SpannableString("Cropping ...");
                            WordtoSpanCrop.setSpan(new ForegroundColorSpan(0xFFE46C0A), 0, 12, 0);
                            EditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prog = ProgressDialog.show(context, "", WordtoSpanCrop, true);
                                }
                            });
                            //Save bitmap to Stack
                            bitmapVec.add(bitmap);
                            bitmap = warp(bitmap, myPath);
                            EditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissal and overlay removal share one posted runnable, so
                                    // both happen together after the warp.
                                    prog.dismiss();
                                    root.removeView(drawView);
                                }
                            });
                            scaleToActualAspectRatio1(bitmap, false);

                            cropFlag = false;
                            flag = true;

                        }

                        // PerformOcr is started whether or not a warp happened.
                        Intent returnIntent = new Intent(getApplicationContext(),
                                PerformOcr.class);
                        startActivity(returnIntent);

                    }
                });
                t.start();
            }
        });

        // Show Text
        btnShow.setOnClickListener(new View.OnClickListener() {

            // Runs on the UI thread, so the labels can be toggled directly.
            public void onClick(View v) {

                if (showFlag == true) {
                    buttonLabels.setVisibility(View.VISIBLE);
                    showFlag = false;
                } else if (showFlag == false) {
                    buttonLabels.setVisibility(View.GONE);
                    showFlag = true;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Returning the superclass result keeps its default handling of the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Labels are hidden when the screen is left; showFlag keeps its value.
        buttonLabels.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // Instead of calling super, removes the overlay and opens MainActivity; this activity is
        // not finished here.
        root.removeView(drawView);
        Intent nextScreen = new Intent(getBaseContext(), MainActivity.class);
        startActivity(nextScreen);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (selectionMoved == true) {
            selectionMoved = false;
        }
        // A missing "crashKey" entry reads as true; only an explicit false sends the user back to
        // MainActivity.
        notException = prfs.getBoolean("crashKey", true);

        if (notException == false) {
            Intent nextScreen = new Intent(getBaseContext(), MainActivity.class);
            startActivity(nextScreen);
        }
    }

    @Override
    public void finish() {
        // Empties the window's decor view before finishing; the early exit in onCreate also comes
        // through here.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    *  On touch event, draw the appropriate shape
    */
    public class DrawView extends View {
        /**
         * Replaces myPath and path with fresh objects, so any earlier selection is dropped.
         */
        public DrawView(Context c) {
            super(c);
            myPath = new Vector<PointF>();
            path = new Path();
            setFocusable(true);
        }

        /**
         * This constructor leaves myPath and path as they are; the shown code only uses the
         * one-argument constructor.
         */
        public DrawView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onDraw(Canvas canvas) {

                // Needs a filled myPath; the overlay is only attached by makeGrid after it adds
                // all eight points.
                path.moveTo(myPath.get(0).x, myPath.get(0).y);
                for (int i = 2; i < myPath.size(); i += 2) {
                    path.lineTo(myPath.get(i).x, myPath.get(i).y);
                }
                path.lineTo(myPath.get(0).x, myPath.get(0).y);//complete the rectangle
                canvas.drawPath(path, paint);

                // Handles are drawn at the four corners, and the midpoints are recomputed from
                // neighbouring corners rather than read from the odd entries.
                for (int i = 0; i < myPath.size(); i += 2) {
                    //draw the quadrilateral edges
                    float x0 = myPath.get(i).x;
                    float y0 = myPath.get(i).y;
                    canvas.drawCircle(x0, y0, circRadius, pC);
                    //draw the middle points
                    float x1;
                    float y1;
                    // The last corner (index 6 of 8) wraps to index 0 to close the left edge.
                    if (i < myPath.size() - 2) {
                        x1 = myPath.get(i + 2).x;
                        y1 = myPath.get(i + 2).y;
                        float mPx = (x0 + x1) / 2.0f;
                        float mPy = (y0 + y1) / 2.0f;
                        canvas.drawCircle(mPx, mPy, circRadius, pC);
                    } else {
                        x1 = myPath.get(0).x;
                        y1 = myPath.get(0).y;
                        float mPx = (x0 + x1) / 2.0f;
                        float mPy = (y0 + y1) / 2.0f;
                        canvas.drawCircle(mPx, mPy, circRadius, pC);
                    }
                }

        }

        //On touching the screen
        @NonNull
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // On a move, finds the nearest of the eight points. A midpoint drags its whole edge
            // across (1 top and 5 bottom vertically, 3 right and 7 left horizontally); a corner
            // moves freely and its two neighbouring midpoints follow. Corners that leave the image
            // bounds revert to their positions from the start of this event.
            float touchX = event.getX();
            float touchY = event.getY();

            PointF touched = new PointF(touchX, touchY);

            // Snapshots taken before anything changes, so each event can roll a stray corner back
            // one step.
            old0 = new PointF(myPath.get(0).x, myPath.get(0).y);
            old2 = new PointF(myPath.get(2).x, myPath.get(2).y);
            old4 = new PointF(myPath.get(4).x, myPath.get(4).y);
            old6 = new PointF(myPath.get(6).x, myPath.get(6).y);

            switch (event.getAction()) {

                // Returning true for the down event keeps later move and up events coming to this
                // view.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE: {

                    PointF tmpPt_1_0;
                    PointF tmpPt_1_2;
                    PointF tmpPt_1_4;
                    PointF tmpPt_1_6;

                    PointF tmpPt_0_0;
                    PointF tmpPt_0_2;
                    PointF tmpPt_0_4;
                    PointF tmpPt_0_6;

                    Vector<Float> res = new Vector<Float>();

                    // Distance from the touch to every point, stored by index.
                    for (int i = 0; i < myPath.size(); i++) {
                        float distance = (float) (Math.sqrt(Math.pow((touched.x - myPath.get(i).x), 2) + Math.pow((touched.y - myPath.get(i).y), 2)));
                        res.add(i, distance);
                    }

                    // The second pass keeps the last index reaching the minimum, so ties go to the
                    // higher index: equal distances at 3 and 4 select 4.
                    double smallest = Collections.min(res);
                    for (int k = 0; k < res.size(); k++) {
                        if (res.get(k) <= smallest) {
                            smallest = res.get(k);
                            index = k;
                        }
                    }

                    // Keeps the stored point itself, captured before it is replaced, so the drag
                    // offset below uses its old position.
                    origTouched = myPath.get(index);

                    // Ignored when the nearest point is farther than rad, or the touch x lies
                    // within picFrameDim of the image's left or right bound; with rad 84, a touch
                    // 90 px away does nothing.
                    if (smallest > rad || ((event.getX() <= drawLeft + picFrameDim) || (event.getX() >= w1 - picFrameDim))) {

                        break;//if user taps out of any corners break without any action
                    }

                    selectionMoved = true;

                    // Top midpoint: corners 0 and 2 shift vertically by the drag offset; a
                    // midpoint at y 100 dragged to 120 moves both corners down 20. Side midpoints
                    // 3 and 7 are recomputed from the moved corners.
                    if (index == 1) {

                        tmpPt_1_0 = new PointF(myPath.get(0).x, myPath.get(0).y + (touchY - origTouched.y));
                        tmpPt_1_2 = new PointF(myPath.get(2).x, myPath.get(2).y + (touchY - origTouched.y));

                        tmpPt_0_2 = (new PointF((tmpPt_1_2.x + myPath.get(4).x) / 2.0f, (tmpPt_1_2.y + myPath.get(4).y) / 2.0f));
                        tmpPt_0_6 = (new PointF((tmpPt_1_0.x + myPath.get(6).x) / 2.0f, (tmpPt_1_0.y + myPath.get(6).y) / 2.0f));

                        myPath.set(0, tmpPt_1_0);
                        myPath.set(1, touched);
                        myPath.set(2, tmpPt_1_2);
                        myPath.set(3, tmpPt_0_2);
                        myPath.set(7, tmpPt_0_6);
                    }

                    // Right midpoint: corners 2 and 4 shift horizontally; when the image fills the
                    // screen width (w1 equals deviceWidth) they stop at deviceWidth - picFrameDim.
                    if (index == 3) {

                        tmpPt_1_2 = new PointF(myPath.get(2).x + (touchX - origTouched.x), myPath.get(2).y);
                        tmpPt_1_4 = new PointF(myPath.get(4).x + (touchX - origTouched.x), myPath.get(4).y);

                        tmpPt_0_0 = (new PointF((tmpPt_1_2.x + myPath.get(0).x) / 2.0f, (tmpPt_1_2.y + myPath.get(0).y) / 2.0f));
                        tmpPt_0_4 = (new PointF((tmpPt_1_4.x + myPath.get(6).x) / 2.0f, (tmpPt_1_4.y + myPath.get(6).y) / 2.0f));

                        if (tmpPt_1_2.x > deviceWidth - picFrameDim && w1 == deviceWidth) {
                            tmpPt_1_2.x = deviceWidth - picFrameDim;
                        }
                        if (tmpPt_1_4.x > deviceWidth - picFrameDim && w1 == deviceWidth) {
                            tmpPt_1_4.x = deviceWidth - picFrameDim;
                        }

                        myPath.set(2, tmpPt_1_2);
                        myPath.set(3, touched);
                        myPath.set(4, tmpPt_1_4);
                        myPath.set(1, tmpPt_0_0);
                        myPath.set(5, tmpPt_0_4);
                    }
                    // Bottom midpoint: corners 4 and 6 shift vertically and side midpoints 3 and 7
                    // follow.
                    if (index == 5) {

                        tmpPt_1_4 = new PointF(myPath.get(4).x, myPath.get(4).y + (touchY - origTouched.y));
                        tmpPt_1_6 = new PointF(myPath.get(6).x, myPath.get(6).y + (touchY - origTouched.y));

                        tmpPt_0_2 = (new PointF((tmpPt_1_4.x + myPath.get(2).x) / 2.0f, (tmpPt_1_4.y + myPath.get(2).y) / 2.0f));
                        tmpPt_0_6 = (new PointF((tmpPt_1_6.x + myPath.get(0).x) / 2.0f, (tmpPt_1_6.y + myPath.get(0).y) / 2.0f));

                        myPath.set(4, tmpPt_1_4);
                        myPath.set(5, touched);
                        myPath.set(6, tmpPt_1_6);
                        myPath.set(3, tmpPt_0_2);
                        myPath.set(7, tmpPt_0_6);
                    }

                    // Left midpoint: corners 0 and 6 shift horizontally, stopping at picFrameDim
                    // when the image starts at the left screen edge (drawLeft 0).
                    if (index == 7) {

                        tmpPt_1_0 = new PointF(myPath.get(0).x + (touchX - origTouched.x), myPath.get(0).y);
                        tmpPt_1_6 = new PointF(myPath.get(6).x + (touchX - origTouched.x), myPath.get(6).y);

                        tmpPt_0_2 = (new PointF((tmpPt_1_0.x + myPath.get(2).x) / 2.0f, (tmpPt_1_0.y + myPath.get(2).y) / 2.0f));
                        tmpPt_0_4 = (new PointF((tmpPt_1_6.x + myPath.get(4).x) / 2.0f, (tmpPt_1_6.y + myPath.get(4).y) / 2.0f));

                        if (tmpPt_1_0.x < picFrameDim && drawLeft == 0) {
                            tmpPt_1_0.x = picFrameDim;
                        }
                        if (tmpPt_1_6.x < picFrameDim && drawLeft == 0) {
                            tmpPt_1_6.x = picFrameDim;
                        }

                        myPath.set(0, tmpPt_1_0);
                        myPath.set(7, touched);
                        myPath.set(6, tmpPt_1_6);
                        myPath.set(1, tmpPt_0_2);
                        myPath.set(5, tmpPt_0_4);

                    }

                    path.reset();

                    // A dragged midpoint sits exactly under the finger; a dragged corner moves
                    // there and its midpoints are redone below.
                    myPath.set(index, touched);

                    PointF tmpLeft;
                    PointF tmpRight;

                    // Corners 2 and 4 have both neighbouring midpoints inside the array: corner 2
                    // updates 1 (with corner 0) and 3 (with corner 4). Odd indices match no branch
                    // here.
                    if (index % 2 == 0 && index != 0 && index != 6) {

                        tmpLeft = (new PointF((myPath.get(index - 2).x + myPath.get(index).x) / 2.0f, (myPath.get(index - 2).y + myPath.get(index).y) / 2.0f));
                        tmpRight = (new PointF((myPath.get(index).x + myPath.get(index + 2).x) / 2.0f, (myPath.get(index).y + myPath.get(index + 2).y) / 2.0f));

                        myPath.set(index - 1, tmpLeft);
                        myPath.set(index + 1, tmpRight);
                    } else if (index == 0) {

                        tmpLeft = (new PointF((myPath.get(index).x + myPath.get(index + 2).x) / 2.0f, (myPath.get(index).y + myPath.get(index + 2).y) / 2.0f));
                        tmpRight = (new PointF((myPath.get(index).x + myPath.get(index + 6).x) / 2.0f, (myPath.get(index).y + myPath.get(index + 6).y) / 2.0f));

                        myPath.set(index + 1, tmpLeft);
                        myPath.set(index + 7, tmpRight);
                    } else if (index == 6) {
                        tmpLeft = (new PointF((myPath.get(index).x + myPath.get(index - 2).x) / 2.0f, (myPath.get(index).y + myPath.get(index - 2).y) / 2.0f));
                        tmpRight = (new PointF((myPath.get(index).x + myPath.get(index - 6).x) / 2.0f, (myPath.get(index).y + myPath.get(index - 6).y) / 2.0f));

                        myPath.set(index - 1, tmpLeft);
                        myPath.set(index + 1, tmpRight);
                    }

                    // Keep each corner inside the image bounds, otherwise restore its last valid position
                    if (myPath.get(0).x > w - 2 && myPath.get(0).x < w1 + 2 && myPath.get(0).y > h - 2 && myPath.get(0).y < h1 + 2) {
                        old0 = new PointF(myPath.get(0).x, myPath.get(0).y);
                    } else {
                        myPath.setElementAt(old0, 0);
                    }

                    if (myPath.get(2).x > w - 2 && myPath.get(2).x < w1 + 2 && myPath.get(2).y > h - 2 && myPath.get(2).y < h1 + 2) {
                        old2 = new PointF(myPath.get(2).x, myPath.get(2).y);
                    } else {
                        myPath.setElementAt(old2, 2);
                    }

                    if (myPath.get(4).x > w - 2 && myPath.get(4).x < w1 + 2 && myPath.get(4).y > h - 2 && myPath.get(4).y < h1 + 2) {
                        old4 = new PointF(myPath.get(4).x, myPath.get(4).y);
                    } else {
                        myPath.setElementAt(old4, 4);
                    }

                    if (myPath.get(6).x > w - 2 && myPath.get(6).x < w1 + 2 && myPath.get(6).y > h - 2 && myPath.get(6).y < h1 + 2) {
                        old6 = new PointF(myPath.get(6).x, myPath.get(6).y);
                    } else {
                        myPath.setElementAt(old6, 6);
                    }

                    // A left corner inside that slack is pushed inward: with drawLeft 40 and
                    // picFrameDim 15, x 39 becomes 55. Right corners past w1 are pulled to w1 -
                    // picFrameDim.
                    if (myPath.get(0).x < drawLeft) {
                        myPath.get(0).x = (float) drawLeft + picFrameDim;
                    }
                    if (myPath.get(2).x > w1) {
                        myPath.get(2).x = (float) w1 - picFrameDim;
                    }
                    if (myPath.get(4).x > w1) {
                        myPath.get(4).x = (float) w1 - picFrameDim;
                    }
                    if (myPath.get(6).x < drawLeft) {
                        myPath.get(6).x = (float) drawLeft + picFrameDim;
                    }

                    path.moveTo(myPath.get(0).x, myPath.get(0).y);

                    for (int i = 2; i < myPath.size(); i += 2) {
                        path.lineTo(myPath.get(i).x, myPath.get(i).y);
                    }

                    path.lineTo(myPath.get(0).x, myPath.get(0).y);//so that it connects the last point and the first point
                    c.drawPath(path, paint);

                    // Triggers onDraw, which paints the new outline and handles.
                    invalidate();
                    break;
                }
                // On release every midpoint is rebuilt from its two corners on the UI thread, which
                // also draws and handles touches, and the view is redrawn.
                case MotionEvent.ACTION_UP: {
                    // Called directly with run() rather than on a new thread; the midpoints
                    // recomputed here undo any drift from the per-move updates.
                    Runnable MPts = new Runnable() {
                        public void run() {
                            for (int i = 0; i < myPath.size(); i += 2) {
                                float x0 = myPath.get(i).x;
                                float y0 = myPath.get(i).y;
                                if (i < myPath.size() - 2) {
                                    float x1 = myPath.get(i + 2).x;
                                    float y1 = myPath.get(i + 2).y;
                                    float mPx = (x0 + x1) / 2.0f;
                                    float mPy = (y0 + y1) / 2.0f;
                                    PointF mPts = new PointF(mPx, mPy);
                                    myPath.set(i + 1, mPts);
                                } else {
                                    float x1 = myPath.get(0).x;
                                    float y1 = myPath.get(0).y;
                                    float mPx = (x0 + x1) / 2.0f;
                                    float mPy = (y0 + y1) / 2.0f;
                                    PointF mPts = new PointF(mPx, mPy);
                                    myPath.set(i + 1, mPts);
                                }
                            }
                            path.reset();
                            path.moveTo(myPath.get(0).x, myPath.get(0).y);
                            for (int i = 2; i < myPath.size(); i += 2) {
                                path.lineTo(myPath.get(i).x, myPath.get(i).y);
                            }
                            path.lineTo(myPath.get(0).x, myPath.get(0).y);//to complete the rectangle back again

                            c.drawPath(path, paint);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    invalidate();
                                }
                            });

                        }
                    };
                    MPts.run();
                    // Returning false on release ends this gesture.
                    return false;
                }
                // Other actions, such as cancel, are not handled.
                default:
                    return false;
            }
            return true;// indicate event was handled
        }
    }

    /**
     * Maps the four selected corners from screen coordinates onto bitmap pixels and straightens
     * that quadrilateral into an upright rectangle. Reads indices 0, 2, 4 and 6 of points, so it
     * needs at least seven entries, and width and height must already be set by makeGrid. Clears
     * selectionMoved.
     */
    Bitmap warp(Bitmap image, Vector<PointF> points) {
        // Cleared first, so a later keystone or done only warps again after another drag.
        selectionMoved = false;

        // If the left corners lie right of the right corners, 0 swaps with 2 and 6 with 4; for
        // example corner 0 at x 500 and corner 2 at x 100 trade places. The swap edits the shared
        // PointF objects, so myPath changes too.
        if (points.elementAt(0).x > points.elementAt(2).x || points.elementAt(6).x > points.elementAt(4).x) {
            PointF temp = new PointF(points.elementAt(0).x, points.elementAt(0).y);
            points.elementAt(0).set(points.elementAt(2).x, points.elementAt(2).y);
            points.elementAt(2).set(temp.x, temp.y);
            PointF temp1 = new PointF(points.elementAt(6).x, points.elementAt(6).y);
            points.elementAt(6).set(points.elementAt(4).x, points.elementAt(4).y);
            points.elementAt(4).set(temp1.x, temp1.y);
        }

        // Likewise, if top corners lie below bottom corners, 0 swaps with 6 and 2 with 4.
        if (points.elementAt(0).y > points.elementAt(6).y || points.elementAt(2).y > points.elementAt(4).y) {
            PointF temp = new PointF(points.elementAt(0).x, points.elementAt(0).y);
            points.elementAt(0).set(points.elementAt(6).x, points.elementAt(6).y);
            points.elementAt(6).set(temp.x, temp.y);
            PointF temp1 = new PointF(points.elementAt(2).x, points.elementAt(2).y);
            points.elementAt(2).set(points.elementAt(4).x, points.elementAt(4).y);
            points.elementAt(4).set(temp1.x, temp1.y);
        }

        // p holds the corners top-left, top-right, bottom-right, bottom-left.
        Vector<PointF> p = new Vector<PointF>();
        p.add(points.elementAt(0));
        p.add(points.elementAt(2));
        p.add(points.elementAt(4));
        p.add(points.elementAt(6));

        PointF point1;
        PointF point3;
        PointF point5;
        PointF point7;

        // Subtracts the image's on-screen offset so coordinates start at its top-left; with
        // drawLeft 0, left corners shift by w+5 and right corners by w-10, otherwise all shift by
        // w+picFrameDim. The locals are ordered top-left, bottom-left, bottom-right, top-right,
        // matching the destination order below.
        if (drawLeft == 0) {
            point1 = new PointF(p.get(0).x - ((float) w + 5), p.get(0).y - (float) h);
            point3 = new PointF(p.get(3).x - ((float) w + 5), p.get(3).y - (float) h);
            point5 = new PointF(p.get(2).x - ((float) w - 10), p.get(2).y - (float) h);
            point7 = new PointF(p.get(1).x - ((float) w - 10), p.get(1).y - (float) h);
        } else {
            point1 = new PointF(p.get(0).x - ((float) w + picFrameDim), p.get(0).y - (float) h);
            point3 = new PointF(p.get(3).x - ((float) w + picFrameDim), p.get(3).y - (float) h);
            point5 = new PointF(p.get(2).x - ((float) w + picFrameDim), p.get(2).y - (float) h);
            point7 = new PointF(p.get(1).x - ((float) w + picFrameDim), p.get(1).y - (float) h);
        }

        // Converts screen offsets to bitmap pixels per axis: with width 1080 and a 2160 px image
        // the factor is 2, so an offset of 100 becomes 200.
        PointF g0 = new PointF(point1.x * ((float) image.getWidth() / (float) width), point1.y * ((float) image.getHeight() / (float) height));
        PointF g1 = new PointF(point3.x * ((float) image.getWidth() / (float) width), point3.y * ((float) image.getHeight() / (float) height));
        PointF g2 = new PointF(point5.x * ((float) image.getWidth() / (float) width), point5.y * ((float) image.getHeight() / (float) height));
        PointF g3 = new PointF(point7.x * ((float) image.getWidth() / (float) width), point7.y * ((float) image.getHeight() / (float) height));

        p.clear();

        // Output height is the longer of the left and right edges, and width the longer of the top
        // and bottom edges; top 1000 and bottom 900 give width 1000.
        float resultHeight = (float) Math.max(Math.sqrt(Math.pow(g0.x - g1.x, 2) + Math.pow(g0.y - g1.y, 2)), Math.sqrt(Math.pow(g3.x - g2.x, 2) + Math.pow(g3.y - g2.y, 2)));
        float resultWidth = (float) Math.max(Math.sqrt(Math.pow(g0.x - g3.x, 2) + Math.pow(g0.y - g3.y, 2)), Math.sqrt(Math.pow(g1.x - g2.x, 2) + Math.pow(g1.y - g2.y, 2)));

        Mat inputMat = new Mat();
        Utils.bitmapToMat(image, inputMat);

        Mat outputMat = new Mat();

        // Source order (top-left, bottom-left, bottom-right, top-right) pairs one-to-one with the
        // destination corners (0,0), (0,H), (W,H), (W,0).
        List<PointF> source = new ArrayList<PointF>();
        source.add(g0);
        source.add(g1);
        source.add(g2);
        source.add(g3);

        Mat startM = vec_Point_to_Mat(source);
        source.clear();

        PointF ocvPOut1 = new PointF(0, 0);
        PointF ocvPOut2 = new PointF(0, resultHeight);
        PointF ocvPOut3 = new PointF(resultWidth, resultHeight);
        PointF ocvPOut4 = new PointF(resultWidth, 0);

        List<PointF> dest = new ArrayList<PointF>();
        dest.add(ocvPOut1);
        dest.add(ocvPOut2);
        dest.add(ocvPOut3);
        dest.add(ocvPOut4);

        Mat endM = vec_Point_to_Mat(dest);
        dest.clear();

        // Four point pairs fix the 3x3 homography; warpPerspective applies it with cubic
        // interpolation into a W x H result.
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);
        Imgproc.warpPerspective(inputMat, outputMat, perspectiveTransform, new Size(resultWidth, resultHeight), Imgproc.INTER_CUBIC);

        // The bitmap gets the warped Mat's exact size, as matToBitmap requires.
        Bitmap output = Bitmap.createBitmap(outputMat.cols(), outputMat.rows(),
                Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(outputMat, output);

        // Releasing frees the native Mat memory now instead of waiting for finalization.
        inputMat.release();
        outputMat.release();
        startM.release();
        endM.release();

        return output;
    }

    /**
     * Packs the points as a count x 1 two-channel float Mat with x and y interleaved;
     * [(1,2),(3,4)] becomes {1,2,3,4} in a 2x1 Mat. A null or empty list gives an empty Mat.
     */
    private static Mat vec_Point_to_Mat(List<PointF> pts) {
        int count = (pts != null) ? pts.size() : 0;
        Mat res;
        if (count > 0) {
            res = new Mat(count, 1, CvType.CV_32FC2);
            float buff[] = new float[count * 2];
            for (int i = 0; i < count; i++) {
                PointF p = pts.get(i);
                buff[i * 2] = p.x;
                buff[i * 2 + 1] = p.y;
            }
            res.put(0, 0, buff);
        } else {
            res = new Mat();
        }
        return res;
    }

    /**
     * Rebuilds the selection: clears path and myPath, with startFlagIn false works out where the
     * fitted bitmap sits in the image view and insets the four corners from it, adds midpoints,
     * rescales the image with zoom reset and re-attaches the overlay. With true it reuses the
     * previous static corners.
     */
    private void makeGrid(final boolean startFlagIn) {

        path.reset();
        myPath.clear();
        point2 = new PointF();
        point4 = new PointF();
        point6 = new PointF();
        point8 = new PointF();

        if (!startFlagIn) {
            // A wider bitmap is letterboxed top and bottom: 4000x3000 (ratio 1.333) in a 1080x1500
            // view (ratio 0.72) gives drawHeight 0.72/1.333*1500 = 810, drawTop (1500-810)/2 = 345
            // and drawLeft 0.
            double bitmapRatio = (double) bitmap.getWidth() / bitmap.getHeight();
            double imageViewRatio = (double) mImageView.getWidth() / mImageView.getHeight();
            if (bitmapRatio > imageViewRatio) {
                drawLeft = 0;
                drawHeight = (imageViewRatio / bitmapRatio) * mImageView.getHeight();
                drawTop = (mImageView.getHeight() - drawHeight) / 2;
                width = deviceWidth;
                height = drawHeight;
            } else {
                drawTop = 0;
                drawWidth = (bitmapRatio / imageViewRatio) * mImageView.getWidth();
                drawLeft = (mImageView.getWidth() - drawWidth) / 2;
                width = drawWidth;
                height = mImageView.getHeight();
            }

            w = drawLeft;
            // w1 mirrors drawLeft from the screen's right edge; h1 mirrors drawTop from the view's
            // bottom.
            w1 = deviceWidth - w;
            h = drawTop;
            h1 = mImageView.getHeight() - h;

            // Corners are inset by picFrameDim horizontally only; vertically they sit on the
            // image's top and bottom bounds.
            point1 = new PointF((float) w + picFrameDim, (float) Math.abs(h));
            point3 = new PointF((float) w1 - picFrameDim, (float) Math.abs(h));
            point5 = new PointF((float) w1 - picFrameDim, (float) h1);
            point7 = new PointF((float) w + picFrameDim, (float) h1);
        }

        // Each midpoint is the average of its two corners, matching the odd-index rule that onDraw
        // and the release handler keep.
        point2.x = (point1.x + point3.x) / 2.0f;
        point2.y = (point1.y + point3.y) / 2.0f;
        point4.x = (point3.x + point5.x) / 2.0f;
        point4.y = (point3.y + point5.y) / 2.0f;
        point6.x = (point5.x + point7.x) / 2.0f;
        point6.y = (point5.y + point7.y) / 2.0f;
        point8.x = (point7.x + point1.x) / 2.0f;
        point8.y = (point7.y + point1.y) / 2.0f;

        myPath.add(point1);
        myPath.add(point2);
        myPath.add(point3);
        myPath.add(point4);
        myPath.add(point5);
        myPath.add(point6);
        myPath.add(point7);
        myPath.add(point8);

        // cropCheck true resets the zoom so the overlay lines up with the unzoomed image.
        scaleToActualAspectRatio1(bitmap,true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Removing first means the overlay is never added twice, since addView rejects a
                // child that already has a parent.
                root.removeView(drawView);
                root.addView(drawView, Params);
            }
        });
    }


    /**
     * Scale the bitmap to fit the device width and show it in the image view.
     *
     * @param bitmap The bitmap to set.
     */
    private void scaleToActualAspectRatio1(Bitmap bitmap,boolean cropCheck) {

        // A null bitmap leaves the image view unchanged.
        if (bitmap != null) {
            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();
            // deviceWidth is passed in as the dp argument, so 1080 at density 3.0 gives a bound of
            // 3240.
            int boundingDim = this.dpToPx(deviceWidth);

            // Both factors become the smaller one so each side fits the bound: 4000x3000 with
            // bound 3240 gives dx 0.81 and dy 1.08, so both use 0.81 for 3240x2430.
            float dx = boundingDim / (float) bmWidth;
            float dy = boundingDim / (float) bmHeight;

            // Scale by the smaller dimension so it will fit.
            if (dx <= dy) {
                dy = dx;
            } else {
                dx = dy;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(dx, dy);

            // The last argument turns on filtering, smoothing the scaled pixels.
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bmWidth, bmHeight, matrix, true);

            final BitmapDrawable result = new BitmapDrawable(scaledBitmap);

            // Side margins of picFrameDim leave room for the handles at the image's left and
            // right.
            lp.setMargins(picFrameDim, 0, picFrameDim, 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Zoom is reset only when called from makeGrid, so undo and rotate keep the
                    // current zoom.
                    if (cropCheck) {
                        mImageView.resetZoom();
                    }

                    mImageView.setLayoutParams(lp);
                    mImageView.setImageDrawable(result);
                }
            });

        }
    }

    /**
     * Converts dp to px.
     *
     * @param dp The dp to convert to px.
     * @return The converted px.
     */
    private int dpToPx(int dp) {
        // Multiplies by the display density and rounds: 1080 at density 2.75 gives 2970.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
