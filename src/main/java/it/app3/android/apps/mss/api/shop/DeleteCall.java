/*
 * Sends the "delete" command for a barcode and quantity, with a default quantity of 1, and
 * reconciles the reply. On deleteItemCmd it builds a ShoppedItem from the shoppedElement and tags
 * it with the barcode that was sent. It then subtracts the quantity in the server session and
 * records the item as the last command and item. deleteItemNotShoppedCmd and any other screen
 * notify the listener and return false.
 */
package it.app3.android.apps.mss.api.shop;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.models.ShoppedItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeleteCall extends DataLogicCall {

	protected static final String BARCODE_KEY = "barcode";
	protected static final String QUANTITY_KEY = "quantity";

	protected ShoppedItem shoppedItem;

	protected String barcode;
	protected int quantity;

	/**
	 * Same as DeleteCall(barcode, 1).
	 */
	public DeleteCall(String barcode) {
		this.barcode = barcode;
		quantity = 1;

		addParameter(COMMAND_KEY, "delete");
		addParameter(BARCODE_KEY, barcode);
		addParameter(QUANTITY_KEY, Integer.toString(quantity));
	}
	
	public DeleteCall(String barcode, int quantity) {
		this.barcode = barcode;
		this.quantity = quantity;

		addParameter(COMMAND_KEY, "delete");
		addParameter(BARCODE_KEY, barcode);
		addParameter(QUANTITY_KEY, Integer.toString(quantity));
	}

	public ShoppedItem getShoppedItem() {
		return shoppedItem;
	}

	@Override
	public boolean consumeResponseData(String responseString) {
		boolean res = false;
		if (super.consumeResponseData(responseString)) {
			if("deleteItemCmd".equals(screenName)){
				Element e = (Element) findChildNode(this.rootElement, "shoppedElement", Node.ELEMENT_NODE);
				// Without a shoppedElement the call still succeeds, but the session is left
				// untouched and getShoppedItem returns null.
				if (e != null) {
					shoppedItem = new ShoppedItem();
					shoppedItem.fillFromDeleteXML(e);
					shoppedItem.setScanCode(barcode);
					// The amount subtracted is the requested quantity, not a value read from the
					// reply.
					MSSApplication.getServerSession().removeQuantityToShoppedItem(shoppedItem, quantity);
					MSSApplication.getServerSession().setLastShopCommand("delete");
					MSSApplication.getServerSession().setLastShoppedItem(shoppedItem);
				}

				res = true;
			}
			
			else if("deleteItemNotShoppedCmd".equals(screenName)){
				runOnCallerThread(new Runnable() {
					@Override
					public void run() {
						getListener().onItemNotShoppedError(DeleteCall.this);
					}
				});
			}
			
			else {
				runOnCallerThread(new Runnable() {
					@Override
					public void run() {
						getListener().onServerError(DeleteCall.this);
					}
				});
			}
		}

		return res;
	}
}
