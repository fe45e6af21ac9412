/*
 * Loads an account register from a comma-separated text file into transactions, balance
 * adjustments and named settings, and rebuilds a per-day balance array only when it is needed. It
 * saves by writing a temporary file that then replaces the original. Lines starting with "=" set a
 * variable through setVar, lines starting with ":" carry date:amount adjustments, and other lines
 * are transactions. add and addAdjustment widen min_date and max_date and clear in_sync, and
 * getDay or getBalance then recompute through calcBalances. For ManualType accounts, transactions
 * are not stored but built from the adjustments; loadAccounts finds ".tl" files flat or one bank
 * folder deep.
 */
package ca.zalredex.bankregister;

import ca.zalredex.helpers.SimpleCalendar;
import ca.zalredex.helpers.UnicodishBufferedWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class Account
{

	/**
	 * The type is matched case-insensitively against ManualType names; an account with no type
	 * reads as "(unknown)", matches none, and so counts as downloadable.
	 */
	public boolean isDownloadable()
	{
		String actType = getVar(Var.type, "(unknown)");
		for (String s : ManualType.names())
			if (actType.equalsIgnoreCase(s))
				return false;
		return true;
	}

	Vector<Transaction> transactions = new Vector<Transaction>(); // all transactions
	Vector<Transaction> adjustments = new Vector<Transaction>(); // balance adjustments
	/**
	 * Index 0 is min_date_cal and the last index is max_date; the array is rebuilt by calcBalances
	 * whenever in_sync is false.
	 */
	private AccountDay[] days; // per-day calculated values
	/**
	 * Raw string form of every value passed to setVar; save writes each non-null entry back as a
	 * "=" line.
	 */
	private HashMap<String, String> vars = new HashMap<String, String>();
	public String id;
	public String name;
	public String currency;
	public int min_date = new SimpleCalendar().getDate();
	public int max_date = min_date;
	/**
	 * Taken from the Var.date variable, which setVar refuses to move backwards.
	 */
	public int balance_date;
	/**
	 * Latest date given to add, including adjustment transactions built for manual accounts; the
	 * dormant test in load compares against it.
	 */
	public int tran_max_date;
	public SimpleCalendar min_date_cal;
	/**
	 * Case-insensitive ordering, so "Savings" and "savings" count as one group.
	 */
	public Set<String> groups = new TreeSet<String>(new java.util.Comparator<String>()
	{
		public int compare(String o1, String o2)
		{
			return o1.compareToIgnoreCase(o2);
		}
	});
	/**
	 * Latest date of a loaded transaction not named as the configured interest transaction; it
	 * stays null if there is none.
	 */
	public SimpleCalendar last_transaction_date = null;

	public boolean isDormant = false;
	public boolean isClosed = false;

	/**
	 * Keys used both in the vars map and in "=" lines of the file; load maps a decoded key back
	 * with Var.valueOf, so the text must match exactly.
	 */
	public enum Var
	{
		bankId("bankId"), currency("currency"), type("type"), id("id"), date("date"), lastOfx("lastOfx"), n_new("n_new"), name("name"), selection("selection"), bg_color("bg_color"), bankName("bankName"), hidden(
				"hidden"), isClosed("isClosed"), groups("groups"), notes("notes");
		private String var_name;

		Var(String name)
		{
			this.var_name = name;
		}

		@Override
		public String toString()
		{
			return var_name;
		}

	}

	public static enum ManualType
	{
		$OTHER("$OTHER"), RRSP("RRSP"), TFSA("TFSA"), MORTGAGE("MORTGAGE");
		private String type;

		ManualType(String type)
		{
			this.type = type;
		}

		@Override
		public String toString()
		{
			return this.type;
		}

		/**
		 * String forms in declaration order, used by isDownloadable.
		 */
		static public String[] names()
		{
			int i = 0;
			String[] types = new String[values().length];
			for (ManualType type : values())
				types[i++] = type.toString();
			return types;
		}
	}

	/**
	 * The default is returned only when the key is absent; a stored empty string is returned as
	 * is.
	 */
	String getVar(Var key, String defaultValue)
	{
		if (vars.containsKey(key.toString()))
			return vars.get(key.toString());
		return defaultValue;
	}

	/**
	 * Booleans are stored as "1" or "0", which the parse-and-compare-to-zero branches of setVar
	 * read back.
	 */
	void setVar(Var key, boolean b)
	{
		setVar(key, b ? "1" : "0");
	}

	/**
	 * Some keys are mirrored into fields before the raw string is stored; a value that fails to
	 * parse throws before modified or vars change.
	 */
	void setVar(Var key, String val)
	{
		if (key == Var.name)
			name = val;
		else if (key == Var.id)
		{
			id = val;
			// The id doubles as the name until a name variable is set.
			if (name == null)
				name = val;
		}
		else if (key == Var.currency)
		{
			currency = val;
		}
		else if (key == Var.date)
		{
			// An older value than the one stored is dropped entirely: not stored, not mirrored,
			// and modified is left alone.
			int oldVal = Integer.parseInt(getVar(Var.date, "0"));
			int newVal = Integer.parseInt(val);
			if (oldVal > newVal)
				return;
			balance_date = newVal;
		}
		else if (key == Var.bg_color)
		{
			bg_color = Integer.parseInt(val);
		}
		else if (key == Var.selection)
		{
			selection = Integer.parseInt(val) != 0;
		}
		else if (key == Var.hidden)
		{
			hidden = Integer.parseInt(val) != 0;
		}
		else if (key == Var.isClosed)
		{
			isClosed = Integer.parseInt(val) != 0;
		}
		else if (key == Var.groups)
		{
			String[] s = val.split(",");
			groups.clear();
			for (String grp : s)
				groups.add(grp);
		}
		// Set for every key, including those read by load, which clears it again once the file is
		// read.
		modified = true;
		vars.put(key.toString(), val);
	}

	public Color getColor(Display d)
	{
		// bg_color is packed as 0xRRGGBB; for example 0x336699 gives red 0x33, green 0x66, blue
		// 0x99.
		return new Color(d, (int) (bg_color >> 16) & 0xff, (int) (bg_color >> 8) & 0xff, (int) (bg_color & 0xff));
	}

	public AccountDay getDay(SimpleCalendar day)
	{
		if (!in_sync)
			calcBalances();
		// Position is the day count from min_date_cal; dates outside min_date..max_date give null.
		int n = SimpleCalendar.getDiff(min_date_cal, day);
		if (n >= 0 && n < days.length)
			return days[n];
		return null;
	}

	/**
	 * Resets all state and rebuilds it from the file; min_date starts at today and max_date at
	 * 19000101 so the first dated line sets both. Messages go to msg, or are discarded when msg is
	 * null.
	 */
	public boolean load(String path, StringBuffer msg)
	{
		int n = 0, n_err = 0;
		BufferedReader br = null;
		String label = "";
		if (msg == null)
			msg = new StringBuffer();

		this.filePath = path;
		vars.clear();
		transactions.clear();
		adjustments.clear();
		min_date = SimpleCalendar.now();
		max_date = 19000101;
		tran_max_date = 19000101;
		last_transaction_date = null;

		try
		{
			String line;
			br = new BufferedReader(new FileReader(path));
			while ((line = br.readLine()) != null)
			{
				n++;
				line = line.trim();
				if ((line.length() == 0) || ('#' == line.charAt(0)))
				{
					continue;
				}
				// StringTokenizer skips empty fields, so two commas in a row count as one
				// separator.
				StringTokenizer tok = new StringTokenizer(line, ",");
				Transaction t = new Transaction();
				try
				{
					String token = tok.nextToken().trim();
					// Each following token is "date:amount"; reading stops at the first token
					// without a colon.
					if (token.equals(":"))
					{
						label = "balance adjustments";
						while (tok.hasMoreTokens())
						{
							token = tok.nextToken().trim();
							int i = token.indexOf(':');
							if (-1 == i)
								break;
							// A parse failure here jumps to the outer catch and counts the line as
							// an error; adjustments read before it are kept.
							addAdjustment(Integer.parseInt(token.substring(0, i)), Double.parseDouble(token.substring(i + 1)));
						}
						continue;
					}
					else if (token.equals("="))
					{
						label = "vardef";
						String key = tok.nextToken().trim();
						String val = "";
						if (tok.hasMoreTokens())
							val = tok.nextToken().trim();
						try
						{
							// An unknown key (from valueOf) or a bad number (NumberFormatException
							// from setVar) is an IllegalArgumentException, so it is only logged
							// and the line is not counted as an error.
							setVar(Var.valueOf(decodeString(key)), decodeString(val));
						}
						catch (IllegalArgumentException e)
						{
							System.err.println(path + " " + n + ":" + e);
						}
						continue;
					}

					// label follows the field being parsed so the error message names the one that
					// failed.
					label = "amount";
					t.amount = Double.parseDouble(token);
					label = "name";
					t.name = decodeString(tok.nextToken().trim());
					label = "memo";
					t.memo = decodeString(tok.nextToken().trim());
					label = "date";
					t.date = Integer.parseInt(tok.nextToken().trim());
					// Interest transactions are left out, so interest alone never makes an account
					// look active.
					if (!t.name.equals(Viewer.cfg.interestTransactionName.stringValue))
					{
						if (last_transaction_date == null)
							last_transaction_date = new SimpleCalendar(t.date);
						else if (last_transaction_date.before(t.date))
							last_transaction_date.set(t.date);
					}
					// Id and note are optional trailing fields and default to empty strings.
					if (tok.hasMoreTokens())
					{
						label = "id";
						t.ofx_uniq_id = tok.nextToken().trim();
					}
					else
					{
						t.ofx_uniq_id = "";
					}
					if (tok.hasMoreTokens())
					{
						label = "note";
						t.note = decodeString(tok.nextToken().trim());
					}
					else
					{
						t.note = "";
					}

				}
				catch (Exception e)
				{
					msg.append("(" + n + "): Invalid data for '" + label + "'\n");
					e.printStackTrace();
					n_err++;
					continue;
				}
				// Every loaded transaction starts uncategorized; categorize assigns real
				// categories later.
				t.category = uncategorized;
				t.account = this;
				add(t);
			}
			br.close();
		}
		catch (Exception e)
		{
			n_err++;
			msg.append("unable to open '" + path + "' file.\n");
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
		// Any bad line or open failure fails the whole load, though the lines read so far stay in
		// the object.
		if (n_err != 0)
		{
			msg.append("failed");
			return false;
		}

		msg.append("done.\n" + transactions.size() + " entries loaded.\n");
		modified = false;

		// An open account is dormant when its last non-interest transaction is older than
		// dormantMonths before now and is not also the latest transaction date.
		if (!isClosed)
		{
			SimpleCalendar monthsAgo = new SimpleCalendar().add(SimpleCalendar.MONTH, -Viewer.cfg.dormantMonths.intValue);
			isDormant = ((null != last_transaction_date) && last_transaction_date.before(monthsAgo) && last_transaction_date.getDate() != tran_max_date);
		}

		// Manual accounts must store only adjustments; their transactions are built from them
		// here.
		if (!isDownloadable())
		{
			if (transactions.size() != 0)
			{
				msg.append(path + ": non-downloadable account type has transactions in the file!");
				return false;
			}
			rebuildAdjustmentTransactions();
		}

		return true;
	}

	/**
	 * Used for non-downloadable (manual) accounts: takes the entered balances, entered for any date, and generates adjustment transactions for them.
	 */
	public void rebuildAdjustmentTransactions()
	{
		// Sorting by date lets each built transaction be the step from the previous entered
		// balance; entered balances 100 then 150 give transactions of +100 and +50.
		Collections.sort(adjustments, new java.util.Comparator<Transaction>()
		{
			public int compare(Transaction o1, Transaction o2)
			{
				return o1.date - o2.date;
			}
		});

		// add only widens min_date and max_date, so the date range stays as loaded.
		transactions.removeAllElements();
		double balance = 0.0;
		for (Transaction adj : adjustments)
		{
			Transaction t = new Transaction();
			t.amount = adj.amount - balance;
			balance = adj.amount;
			t.name = "adjustment";
			t.note = "";
			t.ofx_uniq_id = "";
			t.memo = "";
			t.date = adj.date;
			t.account = this;
			t.category = uncategorized;
			add(t);
		}
		calcBalances();
	}

	/**
	 * Gives ",date:amount" for each adjustment with two decimals and a '.' separator; 1234.5
	 * becomes "1234.50" and 0.5 becomes ".50", which Double.parseDouble reads back.
	 */
	private String optsString()
	{
		int n = adjustments.size();
		String r = "";
		java.text.DecimalFormat nf = new java.text.DecimalFormat(".00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)); // always American

		for (int i = 0; i < n; i++)
		{
			Transaction adj = adjustments.get(i);
			r += "," + adj.date + ":" + nf.format(adj.amount);
		}
		return r;
	}

	public static String encodeString(String s)
	{
		// '&' is escaped too, so text that already reads "&#x0041;" comes back as written.
		char[] sv = UnicodishBufferedWriter.str2unicodish(s.replace("&", "&#x0026;"));
		return new String(sv);
	}

	public static String decodeString(String s)
	{
		return UnicodishBufferedWriter.unicodish2str(s);
	}

	/**
	 * One shared category given to every loaded or built transaction.
	 */
	public static Category uncategorized = new Category("Uncategorized", null, null, null);

	/**
	 * Writes to a free ".sav" name, then deletes path and renames the new file into place; returns
	 * the error count, 0 on success.
	 */
	public int save(String path, StringBuffer msg)
	{
		int cnt = transactions.size();
		String vars_line;
		int n_err = 0;
		BufferedWriter bw = null;
		File cur_writing_fh = null;

		int n = 0;
		String new_file = path + ".sav";
		File new_fh = new File(new_file);
		// If "x.tl.sav" and "x.tl.sav.1" both exist, the file written is "x.tl.sav.2".
		while (new_fh.exists())
			new_fh = new File(new_file + "." + ++n);
		cur_writing_fh = new_fh;

		// Groups are joined with commas to match the split in setVar; with no groups the value is
		// null and the write loop skips it.
		String grps = null;
		for (String grp : groups)
		{
			if (grps == null)
				grps = grp;
			else
				grps += "," + grp;
		}

		// Written straight into vars, bypassing setVar, so modified and the groups set are
		// untouched.
		vars.put(Var.groups.var_name, grps);

		try
		{
			bw = new BufferedWriter(new FileWriter(cur_writing_fh));
			// HashMap order, so the order of "=" lines in the file is not fixed.
			for (String key : vars.keySet())
			{
				String value = vars.get(key);
				if (value != null)
					bw.write("=," + encodeString(key) + "," + encodeString(value) + "\n");
			}

			// The adjustments line is always written, even as a bare ":", which load accepts.
			bw.write(":" + optsString() + "\n");
			// Manual accounts write no transaction lines because load rebuilds them from the
			// adjustments.
			if (isDownloadable())
			{
				for (int i = 0; i < cnt; i++)
				{
					Transaction t = transactions.get(i);
					// ofx_uniq_id is written without encoding; load trims the spaces after each
					// comma.
					vars_line = t.amount + ", " + encodeString(t.name) + ", " + encodeString(t.memo) + ", " + t.date + ", " + t.ofx_uniq_id + ", " + encodeString(t.note);
					bw.write(vars_line + "\n");
				}
			}
			bw.close();
			// Cleared only after the file has been closed without error.
			modified = false;
		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			msg.append(sw.getBuffer());
			n_err++;
			if (bw != null)
			{
				try
				{
					bw.close();
				}
				catch (Exception e1)
				{
					msg.append(e1);
					n_err++;
				}
			}
			// The target is left as it was; only the partial file is dropped.
			cur_writing_fh.delete();
			return n_err;
		}

		// If the rename fails, the data remains in the ".sav" file and one error is counted.
		File target = new File(path);
		target.delete();
		if (!cur_writing_fh.renameTo(target))
		{
			msg.append(String.format("Unable to rename\n   '%s'\ninto\n   '%s'\n", cur_writing_fh.getAbsolutePath(), target.getAbsolutePath()));
			n_err++;
		}
		return n_err;
	}

	/**
	 * Only widens the date range and marks balances stale; nothing is recomputed and modified is
	 * not set.
	 */
	public void add(Transaction t)
	{
		if (t.date < min_date)
			min_date = t.date;
		if (t.date > max_date)
			max_date = t.date;
		if (t.date > tran_max_date)
			tran_max_date = t.date;
		transactions.add(t);
		in_sync = false;
	}

	/**
	 * Balances are recomputed at once; min_date and max_date are not narrowed.
	 */
	public void delete(Transaction trans)
	{
		if (transactions.remove(trans))
		{
			System.err.println("transaction '" + trans.name + "' removed.");
			in_sync = false;
			modified = true;
			calcBalances();
		}
	}

	public void addAdjustment(int date, double amount)
	{
		// Both ends are checked: load starts with min_date after max_date, and a file holding
		// only an adjustment must still get a range that covers it.
		if (date < min_date)
			min_date = date;
		// A newer date is also recorded as the Var.date variable, which moves balance_date and
		// sets modified.
		if (date > max_date)
		{
			max_date = date;
			setVar(Var.date, "" + date);
		}

		// At most one adjustment per date; a second one for the same date replaces the amount.
		for (Transaction a : adjustments)
		{
			if (a.date == date)
			{
				a.amount = amount;
				in_sync = false;
				return;
			}
		}
		Transaction a = new Transaction();
		a.date = date;
		a.amount = amount;
		adjustments.add(a);
		in_sync = false;
	}

	/**
	 * Cleared by every change to transactions or adjustments; calcBalances sets it again.
	 */
	boolean in_sync = false;

	private void calcBalances()
	{
		if (in_sync)
			return;
		in_sync = true;
		min_date_cal = new SimpleCalendar(min_date);
		// One entry per calendar day from min_date to max_date inclusive; equal dates give length
		// 1.
		days = new AccountDay[SimpleCalendar.getDiff(min_date_cal, new SimpleCalendar(max_date)) + 1];
		for (Transaction t : adjustments)
		{
			// Every date must lie within min_date..max_date, which add and addAdjustment keep
			// true; otherwise this index is out of range.
			int day_diff = SimpleCalendar.getDiff(min_date_cal, new SimpleCalendar(t.date));
			if (null == days[day_diff])
				days[day_diff] = new AccountDay();
			days[day_diff].balance_adjusted = true;
			days[day_diff].balance = t.amount;
		}
		for (Transaction t : transactions)
		{
			int day_diff = SimpleCalendar.getDiff(min_date_cal, new SimpleCalendar(t.date));
			if (null == days[day_diff])
				days[day_diff] = new AccountDay();
			days[day_diff].add(t);
		}

		// Each day adds its transactions to the running total; on an adjusted day the entered
		// balance replaces it. Running 100 plus a +20 transaction against an entered 150 gives
		// adjustment 30 and balance 150.
		double balance = 0.0;
		for (int i = 0; i < days.length; i++)
		{
			if (days[i] == null)
				days[i] = new AccountDay();
			AccountDay day = days[i];

			if (day.hasTransactions())
			{
				Iterator<Transaction> it = day.transactionIterator();
				while (it.hasNext())
					balance += it.next().amount;
			}
			if (day.balance_adjusted)
			{
				day.adjustment = day.balance - balance;
				balance = day.balance; // human adjustment
			}
			else
			{
				day.balance = balance; // synth
			}
		}
	}

	public boolean hidden = false;
	public boolean categorized = false;

	/**
	 * Category.setCategories runs only on the first call; this class never clears the flag again.
	 */
	public void categorize(Vector<Category> root_cats)
	{
		if (!categorized)
		{
			Category.setCategories(transactions, root_cats);
			categorized = true;
		}
	}

	// common properties:
	public long bg_color = 0xffffff;
	public boolean selection = true;
	public String filePath;
	public Bank bank;
	public boolean modified = false;

	/**
	 * Any account that fails to load makes the whole result null; no ".tl" files gives an empty
	 * vector.
	 */
	static Vector<Account> loadAccounts(String dirpath, Vector<Category> root_categories)
	{
		StringBuffer msg = new StringBuffer();
		Vector<String> chk = new Vector<String>();
		File dir = new File(dirpath);
		File[] subs = dir.listFiles();
		if (subs != null && subs.length > 0)
		{
			for (int i = 0; i < subs.length; i++)
			{
				if (subs[i].isDirectory())
				{ // first level: banks
					File[] files = subs[i].listFiles(); // second level: accounts
					for (int j = 0; j < files.length; j++)
					{
						if (files[j].getName().endsWith(".tl"))
							chk.add(files[j].getAbsolutePath());
					}
				}
				else if (subs[i].isFile() && subs[i].getName().endsWith(".tl"))
				{ // no subdirectories: single-bank configuration
					chk.add(subs[i].getAbsolutePath());
				}
			}
		}

		Vector<Account> rez = new Vector<Account>();
		if (chk.size() == 0)
		{
			return rez;
		}
		for (String path : chk)
		{
			msg = new StringBuffer();
			Account act = new Account();
			if (false == act.load(path, msg))
			{
				System.err.println(path + ": " + msg);
				return null;
			}
			// Each account gets its own Bank object; a ".name" file in the folder takes precedence
			// over the bankName variable, and a blank bankId becomes Bank.na.
			Bank b = new Bank();
			b.path = new File(path).getParent();
			b.id = act.getVar(Account.Var.bankId, Bank.na);
			if (b.id.trim().length() == 0)
				b.id = Bank.na;
			b.name = getBankName(new File(b.path));
			if (b.name == null)
				b.name = act.getVar(Account.Var.bankName, Bank.na);
			act.bank = b;
			rez.add(act);
		}
		return rez;
	}

	/**
	 * Distinct currencies in sorted order.
	 */
	static Vector<String> getCurrencies(Vector<Account> accounts)
	{
		Vector<String> currencies = new Vector<String>();
		for (int i = 0; i < accounts.size(); i++)
		{
			if (!currencies.contains(accounts.get(i).currency))
				currencies.add(accounts.get(i).currency);
		}
		Collections.sort(currencies);
		return currencies;
	}

	/**
	 * Union of all accounts' groups, merged case-insensitively.
	 */
	static Set<String> getGroups(Vector<Account> accounts)
	{
		Set<String> rez = new TreeSet<String>(new Comparator<String>()
		{
			public int compare(String o1, String o2)
			{
				return o1.compareToIgnoreCase(o2);
			}
		});
		for (Account act : accounts)
			rez.addAll(act.groups);
		return rez;
	}

	public boolean isCurrency(String tag)
	{
		return tag.equalsIgnoreCase(currency);
	}

	/**
	 * Reads the first line of the folder's ".name" file; null when it is absent or cannot be read.
	 */
	static String getBankName(File bankPathHandle)
	{
		String bankName = null;
		File nameFile = new File(bankPathHandle.getAbsolutePath() + File.separator + ".name");
		if (nameFile.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(nameFile));
				bankName = br.readLine();
				br.close();
			}
			catch (Exception e)
			{
			}
		}
		return bankName;
	}

	/**
	 * Write errors are ignored.
	 */
	static void setBankName(String bankPath, String bankName)
	{
		File nameFile = new File(bankPath + File.separator + ".name");
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(nameFile));
			bw.write(bankName);
			bw.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Balance on max_date, recomputing if stale; 0.0 when no day is found.
	 */
	public double getBalance()
	{
		AccountDay day = getDay(new SimpleCalendar(max_date));
		if (day != null)
			return day.balance;
		return 0.0;
	}

	/**
	 * Records the balance as an adjustment dated by a fresh SimpleCalendar, then replaces every
	 * transaction with ones built from the adjustments.
	 */
	public void setBalance(double balance)
	{
		addAdjustment(new SimpleCalendar().get(), balance);
		rebuildAdjustmentTransactions();
		modified = true;
	}
}
