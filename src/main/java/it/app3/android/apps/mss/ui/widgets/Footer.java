/*
 * Inflates the footer layout resource at construction and attaches the view with id root_layout to
 * this LinearLayout, stretched to full width with a height that wraps its content.
 */
package it.app3.android.apps.mss.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.app3.android.apps.mss.R;

public class Footer extends LinearLayout {

	public Footer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stored before initView runs, because initView reads it to obtain the inflater service.
        this.context = context;
        initView();
    }

	 public Footer(Context context) {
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
        
        // Inflated with no parent, so no layout params come from this container; the addView call
        // below supplies them.
        View v = inflater.inflate(R.layout.footer, null);
        
        // Width fills this footer; height follows the content.
        addView(
                v.findViewById(R.id.root_layout),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );

    }
}
