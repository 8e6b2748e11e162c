// Stand-in for the web servers that the app reaches at fixed URLs (the GPS assist file, the
// firmware versions JSON, the web API's CUID check): a local HTTP proxy that answers them from
// the files in stubs/web. HTTPS comes through CONNECT and is served with stubs/web/standin.p12.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WebStandIn {

	private static final File DIR = new File("stubs/web");
	private static final char[] PASSWORD = "standin".toCharArray();
	private static final Pattern CUID = Pattern.compile(".*/api_cuid_exists/(.+)\\.json");

	private static SSLContext sTls;

	/** Starts the server once on a free local port and points the JVM's HTTP(S) proxy at it. */
	public static synchronized void start() throws Exception {
		if (sTls != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(new File(DIR, "standin.p12")), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		sTls = SSLContext.getInstance("TLS");
		sTls.init(kmf.getKeyManagers(), null, null);
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
		}
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void serve(Socket s) {
		try (Socket open = s) {
			InputStream in = s.getInputStream();
			String[] request = line(in).split(" ");
			while (!line(in).isEmpty()) {
				// headers are not needed
			}
			if (request[0].equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				SSLSocket tls = (SSLSocket) sTls.getSocketFactory().createSocket(s, null, s.getPort(), true);
				tls.setUseClientMode(false);
				serve(tls);
				return;
			}
			String path = URI.create(request[1]).getPath();
			Matcher cuid = CUID.matcher(path);
			// Only the last path segment picks the file, so every host and directory share one
			// file in stubs/web, unlike the real servers, which answer by host and full path.
			File file = new File(DIR, new File(path).getName());
			byte[] body = cuid.matches()
					? ("{\"code\": " + (registered(cuid.group(1)) ? 1 : 0) + "}").getBytes("ISO-8859-1")
					: file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			OutputStream out = s.getOutputStream();
			out.write(((body.length > 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(body);
		} catch (IOException e) {
			System.err.println("Web stand-in: " + e);
		}
	}

	private static boolean registered(String cuid) throws IOException {
		return Files.readAllLines(new File(DIR, "cuids.txt").toPath()).contains(cuid);
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
}
