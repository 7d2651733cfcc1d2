/*
 * Robolectric tests that drive the app through its own screens: a fresh MainActivity's Settings
 * menu item opens Settings, whose list rows start either OcrSettings or Legal, and Legal in turn
 * can start the Tips screen. The follow helper takes the intent the previous screen just queued
 * and builds the next screen from it, so each click must come before the matching follow. OCR
 * choices are read back from the "MyPref" preferences and the rate prompt is steered by seeding
 * the "apprater" preferences. Commit writes those before the next launch reads them.
 */
package com.taltetra.scanscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: Settings, OCR settings, About and Legal, Tips and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Follows the activity's next started intent, which must name {@code next}, and builds that screen. */
    private static <T extends Activity> T follow(Activity from, Class<T> next) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the next
        // started screen, not this one again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Building from the real intent hands the new screen its extras, such as Legal's "flag".
        T activity = Robolectric.buildActivity(next, intent).setup().get();
        // Runs work posted to the main looper, so layout and posted tasks are done before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The launcher's Settings menu item opens Settings; entry {@code position} is clicked there. */
    private static Settings clickSettingsEntry(int position) {
        // A new launcher is built on every call, so each test starts from a freshly created
        // Settings screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Settings settings = follow(main, Settings.class);
        ListView list = (ListView) settings.findViewById(R.id.settingsList);
        // getChildAt counts laid-out rows, which match adapter positions only while the list is
        // unscrolled; the id passed is simply the position.
        list.performItemClick(list.getChildAt(position), position, position);
        return settings;
    }

    // --- Settings ---

    @Test
    public void settingsEntriesOpenOcrSettingsTipsAboutAndLegal() {
        // The helper already clicked row 0, and its OcrSettings intent is still queued for the
        // check below.
        Settings settings = clickSettingsEntry(0);
        ListView list = (ListView) settings.findViewById(R.id.settingsList);
        assertEquals(4, list.getCount());
        assertEquals(OcrSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Rows 1 to 3 all open Legal, told apart by flag = position - 1: row 1 (Tips) gives 0, row
        // 2 (About) gives 1 and row 3 (Legal) gives 2, as the later tests confirm.
        for (int position = 1; position < 4; position++) {
            list.performItemClick(list.getChildAt(position), position, position);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Legal.class.getName(), intent.getComponent().getClassName());
            assertEquals(position - 1, intent.getIntExtra("flag", -1));
        }
    }

    // --- OCR settings ---

    @Test
    public void ocrSettingsStoreEachChoiceAtOnceAndShowItOnReturn() {
        // With no stored choices, the screen shows the defaults: F, N, D and a green sample.
        OcrSettings ocr = follow(clickSettingsEntry(0), OcrSettings.class);
        assertTrue(((RadioButton) ocr.findViewById(R.id.edF)).isChecked());
        assertTrue(((RadioButton) ocr.findViewById(R.id.edN)).isChecked());
        assertTrue(((RadioButton) ocr.findViewById(R.id.edD)).isChecked());
        assertEquals("green", sample(ocr));

        ocr.findViewById(R.id.edC).performClick();
        ocr.findViewById(R.id.edAs).performClick();
        ocr.findViewById(R.id.edCon).performClick();
        // No save action runs between the clicks and these reads, so each click must write its
        // value straight away: dictSpeed 0, imageSavingFlag 3, handTypeFlag true.
        SharedPreferences prefs = ocr.getSharedPreferences("MyPref", 0);
        assertEquals(0, prefs.getInt("dictSpeed", -1));
        assertEquals(3, prefs.getInt("imageSavingFlag", -1));
        assertTrue(prefs.getBoolean("handTypeFlag", false));
        assertEquals("blue", sample(ocr));

        // A second screen built without an intent can only get these checks from the stored
        // preferences, which proves the choices persist.
        OcrSettings again = Robolectric.buildActivity(OcrSettings.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.edC)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.edAs)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.edCon)).isChecked());
        assertEquals("blue", sample(again));
    }

    /** The sample's background: blue for connected handwriting, green for disjoint. */
    private static String sample(Activity ocr) {
        // The drawable must be a BitmapDrawable. Pixel (2, 2) sits near the corner, where the
        // background shows.
        Bitmap image = ((BitmapDrawable) ((TouchImageView) ocr.findViewById(R.id.imageHT)).getDrawable()).getBitmap();
        int color = image.getPixel(2, 2);
        // Example: a pure green pixel 0xFF00FF00 has blue 0 and green 255, so it gives "green".
        return Color.blue(color) > Color.green(color) ? "blue" : "green";
    }

    /**
     * The save item starts Settings but leaves this screen open, while the up arrow finishes it.
     */
    @Test
    public void ocrSettingsUpArrowClosesAndSaveItemOpensSettings() {
        OcrSettings ocr = Robolectric.buildActivity(OcrSettings.class).setup().get();
        assertTrue(shadowOf(ocr).clickMenuItem(R.id.action_save));
        assertEquals(Settings.class.getName(), shadowOf(ocr).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ocr.isFinishing());
        assertTrue(shadowOf(ocr).clickMenuItem(android.R.id.home));
        assertTrue(ocr.isFinishing());
    }

    // --- About and Legal ---

    @Test
    public void aboutAndLegalShowTheirTextUnderTheirTitle() {
        // Row 2 sends flag 1. The About text is long, so only a phrase from it is checked.
        Legal about = follow(clickSettingsEntry(2), Legal.class);
        assertEquals("About Us", about.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) about.findViewById(R.id.out)).getText().toString().contains("Kestrel OCR Research Group was established"));

        Legal legal = follow(clickSettingsEntry(3), Legal.class);
        assertEquals("Legal & Privacy", legal.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) legal.findViewById(R.id.out)).getText().toString().startsWith("BY DOWNLOADING OUR MOBILE APPLICATION"));
    }

    // --- Tips ---

    @Test
    public void tipsSwipeToTheNextCardWhoseSettingsLinkOpensOcrSettings() {
        // Row 1 sends flag 0, and that Legal screen starts the Tips screen by itself, so follow
        // reads Tips from Legal's queue without any click.
        Legal legal = follow(clickSettingsEntry(1), Legal.class);
        CircleViewFlowExample tips = follow(legal, CircleViewFlowExample.class);
        ViewFlow flow = (ViewFlow) tips.findViewById(R.id.viewflow);
        CircleFlowIndicator indicator = (CircleFlowIndicator) tips.findViewById(R.id.viewflowindic);
        // All 9 cards are children of the flow at once, and the flow starts on card 0 with no
        // scroll.
        assertEquals(9, flow.getChildCount());
        assertEquals(0, flow.getScrollX());

        long t = SystemClock.uptimeMillis();
        // A leftward drag across 40% of the width in 10 ms steps. For a 480 px flow it goes 384 →
        // 288 → 192.
        float x = flow.getWidth() * 0.8f, y = flow.getHeight() / 2f, to = flow.getWidth() * 0.4f;
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, y, 0));
        // Idling lets the flow finish settling, after which a scroll of exactly one width means
        // card 1 is in view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flow.getWidth(), flow.getScrollX());

        // Draws the indicator into a bitmap so circle centres can be sampled, using the same
        // geometry as its onDraw.
        Bitmap bmp = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bmp));
        float density = tips.getResources().getDisplayMetrics().density, r = 5 * density;
        // The circle row's centre line is paddingTop + r + strokeWidth/2, and the stroke width is
        // density. At density 1 this is paddingTop + 5.5, truncated by the cast.
        int cy = (int) (indicator.getPaddingTop() + r + density / 2);
        int orange = 0xFFE46C0A;
        // Circle i is centred at paddingLeft + r + i·4r. At density 1, page 1's filled circle is
        // at paddingLeft + 25 and page 0's outlined circle is at paddingLeft + 5, where only the
        // ring is orange.
        assertEquals(orange, bmp.getPixel((int) (indicator.getPaddingLeft() + r + 4 * r), cy));
        assertNotEquals(orange, bmp.getPixel((int) (indicator.getPaddingLeft() + r), cy));

        // The subtitle of card 1, the card now in view, must be visible and carry a clickable
        // span.
        TextView below = ((ViewGroup) flow.getChildAt(1)).findViewById(R.id.subTitleBelow);
        assertTrue(below.isShown());
        Spanned text = (Spanned) below.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("settings", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Calling the span directly stands in for a tap. It must start OcrSettings from the Tips
        // screen.
        links[0].onClick(below);
        follow(tips, OcrSettings.class);
    }

    // --- Rate prompt ---

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Reads the same "apprater" file the app writes, through the application context.
     */
    private static SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    /**
     * The prompt needs both a tenth launch and an old enough first-launch date. Each is tested
     * here with the other already met.
     */
    @Test
    public void rateDialogComesOnTheTenthLaunchAndItsRateButtonOpensTheStore() {
        // Launches 1 to 8 only count; the first one stores the first-launch date.
        for (int launch = 1; launch <= 8; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        // Overwrites the stored date with 31 days ago, so on launch 9 only the count is too low,
        // and no dialog has been shown so far.
        rater().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 31 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Launch 10 meets both rules.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's layout root has three children: child 1 is Rate and child 2 is Remind me
        // later.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, content.getChildCount());
        assertEquals("Rate Scan & Scribe", ((TextView) content.getChildAt(1)).getText().toString());
        content.getChildAt(1).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.taltetra.scanscribe", store.getDataString());
        // The -1 default tells a reset to 0 apart from a missing key.
        assertEquals(0, rater().getLong("launch_count", -1));
        assertEquals(0, rater().getLong("date_firstlaunch", -1));
        assertFalse(dialog.isShowing());

        // With no app store for the link, Rate still resets the counters and closes the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Reseeding to 9 and 31 days makes the next launch the tenth again.
        rater().edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 31 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog noStore = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) noStore.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, rater().getLong("launch_count", -1));
        assertFalse(noStore.isShowing());
    }

    @Test
    public void rateDialogWaitsThirtyDaysAndRemindMeLaterStartsOver() {
        // Count 9 plus this launch reaches ten, but a 29-day-old first launch is still too recent,
        // so nothing is shown.
        rater().edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 29 * DAY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Reseeds to a known state, since the launch above changed the count.
        rater().edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 31 * DAY).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Remind me later", ((TextView) content.getChildAt(2)).getText().toString());
        content.getChildAt(2).performClick();
        // Remind me later starts nothing, yet it zeroes both values, so counting and the 30-day
        // wait start over.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, rater().getLong("launch_count", -1));
        assertEquals(0, rater().getLong("date_firstlaunch", -1));
        assertFalse(dialog.isShowing());
    }
}
