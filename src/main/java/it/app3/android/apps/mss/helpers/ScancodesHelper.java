/*
 * Interprets scanned barcodes: it maps scanner formats to type names, matches codes against masks,
 * and splits 15-character CODE_128 codes into a scan code and a quantity.
 */
package it.app3.android.apps.mss.helpers;

import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.Barcode.Format;

public class ScancodesHelper {
	
	public static String getBarcodeType(Barcode.Format format) {
		// Formats not listed here give null.
		return (format.equals(Format.EAN_8)) ? "DL_EAN_8" :
			(format.equals(Format.EAN_13)) ? "DL_EAN_13" :
			(format.equals(Format.UPC_A)) ? "DL_UPC_A" :
			(format.equals(Format.UPC_E)) ? "DL_UPC_E" :
			(format.equals(Format.CODE_128)) ? "DL_CODE_128_STANDARD" :
			(format.equals(Format.CODE_39)) ? "DL_CODE_39_STANDARD" :
			null;
	}
	
	/**
	 * Each '_' in the mask matches any character and every other character must match exactly, so
	 * mask 12__ matches 1234 but not 1334 or 123; a null or empty mask matches nothing.
	 */
	public static boolean checkScanCodeForMask(String scanCode, String scanCodeMask) {
		if(scanCodeMask == null ||
				scanCodeMask.length() == 0) {
			return false;
		}
		
		if(scanCode == null ||
				scanCodeMask.length() != scanCode.length()) {
			return false;
		}
		
    	for(int i=0; i<scanCodeMask.length(); i++) {
    		Character c = scanCodeMask.charAt(i); 
    		if(c != '_' && c != scanCode.charAt(i)) {
    			return false;
    		}
    	}
    	
    	return true;
	}
	
	public static boolean checkScanCodeForSpecialScanCodes(String scanCode, String[] scanCodeMasks) {
    	for(String scanCodeMask : scanCodeMasks) {
    		if(ScancodesHelper.checkScanCodeForMask(scanCode, scanCodeMask)) {
    			return true;
    		}
    	}
		return false;
	}

	public static int extractShopLaneFromBarcode(String barcode) {
    	// Reads the lane from characters 8 to 10, so shorter or non-numeric input throws.
    	String laneText = barcode.substring(8, 11);
    	int lane = Integer.parseInt(laneText);
    	return lane;
	}

	public static String extractScanCodeFromBarcode(String barcode, String barcodeType) {
		String scanCode = barcode;
		
		// For the 15-character code 000001234567805, the five leading zeros are dropped and the 8
		// characters 12345678 remain; any other prefix keeps the first 13 characters.
		if("DL_CODE_128_STANDARD".equals(barcodeType) && barcode.length() == 15) {
			if(barcode.substring(0,5).equalsIgnoreCase("00000")) {
				scanCode = barcode.substring(5,13);
			}
			else {
				scanCode = barcode.substring(0,13);
			}
		}
		
		return scanCode;
	}

	public static int extractQuantityFromBarcode(String barcode, String barcodeType) {
		int quantity = 1;
		
		if("DL_CODE_128_STANDARD".equals(barcodeType) && barcode.length() == 15) {
			// In 000001234567805 the last two digits, 05, give quantity 5; codes of any other
			// length or type count as 1.
			String quantityText = barcode.substring(13,15);
	    	quantity = Integer.parseInt(quantityText);
		}
		
		return quantity;
	}
}
