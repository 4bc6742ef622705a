// Stands in for the marketplace behind the app's server: the running state of the catalogue
// (prices, bids, watch lists, purchases, messages, chat, popular searches, sign-in attempts) and
// the rules that change it (proxy bidding, Buy It Now, watching, search, price statistics).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Market {

	public static final String PAYMENT_PAGE = "http://s2.server.example/es/s/Pay";

	final Catalogue cat;
	final long loadedAt;
	private final Map<String, Catalogue.User> usersById = new HashMap<String, Catalogue.User>();
	private final Map<Long, Catalogue.Item> itemsById = new LinkedHashMap<Long, Catalogue.Item>();
	private final Map<Integer, Catalogue.Category> categoriesById = new LinkedHashMap<Integer, Catalogue.Category>();
	// popular searches: category -> query -> count
	private final Map<Integer, Map<String, Integer>> searchCounts = new HashMap<Integer, Map<String, Integer>>();
	// sign-in attempts: lower-case user id -> wrong passwords in a row; the captcha open for an id (sign-in or purchase)
	private final Map<String, Integer> loginFailures = new HashMap<String, Integer>();
	private final Map<String, String[]> captchas = new HashMap<String, String[]>();
	private final Random random = new Random();
	private long nextMessageId;
	private long nextChatId;

	public Market(Catalogue cat) {
		this.cat = cat;
		this.loadedAt = System.currentTimeMillis();
		for (Catalogue.User u : cat.users) {
			u.registrationDate = loadedAt - u.registeredDaysAgo * 86400000L;
			usersById.put(u.id.toLowerCase(Locale.US), u);
		}
		for (Catalogue.Category c : cat.categories)
			categoriesById.put(c.id, c);
		for (Catalogue.Item it : cat.items) {
			itemsById.put(it.id, it);
			it.startTime = loadedAt + it.startMinutes * 60000L;
			it.endTime = loadedAt + it.endMinutes * 60000L;
			it.currentPrice = it.startPrice;
			it.quantitySold = it.anonymousSold;
			for (Catalogue.Bid b : it.bids) {
				int result = bid(it, b.bidder, b.max);
				if (result != 0 && result != 1 && result != 2 && result != 8)
					System.err.println("backend: catalogue bid of " + b.max + " by " + b.bidder + " on " + it.id + " refused with " + result);
			}
			for (Catalogue.Sale s : it.sales) {
				Catalogue.Transaction tx = new Catalogue.Transaction();
				tx.buyer = s.buyer;
				tx.quantity = s.quantity;
				tx.totalCents = s.quantity * it.currentPrice;
				tx.paid = s.paid;
				it.transactions.add(tx);
				it.quantitySold += s.quantity;
			}
		}
		for (Catalogue.Message m : cat.messages) {
			m.receiveDate = loadedAt - m.minutesAgo * 60000L;
			nextMessageId = Math.max(nextMessageId, m.id + 1);
		}
		for (Catalogue.ChatRoom r : cat.chatRooms)
			for (Catalogue.ChatMessage m : r.messages) {
				m.created = loadedAt - m.minutesAgo * 60000L;
				nextChatId = Math.max(nextChatId, m.id + 1);
			}
		cat.chatRooms.sort(Comparator.comparingInt(r -> r.id));
		for (Catalogue.PopularSearch p : cat.popularSearches)
			searchCounts.computeIfAbsent(p.category, k -> new HashMap<String, Integer>()).merge(p.query.toLowerCase(Locale.US), p.count, Integer::sum);
		settleAll();
	}

	public long now() {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- look-ups

	/** The user with this id (any case), or null for "demo_user", empty or unknown ids. */
	public Catalogue.User user(String id) {
		if (id == null)
			return null;
		return usersById.get(id.trim().toLowerCase(Locale.US));
	}

	public Catalogue.Item item(long id) {
		return itemsById.get(id);
	}

	public Catalogue.Category category(int id) {
		return categoriesById.get(id);
	}

	public List<Catalogue.Item> allItems() {
		return new ArrayList<Catalogue.Item>(itemsById.values());
	}

	public List<Catalogue.Category> children(int parent) {
		List<Catalogue.Category> list = new ArrayList<Catalogue.Category>();
		for (Catalogue.Category c : categoriesById.values())
			if (c.parent == parent && c.id != parent)
				list.add(c);
		return list;
	}

	/** True if category id is ancestor or the category itself. */
	public boolean inCategory(int id, int ancestor) {
		for (int n = 0; n < 20; n++) {
			if (id == ancestor)
				return true;
			Catalogue.Category c = categoriesById.get(id);
			if (c == null || c.parent < 0)
				return ancestor == 0;
			id = c.parent;
		}
		return false;
	}

	public String categoryPath(int id) {
		List<String> names = new ArrayList<String>();
		Catalogue.Category c = categoriesById.get(id);
		while (c != null && c.id != 0) {
			names.add(0, c.name);
			c = categoriesById.get(c.parent);
		}
		return String.join(" > ", names);
	}

	// ---------------------------------------------------------------- item state

	public boolean isEnded(Catalogue.Item it) {
		return now() >= it.endTime;
	}

	public static boolean isAuction(Catalogue.Item it) {
		return it.type == 1 || it.type == 2;
	}

	public static boolean isFixedPrice(Catalogue.Item it) {
		return it.type == 7 || it.type == 9;
	}

	/** The bid increment that applies above a price (cents). */
	public static int increment(int price) {
		if (price < 100)
			return 5;
		if (price < 500)
			return 25;
		if (price < 2500)
			return 50;
		if (price < 10000)
			return 100;
		if (price < 25000)
			return 250;
		if (price < 50000)
			return 500;
		if (price < 100000)
			return 1000;
		if (price < 250000)
			return 2500;
		if (price < 500000)
			return 5000;
		return 10000;
	}

	public int minimumToBid(Catalogue.Item it) {
		return it.bidCount == 0 ? it.startPrice : it.currentPrice + increment(it.currentPrice);
	}

	public boolean reserveMet(Catalogue.Item it) {
		return it.reserve <= 0 || (it.highBidder != null && it.currentPrice >= it.reserve);
	}

	/** An auction offers Buy It Now until the first bid, or until a reserve is met. */
	public boolean binInEffect(Catalogue.Item it) {
		return it.type == 1 && it.buyItNow > 0 && !isEnded(it)
			&& (it.bidCount == 0 || (it.reserve > 0 && !reserveMet(it)));
	}

	public boolean goingToSell(Catalogue.Item it) {
		if (isAuction(it))
			return it.highBidder != null && reserveMet(it);
		return it.quantitySold > 0;
	}

	public boolean sold(Catalogue.Item it) {
		return !it.transactions.isEmpty() || it.quantitySold > 0;
	}

	public long watchCount(Catalogue.Item it) {
		long n = it.extraWatchers;
		for (Catalogue.User u : cat.users)
			if (u.watching.contains(it.id))
				n++;
		return n;
	}

	/** An ended auction with a winner becomes that winner's purchase. */
	public void settleAll() {
		for (Catalogue.Item it : itemsById.values()) {
			if (isAuction(it) && isEnded(it) && it.transactions.isEmpty() && it.highBidder != null && reserveMet(it)) {
				Catalogue.Transaction tx = new Catalogue.Transaction();
				tx.buyer = it.highBidder;
				tx.quantity = 1;
				tx.totalCents = it.currentPrice;
				tx.paid = it.winnerPaid;
				it.transactions.add(tx);
				it.quantitySold = 1;
			}
		}
	}

	public Catalogue.Transaction transactionOf(Catalogue.Item it, String buyer) {
		for (Catalogue.Transaction tx : it.transactions)
			if (tx.buyer.equalsIgnoreCase(buyer))
				return tx;
		return null;
	}

	public String paymentLink(Catalogue.Item it, String buyer) {
		return PAYMENT_PAGE + "?i=" + it.id + "&b=" + Request.encode(buyer);
	}

	/** The payment page was loaded: the buyer has paid. Returns the transaction or null. */
	public Catalogue.Transaction pay(long itemId, String buyer) {
		Catalogue.Item it = item(itemId);
		Catalogue.User u = user(buyer);
		if (it == null || u == null)
			return null;
		Catalogue.Transaction tx = transactionOf(it, u.id);
		if (tx != null)
			tx.paid = true;
		return tx;
	}

	// ---------------------------------------------------------------- bidding

	/**
	 * Proxy bidding. The caller has checked that the item is a running auction and the bidder
	 * isn't its seller. Results as the app's ebay_Bid reads them: 0 high bidder, 1 immediately
	 * outbid, 2 high bidder but reserve not met, 8 already high bidder (bid not above own max),
	 * 3 bid below the minimum, 6 bid above the Buy It Now price.
	 */
	int bid(Catalogue.Item it, String bidder, int amount) {
		if (bidder.equals(it.highBidder)) {
			if (amount <= it.highMax)
				return 8;
			it.highMax = amount;
			it.maxBids.put(bidder, amount);
			it.bidCount++;
			if (it.reserve > 0 && amount >= it.reserve && it.currentPrice < it.reserve)
				it.currentPrice = it.reserve;
			return reserveMet(it) ? 0 : 2;
		}
		if (amount < minimumToBid(it))
			return 3;
		if (binInEffect(it) && amount > it.buyItNow)
			return 6;
		Integer previous = it.maxBids.get(bidder);
		it.maxBids.put(bidder, previous == null ? amount : Math.max(previous, amount));
		it.bidCount++;
		if (it.highBidder == null) {
			it.highBidder = bidder;
			it.highMax = amount;
			it.currentPrice = it.startPrice;
			if (it.reserve > 0 && amount >= it.reserve)
				it.currentPrice = Math.max(it.currentPrice, it.reserve);
			return reserveMet(it) ? 0 : 2;
		}
		if (amount > it.highMax) {
			int price = Math.min(amount, it.highMax + increment(it.highMax));
			if (it.reserve > 0 && amount >= it.reserve)
				price = Math.max(price, it.reserve);
			it.highBidder = bidder;
			it.highMax = amount;
			it.currentPrice = Math.max(it.currentPrice, price);
			return reserveMet(it) ? 0 : 2;
		}
		// the high bidder's proxy answers up to the new bid plus one increment
		int price = Math.min(it.highMax, amount + increment(amount));
		if (it.reserve > 0 && it.highMax >= it.reserve)
			price = Math.max(price, it.reserve);
		it.currentPrice = Math.max(it.currentPrice, price);
		return 1;
	}

	/** PlaceBid: 5 no such item, 9 invalid (not an auction, bad amount or quantity), 4 ended, 7 own item, else bid(). */
	public int placeBid(Catalogue.User u, long itemId, int amount, int quantity) {
		Catalogue.Item it = item(itemId);
		if (it == null)
			return 5;
		if (!isAuction(it))
			return 9;
		if (isEnded(it))
			return 4;
		if (it.seller.equalsIgnoreCase(u.id))
			return 7;
		if (amount <= 0 || quantity != 1)
			return 9;
		return bid(it, u.id, amount);
	}

	/** Result of Buy It Now: the code the app's ebay_BIN reads, and the text that goes with 88. */
	public static class BuyResult {
		public int code;
		public String message;

		BuyResult(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * BuyNow: 0 bought, 1 quantity too high, 2 not offered as BIN, 3 BIN has disappeared,
	 * 4 ended, 5 no such item, 6 own item, 7 invalid quantity, 88 immediate payment (autoPay).
	 */
	public BuyResult buyNow(Catalogue.User u, long itemId, int quantity) {
		Catalogue.Item it = item(itemId);
		if (it == null)
			return new BuyResult(5, null);
		if (isEnded(it))
			return new BuyResult(4, null);
		if (it.seller.equalsIgnoreCase(u.id))
			return new BuyResult(6, null);
		if (quantity <= 0)
			return new BuyResult(7, null);
		if (it.autoPay)
			return new BuyResult(88, "This item requires immediate payment. Please buy it on the web site.");
		int price;
		if (it.type == 1) {
			if (!binInEffect(it))
				return new BuyResult(it.buyItNow > 0 ? 3 : 2, null);
			if (quantity > 1)
				return new BuyResult(1, null);
			price = it.buyItNow;
			it.currentPrice = price;
			it.highBidder = u.id;
			it.highMax = price;
			it.quantitySold = 1;
			it.endTime = now();
		} else if (isFixedPrice(it)) {
			if (quantity > it.quantity - it.quantitySold)
				return new BuyResult(1, null);
			price = it.currentPrice;
			it.quantitySold += quantity;
			if (it.quantitySold >= it.quantity)
				it.endTime = now();
		} else {
			return new BuyResult(2, null);
		}
		Catalogue.Transaction tx = transactionOf(it, u.id);
		if (tx == null) {
			tx = new Catalogue.Transaction();
			tx.buyer = u.id;
			it.transactions.add(tx);
		}
		tx.quantity += quantity;
		tx.totalCents += quantity * price;
		tx.paid = false;
		return new BuyResult(0, null);
	}

	// ---------------------------------------------------------------- watching

	/** AddWatch: 0 done, 1 limit reached, 2 no such item, 3 already watching, 6 not in the list. */
	public int watch(Catalogue.User u, long itemId, boolean remove) {
		Catalogue.Item it = item(itemId);
		if (remove) {
			if (!u.watching.remove(Long.valueOf(itemId)))
				return 6;
			return 0;
		}
		if (it == null)
			return 2;
		if (u.watching.contains(itemId))
			return 3;
		if (u.watching.size() >= cat.settings.watchLimit)
			return 1;
		u.watching.add(itemId);
		return 0;
	}

	// ---------------------------------------------------------------- My eBay

	private static final Comparator<Catalogue.Item> ENDING_SOONEST = Comparator.comparingLong((Catalogue.Item it) -> it.endTime).thenComparingLong(it -> it.id);
	private static final Comparator<Catalogue.Item> ENDED_RECENTLY = Comparator.comparingLong((Catalogue.Item it) -> -it.endTime).thenComparingLong(it -> it.id);

	/** Watched items, running ones ending soonest first, then ended ones. */
	public List<Catalogue.Item> watching(Catalogue.User u) {
		List<Catalogue.Item> running = new ArrayList<Catalogue.Item>();
		List<Catalogue.Item> ended = new ArrayList<Catalogue.Item>();
		for (Long id : u.watching) {
			Catalogue.Item it = item(id);
			if (it != null)
				(isEnded(it) ? ended : running).add(it);
		}
		running.sort(ENDING_SOONEST);
		ended.sort(ENDED_RECENTLY);
		running.addAll(ended);
		return running;
	}

	/** Three lists: running auctions u bid on, items u bought or won, ended auctions u bid on and didn't win. */
	public List<List<Catalogue.Item>> bidding(Catalogue.User u) {
		List<Catalogue.Item> active = new ArrayList<Catalogue.Item>();
		List<Catalogue.Item> won = new ArrayList<Catalogue.Item>();
		List<Catalogue.Item> lost = new ArrayList<Catalogue.Item>();
		for (Catalogue.Item it : itemsById.values()) {
			boolean bidOn = it.maxBids.containsKey(u.id);
			if (transactionOf(it, u.id) != null)
				won.add(it);
			else if (bidOn && isEnded(it))
				lost.add(it);
			else if (bidOn)
				active.add(it);
		}
		active.sort(ENDING_SOONEST);
		won.sort(ENDED_RECENTLY);
		lost.sort(ENDED_RECENTLY);
		return List.of(active, won, lost);
	}

	/** Three lists: u's running listings, ended listings that sold, ended listings that didn't. */
	public List<List<Catalogue.Item>> selling(Catalogue.User u) {
		List<Catalogue.Item> active = new ArrayList<Catalogue.Item>();
		List<Catalogue.Item> sold = new ArrayList<Catalogue.Item>();
		List<Catalogue.Item> unsold = new ArrayList<Catalogue.Item>();
		for (Catalogue.Item it : itemsById.values()) {
			if (!it.seller.equalsIgnoreCase(u.id))
				continue;
			if (!isEnded(it))
				active.add(it);
			else if (sold(it))
				sold.add(it);
			else
				unsold.add(it);
		}
		active.sort(ENDING_SOONEST);
		sold.sort(ENDED_RECENTLY);
		unsold.sort(ENDED_RECENTLY);
		return List.of(active, sold, unsold);
	}

	// ---------------------------------------------------------------- messages

	/** u's messages, newest first. */
	public List<Catalogue.Message> inbox(String userId) {
		List<Catalogue.Message> list = new ArrayList<Catalogue.Message>();
		for (Catalogue.Message m : cat.messages)
			if (m.recipient.equalsIgnoreCase(userId))
				list.add(m);
		list.sort(Comparator.comparingLong((Catalogue.Message m) -> -m.receiveDate).thenComparingLong(m -> -m.id));
		return list;
	}

	/** Stores a message; returns an error text or null when it was sent. */
	public String send(Catalogue.User from, String recipient, int type, int questionType, long itemId, long parentId, String subject, String body) {
		Catalogue.User to = user(recipient);
		if (to == null)
			return "No member with the id " + recipient + ".";
		if (to == from)
			return "You can't send a message to yourself.";
		if (body == null || body.trim().length() == 0)
			return "Please write a message.";
		if (itemId > 0 && item(itemId) == null)
			return "Item " + itemId + " doesn't exist.";
		Catalogue.Message m = new Catalogue.Message();
		m.id = nextMessageId++;
		m.type = type;
		m.questionType = questionType;
		m.sender = from.id;
		m.recipient = to.id;
		m.subject = subject == null ? "" : subject;
		m.text = body.trim();
		m.itemId = itemId > 0 ? itemId : 0;
		m.parentId = parentId;
		m.receiveDate = now();
		cat.messages.add(m);
		return null;
	}

	// ---------------------------------------------------------------- chat

	public Catalogue.ChatRoom chatRoom(int id) {
		for (Catalogue.ChatRoom r : cat.chatRooms)
			if (r.id == id)
				return r;
		return null;
	}

	public void post(Catalogue.ChatRoom room, Catalogue.User u, String text) {
		Catalogue.ChatMessage m = new Catalogue.ChatMessage();
		m.id = nextChatId++;
		m.user = u.id;
		m.text = text;
		m.created = now();
		room.messages.add(m);
	}

	/** The room's most recent messages, newest first. */
	public List<Catalogue.ChatMessage> recent(Catalogue.ChatRoom room, int max) {
		List<Catalogue.ChatMessage> list = new ArrayList<Catalogue.ChatMessage>(room.messages);
		list.sort(Comparator.comparingLong((Catalogue.ChatMessage m) -> -m.created).thenComparingLong(m -> -m.id));
		return list.size() > max ? list.subList(0, max) : list;
	}

	/** Chat row colour: 1 the viewer's own post, 2 a poster with listings running, 0 anyone else. */
	public int chatFlag(Catalogue.ChatMessage m, Catalogue.User viewer) {
		if (viewer != null && viewer.id.equalsIgnoreCase(m.user))
			return 1;
		for (Catalogue.Item it : itemsById.values())
			if (it.seller.equalsIgnoreCase(m.user) && !isEnded(it))
				return 2;
		return 0;
	}

	// ---------------------------------------------------------------- search

	public static class SearchQuery {
		public String q = "";
		public String category = "";
		public int sort;
		public int itemType;
		public double minPrice = -99.99;
		public double maxPrice = -99.99;
		public String seller = "";
		public boolean freeShippingOnly;
		public boolean completed;
		public int batch = 1;
	}

	public static class SearchResult {
		public int total;
		public int batchSize;
		public List<Catalogue.Category> categories = new ArrayList<Catalogue.Category>();
		public List<Catalogue.Item> items = new ArrayList<Catalogue.Item>();
	}

	static List<String> words(String s) {
		List<String> list = new ArrayList<String>();
		for (String w : s.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+"))
			if (w.length() > 0)
				list.add(w);
		return list;
	}

	static String digits(String s) {
		String d = s.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		return d;
	}

	/** Every query word starts some word of the title (case-insensitive). */
	static boolean titleMatches(Catalogue.Item it, List<String> queryWords) {
		List<String> titleWords = words(it.title);
		for (String q : queryWords) {
			boolean found = false;
			for (String t : titleWords)
				if (t.startsWith(q)) {
					found = true;
					break;
				}
			if (!found)
				return false;
		}
		return true;
	}

	/** The text filter: BARCODE:<code> matches the item's barcode, other text the title words. */
	boolean textMatches(Catalogue.Item it, String q) {
		if (q == null || q.trim().length() == 0)
			return true;
		q = q.trim();
		if (q.regionMatches(true, 0, "BARCODE:", 0, 8)) {
			String code = digits(q.substring(8));
			return code.length() > 0 && it.barcode != null && code.equals(digits(it.barcode));
		}
		return titleMatches(it, words(q));
	}

	static boolean isBarcodeQuery(String q) {
		return q != null && q.trim().regionMatches(true, 0, "BARCODE:", 0, 8);
	}

	public SearchResult search(SearchQuery s) {
		SearchResult r = new SearchResult();
		r.batchSize = Math.max(1, cat.settings.searchBatchSize);
		Integer categoryFilter = null;
		if (s.category != null && s.category.trim().length() > 0) {
			try {
				categoryFilter = Integer.valueOf(s.category.trim());
			} catch (NumberFormatException e) {
				categoryFilter = Integer.MIN_VALUE;
			}
		}
		List<Catalogue.Item> matches = new ArrayList<Catalogue.Item>();
		for (Catalogue.Item it : itemsById.values()) {
			if (isEnded(it) != s.completed)
				continue;
			if (!textMatches(it, s.q))
				continue;
			if (s.seller != null && s.seller.trim().length() > 0 && !it.seller.equalsIgnoreCase(s.seller.trim()))
				continue;
			if (s.itemType == 1 && !isAuction(it))
				continue;
			if (s.itemType == 2 && !isFixedPrice(it))
				continue;
			if (s.itemType == 3 && it.type != 7)
				continue;
			if (s.minPrice > -99 && it.currentPrice < Math.round(s.minPrice * 100))
				continue;
			if (s.maxPrice > -99 && it.currentPrice > Math.round(s.maxPrice * 100))
				continue;
			if (s.freeShippingOnly && it.shipping != 0)
				continue;
			matches.add(it);
		}

		// the categories of the matches, most matches first
		Map<Integer, Integer> perCategory = new LinkedHashMap<Integer, Integer>();
		for (Catalogue.Item it : matches)
			perCategory.merge(it.category, 1, Integer::sum);
		List<Integer> catIds = new ArrayList<Integer>(perCategory.keySet());
		catIds.sort(Comparator.comparingInt((Integer id) -> -perCategory.get(id)).thenComparingInt(id -> id));
		// the filter's own category is always offered, so the client can name it
		if (categoryFilter != null && categoriesById.containsKey(categoryFilter) && !catIds.contains(categoryFilter))
			catIds.add(0, categoryFilter);
		for (Integer id : catIds)
			if (categoriesById.containsKey(id))
				r.categories.add(categoriesById.get(id));

		if (s.batch <= 1 && s.q != null && s.q.trim().length() > 0 && !isBarcodeQuery(s.q)) {
			int recordIn = categoryFilter != null && categoriesById.containsKey(categoryFilter) ? categoryFilter
				: (catIds.isEmpty() ? 0 : catIds.get(0));
			recordSearch(recordIn, s.q);
		}

		if (categoryFilter != null) {
			List<Catalogue.Item> inCategory = new ArrayList<Catalogue.Item>();
			for (Catalogue.Item it : matches)
				if (inCategory(it.category, categoryFilter))
					inCategory.add(it);
			matches = inCategory;
		}

		matches.sort(sortOrder(s.sort, s.completed));
		r.total = matches.size();
		int from = Math.max(0, (s.batch - 1) * r.batchSize);
		int to = Math.min(matches.size(), from + r.batchSize);
		if (from < to)
			r.items = new ArrayList<Catalogue.Item>(matches.subList(from, to));
		return r;
	}

	/**
	 * 0 best match (most bids plus watchers, then ending soonest, or ended most recently for
	 * completed searches), 1 ending soonest, 2 newly listed, 3 lowest price, 4 highest price,
	 * 5 ended most recently, 6 listed longest ago; others as best match. Ties by item id.
	 */
	Comparator<Catalogue.Item> sortOrder(int sort, boolean completed) {
		Comparator<Catalogue.Item> byId = Comparator.comparingLong(it -> it.id);
		switch (sort) {
			case 1:
				return Comparator.comparingLong((Catalogue.Item it) -> it.endTime).thenComparing(byId);
			case 2:
				return Comparator.comparingLong((Catalogue.Item it) -> -it.startTime).thenComparing(byId);
			case 3:
				return Comparator.comparingInt((Catalogue.Item it) -> it.currentPrice).thenComparing(byId);
			case 4:
				return Comparator.comparingInt((Catalogue.Item it) -> -it.currentPrice).thenComparing(byId);
			case 5:
				return Comparator.comparingLong((Catalogue.Item it) -> -it.endTime).thenComparing(byId);
			case 6:
				return Comparator.comparingLong((Catalogue.Item it) -> it.startTime).thenComparing(byId);
			default:
				return Comparator.comparingLong((Catalogue.Item it) -> -(it.bidCount + watchCount(it)))
					.thenComparingLong(it -> completed ? -it.endTime : it.endTime).thenComparing(byId);
		}
	}

	void recordSearch(int category, String q) {
		String query = String.join(" ", words(q));
		if (query.length() > 0)
			searchCounts.computeIfAbsent(category, k -> new HashMap<String, Integer>()).merge(query, 1, Integer::sum);
	}

	/** The most frequent queries in the category and its sub-categories, most frequent first. */
	public List<String> popularSearches(int category, int max) {
		Map<String, Integer> totals = new HashMap<String, Integer>();
		for (Map.Entry<Integer, Map<String, Integer>> e : searchCounts.entrySet())
			if (inCategory(e.getKey(), category))
				for (Map.Entry<String, Integer> q : e.getValue().entrySet())
					totals.merge(q.getKey(), q.getValue(), Integer::sum);
		List<String> list = new ArrayList<String>(totals.keySet());
		list.sort(Comparator.comparingInt((String q) -> -totals.get(q)).thenComparing(q -> q));
		return list.size() > max ? new ArrayList<String>(list.subList(0, max)) : list;
	}

	/** Running items of the category (and below) that someone watches, most watched first. */
	public List<Catalogue.Item> mostWatched(int category, int max) {
		List<Catalogue.Item> list = new ArrayList<Catalogue.Item>();
		for (Catalogue.Item it : itemsById.values())
			if (!isEnded(it) && inCategory(it.category, category) && watchCount(it) > 0)
				list.add(it);
		list.sort(Comparator.comparingLong((Catalogue.Item it) -> -watchCount(it)).thenComparing(ENDING_SOONEST));
		return list.size() > max ? new ArrayList<Catalogue.Item>(list.subList(0, max)) : list;
	}

	// ---------------------------------------------------------------- price check

	public static class PriceStats {
		public int completed;
		public int analyzed;
		public String max = "";
		public String median = "";
		public String min = "";
		public String message = "";
	}

	/** Sold prices of the ended listings in the site's currency whose titles match q (and in the category). */
	public PriceStats priceCheck(String q, String category, int site) {
		PriceStats p = new PriceStats();
		String currency = currencyOf(site);
		Integer categoryFilter = null;
		if (category != null && category.trim().length() > 0 && !category.trim().equals("null")) {
			try {
				categoryFilter = Integer.valueOf(category.trim());
			} catch (NumberFormatException e) {
				categoryFilter = Integer.MIN_VALUE;
			}
		}
		List<Integer> prices = new ArrayList<Integer>();
		for (Catalogue.Item it : itemsById.values()) {
			if (!isEnded(it) || !it.currency.equals(currency) || !textMatches(it, q))
				continue;
			if (categoryFilter != null && !inCategory(it.category, categoryFilter))
				continue;
			p.completed++;
			if (sold(it))
				prices.add(it.currentPrice);
		}
		p.analyzed = prices.size();
		String shown = q == null ? "" : q.trim();
		if (prices.isEmpty()) {
			p.message = "No sold listings found for \"" + shown + "\" among " + p.completed + " completed listings.";
			return p;
		}
		Collections.sort(prices);
		int n = prices.size();
		int median = n % 2 == 1 ? prices.get(n / 2) : (prices.get(n / 2 - 1) + prices.get(n / 2)) / 2;
		p.max = money(prices.get(n - 1), currency, site);
		p.median = money(median, currency, site);
		p.min = money(prices.get(0), currency, site);
		p.message = "Based on " + n + " sold of " + p.completed + " completed listings for \"" + shown + "\".";
		return p;
	}

	public static String currencyOf(int site) {
		switch (site) {
			case 2:
				return "CAD";
			case 3:
				return "GBP";
			case 15:
				return "AUD";
			case 16:
			case 23:
			case 71:
			case 77:
			case 101:
			case 123:
			case 146:
			case 186:
				return "EUR";
			case 193:
				return "CHF";
			default:
				return "USD";
		}
	}

	/** Money as the app's Utilities.CentsToDollars writes it, e.g. "USD 12.05" or "12,05 EUR". */
	public static String money(int cents, String currency, int site) {
		boolean euroAfter = currency.equals("EUR") && (site == 186 || site == 71);
		boolean comma = site == 71 || site == 101 || site == 77 || site == 186;
		int c = cents % 100;
		String s = (cents / 100) + (comma ? "," : ".") + (c < 10 ? "0" : "") + c;
		return euroAfter ? s + " EUR" : currency + " " + s;
	}

	// ---------------------------------------------------------------- sign-in

	public static class LoginResult {
		public int status;
		public int result;
		public Catalogue.User user;
		public String token;
		public String captchaUrl;
	}

	/**
	 * Login: after loginAttemptsBeforeCaptcha wrong passwords in a row for an id, every attempt
	 * gets a captcha (status 14) until one comes back with the right answer for its token.
	 */
	public LoginResult login(String userId, String password, String token, String answer) {
		LoginResult r = new LoginResult();
		String key = userId == null ? "" : userId.trim().toLowerCase(Locale.US);
		int failures = loginFailures.getOrDefault(key, 0);
		if (failures >= cat.settings.loginAttemptsBeforeCaptcha) {
			String[] c = captcha(key, token, answer);
			if (c != null) {
				r.status = Wire.BOT_BLOCK;
				r.token = c[0];
				r.captchaUrl = Images.captchaUrl(c[0]);
				return r;
			}
		}
		Catalogue.User u = user(userId);
		if (u == null || password == null || !u.password.equals(password)) {
			loginFailures.put(key, failures + 1);
			r.status = Wire.BAD_USERID_PASSWORD;
			return r;
		}
		loginFailures.remove(key);
		r.status = Wire.OK;
		r.result = u.loginResult;
		r.user = u;
		return r;
	}

	/**
	 * Null (and the captcha closed) when token and answer solve the captcha open for the key;
	 * otherwise a new captcha {token, answer} is opened for it.
	 */
	private String[] captcha(String key, String token, String answer) {
		String[] open = captchas.get(key);
		if (open != null && token != null && answer != null && open[0].equals(token) && open[1].equalsIgnoreCase(answer.trim())) {
			captchas.remove(key);
			return null;
		}
		String[] c = newCaptcha();
		captchas.put(key, c);
		return c;
	}

	/** A bid or Buy It Now by a user marked captchaToBuy needs a solved captcha: null, or the new one. */
	public String[] purchaseCaptcha(Catalogue.User u, String token, String answer) {
		return u.captchaToBuy ? captcha(u.id.toLowerCase(Locale.US), token, answer) : null;
	}

	private String[] newCaptcha() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder answer = new StringBuilder();
		for (int n = 0; n < 5; n++)
			answer.append(letters.charAt(random.nextInt(letters.length())));
		String token = "bb" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		return new String[] {token, answer.toString()};
	}

	/** The answer to the captcha open for this user id, or null. */
	public String captchaAnswer(String userId) {
		String[] c = captchas.get(userId == null ? "" : userId.trim().toLowerCase(Locale.US));
		return c == null ? null : c[1];
	}

	public boolean captchaExists(String token) {
		for (String[] c : captchas.values())
			if (c[0].equals(token))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- deals

	/** Search deals always; single-item deals while their item runs. */
	public List<Catalogue.Deal> deals() {
		List<Catalogue.Deal> list = new ArrayList<Catalogue.Deal>();
		for (Catalogue.Deal d : cat.deals) {
			if (d.type == 1) {
				Catalogue.Item it = item(d.itemId);
				if (it == null || isEnded(it))
					continue;
			}
			list.add(d);
		}
		return list;
	}

	/** Daily deals: running catalogue items with stock left that sell below their MSRP. */
	public List<Catalogue.Item> dailyDeals() {
		List<Catalogue.Item> list = new ArrayList<Catalogue.Item>();
		for (Long id : cat.dailyDeals) {
			Catalogue.Item it = item(id);
			if (it != null && !isEnded(it) && it.quantity - it.quantitySold > 0 && it.msrp > it.currentPrice)
				list.add(it);
		}
		return list;
	}

	public Catalogue.Deal deal(int id) {
		for (Catalogue.Deal d : cat.deals)
			if (d.id == id)
				return d;
		return null;
	}
}
