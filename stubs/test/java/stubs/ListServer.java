// Stand-in for the junk-call list server: GET /dl.asp?rf=NAME&key=... answers the file NAME from
// the data folder it is given, and 404 for a name it lacks. Listens on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ListServer {

	private final HttpServer server;

	/** Port 0 takes a free one. */
	public ListServer(Path dataFolder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/dl.asp", exchange -> {
			String name = null;
			String query = exchange.getRequestURI().getQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("rf="))
					name = pair.substring(3);
			}
			Path file = name == null ? null : dataFolder.resolve(name);
			byte[] body = new byte[0];
			int status = 404;
			if (file != null && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				status = 200;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The download address for the file name, in the form the app uses. */
	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dl.asp?rf=" + name + "&key=YOUR_API_KEY";
	}

	public void stop() {
		server.stop(0);
	}
}
