/*
 * Drives the in-store product scan. Each found barcode is first checked against coupon codes, then
 * sent to the server in a StoreCall whose reply picks the next screen. A normal item is saved to
 * the local basket database, its captured image is stored, and the detail preview opens. A
 * checkout code records the shop lane, adds basket items to history, deletes their images and
 * opens the end-of-shopping screen. Scanning stops on each hit and restarts only from dialog
 * choices. The footer shows totals from the shared server session's basket.
 */
package it.app3.android.apps.mss.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicCall;
import it.app3.android.apps.mss.api.shop.DataLogicCallListener;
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
import it.app3.android.apps.mss.ui.widgets.PreviewFrameLayout;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.security.Security;

public class ScannerActivity extends AbstractScannerActivity {
	
	private static final String TAG = "ScannerActivity";

	private TextView totalItemsTextView;
    private TextView totalPriceTextView;
    private Button footerScannerButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( Security.permissionDenied(this) ){
			return;
		}
		
		setContentView(R.layout.scanner_activity);	

		totalItemsTextView = (TextView) findViewById(R.id.footer_total_items_textview);
		totalPriceTextView = (TextView) findViewById(R.id.footer_total_price_textview);
		footerScannerButton = (Button) findViewById(R.id.footer_scanner_button);
		
		footerScannerButton.setBackgroundResource(R.drawable.button_basket);

