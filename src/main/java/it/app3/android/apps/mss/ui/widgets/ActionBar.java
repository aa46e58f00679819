package it.app3.android.apps.mss.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.R;

/**
 * Action bar with a left and a right button area
 * 
 */


public class ActionBar extends LinearLayout {

    /**
     * Logger tag.
     */
    protected final String TAG = "ActionBar";
    
    /**
     * Context
     */
    protected Context context;

    /**
     * Inflater used to inflate views
     */
    protected LayoutInflater inflater;

    /**
     * Left {@link SquareLayout} 
     */
    protected SquareLayout layoutLeft;

    /**
     * Right {@link SquareLayout} 
     */
    protected SquareLayout layoutRight;

    

    /**
     * Assigns context before initView because initView reads it to get the inflater.
     */
    public ActionBar(Context context) {
        super(context);

        this.context = context;
        initView();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();
    }

    /**
     * Initializes UI components
     */
    public void initView() {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root params are ignored and the params passed
        // to addView apply instead.
        View v = inflater.inflate(R.layout.actionbar, null);
        addView(
                v.findViewById(R.id.actionbar_layout),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        // The side containers are looked up in the inflated tree after actionbar_layout is added
        // here; they must be inside it to appear on screen.
        layoutLeft = (SquareLayout) v.findViewById(R.id.actionbar_button_left_layout);
        layoutRight = (SquareLayout) v.findViewById(R.id.actionbar_button_right_layout);
        
    }
    
    /**
     * Creates a button to be added on the left of the action bar
     *
     * @param iconResourceId the resource id of the icon used
     * @param listener the {@code OnClickListener} object
     */
    public void createLeftButton(int iconResourceId,Button.OnClickListener listener) {
        
        createButton(iconResourceId, listener, layoutLeft);
        
    }
    
    /**
     * Creates a button to be added on the right of the action bar
     *
     * @param iconResourceId the resource id of the icon used
     * @param listener the {@code OnClickListener} object
     */
    public void createRightButton(int iconResourceId,Button.OnClickListener listener) {
        
        createButton(iconResourceId, listener, layoutRight);
        
    }
    
    /**
     * Creates a button and adds it to the given layout
     * @param iconResourceId
     * @param listener
     * @param layout
     */
    private void createButton(int iconResourceId,Button.OnClickListener listener, SquareLayout layout) {
        // The ImageButton takes its style from the imageButtonActionBarStyle theme attribute.
        ImageButton button = new ImageButton(context,null,R.attr.imageButtonActionBarStyle);
        button.setImageResource(iconResourceId);
        button.setOnClickListener(listener);
        // Each side holds at most one control: any earlier button is dropped before the new one is
        // added.
        layout.removeAllViews();
        // Icon buttons are kept square, while the text and toggle variants turn squaring off.
        layout.setMustSquare(true);
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
    
    /**
     * Creates a toggle button to be added on the left of the action bar
     *
     * @param listener the {@code OnClickListener} object
     */
    public void createLeftToggleButton(Button.OnClickListener listener) {
        
        createToggleButton(listener, layoutLeft);
        
    }
    
    /**
     * Creates a toggle button to be added on the right of the action bar
     *
     * @param listener the {@code OnClickListener} object
     */
    public void createRightToggleButton(Button.OnClickListener listener) {
        
        createToggleButton(listener, layoutRight);
        
    }
    
    /**
     * Creates a toggle button and adds it to the given layout
     * @param listener
     * @param layout
     */
    private void createToggleButton(Button.OnClickListener listener, SquareLayout layout) {
        // The toggle is styled from the same theme attribute as the icon button, with its
        // background replaced just below.
        ToggleButton button = new ToggleButton(context,null,R.attr.imageButtonActionBarStyle);
        button.setBackgroundResource(R.drawable.button_toggle_bg);
        // Empty on and off texts leave the toggle showing only its background drawable for both
        // states.
        button.setTextOn("");
        button.setTextOff("");
        button.setOnClickListener(listener);
        layout.removeAllViews();
        // Squaring is turned off here so the fixed 64dp width set below is kept rather than forced
        // to match the height.
        layout.setMustSquare(false);
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Fixed width of 64 density-independent pixels converted to pixels, e.g. 128 px when
        // metrics.density is 2.0; the height fills the bar.
        layout.addView(button, new LinearLayout.LayoutParams((int) (64 * metrics.density), ViewGroup.LayoutParams.FILL_PARENT));
    }
    
    /**
     * Creates a button to be added on the left of the action bar
     *
     * @param text the text used
     * @param listener the {@code OnClickListener} object
     */
    public void createLeftButton(String text,Button.OnClickListener listener) {
        
        createButton(text, listener, layoutLeft);
        
    }
    
    /**
     * Creates a button to be added on the right of the action bar
     *
     * @param text the text used
     * @param listener the {@code OnClickListener} object
     */
    public void createRightButton(String text,Button.OnClickListener listener) {
        
        createButton(text, listener, layoutRight);
        
    }
    
    /**
     * Creates a button and adds it to the given layout
     * @param text the text used
     * @param listener the {@code OnClickListener} object
     * @param layout the layout to be used
     */
    private void createButton(String text,Button.OnClickListener listener, SquareLayout layout) {
        // Text buttons use the separate buttonActionBarStyle attribute.
        Button button = new Button(context,null,R.attr.buttonActionBarStyle);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.removeAllViews();
        layout.setMustSquare(false);
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
    
    /**
     * Sets the text of the button on the left of the action bar
     *
     * @param text the text used
     */
    public void setLeftButtonText(String text) {
        
        setButtonText(text,layoutLeft);
        
    }
    
    /**
     * Sets the text of the button on the right of the action bar
     *
     * @param text the text used
     */
    public void setRightButtonText(String text) {
        
        setButtonText(text,layoutRight);
        
    }
    
    /**
     * Sets the text of the button present in the given layout
     * @param text the text used
     * @param layout the {@code Square Layout}
     */
    private void setButtonText(String text,SquareLayout layout) {
        
        // Does nothing when the side is empty, and casts only when the first child is a Button.
        if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof Button) {
            
            Button button = (Button) layout.getChildAt(0);
            button.setText(text);
            
        }
        
    }
    
    /**
     * Removes the left button
     */
    public void removeLeftButton() {
        
        removeButton(layoutLeft);
        
    }
    
    /**
     * Removes the right button
     */
    public void removeRightButton() {
        
        removeButton(layoutRight);
        
    }
    
    /**
     * Removes all the views contained into the given layout
     * @param layout the {@code Square Layout}
     */
    private void removeButton(SquareLayout layout) {
        
        // Also removes a toggle or any other child, leaving the side empty so later setButtonText
        // calls do nothing.
        layout.removeAllViews();
        
    }


}
