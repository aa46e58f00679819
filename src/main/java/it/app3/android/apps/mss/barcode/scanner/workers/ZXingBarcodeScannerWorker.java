/*
 * Decodes frames with ZXing's MultiFormatReader. setFormats turns the app's formats into a
 * POSSIBLE_FORMATS hint kept in the shared hints table. decode crops the NV21 luminance plane
 * according to the mode fixed at construction, rotating it as well for ShoppingItems, then
 * binarizes it and runs the reader with those hints. A successful read is mapped back to a
 * Barcode; anything else yields null.
 */
package it.app3.android.apps.mss.barcode.scanner.workers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.libs.logger.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ZXingBarcodeScannerWorker implements IBarcodeScannerWorker {
	private final String TAG = "ZXingBarcodeScannerWorker";
	
	/**
	 * Reused for every decode; only the POSSIBLE_FORMATS entry is ever written.
	 */
	private Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
	private Reader reader = new MultiFormatReader();
	private ScannerMode scannerMode;
	
	public ZXingBarcodeScannerWorker(ScannerMode scannerMode) {
		this.scannerMode = scannerMode;
	}	
	
	@Override
	public void setFormats(List<Barcode.Format> formats) {
		// ZXing reads the hint as its own formats, so each one passes through convertFormat.
		List<BarcodeFormat> zxingFormats = new ArrayList<BarcodeFormat>();
		for (Barcode.Format f : formats) {
			zxingFormats.add(convertFormat(f));
		}
		// put replaces any earlier list, so each call overrides the previous formats.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
	}
	
	@Override
	public Barcode decode(byte[] data, int width, int height) {
		Result result = null;
		PlanarYUVLuminanceSource source = null;
		switch (scannerMode) {
		case UserCardRegistration:
			// The whole frame is searched.
			source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			break;
		case OpenShopping:
			// centered square crop
			int sqrW = (width - height)/2;
			int sqrH = height;
			source = new PlanarYUVLuminanceSource(data, width, height, sqrW, 0, sqrH, sqrH, false);
			break;
		case ShoppingItems:
			int sqrWsi = (width - height)/2;
			int sqrHsi = height;
			PlanarYUVLuminanceSource tmpsource = new PlanarYUVLuminanceSource(data, width, height, sqrWsi, 0, sqrHsi, sqrHsi, false);
			// The reader gets the same square, turned a quarter turn counter-clockwise.
			source = (PlanarYUVLuminanceSource)tmpsource.rotateCounterClockwise();
			break;
		}
		if(source!=null) {
			BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(source));
			try {
				// MultiFormatReader signals that no barcode was found by throwing ReaderException,
				// which leaves result null.
				result = reader.decode(bmp, hints);
			} catch (ReaderException re) {
			} finally {
				// Resetting in finally clears the reader's state whether or not the frame decoded.
				reader.reset();
			}
		}
		Barcode barcode = null;
		if(result!=null) {
			Log.t(TAG, "result found data="+result.getText()+", format="+result.getBarcodeFormat());
			barcode = new Barcode(convertFormat(result.getBarcodeFormat()), result.getText());
		}
		return barcode;
	}
	
    /**
     * Maps ten formats, including DATA_MATRIX and ITF; any other ZXing format maps to null.
     */
    public Barcode.Format convertFormat(BarcodeFormat zfmt) {
    	return zfmt.equals(BarcodeFormat.QR_CODE) ? Barcode.Format.QR_CODE :
    		zfmt.equals(BarcodeFormat.DATA_MATRIX) ? Barcode.Format.DATAMATRIX :
    		zfmt.equals(BarcodeFormat.UPC_E) ? Barcode.Format.UPC_E :
    		zfmt.equals(BarcodeFormat.UPC_A) ? Barcode.Format.UPC_A :
    		zfmt.equals(BarcodeFormat.EAN_8) ? Barcode.Format.EAN_8 :
    		zfmt.equals(BarcodeFormat.EAN_13) ? Barcode.Format.EAN_13 :
    		zfmt.equals(BarcodeFormat.CODE_128) ? Barcode.Format.CODE_128 :
    		zfmt.equals(BarcodeFormat.CODE_39) ? Barcode.Format.CODE_39 :
    		zfmt.equals(BarcodeFormat.ITF) ? Barcode.Format.ITF :
    		zfmt.equals(BarcodeFormat.PDF_417) ? Barcode.Format.PDF_417 : null;	    	
    }
    
    /**
     * The inverse of the mapping above; formats not listed give null.
     */
    public BarcodeFormat convertFormat(Barcode.Format mfmt) {
    	return mfmt.equals(Barcode.Format.QR_CODE) ? BarcodeFormat.QR_CODE :
    		mfmt.equals(Barcode.Format.DATAMATRIX) ? BarcodeFormat.DATA_MATRIX :
    		mfmt.equals(Barcode.Format.UPC_E) ? BarcodeFormat.UPC_E :
    		mfmt.equals(Barcode.Format.UPC_A) ? BarcodeFormat.UPC_A :
    		mfmt.equals(Barcode.Format.EAN_8) ? BarcodeFormat.EAN_8 :
    		mfmt.equals(Barcode.Format.EAN_13) ? BarcodeFormat.EAN_13 : 
    		mfmt.equals(Barcode.Format.CODE_128) ? BarcodeFormat.CODE_128 : 
    		mfmt.equals(Barcode.Format.CODE_39) ? BarcodeFormat.CODE_39 : 
    		mfmt.equals(Barcode.Format.ITF) ? BarcodeFormat.ITF :
    		mfmt.equals(Barcode.Format.PDF_417) ? BarcodeFormat.PDF_417 : null;
    }
}
