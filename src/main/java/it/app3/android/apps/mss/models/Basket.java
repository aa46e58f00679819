package it.app3.android.apps.mss.models;

import it.app3.android.libs.domain.models.AbstractModel;
import it.app3.android.libs.network.api.AbstractXmlCall;

import org.w3c.dom.Element;

/**
 * The shop server's basket and its totals. A new Basket has id 0 (no basket), no state and zero
 * totals.
 */
public class Basket extends AbstractModel {

	private static final long serialVersionUID = 4342804108896349977L;

	public enum State {
		Open,
		Closed
	}

	private int id;
	private State state;
	private double grossPrice;
	private double netPrice;
	private double basketActualDiscount;
	private int shoppedItemsNumber;
	private int currentItemsPoints;
	/**
	 * In cents, unlike the currency-unit doubles above.
	 */
	private int currentItemsDiscount;

	public void fillFromXML(Element e) {
		// <basket> with one child element per field, value as its text:
		// id: integer, 0 = no basket; state: a State name, "Open" or "Closed" (missing or other
		// -> null, which callers treat as not open);
		// grossPrice, netPrice, basketActualDiscount: basket totals in currency units, dot decimal;
		// shoppedItemsNumber: pieces in the basket; currentItemsPoints: points, and
		// currentItemsDiscount: discount in cents, of the items of the last store command.
		// Missing or unreadable numbers give 0.
		id = AbstractXmlCall.findChildValue(e, "id", 0);
		// Read as text rather than with a typed default, so an unknown name can be caught here
		// instead of failing the whole fill.
		String stateName = AbstractXmlCall.findChildValue(e, "state", null);
		// Reset first, so a refill without a usable state does not keep the previous one.
		state = null;
		if (stateName != null) {
			try {
				// trim lets " Open " match. The match is case-sensitive, so "open" gives null.
				state = State.valueOf(stateName.trim());
			} catch (IllegalArgumentException ex) {
				// unknown state; stays null
			}
		}
		grossPrice = AbstractXmlCall.findChildValue(e, "grossPrice", 0.0);
		netPrice = AbstractXmlCall.findChildValue(e, "netPrice", 0.0);
		basketActualDiscount = AbstractXmlCall.findChildValue(e, "basketActualDiscount", 0.0);
		shoppedItemsNumber = AbstractXmlCall.findChildValue(e, "shoppedItemsNumber", 0);
		currentItemsPoints = AbstractXmlCall.findChildValue(e, "currentItemsPoints", 0);
		currentItemsDiscount = AbstractXmlCall.findChildValue(e, "currentItemsDiscount", 0);
	}

	public int getId() {
		return id;
	}

	public State getState() {
		return state;
	}

	public double getGrossPrice() {
		return grossPrice;
	}

	public double getNetPrice() {
		return netPrice;
	}

	public double getBasketActualDiscount() {
		return basketActualDiscount;
	}

	public int getShoppedItemsNumber() {
		return shoppedItemsNumber;
	}

	public int getCurrentItemsPoints() {
		return currentItemsPoints;
	}

	/**
	 * In cents.
	 */
	public int getCurrentItemsDiscount() {
		return currentItemsDiscount;
	}
}
