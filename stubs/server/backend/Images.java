// Stands in for the picture hosts the app loads from (item galleries and pictures, the thumbs
// host, deal pictures, captcha images) and for the server's ScaleImage proxy: every picture is a
// solid-colour placeholder made in memory, and ScaleImage really scales the one it serves.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Images {

	public static final String HOST = "http://images.example";

	private static final Pattern GALLERY = Pattern.compile("/(?:gallery|pict)/(\\d+)\\.jpg");
	private static final Pattern PICTURE = Pattern.compile("/pics/(\\d+)_(\\d+)\\.jpg");
	private static final Pattern DEAL = Pattern.compile("/deals/(\\d+)\\.jpg");
	private static final Pattern CAPTCHA = Pattern.compile("/captcha/([A-Za-z0-9]+)\\.png");

	public static String galleryUrl(long itemId) {
		return HOST + "/gallery/" + itemId + ".jpg";
	}

	public static String pictureUrl(long itemId, int n) {
		return HOST + "/pics/" + itemId + "_" + n + ".jpg";
	}

	public static String dealUrl(int dealId) {
		return HOST + "/deals/" + dealId + ".jpg";
	}

	public static String captchaUrl(String token) {
		return HOST + "/captcha/" + token + ".png";
	}

	/** A picture this server serves: its size, colour and file format. */
	public static class Picture {
		public final int width;
		public final int height;
		public final Color color;
		public final String format;

		Picture(int width, int height, Color color, String format) {
			this.width = width;
			this.height = height;
			this.color = color;
			this.format = format;
		}
	}

	/** The picture at this path (any host), or null if the path names none the market has. */
	public static Picture lookup(Market market, String path) {
		Matcher m = GALLERY.matcher(path);
		if (m.matches()) {
			long id = Long.parseLong(m.group(1));
			return market.item(id) == null ? null : new Picture(96, 72, colour(id, 1), "jpg");
		}
		m = PICTURE.matcher(path);
		if (m.matches()) {
			long id = Long.parseLong(m.group(1));
			int n = Integer.parseInt(m.group(2));
			Catalogue.Item it = market.item(id);
			return it == null || n < 1 || n > it.pictures ? null : new Picture(800, 600, colour(id, n), "jpg");
		}
		m = DEAL.matcher(path);
		if (m.matches()) {
			int id = Integer.parseInt(m.group(1));
			return market.deal(id) == null ? null : new Picture(120, 90, colour(id, 7), "jpg");
		}
		m = CAPTCHA.matcher(path);
		if (m.matches())
			return market.captchaExists(m.group(1)) ? new Picture(150, 50, new Color(0x5a, 0x5a, 0x6e), "png") : null;
		return null;
	}

	/** Looks up a full URL (ScaleImage's imgurl). */
	public static Picture lookupUrl(Market market, String url) {
		try {
			String path = new URI(url.trim()).getPath();
			return path == null ? null : lookup(market, path);
		} catch (Exception e) {
			return null;
		}
	}

	static Color colour(long id, int n) {
		float hue = (float) (((id * 37 + n * 101) % 360) / 360.0);
		return Color.getHSBColor(hue, 0.55f, 0.85f);
	}

	public static BufferedImage render(Picture p) {
		BufferedImage img = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(p.color);
		g.fillRect(0, 0, p.width, p.height);
		g.dispose();
		return img;
	}

	/** Scales to fit within maxWidth x maxHeight, keeping the aspect ratio; never enlarges. */
	public static BufferedImage scale(BufferedImage img, int maxWidth, int maxHeight) {
		double f = 1.0;
		if (maxWidth > 0)
			f = Math.min(f, (double) maxWidth / img.getWidth());
		if (maxHeight > 0)
			f = Math.min(f, (double) maxHeight / img.getHeight());
		if (f >= 1.0)
			return img;
		int w = Math.max(1, (int) Math.round(img.getWidth() * f));
		int h = Math.max(1, (int) Math.round(img.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** Encodes as "jpg" or "png". */
	public static byte[] encode(BufferedImage img, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, format.equalsIgnoreCase("png") ? "png" : "jpg", out))
			throw new IOException("no image writer for " + format);
		return out.toByteArray();
	}

	public static String contentType(String format) {
		return format.equalsIgnoreCase("png") ? "image/png" : "image/jpeg";
	}

	/** The small icon of the optional start-up dialog (Ebay2_GetSettings). */
	public static byte[] dialogIcon() throws IOException {
		return encode(render(new Picture(48, 48, new Color(0xe5, 0x32, 0x38), "png")), "png");
	}
}
