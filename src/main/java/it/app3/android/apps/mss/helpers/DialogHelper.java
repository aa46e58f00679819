/*
 * Builds and shows modal dialogs: plain alert messages, HTML content in a WebView, a pick-one item
 * list and a number chooser. The two public showDialog overloads fill in the app name as title and
 * hand off to the private builder, which shares one click listener between both buttons so callers
 * tell them apart by the which argument. The custom-layout dialogs look up their views by id, wire
 * each button to call back first and dismiss second, and hide or leave unwired a button whose text
 * or listener is null. Every method shows its dialog; only the number chooser returns it.
 */
package it.app3.android.apps.mss.helpers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.app3.android.apps.mss.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DialogHelper {

	/**
	 * Single-button message: the title comes from app_name, the button text from ok, and null is
	 * passed as the negative text so no second button appears.
	 */
	public static void showDialog(Context context, String content,
			DialogInterface.OnClickListener listener) {
		DialogHelper.showDialog(context,
				context.getString(R.string.app_name), content,
				context.getString(R.string.ok), null, listener);
	}

	public static void showDialog(Context context, String content,
			String positiveButtonText, String negativeButtonText,
			DialogInterface.OnClickListener listener) {
		DialogHelper.showDialog(context,
				context.getString(R.string.app_name), content,
				positiveButtonText, negativeButtonText, listener);
	}

	/**
	 * The same listener serves both buttons and receives DialogInterface.BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE as which; a null negativeButtonText adds no negative button at all.
	 */
	private static void showDialog(Context context, String title,
			String content, String positiveButtonText,
			String negativeButtonText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(positiveButtonText, listener);
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, listener);
		}
		builder.create().show();
	}

	public static void showHTMLDialog(Context context, String title,
			String content, String positiveButtonText,
			String negativeButtonText, DialogInterface.OnClickListener listener) {
    	
		final Dialog dialog = new Dialog(context);
		// The window title is removed because the layout has its own title TextView, filled below;
		// Android requires this call before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.html_dialog);
    	
    	TextView textview = (TextView) dialog.findViewById(R.id.title);
    	textview.setText(title);
    	
    	WebView webview = (WebView) dialog.findViewById(R.id.webview);
		// Loaded with no base URL, so characters such as '#' or '%' in the HTML need no encoding.
		webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		
		Button positive_button = (Button) dialog.findViewById(R.id.positive_button);
		positive_button.setText(positiveButtonText);
		positive_button.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// The listener is optional here; it gets the dialog and BUTTON_POSITIVE, the same
				// arguments as in showDialog, before the dialog is dismissed.
				if(listener!=null) listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		
		Button negative_button = (Button) dialog.findViewById(R.id.negative_button);
		if(negativeButtonText!=null) {
			negative_button.setText(negativeButtonText);
			negative_button.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					if(listener!=null) listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					dialog.dismiss();
				}
			});
		}
		else {
			// GONE rather than INVISIBLE, so the missing button takes no room in the layout.
			negative_button.setVisibility(View.GONE);
		}
    	
		dialog.show();
	}

	public static void showDebugDialog(Context context, String title,
			String[] choose, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The listener's which argument is the index of the tapped entry in choose.
		builder.setItems(choose, listener);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Called only from the OK button with the chosen value; cancelling gives no callback.
	 */
	public interface NumberPickerListener {
		public abstract void onNumberSelected(int number);
	}

	public static Dialog showNumberPickerDialog(Context context, int minvalue, 
			int maxvalue, int defaultvalue, String title, String positiveButtonText, String negativeButtonText, 
			final NumberPickerListener listener) {
		
		// Both branches use the number_picker_dialog layout: the first drives a NumberPicker, the
		// second a text counter with plus and minus buttons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			final Dialog dialog = new Dialog(context);
			dialog.setTitle(title);
			dialog.setContentView(R.layout.number_picker_dialog);
			
			final NumberPicker np = (NumberPicker)dialog.findViewById(R.id.numberPicker);
			np.setMaxValue(maxvalue);
			np.setMinValue(minvalue);
			np.setValue(defaultvalue);
			// Stops the wheel from rolling past maxvalue back to minvalue, and the reverse.
			np.setWrapSelectorWheel(false);
			// Keeps the picker's inner text field from taking focus, so the value is changed with
			// the wheel rather than typed.
			np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			
			Button cancel_button = (Button) dialog.findViewById(R.id.cancel_button);
			cancel_button.setText(negativeButtonText);
			cancel_button.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// With no listener the OK button keeps the layout's text and gets no click handler.
			if(listener != null) {
				final Button ok_button = (Button) dialog.findViewById(R.id.ok_button);
				ok_button.setText(positiveButtonText);
				ok_button.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						listener.onNumberSelected(np.getValue());
						dialog.dismiss();
					}
				});
			}
			
        	dialog.show();
        	return dialog;
        	
		} 
		else {
			
			final Dialog dialog = new Dialog(context);
			dialog.setTitle(title);
			dialog.setContentView(R.layout.number_picker_dialog);
			
			final TextView amountTextView = (TextView) dialog.findViewById(R.id.amount_textview);
			// The counter's value lives only in the displayed text, which each button parses
			// again.
			amountTextView.setText(Integer.toString(defaultvalue));
			Button plusButton = (Button) dialog.findViewById(R.id.plus_button);
			Button minusButton = (Button) dialog.findViewById(R.id.minus_button);
			
			plusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					int amount = Integer.parseInt(amountTextView.getText().toString());
					amount++;
					// This branch keeps the counter within 0 to 99 whatever minvalue and maxvalue
					// are: at 99, plus gives 100, fails the check, and the text stays 99.
					if(amount < 100) {
						amountTextView.setText(String.valueOf(amount));
					}
				}
			});
			
			minusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					int amount = Integer.parseInt(amountTextView.getText().toString());
					amount--;
					// At 0, minus gives -1 and the text stays 0.
					if(amount >= 0) {
						amountTextView.setText(String.valueOf(amount));
					}
				}
			});
			
			Button cancel_button = (Button) dialog.findViewById(R.id.cancel_button);
			cancel_button.setText(negativeButtonText);
			cancel_button.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			if(listener != null) {
				final Button ok_button = (Button) dialog.findViewById(R.id.ok_button);
				ok_button.setText(positiveButtonText);
				ok_button.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						// The value is whatever plus and minus last left in the text, starting
						// from defaultvalue.
						int value = Integer.parseInt(amountTextView.getText().toString());
						listener.onNumberSelected(value);
						dialog.dismiss();
					}
				});
			}
			
        	dialog.show();
        	return dialog;
		}
	}
}
