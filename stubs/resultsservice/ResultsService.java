/*
 * Stand-in for the lottery results web service that the app asks, which can't be had here. It serves
 * /svc/gettop and /svc/getresult on localhost, answering from the draws in stubs/draws.txt.
 * Run alone: java stubs/resultsservice/ResultsService.java [port]
 */
package resultsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultsService {

	/** Lottery code to its draws, newest first, each as {drawNo}@{date}@{highlights}-{numbers}[@{image}]. */
	private final Map<String, List<String>> draws = new HashMap<String, List<String>>();
	private final HttpServer server;
	/** Path and query of the last request, for tests. */
	public volatile String lastRequest;

	public ResultsService(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/draws.txt"))) {
			String[] codeDraw = line.trim().split(" +", 2);
			if (codeDraw.length == 2 && !line.startsWith("#"))
				draws.computeIfAbsent(codeDraw[0], k -> new ArrayList<String>()).add(codeDraw[1]);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/svc/", this::handle);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String rawQuery = exchange.getRequestURI().getRawQuery();
		lastRequest = exchange.getRequestURI().getRawPath() + "?" + rawQuery;
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		byte[] body = answer(exchange.getRequestURI().getPath(), query).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> query) {
		List<String> lottery = draws.get(query.get("lt"));
		if (lottery == null)
			return "ERROR";
		if (path.equals("/svc/gettop"))
			return lottery.size() < 3 ? "NORESULTS" : String.join("~", lottery.subList(0, 3));
		String number = query.get("ltno"), date = query.get("ltdt");
		if (!path.equals("/svc/getresult") || (number == null) == (date == null))
			return "ERROR";
		for (String draw : lottery) {
			String[] segments = draw.split("@");
			if (segments[0].equals(number) || segments[1].equals(date))
				return draw;
		}
		return "NORESULTS";
	}

	public static void main(String[] args) throws IOException {
		ResultsService service = new ResultsService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Results service stand-in at " + service.url());
	}
}
