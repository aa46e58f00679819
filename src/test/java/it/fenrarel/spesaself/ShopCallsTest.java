/*
 * Runs the app's shop calls (open, review, store, delete and abort) against the in-process
 * ShopServer through ShopTest.run, which records the listener methods that fire, in order. The
 * tests check that open saves the basket id, the customer and progrId, and that the next request
 * carries them. They check that store and delete change the item counts and totals in the session,
 * and that review rebuilds the session list from the server. Each error reply must reach its own
 * callback, followed by onError. The session is app-wide state, reset by openShopping before each
 * shopping.
 */
package it.fenrarel.spesaself;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.ServerSession;
import it.app3.android.apps.mss.api.shop.AbortCall;
import it.app3.android.apps.mss.api.shop.DeleteCall;
import it.app3.android.apps.mss.api.shop.OpenCall;
import it.app3.android.apps.mss.api.shop.ReviewCall;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.models.Basket;
import it.app3.android.apps.mss.models.ShoppedItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The shop calls' rules against the server stand-in: each screen and error reply reaches its listener method,
 * basketId and progrId go from reply to request, and the session list follows review, store and delete.
 */
public class ShopCallsTest extends ShopTest {

	/**
	 * The app-wide session, taken once; the calls under test write into it.
	 */
	private final ServerSession session = MSSApplication.getServerSession();

	@Test
	public void openStoresBasketAndCustomerAndTheNextRequestCarriesThem() throws Exception {
		// The open reply gives basket 1001 and progrId 1. The basket id is also saved in the
		// preferences, and the customer's names are stored.
		openShopping();
		assertEquals(1001, session.getBasket().getId());
		assertEquals(1001, MSSApplication.getPreferences().getBasketId());
		assertEquals(1, session.getProgrId());
		assertEquals("Mario", MSSApplication.getPreferences().getUserFirstname());
		assertEquals("Rossi", MSSApplication.getPreferences().getUserLastname());

		ReviewCall review = new ReviewCall();
		// Review reports only finish. The raw query shows it sent the basketId and progrId that
		// came in the open reply.
		assertEquals(Arrays.asList("finish"), run(review));
		assertEquals("terminalType=android&storeId=S1&basketId=1001&command=review&progrId=1",
				review.getRequest().getURI().getRawQuery());
		// Each reply sets the next progrId: 1 after open, 2 after review.
		assertEquals(2, session.getProgrId());
		assertEquals("Benvenuto, buona spesa!", session.getCustomer().getWelcomeMessage());
		assertEquals(120, session.getCustomer().getInitialPoints());
	}

	@Test
	public void refusedCardGivesTheServersMessage() throws Exception {
		enterShop();
		// The reset clears any basket, so the null check below shows that the refused open set
		// none.
		session.reset();
		// The server's refusal text reaches onCustomerValidationError, and onError follows.
		assertEquals(Arrays.asList("validation Carta fedeltà non riconosciuta", "error"), run(new OpenCall("123")));
		assertNull(session.getBasket());
	}

