package ca.zalredex.bankregister;

import ca.zalredex.helpers.SimpleCalendar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class OFXFile {

	/**
	 * Both classes are inner, non-static classes, so instances need an enclosing OFXFile.
	 */
	public class OFXTransaction {
		/* type - one of OFX types, such as DEBIT, CREDIT, etc. */
		public String type;
		/* the money value for this transaction */
		public double amount;
		/* name as specified by the bank */
		public String name;
		/* memo as specified by the bank */
		public String memo;
		/* fit id - identifies the transaction at the bank */
		public String id;
		/* cheque number */
		public String cheque_num;
		/* date as numeric yyyymmdd */
		public int date;
	}

	public class OFXAccount {
		/* type - one of OFX types, such as Chequing, Saving, etc. */
		public String type;
		/* account ID */
		public String id;
		/* currency code */
		public String currency;
		/* this is an int but we view it like a string */
		public String bankId;
		/* mostly empty */
		public String name = "";
		/* main balance for the account */
		public double balance;
		public double start_balance;
		/* date as numeric yyyymmdd */
		public int balance_date;
		public int start_balance_date;
		/* transactions of this account */
		public Vector<OFXTransaction> transactions = new Vector<OFXTransaction>(50);

		public OFXAccount() {
		}
	}

	/* simple node: tag name, child nodes and tag values */
	private class Node {
		/**
		 * nodes is set only when the matching closing tag is reached, so a node returned by
		 * parseOfx always has it.
		 */
		String name;
		Node nodes[];
		Properties vars = new Properties();

		/**
		 * Returns a snapshot of the matching children in document order.
		 */
		Iterator<Node> iterator(final String name) {
			Vector<Node> v = new Vector<Node>();
			for (int i = 0; i < nodes.length; ++i)
				if (nodes[i].name.equals(name))
					v.add(nodes[i]);

			return v.iterator();
		}

		/**
		 * Only the first child with this name is returned; null when none matches.
		 */
		public Node getNode(final String name) {
			for (int i = 0; i < nodes.length; ++i) {
				if (nodes[i].name.equals(name)) {
					return nodes[i];
				}
			}

			return null;
		}

		public String getVal(final String key, final String def) {
			return vars.getProperty(key, def);
		}
	};

	private boolean loaded = false;
	/* error trail */
	String error = "";
	/* warning trail */
	String warnings = "";
	/* list of accounts */
	private Vector<OFXAccount> accounts = new Vector<OFXAccount>();

	/**
	 * Counts pieces returned by LineSplitter, not physical lines, so warning numbers can exceed
	 * the file's line count.
	 */
	private int line_no = 0;
	private LineSplitter in = null;
	private Node root;

	/**
	 * Reads until the line "</object>". Returns null at end of input or on a read error, which
	 * discards the whole enclosing tree.
	 */
	private Node parseOfx(final String object) {
		String ln;
		Node n = new Node();
		n.name = object;
		Vector<Node> nodes = new Vector<Node>();
		String end = "</" + object + ">";

		while (true) {
			try {
				ln = in.readLine();
			} catch (IOException e) {
				error = "Exception: " + e;
				return null;
			}

			if (null == ln) {
				return null;
			}
			++line_no;
			ln = ln.trim();
			int ln_len;
			if (0 == (ln_len = ln.length()))
				continue;

			if (end.equals(ln)) {
				n.nodes = nodes.toArray(new Node[nodes.size()]);
				return n;
			}

			int e;
			// A piece must start with '<' and contain '>' to be used; anything else adds a warning
			// and is skipped.
			if ('<' != ln.charAt(0) || -1 == (e = ln.indexOf('>'))) {
				warnings += line_no + ": invalid line\n";
				continue;
			}

			String tag = ln.substring(1, e);
			// LineSplitter hands the closing tag of a value such as "<NAME>x</NAME>" on as its own
			// piece; the value is already read.
			if (tag.startsWith("/") && n.vars.containsKey(tag.substring(1)))
				continue;
			if (e + 1 == ln_len) {
				/* a tag alone on the line opens a nested aggregate */
				Node nn = parseOfx(tag);
				if (null == nn)
					return null;
				nodes.add(nn);
				continue;
			}
			int new_e;
			if (-1 == (new_e = ln.indexOf('<', e))) {
				/* read to end of line -- neither sub-scope nor again tag */
				n.vars.put(tag, ln.substring(e + 1));
				continue;
			}
			if (!ln.substring(e).equals("</" + tag + ">")) {
				warnings += line_no + ": invalid line\n";
				continue;
			}

			n.vars.put(tag, ln.substring(e + 1, new_e));
			continue;
		}
	}

	/* splits input lines into pieces, each starting at a '<' */
	private static class LineSplitter {

		public LineSplitter(BufferedReader reader) {
			in = reader;
		}

		BufferedReader in;
		private String line = null;
		private int lp = -1, llen;

		/**
		 * Each call returns one piece: from a '<' up to, but not including, the next '<', or the
		 * rest of the line. "<STMTTRN><TRNAMT>-5.00" yields "<STMTTRN>" then "<TRNAMT>-5.00".
		 */
		public String readLine() throws IOException {
			// line is null before the first read, and lp equals llen once the current line is used
			// up.
			if ((null == line) || (lp == llen)) {
				line = in.readLine();
				if (null == line)
					return null;

				llen = line.length();
				lp = 0;
			}

			while ((lp < llen) && Character.isWhitespace(line.charAt(lp)))
				++lp;
			// A whitespace-only remainder comes back as "", which callers skip.
			if (lp == llen)
				return "";

			int start = lp;
			char end_char = '\n';

			if ('<' == line.charAt(lp)) {
				end_char = '<';
				++lp;
			}

			while ((lp < llen) && (line.charAt(lp) != end_char))
				++lp;

			return line.substring(start, lp);
		}

		public void close() throws IOException {
			in.close();
			in = null;
		}
	}

	/* load and parse an OFX file; null on failure */
	public static OFXFile load(final String fileName) {
		OFXFile file = new OFXFile();
		try {
			file.in = new LineSplitter(new BufferedReader(new FileReader(fileName)));
		} catch (Exception e) {
			System.err.print(file.error = "Exception: " + e + "\n");
			return null;
		}

		try {
			String ln;
			while (null != (ln = file.in.readLine())) {
				++file.line_no;
				ln = ln.trim();
				if (ln.length() == 0)
					continue;

				if (ln.equals("<OFX>")) {
					file.root = file.parseOfx("OFX");
					break;
				}
			}
		} catch (Exception e) {
			// A parse exception is recorded, but loading goes on with whatever root was built.
			System.err.print(file.error += "Exception: " + e + "\n");
		}

		try {
			file.in.close();
			file.in = null;
		} catch (Exception e) {
			System.err.print(file.error += "Exception: " + e + "\n");
			return null;
		}

		try {
			// Bank accounts are added first, then credit card accounts.
			file.extractData(true);
			file.extractData(false);
		} catch (Exception e) {
			System.err.print(file.error += "Exception: " + e + "\n");
			e.printStackTrace(System.err);
			return null;
		}

		return file;
	}

	/* calc starting balance by walking all transaction upward */
	private void calcStartingBalance(OFXAccount acc) {
		// Undoes every transaction from the ledger balance. A balance of 100 with transactions +30
		// and -10 gives a starting balance of 80.
		double bal = acc.balance;
		int bal_day = acc.balance_date;

		/* walk */
		for (OFXTransaction tx : acc.transactions) {
			bal -= tx.amount;
			/* starting balance's date: earliest transaction date */
			if ((bal_day == 0) || (bal_day > tx.date))
				bal_day = tx.date;
		}

		/* discount one day */
		SimpleCalendar cal = new SimpleCalendar(bal_day);
		// The start date is one day before the earliest of the balance date and all transaction
		// dates.
		cal.add(SimpleCalendar.DAY, -1);
		acc.start_balance_date = cal.getDate();
		acc.start_balance = bal;
	}

	/* bank statements when isBank, credit card statements otherwise */
	private void extractData(final boolean isBank) {
		Iterator<Node> bnk_msgs = root.iterator(isBank ? "BANKMSGSRSV1" : "CREDITCARDMSGSRSV1");

		while (bnk_msgs.hasNext()) {
			Iterator<Node> stmt_rs = bnk_msgs.next().iterator(isBank ? "STMTTRNRS" : "CCSTMTTRNRS");
			while (stmt_rs.hasNext()) {
				Node stmt = stmt_rs.next().getNode(isBank ? "STMTRS" : "CCSTMTRS");
				// A response without a statement, such as a bank's error status, is skipped.
				if (null == stmt)
					continue;
				OFXAccount acc = new OFXAccount();
				/* currency */
				acc.currency = stmt.getVal("CURDEF", "CAD");

				/* banking account */
				Node bnk = stmt.getNode(isBank ? "BANKACCTFROM" : "CCACCTFROM");
				// continue skips only this statement; the rest of the message set is still read.
				if (null == bnk)
					continue;

				acc.type = bnk.getVal("ACCTTYPE", isBank ? "<unknown>" : "CREDITCARD");
				acc.id = bnk.getVal("ACCTID", "<unknown>");
				acc.bankId = bnk.getVal("BANKID", "");

				/* banking transactions */
				Node tranList = stmt.getNode("BANKTRANLIST");
				if (null == tranList)
					continue;

				/* bank balance */
				bnk = stmt.getNode("LEDGERBAL");
				if (null == bnk)
					continue;

				acc.balance = Double.parseDouble(bnk.getVal("BALAMT", "0.0"));
				// Keeps the first eight characters (yyyymmdd) of the OFX date-time. A shorter
				// value throws, which makes load return null.
				acc.balance_date = Integer.parseInt(bnk.getVal("DTASOF", "20000000").substring(0, 8));

				Iterator<Node> it = tranList.iterator("STMTTRN");
				while (it.hasNext()) {
					bnk = it.next();
					OFXTransaction tx = new OFXTransaction();
					tx.amount = Double.parseDouble(bnk.getVal("TRNAMT", "0.0"));
					tx.type = bnk.getVal("TRNTYPE", "?");
					// Only "&amp;" is unescaped; other entities stay as they are.
					tx.memo = bnk.getVal("MEMO", "").replaceAll("&amp;", "&");
					tx.name = bnk.getVal("NAME", "").replaceAll("&amp;", "&");
					tx.cheque_num = bnk.getVal("CHECKNUM", "");
					tx.id = bnk.getVal("FITID", "");
					tx.date = Integer.parseInt(bnk.getVal("DTPOSTED", "20000000").substring(0, 8));

					acc.transactions.add(tx);
				}

				calcStartingBalance(acc);

				accounts.add(acc);
			}
		}

		// Set after each pass even when no accounts were found.
		loaded = true;
	}

	/**
	 * Returns accounts in extraction order.
	 */
	public OFXAccount[] getAccounts() {
		OFXAccount[] array = new OFXAccount[accounts.size()];

		return accounts.toArray(array);
	}

	public boolean isLoaded(){
		return loaded;
	}

}
