// Stand-in for the YouTube Data API v3 and its picture host, which can't be had here:
// an HTTPS server on 127.0.0.1:443 that answers m's two requests from data.json beside it
// and serves the pictures in vi/. The JVM finds it through stubs/hosts and trusts the key
// that the pom makes (see surefire's argLine).
package youtube;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

	static final String DIR = "stubs/youtube/";

	public static HttpsServer start() throws Exception {
		final JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DIR + "data.json").toPath()), "UTF-8"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/youtube/v3/", ex -> {
			try {
				api(ex, data);
			} catch (Exception e) {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			}
		});
		server.createContext("/vi/", ex -> {
			File file = new File(DIR + "vi", new File(ex.getRequestURI().getPath()).getName());
			if (file.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			else send(ex, 404, "text/plain", "Not Found".getBytes("UTF-8"));
		});
		server.start();
		return server;
	}

	// API
	static void api(HttpExchange ex, JSONObject data) throws Exception {
		Uri u = Uri.parse(ex.getRequestURI().toString());
		boolean many = u.getPath().equals("/youtube/v3/playlistItems");
		JSONObject list = data.getJSONObject("playlists").optJSONObject(String.valueOf(u.getQueryParameter(many ? "playlistId" : "id")));
		JSONArray items = new JSONArray();
		JSONObject body = new JSONObject().put("items", items);
		if (!data.getString("key").equals(u.getQueryParameter("key"))) {
			body = error(400, "API key not valid. Please pass a valid API key.");
		} else if (many && list != null) {
			JSONArray all = list.getJSONArray("items");
			// A missing maxResults throws here and the client gets 500, where YouTube defaults it
			// to 5; there is never a nextPageToken or further page.
			int max = Integer.parseInt(u.getQueryParameter("maxResults"));
			for (int i=0; i<Math.min(max, all.length()); i++) items.put(all.get(i));
		} else if (u.getPath().equals("/youtube/v3/playlists")) {
			// The part parameter is ignored: a playlist always comes back with snippet only.
			if (list != null) items.put(new JSONObject().put("snippet", list.get("snippet")));
		} else {
			body = error(404, "Requested entity was not found.");
		}
		send(ex, body.has("error") ? body.getJSONObject("error").getInt("code") : 200, "application/json", body.toString().getBytes("UTF-8"));
	}

	static JSONObject error(int code, String message) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

}
