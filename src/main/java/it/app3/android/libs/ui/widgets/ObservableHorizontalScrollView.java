/*
 * As shown it only passes the context and layout attributes to HorizontalScrollView, so it can be
 * declared in layout XML.
 */
package it.app3.android.libs.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The HorizontalScrollView that HorizontalScrollViewListener names.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
