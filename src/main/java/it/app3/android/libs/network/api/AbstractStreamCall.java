/*
 * Runs a call whose response body is passed on as an open InputStream instead of being read into
 * memory. execute reports the start to the call listener on the caller thread and directly to the
 * optional StreamCallListener, then sends the request, checks the status and gets the entity's
 * stream. The stream goes to consumeResponseStream, whose boolean result decides whether the
 * stream listener gets onFinish or onError before executionFinished runs.
 */
package it.app3.android.libs.network.api;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.ParseException;

public abstract class AbstractStreamCall extends AbstractCall {

	private static final String TAG = "AbstractStreamCall";

	protected StreamCallListener streamListener;

	public StreamCallListener getStreamListener() {
		return streamListener;
	}

	public void setStreamListener(StreamCallListener streamListener) {
		this.streamListener = streamListener;
	}

	protected InputStream responseStream = null;

	public InputStream getResponseStream() {
		return responseStream;
	}

	@Override
	protected boolean execute() {

		// call onStart method on main loop thread
		runOnCallerThread(new Runnable() {

			@Override
			public void run() {

				getListener().onStart(AbstractStreamCall.this);

			}

		});

		// The stream listener is called directly on the thread running execute, not posted to the
		// caller thread like the call listener.
		if (streamListener != null)
			streamListener.onStart(this);

		Log.d(TAG, "prepare request");

		prepareRequest();

		Log.d(TAG, "execute call");

		httpResponse = client.executeCall(this);

		// This local shadows the field; parseStreamResponse also stores the stream in the field
		// that getResponseStream returns.
		InputStream responseStream = null;

		if (httpResponse == null) {

			Log.w(TAG, "httpResponse was empty");

		} else {

			checkHttpStatus();

			Log.d(TAG, "parse response");

			responseStream = parseStreamResponse();

		}

		// The stream is still open here and nothing in this class closes it; it is null when no
		// response or no entity was obtained.
		boolean exitStatus = consumeResponseStream(responseStream);

		if (exitStatus) {

			if (streamListener != null)
				streamListener.onFinish(this);

		} else {

			if (streamListener != null)
				streamListener.onError(this);

		}

		executionFinished(exitStatus);

		return exitStatus;

	}

	/**
	 * A ParseException reports an internal error to the call listener; an IOException reports a
	 * network error to both call and queue listeners, each on the caller thread, and the stream
	 * stays as it was.
	 */
	protected InputStream parseStreamResponse() {

		Log.t(TAG, "reading httpResponse data");

		try {

			if (httpResponse.getEntity() != null)
				responseStream = httpResponse.getEntity().getContent();

		} catch (ParseException e) {

			runOnCallerThread(new Runnable() {

				@Override
				public void run() {

					getListener().onInternalError(AbstractStreamCall.this);

				}

			});

			e.printStackTrace();

		} catch (IOException e) {

			runOnCallerThread(new Runnable() {

				@Override
				public void run() {

					getListener().onNetworkError(AbstractStreamCall.this);
					queue.getListener().onNetworkError(queue);

				}

			});

			e.printStackTrace();

		}

		return responseStream;

	}

	@Override
	public boolean consumeResponseData(String data) {

		return false;

	}

	public abstract boolean consumeResponseStream(InputStream stream);

}
