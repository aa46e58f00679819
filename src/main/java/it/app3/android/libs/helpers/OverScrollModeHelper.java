/*
 * Sets a scroll view's overscroll mode to never through reflection, so it runs even where
 * setOverScrollMode or OVER_SCROLL_NEVER is absent. A static initializer looks up the constant and
 * both methods once. Each disable method does nothing unless its method and the constant were
 * found, and prints rather than throws any reflection error.
 */
package it.app3.android.libs.helpers;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class manages the compatibility for setOverScrollMode() method.
 *
 */
public final class OverScrollModeHelper {

	private static Field mView_OVER_SCROLL_NEVER = null;
	private static Method mScrollView_setOverScrollMode = null;
	private static Method mHorizontalScrollView_setOverScrollMode = null;

	static {
		initCompatibility();
	}

	private static void initCompatibility() {
		try {
			// A failed lookup leaves the later handles null; a missing constant skips both method
			// lookups.
			mView_OVER_SCROLL_NEVER = View.class.getField("OVER_SCROLL_NEVER");

			mScrollView_setOverScrollMode = ScrollView.class.getMethod("setOverScrollMode", Integer.TYPE);
			mHorizontalScrollView_setOverScrollMode = HorizontalScrollView.class.getMethod("setOverScrollMode",
					Integer.TYPE);
		} catch (NoSuchMethodException e) {
		} catch (NoSuchFieldException e) {
		}
	}

	/**
	 * Sets the default overscroll mode to OVER_SCROLL_NEVER
	 */
	public static void disableOverScrollMode(ScrollView v) {
		if (mScrollView_setOverScrollMode != null && mView_OVER_SCROLL_NEVER != null) {
			try {
				// getInt ignores its object argument because the field is static.
				mScrollView_setOverScrollMode.invoke(v, new Object[] { mView_OVER_SCROLL_NEVER.getInt(View.class), });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the default overscroll mode to OVER_SCROLL_NEVER
	 */
	public static void disableOverScrollMode(HorizontalScrollView v) {
		if (mHorizontalScrollView_setOverScrollMode != null && mView_OVER_SCROLL_NEVER != null) {
			try {
				mHorizontalScrollView_setOverScrollMode.invoke(v, new Object[] { mView_OVER_SCROLL_NEVER.getInt(View.class),
																						 });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
