/*
 * Drives the shopping screens with camera frames from Frames and checks the server session, the
 * shoplist database and what the screens show. A scanned code opens an item detail preview, and a
 * basket row opens the same detail to change or delete it. The multi-scanner adds or removes one
 * unit per scan. A close code fixes the lane and leads to the end screen, and a lane code changes
 * the lane before paying. Every scanning test calls openShopping first. Helpers wait for started
 * activities and for dialogs by message, idling the main Looper as they go. The last two tests
 * call ScancodesHelper and ServerSession directly.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.ServerSession;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.database.ShoplistDatabase;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.ScancodesHelper;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.apps.mss.ui.ChangeShoppingLaneActivity;
import it.app3.android.apps.mss.ui.EndShoppingActivity;
import it.app3.android.apps.mss.ui.HomeActivity;
import it.app3.android.apps.mss.ui.MultiScannerActivity;
import it.app3.android.apps.mss.ui.ScannerActivity;
import it.app3.android.apps.mss.ui.ShoppingContainerActivity;
import it.app3.android.apps.mss.ui.ShoppingItemDetailActivity;
import it.app3.android.apps.mss.ui.payment.PaymentPinActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Items scanned into the basket against the shop server stand-in: the scanner and its preview, the item detail, the
 * multi-scanner, closing at a lane and changing lane before paying; the scan-code rules and the session's quantities.
 */
public class ItemsTest extends ShopTest {

	/**
	 * These are the item codes the tests scan. Of them only CHEESE matches a mask in
	 * price_scancodes, and none of MILK, BISCUITS or BAG matches any special code list.
	 */
	static final String MILK = "8001234567897", BISCUITS = "8005000310427", BAG = "2100123005550", CHEESE = "2201315001111";

	@Before
	public void resetCamera() {
		// Runs before every test here, since each scanning test builds new scanners and needs a
		// camera of its own.
		Frames.reset();
	}

	@Test
	public void scannedItemIsStoredSavedAndPreviewedWithTheUnitsAlreadyInTheBasket() throws Exception {
		openShopping();
		// BISCUITS goes into the session once before the scan. The test also puts it on the
		// shoplist with amount 2, and after the scan that shoplist entry must count as one item in
		// the basket.
		run(new StoreCall(BISCUITS, "DL_EAN_13"));
		ShoplistDatabase db = new ShoplistDatabase(app).open();
		ShoplistItem wanted = new ShoplistItem();
		wanted.setDescription("Biscotti");
		wanted.setScancode(BISCUITS);
		wanted.setAmount(2);
		db.saveShoplistItemInShoplist(wanted);

		Activity detail = preview(BarcodeFormat.EAN_13, BISCUITS);
		// The unit already there plus the scanned one give 2. The detail meanwhile shows the
		// scan's own amount of 1 and "Già nel carrello: 1" for the earlier unit.
		assertEquals(2, MSSApplication.getServerSession().getItemWithScanCode(BISCUITS).getElementsNumber());
		// The scan leaves a file named by the scan code in the app's files directory.
		assertTrue(new File(app.getFilesDir(), BISCUITS).exists());
		assertEquals(1, db.countShoplistItemsInBasket());
		db.close();
		assertEquals("Biscotti frollini 350 g", text(detail, R.id.basket_detail_description_textview));
		assertEquals("Già nel carrello: 1", text(detail, R.id.basket_detail_siblings_textview));
		assertEquals("1,99", text(detail, R.id.basket_detail_price_single_textview));
		assertEquals("1", text(detail, R.id.basket_detail_amount_textview));
		assertEquals("2,49", text(detail, R.id.basket_detail_price_textview));
		assertTrue(((ImageView) detail.findViewById(R.id.basket_detail_barcode_imageview)).getDrawable() != null);
	}

