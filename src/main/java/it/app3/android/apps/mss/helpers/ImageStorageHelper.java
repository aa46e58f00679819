/*
 * Saves, loads and deletes bitmaps as files named by the caller inside the app's private files
 * directory; each path is that directory, a separator and the filename.
 */
package it.app3.android.apps.mss.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.app3.android.libs.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageStorageHelper {

	protected final static String TAG = "ImageStorageHelper";

	private static String getStorageDir(Context context) {
		return context.getFilesDir() + File.separator;
	}

	/*
	 * BITMAP
	 */

	public static Bitmap loadBitmap(Context context, String filename) {
		Log.d(TAG, "load bitmap from file "+filename);
		String filepath = getStorageDir(context) + filename;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, so a 2000x1600 image comes back as
		// 500x400; a file that cannot be decoded gives null.
		options.inSampleSize = 4;
	    return BitmapFactory.decodeFile(filepath, options);
	}

	public static void saveBitmap(Context context, String filename, Bitmap bitmap) {
		Log.d(TAG, "saving bitmap to file "+filename);
		String filepath = getStorageDir(context) + filename;
		try {
			FileOutputStream os = new FileOutputStream(filepath);
			// Written as JPEG at quality 75 whatever the filename extension.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
			os.close();
		}
		catch (IOException e) {
			// Write failures are only printed, and the caller is not told.
			e.printStackTrace();
		}
	}

	public static void deleteBitmap(Context context, String filename) {
		Log.d(TAG, "delete bitmap in file "+filename);
		String filepath = getStorageDir(context) + filename;
		File file = new File(filepath);
		// The result of delete is not checked, so a missing file passes silently.
		file.delete();
	}
}
