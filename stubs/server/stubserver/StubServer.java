// Stand-in for the app's servers (not a defect): HTTP :80, HTTPS :443 and an MQTT broker :1883 on 127.0.0.1, for every host name.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	private static final Api API = new Api();
	private static final Path LOG = Path.of("target", "stub-server.log");
	private static Server broker;
	private static boolean started;

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	// starts the server in this JVM unless one already answers on 127.0.0.1:80
	public static synchronized void ensureRunning() {
		if (started)
			return;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			started = true;
			return;
		} catch (IOException e) {
			// nobody there: start our own
		}
		Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try {
				start();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new IllegalStateException("stand-in server did not start", failure[0]);
		started = true;
	}

	private static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", "1883");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keys.jks"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : List.of(http, https)) {
			s.createContext("/", StubServer::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
		log("Stand-in server up: http 127.0.0.1:80, https 127.0.0.1:443, mqtt 127.0.0.1:1883");
	}

	static void log(String line) {
		synchronized (LOG) {
			System.out.println(line);
			try {
				Files.createDirectories(LOG.getParent());
				Files.writeString(LOG, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				System.err.println("stub-server.log: " + e);
			}
		}
	}

	static void publish(String topic, String payload) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "stub-server");
	}

	private static void serve(HttpExchange ex) {
		try (ex) {
			Req r = new Req(ex);
			Object res;
			synchronized (API) {
				res = API.handle(r);
			}
			Raw raw = res instanceof Raw x ? x : new Raw(200, "application/json", Json.str(res).getBytes(StandardCharsets.US_ASCII));
			ex.getResponseHeaders().set("Content-Type", raw.type());
			ex.sendResponseHeaders(raw.code(), raw.body().length == 0 ? -1 : raw.body().length);
			ex.getResponseBody().write(raw.body());
		} catch (Exception e) {
			log("Failed: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// the response had started already
			}
		}
	}

	record Raw(int code, String type, byte[] body) {
	}

	record Part(String name, String type, byte[] data) {
	}

	// a request's query, form or multipart fields; a field without a value counts as absent
	static final class Req {
		final String method, path, base;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		private final List<Part> files = new ArrayList<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			base = (ex instanceof HttpsExchange ? "https://" : "http://") + (host == null ? "127.0.0.1" : host);
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			if (type != null && type.startsWith("multipart/") && b.find())
				multipart(body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1));
			else if (body.length > 0)
				form(new String(body, StandardCharsets.UTF_8));
		}

		private void add(String k, String v) {
			if (v != null && !v.isEmpty())
				params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}

		private void form(String s) {
			if (s != null)
				for (String kv : s.split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0)
						add(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
		}

		private void multipart(byte[] body, byte[] delimiter) {
			int pos = indexOf(body, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length + 2, next = indexOf(body, delimiter, start);
				int headEnd = next < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || headEnd > next)
					break;
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("(?i)filename=\"").matcher(head);
				Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^;\\r\\n]+)").matcher(head);
				if (name.find()) {
					if (file.find())
						files.add(new Part(name.group(1), ct.find() ? ct.group(1).trim() : "image/jpeg", data));
					else
						add(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++)
					if (a[i + j] != b[j])
						continue outer;
				return i;
			}
			return -1;
		}

		String p(String k) {
			List<String> l = params.get(k);
			return l == null ? null : l.get(0);
		}

		List<String> all(String k) {
			return params.getOrDefault(k, List.of());
		}

		int i(String k, int def) {
			try {
				return Integer.parseInt(p(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		Part file() {
			return files.isEmpty() ? null : files.get(0);
		}
	}

	// a w x h PNG: shape 0 fills it, 1 circle, 2 square, 3 diamond, 4 ring, 5 triangle
	static byte[] png(int w, int h, int rgb, int shape) {
		byte[] raw = new byte[h * (w * 4 + 1)];
		double r = Math.min(w, h) / 2.0 - 1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double dx = Math.abs(x + 0.5 - w / 2.0), dy = Math.abs(y + 0.5 - h / 2.0), d = Math.hypot(dx, dy);
				boolean in = switch (shape) {
				case 0 -> true;
				case 1 -> d <= r;
				case 2 -> dx <= r * 0.8 && dy <= r * 0.8;
				case 3 -> dx + dy <= r;
				case 4 -> d <= r && d >= r * 0.6;
				default -> y + 0.5 >= h / 2.0 - r && dx <= (y + 0.5 - (h / 2.0 - r)) / 2;
				};
				int o = y * (w * 4 + 1) + 1 + x * 4;
				if (in) {
					raw[o] = (byte) (rgb >> 16);
					raw[o + 1] = (byte) (rgb >> 8);
					raw[o + 2] = (byte) rgb;
					raw[o + 3] = (byte) 255;
				}
			}
		Deflater def = new Deflater();
		def.setInput(raw);
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!def.finished())
			z.write(buf, 0, def.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	static byte[] zip(Map<String, byte[]> files) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				z.putNextEntry(new ZipEntry(f.getKey()));
				z.write(f.getValue());
				z.closeEntry();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
