// Stand-in for the web servers that Bank*Register fetches from and that can't be reached here:
// the exchange-rate quotes server (ExchangeRates.updateRates) and the update server
// (Help > Check for Updates Online). The program reaches it as its HTTP proxy:
//   java stubs/WebStandIn.java 8089
//   mvn -q compile exec:java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
// /d/quotes.csv?s=<CUR><BASE>=X answers units(BASE) / units(CUR) from stubs/rates.properties,
// read on every request; /files/<name> serves stubs/files/<name>. Run it from the repository root.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class WebStandIn {
	static final Path DIR = Path.of("stubs");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WebStandIn::handle);
		server.start();
		System.out.println("stand-in listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/d/quotes.csv"))
			body = quote(ex.getRequestURI().getQuery());
		else if (path.startsWith("/files/")) {
			Path f = DIR.resolve("files").resolve(path.substring("/files/".length())).normalize();
			if (f.startsWith(DIR.resolve("files")) && Files.isRegularFile(f))
				body = Files.readAllBytes(f);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body == null ? " 404" : " 200"));
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** s=USDCAD=X: the value of 1 USD in CAD. null for a currency that the rates file lacks. */
	static byte[] quote(String query) throws IOException {
		String pair = null;
		for (String p : query == null ? new String[0] : query.split("&"))
			if (p.startsWith("s="))
				pair = p.substring(2).replace("=X", "");
		Properties units = new Properties();
		try (FileInputStream in = new FileInputStream(DIR.resolve("rates.properties").toFile())) {
			units.load(in);
		}
		if (pair == null || pair.length() != 6)
			return null;
		String cur = units.getProperty(pair.substring(0, 3)), base = units.getProperty(pair.substring(3));
		if (cur == null || base == null)
			return null;
		return (Double.parseDouble(base) / Double.parseDouble(cur) + "\n").getBytes();
	}
}
