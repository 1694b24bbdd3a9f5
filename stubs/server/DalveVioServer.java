// Stand-in for the DalveVio server, on a loopback port
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;

public class DalveVioServer {
	public static String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes());
			byte[] answer = (form.matches("MissionKey=[^&]+&SecurityKey=[^&]+&MemberID=[^&]+") ? "YES" : "NO").getBytes();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}
}
