/*
 * Settings screen for OCR options, backed by three keys in the private "MyPref" preferences file:
 * dictSpeed (0 or 1), imageSavingFlag (1, 2 or 3) and handTypeFlag (boolean). onCreate and
 * onResume both read the stored values and check the matching radio buttons. Each radio group's
 * listener commits its new choice at once, so nothing waits for the menu's save item. The
 * handwriting choice also swaps a sample image, loaded from the app's assets, into the
 * TouchImageView.
 */
package com.taltetra.scanscribe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.IOException;
import java.io.InputStream;

public class OcrSettings extends ActionBarActivity {
    /**
     * Name of the preferences file that holds dictSpeed, imageSavingFlag and handTypeFlag; it is
     * opened in private mode.
     */
    private String pref="MyPref";
    /**
     * Three groups, one per stored preference; their check-change listeners are the only code here
     * that writes the preferences.
     */
    private RadioGroup speedRange,imageSaving,handwrittingType;
    /**
     * Button pairs and the trio map one-to-one onto stored values: speedC is 0 and speedF is 1,
     * imageN is 1, imageAl is 2 and imageAs is 3, handCon is true and handDis is false.
     */
    private RadioButton speedC,speedF,imageN,imageAl,imageAs,handCon,handDis;

    /**
     * Last values read from SP1; refreshed in onCreate and onResume, never written back from here.
     */
    private int speed;
    private int imageSaveOrNot;
    private boolean handType;
    private TouchImageView im;
    /**
     * Reopened in onResume, and shared with the listeners, which call edit on whatever instance it
     * holds.
     */
    SharedPreferences SP1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.left);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);

        if (actionBarToolbar != null) {
            actionBarToolbar.setTitle("Settings");
            actionBarToolbar.setTitleTextColor(getResources().getColor(R.color.orange));
        }
        im=(TouchImageView)findViewById(R.id.imageHT);
        speedRange=(RadioGroup)findViewById(R.id.speedrange);
        speedC=(RadioButton)findViewById(R.id.edC);
        speedF=(RadioButton)findViewById(R.id.edF);
        imageSaving=(RadioGroup)findViewById(R.id.imagesaving);
        imageN=(RadioButton)findViewById(R.id.edN);
        imageAl=(RadioButton)findViewById(R.id.edAl);
        imageAs=(RadioButton)findViewById(R.id.edAs);
        handwrittingType=(RadioGroup)findViewById(R.id.handwrittingtype);
        handCon=(RadioButton)findViewById(R.id.edCon);
        handDis=(RadioButton)findViewById(R.id.edD);
        SP1 = getSharedPreferences(pref, MODE_PRIVATE);

        // Defaults apply when a key was never saved, so a first run shows speedF, imageN and
        // handDis checked.
        speed=SP1.getInt("dictSpeed",1);
        imageSaveOrNot=SP1.getInt("imageSavingFlag",1);
        handType=SP1.getBoolean("handTypeFlag",false);
        // Only 0 and 1 are matched; any other stored speed leaves both buttons unchecked.
        if(speed==1)
        {
            speedF.setChecked(true);
            speedC.setChecked(false);
        }
        else
        {
            if (speed==0)
            {
                speedC.setChecked(true);
                speedF.setChecked(false);

            }
        }



        // A stored value outside 1 to 3 leaves all three image-saving buttons unchecked.
        if(imageSaveOrNot==1)
        {
            imageN.setChecked(true);
            imageAl.setChecked(false);
            imageAs.setChecked(false);
        }
         else if(imageSaveOrNot==2)
        {
            imageN.setChecked(false);
            imageAl.setChecked(true);
            imageAs.setChecked(false);
        }
        else if(imageSaveOrNot==3)
        {
            imageN.setChecked(false);
            imageAl.setChecked(false);
            imageAs.setChecked(true);
        }


        // onCreate runs on the UI thread, so the posted Runnable runs immediately and sets the
        // sample picture for the stored handwriting type.
        if(handType)
        {
            handCon.setChecked(true);
            handDis.setChecked(false);
            final Bitmap bt= getBitmapFromAssets("connected_handwriting.jpg");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    im.setImageBitmap(bt);
                }
            });
        }
        else if(!handType)
        {
            handCon.setChecked(false);
            handDis.setChecked(true);
            final Bitmap bt= getBitmapFromAssets("disjoint_handwriting.jpg");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    im.setImageBitmap(bt);
                }
            });
        }

        // Listeners are attached only after the initial checks above, so restoring state in
        // onCreate does not write anything back to the preferences.
        speedRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedid) {

                // commit writes synchronously before returning; each branch commits its own value,
                // and an id not listed leaves the preferences unchanged.
                SharedPreferences.Editor editor=SP1.edit();
                switch(checkedid) {
                    case R.id.edC:
                        editor.putInt("dictSpeed",0);
                        editor.commit();
                        break;
                    case R.id.edF:
                        editor.putInt("dictSpeed",1);
                        editor.commit();
                        break;
                }
            }
        });


        imageSaving.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedid) {
                SharedPreferences.Editor editor=SP1.edit();
                switch(checkedid) {
                    case R.id.edN:
                        editor.putInt("imageSavingFlag",1);
                        editor.commit();
                        break;
                    case R.id.edAl:
                        editor.putInt("imageSavingFlag",2);
                        editor.commit();
                        break;
                    case R.id.edAs:
                        editor.putInt("imageSavingFlag",3);
                        editor.commit();
                        break;
                }
            }
        });

        handwrittingType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedid) {

                SharedPreferences.Editor editor=SP1.edit();
                switch(checkedid) {
                    case R.id.edCon:
                        // Stores the flag, then loads the matching sample from assets and shows
                        // it, so the picture tracks the selection.
                        editor.putBoolean("handTypeFlag",true);
                        editor.commit();
                        final Bitmap bt= getBitmapFromAssets("connected_handwriting.jpg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                im.setImageBitmap(bt);
                            }
                        });
                        break;
                    case R.id.edD:
                        editor.putBoolean("handTypeFlag",false);
                        editor.commit();
                        final Bitmap bt1= getBitmapFromAssets("disjoint_handwriting.jpg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                im.setImageBitmap(bt1);
                            }
                        });
                        break;
                }
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ocr_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so both handled items report the event as consumed; other ids fall
        // through to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                // Choices are already committed by the listeners, so this item only opens the
                // Settings activity rather than saving anything itself.
                Intent nextScreen = new Intent(getApplicationContext(), Settings.class);
                startActivity(nextScreen);
                break;
            case android.R.id.home:
                // The up arrow configured in onCreate arrives as android.R.id.home and simply
                // closes this screen.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rereads the preferences so the buttons reflect values changed elsewhere while this
        // screen was in the background.
        SP1 = getSharedPreferences(pref, MODE_PRIVATE);

        speed=SP1.getInt("dictSpeed",1);
        imageSaveOrNot=SP1.getInt("imageSavingFlag",1);
        handType=SP1.getBoolean("handTypeFlag",false);

        // The listeners are already attached at this point, so a check change made here can run
        // them. They then commit the same value that was just read and reload the sample image.
        if(speed==0)
        {
            speedC.setChecked(true);
            speedF.setChecked(false);

        }
        else if(speed==1)
        {
            speedC.setChecked(false);
            speedF.setChecked(true);

        }


        if(imageSaveOrNot==1)
        {
            imageN.setChecked(true);
            imageAl.setChecked(false);
            imageAs.setChecked(false);
        }
        else if(imageSaveOrNot==2)
        {
            imageN.setChecked(false);
            imageAl.setChecked(true);
            imageAs.setChecked(false);
        }
        else if(imageSaveOrNot==3)
        {
            imageN.setChecked(false);
            imageAl.setChecked(false);
            imageAs.setChecked(true);
        }


        // Same image selection as in onCreate; on first creation this runs right after onCreate,
        // so the asset is decoded twice.
        if(handType)
        {
            handCon.setChecked(true);
            handDis.setChecked(false);
            final Bitmap bt= getBitmapFromAssets("connected_handwriting.jpg");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    im.setImageBitmap(bt);
                }
            });
        }
        else if(!handType)
        {
            handCon.setChecked(false);
            handDis.setChecked(true);
            final Bitmap bt= getBitmapFromAssets("disjoint_handwriting.jpg");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    im.setImageBitmap(bt);
                }
            });
        }
    }
    /**
     * Opens the named file from the APK assets and decodes it. If open throws, istr stays null,
     * and BitmapFactory.decodeStream returns null for a null stream, so the caller gets null and
     * setImageBitmap(null) shows no picture.
     */
    public Bitmap getBitmapFromAssets(String imageName){
        InputStream istr=null;
        AssetManager assetManager=getAssets();
        try {
            istr = assetManager.open(imageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decoding happens before closing; the stream is closed only when it was opened, and a
        // failed close is just printed.
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
