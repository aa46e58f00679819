package it.app3.android.apps.mss.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The preview frame of the landscape scanner; its aspect ratio is the camera's width / height.
 */
public class HorizontalPreviewFrameLayout extends PreviewFrameLayout {

	/**
	 * Adds no behaviour; a separate type lets layouts name the landscape frame.
	 */
	public HorizontalPreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
