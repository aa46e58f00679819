/*
 * Keeps serializable objects in the client's store under their URI, wrapped with a save time and a
 * lifetime, and owns a shared ImageManager for bitmaps. put stamps each entry with the current
 * time. get returns the value only while it is within its lifetime and deletes it from the store
 * once it has expired. invalidateCache empties the whole Cache area of the store.
 */
package it.app3.android.libs.network.cache;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.NetworkClient;
import it.app3.android.libs.store.IStore;
import it.app3.android.libs.store.IStore.StoreType;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;

public class CacheManager {
	
	private static final String TAG = "CacheManager";

	private NetworkClient restClient;
	private ImageManager imageManager;
	private int localCacheMaxAge;

	public CacheManager(NetworkClient restClient) {
		this.restClient = restClient;
		this.imageManager = new ImageManager(restClient);
		this.localCacheMaxAge = 60 * 60 * 24; // Default is 24 hours
	}
	
	public ImageManager getImageManager() {
		return imageManager;
	}

	public int getLocalCacheMaxAge() {
		return localCacheMaxAge;
	}

	public void setLocalCacheMaxAge(int localCacheMaxAge) {
		this.localCacheMaxAge = localCacheMaxAge;
	}

	public void invalidateCache() {
		IStore store = restClient.getStore();
		store.removeAll(StoreType.Cache);
	}
	
	public Object get(String uri) {
		Object object = null;
		Log.t(TAG, "get object for key " + uri);
		IStore store = restClient.getStore();
		Object store_obj = store.loadObject(uri, StoreType.Cache);
		// The exact class is compared, so anything else under this key, subclasses included,
		// yields null and is left in the store.
		if (store_obj != null && store_obj.getClass() == CachedObject.class) {
			CachedObject cache_obj = (CachedObject) store_obj;
			if (cache_obj.isValid()) {
				object = cache_obj.getObject();
				if (Log.isTrace()) {
					Log.t(TAG, "found object " + cache_obj.toString());
				}				
			} else {
				// Expired objects are removed from the store
				Log.t(TAG, "invalid object found for key " + uri + ", removing existing object");
				store.removeObject(uri, StoreType.Cache);
			}
		}
		return object;
	}
	
	public void put(String uri, Object object, int maxAge) {
		Log.t(TAG, "put object for key " + uri);

		// A null object also fails this test, so null is never cached.
		if (!(object instanceof Serializable)) {
			Log.t(TAG, "cannot store object because it is not serializable");
		} else {
			// The timestamp is in epoch milliseconds while maxAge is in seconds; a maxAge of 0
			// makes the entry never expire.
			CachedObject cache_obj = new CachedObject(new Date().getTime(), maxAge, (Serializable) object);
			IStore store = restClient.getStore();
			store.storeObject(uri, cache_obj, StoreType.Cache);
			if (Log.isTrace()) {
				Log.t(TAG, "stored object " + cache_obj.toString());
			}
		}
	}
	
	public enum CacheMode {
		None,
		Session,
		Http,
		NetworkThenLocal,
		LocalThenNetwork,
		Local
	}

	public static int getCacheMaxAgeFromHttpResponse(HttpResponse response) {
		int maxAge = 0;
		// Scans every Cache-Control header, and the last max-age seen wins. With none the result
		// is 0, which CachedObject treats as never expiring. A non-numeric value makes parseInt
		// throw NumberFormatException.
		for (Header h : response.getHeaders("cache-control")) {
			for (HeaderElement e : h.getElements()) {
				if ("max-age".equals(e.getName()))
					maxAge = Integer.parseInt(e.getValue());
			}
		}
		return maxAge;
	}
	
}
