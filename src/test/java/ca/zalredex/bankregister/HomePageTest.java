/*
 * Checks the home page's balances and per-currency totals, foreign balances converted with fetched
 * exchange rates, and the online update check. serve starts a local HTTP server and points the
 * http proxy properties at it, so outgoing requests get canned answers. stopServing undoes both
 * after each test.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.junit.After;
import org.junit.Test;

public class HomePageTest extends ViewerTestBase
{
	HttpServer server;

	/** Serves as the program's web proxy: USD quotes 1.37 CAD, and the update file says 0.7. */
	void serve() throws Exception
	{
		// Port 0 takes any free port on the loopback address; the real port is read back for the
		// proxy setting.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			byte[] body = uri.contains("s=USDCAD=X") ? "1.37\n".getBytes()
					: uri.endsWith("/files/bankregister.version") ? "0.7\n".getBytes() : null;
			// Other paths get 404 with length -1, which sends no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = ex.getResponseBody())
				{
					out.write(body);
				}
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopServing()
	{
		if (server != null)
			server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void showsBalancesAndSelectedTotals() throws Exception
	{
		load(write("chq.ofx", chequing), write("visa.ofx", card));
		assertTrue(texts(CLabel.class).contains("975.00"));
		assertTrue(texts(CLabel.class).contains("-40.00"));
		// sum_lbls holds one total per currency: CAD first with 975.00, then USD with -40.00.
		assertEquals("975.00", Viewer.sum_lbls[0].getText());
		assertEquals("-40.00", Viewer.sum_lbls[1].getText());

		for (Button b : find(Viewer.displayPage, Button.class, new ArrayList<>()))
			if (b.getData() == account("1234"))
			{
				// Unticking the chequing account and firing the selection drops it from the CAD
				// total, from 975.00 to 0.00, while the USD total stays.
				b.setSelection(false);
				select(b);
			}
		assertEquals("0.00", Viewer.sum_lbls[0].getText());
		assertEquals("-40.00", Viewer.sum_lbls[1].getText());
	}

	@Test
	public void allowingRatesShowsForeignBalancesInTheBaseCurrency() throws Exception
	{
		serve();
		load(write("chq.ofx", chequing), write("visa.ofx", card));
		// The rate flag is switched on and the accounts are reloaded, so rates get fetched.
		Viewer.cfg.loadfxrate.boolValue = true;
		call(Viewer.class, "reload_accounts");
		// Rates arrive asynchronously; -40.00 USD at 1.37 gives -54.80 CAD.
		waitFor(() -> texts(CLabel.class).contains("-54.80"));
		assertTrue(texts(CLabel.class).contains("-54.80"));
		assertTrue(Viewer.exchangeRates.getRateInfo("USD").startsWith("1.0USD = 1.37CAD"));

		// reloading puts a shorter message in place of the link, and a click on it finds no link
		StyledText message = find(Viewer.displayPage, StyledText.class, new ArrayList<>()).stream()
				.filter(t -> t.getText().endsWith("reload rates now")).findFirst().get();
		click(message, "reload rates now");
		assertEquals("loading exchange rates...", message.getText());
		click(message, "loading");
		waitFor(() -> message.isDisposed());
		assertTrue(texts(CLabel.class).contains("-54.80"));
	}

	@Test
	public void unservedCurrencyIsReportedFailed() throws Exception
	{
		serve();
		ExchangeRates rates = new ExchangeRates();
		rates.setBaseCurrencyID("CAD");
		rates.addCurrency("EUR");
		rates.addCurrency("USD");
		String[] summary = { null };
		rates.updateRates(info -> summary[0] = info);
		waitFor(() -> summary[0] != null);
		// EUR is not served, so its entry reads failed and its rate stays 0.0, while USD is
		// reported at 1.37.
		assertTrue(summary[0].startsWith("[EUR failed][USD@1.37]"));
		assertEquals(0.0, rates.getRate("EUR"), 0);
	}

	@Test
	public void checkForUpdatesReportsTheNewerVersion() throws Exception
	{
		serve();
		confirm = false;
		pick(Viewer.menuBar.getItem(2).getMenu(), "&Check for Updates Online");
		assertTrue(shown.get(0).contains("A newer version of Bank*Register (0.7) is available."));

		// With the server stopped, the proxy points at a closed port, so the check reports that it
		// cannot reach the site.
		server.stop(0);
		pick(Viewer.menuBar.getItem(2).getMenu(), "&Check for Updates Online");
		assertTrue(shown.get(1).startsWith("Unable to reach"));
	}
}
