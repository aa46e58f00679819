/*
 * Builds and interprets the payment-confirmation request. The constructor queues the XML
 * parameters in a fixed order: timestamp, transaction, merchant, terminal lane, customer, a fixed
 * result of "0" and the amount. It then seals them with a mac computed over their values, and
 * PaymentCall wraps them into the request document when it prepares the request.
 */
package it.app3.android.apps.mss.api.payment;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.libs.network.AbstractCall;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfirmPaymentCall extends PaymentCall
{
	public ConfirmPaymentCall(String transId, String merchId, String customerId, String amount)
	{
		listener = null;
		this.method = AbstractCall.HttpMethod.Post;
		this.path = "payment/confirmPayment";

		addXmlParam("datetime", dateFormatter.format(new Date()));
		addXmlParam("transid", transId);
		addXmlParam("merchid", merchId);

		addXmlParam("termid", Integer.toString(MSSApplication.getServerSession().getShopLane()));
		addXmlParam("customerid", customerId);
		addXmlParam("result", "0");
		addXmlParam("amount", amount);
		// Must come after every addXmlParam call, because the mac covers only the parameters
		// already in the list.
		addMacHash();
	}

	@Override
	public boolean consumeResponseData(String responseString)
	{
		boolean res = false;
		if(super.consumeResponseData(responseString))
		{
			Element e = (Element) findChildNode(this.rootElement, "result", Node.ELEMENT_NODE);
			// Success only when the response has a result element whose text is exactly "0".
			if(e != null && e.getTextContent().equals("0"))
				res = true;
		}

		return res;
	}
}
