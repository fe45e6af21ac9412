/*
 * Runs the SWT desktop front end of a bank register. It starts the display, checks the license and
 * registration, and lets only one instance run by binding a local server socket. It imports
 * OFX/QFX statements into per-account files and draws a home page listing accounts by bank, with
 * balances per currency, totals for the selected accounts and subtotal groups. Shared static state
 * is set up by startApp, openMainWindow and reload_accounts: accounts, cfg, displayPage and
 * exchangeRates. Most edits follow one pattern: mark the account modified, call
 * saveModifiedAccounts, then rebuild to redraw the home page. File names sent by later launches
 * are queued in files2process by a listener thread and drained by the UI event loop, and
 * exchange-rate updates redraw the page through async_rebuild.
 */
package ca.zalredex.bankregister;

import ca.zalredex.config.ConfigEditor;
import ca.zalredex.helpers.FileOps;
import ca.zalredex.helpers.GridDataBuilder;
import ca.zalredex.helpers.MiSWT;
import ca.zalredex.helpers.Prompt;
import ca.zalredex.helpers.SimpleCalendar;
import ca.zalredex.helpers.StyledTextStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.module.ModuleDescriptor;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Viewer {
/**
 * Revision text from MiSWT, appended to the crash log and shown in the About box after the version
 * number.
 */
static final String Revision = MiSWT.getRevision();
final static String LNK_LOAD_OFX = "Load OFX file(s)";
final static String LNK_PREFERENCES = "Preferences";
/**
 * Data key set on displayPage; is_at_home compares its value with $AT_HOME_PAGE to tell whether
 * the home page is showing or another view has replaced it.
 */
public static final String $LOC = "locationTag";
public static final String $AT_HOME_PAGE = "@home";
/**
 * Data key under which createHomePage stores the inner grid composite on the page, so hover
 * highlighting in subtotal rows can find the account-row widgets.
 */
public static final String $ACCOUNTS = "accounts";
/**
 * Data key that ties widgets to their Account: the id link, name label, type, currency, date,
 * balance and notes cells, and the drag source. Action handlers, drag-and-drop and hover
 * highlighting read the account from it.
 */
private static final String DB_TAG = "db";
/**
 * $ALL and $GLOBAL_SEARCH are link texts and also the event text that logSelection compares
 * against to choose its action.
 */
public static final String $ALL = "ALL";
public static final String $GLOBAL_SEARCH = "SEARCH";
public static final String $COMBINED_LOG = "Combined log";
/**
 * Data key holding the group name on group drag sources; dragSetData falls back to it when the
 * widget carries no DB_TAG account.
 */
private static final String GROUP_TAG = "group_tag";
private static final String RELOAD_TAG = "reload rates now";
/**
 * Status text from the exchange-rate loader. It is static, so it survives each rebuild and is
 * shown again in the rates row.
 */
static String displayMessage = null;
static GC gc;
static Display display;
/**
 * Null until reload_accounts loads it. createHomePage shows a failure label when it is null, and
 * sorts it in place by bank and account name.
 */
static Vector<Account> accounts;
/**
 * Accounts that are not hidden, recomputed on every home page build; they feed the Accounts menu
 * and its "All accounts" item.
 */
static Vector<Account> visibleAccounts = new Vector<Account>();
static Vector<Category> categories = new Vector<Category>();
static OFXConfig cfg;
static Composite displayPage;
static Menu menuBar;
static Image shellImage = null;
static Image editImage = null;

static Image adjustImage = null;
static Shell mainShell;
/**
 * One label per currency, in the order returned by Account.getCurrencies; calcSums writes into it
 * by index, so it must match the current currency list.
 */
static Label[] sum_lbls;
static AccountViewer accountViewer;
static Clipboard clipboard;
/**
 * Shared between the socket listener thread and the UI loop. Besides the list's own locking, both
 * sides hold its monitor while adding a batch of names or while draining it.
 */
private static List<String> files2process = Collections
		.synchronizedList(new ArrayList<String>());

/**
 * A menu item with null data opens the viewer on all visible accounts; otherwise the viewer opens
 * on the one account stored in the item.
 */
static SelectionAdapter accountSelection = new SelectionAdapter() {
	@Override
	public void widgetSelected(SelectionEvent e) {
		Account selAcc = (Account) e.widget.getData();
		if (selAcc == null)
			accountViewer = new AccountViewer(cfg, displayPage, visibleAccounts);
		else
			accountViewer = new AccountViewer(cfg, displayPage,
					new Vector<Account>(Arrays.asList(new Account[] { selAcc })));
	};
};
private static Menu accountsMenu;

/**
 * Disposes the old items first so repeated calls never duplicate entries. Items are sorted by
 * name, case-insensitively, on a copy so visibleAccounts keeps its order. Each item stores its
 * Account for accountSelection.
 */
static void updateAccountsMenu() {
	for (MenuItem mi : accountsMenu.getItems())
		mi.dispose();
	Vector<Account> sortedAccounts = new Vector<Account>(visibleAccounts);
	sortedAccounts
			.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
	int sn = 1;
	for (Account acc : sortedAccounts) {
		MenuItem mi = new MenuItem(accountsMenu, SWT.PUSH);
		// Only the first nine items get a numeric mnemonic: sn=3 gives "&3: Savings", sn=10 gives
		// just the name. An empty name falls back to the account id.
		mi.setText(((sn < 10)?"&"+sn+": ":"")
				+ (MiSWT.isEmpty(acc.name) ? acc.id : acc.name));
		mi.setData(acc);
		mi.addSelectionListener(accountSelection);
		sn++;
	}
	// The "All accounts" entry appears only when there are at least three visible accounts.
	if (sortedAccounts.size() > 2) {
		MenuItem mi = new MenuItem(accountsMenu, SWT.PUSH);
		mi.setText("&All accounts");
		mi.setData(null);
		mi.addSelectionListener(accountSelection);
	}
}

/**
 * Returns the label so callers can adjust its GridData afterwards, for example a width hint, a
 * span or grabbing extra space. The text is padded with one space on each side.
 */
public static Label addHdrLabel(Composite inPage, String s) {
	Label l = new Label(inPage, 0);
	l.setText(" " + s + " ");
	l.setBackground(cfg.colorHeaderBackground.colorValue);
	l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
	l.setFont(cfg.fontHdr.fontValue);
	return l;
}

/**
 * Check-box version of a header cell; createHomePage uses it as the per-bank select-all box.
 */
public static Button addHdrCheck(Composite inPage, String s) {
	Button btn = new Button(inPage, SWT.CHECK);
	btn.setText(" " + s + " ");
	btn.setBackground(cfg.colorHeaderBackground.colorValue);
	btn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
	btn.setFont(cfg.fontHdr.fontValue);
	return btn;
}

/**
 * Writes one property per category: the key is the category name and the value is the image file
 * name followed by the tags, comma-separated. For example, image "a.png" with tags x,y gives
 * "a.png,x,y", and no image gives "x,y". Returns false when the file can't be written.
 */
static boolean saveCategories() {
	String fname = cfg.categoriesFileName;
	Properties props = new Properties();
	for (Category cat : categories) {
		String value = cat.image_file_name == null ? "" : cat.image_file_name;
		for (int i = 0; i < cat.tags.length; i++)
			value += (value.equals("") ? "" : ",") + cat.tags[i];
		props.setProperty(cat.category, value);
	}
	try (FileOutputStream f = new FileOutputStream(fname)) {
		props.store(f, null);
	} catch (Exception ex) {
		System.err.println("Unable to save props:" + ex);
		return false;
	}
	// Runs only after a successful store, so every account is marked for re-categorizing with the
	// saved rules.
	accounts.forEach(a -> a.categorized = false);
	return true;
}

/**
 * Adds the balance on max_date of each selected, non-hidden account into the slot of its currency,
 * then formats the slots into sum_lbls. It must run after createHomePage has built sum_lbls for
 * the same currency list.
 */
static void calcSums() {
	Vector curs = Account.getCurrencies(accounts);
	double acc_sums[] = new double[curs.size()];
	for (Account a : accounts)
		if (a.selection && !a.hidden) {
			int ix = curs.indexOf(a.currency);
			// Uses the balance of the account's latest day, not today's date.
			AccountDay ad = a.getDay(new SimpleCalendar(a.max_date));
			acc_sums[ix] += ad.balance;
		}
	final DecimalFormat df = new DecimalFormat("#,##0.00");
	for (int i = 0; i < curs.size(); i++) {
		Label l = sum_lbls[i];
		l.setText(df.format(acc_sums[i]));
		// The label keeps its place across calls, so the copy menu made last time goes.
		if (l.getMenu() != null)
			l.getMenu().dispose();
		setCopyMenu(l, l.getText());
		l.setBackground(cfg.colorBackground.colorValue);
		l.setAlignment(SWT.RIGHT);
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		l.setForeground(acc_sums[i] < 0 ? cfg.colorNegativeAmount.colorValue
				: cfg.colorPositiveAmount.colorValue);
		// A rate of zero means no rate is known, and then no converted tooltip is set. Example: a
		// sum of 100.00 at rate 1.35 gives a tooltip of "135.00" followed by the base currency and
		// the rate info.
		double rate = exchangeRates.getRate((String) curs.get(i));
		if (rate != 0)
			l.setToolTipText(df.format(acc_sums[i] * rate) + " "
					+ cfg.baseCurrency.stringValue + "\n"
					+ exchangeRates.getRateInfo((String) curs.get(i)));
		l.setFont(cfg.fontHdr.fontValue);
	}
	// Lays out the labels' parents again because new texts can change column widths.
	Stream.of(sum_lbls).forEach(lbl -> lbl.getParent().layout());
}

/**
 * Shared listener for each account row's check box. It stores the selection on the account through
 * setVar, then refreshes the selected totals.
 */
static SelectionAdapter acccountSelectionCheckBox_SA = new SelectionAdapter() {
	@Override
	public void widgetSelected(SelectionEvent ev) {
		Button cb = (Button) ev.widget;
		Account a = (Account) cb.getData();
		a.setVar(Account.Var.selection, cb.getSelection());
		calcSums();
	}
};
static int n_updates = 0;

/**
 * Stops redraw and hides the page while createHomePage disposes and recreates every child, then
 * shows it again. It rebuilds the home page even when another view is showing; async_rebuild is
 * the variant that checks first.
 */
public static void rebuild() {
	displayPage.setRedraw(false);
	displayPage.setVisible(false);
	createHomePage(displayPage);
	displayPage.setVisible(true);
	displayPage.setRedraw(true);
}

/**
 * Gives the control a new menu with one "Copy" item. The text to copy is stored in the item's data
 * when the menu is made, so later text changes need a new call, as calcSums does. Returns the menu
 * so callers can append more items.
 */
static Menu setCopyMenu(Control control, String txt) {
	Menu mCopy = new Menu(control);
	control.setMenu(mCopy);
	MenuItem mItem = new MenuItem(mCopy, SWT.PUSH);
	mItem.setData(txt);
	mItem.setText("Copy");
	mItem.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			final TextTransfer textTransfer = TextTransfer.getInstance();
			clipboard
					.setContents(
							new Object[] { e.widget.getData(), },
							new Transfer[] { textTransfer, });
		};
	});
	return mCopy;
}

/**
 * Drag sources and drop targets are kept here so createHomePage can dispose them before it
 * disposes the widgets they are attached to.
 */
