/*
 * Callback that receives each decoded barcode together with a bitmap of its frame.
 */
package it.app3.android.apps.mss.barcode.scanner;

import android.graphics.Bitmap;

import it.app3.android.apps.mss.barcode.Barcode;

public interface BarcodeScannerListener {
	public void onBarcodeFound(Barcode barcode, Bitmap image);
}
