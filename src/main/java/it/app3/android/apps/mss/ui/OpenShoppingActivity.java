/*
 * Reads the QR code that opens a shopping session. A scanned or debug-picked code goes to the
 * network client, which loads connection parameters from it. If that succeeds, the raw code is
 * saved in preferences and a network check runs; only then is a new basket requested with an
 * OpenCall carrying the stored app id. Success opens ShoppingContainerActivity and finishes this
 * activity. Each failure path plays the error sound and shows a dialog whose dismissal restarts
 * the scanner through errorDialogListener.
 */
package it.app3.android.apps.mss.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicManagedErrorCallListener;
import it.app3.android.apps.mss.api.shop.OpenCall;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.security.Security;

public class OpenShoppingActivity extends AbstractScannerActivity {
    //program
    private static final String TAG = OpenShoppingActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Security.permissionDenied(this))
            return;

        setContentView(R.layout.open_shopping_activity);

    }

    @Override
    public void initCamera() {
        if (MSSApplication.isRunningInEmulator() == true) {

            // In the emulator a debug list is offered instead of the camera. items and itemsData
            // are parallel arrays, so the label at position i pairs with the code at i, and each
            // pick is sent as a QR_CODE.
            final String items[] = { "Lab Server A (json,direct)", "Lab Server B (json,ext)", "Store A Test (json, direct)", "Store B Test (json, direct)", "Store C Test (json, direct)", "Wrong Code" };
            final String itemsData[] = { "Eoq+WZ9XhJMu7OeakQUIm/1HbvpbYX235f+4Ik030+HzbrF4nDNm39E0Gm/LRbkzbEQLldeBd2sMq/EcgD0ST7hVas2aOVONMBFayAfOG2yIh9az1OSF5X3R9x3Jr6LsGfmr4DQRck2hnIgzlvqCZ9KOpnJvxgA3rzI+AhHAbtEzPiW3WEbbCqaJephhGPZHpTDRNeZt9u6lUP0JDerJWdLDW0udbIYsqmiVZIyJ8qU=", //
                    "Eoq+WZ9XhJMu7OeakQUIm/1HbvpbYX235f+4Ik030+HzM6ewhOCyes3yWUupkNiNRnKO3aVS2HcIDM3/exiXkrbuAeSpoKxVyll8lP2hg6yhWaHiFbv9riAiOJ5HmJEpRTQF9ahgB9eD/eF86NLACRBW8ZvvsgJz/s9QK+JevegR2AvjiHDHbDtmM2vXf63uSYee5gKL6YwlZ3NrVQLq9d+krAgx5MG+VZisr5oNnw/RVwB+mgOroRjco3HyLErXu7KrYzG2/cjFRTqmdDefRgmTuUEU25w1LOEHinHMZ9nUfOr04d45YJIUkTaco2djjOoyeHUjfgNAm9JieLxO6Q==", //
                    "Eoq+WZ9XhJMu7OeakQUIm/1HbvpbYX235f+4Ik030+HzbrF4nDNm39E0Gm/LRbkzbEQLldeBd2sMq/EcgD0ST7hVas2aOVONMBFayAfOG2xUgR/ZWxa6FKR7mTldFElix7NMgoKSMSCvttIYCm4Lto7DsEvMgJX4xfKGYWg7r8NgiFolSU7DrxXzMs75hfata/vB5Pcpo5qTt0cDsOB67HEftr/xiJrpJKp0nSxc+Bc=", //
                    "FAthJc4n4KpiDM3CAfx8DMdl8vwwqib4adaJpejtqsGWTO1BMyCVj2qOAQ/pTC7G3egnAbJZ5weitF4jl3bIVN6sI3V/OgIvZW2cSgP5/hsmcQYsTzwku/RmS4c65mXTghPpmr2IOg0pBr20ivplITORfua7THmcgygmCQVASeCDCybdJF/TCjKEUiP7QvgM3D5QPSL6SyJWSCq1As160w==", //
                    "Z422ZIgrX8EYUJw1fgROPMKi85uu31n+qy7w9SCvd3Kc24obqJBonJVkAnNkhxAN", //
                    "123456789123456789123456789123456789" };

            DialogHelper.showDebugDialog(this, "Select QRcode", items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Barcode barcode = new Barcode(Barcode.Format.QR_CODE, itemsData[which]);
                    scanCodeFound(barcode, null);
                }
            });
        } else {
            try {
                // The camera is opened with macro disabled; any failure is only logged and returns
                // before the aspect ratio is set.
                CameraManager.get().openDriverMacroDisabled(surfaceView.getHolder());
                CameraManager.get().setDisplayOrientationClockwise();
                CameraManager.get().startPreview();
            } catch (Exception e) {
                Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
                return;
            }
            // set preview aspect ratio
            PreviewFrameLayout cameraPreview = (PreviewFrameLayout) this.findViewById(R.id.camera_preview);
            // Height over width, e.g. 480/640 = 0.75; without the double casts, integer division
            // would give 0.
            cameraPreview.setAspectRatio((double) CameraManager.get().getCameraParameters().getPreviewHeight() / (double) CameraManager.get().getCameraParameters().getPreviewWidth());
        }
    }

    @Override
    public void initScanner() {
        barcodeScanner = BarcodeScannerFactory.ScannerForOpenShopping();
        barcodeScanner.setListener(new BarcodeScannerListener() {

            @Override
            public void onBarcodeFound(Barcode barcode, Bitmap image) {
                // Scanning stays stopped during the checks and the call; it resumes only via
                // errorDialogListener, because success leaves the activity.
                barcodeScanner.stopScan();
                scanCodeFound(barcode, image);
            }
        });

    }

    private void scanCodeFound(Barcode barcode, Bitmap image) {

        // The code must be accepted by the client before it is saved, so a rejected code never
        // replaces the stored connection code.
        boolean rc = MSSApplication.getNetworkClient().loadConnectionParametersFromCode(barcode.getData());
        if (rc) {
            MSSApplication.getPreferences().setEncryptedConnectionCode(barcode.getData());

            // A non-null message means the network check failed; null lets the basket request go
            // ahead.
            String errorMessage = MSSApplication.getNetworkClient().errorMessageForNetworkCheck(this);
            if (errorMessage != null) {
                playErrorSound();
                DialogHelper.showDialog(OpenShoppingActivity.this, errorMessage, errorDialogListener);
            } else {
                requestNewBasketFromServer();
            }
        } else {
            playErrorSound();
            DialogHelper.showDialog(OpenShoppingActivity.this, getString(R.string.open_shopping_barcode_error), errorDialogListener);
        }
    }

    private void requestNewBasketFromServer() {

        // The session is reset before the request, so whatever it held is cleared even if the call
        // then fails.
        MSSApplication.getServerSession().reset();
        final String appid = MSSApplication.getPreferences().getAppId();

        // The app id is whatever preferences hold, as saved by RegistrationActivity.
        final OpenCall call = new OpenCall(appid);
        DataLogicManagedErrorCallListener listener = new DataLogicManagedErrorCallListener(OpenShoppingActivity.this) {

            @Override
            public void onFinish(AbstractCall call) {
                super.onFinish(call);
                playSuccessSound();
                startShopping();
            }

            @Override
            public void onError(AbstractCall call) {
                super.onError(call);
                playErrorSound();
            }
        };
        listener.setErrorDialogListener(errorDialogListener);
        listener.setErrorMessage(getString(R.string.open_shopping_error));
        call.setListener(listener);
        // A client setup failure gets the same message and the same scanner restart as a failed
        // open call.
        NetworkCallHelper.setupClientAndExecute(this, call, new NetworkCallHelper.SetupClientListener() {

            @Override
            public void onError() {
                playErrorSound();
                DialogHelper.showDialog(OpenShoppingActivity.this, getString(R.string.open_shopping_error), errorDialogListener);
            }
        });
    }

    private void startShopping() {
        Intent shoppingIntent = new Intent(this, ShoppingContainerActivity.class);
        startActivity(shoppingIntent);
        // finish removes this scanner from the back stack, so Back does not return to it.
        finish();
    }

    // restarts scanning after an error dialog
    DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Shared by every error path in this activity: the bad code, the failed network check,
            // the failed call and the failed client setup.
            barcodeScanner.startScan();
        }
    };
}
