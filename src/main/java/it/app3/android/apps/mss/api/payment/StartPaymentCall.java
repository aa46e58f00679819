/*
 * Starts a payment transaction. The constructor queues a timestamp, an empty merchant id, the
 * terminal lane and a zero amount, then the mac over those values. The reply provides transaction
 * id, merchant id, result and amount, which correspond to the arguments that ConfirmPaymentCall's
 * constructor takes.
 */
package it.app3.android.apps.mss.api.payment;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.libs.network.AbstractCall;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StartPaymentCall extends PaymentCall
{
	protected String transId;
	protected String merchId;
	protected String result;
	protected String amount;

	public String getTransId()
	{
		return transId;
	}

	public String getMerchId()
	{
		return merchId;
	}

	public String getResult()
	{
		return result;
	}

	public String getAmount()
	{
		return amount;
	}

	public StartPaymentCall()
	{
		listener = null;
		this.method = AbstractCall.HttpMethod.Post;
		this.path = "payment/startPayment";

		addXmlParam("datetime", dateFormatter.format(new Date()));
		addXmlParam("merchid", "");
		addXmlParam("termid", Integer.toString(MSSApplication.getServerSession().getShopLane()));
		addXmlParam("amount", "0");
		// Here the mac covers the values timestamp, "", lane number and "0", in that order.
		addMacHash();
	}

	@Override
	public boolean consumeResponseData(String responseString)
	{
		boolean res = false;
		if(super.consumeResponseData(responseString))
		{
			Element transIdEl = (Element) findChildNode(this.rootElement, "transid", Node.ELEMENT_NODE);
			Element merchIdEl = (Element) findChildNode(this.rootElement, "merchid", Node.ELEMENT_NODE);
			Element resultEl = (Element) findChildNode(this.rootElement, "result", Node.ELEMENT_NODE);
			Element amountEl = (Element) findChildNode(this.rootElement, "amount", Node.ELEMENT_NODE);

			// The fields are filled only when all four elements are present; if any one is
			// missing, every getter keeps returning null.
			if(transIdEl != null && merchIdEl != null && resultEl != null && amountEl != null)
			{
				transId = transIdEl.getTextContent();
				merchId = merchIdEl.getTextContent();
				result = resultEl.getTextContent();
				amount = amountEl.getTextContent();

				// result is stored even when it is not "0", so after a failed start getResult
				// still shows the code the server sent.
				if(result.equals("0"))
					res = true;
			}
		}

		return res;
	}
}
