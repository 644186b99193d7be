// Stands in for the remote servers the app names: the URL table (rcus.adhost.example), the ads/update config
// (mobile.adhost.example) and the game's server (social.adhost.example:8090), reached as the JVM's http proxy.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteServer {
	private static final Charset GBK = Charset.forName("GBK");
	/** The props the app knows: price in DQB cents, discount, exchange price in coins (0 = not exchangeable). */
	private static final String[] PROP_IDS = {"100001", "100002", "100003", "110104", "110105", "110110", "110111", "110112"};
	private static final int[] PROP_PRICES = {100, 1000, 200, 100, 100, 20, 800, 100};
	private static final double[] PROP_DISCOUNTS = {1, 0.8, 1, 1, 1, 1, 1, 1};
	private static final int[] PROP_EX_PRICES = {1000, 0, 1500, 10000, 0, 0, 0, 0};
	/** What the lucky box (110112) may hold; "" is nothing. */
	private static final String[] PRIZES = {"100001", "100003", "110104", "110105", "110110", "110111", ""};
	private static final long EXCHANGE_INTERVAL = 3600000L;
	private static final int SIGN_ON_COINS = 20;
	private static final String SOCIAL = "http://social.adhost.example:8090/";
	private static final String ADS_DEFAULT = """
			{"enable_game_page_adview":true,"enable_result_page_adview":false,"adview_hide_tick":300000,
			"adview_hide_interval":5,"adview_tips":"","enable_welviro_ads":true,"enable_welviro_jctj":false,"enable_push":true,
			"adview_nodes":[{"ad_type":"admob","ad_id":"standin-admob-banner","ad_weight":2},
				{"ad_type":"inmobi","ad_id":"standin-inmobi-banner","ad_weight":1}],
			"adview_ex_nodes":[{"ad_type":"admob","ad_id":"standin-admob-banner-ex","ad_weight":1}],
			"ad_push_nodes":[{"ad_type":"kuguo","ad_param1":"standin-kuguo","ad_weight":1}],
			"ad_interstitial_nodes":[{"ad_type":"admob","ad_param1":"standin-admob-interstitial","ad_weight":2},
				{"ad_type":"inmobi","ad_param1":"standin-inmobi-interstitial","ad_weight":1}]}""";

	private static RemoteServer sInstance = null;

	/** The URL table served as config_rcus (K_RCU_* keys). */
	public final Map<String, String> mUrls = new ConcurrentHashMap<String, String>();
	/** The ads/update config served as app_ads. */
	public volatile JSONObject mAds;
	/** Feedback received by fankui.php, one map of its decoded params each. */
	public final List<Map<String, String>> mFeedback = new CopyOnWriteArrayList<Map<String, String>>();
	/** The newest horn message. */
	public volatile String mHorn;
	public volatile Random mRandom;
	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, Integer> mScores = new HashMap<String, Integer>();
	private final HttpServer mServer;

	private static class Account {
		final String mEmail;
		String mPass, mNick, mTel = "", mSignDay = "";
		long mDqb;
		int mATotal, mAWin, mPWin, mPLose;
		final Map<String, Integer> mProps = new HashMap<String, Integer>();
		final Map<String, Long> mExchangeTicks = new HashMap<String, Long>();
		final Map<Integer, Integer> mTimes = new HashMap<Integer, Integer>();

		Account(String email, String pass, String nick) {
			mEmail = email;
			mPass = pass;
			mNick = nick;
		}
		int num(String id) {
			return mProps.getOrDefault(id, 0);
		}
		void add(String id, int n) {
			mProps.put(id, num(id) + n);
		}
	}

	private RemoteServer() throws IOException {
		reset();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18090)), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static synchronized RemoteServer start() {
		if (sInstance == null) {
			try {
				sInstance = new RemoteServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mServer.stop(0);
			sInstance = null;
		}
	}

	/** Back to the start state: the app's default URLs, the default ads config, no accounts, scores or messages. */
	public synchronized void reset() {
		mUrls.clear();
		String[][] urls = {{"K_RCU_ADS", "http://mobile.adhost.example/app_ads"},
				{"K_RCU_ADS_TEST", "http://mobile.adhost.example/app_ads/test"},
				{"K_RCU_REQUEST_PUSH", "http://mobile.adhost.example/app_push/request_push.php"},
				{"K_RCU_MQTT", "mqtt.adhost.example"},
				{"K_RCU_MAIN_HEADER", "http://mobile.adhost.example/app_about/ads.html"},
				{"K_RCU_NOADS", "http://mobile.adhost.example/app_noads"},
				{"K_RCU_RECOMMAND", "http://mobile.adhost.example/app_recommand"},
				{"K_RCU_SOCIAL", SOCIAL},
				{"K_RCU_PAYMENT_NOTIFY_URL", SOCIAL + "as/notify_url.php"},
				{"K_RCU_PAYMENT_NOTIFY_URL_TENPAY", SOCIAL + "tp/payNotifyUrl.php"},
				{"K_RCU_AD_INTERSTITIAL", "http://mobile.adhost.example/app_admob_interstitial"}};
		for (String[] u : urls) {
			mUrls.put(u[0], u[1]);
		}
		try {
			mAds = new JSONObject(ADS_DEFAULT);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mFeedback.clear();
		mHorn = "";
		mRandom = new Random();
		mAccounts.clear();
		mScores.clear();
	}

	/** Adds an account as userRegist.php does; md5Pass is the MD5 hex of the password. */
	public synchronized void addAccount(String email, String md5Pass, String nick) {
		mAccounts.put(email, new Account(email, md5Pass, nick));
	}

	public synchronized void setDqb(String email, double dqb) {
		mAccounts.get(email).mDqb = Math.round(dqb * 100);
	}

	public synchronized void setPropNum(String email, String propId, int num) {
		mAccounts.get(email).mProps.put(propId, num);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost();
		Map<String, String> q = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String kv : uri.getRawQuery().split("&")) {
				int i = kv.indexOf('=');
				q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
			}
		}
		String body = null;
		try {
			body = answer(host.toLowerCase(), uri.getPath(), q);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String answer(String host, String path, Map<String, String> q) throws JSONException {
		if (host.equals("rcus.adhost.example") && path.equals("/config_rcus")) {
			return hex(new JSONObject(mUrls).toString());
		} else if (host.equals("mobile.adhost.example") && path.equals("/app_ads")) {
			return hex(mAds.toString());
		} else if (host.equals("mobile.adhost.example") && path.equals("/app_recommand")) {
			return hex("{}");
		} else if (host.equals("social.adhost.example")) {
			JSONObject r = social(path.substring(1), q);
			return r == null ? null : r.toString();
		}
		return null;
	}

	/** The game's server: a reply with rtn "0" on success, or an error code; null for an unknown path. */
	private JSONObject social(String api, Map<String, String> q) throws JSONException {
		JSONObject r = new JSONObject();
		String email = p(q, "email");
		Account a = mAccounts.get(email);
		String rtn = auth(a, p(q, "b"));
		boolean ok = rtn.equals("0");
		int i = propIndex(p(q, "propid"));
		int num = toInt(p(q, "num"));
		switch (api) {
		case "userRegist.php":
			rtn = "0";
			for (Account o : mAccounts.values()) {
				if (o.mNick.equals(p(q, "nickname"))) {
					rtn = "11";
				}
			}
			if (a != null) {
				rtn = "23000";
			} else if (rtn.equals("0")) {
				addAccount(email, p(q, "password"), p(q, "nickname"));
			}
			break;
		case "userLogin.php":
			rtn = auth(a, p(q, "password"));
			break;
		case "modifyUserInfo.php":
			if (ok) {
				a.mPass = p(q, "n_b");
				a.mTel = p(q, "n_tel");
			}
			break;
		case "fankui.php": {
			Map<String, String> f = new HashMap<String, String>();
			for (String k : q.keySet()) {
				// The app encodes the feedback text with URLEncoder's default charset.
				f.put(k, dec(q.get(k), k.equals("msg") ? StandardCharsets.UTF_8 : GBK));
			}
			mFeedback.add(f);
			rtn = "0";
			break;
		}
		case "signOn.php":
			if (ok) {
				String day = LocalDate.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault()).toString();
				if (day.equals(a.mSignDay)) {
					rtn = "23000";
				} else {
					a.mSignDay = day;
					r.put("coinadded", String.valueOf(SIGN_ON_COINS));
				}
			}
			break;
		case "props/allPropsInfo.php":
		case "props/allExchangePropsInfo.php": {
			// Without an e-mail the props are listed with their prices only (rtn 3).
			if (email.isEmpty()) {
				rtn = "3";
				a = null;
			} else if (!ok) {
				break;
			}
			JSONArray props = new JSONArray();
			for (int n = 0; n < PROP_IDS.length; n++) {
				JSONObject o = new JSONObject().put("id", PROP_IDS[n]).put("num", String.valueOf(a == null ? 0 : a.num(PROP_IDS[n])));
				if (api.contains("Exchange")) {
					o.put("ex_price", String.valueOf(PROP_EX_PRICES[n]));
				} else {
					o.put("price", String.valueOf(PROP_PRICES[n] / 100.0)).put("discount", String.valueOf(PROP_DISCOUNTS[n]));
					// the sale price only for a discounted prop
					if (PROP_DISCOUNTS[n] != 1)
						o.put("price2", String.valueOf(PROP_PRICES[n] * PROP_DISCOUNTS[n] / 100.0));
				}
				props.put(o);
			}
			r.put("props", props).put("dqcoin", a == null ? 0 : a.mDqb / 100.0).put("msg", "").put("nickname", enc(a == null ? "" : a.mNick));
			break;
		}
		case "props/buyProp.php":
			if (ok) {
				long cost = i < 0 ? 0 : Math.round(num * PROP_PRICES[i] * PROP_DISCOUNTS[i]);
				if (i < 0 || num <= 0) {
					rtn = "1";
				} else if (a.mDqb < cost) {
					rtn = "3";
				} else {
					a.mDqb -= cost;
					a.add(PROP_IDS[i], num);
				}
			}
			break;
		case "props/useProp.php":
			if (ok) {
				if (i < 0 || a.num(PROP_IDS[i]) <= 0) {
					rtn = "1";
					break;
				}
				a.add(PROP_IDS[i], -1);
				if (PROP_IDS[i].equals("110112")) {
					String prize = PRIZES[mRandom.nextInt(PRIZES.length)];
					if (prize.length() > 0) {
						a.add(prize, 1);
					}
					r.put("id", prize);
				} else if (PROP_IDS[i].equals("100003") && q.containsKey("msg")) {
					mHorn = p(q, "msg");
				}
			}
			break;
		case "props/exchangeProp.php":
			if (ok) {
				Long last = i < 0 ? null : a.mExchangeTicks.get(PROP_IDS[i]);
				if (i < 0 || PROP_EX_PRICES[i] <= 0 || num <= 0 || num > 10 || (last != null && System.currentTimeMillis() - last < EXCHANGE_INTERVAL)) {
					rtn = "1";
				} else {
					a.add(PROP_IDS[i], num);
					a.mExchangeTicks.put(PROP_IDS[i], System.currentTimeMillis());
					r.put("interval", String.valueOf(EXCHANGE_INTERVAL));
				}
			}
			break;
		case "competition/queryOpponent.php":
			if (ok) {
				// Every account, ranked by wins, then by fewest losses; r is the caller's own rank.
				List<Account> ranked = new ArrayList<Account>(mAccounts.values());
				ranked.sort(Comparator.comparingInt((Account o) -> -(o.mAWin + o.mPWin))
						.thenComparingInt(o -> o.mATotal - o.mAWin + o.mPLose));
				JSONArray data = new JSONArray();
				for (int n = 0; n < ranked.size(); n++) {
					Account o = ranked.get(n);
					data.put(new JSONObject().put("e", o.mEmail).put("n", enc(o.mNick)).put("m", "").put("n1", o.mATotal)
							.put("s1", o.mAWin).put("f1", o.mATotal - o.mAWin).put("s0", o.mPWin).put("f0", o.mPLose).put("r", n + 1));
				}
				r.put("data", data).put("note", "").put("mb", 100).put("r", ranked.indexOf(a) + 1);
			}
			break;
		case "competition/queryOpponentTime.php": {
			// The opponent's time on the level, else his best on any level, else 0.
			Account o = mAccounts.get(p(q, "hisemail"));
			rtn = o == null ? "1" : "0";
			if (o != null) {
				Integer t = o.mTimes.get(toInt(p(q, "level")));
				r.put("time", t != null ? t : o.mTimes.values().stream().min(Integer::compare).orElse(0));
			}
			break;
		}
		case "competition/qualifyInfo2.php":
			break;
		case "competition/reportResult.php":
			if (ok) {
				// The reporter won when his time is below the opponent's.
				int time = toInt(p(q, "time"));
				boolean win = time < toInt(p(q, "ot"));
				Account o = mAccounts.get(p(q, "oe"));
				a.mATotal++;
				a.mAWin += win ? 1 : 0;
				if (o != null && o != a) {
					o.mPLose += win ? 1 : 0;
					o.mPWin += win ? 0 : 1;
				}
				if (time > 0) {
					a.mTimes.merge(toInt(p(q, "level")), time, Math::min);
				}
			}
			break;
		case "submitScore.php":
			// An empty e-mail is an anonymous player, kept by device id.
			if (email.isEmpty() || ok) {
				String key = email.isEmpty() ? "imei:" + p(q, "imei") : email;
				int best = mScores.merge(key, toInt(p(q, "score")), Math::max);
				long higher = mScores.values().stream().filter(s -> s > best).count();
				r.put("rank", String.valueOf(higher + 1));
				rtn = "0";
			}
			break;
		case "latestHorn.php":
			r.put("msg", enc(mHorn));
			rtn = "0";
			break;
		default:
			return null;
		}
		return r.put("rtn", rtn);
	}

	/** "0" when the account exists and the MD5 password matches, "4" for an unknown e-mail, "2" for a wrong password. */
	private static String auth(Account a, String md5Pass) {
		return a == null ? "4" : a.mPass.equalsIgnoreCase(md5Pass) ? "0" : "2";
	}

	private static int propIndex(String id) {
		for (int i = 0; i < PROP_IDS.length; i++) {
			if (PROP_IDS[i].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String p(Map<String, String> q, String name) {
		return dec(q.getOrDefault(name, ""), GBK);
	}

	private static String dec(String s, Charset cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, GBK);
	}

	/** The config protocol: the hex digits of the UTF-8 bytes of a JSON text. */
	private static String hex(String s) {
		return HexFormat.of().formatHex(s.getBytes(StandardCharsets.UTF_8));
	}
}
