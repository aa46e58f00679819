/*
 * Value type for a width and height in pixels; two instances are equal when both dimensions match,
 * while any other object is compared with the inherited equals.
 */
package it.app3.android.apps.mss.barcode;

public class BarcodeSize {

	public int width;
	public int height;

	public BarcodeSize(int w, int h) {
		width = w;
		height = h;
	}

	@Override
	public boolean equals(Object otherObject) {
		boolean result = false;
		if (otherObject instanceof BarcodeSize) {
			BarcodeSize obj = (BarcodeSize) otherObject;
			result = width == obj.width && height == obj.height;
		} else {
			result = super.equals(otherObject);
		}
		return result;
	}

}
