/*
 * Keeps exchange rates for a set of currencies against one base currency and refreshes them on a
 * background thread. Currencies sit in a sorted set that compares IDs without case, and changing
 * the base clears the set. updateRates fetches one rate per currency from an online quote service
 * and stores it with a text note. It then reports a summary through a callback.
 */
package ca.zalredex.bankregister;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

public class ExchangeRates
{
	private String baseCurrencyID = "";

	public String getBaseCurrencyID() {
		return baseCurrencyID;
	}

	/**
	 * Returns true when the base changes, ignoring case; the set is cleared because its rates were
	 * against the old base.
	 */
	public boolean setBaseCurrencyID(String baseCurrencyID) {
		boolean bc_changed = false;
		if( !(this.baseCurrencyID.equalsIgnoreCase(baseCurrencyID)))
		{
			curs.clear();
			bc_changed = true;
		}
		this.baseCurrencyID = baseCurrencyID;
		return bc_changed;
	}

	interface LoadingDoneNotifier
	{
		public void loadingDone(String info);
	}

	static class Currency
	{
		String 	ID;
		double	fxRate = 0.00;
		String	fxRateInfo = "No rate information available";

		public Currency(String ID)
		{
			this.ID = ID;
		}
	}

	/**
	 * Comparing IDs without case makes "usd" and "USD" the same entry for contains and add.
	 */
	Set<Currency>          			curs =
			new TreeSet<Currency>(
					(o1, o2) ->
					{
						return o1.ID.compareToIgnoreCase(o2.ID);
					});

	/**
	 * The base currency and duplicates are ignored.
	 */
	void addCurrency(String curID)
	{
		if(curID.equalsIgnoreCase(baseCurrencyID))
			return;
		Currency cur = new Currency(curID);
		if(  ! curs.contains(cur) )
			curs.add(cur);
	}

	Currency getCurrency(String curID)
	{
		for( Currency cur: curs )
			if(cur.ID.equalsIgnoreCase(curID))
				return cur;
		return null;
	}

	/**
	 * 0.0 means the currency is unknown or its rate has not been fetched.
	 */
	public double getRate(String curID)
	{
		Currency cur = getCurrency(curID);
		return cur!=null?cur.fxRate:0.0;
	}

	public String getRateInfo(String curID)
	{
		Currency cur = getCurrency(curID);
		return cur!=null?cur.fxRateInfo:"";
	}

	void updateRates(LoadingDoneNotifier notifier)
	{
		new Thread()
		{

			@Override
			public void run()
			{


				DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
				String summary = "";
				// loop through each currency retrieving it's value.
				for( Currency cur: curs )
				{
					if( cur.ID.equalsIgnoreCase(baseCurrencyID) )
						continue;
					// The pair is the upper-cased ID followed by the base as stored; for example
					// "usd" against "CAD" gives "USDCAD=X".
					String urlText = "http://download.finance.yahoo.com/d/quotes.csv?s="+cur.ID.toUpperCase()+baseCurrencyID+"=X&f=l1&e=.cs";

					BufferedReader in = null;
					try
					{
						URL url = new URL(urlText);
						URLConnection yc = url.openConnection();
						yc.setConnectTimeout(5000);
						yc.setReadTimeout(5000);
						in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
						String rateStr = in.readLine();
						in.close();
						in = null;
						// If the fetch or the parse fails, the previous rate and note stay and the
						// summary gets "[ID failed]".
						double rate = Double.parseDouble(rateStr.trim());
						cur.fxRate = rate;
						cur.fxRateInfo = "1.0"+cur.ID.toUpperCase()+" = "+rate+baseCurrencyID+"\nRetrieved on "+df.format((System.currentTimeMillis()));
						summary += "["+cur.ID+"@"+rate+"]";
					}
					catch (MalformedURLException mue)
					{
						summary += "["+cur.ID+" failed]";
						mue.printStackTrace();
					}
					catch (Exception exc)
					{
						summary += "["+cur.ID+" failed]";
						exc.printStackTrace();
					}
					if(in != null )
					{
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						in = null;
					}
				}
				try
				{
					sleep(500);
				}
				catch( InterruptedException e)
				{
					e.printStackTrace();
				}
				// The callback runs on this worker thread, not on the UI thread.
				notifier.loadingDone(summary+" exchange rates updated on "+df.format((System.currentTimeMillis())));
			}

		}.start();



	}


}
