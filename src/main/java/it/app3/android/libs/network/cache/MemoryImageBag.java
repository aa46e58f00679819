/*
 * Keeps bitmaps in a plain HashMap with no eviction, so it grows with each distinct URI stored.
 */
package it.app3.android.libs.network.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class MemoryImageBag implements IImageBag {

	private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	private final Map<String, Observable> observables = new HashMap<String, Observable>();
	
	public boolean has(String uri) {
		return imageCache.containsKey(uri);
	}

	public Bitmap get(String uri) {
		return imageCache.get(uri);
	}

	public void put(String uri, Bitmap image) {
		imageCache.put(uri, image);
	}
	
	/**
	 * Returns the live map, which ImageManager edits directly to register and remove downloaders.
	 */
	public Map<String, Observable> getObservables() {
		return observables;
	}
	
}
