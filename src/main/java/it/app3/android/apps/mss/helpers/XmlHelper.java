package it.app3.android.apps.mss.helpers;

import java.util.List;

/**
 * Builds a flat XML document of key/value elements.
 */
public class XmlHelper {

	public class XmlParam {

		private final String key;
		private final String value;

		public XmlParam(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * The raw value, not escaped.
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * Gives &lt;rootName&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/rootName&gt; in list order, with no declaration
	 * and no whitespace. Values are escaped, a null value gives an empty element; keys and the root
	 * name are written as they are.
	 */
	public String createXml(List<XmlParam> params, String rootName) {
		StringBuilder xml = new StringBuilder();
		xml.append('<').append(rootName).append('>');
		for (XmlParam param : params) {
			xml.append('<').append(param.key).append('>');
			xml.append(escape(param.value));
			xml.append("</").append(param.key).append('>');
		}
		xml.append("</").append(rootName).append('>');
		return xml.toString();
	}

	private static String escape(String value) {
		StringBuilder result = new StringBuilder();
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
				case '&':
					result.append("&amp;");
					break;
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '"':
					result.append("&quot;");
					break;
				case '\'':
					result.append("&apos;");
					break;
				default:
					result.append(c);
				}
			}
		}
		return result.toString();
	}
}
