// Stand-in for the SDK's login check server (a sign-in service, not rebuilt): serves /login/check.html
// on 127.0.0.1 and answers 0 when app, sdk, uin and sess are all given and not empty, else 1.
package checkserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LoginCheckServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login/check.html", exchange -> {
			String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
			String answer = "0";
			for (String name : new String[] { "app", "sdk", "uin", "sess" }) {
				if (!query.matches(".*&" + name + "=[^&]+&.*")) {
					answer = "1";
				}
			}
			System.out.println("LoginCheckServer " + exchange.getRequestURI() + " -> " + answer);
			exchange.sendResponseHeaders(200, answer.length());
			OutputStream body = exchange.getResponseBody();
			body.write(answer.getBytes("UTF-8"));
			body.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
