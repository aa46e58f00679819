/*
 * Scans shopping items and adds them to, or removes them from, the server-side basket with one
 * network call per scanned code. A code reaches scanCodeFound either from the camera scanner
 * listener or, in the emulator, from a debug pick list. Coupon codes only show a message. Any
 * other code goes to addRemoveItem, which sends a DeleteCall when the launching intent asked for
 * remove mode and a StoreCall otherwise. After a successful store, a close code ends the shopping
 * (history update, image cleanup, end screen); any other item is saved locally. Then scanning
 * restarts if the continuous toggle is on, or the activity finishes.
 */
package it.app3.android.apps.mss.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicCall;
import it.app3.android.apps.mss.api.shop.DataLogicManagedErrorCallListener;
import it.app3.android.apps.mss.api.shop.DeleteCall;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.CameraManager;
import it.app3.android.apps.mss.barcode.scanner.AbstractScannerActivity;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.database.ShoplistDatabase;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.ImageStorageHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.ScancodesHelper;
import it.app3.android.apps.mss.models.Basket;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.security.Security;

public class MultiScannerActivity extends AbstractScannerActivity {

    // program
    private static final String TAG = MultiScannerActivity.class.getSimpleName();

    /**
     * Intent extra key; a true boolean under it makes every scanned code be sent as a delete
     * instead of a store. It is read once, in onCreate.
     */
    public static final String Extra_RemoveProduct = "Extra_RemoveProduct";

    // footer
    private TextView totalItemsTextView;
    private TextView totalPriceTextView;
    private Button footerScannerButton;

    // program intenal state
    private boolean removeMode;

    /**
     * Set only by the action bar toggle, which exists only when the customization enables
     * continuous mode; otherwise it stays false, so every successful call ends with backToBasket.
     */
    private boolean multiScanEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When permission is denied, onCreate returns before the layout or any view field is set
        // up.
        if (Security.permissionDenied(this))
            return;

        setContentView(R.layout.multi_scanner_activity);

