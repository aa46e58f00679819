/*
 * Base for XML payment calls. Subclasses add named parameters in order with addXmlParam and close
 * the list with addMacHash. prepareRequest then serializes the list into one "request" XML
 * document, posted as the url-encoded "xml" field.
 */
package it.app3.android.apps.mss.api.payment;

import it.app3.android.apps.mss.helpers.PaymentHelper;
import it.app3.android.apps.mss.helpers.XmlHelper;
import it.app3.android.libs.network.api.AbstractXmlCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentCall extends AbstractXmlCall
{

	/**
	 * Shared by all payment calls; the US locale keeps the timestamp digits and format independent
	 * of the device locale.
	 */
	protected static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	protected XmlHelper xmlHelper = new XmlHelper();

	protected List<XmlHelper.XmlParam> xmlParamList = new ArrayList<XmlHelper.XmlParam>();

	public PaymentCall()
	{
		listener = null;
	}

	@Override
	protected void init()
	{
	}

	protected void addXmlParam(String key, String value)
	{
		xmlParamList.add(xmlHelper.new XmlParam(key, value));
	}

	// Appends a "mac" parameter hashed over the concatenated values of all parameters added so far
	protected void addMacHash()
	{
		// Values are joined with no separator, so for values "x" and "7" the hashed string is "x7"
		// and the order of addXmlParam calls changes the mac.
		String serial = "";
		for(XmlHelper.XmlParam p : xmlParamList)
		{
			serial += p.getValue();
		}

		addXmlParam("mac", PaymentHelper.calcHash(serial));
	}

	@Override
	protected void prepareRequest()
	{
		String xml = xmlHelper.createXml(xmlParamList, "request");
		// The xml field is added before delegating to super.prepareRequest so that the base
		// request carries it.
		addUrlEncodedPostParam("xml", xml);

		super.prepareRequest();
	}

	@Override
	public boolean consumeResponseData(String responseString)
	{
		return super.consumeResponseData(responseString);
	}

}
