/*
 * Checks that OFX statements load into per-account files and an archive of loaded statements, and
 * that the archive can rebuild the accounts. It also covers closed-tag values, error responses and
 * statements without transactions. archived counts the archive's entries, so each load can be
 * checked against it.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OfxLoadTest extends ViewerTestBase
{
	static int archived() throws Exception
	{
		// try-with-resources closes the archive once its entries are counted.
		try (SeqDataZip z = new SeqDataZip(new File(Viewer.cfg.ofxDataArchive)))
		{
			return z.entries().length;
		}
	}

	@Test
	public void loadsStatementsIntoAccountFilesAndArchive() throws Exception
	{
		String ofx = write("chq.ofx", chequing);
		// The .txt file is not loaded even though it holds a valid statement, while the upper-case
		// QFX file is, hence two archive entries.
		load(ofx, write("visa.QFX", card), write("notes.txt", chequing));

		// An account with a bank id goes in a folder named for that id. The card statement has
		// none, so its file sits directly in the data folder.
		File chqFile = new File(Viewer.cfg.dataDirName, "001/1234.tl");
		assertTrue(Files.readString(chqFile.toPath()).contains("SHELL GAS"));
		assertTrue(new File(Viewer.cfg.dataDirName, "4500.tl").exists());
		assertEquals(975.00, account("1234").getBalance(), 0.001);
		assertEquals(-40.00, account("4500").getBalance(), 0.001);
		assertEquals("USD", account("4500").currency);
		assertEquals(2, archived());

		// Loading the same file again adds no transactions and keeps 975.00, yet the archive still
		// gains an entry.
		load(ofx);
		assertEquals(3, account("1234").transactions.size());
		assertEquals(975.00, account("1234").getBalance(), 0.001);
		assertEquals(3, archived());
	}

	@Test
	public void reloadAllRebuildsTheSameBalances() throws Exception
	{
		load(write("chq.ofx", chequing), write("visa.ofx", card));
		// With every account file removed, OFX_reload_all has only the archive to rebuild from;
		// the handler closes its log window.
		deleteTree(new File(Viewer.cfg.dataDirName));
		new File(Viewer.cfg.dataDirName).mkdirs();

		answer("Bank*Register -- OFX processing log", s -> press(s, "Close"));
		call(Viewer.class, "OFX_reload_all");
		assertEquals(975.00, account("1234").getBalance(), 0.001);
		assertEquals(-40.00, account("4500").getBalance(), 0.001);
	}

	@Test
	public void statementWithoutTransactionsKeepsItsBalance() throws Exception
	{
		load(write("quiet.ofx", ofx(stmt(null, "4600", "USD", "-40.00", "20250320"))));
		assertEquals(-40.00, account("4600").getBalance(), 0.001);
		// Only USD is present, so the first total label shows that balance.
		assertEquals("-40.00", Viewer.sum_lbls[0].getText());
	}

	@Test
	public void closedValueTagsAndStatementlessResponsesLoad() throws Exception
	{
		// values closed by their own tags, as in <NAME>SHELL GAS</NAME>
		load(write("closed.ofx", chequing.replaceAll("<(\\w+)>([^<\n]+)\n", "<$1>$2</$1>\n")));
		assertEquals(975.00, account("1234").getBalance(), 0.001);
		assertEquals("SHELL GAS", account("1234").transactions.get(0).name);

		// an error response and a statement without a transaction list come before the good one
		String error = "<STMTTRNRS>\n<STATUS>\n<CODE>2000\n<SEVERITY>ERROR\n</STATUS>\n</STMTTRNRS>\n";
		String noList = stmt("002", "1111", "CAD", "5.00", "20250331").replace("<BANKTRANLIST>\n</BANKTRANLIST>\n", "");
		String good = stmt("002", "5678", "CAD", "1000.00", "20250331", trn("20250301", "10.00", "S1", "INTEREST", "MAR"));
		// The error response and the list-less statement come before the good statement in one
		// message set. The good account loads, and no account is made for 1111.
		load(write("mixed.ofx", ofx(noList.replace("<STMTTRNRS>", error + "<STMTTRNRS>").replace("</BANKMSGSRSV1>\n", "")
				+ good.replace("<BANKMSGSRSV1>\n", ""))));
		assertEquals(1000.00, account("5678").getBalance(), 0.001);
		assertNull(account("1111"));
	}

	@Test
	public void unreadableStatementIsNotProcessed() throws Exception
	{
		// A truncated file yields no accounts.
		load(write("bad.ofx", "<OFX>\n<BANKMSGSRSV1>\n"));
		assertNull(account("1234"));
		assertEquals(0, Viewer.accounts.size());
	}
}
