package it.app3.android.apps.mss.models;

import it.app3.android.libs.domain.models.AbstractModel;
import it.app3.android.libs.network.api.AbstractXmlCall;

import org.w3c.dom.Element;

/**
 * One line of the shop server's basket: a scan code and how many pieces of it the basket holds.
 */
public class ShoppedItem extends AbstractModel {

	/**
	 * Kept fixed so instances serialized earlier still load after compatible field changes.
	 */
	private static final long serialVersionUID = 8319513178109335817L;

	private String scanCode;
	private String description;
	/**
	 * A running total for the scan code, not the pieces added by one command: scanning a third
	 * piece gives 3.
	 */
	private int elementsNumber;
	/**
	 * Unit prices in currency units, unlike the cent fields below. For example, 3 pieces at 1.25
	 * come to 3.75.
	 */
	private double itemGrossPrice;
	private double itemNetPrice;
	/**
	 * Cents kept as a double: 25 becomes 0.25 after dividing by 100.
	 */
	private double itemPriceCutBonus;
	/**
	 * Cents: 150 means 1.50 in currency units.
	 */
	private int itemsBonus;
	private int itemsAccumulatedPoints;
	private String message_PromoDiscount;

	public void fillFromXML(Element e) {
		// <shoppedElement type="ShoppedItem"> with one child element per field, value as its text:
		// scanCode, description, message_PromoDiscount: text (missing -> null);
		// elementsNumber: integer, pieces of this scan code now in the basket (running total);
		// itemGrossPrice, itemNetPrice: unit price in currency units, dot decimal ("1.25");
		// itemPriceCutBonus: unit price cut in cents; itemsBonus: discount of the line in cents;
		// itemsAccumulatedPoints: integer points of the line. Missing or unreadable numbers give 0.
		scanCode = AbstractXmlCall.findChildValue(e, "scanCode", null);
		description = AbstractXmlCall.findChildValue(e, "description", null);
		elementsNumber = AbstractXmlCall.findChildValue(e, "elementsNumber", 0);
		itemGrossPrice = AbstractXmlCall.findChildValue(e, "itemGrossPrice", 0.0);
		itemNetPrice = AbstractXmlCall.findChildValue(e, "itemNetPrice", 0.0);
		itemPriceCutBonus = AbstractXmlCall.findChildValue(e, "itemPriceCutBonus", 0.0);
		itemsBonus = AbstractXmlCall.findChildValue(e, "itemsBonus", 0);
		itemsAccumulatedPoints = AbstractXmlCall.findChildValue(e, "itemsAccumulatedPoints", 0);
		message_PromoDiscount = AbstractXmlCall.findChildValue(e, "message_PromoDiscount", null);
	}

	/**
	 * The delete reply carries the same shoppedElement shape as the store reply.
	 */
	public void fillFromDeleteXML(Element e) {
		fillFromXML(e);
	}

	/**
	 * Each shoppedElement of the review reply has the same shape as the store reply's.
	 */
	public void fillFromReviewXML(Element e) {
		fillFromXML(e);
	}

	public String getScanCode() {
		return scanCode;
	}

	public void setScanCode(String scanCode) {
		this.scanCode = scanCode;
	}

	public String getDescription() {
		return description;
	}

	public int getElementsNumber() {
		return elementsNumber;
	}

	public void setElementsNumber(int elementsNumber) {
		this.elementsNumber = elementsNumber;
	}

	public double getItemGrossPrice() {
		return itemGrossPrice;
	}

	public double getItemNetPrice() {
		return itemNetPrice;
	}

	/**
	 * In cents, as a double so that callers dividing by 100 keep the fraction.
	 */
	public double getItemPriceCutBonus() {
		return itemPriceCutBonus;
	}

	/**
	 * In cents.
	 */
	public int getItemsBonus() {
		return itemsBonus;
	}

	public int getItemsAccumulatedPoints() {
		return itemsAccumulatedPoints;
	}

	public String getMessage_PromoDiscount() {
		return message_PromoDiscount;
	}
}
