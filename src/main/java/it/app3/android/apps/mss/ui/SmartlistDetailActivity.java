/*
 * Edits one shopping-list entry (description, scan code, amount and favorite flag) and returns it
 * to the caller as an intent extra with RESULT_OK. The item comes from the intent, or is new with
 * an amount of 1, and load copies it into the views. Confirm first copies the views back with
 * save, then close returns the item only when its description is not empty. A scanner activity
 * started for a result fills in the scan code field.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.ui.widgets.ActionBar;

public class SmartlistDetailActivity extends Activity {

	public static final String EXTRA_SHOPLISTITEM = "EXTRA_SHOPLISTITEM";
	/**
	 * Request code that tells onActivityResult the result came from the scanner.
	 */
	private static final int ACTIVITY_SCANNER_ID = 1;
	
	private ShoplistItem item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartlist_detail_activity);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.createRightButton(getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save runs before close so the description check applies to what is on screen; if
				// the check fails, the item keeps the edited values and the screen stays open.
				save();
				close();
			}
		});
		
		findViewById(R.id.shoplist_detail_scancode_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanned value comes back through onActivityResult.
				startActivityForResult(new Intent(SmartlistDetailActivity.this, SmartlistDetailScannerActivity.class), ACTIVITY_SCANNER_ID);
			}
		});
		
		Bundle data = getIntent().getExtras();
		// Without an item extra, a new entry with an amount of 1 is edited.
		if (data != null && data.containsKey(EXTRA_SHOPLISTITEM))
			item = (ShoplistItem)data.getSerializable(EXTRA_SHOPLISTITEM);
		else {
			item = new ShoplistItem();
			item.setAmount(1);
		}
		load();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scanner result overwrites only the scan code field; the item itself changes when
		// confirm calls save.
		if (requestCode == ACTIVITY_SCANNER_ID && resultCode == RESULT_OK) {
			String result = data.getStringExtra(SmartlistDetailScannerActivity.EXTRA_SCANNERRESULT_STRING);
			TextView scancodeTextView = (TextView)findViewById(R.id.shoplist_detail_scancode_edittext);
			scancodeTextView.setText(result);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void load() {
		TextView descriptionTextView = (TextView)findViewById(R.id.shoplist_detail_description_edittext);
		TextView scancodeTextView = (TextView)findViewById(R.id.shoplist_detail_scancode_edittext);
		TextView amountTextView = (TextView)findViewById(R.id.shoplist_detail_amount_textview);
		ToggleButton isFavoriteToggleButton = (ToggleButton)findViewById(R.id.shoplist_detail_favorite_togglebutton);

		descriptionTextView.setText(item.getDescription());
		scancodeTextView.setText(item.getScancode());
		amountTextView.setText(Integer.toString(item.getAmount()));
		isFavoriteToggleButton.setChecked(item.isFavorite());
	}
	
	private void save() {
		TextView descriptionTextView = (TextView)findViewById(R.id.shoplist_detail_description_edittext);
		TextView scancodeTextView = (TextView)findViewById(R.id.shoplist_detail_scancode_edittext);
		TextView amountTextView = (TextView)findViewById(R.id.shoplist_detail_amount_textview);
		ToggleButton isFavoriteToggleButton = (ToggleButton)findViewById(R.id.shoplist_detail_favorite_togglebutton);
	
		item.setDescription(descriptionTextView.getText().toString());
		item.setScancode(scancodeTextView.getText().toString());
		// The amount view is written only from integers by load and the plus and minus handlers,
		// so its text parses back to a number.
		item.setAmount(Integer.parseInt(amountTextView.getText().toString()));
		item.setFavorite(isFavoriteToggleButton.isChecked());
	}

	private void close() {
		// An empty or null description shows a message dialog and sets no result.
		if (item.getDescription() == null || item.getDescription().length() == 0)
			DialogHelper.showDialog(this,"Inserire una descrizione.",null);
		else {		
			Intent data = new Intent();
			data.putExtra(EXTRA_SHOPLISTITEM, item);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	public void onPlusButtonClick(View v) {
		// The amount has no upper limit and the item is updated along with its view.
		item.setAmount(item.getAmount() + 1);
		((TextView)findViewById(R.id.shoplist_detail_amount_textview)).setText(Integer.toString(item.getAmount()));
	}

	public void onMinusButtonClick(View v) {
		// The amount never drops below 1; at 1 a tap does nothing.
		if (item.getAmount() > 1) {
			item.setAmount(item.getAmount() - 1);
			((TextView)findViewById(R.id.shoplist_detail_amount_textview)).setText(Integer.toString(item.getAmount()));
		}
	}
}
