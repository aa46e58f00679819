package it.app3.android.libs.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import it.app3.android.libs.R;

/**
 * Reads the typefaceName attribute of a view; the font is that file under the app's assets.
 */
public class TypefaceHelper {

	private Context context;
	private String typefaceName;

	public TypefaceHelper(Context context, AttributeSet attrs) {
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		typefaceName = a.getString(R.styleable.CustomTextView_typefaceName);
		// The TypedArray goes back to the pool here and must not be read afterwards.
		a.recycle();
	}

	public void setTypeface(CheckBox checkBox) {
		// Without the attribute the CheckBox keeps its default typeface.
		if (typefaceName != null)
			checkBox.setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceName));
	}
}
