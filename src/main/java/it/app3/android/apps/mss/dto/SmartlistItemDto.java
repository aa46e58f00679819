/*
 * Builds and fills a smart-list row for a ShoplistItem and sends its actions to a
 * ShoplistItemDtoListener instead of the adapter. fillView asks the listener whether edit mode is
 * on. It then shows the delete and favorite controls in edit mode, or the bought checkbox
 * otherwise. The listener is held through a weak reference, so each callback and the edit-mode
 * query first check that it is still set and reachable. Subclasses override getViewTag, createView
 * and fillView to draw other kinds of row.
 */
package it.app3.android.apps.mss.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.ui.dto.AbstractDto;

import java.lang.ref.WeakReference;

public class SmartlistItemDto extends AbstractDto<ShoplistItem>
{
    private static final long serialVersionUID = -76843513431204726L;

    /**
     * Weak, so the dto does not keep its listener alive; a missing or collected listener means
     * edit mode is off and taps are ignored.
     */
    private WeakReference<ShoplistItemDtoListener> listener;

    /**
     * isEditMode is asked on each fill. The other methods report taps with the item and, for the
     * toggles, the new checked state.
     */
    public interface ShoplistItemDtoListener
    {
        boolean isEditMode();
        void onInBasketToggle(final ShoplistItem item, boolean inBasket);
        void onDeleteClick(final ShoplistItem item);
        void onFavoriteToggle(final ShoplistItem item, boolean favorite);
    }

    public void setListener(ShoplistItemDtoListener l)
    {
        this.listener = new WeakReference<ShoplistItemDtoListener>(l);
    }

    public SmartlistItemDto(ShoplistItem item)
    {
        super(item);
    }

    public SmartlistItemDto(ShoplistItem item,
                            ShoplistItemDtoListener listener)
    {
        super(item);
        this.setListener(listener);
    }

    @Override
    public int getId()
    {
        // Returns 0 for every row, including subclasses that do not override it.
        return 0;
    }

    @Override
    public int getViewTag()
    {
        // Tag 1 marks views from the smart-list row layout; the subclasses return 2 and 3.
        // createView stores this value on the view so the tag records which layout it came from.
        return 1;
    }

    @Override
    public View createView(Context context,
                           SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.smartlist_row, null);
        view.setTag(getViewTag());

        return view;
    }

    @Override
    public void fillView(Context context,
                         final View v,
                         final SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        // Without a reachable listener the row falls back to shopping mode: the checkbox is shown
        // and the delete and favorite controls are hidden.
        boolean isEditMode = (listener != null && listener.get() != null) ?
                listener.get().isEditMode() : false;

        TextView textView =
            (TextView)v.findViewById(R.id.shoplist_item_description_textview);

        textView.setText(getItem().getDescription());

        textView = (TextView)v.findViewById(
            R.id.shoplist_item_description2_textview);

        textView.setText(getItem().getScancode());

        TextView amountTextView =
            (TextView)v.findViewById(R.id.shoplist_item_amount_textview);

        amountTextView.setText(Integer.toString(getItem().getAmount()));

        ImageButton imageButton =
            (ImageButton)v.findViewById(R.id.shoplist_item_delete_button);

        imageButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && listener.get() != null)
                {
                    listener.get().onDeleteClick(getItem());
                }
            }
        });

        final CheckBox boughtCheckBox =
            (CheckBox)v.findViewById(R.id.shoplist_item_bought_checkbox);

        boughtCheckBox.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        boughtCheckBox.setChecked(getItem().isInBasket());
        boughtCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The item's in-basket flag is written even when no listener is reachable, so the
                // model reflects the tap either way.
                getItem().setInBasket(boughtCheckBox.isChecked());

                if (listener != null && listener.get() != null)
                {
                    listener.get().onInBasketToggle(getItem(),
                            boughtCheckBox.isChecked());
                }
            }
        });

        final ToggleButton favoriteButton =
            (ToggleButton)v.findViewById(R.id.shoplist_item_favorite_button);

        favoriteButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        favoriteButton.setChecked(getItem().isFavorite());
        // Unlike the checkbox, the favorite toggle does not update the item; keeping the change is
        // left to onFavoriteToggle.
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
