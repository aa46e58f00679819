/*
 * Runs a two-step scan that leads into payment. The first accepted code must be a QR connection
 * code: it is loaded into the network client, saved in preferences and checked; once the check
 * passes the activity counts as connected and scans again. Each later code must be an EAN-13 or
 * UPC-A code found in the end-shopping list. The shop lane taken from it goes into the server
 * session and a StartPaymentCall is sent, and its transaction id, merchant id and amount are
 * handed to PaymentPinActivity. In the emulator a pick list of fixed codes replaces the camera and
 * feeds scanCodeFound directly.
 */
package it.app3.android.apps.mss.ui.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.payment.StartPaymentCall;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.ScancodesHelper;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallListener;
import it.app3.android.libs.security.Security;

/**
 * Payment scanner activity.
 */
public class PaymentStartScannerActivity extends AbstractScannerActivity {

	private final static String TAG = PaymentStartScannerActivity.class.getSimpleName(); 
	
	private TextView scannerHelpTextView;
	
	/**
	 * Stays false until a connection code passes the network check, and decides which kind of code
	 * scanCodeFound expects; nothing in this class sets it back to false.
	 */
	private boolean connected;
	
	/**
	 * Shared by every error dialog here: the scanner is stopped whenever a code is found, so
	 * dismissing the dialog is what resumes scanning.
	 */
	DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			barcodeScanner.startScan();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Security.permissionDenied(this)) {
			return;
		}

		setContentView(R.layout.payment_start_scanner_activity);

		scannerHelpTextView = (TextView)findViewById(R.id.scanner_help_textview);
		scannerHelpTextView.setText(getString(R.string.scanner_open_shopping_help));

	}

	@Override
	public void initCamera() {
		// The emulator path opens no camera and shows a choice dialog instead.
		if(MSSApplication.isRunningInEmulator()) {
			final String[] items = {
					"Demo Store",
					"Demo Store (external)",
					"Cassa 1"
					};
			// Kept index-aligned with items and itemsFormat: the chosen position picks the label,
			// the payload and the format together.
			final String[] itemsData = {
					"NHtTTi/LOo1HApr7NAE8MXxQaOg1q5UAzVutVl/XNhoGVb/GRR2DrXwYqRhg1w6Xro6/ThxfqJmWUHpOBrTEmTiMdZM/EnbXFeD3TW/D3ZIQ7UOtHNSmzQE5T5k4TggDA+FcDWnYEdDOoiP48WD36X1urKBNXWQFolXZerO9Q5/bziBIMVTd6uT51x9LX37qWbakT8hNZj3uutNloIKcmHteNjkjbFH552xzLOF0PhNBf7w5ItBL/YsbweA4pr+/OAEwWkSmjiIJkHOxHmHfFqkk/8MDckIwPg/bsprY/rlyhhVHso7NLHlWrNrJsX4Ac33Nr/Ud7+2XkGCR4VStgebBJjM9YPaLSrkVfcOqqKkVSvviIMLzThB+bDwBVlAtId+yxWetCwcMBVm5ooE6SA==",
					"NHtTTi/LOo1HApr7NAE8MXxQaOg1q5UAzVutVl/XNhoGVb/GRR2DrXwYqRhg1w6Xro6/ThxfqJmWUHpOBrTEmTiMdZM/EnbXFeD3TW/D3ZIQ7UOtHNSmzQE5T5k4TggDA+FcDWnYEdDOoiP48WD36RCvdvM8hF/g60lpBnL3H0l53Xr8ONl+qagD48XdA4Bd+bmbUhAtJAkdFqDeV0puIf6wCGPHXZe0A7IdesGg8sIqNyG3VTagQuztTA20xqCNkzfr3t+Q4+VwsrI+pm3gT90ioHm8Jt3wfuaBaAp/T5jMgQl2qFXqUD8nJOpMp5QQg635nXMVInzc7x72QYLFZP69tVsT73wJe5BXykjL9djjx6WItFEFhtEV58zT9xBhmZGeudKPxKolqhoQxETDhA==",
					"999999900012"};
			final Barcode.Format[] itemsFormat = {
					Barcode.Format.QR_CODE, 
					Barcode.Format.QR_CODE,
					Barcode.Format.EAN_13};
			DialogHelper.showDebugDialog(this, "Select", items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {		
					final Barcode barcode = new Barcode(itemsFormat[which], itemsData[which]);
					// Bypasses the scanner; the null preview is harmless because scanCodeFound
					// does not read preview.
					scanCodeFound(barcode, null);
				}

			});
		} else {

			try {
				CameraManager.get().openDriver(surfaceView.getHolder());
				CameraManager.get().setDisplayOrientationClockwise();
				CameraManager.get().startPreview();
			} catch (Exception e) {
				// A camera that did not open has no preview size to read below.
				Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
				return;
			}

			PreviewFrameLayout cameraPreview = (PreviewFrameLayout) findViewById(R.id.camera_preview);
			// The ratio is preview height over width, so a 640x480 preview gives 480 / 640 = 0.75.
			cameraPreview.setAspectRatio((double)CameraManager.get().getCameraParameters().getPreviewHeight() / (double)CameraManager.get().getCameraParameters().getPreviewWidth());
		}
	}

	@Override
	public void initScanner() {
		barcodeScanner = BarcodeScannerFactory.ScannerForPaymentStart();		
		barcodeScanner.setListener(new BarcodeScannerListener() {
			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap preview) {
				// Scanning stays stopped until an error dialog is dismissed or a connection code
				// is accepted.
				barcodeScanner.stopScan();
				scanCodeFound(barcode, preview);
			}
		});
	}

	private void scanCodeFound(Barcode barcode, Bitmap preview) {

		if(!connected) { 
	
			// connection code
			if(barcode.getFormat() == Barcode.Format.QR_CODE) {
				// Only a QR code whose parameters load counts; any other code falls through to the
				// generic error below.
				boolean rc = MSSApplication.getNetworkClient().loadConnectionParametersFromCode(barcode.getData());
				if(rc) {
					// save the new connection code
					MSSApplication.getPreferences().setEncryptedConnectionCode(barcode.getData());
					// A null message means the check passed.
					String errorMessage = MSSApplication.getNetworkClient().errorMessageForNetworkCheck(this);
					if(errorMessage != null) {
						playErrorSound();
						DialogHelper.showDialog(this, errorMessage, errorDialogListener);
					} else {
						playSuccessSound();
						scannerHelpTextView.setText(getString(R.string.scanner_change_shop_lane_help));
						connected = true;
						barcodeScanner.startScan();
					}
					// Returning skips the generic connection-code error below.
					return;
				}
			}
						
			playErrorSound();
			DialogHelper.showDialog(this, getString(R.string.open_shopping_barcode_error), errorDialogListener);			
			
		} else { 
						
			// shoplane code
			if(barcode.getFormat() == Barcode.Format.EAN_13 || barcode.getFormat() == Barcode.Format.UPC_A ) {		
				String itemBarcode = barcode.getData();
				// Product codes that are not in end_shopping_scancodes get the shop-lane error, so
				// only an end-shopping code starts a payment.
				if(ScancodesHelper.checkScanCodeForSpecialScanCodes(itemBarcode, getResources().getStringArray(R.array.end_shopping_scancodes))) {

					// shoplane is embedded in scan code
        	playSuccessSound();
					int shopLane = ScancodesHelper.extractShopLaneFromBarcode(itemBarcode);
					Log.d(TAG, "found shop lane " + shopLane + " in barcode " + itemBarcode);
					// The lane is stored in the server session before startPayment builds its
					// call.
					MSSApplication.getServerSession().setShopLane(shopLane);

					startPayment();
					return;
				}
			}
			
			// After a wrong code connected stays true, so the next scan again expects a shop-lane
			// code.
			playErrorSound();
			DialogHelper.showDialog(this, getString(R.string.payment_shop_lane_barcode_error), errorDialogListener);
		}			

	}

	public void startPayment() {
		// Kept final so that onFinish can read the results back from this same call object.
		final StartPaymentCall startPaymentCall = new StartPaymentCall();
		startPaymentCall.setListener(new CallListener() {
			@Override
			public void onFinish(AbstractCall call) {
				super.onFinish(call);
				startPaymentSuccess(startPaymentCall.getTransId(), startPaymentCall.getMerchId(), startPaymentCall.getAmount());
			}

			@Override
			public void onError(AbstractCall call) {
				super.onError(call);
				playErrorSound();
				DialogHelper.showDialog(PaymentStartScannerActivity.this, "Si è verificato un errore", errorDialogListener);				
			}
		});		
		
		// The client is set up first: scanning the connection code only loaded its parameters.
		NetworkCallHelper.setupClientAndExecute(this, startPaymentCall, new NetworkCallHelper.SetupClientListener() {
			@Override
			public void onError() {
				playErrorSound();
				DialogHelper.showDialog(PaymentStartScannerActivity.this, "Si è verificato un errore", errorDialogListener);
			}
		});
	}
	
	public void startPaymentSuccess(String transId, String merchId, String amount) {
		
		// The amount string is read as an integer in hundredths: "1250" becomes 12.5 for display,
		// while the raw "1250" is passed on unchanged. A null or non-integer amount makes parseInt
		// throw here.
		int intAmount = Integer.parseInt(amount);
		Intent intent = new Intent(this, PaymentPinActivity.class);
		intent.putExtra(PaymentPinActivity.Extra_Total_String, FormatterHelper.formatPrice(this, intAmount / 100.0));
		intent.putExtra(PaymentPinActivity.Extra_TransId_String, transId);
		intent.putExtra(PaymentPinActivity.Extra_MerchId_String, merchId);
		intent.putExtra(PaymentPinActivity.Extra_Amount_String, amount);
		
		// This activity is not finished, so it remains on the back stack beneath the PIN screen.
		startActivity(intent);
	}

}
