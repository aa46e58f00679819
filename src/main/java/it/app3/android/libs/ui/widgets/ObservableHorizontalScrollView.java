package it.app3.android.libs.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its HorizontalScrollViewListener each scroll change.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	private HorizontalScrollViewListener horizontalScrollViewListener = null;

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(HorizontalScrollViewListener horizontalScrollViewListener) {
		this.horizontalScrollViewListener = horizontalScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (horizontalScrollViewListener != null)
			horizontalScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
