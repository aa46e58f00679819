/*
 * Starts an HttpServer on a free local port before each test, routes requests by path to canned
 * answers, and points a NetworkClient at it with a file-backed store. Each test builds calls, runs
 * them synchronously through run, then drains the main looper so work posted there lands before
 * the asserts. Hit counters record how often the image and count routes were reached, which the
 * cache tests check.
 */
package it.app3.android.libs.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import it.app3.android.libs.network.api.AbstractByteArrayCall;
import it.app3.android.libs.network.api.AbstractStreamCall;
import it.app3.android.libs.network.api.AbstractXmlCall;
import it.app3.android.libs.network.auth.BasicAuthenticator;
import it.app3.android.libs.network.auth.DigestAuthenticator;
import it.app3.android.libs.network.auth.IAuthenticator;
import it.app3.android.libs.network.cache.CacheManager.CacheMode;
import it.app3.android.libs.network.cache.ImageManager;
import it.app3.android.libs.network.cache.MemoryImageBag;
import it.app3.android.libs.store.AndroidStore;
import it.app3.android.libs.store.MemoryStore;
import it.app3.android.libs.ui.widgets.AsyncImageView;
import it.app3.android.libs.utils.NetworkStatus;
import it.fenrarel.spesaself.AppTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's network parts as a caller uses them, against a server on 127.0.0.1 started here.
 */
public class NetworkClientTest extends AppTest {

	/**
	 * Holds 0 and 0xff so the byte calls are shown to pass every value unchanged rather than as
	 * text.
	 */
	private static final byte[] DATA = { 0, 1, 2, (byte) 0xff };

	private HttpServer server;
	private NetworkClient client;
	/**
	 * Written on the server's dispatcher thread and read on the test thread, hence atomic.
	 */
	private final AtomicInteger imageHits = new AtomicInteger(), countHits = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// A 4x4 red PNG, whose width the image test checks after decoding.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		final byte[] png = out.toByteArray();

