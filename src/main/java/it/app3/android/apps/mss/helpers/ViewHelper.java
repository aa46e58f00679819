/*
 * Sets the text, visibility or enabled state of a view found by id, searching either under an
 * activity's content root or under a given view.
 */
package it.app3.android.apps.mss.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class ViewHelper {

	public static void setTextOnTextView(Activity activity, int textviewId, String text) {
		// The search starts from android.R.id.content, the root of the activity's layout.
		ViewHelper.setTextOnTextView(activity.findViewById(android.R.id.content), textviewId, text);
	}
	
	public static void setTextOnTextView(View view, int textviewId, String text) {
		// A null root or an id that is not found is ignored silently, so the call does nothing
		// instead of failing.
		if(view==null) return;
		if(view.findViewById(textviewId) == null) return;
		((TextView)view.findViewById(textviewId)).setText(text);
	}
	
	public static void setVisibilityOnView(Activity activity, int viewId, int status) {
		ViewHelper.setVisibilityOnView(activity.findViewById(android.R.id.content), viewId, status);
	}
	
	public static void setVisibilityOnView(View view, int viewId, int status) {
		if(view==null) return;
		if(view.findViewById(viewId) == null) return;
		view.findViewById(viewId).setVisibility(status);
	}
	
	public static void setEnabledOnView(Activity activity, int viewId, boolean status) {
		ViewHelper.setEnabledOnView(activity.findViewById(android.R.id.content), viewId, status);
	}
	
	public static void setEnabledOnView(View view, int viewId, boolean status) {
		if(view==null) return;
		if(view.findViewById(viewId) == null) return;
		view.findViewById(viewId).setEnabled(status);
	}
}