static List<DropTarget> dropTargets = new LinkedList<>();
static List<DragSource> dragSources = new LinkedList<>();
/**
 * Status line for exchange rates, present only when rate loading is enabled; load_exchange_rates
 * updates it when it still exists.
 */
private static StyledTextStream displayMessage_lnk;

/**
 * Prefills the prompt with the most recent filter and offers the history list. Cancel returns null
 * and nothing happens. A new expression is added to the history once, then searched with a warning
 * when nothing matches.
 */
private static void global_search() {
	String last_filter = selFilters.size() > 0
			? selFilters.get(selFilters.size() - 1)
			: "";
	final Prompt edlg = new Prompt(mainShell, null, "Global search",
			"Search ALL accounts for",
			"Filter expression format:\n\n" + "  [|] <[~]token>[ <[~]token> [...]]\n\n"
					+ "Modifiers:\n"
					+ "   '|' sets the 'OR' filter mode (the default is the 'AND' mode ) \n"
					+ "   '~' inverts its token condition\n\n"
					+ "Tokens:\n"
					+ "   >n, <n or =n -- n is the amount\n"
					+ "   acc:<substring> -- filter accounts only\n"
					+ "   id:<substring> -- filter transaction id only\n"
					+ "   cat:<substring> -- filter categories only\n"
					+ "   note:<substring> -- filter notes only\n"
					+ "   name:<substring> -- filter names only\n"
					+ "   memo:<substring> -- filter memos only\n"
					+ "   date:<date> -- filter date only\n\n"
					+ "Misc:\n"
					+ "   Use '\\ ' when filtering for a space as a part of a substring.\n",
			last_filter,
			Prompt.PROMPT_SELECTION);
	edlg.setSelectionList(selFilters);
	String gfltr = edlg.open();
	if (gfltr == null)
		return;
	if (!selFilters.contains(gfltr))
		selFilters.add(gfltr);
	do_global_search(gfltr, true);
}

/**
 * Collects each account with at least one matching transaction; the break stops after the first
 * match so each account is listed once. With no match and warn_if_empty set, only a message is
 * shown. Otherwise the viewer opens on the found accounts, or on all accounts when none matched,
 * with all years selected so older matches stay visible.
 */
public static void do_global_search(String gfltr, boolean warn_if_empty) {
	Filter global_filter = new Filter(gfltr);
	Vector<Account> found_list = new Vector<>();
	for (Account a : accounts)
		for (Transaction tx : a.transactions)
			if (global_filter.isMatch(a.name, tx)) {
				found_list.add(a);
				break;
			}
	if (found_list.size() == 0 && warn_if_empty)
		MiSWT.showInfo(mainShell, "No matching transaction found.");
	else {
		if (found_list.size() == 0) // i.e. warn_if_empty == false
			found_list.addAll(accounts);
		displayPage.setRedraw(false);
		accountViewer = new AccountViewer(cfg, displayPage, found_list);
		// The years and the filter are set before updateView so the first drawing already applies
		// them.
		accountViewer.selectALL_years();
		accountViewer.setFilter(gfltr);
		accountViewer.updateView();
		displayPage.setRedraw(true);
	}
}

/**
 * Rebuilds the home page into p from scratch. There are three outcomes: a failure label when
 * accounts is null, a welcome text with links when no accounts exist, or the scrollable account
 * grid. The grid has 7 + N columns for N currencies: check box, id, name, type, currency, last
 * update, one balance per currency, then notes. For example, two currencies give 9 columns.
 */
