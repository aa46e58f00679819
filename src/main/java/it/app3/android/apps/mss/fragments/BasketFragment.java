/*
 * Shows the server session's basket as a list with a totals footer, plus an optional last-item
 * banner, discount panel and edit controls, each switched on or off by a customization flag. On
 * each resume it either sends a review call and refreshes the screen when that call finishes, or
 * refreshes straight from the session. Deleting a row goes through a confirmation dialog and a
 * delete call; only after that call finishes are the adapter, action bar, footer and stored image
 * updated. The discount panel slides in and out over 100 ms and hides itself after 3 s through one
 * shared Handler, whose pending work is cleared on pause and on every toggle tap.
 */
package it.app3.android.apps.mss.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicCallListener;
import it.app3.android.apps.mss.api.shop.DeleteCall;
import it.app3.android.apps.mss.api.shop.ReviewCall;
import it.app3.android.apps.mss.dto.ShoppedItemDto;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.ImageStorageHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.models.Basket;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.apps.mss.ui.MultiScannerActivity;
import it.app3.android.apps.mss.ui.ShoppingContainerActivity;
import it.app3.android.apps.mss.ui.ShoppingItemDetailActivity;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.domain.adapters.SimpleDtoAdapter;
import it.app3.android.libs.helpers.ResourcesHelper;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.ui.dto.AbstractDto;

import java.util.List;

public class BasketFragment extends BaseFragment {
    /**
     * Created lazily on the first showDiscountLayout and holds the pending auto-hide; it stays
     * null until then, which is why every user checks it first.
     */
    private Handler hideDiscountHandler;
    /**
     * Built in onActivityCreated; every other method, including setupActionBar called from the
     * base onResume, relies on it, so they must run after that point.
     */
    private SimpleDtoAdapter<ShoppedItem, ShoppedItemDto> adapter;
    /**
     * Its checked state mirrors whether the discount panel is open; the auto-hide unchecks it to
     * keep the two in step.
     */
    private ToggleButton footerDisclosureToggleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.basket_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With smartlists off, the footer is removed from the layout itself rather than hidden.
        if (!MSSApplication.getCustomization().isSmartlistEnabled()) {
            LinearLayout basketLayout = (LinearLayout) getActivity().findViewById(R.id.basket_layout);
            basketLayout.removeView(getActivity().findViewById(R.id.basket_footer));
        }

        footerDisclosureToggleButton = (ToggleButton) getActivity().findViewById(R.id.footer_disclosure_button);

        TextView shopNameTextView = (TextView) getActivity().findViewById(R.id.basket_shopname_textview);
        // Each header view is optional in the layout, so a missing one is skipped without error.
        if (shopNameTextView != null) {
            shopNameTextView.setText(MSSApplication.getNetworkClient().getConnectionParameters().getStoreName());
        }
        TextView welcomeMessageTextView = (TextView) getActivity().findViewById(R.id.basket_welcomemessage_textview);
        if (welcomeMessageTextView != null) {
            welcomeMessageTextView.setText(MSSApplication.getServerSession().getCustomer().getWelcomeMessage());
        }
        TextView initialPointsTextView = (TextView) getActivity().findViewById(R.id.basket_initialpoints_textview);
        if (initialPointsTextView != null) {
            initialPointsTextView.setText(String.valueOf(MSSApplication.getServerSession().getCustomer().getInitialPoints()));
        }

