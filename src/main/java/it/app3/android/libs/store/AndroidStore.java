/*
 * Maps each key and store type to one file: a root folder chosen by type, then an objects or files
 * subfolder, then the URL-encoded key. Objects are turned into bytes with Java serialization and
 * back; raw files are read and written as bytes. Read and write failures are logged and swallowed,
 * so a load gives null and a store returns normally.
 */
package it.app3.android.libs.store;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import it.app3.android.libs.logger.Log;

/**
 * Keeps items as files of the app: Persistent in its files folder, PersistentExternal in its
 * external files folder (or the files folder when there is none), Cache in its cache folder.
 * Objects are written with Java serialization, so they must be Serializable.
 */
public class AndroidStore implements IStore {

	private static final String TAG = "AndroidStore";
	private static final String OBJECTS = "objects";
	private static final String FILES = "files";

	private final Context context;

	public AndroidStore(Context context) {
		// Holding the application context rather than the caller's keeps the store from retaining
		// an activity.
		this.context = context.getApplicationContext();
	}

	public Object loadObject(String key, StoreType type) {
		// A missing file, an unreadable one and bytes that do not deserialize all give null.
		byte[] data = read(file(OBJECTS, key, type));
		if (data == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.t(TAG, e);
			return null;
		}
	}

	public void storeObject(String key, Object object, StoreType type) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			// Serialization finishes in memory before the file is opened, so an object that fails
			// to serialize leaves any earlier file as it was.
			write(file(OBJECTS, key, type), bytes.toByteArray(), false);
		} catch (Exception e) {
			Log.t(TAG, e);
		}
	}

	public void removeObject(String key, StoreType type) {
		file(OBJECTS, key, type).delete();
	}

	public String getFilePath(String key, StoreType type) {
		File file = file(FILES, key, type);
		// Null when nothing has been stored under the key, so callers can use it to test for
		// presence.
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public byte[] loadFile(String key, StoreType type) {
		return read(file(FILES, key, type));
	}

	public void storeFile(String key, byte[] data, StoreType type) {
		write(file(FILES, key, type), data, false);
	}

	public void removeFile(String key, StoreType type) {
		file(FILES, key, type).delete();
	}

	public void appendToFile(String key, byte[] data, StoreType type) {
		write(file(FILES, key, type), data, true);
	}

	public void removeAll(StoreType type) {
		for (String kind : new String[] { OBJECTS, FILES }) {
			// Only files directly inside the two subfolders of this type's root are deleted;
			// listFiles gives null when a subfolder is missing, which is skipped.
			File[] files = new File(root(type), kind).listFiles();
			if (files != null)
				for (File file : files)
					file.delete();
		}
	}

	private File root(StoreType type) {
		File root = null;
		if (type == StoreType.Cache)
			root = context.getCacheDir();
		else if (type == StoreType.PersistentExternal)
			root = context.getExternalFilesDir(null);
		// With no external folder, PersistentExternal falls back to the files folder and so shares
		// its keys with Persistent.
		return root != null ? root : context.getFilesDir();
	}

	private File file(String kind, String key, StoreType type) {
		File dir = new File(root(type), kind);
		dir.mkdirs();
		try {
			// Encoding turns any key into a single file name: the key "a/b c" becomes the file
			// "a%2Fb+c".
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] read(File file) {
		if (!file.exists())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies until read returns -1 at end of file.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.t(TAG, e);
			return null;
		}
	}

	private static void write(File file, byte[] data, boolean append) {
		try {
			FileOutputStream out = new FileOutputStream(file, append);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.t(TAG, e);
		}
	}
}
