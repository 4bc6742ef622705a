// Stands in for the web pages the app opens in a WebView or the browser: the payment page at an
// item's paymentWebLinkForBuyer, the Prices2Go price search (P2GWapSearch) and the local deals
// pages (G_GetDeals, G_DealClick). Plain HTML made from the market's state.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Pages {

	public static final String LOCAL_DEALS = "http://localdeals.example/ebayserver/servlet/Controller";
	static final double MAX_DEAL_MILES = 50;

	static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
			+ body + "\n</body></html>\n";
	}

	/** The payment page: loading it pays for the buyer's purchase of the item. Null if there is none. */
	public static String payment(Market market, long itemId, String buyer, String cookies) {
		Catalogue.Item it = market.item(itemId);
		Catalogue.Transaction tx = market.pay(itemId, buyer);
		if (it == null || tx == null)
			return null;
		StringBuilder b = new StringBuilder();
		b.append("<h1>Payment received</h1>\n");
		b.append("<p id=\"item\">Item #").append(it.id).append(": ").append(esc(it.title)).append("</p>\n");
		b.append("<p id=\"buyer\">Buyer: ").append(esc(tx.buyer)).append("</p>\n");
		b.append("<p id=\"amount\">Amount: ").append(esc(Market.money(tx.totalCents, it.currency, it.site)))
			.append(" for ").append(tx.quantity).append(tx.quantity == 1 ? " item" : " items").append("</p>\n");
		b.append("<p id=\"status\">Paid</p>\n");
		if (cookies != null && cookies.contains("bonfire_session="))
			b.append("<p id=\"session\">Signed in</p>\n");
		return page("Payment for item " + it.id, b.toString());
	}

	/** Prices2Go: the running listings whose titles match q, lowest price first. */
	public static String priceSearch(Market market, String q) {
		List<Catalogue.Item> list = new ArrayList<Catalogue.Item>();
		for (Catalogue.Item it : market.allItems())
			if (!market.isEnded(it) && market.textMatches(it, q))
				list.add(it);
		list.sort(Comparator.comparingInt((Catalogue.Item it) -> it.currentPrice).thenComparingLong(it -> it.id));
		StringBuilder b = new StringBuilder();
		b.append("<h1>Prices for &quot;").append(esc(q)).append("&quot;</h1>\n");
		if (list.isEmpty()) {
			b.append("<p id=\"none\">No offers found.</p>\n");
		} else {
			b.append("<p id=\"count\">").append(list.size()).append(list.size() == 1 ? " offer" : " offers").append("</p>\n<table>\n");
			for (Catalogue.Item it : list) {
				b.append("<tr><td class=\"title\">").append(esc(it.title)).append("</td><td class=\"price\">")
					.append(esc(Market.money(it.currentPrice, it.currency, it.site))).append("</td><td class=\"shipping\">")
					.append(it.shipping == 0 ? "Free shipping" : "+ " + esc(Market.money(it.shipping, it.currency, it.site)))
					.append("</td><td class=\"seller\">").append(esc(it.seller)).append("</td></tr>\n");
			}
			b.append("</table>\n");
		}
		return page("Prices2Go: " + q, b.toString());
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double r = 3958.8;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/** Local deals within 50 miles of the ZIP code (or lat/lon), nearest first. */
	public static String localDeals(Market market, String zip, Double lat, Double lon) {
		String where;
		if (zip != null && zip.trim().length() > 0) {
			double[] at = market.cat.zipCodes.get(zip.trim());
			if (at == null)
				return page("Local deals", "<h1>Local deals</h1>\n<p id=\"unknown\">Unknown ZIP code " + esc(zip.trim()) + ".</p>\n");
			lat = at[0];
			lon = at[1];
			where = "ZIP " + zip.trim();
		} else if (lat != null && lon != null) {
			where = String.format(java.util.Locale.US, "%.4f, %.4f", lat, lon);
		} else {
			return page("Local deals", "<h1>Local deals</h1>\n<p id=\"unknown\">No location given.</p>\n");
		}
		final double fromLat = lat, fromLon = lon;
		List<Catalogue.LocalDeal> list = new ArrayList<Catalogue.LocalDeal>();
		for (Catalogue.LocalDeal d : market.cat.localDeals)
			if (miles(fromLat, fromLon, d.lat, d.lon) <= MAX_DEAL_MILES)
				list.add(d);
		list.sort(Comparator.comparingDouble(d -> miles(fromLat, fromLon, d.lat, d.lon)));
		StringBuilder b = new StringBuilder();
		b.append("<h1>Deals near ").append(esc(where)).append("</h1>\n");
		if (list.isEmpty())
			b.append("<p id=\"none\">No deals near you today.</p>\n");
		for (Catalogue.LocalDeal d : list) {
			String price = Market.money(d.price, "USD", 0), value = Market.money(d.value, "USD", 0);
			b.append("<div class=\"deal\" id=\"deal").append(d.id).append("\">\n<h2><a href=\"").append(LOCAL_DEALS)
				.append("?Command=G_DealClick&amp;id=").append(d.id).append("\">").append(esc(d.title)).append("</a></h2>\n")
				.append("<p>").append(esc(d.merchant)).append(", ").append(esc(d.address)).append(" (")
				.append(String.format(java.util.Locale.US, "%.1f", miles(fromLat, fromLon, d.lat, d.lon))).append(" miles)</p>\n")
				.append("<p>").append(esc(price)).append(" instead of ").append(esc(value)).append("</p>\n")
				.append("<p><a href=\"mailto:?subject=").append(Request.encode(d.title).replace("+", "%20"))
				.append("&amp;body=").append(Request.encode(d.title + " at " + d.merchant + ": " + price).replace("+", "%20"))
				.append("\">Tell a friend</a></p>\n</div>\n");
		}
		return page("Local deals", b.toString());
	}

	/** The page a local deal's link opens (in the browser). Null for an unknown deal. */
	public static String dealClick(Market market, int id) {
		for (Catalogue.LocalDeal d : market.cat.localDeals)
			if (d.id == id)
				return page(d.title, "<h1>" + esc(d.title) + "</h1>\n<p>" + esc(d.merchant) + ", " + esc(d.address) + "</p>\n<p>"
					+ esc(Market.money(d.price, "USD", 0)) + " instead of " + esc(Market.money(d.value, "USD", 0)) + "</p>\n");
		return null;
	}
}
