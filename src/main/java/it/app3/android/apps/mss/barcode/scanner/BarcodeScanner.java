/*
 * Decodes camera preview frames on a background thread. enqueueDecode holds at most one pending
 * frame and flags it through imageBufferReady. The thread polls that flag and decodes the frame
 * with the worker. On success it posts the barcode and a rotated bitmap of the frame to the
 * listener through the Handler, then clears the flag for the next frame. startScan and stopScan
 * only set flags that the thread polls.
 */
package it.app3.android.apps.mss.barcode.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;

import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.scanner.workers.IBarcodeScannerWorker;
import it.app3.android.libs.logger.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class BarcodeScanner {
	private static final String TAG = "BarcodeScanner";
	
	protected volatile boolean requestForThreadStop;
	protected volatile boolean threadRunning;
	/**
	 * This flag is written after the frame fields and read before them, so being volatile makes
	 * the frame visible to the decoding thread.
	 */
	protected volatile boolean imageBufferReady;
	protected byte[] data;
	protected int width;
	protected int height;
	protected BarcodeScannerListener listener;
	/**
	 * The Handler is bound to the looper of the thread that constructs the scanner, and
	 * onBarcodeFound runs on that thread.
	 */
	protected Handler handler = new Handler();
	protected IBarcodeScannerWorker barcodeScannerWorker;
	
	public BarcodeScannerListener getListener() {
		return listener;
	}

	public void setListener(BarcodeScannerListener listener) {
		this.listener = listener;
	}

	public void setFormats(List<Barcode.Format> formats) {
		barcodeScannerWorker.setFormats(formats);
	}
	
	public void startScan() {
		Log.d(TAG, "scanner start");
		startDecodingThread();
	}

	public void stopScan() {
		Log.d(TAG, "scanner stop");
		requestForThreadStop = true;
	}
	
	public void enqueueDecode(byte[] aData, int aWidth, int aHeight) {
		// Frames that arrive while one is still pending or being decoded are dropped.
		if(threadRunning && !requestForThreadStop && !imageBufferReady) {
			data = aData;
			width = aWidth;
			height = aHeight;
			imageBufferReady = true;
		}
	}	
	
	protected synchronized void startDecodingThread() {
		// A thread still running from before a stopScan it has not yet seen keeps going, and no
		// second thread starts.
		requestForThreadStop = false;
		if (!threadRunning) {
			threadRunning = true;
			new Thread(new Runnable() {
				public void run() {
					Log.d(TAG, "start decoding thread");
					while(!requestForThreadStop) {
						if(imageBufferReady) {
							Barcode barcode = barcodeScannerWorker.decode(data, width, height);
							if (barcode != null) notifyListener(barcode, convertNV21toBitmap(data, width, height));
							// The flag is cleared only after decoding and conversion, so
							// enqueueDecode cannot replace the frame while it is in use.
							imageBufferReady = false;
						} else {
							try {
								// When idle, the thread checks every 200 ms, so a stop request can
								// take up to that long to end it.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
						}
					}
					threadRunning = false;
					Log.d(TAG, "stop decoding thread");
				}
			}).start();
		}
	}
	
	protected void notifyListener(final Barcode barcode, final Bitmap image) {
		if(listener!=null) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					listener.onBarcodeFound(barcode, image);
				}});
		}
	}
	
	protected Bitmap convertNV21toBitmap(byte[] data, int width, int height) {
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
		byte[] jdata = baos.toByteArray();		
		Matrix matrix = new Matrix();
		// The JPEG is rotated a quarter turn, so a 640x480 frame yields a 480x640 bitmap.
		matrix.postRotate(90);
		Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}
	
	protected BarcodeScanner(IBarcodeScannerWorker barcodeWorker) {
		barcodeScannerWorker = barcodeWorker;
	}	
}
