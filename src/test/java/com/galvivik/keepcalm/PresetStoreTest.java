/*
 * Robolectric tests for the online preset screens, run against a local HTTP server that serves
 * files from stubs/presets on the port of the app's preset_store_url. The tests walk the category
 * list (SelectCategoryActivity) into the paged image grid (ScreenSlideActivity), and pickPreset
 * chains their results back into the editor. They also cover the error dialog when the server is
 * stopped, zip unpacking failing on a truncated archive, and a picked background turning into an
 * image that can be dragged, pinched and turned with multi-finger events.
 */
package com.galvivik.keepcalm;

import static com.galvivik.keepcalm.TestSupport.click;
import static com.galvivik.keepcalm.TestSupport.dialog;
import static com.galvivik.keepcalm.TestSupport.idle;
import static com.galvivik.keepcalm.TestSupport.nextStarted;
import static com.galvivik.keepcalm.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvivik.keepcalm.model.Poster;
import com.galvivik.keepcalm.utils.Utils;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.PresetStoreServer;

@RunWith(RobolectricTestRunner.class)
public class PresetStoreTest {
    /**
     * Started before and stopped after every test, so each test sees the same file tree; some
     * tests stop it early to simulate the store being down.
     */
    private PresetStoreServer store;
    private String storeUrl;

    @Before
    public void startStore() throws IOException {
        // Picasso gets its context from this provider, so it must be set up before any screen
        // loads thumbnails.
        Robolectric.setupContentProvider(PicassoProvider.class);
        storeUrl = RuntimeEnvironment.getApplication().getString(R.string.preset_store_url);
        // The port comes from the configured store URL, so the app's own requests reach this
        // server without any change to the app.
        store = new PresetStoreServer(Uri.parse(storeUrl).getPort(), new File("stubs/presets"));
        store.start();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    /**
     * The list counts as loaded once it has no header views and at least one row; tests must not
     * read rows before that.
     */
    private static ListView categoryList(SelectCategoryActivity categories) {
        ListView list = categories.findViewById(R.id.list_categories);
        waitUntil(() -> list.getHeaderViewsCount() == 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * Polls the slide screen's fragments for the page with this number whose view and grid adapter
     * both exist. A one-element array is used because the lambda cannot assign a local.
     */
    private static GridView page(ScreenSlideActivity slide, int number) {
        GridView[] grid = new GridView[1];
        waitUntil(() -> {
            for (Fragment fragment : slide.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ScreenSlidePageFragment && ((ScreenSlidePageFragment) fragment).getPageNumber() == number
                        && fragment.getView() != null) {
                    grid[0] = fragment.getView().findViewById(R.id.gridView);
                }
            }
            return grid[0] != null && grid[0].getAdapter() != null;
        });
        return grid[0];
    }

    /**
     * Walks the category list and the pages as the user does, and answers the editor with the
     * category screen's result.
     */
    private static void pickPreset(PosterActivity poster, Intent categoryIntent, int category, int image) {
        // The category screen is built from the exact intent the editor started, so its result can
        // be sent back as the answer to that request.
        SelectCategoryActivity categories = Robolectric.buildActivity(SelectCategoryActivity.class, categoryIntent).setup().get();
        categoryList(categories).performItemClick(null, category, category);
        // The slide screen is built from the intent the category screen started when the row was
        // tapped.
        Intent slideIntent = nextStarted(categories);
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class, slideIntent).setup().get();
        page(slide, 0).performItemClick(null, image, image);
        waitUntil(slide::isFinishing);
        // The slide's result is handed to the category screen, which must then finish; its own
        // result is then handed to the editor.
        shadowOf(categories).receiveResult(slideIntent, shadowOf(slide).getResultCode(), shadowOf(slide).getResultIntent());
        assertTrue(categories.isFinishing());
        shadowOf(poster).receiveResult(categoryIntent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
    }

    @Test
    public void listsTheCategoriesWithThumbnailsAndCounts() {
        // With the stub files, background has 2 categories, and the first is "plain" with 40
        // images. Each category's thumbnail is cached as <name>.png in the cache directory.
        Intent intent = new Intent().putExtra("type", "background");
        SelectCategoryActivity categories = Robolectric.buildActivity(SelectCategoryActivity.class, intent).setup().get();
        ListView list = categoryList(categories);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("plain", ((TextView) row.findViewById(R.id.txtCategory)).getText().toString());
        assertEquals("(40)", ((TextView) row.findViewById(R.id.txtNumberOfImg)).getText().toString());
        File cache = categories.getCacheDir();
        waitUntil(() -> new File(cache, "plain.png").exists() && new File(cache, "shapes.png").exists());
    }

    @Test
    public void storeDownShowsTheError() {
        // Stopped before the screen starts, so its first request fails and rapanui_error1 is shown
        // in genericDialog.
        store.stop();
        Intent intent = new Intent().putExtra("type", "foreground");
        SelectCategoryActivity categories = Robolectric.buildActivity(SelectCategoryActivity.class, intent).setup().get();
        waitUntil(() -> categories.getSupportFragmentManager().findFragmentByTag("genericDialog") != null);
        assertEquals(categories.getString(R.string.rapanui_error1),
                ((TextView) dialog(categories, "genericDialog").findViewById(R.id.txtMain)).getText().toString());
    }

    @Test
    public void pagesOf32ImagesReturnTheTappedImage() {
        // Category index 0 (plain, 40 images) is split into pages of 32, so the grids hold 32 and
        // 8 and there are 2 dots. Thumbnails are cached under one-based two-digit names.
        Intent intent = new Intent().putExtra("type", "background").putExtra("index", 0);
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class, intent).setup().get();
        ViewGroup dots = slide.findViewById(R.id.ly_dots_cotainer);
        waitUntil(() -> dots.getChildCount() == 2);
        assertEquals(32, page(slide, 0).getAdapter().getCount());
        assertEquals(8, page(slide, 1).getAdapter().getCount());
        File cache = slide.getCacheDir();
        waitUntil(() -> new File(cache, "plain_01.png").exists() && new File(cache, "plain_32.png").exists());

        // Grid positions are zero-based and file names one-based, so position 3 returns the
        // full-size URL of plain_04.png.
        page(slide, 0).performItemClick(null, 3, 3);
        waitUntil(slide::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(slide).getResultCode());
        assertEquals(storeUrl + "full/background/plain/plain_04.png",
                shadowOf(slide).getResultIntent().getStringExtra("PRESET_IMAGE"));
    }

    @Test
    public void storeDownOnThePagesShowsTheErrorAndNoMenu() {
        store.stop();
        Intent intent = new Intent().putExtra("type", "background").putExtra("index", 0);
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class, intent).setup().get();
        waitUntil(() -> slide.getSupportFragmentManager().findFragmentByTag("genericDialog") != null);
        assertEquals(slide.getString(R.string.rapanui_error1),
                ((TextView) dialog(slide, "genericDialog").findViewById(R.id.txtMain)).getText().toString());
        // A full menu key press (down then up) after the error must not close the screen.
        slide.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        slide.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertFalse(slide.isFinishing());
    }

