/*
 * CheckBox that, when constructed, sets its typeface through TypefaceHelper from its attributes.
 */
package it.app3.android.libs.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomCheckBox extends CheckBox {
	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		new TypefaceHelper(context, attrs).setTypeface(this);
	}
}
