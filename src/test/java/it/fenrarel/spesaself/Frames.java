package it.fenrarel.spesaself;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScanner;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Camera frames for the scanner tests: Robolectric's camera gives 640x480 NV21 previews, into which
 * codes drawn with ZXing's writers are put.
 */
public final class Frames {

	/** The preview size CameraManager chooses among ShadowCamera's. */
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	private Frames() {
	}

	/** For @Before: forgets the camera of an earlier test (CameraManager.get() is a singleton), lets the beeps play. */
	public static void reset() {
		// Clearing the singleton makes the next CameraManager.get() open a fresh camera.
		ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
		// Gives every media source a 100 ms length, so the beep players can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/**
	 * A white NV21 frame (chroma 128) with the code drawn black in its middle; vertical runs it from
	 * top to bottom, as the camera of a portrait scanner sees a code. No text gives a frame with no code.
	 */
	public static byte[] frame(BarcodeFormat format, String text, boolean vertical) throws Exception {
		// NV21: a full luma plane plus a half-size interleaved chroma plane, 640*480*3/2 = 460800
		// bytes.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// Only luma is set to white; chroma stays at 128, so the frame carries no colour.
		Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
		if (text != null) {
			// 360x200 fits inside 640x480 either way round; the offsets below assume the code fits
			// the frame.
			BitMatrix code = new MultiFormatWriter().encode(text, format, 360, 200);
			int w = vertical ? code.getHeight() : code.getWidth();
			int h = vertical ? code.getWidth() : code.getHeight();
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					if (vertical ? code.get(y, x) : code.get(x, y))
						frame[(y + (HEIGHT - h) / 2) * WIDTH + x + (WIDTH - w) / 2] = 0;
		}
		return frame;
	}

	/** feed(scanner, frame(format, text, vertical)). */
	public static void feed(Activity scanner, BarcodeFormat format, String text, boolean vertical) throws Exception {
		feed(scanner, frame(format, text, vertical));
	}

	/**
	 * Gives the frame to the camera of a resumed scanner activity, first creating its surface (which
	 * opens the camera and starts the preview) if no preview runs; returns when the frame was decoded
	 * and the main Looper idled, so a found code has reached the activity.
	 */
	public static void feed(Activity scanner, byte[] frame) throws Exception {
		// With no camera, or one not previewing, there is no preview callback to invoke.
		if (camera() == null || !shadowOf(camera()).isPreviewing())
			createSurface(scanner);
		BarcodeScanner barcodeScanner = ReflectionHelpers.getField(scanner, "barcodeScanner");
		// Waiting before as well, so the frame is not handed over while the scanner still holds an
		// earlier one.
		await(barcodeScanner);
		shadowOf(camera()).invokePreviewCallback(frame);
		await(barcodeScanner);
	}

	/** Creates the scanner's camera surface, which opens the camera and starts the preview. */
	public static void createSurface(Activity scanner) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.camera_frame))
				.getFakeSurfaceHolder();
		// A copy, in case a callback adds or removes callbacks while it is being told.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	/** Hands the frame to a started scanner as the camera's listener does; returns as feed(Activity, byte[]) does. */
	public static void feed(BarcodeScanner barcodeScanner, byte[] frame) throws Exception {
		await(barcodeScanner);
		barcodeScanner.enqueueDecode(frame, WIDTH, HEIGHT);
		await(barcodeScanner);
	}

	private static Camera camera() {
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** Waits (at most 10 s) until the scanner holds no frame, then idles the main Looper. */
	private static void await(BarcodeScanner barcodeScanner) throws Exception {
		// Gives up after 200*50 ms without failing; the caller's assertions then report what is
		// missing.
		for (int i = 0; i < 200 && (Boolean) ReflectionHelpers.getField(barcodeScanner, "imageBufferReady"); i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