    @Test
    public void brokenZipsAreNotTakenAsUnpacked() throws IOException {
        // One 5000-byte entry is written and the archive is cut to 40 bytes. A local file header
        // is 30 bytes plus the 12-byte name "plain_01.png", so the cut falls inside the entry's
        // header.
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File zip = new File(folder, "whole.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("plain_01.png"));
            out.write(new byte[5000]);
        }
        byte[] cut = Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40);
        // Both the byte-array and the file-path overloads must throw IOException on the cut
        // archive, not return as though it were unpacked.
        assertThrows(IOException.class, () -> Utils.unzip(cut, folder.getPath()));
        Files.write(zip.toPath(), cut);
        assertThrows(IOException.class, () -> Utils.unzip(zip.getPath(), folder.getPath()));
    }

    /**
     * Builds one event with a pointer for each (x, y) pair, with ids 0, 1, … in argument order.
     * The trailing obtain arguments are meta state, button state, x and y precision, device id,
     * edge flags, source and flags.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The image matrix as nine row-major values, indexed with the Matrix.M* constants.
     */
    private static float[] values(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void onlineBackgroundBecomesAMovableImage() {
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        // The preset control asks the category screen for backgrounds. Category 1, image 0 is
        // picked, and the gated step is passed through the video button.
        click(poster.getWindow().getDecorView(), R.id.lyBackgPreset);
        Intent categoryIntent = nextStarted(poster);
        assertEquals("background", categoryIntent.getStringExtra("type"));
        pickPreset(poster, categoryIntent, 1, 0);
        click(dialog(poster, "knowMoreDialog"), R.id.btnKnowMoreShowAd);

        ViewGroup lyPoster = poster.findViewById(R.id.lyPoster);
        // The online background arrives as a second child of lyPoster, scaled by matrix, with the
        // confirm button shown and the wait overlay hidden.
        waitUntil(() -> lyPoster.getChildCount() == 2);
        ImageView image = (ImageView) lyPoster.getChildAt(1);
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertEquals(View.VISIBLE, poster.findViewById(R.id.btnBgModeOn).getVisibility());
        assertEquals(View.GONE, poster.findViewById(R.id.lyWait).getVisibility());

        // Move with one finger.
        float[] before = values(image);
        // Dragging from (100,100) to (140,130) must shift the translation by exactly 40 and 30 and
        // leave the scale unchanged.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 130));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 130));
        float[] moved = values(image);
        assertEquals(before[Matrix.MTRANS_X] + 40, moved[Matrix.MTRANS_X], 0.5f);
        assertEquals(before[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.5f);
        assertEquals(before[Matrix.MSCALE_X], moved[Matrix.MSCALE_X], 0.001f);

        // Pinch out with two fingers.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers start 200 px apart and move 30 px outward each step. After 5 steps they sit
        // at -100 and 400, 500 px apart, so the distance grows 2.5 times and the scale must grow
        // by more than 1.5.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 150));
        image.dispatchTouchEvent(touch(second, 50, 150, 250, 150));
        for (int step = 1; step <= 5; step++) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50 - 30 * step, 150, 250 + 30 * step, 150));
        }
        float[] pinched = values(image);
        assertTrue(pinched[Matrix.MSCALE_X] > moved[Matrix.MSCALE_X] * 1.5f);

        // Turn the two fingers a quarter round their centre.
        for (int step = 1; step <= 9; step++) {
            double angle = Math.toRadians(10 * step);
            float dx = (float) (250 * Math.cos(angle));
            float dy = (float) (250 * Math.sin(angle));
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150 - dx, 150 - dy, 150 + dx, 150 + dy));
        }
        float[] turned = values(image);
        // After a 90° turn, the matrix's scale-x entry (scale·cos) is near 0, within 5% of the
        // scale, and its skew-x entry (−scale·sin) is clearly non-zero.
        assertEquals(0, turned[Matrix.MSCALE_X], 0.05f * pinched[Matrix.MSCALE_X]);
        assertNotEquals(0, turned[Matrix.MSKEW_X], 0.01f);

        // Confirming moves the image to child 0 behind the poster content, hides the button, shows
        // lyBg and stores the image's Drawable as the background with no colour.
        click(poster.getWindow().getDecorView(), R.id.btnBgModeOn);
        assertSame(image, lyPoster.getChildAt(0));
        assertEquals(View.GONE, poster.findViewById(R.id.btnBgModeOn).getVisibility());
        assertEquals(View.VISIBLE, poster.findViewById(R.id.lyBg).getVisibility());
        assertSame(image.getDrawable(), Poster.getInstance().backround);
        assertNull(Poster.getInstance().bgColor);

        // Back from the save screen, the image is on the poster as before.
        Drawable shown = lyPoster.getBackground();
        // The Continue capture must put the background back as it was, keeping both the image
        // view's visibility and the Drawable object.
        shadowOf(poster.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(poster.getWindow().getDecorView(), R.id.btnContinue);
        waitUntil(() -> shadowOf(poster).peekNextStartedActivity() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertSame(shown, lyPoster.getBackground());
    }

    @Test
    public void onlineIconReplacesTheIcon() {
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        // With extras granted, no know-more dialog comes up, and crown is cleared so the wait
        // below only passes on the new icon.
        PosterActivityTest.grantExtras(poster);
        Poster.getInstance().crown = null;
        click(poster.getWindow().getDecorView(), R.id.lyIconsPreset);
        Intent categoryIntent = nextStarted(poster);
        assertEquals("foreground", categoryIntent.getStringExtra("type"));
        // The icon controls ask for foreground presets. Category 0, image 2 comes back as a
        // BitmapDrawable on imgGrid, matching the model's crown.
        pickPreset(poster, categoryIntent, 0, 2);

        waitUntil(() -> Poster.getInstance().crown != null);
        ImageView icon = poster.findViewById(R.id.imgGrid);
        assertSame(Poster.getInstance().crown, icon.getDrawable());
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, poster.findViewById(R.id.lyActionsSeekImage).getVisibility());
        assertEquals(View.GONE, poster.findViewById(R.id.lyWait).getVisibility());
    }
}
