/*
 * Builds and fills a history row for a ShoplistItem. It extends the smart-list row but has its own
 * layout, view tag 3 and callbacks. Taps on the add and favorite buttons go to a
 * ShoplistHistoryItemDtoListener held through a weak reference, not to the adapter. The
 * three-argument constructor can hide the add button for one instance.
 */
package it.app3.android.apps.mss.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.ui.dto.AbstractDto;

import java.lang.ref.WeakReference;

public class SmartlistHistoryItemDto extends SmartlistItemDto
{
    private static final long serialVersionUID = 8619141322142321077L;

    /**
     * Receives the row's actions: onAddClick when the add button is tapped, and onFavoriteToggle
     * with the toggle's new checked state.
     */
    public interface ShoplistHistoryItemDtoListener
    {
        void onFavoriteToggle(final ShoplistItem item, boolean favorite);
        void onAddClick(final ShoplistItem item);
    }

    /**
     * Held weakly, so this dto does not keep the listener reachable; if the listener was never set
     * or has been collected, taps are ignored. This is separate from the parent's private
     * listener, which these constructors never set.
     */
    private WeakReference<ShoplistHistoryItemDtoListener> listener;

    public void setListener(ShoplistHistoryItemDtoListener l)
    {
        this.listener = new WeakReference<ShoplistHistoryItemDtoListener>(l);
    }

    /**
     * Defaults to false, so the two shorter constructors leave the add button in place.
     */
    private boolean hideAddButton;

    public SmartlistHistoryItemDto(ShoplistItem item)
    {
        super(item);
    }

    public SmartlistHistoryItemDto(ShoplistItem item,
                                   ShoplistHistoryItemDtoListener listener)
    {
        super(item);
        this.setListener(listener);
    }

    public SmartlistHistoryItemDto(ShoplistItem item,
                                   ShoplistHistoryItemDtoListener listener,
                                   boolean hideAddButton)
    {
        super(item);
        this.setListener(listener);
        this.hideAddButton = hideAddButton;
    }

    @Override
    public int getViewTag()
    {
        // Tag 3 marks views inflated from the history row layout, apart from 1 for smart-list rows
        // and 2 for sections.
        return 3;
    }

    @Override
    public View createView(Context context,
                           SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.smartlist_history_row, null);
        view.setTag(getViewTag());

        return view;
    }

    @Override
    public void fillView(Context context,
                         final View v,
                         final SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        TextView textView =
            (TextView)v.findViewById(R.id.shoplist_item_description_textview);

        textView.setText(getItem().getDescription());

        textView = (TextView)v.findViewById(
            R.id.shoplist_item_description2_textview);

        textView.setText(getItem().getScancode());

        ImageButton addButton =
            (ImageButton)v.findViewById(R.id.shoplist_item_add_button);

        // Hiding sets GONE. The other branch only attaches the click handler and does not set
        // visibility itself.
        if (hideAddButton)
        {
            addButton.setVisibility(View.GONE); 
        }
        else
        {
            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checks both the reference and its target, because the listener may be unset
                    // or already collected.
                    if (listener != null && listener.get() != null)
                    {
                        listener.get().onAddClick(getItem());
                    }
                }
            });
        }

        final ToggleButton favoriteButton =
            (ToggleButton)v.findViewById(R.id.shoplist_item_favorite_button);

        // The favorite state is rebound from the model on each fill, and this method does not
        // change the toggle's visibility. A tap does not write isFavorite back to the item; only
        // the listener is told.
        favoriteButton.setChecked(getItem().isFavorite());
        favoriteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && listener.get() != null)
                {
                    listener.get().onFavoriteToggle(getItem(),
                            favoriteButton.isChecked());
                }
            }
        });
    }
}
