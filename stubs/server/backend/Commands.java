// Stands in for the app's back-end controller: one method per Command the app sends to
// .../Ctrl (GET) or .../CP (encrypted POST), each doing its work on the Market and answering in the
// binary layout the app's onHTTPRequestDone reads.
package backend;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers each request by reading its Command parameter, looking up the user named by "u" through
 * market.user and dispatching to one method per command. Commands that need a signed-in user reply
 * with signedOut's BAD_USERID_PASSWORD status when no user matches, and an unknown command gets a
 * generic error. Most replies are written with Wire as a status byte followed by fields in a fixed
 * order, while a few send HTML from Pages or raw image bytes. PlaceBid and BuyNow call captcha
 * first and touch the market only when it returns null; otherwise the reply is a BOT_BLOCK status
 * with a token and picture URL. Lists sent with a byte count (My eBay sections, chat rooms and
 * deals) are cut to 127 entries, and messages are paged with a 1-based bn, so with a batch size of
 * 5, bn 3 and 12 messages the reply holds entries 10 and 11. Every scaled picture is stored in
 * scaledCache, which is never cleared here, but a stored picture is reused only when the request
 * sets usecache.
 */
public class Commands {

	/** A reply: HTTP code, content type and the exact body. */
	public static class Reply {
		public final int code;
		public final String contentType;
		public final byte[] body;

