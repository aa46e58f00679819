package it.app3.android.apps.mss.models;

import it.app3.android.libs.domain.models.AbstractModel;
import it.app3.android.libs.network.api.AbstractXmlCall;

import org.w3c.dom.Element;

/**
 * The shopper as the shop server knows them.
 */
public class Customer extends AbstractModel {

	private static final long serialVersionUID = 4642525327841939037L;

	/**
	 * Null before fillFromXML, or when the element lacks them; display code has to allow for that.
	 */
	private String name;
	private String surname;
	private String welcomeMessage;
	private int initialPoints;

	/**
	 * Every field is overwritten, so a refill keeps nothing from an earlier element.
	 */
	public void fillFromXML(Element e) {
		// <customer> with one child element per field, value as its text:
		// name, surname, welcomeMessage: text (missing -> null);
		// initialPoints: integer, the points held when the shopping began (missing -> 0).
		name = AbstractXmlCall.findChildValue(e, "name", null);
		surname = AbstractXmlCall.findChildValue(e, "surname", null);
		welcomeMessage = AbstractXmlCall.findChildValue(e, "welcomeMessage", null);
		initialPoints = AbstractXmlCall.findChildValue(e, "initialPoints", 0);
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public int getInitialPoints() {
		return initialPoints;
	}
}
