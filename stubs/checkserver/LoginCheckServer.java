// Stand-in for the SDK's login check server (a sign-in service, not rebuilt): serves /login/check.html
// over HTTPS on 127.0.0.1 and answers 0 when app, sdk, uin and sess are all given and not empty, else 1.
// Its key is the JVM's javax.net.ssl.keyStore. The given port is the proxy that https.proxyHost points at:
// it opens a tunnel to the server for CONNECT and refuses plain HTTP.
package checkserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class LoginCheckServer {
	public static Closeable start(int port) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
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
		ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					tunnel(proxy.accept(), server.getAddress().getPort());
				} catch (IOException e) {
					System.out.println("LoginCheckServer proxy: " + e);
				}
			}
		}).start();
		return () -> {
			proxy.close();
			server.stop(0);
		};
	}

	private static void tunnel(Socket client, int serverPort) throws IOException {
		InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		for (int b = in.read(); b >= 0 && !head.append((char) b).toString().endsWith("\r\n\r\n"); b = in.read()) {
		}
		OutputStream out = client.getOutputStream();
		if (!head.toString().startsWith("CONNECT ")) {
			out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
			client.close();
			return;
		}
		Socket server = new Socket("127.0.0.1", serverPort);
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
		pipe(in, server.getOutputStream(), server);
		pipe(server.getInputStream(), out, client);
	}

	private static void pipe(InputStream from, OutputStream to, Socket toSocket) {
		new Thread(() -> {
			try {
				from.transferTo(to);
			} catch (IOException closed) {
			}
			try {
				toSocket.close();
			} catch (IOException closed) {
			}
		}).start();
	}
}