        // Reset first so that a missing extras bundle, or a bundle without the key, means store
        // mode.
        removeMode = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(Extra_RemoveProduct)) {
                removeMode = extras.getBoolean(Extra_RemoveProduct);
            }
        }

        // total items and total price
        totalItemsTextView = (TextView) this.findViewById(R.id.footer_total_items_textview);
        totalPriceTextView = (TextView) this.findViewById(R.id.footer_total_price_textview);

        // actionbar
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.createLeftButton(getString(R.string.close), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The toggle appears only in continuous mode; switching it on shows a warning dialog,
        // switching it off just clears the flag.
        if (MSSApplication.getCustomization().isShopMultiScannerContinuousMode()) {
            actionBar.createRightToggleButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    multiScanEnabled = tb.isChecked();
                    if (multiScanEnabled) {
                        DialogHelper.showDialog(
                                MultiScannerActivity.this,
                                MultiScannerActivity.this.getString(R.string.multi_scanner_shopping_item_activation_warning),
                                null);
                    }
                }
            });
        }

        // footer
        footerScannerButton = (Button) this.findViewById(R.id.footer_scanner_button);
        footerScannerButton.setBackgroundResource(R.drawable.button_basket);

        footerScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToBasket();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Totals are read from the session basket on every resume, not only at creation.
        setupFooter();
    }

    @Override
    public void initCamera() {
        // The emulator has no camera, so a debug list is shown and the picked entry goes straight
        // to scanCodeFound with a null image and without touching the scanner.
        if (MSSApplication.isRunningInEmulator() == true) {

            final String items[] = { "TORTIGLIONI", "SUGO OLIVE", "RISO GALLO", "FELCE AZZURRA", "FAZZOLETTI TEMPO",
                    "THE DETEINATO (PROMO)", "NESCAFE' RED (PROMO)", "SVELTO (UNKNOWN)",
                    "ACQUA FRIZ.GUIZZA (EAN8)", "ACQUA FRIZ.GUIZZA (X6 CODE128)", "PANCETTA AMATRICIANA",
                    "Chiusura spesa Store A" };
            // items, itemsData and itemsType are parallel arrays indexed by the same list
            // position, so they must keep the same length and order.
            final String itemsData[] = { "8076802085837", "8005360202264", "8001420002058", "8001280028038",
                    "4015400031970", "8012666013913", "8000550455109", "8000690100167", "80007852", "000008000785206",
                    "2125333000010", "999999900012" };
            final Barcode.Format itemsType[] = { Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.EAN_13,
                    Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.EAN_13,
                    Barcode.Format.EAN_13, Barcode.Format.EAN_8, Barcode.Format.CODE_128, Barcode.Format.EAN_13,
                    Barcode.Format.UPC_A };

            DialogHelper.showDebugDialog(this, "Select barcode", items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Barcode barcode = new Barcode(itemsType[which], itemsData[which]);
                    scanCodeFound(barcode, null);
                }
            });

        } else {
            // Any camera failure is only logged, and the method returns before the preview aspect
            // ratio is set.
            try {
                CameraManager.get().openDriver(surfaceView.getHolder());
                CameraManager.get().setDisplayOrientationClockwise();
                CameraManager.get().startPreview();
            } catch (Exception e) {
                Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
                return;
            }
            // set preview aspect ratio
            PreviewFrameLayout cameraPreview = (PreviewFrameLayout) this.findViewById(R.id.camera_preview);
            // The ratio is preview height over width, e.g. a 640x480 preview gives 480/640 = 0.75;
            // the double casts avoid integer division, which would give 0.
            cameraPreview.setAspectRatio((double) CameraManager.get().getCameraParameters().getPreviewHeight()
                    / (double) CameraManager.get().getCameraParameters().getPreviewWidth());
        }
    }

    @Override
    public void initScanner() {
        barcodeScanner = BarcodeScannerFactory.ScannerForShoppingItems();
        barcodeScanner.setListener(new BarcodeScannerListener() {

            @Override
            public void onBarcodeFound(Barcode barcode, Bitmap image) {
                // Scanning stops before the network call; it is restarted only by onFinish in
                // continuous mode or by errorDialogListener after an error dialog.
                barcodeScanner.stopScan();
                scanCodeFound(barcode, image);
            }
        });
    }

    private void scanCodeFound(Barcode barcode, Bitmap image) {
        // Codes matching the coupon_scancodes resource never reach the network; confirming the
        // coupon dialog leaves for the basket.
        if (ScancodesHelper.checkScanCodeForSpecialScanCodes(barcode.getData(),
                getResources().getStringArray(R.array.coupon_scancodes)) == true) {
            // coupon code -> don't do call, show coupon
            DialogHelper.showDialog(this, getString(R.string.coupon_message), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backToBasket();
                }
            });
        } else {
            // ScancodesHelper turns the barcode format into the type string passed to StoreCall;
            // DeleteCall gets only the data.
            addRemoveItem(barcode.getData(), ScancodesHelper.getBarcodeType(barcode.getFormat()), image);
        }
    }

    public void setupFooter() {
        // With no basket in the session, the footer text is left as it is.
        if (MSSApplication.getServerSession().getBasket() != null) {
            // total items and total price
            totalItemsTextView.setText(FormatterHelper.formatAmount(this, MSSApplication.getServerSession()
                    .getBasket().getShoppedItemsNumber()));
            totalPriceTextView.setText(FormatterHelper.formatPrice(this, MSSApplication.getServerSession().getBasket()
                    .getGrossPrice()));
        }
    }

    /**
     * Builds one call for the scanned code and runs it through NetworkCallHelper. The anonymous
     * listener decides what happens next, reading the final itemBarcode and image after the call
     * completes.
     */
    private void addRemoveItem(final String itemBarcode, final String itemBarcodeType, final Bitmap image) {

        AbstractCall call = null;
        if (removeMode) {
            call = new DeleteCall(itemBarcode);
        } else {
            call = new StoreCall(itemBarcode, itemBarcodeType);
        }

        DataLogicManagedErrorCallListener listener = new DataLogicManagedErrorCallListener(MultiScannerActivity.this) {

            @Override
            public void onFinish(AbstractCall call) {
                super.onFinish(call);
                // The success sound plays before any branch, including the close case.
                playSuccessSound();

                // DeleteCall results skip this block and go straight to the continue-or-leave
                // decision below.
                if (call instanceof StoreCall) {
                    StoreCall storeCall = (StoreCall) call;
                    // A close code ends shopping: the lane number is taken from the scanned
                    // barcode and stored in the session before closeShopping. The return skips
                    // both the scanner restart and backToBasket.
                    if (storeCall.isCloseCall()) {
                        int shopLane = ScancodesHelper.extractShopLaneFromBarcode(itemBarcode);
                        Log.d(TAG, "found shop lane " + shopLane + " in barcode " + itemBarcode);
                        MSSApplication.getServerSession().setShopLane(shopLane);
                        closeShopping();
                        return;
                    } else {
                        // The image is null for emulator picks. The bitmap is saved under the
                        // item's scan code, the same key deleteAllImagesOfBasket uses.
                        if (image != null)
                            ImageStorageHelper.saveBitmap(getApplicationContext(), storeCall.getShoppedItem()
                                    .getScanCode(), image);
                        storeItemInBasket(storeCall.getShoppedItem());
                    }
                }

                // Continuous mode restarts the scanner for the next item; otherwise the activity
                // finishes after one item.
                if (multiScanEnabled) {
                    barcodeScanner.startScan();
                } else {
                    backToBasket();
                }
            }

            @Override
            public void onError(AbstractCall call) {
                super.onError(call);
                playErrorSound();
            }

            @Override
            public void onFreezeError(DataLogicCall call) {
                super.onFreezeError(call);
                // Sets the listener's managed flag, then shows its own freeze dialog instead of
                // the generic error message.
                managed = true;

                DialogHelper.showDialog(context, context.getString(R.string.freeze_error),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On dismiss, shopping is closed only when the call's basket is no
                                // longer Open; otherwise the dialog just closes, and nothing here
                                // restarts the scanner.
                                if (call.getBasket().getState() != Basket.State.Open) {
                                    closeShopping();
                                }
                            }
                        });
            }
        };
        // Error dialogs raised by this listener restart scanning when dismissed, and an
        // item_not_found_error text is used as the message.
        listener.setErrorDialogListener(errorDialogListener);
        listener.setErrorMessage(getString(R.string.item_not_found_error));
        call.setListener(listener);
        NetworkCallHelper.execute(MultiScannerActivity.this, call);
    }

    private void backToBasket() {
        finish();
    }

    /**
     * History and image cleanup both read the session's shopped item list before the end screen
     * starts; finish removes this scanner from the back stack.
     */
    private void closeShopping() {
        // store all items locally in history database
        storeAllItemsInHistory();

        // delete all temporary shoplist pictures
        deleteAllImagesOfBasket();

        Intent endIntent = new Intent(this, EndShoppingActivity.class);
        startActivity(endIntent);
        finish();
    }

    private void storeItemInBasket(ShoppedItem shoppedItem) {
        // The database is opened and closed around each single save.
        ShoplistDatabase shoplistDatabase = new ShoplistDatabase(this);
        shoplistDatabase.open();
        shoplistDatabase.saveShoppedItemInBasket(shoppedItem);
        shoplistDatabase.close();
    }

    private void storeAllItemsInHistory() {
        ShoplistDatabase shoplistDatabase = new ShoplistDatabase(this);
        shoplistDatabase.open();
        // Every shopped item in the session list adds its amount to history once each time
        // shopping is closed.
        for (ShoppedItem shoppedItem : MSSApplication.getServerSession().getShoppedItemReadonlyList()) {
            shoplistDatabase.incrementAmountForShoppedItemInHistory(shoppedItem);
        }
        shoplistDatabase.close();
    }

    private void deleteAllImagesOfBasket() {
        if (MSSApplication.getServerSession().getShoppedItemReadonlyList() != null) {
            for (ShoppedItem shoppedItem : MSSApplication.getServerSession().getShoppedItemReadonlyList()) {
                // Removes the bitmap that addRemoveItem saved under each item's scan code.
                ImageStorageHelper.deleteBitmap(this.getApplicationContext(), shoppedItem.getScanCode());
            }
        }
    }

    // restarts scanning after an error dialog
    DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reached only through setErrorDialogListener in addRemoveItem; freeze errors use
            // their own dialog and do not come here.
            barcodeScanner.startScan();
        }
    };
}
