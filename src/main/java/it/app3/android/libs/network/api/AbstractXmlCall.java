/*
 * Parses an XML response string into a DOM and keeps its root element for subclasses, and offers
 * static helpers that read attributes and child text with a fallback value. consumeResponseData
 * treats null data as a server error, reported on the caller thread. Otherwise it parses the UTF-8
 * bytes with external entity resolution turned off where the parser supports it and returns false
 * on any parse failure. The find helpers swallow exceptions and return null or the default, so
 * missing or malformed nodes do not throw.
 */
package it.app3.android.libs.network.api;

import it.app3.android.libs.network.AbstractCall;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public abstract class AbstractXmlCall extends AbstractCall {

	protected Element rootElement;

	protected static String getAttribute(Element xmlElement, String attrName, String defaultValue) {

		// DOM returns an empty string for a missing attribute, so missing and empty attributes
		// both give the default.
		String value = xmlElement.getAttribute(attrName);

		if (value.equals(""))
			value = defaultValue;

		return value;

	}

	protected static int getAttribute(Element xmlElement, String attrName, int defaultValue) {

		// Attribute 42 gives 42; a missing one gives the default through its string form; 4x fails
		// to parse and keeps the default.
		String value = getAttribute(xmlElement, attrName, String.valueOf(defaultValue));

		try {

			defaultValue = Integer.parseInt(value);

		} catch (Exception e) {
		}

		return defaultValue;

	}

	public static Node findChildNode(Element xmlElement, String nodeName, short nodeType) {

		Node result = null;

		try {

			if (xmlElement != null) {

				NodeList list;

				// By name, the search covers all descendants in document order, so the first match
				// may be nested deeper; without a name only direct children of the given type are
				// scanned.
				if (nodeName != null)
					list = xmlElement.getElementsByTagName(nodeName);
				else
					list = xmlElement.getChildNodes();

				if (list.getLength() > 0) {

					for (int i = 0; i < list.getLength(); i++) {

						Node node = list.item(i);

						if (node.getNodeType() == nodeType && (nodeName == null || nodeName.equalsIgnoreCase(node.getNodeName()))) {

							result = node;

							break;

						}

					}

				}

			}

		} catch (Exception e) {

			// don't care; returns null

		}

		return result;

	}

	public static Node findNextSiblingNode(Element xmlElement, String nodeName, short nodeType) {

		Node result = null;

		try {

			if (xmlElement != null) {

				// Only the immediate next sibling is checked, so whitespace text between elements
				// makes an element lookup return null; a missing sibling throws inside the try and
				// also gives null.
				Node node = xmlElement.getNextSibling();

				if (node.getNodeType() == nodeType) {

					if (nodeName == null || nodeName.equalsIgnoreCase(node.getNodeName()))

						result = node;

				}

			}

		} catch (Exception e) {

			// don't care; returns null

		}

		return result;

	}

	public static String findChildValue(Element xmlElement, String nodeName, String defaultValue) {

		String result = defaultValue;

		if (xmlElement != null) {

			Element node = (Element) findChildNode(xmlElement, nodeName, Node.ELEMENT_NODE);

			if (node != null) {

				// Only the first text child is taken, so text split around other nodes returns
				// just its first piece; no text child keeps the default.
				Text text = (Text) findChildNode(node, null, Node.TEXT_NODE);

				if (text != null)
					result = text.getNodeValue();

			}

		}

		return result;

	}

	public static int findChildValue(Element xmlElement, String nodeName, int defaultValue) {

		try {

			// The default goes through its string form, so a missing node parses back to the same
			// number, and non-numeric text leaves the default.
			defaultValue = Integer.parseInt(findChildValue(xmlElement, nodeName, String.valueOf(defaultValue)));

		} catch (Exception e) {
		}

		return defaultValue;

	}

	public static double findChildValue(Element xmlElement, String nodeName, double defaultValue) {

		try {

			defaultValue = Double.parseDouble(findChildValue(xmlElement, nodeName, String.valueOf(defaultValue)));

		} catch (Exception e) {
		}

		return defaultValue;

	}

	public static boolean findChildValue(Element xmlElement, String nodeName, boolean defaultValue) {

		try {

			// parseBoolean never throws: any text other than true, ignoring case, gives false
			// rather than the default.
			defaultValue = Boolean.parseBoolean(findChildValue(xmlElement, nodeName, String.valueOf(defaultValue)));

		} catch (Exception e) {
		}

		return defaultValue;

	}

	@Override
	public boolean consumeResponseData(String data) {

		if (data == null) {

			// server error

			// call onServerError method on main loop thread
			runOnCallerThread(new Runnable() {

				@Override
				public void run() {

					getListener().onServerError(AbstractXmlCall.this);

				}

			});

		} else {

			Document doc = null;

			try {

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				// do not resolve external entities
				try {

					// With these features off, the parser does not load external entities the
					// document refers to.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				} catch (ParserConfigurationException e) {

					// features not supported by this parser

				}

				DocumentBuilder db = dbf.newDocumentBuilder();

				doc = db.parse(new InputSource(new ByteArrayInputStream(data.getBytes("utf-8"))));

			} catch (Exception e) {

				// xml parsing error

				e.printStackTrace();

				return false;

			}

			// ok, continue

			if (doc != null)
				rootElement = doc.getDocumentElement();

			// True is returned even if no document was produced, leaving rootElement unchanged.
			return true;

		}

		return false;

	}

}