public static void createHomePage(Composite p) {
	// Drag sources and drop targets are disposed before the child widgets they were attached to.
	for (DropTarget dt : dropTargets)
		dt.dispose();
	dropTargets.clear();

	for (DragSource ds : dragSources)
		ds.dispose();
	dragSources.clear();

	Control[] ctrls = p.getChildren();
	for (Control c : ctrls)
		c.dispose();

	p.getShell().setText("Home -- Bank*Register Beta");
	GridLayout gLayout = new GridLayout(1, false);
	gLayout.marginHeight = 0;
	gLayout.marginWidth = 0;
	p.setLayout(gLayout);
	if (accounts == null) {
		new Label(p, 0).setText("failed to load account data...");
		p.layout();
		return;
	}
	// Marks the page as home for is_at_home, which async_rebuild and the back-button filter check.
	p.setData($LOC, $AT_HOME_PAGE);

	// visibleAccounts is rebuilt below from non-hidden accounts, and then the Accounts menu is
	// refreshed.
	visibleAccounts = new Vector<Account>();
	if (accounts != null && accounts.size() == 0) {
		gLayout.marginLeft = gLayout.marginHeight = gLayout.marginHeight = 20;
		StyledTextStream ts = new StyledTextStream(p, SWT.NONE);
		ts.text.setFont(MiSWT.getBiggerFont(1, SWT.NONE));
		ts.t("\n" + "No accounts yet in the data folder:\n\n")
				.b("\t" + cfg.ofxDir + "\n\n").t("Use ")
				.l(LNK_PREFERENCES, (e) -> {
					do_preferences();
				})
				.t(" to change location of the data folder, or ")
				.l(LNK_LOAD_OFX, (e) -> load_OFX_files());
		p.layout();
		return;
	}
	ScrolledComposite top_sc = new ScrolledComposite(p, SWT.H_SCROLL
			| SWT.V_SCROLL);
	Composite inPage = new Composite(top_sc, SWT.DOUBLE_BUFFERED);
	FillLayout fl = new FillLayout();
	inPage.setLayout(fl);
	top_sc.setContent(inPage);
	p.setData($ACCOUNTS, inPage);
	top_sc.setLayoutData(new GridData(GridData.FILL_BOTH));
	top_sc.setBackground(cfg.colorBackground.colorValue);
	final DecimalFormat df = new DecimalFormat("#,##0.00");
	Vector curs = Account.getCurrencies(accounts);
	int nColumns = 7 + curs.size();
	gLayout = new GridLayout(nColumns, false);
	gLayout.horizontalSpacing = 2;
	gLayout.marginWidth = 10;
	gLayout.marginHeight = 10;
	gLayout.verticalSpacing = 0;
	inPage.setLayout(gLayout);
	boolean alt_color = false;
	inPage.setBackground(cfg.colorBackground.colorValue);
	String colwin_prevbname = "";

	// Sorts in place by bank name, then account name, both case-insensitive. The loop below starts
	// a new bank header whenever the bank name changes, so it relies on this grouping.
	Collections.sort(accounts, new Comparator<Account>() {
		public int compare(Account a1, Account a2) {
			int compare_bank_names = a1.bank.name
					.compareToIgnoreCase(a2.bank.name);
			if (compare_bank_names == 0)
				return a1.name.compareToIgnoreCase(a2.name);
			return compare_bank_names;
		}
	});
	// Row check boxes in display order, each holding its Account; logSelection and the bank
	// select-all boxes read them.
	Vector account_rbuttons = new Vector();
	// Event text $GLOBAL_SEARCH opens the search prompt. A source widget with a DB_TAG account,
	// such as an id link, opens just that account. Otherwise it collects the checked rows, or
	// every row when the text is $ALL. Nothing opens when the list is empty.
	final SelectionAdapter logSelection = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent ev) {
			if (ev.text.equals($GLOBAL_SEARCH)) {
				global_search();
				return;
			}
			boolean do_all = ev.text.equals($ALL);
			Account a_db = (Account) ev.widget.getData(DB_TAG);
			Vector<Account> found_list = new Vector<Account>();
			if (a_db != null)
				found_list.add(a_db);
			else
				for (Button rb : (Vector<Button>) account_rbuttons) {
					if (!rb.getSelection() && !do_all)
						continue;
					found_list.add((Account) rb.getData());
				}
			if (found_list.size() > 0)
				accountViewer = new AccountViewer(cfg, p, found_list);
		}
	};

	boolean has_hidden_accounts = false;
	int n_hidden_accounts = 0;
	for (Account acc : accounts)
		if (acc.hidden) {
			has_hidden_accounts = true;
			n_hidden_accounts++;
		} else
			visibleAccounts.add(acc);
	updateAccountsMenu();
	Set<String> grpSet = Account.getGroups(accounts);
	// Columns left in the first row after the 6-column link line; the hidden-accounts link uses
	// them to fill out the row.
	int remaining_nColumns = nColumns;
	if (accounts.size() > 0) {
		StyledTextStream ts = new StyledTextStream(inPage, SWT.NONE);
		GridData gd = new GridData();
		// Example with 9 columns: the links take 6 cells, remaining_nColumns is 3, the
		// hidden-accounts link spans 2 and the splitter label fills the last cell.
		gd.horizontalSpan = 6;
		remaining_nColumns = nColumns - gd.horizontalSpan;
		ts.setFont(cfg.fontBankInfo.fontValue);
		ts.setBackground(cfg.colorBackground.colorValue);
		ts.setLayoutData(gd);
		ts.l($COMBINED_LOG,(e)->{logSelection.widgetSelected(e);})
		  .t(" of the selected items. Log of ")
		  .l($ALL,(e)->{logSelection.widgetSelected(e);})
		  .t(" accounts.  Global ")
		  .l($GLOBAL_SEARCH,(e)->{global_search();})
		  .t(" in all accounts.");

	}
	if (has_hidden_accounts) {
		String show_hide_txt = "hidden accounts (" + n_hidden_accounts + ")";
		StyledTextStream ts = new StyledTextStream(inPage, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = remaining_nColumns - 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.END;
		ts.setBackground(cfg.colorBackground.colorValue);
		ts.setLayoutData(gd);
		// The link text depends on cfg.showHidden. Clicking it flips the flag and rebuilds, so
		// hidden rows appear or disappear.
		ts.l(cfg.showHidden ? "stop showing hidden accounts"
			: show_hide_txt,(e)->{
			cfg.showHidden = !cfg.showHidden;
			rebuild();
		});
		final Label splitter = new Label(inPage, 0);
		splitter.setBackground(cfg.colorBackground.colorValue);
	}
	for (Account acc : accounts) {
		// Hidden accounts are skipped unless hidden ones are being shown or the account is
		// dormant. The same test filters subtotal group members.
		if (acc.hidden && !cfg.showHidden && !acc.isDormant)
			continue;
		// The color flag is set to true again at each bank header, so the first row of every bank
		// uses the plain background and later rows alternate.
		alt_color = !alt_color;
		// A change of bank name adds a spacer row, the bank title (with its id unless it is "N/A")
		// and a new header row.
		if (!colwin_prevbname.equalsIgnoreCase(acc.bank.name)) {
			Label splitter = new Label(inPage, 0);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = nColumns;
			splitter.setText(" ");
			splitter.setBackground(cfg.colorBackground.colorValue);
			splitter.setLayoutData(gd);

			Label l = new Label(inPage, 0);
			l.setText(acc.bank.name
					+ (acc.bank.id.equals("N/A") ? "" : " (id="
							+ acc.bank.id + ")"));
			GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = nColumns;
			layoutData.verticalAlignment = GridData.END;
			l.setFont(cfg.fontBankInfo.fontValue);
			l.setLayoutData(layoutData);
			l.setBackground(cfg.colorBackground.colorValue);

			colwin_prevbname = acc.bank.name;
			// The bank's select-all box sets every non-hidden row whose bank name equals this one,
			// stores each selection, then recomputes totals.
			Button cb = addHdrCheck(inPage, "");
			cb.setData("BankName", acc.bank.name);
			cb.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ev2) {
					String bn = (String) ev2.widget.getData("BankName");
					boolean s = ((Button) ev2.widget).getSelection();
					for (Button rb : (Vector<Button>) account_rbuttons) {
						Account a = (Account) rb.getData();
						if (!a.hidden && a.bank.name.equals(bn)) {
							rb.setSelection(s);
							a.setVar(Account.Var.selection, s);
						}
					}
					calcSums();
				}
			});
			addHdrLabel(inPage, "ID");
			((GridData) addHdrLabel(inPage, "Account Name").getLayoutData()).widthHint = 200;
			addHdrLabel(inPage, "Type");
			addHdrLabel(inPage, "Currency");
			addHdrLabel(inPage, "Last Update");
			for (int ic = 0; ic < curs.size(); ic++)
				addHdrLabel(inPage, "Balance, " + curs.get(ic));
			((GridData) addHdrLabel(inPage, "Notes").getLayoutData()).grabExcessHorizontalSpace = true;
			alt_color = true;
		}
		Color bgColor = alt_color ? cfg.colorBackground.colorValue
				: cfg.colorAlternateRow.colorValue;
		Button r = new Button(inPage, SWT.CHECK);
		r.setBackground(cfg.colorBackground.colorValue);
		r.setData(acc);
		r.setLayoutData(new GridDataBuilder().hAlign(SWT.FILL)
				.hIndent(15).build());
		r.setSelection(acc.selection);
		r.addSelectionListener(acccountSelectionCheckBox_SA);
		// Hidden rows that are shown anyway get a disabled check box, so they can't be selected;
		// calcSums skips hidden accounts too.
		r.setEnabled(acc.hidden ? false : true);
		account_rbuttons.add(r);
		StyledTextStream ts = new StyledTextStream(inPage, SWT.NONE);
		ts.setBackground(bgColor);
		ts.setData(DB_TAG, acc);
		if (acc.isDormant)
			ts.setForeground(cfg.colorNegativeAmount.colorValue);
		// Builds the status prefix; for example, a dormant hidden account shows "*DORMANT!*
		// *hidden*".
		if (acc.isDormant || acc.isClosed || acc.hidden)
			ts.t((acc.isDormant ? "*DORMANT!* " : acc.isClosed ? "*CLOSED* "
					: "") + (acc.hidden ? "*hidden*" : ""));
		ts.t("  ").l(acc.id,(e)->{logSelection.widgetSelected(e);}).t("  ");
		ts.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		final CLabel l = new CLabel(inPage, 0);
		l.setImage(editImage);
		l.setText((MiSWT.isEmpty(acc.name) ? "'no-name-yet'" : acc.name)
				+ "   ");
		// bg_color is packed as 0xRRGGBB. For example, 0x336699 gives red 0x33, green 0x66 and
		// blue 0x99.
		l.setBackground(new Color(display, (int) (acc.bg_color >> 16) & 0xff,
				(int) (acc.bg_color >> 8) & 0xff, (int) acc.bg_color & 0xff));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		l.setData(acc);
		l.setData(DB_TAG, acc);
		l.setToolTipText("Click to edit bank and account names\n"
				+ "drag and drop to an existing subtotal group");
		// Dragging the name label sends the account's file path as text; a subtotal group's drop
		// handler matches that path to add the account to the group.
		DragSource clbl_drag_source = new DragSource(l, DND.DROP_MOVE);
		clbl_drag_source.setData(DB_TAG, acc);
		clbl_drag_source.setTransfer(viewer_transfer);
		clbl_drag_source.addDragListener(viewer_nameDragSourceAdapter);
		dragSources.add(clbl_drag_source);

		// Releasing the left button opens the label's context menu, so a plain click works like a
		// right-click.
		l.addMouseListener(MouseListener.mouseUpAdapter((ev) -> {
			if (ev.button == 1)
				((CLabel) ev.widget).getMenu().setVisible(true);
		}));

		Menu mClEdAcc = new Menu(l);
		l.setMenu(mClEdAcc);
		MenuItem mItem = new MenuItem(mClEdAcc, SWT.PUSH);
		mItem.setData(acc);
		mItem.setText("Edit bank and account names");
		mItem.addSelectionListener(SelectionListener
				.widgetSelectedAdapter((e) -> {
					editAccount(p, inPage, e.widget.getData());
				}));

		mItem = new MenuItem(mClEdAcc, SWT.PUSH);
		mItem.setData(acc);
		mItem.setText(acc.hidden ? "Unhide this account"
				: "Hide this account");
		mItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Account a = (Account) e.widget.getData();
				a.setVar(Account.Var.hidden, !a.hidden);
				((MenuItem) e.widget).setText(a.hidden ? "Unhide this account"
						: "Hide this account");
				rebuild();
			}
		});
		// Only accounts that aren't downloadable get a delete item. Pending edits are saved first
		// so reload_accounts doesn't drop them, and the list is reloaded only when the file was
		// actually deleted.
		if (!acc.isDownloadable()) {
			new MenuItem(mClEdAcc, SWT.SEPARATOR);
			MenuItem delItem = new MenuItem(mClEdAcc, SWT.PUSH);
			delItem.setData(acc);
			delItem.setText("Delete this account");
			delItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Account a = (Account) e.widget.getData();
					if (MiSWT
							.confirmYesNo(
									mainShell,
									"NO UNDO!\nAre you"
											+ " sure you want to delete"
											+ "?\n\n"
											+ a.name)) {
						try {
							saveModifiedAccounts();
							if (new File(a.filePath).delete())
								reload_accounts();
						} catch (Exception ex) {
							MiSWT.showError(mainShell, "Delete account", ex);
						}
					}
				}
			});
		}
		new MenuItem(mClEdAcc, SWT.SEPARATOR);
		MenuItem mGrp = new MenuItem(mClEdAcc, SWT.CASCADE);
		mGrp.setText("Groups...");
		Menu mmnu = new Menu(inPage.getShell(), SWT.DROP_DOWN);
		mGrp.setMenu(mmnu);
		mItem = new MenuItem(mmnu, SWT.PUSH);
		mItem.setText("New group");
		// A new group name is refused if it contains a comma or matches any existing group.
		// Otherwise it is added to this account only.
		mItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Prompt dlg = new Prompt(mainShell, null, "Subtotal Group",
						"Enter a new subtotal group name",
						"use short group names", "", SWT.NONE);
				String grp_name = dlg.open();
				if (grp_name != null) {
					if (grp_name.indexOf(",") != -1) {
						MiSWT.showError("Commas are not allowed in the names of subtotal groups");
						return;
					}
					if (Account.getGroups(Viewer.accounts).contains(grp_name)) {
						MiSWT.showError("Group with name '"
								+ grp_name + "' already exists!");
						return;
					}
					// Set.add returns false when the account already has the group, and then
					// saving and rebuilding are skipped.
					if (acc.groups.add(grp_name)) {
						acc.modified = true;
						saveModifiedAccounts();
						rebuild();
					}
				}
			}
		});
		// Offers "Add to" only for groups this account isn't in yet: all groups minus its own, in
		// TreeSet order.
		TreeSet<String> aGroups = new TreeSet<String>(grpSet);
		aGroups.removeAll(acc.groups);
		if (!aGroups.isEmpty()) {
			new MenuItem(mmnu, SWT.SEPARATOR);
			for (String gname : aGroups) {
				mItem = new MenuItem(mmnu, SWT.PUSH);
				mItem.setText("Add to '" + gname + "'");
				mItem.addSelectionListener(SelectionListener
						.widgetSelectedAdapter((e) -> {
							if (acc.groups.add(gname)) {
								acc.modified = true;
								saveModifiedAccounts();
								rebuild();
							}
						}));
			}
		}
		if (!acc.groups.isEmpty()) {
			new MenuItem(mmnu, SWT.SEPARATOR);
			for (String gname : acc.groups) {
				mItem = new MenuItem(mmnu, SWT.PUSH);
				mItem.setText("Remove from '" + gname + "'");
				mItem.addSelectionListener(SelectionListener
						.widgetSelectedAdapter((e) -> {
							removeAccountFromGroup(acc, gname);
						}));
			}
		}
		final CLabel lt = new CLabel(inPage, 0);
		lt.setText(" " + acc.getVar(Account.Var.type, "(unknown)") + " ");
		lt.setBackground(bgColor);
		lt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		lt.setData(DB_TAG, acc);

		final CLabel lc = new CLabel(inPage, 0);
		lc.setText(" " + acc.currency + " ");
		lc.setBackground(bgColor);
		lc.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		lc.setData(DB_TAG, acc);

		final CLabel l2 = new CLabel(inPage, SWT.CENTER);
		l2.setText(" " + MiSWT.sdate(acc.max_date) + " ");
		l2.setBackground(bgColor);
		l2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		l2.setData(DB_TAG, acc);

		// Captured by the balance-edit handlers below, so the edit dialog starts from the balance
		// as it was when the page was built.
		double curr_balance = acc.getBalance();
		CLabel base_lbl = null; // save for convert
		String end_str = null;
		// Only the account's own currency column shows its balance; the others stay blank. When
		// that currency isn't the base one and a rate is known, end_str gets the converted amount.
		// Example: a EUR account at 200.00 with rate 1.5 shows 200.00 under EUR and, below, a
		// dimmed 300.00 under the base column.
		for (String cur_name : (Vector<String>) curs) {
			final CLabel lb = new CLabel(inPage, 0);
			lb.setData(DB_TAG, acc);
			lb.setText(acc.isCurrency(cur_name) ? df.format(curr_balance)
					: "");
			lb.setBackground(bgColor);
			if (curr_balance < 0)
				lb.setForeground(cfg.colorNegativeAmount.colorValue);
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL);
			lb.setAlignment(SWT.RIGHT);
			lb.setLayoutData(gd);
			final double etc_rate = exchangeRates.getRate(cur_name);
			if (!cfg.isBaseCurrency(acc.currency))
				if (acc.isCurrency(cur_name) && etc_rate != 0) {
					end_str = df.format(curr_balance * etc_rate);
					lb.setToolTipText(end_str + " "
							+ cfg.baseCurrency.stringValue + "\n"
							+ exchangeRates.getRateInfo(cur_name));
				}
			if (cfg.isBaseCurrency(cur_name))
				base_lbl = lb;
			// Accounts that aren't downloadable can have today's balance adjusted by
			// double-clicking their balance cell or through the Edit menu item.
			if (!acc.isDownloadable() && acc.isCurrency(cur_name)) {
				String tooltip = lb.getToolTipText();
				lb.setImage(adjustImage);
				lb.setToolTipText((tooltip != null ? (tooltip + "\n") : "")
						+ "Double click to adjust today's balance.\n");
				lb.addMouseListener(MouseListener.mouseDoubleClickAdapter((e) -> {
					// double click
					editAccBalance(acc, curr_balance);
				}));
			}
			if (acc.isCurrency(cur_name)) {
				Menu mCopy = setCopyMenu(lb, lb.getText());
				if (!acc.isDownloadable()) {
					new MenuItem(mCopy, SWT.SEPARATOR);
					MenuItem miEdb = new MenuItem(mCopy, SWT.PUSH);
					miEdb.setText("Edit");
					miEdb.addSelectionListener(SelectionListener
							.widgetSelectedAdapter((e) -> {
								editAccBalance(acc, curr_balance);
							}));
				}
			}
		}
		// Fills the base column only for a foreign-currency account that was converted; a
		// base-currency account keeps its own balance there.
		if (base_lbl != null && end_str != null) {
			base_lbl.setText(end_str);
			base_lbl.setForeground(MiSWT.getDarkerColor(bgColor,0.7));
			setCopyMenu(base_lbl, end_str);
		}
		final CLabel ln = new CLabel(inPage, 0);
		ln.setText(acc.getVar(Account.Var.notes, ""));
		ln.setBackground(bgColor);
		ln
				.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		ln.setData(DB_TAG, acc);
		ln.setFont(cfg.fontNotes.fontValue);
		ln.setToolTipText("double click to edit notes");
		// Double-clicking the notes cell opens a multi-line prompt. The result has carriage
		// returns removed, is stored on the account, saved, and the page is rebuilt.
		ln.addMouseListener(new MouseAdapter() {
			// The index isn't advanced after a deletion, so runs of '\r' are all removed; for
			// example "a\r\nb" becomes "a\nb".
			String remove_slash_r(String s) {
				StringBuffer buf = new StringBuffer(s);
				int i = 0;
				while (i < buf.length())
					if ('\r' == buf.charAt(i))
						buf.deleteCharAt(i);
					else
						i++;
				return buf.toString();
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Prompt dlg = new Prompt(mainShell, null, "Account notes",
						"Enter account notes text", null,
						acc.getVar(Account.Var.notes, ""),
						Prompt.PROMPT_MULTILINE);
				String s = dlg.open();
				if (s != null) {
					acc.setVar(Account.Var.notes, remove_slash_r(s));
					acc.modified = true;
					saveModifiedAccounts();
					rebuild();
				}
			}
		});
	}
	// Four filler cells plus the 2-column caption fill the six leading columns, so the totals line
	// up under the balance columns.
	new Label(inPage, 0).setBackground(cfg.colorBackground.colorValue);
	new Label(inPage, 0).setBackground(cfg.colorBackground.colorValue);
	new Label(inPage, 0).setBackground(cfg.colorBackground.colorValue);
	new Label(inPage, 0).setBackground(cfg.colorBackground.colorValue);
	Label ssh = new Label(inPage, 0);
	ssh.setBackground(cfg.colorBackground.colorValue);
	ssh.setText("Selected items totals:");
	ssh.setFont(cfg.fontHdr.fontValue);
	GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	gd.horizontalSpan = 2;
	ssh.setLayoutData(gd);
	ssh.setAlignment(SWT.RIGHT);
	// New labels for this build; calcSums right after fills them with the current selection
	// totals.
	sum_lbls = new Label[curs.size()];
	for (int i = 0; i < curs.size(); i++) {
		Label l = new Label(inPage, 0);
		sum_lbls[i] = l;
		l.setText("0.00");
		l.setBackground(cfg.colorBackground.colorValue);
		l.setAlignment(SWT.RIGHT);
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		l.setFont(cfg.fontHdr.fontValue);
	}
	calcSums();
	Label l = new Label(inPage, 0);
	GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
	layoutData.horizontalSpan = nColumns;
	l.setText(" ");
	l.setBackground(cfg.colorBackground.colorValue);
	l.setLayoutData(layoutData);

	l = new Label(inPage, 0);
	l.setText("SUBTOTAL GROUPS");
	layoutData = new GridData(GridData.FILL_HORIZONTAL);
	layoutData.horizontalSpan = nColumns;
	layoutData.verticalAlignment = GridData.END;
	l.setFont(cfg.fontBankInfo.fontValue);
	l.setLayoutData(layoutData);
	l.setBackground(cfg.colorBackground.colorValue);

	((GridData) addHdrLabel(inPage, "Group").getLayoutData()).horizontalSpan = 2;
	GridData gdSub = (GridData) addHdrLabel(inPage, "Account(s)").getLayoutData();
	gdSub.grabExcessHorizontalSpace = true;
	gdSub.horizontalSpan = 4;
	for (String tc : (Vector<String>) curs)
		addHdrLabel(inPage, "Subtotal, " + tc);
	boolean alt_col = true;
	// Without groups, a hint spans the whole row, dimmed when the background is light.
	if (grpSet.size() == 0) {
		Label l2 = new Label(inPage, 0);
		GridData myGd = new GridData(GridData.FILL_HORIZONTAL);
		myGd.horizontalSpan = nColumns;
		l2.setText("No sub-total groups assigned yet. "
				+ "Use account menu to add/create/delete groups.");
		l2.setBackground(cfg.colorBackground.colorValue);
		l2.setLayoutData(myGd);

		if (MiSWT.isLightColor(cfg.colorBackground.colorValue))
			l2.setForeground(MiSWT.getDarkerColor(cfg.colorBackground.colorValue,0.7));
	} else
		for (String grp_name : grpSet) {
			// Group rows alternate background colors, starting with the plain one.
			addSubTotalRow(inPage, alt_col ? cfg.colorBackground.colorValue
					: cfg.colorAlternateRow.colorValue, grp_name);
			alt_col = !alt_col;
		}
	// The rate status row and its reload link exist only when rate loading is enabled.
	if (cfg.loadfxrate.boolValue)
	{
		displayMessage_lnk = new StyledTextStream(inPage,SWT.NONE);
		GridData myGd = new GridData();
		myGd.horizontalSpan = nColumns;
		displayMessage_lnk.setText(
				displayMessage != null ? displayMessage : "");
		displayMessage_lnk.setBackground(cfg.colorBackground.colorValue);
		displayMessage_lnk.setLayoutData(myGd);
		if (MiSWT.isLightColor(cfg.colorBackground.colorValue))
			displayMessage_lnk.setForeground(MiSWT.getDarkerColor(cfg.colorBackground.colorValue,0.8));
		displayMessage_lnk.t("  ").l(RELOAD_TAG,(e)->{
			load_exchange_rates(accounts);
		});
	}
	// The content is sized to its preferred size and that size is used as the scroll minimum, so
	// the grid scrolls instead of being squeezed.
	Point sz = inPage.computeSize(-1, -1);
	inPage.setSize(sz); // set inPage's size to the optimal value
	top_sc.setMinSize(sz);
	p.layout();
}

