/*
 * Owns the single device camera used for barcode scanning and drives its lifecycle. openDriver
 * opens the camera and applies a preview size, focus mode and NV21 format. startPreview then
 * streams frames into one reusable buffer, hands each frame to the listener, and may keep
 * auto-focus running. stopPreview halts streaming and focus, and closeDriver releases the camera.
 * The driver must be opened before the preview starts, and the chosen parameters and buffer are
 * computed once and kept across reopenings.
 */
package it.app3.android.apps.mss.barcode;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import it.app3.android.libs.logger.Log;

import java.io.IOException;
import java.util.List;

/**
 * Wraps android camera API.
 * 
 */
public class CameraManager {

	protected static final String TAG = "CameraManager";

	/**
	 * Receives each NV21 preview frame together with the preview size needed to interpret its
	 * bytes.
	 */
	public interface CameraManagerListener {
		public void onPreviewFrame(byte[] data, int previewWidth, int previewHeight);
	}

	private static CameraManager instance;

	private Camera camera;
	private AutoFocusCallback autoFocusCallback;
	private boolean previewing;
	private CameraParameters cameraParameters;
	private byte[] previewBuffer;
	private CameraManagerListener listener;

	public CameraManagerListener getListener() {
		return listener;
	}

	public void setListener(CameraManagerListener listener) {
		this.listener = listener;
	}

	public CameraParameters getCameraParameters() {
		return cameraParameters;
	}

	/**
	 * Lazily creates the process-wide instance; synchronized so concurrent first calls cannot
	 * create two.
	 */
	public static synchronized CameraManager get() {
		if (instance == null) {
			instance = new CameraManager();
		}
		return instance;
	}

	private CameraManager() {
	}

