// Stands in for the app's server-side database: the users, listings, messages, saved searches,
// chat rooms, deals and categories the real back-end kept. Loaded with Gson from
// stubs/data/catalogue.json; the transient fields are the running state built from it.
package backend;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the whole data set as public lists and maps that Gson fills from JSON through load, which
 * reads the file as UTF-8 and throws IOException when Gson gives null, as it does for an empty
 * file. Each nested class mirrors one kind of JSON record, and keys the JSON leaves out keep the
 * field initialisers shown. Transient fields are neither read from nor written to the JSON, so
 * after loading they hold only their initial values until other code sets them. Item's isPrivate
 * is read from the JSON key "private".
 */
public class Catalogue {

	public Settings settings = new Settings();
	public List<User> users = new ArrayList<User>();
	public List<Category> categories = new ArrayList<Category>();
	public List<Item> items = new ArrayList<Item>();
	public List<Message> messages = new ArrayList<Message>();
	public List<SavedSearch> savedSearches = new ArrayList<SavedSearch>();
	public List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
	public List<Deal> deals = new ArrayList<Deal>();
	public List<Long> dailyDeals = new ArrayList<Long>();
	public List<LocalDeal> localDeals = new ArrayList<LocalDeal>();
	public Map<String, double[]> zipCodes = new LinkedHashMap<String, double[]>();
	public List<PopularSearch> popularSearches = new ArrayList<PopularSearch>();

	public static class Settings {
		public boolean dialogEnabled = false;
		public String dialogMessage = "";
		public String dialogTitle = "";
		public boolean dialogIcon = false;
		public String dialogIntentAction = "";
		public String dialogIntentUri = "";
		public boolean dialogForceIntent = false;
		public int firstFeedbackPromptNUA = 20;
		public int subsequentFeedbackPromptNUA = 60;
		public int tapJoyNUA = 30;
		public boolean enablePocketChange = false;
		public int searchBatchSize = 4;
		public int messageBatchSize = 5;
		public int watchLimit = 10;
		public int loginAttemptsBeforeCaptcha = 3;
	}

	public static class User {
		public String id;
		public String password;
		public int feedbackScore;
		public int sellerLevel;
		public boolean idVerified;
		public double positivePercent;
		public boolean feedbackPrivate;
		public int registeredDaysAgo;
		public boolean isNew;
		public boolean userIdChanged;
		public int loginResult;
		public boolean captchaToBuy;		// every bid and Buy It Now needs a captcha answered
		public List<Long> watching = new ArrayList<Long>();
		public List<Cookie> cookies = new ArrayList<Cookie>();

		transient long registrationDate;
	}

	public static class Cookie {
		public String name;
		public String value;
		public String domain;
		public String path = "/";
		public int expiresMinutes = -1;
		public boolean secure;
	}

	public static class Category {
		public int id;
		public int parent;
		public String name;
	}

	public static class Bid {
		public String bidder;
		public int max;
	}

	public static class Sale {
		public String buyer;
		public int quantity = 1;
		public boolean paid;
	}

	public static class Item {
		public long id;
		public String title;
		public String subTitle = "";
		public int type;
		public String seller;
		public int category;
		public int startPrice;
		public int reserve;
		public int buyItNow;
		public int msrp;
		public int quantity = 1;
		public int anonymousSold;
		public String currency = "USD";
		public int site = 0;
		public int startMinutes;
		public int endMinutes;
		public List<Bid> bids = new ArrayList<Bid>();
		public List<Sale> sales = new ArrayList<Sale>();
		public boolean winnerPaid;
		public int extraWatchers;
		public long hits;
		public int pictures = 1;
		public String barcode = "";
		public String description = "";
		public int shipping;
		public int additionalShipping;
		public int shippingType = 1;
		public String shipTo = "";
		public String location = "";
		public String zip = "";
		public List<String> payments = new ArrayList<String>();
		public boolean autoPay;
		public boolean bestOffer;
		@SerializedName("private")
		public boolean isPrivate;

		// running state
		public transient long startTime;
		public transient long endTime;
		public transient int currentPrice;
		public transient int bidCount;
		public transient String highBidder;
		public transient int highMax;
		public transient Map<String, Integer> maxBids = new LinkedHashMap<String, Integer>();
		public transient int quantitySold;
		public transient List<Transaction> transactions = new ArrayList<Transaction>();
	}

	/** A purchase: an auction win or a Buy It Now, and whether the buyer has paid. */
	public static class Transaction {
		public String buyer;
		public int quantity;
		public int totalCents;
		public boolean paid;
	}

	public static class Message {
		public long id;
		public int type;
		public int questionType;
		public String sender;
		public String recipient;
		public String subject = "";
		public String text = "";
		public int minutesAgo;
		public long itemId;
		public boolean read;
		public boolean flagged;
		public long folderId;
		public long parentId;

		public transient long receiveDate;
	}

	public static class SavedSearch {
		public String user;
		public String name;
		public String query = "";
		public int activeSort;
		public int completedSort;
		public int itemTypeFilter;
		public String categoryFilter = "";
		public double minPrice = -99.99;
		public double maxPrice = -99.99;
		public String sellerId = "";
		public boolean freeShippingOnly;
	}

	public static class ChatRoom {
		public int id;
		public String title;
		public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	}

	public static class ChatMessage {
		public long id;
		public String user;
		public int minutesAgo;
		public String text;

		public transient long created;
	}

	public static class Deal {
		public int id;
		public int site;
		public int type;
		public String title;
		public String subTitle = "";
		public String query = "";
		public int sort;
		public int itemTypeFilter;
		public String categoryFilter = "";
		public double minPrice = -99.99;
		public double maxPrice = -99.99;
		public String sellerId = "";
		public boolean freeShippingOnly;
		public long itemId = -98;
	}

	public static class LocalDeal {
		public int id;
		public String title;
		public String merchant;
		public String address;
		public double lat;
		public double lon;
		public int price;
		public int value;
	}

	public static class PopularSearch {
		public int category;
		public String query;
		public int count;
	}

	public static Catalogue load(File file) throws IOException {
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Catalogue c = new Gson().fromJson(r, Catalogue.class);
			if (c == null)
				throw new IOException("empty catalogue " + file);
			return c;
		}
	}
}
