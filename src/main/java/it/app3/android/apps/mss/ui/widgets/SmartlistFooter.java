/*
 * Builds a footer from the smartlist footer layout resource: at construction it inflates that
 * resource and adds the view with id root_layout to this LinearLayout, full width and content
 * height.
 */
package it.app3.android.apps.mss.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.app3.android.apps.mss.R;

public class SmartlistFooter extends LinearLayout {

	public SmartlistFooter(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Must be set before initView, which uses it to look up the inflater.
		this.context = context;
		initView();
	}

	public SmartlistFooter(Context context) {
		super(context);

		this.context = context;
		initView();
	}

	/**
	 * Context
	 */
	protected Context context;

	/**
	 * Inflater
	 */
	protected LayoutInflater inflater;

	/**
	 * Footer DX layout
	 */
	protected LinearLayout layoutDx;

	/**
	 * Footer SX layout
	 */
	protected LinearLayout layoutSx;

	/**
	 * Image logo
	 */
	protected ImageView logoImageView;

	/**
	 * Initializes UI components
	 */
	public void initView() {

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// No parent is passed, so the addView below sets the layout params explicitly.
		View v = inflater.inflate(R.layout.smartlist_footer, null);

		addView(
				v.findViewById(R.id.root_layout),
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

	}
}