	@Test
	public void scannerShowsUnknownFreezeKoBagAndCouponAnswers() throws Exception {
		openShopping();
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
		// The server does not know this EAN-13 code, so the not-found dialog appears and is
		// pressed away before the next frame.
		Frames.feed(scanner.get(), BarcodeFormat.EAN_13, "8000000000002", true);
		press(app.getString(R.string.item_not_found_error), DialogInterface.BUTTON_POSITIVE);
		// Closing an empty basket: freezeKO, the basket stays open and scanning goes on.
		Frames.feed(scanner.get(), BarcodeFormat.UPC_A, "999999900012", true);
		press(app.getString(R.string.freeze_error), DialogInterface.BUTTON_POSITIVE);
		// BAG is stored first, so scanning it gives the bag-already-shopped dialog. After OK the
		// scanner finishes, the session holds no BAG row and no other screen starts.
		run(new StoreCall(BAG, "DL_EAN_13"));
		Frames.feed(scanner.get(), BarcodeFormat.EAN_13, BAG, true);
		press(app.getString(R.string.already_shopped_weighting_bag_item), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> scanner.get().isFinishing()));
		scanner.pause();
		assertNull(MSSApplication.getServerSession().getItemWithScanCode(BAG));
		assertNull(shadowOf(scanner.get()).getNextStartedActivity());

