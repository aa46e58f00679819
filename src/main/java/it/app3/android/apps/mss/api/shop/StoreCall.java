package it.app3.android.apps.mss.api.shop;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.helpers.ScancodesHelper;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.libs.network.api.AbstractXmlCall;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shop item call.
 * 
 */
public class StoreCall extends DataLogicCall {

	/**
	 * Sent to the server in both constructors; the default of 1 applies only when the two-argument
	 * constructor is used.
	 */
	protected int quantity = 1;

	protected boolean closeCall;

	protected ShoppedItem shoppedItem;

	protected String barcode;
	protected String barcodeType;

	protected int shoppedItemsNumber;

	/**
	 * Instantiates a new item call.
	 * 
	 * @param barcode
	 *            the barcode
	 */
	public StoreCall(String barcode, String barcodeType) {
		this.barcode = barcode;
		this.barcodeType = barcodeType;
		// Parameters are added in the constructor, so changing fields afterwards does not change
		// the request.
		addParameter(COMMAND_KEY, "store");
		addParameter("barcode", barcode);
		addParameterIfNotNullOrEmpty("barcodeType", barcodeType);
		addParameter("quantity", Integer.toString(quantity));
	}

	/**
	 * Instantiates a new item call with a quantity parameter.
	 * 
	 * @param barcode
	 *            the barcode
	 */
	public StoreCall(String barcode, String barcodeType, int quantity) {
		this.quantity = quantity;
		this.barcode = barcode;
		this.barcodeType = barcodeType;
		addParameter(COMMAND_KEY, "store");
		addParameter("barcode", barcode);
		addParameterIfNotNullOrEmpty("barcodeType", barcodeType);
		addParameter("quantity", Integer.toString(quantity));

	}

	public ShoppedItem getShoppedItem() {
		return shoppedItem;
	}

	public int getShoppedItemsNumber() {
		return shoppedItemsNumber;
	}

	public boolean isCloseCall() {
		return closeCall;
	}

	@Override
	public boolean consumeResponseData(String xmlResponse) {
		// Stays false unless the response is a freeze command or a store confirmation; every error
		// path notifies the listener and returns false.
		boolean result = false;

		if (super.consumeResponseData(xmlResponse)) {
			if ("freezeShoppingCmd".equals(screenName)) {
				// Se lo screenName è freezeShoppingCmd,allora è stato
				// richiesto da backend di chiudere lo shopping. In
				// questo modo il sistema forzerà la chiusura dello
				// shopping.
				closeCall = true;
				result = true;
			} else if ("storeItemNotFoundCmd".equals(screenName)) {
				runOnCallerThread(new Runnable() {
					public void run() {
						getListener().onItemNotFoundError(StoreCall.this);
					}
				});
			} else if ("shoppingClosedException".equals(screenName)) {
				runOnCallerThread(new Runnable() {
					public void run() {
						getListener().onShoppingClosedError(StoreCall.this);
					}
				});
			} else if ("freezeKO".equals(screenName)) {
				runOnCallerThread(new Runnable() {
					public void run() {
						getListener().onFreezeError(StoreCall.this);
					}
				});
			} else {
				if ("exception".equals(screenName)) {
					// Only the alreadyShoppedWeightingBag exception type gets its own callback;
					// any other exception, or a missing param element, falls through to
					// onServerError.
					Element param = (Element) findChildNode(rootElement, "param", Node.ELEMENT_NODE);
					if (param != null) {
						String exceptionType = AbstractXmlCall.findChildValue(param, "exceptionType", "");

						if ("alreadyShoppedWeightingBag".equals(exceptionType)) {
							runOnCallerThread(new Runnable() {
								public void run() {
									getListener().onAlreadyShoppedWeightingBag(StoreCall.this);
								}
							});
							// Returns before the generic server error so the listener receives
							// exactly one callback for this case.
							return result;
						}
					}
				}

				if (!"storeItemCmd".equals(screenName)) {
					runOnCallerThread(new Runnable() {
						public void run() {
							getListener().onServerError(StoreCall.this);
						}
					});
				} else {
					Element shoppedElement = (Element) findChildNode(rootElement, "shoppedElement", Node.ELEMENT_NODE);
					// With no shoppedElement the call still succeeds, but shoppedItem stays null
					// and the server session is not updated.
					if (shoppedElement != null) {
						shoppedItem = new ShoppedItem();
						shoppedItem.fillFromXML(shoppedElement);

						// The shop server is returning the scan-code
						if (MSSApplication.getCustomization().isShopServerReturningScancodes()) {
							// If the scan-code has already been shopped,
							// the returned quantity includes the previous one
							ShoppedItem previousShoppedItem = MSSApplication.getServerSession().getItemWithScanCode(shoppedItem.getScanCode());
							// So compute the difference of quantity
							shoppedItemsNumber = previousShoppedItem != null ? (shoppedItem.getElementsNumber() - previousShoppedItem.getElementsNumber()) : shoppedItem
									.getElementsNumber();
						}
						// The shop server is NOT returning the scan-code:
						// scan-code and quantity are taken from the barcode
						else {
							shoppedItem.setScanCode(ScancodesHelper.extractScanCodeFromBarcode(barcode, barcodeType));
							shoppedItemsNumber = ScancodesHelper.extractQuantityFromBarcode(barcode, barcodeType);
						}

						// Notifies the quantity to server session
						MSSApplication.getServerSession().addQuantityToShoppedItem(shoppedItem, shoppedItemsNumber);

						// Recorded only after a successful store with an item element.
						MSSApplication.getServerSession().setLastShopCommand("store");
						MSSApplication.getServerSession().setLastShoppedItem(shoppedItem);
					}

					result = true;
				}
			}
		}
		return result;
	}
	
}
