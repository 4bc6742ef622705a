// Stands in for the real server's request parsing: the parameters of a GET query or of the
// decrypted body of an encrypted POST (/CP), decoded leniently because the app sends a few values
// (recipient, parentMsg, PriceCheck's cat) without URL-encoding them.
package backend;

import com.brivolix.android_ebay.util.B64;
import com.brivolix.android_ebay.util.RequestDecryptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public final Map<String, String> params;

	public Request(Map<String, String> params) {
		this.params = Collections.unmodifiableMap(params);
	}

	/** Parses an application/x-www-form-urlencoded query; the first value of a name wins. */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null)
			return map;
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!map.containsKey(name))
				map.put(name, value);
		}
		return map;
	}

	/** URL-decodes, or keeps the text as it came when it isn't valid URL encoding. */
	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's Utilities.DB64AD: Base64-decode (line breaks tolerated), then decrypt. */
	public static String decrypt(String base64) {
		return RequestDecryptor.decrypt(B64.decode(base64.trim()));
	}

	public static String decrypt(byte[] body) {
		return decrypt(new String(body, StandardCharsets.US_ASCII));
	}

	public String get(String name) {
		return params.get(name);
	}

	public String get(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	public int getInt(String name, int def) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public long getLong(String name, long def) {
		try {
			return Long.parseLong(params.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public double getDouble(String name, double def) {
		try {
			return Double.parseDouble(params.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public boolean getFlag(String name) {
		return getInt(name, 0) != 0;
	}
}