/**
 * Drops the group from the account, saves, and rebuilds so both the group's member list and the
 * menu reflect it.
 */
protected static void removeAccountFromGroup(final Account a, String gname) {
	a.groups.remove(gname);
	a.modified = true;
	saveModifiedAccounts();
	rebuild();
}

static class AccTransfer {
	Account acc;
}

// Drag source: an account's file path or a group name
static DragSourceAdapter viewer_nameDragSourceAdapter = new DragSourceAdapter() {
	// Answers text requests with the account's file path when the widget carries a DB_TAG account,
	// otherwise with the group name under GROUP_TAG. The drop side tells the two apart by matching
	// file paths.
	@Override
	public void dragSetData(DragSourceEvent ev) {
		if (TextTransfer.getInstance().isSupportedType(ev.dataType)) {
			final Account a_lbl = (Account) ev.widget.getData(DB_TAG);
			if (a_lbl != null)
				ev.data = a_lbl.filePath;
			else
				ev.data = ev.widget.getData(GROUP_TAG);
		}
	}
};
/**
 * A single text transfer type shared by every drag source and drop target here.
 */
private static Transfer[] viewer_transfer = new Transfer[] {
		TextTransfer.getInstance(), };

/**
 * Builds one subtotal row. The group name label is both drag source and drop target, and a
 * composite of member name chips is a second drop target. One cell per currency follows with the
 * group's sum; foreign sums get a converted line. The base-currency cell gets a grand total when
 * any conversion was added.
 */
