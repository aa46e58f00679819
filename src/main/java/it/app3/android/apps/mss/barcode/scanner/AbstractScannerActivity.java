/*
 * Base activity that connects the camera preview to a BarcodeScanner. onStart registers the
 * surface callback and a preview listener that passes each frame to the scanner. onResume opens
 * the camera if a surface exists and starts decoding, and onPause stops decoding and releases the
 * camera. hasSurface, shared with the surface callback, decides whether onResume or surfaceCreated
 * opens the camera. Subclasses provide the scanner through initScanner.
 */
package it.app3.android.apps.mss.barcode.scanner;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.libs.logger.Log;

public abstract class AbstractScannerActivity extends Activity {
	private static final String TAG = AbstractScannerActivity.class.getSimpleName();
	
	protected boolean hasSurface;
	protected SurfaceView surfaceView;
	protected final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();	
	protected BarcodeScanner barcodeScanner;
	
	/**
	 * Must assign barcodeScanner, since onResume and the preview listener dereference it; it is
	 * called only while the field is null.
	 */
	protected abstract void initScanner();

	/**
	 * Initializes the camera.
	 */
	protected void initCamera() {
		try {
			CameraManager.get().openDriver(surfaceView.getHolder());
			CameraManager.get().startPreview();
		} catch (Exception e) {
			Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// This setup runs once per activity, so a restart after onStop does not add the callback
		// twice.
		if (surfaceView == null) {
			Log.d(TAG, "creating a new surface view");
			surfaceView = (SurfaceView) findViewById(R.id.camera_frame);
			surfaceView.setKeepScreenOn(true);

			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(surfaceHolderCallback);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		CameraManager.get().setListener(new CameraManager.CameraManagerListener() {
			@Override
			public void onPreviewFrame(byte[] data, int w, int h) {
				barcodeScanner.enqueueDecode(data, w, h);
			}
		});

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if(barcodeScanner == null) initScanner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the surface survived a pause, surfaceCreated will not fire again, so the camera is
		// reopened here.
		if (hasSurface) {
			initCamera();
		}

		barcodeScanner.startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		barcodeScanner.stopScan();
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}
	
	public void playSuccessSound() {
		playSound(R.raw.beep_ok);
	}

	public void playErrorSound() {
		playSound(R.raw.beep_ko);
	}
	
	protected void playSound(int resource) {
		MediaPlayer mp = MediaPlayer.create(this, resource);
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each call creates a new player, and this releases it once its sound ends.
				mp.release();
			}

		});
	}	
	
	protected class SurfaceHolderCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (!hasSurface) {
				hasSurface = true;
				initCamera();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			hasSurface = false;
		}
	}	
	
}
