/*
 * Scans one shopping-item barcode and hands its data back to the calling activity as a result. The
 * base scanner activity calls initCamera to start the preview and initScanner to install the
 * decoder. Either a decoded barcode or, in an emulator, a pick from a debug list reaches
 * scanCodeFound, which sets RESULT_OK with the code and finishes.
 */
package it.app3.android.apps.mss.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.security.Security;

public class SmartlistDetailScannerActivity extends AbstractScannerActivity {

	private static final String TAG = SmartlistDetailScannerActivity.class.getSimpleName();

	/**
	 * This is the key a caller must use to read the scanned code string from the result intent.
	 */
	public static final String EXTRA_SCANNERRESULT_STRING = "EXTRA_SCANNERRESULT_STRING";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set only when Security.permissionDenied returns false, so views such as
		// camera_preview exist only on that path.
		if(!Security.permissionDenied(this)){
			setContentView(R.layout.smartlist_detail_scanner_activity);
		}
	}

	@Override
	protected void initCamera(){
		if(MSSApplication.isRunningInEmulator()){
			// items and itemsData are parallel arrays. The dialog's index "which" picks the code
			// at the same position, so both arrays must keep the same length and order.
			String[] items = {"TORTIGLIONI","SUGO OLIVE","RISO GALLO", "ACQUA FRIZ.GUIZZA (EAN8)", "ACQUA FRIZ.GUIZZA (X6 CODE128)"};
			final String[] itemsData = {"8076802085837","8005360202264","8001420002058","80007852", "000008000785206"};
			DialogHelper.showDebugDialog(this, "Select barcode", items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					scanCodeFound(itemsData[which]);
				}
			});
		}else{
			try {
				// The steps run in order: open the driver on the surface holder, rotate, then
				// start the preview. Any exception is logged and returns before the aspect-ratio
				// step, so the layout is never sized from parameters of a camera that failed to
				// open.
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
			// The ratio is height over width because the display is turned clockwise. For example,
			// a 1280x720 preview gives 720 / 1280 = 0.5625.
			cameraPreview.setAspectRatio((double) CameraManager.get().getCameraParameters().getPreviewHeight() / (double) CameraManager.get().getCameraParameters().getPreviewWidth());
		}	

	}

	@Override
	public void initScanner() {
		barcodeScanner = BarcodeScannerFactory.ScannerForShoppingItems();
		barcodeScanner.setListener(new BarcodeScannerListener() {
			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap image) {
				// Scanning stops before the result is handled, so another barcode cannot fire a
				// second result while the activity finishes.
				barcodeScanner.stopScan();
				scanCodeFound(barcode.getData());
			}
		});
	}

	private void scanCodeFound(String scanCode){
		playSuccessSound();
		Intent intent = new Intent();
		intent.putExtra(SmartlistDetailScannerActivity.EXTRA_SCANNERRESULT_STRING, scanCode);
		setResult(RESULT_OK, intent);
		finish();
	}

}
