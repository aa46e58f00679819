package it.app3.android.libs.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.app3.android.libs.network.NetworkClient;
import it.app3.android.libs.network.cache.IImageBag;
import it.app3.android.libs.network.cache.ImageManager;

import java.util.Observable;
import java.util.Observer;

/**
 * ImageView that loads its image from the image cache, or downloads it and is notified as an
 * Observer.
 */
public class AsyncImageView extends ImageView implements Observer {
	protected static final String TAG = "AsyncImageView";
	private String uri;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUriForCacheManager(NetworkClient networkClient,
			String uri) {
		setImageUriForCacheManager(networkClient, uri, null);
	}

	public void setImageUriForCacheManager(NetworkClient networkClient,
			String uri, IImageBag imageBag) {
		// A null uri clears the image and forgets the previous uri.
		if (uri == null) {
			this.uri = null;
			setImageBitmap(null);
		} else if (!uri.equals(this.uri)) {
			// the first time or another uri changes from last used
			this.uri = uri;
			getImage(networkClient, uri, imageBag);
		} else if (getDrawable() == null) {
			// uri isn't changed but drawable is missing
			getImage(networkClient, uri, imageBag);
		}
	}

	private void getImage(NetworkClient networkClient, String uri,
			IImageBag imageBag) {
		Bitmap b = networkClient.getCacheManager().getImageManager()
				.getImage(uri, imageBag);
		if (b != null) {
			// image already available in the cache
			setImageBitmap(b);
		} else {
			// not cached yet, I need to download the resource
			setImageBitmap(null); // Image not ready yet
			// This view is passed as the observer, so update receives the result.
			networkClient.getCacheManager().getImageManager()
					.downloadImage(uri, this, imageBag);
		}
	}

	@Override
	public void update(Observable observable, final Object data) {
		// Ignores results for a uri other than the current one, because the view may have been
		// reused for another image.
		ImageManager.ImageDownloader downloader = (ImageManager.ImageDownloader) observable;
		// check if the caller is this view
		if (downloader.getUri().equals(this.uri))
			if (data != null) {
				// if the downloader finished and bitmap isn't null -> set;
				final Bitmap image = (Bitmap) data;
				if (getContext() != null) {
					// The result may arrive off the UI thread, so the bitmap is posted to the UI
					// thread. This assumes the context is an Activity.
					Activity parent = ((Activity) getContext());
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The view may have been bound to another uri meanwhile.
							if (downloader.getUri().equals(uri))
								setImageBitmap(image);
						}
					});
				}
			}
			// failed download: forget the uri so that it can be requested again
			else
				this.uri = null;
	}
}
