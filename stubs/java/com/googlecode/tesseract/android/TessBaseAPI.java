// Stand-in for tess-two's TessBaseAPI, whose Android-only natives can't load here: hands the image
// to this machine's Tesseract program (Debian's tesseract-ocr) and returns the text it reads.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {
    private String language;
    private File tessdata;
    private Bitmap image;

    /** Uses datapath/tessdata when it holds the language's data, else the machine's own data. */
    public boolean init(String datapath, String language) {
        this.language = language;
        File dir = new File(datapath, "tessdata");
        // Unlike tess-two, which fails init when datapath/tessdata lacks the language data, this
        // stub falls back to the machine's data and always returns true.
        tessdata = new File(dir, language + ".traineddata").exists() ? dir : null;
        return true;
    }

    public void setImage(Bitmap bmp) {
        image = bmp;
    }

    public String getUTF8Text() {
        File png = null;
        try {
            png = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add("tesseract");
            cmd.add(png.getPath());
            cmd.add("stdout");
            cmd.add("-l");
            cmd.add(language);
            if (tessdata != null) {
                cmd.add("--tessdata-dir");
                cmd.add(tessdata.getPath());
            }
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            process.waitFor();
            return text.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Tesseract failed", e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }
}
