// Stands in for the app's whole back-end: one in-process server for every host the app names
// (stubs/hosts points them all at 127.0.0.1), HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443.
// It dispatches on the path and the Command parameter, whatever the host, and works on the
// catalogue in stubs/data/catalogue.json. Tests call start() and reset(), and check effects with
// the few accessors below.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackEnd {

	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	static final String OWNER_THREAD = "backend-stand-in";
	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private static Thread owner;
	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;
	private static Market market;
	private static Commands commands;
	private static final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
	private static final Map<String, Integer> requestCounts = new HashMap<String, Integer>();
	private static String cutCommand;
	private static int cutBytes;

	/**
	 * Starts the servers once (later calls do nothing). If another copy of this class (another
	 * Robolectric sandbox's class loader) holds the ports, it is stopped and this copy takes over.
	 */
	public static synchronized void start() {
		if (owner != null && owner.isAlive())
			return;
		if (market == null)
			load();
		takeOverFromOtherCopies();
		final CountDownLatch ready = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		// the servers' threads are made by the owner thread, a daemon, so they are daemons too
		Thread t = new Thread(() -> {
			try {
				bind();
			} catch (Throwable e) {
				failure[0] = e;
			}
			ready.countDown();
			if (failure[0] != null)
				return;
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				// asked to stop
			}
			unbind();
		}, OWNER_THREAD);
		t.setDaemon(true);
		t.start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new IllegalStateException("backend: can't start: " + failure[0], failure[0]);
		owner = t;
	}

	/** Starts the servers if needed and reloads the catalogue: everything is as the data file says. */
	public static synchronized void reset() {
		load();
		start();
	}

	// ---------------------------------------------------------------- accessors for tests

	/** The item's current state (price, bids, high bidder, quantity sold, end time ...). */
	public static synchronized Catalogue.Item item(long id) {
		ensureLoaded();
		return market.item(id);
	}

	public static synchronized List<Long> watchList(String userId) {
		ensureLoaded();
		Catalogue.User u = market.user(userId);
		return u == null ? null : new ArrayList<Long>(u.watching);
	}

	/** The messages stored for the user, newest first. */
	public static synchronized List<Catalogue.Message> messagesFor(String userId) {
		ensureLoaded();
		return market.inbox(userId);
	}

	/** 0 not a buyer, 1 bought and not paid, 2 paid. */
	public static synchronized int transactionStatus(long itemId, String userId) {
		ensureLoaded();
		Catalogue.Item it = market.item(itemId);
		Catalogue.Transaction tx = it == null ? null : market.transactionOf(it, userId);
		return tx == null ? 0 : (tx.paid ? 2 : 1);
	}

	/** The room's recent chat messages, newest first. */
	public static synchronized List<Catalogue.ChatMessage> chatMessages(int roomId) {
		ensureLoaded();
		Catalogue.ChatRoom room = market.chatRoom(roomId);
		return room == null ? null : new ArrayList<Catalogue.ChatMessage>(market.recent(room, Integer.MAX_VALUE));
	}

	/** The popular searches Ebay2_GetPulse would answer for the category. */
	public static synchronized List<String> popularSearches(int categoryId) {
		ensureLoaded();
		return market.popularSearches(categoryId, Commands.PULSE_SEARCHES);
	}

	/** The answer to the captcha a status-14 reply (Login, PlaceBid, BuyNow) handed out for this user id, or null. */
	public static synchronized String captchaAnswer(String userId) {
		ensureLoaded();
		return market.captchaAnswer(userId);
	}

	/** The parameters of the last request with this Command (decrypted for /CP), or null; "scheme" tells http or https. */
	public static synchronized Map<String, String> lastRequest(String command) {
		return lastRequests.get(command);
	}

	/** How many requests with this Command came in since the last reset(). */
	public static synchronized int requestCount(String command) {
		return requestCounts.getOrDefault(command, 0);
	}

	/** Turns the optional Ebay2_GetSettings dialog on or off (off again after reset()). */
	public static synchronized void setServerDialog(boolean on) {
		ensureLoaded();
		commands.serverDialog = on;
	}

	/** Replies to this Command lose their last bytes, as a connection dropped partway leaves them (off again after reset()). */
	public static synchronized void cutReplies(String command, int bytes) {
		cutCommand = command;
		cutBytes = bytes;
	}

	// ---------------------------------------------------------------- internals

	static File dataFile() {
		return new File(System.getProperty("stubs.data", "stubs/data"), "catalogue.json");
	}

	private static void load() {
		try {
			market = new Market(Catalogue.load(dataFile()));
		} catch (IOException e) {
			throw new IllegalStateException("backend: can't read " + dataFile().getAbsolutePath() + ": " + e, e);
		}
		commands = new Commands(market);
		lastRequests.clear();
		requestCounts.clear();
		cutCommand = null;
	}

	private static void ensureLoaded() {
		if (market == null)
			load();
		market.settleAll();
	}

	private static void takeOverFromOtherCopies() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (OWNER_THREAD.equals(t.getName()) && t != owner && t.isAlive()) {
				t.interrupt();
				try {
					t.join(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static void bind() throws Exception {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "backend-handler");
			t.setDaemon(true);
			return t;
		});
		http = (HttpServer) retryBind(() -> HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50));
		http.createContext("/", BackEnd::handle);
		http.setExecutor(executor);
		String keystore = System.getProperty("stubs.keystore");
		if (keystore != null && new File(keystore).isFile()) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = (HttpsServer) retryBind(() -> HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50));
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", BackEnd::handle);
			https.setExecutor(executor);
		} else {
			System.err.println("backend: no key store (system property stubs.keystore), so no HTTPS on port " + HTTPS_PORT);
		}
		http.start();
		if (https != null)
			https.start();
	}

	private interface Binder {
		Object bind() throws IOException;
	}

	// a port given up by another copy a moment ago may take a little while to be free
	private static Object retryBind(Binder binder) throws IOException, InterruptedException {
		for (int attempt = 0; ; attempt++) {
			try {
				return binder.bind();
			} catch (BindException e) {
				if (attempt >= 30)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static void unbind() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (executor != null)
			executor.shutdownNow();
		http = null;
		https = null;
		executor = null;
	}

	static void handle(HttpExchange ex) {
		Commands.Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (BackEnd.class) {
				reply = dispatch(ex, body);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			reply = new Commands.Reply(500, "text/plain; charset=utf-8", ("Server error: " + t + "\n").getBytes(StandardCharsets.UTF_8));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", reply.contentType);
			ex.getResponseHeaders().set("Cache-Control", "no-cache");
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(reply.body);
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("backend: reply not sent: " + e);
		} finally {
			ex.close();
		}
	}

	static Commands.Reply dispatch(HttpExchange ex, byte[] body) throws IOException {
		ensureLoaded();
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> params;
		if (path.endsWith("/CP")) {
			try {
				params = Request.parseQuery(Request.decrypt(body));
			} catch (RuntimeException e) {
				return new Commands.Reply(400, "text/plain; charset=utf-8", ("Bad encrypted request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.endsWith("/Ctrl") || path.endsWith("/Controller")) {
			params = Request.parseQuery(query);
		} else if (path.endsWith("/Pay")) {
			Map<String, String> p = Request.parseQuery(query);
			long itemId;
			try {
				itemId = Long.parseLong(p.getOrDefault("i", "-1"));
			} catch (NumberFormatException e) {
				itemId = -1;
			}
			String page = Pages.payment(market, itemId, p.get("b"), ex.getRequestHeaders().getFirst("Cookie"));
			return page == null ? Commands.Reply.notFound("purchase " + query) : Commands.Reply.html(page);
		} else {
			Images.Picture p = Images.lookup(market, path);
			if (p == null)
				return Commands.Reply.notFound(path);
			return new Commands.Reply(200, Images.contentType(p.format), Images.encode(Images.render(p), p.format));
		}
		String command = params.getOrDefault("Command", "");
		Map<String, String> seen = new LinkedHashMap<String, String>(params);
		seen.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
		lastRequests.put(command, seen);
		requestCounts.merge(command, 1, Integer::sum);
		Commands.Reply reply = commands.handle(new Request(params));
		return command.equals(cutCommand) ? new Commands.Reply(reply.code, reply.contentType, Arrays.copyOf(reply.body, reply.body.length - cutBytes)) : reply;
	}
}
