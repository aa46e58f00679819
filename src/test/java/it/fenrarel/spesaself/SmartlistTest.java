/*
 * Drives SmartlistActivity under Robolectric and checks what its list shows, or checks the
 * ShoplistDatabase queries behind it. open() sets the shared controller and list fields, and
 * restart() rebuilds the activity so a check sees only what was stored. Tests that need data write
 * it through a short-lived database handle and close it before opening the activity. Each click
 * idles the main looper so posted work has run before the next assertion. Rows are compared as
 * plain strings built by shown() and names().
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.database.ShoplistDatabase;
import it.app3.android.apps.mss.dto.SmartlistItemDto;
import it.app3.android.apps.mss.dto.SmartlistSectionDto;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.apps.mss.ui.SmartlistActivity;
import it.app3.android.apps.mss.ui.SmartlistDetailActivity;
import it.app3.android.apps.mss.ui.SmartlistDetailScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smartlist (SmartlistActivity, SmartlistFragment, SmartlistDetailActivity) and the ShoplistDatabase rules it
 * rests on.
 */
public class SmartlistTest extends AppTest {

	/**
	 * Both fields are set by open(). The click, check and shown helpers read them, so they need
	 * open() to have run first.
	 */
	private ActivityController<SmartlistActivity> controller;
	private ListView list;

	private void open() {
		controller = Robolectric.buildActivity(SmartlistActivity.class).setup();
		list = (ListView) controller.get().findViewById(R.id.shoplist_listview);
		// Idling here runs whatever the activity posted to the main looper during setup(), so the
		// first check sees the finished list.
		idle();
	}

