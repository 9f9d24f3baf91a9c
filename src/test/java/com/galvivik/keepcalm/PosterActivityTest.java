/*
 * Robolectric tests for the poster editor. Each test builds a fresh PosterActivity and drives it
 * through its decor view: it taps controls, fills in the dialogs it opens (found by fragment tag)
 * and answers the gallery pick it starts. It then checks both the views and the shared Poster
 * singleton. Paid features are reached either through the know-more dialog's video button or by
 * setting the extras preference with grantExtras. Asynchronous work such as image decoding,
 * slide-in animations and the capture for Continue is awaited with waitUntil and idle.
 */
package com.galvivik.keepcalm;

import static com.galvivik.keepcalm.TestSupport.click;
import static com.galvivik.keepcalm.TestSupport.dialog;
import static com.galvivik.keepcalm.TestSupport.idle;
import static com.galvivik.keepcalm.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvivik.keepcalm.managers.Manager;
import com.galvivik.keepcalm.model.Poster;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PosterActivityTest {
    /**
     * The editor under test, rebuilt before every test, so no test sees another's views.
     */
    private PosterActivity poster;
    /**
     * Decor view of the editor's window, used as the search root for click so any control in the
     * layout can be reached by id.
     */
    private View root;

    @Before
    public void startEditor() {
        // Poster is a process-wide singleton that survives between tests. Emptying it first keeps
        // one test's text, fonts or images out of the next, and several assertions depend on its
        // fields starting as null.
        Poster.getInstance().empty();
        // setup() runs the activity through create, start and resume, so the layout exists and the
        // first panel state is in place before any test clicks.
        poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        root = poster.getWindow().getDecorView();
    }

    /**
     * Static so PresetStoreTest can reuse it. It writes the flag to the default shared
     * preferences, and from then on gated actions skip the know-more dialog (checked at the font
     * test's findFragmentByTag assertion).
     */
    static void grantExtras(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_get_xtras", true).apply();
    }

    /**
     * Opens nothing itself: the caller has already clicked a colour control, and this presets the
     * colour in that dialog's picker so the caller can then press pick or cancel.
     */
    private View colorPicker(int color) {
        View picker = dialog(poster, "colorPickerDialog");
        ((ColorPickerView) picker.findViewById(R.id.colorPicker)).setColor(color);
        return picker;
    }

    /**
     * Tapping a text line opens the edit dialog. The text is typed into it, and the given button
     * (OK or cancel) decides whether the change is kept.
     */
    private void editLine(int line, String text, int button) {
        click(root, line);
        View edit = dialog(poster, "editTextDialog");
        ((EditText) edit.findViewById(R.id.editText)).setText(text);
        click(edit, button);
    }

    /**
     * Without the extras the know-more dialog comes first; watching the video runs the action.
     */
    private void watchVideo() {
        click(dialog(poster, "knowMoreDialog"), R.id.btnKnowMoreShowAd);
    }

    /**
     * Taps a gallery control and checks it asked for an image pick. It then answers that request
     * as if the user chose preset_1.png from the project's own resources.
     */
    private void pickFromGallery(int control) {
        click(root, control);
        Intent pick = shadowOf(poster).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The path is relative to the working directory, so these tests expect to run from the
        // module root where src/main/res lives.
        Uri photo = Uri.fromFile(new File("src/main/res/drawable/preset_1.png").getAbsoluteFile());
        shadowOf(poster).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Lets the main looper handle the result before the caller continues.
        idle();
    }

    @Test
    public void editsTheTextLines() {
        // Captured before the edit so the next assertion can show that changing the text leaves
        // the size alone.
        float size = ((TextView) poster.findViewById(R.id.txtKeepCalm)).getTextSize();
        editLine(R.id.lyKeepCalm, "STAY HOME", R.id.btnOKTextEdit);
        assertEquals("STAY HOME", ((TextView) poster.findViewById(R.id.txtKeepCalm)).getText().toString());
        // The size bar starts at the line's own size.
        assertEquals(size, ((TextView) poster.findViewById(R.id.txtKeepCalm)).getTextSize(), 0.01f);
        assertEquals("STAY HOME", Poster.getInstance().txtKeep);
        assertEquals(View.VISIBLE, poster.findViewById(R.id.lyActionsSeekText).getVisibility());

        // Cancelling the dialog must leave both the view ("AND") and the model (txtAnd still null)
        // untouched.
        editLine(R.id.lyAnd, "OR", R.id.btnCancelTextEdit);
        assertEquals("AND", ((TextView) poster.findViewById(R.id.txtAnd)).getText().toString());
        assertNull(Poster.getInstance().txtAnd);

        // With no line chosen after the cancel, the edit button shows the click_text toast and
        // gives lyCarryOn the select_text background.
        click(root, R.id.lyBtnTextEdit);
        assertEquals(poster.getString(R.string.click_text), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.select_text, shadowOf(poster.findViewById(R.id.lyCarryOn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void sizeBarResizesTheEditedLine() {
        // Editing CarryOn makes it the line the size bar acts on.
        editLine(R.id.lyCarryOn, "READ A BOOK", R.id.btnOKTextEdit);
        ((SeekBar) poster.findViewById(R.id.seekTextSize)).setProgress(20);
        // The bar's progress is read as sp and turned into pixels with the display metrics; with a
        // scaled density of 1.0, progress 20 gives 20 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, poster.getResources().getDisplayMetrics());
        assertEquals(px, ((TextView) poster.findViewById(R.id.txtCarryOn)).getTextSize(), 0.01f);
    }

    @Test
    public void textColourColoursAllLines() {
        // A picked colour goes to all three lines and to txtColor. The second pass, cancelled with
        // red, must leave blue in place.
        click(root, R.id.lyBtnTextColor);
        click(colorPicker(Color.BLUE), R.id.btnPickColor);
        for (int id : new int[]{R.id.txtKeepCalm, R.id.txtAnd, R.id.txtCarryOn}) {
            assertEquals(Color.BLUE, ((TextView) poster.findViewById(id)).getCurrentTextColor());
        }
        assertEquals(Integer.valueOf(Color.BLUE), Poster.getInstance().txtColor);

        click(root, R.id.lyBtnTextColor);
        click(colorPicker(Color.RED), R.id.btnCancelPickColor);
        assertEquals(Color.BLUE, ((TextView) poster.findViewById(R.id.txtAnd)).getCurrentTextColor());
    }

    /**
     * Opens the font dialog and taps the list row at position; idle lets the tap's handling finish
     * before the caller checks anything.
     */
    private void pickFont(int position) {
        click(root, R.id.lyBtnTextFont);
        ((ListView) dialog(poster, "dialogFont").findViewById(R.id.listViewFilter)).performItemClick(null, position, position);
        idle();
    }

    @Test
    public void fontIsGatedByTheExtras() {
        // Without extras, font 1 brings up the know-more dialog. Choosing "know more" opens
        // InfoExtraActivity and applies no font.
        pickFont(1);
        click(dialog(poster, "knowMoreDialog"), R.id.btnKnowMore);
        assertEquals(InfoExtraActivity.class.getName(), shadowOf(poster).getNextStartedActivity().getComponent().getClassName());
        assertNull(Poster.getInstance().font);

        // The same choice through the video button does apply the font, and the very Typeface
        // object ends up on the text view.
        pickFont(1);
        watchVideo();
        assertNotNull(Poster.getInstance().font);
        assertSame(Poster.getInstance().font, ((TextView) poster.findViewById(R.id.txtKeepCalm)).getTypeface());

        // Once extras are granted, font 2 applies with no dialog and replaces the video font's
        // object.
        grantExtras(poster);
        Object videoFont = Poster.getInstance().font;
        pickFont(2);
        assertNull(poster.getSupportFragmentManager().findFragmentByTag("knowMoreDialog"));
        assertNotSame(videoFont, Poster.getInstance().font);
        assertSame(Poster.getInstance().font, ((TextView) poster.findViewById(R.id.txtCarryOn)).getTypeface());
    }

    @Test
    public void backgroundColour() {
        // A picked background colour becomes a ColorDrawable on lyPoster and is stored in bgColor.
        click(root, R.id.lyBackgColors);
        click(colorPicker(Color.GREEN), R.id.btnPickColor);
        assertEquals(Color.GREEN, ((ColorDrawable) poster.findViewById(R.id.lyPoster).getBackground()).getColor());
        assertEquals(Integer.valueOf(Color.GREEN), Poster.getInstance().bgColor);
    }

    @Test
    public void backgroundPresetsWrapAndApply() {
        click(root, R.id.lyBackgGeneric);
        View presets = dialog(poster, "dialogPreset");
        click(presets, R.id.btnPresetDialogLeft);
        assertEquals("Show Extra Images", ((Button) presets.findViewById(R.id.btnPresetDialogSelect)).getText().toString());
        click(presets, R.id.btnPresetDialogRigth);
        click(presets, R.id.btnPresetDialogRigth);
        click(presets, R.id.btnPresetDialogSelect);
        View lyPoster = poster.findViewById(R.id.lyPoster);
        assertEquals(R.drawable.preset_2, shadowOf(lyPoster.getBackground()).getCreatedFromResId());
        assertSame(lyPoster.getBackground(), Poster.getInstance().backround);
        // Choosing a preset image drops any stored background colour, and the Drawable on screen
        // is the same object kept in the model.
        assertNull(Poster.getInstance().bgColor);

        // The dialog opens on its starting entry again, so one left reaches the extra-images
        // entry. Selecting it starts the online category screen for backgrounds and shows the wait
        // overlay.
        click(root, R.id.lyBackgGeneric);
        presets = dialog(poster, "dialogPreset");
        click(presets, R.id.btnPresetDialogLeft);
        click(presets, R.id.btnPresetDialogSelect);
        Intent online = shadowOf(poster).getNextStartedActivity();
        assertEquals(SelectCategoryActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("background", online.getStringExtra("type"));
        assertEquals(View.VISIBLE, poster.findViewById(R.id.lyWait).getVisibility());
    }

    @Test
    public void backgroundFromTheGalleryIsGated() {
        // The gallery background is gated like the fonts. The picked image is decoded
        // asynchronously, so the test waits for a BitmapDrawable instead of checking at once.
        pickFromGallery(R.id.lyBackgGallery);
        watchVideo();
        View lyPoster = poster.findViewById(R.id.lyPoster);
        waitUntil(() -> lyPoster.getBackground() instanceof BitmapDrawable);
        assertSame(lyPoster.getBackground(), Poster.getInstance().backround);
        assertNull(Poster.getInstance().bgColor);

        grantExtras(poster);
        // A plain colour is set first so the wait below can only pass once the second picked image
        // has replaced it; with extras no video step is needed.
        lyPoster.setBackgroundColor(Color.BLACK);
        pickFromGallery(R.id.lyBackgGallery);
        waitUntil(() -> lyPoster.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void genericIconsAndTheirSizeBar() {
        click(root, R.id.lyIconsGeneric);
        // The generic icon grid holds 6 entries. Positions are zero-based, so tapping position 2
        // shows generic_icon_3.
        GridView icons = dialog(poster, "crowns_dialog_grid_fragment").findViewById(R.id.gridIcons);
        assertEquals(6, icons.getAdapter().getCount());
        icons.performItemClick(null, 2, 2);
        idle();
        ImageView icon = poster.findViewById(R.id.imgGrid);
        assertEquals(R.drawable.generic_icon_3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertSame(icon.getDrawable(), Poster.getInstance().crown);
        assertEquals(View.VISIBLE, poster.findViewById(R.id.lyActionsSeekImage).getVisibility());

        ((SeekBar) poster.findViewById(R.id.seekImageSize)).setProgress(50);
        assertEquals(50, icon.getLayoutParams().width);
        assertEquals(50, icon.getLayoutParams().height);
    }

    @Test
    public void iconFromTheGalleryIsGated() {
        ImageView icon = poster.findViewById(R.id.imgGrid);
        // A colour is set first so the test can show that a gallery icon clears crownColor.
        Poster.getInstance().crownColor = Color.RED;
        pickFromGallery(R.id.lyIconsGallery);
        watchVideo();
        waitUntil(() -> Poster.getInstance().crown != null);
        assertSame(icon.getDrawable(), Poster.getInstance().crown);
        assertNull(Poster.getInstance().crownColor);
        assertEquals(View.VISIBLE, poster.findViewById(R.id.lyActionsSeekImage).getVisibility());

        grantExtras(poster);
        // Cleared so the wait below only passes once the second gallery icon has arrived.
        Poster.getInstance().crown = null;
        pickFromGallery(R.id.lyIconsGallery);
        waitUntil(() -> Poster.getInstance().crown != null);
    }

    @Test
    public void iconColour() {
        click(root, R.id.lyIconColor);
        click(colorPicker(Color.MAGENTA), R.id.btnPickColor);
        // The icon's colour is applied as a colour filter on the image view and kept in
        // crownColor.
        assertNotNull(((ImageView) poster.findViewById(R.id.imgGrid)).getColorFilter());
        assertEquals(Integer.valueOf(Color.MAGENTA), Poster.getInstance().crownColor);
    }

    @Test
    public void toolButtonsTogglePanels() {
        // Each pair is a tool button and the panel it opens; titles is in the same order.
        int[][] tools = {{R.id.btnActionText, R.id.lyActionsText}, {R.id.btnActionBg, R.id.lyActionsBackground},
                {R.id.btnActionIcon, R.id.lyActionsIcons}};
        String[] titles = {"Text", "Background", "Icon"};
        // Each tool, in turn, must show its panel, mark its button selected, set the title, bring
        // in the strip and hide the other two panels.
        for (int i = 0; i < tools.length; i++) {
            click(root, tools[i][0]);
            assertEquals(View.VISIBLE, poster.findViewById(tools[i][1]).getVisibility());
            assertTrue(poster.findViewById(tools[i][0]).isSelected());
            assertEquals(titles[i], ((TextView) poster.findViewById(R.id.txtTitle)).getText().toString());
            // The strip behind the panel comes when the slide-in ends; the poster keeps its place.
            waitUntil(() -> poster.findViewById(R.id.ly_bars_secondary).getVisibility() == View.VISIBLE);
            // Lets layout run after the strip appears, so the poster's height is read from a
            // finished layout.
            idle();
            assertTrue(poster.findViewById(R.id.lyPoster).getHeight() > 0);
            for (int[] other : tools) {
                if (other != tools[i]) {
                    assertEquals(View.GONE, poster.findViewById(other[1]).getVisibility());
                }
            }
        }
        // Tapping the open tool a second time closes its panel and clears its selection.
        click(root, R.id.btnActionIcon);
        assertEquals(View.GONE, poster.findViewById(R.id.lyActionsIcons).getVisibility());
        assertFalse(poster.findViewById(R.id.btnActionIcon).isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void continueCapturesThePosterWithAndWithoutBackground() {
        shadowOf(poster.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View lyPoster = poster.findViewById(R.id.lyPoster);
        // The poster must already be laid out, or the capture-size assertions below would compare
        // nothing useful.
        assertTrue(lyPoster.getWidth() > 0);
        click(root, R.id.btnContinue);
        // The capture finishes before SaveActivity is started, so waiting for a started activity
        // also waits for the capture.
        waitUntil(() -> shadowOf(poster).peekNextStartedActivity() != null);
        assertEquals(SaveActivity.class.getName(), shadowOf(poster).getNextStartedActivity().getComponent().getClassName());

        // Manager keeps both captures. The default red background shows at pixel (1,1) of one and
        // is fully transparent (alpha 0) in the other, and both match lyPoster's size.
        Bitmap withBg = Manager.Companion.getInstance(poster).getPosterWithBg();
        Bitmap withoutBg = Manager.Companion.getInstance(poster).getPosterWithoutBg();
        assertEquals(lyPoster.getWidth(), withBg.getWidth());
        assertEquals(lyPoster.getHeight(), withoutBg.getHeight());
        int red = poster.getResources().getColor(R.color.red);
        assertEquals(red, withBg.getPixel(1, 1));
        assertEquals(0, Color.alpha(withoutBg.getPixel(1, 1)));
        // The editor shows its background again.
        assertEquals(red, ((ColorDrawable) lyPoster.getBackground()).getColor());
        assertEquals(View.GONE, poster.findViewById(R.id.lyWait).getVisibility());
    }

    @Test
    public void closingAsksThenEmptiesThePoster() {
        // The menu button and back both ask through genericDialog. Cancel keeps the editor and the
        // model; OK finishes the editor and empties Poster.
        Poster.getInstance().txtKeep = "STAY HOME";
        click(root, R.id.imgBtnMenu);
        click(dialog(poster, "genericDialog"), R.id.btn2Cancel);
        assertFalse(poster.isFinishing());
        assertEquals("STAY HOME", Poster.getInstance().txtKeep);

        poster.onBackPressed();
        click(dialog(poster, "genericDialog"), R.id.btn2Ok);
        assertTrue(poster.isFinishing());
        assertNull(Poster.getInstance().txtKeep);
    }
}
