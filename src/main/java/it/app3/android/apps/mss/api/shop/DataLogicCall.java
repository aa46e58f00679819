/*
 * Base for shop commands sent by GET to the shop servlet. The constructor adds the terminal type,
 * the store id when it is set, and the basket id when it is non-zero. prepareRequest adds the
 * session's progressive id just before sending. consumeResponseData reads the root's name
 * attribute into screenName, copies the customer and basket elements into the shared server
 * session, and writes the response's progrId back to the session, so each reply's progrId feeds
 * the next request. Subclasses call super first and then branch on screenName.
 */
package it.app3.android.apps.mss.api.shop;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.models.Basket;
import it.app3.android.apps.mss.models.Customer;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.api.AbstractXmlCall;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataLogicCall extends AbstractXmlCall {

	protected static final String COMMAND_KEY = "command";
	protected static final String STORE_IDENTIFIER_KEY = "storeId";
	protected static final String TERMINAL_TYPE_KEY = "terminalType";
	protected static final String BASKET_IDENTIFIER_KEY = "basketId";
	protected static final String PROGRESSIVE_IDENTIFIER_KEY = "progrId";
	
	protected Customer customer;

	protected Basket basket;

	protected String screenName;
	
	public int progrId = 0;

	public DataLogicCall() {
		listener = null;
		this.method = AbstractCall.HttpMethod.Get;
		this.path = "/J4Shop/ShopInterfaceServlet";
		
		addParameter(TERMINAL_TYPE_KEY, "android");
		
		addParameterIfNotNullOrEmpty(STORE_IDENTIFIER_KEY, MSSApplication.getNetworkClient().getConnectionParameters().getStoreId());
		
		int basketId = 0;
		// Prefers the basket held in the session and falls back to the id stored in preferences; a
		// result of 0 means no basket, and the parameter is omitted.
		if(MSSApplication.getServerSession().getBasket() != null)
			basketId = MSSApplication.getServerSession().getBasket().getId();
		else
			basketId = MSSApplication.getPreferences().getBasketId();
		
		if(basketId != 0)
			addParameter(BASKET_IDENTIFIER_KEY, Long.toString(basketId));
	}

	public Customer getCustomer() {
		return customer;
	}

	public Basket getBasket() {
		return basket;
	}

	@Override
	public DataLogicCallListener getListener() {
		return (DataLogicCallListener) listener;
	}

	public void setListener(DataLogicCallListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void prepareRequest()
	{
		// The progrId is read at prepare time rather than in the constructor, so a call built
		// before an earlier reply arrived still sends the latest value.
		int progrId = MSSApplication.getServerSession().getProgrId();
		if (progrId != 0)
			addParameter(PROGRESSIVE_IDENTIFIER_KEY, Integer.toString(progrId));
		
		super.prepareRequest();
	}

	@Override
	protected void init() {
	}

	@Override
	public boolean consumeResponseData(String responseString) {
		boolean res = false;
		if (super.consumeResponseData(responseString)) {
			screenName = getAttribute(this.rootElement, "name", null);

			// A new Customer and a new Basket are always created, so the getters return non-null
			// objects even when the reply lacks those elements; in that case the session keeps its
			// previous ones.
			customer = new Customer();
			Element e = (Element) findChildNode(this.rootElement, "customer", Node.ELEMENT_NODE);
			if (e != null) {
				customer.fillFromXML(e);
				MSSApplication.getServerSession().setCustomer(customer);
			}

			basket = new Basket();
			e = (Element) findChildNode(this.rootElement, "basket", Node.ELEMENT_NODE);
			if (e != null) {
				basket.fillFromXML(e);
				MSSApplication.getServerSession().setBasket(basket);
			}

			// A missing attribute yields 0; that 0 is stored in the session and suppresses the
			// progrId parameter on the next request.
			progrId = getAttribute(this.rootElement, "progrId", 0);
			MSSApplication.getServerSession().setProgrId(progrId);
			
			res = true;
		}

		return res;
	}
}