private static void addSubTotalRow(Composite inPage, Color bgColor,
		String gname) {
	Vector curs = Account.getCurrencies(accounts);
	double sums[] = new double[curs.size()];
	// If the dropped text equals an account's file path, this group is added to that account.
	// Otherwise it is treated as a group name, and every account in that group also joins this
	// one. The rebuild is deferred with async_rebuild because rebuild disposes these drop targets.
	DropTargetAdapter dropListener = new DropTargetAdapter() {
		@Override
		public void drop(DropTargetEvent event) {
			viewer_nameDragSourceAdapter.dragFinished(null);
			String srcName = (String) event.data;
			if (event.data == null) {
				event.detail = DND.DROP_NONE;
				return;
			}
			boolean is_account = false;
			for (Account a : accounts) {
				if (a.filePath.equals(srcName)) {
					a.groups.add(gname);
					a.modified = true;
					is_account = true;
					saveModifiedAccounts();
					async_rebuild();
				}
			}
			if (!is_account) {
				// this is a group name...
				Set<String> grpSet = Account.getGroups(accounts);
				// Text that matches neither a file path nor a group changes no account; the save
				// and rebuild still run.
				if (grpSet.contains(srcName))
					for (Account a : accounts)
						if (a.groups.contains(srcName)
								&& a.groups.add(gname))
							a.modified = true;

				saveModifiedAccounts();
				async_rebuild();
			}
		}
	};

	final Label lName = new Label(inPage, 0);
	lName.setBackground(bgColor);
	lName.setText(gname);
	lName.setLayoutData(new GridDataBuilder().hSpan(2).hAlign(SWT.FILL).vAlign(SWT.FILL)
			.hIndent(15).build());
	lName.setToolTipText("A group can be dropped into another group.\n"
			+ "This will add destination group to the accounts in the source group\n"
			+ "Double Click -- rename or merge groups\n"
			+ "Ctrl+Click -- delete group");
	// A double-click renames or merges the group, and Ctrl+click deletes it; the context menu
	// offers the same two actions.
	lName.addMouseListener(MouseListener.mouseDoubleClickAdapter((ev) -> {
		renameGroup(mainShell, gname);
	}));
	lName.addMouseListener(MouseListener.mouseDownAdapter((ev) -> {
		if ((ev.stateMask & SWT.CTRL) == SWT.CTRL)
			deleteGroup(mainShell, gname);
	}));
	Menu mClEdGp = new Menu(inPage);
	lName.setMenu(mClEdGp);
	MenuItem mRn = new MenuItem(mClEdGp, SWT.PUSH);
	mRn.setText("rename");
	mRn.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((e) -> {
				renameGroup(mainShell, gname);
			}));
	new MenuItem(mClEdGp, SWT.SEPARATOR);
	mRn = new MenuItem(mClEdGp, SWT.PUSH);
	mRn.setText("delete");
	mRn.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((e) -> {
				deleteGroup(mainShell, gname);
			}));
	DragSource dragSource = new DragSource(lName, DND.DROP_MOVE);
	dragSource.setData(GROUP_TAG, gname);
	dragSource.setTransfer(viewer_transfer);
	dragSource.addDragListener(viewer_nameDragSourceAdapter);
	dragSources.add(dragSource);
	DropTarget dropTarget = new DropTarget(lName, DND.DROP_MOVE);
	dropTarget.setTransfer(viewer_transfer);
	dropTarget.addDropListener(dropListener);
	dropTargets.add(dropTarget);
	final Composite c = new Composite(inPage, 0);
	c.setBackground(bgColor);
	GridData gLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
			| GridData.VERTICAL_ALIGN_FILL);
	gLayoutData.horizontalSpan = 4;
	gLayoutData.widthHint = 200;
	c.setLayoutData(gLayoutData);
	dropTarget = new DropTarget(c, DND.DROP_MOVE);
	dropTarget.setTransfer(viewer_transfer);
	dropTarget.addDropListener(dropListener);
	dropTargets.add(dropTarget);
	RowLayout rLayout = new RowLayout();
	rLayout.marginTop = 0;
	rLayout.spacing *= 2;
	c.setLayout(rLayout);
	boolean needs_K = false;
	final DecimalFormat df = new DecimalFormat("#,##0.00");
	// Sums the balances of group members into their currency slots, using the same hidden or
	// dormant filter as the account list.
	for (Account acc : accounts) {
		if (acc.hidden && !cfg.showHidden && !acc.isDormant)
			continue;
		if (!acc.groups.contains(gname))
			continue;
		int ix = curs.indexOf(acc.currency);
		sums[ix] += acc.getBalance();
		// Once any running sum in this row passes 10,000 in magnitude, and config allows it, the
		// row shows thousands with a K suffix. For example, 12,345.67 is shown as "12.3K".
		if (Math.abs(sums[ix]) > 1e4)
			needs_K = true;
		Label l = new Label(c, 0);
		l.setText("  "
				+ (MiSWT.isEmpty(acc.name) ? "'no-name-yet'"
						: acc.name) + "  ");
		l.setBackground(acc.getColor(display));
		l.setToolTipText(df.format(acc.getBalance()) + " " + acc.currency
				+ "\n" + "\n -- double click to remove from "
				+ "this account from this group.");
		l.addMouseListener(MouseListener.mouseDoubleClickAdapter((e) -> {
			removeAccountFromGroup(acc, gname);
		}));
		// Hovering a member chip colors yellow every widget in the account grid whose DB_TAG is
		// this account, and remembers their original colors. Leaving, or the next hover, restores
		// them.
		l.addMouseTrackListener(new MouseTrackListener() {
			Vector<Control> controls = null;
			Vector<Color> org_bkg = null;

			// Restores colors in the order they were saved; with nothing saved it only clears the
			// lists.
			public void un_hilite() {
				if (controls != null && controls.size() > 0)
					for (int i = 0; i < controls.size(); i++)
						controls.get(i).setBackground(org_bkg.get(i));
				controls = null;
				org_bkg = null;
			}

			@Override
			public void mouseEnter(MouseEvent e) {
			}

			@Override
			public void mouseExit(MouseEvent e) {
				un_hilite();
			}

			@Override
			public void mouseHover(MouseEvent e) {
				un_hilite();
				// The account grid comes from the page data stored under $ACCOUNTS; no
				// highlighting happens when it is absent.
				Composite p = (Composite) displayPage.getData($ACCOUNTS);
				if (p != null) {
					controls = new Vector<Control>();
					org_bkg = new Vector<>();
					for (Control ct : p.getChildren())
						if (ct.getData(DB_TAG) == acc) {
							controls.add(ct);
							org_bkg.add(ct.getBackground());
							ct.setBackground(cfg.yellow);
						}
				}
			}
		});
	}

	DecimalFormat dfgrp = new DecimalFormat(
			needs_K && cfg.allow_K_suffix.boolValue ? "#,##0.0K" : "#,##0.00");
	// Divisor matching dfgrp: 1000 with the K format, otherwise 1.
	double groupK = (needs_K && cfg.allow_K_suffix.boolValue) ? 1e3 : 1;
	double baseCurrsSum = 0;
	double etcCurrsSum = 0;
	Composite grplbl_p = null;
	for (int i = 0; i < curs.size(); i++) {
		String cur_name = (String) curs.get(i);
		{
			Composite p = new Composite(inPage, SWT.NULL);
			p.setBackground(bgColor);
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL);
			gd.grabExcessHorizontalSpace = true;
			p.setLayoutData(gd);
			p.setLayout(new GridLayout());
			Label l2 = new Label(p, 0);
			l2.setAlignment(SWT.RIGHT);
			l2.setText(sums[i] == 0 ? "" : dfgrp.format(sums[i] / groupK));
			// The Copy menu always copies the full value with two decimals, even when the cell
			// shows a K-scaled figure.
			setCopyMenu(l2, df.format(sums[i]));
			l2.setBackground(bgColor);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			l2.setLayoutData(gd);
			l2
					.setForeground(sums[i] < 0 ? cfg.colorNegativeAmount.colorValue
							: cfg.colorPositiveAmount.colorValue);
			double rate = exchangeRates.getRate(cur_name);
			// The base-currency cell is kept for the grand total. Other currencies with a known
			// rate and a nonzero sum get a converted line, and that converted amount is added to
			// etcCurrsSum.
			if (cfg.isBaseCurrency(cur_name)) {
				grplbl_p = p;
				baseCurrsSum = sums[i];
			} else if (rate != 0 && sums[i] != 0) {
				double converted_sum = sums[i] * rate;
				etcCurrsSum += converted_sum;
				l2 = new Label(p, 0);
				l2.setAlignment(SWT.RIGHT);
				l2.setText(converted_sum == 0 ? "" : cfg.baseCurrency + " "
						+ dfgrp.format((converted_sum) / groupK));
				setCopyMenu(l2, df.format(converted_sum));
				l2.setFont(MiSWT.getBiggerFont(-2, SWT.ITALIC));
				l2.setForeground(converted_sum < 0 ? cfg.colorNegativeAmount.colorValue
						: cfg.colorPositiveAmount.colorValue);
				l2.setBackground(bgColor);
				gd = new GridData(GridData.FILL_HORIZONTAL);
				l2.setLayoutData(gd);
				l2.setForeground(MiSWT.getDarkerColor(bgColor,0.7));
			}
		}
	}
	// The grand total is the base sum plus the converted sums, added under the base cell only when
	// some conversion happened. Example: 1,000.00 in base plus 100 at rate 1.35 gives 1,135.00.
	if (grplbl_p != null && etcCurrsSum != 0) {
		double total = etcCurrsSum + baseCurrsSum;
		Label gtot = new Label(grplbl_p, 0);
		gtot.setAlignment(SWT.RIGHT);
		gtot.setText(dfgrp.format((total) / groupK));
		setCopyMenu(gtot, df.format(total));
		gtot.setFont(MiSWT.getBiggerFont(0, SWT.BOLD));
		gtot
				.setForeground(total < 0 ? cfg.colorNegativeAmount.colorValue
						: cfg.colorPositiveAmount.colorValue);
		gtot.setBackground(bgColor);
		gtot.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gtot.setForeground(MiSWT.getDarkerColor(bgColor,0.65));
	}
}

/**
 * Saves each account flagged modified to its own file and shows a dialog for each one whose save
 * returns nonzero. The count includes failed saves.
 */
static int saveModifiedAccounts() {
	int n_modified = 0;
	for (Account a : accounts) {
		if (a.modified) {
			StringBuffer errors = new StringBuffer();
			if (0 != a.save(a.filePath, errors))
				MiSWT.showError(display.getShells()[0], "Failed to save '"
						+ a.filePath + "' !\n" + errors);
			n_modified++;
		}
	}
	return n_modified;
}

static void home() {
	saveModifiedAccounts();
	rebuild();
}

/**
 * Built lazily on first use from all non-empty transaction notes. Ordering is case-insensitive, so
 * notes that differ only by case are kept once.
 */
static Set<String> noteSet = null;

private static void initNoteSet() {
	noteSet = new TreeSet<String>(new Comparator<String>() {
		@Override
		public int compare(String first, String second) {
			return first.compareToIgnoreCase(second);
		}
	});
	for (Account a : accounts)
		for (Transaction t : a.transactions)
			if (t.note.length() != 0)
				noteSet.add(t.note);
}

/**
 * Matches a case-insensitive substring against the notes in sorted order and keeps that order in a
 * LinkedHashMap; the map values are null. The count is checked after each insert, so the search
 * stops as soon as max_matches entries are collected.
 */
public static Map<String, Image> getMatches(String sbstr, int max_matches) {
	Map<String, Image> rv = new LinkedHashMap<String, Image>();
	int n_matches = 0;
	if (noteSet == null)
		initNoteSet();
	sbstr = sbstr.toUpperCase();
	for (String s : noteSet)
		if (s.toUpperCase().contains(sbstr)) {
			rv.put(s, null);
			n_matches++;
			if (n_matches >= max_matches)
				break;
		}
	return rv;
}

/**
 * Keeps the suggestion set current after a note is entered, building it first if needed.
 */
public static void addNote(String newNote) {
	if (noteSet == null)
		initNoteSet();
	noteSet.add(newNote);
}

/**
 * Kept so reload_accounts can refresh the disabled menu entry that shows the data folder after
 * preferences change it.
 */
private static MenuItem ofxDataLocation_menuItem;

public static void createFileMenu(final Menu mBar) {
	Menu mFile = new Menu(mBar);
	MenuItem mi = new MenuItem(mBar, SWT.CASCADE);
	mi.setText("&File");
	mi.setMenu(mFile);

	MenuItem ofxDataLocation_label = new MenuItem(mFile, SWT.NONE);
	ofxDataLocation_label.setEnabled(false);
	ofxDataLocation_label.setText(cfg.ofxDir.stringValue);
	ofxDataLocation_menuItem = ofxDataLocation_label;
	new MenuItem(mFile, SWT.SEPARATOR);
	MenuItem mCat = new MenuItem(mFile, SWT.PUSH);
	mCat.setText("&Categories");
	// After the category editor confirms, categories are saved; an open account viewer whose table
	// still exists is re-categorized right away.
	mCat.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			CategoryEditor ce = new CategoryEditor(mBar.getShell());
			if (ce.open(categories, null, null)) {
				saveCategories();
				if (accountViewer != null
						&& !accountViewer.table.isDisposed())
					accountViewer.recategorize();
			}
		}
	});
	new MenuItem(mFile, SWT.SEPARATOR);
	mi = new MenuItem(mFile, SWT.PUSH);
	mi.setText(LNK_LOAD_OFX);
	mi.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((e) -> {
				load_OFX_files();
			}));
	mi = new MenuItem(mFile, SWT.PUSH);
	mi.setText("&Reload all OFX data");
	mi.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((e) -> {
				OFX_reload_all();
			}));
	new MenuItem(mFile, SWT.SEPARATOR);
	mi = new MenuItem(mFile, SWT.PUSH);
	mi.setText("create a &Manual account");
	mi.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (AccountViewer.newAccount(mainShell)) {
				saveModifiedAccounts();
				reload_accounts();
			}
		}
	});
	new MenuItem(mFile, SWT.SEPARATOR);
	mi = new MenuItem(mFile, SWT.PUSH);
	mi.setText("&Preferences");
	mi.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((e) -> {
				do_preferences();
			}));
	new MenuItem(mFile, SWT.SEPARATOR);
	MenuItem newMI = new MenuItem(mFile, SWT.PUSH);
	newMI.setText("E&xit");
	// Saves accounts and settings before closing the active shell.
	newMI.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			exitApp();
			display.getActiveShell().close();
		}
	});
}

/**
 * Returns false when the source is missing, already sits in the destination folder, or the copy
 * fails, and true when an identical copy already exists or the copy succeeds. A clash with
 * different content gets "-n" inserted before the last four characters: "stmt.ofx" becomes
 * "stmt-1.ofx", then "stmt-2.ofx", until a free name is found.
 */
