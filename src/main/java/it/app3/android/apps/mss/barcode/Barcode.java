package it.app3.android.apps.mss.barcode;

/**
 * A decoded code: its symbology and its text. The format may be null when the scanner library
 * reports a symbology not listed in Format.
 */
public class Barcode {

	/**
	 * Only these symbologies have a value; any other the scanner library reports leaves the format
	 * null.
	 */
	public enum Format {
		QR_CODE,
		DATAMATRIX,
		UPC_E,
		UPC_A,
		EAN_8,
		EAN_13,
		CODE_128,
		CODE_39,
		ITF,
		PDF_417
	}

	/**
	 * May be null, so code that switches on it needs a null case.
	 */
	private final Format format;
	private final String data;

	public Barcode(Format format, String data) {
		this.format = format;
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public Format getFormat() {
		return format;
	}
}
