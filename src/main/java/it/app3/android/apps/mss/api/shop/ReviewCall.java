/*
 * Sends the "review" command. On reviewShoppingCmd it walks every sibling shoppedElement, keeps
 * those whose type is ShoppedItem, and hands the collected list to the server session. Any other
 * screen raises a server error and returns false.
 */
package it.app3.android.apps.mss.api.shop;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.models.ShoppedItem;
import it.app3.android.libs.logger.Log;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReviewCall extends DataLogicCall {

	/**
	 * The same instance is returned by getShoppedItemList and passed to the session; consuming a
	 * second reply on this object appends to it.
	 */
	protected final ArrayList<ShoppedItem> shoppedItemList = new ArrayList<ShoppedItem>();

	public ReviewCall() {
		addParameter(COMMAND_KEY, "review");
	}

	public ArrayList<ShoppedItem> getShoppedItemList() {
		return shoppedItemList;
	}

	@Override
	public boolean consumeResponseData(String responseString) {
		boolean res = false;
		if (super.consumeResponseData(responseString)) {
			if (!"reviewShoppingCmd"
					.equals(screenName)) {
				runOnCallerThread(new Runnable() {
					@Override
					public void run() {
						getListener().onServerError(ReviewCall.this);
					}
				});
			} else {
				Element e = (Element) findChildNode(this.rootElement,
						"shoppedElement", Node.ELEMENT_NODE);

				while (e != null) {
					// Elements of other types, or with no type attribute (read as ""), are skipped
					// but still advance the walk.
					if (getAttribute(e, "type", "").equals("ShoppedItem")) {
						ShoppedItem shoppedItem = new ShoppedItem();
						shoppedItem.fillFromReviewXML(e);

						shoppedItemList.add(shoppedItem);
					}

					// The loop ends when no further sibling named shoppedElement exists.
					e = (Element) findNextSiblingNode(e, "shoppedElement",
							Node.ELEMENT_NODE);
				}
				
				Log.t("ReviewCall", "shoppedItemList " + shoppedItemList.toString());
				
				MSSApplication.getServerSession().setShoppedItemList(shoppedItemList);

				res = true;
			}
		}

		return res;
	}
}
