/*
 * Stand-in for the app's server, which cannot be had here. It serves the files of a folder
 * (stubs/server/files: language packs, the popups JSON and its images, the newest version) and
 * answers the push register and unregister URLs, printing each id that it receives. It listens
 * on 127.0.0.1 only.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StubAppServer {
	/** The port of the app's setting base_download_url. */
	public static final int PORT = 8089;

	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private StubAppServer(File files, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				requests.add(exchange.getRequestURI().toString());
				if (path.equals("/gcm/register") || path.equals("/gcm/unregister")) {
					System.out.println("StubAppServer: " + path.substring(5) + " " + exchange.getRequestURI().getQuery());
					answer(exchange, 200, new byte[0]);
					return;
				}
				File file = new File(files, path.substring(1));
				if (path.contains("..") || !file.isFile())
					answer(exchange, 404, new byte[0]);
				else
					answer(exchange, 200, Files.readAllBytes(file.toPath()));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	public static StubAppServer start(File files) throws IOException {
		return new StubAppServer(files, PORT);
	}

	/** Every path and query asked for, in order. */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/server/files"));
		System.out.println("StubAppServer on http://127.0.0.1:" + PORT + "/");
	}
}
