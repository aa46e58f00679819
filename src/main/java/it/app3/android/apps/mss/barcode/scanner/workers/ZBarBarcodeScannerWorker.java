/*
 * Decodes frames with the ZBar native scanner. The constructor sets per-mode scan densities and
 * turns every symbology off. setFormats then enables only the requested formats, mapped through
 * convertFormat(Barcode.Format). decode converts each NV21 frame to Y800 grayscale, scans it and
 * returns the best-quality symbol as a Barcode, or null.
 */
package it.app3.android.apps.mss.barcode.scanner.workers;

import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.libs.logger.Log;

import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class ZBarBarcodeScannerWorker implements IBarcodeScannerWorker {
	private final String TAG = "ZBarBarcodeScannerWorker";
	
	private ImageScanner imageScanner;
	private Image barcodeImage;
	
	static {
		// Loaded once, when the class is initialized, before any ImageScanner is built.
		System.loadLibrary("iconv");
	}
			
	public ZBarBarcodeScannerWorker(ScannerMode scannerMode) {
		imageScanner = new ImageScanner();
		// A density of 0 disables scanning along that axis, so OpenShopping scans both axes while
		// the other two modes each scan one.
		if(scannerMode.equals(ScannerMode.OpenShopping)) {
			imageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, 1);
			imageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 1);
		} else if(scannerMode.equals(ScannerMode.UserCardRegistration)) {
			imageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, 0);
			imageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 1);
		} else {
			imageScanner.setConfig(Symbol.NONE, Config.X_DENSITY, 1);
			imageScanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 0);
		}
		// Symbol.NONE turns every format off, so only the formats later passed to setFormats get
		// decoded.
		imageScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
		imageScanner.setConfig(Symbol.NONE, 64, 5);
	}	

	@Override
	public void setFormats(List<Barcode.Format> formats) {
		// Formats are only ever switched on, so a second call adds to those already enabled
		// instead of replacing them.
		for (Barcode.Format f : formats) {
			// A format with no mapping becomes Symbol.NONE, which would re-enable every symbology.
			if (convertFormat(f) != Symbol.NONE)
				imageScanner.setConfig(convertFormat(f), Config.ENABLE, 1);
		}
	}	
	
	@Override
	public Barcode decode(byte[] data, int width, int height) {
		barcodeImage = new Image(width, height, "NV21");
		barcodeImage.setData(data);
		// Y800 is the single-plane grayscale format that ZBar scans.
		barcodeImage = barcodeImage.convert("Y800");
		// scanImage returns the number of symbols found, so any value above zero means at least
		// one result.
		int result = imageScanner.scanImage(barcodeImage);
		Barcode barcode = null;
		if(result>0 ) {
			// keep the symbol with the highest quality
			Symbol sym = null;
			for(Symbol s : imageScanner.getResults()) {
				if(sym==null || s.getQuality()>sym.getQuality()) {
					sym = s;
				}
			}
			if(sym!=null) {
				Log.t(TAG, "result found data="+sym.getData()+", format="+sym.getType());
				// A symbol type with no mapping here produces a Barcode whose format is null.
				barcode = new Barcode(convertFormat(sym), sym.getData());
			}
		}		
		return barcode;
	}
		
    /**
     * Covers eight symbologies; any other type maps to null.
     */
    public Barcode.Format convertFormat(Symbol symbol) {
    	return symbol.getType()==Symbol.QRCODE ? Barcode.Format.QR_CODE :
    		symbol.getType()==Symbol.UPCE ? Barcode.Format.UPC_E :
    		symbol.getType()==Symbol.UPCA ? Barcode.Format.UPC_A :
    		symbol.getType()==Symbol.EAN8 ? Barcode.Format.EAN_8 :
    		symbol.getType()==Symbol.EAN13 ? Barcode.Format.EAN_13 :
    		symbol.getType()==Symbol.CODE128 ? Barcode.Format.CODE_128 :
    		symbol.getType()==Symbol.CODE39 ? Barcode.Format.CODE_39 :
    		symbol.getType()==Symbol.PDF417 ? Barcode.Format.PDF_417 : null;	    	
    }
    
    /**
     * The inverse of the mapping above, with Symbol.NONE as the fallback that setFormats filters
     * out.
     */
    public int convertFormat(Barcode.Format format) {
    	return format.equals(Barcode.Format.QR_CODE) ? Symbol.QRCODE :
    		format.equals(Barcode.Format.UPC_E) ? Symbol.UPCE :
    		format.equals(Barcode.Format.UPC_A) ? Symbol.UPCA :
    		format.equals(Barcode.Format.EAN_8) ? Symbol.EAN8 :
    		format.equals(Barcode.Format.EAN_13) ? Symbol.EAN13 : 
    		format.equals(Barcode.Format.CODE_128) ? Symbol.CODE128 : 
    		format.equals(Barcode.Format.CODE_39) ? Symbol.CODE39 : 
    		format.equals(Barcode.Format.PDF_417) ? Symbol.PDF417 : Symbol.NONE; 
    }
}
