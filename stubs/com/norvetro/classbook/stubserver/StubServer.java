/*
 * Stand-in for the store server that the app calls under many host names (http, and https for a
 * few calls), always with the same paths. It listens on loopback only and answers every path from
 * its data (Store, loaded from seed.json) and the request (Api); book files are made at run time
 * (BookFiles).
 *
 * How the app's host names reach it (no URL in the code changes): one loopback port is a proxy
 * for both schemes. pointHostsHere() sets the JVM's standard properties
 *     http.proxyHost=<loopback>  http.proxyPort=<port>  https.proxyHost=<loopback>  https.proxyPort=<port>
 * and makes HttpsURLConnection trust the stand-in's own certificate (made once per run with the
 * JDK's keytool, naming the https hosts). A plain request is passed on to the HTTP server; a
 * CONNECT (https) is tunnelled to the HTTPS server. Another JVM uses the options that main()
 * prints (the same properties plus javax.net.ssl.trustStore).
 *
 * In-process: StubServer.start() (returns the proxy port and points the hosts here), stop() (the
 * JDK's HTTP server threads keep a JVM running until then, or until System.exit).
 */
package com.norvetro.classbook.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class StubServer {
	/** Host names that the code calls with https (the certificate names them). */
	static final String[] HTTPS_HOSTS = {"app.school-shelf.example", "app.readerstore.example", "api.bookstore.example"};
	static final String PASS = "stubserver";

	static Store store;
	private static HttpServer http;
	private static HttpsServer https;
	private static ServerSocket proxy;
	private static ExecutorService pool;
	private static File keyStore, trustStore;
	private static SSLContext clientTls;
	private static Provider provider;

	private StubServer() {
	}

	/** Starts on a free loopback port (once per class loader) and points the hosts here. */
	public static synchronized int start() throws Exception {
		if (proxy == null) {
			start(0);
		}
		pointHostsHere();
		return proxy.getLocalPort();
	}

	/** Starts with the proxy on the given loopback port (0 = any); returns that port. */
	public static synchronized int start(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		store = Store.load();
		makeCertificate();
		InetAddress lo = InetAddress.getLoopbackAddress();
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
		https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) {
					StubServer.handle(ex);
				}
			});
			s.setExecutor(pool);
			s.start();
		}
		proxy = new ServerSocket(port, 50, lo);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				acceptProxy();
			}
		});
		return proxy.getLocalPort();
	}

	public static synchronized void stop() {
		if (proxy == null) {
			return;
		}
		try {
			proxy.close();
		} catch (Exception e) {
			// closed already
		}
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
		proxy = null;
	}

	/** The JVM settings that send every http and https host name to this server. */
	public static void pointHostsHere() {
		String port = String.valueOf(proxy.getLocalPort());
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", proxy.getInetAddress().getHostAddress());
			System.setProperty(scheme + ".proxyPort", port);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
	}

	/** Runs on its own: java ... com.norvetro.classbook.stubserver.StubServer [port] (default 8680). */
	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8680);
		String lo = proxy.getInetAddress().getHostAddress();
		System.out.println("Stand-in store server: proxy on " + lo + ":" + port + ". Client JVM options:");
		System.out.println("-Dhttp.proxyHost=" + lo + " -Dhttp.proxyPort=" + port + " -Dhttps.proxyHost=" + lo + " -Dhttps.proxyPort="
				+ port + " -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=" + PASS
				+ " -Djavax.net.ssl.trustStoreType=PKCS12");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- proxy and TLS

	private static void acceptProxy() {
		while (!proxy.isClosed()) {
			try {
				final Socket c = proxy.accept();
				pool.execute(new Runnable() {
					@Override
					public void run() {
						tunnel(c);
					}
				});
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** CONNECT goes to the HTTPS server, anything else (with its head) to the HTTP server. */
	private static void tunnel(Socket c) {
		try {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				head.write(b);
				byte[] h = head.toByteArray();
				int n = h.length;
				if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
					break;
				}
			}
			boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
			Socket s = new Socket(InetAddress.getLoopbackAddress(), (connect ? https : http).getAddress().getPort());
			if (connect) {
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				s.getOutputStream().write(head.toByteArray());
			}
			pool.execute(new Runnable() {
				@Override
				public void run() {
					pipe(s, c);
				}
			});
			pipe(c, s);
		} catch (Exception e) {
			close(c);
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (Exception e) {
			// the other side closed
		}
		close(from);
		close(to);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (Exception e) {
			// closed already
		}
	}

	/** A key pair whose certificate names the https hosts, made once per run by keytool. */
	private static void makeCertificate() throws Exception {
		if (clientTls != null) {
			return;
		}
		keyStore = File.createTempFile("stubserver-key", ".p12");
		trustStore = new File(keyStore.getPath().replace("-key", "-trust"));
		keyStore.delete();
		String san = "SAN=dns:" + String.join(",dns:", HTTPS_HOSTS);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in store server",
				"-ext", san, "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		final Certificate cert = keys().getCertificate("stub");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("stub", cert);
		try (OutputStream o = new FileOutputStream(trustStore)) {
			trust.store(o, PASS.toCharArray());
		}
		keyStore.deleteOnExit();
		trustStore.deleteOnExit();
		// trusts this certificate only
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
				throw new CertificateException("no client certificates");
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
				if (chain.length == 0 || !chain[0].equals(cert)) {
					throw new CertificateException("not the stand-in server");
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {(X509Certificate) cert};
			}
		};
		clientTls = SSLContext.getInstance("TLS", tlsProvider());
		clientTls.init(null, new TrustManager[] {tm}, null);
	}

	/**
	 * Conscrypt when it is on the class path (Robolectric puts it first among the JVM's providers,
	 * and the JDK's own TLS then fails to start), else the JDK's.
	 */
	private static Provider tlsProvider() {
		if (provider == null) {
			try {
				provider = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
			} catch (Throwable e) {
				provider = Security.getProvider("SunJSSE");
			}
		}
		return provider;
	}

	private static KeyStore keys() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASS.toCharArray());
		}
		return ks;
	}

	private static SSLContext serverTls() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys(), PASS.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS", tlsProvider());
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	// ---------------------------------------------------------------- requests and answers

	private static void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			Object answer;
			synchronized (store) {
				answer = Api.answer(r);
			}
			Reply rep = answer instanceof Reply ? (Reply) answer : Reply.json(answer);
			rep.send(ex, r.range());
		} catch (Throwable e) {
			try {
				Reply.error(500, e.toString()).send(ex, 0);
			} catch (Exception ignored) {
				// the client left
			}
		} finally {
			ex.close();
		}
	}

	/** One request: its path cut at the endpoint (the segment ending ".json"/".xml", else the first two), arguments and parameters. */
	static final class Req {
		final String key, host, method;
		final List<String> args = new ArrayList<>();
		final Map<String, String> params = new HashMap<>();
		private final HttpExchange ex;

		Req(HttpExchange ex) throws Exception {
			this.ex = ex;
			method = ex.getRequestMethod();
			URI uri = ex.getRequestURI();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "app.edu-shop.example" : h.replaceAll(":\\d+$", "");
			List<String> seg = new ArrayList<>();
			for (String s : uri.getPath().split("/")) {
				if (!s.isEmpty()) {
					seg.add(s);
				}
			}
			int end = Math.min(1, seg.size() - 1);
			for (int i = 0; i < seg.size(); i++) {
				String s = seg.get(i);
				int j = s.indexOf(".json"), len = 5;
				if (j < 0) {
					j = s.indexOf(".xml");
					len = 4;
				}
				if (j > 0) {
					seg.set(i, s.substring(0, j + len));
					end = i;
					break;
				}
			}
			key = String.join("/", seg.subList(0, end + 1));
			args.addAll(seg.subList(end + 1, seg.size()));
			parse(uri.getRawQuery());
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}

		private void parse(String form) throws Exception {
			if (form == null) {
				return;
			}
			for (String kv : form.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		String arg(int i) {
			return i < args.size() ? args.get(i) : "";
		}

		int num(int i, int def) {
			try {
				return Integer.parseInt(arg(i));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Start of "Range: bytes=N-", or 0. */
		long range() {
			String r = ex.getRequestHeaders().getFirst("Range");
			if (r == null || !r.matches("bytes=\\d+-.*")) {
				return 0;
			}
			return Long.parseLong(r.substring(6, r.indexOf('-')));
		}
	}

	/** An answer other than plain JSON: a file (Range honoured), or a refusal. */
	static final class Reply {
		int status = 200;
		String type, file;
		byte[] body;
		boolean chunked;

		static Reply json(Object o) {
			Reply r = new Reply();
			r.type = "application/json; charset=utf-8";
			r.body = Store.GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply file(byte[] body, String type, String file) {
			Reply r = new Reply();
			r.body = body;
			r.type = type;
			r.file = file;
			return r;
		}

		static Reply error(int status, String message) {
			Reply r = json(Store.map("error", message));
			r.status = status;
			return r;
		}

		/**
		 * A refused download: the error as JSON without a Content-Length, which the download tasks
		 * take as "nothing to download" (getContentLength() == -1) and stop. An error status would
		 * make their getInputStream() fail, and they would log in again and retry without end.
		 */
		static Reply refusal(String message) {
			Reply r = json(Store.map("error", message));
			r.chunked = true;
			return r;
		}

		void send(HttpExchange ex, long from) throws Exception {
			byte[] b = body;
			if (file != null) {
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + file);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			if (status == 200 && file != null && from > 0) {
				if (from >= b.length) {
					ex.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
				b = Arrays.copyOfRange(b, (int) from, b.length);
			}
			ex.sendResponseHeaders(status, chunked ? 0 : (b.length == 0 ? -1 : b.length));
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		}
	}
}