static boolean copyOfxFileToOfxDir(StyledTextStream ts,
		String ff, String dname) {
	File src_f = new File(ff);
	File dst_d = new File(dname);
	if (!src_f.exists())
		return false;
	File dp = src_f.getAbsoluteFile().getParentFile();
	if (dp.getAbsolutePath().equals(dst_d.getAbsolutePath()))
		return false; // nothing to do
	File dst_f = new File(dst_d.getAbsoluteFile() + File.separator
			+ src_f.getName());
	if (dst_f.exists()) {
		boolean compare_res = FileOps.compareFiles(src_f, dst_f);
		if (compare_res) { //-- files are same
			ts.addText("Already copied: '" + ff
					+ "'\n");
			return true;
		}
		int n = 1;
		String nm = src_f.getName();
		String ext = nm.substring(nm.length() - 4);
		String fname = nm.substring(0, nm.length() - 4);
		do {
			dst_f = new File(dst_d.getAbsoluteFile() + File.separator
					+ fname + "-" + n + ext);
			n++;
		} while (dst_f.exists());
	}
	if (FileOps.copyFile(ts, src_f, dst_f)) {
		ts.addText("Copied:", SWT.BOLD, null, null);
		ts.addText("'" + ff + "'\n");
		ts.addText("  to ", SWT.BOLD, null, null);
		ts.addText("'" + dst_f.getAbsolutePath() + "'\n");
	} else {
		ts.addError("Failed to copy '"
				+ ff
				+ "'\n  to '"
				+ dst_f.getAbsolutePath()
				+ "'\n"
				+ "Make sure you keep a backup copy of '"
				+ ff
				+ "'!\n");
		return false;
	}
	return true;
}

/**
 * Opens a modal log window and handles the files one after another. New imports are first added to
 * the archive, falling back to a copy into the source folder. A source file is deleted only when
 * archiving or copying worked, the import succeeded and config allows removal. The Close button is
 * enabled at the end, and a nested event loop keeps the caller waiting until the log window is
 * closed.
 */
static void processOFXFiles(String[] fns_ar, boolean is_reload_command) {
	Shell sx = new Shell(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
	sx.setImage(shellImage);
	sx.setText("Bank*Register -- OFX processing log");
	GridLayout gLayout = new GridLayout(1, false);
	gLayout.marginWidth = 10;
	gLayout.marginHeight = 10;
	sx.setLayout(gLayout);
	StyledText st = new StyledText(sx, SWT.V_SCROLL | SWT.H_SCROLL
			| SWT.BORDER);
	StyledTextStream ts = new StyledTextStream(st);
	st.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
			true));
	Button ok_btn = new Button(sx, SWT.PUSH);
	ok_btn.setText("   Close   ");
	ok_btn
			.setToolTipText("This button will be enabled when processing is complete.");
	ok_btn.setEnabled(false);
	ok_btn.setLayoutData(new GridData(SWT.CENTER, 0,
			true, false));
	sx.setSize(800, 400);
	sx.open();
	int valid_files = 0;
	for (int i = 0; i < fns_ar.length; i++) {
		String lowername = fns_ar[i].toLowerCase();
		// The extension check is case-insensitive, so "A.QFX" is accepted.
		if (!lowername.endsWith(".ofx") && !lowername.endsWith(".qfx")) {
			ts.addError("Ignoring non ofx file:" + fns_ar[i] + "\n");
			continue;
		}
		boolean archive_OK = false;
		// On a reload the files already come from the archive or source folder, so they aren't
		// archived again. archive_OK stays false, so they are never deleted.
		if (!is_reload_command) {
			File datafile = new File(cfg.ofxDataArchive);
			File src_f = new File(fns_ar[i]);
			archive_OK = SeqDataZip.addFile(datafile, src_f);
			if (archive_OK) {
				ts.addText("Added: ", SWT.BOLD, null, null);
				ts.addText("'" + fns_ar[i] + "'\n");
				ts.addText("  to ", SWT.BOLD, null, null);
				ts.addText("'" + cfg.ofxDataArchive + "'\n");
			} else {
				ts.addError("Failed to add '" + fns_ar[i] + "' to '"
						+ cfg.ofxDataArchive
						+ "', fallback to copy...\n");
				archive_OK = copyOfxFileToOfxDir(ts, fns_ar[i],
						cfg.ofxSourceDataDirName);
			}
		}
		if (processOFXFile(ts, fns_ar[i], cfg.dataDirName)) {
			if (archive_OK && cfg.removeSourceFile.boolValue)
				if (true == new File(fns_ar[i]).delete()) {
					ts.addText("Removed:", SWT.BOLD);
					ts.addText("'" + fns_ar[i] + "'\n");
				} else
					ts.addError("Failed to remove '" + fns_ar[i] + "'");
			valid_files++;
		}
	}
	ts.addImportant("\n\n" + "Processing complete. " + valid_files
			+ " file" + (valid_files != 1 ? "s" : "") + " processed.\n");

	ok_btn.setToolTipText("Click to close this log window.");
	ok_btn.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			sx.dispose();
		};
	});
	ok_btn.setEnabled(true);
	while (!sx.isDisposed())
		if (!display.readAndDispatch())
			display.sleep();
}

public static boolean isRunningOnLinux = System.getProperty("os.name", "").contains("Linux");
public static boolean isRunningOnWindows = System.getProperty("os.name", "").contains("Windows");

/**
 * A first argument of "-no-trap" is stripped and the app runs without the crash handler, exiting
 * with status 1 when startApp returns. Otherwise an exception is written to a crash log in the
 * home folder with the revision, the display is disposed and an error dialog is shown. The rethrow
 * is caught by the outer handler, which exits with status 1.
 */
public static void main(String[] args) {
	if (args.length > 0 && args[0].equals("-no-trap")) {
		String[] nuargs = new String[args.length - 1];
		System.arraycopy(args, 1, nuargs, 0, args.length - 1);
		startApp(nuargs);
		System.exit(1);
	}
	try {
		startApp(args);
	} catch (Exception e) {
		try {
			String home = System.getProperty("user.home", ".");
			String f_name = home + File.separator
					+ "bankregister-crash.log";
			try {
				PrintStream crash = new PrintStream(new FileOutputStream(f_name));
				crash.print("Error message:" + e.getMessage() + "\n" + "Stack Trace:\n");
				e.printStackTrace(crash);
				crash.print(Revision);
				crash.close();
			} catch (Exception e1) {
			}
			StringWriter sWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(sWriter));
			try {
				display.dispose();
			} catch (Exception x) {
			}
			MiSWT.showStackTraceError("Crash log file is '" + f_name + "'\n\n"
					+ "Error message:" + e.getMessage() + "\n" + "Stack Trace:\n"
					+ sWriter.getBuffer() + "\n");
			throw e;
		} catch (Exception e1) {
			System.exit(1);
		}
	}
}

/**
 * Binding the configured port on the local host address marks this process as the first instance
 * and starts the listener thread, returning true. If the port is taken, each argument is sent to
 * the running instance as one line and this process exits with status 0. Other I/O errors return
 * false.
 */
static boolean checkSingleInstance(final String[] args) {
	try {
		serverSocket = new ServerSocket(cfg.port.intValue, 3, InetAddress
				.getLocalHost());
		serverSocket.setSoTimeout(0);
		Thread t = new Thread(new Runnable() {
			// receive thread
			@Override
			public void run() {
				// infinite loop
				try {
					// For each connection, lines are read while holding the queue's lock and blank
					// lines are skipped. An empty queue means a plain relaunch, so the main window
					// is raised; otherwise the UI thread is woken to process the queue.
					while (true) {
						Socket server = serverSocket.accept();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(server
										.getInputStream()));
						String nextLine;
						synchronized (files2process) {
							while (null != (nextLine = in.readLine())) {
								System.out
										.println("Request to process file: '"
												+ nextLine + "'");
								if (nextLine.trim().length() != 0)
									files2process.add(nextLine);
							}
						}
						in.close();
						server.close();
						if (files2process.size() == 0)
							display.asyncExec(new Runnable() {
								@Override
								public void run() {
									mainShell.setMinimized(false);
									mainShell.setVisible(true);
									mainShell.forceActive();
									mainShell.forceFocus();
								}
							});
						else
							display.wake();
					}
				} catch (IOException e2) {
					// exitApp closes the socket, which makes accept throw; the trace is printed
					// only when the socket is still open.
					if (!serverSocket.isClosed()) // closed by exitApp()
						e2.printStackTrace();
				}
			}
		});
		t.setName("listener");
		t.start();
		return true;
	} catch (BindException e1) {
		e1.printStackTrace();
		try {
			// send the arguments to the known instance...
			Socket client = new Socket(InetAddress.getLocalHost(),
					cfg.port.intValue);
			client.setSoTimeout(10 * 1000); // milliseconds
			OutputStream os = client.getOutputStream();
			// With no arguments a single newline is sent, which the running instance treats as a
			// request to raise its window.
			if (args.length > 0)
				for (String s : args)
					os.write((s + "\n").getBytes());
			else
				os.write('\n');
			os.close();
			client.close();
			System.out.println("request sent to the leader.");
			System.exit(0);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	} catch (IOException e1) {
		e1.printStackTrace();
		return false;
	}
}

private static boolean editPreferences(Shell shell, OFXConfig config) {
	ConfigEditor cEd = new ConfigEditor(shell, config,
			"Preferences", SWT.NONE);
	return cEd.open();
}

public static ExchangeRates exchangeRates = new ExchangeRates();

/**
 * Registers each account currency with the rate source, shows a loading message, and starts the
 * update. Its callback stores each message and calls async_rebuild, which redraws only while the
 * home page is showing. The existing status label is updated at once.
 */
private static void load_exchange_rates(Vector<Account> accounts) {
	Vector<String> curs = Account.getCurrencies(accounts);
	for (String c : curs)
		exchangeRates.addCurrency(c);
	displayMessage = "loading exchange rates...";
	exchangeRates.updateRates((m)->{displayMessage = m; async_rebuild();});
	if (displayMessage_lnk != null && !displayMessage_lnk.text.isDisposed()) {
		displayMessage_lnk.setText(displayMessage);
		displayMessage_lnk.pack();
	}
}

/**
 * Order matters: display and images, then config. Declining the license exits with code 100;
 * acceptance is saved once. Then categories and the single-instance check, which may exit.
 * Command-line files are processed before the main window, then registration is checked, which may
 * exit, and the main window opens. The loop below also drains file names queued by the listener.
 */
public static void startApp(String[] args) {
	display = new Display();
	gc = new GC(display);
	mainShell = new Shell(display);
	clipboard = new Clipboard(display);
	menuBar = new Menu(mainShell, SWT.BAR);
	mainShell.setMenuBar(menuBar);
	shellImage = new Image(display, "icons/ofx-icon.png");
	mainShell.setImage(shellImage);
	editImage = new Image(display, "icons/down.gif");
	adjustImage = new Image(display, "icons/edit.png");
	cfg = new OFXConfig(display,OFXConfig.rcFileName);
	if (!cfg.licenseConfirmed) {
		cfg.licenseConfirmed = MiSWT.licenseAgreement(
				"Bank*Register License Agreement", null, "license.txt");
		if (!cfg.licenseConfirmed)
			System.exit(100);
		cfg.save(); // save record of license confirmation...
	}
	categories = Category.loadCategories(cfg.categoriesFileName);
	if (!checkSingleInstance(args)) {
		MiSWT
				.showInfo(
						mainShell,
						"Failed to check for multiple instances of"
								+ " this application!\n"
								+ "Check manually if you ran more than one copy!");
	}
	if (args.length > 0) {
		processOFXFiles(args, false);
	}
	checkRegistration();
	openMainWindow();
	while (!mainShell.isDisposed()) {
		if (!display.readAndDispatch()) {
			display.sleep();
			// Checked after sleep returns, which the listener causes by calling display.wake once
			// names are queued.
			if (files2process.size() > 0) {
				mainShell.setVisible(true);
				mainShell.setMinimized(false);
				mainShell.forceActive();
				// The lock is held through the dialog and processing, so the listener can't add
				// names meanwhile. The queue is cleared whether or not the user agreed to load.
				synchronized (files2process) {
					String[] fns_ar = files2process.toArray(new String[files2process
							.size()]);
					String names = "";
					for (String x : fns_ar)
						names += "\n   " + x;
					if (MiSWT.confirmYesNo(mainShell, "Do you want to load new OFX"
							+ " file(s) now?\nFile(s):" + names)) {
						processOFXFiles(fns_ar, false);
						reload_accounts();
					}
					files2process.clear();
				}
			}
		}
	}
	display.dispose();
}