		// The progr id is read before the coupon scan so the test can check that the coupon leaves
		// it unchanged.
		int progrId = MSSApplication.getServerSession().getProgrId();
		ActivityController<ScannerActivity> coupon = Robolectric.buildActivity(ScannerActivity.class).setup();
		Frames.feed(coupon.get(), BarcodeFormat.EAN_13, "9930000000018", true);
		press(app.getString(R.string.coupon_message), DialogInterface.BUTTON_POSITIVE);
		coupon.pause();
		assertTrue(coupon.get().isFinishing());
		assertEquals(progrId, MSSApplication.getServerSession().getProgrId());
	}

	@Test
	public void basketRowDetailSendsTheChangedAmountAndCancelDeletesTheRow() throws Exception {
		openShopping();
		// MILK starts with 3 units, as the detail's amount then shows.
		run(new StoreCall(MILK, "DL_EAN_13", 3));
		ActivityController<ShoppingContainerActivity> container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup();

		Activity detail = openRow(container);
		assertEquals("3", text(detail, R.id.basket_detail_amount_textview));
		// 3 + 1 + 1 − 1 = 4 units, and 4 × 1,29 = 5,16 is the line price shown before confirming.
		detail.findViewById(R.id.add_qty_imagebutton).performClick();
		detail.findViewById(R.id.add_qty_imagebutton).performClick();
		detail.findViewById(R.id.remove_qty_imagebutton).performClick();
		assertEquals("5,16", text(detail, R.id.basket_detail_price_textview));
		confirm(detail, container);
		// After the confirm and the container's resume, the row shows 4, the footer counts 4
		// articoli and the total is € 5,16.
		assertBasket(container, "4", "4 articoli", "€ 5,16");

		detail = openRow(container);
		// Picking 1 replaces the amount rather than adding to it: row 1, total € 1,29.
		pick(detail, 1);
		confirm(detail, container);
		assertBasket(container, "1", "1 articoli", "€ 1,29");

		Activity last = openRow(container);
		// Cancel asks for confirmation; after it the detail finishes, and once the container
		// resumes the empty-basket layout shows.
		last.findViewById(R.id.basket_detail_cancel_button).performClick();
		press(app.getString(R.string.confirm_delete_item), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> last.isFinishing()));
		container.pause().resume();
		assertEquals(View.VISIBLE, container.get().findViewById(R.id.basket_empty_layout).getVisibility());
	}

	@Test
	public void previewPickerAddsTheScannedUnitsAndRemoveTakesTwo() throws Exception {
		openShopping();
		run(new StoreCall(MILK, "DL_EAN_13"));
		Activity detail = preview(BarcodeFormat.EAN_13, MILK);
		pick(detail, 3);
		assertEquals("3", text(detail, R.id.basket_detail_amount_textview));
		detail.findViewById(R.id.basket_detail_ok_button).performClick();
		assertTrue(waitFor(() -> detail.isFinishing()));
		// The scan had already made 1 + 1 = 2. Confirming the picked 3 puts 3 in place of the
		// scanned unit, giving 1 + 3 = 4.
		assertEquals(4, MSSApplication.getServerSession().getItemWithScanCode(MILK).getElementsNumber());

		Activity again = preview(BarcodeFormat.EAN_13, MILK);
		// This second scan adds a unit again, making 5. Remove takes two units, the scanned one
		// and one more, leaving 3, which the basket footer also counts.
		again.findViewById(R.id.basket_detail_remove_item_button).performClick();
		assertTrue(waitFor(() -> again.isFinishing()));
		assertEquals(3, MSSApplication.getServerSession().getItemWithScanCode(MILK).getElementsNumber());
		assertEquals("3 articoli", text(container().get(), R.id.footer_total_items_textview));

		// A special price code: one unit in each of two deletes.
		run(new StoreCall(CHEESE, "DL_EAN_13", 2));
		// Unlike MILK above, the scan and the remove together take only one unit off CHEESE,
		// leaving 1 of its 2 stored units.
		Activity cheese = preview(BarcodeFormat.EAN_13, CHEESE);
		cheese.findViewById(R.id.basket_detail_remove_item_button).performClick();
		assertTrue(waitFor(() -> cheese.isFinishing()));
		assertEquals(1, MSSApplication.getServerSession().getItemWithScanCode(CHEESE).getElementsNumber());
	}

	@Test
	public void multiScannerAddsAndRemovesOneUnitShownInTheLastItemPanel() throws Exception {
		openShopping();
		ActivityController<ShoppingContainerActivity> container = container();
		// The add button opens the multi-scanner; one scan of BISCUITS adds a single unit and the
		// scanner finishes on its own.
		multiScan(container, R.id.add_item_button, BISCUITS);
		Activity c = container.get();
		assertEquals(View.VISIBLE, c.findViewById(R.id.last_item_layout).getVisibility());
		assertEquals(app.getString(R.string.last_item_added_to_basket), text(c, R.id.last_item_title));
		assertEquals("Biscotti frollini 350 g", text(c, R.id.last_item_description));
		assertEquals("€ 1,99", text(c, R.id.last_item_price));
		assertEquals("Sconto 0,50 € al pezzo", text(c, R.id.last_item_promo));
		// After one add the footer counts 1 articoli, and the panel describes the product just
		// added.
		assertEquals("1 articoli", text(c, R.id.footer_total_items_textview));

		// Removing the only unit empties the basket: the panel's title switches to the removed
		// text and the empty layout shows.
		multiScan(container, R.id.remove_item_button, BISCUITS);
		assertEquals(app.getString(R.string.last_item_removed_from_basket), text(c, R.id.last_item_title));
		assertEquals(View.VISIBLE, c.findViewById(R.id.basket_empty_layout).getVisibility());
	}

	@Test
	public void continuousModeKeepsTheMultiScannerScanning() throws Exception {
		HomeTest.customize("shop_multi_scanner_continuous_mode", "true");
		openShopping();
		ActivityController<MultiScannerActivity> scanner = Robolectric.buildActivity(MultiScannerActivity.class).setup();
		// In continuous mode the right action bar button and its warning dialog start scanning.
		// The scanner then stays open across codes instead of finishing after one, as it does in
		// multiScan.
		HomeTest.clickActionBar(scanner.get(), 1);
		press(app.getString(R.string.multi_scanner_shopping_item_activation_warning), DialogInterface.BUTTON_POSITIVE);
		Frames.feed(scanner.get(), BarcodeFormat.EAN_13, MILK, true);
		// waitFor is used because the scanned item reaches the session only some time after the
		// frame is decoded.
		assertTrue(waitFor(() -> MSSApplication.getServerSession().getItemWithScanCode(MILK) != null));
		Frames.feed(scanner.get(), BarcodeFormat.EAN_13, BISCUITS, true);
		assertTrue(waitFor(() -> MSSApplication.getServerSession().getItemWithScanCode(BISCUITS) != null));
		assertFalse(scanner.get().isFinishing());
		scanner.pause();
	}

	@Test
	public void closeCodeClosesAtItsLaneAndPayingInTheLaneGoesHome() throws Exception {
		openShopping();
		// MILK twice and BISCUITS once: 2 × 1,29 + 1,99 = 4,57 over 3 articoli, the figures the
		// end screen must show.
		run(new StoreCall(MILK, "DL_EAN_13", 2), new StoreCall(BISCUITS, "DL_EAN_13"));
		File image = new File(app.getFilesDir(), MILK);
		// An empty file named by MILK's scan code, like the one a scan saves; closing must delete
		// it.
		assertTrue(image.createNewFile());
		ActivityController<ShoppingContainerActivity> container = container();
		container.get().findViewById(R.id.add_item_button).performClick();
		ActivityController<MultiScannerActivity> scanner = Robolectric.buildActivity(MultiScannerActivity.class,
				started(container.get())).setup();
		// This close code gives lane 2 (see extractShopLaneFromBarcode below). The scanner then
		// starts the end screen, and its intent is kept to build that screen.
		Frames.feed(scanner.get(), BarcodeFormat.UPC_A, "999999900029", true);
		Intent end = started(scanner.get());
		scanner.pause();

		assertEquals(Integer.valueOf(2), MSSApplication.getServerSession().getShopLane());
		assertFalse(image.exists());
		ShoplistDatabase db = new ShoplistDatabase(app).open();
		List<ShoplistItem> history = db.fetchAllHistoryItems();
		db.close();
		// Closing writes each basket row into the history with its amount: MILK 2 and BISCUITS 1.
		assertEquals(2, history.size());
		for (ShoplistItem row : history)
			assertEquals(row.getScancode().equals(MILK) ? 2 : 1, row.getAmount());
		Activity endShopping = Robolectric.buildActivity(EndShoppingActivity.class, end).setup().get();
		assertEquals("Mario Rossi", text(endShopping, R.id.endshop_user_name_textview));
		assertEquals("€ 4,57", text(endShopping, R.id.endshop_price_textview));
		assertEquals("3 articoli", text(endShopping, R.id.endshop_amount_textview));

		endShopping.findViewById(R.id.endshop_close_button).performClick();
		// Confirming the close warning clears the basket from the session and sets the
		// preferences' basket id to 0. It then starts home, which shows the goodbye smile.
		press(app.getString(R.string.end_shopping_close_warning), DialogInterface.BUTTON_POSITIVE);
		Intent home = started(endShopping);
		assertNull(MSSApplication.getServerSession().getBasket());
		assertEquals(0, MSSApplication.getPreferences().getBasketId());
		ImageView smile = (ImageView) Robolectric.buildActivity(HomeActivity.class, home).setup().get()
				.findViewById(R.id.smile_imageview);
		assertEquals(R.drawable.smile_goodbye, shadowOf(smile.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void changeLaneRefusesOtherCodesAndPaysAtTheNewLane() throws Exception {
		openShopping();
		// MILK and the close code "999999900012" are run before the end screen is built. The lane
		// is then set to 1 and payment activated, so the pay button shows.
		run(new StoreCall(MILK, "DL_EAN_13"), new StoreCall("999999900012", "DL_UPC_A"));
		MSSApplication.getServerSession().setShopLane(1);
		MSSApplication.getPreferences().setPaymentActivated(true);
		Activity endShopping = Robolectric.buildActivity(EndShoppingActivity.class).setup().get();
		endShopping.findViewById(R.id.endshop_change_shop_lane_button).performClick();
		ActivityController<ChangeShoppingLaneActivity> scanner = Robolectric.buildActivity(ChangeShoppingLaneActivity.class,
				started(endShopping)).setup();
		int progrId = MSSApplication.getServerSession().getProgrId();
		Frames.feed(scanner.get(), BarcodeFormat.EAN_13, MILK, true);
		// A plain item code is refused on the lane change screen with an error dialog, and the
		// progr id stays as it was.
		press(app.getString(R.string.change_shop_lane_barcode_error), DialogInterface.BUTTON_POSITIVE);
		assertEquals(progrId, MSSApplication.getServerSession().getProgrId());
		Frames.feed(scanner.get(), BarcodeFormat.UPC_A, "999999900029", true);
		assertTrue(waitFor(() -> scanner.get().isFinishing()));
		scanner.pause();
		// The accepted lane code raises the progr id by exactly one and sets the lane to 2.
		assertEquals(progrId + 1, MSSApplication.getServerSession().getProgrId());
		assertEquals(Integer.valueOf(2), MSSApplication.getServerSession().getShopLane());

		// lane 1 no longer holds the basket: only lane 2's total reaches the PIN screen
		View pay = endShopping.findViewById(R.id.endshop_pay_button);
		assertTrue(pay.isEnabled() && pay.getVisibility() == View.VISIBLE);
		pay.performClick();
		Activity pin = Robolectric.buildActivity(PaymentPinActivity.class, started(endShopping)).setup().get();
		// The expected text is built by FormatterHelper itself, so it follows the app's price
		// format for 1.29, MILK's price alone.
		assertEquals(FormatterHelper.formatPrice(app, 1.29), text(pin, R.id.total_price_textview));
	}

	@Test
	public void scanCodeMasksLanesAndMultipackCodes() {
		// Each '_' in the mask matches any single character. "8012" fits "8_1_", "8022" fails at
		// the third character and "80123" fails on length. An empty code with an empty mask, and a
		// null code, do not match.
		assertTrue(ScancodesHelper.checkScanCodeForMask("8012", "8_1_"));
		assertFalse(ScancodesHelper.checkScanCodeForMask("8022", "8_1_"));
		assertFalse(ScancodesHelper.checkScanCodeForMask("80123", "8_1_"));
		assertFalse(ScancodesHelper.checkScanCodeForMask("", ""));
		assertFalse(ScancodesHelper.checkScanCodeForMask(null, "8_1_"));
		String[] close = app.getResources().getStringArray(R.array.end_shopping_scancodes);
		String[] coupon = app.getResources().getStringArray(R.array.coupon_scancodes);
		String[] price = app.getResources().getStringArray(R.array.price_scancodes);
		assertTrue(ScancodesHelper.checkScanCodeForSpecialScanCodes("999999900012", close));
		assertTrue(ScancodesHelper.checkScanCodeForSpecialScanCodes("9930000000018", coupon));
		assertTrue(ScancodesHelper.checkScanCodeForSpecialScanCodes("2201315001111", price));
		for (String item : new String[] { MILK, BISCUITS, BAG })
			for (String[] masks : new String[][] { close, coupon, price })
				assertFalse(item, ScancodesHelper.checkScanCodeForSpecialScanCodes(item, masks));

		assertEquals(2, ScancodesHelper.extractShopLaneFromBarcode("999999900029"));
		String code128 = "DL_CODE_128_STANDARD";
		// With CODE 128 the last two digits are the quantity and the rest the scan code: MILK +
		// "06" gives MILK and 6.
		assertEquals(MILK, ScancodesHelper.extractScanCodeFromBarcode(MILK + "06", code128));
		assertEquals(6, ScancodesHelper.extractQuantityFromBarcode(MILK + "06", code128));
		// Leading zeros drop from the code part as well: "000008000785212" gives "80007852" and
		// 12.
		assertEquals("80007852", ScancodesHelper.extractScanCodeFromBarcode("000008000785212", code128));
		assertEquals(12, ScancodesHelper.extractQuantityFromBarcode("000008000785212", code128));
		// A CODE 39 code is kept whole with quantity 1, and a bare 13-digit CODE 128 code also
		// gives quantity 1.
		assertEquals(MILK + "06", ScancodesHelper.extractScanCodeFromBarcode(MILK + "06", "DL_CODE_39_STANDARD"));
		assertEquals(1, ScancodesHelper.extractQuantityFromBarcode(MILK + "06", "DL_CODE_39_STANDARD"));
		assertEquals(1, ScancodesHelper.extractQuantityFromBarcode(MILK, code128));
	}

	@Test
	public void sessionReplacesStoredRowsAndTakesDeletedUnitsOff() {
		ServerSession session = MSSApplication.getServerSession();
		session.reset();
		session.addQuantityToShoppedItem(item(MILK, 2), 2);
		ShoppedItem stored = item(MILK, 5);
		// A second item with the same code replaces the stored row instead of adding to it. The
		// session then holds that second object with its 5 units, in a single row.
		session.addQuantityToShoppedItem(stored, 3);
		assertSame(stored, session.getItemWithScanCode(MILK));
		assertEquals(1, session.getShoppedItemReadonlyList().size());

		// Removing takes units off by code, so 5 − 2 = 3; a code the session does not hold changes
		// nothing.
		session.removeQuantityToShoppedItem(item(MILK, 0), 2);
		session.removeQuantityToShoppedItem(item(BISCUITS, 0), 1);
		assertEquals(3, session.getItemWithScanCode(MILK).getElementsNumber());
		// Taking off the last 3 units drops the row, leaving the list empty.
		session.removeQuantityToShoppedItem(item(MILK, 0), 3);
		assertTrue(session.getShoppedItemReadonlyList().isEmpty());
	}

	private static ShoppedItem item(String code, int count) {
		// A bare item with only its scan code and unit count, which is all the session calls above
		// use.
		ShoppedItem item = new ShoppedItem();
		item.setScanCode(code);
		item.setElementsNumber(count);
		return item;
	}

	/** Scans the code with the single scanner and opens the preview it starts. */
	private Activity preview(BarcodeFormat format, String code) throws Exception {
		// The scanner must finish after starting the preview. Its intent is kept to build
		// ShoppingItemDetailActivity, which is returned already set up.
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
		Frames.feed(scanner.get(), format, code, true);
		Intent preview = started(scanner.get());
		scanner.pause();
		assertTrue(scanner.get().isFinishing());
		return Robolectric.buildActivity(ShoppingItemDetailActivity.class, preview).setup().get();
	}

	/** Opens the multi-scanner with the basket page's button, scans the code and comes back to the page. */
	private void multiScan(ActivityController<ShoppingContainerActivity> container, int button, String code) throws Exception {
		container.get().findViewById(button).performClick();
		// The multi-scanner is built from the intent the button started, not a bare one, so
		// whatever the button put in it reaches the scanner.
		ActivityController<MultiScannerActivity> scanner = Robolectric.buildActivity(MultiScannerActivity.class,
				started(container.get())).setup();
		Frames.feed(scanner.get(), BarcodeFormat.EAN_13, code, true);
		assertTrue(waitFor(() -> scanner.get().isFinishing()));
		scanner.pause();
		// The basket page is paused and resumed, so callers check it after a resume that follows
		// the scan.
		container.pause().resume();
	}

	private ActivityController<ShoppingContainerActivity> container() {
		return Robolectric.buildActivity(ShoppingContainerActivity.class).setup();
	}

	private Activity openRow(ActivityController<ShoppingContainerActivity> container) throws Exception {
		ListView list = (ListView) container.get().findViewById(R.id.basket_listview);
		// Clicks row 0 as a tap would, passing a view that the adapter builds for that position.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Robolectric.buildActivity(ShoppingItemDetailActivity.class, started(container.get())).setup().get();
	}

	/** Chooses the amount in the detail's number picker. */
	private static void pick(Activity detail, int amount) {
		detail.findViewById(it.fenrarel.spesaself.R.id.basket_detail_edit_qty_button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(amount);
		picker.findViewById(R.id.ok_button).performClick();
		// Idling runs whatever the picker's OK posted to the main thread before the caller reads
		// the detail.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(Activity detail, ActivityController<ShoppingContainerActivity> container) throws Exception {
		// Waits for the detail to finish, then resumes the container so it shows the changed
		// basket.
		detail.findViewById(R.id.basket_detail_ok_button).performClick();
		assertTrue(waitFor(() -> detail.isFinishing()));
		container.pause().resume();
	}

	private static void assertBasket(ActivityController<ShoppingContainerActivity> container, String amount, String items,
			String total) {
		ListView list = (ListView) container.get().findViewById(R.id.basket_listview);
		// Reads the first row's amount through a new view from the adapter, then the footer's item
		// count and total.
		assertEquals(amount, text(list.getAdapter().getView(0, null, list), R.id.basket_item_amount_textview));
		assertEquals(items, text(container.get(), R.id.footer_total_items_textview));
		assertEquals(total, text(container.get(), R.id.footer_total_price_textview));
	}

	/** Waits for a dialog showing the message, then presses the button on each one that shows it. */
	private static void press(final String message, int which) throws Exception {
		// Fails with the message as its text if no showing dialog carries it within about 10 s.
		assertTrue(message, waitFor(() -> showing(message) != null));
		// Up to three dialogs with the same message are pressed, each click followed by idling so
		// the next can appear. The bound stops a dialog that stays open from looping forever.
		for (int i = 0; i < 3 && showing(message) != null; i++) {
			showing(message).getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static AlertDialog showing(String message) {
		// Only showing AlertDialogs count, matched by their whole message text.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		return null;
	}

	private static Intent started(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		// The intent is caught inside the lambda through a one-element array.
		// getNextStartedActivity hands each intent out once, so it must be kept from the call that
		// returned it.
		assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
		return started[0];
	}

	private static String text(Object parent, int id) {
		// Works on an Activity or on a View, such as a list row the adapter built.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
