/*
 * Shows the camera preview, scans with the payment-activation scanner, and returns the first
 * decoded barcode's data to the caller with RESULT_OK. The base scanner activity drives initCamera
 * and then initScanner. There is no emulator shortcut here, so a working camera is required.
 */
package it.app3.android.apps.mss.ui.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.security.Security;

public class PaymentActivateServiceScannerActivity extends AbstractScannerActivity {

	private static final String TAG = PaymentActivateServiceScannerActivity.class.getSimpleName();
	
	/**
	 * The stored key is "ScannerResult", not the constant's name, so callers must read it through
	 * this constant.
	 */
	public static final String Extra_ScannerResult_String = "ScannerResult";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Security.permissionDenied(this)){
			setContentView(R.layout.payment_activate_service_scanner_activity);
		}
	}

	@Override
	protected void initCamera(){
			// If any camera step throws, the error is logged and the method returns. The preview
			// is then never sized and no result is set.
			try {
				CameraManager.get().openDriver(surfaceView.getHolder());
				// swap landscape and portrait for camera orientation
				CameraManager.get().setDisplayOrientationClockwise();
				CameraManager.get().startPreview();
			} catch (Exception e) {
				Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
				return;
			}
			// adjust ratio from Camera Preview
			PreviewFrameLayout cameraPreview = (PreviewFrameLayout)findViewById(R.id.camera_preview);
			// The aspect ratio is preview height over width because the display is rotated
			// clockwise. For example, 1280x720 gives 0.5625.
			cameraPreview.setAspectRatio((double) CameraManager.get().getCameraParameters().getPreviewHeight() / (double) CameraManager.get().getCameraParameters().getPreviewWidth());

	}
	
	@Override
	public void initScanner() {
		barcodeScanner = BarcodeScannerFactory.ScannerForPaymentActivateService();
		barcodeScanner.setListener(new BarcodeScannerListener() {
			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap image) {
				// Scanning stops first, so a second barcode cannot trigger another result before
				// finish.
				barcodeScanner.stopScan();
				scanCodeFound(barcode.getData());
			}
		});
	}

	/**
	 * Plays the success sound, puts the code in the result intent, and finishes the activity.
	 */
	private void scanCodeFound(String scanCode){
		playSuccessSound();
		Intent intent = new Intent();
		intent.putExtra(Extra_ScannerResult_String, scanCode);
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
