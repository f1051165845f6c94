package com.melrevik.jpisa.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast-like stream server, which the live-stream and remote tracks of the
 * shipped data point at (http://127.0.0.1:8000/stream and http://127.0.0.1:8000/remote.wav). It
 * listens on localhost only and answers:
 * <ul>
 * <li>GET /stream: the audio file, over and over at about its bitrate, to each client while it
 * stays connected;</li>
 * <li>GET /7.html: the status page from its own state,
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>};</li>
 * <li>GET /name: the file of that name in the audio file's folder, once, as audio/wav or audio/mpeg.</li>
 * </ul>
 * Run it with main (see there), or start() and stop() it in-process.
 */
public class StreamServer {
	public static final int DEFAULT_PORT = 8000;

	private final int port;
	private final File file;
	private final String title;
	private final int maxListeners;
	/**
	 * In kbit/s.
	 */
	private final int bitrate;
	/**
	 * The addresses of the clients listening now, each with its number of connections.
	 */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	public StreamServer(int port, File file, String title, int maxListeners, int bitrate) {
		this.port = port;
		this.file = file.getAbsoluteFile();
		this.title = title;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Each listener holds a thread for as long as it stays.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * The port it listens on: the one the system chose when started with port 0.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("/stream".equals(path)) {
				stream(exchange);
			} else if ("/7.html".equals(path)) {
				sendStatusPage(exchange);
			} else {
				sendFile(exchange, path.substring(1));
			}
		} finally {
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (listeners) {
			if (currentListeners >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listeners.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[4096];
			// Until the client goes (the write fails) or the server stops (the sleep is interrupted).
			while (true) {
				try (InputStream in = new FileInputStream(file)) {
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						out.flush();
						Thread.sleep(n * 8L / bitrate);
					}
				}
			}
		} catch (InterruptedException e) {
			// Stopped.
		} finally {
			synchronized (listeners) {
				currentListeners--;
				listeners.computeIfPresent(address, (a, count) -> count > 1 ? count - 1 : null);
			}
		}
	}

	private void sendStatusPage(HttpExchange exchange) throws IOException {
		String page;
		synchronized (listeners) {
			// Stream status 1: its source, the audio file, is there to stream.
			page = "<html><body>" + currentListeners + "," + (file.isFile() ? 1 : 0) + "," + peakListeners + ","
					+ maxListeners + "," + listeners.size() + "," + bitrate + "," + title + "</body></html>";
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String contentType(String name) {
		return name.endsWith(".wav") ? "audio/wav" : "audio/mpeg";
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		File served = new File(file.getParentFile(), name);
		if (name.isEmpty() || name.contains("/") || !served.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		exchange.sendResponseHeaders(200, served.length());
		Files.copy(served.toPath(), exchange.getResponseBody());
	}

	/**
	 * Arguments: [port] audio-file [title [max-listeners [bitrate-kbps]]]; the port may be left
	 * out when nothing follows the file.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: StreamServer [port] audio-file [title [max-listeners [bitrate-kbps]]]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File file = new File(args[args.length > 1 ? 1 : 0]);
		StreamServer streamServer = new StreamServer(port, file, args.length > 2 ? args[2] : file.getName(),
				args.length > 3 ? Integer.parseInt(args[3]) : 32, args.length > 4 ? Integer.parseInt(args[4]) : 128);
		streamServer.start();
		System.out.println("Streaming " + file + " at http://127.0.0.1:" + streamServer.getPort() + "/stream");
	}
}
