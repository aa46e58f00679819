/*
 * Scans a QR connection code, loads network connection parameters from it, then asks the server
 * whether payment is enabled for this device and stores the answer in preferences. A camera scan
 * or, in an emulator, a choice from two canned codes reaches scanCodeFound. A code that loads is
 * saved as the encrypted connection code, the network is checked, and checkPayment runs a
 * PaymentCheckCall through NetworkCallHelper. A finished check shows an enabled or disabled
 * message, and dismissing it finishes the activity. Each failure plays an error sound and shows a
 * dialog whose dismissal restarts scanning.
 */
package it.app3.android.apps.mss.ui.payment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.payment.PaymentCheckCall;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.PaymentHelper;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallListener;
import it.app3.android.libs.security.Security;

public class PaymentCheckServiceScannerActivity extends AbstractScannerActivity {

	private static final String TAG = PaymentCheckServiceScannerActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Security.permissionDenied(this)){
			setContentView(R.layout.payment_check_service_scanner_activity);
		}
	}

	/**
	 * Returning false keeps the options menu from being shown on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// do not display the menu
		return false;
	}

	@Override
	public void initCamera() {
		if(MSSApplication.isRunningInEmulator()){
			// items, itemsData and itemsFormat are parallel arrays indexed by the dialog's choice,
			// so all three must stay the same length and order.
			String[] items = {"Test Store","Test Store (external)"};
			final String[] itemsData = {
				"NHtTTi/LOo1HApr7NAE8MXxQaOg1q5UAzVutVl/XNhoGVb/GRR2DrXwYqRhg1w6Xro6/ThxfqJmWUHpOBrTEmTiMdZM/EnbXFeD3TW/D3ZIQ7UOtHNSmzQE5T5k4TggDA+FcDWnYEdDOoiP48WD36X1urKBNXWQFolXZerO9Q5/bziBIMVTd6uT51x9LX37qWbakT8hNZj3uutNloIKcmHteNjkjbFH552xzLOF0PhNBf7w5ItBL/YsbweA4pr+/OAEwWkSmjiIJkHOxHmHfFqkk/8MDckIwPg/bsprY/rlyhhVHso7NLHlWrNrJsX4Ac33Nr/Ud7+2XkGCR4VStgebBJjM9YPaLSrkVfcOqqKkVSvviIMLzThB+bDwBVlAtId+yxWetCwcMBVm5ooE6SA==",
				"NHtTTi/LOo1HApr7NAE8MXxQaOg1q5UAzVutVl/XNhoGVb/GRR2DrXwYqRhg1w6Xro6/ThxfqJmWUHpOBrTEmTiMdZM/EnbXFeD3TW/D3ZIQ7UOtHNSmzQE5T5k4TggDA+FcDWnYEdDOoiP48WD36RCvdvM8hF/g60lpBnL3H0l53Xr8ONl+qagD48XdA4Bd+bmbUhAtJAkdFqDeV0puIf6wCGPHXZe0A7IdesGg8sIqNyG3VTagQuztTA20xqCNkzfr3t+Q4+VwsrI+pm3gT90ioHm8Jt3wfuaBaAp/T5jMgQl2qFXqUD8nJOpMp5QQg635nXMVInzc7x72QYLFZP69tVsT73wJe5BXykjL9djjx6WItFEFhtEV58zT9xBhmZGeudKPxKolqhoQxETDhA=="
			};
			final Barcode.Format[] itemsFormat = { Barcode.Format.QR_CODE, Barcode.Format.QR_CODE };
			DialogHelper.showDebugDialog(this, "Select", items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// There is no camera frame on this path, so the image is null. scanCodeFound
					// never reads it.
					Barcode barcode = new Barcode(itemsFormat[which], itemsData[which]);
					scanCodeFound(barcode, null);
				}
			});
		}else{
			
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
			cameraPreview.setAspectRatio((double) CameraManager.get().getCameraParameters().getPreviewHeight() / (double) CameraManager.get().getCameraParameters().getPreviewWidth());

		}
	}
	
	@Override
	public void initScanner() {
		barcodeScanner = BarcodeScannerFactory.ScannerForPaymentActivateService();
		barcodeScanner.setListener(new BarcodeScannerListener() {
			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap image) {
				barcodeScanner.stopScan();
				scanCodeFound(barcode, image);
			}
		});
	}


	private void scanCodeFound(final Barcode barcode, Bitmap image){
		// The connection code is saved to preferences only after it loads successfully. A code
		// that fails to load leaves preferences unchanged and shows the scanner error.
		boolean rc = MSSApplication.getNetworkClient().loadConnectionParametersFromCode(barcode.getData());
		if (rc) {
			MSSApplication.getPreferences().setEncryptedConnectionCode(barcode.getData());
			// A non-null message means the network check failed. In that case it is shown instead
			// of making the payment call.
			String errorMessage = MSSApplication.getNetworkClient().errorMessageForNetworkCheck(this);
			if (errorMessage != null) {
				playErrorSound();
				DialogHelper.showDialog(this, errorMessage, errorDialogListener);
			} else {
				checkPayment();
			}
		} else {
			playErrorSound();
			DialogHelper.showDialog(this, getString(R.string.payment_check_scanner_error), errorDialogListener);
		}
	}
	
	private void checkPayment() {

		// The device id is the only input PaymentCheckCall receives.
		String deviceId = PaymentHelper.createDeviceId(this);
		final PaymentCheckCall paymentCheckCall = new PaymentCheckCall(deviceId);
		paymentCheckCall.setListener(new CallListener() {
			@Override
			public void onFinish(AbstractCall call) { super.onFinish(call);
				playSuccessSound();
				if (paymentCheckCall.isEnabled()) {
					MSSApplication.getPreferences().setPaymentActivated(true);
					DialogHelper.showDialog(PaymentCheckServiceScannerActivity.this, getString(R.string.payment_check_service_enabled), dialogListener);
				} else {
					MSSApplication.getPreferences().setPaymentActivated(false);
					DialogHelper.showDialog(PaymentCheckServiceScannerActivity.this, getString(R.string.payment_check_service_disabled), dialogListener);
				}
			}
			@Override
			public void onError(AbstractCall call) { super.onError(call);
				playErrorSound();
				DialogHelper.showDialog(PaymentCheckServiceScannerActivity.this, getString(R.string.payment_check_error_generic), errorDialogListener);
			}
		});

		// The listener passed here covers a failure to set up the client. It shows the same
		// generic error as a failed call.
		NetworkCallHelper.setupClientAndExecute(this, paymentCheckCall, new NetworkCallHelper.SetupClientListener() {
			@Override
			public void onError() {
				playErrorSound();
				DialogHelper.showDialog(PaymentCheckServiceScannerActivity.this, getString(R.string.payment_check_error_generic), errorDialogListener);
			}
		});

	}

	/**
	 * This listener is shared by both result dialogs of a finished check and closes the activity.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	
	/**
	 * The scanner was stopped when the barcode was found, so it must be started again here for
	 * another attempt.
	 */
	DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			barcodeScanner.startScan();
		}
	};

}
