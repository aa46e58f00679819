package it.app3.android.apps.mss.helpers;

import java.util.List;

/**
 * Builds a flat XML document of key/value elements.
 */
public class XmlHelper {

	/**
	 * Not a static class, so an XmlParam is made through an XmlHelper instance: helper.new
	 * XmlParam(k, v).
	 */
	public class XmlParam {

		private final String key;
		private final String value;

		public XmlParam(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Gives &lt;rootName&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/rootName&gt; in list order, with no declaration
	 * and no whitespace; keys, values and the root name are written as they are.
	 */
	public String createXml(List<XmlParam> params, String rootName) {
		StringBuilder xml = new StringBuilder();
		xml.append('<').append(rootName).append('>');
		for (XmlParam param : params) {
			// Key "id" with value "7" gives <id>7</id>. A null value is written as the text
			// "null".
			xml.append('<').append(param.key).append('>');
			xml.append(param.value);
			xml.append("</").append(param.key).append('>');
		}
		xml.append("</").append(rootName).append('>');
		return xml.toString();
	}
}
