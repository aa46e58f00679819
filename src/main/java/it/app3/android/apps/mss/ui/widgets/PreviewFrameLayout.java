package it.app3.android.apps.mss.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame for the camera preview: takes the largest size within its bounds whose width / height is
 * the aspect ratio given, so the preview shows undistorted.
 */
public class PreviewFrameLayout extends FrameLayout {

	private double aspectRatio = 0;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double ratio) {
		// Skips requestLayout when the ratio is unchanged, so repeated calls cost no layout pass.
		if (aspectRatio != ratio) {
			aspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// A ratio of 0 (not set yet) or a zero-size bound leaves the specs as given.
		if (aspectRatio > 0 && width > 0 && height > 0) {
			// Bounds 1000x600 at ratio 4/3: 600*4/3 = 800 < 1000, so the width becomes 800. Adding
			// .5 before the cast rounds to nearest.
			if (width > height * aspectRatio)
				width = (int) (height * aspectRatio + .5);
			else
				height = (int) (width / aspectRatio + .5);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
