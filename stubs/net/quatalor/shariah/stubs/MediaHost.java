/*
 * Stand-in for the media host that the track arrays name, which cannot be had here. A small HTTP
 * server on localhost:8609 serves audio files with their Content-Type, an RSS 2.0 feed of its
 * podcast files, and a SHOUTcast-style live stream (/stream) with its /7.html status line, worked
 * out from its own state (open stream connections, their peak, the song on air). localhost:8610
 * is an Icecast-style host: its live stream is /live, and every other page, /7.html included, is
 * an HTML page. The audio is sine tones it generates itself. Tests and the start command run it.
 */
package net.quatalor.shariah.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MediaHost {
	public static final int PORT = 8609;
	public static final int HTML_PORT = 8610;
	private static final String BASE = "http://localhost:" + PORT + "/";
	private static final String SERVER = "MediaHost";
	private static final int RATE = 8000;
	/** The stream's bit rate in kbit/s: 8-bit mono samples at RATE. */
	private static final int BITRATE = RATE * 8 / 1000;
	private static final int MAX_LISTENERS = 32;
	/** Files by path: title, description, tone in Hz, seconds. */
	private static final String[][] FILES = {
		{"audio/morning.wav", "Morning tone", "A bright tone to start the day", "880", "2"},
		{"podcast/episode1.wav", "Episode 1: The low A", "A tone of 440 Hz", "440", "3"},
		{"podcast/episode2.wav", "Episode 2: The high E", "A tone of 660 Hz", "660", "3"},
	};
	/** What the live streams play, one song after the other: title, tone in Hz, seconds. */
	private static final String[][] PROGRAM = {
		{"Evening tone", "330", "30"},
		{"Night tone", "220", "30"},
	};

	private static boolean started;
	/** The hosts of another process serve; they go when that process ends. */
	private static boolean borrowed;
	private static final long onAirSince = System.currentTimeMillis();
	private static final Map<String, byte[]> files = new LinkedHashMap<>();

	private MediaHost() {
	}

	/**
	 * Starts both hosts once per process. When another process's stand-in already holds the
	 * ports (a parallel test run), that one serves the same content and is used, until it is gone.
	 */
	public static synchronized void start() throws IOException {
		if (started && !(borrowed && !isServing())) {
			return;
		}
		for (String[] f : FILES) {
			files.put("/" + f[0], wav(Integer.parseInt(f[3]), Integer.parseInt(f[4]) * RATE));
		}
		try {
			HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
			media.createContext("/", new MediaSite(new Station()));
			HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTML_PORT), 16);
			html.createContext("/", new HtmlSite(new Station()));
			for (HttpServer server : new HttpServer[] {media, html}) {
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, SERVER);
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			borrowed = false;
		} catch (BindException e) {
			if (!isServing()) {
				throw e;
			}
			borrowed = true;
		}
		started = true;
	}

	private static boolean isServing() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + "7.html").openConnection();
			try {
				return SERVER.equals(c.getHeaderField("Server"));
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** The song on air, the same on every connection. */
	private static String[] onAir(long now) {
		long total = 0;
		for (String[] song : PROGRAM) {
			total += Long.parseLong(song[2]) * 1000;
		}
		long at = (now - onAirSince) % total;
		for (String[] song : PROGRAM) {
			at -= Long.parseLong(song[2]) * 1000;
			if (at < 0) {
				return song;
			}
		}
		return PROGRAM[0];
	}

	/** 8-bit mono PCM at RATE; a negative count makes the endless header of a live stream. */
	private static byte[] wav(int hz, int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int data = samples < 0 ? Integer.MAX_VALUE - 36 : samples;
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le(out, 36 + data, 4);
		for (char ch : "WAVEfmt ".toCharArray()) {
			out.write(ch);
		}
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, RATE, 4);
		le(out, RATE, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		le(out, data, 4);
		for (int i = 0; i < samples; i++) {
			out.write(tone(hz, i));
		}
		return out.toByteArray();
	}

	private static int tone(int hz, long sample) {
		return (int) (128 + 100 * Math.sin(2 * Math.PI * hz * sample / RATE));
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Server", SERVER);
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A live stream and its listeners: open connections, by client address. */
	private static final class Station {
		private final Map<String, Integer> listeners = new HashMap<>();
		private int current;
		private int peak;

		private synchronized boolean join(String address) {
			if (current >= MAX_LISTENERS) {
				return false;
			}
			listeners.merge(address, 1, Integer::sum);
			peak = Math.max(peak, ++current);
			return true;
		}

		private synchronized void leave(String address) {
			current--;
			if (listeners.merge(address, -1, Integer::sum) == 0) {
				listeners.remove(address);
			}
		}

		/** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
		private synchronized String status() {
			// STREAMSTATUS is a fixed 1 here; SHOUTcast reports 0 in that field while no source is
			// connected.
			return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + ","
				+ onAir(System.currentTimeMillis())[0];
		}

		private synchronized int current() {
			return current;
		}

		/** Plays the program in real time until the listener goes. */
		private void serve(HttpExchange ex, String name) throws IOException {
			String address = ex.getRemoteAddress().getAddress().getHostAddress();
			if (!join(address)) {
				send(ex, 503, "text/html", page("Server full", "Server full").getBytes(StandardCharsets.UTF_8));
				return;
			}
			try {
				ex.getResponseHeaders().set("Server", SERVER);
				ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
				ex.getResponseHeaders().set("icy-name", name);
				ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				out.write(wav(0, -1));
				byte[] chunk = new byte[RATE / 10];
				for (long sample = 0; ; ) {
					int hz = Integer.parseInt(onAir(System.currentTimeMillis())[1]);
					for (int i = 0; i < chunk.length; i++) {
						chunk[i] = (byte) tone(hz, sample++);
					}
					out.write(chunk);
					out.flush();
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
				// The listener has gone.
			} finally {
				leave(address);
				ex.close();
			}
		}
	}

	/** The SHOUTcast-style host: files, the feed, /stream and its /7.html. */
	private static final class MediaSite implements HttpHandler {
		private final Station station;

		MediaSite(Station station) {
			this.station = station;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			if (files.containsKey(path)) {
				send(ex, 200, "audio/x-wav", files.get(path));
			} else if ("/stream".equals(path)) {
				station.serve(ex, "Tone radio");
			} else if ("/7.html".equals(path)) {
				send(ex, 200, "text/html", page("Status", station.status()).getBytes(StandardCharsets.UTF_8));
			} else if ("/podcast/feed.xml".equals(path)) {
				send(ex, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/html", page("Not found", "Not found: " + escape(path)).getBytes(StandardCharsets.UTF_8));
			}
		}

		private String feed() {
			// as in most podcast feeds, each item also carries an iTunes title and a Media RSS description
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
				+ " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
				+ "<title>Tone podcast</title><link>" + BASE + "</link><description>Tones, one an episode</description>\n");
			for (String[] f : FILES) {
				if (f[0].startsWith("podcast/")) {
					rss.append("<item><title>").append(escape(f[1])).append("</title><description>").append(escape(f[2]))
						.append("</description><itunes:title>").append(escape(f[1].substring(f[1].indexOf(": ") + 2)))
						.append("</itunes:title><media:description>").append(f[3]).append(" Hz</media:description>")
						.append("<enclosure url=\"").append(BASE).append(f[0]).append("\" length=\"")
						.append(files.get("/" + f[0]).length).append("\" type=\"audio/x-wav\"/><guid>").append(BASE)
						.append(f[0]).append("</guid></item>\n");
				}
			}
			return rss.append("</channel></rss>\n").toString();
		}
	}

	/** The Icecast-style host: /live, and an HTML status page for everything else. */
	private static final class HtmlSite implements HttpHandler {
		private final Station station;

		HtmlSite(Station station) {
			this.station = station;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			if ("/live".equals(ex.getRequestURI().getPath())) {
				station.serve(ex, "Tone radio (Icecast)");
			} else {
				// Every path but /live gets this status page with code 200 here, where Icecast
				// answers a path it does not serve with 404.
				String body = "<h3>Mount point /live</h3><table><tr><td>Listeners:</td><td>" + station.current()
					+ "</td></tr><tr><td>Current song:</td><td>" + escape(onAir(System.currentTimeMillis())[0])
					+ "</td></tr></table>";
				send(ex, 200, "text/html", page("Icecast Streaming Media Server", body).getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
