/*
 * Stand-in for tests and the start command, not part of the app: a loopback HTTP stand-in of the
 * PDF service the app posts its invoices to (PdfInvoiceGenerator). It takes the app's form POST
 * (data=<html>&format=Letter, URL-encoded) on /pdf and answers application/pdf rendered from that
 * HTML with openhtmltopdf-pdfbox (jsoup parses the HTML, so sloppy markup renders); a failure
 * answers an HTTP error, any other path answers 404.
 *
 * Started by StandIns.start(Context) (src/test/java/com/obtanor/atworkseries/StandIns.java), which
 * sets the app's pdf_service_url setting to url(). Start command (runs the app with it):
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.obtanor.atworkseries.standin;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PdfServiceStandIn {

	private final HttpServer server;

	/** Listens on a free loopback port. */
	public PdfServiceStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pdf", this::handle);
		server.start();
	}

	/** The address the app posts to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pdf";
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/pdf";
		byte[] reply;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("POST only");
			}
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			String html = form.get("data");
			if (html == null || html.trim().isEmpty()) {
				throw new IllegalArgumentException("no data");
			}
			reply = render(html, "Letter".equalsIgnoreCase(form.get("format")));
		} catch (Exception e) {
			status = e instanceof IllegalArgumentException ? 400 : 500;
			type = "text/plain";
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static byte[] render(String html, boolean letter) throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.useFastMode();
		if (letter) {
			builder.useDefaultPageSize(PdfRendererBuilder.PAGE_SIZE_LETTER_WIDTH, PdfRendererBuilder.PAGE_SIZE_LETTER_HEIGHT,
					PdfRendererBuilder.PAGE_SIZE_LETTER_UNITS);
		}
		builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), null);
		builder.toStream(pdf);
		builder.run();
		return pdf.toByteArray();
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
