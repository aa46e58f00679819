package it.app3.android.libs.ui.widgets;

/**
 * 
 * Interface used to create a scroll "listener"
 * 
 */
public interface ScrollViewListener {
	/**
	 * Receives the new and old scroll offsets, in pixels.
	 */
	void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);
}
