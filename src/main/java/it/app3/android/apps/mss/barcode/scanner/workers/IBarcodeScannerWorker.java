/*
 * Contract for a decoding backend: set the accepted formats, then decode one preview frame at a
 * time, with null meaning nothing was found.
 */
package it.app3.android.apps.mss.barcode.scanner.workers;

import it.app3.android.apps.mss.barcode.Barcode;

import java.util.List;

public interface IBarcodeScannerWorker {
	public enum ScannerMode {
		UserCardRegistration, OpenShopping, ShoppingItems
	}
	public void setFormats(List<Barcode.Format> formats);
	public Barcode decode(byte[] data, int width, int height);
}
