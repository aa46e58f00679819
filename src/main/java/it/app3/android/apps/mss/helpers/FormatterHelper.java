/*
 * Formats money and counts for display: prices use a comma as decimal separator and a dot every
 * three digits, and counts go through string-resource format patterns.
 */
package it.app3.android.apps.mss.helpers;

import android.content.Context;

import it.app3.android.apps.mss.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FormatterHelper {

	public static String formatPrice(Context context, double total) {
		return "\u20AC " + getPriceFormatter().format(total);
	}
	
	public static String formatPriceNoEuro(Context context, double total) {
		return getPriceFormatter().format(total);
	}
	
	public static String formatAmount(Context context, int amount) {
		return String.format(context.getString(R.string.formatter_items_amount), amount);
	}
	
	public static String formatPoints(Context context, int points) {
		return String.format(context.getString(R.string.formatter_items_points), points);
	}

	public static DecimalFormat getPriceFormatter() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		// Always two decimals and at least one integer digit: 1234.5 gives 1.234,50 and 0.5 gives
		// 0,50, and formatPrice puts the euro sign and a space in front.
		DecimalFormat formatter = new DecimalFormat("#,##0.00", symbols);
		formatter.setGroupingSize(3);
		return formatter;
	}
}
