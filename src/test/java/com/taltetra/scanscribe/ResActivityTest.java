package com.taltetra.scanscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6: handwritten OCR and its result screen. Each test draws a page, hands it on as
 * EditActivity does, presses PerformOcr's Handwritten button and opens the ResActivity it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ResActivityTest {

    private static final String LINE1 = "The quick brown fox";

    @Before
    public void launchTheApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void handwrittenOcrFillsTheEditorShadesUnsureWordsAndOkAcceptsOne() throws Exception {
        ResActivity res = openResult(LINE1, "jumps ovr xqzkv");
        EditText editor = (EditText) res.findViewById(R.id.outputText);
        String text = editor.getText().toString();

        // The words, a line break after the first line, one distance and one word image per word.
        assertTrue(text, text.startsWith(LINE1 + "\njumps "));
        assertEquals(2, text.split("\n").length);
        List<String> words = Arrays.asList(text.split("\\s+"));
        assertEquals(words, res.outputText1D);
        assertEquals(words.size(), res.editDistance1D.size());
        assertEquals(words.size(), res.sepWords1D.size());
        assertTrue(res.sepWords1D.stream().allMatch(m -> m.cols() > 0 && m.rows() > 0));
        assertNotNull(((ImageView) res.findViewById(R.id.imageView)).getDrawable());
        assertFalse(res.progressBar.isShowing());
        assertEquals(View.GONE, res.findViewById(R.id.pbLoading).getVisibility());

        // Only words at distance 3 or more are shaded, darkest; the gibberish word is one of them.
        String unsure = words.get(words.size() - 1);
        assertEquals(shadesFor(res, 3), shades(editor));
        assertTrue(shades(editor).contains(unsure + "#aaff4e4e"));

        // Controls and the first four menu items are enabled.
        assertTrue(editor.isEnabled() && res.findViewById(R.id.btnOk).isEnabled());
        assertTrue(res.findViewById(R.id.ed1).isEnabled() && res.findViewById(R.id.ed3).isEnabled());
        Menu menu = menu(res);
        for (int i = 0; i < 4; i++) assertTrue(menu.getItem(i).isEnabled());

        // Distance 1+ shades more words, lighter by distance; 3+ goes back.
        List<String> at3 = shades(editor);
        res.findViewById(R.id.ed1).performClick();
        waitFor(() -> !shades(editor).equals(at3));
        assertEquals(shadesFor(res, 1), shades(editor));
        assertTrue(shades(editor).size() > at3.size());
        res.findViewById(R.id.ed3).performClick();
        waitFor(() -> shades(editor).equals(at3));

        // OK accepts the word at the cursor: its distance drops to 0 and its shade goes.
        editor.setSelection(text.lastIndexOf(unsure) + 2);
        res.findViewById(R.id.btnOk).performClick();
        waitFor(() -> shades(editor).size() < at3.size());
        assertEquals(0, (int) res.editDistance1D.get(words.size() - 1));
        assertFalse(shades(editor).toString().contains(unsure + "#"));
        assertEquals(text, editor.getText().toString());

        // Tapping a word shows its image; a word whose image is empty shows none.
        ImageView wordImage = (ImageView) res.findViewById(R.id.imageView);
        editor.setSelection(text.indexOf(words.get(1)) + 1);
        editor.performClick();
        waitFor(() -> ((BitmapDrawable) wordImage.getDrawable()).getBitmap().getWidth() == res.sepWords1D.get(1).cols());
        res.sepWords1D.set(0, new Mat());
        editor.setSelection(1);
        editor.performClick();
        assertNull(wordImage.getDrawable());

        // An empty word image from the engine still takes its slot, so the next word keeps its own.
        int n = res.sepWords1D.size();
        res.appWords[n] = new Mat();
        res.appWords[n + 1] = res.sepWords1D.get(1);
        res.setImage(n);
        res.setImage(n + 1);
        assertSame(res.appWords[n + 1], res.sepWords1D.get(n + 1));
    }

    @Test
    public void blankPageShowsTheErrorDialogWhoseSendMailsTheReportAndCancelCloses() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/*"), mail);

        ResActivity res = openResult();
        shadowOf(res).getNextStartedActivityForResult(); // the voice-data check
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) error.findViewById(R.id.textView)).getText().toString().startsWith("Something went wrong"));
        assertFalse(res.findViewById(R.id.outputText).isEnabled());
        assertFalse(menu(res).getItem(0).isEnabled());

        press(error, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(res).getNextStartedActivity();
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals("Android: Crash Report", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Exception Flag: 1"));

        press(error, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(res.isFinishing());
    }

    @Test
    public void saveWritesTextThumbnailAndPrefsMarksEditsOverwritesAndNumbersAClash() throws Exception {
        ResActivity res = openResult(LINE1);
        EditText editor = (EditText) res.findViewById(R.id.outputText);
        String text = editor.getText().toString();
        File dir = new File(Environment.getExternalStorageDirectory(), "Scan & Scribe");

        // An empty name saves as Untitled.
        press(save(res), DialogInterface.BUTTON_POSITIVE);
        assertEquals(text, read(new File(dir, "TextOutputs/Untitled.txt")));
        waitFor(() -> new File(dir, "Thumbs/Untitled.JPEG").length() > 0);
        assertTrue(res.getSharedPreferences("prefSave", 0).contains("Untitled"));
        assertEquals("Untitled", title(res));

        // An edit marks the title; a later save overwrites the file without asking.
        editor.append(" jumps");
        assertEquals("*Untitled", title(res));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        save(res);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Untitled", title(res));
        assertEquals(text + " jumps", read(new File(dir, "TextOutputs/Untitled.txt")));

        // A new result saved under the same name, answered No, gets a numbered name.
        ResActivity again = Robolectric.buildActivity(ResActivity.class, res.getIntent()).setup().get();
        EditText editor2 = (EditText) again.findViewById(R.id.outputText);
        waitFor(() -> editor2.isEnabled());
        press(save(again), DialogInterface.BUTTON_POSITIVE);
        AlertDialog clash = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) clash.findViewById(R.id.textView)).getText().toString().contains("already exists"));
        press(clash, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(editor2.getText().toString(), read(new File(dir, "TextOutputs/Untitled (1).txt")));
        assertEquals(text + " jumps", read(new File(dir, "TextOutputs/Untitled.txt")));
        assertTrue(res.getSharedPreferences("prefSave", 0).contains("Untitled (1)"));
        waitFor(() -> new File(dir, "Thumbs/Untitled (1).JPEG").length() > 0);
    }

    @Test
    public void failedSaveIsReportedAndAClashIsNumberedPastEveryTakenName() throws Exception {
        ResActivity res = openResult(LINE1);
        String text = ((EditText) res.findViewById(R.id.outputText)).getText().toString();
        File dir = new File(Environment.getExternalStorageDirectory(), "Scan & Scribe/TextOutputs");

        // The saved file can no longer be written: the user is told, and the next save asks for a name.
        AlertDialog prompt = save(res);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        File untitled = new File(dir, "Untitled.txt");
        assertTrue(untitled.delete() && untitled.mkdir());
        save(res);
        waitFor(() -> "File could not be saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Result", title(res));

        // A clash is numbered past every taken name, in whatever order the folder lists them.
        String[] taken = {"Notes.txt", "Notes (1).txt", "Notes (2).txt", "Notes (3).txt"};
        for (String name : taken) Files.write(new File(dir, name).toPath(), "kept".getBytes("UTF-8"));
        AlertDialog ask = save(res);
        assertNotSame(prompt, ask);
        ((EditText) ask.findViewById(R.id.userInput)).setText("Notes");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(text, read(new File(dir, "Notes (4).txt")));
        for (String name : taken) assertEquals("kept", read(new File(dir, name)));
    }

    @Test
    public void shareReadAloudReportAndShowImageMenuItems() throws Exception {
        ResActivity res = openResult(LINE1);
        String text = ((EditText) res.findViewById(R.id.outputText)).getText().toString();
        Menu menu = menu(res);

        // Share: a chooser around ACTION_SEND with the editor's text.
        IntentForResult ttsCheck = shadowOf(res).getNextStartedActivityForResult();
        res.onOptionsItemSelected(menu.findItem(R.id.action_send_res));
        Intent chooser = shadowOf(res).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        // With no speech engine, as when the voice-data check fails, play does nothing.
        shadowOf(res).receiveResult(ttsCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(res).getNextStartedActivity().getAction());
        assertTrue(res.onOptionsItemSelected(menu.findItem(R.id.action_play)));

        // Read aloud: the voice-data check passes, the engine starts and speaks the text (here it
        // starts and finishes at once, and the end stops it). While an utterance plays the item
        // shows the stop icon, and the speaker again when it is done.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheck.intent.getAction());
        shadowOf(res).receiveResult(ttsCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        res.onOptionsItemSelected(menu.findItem(R.id.action_play));
        waitFor(() -> true);
        assertEquals(text, tts.getLastSpokenText());
        assertTrue(tts.isStopped());
        tts.getUtteranceProgressListener().onStart("UniqueID");
        waitFor(() -> true);
        assertIcon(res, R.drawable.stop_or, menu(res).getItem(2));
        tts.getUtteranceProgressListener().onDone("UniqueID");
        waitFor(() -> true);
        assertIcon(res, R.drawable.speaker, menu(res).getItem(2));

        // Report with no mail client: a toast asks for one.
        res.onOptionsItemSelected(menu.findItem(R.id.action_warning));
        assertEquals("Please install Email client first", ShadowToast.getTextOfLatestToast());

        // Show image: the page with the title Image, text items off; again: back to the text.
        res.onOptionsItemSelected(menu.findItem(R.id.action_showImage));
        waitFor(() -> true);
        assertEquals("Image", title(res));
        assertEquals(View.VISIBLE, res.findViewById(R.id.imgLayout).getVisibility());
        assertEquals(View.GONE, res.findViewById(R.id.textLayout).getVisibility());
        assertFalse(menu(res).getItem(0).isEnabled());
        assertIcon(res, R.drawable.open_doc, menu(res).getItem(4));
        res.onOptionsItemSelected(menu.findItem(R.id.action_showImage));
        waitFor(() -> true);
        assertEquals("Result", title(res));
        assertEquals(View.VISIBLE, res.findViewById(R.id.textLayout).getVisibility());
        assertTrue(menu(res).getItem(0).isEnabled());
    }

    /** Draws the lines on a white page, runs PerformOcr's Handwritten button and waits for the result. */
    private static ResActivity openResult(String... lines) throws Exception {
        Bitmap page = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(60);
        for (int i = 0; i < lines.length; i++) new Canvas(page).drawText(lines[i], 40, 110 + 110 * i, paint);
        EditActivity.bitmap = page;
        PerformOcr performOcr = Robolectric.buildActivity(PerformOcr.class).setup().get();
        performOcr.findViewById(R.id.btnHW).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(performOcr).getNextStartedActivity()) != null);
        assertEquals(ResActivity.class.getName(), next[0].getComponent().getClassName());
        ResActivity res = Robolectric.buildActivity(ResActivity.class, next[0]).setup().get();
        waitFor(() -> res.findViewById(R.id.outputText).isEnabled()
                || ShadowAlertDialog.getLatestAlertDialog() != res.progressBar);
        return res;
    }

    /** Idles the main looper until the condition holds (the OCR and button work run on threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        } while (!done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The options menu the action bar shows. */
    private static Menu menu(ResActivity res) {
        return ((Toolbar) res.findViewById(R.id.action_bar)).getMenu();
    }

    private static AlertDialog save(ResActivity res) {
        res.onOptionsItemSelected(menu(res).findItem(R.id.action_save));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(ResActivity res) {
        return String.valueOf(res.getSupportActionBar().getTitle());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void assertIcon(ResActivity res, int drawable, MenuItem item) {
        Bitmap expected = ((BitmapDrawable) res.getResources().getDrawable(drawable)).getBitmap();
        assertTrue(((BitmapDrawable) item.getIcon()).getBitmap().sameAs(expected));
    }

    /** The editor's shaded words as word#colour, in text order. */
    private static List<String> shades(EditText editor) {
        Spanned s = editor.getText();
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(s::getSpanStart));
        List<String> out = new ArrayList<>();
        for (BackgroundColorSpan span : spans) {
            out.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)) + "#" + Integer.toHexString(span.getBackgroundColor()));
        }
        return out;
    }

    /** The shades the recognised distances call for at a threshold: 3+ dark, 2 medium, 1 light. */
    private static List<String> shadesFor(ResActivity res, int threshold) {
        List<String> out = new ArrayList<>();
        for (int j = 0; j < res.outputText1D.size(); j++) {
            int d = res.editDistance1D.get(j);
            if (d >= threshold) out.add(res.outputText1D.get(j) + (d >= 3 ? "#aaff4e4e" : d == 2 ? "#aaff8484" : "#aaffcbcb"));
        }
        return out;
    }
}
