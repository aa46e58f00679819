/*
 * Builds a BarcodeScanner for each app flow by pairing a ScannerMode, which shapes how the worker
 * looks at the frame, with the barcode formats to accept. getBarcodeScanner picks the ZXing or
 * ZBar worker from the application's customization. The public methods then set the format list,
 * which is fixed in code for the QR-based flows and read from the customization for shopping items
 * and card registration.
 */
package it.app3.android.apps.mss.barcode.scanner;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.MSSCustomization;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.scanner.workers.IBarcodeScannerWorker;
import it.app3.android.apps.mss.barcode.scanner.workers.ZBarBarcodeScannerWorker;
import it.app3.android.apps.mss.barcode.scanner.workers.ZXingBarcodeScannerWorker;
import it.app3.android.libs.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScannerFactory {
	private static final String TAG = "BarcodeScannerFactory";
	
	/**
	 * Accepts only QR codes, read in OpenShopping mode.
	 */
	public static BarcodeScanner ScannerForOpenShopping() {
		BarcodeScanner barcodeScanner = getBarcodeScanner(IBarcodeScannerWorker.ScannerMode.OpenShopping);
		List<Barcode.Format> formats = new ArrayList<Barcode.Format>();
		formats.add(Barcode.Format.QR_CODE);
		barcodeScanner.setFormats(formats);
		return barcodeScanner;
	}
	
	public static BarcodeScanner ScannerForShoppingItems() {
		BarcodeScanner barcodeScanner = getBarcodeScanner(IBarcodeScannerWorker.ScannerMode.ShoppingItems);
		barcodeScanner.setFormats(MSSApplication.getCustomization().getBarcodeShopFormats());
		return barcodeScanner;
	}
	
	public static BarcodeScanner ScannerForUserCardRegistration() {
		BarcodeScanner barcodeScanner = getBarcodeScanner(IBarcodeScannerWorker.ScannerMode.UserCardRegistration);
		barcodeScanner.setFormats(MSSApplication.getCustomization().getBarcodeRegistrationFormats());
		return barcodeScanner;
	}
	
	/**
	 * Uses the same mode and format list as ScannerForOpenShopping.
	 */
	public static BarcodeScanner ScannerForPaymentActivateService() {
		BarcodeScanner barcodeScanner = getBarcodeScanner(IBarcodeScannerWorker.ScannerMode.OpenShopping);
		List<Barcode.Format> formats = new ArrayList<Barcode.Format>();
		formats.add(Barcode.Format.QR_CODE);
		barcodeScanner.setFormats(formats);
		return barcodeScanner;
	}
	
	/**
	 * Still uses OpenShopping mode, but the list also admits EAN-13 and UPC-A alongside QR.
	 */
	public static BarcodeScanner ScannerForPaymentStart() {
		BarcodeScanner barcodeScanner = getBarcodeScanner(IBarcodeScannerWorker.ScannerMode.OpenShopping);
		List<Barcode.Format> formats = new ArrayList<Barcode.Format>();
		formats.add(Barcode.Format.QR_CODE);
		formats.add(Barcode.Format.EAN_13);
		formats.add(Barcode.Format.UPC_A);
		barcodeScanner.setFormats(formats);		
		return barcodeScanner;
	}
	
	private static BarcodeScanner getBarcodeScanner(IBarcodeScannerWorker.ScannerMode scannerMode) {
		// Returns null when the customization names neither ZXing nor ZBar; the error is only
		// logged.
		BarcodeScanner barcodeScanner = null;
        // Both workers receive the same mode, but each applies it in its own way: ZXing as a crop
        // and rotation, ZBar as scan densities.
        if(MSSCustomization.BarcodeLibrary.ZXing.equals(MSSApplication.getCustomization().getBarcodeLibrary())) {
        	barcodeScanner = new BarcodeScanner(new ZXingBarcodeScannerWorker(scannerMode));
        } else if(MSSCustomization.BarcodeLibrary.ZBar.equals(MSSApplication.getCustomization().getBarcodeLibrary())) {
        	barcodeScanner = new BarcodeScanner(new ZBarBarcodeScannerWorker(scannerMode));
        } else {
        	Log.e(TAG, "Barcode library is not supported");
        }
        return barcodeScanner;
	}
}
