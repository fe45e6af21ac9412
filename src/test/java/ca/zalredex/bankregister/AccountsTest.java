/*
 * Exercises account settings, account files, manual accounts and subtotal groups through the home
 * page, driving dialogs the way a user would. Each dialog handler is registered with answer before
 * the action that opens it. Labels are located by the account stored in their data. reread loads a
 * fresh Account from the same file, so assertions check what reached disk rather than memory. The
 * savings statement adds a second CAD account alongside the shared chequing and card fixtures.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class AccountsTest extends ViewerTestBase
{
	static String savings = ofx(stmt("001", "5678", "CAD", "1000.00", "20250331",
			trn("20250301", "10.00", "S1", "DEPOSIT INTEREST", "MARCH")));

	/** The home page's label for an account: its name, or a balance when a tooltip part is given. */
	static CLabel label(Account a, String tooltipPart)
	{
		// Every home-page label of an account carries it under the "db" key. The name label also
		// holds it as plain data, while balance and notes labels are told apart by their tooltip
		// text.
		for (CLabel l : find(Viewer.displayPage, CLabel.class, new ArrayList<>()))
			if (l.getData("db") == a && (tooltipPart == null ? l.getData() == a
					: l.getToolTipText() != null && l.getToolTipText().contains(tooltipPart)))
				return l;
		// Null when no label matches, so a caller that uses the result fails with a
		// NullPointerException.
		return null;
	}

	/**
	 * Loading into a new Account keeps the check apart from in-memory state, and a false load
	 * fails the test at once.
	 */
	static Account reread(Account a)
	{
		Account b = new Account();
		assertTrue(b.load(a.filePath, null));
		return b;
	}

	@Test
	public void editedAccountSettingsAreSaved() throws Exception
	{
		load(write("chq.ofx", chequing));
		// Double-clicking the label whose tooltip mentions notes opens this prompt, which is
		// answered with the given text.
		answer("Account notes", s -> reply(s, "joint account"));
		label(account("1234"), "double click to edit notes").notifyListeners(SWT.MouseDoubleClick, null);
		answer("Edit Account", s -> {
			// In the Edit Account dialog, index 0 holds the bank name and index 1 the account
			// name.
			List<Text> fields = find(s, Text.class, new ArrayList<>());
			fields.get(0).setText("North Bank");
			fields.get(1).setText("Daily");
			// Every check button is ticked and every other button cleared, which is why hidden and
			// isClosed both read back true.
			for (Button b : find(s, Button.class, new ArrayList<>()))
				b.setSelection((b.getStyle() & SWT.CHECK) != 0);
			for (Label l : find(s, Label.class, new ArrayList<>()))
				if (l.getToolTipText() != null && l.getToolTipText().equals("Click to change"))
					l.setBackground(new Color(display, 0x33, 0x66, 0x99));
			press(s, "Ok");
		});
		pick(label(account("1234"), null).getMenu(), "Edit bank and account names");
		// Changes reach the file only through this save; without it, reread would see the old
		// settings.
		Viewer.saveModifiedAccounts();

		Account saved = reread(account("1234"));
		assertEquals("Daily", saved.name);
		assertEquals(0x336699, saved.bg_color);
		assertTrue(saved.hidden);
		assertTrue(saved.isClosed);
		assertEquals("joint account", saved.getVar(Account.Var.notes, ""));
		// The bank name is kept in the folder named for bank id 001, not in the account file.
		assertEquals("North Bank", Account.getBankName(new File(Viewer.cfg.dataDirName, "001")));
	}

	@Test
	public void accountFileKeepsCommasAndAccents() throws Exception
	{
		load(write("cafe.ofx", ofx(stmt("001", "1234", "CAD", "5.00", "20250331",
				trn("20250105", "-4.50", "K1", "CAF\u00c9, BAR", "2, RUE")))));
		Transaction t = reread(account("1234")).transactions.get(0);
		assertEquals("CAF\u00c9, BAR", t.name);
		assertEquals("2, RUE", t.memo);
		// On disk the accent and the comma are written as hexadecimal character references, so a
		// comma inside a value cannot split a field; reading decodes them back.
		assertTrue(Files.readString(new File(account("1234").filePath).toPath()).contains("CAF&#x00c9;&#x002c; BAR"));
	}

	@Test
	public void accountFileWithoutBalanceEntriesLoads() throws Exception
	{
		// transactions only, all before today, as a file kept by hand may be
		Files.writeString(new File(Viewer.cfg.dataDirName, "7777.tl").toPath(),
				"=,id,7777\n=,currency,CAD\n-5.00, RENT, MAY, 20250102\n10.00, PAY, JAN, 20250101\n");
		// reload_accounts rereads the data folder. With no balance entries the balance is the sum
		// of the transactions: -5.00 + 10.00 = 5.00.
		call(Viewer.class, "reload_accounts");
		assertEquals(5.00, account("7777").getBalance(), 0.001);
		assertTrue(texts(Label.class).contains("5.00"));
	}

	static Account newManualAccount(String name)
	{
		answer("New 'Manual' account", s -> {
			List<Text> fields = find(s, Text.class, new ArrayList<>());
			// Index 1 is the name and index 2 the currency; the leading space and lower case of "
			// cad" come back as "CAD".
			fields.get(1).setText(name);
			fields.get(2).setText(" cad");
			press(s, "Ok");
		});
		pick(Viewer.menuBar.getItem(0).getMenu(), "create a &Manual account");
		// get() throws when no account took that name, which fails the test.
		return Viewer.accounts.stream().filter(a -> a.name.equals(name)).findFirst().get();
	}

	@Test
	public void manualAccountKeepsItsEnteredBalance() throws Exception
	{
		Account pension = newManualAccount("Pension");
		assertEquals("Pension", pension.name);

		// Each rejected answer reopens the same dialog, hence the nested handlers. Two invalid
		// expressions are reported, then 1000 + 250.5 = 1250.50 is accepted.
		answer("Adjust Balance", s -> {
			reply(s, "1000+");
			answer("Adjust Balance", again -> {
				reply(again, "10a5");
				answer("Adjust Balance", last -> reply(last, "1000+250.5"));
			});
		});
		label(pension, "Double click to adjust").notifyListeners(SWT.MouseDoubleClick, null);
		assertTrue(shown.get(0).startsWith("Invalid number: 1000+"));
		assertTrue(shown.get(1).startsWith("Invalid number: 10a5"));
		// creating or deleting another account reloads every file, after saving what changed
		Account spare = newManualAccount("Spare");
		assertEquals(1250.50, reread(pension).getBalance(), 0.001);
		assertEquals("CAD", reread(pension).currency);
		// Every line is either a "=," header or a ":" line, so the entered balance is stored
		// without transaction lines.
		for (String line : Files.readAllLines(new File(pension.filePath).toPath()))
			assertTrue(line, line.startsWith("=,") || line.startsWith(":"));

		for (Account a : Viewer.accounts)
			a.setVar(a == spare ? Account.Var.notes : Account.Var.name, "Pension plan");
		pick(label(spare, null).getMenu(), "Delete this account");
		assertEquals(1, Viewer.accounts.size());
		assertFalse(new File(spare.filePath).exists());
		assertEquals("Pension plan", reread(pension).name);
	}

	@Test
	public void subtotalGroupsAreAddedRenamedMergedAndDeleted() throws Exception
	{
		load(write("chq.ofx", chequing), write("sav.ofx", savings), write("visa.ofx", card));
		answer("Subtotal Group", s -> reply(s, "Savings"));
		// New group prompts for a name and puts this account in it. The second account joins
		// through the generated "Add to 'Savings'" item, giving 975.00 + 1,000.00 = 1,975.00.
		pick(label(account("1234"), null).getMenu(), "New group");
		pick(label(account("5678"), null).getMenu(), "Add to 'Savings'");
		assertTrue(texts(Label.class).contains("1,975.00"));

		answer("Rename Group", s -> reply(s, "Cash"));
		Viewer.renameGroup(Viewer.mainShell, "Savings");
		answer("Subtotal Group", s -> reply(s, "Cards"));
		// Renaming Cards to the existing name Cash merges the two groups, so both accounts list
		// only [Cash] and both subtotals stay shown.
		pick(label(account("4500"), null).getMenu(), "New group");
		answer("Rename Group", s -> reply(s, "Cash"));
		Viewer.renameGroup(Viewer.mainShell, "Cards");
		assertEquals("[Cash]", reread(account("4500")).groups.toString());
		assertEquals("[Cash]", reread(account("5678")).groups.toString());
		assertTrue(texts(Label.class).contains("1,975.00"));
		assertTrue(texts(Label.class).contains("-40.00"));

		// Deleting clears the group from every account, and the home page falls back to its hint
		// text.
		Viewer.deleteGroup(Viewer.mainShell, "Cash");
		assertTrue(Account.getGroups(Viewer.accounts).isEmpty());
		assertTrue(reread(account("1234")).groups.isEmpty());
		assertTrue(texts(Label.class).contains("No sub-total groups assigned yet. Use account menu to add/create/delete groups."));
	}
}