// The main window, menus and home page, built once the licence and registration checks pass.
static void openMainWindow() {
	GridLayout gl = new GridLayout();
	gl.marginHeight = 0;
	gl.marginWidth = 0;
	gl.verticalSpacing = 0;
	mainShell.setLayout(gl);
	createFileMenu(menuBar);

	// A press of mouse button 4 or 8 anywhere returns to the home page from another view, saving
	// pending edits first.
	display.addFilter(SWT.MouseDown, new Listener() {
		@Override
		public void handleEvent(Event e) {
			if (e.type == SWT.MouseDown) {
				if ((e.button == 4 || e.button == 8) && !is_at_home())
					home();
			}
		}
	});
	accountsMenu = new Menu(menuBar);
	MenuItem mi = new MenuItem(menuBar, SWT.CASCADE);
	mi.setText("&Accounts");
	mi.setMenu(accountsMenu);
	createHelpMenu(menuBar);
	displayPage = new Composite(mainShell, SWT.DOUBLE_BUFFERED | SWT.BORDER);
	displayPage.setLayoutData(new GridData(GridData.FILL_BOTH));
	// Must follow creation of displayPage and accountsMenu, because it builds the home page and
	// fills the Accounts menu.
	reload_accounts();
	mainShell.addShellListener(new ShellAdapter() {
		@Override
		public void shellClosed(ShellEvent e) {
			exitApp();
		}
	});
	// Restores the saved size and position, adjusted by fixShellLocation, then the maximized
	// state.
	Point ssz = new Point(cfg.width, cfg.height);
	Point nlc = MiSWT.fixShellLocation(display, ssz, new Point(cfg.x, cfg.y));
	mainShell.setLocation(nlc);
	mainShell.setSize(ssz);
	mainShell.setMaximized(cfg.isMaximized);
	mainShell.open();
}

static String appDir = System.getProperty("user.dir", "/");

private static String getHTMLName(String s) {
	String rv;
	if (System.getProperty("os.name", "").startsWith("Mac")) { // this is Mac
		rv = new String("file://" + s.replace('\\', '/'));
		int i;
		while (-1 != (i = rv.indexOf(" ")))
			rv = rv.substring(0, i) + "%20" + rv.substring(i + 1);
	} else
		rv = "file://" + s.replace('\\', '/');
	return rv;
}

/**
 * Compared with the online version text in the update check.
 */
private static String appVersion = "0.6";

private static ServerSocket serverSocket;

/**
 * Builds Help, Check for Updates and About. A Register item is added only when no key is stored,
 * and it removes itself after a successful registration.
 */
private static void createHelpMenu(final Menu mBar) {
	Menu mHelp = new Menu(mBar);
	MenuItem mi = new MenuItem(mBar, SWT.CASCADE);
	mi.setText("&Help");
	mi.setMenu(mHelp);
	MenuItem hlp_item = new MenuItem(mHelp, SWT.PUSH);
	hlp_item.setText("&Help ");
	hlp_item.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			Program.launch(getHTMLName(appDir + "\\doc\\bankregister.html"));
		}
	});
	MenuItem update_online = new MenuItem(mHelp, SWT.PUSH);
	update_online.setText("&Check for Updates Online");
	update_online.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			String urlAddr = "http://www.registerapp.example/files/bankregister" + ".version";
			try {
				URL url = new URL(urlAddr);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));
				// A missing or unparsable first line throws, and the catch below reports it as an
				// error.
				String line = in.readLine();
				in.close();
				String vnum = line.trim();
				// Versions compare part by part as numbers, so 0.10 is after 0.9.
				if (ModuleDescriptor.Version.parse(appVersion).compareTo(ModuleDescriptor.Version.parse(vnum)) < 0) {
					if (true == MiSWT
							.confirmYesNo(
									mainShell,
									"A newer version of Bank*Register ("
											+ vnum
											+ ") is available.\n"
											+ "Do you want to download it?"))
						Program.launch("http://www.registerapp.example/files/");
				} else
					MiSWT.showInfo(mainShell, "Bank*Register is up to date.");
			} catch (Exception x) {
				MiSWT.showError(mainShell, "Unable to reach www.registerapp.example\n" + x);
			}
		}
	});
	MenuItem about_item = new MenuItem(mHelp, SWT.PUSH);
	about_item.setText("&About");
	about_item.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The expiry is shown as month and year, or "??" when the stored key can't be decoded.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
			String exp_date = "??";
			try {
				exp_date = sdf.format(RegistrationKey.getDate(cfg.regkey));
			} catch (Exception x) {
			}
			MessageBox mb = new MessageBox(mainShell, SWT.OK
					| SWT.ICON_INFORMATION);
			mb.setText("About");
			mb.setMessage("Bank*Register Beta v"
					+ appVersion
					+ "."
					+ Revision
					+ "\n"
					+ "Expiration Date: "
					+ exp_date
					+ "\n"
					+ "Sample Vendor Inc., Anytown.\n"
					+ "http://www.registerapp.example/\n");
			mb.open();
		}
	});
	if (cfg.regkey.trim().length() == 0) {
		new MenuItem(mHelp, SWT.SEPARATOR);
		MenuItem reg_key = new MenuItem(mHelp, SWT.PUSH);
		reg_key.setText("&Register");
		reg_key.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (askRegistration(new SimpleCalendar()))
					e.widget.dispose();
			}
		});
	}
}

/**
 * Cancel returns false. A malformed key shows an error and returns false; a valid key whose date
 * isn't after now returns false without a message. Only a key that decodes to a later date is
 * stored in cfg.regkey, which cfg.save writes at exit.
 */
private static boolean askRegistration(SimpleCalendar now) {
	final Prompt edlg = new Prompt(mainShell, null, "Registration",
			"Enter registration key: ", null, "", SWT.NONE);
	String k = edlg.open();
	if (k == null)
		return false;
	k = k.trim();
	Date kd_date = null;
	try {
		kd_date = RegistrationKey.getDate(k);
		if (!kd_date.after(now.getTime()))
			return false;
		cfg.regkey = k;
		MiSWT.showInfo(mainShell, "Registration complete.\n"
				+ "Thank you for using Bank*Register");
		return true;
	} catch (Exception x) {
		MiSWT.showError(mainShell, "The entered key is INVALID!");
		return false;
	}
}

/**
 * Loads the file and fails when it can't be read or parsed. For each account, the id and bank id
 * must be plain file names so the account file stays at dbDir/id.tl or dbDir/bankId/id.tl. An
 * existing file is loaded to learn its known transaction ids, and its stored name replaces the OFX
 * name. A load failure aborts the whole file with false; a save failure is only reported.
 */
static boolean processOFXFile(StyledTextStream ts, String ff, String dbDir) {
	ts.addImportant("Processing '" + ff + "'...\n");
	OFXFile of = OFXFile.load(ff);
	if (of == null) {
		ts
				.addError("Unable to load '"
						+ ff
						+ "':\n"
						+ " -- File may be corrupted or has an unsupported format.");
		return false;
	} else if (!of.isLoaded()) {
		ts.addError("Unable to process '" + ff + "'\n" + "Errors:\n\t"
				+ of.error + "Warnings:\n\t" + of.warnings + "\n");
		return false;
	}
	OFXFile.OFXAccount[] accs = of.getAccounts();
	for (int i = 0; i < accs.length; i++) {
		OFXFile.OFXAccount aofx = accs[i];
		File acc_fl;
		String acc_fname;
		if (!isPlainFileName(aofx.id + ".tl")
				|| (!aofx.bankId.trim().equals("") && !isPlainFileName(aofx.bankId))) {
			ts.addError("Skipping account with invalid id '" + aofx.id
					+ "', bank id '" + aofx.bankId + "'\n");
			continue;
		}
		if (aofx.bankId.trim().equals(""))
			acc_fname = dbDir + File.separator + aofx.id + ".tl";
		else {
			File bank_d = new File(dbDir + File.separator + aofx.bankId);
			// The bank's folder is created on first use.
			if (!bank_d.exists())
				bank_d.mkdir();
			acc_fname = dbDir + File.separator + aofx.bankId + File.separator + aofx.id + ".tl";
		}
		acc_fl = new File(acc_fname);
		Account a = new Account();
		StringBuffer err_msg = new StringBuffer();
		a.setVar(Account.Var.name, aofx.name);
		HashSet tx_IDs = null;
		if (acc_fl.exists()) {
			if (!a.load(acc_fname, err_msg)) {
				ts.addError("db.load(): " + err_msg + "\n");
				return false;
			}
			// tx_IDs stays null for a new account, so every transaction in the statement counts as
			// new.
			tx_IDs = new HashSet(a.transactions.size());
			for (int ix = 0; ix < a.transactions.size(); ix++)
				tx_IDs.add(a.transactions.get(ix).ofx_uniq_id);
			aofx.name = a.getVar(Account.Var.name,"");
		}
		a.setVar(Account.Var.currency, aofx.currency);
		a.setVar(Account.Var.type, aofx.type);
		a.setVar(Account.Var.id, aofx.id);
		a.setVar(Account.Var.bankId, aofx.bankId);
		a.setVar(Account.Var.date, ""+aofx.balance_date);
		int n_new_transactions = 0;
		// The statement's starting balance is recorded as an adjustment on its start date.
		a.addAdjustment(aofx.start_balance_date,aofx.start_balance);
		for (OFXFile.OFXTransaction oftx : aofx.transactions) {
			if (tx_IDs != null && tx_IDs.contains(oftx.id))
				continue;
			n_new_transactions++;
			Transaction t = new Transaction();
			t.amount = oftx.amount;
			t.name = oftx.name;
			t.memo = oftx.memo;
			t.ofx_uniq_id = oftx.id;
			t.date = oftx.date;
			t.account = a;
			t.note = "";
			a.add(t);
		}
		a.setVar(Account.Var.lastOfx, ff);
		a.setVar(Account.Var.n_new,Integer.toString(n_new_transactions));
		// Logs, for example, "123(Chequing), <start> to <end>, transactions: 3/10", meaning 3 new
		// of the 10 in the file, tinted with the account's color.
		ts.addTextBKG(aofx.id + "(" + aofx.name + "), "
				+ MiSWT.sdate(aofx.start_balance_date) + " to "
				+ MiSWT.sdate(aofx.balance_date)
				+ ", transactions: " + n_new_transactions + "/"
				+ aofx.transactions.size() + "\n", a.getColor(display));
		StringBuffer errors = new StringBuffer();
		if (0 != a.save(acc_fname, errors))
			MiSWT.showError(null, "Failed to save '" + acc_fname + "' !\n"
					+ errors);
	}
	ts.addImportant("done.\n");
	return true;
}