        adapter = new SimpleDtoAdapter<ShoppedItem, ShoppedItemDto>(getActivity());
        ListView listView = (ListView) getActivity().findViewById(R.id.basket_listview);
        listView.setAdapter(adapter);
        // Always-scroll keeps the list pinned to its bottom as rows are added, so the newest item
        // stays in view.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // With the multi-scanner, an add and remove pair replaces the single footer scanner
        // button; both open MultiScannerActivity, and only the Extra_RemoveProduct flag tells
        // removal apart.
        if (MSSApplication.getCustomization().isShopMultiScannerEnabled()) {
            getActivity().findViewById(R.id.add_remove_button_layout).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.footer_scanner_button).setVisibility(View.GONE);
            getActivity().findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MultiScannerActivity.class);
                    startActivity(intent);
                }
            });
            getActivity().findViewById(R.id.remove_item_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MultiScannerActivity.class);
                    intent.putExtra(MultiScannerActivity.Extra_RemoveProduct, true);
                    startActivity(intent);
                }
            });
            // When totals are shown on the basket, the discount panel starts hidden and is
            // revealed only through the footer disclosure toggle.
            if (MSSApplication.getCustomization().isShopShowingTotalsOnBasket()) {
                getActivity().findViewById(R.id.basket_discount_layout).setVisibility(View.GONE);

                footerDisclosureToggleButton.setVisibility(View.VISIBLE);
                footerDisclosureToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Cancelling any pending auto-hide first stops an earlier 3 s timer from
                        // collapsing a panel the user has just reopened.
                        if (hideDiscountHandler != null) {
                            hideDiscountHandler.removeCallbacksAndMessages(null);
                        }

                        // isChecked already reflects the state after this click flipped it, so
                        // checked means the panel should open.
                        if (((ToggleButton) v).isChecked()) {
                            showDiscountLayout();
                        } else {
                            hideDiscountLayout();
                        }
                    }
                });
            }
        }

        if (MSSApplication.getCustomization().isShopBasketEditable()) {
            adapter.setOnClickListener(new SimpleDtoAdapter.OnClickListener() {
                @Override
                public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?, ?> adapter, View clickedView) {
                    // Only taps on a row's delete button act here; clicks on any other child view
                    // are ignored.
                    if (clickedView.getId() == R.id.basket_item_delete_button) {
                        showRemoveDialog((ShoppedItemDto) dto);
                    }
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // A tap on a row opens the detail screen for that row's item.
                    ShoppedItemDto dto = adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), ShoppingItemDetailActivity.class);
                    intent.putExtra(ShoppingItemDetailActivity.EXTRA_ShoppedItem, dto.getItem());
                    // The detail divides by it: the row opens as its last unit, the rest already in the basket.
                    intent.putExtra(ShoppingItemDetailActivity.EXTRA_ShoppedItemsNumber, 1);
                    startActivity(intent);
                }
            });
        } else {
            // Rows do nothing when the basket is not editable, so a transparent selector removes
            // the pressed highlight.
            listView.setSelector(android.R.color.transparent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the queued auto-hide so it cannot fire while the fragment is out of the
        // foreground.
        if (hideDiscountHandler != null) {
            hideDiscountHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        // The refresh runs before super.onResume, which may call setupActionBar; on the review
        // path the list changes only later, when the call finishes.
        if (MSSApplication.getCustomization().isShopAlwaysRequestingReview()) {
            reviewCurrentBasket();
        } else {
            updateCurrentBasket();
        }
        super.onResume();
    }

    private void showDiscountLayout() {
        final ViewGroup discountLayout = (ViewGroup) getActivity().findViewById(R.id.basket_discount_layout);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Slides the panel up from 90 dp below its place; on a screen with density 2.0 it starts
        // 180 px down and reaches 0 in 100 ms, and fill-after keeps it at the end position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, (int) (90 * metrics.density), 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        discountLayout.startAnimation(animation);
        discountLayout.setVisibility(View.VISIBLE);
        discountLayout.setClickable(true);

        if (hideDiscountHandler == null) {
            hideDiscountHandler = new Handler();
        }
        // After 3000 ms the panel hides and the toggle is unchecked; setChecked does not trigger
        // the OnClickListener, so this does not loop back into the click handler.
        hideDiscountHandler.postDelayed(new Runnable() {
            public void run() {
                hideDiscountLayout();
                footerDisclosureToggleButton.setChecked(false);
            }
        }, 3000);
    }

    private void hideDiscountLayout() {
        final ViewGroup discountLayout = (ViewGroup) getActivity().findViewById(R.id.basket_discount_layout);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The reverse of the show animation, sliding down by 90 dp; visibility and clickability
        // change only in onAnimationEnd, so the panel stays visible while it slides.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, (int) (90 * metrics.density));
        animation.setDuration(100);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                discountLayout.setVisibility(View.GONE);
                discountLayout.setClickable(false);
            }
        });
        discountLayout.startAnimation(animation);
    }

    private void updateCurrentBasket() {
        Basket basket = MSSApplication.getServerSession().getBasket();

        // The list is rebuilt from scratch out of the session's read-only list; a null list leaves
        // the adapter empty, which then shows the empty layout.
        adapter.clear();

        if (MSSApplication.getServerSession().getShoppedItemReadonlyList() != null) {
            List<ShoppedItem> shoppedItemList = MSSApplication.getServerSession().getShoppedItemReadonlyList();
            for (ShoppedItem shoppedItem : shoppedItemList) {
                adapter.add(new ShoppedItemDto(shoppedItem));
            }
        }
        adapter.notifyDataSetChanged();

        // Exactly one of the list layout and the empty layout is visible, chosen by whether the
        // adapter has any rows.
        getActivity().findViewById(R.id.basket_listview_layout).setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        getActivity().findViewById(R.id.basket_empty_layout).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

        if (MSSApplication.getCustomization().isShopShowingTitleOnBasket()) {
            getActivity().findViewById(R.id.basket_title_textview).setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // The remove button is disabled on an empty basket because there is nothing to take out.
        if (MSSApplication.getCustomization().isShopMultiScannerEnabled()) {
            refreshLastShoppedItem();
            getActivity().findViewById(R.id.remove_item_button).setEnabled(!adapter.isEmpty());
        }

        // Gross and discount totals are written whenever the panel exists; with the multi-scanner
        // its visibility is left to the toggle and the initial setup, otherwise it shows only when
        // the basket has rows.
        ViewGroup discountLayout = (ViewGroup) getActivity().findViewById(R.id.basket_discount_layout);
        if (discountLayout != null) {
            TextView totalGrossTextView = (TextView) discountLayout.findViewById(R.id.tot_gross_textview);
            totalGrossTextView.setText(getActivity().getString(R.string.total_gross_price) + " " + FormatterHelper.formatPrice(getActivity(), basket.getGrossPrice()));
            TextView totalDiscountTextView = (TextView) discountLayout.findViewById(R.id.tot_discount_textview);
            totalDiscountTextView.setText(getActivity().getString(R.string.total_discount) + " " + FormatterHelper.formatPrice(getActivity(), basket.getBasketActualDiscount()));
            if (!MSSApplication.getCustomization().isShopMultiScannerEnabled()) {
                discountLayout.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        // The footer is refreshed last, after the list and panel, from the session's basket
        // totals.
        setupFooter();
    }

    /**
     * A command of "store" labels the banner as an addition, and any other non-null command labels
     * it as a removal; the banner replaces the basket title while it is shown.
     */
    private void refreshLastShoppedItem() {
        String command = MSSApplication.getServerSession().getLastShopCommand();
        ShoppedItem lastShoppedItem = MSSApplication.getServerSession().getLastShoppedItem();
        if (command != null && lastShoppedItem != null) {
            getActivity().findViewById(R.id.basket_title_textview).setVisibility(View.GONE);
            getActivity().findViewById(R.id.last_item_layout).setVisibility(View.VISIBLE);
            ((TextView) getActivity().findViewById(R.id.last_item_title)).setText("store".equals(command) ? getString(R.string.last_item_added_to_basket) : getString(R.string.last_item_removed_from_basket));
            ((TextView) getActivity().findViewById(R.id.last_item_description)).setText(lastShoppedItem.getDescription());
            // With a price-cut bonus, the bonus divided by 100 is subtracted from the unit gross
            // price and the result is multiplied by the element count; the other branches show a
            // single unit price, net or gross by the customization flag.
            double price = 0;
            if (lastShoppedItem.getItemPriceCutBonus() != 0) {
                price = (lastShoppedItem.getItemGrossPrice() - (lastShoppedItem.getItemPriceCutBonus() / 100)) * lastShoppedItem.getElementsNumber();
            } else if (MSSApplication.getCustomization().isShopShowingNetPrices()) {
                price = lastShoppedItem.getItemNetPrice();
            } else {
                price = lastShoppedItem.getItemGrossPrice();
            }
            ((TextView) getActivity().findViewById(R.id.last_item_price)).setText(FormatterHelper.formatPrice(getActivity(), price));
            String message = lastShoppedItem.getMessage_PromoDiscount();
            // The promo line appears only for a non-empty message and is hidden otherwise, so a
            // stale message from an earlier item never lingers.
            if (message != null && message.length() > 0) {
                getActivity().findViewById(R.id.last_item_promo).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.last_item_promo)).setText(message);
            } else {
                getActivity().findViewById(R.id.last_item_promo).setVisibility(View.GONE);
            }
        } else {
            getActivity().findViewById(R.id.last_item_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void setupActionBar() {
        // Edit mode is reset each time the action bar is rebuilt, so coming back to the screen or
        // emptying the basket leaves editing off.
        adapter.setEditMode(false);

        ActionBar actionbar = (ActionBar) getActivity().findViewById(R.id.actionbar);
        // Each side is cleared before a button is created, since this method runs on every resume
        // and again when the basket empties.
        actionbar.removeLeftButton();
        actionbar.createLeftButton(R.drawable.ic_close, new View.OnClickListener() {
            public void onClick(View v) {
                ((ShoppingContainerActivity) getActivity()).askForCancelCurrentShopping();
            }
        });
        actionbar.removeRightButton();
        actionbar.createRightButton(R.drawable.ic_information, new View.OnClickListener() {
            public void onClick(View v) {
                openHelp();
            }
        });
    }

    private void openHelp() {
        // The help dialog opens only when the raw help resource yields text; null content shows
        // nothing.
        String helpContent = ResourcesHelper.readTextRawResource(getResources(), R.raw.help);
        if (helpContent != null) {
            DialogHelper.showHTMLDialog(getActivity(), getString(R.string.help), helpContent, getString(R.string.close), null, null);
        }
    }

    public void toggleEditMode() {
        // Flips the adapter between edit and normal mode; setupActionBar switches it off again.
        adapter.setEditMode(!adapter.isEditMode());
    }

    public void setupFooter() {
        Basket basket = MSSApplication.getServerSession().getBasket();

        TextView totalItemsTextView = (TextView) getActivity().findViewById(R.id.footer_total_items_textview);
        // The item count comes from the basket object, not from the adapter's row count.
        totalItemsTextView.setText(FormatterHelper.formatAmount(getActivity(), basket.getShoppedItemsNumber()));
        TextView totalPriceTextView = (TextView) getActivity().findViewById(R.id.footer_total_price_textview);
        // With a positive discount, the total is always gross minus discount whatever the
        // net-price flag says; for example, gross 20.00 and discount 3.00 show 17.00.
        if (basket.getBasketActualDiscount() > 0) {
            totalPriceTextView.setText(FormatterHelper.formatPrice(getActivity(), basket.getGrossPrice() - basket.getBasketActualDiscount()));
        } else {
            totalPriceTextView.setText(FormatterHelper.formatPrice(getActivity(), MSSApplication.getCustomization().isShopShowingNetPrices() ? basket.getNetPrice() : basket.getGrossPrice()));
        }
    }

    private void showRemoveDialog(final ShoppedItemDto itemDto) {
        // The confirmation dialog stands between the delete button and any server call.
        DialogHelper.showDialog(getActivity(),
                getString(R.string.confirm_delete_items),
                getString(R.string.yes_delete), getString(R.string.no_keep),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the positive, "yes, delete" button removes the item.
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            removeItem(itemDto);
                        }
                    }
                });
    }

    private void removeItem(final ShoppedItemDto item) {
        // The delete call sends the row's scan code and its full element count, so the whole row
        // is removed at once.
        DeleteCall call = new DeleteCall(item.getItem().getScanCode(), item.getItem().getElementsNumber());
        call.setListener(new DataLogicCallListener(getActivity()) {
            @Override
            public void onFinish(final AbstractCall call) {
                super.onFinish(call);

                // The row leaves the adapter only here, once the delete call finishes, not when
                // the dialog is confirmed.
                adapter.remove(item);

                // Once the basket is empty the action bar is rebuilt, which also turns edit mode
                // off.
                if (adapter.isEmpty()) {
                    setupActionBar();
                }
                setupFooter();

                // The image stored under the item's scan code is deleted with the row.
                ImageStorageHelper.deleteBitmap(getActivity().getApplicationContext(), item.getItem().getScanCode());
            }
        });
        NetworkCallHelper.execute(getActivity(), call);
    }

    private void reviewCurrentBasket() {
        ReviewCall call = new ReviewCall();
        DataLogicCallListener callListener = new DataLogicCallListener(getActivity()) {
            @Override
            public void onFinish(final AbstractCall absCall) {
                super.onFinish(absCall);

                // The list is rebuilt only once the review call finishes; onError just defers to
                // the base listener, so on failure the list stays as it was.
                updateCurrentBasket();
            }

            @Override
            public void onError(final AbstractCall absCall) {
                super.onError(absCall);
            }
        };
        call.setListener(callListener);

        NetworkCallHelper.execute(getActivity(), call);
    }
}
