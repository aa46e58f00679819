/*
 * Measures as a LinearLayout, then, while squaring is on, measures again so the width equals the
 * height; setMustSquare switches this and asks for a new layout.
 */
package it.app3.android.apps.mss.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that, when it must be square, takes its height as its width too.
 */
public class SquareLayout extends LinearLayout {

	private boolean mustSquare = false;

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMustSquare(boolean mustSquare) {
		this.mustSquare = mustSquare;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mustSquare && getMeasuredHeight() > 0) {
			int size = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
			// Both specs become EXACTLY the first pass's height, so a first pass of 300 wide by
			// 120 high ends as 120 by 120.
			super.onMeasure(size, size);
		}
	}
}
