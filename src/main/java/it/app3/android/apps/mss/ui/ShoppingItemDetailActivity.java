/*
 * Shows one scanned basket item and lets the user change its quantity, then sends the difference
 * to the server as a StoreCall when it is positive or a DeleteCall when it is negative. onCreate
 * reads the item and counts from the intent extras, works out how many units were in the basket
 * beforehand (alreadyInBasket), and draws the price, amount, points and discount. The plus, minus
 * and number-picker handlers change only the shown amount, except in row-amount customization,
 * where the picker sends the change at once and the screen stays open. After each such call,
 * alreadyInBasket and the screen are refreshed from the item the call returns. Special-price scan
 * codes follow their own paths for cancel and remove, including two delete calls run in sequence
 * on a background queue.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicCall;
import it.app3.android.apps.mss.api.shop.DataLogicCallListener;
import it.app3.android.apps.mss.api.shop.DataLogicManagedErrorCallListener;
import it.app3.android.apps.mss.api.shop.DeleteCall;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.ImageStorageHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.ScancodesHelper;
import it.app3.android.apps.mss.helpers.ViewHelper;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallQueue;
import it.app3.android.libs.security.Security;

public class ShoppingItemDetailActivity extends Activity {
	
	private static final String TAG = ShoppingItemDetailActivity.class.getSimpleName();
	
	// Intent extra keys
	public static final String EXTRA_ShoppedItem = "EXTRA_ShoppedItem";
	public static final String EXTRA_ShoppedItemsNumber = "EXTRA_ShoppedItemsNumber";
	public static final String EXTRA_Preview_Boolean = "EXTRA_Preview_Boolean";
	public static final String EXTRA_SpecialPrice_Boolean = "EXTRA_SpecialPrice_Boolean";

	private ShoppedItem shoppedItem;
	/**
	 * True when the item is being previewed right after a scan rather than opened from the basket;
	 * it selects which count getAmount returns.
	 */
	private boolean preview;
	private boolean specialPrice;
	private int shoppedItemsNumber;
	/**
	 * Units of this scan code that were in the basket before this screen; in row-amount mode the
	 * shown row total is kept equal to alreadyInBasket + 1.
	 */
	private int alreadyInBasket;
	/**
	 * Basket points for one unit, multiplied by the shown amount to display points.
	 */
	private int singleItemPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole screen is set up only when permission is not denied; otherwise no layout is
		// set.
		if (!Security.permissionDenied(this)) {

			setContentView(R.layout.shopping_item_detail_activity);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				shoppedItem = (ShoppedItem) extras.getSerializable(EXTRA_ShoppedItem);
				shoppedItemsNumber = extras.getInt(EXTRA_ShoppedItemsNumber);
				// For example, 5 units in the row with 2 just added gives alreadyInBasket = 3.
				alreadyInBasket = shoppedItem.getElementsNumber() - shoppedItemsNumber;
				// Integer division: 7 current points over 2 units gives 3 points per unit.
				singleItemPoint = MSSApplication.getServerSession().getBasket().getCurrentItemsPoints() / shoppedItemsNumber;
				preview = extras.getBoolean(EXTRA_Preview_Boolean);
				// The non-short-circuit | means the scan-code mask check runs even when the extra
				// is already true.
				specialPrice = extras.getBoolean(EXTRA_SpecialPrice_Boolean) | checkScanCodeForSpecialPriceScanCodes(shoppedItem.getScanCode());
				Log.t(TAG, "reading from extras: shoppedItem " + shoppedItem + ", shoppedItemsNumber " + shoppedItemsNumber + ", preview " + preview + ", specialPrice " + specialPrice);
			}

			ViewHelper.setTextOnTextView(this, R.id.basket_detail_description_textview, shoppedItem.getDescription());
			TextView alreadyInBasketTextView = (TextView) findViewById(R.id.basket_detail_siblings_textview);
			// The "already in basket" line is shown only in preview and only when earlier units
			// exist; outside preview it is always hidden.
			if (preview) {
				if (alreadyInBasket > 0) {
					alreadyInBasketTextView.setVisibility(View.VISIBLE);
					alreadyInBasketTextView.setText(String.format(getString(R.string.already_in_basket),
						alreadyInBasket));
				}
			}
			else
				alreadyInBasketTextView.setVisibility(View.GONE);
			
			double price = shoppedItem.getItemGrossPrice();
			// The cut bonus is in hundredths, so a gross price of 2.50 with a bonus of 30 shows
			// 2.20 per unit.
			if (shoppedItem.getItemPriceCutBonus() != 0)
				ViewHelper.setTextOnTextView(this, R.id.basket_detail_price_single_textview,
						FormatterHelper.formatPriceNoEuro(this, price - shoppedItem.getItemPriceCutBonus() / 100.0));
			else
				ViewHelper.setTextOnTextView(this, R.id.basket_detail_price_single_textview,
						FormatterHelper.formatPriceNoEuro(this, price));

			updateShoppedItemDetails(shoppedItem);
			// The starting amount is the new units in preview, or the whole row otherwise; in
			// row-amount mode it is the full row (alreadyInBasket + 1), or 1 for special-price
			// codes.
			int initialAmount = getAmount(); 
			if (MSSApplication.getCustomization().isShopDetailEditingRowAmount()) {
				initialAmount = alreadyInBasket + 1;
				if (specialPrice)
					initialAmount = 1;
			}
			updateShoppedItemAmountAndPrice(shoppedItem, initialAmount);
	
			// On a non-editable screen both button rows are hidden, and the action bar cancel
			// button becomes the only way out.
			if (!MSSApplication.getCustomization().isShopDetailEditable())
			{
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_add_remove_layout, View.GONE);
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_ok_cancel_layout, View.GONE);
	
				ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
				actionBar.createLeftButton(getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelPreview();
					}
				});
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Lets the hardware volume keys control the music stream the beeps play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	private void updateShoppedItemDetails(ShoppedItem shoppedItem) {
		// The barcode image view is optional in the layout, so the bitmap is loaded only when it
		// exists.
		if (findViewById(R.id.basket_detail_barcode_imageview) != null) {
			Bitmap itemBitmap = ImageStorageHelper.loadBitmap(getApplicationContext(), shoppedItem.getScanCode());
			((ImageView) findViewById(R.id.basket_detail_barcode_imageview)).setImageBitmap(itemBitmap);
		}
		ViewHelper.setTextOnTextView(this, R.id.basket_detail_code_textview, shoppedItem.getScanCode());
		// Remove is shown only when earlier units cover this scan, e.g. 3 already in basket
		// against 2 scanned; INVISIBLE keeps its space in the layout.
		ViewHelper.setVisibilityOnView(this, R.id.basket_detail_remove_item_button, alreadyInBasket >= shoppedItemsNumber ? View.VISIBLE : View.INVISIBLE);
		if (specialPrice)
			ViewHelper.setVisibilityOnView(this, R.id.basket_detail_add_remove_layout, View.INVISIBLE);
		if (MSSApplication.getCustomization().isShopDetailEditingRowAmount() && specialPrice)
			ViewHelper.setVisibilityOnView(this, R.id.basket_detail_cancel_button, View.VISIBLE);
	}
	
	/**
	 * The total is the gross unit price times the amount, without the cut bonus that the
	 * single-price line subtracts.
	 */
	private void updateShoppedItemAmountAndPrice(ShoppedItem shoppedItem, int amount) {
		ViewHelper.setTextOnTextView(this, R.id.basket_detail_price_textview,
				FormatterHelper.formatPriceNoEuro(this, shoppedItem.getItemGrossPrice() * amount));
		ViewHelper.setTextOnTextView(this, R.id.basket_detail_amount_textview, Integer.toString(amount));
		if (MSSApplication.getCustomization().isShopDetailEditingRowAmount())
		{
			// Points, promo text and discount are shown only in row-amount mode, and each view is
			// hidden when its value is empty or not positive.
			int points = singleItemPoint * amount;
			if (points > 0) {
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_points_layout, View.VISIBLE);
				ViewHelper.setTextOnTextView(this, R.id.basket_detail_points_textview, Integer.toString(points));
			}
			else
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_points_layout, View.GONE);
			
			String promo = shoppedItem.getMessage_PromoDiscount();
			if (promo != null && promo.length() > 0)
			{
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_promo_textview, View.VISIBLE);
				ViewHelper.setTextOnTextView(this, R.id.basket_detail_promo_textview, promo);
			}
			else
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_promo_textview, View.GONE);
			
			int discount = MSSApplication.getServerSession().getBasket().getCurrentItemsDiscount();
			if (discount > 0)
			{
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_discount_textview, View.VISIBLE);
				// The basket discount is in hundredths and is shown negated, so 150 appears as
				// -1.50.
				ViewHelper.setTextOnTextView(this, R.id.basket_detail_discount_textview, FormatterHelper.formatPrice(this, -discount / 100.0));
			}
			else
				ViewHelper.setVisibilityOnView(this, R.id.basket_detail_discount_textview, View.GONE);
		}
	}
	
	private int getAmount() {
		// In preview only the units just added count; otherwise the whole row does.
		return preview ? shoppedItemsNumber : shoppedItem.getElementsNumber();
	}
	
	private int readAmount() {
		// Returns 0 when the amount view is missing or its text is not a number.
		int amount = 0;
		if (findViewById(R.id.basket_detail_amount_textview) != null) {
			try {
				amount = Integer.parseInt(((TextView) findViewById(R.id.basket_detail_amount_textview)).getText().toString());
			}
			catch (NumberFormatException e) {
			}
		}
		return amount;
	}
	
	public void onPlusButtonClick(View v) {
		int amount = readAmount();
		// The amount never goes above 99; at the limit the error beep plays and the amount stays
		// the same.
		if (amount < 99) {
			amount++;
			playSuccessSound();
		}
		else
			playErrorSound();
		
		// The screen is redrawn even when the amount did not change.
		updateShoppedItemAmountAndPrice(shoppedItem, amount);
	}

	public void onMinusButtonClick(View v) {
		int amount = readAmount();
		// The amount never drops below 1; removing the item goes through the cancel or delete
		// paths instead.
		if (amount > 1) {
			amount--;
			playSuccessSound();
		}
		else
			playErrorSound();
		
		updateShoppedItemAmountAndPrice(shoppedItem, amount);
	}
	
	public void onEditAmountButtonClick(View view) {
		showAmountDialog();
	}
	
	private void showAmountDialog() {
		// The picker allows 0 to 99, starting from the shown amount, where 0 leads to the delete
		// confirmation.
		DialogHelper.showNumberPickerDialog(this, 0, 99, readAmount(), getString(R.string.edit_amount), getString(R.string.ok), getString(R.string.cancel),
				new DialogHelper.NumberPickerListener() {
					@Override
					public void onNumberSelected(int number) {
						if (number == 0) {	// delete dialog
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									confirmDeleteDialog();
								}
							});
						}
						// Outside row editing the shown amount is not the row: confirm sends it, as after plus and minus.
						else if (!MSSApplication.getCustomization().isShopDetailEditingRowAmount())
							updateShoppedItemAmountAndPrice(shoppedItem, number);
						else {
							playSuccessSound();
							// Sends only the difference from the current row: with alreadyInBasket
							// 2 (row of 3), choosing 5 stores 2 units and choosing 1 deletes 2,
							// and the screen stays open.
							storeOrDeleteCurrentItemForAmount(number - alreadyInBasket - 1, false);
						}
					}
		});
	}
	
	private void confirmDeleteDialog() {
		DialogHelper.showDialog(this, getString(R.string.delete_product_question), getString(R.string.yes_cancel),
				getString(R.string.no_keep), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					playErrorSound();
					// Deletes the whole row, alreadyInBasket + 1 units, and then closes.
					storeOrDeleteCurrentItemForAmount(-(alreadyInBasket + 1), true);
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Keeping the item reopens the picker so another amount can be chosen.
							showAmountDialog();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// A customization can turn off the back button so the screen can only be left through its
		// own buttons.
		if (!MSSApplication.getCustomization().isShopDetailBackDisabled())
			super.onBackPressed();
	}
	
	private void cancelPreview() {
		// A preview cancel, once confirmed, deletes the units just added; outside preview the
		// screen simply closes.
		if (preview) {
			DialogHelper.showDialog(this, getString(R.string.confirm_cancel_store),
					getString(R.string.ok), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						storeOrDeleteCurrentItemForAmount(getAmount() * -1, true);	// clear previewed item
				}
			});
		}
		else
			finish();
	}
	
	public void onConfirmButtonClick(View v) {
		// In row-amount mode the picker has already sent each change, so confirm only closes
		// without a call.
		if (MSSApplication.getCustomization().isShopDetailEditingRowAmount())
			finish();
		else
			storeOrDeleteCurrentItem(true);
	}

	public void storeOrDeleteCurrentItem(boolean finishOnEnd) {
		// Sends the difference between the shown amount and the stored count, e.g. shown 4 against
		// 2 stores 2 and shown 1 against 3 deletes 2.
		int amount = readAmount() - getAmount();
		if (MSSApplication.getCustomization().isShopDetailEditingRowAmount())
		{
			// In row-amount mode the reference is the full row, and special-price items never send
			// a change from here.
			amount = readAmount() - (alreadyInBasket + 1);
			if (specialPrice)
				amount = 0;
		}
		// With no difference no call is made, and the screen closes only when finishOnEnd asks for
		// it.
		if (amount == 0) {
			if (finishOnEnd)
				finish();
		}
		else {
			storeOrDeleteCurrentItemForAmount(amount, finishOnEnd);
		}
	}
	
	public void onCancelButtonClick(View v) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Confirming deletes the units counted by getAmount; special-price items in
					// row-amount mode always delete 2.
					int amount = getAmount() * -1;
					if (MSSApplication.getCustomization().isShopDetailEditingRowAmount() && specialPrice)
						amount = -2;
					storeOrDeleteCurrentItemForAmount(amount, true);
				}
			}
		};
		if (preview) {
			DialogHelper.showDialog(this, getString(R.string.confirm_cancel_store), getString(R.string.yes_cancel),
					getString(R.string.no_continue), listener);
		}
		else {
			DialogHelper.showDialog(this, getString(R.string.confirm_delete_item), getString(R.string.yes_delete),
					getString(R.string.no_keep), listener);
		}
	}
	
	public void onAddItemButtonClick(View v) {
		finish();
	}
	
	public void onRemoveItemButtonClick(View v) {
		// With server multidelete, one DeleteCall of 2 units is sent; otherwise special-price
		// codes use two sequential single deletes and other codes delete twice getAmount, e.g. 3
		// gives a DeleteCall of 6.
		if (MSSApplication.getCustomization().hasShopServerMultideleteOnSpecialPriceCodes())
			storeOrDeleteCurrentItemForAmount(-2, true);
		else
		{
			if (checkScanCodeForSpecialPriceScanCodes(shoppedItem.getScanCode()))
				// special price codes are removed with two subsequent delete calls
				deleteTwoShoppingItems();
			else
				storeOrDeleteCurrentItemForAmount(getAmount() * -2, true);
		}
	}
	
	private void storeOrDeleteCurrentItemForAmount(final int amount, final boolean finishOnEnd) {
		DataLogicCall call;
		// A positive amount becomes a StoreCall of that many units; zero or negative becomes a
		// DeleteCall of the negated amount, so 0 is sent as a delete of 0.
		if (amount > 0)
			call = new StoreCall(shoppedItem.getScanCode(), null, amount);
		else
			call = new DeleteCall(shoppedItem.getScanCode(), -amount);
		call.setListener(new DataLogicManagedErrorCallListener(this) {
			@Override
			public void onFinish(AbstractCall call) {
				// The managed-error parent runs first; then the screen either closes or refreshes
				// from the item the call returns.
				super.onFinish(call);
				if (finishOnEnd)
					finish();
				else {
					if (call instanceof StoreCall)
						shoppedItem = ((StoreCall) call).getShoppedItem();
					else if (call instanceof DeleteCall)
						shoppedItem = ((DeleteCall) call).getShoppedItem();
					updateShoppedItemDetails(shoppedItem);
					// The new row total is drawn with the old alreadyInBasket before it is
					// updated, which keeps the shown row equal to alreadyInBasket + 1.
					updateShoppedItemAmountAndPrice(shoppedItem, amount + alreadyInBasket + 1);
					alreadyInBasket += amount;
				}
			}
		});
		// Passes the call to NetworkCallHelper along with this activity.
		NetworkCallHelper.execute(this, call);
	}
	
	private void deleteTwoShoppingItems() {
		// A progress dialog with an empty title stays up until the second delete ends or reports
		// an error.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
		final CallQueue queue = MSSApplication.getNetworkClient().createQueue();
		// The first single-unit delete uses the plain listener, so the managed error handling is
		// attached only to the second.
		DataLogicCall call = new DeleteCall(shoppedItem.getScanCode(), 1);
		call.setListener(new DataLogicCallListener(this));
		queue.addCall(call);
		call = new DeleteCall(shoppedItem.getScanCode(), 1);
		call.setListener(new DataLogicManagedErrorCallListener(this) {

			@Override
			public void onItemNotShoppedError(DataLogicCall call) {
				super.onItemNotShoppedError(call);
				// Marks the error as handled, then closes the screen once the user dismisses the
				// error dialog.
				managed = true;
				dialog.dismiss();
				DialogHelper.showDialog(
					ShoppingItemDetailActivity.this,
					getString(R.string.item_not_shopped_error),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}
				);
			}

			@Override
		    public void onFinish(AbstractCall call) {
		    	super.onFinish(call);
				dialog.dismiss();
				finish();
		    }
		});
		queue.addCall(call);
		// executeSync runs on a new thread, not the UI thread; the listeners dismiss the dialog
		// and finish the activity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				queue.executeSync();
			}
		}).start();
	}
	
	private boolean checkScanCodeForSpecialPriceScanCodes(String scanCode) {
		String[] specialPriceScanCodes = getResources().getStringArray(R.array.price_scancodes);
		// Returns true on the first mask from the price_scancodes resource array that matches the
		// scan code.
		for(String specialPriceMask : specialPriceScanCodes)
			if (ScancodesHelper.checkScanCodeForMask(scanCode, specialPriceMask))
				return true;
		
		return false;
	}

	private void playSuccessSound() {
		playSound(R.raw.beep_ok);
	}

	private void playErrorSound() {
		playSound(R.raw.beep_ko);
	}
	
	private void playSound(int resource) {
		// Each beep creates its own MediaPlayer and releases it when playback ends.
		final MediaPlayer mp = MediaPlayer.create(this, resource);
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
	}
}
