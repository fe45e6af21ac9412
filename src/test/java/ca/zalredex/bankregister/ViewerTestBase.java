package ca.zalredex.bankregister;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import ca.zalredex.helpers.MiSWT;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.mockito.MockedStatic;

/**
 * Starts the program behind its licence and registration checks, the way Viewer.startApp goes on
 * after them, on a fresh data folder. The build points user.home under target/.
 */
public abstract class ViewerTestBase
{
	static Display display;
	static final File home = new File(System.getProperty("user.home"));

	/** Messages that the program showed in its info and error boxes. */
	List<String> shown = new ArrayList<>();
	/** The answer to the program's yes/no questions. */
	boolean confirm = true;
	private MockedStatic<MiSWT> dialogs;

	@Before
	public void startBehindChecks() throws Exception
	{
		if (!home.getPath().contains("target"))
			throw new IllegalStateException("user.home must point under target/, not " + home);
		if (display == null)
			display = new Display();
		deleteTree(home);
		new File(home, "in").mkdirs();
		// Questions are answered with confirm; they and the info and error boxes are recorded
		// instead of shown.
		dialogs = mockStatic(MiSWT.class, CALLS_REAL_METHODS);
		dialogs.when(() -> MiSWT.confirmYesNo(any(), anyString())).then(i -> shown.add(i.getArgument(1)) && confirm);
		dialogs.when(() -> MiSWT.showInfo(any(), anyString())).then(i -> shown.add(i.getArgument(1)));
		dialogs.when(() -> MiSWT.showError((Shell) any(), anyString())).then(i -> shown.add(i.getArgument(1)));

		Viewer.display = display;
		Viewer.mainShell = new Shell(display);
		Viewer.clipboard = new Clipboard(display);
		Viewer.menuBar = new Menu(Viewer.mainShell, SWT.BAR);
		Viewer.mainShell.setMenuBar(Viewer.menuBar);
		Viewer.cfg = new OFXConfig(display, OFXConfig.rcFileName);
		Viewer.categories = Category.loadCategories(Viewer.cfg.categoriesFileName);
		Viewer.exchangeRates = new ExchangeRates();
		Viewer.openMainWindow();
	}

	@After
	public void closeWindows()
	{
		for (Shell s : display.getShells())
			s.dispose();
		while (display.readAndDispatch())
			;
		Viewer.accountViewer = null;
		dialogs.close();
	}

	static void deleteTree(File f)
	{
		File[] subs = f.listFiles();
		if (subs != null)
			for (File s : subs)
				deleteTree(s);
		f.delete();
	}

	/** Calls one of Viewer's own private steps, as its menus and links do. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object field(Object target, String name) throws Exception
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f.get(target instanceof Class ? null : target);
				}
		throw new NoSuchFieldException(name);
	}

	static String ofx(String msgs)
	{
		return "OFXHEADER:100\nDATA:OFXSGML\n\n<OFX>\n" + msgs + "</OFX>\n";
	}

	/** One bank statement, or a credit card one when bankId is null. */
	static String stmt(String bankId, String acctId, String cur, String balance, String asOf, String... trns)
	{
		String cc = bankId == null ? "CC" : "", from = bankId == null ? "CCACCTFROM" : "BANKACCTFROM";
		String msgs = bankId == null ? "CREDITCARDMSGSRSV1" : "BANKMSGSRSV1";
		return "<" + msgs + ">\n<" + cc + "STMTTRNRS>\n<" + cc
				+ "STMTRS>\n<CURDEF>" + cur + "\n<" + from + ">\n"
				+ (bankId == null ? "" : "<BANKID>" + bankId + "\n<ACCTTYPE>CHECKING\n")
				+ "<ACCTID>" + acctId + "\n</" + from + ">\n<BANKTRANLIST>\n" + String.join("", trns)
				+ "</BANKTRANLIST>\n<LEDGERBAL>\n<BALAMT>" + balance + "\n<DTASOF>" + asOf + "120000\n</LEDGERBAL>\n</"
				+ cc + "STMTRS>\n</" + cc + "STMTTRNRS>\n</" + msgs + ">\n";
	}

	static String trn(String date, String amount, String id, String name, String memo)
	{
		return "<STMTTRN>\n<TRNTYPE>OTHER\n<DTPOSTED>" + date + "\n<TRNAMT>" + amount + "\n<FITID>" + id + "\n<NAME>"
				+ name + "\n<MEMO>" + memo + "\n</STMTTRN>\n";
	}

	static String write(String name, String text) throws IOException
	{
		File f = new File(home, "in" + File.separator + name);
		Files.writeString(f.toPath(), text);
		return f.getAbsolutePath();
	}

