// Stand-in for the shop's server (the J4Shop servlet and its payment endpoints), which can't be had: a small
// HTTP server on 127.0.0.1 that keeps baskets and their progrIds, looks items up in catalogue.txt beside it,
// computes totals and answers with the screens the app parses (see the models' fillFromXML and api/shop).
// Run from the project root: java stubs/server/ShopServer.java <port> [catalogue]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ShopServer implements HttpHandler {

	public static final String CATALOGUE = "stubs/server/catalogue.txt";

	private static class Basket {
		int id;
		int progrId;
		String[] card;
		boolean closed;
		boolean paid;
		Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
	}

	private final Map<String, String[]> cards = new HashMap<String, String[]>();
	private final Map<String, String[]> items = new HashMap<String, String[]>();
	private final List<String> closeMasks = new ArrayList<String>();
	private final Map<Integer, Basket> baskets = new HashMap<Integer, Basket>();
	private final Map<Integer, Basket> lanes = new HashMap<Integer, Basket>();
	private final Map<String, Basket> transactions = new HashMap<String, Basket>();
	private final Set<String> paidTransactions = new HashSet<String>();
	private final Set<String> devices = new HashSet<String>();
	private int lastBasketId = 1000;
	private final HttpServer http;

	public ShopServer(int port, String catalogue) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (f[0].equals("card"))
				cards.put(f[1], f);
			else if (f[0].equals("item"))
				items.put(f[1], f);
			else if (f[0].equals("close"))
				closeMasks.add(f[1]);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = new ShopServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : CATALOGUE);
		System.out.println("Shop server stand-in on http://127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The billing service's part: from now on confirmPayment of this transaction answers paid. */
	public synchronized void markPaid(String transId) {
		paidTransactions.add(transId);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		// The app's "//J4Shop/..." arrives as "/J4Shop/...": its HTTP client drops the doubled slash (and the
		// JDK's server refuses a request line beginning with "//").
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String type = "text/xml; charset=UTF-8";
		String body;
		try {
			if (path.equals("/J4Shop/ShopInterfaceServlet")) {
				body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + shop(q);
			} else if (path.equals("/payment/startPayment")) {
				body = startPayment(request(q));
			} else if (path.equals("/payment/confirmPayment")) {
				body = confirmPayment(request(q));
			} else if (path.equals("/payment/checkUser")) {
				type = "application/json";
				body = "{\"result\": " + devices.contains(q.get("deviceId")) + "}";
			} else if (path.equals("/payment/activate")) {
				// The device activation: a JSON body with contract_id and device_id.
				String device = field(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), "device_id");
				status = device != null ? 200 : 400;
				if (device != null)
					devices.add(device);
				body = "";
			} else {
				status = 404;
				body = "";
			}
		} catch (Exception e) {
			status = 500;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String shop(Map<String, String> q) {
		String command = q.get("command");
		if ("open".equals(command)) {
			String[] card = cards.get(q.get("cardcode"));
			if (card == null)
				return "<validationCustomerCmdAnswer errorMsg=\"Carta fedeltà non riconosciuta\"/>";
			Basket b = new Basket();
			b.id = ++lastBasketId;
			b.card = card;
			baskets.put(b.id, b);
			return reply(b, "terminalOpenShoppingCmd", customer(b) + basket(b, 0, 0));
		}
		Basket b = baskets.get(toInt(q.get("basketId"), 0));
		if (b == null)
			return "<exception name=\"exception\"><param><exceptionType>unknownBasket</exceptionType></param></exception>";
		// Each reply carries the next progrId, and the next request must send it back.
		if (b.progrId != toInt(q.get("progrId"), 0))
			return reply(b, "exception", "<param><exceptionType>wrongProgrId</exceptionType></param>");
		String barcode = q.get("barcode");
		if ("review".equals(command)) {
			StringBuilder list = new StringBuilder(customer(b) + basket(b, 0, 0));
			for (String code : b.lines.keySet())
				list.append(element(code, b.lines.get(code)));
			return reply(b, "reviewShoppingCmd", list.toString());
		} else if ("store".equals(command) && isCloseCode(barcode) && !b.paid) {
			// A lane's close code freezes the basket at that lane, leaving its old one (to change lane), unless it is empty.
			if (b.lines.isEmpty())
				return reply(b, "freezeKO", basket(b, 0, 0));
			b.closed = true;
			lanes.values().remove(b);
			lanes.put(Integer.parseInt(barcode.substring(8, 11)), b);
			return reply(b, "freezeShoppingCmd", basket(b, 0, 0));
		} else if (b.closed && ("store".equals(command) || "delete".equals(command) || "abort".equals(command))) {
			return reply(b, "shoppingClosedException", basket(b, 0, 0));
		} else if ("store".equals(command)) {
			// A 15-character CODE_128 holds the scan code and, in its last two digits, the pieces.
			String code = barcode;
			int n = toInt(q.get("quantity"), 1);
			if ("DL_CODE_128_STANDARD".equals(q.get("barcodeType")) && barcode.length() == 15) {
				code = barcode.startsWith("00000") ? barcode.substring(5, 13) : barcode.substring(0, 13);
				n *= Integer.parseInt(barcode.substring(13));
			}
			String[] item = items.get(code);
			if (item == null)
				return reply(b, "storeItemNotFoundCmd", basket(b, 0, 0));
			if (item.length > 8 && item[8].equals("bag") && b.lines.containsKey(code))
				return reply(b, "exception", "<param><exceptionType>alreadyShoppedWeightingBag</exceptionType></param>");
			b.lines.put(code, n + (b.lines.containsKey(code) ? b.lines.get(code) : 0));
			return reply(b, "storeItemCmd", basket(b, n * toInt(item[7], 0), n * toInt(item[5], 0))
					+ element(code, b.lines.get(code)));
		} else if ("delete".equals(command)) {
			Integer count = b.lines.get(barcode);
			if (count == null)
				return reply(b, "deleteItemNotShoppedCmd", basket(b, 0, 0));
			// A quantity below 1 or above the pieces shopped deletes the whole line.
			int n = toInt(q.get("quantity"), 1);
			int left = n < 1 || n >= count ? 0 : count - n;
			if (left == 0)
				b.lines.remove(barcode);
			else
				b.lines.put(barcode, left);
			return reply(b, "deleteItemCmd", basket(b, 0, 0) + element(barcode, left));
		} else if ("abort".equals(command)) {
			baskets.remove(b.id);
			return reply(b, "abortShoppingCmd", "");
		}
		return reply(b, "exception", "");
	}

	private boolean isCloseCode(String code) {
		for (String mask : closeMasks)
			if (code != null && code.length() == mask.length() && code.matches(mask.replace('_', '.')))
				return true;
		return false;
	}

	private String reply(Basket b, String screen, String content) {
		b.progrId++;
		return "<" + screen + " name=\"" + screen + "\" progrId=\"" + b.progrId + "\">" + content + "</" + screen + ">";
	}

	private static String customer(Basket b) {
		return "<customer>" + tag("name", b.card[2]) + tag("surname", b.card[3]) + tag("welcomeMessage", b.card[4])
				+ tag("initialPoints", b.card[5]) + "</customer>";
	}

	/** The basket and its totals; points and discount (cents) are those of the last store command. */
	private String basket(Basket b, int points, int discount) {
		long gross = 0, net = 0, cut = 0;
		int pieces = 0;
		for (Map.Entry<String, Integer> line : b.lines.entrySet()) {
			String[] item = items.get(line.getKey());
			gross += line.getValue() * cents(item[3]);
			net += line.getValue() * cents(item[4]);
			cut += line.getValue() * toInt(item[5], 0);
			pieces += line.getValue();
		}
		return "<basket>" + tag("id", "" + b.id) + tag("state", b.closed ? "Closed" : "Open")
				+ tag("grossPrice", money(gross)) + tag("netPrice", money(net)) + tag("basketActualDiscount", money(cut))
				+ tag("shoppedItemsNumber", "" + pieces) + tag("currentItemsPoints", "" + points)
				+ tag("currentItemsDiscount", "" + discount) + "</basket>";
	}

	/** One basket line; elementsNumber is the pieces of that code now in the basket. */
	private String element(String code, int count) {
		String[] item = items.get(code);
		return "<shoppedElement type=\"ShoppedItem\">" + tag("scanCode", code) + tag("description", item[2])
				+ tag("elementsNumber", "" + count) + tag("itemGrossPrice", item[3]) + tag("itemNetPrice", item[4])
				+ tag("itemPriceCutBonus", item[5]) + tag("itemsBonus", "" + count * toInt(item[5], 0))
				+ tag("itemsAccumulatedPoints", "" + count * toInt(item[7], 0))
				+ tag("message_PromoDiscount", item[6]) + "</shoppedElement>";
	}

	/** startPayment: the total, in cents, of the basket last closed at the request's lane. */
	private String startPayment(Map<String, String> r) {
		Basket b = lanes.get(toInt(r.get("termid"), -1));
		if (b == null || b.paid)
			return response("<transid>0</transid><merchid>SPESASELF</merchid><result>1</result><amount>0</amount>");
		String transId = "T" + (transactions.size() + 1);
		transactions.put(transId, b);
		long total = 0;
		for (Map.Entry<String, Integer> line : b.lines.entrySet()) {
			String[] item = items.get(line.getKey());
			total += line.getValue() * (cents(item[3]) - toInt(item[5], 0));
		}
		return response("<transid>" + transId + "</transid><merchid>SPESASELF</merchid><result>0</result><amount>"
				+ total + "</amount>");
	}

	/** confirmPayment: paid only when the transaction was marked paid (markPaid); the basket is then done. */
	private String confirmPayment(Map<String, String> r) {
		Basket b = transactions.get(r.get("transid"));
		boolean paid = b != null && paidTransactions.contains(r.get("transid"));
		if (paid)
			b.paid = true;
		return response("<result>" + (paid ? "0" : "1") + "</result>");
	}

	private static String response(String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + content + "</response>";
	}

	/** The payment request: the "xml" parameter, <request><key>value</key>...</request>. */
	private static Map<String, String> request(Map<String, String> q) throws Exception {
		Map<String, String> r = new HashMap<String, String>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(q.get("xml").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			r.put(n.getNodeName(), n.getTextContent());
		return r;
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
		// JSON may write "/" as "\/" (org.json does): the value is unescaped.
		return m.find() ? m.group(1).replace("\\/", "/") : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static long cents(String price) {
		return Math.round(Double.parseDouble(price) * 100);
	}

	private static String money(long cents) {
		return String.format(Locale.ROOT, "%.2f", cents / 100.0);
	}

	private static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return otherwise;
		}
	}
}
