/*
 * Shows the finished poster with an ad banner and lets the user save it to the shared picture
 * collection, share it through a chooser, order printed merchandise or close it. Save and share
 * both store a PermissionGrantedListener and call requestPermissions, which runs that listener at
 * once or later from onRequestPermissionsResult. The poster bitmap is fetched from the Manager
 * singleton each time an action runs. File work happens on a new thread, and results return to the
 * UI thread through runOnUiThread or showMessage while a wait overlay covers the screen.
 */
package com.galvivik.keepcalm;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.galvivik.keepcalm.dialogs.GenericDialog;
import com.galvivik.keepcalm.listeners.GenericDialogListener;
import com.galvivik.keepcalm.managers.Manager;
import com.galvivik.keepcalm.model.Poster;
import com.galvivik.lib.AdsSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveActivity extends FragmentActivity {

	/**
	 * Interface PermissionGrantedListener
	 */
	public interface PermissionGrantedListener {
		/**
		 * Called with true when the storage permission is already held or was just granted, and
		 * with false when the prompt is denied; both listeners created in this class act only on
		 * true.
		 */
		void onPermissionGot(boolean granted);
	}

	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;
	/**
	 * Pending action for the latest save or share click; each click overwrites it before
	 * requestPermissions, so only the most recent action runs when the permission answer arrives.
	 */
	private PermissionGrantedListener permissionGrantedListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_save_poster);

		setInterstitial();

		AdsSelector.getInstance().showBanner(this);

		ImageView imgMeme = (ImageView) findViewById(R.id.imgMemeCreated);
		// Preview only; save and share fetch the composed bitmap again from the manager rather
		// than reading it from this view.
		imgMeme.setImageBitmap(Manager.Companion.getInstance(this).getPosterWithBg());
		
		// back Button to continue editing
		findViewById(R.id.btnSaveBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED leaves the poster as it is, while the close dialog below empties
				// it and returns RESULT_OK, so the caller can tell the two exits apart.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		findViewById(R.id.btnCloseSave).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				final GenericDialog genericDialog = new GenericDialog();
				genericDialog.setDataChangedListener(getString(R.string.close_poster),
						getString(R.string.yes), getString(R.string.cancel),
						new GenericDialogListener() {

							@Override
							public void onClickGenDialogBtnOk() {
								// The shared poster is emptied before RESULT_OK is set, so the
								// caller already sees it empty when it handles the result.
								Poster.getInstance().empty();
								setResult(RESULT_OK);
								finish();
							}

							@Override
							public void onClickGenDialogBtnCancel() {
								genericDialog.dismiss();
							}
						});
				genericDialog.show(getSupportFragmentManager(), "GenericDialog");
			}
		});
	}

	private void setInterstitial() {
		// Prepares the interstitial when the screen opens; showAd(1) shows it after a save has
		// been started.
		AdsSelector.getInstance().setInterstitial(this, getResources().getString(R.string.admob_id_interstitial_open), null);
	}

	public void showAd(int type) {
		AdsSelector.getInstance().showInterstitial(this, type);
	}

	@Override
	public void onBackPressed() {
		// Gives the system back key the same result as the back button in the layout.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The share path hides the wait overlay itself only when it fails, so it is cleared here
		// whenever the activity comes back to the front.
		setWaitScreen(false);		
		AdsSelector.getInstance().resumeBanner(this);
	}
	
	
    @Override
    public void onDestroy() {
       
        super.onDestroy();
        AdsSelector.getInstance().destroyBanner(this);
    }
    /**
     * Order Print/Mechandising
     * @param view
     */
    public void onClickPrintTShirt(View view){
    	Intent intent = new Intent(this, SelectProductActivity.class);
		// This class does not override onActivityResult, so the result for request code 1022 only
		// reaches the default handling.
		startActivityForResult(intent, 1022);
    } 
	
	public void onClickShare(View v) {
		// The overlay stays up until onPostResume hides it, or a failed share does.
		setWaitScreen(true);
		permissionGrantedListener = new PermissionGrantedListener() {
			@Override
			public void onPermissionGot(boolean granted) {
				if (granted) {
					// Runs on the UI thread, either straight from requestPermissions or from
					// onRequestPermissionsResult; bitmapToShare moves the file writing off it.
					Bitmap bmp = Manager.Companion.getInstance(SaveActivity.this).getPosterWithBg();
					bitmapToShare(bmp);
				}
			}
		};
		// When the permission is already held the listener runs at once; otherwise the system
		// prompt pauses this activity and the answer arrives in onRequestPermissionsResult.
		requestPermissions();
	}

	public void bitmapToShare(final Bitmap bmp) {
		new Thread() {
			@Override
			public void run() {

				// Names the file with the day, the full month name, the year and the time to the
				// second. Locale.ENGLISH keeps the month name the same whatever the device
				// language, and two shares in the same second get the same name.
				String nombre_archivo = "Keep Calm Generator " + new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date()) + ".jpg";

				// MODE_PRIVATE writes to app-private storage and replaces any file with the same
				// name; try-with-resources closes the stream before the file is looked up below.
				try (FileOutputStream stream = openFileOutput(nombre_archivo, Context.MODE_PRIVATE)) {
					// compress reports failure by returning false rather than throwing, so that
					// case becomes an IOException and takes the same error path.
					if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
						throw new IOException("JPEG not written");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Nothing is shared; the message also hides the overlay.
					showMessage(getString(R.string.rapanui_error1));
					return;
				}

				File file = getFileStreamPath(nombre_archivo);
				// The authority must match a FileProvider declared for this app, or getUriForFile
				// throws. The content URI lets another app read a file that is otherwise private
				// to this one.
				final Uri uri = FileProvider.getUriForFile(SaveActivity.this, "com.galvivik.keepcalm.provider", file);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						// Grants the app the user picks read access to the content URI; without it
						// the receiver could not open the private file.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setType("image/jpeg");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.share_app)), 7001);
					}
				});
			}
		}.start();
	}

	void setWaitScreen(boolean wait) {
		// GONE also removes the overlay from layout. This touches views, so code on worker threads
		// reaches it through showMessage.
		findViewById(R.id.lyWaitSave).setVisibility((wait) ? View.VISIBLE : View.GONE);
	}

	private void requestPermissions() {
		// Only the write permission is checked, but the prompt asks for read and write together.
		if (ContextCompat.checkSelfPermission(SaveActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(SaveActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			permissionGrantedListener.onPermissionGot(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// Only the first entry decides the outcome, which is the write permission in the
				// order requested. An empty array, which Android delivers when the request is
				// interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionGrantedListener.onPermissionGot(true);
				} else {
					permissionGrantedListener.onPermissionGot(false);
				}
			}
		}
	}
	
	/***********************************************
	 * METHODS FOR SAVING ON THE (ANDROID 10+ WAY) *
	 ***********************************************/
	public void onClickSave(View view) {
		permissionGrantedListener = new PermissionGrantedListener() {
			@Override
			public void onPermissionGot(boolean granted) {
				if (granted) {
					Bitmap bmp = Manager.Companion.getInstance(SaveActivity.this).getPosterWithBg();
					saveIt(bmp);
				}
			}
		};
		requestPermissions();
	}
	
	public void saveIt(final Bitmap bMap) {
		// Set on the UI thread before the worker starts; each handled outcome in the worker ends
		// in showMessage, which hides it again.
		setWaitScreen(true);
		new Thread() {
			@Override
			public void run() {
				
				ContentResolver resolver = getContentResolver();
				Uri imageCollection, imageDetails;
				OutputStream outStream = null;

				// The current time in milliseconds, for example 1700000000000, becomes the display
				// name; no extension is added here, and the MIME type below carries the format.
				String displayName = String.valueOf(System.currentTimeMillis()); // Filename is same as display name
				String relativeLocation = Environment.DIRECTORY_PICTURES;
				final String mimeType = "image/jpeg";

				ContentValues newImage = new ContentValues();
				newImage.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
				newImage.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
				// DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, hence the
				// division by 1000 for one and not the other.
				newImage.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
				newImage.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				// Both branches use the same collection. Only Android 10 and later, where the
				// RELATIVE_PATH column exists, get the Pictures folder set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					newImage.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
				} else {
					imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				// insert creates an empty row and returns its content URI, or null when the
				// provider refuses; the bytes are written through that URI next.
				imageDetails = resolver.insert(imageCollection, newImage);

				try {
					if (imageDetails == null) {
						showMessage("Failed to save");
						Log.d("error", "Failed to create new  MediaStore record.");
						return;
					}
					//Opening an outputstream with the Uri that we got
					outStream = resolver.openOutputStream(imageDetails);

					if (outStream == null) {
						showMessage("Failed to save");
						Log.d("error", "Failed to get output stream.");
						return;
					}
					//bitmap.compress
					if (!bMap.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) {
						showMessage("Failed to save");
						Log.d("error", "Failed to save bitmap.");
					} else {

						showMessage(getString(R.string.done));
					}
				} catch (IOException e) {
					//If there was an exception, the stream and the columns we created (empty) should be cleared
					//to avoid unsuccessful entry to leave anything open or empty in the MediaStore
					resolver.delete(imageDetails, null, null);
					showMessage("Failed to save");
				} finally { //Finally we should close the stream even if there is an exception
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
		// Runs on the UI thread right after the worker starts, so the interstitial is requested
		// without waiting for the write to finish.
		showAd(1);
	}

	private void showMessage(final String message) {
		// Callers run on worker threads, so the overlay change and the Toast are posted to the UI
		// thread, which owns the views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setWaitScreen(false);
				Toast.makeText(SaveActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
