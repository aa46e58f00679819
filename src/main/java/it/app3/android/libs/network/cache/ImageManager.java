/*
 * Loads bitmaps for URIs through a three-level lookup: an in-memory image bag, files in the
 * client's store, then the network. downloadImage keeps one ImageDownloader per URI in the bag's
 * observables map, so later callers for the same URI only add their observer. The downloader's
 * thread fills the bag, removes its map entry and notifies observers with the bitmap or null.
 * Network reads also save a PNG copy to the store under a hash of the URI, where later file
 * lookups find it.
 */
package it.app3.android.libs.network.cache;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Base64;

import it.app3.android.libs.network.NetworkClient;
import it.app3.android.libs.store.IStore.StoreType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;

public class ImageManager {
		
	protected static final String TAG = "ImageManager";

	private IImageBag defaultImageBag;
	public IImageBag getDefaultImageBag() {
		return defaultImageBag;
	}

	public void setDefaultImageBag(IImageBag defaultImageBag) {
		this.defaultImageBag = defaultImageBag;
	}

	private NetworkClient restClient;

	public ImageManager(NetworkClient restClient) {
		this.restClient = restClient;
		this.defaultImageBag = new MemoryImageBag();
	}

	public Bitmap readImageFromNetwork(final String uri) {
		return readFromNetwork(uri);
	}

	/**
	 * Checks memory only and never touches the store or the network; it returns null when the bag
	 * lacks the URI, and a null bag means the default bag.
	 */
	public Bitmap getImage(final String uri, final IImageBag imageBag) {
		return readFromMemory((imageBag == null ? defaultImageBag : imageBag), uri);
	}

	/**
	 * Shares the manager's lock with removeBitmapDownloader, so this check-then-insert cannot
	 * interleave with a finishing download removing its entry. Observers are called on the
	 * download thread, except for a null or empty URI, where they are notified inside this call.
	 */
	public synchronized void downloadImage(final String uri, final Observer observer, final IImageBag imageBag) {
		IImageBag targetImageBag = (imageBag == null ? defaultImageBag : imageBag);
		if (targetImageBag.getObservables().keySet().contains(uri)) {
			Observable bitmapDownloader = targetImageBag.getObservables().get(uri);
			bitmapDownloader.addObserver(observer);
		} else {
			ImageDownloader bitmapDownloader = new ImageDownloader(targetImageBag, uri);
			targetImageBag.getObservables().put(uri, bitmapDownloader);
			bitmapDownloader.addObserver(observer);
			bitmapDownloader.download();
		}
	}
	
	private synchronized void putImageInCache(final IImageBag imageBag, final String uri, final Bitmap image) {
		// Null results are skipped, so a failed lookup never makes has() report the URI as
		// present.
		if (image != null) {
			imageBag.put(uri, image);
		}
	}

	private synchronized void removeBitmapDownloader(final IImageBag imageBag, final String uri) {
		imageBag.getObservables().remove(uri);
	}

	private Bitmap readFromMemory(final IImageBag imageBag, final String uri) {
		Bitmap image = null;
		if (imageBag.has(uri)) {
			image = imageBag.get(uri);
		}
		return image;
	}
	
	private Bitmap readFromFile(final String uri) {
		Bitmap image = null;
		// Uses the same key as readFromNetwork, so a file saved there is found here; decodeFile
		// yields null for a file it cannot decode.
		String key = createFileKeyFromUri(uri);
		String localPath = restClient.getStore().getFilePath(key, StoreType.Cache);
		if (localPath != null) {
			image = BitmapFactory.decodeFile(localPath);
		}
		return image;
	}

	/**
	 * A malformed URL, a connection failure or a read error returns null after printing the stack
	 * trace; the store gets a file only when the stream decoded to a bitmap.
	 */
	private Bitmap readFromNetwork(final String uri) {
        Bitmap image = null;
        URL url = null;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		HttpURLConnection urlConnection;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
        try {
			InputStream is = new BufferedInputStream(urlConnection.getInputStream());
			image = BitmapFactory.decodeStream(is);
			is.close();
        	if (image != null) {
        		// Save bitmap to file
        		String key = createFileKeyFromUri(uri);
        		restClient.getStore().storeFile(key, convertToByteArray(image), StoreType.Cache);
        	}
        } catch (IOException e) {
			e.printStackTrace();
			image = null;
        }
		urlConnection.disconnect();
        return image;
	}
	
    private byte[] convertToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stored copy is always PNG, whatever format the server sent.
		bitmap.compress(CompressFormat.PNG, 75, bos);
		return bos.toByteArray();
    }

	private static String createFileKeyFromUri(String uri) {
		String key = null;
		try {
			// MD5 gives a fixed-length key for any URI length, and the URL-safe alphabet keeps '/'
			// and '+' out of the store key. If MD5 is unavailable, the raw URI bytes are encoded
			// instead, so the key length grows with the URI.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5 = md.digest(uri.getBytes());
			key = Base64.encodeToString(md5, Base64.URL_SAFE);
		} catch (NoSuchAlgorithmException e) {
			key = Base64.encodeToString(uri.getBytes(), Base64.URL_SAFE);
		}
		return key;
	}
	
	/**
	 * One lookup per URI and bag; the bag's observables map holds it while it runs, so other
	 * callers can attach observers to it.
	 */
	public class ImageDownloader extends Observable {
		
		private IImageBag imageBag;
		private String uri;

		public String getUri() {
			return uri;
		}

		public IImageBag getImageBag() {
			return imageBag;
		}

		public ImageDownloader(final IImageBag imageBag, final String uri) {
			this.imageBag = imageBag;
			this.uri = uri;
		}

		public void download() {
			// With a null bag or an empty URI no thread starts; the entry is removed and observers
			// get null at once.
			if (imageBag != null && uri != null && uri.length() > 0) {
				new Thread(){
					@Override
					public void run() {
						// A bitmap found in a file or on the network is written into the bag, so
						// later requests are answered from memory.
						Bitmap image = readFromMemory(imageBag, uri);
						if (image == null) {
							image = readFromFile(uri);
							putImageInCache(imageBag, uri, image);
						}
						if (image == null) {
							image = readFromNetwork(uri);
							putImageInCache(imageBag, uri, image);
						}
						// Runs before notifying, so requests from now on, an observer's too, start a
						// new lookup, which will find the bitmap in memory.
						removeBitmapDownloader(imageBag, uri);
						// Observable.notifyObservers does nothing unless setChanged was called
						// first.
						setChanged();
						notifyObservers(image);
						super.run();    			
					}
				}.start();
			} else {
				if (imageBag != null)
					removeBitmapDownloader(imageBag, uri);
				setChanged();
				notifyObservers(null);
			}
		}
		
	}

}
