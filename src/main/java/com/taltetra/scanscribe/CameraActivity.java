package com.taltetra.scanscribe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Asks the camera for a picture into Utilities.getOutputMediaFile() and opens EditActivity with
 * it. EditActivity finishes this screen through fa when launchingVal is set.
 */
public class CameraActivity extends Activity {
    public static boolean launchingVal = false;
    public static Activity fa;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = this;
        photoFile = Utilities.getOutputMediaFile();
        if (savedInstanceState == null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, EditActivity.ACTION_TAKE_PHOTO_B);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EditActivity.ACTION_TAKE_PHOTO_B && resultCode == RESULT_OK) {
            launchingVal = true;
            Intent nextScreen = new Intent(getApplicationContext(), EditActivity.class);
            nextScreen.putExtra("Choose", EditActivity.ACTION_TAKE_PHOTO_B);
            nextScreen.putExtra("CameraPath", photoFile.getAbsolutePath());
            startActivity(nextScreen);
        } else {
            finish();
        }
    }
}
