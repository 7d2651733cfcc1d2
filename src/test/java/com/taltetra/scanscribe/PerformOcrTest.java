package com.taltetra.scanscribe;

import static com.taltetra.scanscribe.EditActivityTest.editFromGallery;
import static com.taltetra.scanscribe.EditActivityTest.imageFile;
import static com.taltetra.scanscribe.EditActivityTest.page;
import static com.taltetra.scanscribe.EditActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The OCR screen: saving the edited image, and typed OCR. */
@RunWith(RobolectricTestRunner.class)
public class PerformOcrTest {

    /** Opens the OCR screen as a user does: gallery, edit screen, Done. */
    static PerformOcr ocrScreen(File picked) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditActivity edit = editFromGallery(picked);
        edit.findViewById(R.id.btnDone).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PerformOcr.class, shadowOf(edit).getNextStartedActivity()).setup().get();
    }

    static Intent tap(PerformOcr ocr, int button) throws Exception {
        ocr.findViewById(button).performClick();
        waitFor(() -> shadowOf(ocr).peekNextStartedActivity() != null);
        return shadowOf(ocr).getNextStartedActivity();
    }

    @Test
    public void editedImageIsSavedAsTheSettingSays() throws Exception {
        File picked = imageFile("pick.png", page(300, 200));
        File edited = new File(Environment.getExternalStorageDirectory(), "Scan & Scribe/EditedImages");
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);

        settings.edit().putInt("imageSavingFlag", 1).commit();
        ocrScreen(picked);
        waitFor(() -> new File(edited.getParent(), "Image.PNG").exists());
        assertEquals(0, edited.list().length);

        settings.edit().putInt("imageSavingFlag", 2).commit();
        ocrScreen(picked);
        waitFor(() -> edited.list().length == 1);
        assertTrue(edited.listFiles()[0].getName().matches("IMG_\\d{8}_\\d{6}_\\.PNG"));
        edited.listFiles()[0].delete();

        settings.edit().putInt("imageSavingFlag", 3).commit();
        ocrScreen(picked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, edited.list().length);
        ocrScreen(picked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> edited.list().length == 1);
    }

    @Test
    public void typedOcrShowsTheWordsOnTheResultScreen() throws Exception {
        PerformOcr ocr = ocrScreen(imageFile("pick.png", page(900, 260, "The quick brown fox", "jumps over the dog")));
        Intent result = tap(ocr, R.id.btnPrinted);
        assertEquals(TabsActivity.class.getName(), result.getComponent().getClassName());
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, result).setup().get();
        assertEquals("The quick brown fox jumps over the dog", ((TextView) tabs.findViewById(R.id.resultText)).getText().toString());
        assertEquals(8, PerformOcr.outputText.get(0).size());
        assertTrue(ocr.getSharedPreferences("prefs", 0).getBoolean("crashKey", false));

        // A second tap shows the same result without reading the image again.
        PerformOcr.text = "kept";
        assertEquals(TabsActivity.class.getName(), tap(ocr, R.id.btnPrinted).getComponent().getClassName());
        assertEquals(0, PerformOcr.timeTaken);
        assertEquals("kept", PerformOcr.text);
    }

    /** Opens the OCR screen with the given edited image, as the app does when it comes back to it. */
    static PerformOcr reopened(Bitmap edited) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class).setup();
        EditActivity.bitmap = edited;
        return Robolectric.buildActivity(PerformOcr.class).setup().get();
    }

    @Test
    public void tapWithNoImageAsksForOne() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        PerformOcr ocr = reopened(null);
        ocr.findViewById(R.id.btnPrinted).performClick();
        waitFor(() -> "Please Load Image".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(ocr).peekNextStartedActivity() == null);
        assertEquals(new ArrayList<Throwable>(), crashes);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void imageIsShownAtTheScreenWidthOnADenseScreen() {
        RuntimeEnvironment.setQualifiers("xhdpi");
        PerformOcr ocr = reopened(page(600, 400));
        Bitmap shown = ((BitmapDrawable) ((ImageView) ocr.findViewById(R.id.imgview)).getDrawable()).getBitmap();
        assertEquals(ocr.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
    }
}
