// Stand-in for the game's online services (OTG) hub, domain and gateway, an outside server that
// cannot be reached here: a small HTTP server on this machine. It lists itself as the domain, logs
// in with a sign-in access token (/login) or a test user (/xlogin), and stores the gifts that the
// gateway's inventory PUT sends.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtgServer {
	private final HttpServer mServer;
	private final String mTitleId;
	private final String mDomainId;
	private final SigninServer mSignin;
	/** Session token to the player it belongs to. */
	private final Map<String, String> mSessions = new HashMap<String, String>();
	/** Player to the gifts stored in the player's inventory. */
	private final Map<String, List<String>> mGifts = new HashMap<String, List<String>>();

	/** The sign-in stand-in checks the access tokens that /login is given. */
	public OtgServer(String titleId, String domainId, SigninServer signin) throws IOException {
		mTitleId = titleId;
		mDomainId = domainId;
		mSignin = signin;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/titles/", this::domains);
		mServer.createContext("/login/", this::login);
		mServer.createContext("/xlogin/", this::login);
		mServer.createContext("/gateway/", this::inventory);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The gifts stored for a player so far, as the JSON each PUT sent. */
	public synchronized List<String> gifts(String player) {
		List<String> gifts = mGifts.get(player);
		return gifts == null ? new ArrayList<String>() : new ArrayList<String>(gifts);
	}

	private void domains(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/titles/" + mTitleId + "/domains")) {
			SigninServer.send(exchange, 404, "[]");
			return;
		}
		try {
			JSONObject domain = new JSONObject().put("id", mDomainId).put("auth", url());
			SigninServer.send(exchange, 200, new JSONArray().put(domain).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private synchronized void login(HttpExchange exchange) throws IOException {
		Map<String, String> query = SigninServer.query(exchange.getRequestURI().getRawQuery());
		String player;
		if (exchange.getRequestURI().getPath().startsWith("/login/")) {
			player = "psn-token".equals(query.get("provider")) && query.get("code") != null ? mSignin.onlineIdOf(query.get("code")) : null;
		} else {
			player = query.get("user");
		}
		if (player == null) {
			SigninServer.send(exchange, 401, "{\"error\":\"login refused\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		mSessions.put(token, player);
		try {
			JSONObject config = new JSONObject().put("gateway", url() + "/gateway");
			SigninServer.send(exchange, 200, new JSONObject().put("config", config).put("token", token).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** PUT /gateway/{title}/~user:{player}/inventory/~metadata:{slot} */
	private synchronized void inventory(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String token = SigninServer.bearer(exchange);
		String body = SigninServer.readBody(exchange);
		if (token == null || !mSessions.containsKey(token)) {
			SigninServer.send(exchange, 401, "{\"error\":\"not logged in\"}");
		} else if (!"PUT".equals(exchange.getRequestMethod()) || path.length != 6 || !path[2].equals(mTitleId)
				|| !path[3].startsWith("~user:") || !"inventory".equals(path[4]) || !path[5].startsWith("~metadata:")) {
			SigninServer.send(exchange, 404, "{\"error\":\"not found\"}");
		} else {
			String player = path[3].substring("~user:".length());
			if (!mGifts.containsKey(player)) {
				mGifts.put(player, new ArrayList<String>());
			}
			mGifts.get(player).add(body);
			SigninServer.send(exchange, 200, "{\"slot\":\"" + path[5].substring("~metadata:".length()) + "\"}");
		}
	}
}
