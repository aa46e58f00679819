/*
 * Runs a call whose response body is read fully into a byte array and handed to the subclass
 * through consumeResponseData(byte[]). execute reports the start to the listener on the caller
 * thread, prepares the request, sends it through the client and checks the status. It then reads
 * the body and, when the response carries a positive max age and a cache key is set, stores the
 * bytes in the cache manager. Only then are the bytes consumed and completion reported; the String
 * variant of consumeResponseData just returns false.
 */
package it.app3.android.libs.network.api;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.cache.CacheManager;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public abstract class AbstractByteArrayCall extends AbstractCall {

	private static final String TAG = "AbstractByteArrayCall";

	@Override
	protected boolean execute() {

		// call onStart method on main loop thread
		runOnCallerThread(new Runnable() {

			@Override
			public void run() {

				getListener().onStart(AbstractByteArrayCall.this);

			}

		});

		Log.d(TAG, "prepare request");

		prepareRequest();

		byte[] responseData = null;

		CacheManager cacheManager = client.getCacheManager();

		// cache lookup is not performed, so the call is always executed
		boolean cached = false;

		if (!cached) {

			Log.d(TAG, "execute call");

			httpResponse = client.executeCall(this);

			// A null response means executeCall caught an exception; the subclass then receives
			// null data and decides the exit status.
			if (httpResponse == null) {

				Log.w(TAG, "httpResponse was empty");

			} else {

				checkHttpStatus();

				Log.d(TAG, "parse response");

				responseData = parseFileResponse();

				// save data to cache (if cache key is defined)

				int cacheMaxAge = CacheManager.getCacheMaxAgeFromHttpResponse(httpResponse);

				// A max age of 0 or less, or no cache key, skips caching; otherwise the bytes are
				// stored under the key with that age.
				if (cacheMaxAge > 0 && cacheKey != null)
					cacheManager.put(cacheKey, responseData, cacheMaxAge);

			}

		}

		Log.t(TAG, "consuming response data: " + responseData);

		// Consumption runs even when nothing was read, so subclasses must handle null.
		boolean exitStatus = consumeResponseData(responseData);

		executionFinished(exitStatus);

		return exitStatus;

	}

	/**
	 * Returns null when there is no entity or reading fails; a ParseException reports an internal
	 * error to the call listener, while an IOException reports a network error to both the call
	 * and the queue listener, all on the caller thread.
	 */
	protected byte[] parseFileResponse() {

		Log.t(TAG, "reading httpResponse data");

		byte[] responseData = null;

		try {

			if (httpResponse.getEntity() != null)
				responseData = EntityUtils.toByteArray(httpResponse.getEntity());

		} catch (ParseException e) {

			runOnCallerThread(new Runnable() {

				@Override
				public void run() {

					getListener().onInternalError(AbstractByteArrayCall.this);

				}

			});

			e.printStackTrace();

		} catch (IOException e) {

			runOnCallerThread(new Runnable() {

				@Override
				public void run() {

					getListener().onNetworkError(AbstractByteArrayCall.this);
					queue.getListener().onNetworkError(queue);

				}

			});

			e.printStackTrace();

		}

		return responseData;

	}

	@Override
	public boolean consumeResponseData(String data) {

		return false;

	}

	public abstract boolean consumeResponseData(byte[] data);

}
