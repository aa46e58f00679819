/*
 * Holds the client's in-memory state for one shop session: the progressive id, basket, customer,
 * shopped items, last command, last item and lane. The progressive id and the basket id are also
 * written to the application's MSSPreferences on every set, so they are kept outside this object.
 * The shopped-item list starts as null, so reset or setShoppedItemList must run before items are
 * added or the read-only list is requested.
 */
package it.app3.android.apps.mss;

import it.app3.android.apps.mss.models.Basket;
import it.app3.android.apps.mss.models.Customer;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.libs.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerSession {
	private static final String TAG = ServerSession.class.getSimpleName();
	

	// Session value
	protected int progrId = 0;

	protected Basket basket = null;
	protected Customer customer = null;
	protected ArrayList<ShoppedItem> shoppedItemList = null;

	// Last shop's command
	protected String lastShopCommand;
	protected ShoppedItem lastShoppedItem;
	protected Integer shopLane;

	/**
	 * Goes through the setters, so it also writes 0 for both ids to the preferences, and it
	 * installs an empty list rather than null.
	 */
	public void reset() {
		setProgrId(0);
		setBasket(null);
		setCustomer(null);
		setShoppedItemList(new ArrayList<ShoppedItem>());
		setLastShopCommand(null);
		setLastShoppedItem(null);
		setShopLane(null);
	}

	public int getProgrId() {
		return progrId;
	}

	public void setProgrId(int progrId) {
		this.progrId = progrId;
		MSSApplication.getPreferences().setProgrId(progrId);
	}

	public Basket getBasket() {
		return basket;
	}

	/**
	 * A null basket is stored in the preferences as id 0.
	 */
	public void setBasket(Basket basket) {
		this.basket = basket;
		MSSApplication.getPreferences().setBasketId(
				(basket != null) ? basket.getId() : 0);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public List<ShoppedItem> getShoppedItemReadonlyList() {
		// Returns a view that reflects later changes to the list but rejects changes made through
		// it. It throws NullPointerException while the list is still null.
		return Collections.unmodifiableList(shoppedItemList);
	}

	public String getLastShopCommand() {
		return lastShopCommand;
	}

	public void setLastShopCommand(String lastShopCommand) {
		this.lastShopCommand = lastShopCommand;
	}



	public ShoppedItem getLastShoppedItem() {
		return lastShoppedItem;
	}

	public void setShoppedItemList(ArrayList<ShoppedItem> shoppedItemList) {
		// Keeps the given list itself, so later add and remove calls also change the caller's
		// list.
		this.shoppedItemList = shoppedItemList;
	}

	public void setLastShoppedItem(ShoppedItem lastShoppedItem) {
		this.lastShoppedItem = lastShoppedItem;
	}

	public Integer getShopLane() {
		return shopLane;
	}

	public void setShopLane(Integer shopLane) {
		this.shopLane = shopLane;
	}

	// utils to manage shopped item list
	public void addQuantityToShoppedItem(ShoppedItem lastItem, int qty) {

		// qty is only logged. The given item replaces any entry with the same scan code and is
		// appended, so it moves to the end: [A, B, C] with a new B gives [A, C, B].
		Log.t(TAG, "add quantity " + qty + " to shopped item " + lastItem);
		ShoppedItem itemToBeUpdated = getItemWithScanCode(lastItem
				.getScanCode());

		if (itemToBeUpdated != null) {
			// replace the existing element with the given one
			shoppedItemList.remove(itemToBeUpdated);

		}
		shoppedItemList.add(lastItem);

		Log.t(TAG, "new shopped item list " + shoppedItemList);
	}

	public void removeQuantityToShoppedItem(ShoppedItem lastItem, int qty) {

		Log.t(TAG, "remove quantity " + qty + " from shopped item " + lastItem);
		ShoppedItem itemToBeUpdated = getItemWithScanCode(lastItem
				.getScanCode());

		if (itemToBeUpdated != null) {
			// Removes the whole entry when qty covers the remaining count, and otherwise
			// decrements it. A count of 3 with qty 1 leaves 2; a count of 2 with qty 5 removes the
			// entry. Only the stored entry changes, lastItem supplies just the scan code, and an
			// unknown code changes nothing.
			if (itemToBeUpdated.getElementsNumber() <= qty) {

				// remove the element from the list
				shoppedItemList.remove(itemToBeUpdated);

			} else {
				itemToBeUpdated.setElementsNumber(itemToBeUpdated
						.getElementsNumber() - qty);
			}

			Log.t(TAG, "new shopped item list " + shoppedItemList);
		}

	}

	/**
	 * Returns the first entry whose scan code equals the argument, or null when none matches or
	 * the list is unset.
	 */
	public ShoppedItem getItemWithScanCode(String scanCode) {

		if (shoppedItemList != null) {

			for (ShoppedItem shoppedItem : shoppedItemList) {

				if (shoppedItem.getScanCode().equals(scanCode)) {
					return shoppedItem;
				}
			}
		}
		return null;
	}
}