/**
 * Accepts only a single path element. For example, "123.tl" passes, while "", ".", "..", "a/b" and
 * "../x" fail, since getName of "../x" is "x".
 */
private static boolean isPlainFileName(String name) {
	return !name.isEmpty() && !name.equals(".") && !name.equals("..")
			&& new File(name).getName().equals(name);
}

/**
 * Refreshes the data-folder menu label, reloads all account files with the current categories,
 * refills the Accounts menu and rebuilds the home page.
 */
private static void reload_accounts() {
	if (ofxDataLocation_menuItem != null)
		ofxDataLocation_menuItem.setText(cfg.ofxDir.stringValue);
	accounts = Account.loadAccounts(cfg.dataDirName,categories);
	updateAccountsMenu();
	rebuild();
	// Rates load when the base currency changes, and when loading was just allowed.
	if ((exchangeRates.setBaseCurrencyID(cfg.baseCurrency.stringValue)
			|| exchangeRates.curs.isEmpty()) && cfg.loadfxrate.boolValue)
		load_exchange_rates(accounts);
}

/**
 * Pending edits are saved before importing. getFileNames returns bare names, so each is joined
 * with the dialog's filter path.
 */
private static void load_OFX_files() {
	saveModifiedAccounts();
	final FileDialog fd = new FileDialog(mainShell, SWT.OPEN | SWT.MULTI);
	fd.setFilterExtensions(new String[] { "*.ofx;*.qfx" });
	fd.setFilterPath(OFXConfig.getDocumentsPath());
	String firstFile = fd.open();
	if (!MiSWT.isEmpty(firstFile)) {
		String[] fns_ar = fd.getFileNames();
		String path = fd.getFilterPath();
		for (int i = 0; i < fns_ar.length; i++)
			fns_ar[i] = path + File.separator + fns_ar[i];
		processOFXFiles(fns_ar, false);
		reload_accounts();
	}
}

/**
 * Collects everything in the source folder plus the files extracted from the archive and sorts
 * them oldest first by modification time. They are processed as a reload, so nothing is
 * re-archived or removed. The extracted temporary files are deleted afterwards.
 */
private static void OFX_reload_all() {
	if (false == MiSWT.confirmYesNo(mainShell,
			"This will re-load all the existing OFX files!\n"
					+ "The operation may take a long time.\n"
					+ "Do you want to continue?" ))
		return;
	saveModifiedAccounts();
	File dp = new File(cfg.ofxSourceDataDirName);
	Vector<File> srcs = new Vector<File>(Arrays.asList(dp.listFiles()));

	File datafile = new File(cfg.ofxDataArchive);
	Vector<File> temp = new Vector<File>();
	if (datafile.exists()) {
		try {
			SeqDataZip ofxzip = new SeqDataZip(datafile);
			temp = ofxzip.extractAll();
			ofxzip.close();
		} catch (Exception x) {
			MiSWT.showError(mainShell,datafile.getAbsolutePath(),x);
		}
	}
	srcs.addAll(temp);
	srcs.sort((f,g)->Long.compare(f.lastModified(),g.lastModified()));
	String[] fns_ar = new String[srcs.size()];
	for (int i = 0; i < fns_ar.length; i++)
		fns_ar[i] = srcs.get(i).getAbsolutePath();
	processOFXFiles(fns_ar, true);
	temp.forEach(f->f.delete());
	reload_accounts();
}

/**
 * Refreshes the menu and page only when the edit dialog reports a change.
 */
private static void editAccount(Composite p, Composite inPage, Object o) {
	Account acc = (Account) o;
	if (AccountViewer.editAccount(inPage.getShell(), acc, accounts)) {
		updateAccountsMenu();
		rebuild();
	}
}

/**
 * Window geometry is saved only when the window isn't maximized, so the restore size is kept.
 * Closing the server socket ends the listener thread.
 */
private static void exitApp() {
	saveModifiedAccounts();
	if (!mainShell.getMaximized()) {
		cfg.x = mainShell.getLocation().x;
		cfg.y = mainShell.getLocation().y;
		cfg.width = mainShell.getSize().x;
		cfg.height = mainShell.getSize().y;
	}
	cfg.isMaximized = mainShell.getMaximized();
	cfg.save();
	if (serverSocket != null && !serverSocket.isClosed())
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
}

/**
 * Checks a registration key and decodes the expiry date held in it; getDate throws for any key
 * that fails verifyKey.
 */
static class RegistrationKey {

	private static final int ROLL_AROUND = 207;
	private static final int MASK_A = 01122;
	private static final int MASK_B =  0251;
	private static final int MASK_C = 06404;
	private static final int BASE_Y = 2013;

	/**
	 * The key must be 14 characters. Positions 4 and 8 are check characters compared against
	 * digits of a running sum of the other characters, folded whenever it passes ROLL_AROUND.
	 */
	static void verifyKey(String key)
	throws Exception
	{
		if (key.length() != 14)
			throw new Exception("invalid: "+key);
		int sum=0;
		for (int i=0;i<key.length();i++)
		{
			if (i==4 || i==8) continue;
			sum+=key.charAt(i);
			if (sum > ROLL_AROUND)
				sum = sum%ROLL_AROUND+1;
		}
		if (key.charAt(4)
			!= (char) (((int) 'M') + (sum/10)%10)
			||
			key.charAt(8)
			!= (char) (((int) 'N') + sum%10))
				     throw new Exception("invalid: "+key);
	}
	/**
	 * Walks the 12 mask bits from the highest down. For each set mask bit it takes the next bit of
	 * val, starting at the bit worth 8, so the low four bits of val end up at the mask's set
	 * positions.
	 */
	static int unshf(int val, int mask)
	{
		int rv=0;
		int mask_ptr = 0x800;
		for (int i=0;i<12;i++)
		{
			rv<<=1;
			if (mask_ptr==(mask&mask_ptr))
			{
				rv|=(val&8)==0?0:1;
				val<<=1;
			}
			mask_ptr>>=1;
		}
		return rv;
	}
	/**
	 * After verification, three key characters are mapped through their masks and combined. The
	 * bits above the low five give the year offset from BASE_Y, and the low five give a week index
	 * scaled onto week-of-year; for example, index 0 gives week 2.
	 */
	static Date getDate(String key)
	throws Exception
	{
		verifyKey(key);
		int tokens = unshf(key.charAt(5)-'A',MASK_A)|
			     unshf(key.charAt(6)-'B',MASK_B)|
			     unshf(key.charAt(7)-'A',MASK_C);
		int y = tokens>>5;
		int w = tokens&0x1F;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR,BASE_Y+y);
		c.set(Calendar.WEEK_OF_YEAR,(int) (w/31.0*53+2));
		return c.getTime();
	}
}

/**
 * A key that is missing, invalid or past its date opens a blocking window. Its site link opens the
 * browser and exits; its other link asks for a new key. Unless a valid key is entered, the app
 * exits with status 0 when the window closes.
 */
private static void checkRegistration() {
	final SimpleCalendar now = new SimpleCalendar();
	// Mutable holder because the anonymous listener can only capture effectively final locals.
	final class Bool {
		boolean v=false;
	};
	final Bool result=new Bool();
	boolean keyErr = false;
	Date kd_date = null;
	try {
		kd_date = RegistrationKey.getDate(cfg.regkey);
	} catch (Exception x) {
		keyErr = true;
	}
	if (keyErr || kd_date.before(now.getTime())) {
		final Shell tWin = new Shell(mainShell, SWT.TITLE | SWT.BORDER);
		tWin.setText("Bank*Register");
		tWin.setLayout(new GridLayout(1, false));
		String halt_msg =
			("Your Bank*Register usage time has expired.\n"
			+ "Please go to <a>http://www.registerapp.example/</a> and"
			+ " purchase a new key,\nor <a>Enter the new key now</a>.\n");
		Link message = new Link(tWin, SWT.NONE);
		message.setText(halt_msg);
		message.addListener(SWT.Selection,new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.text.equals("http://www.registerapp.example/"))
				{
					Program.launch("http://www.registerapp.example/");
					System.exit(0);
				}
				else if (askRegistration(now))
				{
					tWin.dispose();
					result.v=true;
				}
			}
		});
		message.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		MiSWT.centerShell(tWin);
		while (!tWin.isDisposed())
			display.readAndDispatch();
		if (!result.v)
			System.exit(0);
	}
}

static public boolean is_at_home()
{
	return (displayPage != null
			  && displayPage.getData(Viewer.$LOC) != null
			  && displayPage.getData(Viewer.$LOC).equals(Viewer.$AT_HOME_PAGE));
}

/**
 * Runs later on the UI thread and only while the home page is showing, so background callbacks and
 * drops never replace another view.
 */
public static void async_rebuild() {
	display.asyncExec(new Runnable() {
		public void run() {
			if (is_at_home())
				rebuild();
		}
	});
}

/**
 * A null result means the dialog was cancelled, and nothing changes.
 */
public static void editAccBalance(final Account acc, double cbalance) {
	Double nubal = AccountViewer.inputBalance(mainShell, cbalance);
	if (nubal != null) {
		acc.setBalance(nubal);
		rebuild();
	}
}

/**
 * Cancel or an unchanged name does nothing. Renaming to an existing group merges into it after
 * confirmation: each account in the old group leaves it and joins the new one, then all changes
 * are saved.
 */
public static void renameGroup(Shell sh, String old_name) {
	final Prompt edlg = new Prompt(sh, null, "Rename Group",
			"Enter new group name or an existing one", null,old_name, SWT.NONE);
	String new_name = edlg.open();
	if (new_name == null || new_name.equals(old_name))
		return;
	if (Account.getGroups(accounts).contains(new_name) &&
	!MiSWT.confirmYesNo(sh,"Are you sure you want to merge"
			+" all accounts in '"+old_name+"' into the"
			+" existing '"+new_name+"'?"))
		return;
	for (Account a : accounts)
		if (a.groups.contains(old_name))
		{
			a.groups.remove(old_name);
			a.groups.add(new_name);
			a.modified=true;
		}
	saveModifiedAccounts();
	rebuild();
}
/**
 * After confirmation, removes the group from every account that has it, saves, and rebuilds.
 */
public static void deleteGroup(Shell sh,String old_name)
{
	if (!MiSWT.confirmYesNo(sh, "Are you sure you remove '"+old_name+"'"
			+" from all associated accounts?"))
		return;
	for (Account a : accounts)
		if (a.groups.contains(old_name))
		{
			a.groups.remove(old_name);
			a.modified=true;
		}
	saveModifiedAccounts();
	rebuild();
}

/**
 * Saves edits before opening preferences. On confirm, categories and accounts are reloaded, since
 * the data folder or base currency may have changed.
 */
private static void do_preferences() {
	saveModifiedAccounts();
	if (editPreferences(mainShell, cfg)) {
		categories = Category.loadCategories(cfg.categoriesFileName);
		reload_accounts();
	}
}

/**
 * Search history in the order entered, without duplicates; the last entry prefills the global
 * search prompt.
 */
public static List<String> selFilters = new ArrayList<>();

}
