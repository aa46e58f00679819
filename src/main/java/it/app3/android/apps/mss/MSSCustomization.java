/*
 * Loads key-value settings from the raw customization resource once, in the constructor, and
 * exposes them as typed getters. Every getter reads the shared Properties object through one of
 * three private helpers, which turn a value into a boolean, a Class loaded by name, or a list of
 * barcode formats. A missing key never throws: booleans fall back to false, classes and the
 * barcode library to null, and format lists to an empty list.
 */
package it.app3.android.apps.mss;

import android.content.Context;

import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.libs.logger.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MSSCustomization {
	private static final String TAG = MSSCustomization.class.getSimpleName();

	private final Properties properties = new Properties();

	public MSSCustomization(Context ctx) {
		try {
			InputStream in = ctx.getResources().openRawResource(
					R.raw.customization);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			Log.t(TAG, e);
		}
	}

	public String getTarget() {
		return this.properties.getProperty("target");
	}

	public Class<?> getNetworkClientClass() {
		return getClass("network_client_class");
	}

	public enum BarcodeLibrary {
		ZXing, ZBar
	}

	public BarcodeLibrary getBarcodeLibrary() {
		// Matching is exact and case-sensitive. "ZBar" or "ZXing" selects a library, while a
		// missing key or any other text such as "zbar" gives null, which callers must handle.
		return "ZBar".equals(this.properties.getProperty("barcode_library")) ? BarcodeLibrary.ZBar
				: "ZXing".equals(this.properties.getProperty("barcode_library")) ? BarcodeLibrary.ZXing
						: null;
	}

	public List<Barcode.Format> getBarcodeShopFormats() {
		return getBarcodeFormats("barcode_shop_formats");
	}

	public List<Barcode.Format> getBarcodeRegistrationFormats() {
		return getBarcodeFormats("barcode_registration_formats");
	}

	public Class<?> getRegistrationActivityClass() {
		return getClass("registration_activity_class");
	}

	public boolean isShopServerReturningScancodes() {
		return getBoolean("shop_server_return_scancodes");
	}

	public boolean hasShopServerMultideleteOnSpecialPriceCodes() {
		return getBoolean("shop_server_has_multidelete_on_special_price_codes");
	}

	public boolean isShopEnabled() {
		return getBoolean("shop_enabled");
	}

	public boolean isShopAlwaysRequestingReview() {
		return getBoolean("shop_always_request_review");
	}

	public boolean isShopBasketEditable() {
		return getBoolean("shop_basket_editable");
	}

	public boolean isShopDetailEditable() {
		return getBoolean("shop_detail_editable");
	}

	public boolean isShopDetailBackDisabled() {
		return getBoolean("shop_detail_has_back_disabled");
	}

	public boolean isShopDetailEditingRowAmount() {
		return getBoolean("shop_detail_edit_row_amount");
	}
	
	public boolean isShopShowingWelcomeMessage() {
		return getBoolean("shop_showing_welcome_message");
	}
	
	public boolean isShopShowingNetPrices() {
		return getBoolean("shop_showing_net_prices");
	}

	public boolean isShopShowingSmileOnStart() {
		return getBoolean("shop_showing_smile_on_start");
	}
	
	public boolean isShopShowingTitleOnBasket() {
		return getBoolean("shop_showing_title_on_basket");
	}
	
	public boolean isShopShowingTotalsOnBasket() {
		return getBoolean("shop_showing_totals_on_basket");
	}

	public boolean isShopMultiScannerEnabled() {
		return getBoolean("shop_multi_scanner_enabled");
	}
	
	public boolean isShopMultiScannerEditable() {
		return getBoolean("shop_multi_scanner_editable");
	}
	
	public boolean isShopMultiScannerContinuousMode() {
		return getBoolean("shop_multi_scanner_continuous_mode");
	}

	public boolean isLoggerEnabled() {
		return getBoolean("logger_enabled");
	}

	public boolean isPaymentEnabled() {
		return getBoolean("payment_enabled");
	}
	
	public boolean isSmartlistEnabled() {
		return getBoolean("smartlist_enabled");
	}
	
	/**
	 * Loads the class named by the property's fully qualified value. Returns null both when the
	 * key is absent and when no such class exists; only the second case is logged.
	 */
	private Class<?> getClass(String prop) {
		String className = this.properties.getProperty(prop);
		if (className != null) {

			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				Log.t(TAG, e);
			}
		}

		return null;
	}

	/**
	 * Splits the value on commas and maps each piece with Barcode.Format.valueOf, so each piece
	 * must match an enum constant name exactly, with no surrounding spaces. An unknown name throws
	 * IllegalArgumentException out of the public getter. Two constant names joined by a comma give
	 * a two-element list in the same order.
	 */
	private List<Barcode.Format> getBarcodeFormats(String prop) {
		List<Barcode.Format> result = new ArrayList<Barcode.Format>();
		String formats = this.properties.getProperty(prop);
		if (formats != null) {
			for (String format : formats.split(",")) {
				result.add(Barcode.Format.valueOf(format));
			}
		}

		return result;
	}

	/**
	 * Only the exact lowercase text "true" counts as enabled. "TRUE", "yes", "1" or a missing key
	 * all give false.
	 */
	private boolean getBoolean(String key) {
		return this.properties.getProperty(key) != null ? this.properties
				.getProperty(key).equals("true") : false;
	}

}
