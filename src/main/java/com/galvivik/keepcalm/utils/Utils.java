/*
 * Static helpers shared across the app: styling text with a bundled font, showing a one-button
 * error dialog, scaling a bitmap's colour channels, reading purchase flags from the default shared
 * preferences, decoding a content URI at a size near the screen, packing files into a zip in
 * app-private storage, extracting zip files or bytes into a folder, and caching bitmaps. The only
 * state is the public static flags, and FORCE_PRO_MODE is read by both preference checks.
 * saveImageToCache writes on a background thread, so isFileDownloaded may report false until that
 * thread has finished.
 */
package com.galvivik.keepcalm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.dialogs.GenericDialog;
import com.galvivik.lib.GalvivikLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {

	/**
	 * Some utility methods used across different classes
	 */
	public static boolean FORCE_PRO_MODE = false; 

	public static final int GENERIC_IMAGE_GRID = 1;
	public static boolean CONSUME_INAPP_TEST = false;
	public static String PRINT_SERVICE_URL = "https://teemill.com/api-access-point";

	/**
	 * Applies the style first and then sets the bundled font, so the font replaces any typeface
	 * the style set; the font is loaded from assets on every call.
	 */
	public static void setTextApparence(TextView tv, Context context, int apparence){
		tv.setTextAppearance(context, apparence);
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/keepcalm.ttf"));
	}

	/**
	 * Shows the error message with an OK label and passes null for the other two dialog arguments.
	 */
	public static void showErrorDialog(Context context, FragmentManager fragmentManager){		
		GenericDialog gd = new GenericDialog();
		gd.setDataChangedListener(context.getResources().getString(R.string.rapanui_error1), context.getResources().getString(R.string.ok), null, null);
		gd.show(fragmentManager, "genericDialog");
	}

	/**
	 * Builds a new bitmap of the same size and config, keeping alpha and multiplying red, green
	 * and blue by the factors; the int cast truncates, so red 201 with factor 0.5 becomes 100.
	 * Pixels are read and written one at a time, so cost grows with width times height.
	 */
	public static Bitmap doColorFilter(Bitmap src, double red, double green, double blue) {
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap alter_bitmap = Bitmap.createBitmap(width, height, src.getConfig());
		int pixelColor, A, R, G, B;
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				pixelColor = src.getPixel(x, y);
				A = Color.alpha(pixelColor);
				R = (int)(Color.red(pixelColor) * red);
				G = (int)(Color.green(pixelColor) * green);
				B = (int)(Color.blue(pixelColor) * blue);
				alter_bitmap.setPixel(x, y, Color.argb(A, R, G, B));
			}
		}
		return alter_bitmap;
	}

	public static boolean hasExtras(FragmentActivity activity){
		//Check if the extop extras are enabled
		boolean hasExtras = false;
		
		// The force flag or a true result from the library check grants extras without reading
		// preferences; otherwise the stored pref_get_xtras value decides, and it is false when
		// unset.
		if (FORCE_PRO_MODE || GalvivikLib.isAmazonOn()){
			hasExtras = true;
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			hasExtras = sharedPref.getBoolean("pref_get_xtras", false);
		}

		return hasExtras;
	}

	public static boolean isAdsRemove(Context context){
		//Check if the Ads are removed
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean adsRemove = sharedPref.getBoolean("pref_remove_ads", false);
		boolean hasExtras = sharedPref.getBoolean("pref_get_xtras", false);
		// Ads count as removed when either purchase preference is set or the force flag is on;
		// unlike hasExtras, the library check is not consulted here.
		return adsRemove || hasExtras || Utils.FORCE_PRO_MODE;
	}

	public static Bitmap decodeUri(Uri selectedImage, Activity activity) {
		Bitmap bm = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the image dimensions into outWidth and outHeight without
		// allocating pixels; the stream is consumed by this pass, so the second decode opens it
		// again.
		o.inJustDecodeBounds = true;
		try (InputStream in = activity.getContentResolver().openInputStream(selectedImage)) {
			BitmapFactory.decodeStream(in, null, o);
		} catch (IOException e1) {
		}

		int width_tmp = 0;
		int height_tmp = 0; 

		//Get screen size
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenWidth = 0;
		int screenHeight = 0;

		try {
			//Test with the new methods, otherwise use the old ones
			Point size = new Point();
			// getSize is used from API 13; older devices, or a NoSuchMethodError, fall back to
			// getWidth and getHeight.
			if (Build.VERSION.SDK_INT >= 13) {
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} else {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}
		} catch (NoSuchMethodError e){
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		width_tmp = o.outWidth;
		height_tmp = o.outHeight;
		int scale = 1;

		// Halves the size while both halves stay at least the screen size, doubling scale each
		// time. A 4000x4000 image on a 1000x1000 screen goes to 2000 and then 1000 with scale 4,
		// and stops because 500 is below 1000; a 4000x3000 image on a 1080x1920 screen keeps scale
		// 1 because 1500 is below 1920.
		while (true) {
			if (width_tmp / 2 < screenWidth || height_tmp / 2 < screenHeight) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// With inSampleSize set to scale, the decoded image is about 1/scale of the original in
		// each dimension, and it is no smaller than the screen unless the original already was.
		o2.inSampleSize = scale;

		try (InputStream in = activity.getContentResolver().openInputStream(selectedImage)) {
			bm = BitmapFactory.decodeStream(in, null, o2);
		} catch (IOException e) {
		}
		// IOExceptions from either open are caught above, so callers must handle a null result,
		// which also comes back when the data cannot be decoded.
		return bm;

	}

	public static File zip(Context _context, String[] _files) throws IOException {
		ContextWrapper cw = new ContextWrapper(_context.getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		// The archive name is fixed inside the app-private imageDir, so each call overwrites the
		// previous archive.
		File zipFile = new File(directory, "zip_categories.zip");

		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			byte toRead[] = new byte[8192];
			for (int i = 0; i < _files.length; i++) {

				// Null slots in the array are skipped rather than failing the archive.
				if (_files[i] != null){

					FileInputStream fis = new FileInputStream(_files[i]);
					BufferedInputStream bis = new BufferedInputStream(fis, 8192);
					try {
						// Entries are named by the last path segment only, so two paths ending in
						// the same name make putNextEntry throw a ZipException.
						ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/")+1));
						// putNextEntry closes the previous entry, so no explicit closeEntry is
						// needed between files.
						zout.putNextEntry(entry);

						// read the file from filesystem and write to the
						// stream...
						int read = 0;
						while ((read = bis.read(toRead, 0, 8192)) != -1) zout.write(toRead, 0, read);

					} finally {
						bis.close();
					}
				}
			}
		} finally {
			// Closing writes the archive's central directory, and it runs even when reading a
			// source file fails.
			zout.close();
		}

		return zipFile;
	}

	/**
	 * Extracts every entry into _targetLocation, creating folders as needed and overwriting
	 * existing files. Any exception is logged and rethrown; since the try block throws only
	 * IOException or unchecked exceptions, rethrowing the caught Exception still fits the throws
	 * IOException clause.
	 */
	public static void unzip(String _zipFile, String _targetLocation) throws IOException {


		byte[] buffer = new byte[8192];

		try{ 
			//make sure targetLocation ends with '/', so entry names are appended inside it
			if (!_targetLocation.endsWith("/")) _targetLocation = _targetLocation + "/";

			//create target location folder if not exist 
			File fmd = new File(_targetLocation); 
			if (!fmd.isDirectory()) fmd.mkdirs();
			// Every extracted path must start with this canonical prefix; the trailing separator
			// stops a sibling folder such as /data/out2 from matching /data/out.
			String targetPath = fmd.getCanonicalPath() + File.separator;

			ZipInputStream input = null;
			input = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile), 8192));


			try { 

				ZipEntry ze = null; 
				while ((ze = input.getNextEntry()) != null){
					// An entry name such as ../x resolves outside the target and is skipped by the
					// check below.
					String path = _targetLocation + ze.getName();
					File unzipFile = new File(path); 

					//skip entries that would be written outside the target location
					if (!unzipFile.getCanonicalPath().startsWith(targetPath)) continue;

					//if it is directory then create a new folder
					if (ze.isDirectory()) { 
						if(!unzipFile.isDirectory()) unzipFile.mkdirs(); 
					} else {
						//create parent directories if not exist;
						File parentDir = unzipFile.getParentFile();
						if (parentDir != null && !parentDir.isDirectory()) parentDir.mkdirs();


						//write the unzipped data to file
						FileOutputStream out = new FileOutputStream(unzipFile, false);
						BufferedOutputStream fout = new BufferedOutputStream(out, 8192);
						int read = 0;
						// input.read returns -1 at the end of the current entry, not of the
						// archive, so each loop copies exactly one file.
						try {
							while ((read = input.read(buffer, 0, 8192)) != -1) fout.write(buffer, 0, read);
							input.closeEntry(); 
						} finally {
							fout.flush();
							fout.close();
						}
					} 

				}

			} finally {
				input.close();
			}
		} catch (Exception e) {
			Log.e("Unzip exception", "Unzip exception", e);
			throw e;
		}
	} 

	/**
	 * Performs the same extraction as the file-based overload, but reads the archive from an
	 * in-memory byte array.
	 */
	public static void unzip(byte[] _zipFile, String _targetLocation) throws IOException {

		byte[] buffer = new byte[8192];

		try{ 
			//make sure targetLocation ends with '/', so entry names are appended inside it
			if (!_targetLocation.endsWith("/")) _targetLocation = _targetLocation + "/";

			//create target location folder if not exist 
			File fmd = new File(_targetLocation); 
			if (!fmd.isDirectory()) fmd.mkdirs();
			String targetPath = fmd.getCanonicalPath() + File.separator;

			ZipInputStream input = null;
			input = new ZipInputStream(new ByteArrayInputStream(_zipFile));


			try { 

				ZipEntry ze = null; 
				while ((ze = input.getNextEntry()) != null){
					String path = _targetLocation + ze.getName();
					File unzipFile = new File(path); 

					//skip entries that would be written outside the target location
					if (!unzipFile.getCanonicalPath().startsWith(targetPath)) continue;

					//if it is directory then create a new folder
					if (ze.isDirectory()) { 
						if(!unzipFile.isDirectory()) unzipFile.mkdirs(); 
					} else {
						//create parent directories if not exist;
						File parentDir = unzipFile.getParentFile();
						if (parentDir != null && !parentDir.isDirectory()) parentDir.mkdirs();


						//write the unzipped data to file
						FileOutputStream out = new FileOutputStream(unzipFile, false);
						BufferedOutputStream fout = new BufferedOutputStream(out, 8192);
						int read = 0;
						try {
							while ((read = input.read(buffer, 0, 8192)) != -1) fout.write(buffer, 0, read);
							input.closeEntry(); 
						} finally {
							fout.flush();
							fout.close();
						}
					} 

				}

			} finally {
				input.close();
			}
		} catch (Exception e) {
			Log.e("Unzip exception", "Unzip exception", e);
			throw e;
		}
	} 

	/**
	 * Save bitmap to a file in the device cache dir
	 */

	public static void saveImageToCache(final Context context, final Bitmap bitmap, final String fileName, final int imageType) {
		// Returns at once while the write runs on a new thread; failures are only printed, so the
		// caller cannot learn whether the file was written.
		new Thread(new Runnable() {
			public void run() {

				Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
				// Grid images are stored as JPEG and all others as PNG; the quality value of 100
				// matters only for JPEG, since PNG is lossless.
				if (imageType == Utils.GENERIC_IMAGE_GRID) {
					format = Bitmap.CompressFormat.JPEG;
				}

				FileOutputStream out = null;
				try {

					File file = new File(context.getCacheDir(), fileName);
					out = new FileOutputStream(file);
					bitmap.compress(format, 100, out);

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					try {
						if (out != null) out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	/**
	 * check if a image has been download before, based on the title name
	 */
	public static boolean isFileDownloaded(Context context, String imageTitle){

		// Matches only a file named imageTitle followed by .png in the cache directory, where
		// saveImageToCache writes; saveImageToCache adds no extension itself, so the caller's
		// fileName decides whether the two match.
		File checkFile = new File(context.getCacheDir(), imageTitle + ".png");

		return checkFile.exists();

	}

}