		public Reply(int code, String contentType, byte[] body) {
			this.code = code;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply binary(byte[] body) {
			return new Reply(200, "application/octet-stream", body);
		}

		static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply notFound(String what) {
			return new Reply(404, "text/plain; charset=utf-8", ("Not found: " + what + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	static final int CHAT_MESSAGES = 30;
	static final int PULSE_SEARCHES = 10;
	static final int PULSE_ITEMS = 20;
	static final int MAX_CHAT_TEXT = 500;

	boolean serverDialog = false;
	private final Map<String, byte[]> scaledCache = new HashMap<String, byte[]>();

	final Market market;

	Commands(Market market) {
		this.market = market;
	}

	Reply handle(Request r) throws IOException {
		String command = r.get("Command", "");
		Catalogue.User u = market.user(r.get("u"));
		switch (command) {
			case "Ebay2_GetSettings":
				return settings();
			case "Login":
				return login(r);
			case "GetItem":
				return getItem(r, u);
			case "GetItemDescription":
				return itemDescription(r);
			case "ScaleImage":
				return scaleImage(r);
			case "Ebay2_Search":
				return search(r, u);
			case "PlaceBid":
				return u == null ? signedOut() : placeBid(r, u);
			case "BuyNow":
				return u == null ? signedOut() : buyNow(r, u);
			case "AddWatch":
				return u == null ? signedOut() : addWatch(r, u);
			case "MyeBayWatching":
				return u == null ? signedOut() : myEbay(u, List.of(market.watching(u)));
			case "MyeBayBidding":
				return u == null ? signedOut() : myEbay(u, market.bidding(u));
			case "MyeBaySelling":
				return u == null ? signedOut() : myEbay(u, market.selling(u));
			case "GetEbayMessages":
				return u == null ? signedOut() : messages(r, u);
			case "Ebay2_GetSavedSearches":
				return u == null ? signedOut() : savedSearches(u);
			case "SendEbayMessage":
				return u == null ? signedOut() : sendMessage(r, u);
			case "Chat":
				return chat(r, u);
			case "Ebay2_GetPulse":
				return pulse(r, u);
			case "PriceCheck":
				return priceCheck(r);
			case "Deals":
				return deals();
			case "DailyDeals":
				return dailyDeals();
			case "GetEbaySignInCookies":
				return u == null ? signedOut() : cookies(u);
			case "P2GWapSearch":
				return Reply.html(Pages.priceSearch(market, r.get("q", "")));
			case "G_GetDeals":
				return localDeals(r);
			case "G_DealClick": {
				String page = Pages.dealClick(market, r.getInt("id", -1));
				return page == null ? Reply.notFound("deal " + r.get("id")) : Reply.html(page);
			}
			default:
				return Reply.binary(Wire.genericError("Unknown command \"" + command + "\"."));
		}
	}

	static Reply signedOut() throws IOException {
		return Reply.binary(Wire.statusOnly(Wire.BAD_USERID_PASSWORD));
	}

	// Ebay2_GetSettings: J server time, Z dialog [...], thresholds
	Reply settings() throws IOException {
		Catalogue.Settings s = market.cat.settings;
		Wire w = new Wire().status(Wire.OK).j(market.now());
		boolean dialog = serverDialog || s.dialogEnabled;
		w.z(dialog);
		if (dialog) {
			w.u(s.dialogMessage).u(s.dialogTitle);
			if (s.dialogIcon) {
				byte[] icon = Images.dialogIcon();
				w.i(icon.length).raw(icon);
			} else {
				w.i(0);
			}
			String action = s.dialogIntentAction == null ? "" : s.dialogIntentAction;
			w.u(action);
			if (action.length() > 0)
				w.u(s.dialogIntentUri).z(s.dialogForceIntent);
		}
		w.i(s.firstFeedbackPromptNUA).i(s.subsequentFeedbackPromptNUA).i(s.tapJoyNUA).z(s.enablePocketChange);
		return Reply.binary(w.toByteArray());
	}

	// Login: p is EAEB64(password), URL-encoded
	Reply login(Request r) throws IOException {
		String password = null;
		String p = r.get("p");
		if (p != null) {
			if (r.getInt("enc", 0) == 1) {
				try {
					password = Request.decrypt(p);
				} catch (RuntimeException e) {
					password = null;
				}
			} else {
				password = p;
			}
		}
		Market.LoginResult result = market.login(r.get("u"), password, r.get("bbt"), r.get("bbui"));
		Wire w = new Wire().status(result.status);
		if (result.status == Wire.OK)
			w.b(result.result).user(result.user, market.now());
		else if (result.status == Wire.BOT_BLOCK)
			w.u(result.token).u(result.captchaUrl);
		return Reply.binary(w.toByteArray());
	}

	Reply getItem(Request r, Catalogue.User u) throws IOException {
		Catalogue.Item it = market.item(r.getLong("i", -1));
		if (it == null)
			return Reply.binary(Wire.genericError("Item " + r.get("i") + " not found."));
		return Reply.binary(new Wire().status(Wire.OK).item(market, it, u).toByteArray());
	}

	// GetItemDescription: the raw HTML, no status byte
	Reply itemDescription(Request r) {
		Catalogue.Item it = market.item(r.getLong("i", -1));
		if (it == null)
			return Reply.notFound("item " + r.get("i"));
		return Reply.html(it.description == null ? "" : it.description);
	}

	// ScaleImage: the picture at imgurl scaled to fit maxw x maxh, raw bytes
	Reply scaleImage(Request r) throws IOException {
		String url = r.get("imgurl", "");
		Images.Picture p = Images.lookupUrl(market, url);
		if (p == null)
			return Reply.notFound("image " + url);
		int maxw = r.getInt("maxw", 0), maxh = r.getInt("maxh", 0);
		String format = r.get("if", "jpg").equalsIgnoreCase("png") ? "png" : "jpg";
		String key = url + "|" + maxw + "|" + maxh + "|" + format;
		byte[] bytes = r.getFlag("usecache") ? scaledCache.get(key) : null;
		if (bytes == null) {
			BufferedImage img = Images.scale(Images.render(p), maxw, maxh);
			bytes = Images.encode(img, format);
			scaledCache.put(key, bytes);
		}
		return new Reply(200, Images.contentType(format), bytes);
	}

	// Ebay2_Search: B status, I grandTotal, I batchSize, I nCats, nCats x (U id, U name), I nItems, items
	Reply search(Request r, Catalogue.User u) throws IOException {
		Market.SearchQuery s = new Market.SearchQuery();
		s.q = r.get("q", "");
		s.category = r.get("cf", "");
		s.sort = r.getInt("sort", 0);
		s.itemType = r.getInt("itf", 0);
		s.minPrice = r.getDouble("minp", -99.99);
		s.maxPrice = r.getDouble("maxp", -99.99);
		s.seller = r.get("sid", "");
		s.freeShippingOnly = r.getFlag("fso");
		s.completed = r.getFlag("comp");
		s.batch = Math.max(1, r.getInt("bn", 1));
		Market.SearchResult result = market.search(s);
		Wire w = new Wire().status(Wire.OK).i(result.total).i(result.batchSize).i(result.categories.size());
		for (Catalogue.Category c : result.categories)
			w.categoryMatch(c);
		w.i(result.items.size()).items(market, result.items, u);
		return Reply.binary(w.toByteArray());
	}

	// PlaceBid: B status, B result [U if 88], item
	Reply placeBid(Request r, Catalogue.User u) throws IOException {
		Reply captcha = captcha(r, u);
		if (captcha != null)
			return captcha;
		long id = r.getLong("i", -1);
		int result = market.placeBid(u, id, r.getInt("b", -1), r.getInt("q", 1));
		Wire w = new Wire().status(Wire.OK).b(result);
		return Reply.binary(withItem(w, id, u).toByteArray());
	}

	// BuyNow: B status, B code [U for 88 and any code outside 0-7], item
	Reply buyNow(Request r, Catalogue.User u) throws IOException {
		Reply captcha = captcha(r, u);
		if (captcha != null)
			return captcha;
		long id = r.getLong("i", -1);
		Market.BuyResult result = market.buyNow(u, id, r.getInt("q", 1));
		Wire w = new Wire().status(Wire.OK).b(result.code);
		if (result.code < 0 || result.code > 7)
			w.u(result.message == null ? "Unknown error." : result.message);
		return Reply.binary(withItem(w, id, u).toByteArray());
	}

	// B status 14, U token, U captcha picture URL: the user must answer it (bbt, bbui) first
	Reply captcha(Request r, Catalogue.User u) throws IOException {
		String[] c = market.purchaseCaptcha(u, r.get("bbt"), r.get("bbui"));
		return c == null ? null : Reply.binary(new Wire().status(Wire.BOT_BLOCK).u(c[0]).u(Images.captchaUrl(c[0])).toByteArray());
	}

	Wire withItem(Wire w, long id, Catalogue.User u) throws IOException {
		Catalogue.Item it = market.item(id);
		if (it == null)
			return w.unknownItem(id, market.now());
		return w.item(market, it, u);
	}

	// AddWatch: B status, B code
	Reply addWatch(Request r, Catalogue.User u) throws IOException {
		int code = market.watch(u, r.getLong("i", -1), r.getInt("rm", 0) == 1);
		return Reply.binary(new Wire().status(Wire.OK).b(code).toByteArray());
	}

	// MyeBayWatching / Bidding / Selling: B status, logged-in user, sections of B count + items
	Reply myEbay(Catalogue.User u, List<List<Catalogue.Item>> sections) throws IOException {
		Wire w = new Wire().status(Wire.OK).user(u, market.now());
		for (List<Catalogue.Item> section : sections) {
			List<Catalogue.Item> list = section.size() > 127 ? section.subList(0, 127) : section;
			w.b(list.size()).items(market, list, u);
		}
		return Reply.binary(w.toByteArray());
	}

	// GetEbayMessages: B status, I grandTotal, I batchSize, I count, messages (batch bn, newest first)
	Reply messages(Request r, Catalogue.User u) throws IOException {
		List<Catalogue.Message> all = market.inbox(u.id);
		int batchSize = Math.max(1, market.cat.settings.messageBatchSize);
		int bn = Math.max(1, r.getInt("bn", 1));
		int from = Math.min(all.size(), (bn - 1) * batchSize);
		int to = Math.min(all.size(), from + batchSize);
		Wire w = new Wire().status(Wire.OK).i(all.size()).i(batchSize).i(to - from);
		for (Catalogue.Message m : all.subList(from, to))
			w.message(market, m);
		return Reply.binary(w.toByteArray());
	}

	// Ebay2_GetSavedSearches: B status, I count, saved searches
	Reply savedSearches(Catalogue.User u) throws IOException {
		List<Catalogue.SavedSearch> list = new java.util.ArrayList<Catalogue.SavedSearch>();
		for (Catalogue.SavedSearch s : market.cat.savedSearches)
			if (s.user.equalsIgnoreCase(u.id))
				list.add(s);
		Wire w = new Wire().status(Wire.OK).i(list.size());
		for (Catalogue.SavedSearch s : list)
			w.savedSearch(s);
		return Reply.binary(w.toByteArray());
	}

	// SendEbayMessage: B status, B result (88 + U on error)
	Reply sendMessage(Request r, Catalogue.User u) throws IOException {
		String error = market.send(u, r.get("recipient", ""), r.getInt("msgType", 7), r.getInt("questionType", 0),
			r.getLong("itemid", 0), r.getLong("parentMsg", 0), r.get("subject", ""), r.get("body", ""));
		Wire w = new Wire().status(Wire.OK);
		if (error == null)
			w.b(0);
		else
			w.b(Wire.CUSTOM_RESULT_ERROR_MSG).u(error);
		return Reply.binary(w.toByteArray());
	}

	// Chat: B status, I n, n x ChatMsg, B numRooms, rooms (room 0 first)
	Reply chat(Request r, Catalogue.User u) throws IOException {
		Catalogue.ChatRoom room = market.chatRoom(r.getInt("cri", 0));
		if (room == null)
			return Reply.binary(Wire.genericError("There is no chat room " + r.get("cri") + "."));
		String text = r.get("msg");
		if (text != null && text.trim().length() > 0) {
			if (u == null)
				return signedOut();
			text = text.trim();
			if (text.length() > MAX_CHAT_TEXT)
				return Reply.binary(Wire.genericError("Messages are limited to " + MAX_CHAT_TEXT + " characters."));
			market.post(room, u, text);
		}
		List<Catalogue.ChatMessage> recent = market.recent(room, CHAT_MESSAGES);
		Wire w = new Wire().status(Wire.OK).i(recent.size());
		for (Catalogue.ChatMessage m : recent)
			w.chatMessage(market, m, market.chatFlag(m, u));
		List<Catalogue.ChatRoom> rooms = market.cat.chatRooms;
		w.b(Math.min(127, rooms.size()));
		for (int n = 0; n < rooms.size() && n < 127; n++)
			w.chatRoom(rooms.get(n));
		return Reply.binary(w.toByteArray());
	}

	// Ebay2_GetPulse: B status, I nCats (I id, U name), I nSearches (U), I nItems (items)
	Reply pulse(Request r, Catalogue.User u) throws IOException {
		int catId = r.getInt("catid", 0);
		if (market.category(catId) == null)
			return Reply.binary(Wire.genericError("Unknown category " + r.get("catid") + "."));
		List<Catalogue.Category> subs = market.children(catId);
		Wire w = new Wire().status(Wire.OK).i(subs.size());
		for (Catalogue.Category c : subs)
			w.i(c.id).u(c.name);
		List<String> searches = market.popularSearches(catId, PULSE_SEARCHES);
		w.i(searches.size());
		for (String q : searches)
			w.u(q);
		List<Catalogue.Item> items = market.mostWatched(catId, PULSE_ITEMS);
		w.i(items.size()).items(market, items, u);
		return Reply.binary(w.toByteArray());
	}

	// PriceCheck: B status, I grandTotal, I numAnalyzed, U max, U median, U min, U message
	Reply priceCheck(Request r) throws IOException {
		Market.PriceStats p = market.priceCheck(r.get("q", ""), r.get("cat", ""), r.getInt("si", 0));
		return Reply.binary(new Wire().status(Wire.OK).i(p.completed).i(p.analyzed)
			.u(p.max).u(p.median).u(p.min).u(p.message).toByteArray());
	}

	// Deals: B status, B count, deals
	Reply deals() throws IOException {
		List<Catalogue.Deal> list = market.deals();
		int n = Math.min(127, list.size());
		Wire w = new Wire().status(Wire.OK).b(n);
		for (int k = 0; k < n; k++)
			w.deal(list.get(k));
		return Reply.binary(w.toByteArray());
	}

	// DailyDeals: B status, I count, daily deals
	Reply dailyDeals() throws IOException {
		List<Catalogue.Item> list = market.dailyDeals();
		Wire w = new Wire().status(Wire.OK).i(list.size());
		for (Catalogue.Item it : list)
			w.dailyDeal(it);
		return Reply.binary(w.toByteArray());
	}

	// GetEbaySignInCookies: B status, I n, cookies
	Reply cookies(Catalogue.User u) throws IOException {
		Wire w = new Wire().status(Wire.OK).i(u.cookies.size());
		for (Catalogue.Cookie c : u.cookies)
			w.cookie(c, market.now());
		return Reply.binary(w.toByteArray());
	}

	Reply localDeals(Request r) {
		Double lat = null, lon = null;
		if (r.get("lat") != null && r.get("lon") != null) {
			lat = r.getDouble("lat", 0);
			lon = r.getDouble("lon", 0);
		}
		return Reply.html(Pages.localDeals(market, r.get("z"), lat, lon));
	}
}
