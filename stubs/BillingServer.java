/*
 * Billing server stand-in. The real billing service can't be had here, so this plain HTTP
 * server answers SDKActivity's requests on the paths that the shipped deploymentFile.xml
 * names, in the form SDKActivity reads. It keeps its purchases in memory, answers every
 * purchase unpaid (pending) and marks one paid only through a test's own markPaid call.
 *
 * Run: java stubs/BillingServer.java [port] [method] [messages]
 *      (defaults 8080, "HTTP Direct", 1; method "HTTP Direct", "HTTP Online" or "SMS";
 *      messages: the texts an SMS purchase takes)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingServer {

	private final HttpServer server;
	private final String method;
	private final int messages;
	private final Set<Integer> issued = new HashSet<>();
	private final Set<Integer> paid = new HashSet<>();
	private final List<String> received = new ArrayList<>();
	private int lastPurchaseID = 0;
	private int lastRefID = 0;

	public BillingServer(int port, String method, int messages) throws IOException {
		this.method = method;
		this.messages = messages;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String method = args.length > 1 ? args[1] : "HTTP Direct";
		int messages = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		BillingServer server = new BillingServer(port, method, messages);
		System.out.println("billing server stand-in: " + server.url() + " (" + method + ")");
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** A test's own call: the next authentication of this purchase answers paid. */
	public synchronized void markPaid(int purchaseID) {
		paid.add(purchaseID);
	}

	/** What it was sent, path and query, one entry a request. */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = path + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8));
		received.add(request);
		System.out.println("received: " + request);
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		String body;
		String type = "text/xml";
		switch (path) {
			case "/purchaseRequest": body = purchaseRequest(params); break;
			case "/directBill": body = directBill(params); break;
			case "/authenticatePurchase": body = authenticate(params); break;
			case "/purchaseUpdate": body = ""; break;
			case "/tnc": body = "<html><body>Terms and conditions of sale.</body></html>"; type = "text/html"; break;
			case "/online": body = "<html><body>Pay online for purchase " + params.get("purchaseid") + ".</body></html>"; type = "text/html"; break;
			default: exchange.sendResponseHeaders(404, -1); exchange.close(); return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String purchaseRequest(Map<String, String> params) {
		String price = params.get("price");
		if (price == null) {
			return "<PurchaseRequestResponse ResultID=\"0\"></PurchaseRequestResponse>";
		}
		int purchaseID = ++lastPurchaseID;
		issued.add(purchaseID);
		if (Double.parseDouble(price) == 0) {
			return "<PurchaseRequestResponse ResultID=\"1\" Required=\"false\" PurchaseID=\"" + purchaseID + "\"></PurchaseRequestResponse>";
		}
		StringBuilder xml = new StringBuilder("<PurchaseRequestResponse ResultID=\"1\" Required=\"true\" PurchaseID=\"")
				.append(purchaseID).append("\" BillOptionID=\"1\" Method=\"").append(method).append("\">")
				.append("<DisplayText>Buy ").append(params.get("ordertitle")).append(" for ")
				.append(price).append(' ').append(params.get("currency")).append("?</DisplayText>");
		if (params.get("sak") == null) {
			xml.append("<SAK>SAK-").append(purchaseID).append("</SAK>");
		}
		xml.append("<TnCLink>").append(url()).append("tnc</TnCLink>");
		switch (method) {
			case "HTTP Direct":
				xml.append("<DirectBillURL>").append(url()).append("directBill?purchaseid=").append(purchaseID).append("</DirectBillURL>");
				break;
			case "HTTP Online":
				xml.append("<OnlineBillURL>").append(url()).append("online?purchaseid=").append(purchaseID).append("</OnlineBillURL>");
				break;
			case "SMS":
				xml.append("<DestAddress>50505</DestAddress><NumMessages>").append(messages)
						.append("</NumMessages><SMSMessage>BUY ").append(purchaseID).append("</SMSMessage>");
				break;
			default:
				break;
		}
		return xml.append("</PurchaseRequestResponse>").toString();
	}

	private String directBill(Map<String, String> params) {
		if (!issued.contains(purchaseID(params))) {
			return "<DirectBillResponse ResultID=\"-1\"></DirectBillResponse>";
		}
		return "<DirectBillResponse ResultID=\"1\" RefID=\"" + (++lastRefID) + "\"></DirectBillResponse>";
	}

	private String authenticate(Map<String, String> params) {
		int purchaseID = purchaseID(params);
		if (!issued.contains(purchaseID)) {
			return "<AuthenticatePurchaseResponse ResultID=\"-1\"></AuthenticatePurchaseResponse>";
		}
		if (paid.contains(purchaseID)) {
			return "<AuthenticatePurchaseResponse ResultID=\"2\"><DisplayText>Purchase " + purchaseID
					+ " is paid. Thank you.</DisplayText></AuthenticatePurchaseResponse>";
		}
		return "<AuthenticatePurchaseResponse ResultID=\"0\"></AuthenticatePurchaseResponse>";
	}

	private static int purchaseID(Map<String, String> params) {
		String id = params.get("purchaseid");
		return id == null ? 0 : Integer.parseInt(id);
	}
}
