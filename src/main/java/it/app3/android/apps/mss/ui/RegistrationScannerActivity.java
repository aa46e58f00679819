/*
 * Runs a barcode scan for card registration and hands the scanned text back to the launching
 * activity as its result. onCreate can show help text passed in the starting intent. initCamera
 * opens the camera and sizes the preview, or in the emulator offers a fixed pick list instead.
 * initScanner uses the registration scanner, and each found code stops the scan and goes to
 * scanCodeFound, the same exit the emulator list uses.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.ui.widgets.HorizontalPreviewFrameLayout;
import it.app3.android.libs.security.Security;

public class RegistrationScannerActivity extends AbstractScannerActivity {
	/**
	 * Key under which scanCodeFound puts the scanned string in the result intent, for the caller
	 * to read in its onActivityResult.
	 */
	public static final String Extra_ScannerResult_String = "ScannerResult";
	/**
	 * Optional intent extra; when present, its string replaces the text of the help view, and the
	 * view is skipped if the layout lacks it.
	 */
	public static final String Extra_ScannerHelp_String = "ScannerHelp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here skips setContentView, so neither the layout nor the help text is set up
		// when the permission check fails.
		if( Security.permissionDenied(this) ){
			return;
		}
		
		setContentView(R.layout.registration_scanner_activity);
    
		// analizza extra
		Bundle extras = getIntent().getExtras();
		if ( extras != null ){
			if ( extras.containsKey(Extra_ScannerHelp_String) ){
				TextView tv = (TextView)findViewById(R.id.scanner_help_textview);
				if (tv != null) tv.setText(extras.getString(Extra_ScannerHelp_String));
			}
		}
	}

	/**
	 * Initializes and starts up the camera.
	 */
	@Override
	protected void initCamera() {
		if (MSSApplication.isRunningInEmulator()){
			final String[] items = {"Mario Rossi", "Luca Bianchi", "Utente Alfa", "Utente Beta"};
			// Entries pair with items by index: choosing the second label passes the second string
			// here to scanCodeFound.
			final String[] itemsData = {"0490003823841", "0400053692533", "SPH000000000666800X00001", "00205029042639"};
			DialogHelper.showDebugDialog(this, "Select AppID", items,
					new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		scanCodeFound(itemsData[item]);
		        };	        	
	        });	
		} else {	
			super.initCamera();
	
			HorizontalPreviewFrameLayout cameraPreview = (HorizontalPreviewFrameLayout)findViewById(R.id.camera_preview);
			// The preview frame takes the aspect ratio reported by the camera, so this must run
			// after super.initCamera() has opened it; a camera that never opened reports none.
			if (CameraManager.get().getCameraParameters() != null)
				cameraPreview.setAspectRatio(CameraManager.get().getCameraParameters().getPreviewAspectRatio());
		}
	}

	@Override
	public void initScanner() {
		barcodeScanner = BarcodeScannerFactory.ScannerForUserCardRegistration ();
		barcodeScanner.setListener(new BarcodeScannerListener(){

			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap b) {
            	// Scanning stops before the result is built, so a second barcode cannot start
            	// another result while the activity is finishing.
            	barcodeScanner.stopScan();
            	scanCodeFound(barcode.getData());
			}			
		});
	}
	
	private void scanCodeFound (String scanCode){
		playSuccessSound();
		Intent data = new Intent();
		data.putExtra(Extra_ScannerResult_String, scanCode);
		// The result intent holds only the scanned text; finish() then delivers RESULT_OK and this
		// data to the activity that asked for a result.
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
