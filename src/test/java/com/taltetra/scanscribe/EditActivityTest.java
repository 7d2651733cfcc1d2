package com.taltetra.scanscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Getting an image from the camera or the gallery, and editing it. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A white page with the given lines of black text. */
    static Bitmap page(int width, int height, String... lines) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(56);
        for (int i = 0; i < lines.length; i++) {
            new Canvas(image).drawText(lines[i], 40, 90 + 90 * i, paint);
        }
        return image;
    }

    static File imageFile(String name, Bitmap image) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks the file from the launcher's gallery and opens the edit screen with it. */
    static EditActivity editFromGallery(File file) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        Intent content = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.PICK_FROM_FILE, edit.getIntExtra("Choose", 0));
        return Robolectric.buildActivity(EditActivity.class, edit).setup().get();
    }

    static void press(EditActivity edit, int button, BooleanSupplier done) throws InterruptedException {
        edit.findViewById(button).performClick();
        waitFor(done);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void cameraPhotoOpensTheEditScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCamera).performClick();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Utilities.getOutputMediaFile().getPath(), output.getPath());

        // The camera writes its photo to the given file and answers.
        imageFile("Scan & Scribe/IMG_test.PNG", page(400, 300));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent editIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditActivity.ACTION_TAKE_PHOTO_B, editIntent.getIntExtra("Choose", 0));
        Robolectric.buildActivity(EditActivity.class, editIntent).setup();

        assertEquals(400, EditActivity.bitmap.getWidth());
        assertEquals(300, EditActivity.bitmap.getHeight());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cancelledCameraClosesItsScreen() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void imageThatCannotBeOpenedClosesTheEditScreen() throws Exception {
        editFromGallery(imageFile("pick.png", page(400, 300)));
        EditActivity edit = editFromGallery(new File(Environment.getExternalStorageDirectory(), "missing.png"));
        assertTrue(edit.isFinishing());
        assertEquals("Unable to open the image", ShadowToast.getTextOfLatestToast());
        assertNull(EditActivity.bitmap);
    }

    @Test
    public void galleryImageRotatesAndUndoes() throws Exception {
        EditActivity edit = editFromGallery(imageFile("pick.png", page(400, 300)));
        Bitmap original = EditActivity.bitmap;
        assertEquals(400, original.getWidth());

        // The rotation has ended once the upright image shows and the buttons are back on.
        TouchImageView image = (TouchImageView) edit.findViewById(R.id.imgview);
        press(edit, R.id.btnRotateRight, () -> EditActivity.bitmap != original);
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicHeight() > image.getDrawable().getIntrinsicWidth()
                && edit.findViewById(R.id.btnRotateRight).isEnabled());
        assertEquals(300, EditActivity.bitmap.getWidth());
        assertEquals(400, EditActivity.bitmap.getHeight());

        // After a second the selection shows; the first Load original hides it, the next undoes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ViewGroup root = (ViewGroup) edit.findViewById(R.id.dyn_layout_img);
        assertEquals(2, root.getChildCount());
        Bitmap rotated = EditActivity.bitmap;
        press(edit, R.id.btnLoadOrg, () -> root.getChildCount() == 1);
        assertSame(rotated, EditActivity.bitmap);
        press(edit, R.id.btnLoadOrg, () -> EditActivity.bitmap == original);

        View labels = edit.findViewById(R.id.dyn_layout_bot_text);
        edit.findViewById(R.id.btnShow).performClick();
        assertEquals(View.VISIBLE, labels.getVisibility());
        edit.findViewById(R.id.btnShow).performClick();
        assertEquals(View.GONE, labels.getVisibility());
    }

    @Test
    public void movedSelectionIsWarpedByKeystone() throws Exception {
        EditActivity edit = editFromGallery(imageFile("pick.png", page(600, 400)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ViewGroup root = (ViewGroup) edit.findViewById(R.id.dyn_layout_img);
        View selection = root.getChildAt(1);

        // Drag the top edge down, in steps a finger can follow, then the bottom-right corner in.
        View image = edit.findViewById(R.id.imgview);
        drag(selection, handle(edit, 1), 0, 15);
        drag(selection, handle(edit, 4), -15, -15);
        assertEquals(handle(edit, 2).y, handle(edit, 0).y, 0.01);

        Bitmap before = EditActivity.bitmap;
        press(edit, R.id.btnKeyStone, () -> EditActivity.bitmap != before);
        assertTrue(EditActivity.bitmap.getWidth() < 600);
        assertTrue(EditActivity.bitmap.getHeight() < 400);
        waitFor(() -> root.getChildCount() == 1);
        assertTrue(image.isShown());
    }

    @Test
    public void keystoneCropsToTheZoomedPart() throws Exception {
        EditActivity edit = editFromGallery(imageFile("pick.png", page(600, 400)));
        TouchImageView image = (TouchImageView) edit.findViewById(R.id.imgview);
        shadowOf(Looper.getMainLooper()).idle();

        // Pinch outwards around the image's centre.
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        pinch(image, cx, cy, 100, 200);
        assertTrue(image.isZoomed());
        RectF zoomed = image.getZoomedRect();
        assertTrue(zoomed.width() < 0.9f);

        press(edit, R.id.btnKeyStone, () -> EditActivity.bitmap.getWidth() < 600);
        assertEquals(Math.round(zoomed.width() * 600), EditActivity.bitmap.getWidth(), 1);
        assertEquals(Math.round(zoomed.height() * 400), EditActivity.bitmap.getHeight(), 1);
    }

    @Test
    public void doneOpensTheOcrScreenWithTheEditedImage() throws Exception {
        EditActivity edit = editFromGallery(imageFile("pick.png", page(600, 400)));
        edit.findViewById(R.id.btnDone).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(PerformOcr.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(PerformOcr.class, next).setup();
        assertSame(EditActivity.bitmap, PerformOcr.bitmap);

        edit.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        edit.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(edit.isFinishing());
    }

    static void drag(View selection, PointF from, float dx, float dy) {
        touch(selection, MotionEvent.ACTION_DOWN, from.x, from.y);
        for (int step = 1; step <= 4; step++) {
            touch(selection, MotionEvent.ACTION_MOVE, from.x + dx * step, from.y + dy * step);
        }
        touch(selection, MotionEvent.ACTION_UP, from.x + dx * 4, from.y + dy * 4);
    }

    @SuppressWarnings("unchecked")
    static PointF handle(EditActivity edit, int index) throws Exception {
        java.lang.reflect.Field path = EditActivity.class.getDeclaredField("myPath");
        path.setAccessible(true);
        return ((java.util.Vector<PointF>) path.get(null)).get(index);
    }

    static void pinch(View view, float cx, float cy, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        float[] spans = {from, from + (to - from) / 2, to};
        view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, props, 1, cx, cy, from));
        view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 2, cx, cy, from));
        for (float span : spans) {
            view.dispatchTouchEvent(pointers(t += 20, MotionEvent.ACTION_MOVE, props, 2, cx, cy, span));
        }
        view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 2, cx, cy, to));
        view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_UP, props, 1, cx, cy, to));
    }

    static MotionEvent pointers(long t, int action, MotionEvent.PointerProperties[] props, int count, float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span : span) / 2;
            coords[i].y = cy + (i == 0 ? -span : span) / 2;
        }
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
