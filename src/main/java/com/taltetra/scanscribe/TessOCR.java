package com.taltetra.scanscribe;

import android.graphics.Bitmap;
import android.os.Environment;

import com.googlecode.tesseract.android.TessBaseAPI;

/**
 * Reads typed text from a bitmap with Tesseract's English data.
 */
public class TessOCR {
    private final TessBaseAPI mTess;

    public TessOCR() {
        mTess = new TessBaseAPI();
        // Tesseract looks for tessdata/eng.traineddata under this folder.
        String datapath = Environment.getExternalStorageDirectory() + "/tesseract/";
        mTess.init(datapath, "eng");
    }

    public String getOCRResult(Bitmap bitmap) {
        mTess.setImage(bitmap);
        return mTess.getUTF8Text();
    }
}
