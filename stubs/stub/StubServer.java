package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the SDK calls, which cannot be had here, on this machine (127.0.0.1):
 * - the report server (report.example:28472/mine-server/report): takes MineAgent's JSON report,
 *   keeps it and logs its head and each event, answers "success" for a JSON object;
 * - the push server (/mine-server/push): answers once with the push message put there, and serves
 *   the files put there (/files/NAME), the pushed icon and download;
 * - the pay error report (/pay/report): keeps each report's query.
 */
public class StubServer {

	private final HttpServer server;
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<String> payReports = new ArrayList<String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private String pushMessage;

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mine-server/report", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				try {
					JSONObject report = new JSONObject(body);
					log(report);
					synchronized (StubServer.this) {
						reports.add(report);
					}
					answer(exchange, 200, "success".getBytes("UTF-8"));
				} catch (JSONException e) {
					System.out.println("[stub] report refused, not a JSON object: " + body);
					answer(exchange, 400, "error: not a JSON object".getBytes("UTF-8"));
				}
			}
		});
		server.createContext("/mine-server/push", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String message;
				synchronized (StubServer.this) {
					message = pushMessage == null ? "" : pushMessage;
					pushMessage = null;
				}
				System.out.println("[stub] push asked: " + message);
				answer(exchange, 200, message.getBytes("UTF-8"));
			}
		});
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().substring("/files/".length());
				byte[] data;
				synchronized (StubServer.this) {
					data = files.get(name);
				}
				System.out.println("[stub] file " + name + (data == null ? " not found" : " sent"));
				answer(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
			}
		});
		server.createContext("/pay/report", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				System.out.println("[stub] pay report: " + query);
				synchronized (StubServer.this) {
					payReports.add(query);
				}
				answer(exchange, 200, "ok".getBytes("UTF-8"));
			}
		});
	}

	/** Starts the stub on 127.0.0.1:port (0 takes a free port). */
	public static StubServer start(int port) throws IOException {
		StubServer stub = new StubServer(port);
		stub.server.start();
		System.out.println("[stub] listening on " + stub.url(""));
		return stub;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized List<JSONObject> getReports() {
		return new ArrayList<JSONObject>(reports);
	}

	public synchronized List<String> getPayReports() {
		return new ArrayList<String>(payReports);
	}

	public synchronized void putPush(String message) {
		pushMessage = message;
	}

	public synchronized void putFile(String name, byte[] data) {
		files.put(name, data);
	}

	public void stop() {
		server.stop(0);
	}

	private static void log(JSONObject report) throws JSONException {
		System.out.println("[stub] report head: " + report.optJSONObject("head"));
		JSONArray events = report.optJSONArray("evt");
		for (int i = 0; events != null && i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			StringBuilder map = new StringBuilder();
			Iterator<String> keys = event.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.matches("id|label|duration|ts|packageName")) {
					map.append(key).append('=').append(event.get(key)).append(' ');
				}
			}
			System.out.println("[stub] event id=" + event.get("id") + " label="
					+ event.optString("label") + " duration=" + event.optLong("duration")
					+ " map={" + map.toString().trim() + "}");
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