	/**
	 * Opens the Camera Driver and initializes the hardware parameters.
	 * 
	 * @param holder
	 *            The surface object which the camera will draw preview frames
	 *            into.
	 * @throws IOException
	 *             Indicates the camera driver failed to open.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		openDriver(holder, true);
	}

	public void openDriverMacroDisabled(SurfaceHolder holder) throws IOException {
		openDriver(holder, false);
	}

	/**
	 * Reuses a camera that is already open, and computes the preview parameters and buffer only on
	 * the first call, so later reopenings keep the same size. If Camera.open returns null, an
	 * IOException is thrown. A failure while applying the parameters is logged and swallowed,
	 * which leaves the camera open.
	 */
	private void openDriver(SurfaceHolder holder, boolean useMacro) throws IOException {
		Log.d(TAG,"open driver, using macro " + useMacro);
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				Log.d(TAG,"cannot open camera");
				throw new IOException();
			}
		}
		camera.setPreviewDisplay(holder);
		if (cameraParameters == null) {
			cameraParameters = initCameraParameters(camera);
		}
		if (previewBuffer == null) {
			previewBuffer = initPreviewBuffer();
		}

		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(cameraParameters.getPreviewWidth(), cameraParameters.getPreviewHeight());
			// useMacro only matters when continuous-picture focus is unsupported; see
			// CameraParameters.getBestFocusMode.
			String focusMode = cameraParameters.getBestFocusMode(useMacro);
			parameters.setFocusMode(focusMode);
			Log.d(TAG,"open driver (with camera focus mode: " + focusMode + ")");

			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.d(TAG,"cannot set camera parameters");
			Log.t(TAG,e);
		}
	}

	private CameraParameters initCameraParameters(Camera camera) {
		Log.d(TAG,"inizialize parameters");
		CameraParameters cameraParameters = new CameraParameters();
		Camera.Parameters p = camera.getParameters();

		// Example: of the supported sizes 1280x720, 640x480 and 320x240, the first exceeds the
		// bound and 640x480 beats 320x240 by area. If no size fits, the preview size stays null
		// and width and height read as 0.
		int max_w = 640;
		int max_h = 480;

		// Choose the largest supported preview size within max_w x max_h
		List<Camera.Size> pcs = p.getSupportedPreviewSizes();
		for (Camera.Size size : pcs) {
			Log.d(TAG,"camera supported preview size " + size.width + "x" + size.height);
			if ((size.width <= max_w) && (size.height <= max_h)) {
				if (cameraParameters.getPreviewSize() == null) {
					cameraParameters.setPreviewSize(size);
				} else {
					if ((size.width * size.height) > (cameraParameters.getPreviewWidth() * cameraParameters.getPreviewHeight()))
						cameraParameters.setPreviewSize(size);
				}
			}
		}
		Log.d(TAG,"camera chosen preview size " + cameraParameters.getPreviewWidth() + "x" + cameraParameters.getPreviewHeight());

		List<String> focusModes = p.getSupportedFocusModes();
		for (String focusMode : focusModes) {
			Log.d(TAG,"camera supported focus mode " + focusMode);
			if (Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
				cameraParameters.setSupportFocusModeMacro(true);
			}

			// Continuous-picture support is recorded only on Gingerbread or later, while macro
			// support is recorded on any version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
				cameraParameters.setSupportFocusModeContinuousPicture(true);
			}

		}
		List<Integer> previewFormats = p.getSupportedPreviewFormats();
		for (Integer previewFormat : previewFormats) {
			Log.d(TAG,"camera supported preview format " + previewFormat);
		}

		return cameraParameters;
	}

	/**
	 * NV21 uses 12 bits per pixel, which is 1.5 bytes, so a 640x480 preview needs 640*480*1.5 =
	 * 460800 bytes. This must run after cameraParameters is set, because it reads the preview
	 * size.
	 */
	private byte[] initPreviewBuffer() {
		int previewFormat = ImageFormat.NV21;
		double bytesPerPixel = (double) ImageFormat.getBitsPerPixel(previewFormat) / 8;
		int previewBufferSize = (int) (cameraParameters.getPreviewWidth() * cameraParameters.getPreviewHeight() * bytesPerPixel);
		Log.d(TAG,"allocating preview buffer size of " + previewBufferSize);
		return new byte[previewBufferSize];
	}

	public void setDisplayOrientationClockwise() {
		if (camera != null) {
			camera.setDisplayOrientation(90);
		}
	}

	/**
	 * Closes the camera driver if still in use.
	 */
	public void closeDriver() {
		if (camera != null) {
			Log.d(TAG,"close driver");
			camera.release();
			camera = null;
		}
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	public void startPreview() {
		// The buffer has to be queued before the buffered callback is set, or no frame is
		// delivered; PreviewCallback re-queues the same buffer after each frame.
		if (camera != null && !previewing) {
			Log.d(TAG,"start preview");
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(new PreviewCallback());
			camera.startPreview();
			previewing = true;

			// The periodic auto-focus loop starts only for plain auto mode; continuous-picture and
			// macro modes do not start it.
			String focusMode = camera.getParameters().getFocusMode();
			setAutoFocusCallback(Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode));
		} else {
			Log.d(TAG,"cannot start camera preview because it was null or already previewing");
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public void stopPreview() {
		if (camera != null && previewing) {
			Log.d(TAG,"stop preview");
			// previewing is cleared first so that a pending delayed auto-focus task sees false and
			// does not restart focusing.
			previewing = false;
			setAutoFocusCallback(false);
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}

	private void setAutoFocusCallback(boolean autoFocus) {
		Log.d(TAG,"set auto-focus callback: " + autoFocus);
		if (autoFocus) {
			autoFocusCallback = new AutoFocusCallback();
			camera.autoFocus(autoFocusCallback);
		} else {
			camera.cancelAutoFocus();
			autoFocusCallback = null;
		}
	}

	/**
	 * Every frame arrives in the single shared buffer, which goes back to the camera as soon as
	 * the listener returns, so the listener must copy any data it wants to keep.
	 */
	private final class PreviewCallback implements Camera.PreviewCallback {

		public void onPreviewFrame(byte[] data, Camera camera) {
			if (listener != null) {
				listener.onPreviewFrame(data, cameraParameters.getPreviewWidth(), cameraParameters.getPreviewHeight());
			}
			camera.addCallbackBuffer(previewBuffer);
		}
	}

	final class AutoFocusCallback implements Camera.AutoFocusCallback {

		private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

		// Re-triggers auto-focus periodically while previewing
		public void onAutoFocus(boolean success, final Camera camera) {
			// Each finished focus pass schedules the next one 1500 ms later, which forms a
			// repeating loop that ends once previewing is false.
			new Handler().postDelayed(new Runnable() {

				public void run() {
					if (previewing) {
						camera.autoFocus(autoFocusCallback);
					}
				}
			}, AUTOFOCUS_INTERVAL_MS);
		}
	}
}
