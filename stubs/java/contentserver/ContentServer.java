// Stand-in for the app's JSON-RPC content server (catalogue, images, movie files, purchase keys):
// answers on 127.0.0.1 from the catalogue data in stubs/catalogue.json. Run the app with
// -Dneomult.server=http://127.0.0.1:PORT to use it.
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServer {
	private static final long MONTH = 30L * 24 * 3600 * 1000;

	private record Key(int node, long time) {
	}

	/** The catalogue as read; a test may change it (e.g. options.disablePayments). */
	public final JsonObject catalogue;
	private final Map<Integer, JsonObject> items = new HashMap<>();
	private final Map<String, Key> keys = new HashMap<>();
	// the app's STREAM_ONLINE_KEY (NeomultApplication's constants)
	private final String streamKey = System.getProperty("contentserver.streamKey", "YOUR_STREAM_ONLINE_KEY");
	private HttpServer http;

	public ContentServer(String cataloguePath) throws IOException {
		catalogue = JsonParser.parseString(Files.readString(Path.of(cataloguePath))).getAsJsonObject();
		for (String list : new String[] {"tree", "content"}) {
			for (JsonElement e : catalogue.getAsJsonArray(list)) {
				items.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
			}
		}
	}

	/** Args: [port] (default: any free one). The catalogue path is -Dcontentserver.catalogue. */
	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(System.getProperty("contentserver.catalogue", "stubs/catalogue.json"));
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Content server on http://127.0.0.1:" + port
				+ "; point the app at it with -Dneomult.server=http://127.0.0.1:" + port);
	}

	/** Starts listening on 127.0.0.1:port (0: any free port) and returns the bound port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/video/v2/jsonrpc", x -> rpc(x, false));
		http.createContext("/platform/v1/jsonRpc", x -> rpc(x, true));
		http.createContext("/video/v1/downloadImage", this::image);
		http.createContext("/apps/", this::image);
		http.createContext("/media/", this::movie);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void rpc(HttpExchange x, boolean ads) throws IOException {
		JsonElement request = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), UTF_8));
		String base = "http://" + x.getRequestHeaders().getFirst("Host");
		JsonElement response;
		if (request.isJsonArray()) {
			JsonArray answers = new JsonArray();
			for (JsonElement call : request.getAsJsonArray()) {
				answers.add(answer(call.getAsJsonObject(), ads, base));
			}
			response = answers;
		} else {
			response = answer(request.getAsJsonObject(), ads, base);
		}
		// non-ASCII as \\u escapes: the client decodes each read chunk on its own
		StringBuilder body = new StringBuilder();
		for (char c : response.toString().toCharArray()) {
			body.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		send(x, 200, "application/json", body.toString().getBytes(UTF_8));
	}

	private synchronized JsonObject answer(JsonObject call, boolean ads, String base) {
		JsonObject p = call.has("params") ? call.getAsJsonObject("params") : new JsonObject();
		String method = call.get("method").getAsString();
		JsonObject answer = new JsonObject();
		answer.addProperty("jsonrpc", "2.0");
		answer.add("id", call.get("id"));
		try {
			JsonElement result = ads ? ("getAdServicesDistribution".equals(method) ? catalogue.get("adsSettings") : null)
					: switch (method) {
						case "itemsList" -> itemsList(p);
						case "adsList" -> adsList(base);
						case "itemsDownload" -> itemsDownload(p, base);
						case "paymentVerify" -> paymentVerify(p);
						case "checkAndroindSubscribe" -> subscription(p);
						default -> null;
					};
			answer.add(result != null ? "result" : "error", result != null ? result : error(-32601, "Method not found: " + method).get("error"));
		} catch (RuntimeException e) {
			answer.add("error", error(-32602, "Invalid params: " + e).get("error"));
		}
		return answer;
	}

	/** Items changed after the client's lastItemVersion. */
	private JsonObject itemsList(JsonObject p) {
		int last = Integer.parseInt(str(p, "lastItemVersion", "0"));
		int newest = 0;
		JsonObject r = new JsonObject();
		for (String list : new String[] {"tree", "content"}) {
			JsonArray changed = new JsonArray();
			for (JsonElement e : catalogue.getAsJsonArray(list)) {
				int version = e.getAsJsonObject().get("version").getAsInt();
				newest = Math.max(newest, version);
				if (version > last) {
					changed.add(e);
				}
			}
			r.add(list, changed);
		}
		r.addProperty("lastItemVersion", newest);
		r.add("deleted", new JsonArray());
		r.add("options", catalogue.get("options"));
		return r;
	}

	private JsonObject adsList(String base) {
		JsonArray ads = new JsonArray();
		for (JsonElement e : catalogue.getAsJsonArray("ads")) {
			JsonObject app = e.getAsJsonObject().deepCopy();
			app.addProperty("imageUrl", base + app.get("imageUrl").getAsString());
			ads.add(app);
		}
		JsonObject r = new JsonObject();
		r.add("ads", ads);
		return r;
	}

	/** A URL for "free" on a free item, a key issued for the item, an ancestor or an active
	 * subscription, or the stream key over http; error 15005 for any other key. */
	private JsonObject itemsDownload(JsonObject p, String base) {
		String id = str(p, "itemId", "0"), name = str(p, "contentName", "movie"), key = str(p, "key", null);
		JsonObject item = items.get(Integer.valueOf(id));
		if (item == null || !item.has("content") || !item.getAsJsonObject("content").has(name)) {
			return error(20001, "No such content");
		}
		Key issued = key == null ? null : keys.get(key);
		boolean allowed = "free".equals(key) && item.getAsJsonObject("paymentInfo").get("free").getAsBoolean()
				|| streamKey.equals(key) && "http".equals(str(p, "protocol", ""))
				|| issued != null && "subscription".equals(str(items.get(issued.node), "type", ""))
						&& System.currentTimeMillis() < issued.time + MONTH;
		for (JsonObject i = item; i != null && issued != null && !allowed; i = items.get(i.get("parent").getAsInt())) {
			allowed = i.get("id").getAsInt() == issued.node;
		}
		if (!allowed) {
			return error(15005, "Wrong key");
		}
		JsonObject r = new JsonObject();
		r.addProperty("url", base + "/media/" + name + "/" + id + ".mp4");
		r.addProperty("md5", "");
		return r;
	}

	/** Issues a key when the signed data's productId is the node's Google Play id (developerPayload
	 * is the node id) and payments are enabled; an empty key otherwise. */
	private JsonObject paymentVerify(JsonObject p) {
		JsonObject r = new JsonObject();
		String key = "";
		try {
			JsonObject payload = JsonParser.parseString(str(p, "payload", "")).getAsJsonObject();
			JsonObject data = JsonParser.parseString(payload.get("signeddata").getAsString()).getAsJsonObject();
			String sku = data.get("productId").getAsString();
			int node = Integer.parseInt(data.get("developerPayload").getAsString());
			r.addProperty("internalProductId", node);
			r.addProperty("externalProductId", sku);
			JsonObject googleplay = items.containsKey(node) ? items.get(node).getAsJsonObject("paymentInfo").getAsJsonObject("googleplay") : null;
			if (googleplay != null && sku.equals(googleplay.get("id").getAsString())
					&& catalogue.getAsJsonObject("options").get("disablePayments").getAsInt() == 0) {
				key = UUID.randomUUID().toString();
				keys.put(key, new Key(node, System.currentTimeMillis()));
			}
		} catch (RuntimeException e) {
			System.err.println("paymentVerify: bad payload " + p);
		}
		r.addProperty("key", key);
		return r;
	}

	private JsonObject subscription(JsonObject p) {
		Key issued = keys.get(str(p, "key", ""));
		boolean subscribed = issued != null && "subscription".equals(str(items.get(issued.node), "type", ""));
		JsonObject r = new JsonObject();
		r.addProperty("active", subscribed && System.currentTimeMillis() < issued.time + MONTH);
		r.addProperty("time_start_mc", subscribed ? issued.time : 0);
		r.addProperty("time_end_mc", subscribed ? issued.time + MONTH : 0);
		return r;
	}

	/** A solid-colour PNG per image name and item (downloadImage), or per promoted app's file. */
	private void image(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), name = path;
		boolean known = catalogue.getAsJsonArray("ads").asList().stream()
				.anyMatch(a -> path.equals(a.getAsJsonObject().get("imageUrl").getAsString()));
		if (!path.startsWith("/apps/")) {
			Map<String, String> q = new HashMap<>();
			for (String kv : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
				q.put(kv.substring(0, kv.indexOf('=') + 1), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
			}
			name = q.get("name=") + "/" + q.get("itemId=");
			known = q.get("name=") != null && q.get("itemId=") != null && q.get("itemId=").matches("\\d+")
					&& items.containsKey(Integer.valueOf(q.get("itemId=")));
		}
		if (!known) {
			send(x, 404, "text/plain", "No such image".getBytes(UTF_8));
			return;
		}
		// Each image is a generated 64×64 square of one colour rather than real artwork.
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// a Fibonacci hash of the name, so that neighbouring item ids get clearly different hues
		g.setColor(Color.getHSBColor(((name.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.6f, 0.9f));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(x, 200, "image/png", png.toByteArray());
	}

	/** /media/<contentName>/<id>.mp4: the size the catalogue gives, with Range (206). */
	private void movie(HttpExchange x) throws IOException {
		String[] seg = x.getRequestURI().getPath().split("/");
		JsonObject item = seg.length == 4 && seg[3].matches("\\d+\\.mp4") ? items.get(Integer.valueOf(seg[3].replace(".mp4", ""))) : null;
		JsonObject entry = item == null || !item.has("content") ? null : item.getAsJsonObject("content").getAsJsonObject(seg[2]);
		if (entry == null) {
			send(x, 404, "text/plain", "No such movie".getBytes(UTF_8));
			return;
		}
		int size = entry.getAsJsonObject("protocols").getAsJsonObject("http").get("size").getAsInt(), from = 0, to = size - 1;
		String range = x.getRequestHeaders().getFirst("Range");
		boolean ranged = range != null && range.matches("bytes=\\d+-\\d*");
		if (ranged) {
			String[] r = range.substring(6).split("-");
			from = Integer.parseInt(r[0]);
			to = r.length > 1 ? Math.min(to, Integer.parseInt(r[1])) : to;
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + size);
				send(x, 416, "text/plain", new byte[0]);
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		// The body is generated bytes, each its offset mod 251, rather than a playable movie; only
		// its length and its Range answers follow the catalogue's http size.
		byte[] body = new byte[to - from + 1];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) ((from + i) % 251);
		}
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(x, ranged ? 206 : 200, "video/mp4", body);
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject(), r = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		r.add("error", error);
		return r;
	}

	private static String str(JsonObject o, String name, String fallback) {
		return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : fallback;
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
