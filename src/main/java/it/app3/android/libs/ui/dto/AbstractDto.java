/*
 * Base for serializable wrappers that pair a model item with the list view that shows it.
 * Subclasses supply an id and create and fill views for a SimpleDtoAdapter. The static helpers
 * touch a child only when its id is found under the parent, so a layout without that field is
 * skipped.
 */
package it.app3.android.libs.ui.dto;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.domain.models.AbstractModel;

import java.io.Serializable;

public abstract class AbstractDto<T extends AbstractModel> implements
		Serializable {
	private static final long serialVersionUID = -8778252302183746360L;
	protected T item;

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}

	public AbstractDto(T item) {
		this.item = item;
	}

   public int getViewTag(){
      return 0;
   }
	
	public abstract int getId();
	
	public abstract View createView(Context context, SimpleDtoAdapter<T, AbstractDto<T>> adapter);
	
	public abstract void fillView(Context context, View view, SimpleDtoAdapter<T, AbstractDto<T>> adapter);

	protected static void fillField(View parent, int res, String value) {
		// A missing view is ignored, but a found view that is not a TextView makes the cast throw
		// ClassCastException.
		TextView textView = (TextView) parent.findViewById(res);
		if (textView != null)
			textView.setText(value);
	}

	protected static void fillImage(View parent, int res, int drawable) {
		ImageView imageVIew = (ImageView) parent.findViewById(res);
		if (imageVIew != null)
			imageVIew.setImageResource(drawable);
	}

	protected static void setVisibility(View parent, int res, int visibility) {
		View view = parent.findViewById(res);
		if (view != null)
			view.setVisibility(visibility);
	}
}
