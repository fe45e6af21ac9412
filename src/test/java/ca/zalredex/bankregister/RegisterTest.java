/*
 * Checks the register view of one or more accounts: month grouping with totals, ordering,
 * duplicate removal across accounts, the filter language and global search. It also covers saved
 * filters, editing and deleting transactions, statistics and HTML export. Helpers build an
 * AccountViewer over the chosen accounts and flatten its table_data into strings. Month headers
 * become their tag, sum lines their tag plus per-currency amounts, and anything else its
 * transaction id. Links and popup menus are worked by firing their events directly.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class RegisterTest extends ViewerTestBase
{
	static String copy = ofx(stmt("002", "9999", "CAD", "75.00", "20250331",
			trn("20250105", "-25.00", "D1", "SHELL GAS", "STATION 5")));

	static AccountViewer register(String... ids)
	{
		Vector<Account> list = new Vector<>();
		for (String id : ids)
			list.add(account(id));
		// The register is also stored in Viewer.accountViewer, so code reading that field sees it.
		return Viewer.accountViewer = new AccountViewer(Viewer.cfg, Viewer.displayPage, list);
	}

	static List<String> rows(AccountViewer v)
	{
		List<String> rows = new ArrayList<>();
		for (AccountViewer.DataItem d : v.table_data)
			rows.add(d.getMonthLine() != null ? d.getMonthLine().tag
					: d.getSumLine() != null ? d.getSumLine().tag + Arrays.toString(d.getSumLine().amount)
					: d.getTranLine().tr.ofx_uniq_id);
		return rows;
	}

	static String status(AccountViewer v) throws Exception
	{
		// status is private and is read by reflection.
		return ((Text) field(v, "status")).getText();
	}

	static void filter(AccountViewer v, String f)
	{
		v.setFilter(f);
		// updateView is called so that table_data reflects the new filter before rows are read.
		v.updateView();
	}

	static void link(AccountViewer v, String text)
	{
		for (Link l : find(Viewer.displayPage, Link.class, new ArrayList<>()))
			if (l.getText().contains("<a>" + text + "</a>"))
			{
				Event e = new Event();
				// The event's text names the clicked anchor, and every Link containing that anchor
				// is fired.
				e.text = text;
				l.notifyListeners(SWT.Selection, e);
			}
	}

	@Test
	public void registerListsMonthsWithTotalsAndAverage() throws Exception
	{
		load(write("chq.ofx", chequing));
		AccountViewer v = register("1234");
		// Months run newest first, each followed by its total, and year and grand totals close the
		// list: -25 - 100 + 500 = 375.
		assertEquals(Arrays.asList("Mar-2025", "T3", "Month Total:[500.0]", "Feb-2025", "T2", "Month Total:[-100.0]",
				"Jan-2025", "T1", "Month Total:[-25.0]", "Year Total:[375.0]", "Total:[375.0]"), rows(v));
		// The average leaves out the last month: (-100.00 + -25.00) / 2 = -62.50.
		assertEquals("Monthly Average (not including the last month): -62.50CAD", status(v));

		// within a day, the biggest credit first, also when they differ in cents only
		load(write("cents.ofx", ofx(stmt("003", "7777", "CAD", "21.00", "20250331",
				trn("20250302", "10.25", "P1", "REFUND", "A"), trn("20250302", "10.75", "P2", "REFUND", "B")))));
		// Of two credits on one day, 10.75 must be listed before 10.25.
		assertEquals(Arrays.asList("Mar-2025", "P2", "P1"), rows(register("7777")).subList(0, 3));
	}

	@Test
	public void combinedRegisterListsADuplicateOnce() throws Exception
	{
		load(write("chq.ofx", chequing), write("copy.ofx", copy), write("visa.ofx", card));
		AccountViewer v = register("1234", "9999", "4500");
		List<String> rows = rows(v);
		// D1 in the copy account repeats T1, so only one of them is listed and the status notes
		// the removal. The totals stay 375.0 CAD and -40.0 USD.
		assertEquals(1, rows.stream().filter(r -> r.equals("T1") || r.equals("D1")).count());
		assertTrue(rows.contains("Total:[375.0, -40.0]"));
		assertTrue(status(v).endsWith(" (dups removed)"));
	}

	@Test
	public void filterTermsTagsAndModes() throws Exception
	{
		load(write("chq.ofx", chequing), write("visa.ofx", card));
		account("4500").setVar(Account.Var.name, "Visa");
		AccountViewer v = register("1234", "4500");
		// Each case is a filter followed by the ids expected, in order. Spaces join terms with
		// and, a leading "|" switches to or, and "~" matches a substring. A prefix picks the
		// field; "=", "<" and ">" compare amounts; and an escaped space stays inside a term.
		// Unknown fields match nothing.
		String[][] cases = {
				{ "shell station", "C2", "T1" }, { "shell payroll" }, { "|shell payroll", "T3", "C2", "T1" },
				{ "~shell ~store", "T3", "T2" }, { "cat:car", "C2", "T1" }, { "name:city\\ rentals", "T2" },
				{ "memo:online", "C1" }, { "acc:visa >-20", "C1" }, { "id:t3", "T3" }, { "=-100", "T2" },
				{ "<-50", "T2" }, { "date:05-jan", "T1" }, { "note:x" }, { "foo:bar" } };
		for (String[] c : cases)
		{
			filter(v, c[0]);
			List<String> found = new ArrayList<>();
			for (String r : rows(v))
				if (!r.contains("-") && !r.contains(":"))
					found.add(r);
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), found);
		}
	}

	@Test
	public void globalSearchListsOnlyMatchingAccounts() throws Exception
	{
		load(write("chq.ofx", chequing), write("visa.ofx", card));
		Viewer.do_global_search("name:book", true);
		assertEquals(Arrays.asList(account("4500")), Viewer.accountViewer.accounts);
		account("4500").setVar(Account.Var.name, "Visa");
		Viewer.do_global_search("acc:visa", true);
		assertTrue(rows(Viewer.accountViewer).containsAll(Arrays.asList("C1", "C2")));
		Viewer.do_global_search("name:nowhere", true);
		assertEquals("No matching transaction found.", shown.get(0));
	}

	@Test
	public void savedFiltersAreSavedUsedAndDeleted() throws Exception
	{
		load(write("chq.ofx", chequing));
		AccountViewer v = register("1234");
		v.setFilter("name:shell");
		answer("Filter Name", s -> reply(s, "fuel"));
		// The save link asks for a name, and the filter is stored as a property with its colon
		// escaped.
		link(v, "save");
		File saved = new File(Viewer.cfg.filtersFileName);
		assertTrue(Files.readString(saved.toPath()).contains("fuel=name\\:shell"));

		filter(v, "");
		// The use link opens a popup menu of saved filters; picking fuel applies it, leaving only
		// T1.
		link(v, "use...");
		Menu menu = lastMenu(Viewer.mainShell);
		pick(menu, "fuel");
		menu.setVisible(false);
		assertEquals(Arrays.asList("Jan-2025", "T1", "Month Total:[-25.0]", "Year Total:[-25.0]", "Total:[-25.0]"), rows(v));

		// Delete removes the entry from the file and from the reloaded properties.
		link(v, "delete");
		menu = lastMenu(Viewer.mainShell);
		pick(menu, "fuel");
		menu.setVisible(false);
		assertFalse(Files.readString(saved.toPath()).contains("fuel"));
		assertFalse(OFXConfig.loadProperties(Viewer.cfg.filtersFileName, true).containsKey("fuel"));
	}

	@Test
	public void changedNoteIsSavedAndRecategorizes() throws Exception
	{
		load(write("visa.ofx", card));
		AccountViewer v = register("4500");
		Transaction book = account("4500").transactions.get(0);
		assertEquals("Uncategorized", book.category.category);
		answer("Edit transaction", s -> {
			// The fourth Text of the edit dialog holds the note. Setting it to supermarket moves
			// the card purchase from Uncategorized to Groceries.
			find(s, Text.class, new ArrayList<>()).get(3).setText("supermarket");
			press(s, "Ok");
		});
		assertTrue(v.editTransaction(Viewer.mainShell, new Vector<>(Arrays.asList(book))));
		assertEquals("Groceries", book.category.category);
		// Returning home writes the changed account file, which the check below reads.
		Viewer.home();
		assertTrue(Files.readString(new File(account("4500").filePath).toPath()).contains("supermarket"));
	}

	@Test
	public void deletedTransactionChangesTheBalance() throws Exception
	{
		load(write("chq.ofx", chequing));
		AccountViewer v = register("1234");
		v.table.setSelection(rows(v).indexOf("T2"));
		Event e = new Event();
		// A right-button press at x 200 on the selected row opens the transaction menu.
		e.button = 3;
		e.x = 200;
		v.table.notifyListeners(SWT.MouseDown, e);
		Menu menu = lastMenu(Viewer.mainShell);
		pick(menu, "Delete this transaction!");
		menu.setVisible(false);

		// Deleting T2, a -100.00 debit, raises the balance from 975.00 to 1,075.00.
		assertEquals(1075.00, account("1234").getBalance(), 0.001);
		assertFalse(rows(v).contains("T2"));
		Viewer.home();
		assertFalse(Files.readString(new File(account("1234").filePath).toPath()).contains("CITY RENTALS"));
	}

	static List<String> statRows(Composite c)
	{
		List<String> rows = new ArrayList<>();
		for (TableItem i : find(c, Table.class, new ArrayList<>()).get(0).getItems())
			rows.add(i.getText(1) + " " + i.getText(2) + (i.getText(3).isEmpty() ? "" : " " + i.getText(3)));
		return rows;
	}

	@Test
	public void statsSumIncomeExpensesAndCategories() throws Exception
	{
		load(write("chq.ofx", chequing), write("visa.ofx", card));
		AccountViewer v = register("1234", "4500");
		Composite pane = new Composite(Viewer.mainShell, SWT.NONE);
		// One month from the start: 500.00 of income and the card's -25.00 Car charge give 475.00.
		v.fillStats(20250301, 1, pane, false);
		assertEquals(Arrays.asList("Total: 475.00", "Income: 500.00", "Income 500.00", "Expenses: -25.00", "Car -25.00"),
				statRows(pane));

		pane = new Composite(Viewer.mainShell, SWT.NONE);
		// Three months with averages rounded to whole units: 335.00 / 3 ≈ 112, -165.00 / 3 = -55,
		// -100.00 / 3 ≈ -33.
		v.fillStats(20250101, 3, pane, true);
		assertEquals(Arrays.asList("Total: 335.00 112", "Income: 500.00 167", "Income 500.00 167",
				"Expenses: -165.00 -55", "Rent -100.00 -33", "Car -50.00 -17", "Uncategorized -15.00 -5"), statRows(pane));
	}

	@Test
	public void multiMonthStatsOnlyYearCoversThatYear() throws Exception
	{
		load(write("chq.ofx", chequing), write("old.ofx", ofx(stmt("002", "9999", "CAD", "75.00", "20241130",
				trn("20241120", "-25.00", "D0", "SHELL GAS", "STATION 5")))));
		register("1234", "9999");
		List<String> header = new ArrayList<>();
		answer("Multi Months Stats", s -> {
			List<Label> labels = find(s, Label.class, new ArrayList<>());
			// For each year, the first label with a menu is used to pick it, then every label's
			// text is recorded.
			for (String year : new String[] { "Only 2024", "Only 2025" })
			{
				for (Label l : labels)
					if (l.getMenu() != null)
					{
						pick(l.getMenu(), year);
						break;
					}
				for (Label l : labels)
					header.add(l.getText());
			}
			press(s, "Cancel");
		});
		for (Link l : find(Viewer.displayPage, Link.class, new ArrayList<>()))
			if (l.getText().contains("Multi Months"))
				select(l);
		// The older year's range starts at the month of its single transaction and runs to the
		// year's end, two months in all. The newer year covers the three months of chequing data.
		assertEquals(Arrays.asList("Stats from:", "Nov, 2024", "to the End of:", "Dec, 2024", "( 2m )"), header.subList(0, 5));
		int second = header.lastIndexOf("Stats from:");
		assertEquals(Arrays.asList("Jan, 2025", "to the End of:", "Mar, 2025", "( 3m )"), header.subList(second + 1, second + 5));
	}

	@Test
	public void exportWritesRowsAndStats() throws Exception
	{
		load(write("chq.ofx", chequing));
		AccountViewer v = register("1234");
		File html = new File(home, "report.html");
		// Report is an inner class, so it is built on this register.
		v.new Report().export(html.getPath());
		String page = Files.readString(html.toPath());
		assertTrue(page.contains("<STYLE>"));
		assertFalse(page.contains("css-style.header"));
		assertTrue(page.contains("CITY RENTALS"));
		assertTrue(page.contains("Stats by Account"));
		// The page inlines its style and prints negative amounts in red: CAD income 500.00,
		// expenses -125.00 (T1 plus T2), total 375.00.
		assertTrue(page.contains("COLSPAN=6>Total:<TD align=right><font color=black>375.00</font>"));
		assertTrue(page.contains("<TR><TD>CAD<TD align=right><font color=black>500.00</font>"
				+ "<TD align=right><font color=red>-125.00</font><TD align=right><font color=black>375.00</font>"));
	}
}