		// Port 0 lets the system choose a free port; the client reads it back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The /page route answers "pagina " plus the query, and for a query ending in 1 adds "
		// segue", which PageCall's pager reads as a next page; so p=1 gives "pagina p=1 segue" and
		// p=2 gives "pagina p=2".
		HttpHandler handler = exchange -> {
			String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
			if (path.equals("/img.png")) {
				imageHits.incrementAndGet();
				answer(exchange, 200, png);
			} else if (path.equals("/data"))
				answer(exchange, 200, DATA);
			else if (path.equals("/page"))
				answer(exchange, 200, ("pagina " + query + (query.endsWith("1") ? " segue" : "")).getBytes());
			else if (path.equals("/empty")) {
				// Status 204 with length -1 sends the headers and no body at all.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else if (path.equals("/xml"))
				answer(exchange, 200, "<!-- negozio --><negozio/>".getBytes());
			else if (path.equals("/echo")) {
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
				answer(exchange, 200, readAll(exchange.getRequestBody()));
			} else if (path.equals("/count")) {
				// The first request fails with 500 and "errore"; each later one answers 200 with
				// "ok" plus the hit count, giving the cache test its sequence.
				int n = countHits.incrementAndGet();
				answer(exchange, n == 1 ? 500 : 200, (n == 1 ? "errore" : "ok " + n).getBytes());
			} else if (path.equals("/basic"))
				answer(exchange, 200, "dentro".getBytes());
			else if (digestOk(exchange))
				answer(exchange, 200, "dentro".getBytes());
			else {
				// Any path not matched above, such as digest, gets "dentro" only when digestOk
				// accepts its header; otherwise this 401 carries the Digest challenge, realm
				// negozio and nonce n0, that the client must answer.
				exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"negozio\", nonce=\"n0\"");
				answer(exchange, 401, "fuori".getBytes());
			}
		};
		server.createContext("/", handler);
		// The more specific /basic context runs the JDK's basic check before the handler, so the
		// handler only sees requests with the right user and password.
		server.createContext("/basic", handler).setAuthenticator(new com.sun.net.httpserver.BasicAuthenticator("negozio") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals("mario") && password.equals("segreta");
			}
		});
		server.start();

		client = new NetworkClient();
		client.setHost("127.0.0.1");
		client.setPort(server.getAddress().getPort());
		// An AndroidStore on the test application gives the image test a real cache folder to read
		// back from.
		client.setStore(new AndroidStore(app));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void imageIsFetchedKeptAndServedAgainFromStore() throws Exception {
		final String uri = client.getFullBasePath() + "img.png";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AsyncImageView fetched = new AsyncImageView(activity);
		fetched.setImageUriForCacheManager(client, uri);
		assertTrue(waitFor(() -> shown(fetched)));

		// a new memory bag misses: the file kept in the cache store serves it, the server is not asked
		final AsyncImageView fromFile = new AsyncImageView(activity);
		fromFile.setImageUriForCacheManager(client, uri, new MemoryImageBag());
		assertTrue(waitFor(() -> shown(fromFile)));
		assertEquals(1, imageHits.get());

		// the default bag holds it in memory: shown at once
		AsyncImageView fromMemory = new AsyncImageView(activity);
		fromMemory.setImageUriForCacheManager(client, uri);
		assertTrue(shown(fromMemory));
		// Width 4 is the decoded test bitmap, read straight from the manager's memory.
		assertEquals(4, client.getCacheManager().getImageManager().getImage(uri, null).getWidth());

		// asked again by an observer of the lookup that is ending: a new lookup answers it
		final MemoryImageBag bag = new MemoryImageBag();
		final ImageManager images = client.getCacheManager().getImageManager();
		final Object[] again = new Object[1];
		// The inner downloadImage is started inside the outer one's callback with the same bag,
		// and its own callback must still fire.
		images.downloadImage(uri, (o, image) -> images.downloadImage(uri, (o2, image2) -> again[0] = image2, bag), bag);
		assertTrue(waitFor(() -> again[0] != null));
	}

	@Test
	public void authenticatorsLetCallsThrough() throws Exception {
		for (IAuthenticator authenticator : new IAuthenticator[] {
				new BasicAuthenticator("127.0.0.1", client.getPort(), null),
				new DigestAuthenticator("127.0.0.1", client.getPort(), "negozio") }) {
			authenticator.setCredentials(new UsernamePasswordCredentials("mario", "segreta"));
			client.setAuthenticator(authenticator);
			// Basic uses path basic, guarded by the JDK authenticator; digest uses path digest,
			// which reaches digestOk in the handler.
			TextCall call = new TextCall(authenticator instanceof BasicAuthenticator ? "basic" : "digest");
			run(call);
			assertTrue(call.isStatusCodeOk());
			assertEquals("dentro", call.body);
		}
	}

	@Test
	public void streamAndByteArrayCallsReturnTheirBodies() throws Exception {
		StreamCall stream = new StreamCall();
		ByteArrayCall bytes = new ByteArrayCall();
		run(stream);
		run(bytes);
		assertArrayEquals(DATA, stream.body);
		assertArrayEquals(DATA, bytes.body);
	}

	@Test
	public void pagerFetchesNextPage() throws Exception {
		PageCall first = new PageCall();
		first.addParameter("p", "1");
		run(first);
		assertTrue(first.getCallPager().hasNext());
		// The next call is a clone with p=2 added; the server's answer without " segue" makes its
		// fresh pager report no next page, and the assertion expects the query to be p=2 alone.
		AbstractCall next = first.getCallPager().getNextCall();
		run(next);
		assertEquals("pagina p=2", ((PageCall) next).body);
		assertFalse(next.getCallPager().hasNext());
	}

	@Test
	public void callsFinishOnAnAnswerWithoutBodyOrWithACommentFirst() throws Exception {
		// Each call type meets the body-less 204; it must end up consumed and leave the queue
		// stopped, whatever its consume method returns.
		for (AbstractCall call : new AbstractCall[] { new TextCall("empty"), new StreamCall(), new ByteArrayCall() }) {
			call.setPath("empty");
			CallQueue queue = run(call);
			assertTrue(queue.getConsumedCallList().contains(call));
			assertFalse(queue.isRunning());
		}
		XmlCall xml = new XmlCall();
		run(xml);
		// The body begins with an XML comment, so getting negozio as root shows the parser skipped
		// it.
		assertEquals("negozio", xml.root);
	}

	@Test
	public void postSendsAccentedValuesAsUtf8() throws Exception {
		TextCall call = new TextCall("echo");
		call.method = AbstractCall.HttpMethod.Post;
		call.addParameter("nome", "caffè");
		run(call);
		// The message shows the echoed body when the accented value did not come back intact.
		assertTrue(call.body, call.body.contains("caffè"));
	}

	@Test
	public void localThenNetworkKeepsOnlyGoodAnswersUntilInvalidated() throws Exception {
		client.setStore(new MemoryStore());
		String[] bodies = new String[4];
		for (int i = 0; i < 4; i++) {
			if (i == 3)
				client.getCacheManager().invalidateCache();
			TextCall call = new TextCall("count");
			call.setCacheKey("count");
			call.setCacheMode(CacheMode.LocalThenNetwork);
			run(call);
			bodies[i] = call.body;
		}
		// Trace: call 1 reaches the server and gets the 500 body, which is not kept; call 2 gets
		// ok 2, which is kept; call 3 is answered from the store, so the server count stays 2;
		// after invalidation call 4 reaches the server for ok 3.
		assertArrayEquals(new String[] { "errore", "ok 2", "ok 2", "ok 3" }, bodies);
	}

	@Test
	public void mobileRadioWithoutDataIsNotConnected() {
		// Mobile network info that is available but not connected, in the disconnected state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		assertFalse(NetworkStatus.isMobileConnected(app));
	}

	/** setImageBitmap(null) leaves a drawable without a bitmap. */
	private static boolean shown(AsyncImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	private CallQueue run(AbstractCall call) {
		CallQueue queue = client.createQueue();
		queue.addCall(call);
		queue.executeSync();
		// Idling the main looper runs whatever the calls posted there, so results are in place
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return queue;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		// The length is always body.length, so the empty route calls sendResponseHeaders itself
		// with -1 instead.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** RFC 2617 without qop: response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
	private static boolean digestOk(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<String, String>();
		// Collects each name=value pair of the header, quotes optional; a value stops at a quote
		// or comma.
		for (Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header); m.find();)
			p.put(m.group(1), m.group(2));
		return md5(md5("mario:negozio:segreta") + ":" + p.get("nonce") + ":"
				+ md5(exchange.getRequestMethod() + ":" + p.get("uri"))).equals(p.get("response"));
	}

	private static String md5(String text) {
		try {
			// %032x pads to 32 hex digits because BigInteger drops leading zeros: a digest whose
			// first byte is 0x0a would otherwise print from "a".
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until -1, enough for the short test bodies.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	public static class TextCall extends AbstractCall {
		String body;

		TextCall(String path) {
			this.path = path;
		}

		@Override
		protected void init() {
			method = HttpMethod.Get;
		}

		@Override
		public boolean consumeResponseData(String data) {
			body = data;
			// A null answer counts as not consumed.
			return data != null;
		}
	}

	public static class PageCall extends TextCall {
		public PageCall() {
			super("page");
		}

		@Override
		public boolean consumeResponseData(String data) {
			// A new pager is set on every answer; hasNext reads body, which the super call below
			// sets before the test asks.
			pager = new CallPager(this) {
				@Override
				public boolean hasNext() {
					return body.endsWith("segue");
				}

				@Override
				public AbstractCall getNextCall() {
					// The clone carries this call's settings, with p=2 added for the second page.
					AbstractCall next = cloneCall();
					next.addParameter("p", "2");
					return next;
				}

				@Override
				public AbstractCall getPrevCall() {
					return null;
				}
			};
			return super.consumeResponseData(data);
		}
	}

	public static class StreamCall extends AbstractStreamCall {
		byte[] body;

		@Override
		protected void init() {
			method = HttpMethod.Get;
			path = "data";
		}

		@Override
		public boolean consumeResponseStream(InputStream stream) {
			try {
				// A null stream means no body and is reported as not consumed.
				if (stream == null)
					return false;
				body = readAll(stream);
				stream.close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	public static class ByteArrayCall extends AbstractByteArrayCall {
		byte[] body;

		@Override
		protected void init() {
			method = HttpMethod.Get;
			path = "data";
		}

		@Override
		public boolean consumeResponseData(byte[] data) {
			body = data;
			return data != null;
		}
	}

	public static class XmlCall extends AbstractXmlCall {
		String root;

		@Override
		protected void init() {
			method = HttpMethod.Get;
			path = "xml";
		}

		@Override
		public boolean consumeResponseData(String data) {
			boolean ok = super.consumeResponseData(data);
			// rootElement is set by the superclass parse, so it is read only after that call.
			root = rootElement.getNodeName();
			return ok;
		}
	}
}
