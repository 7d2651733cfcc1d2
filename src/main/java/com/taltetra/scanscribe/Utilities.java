package com.taltetra.scanscribe;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Utilities{
    /**
     * This returns the same IMG_test.PNG path in "Scan & Scribe" on external storage on every
     * call. It returns null only when a missing directory cannot be created, and the file itself
     * is never created here.
     */
    public static File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Scan & Scribe");
        // This location works best if you want the created images to be shared
        // between applications.

        // Create the storage directory if it does not exist
        File mediaFile;
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                mediaFile = null;
            }
            else {
                // Create a media file name
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_test.PNG");
            }
        }
        else {
            // Create a media file name
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_test.PNG");
        }
        return mediaFile;
    }
}
