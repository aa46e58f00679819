package it.app3.android.libs.ui.widgets;

/**
 * 
 * Interface used to create an horizontal scroll "listener"
 * 
 */
public interface HorizontalScrollViewListener {
	/**
	 * Receives the new and old scroll offsets, in pixels.
	 */
	void onScrollChanged(ObservableHorizontalScrollView scrollView, int x,
			int y, int oldx, int oldy);
}
