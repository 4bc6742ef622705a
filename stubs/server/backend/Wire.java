// Stands in for the real server's reply writer: the binary records the app reads with
// DataInputStream (status byte, ClientUser, ClientItem, messages, deals, ...), written once here
// in the exact field order of the app's PopulateFieldsFromDataInputStream readers.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Wire {

	public static final int OK = 0;
	public static final int BAD_USERID_PASSWORD = 3;
	public static final int GENERIC_CUSTOM_ERROR = 9;
	public static final int BOT_BLOCK = 14;
	public static final int CUSTOM_RESULT_ERROR_MSG = 88;

	static final String[] PAYMENT_FLAGS = {
		"AmEx", "CashOnPickup", "COD", "CC", "Discover", "Escrow", "EscrowBySeller", "MOCashiers",
		"MoneyXfer", "MoneyXferCheckout", "Other", "OtherOnline", "PayPal", "PersonalCheck",
		"SeeDescription", "VisaMC"
	};

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}

	public Wire b(int v) throws IOException {
		out.writeByte(v);
		return this;
	}

	public Wire z(boolean v) throws IOException {
		out.writeBoolean(v);
		return this;
	}

	public Wire i(int v) throws IOException {
		out.writeInt(v);
		return this;
	}

	public Wire j(long v) throws IOException {
		out.writeLong(v);
		return this;
	}

	public Wire d(double v) throws IOException {
		out.writeDouble(v);
		return this;
	}

	public Wire u(String v) throws IOException {
		out.writeUTF(v == null ? "" : v);
		return this;
	}

	public Wire raw(byte[] v) throws IOException {
		out.write(v);
		return this;
	}

	public Wire status(int status) throws IOException {
		return b(status);
	}

	/** Status 9 followed by the one message the app toasts. */
	public static byte[] genericError(String message) throws IOException {
		return new Wire().status(GENERIC_CUSTOM_ERROR).u(message).toByteArray();
	}

	public static byte[] statusOnly(int status) throws IOException {
		return new Wire().status(status).toByteArray();
	}

	/** ClientUser (ClientUser.PopulateFieldsFromDataInputStream), no prefix byte. */
	public Wire user(Catalogue.User user, long now) throws IOException {
		u(user.id);
		i(user.feedbackScore);
		i(star(user.feedbackScore));
		i(user.sellerLevel);
		b(user.idVerified ? 1 : 0);
		i(0);							// notificationState
		j(now);							// lastSynched
		d(user.positivePercent);
		b(user.feedbackPrivate ? 1 : 0);
		j(user.registrationDate);
		b(user.isNew ? 1 : 0);
		b(user.userIdChanged ? 1 : 0);
		return this;
	}

	/** A ClientUser whose id hides a private bidder: the app shows ids containing "Invalid Request" as private. */
	public Wire hiddenUser(long now) throws IOException {
		u("Invalid Request: private listing");
		i(-99);
		i(-99);
		i(-99);
		b(-99);
		i(-99);
		j(now);
		d(-99.99);
		b(-99);
		j(-99);
		b(-99);
		b(-99);
		return this;
	}

	/** User block inside a ClientItem or ChatMsg: st 1 and the user, or st 0 for none. */
	public Wire userBlock(Catalogue.User user, long now) throws IOException {
		if (user == null)
			return b(0);
		b(1);
		return user(user, now);
	}

	/** The star colour band the feedback score falls in (0 none, 1 yellow ... 8 silver shooting). */
	static int star(int score) {
		int[] bands = {10, 50, 100, 500, 1000, 5000, 10000, 25000};
		int star = 0;
		for (int band : bands)
			if (score >= band)
				star++;
		return star;
	}

	/**
	 * ClientItem (ClientItem.PopulateFieldsFromDataInputStream), all 69 fields, with the per-user
	 * fields computed for viewer (null when signed out).
	 */
	public Wire item(Market market, Catalogue.Item it, Catalogue.User viewer) throws IOException {
		long now = market.now();
		boolean ended = market.isEnded(it);
		boolean auction = Market.isAuction(it);
		boolean viewerIsSeller = viewer != null && viewer.id.equals(it.seller);
		String viewerId = viewer == null ? null : viewer.id;
		Integer viewerMax = viewerId == null ? null : it.maxBids.get(viewerId);
		Catalogue.Transaction tx = viewerId == null ? null : market.transactionOf(it, viewerId);

		j(it.id);
		u(it.title);
		i(it.type);
		i(it.currentPrice);
		i(it.startPrice);
		i(auction ? Market.increment(it.currentPrice) : -99);
		i(auction ? (ended ? -99 : market.minimumToBid(it)) : -99);
		i(it.buyItNow > 0 ? it.buyItNow : -99);
		i(auction ? it.bidCount : 0);
		i(it.quantity);
		i(it.quantitySold);
		u(it.currency);
		j(it.endTime);					// endTime on the server clock = endTimeGMT
		u(endTimeString(it.endTime));
		u(timeLeft(it.endTime - now, false));
		u(timeLeft(it.endTime - now, true));

		// seller, always present
		userBlock(market.user(it.seller), now);
		// high bidder
		if (!auction || it.highBidder == null) {
			b(0);
		} else if (it.isPrivate && !viewerIsSeller && !it.highBidder.equals(viewerId)) {
			b(1);
			hiddenUser(now);
		} else {
			userBlock(market.user(it.highBidder), now);
		}

		u(shortDescription(it));
		b(it.pictures > 0 ? 1 : 0);					// hasGalleryPicture
		b(it.isPrivate ? 1 : 0);
		b(market.reserveMet(it) ? 1 : 0);
		b(it.reserve > 0 ? 1 : 0);					// hasReserve
		b(viewerId != null && viewerId.equals(it.highBidder) ? 1 : 0);	// biddingUserIsWinning
		b(market.binInEffect(it) ? 1 : 0);			// disappearingBINInEffect
		b(market.goingToSell(it) ? 1 : 0);
		i(viewerMax != null ? viewerMax : -99);		// myMax
		i(viewerIsSeller && it.reserve > 0 ? it.reserve : -99);
		for (String flag : PAYMENT_FLAGS)
			b(it.payments.contains(flag) ? 1 : 0);
		b(0);										// sellerPays
		b(it.shippingType);
		i(it.shipping);
		i(it.additionalShipping);
		b(0);										// insuranceOption
		i(0);										// insuranceFee
		j(now);										// lastSynched
		i(it.site);
		u(it.location);
		j(it.startTime);
		u(Images.galleryUrl(it.id));
		i(it.category);
		u(market.categoryPath(it.category));
		u(it.zip);
		b(it.autoPay ? 1 : 0);
		b(it.bestOffer ? 1 : 0);
		j(viewerIsSeller ? it.hits : -99);
		j(market.watchCount(it));
		u(it.subTitle);
		i(it.pictures);
		for (int n = 1; n <= it.pictures; n++)
			u(Images.pictureUrl(it.id, n));
		u(it.shipTo);
		j(it.endTime);								// endTimeGMT
		if (tx == null) {
			b(0);
			d(-99.99);
			u("*");
		} else {
			b(tx.paid ? 2 : 1);
			d(tx.totalCents / 100.0);
			u(market.paymentLink(it, tx.buyer));
		}
		return this;
	}

	/** Written for an item id the catalogue doesn't have: only the id is known. */
	public Wire unknownItem(long id, long now) throws IOException {
		j(id);
		u("*");
		i(-99);
		for (int n = 0; n < 8; n++)
			i(-99);
		u("*");
		j(-99);
		u("*");
		u("*");
		u("*");
		b(0);										// seller: none
		b(0);										// high bidder: none
		u("*");										// half-baked
		for (int n = 0; n < 7; n++)
			b(-99);
		i(-99);
		i(-99);
		for (int n = 0; n < PAYMENT_FLAGS.length + 2; n++)
			b(-99);
		i(-99);
		i(-99);
		b(-99);
		i(-99);
		j(now);
		i(-99);
		u("*");
		j(-99);
		u("*");
		i(-99);
		u("*");
		u("*");
		b(-99);
		b(-99);
		j(-99);
		j(-99);
		u("*");
		i(0);
		u("*");
		j(-99);
		b(-99);
		d(-99.99);
		u("*");
		return this;
	}

	public Wire items(Market market, List<Catalogue.Item> list, Catalogue.User viewer) throws IOException {
		for (Catalogue.Item it : list)
			item(market, it, viewer);
		return this;
	}

	/** Message_eBay.PopulateFieldsFromDataInputStream. */
	public Wire message(Market market, Catalogue.Message m) throws IOException {
		Catalogue.Item it = m.itemId > 0 ? market.item(m.itemId) : null;
		u(Long.toString(m.id));
		b(m.type);
		b(m.questionType);
		u(m.sender);
		u(m.recipient);
		u(m.subject);
		u(m.text);
		j(m.receiveDate);
		j(m.receiveDate + 60L * 24 * 3600 * 1000);	// expires after 60 days
		z(m.read);
		z(m.flagged);
		j(m.itemId > 0 ? m.itemId : -98);
		u(it != null ? it.title : "");
		j(m.folderId);
		z(m.type != 0);								// alerts can't be answered
		u("");
		return this;
	}

	/** SearchParameters.PopulateFieldsFromDataInputStream (a saved search). */
	public Wire savedSearch(Catalogue.SavedSearch s) throws IOException {
		u(s.name);
		u(s.query);
		i(s.activeSort);
		i(s.completedSort);
		i(s.itemTypeFilter);
		u(s.categoryFilter);
		d(s.minPrice);
		d(s.maxPrice);
		u(s.sellerId);
		z(s.freeShippingOnly);
		return this;
	}

	/** Deal.PopulateFieldsFromDataInputStream. */
	public Wire deal(Catalogue.Deal d) throws IOException {
		i(d.id);
		i(d.site);
		i(d.type);
		u(d.title);
		u(d.subTitle);
		u(Images.dealUrl(d.id));
		u(d.query);
		i(d.sort);
		i(d.itemTypeFilter);
		u(d.categoryFilter);
		d(d.minPrice);
		d(d.maxPrice);
		u(d.sellerId);
		z(d.freeShippingOnly);
		j(d.type == 1 ? d.itemId : -98);
		return this;
	}

	/** DailyDeal.PopulateFieldsFromDataInputStream, built from the catalogue item. */
	public Wire dailyDeal(Catalogue.Item it) throws IOException {
		int savingsPercent = it.msrp > 0 ? Math.round(100f * (it.msrp - it.currentPrice) / it.msrp) : 0;
		j(it.id);
		u(it.title);
		u(it.currency);
		i(it.currentPrice);
		i(it.msrp);
		u(savingsPercent + "%");
		u(Images.pictureUrl(it.id, 1));
		i(it.quantity - it.quantitySold);
		i(it.quantitySold);
		b(it.autoPay ? 1 : 0);
		j(it.endTime);
		return this;
	}

	/** ChatMsg.PopulateFieldsFromDataInputStream: J id, U userId, B flag, J created, U msg, user block. */
	public Wire chatMessage(Market market, Catalogue.ChatMessage m, int flag) throws IOException {
		j(m.id);
		u(m.user);
		b(flag);
		j(m.created);
		u(m.text);
		userBlock(market.user(m.user), market.now());
		return this;
	}

	/** ChatRoom.PopulateFieldsFromDataInputStream: I chatRoomId, U title. */
	public Wire chatRoom(Catalogue.ChatRoom r) throws IOException {
		i(r.id);
		u(r.title);
		return this;
	}

	/** BonfireCookie.PopulateFieldsFromDataInputStream. */
	public Wire cookie(Catalogue.Cookie c, long now) throws IOException {
		u(c.name);
		u(c.value);
		u(c.domain);
		u(c.path);
		j(c.expiresMinutes < 0 ? -1 : now + c.expiresMinutes * 60000L);
		z(c.secure);
		return this;
	}

	/** CategoryMatch.PopulateFieldsFromDataInputStream: U id, U name. */
	public Wire categoryMatch(Catalogue.Category c) throws IOException {
		u(Integer.toString(c.id));
		u(c.name);
		return this;
	}

	/** The item's HTML for the app's "simple" tab, kept inside readUTF's 65 535-byte limit. */
	static String shortDescription(Catalogue.Item it) {
		String d = it.description == null ? "" : it.description;
		if (d.length() == 0)
			return "";
		if (d.getBytes(StandardCharsets.UTF_8).length < 60000)
			return d;
		String plain = d.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return plain.length() > 20000 ? plain.substring(0, 20000) : plain;
	}

	static String endTimeString(long endTime) {
		SimpleDateFormat f = new SimpleDateFormat("MMM-dd-yy HH:mm:ss z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(endTime));
	}

	static String timeLeft(long ms, boolean full) {
		if (ms <= 0)
			return full ? "Ended" : "0s";
		long s = ms / 1000;
		long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60, sec = s % 60;
		if (!full) {
			if (d > 0)
				return d + "d " + h + "h";
			if (h > 0)
				return h + "h " + m + "m";
			return m + "m " + sec + "s";
		}
		StringBuilder sb = new StringBuilder();
		if (d > 0)
			sb.append(d).append(d == 1 ? " day " : " days ");
		if (d > 0 || h > 0)
			sb.append(h).append(h == 1 ? " hour " : " hours ");
		sb.append(m).append(m == 1 ? " minute" : " minutes");
		return sb.toString();
	}
}
