/*
 * Holds decoded bitmaps by URI, together with the in-flight download Observables that ImageManager
 * shares across requests.
 */
package it.app3.android.libs.network.cache;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.Observable;

public interface IImageBag {

	public boolean has(String uri);
	public Bitmap get(String uri);
	public void put(String uri, Bitmap image);
	public Map<String, Observable> getObservables();
	  
}
