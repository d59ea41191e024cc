/*
 * Stand-in for the app's HTTP server, which can't be had: a small working server on 127.0.0.1
 * that keeps its data in memory, seeded from backend-data.txt, and computes every answer from
 * the request and that data. Pages are version_1/<name>.aspx as the app asks for them; each
 * answer is one line, {"Table":[rows]}. SetOrderState is the dispatch side (a driver assigned,
 * a ride done, an order cancelled), which the app itself has no screen for. Any path ending in
 * Service or Customer serves that agreement page.
 */
package qtec.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {

	/** Riders within this distance of the asked point are "around" it. */
	public static final double RIDER_RADIUS_M = 3000;
	public static final int PAGE_SIZE = 10;

	public String version;
	public String acc;
	private final Map<String, String[]> customers = new HashMap<>();   // phone -> id, CHP, signed
	private final List<String[]> locates = new ArrayList<>();          // id, parent, name, x, y
	private final List<String[]> riders = new ArrayList<>();           // id, x, y
	private final Map<String, String> fares = new HashMap<>();         // "from|to" -> cost
	private final List<String[]> miles = new ArrayList<>();            // nid, customer, cash, indate, memo
	public final List<Map<String, String>> orders = new ArrayList<>(); // as stored, with "date"
	public final List<Map<String, String>> requests = new ArrayList<>(); // parameters and the page ("aspx"), in order
	private HttpServer server;

	public Backend() throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Backend.class.getResourceAsStream("/backend-data.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.startsWith("#") || line.trim().isEmpty()) continue;
				String[] f = line.split("\\|");
				switch (f[0]) {
					case "version": version = f[1]; acc = f[2]; break;
					case "customer": customers.put(f[1], new String[]{f[2], f[3], f[4]}); break;
					case "locate": locates.add(new String[]{f[1], f[2], f[3], f[4], f[5]}); break;
					case "rider": riders.add(new String[]{f[1], f[2], f[3]}); break;
					case "fare": fares.put(f[1] + "|" + f[2], f[3]); fares.put(f[2] + "|" + f[1], f[3]); break;
					case "mile": miles.add(new String[]{String.valueOf(miles.size() + 1), f[1], f[2], f[3], f[4]}); break;
				}
			}
		}
	}

	/** Starts serving on 127.0.0.1 at a free port; returns the address the app's setting takes. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Marks a customer's terms as signed or not (the sign screen itself sends nothing). */
	public synchronized void setSigned(String phone, boolean signed) {
		customers.get(phone)[2] = signed ? "1" : "0";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body;
		if (path.endsWith("/Service") || path.endsWith("/Customer")) {
			body = "<html><body><h3>" + (path.endsWith("/Service") ? "서비스 이용약관" : "개인 정보 취급 방침")
					+ "</h3><p>대리운전 호출 서비스의 약관입니다.</p></body></html>";
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		} else {
			String query = ex.getRequestURI().getRawQuery();
			if ("POST".equals(ex.getRequestMethod()))
				query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String page = path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
			Map<String, String> p = parse(query);
			JSONArray table;
			synchronized (this) {
				p.put("aspx", page);
				requests.add(p);
				table = answer(page, p);
			}
			if (table == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			body = "{\"Table\":" + table + "}\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> p = new HashMap<>();
		if (query == null) return p;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static JSONObject row(Object... kv) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONArray answer(String page, Map<String, String> p) {
		JSONArray t = new JSONArray();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		switch (page) {
			case "GetAppVersion":
				t.put(row("VERSION", version, "ACC", Double.parseDouble(acc)));
				return t;
			case "GetCustomerIDByHP": {
				String[] c = customers.get(p.get("phone"));
				if (c != null) t.put(row("EXCUSTOMERID", Integer.parseInt(c[0]), "CHP", c[1]));
				return t;
			}
			case "TermSignCheck":
				for (String[] c : customers.values())
					if (c[0].equals(p.get("customerid"))) t.put(row("STATE", c[2]));
				return t;
			case "OrderList":
			case "GetOrderStateAll":
				for (Map<String, String> o : orders) {
					if (!o.get("customerid").equals(p.get("customerid")) || !o.get("date").equals(today)) continue;
					t.put(page.equals("OrderList")
							? row("OrderID", Integer.parseInt(o.get("orderid")), "SMemo", o.get("smemo"), "DMemo", o.get("dmemo"),
									"Cost", o.get("cost"), "State", o.get("state"), "CallTime", o.get("time"))
							: row("orderid", Integer.parseInt(o.get("orderid")), "state", Integer.parseInt(o.get("state")),
									"smemo", o.get("smemo"), "dmemo", o.get("dmemo")));
				}
				return t;
			case "OrderInsert":
			case "ie_OrderInsert2": {
				Map<String, String> o = new HashMap<>(p);
				o.remove("aspx");
				if (!o.containsKey("callcount")) o.put("callcount", p.get("count"));
				o.put("orderid", String.valueOf(orders.size() + 1));
				o.put("state", "2");
				o.put("date", today);
				o.put("time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
				String cost = fares.get(o.get("smemo") + "|" + o.get("dmemo"));
				o.put("cost", cost == null ? "0" : cost);
				orders.add(o);
				t.put(row("OrderID", Integer.parseInt(o.get("orderid")), "State", "2"));
				return t;
			}
			case "SetOrderState":
				for (Map<String, String> o : orders)
					if (o.get("orderid").equals(p.get("orderid"))) {
						o.put("state", p.get("state"));
						t.put(row("orderid", Integer.parseInt(o.get("orderid")), "state", Integer.parseInt(o.get("state"))));
					}
				return t;
			case "GetLocateLev0":
			case "GetLocateLev1":
			case "GetLocateLev2": {
				String parent = page.equals("GetLocateLev0") ? "0" : p.get("parentid");
				for (String[] l : locates)
					if (l[1].equals(parent))
						t.put(row("LOCATEID", Integer.parseInt(l[0]), "NAME", l[2], "XPOS", l[3], "YPOS", l[4]));
				return t;
			}
			case "FindArroundRider": {
				double x = Integer.parseInt(p.get("xpos")) / 1e6, y = Integer.parseInt(p.get("ypos")) / 1e6;
				for (String[] r : riders) {
					double rx = Integer.parseInt(r[1]) / 1e6, ry = Integer.parseInt(r[2]) / 1e6;
					double dx = Math.toRadians(rx - x) * Math.cos(Math.toRadians((ry + y) / 2)), dy = Math.toRadians(ry - y);
					if (6371000 * Math.sqrt(dx * dx + dy * dy) <= RIDER_RADIUS_M)
						t.put(row("riderid", r[0], "xpos", Integer.parseInt(r[1]), "ypos", Integer.parseInt(r[2])));
				}
				return t;
			}
			case "FindCostTable": {
				String cost = fares.get(p.get("saddr") + "|" + p.get("daddr"));
				if (cost != null) t.put(row("Cost", cost));
				return t;
			}
			case "FindMileCash": {
				int total = 0, count = 0;
				for (String[] m : miles)
					if (m[1].equals(p.get("customerid"))) {
						total += Integer.parseInt(m[2]);
						count++;
					}
				t.put(row("TotalMile", String.valueOf(total), "TotalCount", String.valueOf(count)));
				return t;
			}
			case "ie_FindMileListNID": {
				List<String[]> mine = new ArrayList<>();
				for (String[] m : miles)
					if (m[1].equals(p.get("customerid"))) mine.add(0, m);   // newest first
				int from = (Integer.parseInt(p.get("page")) - 1) * PAGE_SIZE;
				for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, mine.size()); i++) {
					String[] m = mine.get(i);
					t.put(row("Cash", m[2], "Indate", m[3], "Memo", m[4], "NID", m[0]));
				}
				return t;
			}
			case "ie_FindMileListDel": {
				boolean deleted = miles.removeIf(m -> m[0].equals(p.get("nid")) && m[1].equals(p.get("customerid")));
				t.put(row("RETURN", deleted ? "1@삭제되었습니다." : "0@삭제할 내역이 없습니다."));
				return t;
			}
			case "CallLog":
				t.put(row("RETURN", "1"));
				return t;
		}
		return null;
	}
}
