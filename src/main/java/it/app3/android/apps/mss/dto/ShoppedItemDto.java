/*
 * Builds and fills one basket row for a ShoppedItem. createView picks an editable or a read-only
 * row layout from the application customization. fillView binds the description, promo message,
 * discount, quantity, line price and points, and hides the optional lines when they have nothing
 * to show. The price shown depends on the item's cut bonus and on the customization's net-price
 * flag. The delete button, when the layout has one, reports taps through adapter.performClick.
 */
package it.app3.android.apps.mss.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.ViewHelper;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.ui.dto.AbstractDto;

public class ShoppedItemDto extends AbstractDto<ShoppedItem>
{
    private static final long serialVersionUID = -76843513431204726L;

    public ShoppedItemDto(ShoppedItem item)
    {
        super(item);
    }

    @Override
    public int getId()
    {
        return 0;
    }

    @Override
    public View createView(Context context,
                           SimpleDtoAdapter<ShoppedItem, AbstractDto<ShoppedItem>> adapter)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // The layout is fixed at inflation time, and the flag is read again each time a row is
        // created.
        if (MSSApplication.getCustomization().isShopBasketEditable())
        {
            view = inflater.inflate(R.layout.basket_list_row_editable, null);
        }
        else
        {
            view = inflater.inflate(R.layout.basket_list_row, null);
        }

        return view;
    }

    @Override
    public void fillView(Context context,
                         final View v,
                         final SimpleDtoAdapter<ShoppedItem, AbstractDto<ShoppedItem>> adapter)
    {
        ViewHelper.setTextOnTextView(v, R.id.basket_item_description_textview,
            getItem().getDescription());

        String promo = getItem().getMessage_PromoDiscount();
        // A null or empty promo message hides the promo line instead of showing blank text.
        if (promo != null && promo.length() > 0)
        {
            ViewHelper.setVisibilityOnView(v,
                R.id.basket_item_promo_textview, View.VISIBLE);

            ViewHelper.setTextOnTextView(v,
                R.id.basket_item_promo_textview, promo);
        }
        else
        {
            ViewHelper.setVisibilityOnView(v,
                R.id.basket_item_promo_textview, View.GONE);
        }

        int discount = getItem().getItemsBonus();
        // A zero or negative bonus hides the discount line. A positive value is read as hundredths
        // and negated for display: 250 becomes -2.5, formatted by formatPrice after the "SCONTO "
        // prefix.
        if (discount > 0)
        {
            ViewHelper.setVisibilityOnView(v,
                R.id.basket_item_discount_textview, View.VISIBLE);

            ViewHelper.setTextOnTextView(v,
                R.id.basket_item_discount_textview,
                "SCONTO " + FormatterHelper.formatPrice(context, -discount / 100.0));
        }
        else
        {
            ViewHelper.setVisibilityOnView(v,
                R.id.basket_item_discount_textview, View.GONE);
        }

        ViewHelper.setTextOnTextView(v,
            R.id.basket_item_amount_textview,
            Integer.toString(getItem().getElementsNumber()));

        // For the line total, an item with a positive cut bonus uses the gross price less the
        // bonus divided by 100. Otherwise it uses the net price when the customization shows net
        // prices, else the gross price. The chosen unit price is multiplied by
        // getElementsNumber().
        double price;
        if (item.getItemPriceCutBonus() > 0)
        {
            price = (item.getItemGrossPrice() -
                    item.getItemPriceCutBonus() / 100) *
                    getItem().getElementsNumber();
        }
        else if (MSSApplication.getCustomization().isShopShowingNetPrices())
        {
            price = getItem().getItemNetPrice() * getItem().getElementsNumber();
        }
        else
        {
            price = getItem().getItemGrossPrice() * getItem().getElementsNumber();
        }

        ViewHelper.setTextOnTextView(v,
            R.id.basket_item_price_textview,
            FormatterHelper.formatPrice(v.getContext(), price));

        int points = getItem().getItemsAccumulatedPoints();
        // The points text is always set, but it is visible only for a positive count.
        ViewHelper.setVisibilityOnView(v,
            R.id.basket_item_points_textview,
            points > 0 ? View.VISIBLE : View.GONE);

        ViewHelper.setTextOnTextView(v,
            R.id.basket_item_points_textview,
            FormatterHelper.formatPoints(v.getContext(), points));

        ImageButton button =
            (ImageButton)v.findViewById(R.id.basket_item_delete_button);

        // findViewById returns null when the inflated layout has no delete button, so this block
        // runs only for layouts that contain one.
        if (button != null)
        {
            button.setVisibility(adapter.isEditMode() ? View.VISIBLE
                    : View.GONE);

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    adapter.performClick(ShoppedItemDto.this, v);
                }
            });
        }
    }
}