	private void restart() {
		// The old activity is destroyed, so the new one can show only what reached the database. A
		// change that was never saved is gone after this.
		controller.pause().stop().destroy();
		open();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShoplistDatabase db() {
		// Each call opens a new handle. Tests close it before open() or restart() so the activity
		// reads the written rows.
		return new ShoplistDatabase(app).open();
	}

	private static ShoplistItem item(String description, String scancode, int amount) {
		ShoplistItem item = new ShoplistItem();
		item.setDescription(description);
		item.setScancode(scancode);
		item.setAmount(amount);
		return item;
	}

	private static ShoppedItem shopped(String scancode, String description, int number) throws Exception {
		ShoppedItem item = new ShoppedItem();
		// Fills the item through fillFromXML, the same path parsed shopping data takes. The
		// document is one element with scanCode, description and elementsNumber children, e.g.
		// shopped("3", "Olio", 2).
		item.fillFromXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				("<e><scanCode>" + scancode + "</scanCode><description>" + description + "</description><elementsNumber>"
						+ number + "</elementsNumber></e>").getBytes("UTF-8"))).getDocumentElement());
		return item;
	}

	private String section(int id) {
		// Gives a header exactly as shown() renders it: "# " followed by the section string.
		return "# " + app.getString(id);
	}

	/** What the list shows: "# section" headers and "description amount" rows, a "*" on favourites. */
	private List<String> shown() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object dto = list.getAdapter().getItem(i);
			if (dto instanceof SmartlistSectionDto) {
				rows.add("# " + ((SmartlistSectionDto) dto).getSectionName());
			} else {
				ShoplistItem item = ((SmartlistItemDto) dto).getItem();
				// For example, description "Latte", amount 2 and favourite give "Latte 2*".
				rows.add(item.getDescription() + " " + item.getAmount() + (item.isFavorite() ? "*" : ""));
			}
		}
		return rows;
	}

	private void click(int footerButton) {
		controller.get().findViewById(footerButton).performClick();
		idle();
	}

	/** Clicks a view of the row at the adapter position. */
	private void click(int position, int id) {
		// getChildAt counts only the views on screen, so the adapter position is shifted by the
		// first visible one. A row that is scrolled off gives null here.
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id).performClick();
		idle();
	}

	private void check(String... rows) {
		// Order counts, so this also checks which section each row sits under.
		assertEquals(Arrays.asList(rows), shown());
	}

	@Before
	public void resetCamera() {
		// Frames is used statically, so its state is reset before every test instead of carrying
		// over.
		Frames.reset();
	}

	@Test
	public void detailAddsAndEditsItemWithScanCodeAmountAndFavourite() throws Exception {
		open();
		click(R.id.shoplist_footer_add_button);
		Intent request = shadowOf(controller.get()).getNextStartedActivity();
		Activity detail = Robolectric.buildActivity(SmartlistDetailActivity.class, request).setup().get();
		ViewGroup right = (ViewGroup) detail.findViewById(R.id.actionbar_button_right_layout);
		// Saving with an empty description shows the alert and keeps the detail screen open.
		right.getChildAt(0).performClick();
		idle();
		assertEquals("Inserire una descrizione.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(detail.isFinishing());

		((TextView) detail.findViewById(R.id.shoplist_detail_description_edittext)).setText("Latte");
		detail.findViewById(R.id.shoplist_detail_scancode_button).performClick();
		Intent scan = shadowOf(detail).getNextStartedActivity();
		Activity scanner = Robolectric.buildActivity(SmartlistDetailScannerActivity.class, scan).setup().get();
		Frames.feed(scanner, BarcodeFormat.EAN_13, "8001234567897", true);
		assertTrue(scanner.isFinishing());
		// Activities built by separate controllers are not linked, so each result is handed back
		// by hand with receiveResult.
		shadowOf(detail).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// One plus click and the toggle lead to "Latte 2*", so a new item starts at amount 1 and
		// not favourite.
		detail.findViewById(R.id.shoplist_detail_plus_button).performClick();
		detail.findViewById(R.id.shoplist_detail_favorite_togglebutton).performClick();
		right.getChildAt(0).performClick();
		assertTrue(detail.isFinishing());
		shadowOf(controller.get()).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
		// The basket section is empty, so its header ends the list.
		check(section(R.string.shoplist), "Latte 2*", section(R.string.shoplist_basket_items));

		// Position 1 is the item, because position 0 is the shoplist header.
		list.performItemClick(list.getChildAt(1), 1, 0);
		request = shadowOf(controller.get()).getNextStartedActivity();
		detail = Robolectric.buildActivity(SmartlistDetailActivity.class, request).setup().get();
		assertEquals("8001234567897", ((TextView) detail.findViewById(R.id.shoplist_detail_scancode_edittext)).getText().toString());
		// Minus brings 2 back to 1 and the toggle clears the favourite. After restart() the stored
		// row reads "Latte 1" with no star.
		detail.findViewById(R.id.shoplist_detail_minus_button).performClick();
		detail.findViewById(R.id.shoplist_detail_favorite_togglebutton).performClick();
		HomeTest.clickActionBar(detail, 1);
		shadowOf(controller.get()).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		restart();
		check(section(R.string.shoplist), "Latte 1", section(R.string.shoplist_basket_items));
	}

	@Test
	public void rowsTickDeselectAllDeleteAndStar() throws Exception {
		ShoplistDatabase db = db();
		db.saveShoplistItemInShoplist(item("Latte", "1", 1));
		db.saveShoplistItemInShoplist(item("Pane", "2", 1));
		db.close();
		open();
		// Position 2 is "Pane": header at 0, "Latte" at 1. Ticking it moves it under the basket
		// header.
		click(2, R.id.shoplist_item_bought_checkbox);
		check(section(R.string.shoplist), "Latte 1", section(R.string.shoplist_basket_items), "Pane 1");

		click(R.id.shoplist_footer_checkall_button);
		assertEquals(app.getString(R.string.shoplist_confirm_deselect_all),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive button of the deselect-all prompt unticks every row, so "Pane" goes back
		// under the shoplist header.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		check(section(R.string.shoplist), "Latte 1", "Pane 1", section(R.string.shoplist_basket_items));

		HomeTest.clickActionBar(controller.get(), 1);
		idle();
		// Action bar button 1 hides the add button. The delete and favourite buttons are clicked
		// on the rows while it is in this state.
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.shoplist_footer_add_button).getVisibility());
		click(1, R.id.shoplist_item_delete_button);
		// After "Latte" is deleted, position 1 holds "Pane", so the star goes to "Pane".
		click(1, R.id.shoplist_item_favorite_button);
		restart();
		check(section(R.string.shoplist), "Pane 1*", section(R.string.shoplist_basket_items));
	}

	@Test
	public void closedShoppingsFillHistoryAndHistoryOrFavouritesAddToList() throws Exception {
		ShoplistDatabase db = db();
		db.incrementAmountForShoppedItemInHistory(shopped("3", "Olio", 2));
		db.incrementAmountForShoppedItemInHistory(shopped("3", "Olio", 3));
		db.saveShoplistItemInFavorite(item("Riso", "4", 1));
		db.close();
		open();
		click(R.id.shoplist_footer_history_button);
		// Two increments for code "3" add up: 2 + 3 = 5.
		check(section(R.string.shoplist_history_items), "Olio 5", section(R.string.shoplist_history_items_in_list));
		click(1, R.id.shoplist_item_add_button);
		check(section(R.string.shoplist_history_items), section(R.string.shoplist_history_items_in_list), "Olio 5");
		// Once a row is in the in-list section, its add button is gone, so it cannot be added
		// twice.
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.shoplist_item_add_button).getVisibility());

		click(R.id.shoplist_footer_favorites_button);
		check(section(R.string.shoplist_favorites_items), "Riso 1*", section(R.string.shoplist_favorites_items_in_list));
		click(1, R.id.shoplist_item_add_button);
		click(R.id.shoplist_footer_list_button);
		// Both added rows, one from history and one from favourites, end up on the shoplist.
		check(section(R.string.shoplist), "Olio 5", "Riso 1*", section(R.string.shoplist_basket_items));
	}

	@Test
	public void basketTicksListRowOnceItsAmountIsScanned() throws Exception {
		ShoplistDatabase db = db();
		db.saveShoplistItemInShoplist(item("Latte", "1", 2));
		// The basket row for code "1" holds 1 against a list amount of 2, so the row is not ticked
		// and the count stays 0. Code "9" is not on the list at all.
		db.saveShoppedItemInBasket(shopped("1", "LATTE", 1));
		db.saveShoppedItemInBasket(shopped("9", "ALTRO", 5));
		assertEquals(0, db.countShoplistItemsInBasket());
		db.close();
		open();
		check(section(R.string.shoplist), "Latte 2", section(R.string.shoplist_basket_items));

		db = db();
		// After this save, code "1" counts as in the basket and "Latte" moves under the basket
		// header.
		db.saveShoppedItemInBasket(shopped("1", "LATTE", 2));
		assertEquals(1, db.countShoplistItemsInBasket());
		db.close();
		restart();
		check(section(R.string.shoplist), section(R.string.shoplist_basket_items), "Latte 2");
	}

	@Test
	public void historyCountsByCodeAndViewsSplitByList() throws Exception {
		ShoplistDatabase db = db();
		db.incrementAmountForShoppedItemInHistory(shopped("1", "Latte", 2));
		// Incrementing by the same code sums the amounts (2 + 3 = 5) and keeps the last
		// description.
		db.incrementAmountForShoppedItemInHistory(shopped("1", "Latte intero", 3));
		db.saveShoppedItemInHistory(shopped("2", "Uova", 4));
		// Saving again for code "2" leaves 6, not 10: the later value stands.
		db.saveShoppedItemInHistory(shopped("2", "Uova", 6));
		db.saveShoplistItemInFavorite(item("Uova", "2", 1));
		db.saveShoplistItemInFavorite(item("Riso", "4", 1));
		db.saveShoplistItemInShoplist(item("Uova", "2", 1));
		db.saveShoplistItemInShoplist(item("Riso", "4", 1));

		// A history row is starred when its code is also among the favourites.
		assertEquals("[Latte intero 5, Uova 6*]", names(db.fetchAllHistoryItems()));
		assertEquals("[Latte intero 5]", names(db.fetchAllHistoryItemsNotInShoplist()));
		assertEquals("[Uova 6*]", names(db.fetchAllHistoryItemsInShoplist()));
		assertEquals("[Riso 1*, Uova 1*]", names(db.fetchAllFavoriteItemsInShoplist()));
		assertEquals("[]", names(db.fetchAllFavoriteItemsNotInShoplist()));
		db.deleteShoplistItemFromShoplist(item("Riso", "4", 0));
		db.deleteShoplistItemFromFavorite(item("Uova", "2", 0));
		// Taking "Riso" off the shoplist moves its favourite to the not-in-shoplist query.
		assertEquals("[Riso 1*]", names(db.fetchAllFavoriteItemsNotInShoplist()));
		// Removing "Uova" from the favourites also drops the star on its shoplist row.
		assertEquals("[Uova 1]", names(db.fetchAllShoplistItems()));
		db.close();
	}

	private static String names(List<ShoplistItem> items) {
		// Uses the same row format as shown(), so database results and screen rows read alike.
		List<String> names = new ArrayList<String>();
		for (ShoplistItem item : items)
			names.add(item.getDescription() + " " + item.getAmount() + (item.isFavorite() ? "*" : ""));
		return names.toString();
	}
}
