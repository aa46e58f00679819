/*
 * Builds and fills one shopping-list row for a ShoplistItem inside a SimpleDtoAdapter. createView
 * inflates the row and fillView binds it. fillView reads adapter.isEditMode() to switch between an
 * edit look, with the grip and delete button shown, and a shopping look, with the amount and
 * bought checkbox shown. Both clickable controls report back through adapter.performClick with
 * this dto and the clicked view, so the adapter tells them apart by view.
 */
package it.app3.android.apps.mss.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.ui.dto.AbstractDto;

public class ShoplistItemDto extends AbstractDto<ShoplistItem>
{
    private static final long serialVersionUID = -76843513431204726L;

    public ShoplistItemDto(ShoplistItem item)
    {
        super(item);
    }

    /**
     * Returns 0 for every instance, so the id does not tell rows apart.
     */
    @Override
    public int getId()
    {
        return 0;
    }

    @Override
    public View createView(Context context,
                           final SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only inflates. fillView applies all per-item text and every visibility, so a reused view
        // is fully rebound.
        View view = inflater.inflate(R.layout.shoplist_row, null);

        return view;
    }

    @Override
    public void fillView(Context context,
                         final View v,
                         final SimpleDtoAdapter<ShoplistItem, AbstractDto<ShoplistItem>> adapter)
    {
        ImageView gripImageView =
            (ImageView)v.findViewById(R.id.shoplist_item_grabber_icon);
        // The two looks exclude each other: the grip and delete button are visible exactly when
        // the amount and checkbox are gone.
        gripImageView.setVisibility(adapter.isEditMode() ? View.VISIBLE
                : View.GONE);

        TextView textView =
            (TextView)v.findViewById(R.id.shoplist_item_description_textview);

        textView.setText(getItem().getDescription());

        TextView amountTextView =
            (TextView)v.findViewById(R.id.shoplist_item_amount_textview);

        amountTextView.setText(Integer.toString(getItem().getAmount()));

        amountTextView.setVisibility(adapter.isEditMode() ? View.GONE
                : View.VISIBLE);

        final CheckBox boughtCheckBox =
            (CheckBox)v.findViewById(R.id.shoplist_item_bought_checkbox);

        // The checked state is taken from the model on every bind, so the box shows isInBasket
        // rather than state left from an earlier item.
        boughtCheckBox.setChecked(getItem().isInBasket());
        boughtCheckBox.setVisibility(adapter.isEditMode() ? View.GONE
                : View.VISIBLE);

        boughtCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The model is updated before the adapter is notified, so whatever handles
                // performClick already sees the new in-basket value.
                getItem().setInBasket(boughtCheckBox.isChecked());
                adapter.performClick(ShoplistItemDto.this, v);
            }
        });

        ImageButton imageButton =
            (ImageButton)v.findViewById(R.id.shoplist_item_delete_button);

        imageButton.setVisibility(adapter.isEditMode() ? View.VISIBLE
                : View.GONE);

        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Forwards the delete tap unchanged and leaves the deletion itself to the
                // adapter's click handling.
                adapter.performClick(ShoplistItemDto.this, v);
            }
        });
    }
}
