/*
 * Robolectric tests for the save screen. Before each test, the storage permission is granted, a
 * blank 70×100 bitmap is placed in the Manager singleton as the captured poster, and SaveActivity
 * is built so it shows that bitmap. The tests check saving through the MediaStore insert, a
 * gallery provider that refuses writes, sharing a JPEG through the app's FileProvider, the print,
 * back and close buttons, and the close flow chained from a real editor.
 */
package com.galvivik.keepcalm;

import static com.galvivik.keepcalm.TestSupport.click;
import static com.galvivik.keepcalm.TestSupport.dialog;
import static com.galvivik.keepcalm.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.galvivik.keepcalm.managers.Manager;
import com.galvivik.keepcalm.model.Poster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /**
     * A fresh bitmap per test instance; the display test checks the view holds this exact object.
     */
    private final Bitmap posterBitmap = Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888);
    private SaveActivity save;

    @Before
    public void showPoster() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stored before the activity is built, so the screen can read it when it is created.
        Manager.Companion.getInstance(RuntimeEnvironment.getApplication()).setPosterWithBg(posterBitmap);
        save = Robolectric.buildActivity(SaveActivity.class).setup().get();
    }

    @Test
    public void showsTheCapturedPoster() {
        ImageView image = save.findViewById(R.id.imgMemeCreated);
        assertSame(posterBitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void savesToTheGallery() {
        // Saving runs in the background; the done toast marks its end. Exactly one MediaStore
        // insert must have been made, with the JPEG MIME type.
        click(save.getWindow().getDecorView(), R.id.btnSave);
        waitUntil(() -> save.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shadowOf(save.getContentResolver()).getInsertStatements().size());
        ContentValues image = shadowOf(save.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(save.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("image/jpeg", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /**
     * A gallery that takes the record but can't open it for writing.
     */
    public static class FullGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("no space left");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void failedSaveSaysSo() {
        // Registered under the MediaStore authority, so the save screen's inserts and writes reach
        // this provider.
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        click(save.getWindow().getDecorView(), R.id.btnSave);
        waitUntil(() -> "Failed to save".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the toast reports it and the wait overlay is hidden again.
        assertEquals(View.GONE, save.findViewById(R.id.lyWaitSave).getVisibility());
    }

    @Test
    public void sharesThroughTheFileProvider() {
        // Sharing writes exactly one non-empty .jpg into the files directory and sends a chooser
        // around an ACTION_SEND. Its stream URI uses the provider authority and ends with that
        // file's name.
        click(save.getWindow().getDecorView(), R.id.btnShare);
        waitUntil(() -> shadowOf(save).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galvivik.keepcalm.provider", stream.getAuthority());
        File[] jpegs = save.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, Objects.requireNonNull(jpegs).length);
        assertTrue(jpegs[0].length() > 0);
        assertTrue(stream.getPath().endsWith(jpegs[0].getName()));
    }

    @Test
    public void printOpensTheProductsOnce() {
        click(save.getWindow().getDecorView(), R.id.btnPrintTShirt);
        assertEquals(SelectProductActivity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        // A second read finding nothing shows that one tap started the products screen only once.
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void backReturnsToEditing() {
        // Back finishes with RESULT_CANCELED, so the editor stays open.
        click(save.getWindow().getDecorView(), R.id.btnSaveBack);
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
    }

    @Test
    public void closeEmptiesThePosterAndClosesTheEditor() {
        // Drives the real editor to Continue so the save screen is started from its intent, and
        // its result can later be returned to the editor.
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        Poster.getInstance().txtKeep = "STAY HOME";
        click(poster.getWindow().getDecorView(), R.id.btnContinue);
        waitUntil(() -> shadowOf(poster).peekNextStartedActivity() != null);
        Intent saveIntent = shadowOf(poster).getNextStartedActivity();

        SaveActivity fromEditor = Robolectric.buildActivity(SaveActivity.class, saveIntent).setup().get();
        click(fromEditor.getWindow().getDecorView(), R.id.btnCloseSave);
        // Confirming close in "GenericDialog" finishes the save screen and empties Poster.
        click(dialog(fromEditor, "GenericDialog"), R.id.btn2Ok);
        assertTrue(fromEditor.isFinishing());
        assertNull(Poster.getInstance().txtKeep);

        // The editor only finishes once it receives the save screen's result code.
        assertFalse(poster.isFinishing());
        shadowOf(poster).receiveResult(saveIntent, shadowOf(fromEditor).getResultCode(), null);
        assertTrue(poster.isFinishing());
    }
}
