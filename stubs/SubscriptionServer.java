/*
 * Stand-in for the subscription server that SplashCanvas.checkSubscription posts to. The real
 * server can't be had here, so this one always refuses: it answers every POST with "X", which the
 * game reads as an invalid subscription.
 *
 * Start: java stubs/SubscriptionServer.java [port]   (port defaults to 8480, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class SubscriptionServer {

	private final HttpServer server;
	private volatile int posts;

	public SubscriptionServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::refuse);
	}

	private void refuse(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			while (in.read() != -1) {
			}
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			posts++;
		}
		byte[] answer = "X".getBytes("US-ASCII");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The number of POSTs answered so far. */
	public int getPosts() {
		return posts;
	}

	public static void main(String[] args) throws IOException {
		SubscriptionServer s = new SubscriptionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
		s.start();
		System.out.println("Subscription stand-in refusing on http://127.0.0.1:" + s.getPort() + "/");
	}
}