	@Test
	public void storeDeleteAndReviewUpdateTheSessionList() throws Exception {
		openShopping();
		// Two single stores of the same code merge into one row of 2; the third store passes a
		// quantity of 3.
		run(new StoreCall("8005000310427", "DL_EAN_13"), new StoreCall("8005000310427", "DL_EAN_13"),
				new StoreCall("8001234567897", "DL_EAN_13", 3));
		assertItems("8005000310427 2", "8001234567897 3");
		ShoppedItem promo = session.getItemWithScanCode("8005000310427");
		// Worked totals: the promo item costs 2.49, so 2 pieces are 4.98. The other item's 3
		// pieces make up the remaining 3.87 of the 8.85 gross. The 1.0 discount is 0.50 taken off
		// each of the 2 promo pieces.
		assertEquals(2.49, promo.getItemGrossPrice(), 0);
		assertEquals(50, promo.getItemPriceCutBonus(), 0);
		assertEquals(100, promo.getItemsBonus());
		assertEquals(4, promo.getItemsAccumulatedPoints());
		assertEquals("Sconto 0,50 € al pezzo", promo.getMessage_PromoDiscount());
		Basket basket = session.getBasket();
		assertEquals(5, basket.getShoppedItemsNumber());
		assertEquals(8.85, basket.getGrossPrice(), 1e-9);
		assertEquals(1.0, basket.getBasketActualDiscount(), 1e-9);

		// Deleting 2 of 3 leaves 1; deleting 2 of 2 removes the row altogether.
		assertEquals(Arrays.asList("finish"), run(new DeleteCall("8001234567897", 2)));
		assertItems("8005000310427 2", "8001234567897 1");
		run(new DeleteCall("8005000310427", 2));
		assertItems("8001234567897 1");

		// The local list is emptied by hand, and review rebuilds it from the server, which still
		// holds one piece.
		session.setShoppedItemList(new java.util.ArrayList<ShoppedItem>());
		assertEquals(Arrays.asList("finish"), run(new ReviewCall()));
		assertItems("8001234567897 1");
	}

	@Test
	public void storeErrorScreensReachTheirListenerMethods() throws Exception {
		openShopping();
		// An unknown code gives itemNotFound, then error.
		assertEquals(Arrays.asList("itemNotFound", "error"), run(new StoreCall("8000000000000", "DL_EAN_13")));
		StoreCall empty = new StoreCall("999999900012", "DL_UPC_A");
		// The first try with this code gives freezeKO and leaves the basket Open. After another
		// item is stored, the same code closes the basket.
		assertEquals(Arrays.asList("freezeKO", "error"), run(empty));
		assertEquals(Basket.State.Open, empty.getBasket().getState());
		// The same code stored twice: the first store finishes, the second reports weightingBag,
		// then error.
		assertEquals(Arrays.asList("finish", "weightingBag", "error"),
				run(new StoreCall("2100123005550", "DL_EAN_13"), new StoreCall("2100123005550", "DL_EAN_13")));

		StoreCall close = new StoreCall("999999900012", "DL_UPC_A");
		assertEquals(Arrays.asList("finish"), run(close));
		// This time the call counts as a close call and the basket turns Closed. After that, store
		// and abort get shoppingClosed, and delete gets serverError.
		assertTrue(close.isCloseCall());
		assertEquals(Basket.State.Closed, session.getBasket().getState());
		assertEquals(Arrays.asList("shoppingClosed", "error"), run(new StoreCall("8001234567897", "DL_EAN_13")));
		assertEquals(Arrays.asList("shoppingClosed", "error"), run(new AbortCall()));
		assertEquals(Arrays.asList("serverError", "error"), run(new DeleteCall("2100123005550")));
	}

	@Test
	public void deleteOfAnItemNotShoppedAndAbort() throws Exception {
		openShopping();
		// Deleting a code that was never stored gives itemNotShopped.
		assertEquals(Arrays.asList("itemNotShopped", "error"), run(new DeleteCall("8001234567897")));
		assertEquals(Arrays.asList("finish"), run(new AbortCall()));
		// Abort clears the session basket, and both the saved basket id and progrId go back to 0.
		assertNull(session.getBasket());
		assertEquals(0, MSSApplication.getPreferences().getBasketId());
		assertEquals(0, session.getProgrId());
	}

	/**
	 * Writes each session item as "code count", so order and quantities are compared in a single
	 * list assertion.
	 */
	private void assertItems(String... expected) {
		List<ShoppedItem> items = session.getShoppedItemReadonlyList();
		String[] actual = new String[items.size()];
		for (int i = 0; i < actual.length; i++)
			actual[i] = items.get(i).getScanCode() + " " + items.get(i).getElementsNumber();
		assertEquals(Arrays.asList(expected), Arrays.asList(actual));
	}
}
