package com.obtanor.atworkseries;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.obtanor.atworkseries.billing.dialogs.TermsOptionMap;
import com.obtanor.atworkseries.standin.DropboxApiStandIn;
import com.obtanor.atworkseries.standin.PdfServiceStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-ins of stubs/ on loopback and points the app at them (tests and the start command). */
public final class StandIns {

	private StandIns() {
	}

	public static void start(Context context) {
		startDropbox();
		startPdfService(context);
	}

	/** Address of the PDF service stand-in: one per JVM. */
	private static final String PDF_URL = "standins.pdf.url";

	/** Starts the PDF service stand-in once per JVM and sets the app's PDF service address to it. */
	private static void startPdfService(Context context) {
		try {
			if (System.getProperty(PDF_URL) == null) {
				System.setProperty(PDF_URL, new PdfServiceStandIn().url());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(TermsOptionMap.KEY_PDF_SERVICE_URL, System.getProperty(PDF_URL)).commit();
	}

	/** Port and folder of the Dropbox API stand-in: one per JVM, as Robolectric reloads this class per sandbox. */
	private static final String DROPBOX_PORT = "standins.dropbox.port", DROPBOX_ROOT = "standins.dropbox.root";

	/**
	 * Starts the Dropbox API stand-in once per JVM and routes the SDK's https requests for the
	 * *.dropboxapi.com hosts to it (any other https host is refused); every start empties its folder
	 * and forgets the last sign-in, so each start meets an empty, unlinked Dropbox.
	 */
	private static void startDropbox() {
		try {
			if (System.getProperty(DROPBOX_PORT) == null) {
				DropboxApiStandIn api = DropboxApiStandIn.start(Files.createTempDirectory("dropbox-api-standin").toFile());
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new DropboxRoute() : null);
				System.setProperty(DROPBOX_ROOT, api.root().getPath());
				System.setProperty(DROPBOX_PORT, String.valueOf(api.port()));
			}
			for (File file : dropboxFolder().listFiles()) {
				deleteTree(file);
			}
			AuthActivity.result = null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The folder the Dropbox stand-in keeps its files in ("/db/x" is dropboxFolder()/db/x). */
	public static File dropboxFolder() {
		return new File(System.getProperty(DROPBOX_ROOT));
	}

	/**
	 * The sign-in stand-in: gets a token from the Dropbox stand-in and hands it to the app the way the
	 * SDK's AuthActivity does when Dropbox sends the user back (its static result Intent, which
	 * Auth.getOAuth2Token() reads when the app's setup screen resumes).
	 */
	public static String signInDropbox() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://api.dropboxapi.com/oauth2/token").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("grant_type=authorization_code&code=standin".getBytes(StandardCharsets.UTF_8));
		}
		String json;
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			json = scanner.useDelimiter("\\A").next();
		}
		Intent result = new Intent();
		result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
		result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, field(json, "access_token"));
		result.putExtra(AuthActivity.EXTRA_UID, field(json, "uid"));
		AuthActivity.result = result;
		return field(json, "access_token");
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	/** https handler: *.dropboxapi.com opens http://127.0.0.1:<stand-in port>/<same path>; other hosts are refused. */
	private static final class DropboxRoute extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return openConnection(url, Proxy.NO_PROXY);
		}

		@Override
		protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
			if (!url.getHost().endsWith(".dropboxapi.com")) {
				throw new IOException("No network here: " + url);
			}
			return new URL("http", "127.0.0.1", Integer.getInteger(DROPBOX_PORT), url.getFile()).openConnection(Proxy.NO_PROXY);
		}
	}
}