		// The footer button leaves the scanner by finishing it, going back to the activity
		// beneath.
		footerScannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScannerActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Totals refresh on every resume, not only on create, so basket changes made elsewhere
		// show when the user returns.
		setupFooter();
	}

	/**
	 * Initializes and starts up the camera.
	 */
	@Override
	public void initCamera() {
		if (MSSApplication.isRunningInEmulator()){
			final String[] items = {"PENNE (ean13)", "BUZ JUNIOR (upca)", "BIONSEN (ean8)", "Not For Sale", "SCARPA BIMBA (sacchetto)",
									"COUPON", "ACQUA BONA (veloce)", "TESTINA VITELLO (prezzo fisso)", "PAPPARD.RANA GR250 (punti)",
									"? (sconto soglia)", "COPRI SEDIA (taglio prezzo)", "Chiusura Spesa in Cassa 1"};
			// Each index pairs a label in items, a code here and a format in itemsType: choosing
			// index 0 builds a Barcode from the first code and the first format.
			final String[] itemsData = {"8003511404123", "711719619284", "80327325", "8300501266403", "2100123005550", "9930000000018", 
										"0000000000093", "2201315001111", "8001665114608", "8006600100807", 
										"8028558027029", "999999900012"};
			final Barcode.Format[] itemsType = {Barcode.Format.EAN_13, Barcode.Format.UPC_A, Barcode.Format.EAN_8, Barcode.Format.EAN_13, 
												Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.EAN_13, 
												Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.EAN_13, Barcode.Format.UPC_A};
			DialogHelper.showDebugDialog(this, "Select barcode", items, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int item) {
	        		Barcode barcode = new Barcode(itemsType[item],itemsData[item]);
	        		// A null bitmap here means requestShoppingItemPreview saves no image for picks
	        		// from the emulator list.
	        		scanCodeFound(barcode, null);
	        	};	        	
	        });
			
		} else {
			try {
				// The camera is opened on the surface holder, rotated, then started; any exception
				// logs a warning and returns before the preview frame is sized.
				CameraManager.get().openDriver(surfaceView.getHolder());
				CameraManager.get().setDisplayOrientationClockwise();
				CameraManager.get().startPreview();
			} catch (Exception e) {
				Log.w(TAG, "unexpected error initializating camera: "+e.getMessage());
				return;
			}

			PreviewFrameLayout cameraPreview = (PreviewFrameLayout)findViewById(R.id.camera_preview);
			// The ratio is height over width in floating point; a preview 640 wide and 480 high
			// gives 0.75, where integer division would give 0.
			cameraPreview.setAspectRatio((double)CameraManager.get().getCameraParameters().getPreviewHeight() / CameraManager.get().getCameraParameters().getPreviewWidth());
		}
	}

	@Override
	public void initScanner() {
		barcodeScanner = BarcodeScannerFactory.ScannerForShoppingItems ();
		barcodeScanner.setListener(new BarcodeScannerListener(){

			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap b) {
            	// Stopping here keeps the same barcode from firing again while the coupon dialog
            	// or network call is pending.
            	barcodeScanner.stopScan();
            	scanCodeFound(barcode, b);
			}			
		});
	}
	
	private void scanCodeFound (Barcode barcode, Bitmap b){

		// gestisci un coupon
		if( ScancodesHelper.checkScanCodeForSpecialScanCodes(barcode.getData(), getResources().getStringArray(R.array.coupon_scancodes))){
            DialogHelper.showDialog(this, getString(R.string.coupon_message), 
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				ScannerActivity.this.finish();
            			}		
            		}
            );
            return;
		}
			
		// Only CODE_128 barcodes set isListino, which the preview later receives as its
		// special-price flag.
		boolean isListino = barcode.getFormat().equals(Barcode.Format.CODE_128);
		// invoca la preview dell'articolo
		requestShoppingItemPreview(barcode.getData(), ScancodesHelper.getBarcodeType(barcode.getFormat()), isListino, b);
	}


	/**
	 * Does nothing when the session has no basket, so the footer keeps its previous text.
	 */
	public void setupFooter (){
		if (MSSApplication.getServerSession().getBasket() != null) {
			totalItemsTextView.setText(FormatterHelper.formatAmount(this, MSSApplication.getServerSession().getBasket().getShoppedItemsNumber()));
			totalPriceTextView.setText(FormatterHelper.formatPrice(this, MSSApplication.getServerSession().getBasket().getGrossPrice()));
		}
	}

	/**
	 * Richiama la preview dell'articolo con i dati associati
	 * 
	 * @param barcode
	 * @param barcodeType
	 * @param isListino
	 * @param b 
	 */
	private void requestShoppingItemPreview(String barcode, String barcodeType, boolean isListino, Bitmap b) {
		// The final copies below let the anonymous listener use these arguments after this method
		// has returned.
		StoreCall storeCall = new StoreCall(barcode,barcodeType);
		final String barcodeToSend = barcode;
		final boolean isListinoToSend = isListino;
		final Bitmap imageToSend = b;
		DataLogicManagedErrorCallListener listener = new DataLogicManagedErrorCallListener(this){
			@Override
			public void onFinish(AbstractCall call) {
				super.onFinish(call);
				// The success sound plays for both a checkout code and a normal item, before the
				// reply is branched on.
				playSuccessSound();
				StoreCall storeCall = (StoreCall)call;
				// gestione caso in cui il codice sia di chiusura
				if (storeCall.isCloseCall()){
					// estrai il codice della cassa dal barcode di chiusura
					int shopLane = ScancodesHelper.extractShopLaneFromBarcode(barcodeToSend);
					Log.d(TAG,"found shop lane "+shopLane+" in barcode "+barcodeToSend);
					// The lane goes into the session before closeShopping runs, so it is already
					// set when the end screen starts.
					MSSApplication.getServerSession().setShopLane(shopLane);
					closeShopping();
				}
				// altrimenti continua
				else { 
					// The image is stored under the scan code from the server reply, the same key
					// removeItem and deleteAllImagesOfBasket use to delete it.
					if (imageToSend!=null) ImageStorageHelper.saveBitmap(getApplicationContext(), storeCall.getShoppedItem().getScanCode(), imageToSend);
					storeItemInBasket(storeCall.getShoppedItem());						
					// showShoppingItemPreview finishes this activity, so scanning does not restart
					// after a successful item.
					showShoppingItemPreview(storeCall.getShoppedItem(), storeCall.getShoppedItemsNumber(), isListinoToSend);
				}
			}
			@Override
			public void onError(AbstractCall call) {
				super.onError(call);
				playErrorSound();
			}
			@Override
			public void onAlreadyShoppedWeightingBag(DataLogicCall call) {
				super.onAlreadyShoppedWeightingBag(call);
				managed = true;
				DialogHelper.showDialog(context, getString(R.string.already_shopped_weighting_bag_item), getString(R.string.yes_delete), getString(R.string.no_keep), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                    // Yes deletes the item by the scanned code through removeItem, which
	                    // closes the scanner once the delete succeeds; No resumes scanning here.
	                    if (which==DialogInterface.BUTTON_POSITIVE) {
	                    	removeItem(barcodeToSend);
	                    } else{
	                    	barcodeScanner.startScan();
	                    }
					}						
				});
			}
			@Override
			public void onFreezeError(DataLogicCall call) {
				super.onFreezeError(call);
				managed = true;
				DialogHelper.showDialog(context, context.getString(R.string.freeze_error), 
					new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	// After the freeze message, the shopping is closed only when the
			            	// basket in the call's reply is no longer Open.
			            	if (call.getBasket().getState() != Basket.State.Open)
			            		closeShopping();
			            }
			        }			
				);
			}
		};
		// Dismissing the generic error dialog restarts scanning through errorDialogListener, and
		// the message shown is the item-not-found text.
		listener.setErrorDialogListener(errorDialogListener);
		listener.setErrorMessage(getString(R.string.item_not_found_error));
		storeCall.setListener(listener);
		NetworkCallHelper.execute(this, storeCall);
	}
	
	/**
	 * Rimuovi l'elemento dalla basket
	 * 
	 * @param scancode
	 */
	private void removeItem(final String scancode) {
		// Asks the server to remove a quantity of one for this scan code; on success the stored
		// image for that code is deleted and the scanner closes.
		DeleteCall deleteCall = new DeleteCall(scancode, 1);
		DataLogicCallListener listener = new DataLogicCallListener(this){
			@Override
			public void onFinish(AbstractCall call) {
				super.onFinish(call);
				ImageStorageHelper.deleteBitmap(ScannerActivity.this, scancode);
				finish();
			}
		};
		deleteCall.setListener(listener);
		NetworkCallHelper.execute(ScannerActivity.this, deleteCall);
	}
	
	/**
	 * Shared error-dialog handler that lets the user scan again; as a field initializer it exists
	 * before onCreate runs.
	 */
	DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	barcodeScanner.startScan();
        }			
	};
	
	/**
	 * The intent marks the screen as a preview and carries the special-price flag, the item and
	 * the item count from the server reply; finishing afterwards keeps the scanner out of the back
	 * stack.
	 */
	private void showShoppingItemPreview(ShoppedItem shoppedItem, int shoppedItemsNumber, boolean isListino) {
		Intent intent = new Intent(this,ShoppingItemDetailActivity.class);

		intent.putExtra(ShoppingItemDetailActivity.EXTRA_Preview_Boolean, true);		
		intent.putExtra(ShoppingItemDetailActivity.EXTRA_SpecialPrice_Boolean, isListino);
		intent.putExtra(ShoppingItemDetailActivity.EXTRA_ShoppedItem, shoppedItem);
		intent.putExtra(ShoppingItemDetailActivity.EXTRA_ShoppedItemsNumber, shoppedItemsNumber);

		startActivity(intent);
		
		this.finish();
	}

	
	/**
	 * History and image cleanup both read the session's shopped item list, and both finish before
	 * the end screen opens and this activity closes.
	 */
	private void closeShopping() {
		storeAllItemsInHistory();
		deleteAllImagesOfBasket();
		Intent i = new Intent(this, EndShoppingActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * A new database connection is opened for each save and closed right after it.
	 */
	private void storeItemInBasket(ShoppedItem shoppedItem) {
		ShoplistDatabase database = new ShoplistDatabase(this);
		database.open();
		database.saveShoppedItemInBasket(shoppedItem);
		database.close();
	}
	
	/**
	 * Each item in the session list raises its history amount once, with one connection held open
	 * across the whole loop.
	 */
	private void storeAllItemsInHistory() {
		ShoplistDatabase database = new ShoplistDatabase(this);
		database.open();
		for (ShoppedItem shoppedItem : MSSApplication.getServerSession().getShoppedItemReadonlyList()) {
			database.incrementAmountForShoppedItemInHistory(shoppedItem);
		}
		database.close();
	}
	
	private void deleteAllImagesOfBasket() {
		for (ShoppedItem shoppedItem : MSSApplication.getServerSession().getShoppedItemReadonlyList()) {
			ImageStorageHelper.deleteBitmap(getApplicationContext(), shoppedItem.getScanCode());
		}
	}

}
