/*
 * Scans a barcode with the camera and, if it matches one of the configured end-shopping scancodes,
 * sends a StoreCall carrying that code and its type. When the call succeeds, the session's shop
 * lane is set from the same barcode and the screen closes. initCamera opens the camera and sizes
 * the preview frame, and initScanner installs the listener that passes each hit to scanCodeFound.
 * Scanning stops on every hit and restarts only from a dialog button, so one barcode is handled at
 * a time. A shopping-closed error closes the screen after its dialog instead of resuming scanning.
 */
package it.app3.android.apps.mss.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicCall;
import it.app3.android.apps.mss.api.shop.DataLogicManagedErrorCallListener;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.ScancodesHelper;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.security.Security;

public class ChangeShoppingLaneActivity extends AbstractScannerActivity
{
	private static final String TAG = "ChangeShoppingLaneActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!Security.permissionDenied(this))
		{
			setContentView(R.layout.change_shop_lane_activity);
		}
	}

	@Override
	public void initCamera()
	{
		try
		{
			CameraManager.get().openDriver(surfaceView.getHolder());
			CameraManager.get().setDisplayOrientationClockwise();
			CameraManager.get().startPreview();
		}
		catch (Exception e)
		{
			// A camera that did not open has no preview size to apply below.
			Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
			return;
		}

		PreviewFrameLayout cameraPreview = (PreviewFrameLayout) findViewById(R.id.camera_preview);
		// Height over width, cast to double so the division is not integer division: a 640x480
		// preview gives 480/640 = 0.75, which would be 0 in int arithmetic.
		cameraPreview.setAspectRatio((double) CameraManager.get().getCameraParameters().getPreviewHeight()
				/ CameraManager.get().getCameraParameters().getPreviewWidth());
	}

	@Override
	public void initScanner()
	{
		barcodeScanner = BarcodeScannerFactory.ScannerForShoppingItems();
		barcodeScanner.setListener(new BarcodeScannerListener()
		{
			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap image)
			{
				// Stopping first keeps later frames from starting a second check or network call
				// while a dialog or request is still pending.
				barcodeScanner.stopScan();
				scanCodeFound(barcode, image);
			}
		});
	}

	private void scanCodeFound(Barcode barcode, Bitmap image)
	{
		// Only codes listed in the end_shopping_scancodes array are sent to the server; anything
		// else goes to the error branch.
		if (ScancodesHelper.checkScanCodeForSpecialScanCodes(barcode.getData(),
				getResources().getStringArray(R.array.end_shopping_scancodes)))
		{
			changeShoppingLane(barcode.getData(), ScancodesHelper.getBarcodeType(barcode.getFormat()));
		}
		else
		{
			playErrorSound();
			DialogHelper.showDialog(this, getString(R.string.change_shop_lane_barcode_error),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The user must dismiss the error before the next scan starts.
					barcodeScanner.startScan();
				}
			});
		}
	}

	private void changeShoppingLane(final String itemBarcode, String itemBarcodeType)
	{
		StoreCall call = new StoreCall(itemBarcode, itemBarcodeType);

		DataLogicManagedErrorCallListener listener = new DataLogicManagedErrorCallListener(this)
		{
			@Override
			public void onFinish(AbstractCall call)
			{
				super.onFinish(call);
				playSuccessSound();
				// The lane is derived from the scanned code only after the server accepted it, so
				// a failed call leaves the session's lane unchanged.
				MSSApplication.getServerSession().setShopLane(ScancodesHelper.extractShopLaneFromBarcode(itemBarcode));
				finish();
			}

			@Override
			public void onError(AbstractCall call)
			{
				super.onError(call);
				playErrorSound();
			}

			@Override
			public void onShoppingClosedError(DataLogicCall call)
			{
				Log.d(TAG, "onShoppingClosedError");
				// Sets the inherited managed flag before showing its own dialog, whose button
				// closes the screen rather than restarting the scan.
				managed = true;
				DialogHelper.showDialog(context, context.getString(R.string.shopping_closed_error),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
			}
		};
		// Registered as the error dialog listener, so after a failed call the user can scan
		// another code.
		listener.setErrorDialogListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				barcodeScanner.startScan();
			}
		});
		call.setListener(listener);
		NetworkCallHelper.execute(this, call);
	}
}