	/** A chequing account (bank 001, CAD) and a credit card (USD). */
	static String chequing = ofx(stmt("001", "1234", "CAD", "975.00", "20250331",
			trn("20250105", "-25.00", "T1", "SHELL GAS", "STATION 5"),
			trn("20250210", "-100.00", "T2", "CITY RENTALS", "RENT FEB"),
			trn("20250301", "500.00", "T3", "PAYROLL", "ACME")));
	static String card = ofx(stmt(null, "4500", "USD", "-40.00", "20250320",
			trn("20250115", "-15.00", "C1", "BOOK STORE", "ONLINE"),
			trn("20250301", "-25.00", "C2", "SHELL GAS", "STATION 5")));

	/** Loads statements through the processing log window, then reloads, as File > Load does. */
	static void load(String... files) throws Exception
	{
		answer("Bank*Register -- OFX processing log", s -> press(s, "Close"));
		Viewer.processOFXFiles(files, false);
		call(Viewer.class, "reload_accounts");
	}

	static Account account(String id)
	{
		for (Account a : Viewer.accounts)
			if (a.id.equals(id))
				return a;
		return null;
	}

	/**
	 * Acts on the window with this title from inside its event loop: once it has been seen on
	 * two ticks in a row, so that its opening code is done. After ten seconds without it, the
	 * dialogs are closed.
	 */
	static void answer(String title, Consumer<Shell> action)
	{
		display.timerExec(50, new Runnable() {
			int tries = 200;
			Shell seen;

			public void run()
			{
				for (Shell s : display.getShells())
					if (s.isVisible() && s.getText().equals(title))
					{
						if (s == seen)
						{
							action.accept(s);
							return;
						}
						seen = s;
					}
				if (--tries > 0)
					display.timerExec(50, this);
				else // never showed up: close the dialogs, so the test goes on and fails
					for (Shell s : display.getShells())
						if (s != Viewer.mainShell)
							s.dispose();
			}
		});
	}

	static <T extends Widget> List<T> find(Composite c, Class<T> type, List<T> found)
	{
		for (Control child : c.getChildren())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				find((Composite) child, type, found);
		}
		return found;
	}

	/** The texts of the labels of this kind on the page shown. */
	static List<String> texts(Class<? extends Control> type)
	{
		List<String> all = new ArrayList<>();
		for (Control c : find(Viewer.displayPage, type, new ArrayList<>()))
			all.add(c instanceof CLabel ? ((CLabel) c).getText() : ((Label) c).getText());
		return all;
	}

	/** Runs the event loop until done holds, for five seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			while (display.readAndDispatch())
				;
		}
	}

	static void select(Widget w)
	{
		w.notifyListeners(SWT.Selection, new Event());
	}

	static void press(Composite c, String label)
	{
		for (Button b : find(c, Button.class, new ArrayList<>()))
			if (b.getText().trim().equals(label))
			{
				select(b);
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Types into a prompt's field and presses Ok. */
	static void reply(Shell s, String text)
	{
		List<Combo> combos = find(s, Combo.class, new ArrayList<>());
		if (combos.isEmpty())
			find(s, Text.class, new ArrayList<>()).get(0).setText(text);
		else
			combos.get(0).setText(text);
		press(s, "Ok");
	}

	/** Clicks a link of the program's styled text links. */
	static void click(StyledText t, String link)
	{
		int off = t.getText().indexOf(link);
		Rectangle r = t.getTextBounds(off, off + link.length() - 1);
		Event e = new Event();
		e.button = 1;
		e.x = r.x + 1;
		e.y = r.y + 1;
		t.notifyListeners(SWT.MouseDown, e);
	}

	static void click(Composite c, String link)
	{
		for (StyledText t : find(c, StyledText.class, new ArrayList<>()))
			if (t.getText().contains(link))
			{
				click(t, link);
				return;
			}
		throw new AssertionError("no link " + link);
	}

	/** The pop-up menu that the program made last on this shell. */
	static Menu lastMenu(Shell s) throws Exception
	{
		Menu last = null;
		for (Menu m : (Menu[]) field(s, "menus"))
			if (m != null && !m.isDisposed())
				last = m;
		return last;
	}

	/** Picks an item, looked up by its text, from a menu or one of its submenus. */
	static boolean pick(Menu m, String text)
	{
		for (MenuItem mi : m.getItems())
			if (mi.getText().equals(text))
			{
				select(mi);
				return true;
			}
			else if (mi.getMenu() != null && pick(mi.getMenu(), text))
				return true;
		return false;
	}
}
