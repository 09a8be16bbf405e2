/*
 * Answers Dropbox API v2 calls over loopback HTTP, keeping files in a local folder and access
 * tokens only in memory, so each new start forgets every earlier token. It does less than the
 * service: a folder is listed in one page without recursion, revs and times come from the files'
 * modification times on disk, and ids come from paths.
 */
package com.obtanor.atworkseries.standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in of the Dropbox API v2 for the tests and the start command (not part of the app). A loopback
 * HTTP server (com.sun.net.httpserver) answering, in the formats of dropbox-core-sdk 3.1.5, the
 * endpoints the app calls: files/list_folder, files/create_folder, files/delete,
 * users/get_current_account, auth/token/revoke (RPC: JSON body in and out), files/upload and
 * files/download (content: argument in the Dropbox-API-Arg header, download metadata in
 * Dropbox-API-Result), plus oauth2/token, which issues the access tokens the sign-in stand-in hands to
 * the app. Errors are HTTP 409 with the SDK's error JSON; an unknown or revoked token gets 401.
 * Files are kept in a folder on disk, paths matched without regard to case as Dropbox does.
 * Start: {@code DropboxApiStandIn.start(folder)}, then route the SDK's https requests for the
 * *.dropboxapi.com hosts to {@code http://127.0.0.1:<port()>/<same path>} (test StandIns does both).
 */
public final class DropboxApiStandIn {

	public static final String EMAIL = "standin.user@example.com";
	private static final String ACCOUNT_ID = "dbid:AAStandInAccount0000000000000000000";
	private static final String UID = "4242";

	private final File root;
	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private DropboxApiStandIn(File root) throws IOException {
		this.root = root;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "dropbox-api-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Starts the stand-in on a free loopback port, keeping its files in root. */
	public static DropboxApiStandIn start(File root) throws IOException {
		return new DropboxApiStandIn(root);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public File root() {
		return root;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String endpoint = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (endpoint.equals("/oauth2/token")) {
				// Any request to this path gets a fresh token here, with no grant, code or client
				// check, unlike Dropbox's token endpoint, which requires them.
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.add(token);
				json(ex, 200, "{\"access_token\":" + quote(token) + ",\"token_type\":\"bearer\",\"uid\":" + quote(UID)
						+ ",\"account_id\":" + quote(ACCOUNT_ID) + "}");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
			if (token == null || !tokens.contains(token)) {
				json(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
				return;
			}
			String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			Map<String, Object> arg = parse(argHeader != null ? argHeader.getBytes(StandardCharsets.UTF_8) : body);
			String path = arg.get("path") instanceof String ? (String) arg.get("path") : "";
			switch (endpoint) {
				case "/2/users/get_current_account":
					json(ex, 200, account());
					break;
				case "/2/auth/token/revoke":
					tokens.remove(token);
					json(ex, 200, "null");
					break;
				case "/2/files/list_folder":
					// Only the path argument is read, so list options such as recursive are
					// ignored here, while Dropbox honours them.
					listFolder(ex, path);
					break;
				case "/2/files/create_folder":
					createFolder(ex, path);
					break;
				case "/2/files/delete":
					delete(ex, path);
					break;
				case "/2/files/upload":
					upload(ex, path, arg, body);
					break;
				case "/2/files/download":
					download(ex, path, (String) arg.get("rev"));
					break;
				default:
					send(ex, 400, "text/plain; charset=utf-8", ("Unknown API function: " + endpoint).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void listFolder(HttpExchange ex, String path) throws IOException {
		File dir = resolve(path);
		if (!dir.exists()) {
			error(ex, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
		} else if (!dir.isDirectory()) {
			error(ex, "path/not_folder/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_folder\"}}");
		} else {
			StringBuilder entries = new StringBuilder();
			File[] children = dir.listFiles();
			// Oldest first, in the order the files were uploaded.
			Arrays.sort(children, (a, b) -> a.lastModified() != b.lastModified()
					? Long.compare(a.lastModified(), b.lastModified()) : a.compareTo(b));
			for (File child : children) {
				entries.append(entries.length() > 0 ? "," : "").append(metadata(child));
			}
			// has_more is always false and the cursor only names the folder; Dropbox pages long
			// listings and takes its cursors back at list_folder/continue, which this server
			// answers with 400 as an unknown function.
			json(ex, 200, "{\"entries\":[" + entries + "],\"cursor\":" + quote("cursor:" + displayPath(dir))
					+ ",\"has_more\":false}");
		}
	}

	private void createFolder(HttpExchange ex, String path) throws IOException {
		File dir = resolve(path);
		if (dir.exists()) {
			String kind = dir.isDirectory() ? "folder" : "file";
			error(ex, "path/conflict/" + kind + "/", "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\""
					+ kind + "\"}}}");
		} else {
			dir.mkdirs();
			json(ex, 200, metadata(dir));
		}
	}

	private void delete(HttpExchange ex, String path) throws IOException {
		File file = resolve(path);
		if (path.isEmpty() || !file.exists()) {
			error(ex, "path_lookup/not_found/", "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
		} else {
			String meta = metadata(file);
			deleteTree(file);
			json(ex, 200, meta);
		}
	}

	private void upload(HttpExchange ex, String path, Map<String, Object> arg, byte[] body) throws IOException {
		File file = resolve(path);
		Object mode = arg.get("mode");
		String tag = mode instanceof Map ? (String) ((Map<?, ?>) mode).get(".tag") : mode != null ? (String) mode : "add";
		boolean conflict = file.isDirectory();
		if (file.isFile() && !"overwrite".equals(tag)) {
			boolean same = Arrays.equals(Files.readAllBytes(file.toPath()), body);
			conflict = "update".equals(tag) ? !rev(file).equals(((Map<?, ?>) mode).get("update")) : !same;
			if (conflict && Boolean.TRUE.equals(arg.get("autorename"))) {
				file = freeName(file);
				conflict = false;
			} else if (same && !conflict) {
				json(ex, 200, metadata(file));
				return;
			}
		}
		if (conflict) {
			error(ex, "path/conflict/file/", "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},"
					+ "\"upload_session_id\":\"standin\"}");
			return;
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
		json(ex, 200, metadata(file));
	}

	private void download(HttpExchange ex, String path, String rev) throws IOException {
		File file = resolve(path);
		// Only the file's current rev can be downloaded here; an earlier rev gives not_found,
		// while Dropbox serves past revisions of a file.
		if (!file.exists() || (rev != null && file.isFile() && !rev.equals(rev(file)))) {
			error(ex, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
		} else if (!file.isFile()) {
			error(ex, "path/not_file/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_file\"}}");
		} else {
			ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
			send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private String account() {
		return "{\"account_id\":" + quote(ACCOUNT_ID) + ",\"name\":{\"given_name\":\"Stand\",\"surname\":\"In\","
				+ "\"familiar_name\":\"Stand\",\"display_name\":\"Stand In\",\"abbreviated_name\":\"SI\"},\"email\":"
				+ quote(EMAIL) + ",\"email_verified\":true,\"disabled\":false,\"country\":\"US\",\"locale\":\"en\","
				+ "\"referral_link\":\"https://db.tt/standin\",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
				+ "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
	}

	/** FileMetadata or FolderMetadata, ".tag" first as the SDK's polymorphic readers need. */
	private String metadata(File file) {
		String display = displayPath(file);
		// The id here is a hash of the lowercase path, so it changes when a file is moved or
		// renamed, whereas a Dropbox id stays with the file.
		StringBuilder json = new StringBuilder("{\".tag\":\"").append(file.isDirectory() ? "folder" : "file")
				.append("\",\"name\":").append(quote(file.getName()))
				.append(",\"id\":").append(quote("id:" + Integer.toHexString(display.toLowerCase().hashCode())))
				.append(",\"path_lower\":").append(quote(display.toLowerCase()))
				.append(",\"path_display\":").append(quote(display));
		if (file.isFile()) {
			String time = timestamp(file.lastModified());
			// client_modified is the same disk time as server_modified; a client_modified sent
			// with an upload is ignored here, while Dropbox stores the value the client gives.
			json.append(",\"client_modified\":").append(quote(time)).append(",\"server_modified\":").append(quote(time))
					.append(",\"rev\":").append(quote(rev(file))).append(",\"size\":").append(file.length())
					.append(",\"is_downloadable\":true");
		}
		return json.append('}').toString();
	}

	private static String rev(File file) {
		return String.format("%015x", file.lastModified());
	}

	private static String timestamp(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/** The file under root for a Dropbox path, each part matched to an existing name without regard to case. */
	private File resolve(String path) {
		File file = root;
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			File match = new File(file, part);
			String[] names = file.list();
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].equalsIgnoreCase(part)) {
					match = new File(file, names[i]);
				}
			}
			file = match;
		}
		return file;
	}

	private String displayPath(File file) {
		String path = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
		return path;
	}

	private static File freeName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		File free = file;
		for (int n = 1; free.exists(); n++) {
			free = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
		}
		return free;
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	private static void error(HttpExchange ex, String summary, String error) throws IOException {
		json(ex, 409, "{\"error_summary\":" + quote(summary) + ",\"error\":" + error + "}");
	}

	private static void json(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("X-Dropbox-Request-Id", UUID.randomUUID().toString());
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	/** JSON string, non-ASCII escaped so that it also fits an HTTP header. */
	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The request's JSON argument as a map (an empty one for the body "null" of argument-less calls). */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parse(byte[] json) throws IOException {
		JsonParser parser = new JsonFactory().createParser(json);
		Object value = parser.nextToken() == null ? null : read(parser);
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}

	private static Object read(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.START_OBJECT) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				map.put(name, read(parser));
			}
			return map;
		}
		if (token == JsonToken.START_ARRAY) {
			List<Object> list = new ArrayList<Object>();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				list.add(read(parser));
			}
			return list;
		}
		if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
			return token == JsonToken.VALUE_TRUE;
		}
		return token == JsonToken.VALUE_NULL ? null : parser.getText();
	}
}
