/*
 * Shows the transactions of one or more accounts in a virtual SWT table, next to a side panel with
 * filter controls, year checkboxes, month jump links and per-month category stats.
 * selectAccountData walks the days from newest to oldest, applies the text filter, the year
 * checkboxes and duplicate merging, and fills table_data with month header rows, transaction rows
 * and total rows. The table's SetData listener then draws each row lazily through fillAccountItem.
 * updateView reruns that pipeline, restores the selected row and records filter history. Editing,
 * quick category assignment, HTML export and status-bar stats all read row check marks through
 * getChecked or getCheckedOnly, and static dialogs edit or create accounts.
 */
package ca.zalredex.bankregister;

import ca.zalredex.config.Config;
import ca.zalredex.helpers.Calculator;
import ca.zalredex.helpers.FileOps;
import ca.zalredex.helpers.MiSWT;
import ca.zalredex.helpers.Prompt;
import ca.zalredex.helpers.QuickPickDialog;
import ca.zalredex.helpers.QuickPicker;
import ca.zalredex.helpers.SimpleCalendar;
import ca.zalredex.helpers.UnicodishBufferedWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class AccountViewer
{
	/**
	 * Prefix for every message updateView puts into the empty-search link when a non-empty filter
	 * leaves no rows.
	 */
	private static final String NO_MATCHING_TRANSACTIONS_FOUND = "No matching transactions found!\n";
	private static final String BACK_TO_HOME_PAGE_WITH_THE_LIST_OF_ACCOUNTS = "back to Home screen with the list of accounts";
	/**
	 * Shown as the filter field's tooltip and appended to the selection prompt in select_unselect,
	 * so both places describe the text that a Filter object is built from.
	 */
	public static final String FILTER_HELP_TEXT = "Filter expression format:\n\n" +
			"  [|] <[~]token>[ <[~]token> [...]]\n\n" +
			"Modifiers:\n" +
			"   '|' sets the 'OR' filter mode (the default is the 'AND' mode ) \n" +
			"   '~' inverts its token condition\n\n" +
			"Tokens:\n" +
			"   >n, <n or =n -- n is the amount\n" +
			"   acc:<substring> -- filter accounts only\n" +
			"   id:<substring> -- filter transaction id only\n" +
			"   cat:<substring> -- filter categories only\n" +
			"   note:<substring> -- filter notes only\n" +
			"   name:<substring> -- filter names only\n" +
			"   memo:<substring> -- filter memos only\n" +
			"   date:<date> -- filter date only\n\n" +
			"Misc:\n" +
			"   Use '\\ ' when filtering for a space as a part of a substring.\n";

	/**
	 * Key under which each category row of the stats table stores its category name. Double-click
	 * and the "Filter selected categories" menu read it to build cat: tokens; the Total, Income
	 * and Expenses rows lack it and are skipped.
	 */
	static final String FILTER_ONLY_KEY = "filteronly";

	Display display;
	GC gc;
	OFXConfig cfg;
	Shell shell;
	Composite parent_page;
	Vector<Account> accounts;
	/**
	 * Span of all shown accounts, kept as integers where /10000 gives the year and /100 gives the
	 * year and month, as the year checkboxes and month comparisons use them.
	 */
	int min_date, max_date;
	Table table;
	Vector<String> currencies;
	Text filter_txt;
	/**
	 * True when more than one account is shown. This adds an Account column and one amount column
	 * per currency, and removes the Balance column from the table and from exports.
	 */
	boolean multiAccountMode;
	/**
	 * Date of the row whose stats are in the side panel. It is compared by month to skip needless
	 * rebuilds, and it is the month used by "Selected Month" export and the Multi Months link.
	 */
	int mstat_date;
	/**
	 * Row model behind the virtual table: row i of the table always shows table_data element i.
	 * selectAccountData rebuilds it, and check marks live here rather than in the widgets.
	 */
	Vector<DataItem> table_data = new Vector<>(500, 100);
	/**
	 * One checkbox per calendar year in the account span. Index 0 is the newest year, and each box
	 * stores its year under the "year" data key.
	 */
	Button[] years_chk;
	Composite filter_grp, jump_grp, nav_comp, mstats_comp;
	/**
	 * One entry per closed year, whose date holds the year, index the position of its Year Total
	 * row and sum that year's per-currency totals.
	 */
	Vector<MonthLine> year_stat = new Vector<>(10);
	/**
	 * Every month header row in table order; createJumpLinks reads it to build the month links.
	 */
	Vector<MonthLine> month_stat = new Vector<>(100);

	/**
	 * Check-mark images drawn in column 0 of transaction and month rows, chosen by
	 * DataItem.checked.
	 */
	private Image selectedDotImage, unselectedDotImage;

	/**
	 * Wraps one table row whose rawData is a TranLine, MonthLine or SumLine. Only transaction and
	 * month rows are checkable, so do_toggle_check_item refuses SumLine rows.
	 */
	class DataItem
	{
		boolean checked   = false;
		boolean isCheckable = false;
		Object        rawData;

		DataItem(Object rawData)
		{
			this.rawData   = rawData;
			this.isCheckable = rawData instanceof TranLine || rawData instanceof MonthLine;
		}

		/**
		 * Each typed accessor returns null for a row of another kind, which is why callers test
		 * them one after the other.
		 */
		MonthLine getMonthLine() { return rawData instanceof MonthLine ? (MonthLine)rawData : null; }
		TranLine getTranLine()   { return rawData instanceof TranLine ? (TranLine)rawData : null; }
		SumLine  getSumLine()    { return rawData instanceof SumLine ? (SumLine)rawData : null; }
	}

	/**
	 * Amount format with grouping and two decimals, so -1234.5 prints as "-1,234.50".
	 */
	static DecimalFormat dcfmt = new DecimalFormat("#,##0.00");
	/**
	 * Whole-unit format for per-month averages, so 1234.6 prints as "1,235".
	 */
	static DecimalFormat avgfmt = new DecimalFormat("#,##0");

	/**
	 * Needs a parent with a live display. The GC is kept for text measuring in getWidth, and the
	 * dot images load from paths relative to the working directory.
	 */
	public AccountViewer(OFXConfig cfg, Composite parent_page, Vector<Account> accounts)
	{
		display = parent_page.getDisplay();
		shell = parent_page.getShell();
		gc = new GC(display);
		this.cfg = cfg;
		selectedDotImage = new Image(display, "icons/dot-selected.png");
		unselectedDotImage = new Image(display, "icons/dot-unselected.png");
		// Redraw is off while createPage builds every child, so the half-built page is never
		// painted.
		parent_page.setRedraw(false);
		createPage(parent_page, accounts);
		parent_page.setRedraw(true);
		parent_page.getShell().update();
	}


	/**
	 * Shared by every viewer instance, so back and forward browse filters applied on any page.
	 * Oldest entries are dropped once FILTER_HISTORY_SIZE_MAX is reached.
	 */
	static Vector<String> filterHistory = new Vector<>(10);
	static final int FILTER_HISTORY_SIZE_MAX = 50;
	/**
	 * -1 means the user is at the live end and not browsing history. Only then does updateView
	 * append the current filter to history.
	 */
	int filterIdx = -1;
	static final String LNK_RECENT_FILTERS = "recent";
	static final String LNK_SAVE_FILTER = "save";
	static final String LNK_USE_SAVED_FILTER = "use...";
	static final String LNK_DELETE_SAVED_FILTER = "delete";
	static final String LNK_EXPORT_RESULT = "export";

	/**
	 * Steps one entry back in filterHistory and applies it. From the live end it first points at
	 * the last entry, which updateView made equal to the current filter, then steps back. With
	 * history [a, b, c] and index -1, the index goes 2 then 1, so b is shown. At index 0 nothing
	 * happens.
	 */
	private void prev_filter()
	{
		if (filterIdx == -1)
			filterIdx = filterHistory.size() - 1;

		// Already at the oldest entry, or the history holds at most one entry.
		if (filterIdx <= 0) return;

		filterIdx--;
		if (filterIdx >= 0 && filterIdx < filterHistory.size())
		{
			filter_txt.setText(filterHistory.get(filterIdx));
			updateView();
		}
	}

	/**
	 * Steps forward only while browsing, stopping at the last entry. The index then stays at the
	 * end instead of going back to -1, so updateView still does not re-append what it shows.
	 */
	private void next_filter()
	{
		if (filterIdx == -1 || filterIdx >= filterHistory.size() - 1) return;

		filterIdx++;
		if (filterIdx >= 0 && filterIdx < filterHistory.size())
		{
			filter_txt.setText(filterHistory.get(filterIdx));
			updateView();
		}
	}

	/**
	 * Replaces the filter text only when it differs and resets filterIdx so the next updateView
	 * records it in history. It does not refresh the table; callers follow it with updateView. The
	 * return value tells whether the text changed.
	 */
	public boolean setFilter(String newFilter)
	{
		if (!newFilter.equals(filter_txt.getText()))
		{
			filter_txt.setText(newFilter);
			filterIdx = -1;
			return true;
		}
		return false;
	}

	/**
	 * Adds one token to the filter, separated by a space. The duplicate check is a plain substring
	 * test, so a token already contained in the text is not added again. Callers refresh the view
	 * themselves.
	 */
	public void add2Filter(String newFilterItem)
	{
		if (filter_txt.getText().trim().length() == 0)
			filter_txt.setText(newFilterItem);
		else
		{
			String t = filter_txt.getText();
			if (! t.contains(newFilterItem))
				filter_txt.setText(t + " " + newFilterItem);
		}
		filterIdx = -1;
	}

	/**
	 * Linear scan by object identity for the row showing this transaction; -1 when the current
	 * filter or years left it out.
	 */
	public int getPosition(Transaction tran)
	{
		TranLine item;
		for (int i = 0; i < table_data.size(); i++)
			if (null != (item = table_data.get(i).getTranLine()))
					if (item.tr == tran) return i;
		return -1;
	}

	/**
	 * Finds the first month header whose year and month match the date, so 20230415 and 20230402
	 * both match a header dated in the same month because both give 202304 after /100. Used to
	 * find the header above a transaction.
	 */
	public int getPosition(int date)
	{
		MonthLine item;
		for (int i = 0; i < table_data.size(); i++)
			if (null != (item = table_data.get(i).getMonthLine()))
				if (item.date / 100 == date / 100) return i;
		return -1;
	}

	/**
	 * Rebuilds the table from the current filter and years while keeping the user's place, then
	 * updates history, the recent-filter stack and the empty-result notice.
	 */
	public void updateView()
	{
		Transaction cur_tran = null;
		int         cur_date = -1;

		int top = 0;

		// The place is remembered as the first checked or selected transaction, or, failing that,
		// the selected month header, because row indexes change after the rebuild.
		Vector<TransItem> currents = getChecked();
		if (currents != null)
			cur_tran = currents.get(0).tr;
		else
		{
			TableItem[] selected;
			if (null != (selected = table.getSelection()) && selected.length > 0)
			{
				// Only month header rows carry "ml" data, set by fillAccountItem.
				MonthLine line = (MonthLine)selected[0].getData("ml");
				if (line != null) cur_date = line.date;
			}
		}

		parent_page.setRedraw(false);
		// clearAll throws away rendered rows so SetData refills them from the new table_data. The
		// layout flags hide the empty-search link and show the table until the end of this method
		// decides otherwise.
		table.clearAll();
		((GridData)empty_search_lnk.getLayoutData()).exclude = true;
		((GridData)table.getLayoutData()).exclude = false;
		int i;

		// selectAccountData must run first: it fills month_stat, which createJumpLinks reads, and
		// table_data, whose size becomes the item count.
		selectAccountData();
		createJumpLinks();

		table.setItemCount(table_data.size());
		jump_grp.layout();
		filter_grp.layout();
		nav_comp.layout();
		table.setVisible(true);
		parent_page.layout();
		parent_page.setRedraw(true);
		parent_page.update();
		// Position lookup happens after the rebuild. If neither the transaction nor the month
		// survives the new filter, row 0 is selected.
		if (cur_tran != null && (-1 != (i = getPosition(cur_tran))))
			top = i;
		else if (cur_date != -1 && (-1 != (i = getPosition(cur_date))))
			top = i;

		display.update();

		// Selecting the row and calling updateMonthStats keeps the stats panel in step with the
		// restored row.
		table.setSelection(top);
		table.setFocus();
		updateMonthStats(false);


		// The recent-filter stack keeps each filter once, with the latest at the top; an empty
		// filter is never pushed.
		String f = filter_txt.getText().trim();
		if (recentFilters.contains(f))
			recentFilters.remove(f);
		if (f.length() > 0)
			recentFilters.push(f);

		// History grows only when not browsing and when the filter differs from the last entry, so
		// applying "cat:Food" twice leaves a single entry.
		if (filterIdx == -1)
		{
			int l = filterHistory.size();

			if (l <= 0 || ! filterHistory.get(l - 1).equals(f))
			{
				if (l >= FILTER_HISTORY_SIZE_MAX)
					filterHistory.remove(0);
				filterHistory.add(f);
			}
		}
		update_prev_next_buttons();

		// An empty result with a non-empty filter swaps the table for a link offering a wider
		// search: first all years if some are unchecked, then a global search if this page shows
		// only some of the accounts.
		if (! f.isEmpty() && table_data.size() == 0)
		{
			if (! isFullRangeSelected())
				empty_search_lnk.setText(NO_MATCHING_TRANSACTIONS_FOUND + "Redo search with <A HREF=\"ALL\">ALL</A> available years.");
			else if (Viewer.accounts.size() != accounts.size())
				empty_search_lnk.setText(NO_MATCHING_TRANSACTIONS_FOUND + "Redo search <A HREF=\"SEARCH\">GLOBALLY</A> in all accounts.");
			else
				empty_search_lnk.setText(NO_MATCHING_TRANSACTIONS_FOUND + "No further search actions available.");

			((GridData)empty_search_lnk.getLayoutData()).exclude = false;
			((GridData)table.getLayoutData()).exclude = true;
			table.setVisible(false);
			table.getParent().layout();
		}
	}

	/**
	 * Forward is enabled only while browsing and before the last entry. Back is enabled when there
	 * are at least two entries and the index is not 0; -1 counts as being at the end.
	 */
	private void update_prev_next_buttons()
	{
		nextFilter_lbl.setEnabled(filterIdx != -1 && filterIdx < filterHistory.size() - 1);
		prevFilter_lbl.setEnabled(filterHistory.size() > 1 && filterIdx != 0);
	}

	/**
	 * Builds a popup of saved filters, sorted by name without regard to case. Each item stores the
	 * name under "key" and the filter text under "value" for the listener.
	 */
	Menu createFiltersMenu(Shell shell, SelectionListener menuListener)
	{
		Menu menu = new Menu(shell, SWT.NONE);
		String keys[] = cfg.filters.keySet().toArray(new String[0]);
		Arrays.sort(keys, new Comparator<String>(){
			public int compare(String o1, String o2)
			{
				return o1.compareToIgnoreCase(o2);
			}});

		for (String key : keys)
		{
			String filter = (String)cfg.filters.get(key);
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.addSelectionListener(menuListener);
			// SWT menu text treats '&' as a mnemonic marker, so it is doubled to show a literal
			// ampersand.
			item.setText(key.replaceAll("&", "&&"));
			item.setData("key", key);
			item.setData("value", filter);
		}
		return menu;
	}

	/**
	 * Lists recent filters newest first, because the top of the Stack is its last element.
	 */
	Menu createRecentsMenu(Shell shell, SelectionListener menuListener)
	{
		Menu menu = new Menu(shell, SWT.NONE);
		String key;

		for (int i = recentFilters.size(); i > 0; i--)
		{
			key = recentFilters.get(i - 1);
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.addSelectionListener(menuListener);
			item.setText(key.replaceAll("&", "&&"));
			item.setData("value", key);
		}
		return menu;
	}

	/**
	 * Creates a temporary report file that is removed when the JVM exits and returns its absolute
	 * path. On failure it shows an error and returns null, and the export listener then does
	 * nothing.
	 */
	static String getHtmlFileName()
	{
		try
		{
			File tmp = File.createTempFile("ofx-report-", ".html");
			tmp.deleteOnExit();
			return tmp.getAbsolutePath();
		} catch (Exception e) {
			MiSWT.showError(Display.getCurrent().getActiveShell(), "Unable to create output file:\n)" + e);
		}
		return null;
	}

	/**
	 * Date used to pick rows for a month export. Transaction and month rows give their own date;
	 * total rows give the stored yyyymm00 value, or 0 for the grand total; -1 covers any other
	 * row.
	 */
	public int getItemDate(int row)
	{
		DataItem item = table_data.get(row);
		TranLine line;
		SumLine sum;
		MonthLine month;

		if (null != (line = item.getTranLine()))
			return line.tr.date;

		if (null != (month = item.getMonthLine()))
			return month.date;

		if (null != (sum = item.getSumLine()))
			return sum.date;

		return -1;
	}

	/**
	 * One HTML export. The caller sets excelExport, showBalance, ids and filterDate before calling
	 * export, which then decides the final layout.
	 */
	class Report
	{
		boolean excelExport = false, showBalance = true;
		/**
		 * Columns before the first amount: Date, optional Account, Name, Memo, Note, image and
		 * Category, so 6 or 7. Total rows span exactly these columns with their label.
		 */
		int nCols2Amount = multiAccountMode ? 7 : 6, nTotalCols;
		/**
		 * A null ids exports every row, limited to one month when filterDate is not -1. A non-null
		 * ids exports just those rows. After export, ids always lists the rows written.
		 */
		int ids[] = null, filterDate = -1;
		/**
		 * Holds an extra style attribute placed in every amount cell; it sets a spreadsheet number
		 * format when excelExport is on and stays empty otherwise.
		 */
		String lf = "";
		String headerTR;


		/**
		 * Writes the title, the transaction table, then stats by account and by currency over the
		 * same rows. The output file is opened by the caller's program afterwards.
		 */
		public void export(String fileName) throws IOException
		{
			if (excelExport)
				lf = " STYLE=\"vnd.ms-excel.numberformat:#,##0.00\" ";

			String filter = filter_txt.getText().trim();
			String years = "";
			for (int y : getFilterYears())
				years += (years.length() == 0 ? "" : ", ") + y;

			// Any filter hides the balance column, even when the caller asked for it, because
			// filtered-out rows would make a running balance misleading.
			if (filter.length() != 0)
				showBalance = false;

			// With several accounts each currency has its own amount column and there is no
			// balance, so two currencies give 7 + 2 = 9 columns.
			if (multiAccountMode)
			{
				nTotalCols = nCols2Amount + currencies.size();
				showBalance = false;
			}
			else
				nTotalCols = nCols2Amount + 1 + (showBalance ? 1 : 0);

			// The title names the filter, the checked years, and whether the rows are everything,
			// one month or a custom selection.
			String month = filterDate == -1 ? "" : MiSWT.sdateMonth(filterDate);
			String title = String.format("Bank*Register Report: %s years: %s, %s.\n",
					filter.length() == 0 ? "" : String.format("Filter: '%s',", filter),
					years,
					filterDate == -1 && ids == null ? "All transactions" : filterDate != -1 ? month : "custom selection");

			UnicodishBufferedWriter out = new UnicodishBufferedWriter(new FileWriter(fileName));
			out.printf("<HTML>\n" + "<HEAD>\n" + "<TITLE>%s</TITLE>\n" + "</HEAD>\n" + "%s\n" + "<BODY bgcolor=ffffff>\n", escapeHtml(title), FileOps.getFileData("css-style.header", ""));
			out.printf("<TABLE BORDER=0 CELLSPACING=2>\n" + "<TR><TD COLSPAN=%d><FONT SIZE=+1><B>%s</B></FONT>\n", nTotalCols, escapeHtml(title));

			headerTR = "<TR bgcolor=EEeeEE><TD><B>Date</B>";
			if (multiAccountMode)
				headerTR += "<TD><B>Account</B>";
			headerTR += "<TD><B>Name</B><TD><B>Memo</B><TD><B>Note</B><TD><TD><B>Category</B>";
			for (String c : currencies)
				headerTR += "<TD align=right><B>" + escapeHtml(c) + "</B>";
			if (showBalance)
				headerTR += "<TD align=right><B>Balance</B>\n";

			// The header row goes at the top only for spreadsheet output or a custom selection.
			// Otherwise exportLine repeats it under every month label.
			if (excelExport || ids != null)
				out.write(headerTR);

			// Collects the exported row indexes into ids, so the stats tables below cover exactly
			// the rows written.
			if (ids == null)
			{
				Vector<Integer> dl = new Vector<>();
				for (int i = 0; i < table_data.size(); i++)
				{
					// Month matching compares yyyymm. Total rows store yyyymm00, so a month's
					// Month Total row is exported with that month.
					if (filterDate == -1 || getItemDate(i) / 100 == filterDate / 100)
					{
						exportLine(out, i);
						dl.add(i);
					}
				}
				ids = new int[dl.size()];
				for (int i = 0; i < dl.size(); i++)
					ids[i] = dl.get(i);
			}
			else
				for (int i : ids) exportLine(out, i);

			Vector<CurSum> curSums = new Vector<>();
			Vector<AccSum> accSums = new Vector<>();

			// Sums only transaction rows among ids; headers and total rows are skipped inside
			// getSelectionStats.
			getSelectionStats(ids, accSums, curSums);

			out.write("</TABLE>\n");
			out.write("<p></p>" +
					"<TABLE BORDER=0 CELLSPACING=3>" +
					"<TR><TD COLSPAN=5><FONT SIZE=+1><B>Stats by Account</B></FONT>\n");

			out.write("<TR BGCOLOR=EEeeEE>");
			out.write("<TD><B>Account</B>");
			out.write("<TD align=right><B>In</B>");
			out.write("<TD align=right><B>Out</B>");
			out.write("<TD align=right><B>Amount</B>");
			out.write("<TD align=center><B>Currency</B>\n");
			for (AccSum s : accSums)
			{
				// Accounts and currencies with nothing in the exported rows are left out of the
				// stats tables.
				if (s.amount == 0 && s.in == 0 && s.out == 0) continue;
				// %06x renders the packed account colour as six hex digits, so 0x336699 becomes
				// "336699" for bgcolor.
				out.printf("<TR bgcolor=%06x><TD>%s<TD align=right%s>%s<TD align=right%s>%s<TD align=right%s>%s<TD align=center>%s\n",
						s.acc.bg_color, escapeHtml(s.acc.name),
						lf, htmlAmount(s.in),
						lf, htmlAmount(s.out),
						lf, htmlAmount(s.amount),
						escapeHtml(s.acc.currency));
			}
			out.write("</TABLE>\n");

			out.write("<p></p>" +
					"<TABLE BORDER=0 CELLSPACING=3>" +
					"<TR><TD COLSPAN=4><FONT SIZE=+1><B>Stats by Currency</B></FONT>\n");

			out.write("<TR BGCOLOR=EEeeEE>");
			out.write("<TD><B>Currency</B>");
			out.write("<TD align=right><B>In</B>");
			out.write("<TD align=right><B>Out</B>");
			out.write("<TD align=right><B>Amount</B>");

			for (CurSum s : curSums)
			{
				if (s.amount == 0 && s.in == 0 && s.out == 0) continue;
				out.printf("<TR><TD>%s<TD align=right%s>%s<TD align=right%s>%s<TD align=right%s>%s\n",
						escapeHtml(s.currency),
						lf, htmlAmount(s.in),
						lf, htmlAmount(s.out),
						lf, htmlAmount(s.amount));
			}
			out.write("</TABLE>\n");
			out.write("</BODY>\n");
			out.write("</HTML>");
			out.close();
		}

		/**
		 * Replaces the five HTML special characters with entities. Null stays null, so a null
		 * field prints as "null" through printf.
		 */
		private String escapeHtml(String s)
		{
			if (s == null) return null;
			StringBuilder sb = new StringBuilder(s.length());
			for (int k = 0; k < s.length(); k++)
			{
				char ch = s.charAt(k);
				switch (ch)
				{
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(ch);
				}
			}
			return sb.toString();
		}

		/**
		 * Wraps a formatted amount in a font tag, red for negatives and black otherwise, including
		 * zero.
		 */
		private String htmlAmount(double amount)
		{
			return String.format("<font color=%s>%s</font>",
					amount < 0 ? "red" : "black",
					dcfmt.format(amount));
		}

		private String getImageLink(String location, String img)
		{
			return ("file://" +
					System.getProperty("user.dir", "/") +
					File.separator + location + File.separator + img);
		}


		/**
		 * Writes one table_data row by its kind: a coloured transaction row, a month label
		 * followed by the header, or a right-aligned total row.
		 */
		private void exportLine(UnicodishBufferedWriter out, int i) throws IOException
		{
			DataItem item = table_data.get(i);
			TranLine trLine       = item.getTranLine();
			SumLine  sumLine      = item.getSumLine();
			MonthLine  monthLabel = item.getMonthLine();

			if (trLine != null)
			{
				Transaction tr = trLine.tr;
				out.printf("<TR bgcolor=%06x><TD>%s", trLine.account.bg_color, MiSWT.sdate(tr.date));
				if (multiAccountMode)
					out.write("<TD>" + escapeHtml(trLine.account.name));

				String imgHtml = "";
				if (tr.category.image_file_name != null)
					imgHtml = "<IMG SRC=\"" + escapeHtml(getImageLink("images", tr.category.image_file_name)) + "\">";

				// The image cell is empty when the category has no image file. Uncategorized
				// transactions get grey category text.
				out.printf("<TD>%s<TD>%s<TD>%s<TD>%s<TD><FONT COLOR=%s>%s",
						escapeHtml(tr.name), escapeHtml(tr.memo), escapeHtml(tr.note), imgHtml,
						tr.category == Account.uncategorized ? "CCccCC" : "black", escapeHtml(tr.category.category));

				// With several currencies the amount goes into the column of its own currency and
				// the other currency columns stay empty.
				if (multiAccountMode)
				{
					int nc = currencies.size();
					for (int cc = 0; cc < nc; cc++)
						if (trLine.currencyIndex == cc)
							out.printf("<TD align=right%s>%s", lf, htmlAmount(tr.amount));
						else
							out.write("<TD>");
				}
				else
				{
					out.printf("<TD align=right%s>%s", lf, htmlAmount(tr.amount));

					if (showBalance)
						out.printf("<TD align=right%s>%s", lf, trLine.showBalance ? htmlAmount(trLine.balance) : "");
				}
			}
			else if (monthLabel != null)
			{
				// The month label spans every column; outside spreadsheet mode the header row
				// follows so each month reads as its own table.
				out.write("<TR bgcolor=black><TD align=left COLSPAN=" + nTotalCols
						+ "><FONT COLOR=white>" + monthLabel.tag);
				if (! excelExport)
					out.write(headerTR);
			}
			else if (sumLine != null)
			{
				// Year Total rows are yellow. The label spans the non-amount columns, then one
				// cell follows per currency in the total's array.
				out.printf("<TR bgcolor=%s><TD align=right COLSPAN=%d>%s",
						sumLine.tag.equals("Year Total:") ? "yellow" : "white",
						nCols2Amount, sumLine.tag);
				for (int i1 = 0; i1 < sumLine.amount.length; i1++)
					out.printf("<TD align=right%s>%s", lf, htmlAmount((sumLine.amount[i1])));
			}
		}
	}

	/**
	 * Shared by all viewers. updateView pushes each applied filter, and the "recent" link lists
	 * them.
	 */
	public static Stack<String> recentFilters = new Stack<>();

	/**
	 * Handles the filter links row. SWT delivers the clicked anchor's text, as no href is set, so
	 * each branch compares it with one of the LNK_ constants.
	 */
	private Listener filter_link_listener = new Listener() {

		@Override
		public void handleEvent(Event e)
		{
			// Saves the current filter under a name entered by the user, asking before replacing
			// an existing name, and persists it through cfg.saveFilters.
			if (e.text.equals(LNK_SAVE_FILTER))
			{
				// An empty filter is not saved.
				if (filter_txt.getText().trim().length() == 0) return;
				String name = new Prompt(
						parent_page.getShell(),
						null,
						"Filter Name",
						"Enter a name for this filter",
						"Filter: " + filter_txt.getText(), "", 0).open();

				if (name == null) return;
				// Cancelling the overwrite question leaves the existing saved filter unchanged.
				if (cfg.filters.containsKey(name) &&
						!MiSWT.confirmYesNo(parent_page.getShell(),
								"Filter with '"+name+"' already exists.\n" +
										"Do you want to replace it?"))
					return;

				cfg.filters.put(name, filter_txt.getText().trim());
				cfg.saveFilters();
			}
			else if (e.text.equals(LNK_RECENT_FILTERS))
			{
				// With no recent filters there is no menu to show.
				if (recentFilters.isEmpty()) return;

				Menu filters = createRecentsMenu(parent_page.getShell(), new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e)
					{
						String value = (String)e.widget.getData("value");
						setFilter(value);
						updateView();
					}
				});
				filters.setVisible(true);
			}
			else if (e.text.equals(LNK_USE_SAVED_FILTER))
			{
				// Selecting a saved filter replaces the filter text and refreshes the view at
				// once.
				Menu filters = createFiltersMenu(parent_page.getShell(), new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e)
					{
						String value = (String)e.widget.getData("value");
						setFilter(value);
						updateView();
					}});
				filters.setVisible(true);
			}
			else if (e.text.equals(LNK_DELETE_SAVED_FILTER))
			{
				// Deleting asks for confirmation, then removes the named filter and persists the
				// change.
				Menu filters = createFiltersMenu(parent_page.getShell(), new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e)
					{
						String name = (String)e.widget.getData("key");
						if (!MiSWT.confirmYesNo(parent_page.getShell(), "Are you sure you want to delete '" + name + "' filter?"))
							return;
						cfg.filters.remove(name);
						cfg.saveFilters();
					}
				});
				filters.setVisible(true);
			}
			else if (e.text.equals(LNK_EXPORT_RESULT))
			{
				// Each export item is enabled only when the program that opens its output is
				// configured, so the listener can call execute on it.
				Menu export_menu = new Menu(parent_page.getShell(), SWT.NONE);
				MenuItem html_all = new MenuItem(export_menu, SWT.NONE);
				html_all.setText("HTML -- Entire View");
				html_all.setEnabled(OFXConfig.htmlProgram != null);

				MenuItem html_curmonth = new MenuItem(export_menu, SWT.NONE);
				html_curmonth.setText("HTML -- Selected Month");
				html_curmonth.setEnabled(OFXConfig.htmlProgram != null);

				MenuItem html_curselection = new MenuItem(export_menu, SWT.NONE);
				html_curselection.setText("HTML -- Selection Only");
				html_curselection.setEnabled(OFXConfig.htmlProgram != null);

				new MenuItem(export_menu, SWT.SEPARATOR);

				MenuItem excel_all = new MenuItem(export_menu, SWT.NONE);
				excel_all.setText("Excel -- Entire View");
				excel_all.setEnabled(OFXConfig.excelProgram != null);

				MenuItem excel_curmonth = new MenuItem(export_menu, SWT.NONE);
				excel_curmonth.setText("Excel -- Selected Month");
				excel_curmonth.setEnabled(OFXConfig.excelProgram != null);

				MenuItem excel_curselection = new MenuItem(export_menu, SWT.NONE);
				excel_curselection.setText("Excel -- Selection Only");
				excel_curselection.setEnabled(OFXConfig.excelProgram != null);

				// One listener serves all six items and tells them apart by the event widget: the
				// spreadsheet items switch the format and program, and the month or selection
				// items narrow the rows.
				SelectionListener listener = new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e)
					{

						String fname = getHtmlFileName();
						if (fname != null)
						{
							try
							{
								Program progToRun    = OFXConfig.htmlProgram;

								Report report = new Report();

								// The spreadsheet choice is checked first; the row scope is chosen
								// independently below.
								if (e.widget == excel_curmonth  ||
										e.widget == excel_curselection ||
										e.widget == excel_all)
								{
									report.excelExport = true;
									progToRun       = OFXConfig.excelProgram;
								}

								// "Selected Month" exports the month currently shown in the stats
								// panel, taken from mstat_date.
								if (e.widget == html_curmonth || e.widget == excel_curmonth)
								{
									report.filterDate = AccountViewer.this.mstat_date;
									report.showBalance = true;
									report.export(fname);
								}
								else if (e.widget == html_curselection || e.widget == excel_curselection)
								{
									report.showBalance = false;
									// "Selection Only" exports the checked rows, or the selected
									// row when it is unchecked; with neither, ids is an empty
									// array and only headers and empty stats are written.
									report.ids = AccountViewer.this.getCheckedIndicies();
									report.export(fname);
								}
								else
								{
									report.showBalance = true;
									report.export(fname);
								}

								// The finished file is handed to the configured program; a write
								// error is reported instead.
								progToRun.execute(fname);
							} catch (IOException e1)
							{
								MiSWT.showError(shell, "Unable to export into HTML", e1);
							}
						}
					}
				};

				html_curselection.addSelectionListener(listener);
				html_curmonth.addSelectionListener(listener);
				html_all.addSelectionListener(listener);

				excel_curmonth.addSelectionListener(listener);
				excel_all.addSelectionListener(listener);
				excel_curselection.addSelectionListener(listener);

				export_menu.setVisible(true);
			}
		}
	};
	/**
	 * Bold variant of the table font for checked transaction rows, built once in createPage.
	 */
	private Font table_bold_font;
	/**
	 * Left null so setFont(null) gives unchecked rows the table's default font.
	 */
	private Font table_normal_font = null;
	private Text status;
	private Label nextFilter_lbl;
	private Label prevFilter_lbl;
	/**
	 * Kept in a field so selectALL_years can run the "All" checkbox logic with a null event.
	 */
	private SelectionAdapter select_all_or_one;
	/**
	 * Shown in place of the table when a filter matches nothing; its ALL and SEARCH anchors widen
	 * the search.
	 */
	private Link empty_search_lnk;
	/**
	 * Fullwidth ampersand used in the edit dialog's read-only category label, where a plain '&'
	 * would be read as a mnemonic.
	 */
	private static final String FAKE_AMPERSAND = "\uFF06";


	/**
	 * Builds the whole page into parent_page, disposing whatever was there, so it can be called
	 * again on the same parent. The accounts list must not be empty.
	 */
	public void createPage(Composite parent_page, Vector<Account> accounts)
	{
		this.accounts = accounts;
		String title;
		// The title is the account name for one account, "All Accounts Log" when every known
		// account is shown, and "Combined Accounts Log" otherwise.
		if (accounts.size() == 1)
			title = accounts.get(0).name;
		else if (accounts.size() == Viewer.accounts.size())
			title = "All Accounts Log";
		else
			title = "Combined Accounts Log";


		this.multiAccountMode = accounts.size() > 1;
		this.parent_page = parent_page;

		String tag = "";

		// Each account is categorized against the shared categories before listing. The
		// colon-joined account strings are stored under "locationTag" on the page.
		for (Account db : accounts)
		{
			tag += ":" + db;
			db.categorize(Viewer.categories);
		}
		parent_page.setData("locationTag", tag);

		parent_page.getShell().setText(title + " -- Bank*Register Beta");

		// Currency list that fixes the order of per-currency totals and columns; each row stores
		// its index into it.
		currencies = Account.getCurrencies(accounts);

		// The span runs from the earliest min_date to the latest balance_date over all accounts,
		// and it sets the year checkboxes and the range walked by selectAccountData.
		min_date = accounts.get(0).min_date;
		max_date = accounts.get(0).balance_date;
		for (int i = 1; i < accounts.size(); i++)
		{
			min_date = Math.min(accounts.get(i).min_date, min_date);
			max_date = Math.max(accounts.get(i).balance_date, max_date);
		}

		// The page is hidden while children are rebuilt and shown again after the first layout at
		// the end.
		parent_page.setVisible(false);
		clearComposite(parent_page, 0);

		// Two-column grid: the navigation column on the left spans two rows, and the status bar
		// then the table fill the right.
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		parent_page.setLayout(gl);

		nav_comp = new Composite(parent_page, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 2;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;

		nav_comp.setLayout(layout);
		filter_grp = new Composite(nav_comp, SWT.NONE);
		filter_grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		filter_grp.setLayout(gl);

		Composite navButtons = new Composite(filter_grp, SWT.NONE);
		new Label(filter_grp, SWT.NONE);
		navButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout(4, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		navButtons.setLayout(gl);

		Label home_lbl = new Label(navButtons, SWT.NONE);
		home_lbl.setToolTipText(BACK_TO_HOME_PAGE_WITH_THE_LIST_OF_ACCOUNTS);
		home_lbl.setImage(new Image(display, "icons/home.png"));
		home_lbl.addMouseListener(MouseListener.mouseDownAdapter(e -> {
			Viewer.home();
		}));

		Link home_lnk = new Link(navButtons, SWT.NONE);
		home_lnk.setText("<a>Home</a>");
		home_lnk.addSelectionListener(SelectionListener.widgetSelectedAdapter(e ->
			{ Viewer.home(); }));
		home_lnk.setToolTipText(BACK_TO_HOME_PAGE_WITH_THE_LIST_OF_ACCOUNTS);

		prevFilter_lbl = new Label(navButtons, SWT.NONE);
		prevFilter_lbl.setToolTipText("use previous filter");
		prevFilter_lbl.setImage(new Image(display, "icons/back-arrow.png"));
		prevFilter_lbl.addMouseListener(MouseListener.mouseDownAdapter(e -> {
			prev_filter();
		}));
		prevFilter_lbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

		nextFilter_lbl = new Label(navButtons, SWT.NONE);
		nextFilter_lbl.setToolTipText("use next filter");
		nextFilter_lbl.setImage(new Image(display, "icons/forward-arrow.png"));
		nextFilter_lbl.addMouseListener(MouseListener.mouseDownAdapter(e -> {
			next_filter();
		}));
		// A new page starts at the live end of the shared history, with the arrows enabled to
		// match.
		filterIdx = -1;
		update_prev_next_buttons();

		filter_txt = new Text(filter_grp, SWT.BORDER | SWT.ICON_SEARCH | SWT.CANCEL | SWT.SEARCH);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		filter_txt.setLayoutData(gd);
		filter_txt.setToolTipText(FILTER_HELP_TEXT);
		// Pressing Enter in the search field applies the text as a new filter, leaving history
		// browsing.
		filter_txt.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e -> {
			filterIdx = -1;
			updateView();
		}));
		Label lbl = new Label(filter_grp, SWT.NONE);
		lbl.setToolTipText("Clear current filter and selection -- beware: no confirmation asked.");
		lbl.setImage(new Image(display, "icons/cross.png"));
		// The cross clears the filter and refreshes only when the text was not already empty.
		lbl.addMouseListener(MouseListener.mouseDownAdapter(e -> {
			if (setFilter("")) updateView();})
		);

		Link filter_links_lnk = new Link(filter_grp, SWT.NONE);

		// Anchor texts equal the LNK_ constants that filter_link_listener compares against.
		filter_links_lnk.setText("<a>"+LNK_RECENT_FILTERS+"</a>  <a>"+LNK_SAVE_FILTER+"</a>  <a>"+LNK_USE_SAVED_FILTER+"</a>   <a>"+LNK_DELETE_SAVED_FILTER+"</a>    <a>"+LNK_EXPORT_RESULT+"</a>");
		filter_links_lnk.setToolTipText(
		  LNK_RECENT_FILTERS       + " -- recently used filters\n" +
		  LNK_SAVE_FILTER          + " -- save current filter\n" +
		  LNK_USE_SAVED_FILTER     + " -- apply an existing filter\n" +
		  LNK_DELETE_SAVED_FILTER  + " -- delete an existing filter\n\n" +
		  LNK_EXPORT_RESULT        + " -- display view in a browser or excel"
		);

		GridData linkLayoutData = new GridData();
		linkLayoutData.horizontalSpan = 1;
		filter_links_lnk.setLayoutData(linkLayoutData);

		GridData nav_layout_data = new GridData();
		// The navigation column is as wide as the filter group needs, but at least 260 pixels.
		nav_layout_data.widthHint = Math.max(filter_grp.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 4, 260);
		nav_layout_data.verticalAlignment = SWT.FILL;
		nav_layout_data.verticalSpan = 2;
		nav_layout_data.grabExcessVerticalSpace = true;

		nav_comp.setLayoutData(nav_layout_data);

		filter_links_lnk.addListener(SWT.Selection, filter_link_listener);

		Composite status_cmp = new Composite(parent_page, SWT.NONE);
		status_cmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		status_cmp.setLayout(new GridLayout(3, false));

		status = new Text(status_cmp, SWT.NONE);
		status.setText("");
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		status.setEditable(false);

		Label select_filter_lbl = new Label(status_cmp, SWT.NONE);
		select_filter_lbl.setImage(new Image(display, "icons/plus.png"));
		select_filter_lbl.setToolTipText("Select items based on a filter");
		
		Label unselect_filter_lbl = new Label(status_cmp, SWT.NONE);
		unselect_filter_lbl.setImage(new Image(display, "icons/minus.png"));
		unselect_filter_lbl.setToolTipText("Un-Select items based on a filter");

		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e)
			{
				select_unselect(e.widget == select_filter_lbl);
			}};

		select_filter_lbl.addMouseListener(ma);
		unselect_filter_lbl.addMouseListener(ma);

		// VIRTUAL means rows are drawn on demand through SetData. SINGLE selection means
		// getSelected yields at most one transaction.
		table = new Table(parent_page, SWT.FULL_SELECTION+SWT.VIRTUAL+SWT.SINGLE+SWT.BORDER);

		// Hidden at first through exclude; updateView reveals it and excludes the table when a
		// search comes up empty.
		empty_search_lnk = new Link(parent_page, SWT.NONE);
		empty_search_lnk.setFont(cfg.fontHdr.fontValue);
		GridData lgd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		lgd.exclude = true;
		empty_search_lnk.setLayoutData(lgd);
		// ALL checks every year and searches again here; SEARCH hands the filter to the global
		// search across all accounts.
		empty_search_lnk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (e.text.equals("ALL"))
				{
					selectALL_years();
					updateView();
				}
				else if (e.text.equals("SEARCH"))
					Viewer.do_global_search(filter_txt.getText().trim(), false);
			}});

		Label file_lbl = new Label(parent_page, SWT.NONE);
		file_lbl.setForeground(Viewer.cfg.colorHintText.colorValue);
		String txt = "Shortcuts: " +
				"SPACE -- Quick Assign, " +
				"ENTER -- Edit, " +
				"'+/-' -- check/un-check filter, " +
				"'^A' -- check/un-check all, " +
				"INSERT -- check/un-check current item";
		file_lbl.setText(txt);

		gd = new GridData(SWT.RIGHT, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		file_lbl.setLayoutData(gd);
		file_lbl.setFont(MiSWT.getBiggerFont(SWT.NONE, 2));


		// Fills each row from table_data when SWT first needs to draw it.
		table.addListener(SWT.SetData, new Listener() {

			public void handleEvent(Event event)
			{
				TableItem item = (TableItem) event.item;
				int index = event.index;
				// Rows removed when a filter leaves no rows ask for their data with index -1.
				if (index < 0) return;
				fillAccountItem(item, index);
			}
		});

		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// One checkbox per year: a span from 2019 to 2023 gives 2023 - 2019 + 1 = 5 boxes.
		int n_years = max_date / 10000 - min_date / 10000 + 1;
		years_chk = new Button[n_years];

		Composite years_cmp = new Composite(filter_grp, SWT.NONE);
		years_cmp.setLayout(new RowLayout());
		GridData years_gd = new GridData(GridData.FILL_HORIZONTAL);
		years_gd.horizontalSpan = 3;
		years_cmp.setLayoutData(years_gd);

		// Boxes run newest year first and only the newest is checked, so a new page starts with
		// the latest year alone.
		for (int i = 0, y = max_date / 10000; y >= min_date / 10000; i++, y--)
		{
			years_chk[i] = new Button(years_cmp, SWT.CHECK);
			years_chk[i].setText("" + y);
			years_chk[i].setSelection(i == 0);
			years_chk[i].setData("year", y);
		}

		Button all = new Button(years_cmp, SWT.CHECK);
		all.setText("All");
		all.setSelection(false);
		
		// Sets every year box to the state of "All" and relabels it "One" or "All". Turning it off
		// unchecks every year, and getFilterYears then falls back to the newest year.
		select_all_or_one = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// A null event comes from selectALL_years, which must flip the checkbox itself.
				// Only real clicks refresh the view here, since selectALL_years' caller refreshes.
				if (e == null) all.setSelection(!all.getSelection());
				for (int i = 0; i < n_years; i++)
					years_chk[i].setSelection(all.getSelection());
				if (e != null)
					updateView();
				all.setText(all.getSelection() ? "One" : "All");
				all.pack();
			}};
				
		all.addSelectionListener(select_all_or_one);	

		jump_grp = new Composite(nav_comp, SWT.NONE);
		jump_grp.setLayout(new GridLayout(1, false));
		jump_grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		mstats_comp = new Composite(nav_comp, SWT.DOUBLE_BUFFERED);
		GridLayout mmonth_gl = new GridLayout(1, false);
		mmonth_gl.marginHeight = 0;
		mmonth_gl.marginWidth = 0;
		mmonth_gl.marginLeft = 0;
		mmonth_gl.marginRight = 0;
		mmonth_gl.marginBottom = 0;
		mmonth_gl.verticalSpacing = 2;
		mmonth_gl.horizontalSpacing = 0;
		mstats_comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		mstats_comp.setLayout(mmonth_gl);
		
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				updateMonthStats(false);
			}});

		for (Button chk : years_chk)
		{
			chk.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// CTRL+click leaves only the clicked year checked.
					if (SWT.CTRL == (e.stateMask & SWT.CTRL))
						for (Button b : years_chk)
							b.setSelection(b == e.widget);
					updateView();
				}});
			// The tooltip appears only with more than two years, where CTRL+click saves clicks.
			if (years_chk.length > 2)
				chk.setToolTipText("CTRL+CLICK -- select just this year.");
		}

		TableColumn tc;

		// Column order must match fillAccountItem's column counter and Report.nCols2Amount. Each
		// sized column stores its Config.Int under "colSizeObj" so resizing can write the width
		// back.
		tc = new TableColumn(table, SWT.NONE);
		tc.setData("colSizeObj", cfg.acv_col_checkbox);
		tc.setWidth(Math.max(22, cfg.acv_col_checkbox.value));

		tc = new TableColumn(table, SWT.LEFT);
		tc.setText("Date");
		tc.setData("colSizeObj", cfg.acv_col_date_size);
		tc.setWidth(cfg.acv_col_date_size.value);

		if (multiAccountMode)
		{
			tc = new TableColumn(table, SWT.LEFT);
			tc.setText("Account");
			tc.setData("colSizeObj", cfg.acv_col_account_size);
			tc.setWidth(cfg.acv_col_account_size.value);
		}

		tc = new TableColumn(table, SWT.LEFT);
		tc.setText("Name");
		tc.setData("colSizeObj", cfg.acv_col_name_size);
		tc.setWidth(cfg.acv_col_name_size.value);

		tc = new TableColumn(table, SWT.LEFT);
		tc.setText("Memo");
		tc.setData("colSizeObj", cfg.acv_col_memo_size);
		tc.setWidth(cfg.acv_col_memo_size.value);

		tc = new TableColumn(table, SWT.LEFT);
		tc.setText("Note");
		tc.setData("colSizeObj", cfg.acv_col_note_size);
		tc.setWidth(cfg.acv_col_note_size.value);

		tc = new TableColumn(table, SWT.CENTER);
		tc.setData("colSizeObj", cfg.acv_col_img_size);
		tc.setWidth(cfg.acv_col_img_size.value);

		tc = new TableColumn(table, SWT.LEFT);
		tc.setText("Category");
		tc.setData("colSizeObj", cfg.acv_col_category_size);
		tc.setWidth(cfg.acv_col_category_size.value);

		if (multiAccountMode)
		{
			for (String cur : currencies)
			{
				tc = new TableColumn(table, SWT.RIGHT);
				tc.setText(cur);
				tc.setData("colSizeObj", cfg.acv_col_currency_size);
				tc.setWidth(cfg.acv_col_currency_size.value);
			}
		}
		else
		{
			tc = new TableColumn(table, SWT.RIGHT);
			tc.setText("Amount");
			tc.setData("colSizeObj", cfg.acv_col_amount_size);
			tc.setWidth(cfg.acv_col_amount_size.value);

			tc = new TableColumn(table, SWT.RIGHT);
			tc.setText("Balance");
			tc.setData("colSizeObj", cfg.acv_col_balance_size);
			tc.setWidth(cfg.acv_col_balance_size.value);
		}

		// Duplicate marker column; fillAccountItem writes into it only for rows that absorbed
		// duplicates from other accounts.
		tc = new TableColumn(table, SWT.LEFT);
		tc.setText("Dup?");
		tc.pack();

		// Extra narrow trailing column added only on Linux.
		if (Viewer.isRunningOnLinux)
		{
			tc = new TableColumn(table, SWT.LEFT);
			tc.setText("");
			tc.setWidth(10);
		}

		addTransactionMenu();

		// Writes each resized width into the column's Config.Int; columns without one, such as
		// Dup?, are skipped.
		ControlAdapter ca = new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent event)
			{
				super.controlResized(event);
				TableColumn tc = (TableColumn)event.widget;
				Config.Int cfgInt = (Config.Int)tc.getData("colSizeObj");
				if (cfgInt != null)
					cfgInt.value = tc.getWidth();
			}
		};

		for (TableColumn tableColumn : table.getColumns())
		{
			tableColumn.addControlListener(ca);
		}

		// The first fill follows the same order as updateView: rebuild the rows, then the jump
		// links, then the item count.
		selectAccountData();
		createJumpLinks();
		table.setItemCount(table_data.size());

		// Checked rows use a bold copy of the first FontData of the table font.
		if (table_bold_font == null)
		{
			FontData fontData[] = table.getFont().getFontData();
			table_bold_font = new Font(parent_page.getDisplay(), fontData[0].getName(), fontData[0].getHeight(), fontData[0].getStyle() | SWT.BOLD);
		}

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		parent_page.layout();
		parent_page.setVisible(true);
		display.update();

		// Starts on row 0 and shows that row's month in the stats panel.
		table.setSelection(0);
		table.setTopIndex(0);
		updateMonthStats(false);
		table.setFocus();
	}

	/**
	 * Flips the check mark of one row and keeps month headers consistent with their transactions.
	 * Every month's rows end with a non-checkable Month Total row, which is what stops both scans.
	 * It returns false for total rows.
	 */
	private boolean do_toggle_check_item(int idx)
	{
		DataItem item = table_data.get(idx);
		if (!item.isCheckable) return false;
		item.checked = !item.checked;
		table.clear(idx);

		TranLine trLine;

		// For a transaction, the month header becomes checked exactly when at least one
		// transaction of that month is checked. Example: checking the only checked row of March
		// checks the March header; unchecking it unchecks the header.
		if (null != (trLine = item.getTranLine()))
		{
			boolean any = false;
			int mlIdx = getPosition(trLine.tr.date);
			DataItem ml = table_data.get(mlIdx);

			// Scans from the row after the header until the first non-checkable row, stopping at
			// the first checked transaction.
			for (int i = mlIdx + 1; table_data.get(i).isCheckable; i++)
			{
				if (!table_data.get(i).checked || any) continue;
				any = true;
				break;
			}

			if (ml.checked != any)
			{
				ml.checked = any;
				table.clear(mlIdx);
			}
			return true;
		}
		else if (null != item.getMonthLine())
		{
			// For a month header, every transaction up to the Month Total row takes the header's
			// new state; rows already in that state are not redrawn.
			int lIdx = idx + 1;
			for (int i = lIdx; table_data.get(i).isCheckable; i++)
			{
				DataItem ti = table_data.get(i);
				if (ti.checked == item.checked) continue;
				ti.checked = item.checked;
				table.clear(i);
			}
			return true;
		}
		return false;
	}

	/**
	 * Disposes children from index preserve onward; 0 empties the composite.
	 */
	public static void clearComposite(Composite c, int preserve)
	{
		Control[] children = c.getChildren();
		for (int i = preserve; i < children.length; i++)
		{
			children[i].dispose();
		}
	}

	/**
	 * Adds a right-aligned bold label. Its font is disposed together with the label so it is not
	 * leaked.
	 */
	private static Label makeLabel(Composite c, String text)
	{
		Label lbl = new Label(c, SWT.NONE);
		lbl.setText(text);
		// The label owns this font; the dispose listener below releases it.
		Font font = new Font(c.getDisplay(), "Arial", 10, SWT.BOLD);
		lbl.setFont(font);
		lbl.addDisposeListener(e -> font.dispose());
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		return lbl;
	}

	/**
	 * Adds a caption and a bordered text field of the given width. A width of 0 adds a plain label
	 * instead and returns null, so callers must not use the result in that case.
	 */
	private static Text makeField(Composite c, String lab, String text, int width)
	{
		makeLabel(c, lab);

		Text txt;
		if (width == 0)
		{
			Label lbl = new Label(c, SWT.NONE);
			lbl.setText(text);
			return null;
		}

		txt = new Text(c, SWT.BORDER);
		txt.setText(text);
		GridData txt_gd = new GridData();
		txt_gd.widthHint = width;
		txt.setLayoutData(txt_gd);

		return txt;
	}

	/**
	 * Pulls the Transaction out of each TransItem, keeping their order.
	 */
	static Vector<Transaction> getTransactions(Vector<TransItem> titems)
	{
		Vector<Transaction> sv = new Vector<>(titems.size());
		for (TransItem i : titems)
			sv.add(i.tr);
		return sv;
	}

	/**
	 * Modal dialog showing the shared fields of the given transactions, where only the note can be
	 * changed. It blocks in its own event loop until the dialog closes and returns true when the
	 * note was applied through OK or a picker acceptance. The list must not be empty.
	 */
	boolean editTransaction(Shell parent_shell, Vector<Transaction> transactions)
	{
		// Local holder so the listeners can set the result, as captured locals must stay
		// effectively final.
		class Rc { boolean edit_ok = false; }
		final Rc rc = new Rc();

		Shell shell = new Shell(parent_shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		shell.setText(transactions.size() == 1 ? "Edit transaction" : "Edit " + transactions.size() + " transactions");

		final DecimalFormat fmt = new DecimalFormat("#,##0.00");
		String table = "", memo = "";
		String name = "", note = "", category = "", ofx_uniq_id = "";
		int date = 0, months = 0, count = 0;
		String totstr = "";
		double total = 0;
		String filter = "";

		// The first transaction is the reference; a field differing in any other transaction is
		// shown as "<Multiple values>".
		Transaction transaction = transactions.get(0);

		memo = transaction.memo;
		note = transaction.note;
		category = transaction.category.category;
		ofx_uniq_id = transaction.ofx_uniq_id;
		date = transaction.date;
		double amount = transaction.amount;

		// The account field becomes "<Multiple Accounts>" as soon as one transaction belongs to
		// another account.
		table = transaction.account.name;
		for (int i = 1; i < transactions.size(); i++)
		{
			if (!table.equals(transactions.get(i).account.name))
			{
				table = "<Multiple Accounts>";
				break;
			}
		}

		name = transaction.name;
		for (int i = 1; i < transactions.size(); i++)
		{
			if (!name.equals(transactions.get(i).name))
			{
				name = "<Multiple values>";
				break;
			}
		}

		memo = transaction.memo;
		for (int i = 1; i < transactions.size(); i++)
		{
			if (!memo.equals(transactions.get(i).memo))
			{
				memo = "<Multiple values>";
				break;
			}
		}

		note = transaction.note;
		// Both sides are rewritten with the fullwidth ampersand before comparing, so the label
		// shows '&' without SWT mnemonic handling.
		category = transaction.category.category.replaceAll("&", FAKE_AMPERSAND);
		for (int i = 1; i < transactions.size(); i++)
		{
			if (!category.equals(transactions.get(i).category.category.replaceAll("&", FAKE_AMPERSAND)))
			{
				category = "<Multiple values>";
				break;
			}
		}

		ofx_uniq_id = transaction.ofx_uniq_id;
		for (int i = 1; i < transactions.size(); i++)
		{
			if (!ofx_uniq_id.equals(transactions.get(i).ofx_uniq_id))
			{
				ofx_uniq_id = "<Multiple values>";
				break;
			}
		}

		// Amounts are compared as exact doubles against the first one.
		total = amount = transaction.amount;
		totstr = fmt.format(amount);
		for (int i = 1; i < transactions.size(); i++)
			if (amount != transactions.get(i).amount)
			{
				totstr = "<Multiple values>";
				break;
			}

		date = transaction.date;
		months = 1;
		String date_str = MiSWT.sdate(date);
		for (int i = 1; i < transactions.size(); i++)
			if (date != transactions.get(i).date)
			{
				date_str = "<Multiple values>";
				break;
			}


		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		shell.setLayout(gridLayout);

		// The ID, name and memo fields are built with width 300, so they are real text fields made
		// read-only for copying.
		Text id_txt = makeField(shell, "ID:", ofx_uniq_id, 300);
		id_txt.setEditable(false);

		makeField(shell, "Amount:", totstr, 0);

		makeField(shell, "Account:", table, 0);

		makeField(shell, "Date:", date_str, 0);

		Text name_txt = makeField(shell, "Name:", name, 300);
		name_txt.setEditable(false);

		Text memo_txt = makeField(shell, "Memo:", memo, 300);
		memo_txt.setEditable(false);

		makeField(shell, "Category:", category, 0);

		final Text note_txt = makeField(shell, "Note:", note, 300);
		note_txt.selectAll();

		Tree tree = new Tree(shell, SWT.FULL_SELECTION | SWT.BORDER);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.heightHint = 200;
		tree.setLayoutData(gd);


		// Suggests up to 20 note matches as the user types. Accepting a suggestion applies the
		// note just like OK.
		final QuickPicker fg = new QuickPicker(note_txt, tree, new QuickPicker.QuickPickerListener() {

			@Override
			public Map<String, Image> getMap(String note)
			{
				return Viewer.getMatches(note, 20);
			}

			@Override
			public void accepted()
			{
				changeNotes(transactions, note_txt.getText());
				rc.edit_ok = true;
				shell.dispose();
			}
		});


		Composite but_cmp = new Composite(shell, SWT.NONE);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.END;
		but_cmp.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.pack = false;
		rl.justify = true;
		rl.spacing = 10;
		but_cmp.setLayout(rl);

		Point buttonSize = new Point(70, 25);

		Button button1 = new Button(but_cmp, SWT.PUSH | SWT.CENTER);
		button1.setText("Ok");
		button1.setLayoutData(new RowData(buttonSize.x, buttonSize.y));
		button1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				changeNotes(transactions, note_txt.getText());
				rc.edit_ok = true;
				shell.dispose();
			}
		});

		Button button2 = new Button(but_cmp, SWT.PUSH | SWT.CENTER);
		button2.setText("Cancel");
		button2.setLayoutData(new RowData(buttonSize.x, buttonSize.y));
		button2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});

		shell.setDefaultButton(button1);

		Point shell_def_size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(shell_def_size);
		shell.setLocation(MiSWT.centerLoc(parent_shell, shell_def_size));
		shell.setVisible(true);
		shell.setFocus();

		note_txt.setFocus();

		// Nested event loop that keeps this call blocked until OK, Cancel or acceptance disposes
		// the shell.
		while (shell.isDisposed() == false)
		{
			if (display.readAndDispatch() == false)
			{
				display.sleep();
			}
		}

		if (rc.edit_ok)
		{
		}

		return rc.edit_ok;
	}

	/**
	 * Modal editor for one account's bank name, name, colour, hidden and closed flags and, for
	 * non-downloadable accounts, a new balance. Changes apply only on OK, after the dialog closes.
	 * Other accounts of the same bank share a bank rename.
	 */
	static boolean editAccount(Shell parent_shell, Account db, Vector<Account> accounts)
	{
		final Shell shell = new Shell(parent_shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		// Holds the values read from widgets before the shell is disposed, since widgets can't be
		// read afterwards.
		class EditInfo
		{
			boolean ok = false;
			String  name, bankName;
			Color bg_color;
			protected boolean hidden;
			protected boolean isClosed;
			Double balance = null;
		}

		final EditInfo info = new EditInfo();

		shell.setText("Edit Account");

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		shell.setLayout(gridLayout);

		Text bid = makeField(shell, "Bank ID:", db.bank.id, 0);
		Text bank = makeField(shell, "Bank Name:", db.bank.name, 300);

		Text id = makeField(shell, "Account ID:", db.id, 0);
		Text name = makeField(shell, "Account Name:", db.name, 300);

		makeLabel(shell, "BG Color:");

		final Label bg_color_lbl_f = new Label(shell, SWT.CENTER);
		GridData layoutData = new GridData();
		layoutData.heightHint = 25;
		bg_color_lbl_f.setLayoutData(layoutData);
		bg_color_lbl_f.setText("          ");
		bg_color_lbl_f.setToolTipText("Click to change");
		// bg_color packs red, green and blue into 0xRRGGBB: 0x336699 splits into 0x33, 0x66 and
		// 0x99 (51, 102, 153).
		bg_color_lbl_f.setBackground(new Color(shell.getDisplay(), (int) ( db.bg_color >> 16) & 0xFF, (int) (db.bg_color >> 8) & 0xFF, (int) db.bg_color & 0xFF));
		bg_color_lbl_f.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e)
			{
				// Clicking the swatch opens a colour dialog at the current colour; cancelling
				// leaves it unchanged.
				Color curr_color = bg_color_lbl_f.getBackground();
				ColorDialog cd = new ColorDialog(shell);
				cd.setRGB(curr_color.getRGB());

				RGB new_clr = cd.open();
				if (new_clr != null)
				{
					Color c = new Color(shell.getDisplay(), new_clr);
					bg_color_lbl_f.setBackground(c);
				}
			}
		});

		makeLabel(shell, "Hidden");
		final Button hidden_f = new Button(shell, SWT.CHECK);
		hidden_f.setSelection(db.hidden);


		makeLabel(shell, "Closed");
		final Button isClosed_f = new Button(shell, SWT.CHECK);
		isClosed_f.setSelection(db.isClosed);

		// Only accounts that can't be downloaded offer a balance adjustment, kept in info.balance
		// until OK.
		if (! db.isDownloadable())
		{
			makeLabel(shell, "");
			final Button adjust = new Button(shell, SWT.PUSH);
			adjust.setText("adjust balance");
			adjust.setToolTipText("Click to [re]adjust the current balance");
			adjust.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The prompt starts from a pending adjustment if one was entered, otherwise
					// from the account's balance.
					Double bal = inputBalance(shell, info.balance != null ? info.balance : db.getBalance());
					if (bal != null)
					{
						info.balance = bal;
						adjust.setText("new balance: " + info.balance);
						adjust.pack();
					}
				}
			});
		}

		Composite but_cmp = new Composite(shell, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.END;
		but_cmp.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.pack = false;
		rl.justify = true;
		rl.spacing = 10;
		but_cmp.setLayout(rl);

		Point buttonSize = new Point(70, 25);

		Button button1 = new Button(but_cmp, SWT.PUSH | SWT.CENTER);
		button1.setText("Ok");
		button1.setLayoutData(new RowData(buttonSize.x, buttonSize.y));
		button1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// All widget values are copied into info before dispose destroys the widgets.
				info.ok = true;
				info.bankName = bank.getText();
				info.name = name.getText();
				info.bg_color = bg_color_lbl_f.getBackground();
				info.hidden = hidden_f.getSelection();
				info.isClosed = isClosed_f.getSelection();
				shell.dispose();
			}
		});

		Button button2 = new Button(but_cmp, SWT.PUSH | SWT.CENTER);
		button2.setText("Cancel");
		button2.setLayoutData(new RowData(buttonSize.x, buttonSize.y));
		button2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});

		shell.setDefaultButton(button1);

		Point shell_def_size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(shell_def_size);
		shell.setVisible(true);
		shell.setFocus();
		shell.setLocation(MiSWT.centerLoc(parent_shell, shell_def_size));

		Display display = parent_shell.getDisplay();

		while (shell.isDisposed() == false)
		{
			if (display.readAndDispatch() == false)
			{
				display.sleep();
			}
		}

		// Changes are written back only after the dialog closes with OK.
		if (info.ok)
		{
			if (!db.name.equals(info.name))
			{
				// A blank name falls back to the account id.
				if (info.name.trim().length() == 0)
					info.name = db.id;
				db.setVar(Account.Var.name, info.name);
			}

			// The colour is stored as the packed 0xRRGGBB integer in decimal text, the reverse of
			// the split above.
			db.setVar(Account.Var.bg_color, "" +
					((info.bg_color.getRed() << 16) + (info.bg_color.getGreen() << 8) + info.bg_color.getBlue()));

			db.hidden = info.hidden;
			db.setVar(Account.Var.hidden, info.hidden);

			db.isClosed = info.isClosed;
			db.setVar(Account.Var.isClosed, info.isClosed);
			// Closing an account also clears its dormant flag.
			if (db.isClosed) db.isDormant = false;


			// A blank bank name is stored as "N/A".
			if (info.bankName.trim().length() == 0)
				info.bankName = "N/A";

			// With a real bank id the new name goes to every listed account of that bank and is
			// saved through Account.setBankName under the bank path; for "N/A" it is stored on
			// this account only.
			if (!db.bank.name.equals(info.bankName))
			{
				if (!"N/A".equals(db.bank.id))
				{
					for (Account db2 : accounts)
					{
						if (db2.bank.id.equals(db.bank.id))
							db2.bank.name = info.bankName;
					}

					Account.setBankName(db.bank.path, info.bankName);
				}
				else
				{
					db.bank.name = info.bankName;
					db.setVar(Account.Var.bankName, db.bank.name);
				}
			}

			// The balance changes only if the user entered one through "adjust balance".
			if (info.balance != null)
				db.setBalance(info.balance);
		}

		return info.ok;
	}

	/**
	 * Picks a not-yet-existing data file named after the current millisecond time, retrying up to
	 * 10 times 10 ms apart. It returns null when every try hits an existing file. The file is not
	 * created here.
	 */
	static File getNewAccountFile()
	{
		final long delay = 10;
		File f = null;

		for (int i = 0; i < 10; i++)
		{
			// The part before ".tl" becomes the new account's id.
			f = new File(Viewer.cfg.dataDirName + File.separator + System.currentTimeMillis() + ".tl");
			if (!f.exists()) return f;
			try
			{
				Thread.sleep(delay);
			} catch (InterruptedException e)
			{
			}
		}
		return null;
	}

	/**
	 * Modal dialog for a manual account: the account is prepared first, then saved to the new file
	 * only on OK. It returns false on cancel, on a save error, which is shown, or when no free
	 * file name is found.
	 */
	static boolean newAccount(Shell parent_shell)
	{
		final Shell wnd = new Shell(parent_shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		class EditInfo
		{
			boolean ok = false;
		}

		final EditInfo info = new EditInfo();

		wnd.setText("New 'Manual' account");

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		wnd.setLayout(gridLayout);

		Label lbl = new Label(wnd, SWT.WRAP);
		lbl.setForeground(MiSWT.getDarkerColor(wnd.getBackground(), 0.4));
		lbl.setText("\"Manual\" accounts are special. You can ONLY adjust balance on the current day.\n" +
				"This is useful for accounts that are not available from your financial institution.\n" +
				"For example RRSPs or Mortgages, and other type of Assets.\n\n");
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));

		// The file name is settled before the dialog opens because it supplies the account id
		// shown in it.
		File file = getNewAccountFile();

		if (file == null)
		{
			MiSWT.showError("Unable to create a new manual account in the data directory!");
			return false;
		}

		Account db = new Account();
		Bank bank = new Bank();
		bank.path = file.getParent();
		db.bank = bank;
		// Strips the ".tl" suffix, so "12345.tl" gives the id "12345".
		db.setVar(Account.Var.id, file.getName().substring(0, file.getName().length() - ".tl".length()));
		db.setVar(Account.Var.currency, "CAD");
		// Every new manual account starts with a zero adjustment dated today.
		Transaction adjustment = new Transaction();
		adjustment.date = new SimpleCalendar().get();
		adjustment.amount = 0.0;
		adjustment.account = db;
		db.adjustments.add(adjustment);

		makeLabel(wnd, "Account Type:");
		Combo combo = new Combo(wnd, SWT.DROP_DOWN + SWT.READ_ONLY);
		combo.setItems(Account.ManualType.names());
		combo.select(0);

		Text bank_f = makeField(wnd, "Bank Name:", db.bank.name, 300);
		Text id_f = makeField(wnd, "Account ID:", db.id, 0);
		Text name_f = makeField(wnd, "Account Name:", db.name, 300);
		Text currency_f = makeField(wnd, "Currency:", db.currency, 100);

		Composite but_cmp = new Composite(wnd, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.END;
		but_cmp.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.pack = false;
		rl.justify = true;
		rl.spacing = 10;
		but_cmp.setLayout(rl);

		Point buttonSize = new Point(70, 25);

		Button button1 = new Button(but_cmp, SWT.PUSH | SWT.CENTER);
		button1.setText("Ok");
		button1.setLayoutData(new RowData(buttonSize.x, buttonSize.y));
		button1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				info.ok = true;

				// The currency is upper-cased and all values trimmed before they are stored.
				db.setVar(Account.Var.currency, currency_f.getText().toUpperCase().trim());
				db.setVar(Account.Var.name, name_f.getText().trim());
				db.setVar(Account.Var.bankName, bank_f.getText().trim());
				db.setVar(Account.Var.type, combo.getText().trim());

				wnd.dispose();
			}
		});

		Button button2 = new Button(but_cmp, SWT.PUSH | SWT.CENTER);
		button2.setText("Cancel");
		button2.setLayoutData(new RowData(buttonSize.x, buttonSize.y));
		button2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				wnd.dispose();
			}
		});

		wnd.setDefaultButton(button1);

		Point shell_def_size = wnd.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		wnd.setSize(shell_def_size);
		wnd.setVisible(true);
		wnd.setFocus();

		wnd.setLocation(MiSWT.centerLoc(parent_shell, shell_def_size));

		Display display = parent_shell.getDisplay();

		while (wnd.isDisposed() == false)
		{
			if (display.readAndDispatch() == false)
			{
				display.sleep();
			}
		}

		// Only an OK press saves; a non-zero result from save is shown as an error and turns the
		// result into false.
		if (info.ok) 
		{
			StringBuffer err_sb = new StringBuffer();
			if (0 != db.save(file.getAbsolutePath(), err_sb))
			{
				MiSWT.showError(parent_shell, err_sb.toString());
				info.ok = false;
			}
		}
		
		return info.ok;
	}

	/**
	 * Clears the table rows of edited transactions so SetData redraws them with new values.
	 */
	void updateRows(Vector<TransItem> transactions)
	{
		for (TransItem transaction : transactions)
			table.clear(table.indexOf(transaction.item));
	}

	/**
	 * One transaction picked by the user together with its table item, row index and currency
	 * index.
	 */
	static class TransItem
	{
		Transaction tr;
		TableItem   item;
		int         index;
		int         currencyIndex;
	}

	/**
	 * Decides what an action works on. A checkable but unchecked selected row wins alone;
	 * otherwise all checked rows are used. Example: rows 3 and 5 checked, cursor on unchecked row
	 * 7, gives only row 7; cursor on row 3 gives rows 3 and 5. It returns null when nothing
	 * applies.
	 */
	Vector<TransItem> getChecked()
	{
		int selectionIndex = table.getSelectionIndex();

		if (selectionIndex == -1) return null;
		DataItem item = table_data.get(selectionIndex);

		// An unchecked month header leads to getSelected, which yields null because the header is
		// not a transaction.
		if (selectionIndex != -1 && item.isCheckable && ! item.checked)
			return getSelected();

		return getCheckedOnly();
	}


	/**
	 * Every checked transaction row in table order; null, not an empty list, when there are none.
	 */
	Vector<TransItem> getCheckedOnly()
	{
		Vector<TransItem> titems = new Vector<>();

		DataItem item;
		TranLine line;
		for (int i = 0; i < table_data.size(); i++)
		{
			item = table_data.get(i);
			if (item.checked && (line = item.getTranLine()) != null)
			{
				TransItem ti = new TransItem();
				ti.tr    = line.tr;
				ti.item  = table.getItem(i);
				ti.index = i;
				ti.currencyIndex = line.currencyIndex;
				titems.add(ti);
			}
		}
		return titems.size() == 0 ? null : titems;
	}

	/**
	 * Transaction rows among the table's selected rows; null when the selection holds none.
	 */
	Vector<TransItem> getSelected()
	{
		Vector<TransItem> titems = new Vector<>();

		TranLine trLine;
		for (int index : table.getSelectionIndices())
		{
			trLine = table_data.get(index).getTranLine();
			if (null != trLine)
			{
				TransItem ti = new TransItem();
				ti.tr = trLine.tr;
				ti.item = table.getItem(index);
				ti.index = index;
				ti.currencyIndex = trLine.currencyIndex;
				titems.add(ti);
			}
		}
		return titems.size() == 0 ? null : titems;
	}

	boolean isChecked(int i)
	{
		return table_data.get(i).checked;
	}

	/**
	 * Row indexes of getChecked's result for export; an empty array when it returns null.
	 */
	int[] getCheckedIndicies()
	{
		Vector<TransItem> sel = getChecked();
		if (sel != null)
		{
			int idx[] = new int[sel.size()];
			int i = 0;
			for (TransItem ti : sel)
			{
				idx[i] = ti.index;
				i++;
			}
			return idx;
		}
		else
			return new int[0];
	}

	/**
	 * Builds a cat: filter matching any of the selected categories. Spaces are escaped as "\ ",
	 * and a leading '|' switches to OR mode when there is more than one distinct value. Example:
	 * "Dining Out" and "Gas" give "|cat:Dining\ Out cat:Gas" in set order.
	 */
	private String getCatFilter(Vector<TransItem> sel)
	{
		String filter = "";
		Set<String> s = new HashSet<>();
		// The replacement string "\\\\ " is a regex replacement that writes a single backslash
		// followed by a space.
		for (TransItem si : sel) s.add(si.tr.category.category.replaceAll(" ", "\\\\ "));
		filter += (s.size() > 1 ? "|" : "");
		for (String name : s)
			filter += "cat:" + name + " ";
		return filter.trim();
	}

	/**
	 * Same construction as getCatFilter over notes, giving note: tokens.
	 */
	private String getNoteFilter(Vector<TransItem> sel)
	{
		String filter = "";
		Set<String> s = new HashSet<>();
		for (TransItem si : sel) s.add(si.tr.note.replaceAll(" ", "\\\\ "));
		filter += (s.size() > 1 ? "|" : "");
		for (String name : s)
			filter += "note:" + name + " ";
		return filter.trim();
	}

	/**
	 * Same construction over memos, giving memo: tokens.
	 */
	private String getMemoFilter(Vector<TransItem> sel)
	{
		String filter = "";
		Set<String> s = new HashSet<>();
		for (TransItem si : sel) s.add(si.tr.memo.replaceAll(" ", "\\\\ "));
		filter += (s.size() > 1 ? "|" : "");
		for (String name : s)
			filter += "memo:" + name + " ";
		return filter.trim();
	}

	/**
	 * Same construction over names, giving name: tokens.
	 */
	private String getNameFilter(Vector<TransItem> sel)
	{
		String filter = "";
		Set<String> s = new HashSet<>();
		for (TransItem si : sel) s.add(si.tr.name.replaceAll(" ", "\\\\ "));
		filter += (s.size() > 1 ? "|" : "");
		for (String name : s)
			filter += "name:" + name + " ";
		return filter.trim();
	}

	/**
	 * True when any row, of any kind, is checked.
	 */
	private boolean isChecked()
	{
		for (DataItem item : table_data)
			if (item.checked) return true;
		return false;
	}

	/**
	 * Ctrl+A behaviour: if anything is checked, every row is unchecked; otherwise every row is
	 * checked. Only rows whose state changes are redrawn.
	 */
	private void selectAll()
	{
		boolean val = !isChecked();
		DataItem item;
		int n = table_data.size();
		for (int i = 0; i < n; i++)
		{
			item = table_data.get(i);
			if (item.checked != val)
			{
				item.checked = val;
				table.clear(i);
			}
		}
	}

	/**
	 * Last selection filter, offered again the next time the selection prompt opens.
	 */
	private String select_filter = "";

	/**
	 * Checks or unchecks every transaction row matching the filter and returns how many changed.
	 * Going through do_toggle_check_item keeps month headers in step. The status bar is refreshed
	 * at the end.
	 */
	private int do_filter_selection(String filter_txt, boolean checked)
	{
		int n = 0;
		Filter f = new Filter(filter_txt);

		DataItem item;
		TranLine line;

		for (int i = 0; i < table_data.size(); i++)
		{
			item = table_data.get(i);
			line    = item.getTranLine();
			if (line != null)
			{
				if (f.isMatch(line.account.name, line.tr))
				{
					// The row is first set to the opposite of the target so the toggle lands on
					// the target and also updates its month header.
					if (checked != item.checked)
					{
						item.checked = !checked;
						do_toggle_check_item(i);
						n++;
					}
				}
			}
		}
		updateSelectionInfo();
		return n;
	}

	/**
	 * Checks every listed row not yet checked and refreshes the status bar only if one changed.
	 */
	private boolean ensureSelection(List<TransItem> items)
	{
		boolean selected = false;
		for (TransItem ti : items)
		{
			if (!table_data.get(ti.index).checked)
			{
				do_toggle_check_item(ti.index);
				selected = true;
			}
		}
		if (selected) updateSelectionInfo();
		return selected;
	}

	/**
	 * Asks for a category from a quick-pick list and assigns it to the given transactions; a
	 * cancelled or blank pick does nothing.
	 */
	private void quickAssign(Vector<TransItem> checked)
	{
		String desc = checked.size() == 1 ? checked.get(0).tr.name : checked.size() + " items";
		String cat  = QuickPickDialog.pick(shell, "Quick Category Assign to " + desc, "", Category.catMap(Viewer.categories));

		if (cat != null && cat.trim().length() != 0)
			if (assignCategory(checked, cat))
				return;
	}


	/**
	 * Shared by the "Filter ..." menu items: it appends the item's "filter" data to the filter and
	 * refreshes.
	 */
	private SelectionAdapter add2Filter_sa = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			String filter = (String)e.widget.getData("filter");
			add2Filter(filter);
			updateView();
		}
	};


	/**
	 * Installs the table's key and mouse handlers. The returned popup menu is emptied and rebuilt
	 * on every right-click to fit the clicked transactions.
	 */
	Menu addTransactionMenu()
	{
		Menu menu = new Menu(parent_page.getShell(), SWT.NONE);

		table.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				switch (event.keyCode)
				{
					// INSERT toggles the selected row and moves the cursor one row down when a row
					// exists there.
					case SWT.INSERT:
						int idx2 = table.getSelectionIndex();
						do_toggle_check_item(table.getSelectionIndex());
						updateSelectionInfo();
						if (idx2 + 1 < table_data.size()) table.setSelection(idx2 + 1);
						break;
					// Keypad plus or minus opens the selection prompt; doit = false keeps the key
					// from reaching the table.
					case SWT.KEYPAD_ADD:
					case SWT.KEYPAD_SUBTRACT:
						event.doit = false;
						select_unselect(event.keyCode == SWT.KEYPAD_ADD);
						break;
					case SWT.CR:
						Vector<TransItem> items = getChecked();
						if (items != null && editTransaction(parent_page.getShell(), getTransactions(items)))
							updateRows(items);
						break;
					// SPACE assigns to checked rows, or to the selected row when none are checked,
					// and is swallowed so the table doesn't act on it.
					case SWT.SPACE:
						items = getCheckedOnly();
						if (items == null) items = getSelected();

						if (items != null)
							quickAssign(items);
						event.doit = false;
						break;
					default:
						int ch = event.character;
						// Ctrl+A arrives as the control character 0x01.
						if (ch == 0x01)
						{
							selectAll();
							updateSelectionInfo();
						}
						break;
				}
			}
		});

		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent arg0)
			{
				// Double-clicks inside the checkbox column are ignored, because the mouse-down
				// there already toggled the row.
				if (arg0.x <= table.getColumn(0).getWidth()) return;

				TableItem[] items;

				if ((items = table.getSelection()) == null || items.length < 1)
					return;

				// further confirm the valid selection (and on the data line)
				Transaction tr = (Transaction) items[0].getData("tr");
				if (tr == null) return;

				// The edit works on the same set as other actions: the unchecked selected row
				// alone, or all checked rows.
				Vector<TransItem> sel = getChecked();
				if (editTransaction(parent_page.getShell(), getTransactions(sel)))
					updateRows(sel);
			}

			@Override
			public void mouseDown(MouseEvent e)
			{
				final int idx = table.getSelectionIndex();
				// A left click within the configured checkbox width toggles the selected row; only
				// the right button goes on to the menu.
				if (e.button == 1 && e.x < cfg.acv_col_checkbox.value)
				{
					do_toggle_check_item(idx);
					updateSelectionInfo();
					return;
				}
				else if (e.button != 3) return;

				// With nothing to act on, no menu is shown.
				final Vector<TransItem> tis = getChecked();
				if (tis == null) return;

				// Items from the previous right-click are disposed before new ones are added.
				MenuItem items[] = menu.getItems();
				for (int i = 0; i < items.length; i++)
					items[i].dispose();

				final Transaction transaction = tis.get(0).tr;

				MenuItem mi0 = new MenuItem(menu, SWT.PUSH);
				// The first item toggles the clicked row, with '+' or '-' shown as its
				// accelerator.
				mi0.setText(isChecked(idx) ? "Unselect" : "Select");
				mi0.setAccelerator(isChecked(idx) ? '-' : '+');
				mi0.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						do_toggle_check_item(idx);
						updateSelectionInfo();
					}
				});

				MenuItem mi1 = new MenuItem(menu, SWT.PUSH);
				mi1.setText("Edit");
				mi1.setAccelerator(SWT.CR);
				mi1.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						if (editTransaction(parent_page.getShell(), getTransactions(tis)))
							updateRows(tis);
					}
				});

				// Copy items only make sense for a single transaction row.
				if (tis.size() == 1)
				{
					TranLine trLine = table_data.get(tis.get(0).index).getTranLine();
					if (null != trLine)
					{
						new MenuItem(menu, SWT.SEPARATOR);

						MenuItem itemAmount = new MenuItem(menu, SWT.PUSH);
						itemAmount.setText("copy: Amount");
						itemAmount.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e)
							{
								TextTransfer textTransfer = TextTransfer.getInstance();
								Viewer.clipboard.setContents(
										new Object[] { String.format("%.2f", transaction.amount) },
										new TextTransfer[] { textTransfer });
							}
						});

						if (!multiAccountMode)
						{
							MenuItem itemBalance = new MenuItem(menu, SWT.PUSH);
							itemBalance.setText("copy: Balance");
							itemBalance.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e)
								{
									TextTransfer textTransfer = TextTransfer.getInstance();
									Viewer.clipboard.setContents(
											new Object[] { String.format("%.2f", trLine.balance) },
											new TextTransfer[] { textTransfer });
								}
							});
						}

						if (transaction.note != null && transaction.note.length() != 0)
						{
							MenuItem item = new MenuItem(menu, SWT.PUSH);
							item.setText("copy: Note");
							item.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e)
								{
									TextTransfer textTransfer = TextTransfer.getInstance();
									Viewer.clipboard.setContents(
											new Object[] { transaction.note },
											new TextTransfer[] { textTransfer });
								}
							});
						}

						MenuItem itemData = new MenuItem(menu, SWT.PUSH);
						itemData.setText("copy: Data");
						itemData.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e)
							{
								TextTransfer textTransfer = TextTransfer.getInstance();
								String d = MiSWT.sdate(transaction.date);
								if (multiAccountMode) d += ", " + trLine.account.name;

								d += ", " + transaction.name
										+ ", " + transaction.memo
										+ ", " + transaction.note
										+ ", " + transaction.category.category
										+ ", " + dcfmt.format(transaction.amount);

								Viewer.clipboard.setContents(
										new Object[] { d },
										new TextTransfer[] { textTransfer });
							}
						});
					}
				}


				new MenuItem(menu, SWT.SEPARATOR);

				MenuItem filterCategory = new MenuItem (menu, SWT.PUSH);
				// For several rows the filter covers all their distinct categories; with one row
				// the label shows its category with '&' doubled.
				filterCategory.setText("Filter Category: " + (tis.size() == 1 ? transaction.category.category.replaceAll("&", "&&") :  "selected categories"));
				filterCategory.setData("filter", getCatFilter(tis));

				filterCategory.addSelectionListener(add2Filter_sa);

				if (transaction.name.length() != 0)
				{
					MenuItem filterName = new MenuItem (menu, SWT.PUSH);
					filterName.setText("Filter Name: " + (tis.size() == 1 ? transaction.name.replaceAll("&", "&&") : "selected names"));
					filterName.setData("filter", getNameFilter(tis));
					filterName.addSelectionListener(add2Filter_sa);
				}

				if (transaction.memo.length() != 0)
				{
					MenuItem filterMemo = new MenuItem (menu, SWT.PUSH);
					filterMemo.setText("Filter Memo: " + (tis.size() == 1 ? transaction.memo.replaceAll("&", "&&") : "selected memos"));
					filterMemo.setData("filter", getMemoFilter(tis));
					filterMemo.addSelectionListener(add2Filter_sa);
				}

				if (transaction.note.length() != 0)
				{
					MenuItem filterNote = new MenuItem(menu, SWT.PUSH);
					filterNote.setText("Filter Note: " + (tis.size() == 1 ? transaction.note.replaceAll("&", "&&") : "selected notes"));
					filterNote.setData("filter", getNoteFilter(tis));
					filterNote.addSelectionListener(add2Filter_sa);
				}

				if (accounts.size() > 1)
				{
					MenuItem ex_acc = new MenuItem(menu, SWT.PUSH);
					ex_acc.setText("Filter: NOT '" + transaction.account.name.replaceAll("&", "&&") + "'");
					// Account tokens escape spaces like the other tokens; "~" inverts the
					// condition so matching rows are excluded.
					ex_acc.setData("filter", "~acc:" + transaction.account.name.replaceAll(" ", "\\\\ "));
					ex_acc.addSelectionListener(add2Filter_sa);

					MenuItem in_acc = new MenuItem(menu, SWT.PUSH);
					in_acc.setText("Filter: ONLY '" + transaction.account.name.replaceAll("&", "&&") + "'");
					in_acc.setData("filter", "acc:" + transaction.account.name.replaceAll(" ", "\\\\ "));
					in_acc.addSelectionListener(add2Filter_sa);
				}

				// isSelection is refreshed by updateSelectionInfo, so this item appears only while
				// some rows are checked.
				if (isSelection)
				{
					MenuItem sel = new MenuItem(menu, SWT.PUSH);
					sel.setText("Filter: selected");

					sel.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							Vector<TransItem> titems = getCheckedOnly();

							if (titems == null) return;

							// Builds an OR filter of id: tokens, one per checked transaction,
							// which narrows the view to exactly those rows.
							StringBuilder sb = new StringBuilder("|");
							for (TransItem ti : titems)
								sb.append("id:" + ti.tr.ofx_uniq_id + " ");
							setFilter(sb.toString());
							updateView();
						}}
					);
				}

				// Offered only for a single transaction whose category has a conflict; the submenu
				// lists the matched tags and lets the user pick a category.
				if (tis.size() == 1 && transaction.category.conflict)  // conflict resolution
				{
					new MenuItem(menu, SWT.SEPARATOR);
					final MenuItem mi = new MenuItem(menu, SWT.CASCADE);

					mi.setText("Resolve category conflict...");
					Menu reason = new Menu(mi);
					mi.setMenu(reason);

					createTagsMatchedSubmenu(transaction, reason);
				}

				new MenuItem(menu, SWT.SEPARATOR);
				MenuItem assignCat = new MenuItem(menu, SWT.CASCADE);
				assignCat.setText("Assign to category...");

				Menu catMenu = new Menu(assignCat);
				assignCat.setMenu(catMenu);

				// Assigns the category named in the item's "cat" data. For the "New category"
				// entry, assignCategory prompts for a name when the lookup finds no such category.
				SelectionAdapter sa = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						assignCategory(tis, (String)e.widget.getData("cat"));
					}};


				// The first entry creates a new category; the existing categories follow after a
				// separator.
				MenuItem menuCat = new MenuItem(catMenu, SWT.NONE);
				menuCat.setText("New category");
				menuCat.setData("cat", "New category");
				menuCat.addSelectionListener(sa);
				new MenuItem(catMenu, SWT.SEPARATOR);

				for (Category cat : Viewer.categories)
				{
					menuCat = new MenuItem(catMenu, SWT.NONE);
					String catName = cat.category;
					menuCat.setText(catName.replaceAll("&", "&&"));
					menuCat.setData("cat", catName);
					menuCat.addSelectionListener(sa);
				}


				MenuItem quickAssign = new MenuItem (menu, SWT.PUSH);
				quickAssign.setText("Quick assign..");
				quickAssign.setAccelerator(SWT.SPACE);
				quickAssign.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						quickAssign(tis);
					}});


				if (tis.size() == 1)
				{
					MenuItem addTag = new MenuItem(menu, SWT.CASCADE);
					addTag.setText("Setup new tag in category...");

					Menu catMenu2 = new Menu(addTag);
					addTag.setMenu(catMenu2);

					SelectionAdapter sa2 = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							String catName = (String)e.widget.getData("cat");
							// The tag editor starts from the transaction's name and memo. On
							// success, categories are saved and every account recategorized.
							String text = transaction.name + " " + transaction.memo;
							if (new CategoryEditor(parent_page.getShell()).open(
									Viewer.categories, catName, text))
							{
								Viewer.saveCategories();
								recategorize();
							}
						}};


					MenuItem menuCat2 = new MenuItem(catMenu2, SWT.NONE);
					menuCat2.setText("New category");
					menuCat2.setData("cat", "New category");
					menuCat2.addSelectionListener(sa2);
					new MenuItem(catMenu2, SWT.SEPARATOR);

					for (Category cat : Viewer.categories)
					{
						menuCat2 = new MenuItem(catMenu2, SWT.NONE);
						String catName = cat.category;
						menuCat2.setText(catName.replaceAll("&", "&&"));
						menuCat2.setData("cat", catName);
						menuCat2.addSelectionListener(sa2);
					}
				}


				// For a single categorized transaction without a conflict, explains which tags
				// matched and allows editing them.
				if (tis.size() == 1 && !transaction.category.conflict && transaction.category != Account.uncategorized)
				{
					new MenuItem(menu, SWT.SEPARATOR);
					final MenuItem mi = new MenuItem(menu, SWT.CASCADE);

					mi.setText("Why this category?");
					Menu reason = new Menu(mi);
					mi.setMenu(reason);

					createTagsMatchedSubmenu(transaction, reason);
				}

				if (multiAccountMode)
				{
					// The Account comes from the "db" data fillAccountItem stores on transaction
					// rows.
					final Account db = (Account)tis.get(0).item.getData("db");
					if (db != null)
					{
						new MenuItem(menu, SWT.SEPARATOR);
						MenuItem mi = new MenuItem(menu, SWT.PUSH);
						mi.setText("Show '" + db.name + "'");
						mi.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e)
							{
								Vector<Account> acc = new Vector<>();
								acc.add(db);
								// Replaces this page with a single-account viewer on the same
								// parent and makes it the current viewer.
								Viewer.accountViewer = new AccountViewer(cfg, parent_page, acc);
							}
						});
					}
				}

				if (filter_txt.getText().length() != 0)
				{
					new MenuItem(menu, SWT.SEPARATOR);
					MenuItem mi = new MenuItem(menu, SWT.PUSH);

					mi.setText("Exclude selection from the search");

					mi.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							// Appends one inverted id: token per picked transaction to the current
							// filter.
							String currentFilter = filter_txt.getText();
							for (TransItem ti : tis)
								currentFilter += " ~id:" + ti.tr.ofx_uniq_id;
							setFilter(currentFilter);
							updateView();
						}});
				}

				if (tis.size() == 1)
				{
					new MenuItem(menu, SWT.SEPARATOR);
					MenuItem advanced = new MenuItem(menu, SWT.CASCADE);
					advanced.setText("Advanced...");

					Menu advanced_sub = new Menu(advanced);
					advanced.setMenu(advanced_sub);
					MenuItem del = new MenuItem(advanced_sub, SWT.PUSH);
					del.setText("Delete this transaction!");
					del.addSelectionListener(new SelectionAdapter()
					{
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							// Deletion asks first. It is followed by a rebuild and a forced stats
							// refresh so totals drop the transaction.
							if (MiSWT.confirmYesNo(shell, "THIS IS A HIGH RISK OPERATION!\n" +
									"You can restore this transaction by re-processing all of the existing ofx files.\n" +
									"Do you want to delete this transaction?\n"))
							{
								transaction.account.delete(transaction);
								
								updateView();
								updateMonthStats(true);
							}
						}
					});
				}

				menu.setVisible(true);
			}

		});
		return menu;
	}

	/**
	 * One transaction row. showBalance is true only for the first shown transaction of an
	 * account's day, so the day's balance appears once. dupped lists the accounts whose identical
	 * transactions were merged into this row.
	 */
	static class TranLine
	{
		Account account;
		Transaction tr;
		int currencyIndex;
		/**
		 * Set from the no_show_balance_check flag in selectAccountData.
		 */
		boolean showBalance;
		double balance;
		/**
		 * Account names separated by spaces, filled by isDuplicate; empty means no duplicates.
		 */
		String dupped = "";
	}

	/**
	 * A total row. amount holds one value per currency in the order of currencies, and date is
	 * yyyymm00 for month and year totals or 0 for the grand total.
	 */
	static class SumLine
	{
		SumLine(String tag, double[] amnt, int date)
		{
			this.tag = tag;
			this.amount = amnt;
			this.date = date;
		}

		int date;
		String tag;
		double amount[];
	}


	/**
	 * A month header when in table_data and month_stat, or a year entry in year_stat. index is its
	 * table_data position, which jump links and export use.
	 */
	static class MonthLine
	{
		MonthLine(int date, String tag, int index, double[] sum)
		{
			this.date = date;
			this.tag = tag;
			this.index = index;
			this.sum = sum;
		}

		public int date;
		public String tag;
		public int index;
		public double[] sum;
	}


	/**
	 * Pixel width of the text in the given font, measured with the shared GC.
	 */
	int getWidth(Font font, String txt)
	{
		gc.setFont(font);
		return gc.stringExtent(txt).x;
	}

	/**
	 * One category's total over the stats period and its share of income or expenses.
	 */
	static class MonthInfo
	{
		Category category;
		double amount;
		double pct;
	}

	/**
	 * Refreshes the stats panel for the month of the single selected row. Total rows and multi-row
	 * selections leave it as it is. It rebuilds only when the month changes or when forced.
	 */
	void updateMonthStats(boolean forced)
	{

		TableItem items[];
		if (null != (items = table.getSelection()) && items.length == 1)
		{
			TableItem item = items[0];
			int date;
			Transaction tr = (Transaction)item.getData("tr");
			if (tr != null)
			{
				date = tr.date;
			}
			else
			{
				MonthLine ml = (MonthLine)item.getData("ml");
				if (ml != null)
					date = ml.date;
				else
					return;
			}

			// Moving between rows of the same month, say days 15 and 2, skips the rebuild because
			// date / 100 is equal.
			if (mstat_date / 100 == date / 100 && ! forced) return;

			mstat_date = date;

			final Composite parent = mstats_comp;

			parent.setRedraw(false);
			// The stats panel is emptied and refilled with a header link and the stats table.
			clearComposite(parent, 0);

			Link mmfr_lnk = new Link(parent, SWT.NONE);
			mmfr_lnk.setText("Stats: " + MiSWT.sdate(date).substring(3) + "     <a>Multi Months</a>");
			mmfr_lnk.setFont(cfg.fontHdr.fontValue);
			// The Multi Months dialog is created here but opened only on click, starting from
			// mstat_date at that moment.
			final MultiMontsStats ms = new MultiMontsStats(shell, this, Viewer.cfg);

			mmfr_lnk.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event)
				{
					ms.open(new SimpleCalendar(mstat_date));
				}});

			fillStats(date, 1, parent, false);
			parent.setRedraw(true);
		}
	}


	/**
	 * Sums every transaction of the shown accounts by category over n_months whole months from the
	 * first of the date's month, ignoring the text filter. It shows a Total, Income and Expenses
	 * breakdown. With full on it adds average, percentage and bar columns. A date of 0 only relays
	 * the parent out.
	 */
	public void fillStats(int date, int n_months, Composite parent, final boolean full)
	{
		if (date == 0)
		{
			parent.layout();
			return;
		}

		double total_income = 0, total_expense = 0;
		Vector<Transaction> sorted = new Vector<>(Viewer.categories.size());

		SimpleCalendar min_date, max_date;

		min_date = new SimpleCalendar(date).setDayOne();
		// The years are held in Config.Int objects so the listeners below can read them as final
		// values.
		final Config.Int min_year = new Config.Int(min_date.getYear());
		max_date = new SimpleCalendar(min_date).add(SimpleCalendar.MONTH, n_months);
		// The last year comes from the day before the end date. November plus 2 months ends on
		// January 1 of the next year, so the previous day keeps the range inside November's year.
		final Config.Int max_year = new Config.Int(new SimpleCalendar(max_date).prevDay().getYear());

		// Walks every day of the period over every account, collecting transactions of days that
		// have any.
		while (min_date.before(max_date))
		{
			for (Account db : accounts)
			{
				AccountDay day;
				if ((day = db.getDay(min_date)) != null && day.hasTransactions())
					for (Iterator<Transaction> iter = day.transactionIterator(); iter.hasNext(); )
						sorted.add(iter.next());
			}
			min_date.nextDay();
		}

		if (sorted.size() == 0)
		{
			Label lbl = new Label(parent, SWT.NONE);
			lbl.setText("No transactions found for this period!");
		}
		else
		{

			// Sorting by category name puts each category's transactions next to each other, so
			// one pass can sum runs of the same category.
			Collections.sort(sorted, new Comparator<Transaction>() {

				public int compare(Transaction tr1, Transaction tr2)
				{
					return tr1.category.category.compareTo(tr2.category.category);
				}});

			Vector<MonthInfo> catSums = new Vector<>(100);

			MonthInfo mi = new MonthInfo();

			Transaction transaction = sorted.get(0);
			mi.category = transaction.category;
			mi.amount = transaction.amount;

			// A new MonthInfo starts whenever the category object changes from the previous
			// transaction's.
			for (int i = 1; i < sorted.size(); i++)
			{
				transaction = sorted.get(i);
				if (mi.category == transaction.category)
					mi.amount += transaction.amount;
				else
				{
					catSums.add(mi);
					mi = new MonthInfo();
					mi.category = transaction.category;
					mi.amount   = transaction.amount;
				}
			}
			catSums.add(mi);

			// Orders income before expenses: income from largest to smallest, then expenses from
			// largest loss to smallest. Example: 300, -50, 100, -200 sort to 300, 100, -200, -50.
			Collections.sort(catSums, new Comparator<MonthInfo>() {
				@Override
				public int compare(MonthInfo o1, MonthInfo o2)
				{
					int ctr = 0;
					if (o1.amount > o2.amount)
						ctr = -1;
					else if (o1.amount < o2.amount)
						ctr = 1;
					// When both are negative the order is flipped, so the more negative amount
					// comes first.
					if (o1.amount < 0 && o2.amount < 0) ctr = -ctr;
					return ctr;
				}
			});

			for (MonthInfo amount : catSums)
			{
				if (amount.amount < 0)
					total_expense += amount.amount;
				else
					total_income += amount.amount;
			}

			// A tiny non-zero total stands in for zero so the percentage and bar divisions never
			// divide by zero.
			if (total_expense == 0) total_expense = -0.001;
			if (total_income == 0) total_income = 0.001;

			// Net result shown on the Total row: income plus the negative expense total.
			double money_left_after_expenses = total_income + total_expense;

			if (full)
			{
				for (MonthInfo amount : catSums)
				{
					if (amount.amount < 0)
					{
						// Each expense's share of all expenses: -200 out of -250 gives 0.8, shown
						// as "80.00".
						amount.pct = amount.amount / total_expense;
					}
					else
						amount.pct = amount.amount / total_income;
				}
			}

			boolean expense = true;
			final Table tab = new Table(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			tab.setHeaderVisible(true);
			tab.setLayoutData(new GridData(GridData.FILL_BOTH));

			tab.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent arg0)
				{
					TableItem[] items;

					if ((items = tab.getSelection()) == null || items.length < 1)
						return;

					// Only category rows carry the category name, so the Total, Income and
					// Expenses rows do nothing on double-click.
					String filter_by = (String) items[0].getData(FILTER_ONLY_KEY);
					if (filter_by == null) return;

					filter_by = "cat:" + filter_by.replaceAll(" ", "\\\\ ");
					if (filter_by != null)
					{
						setFilter(filter_by);
						// Before filtering, the year boxes are set to the years of the stats
						// period so the matching rows are visible.
						ensure_years_selected(min_year, max_year);
						updateView();
					}
				}
			});



			final Menu menuCat = new Menu(tab);
			MenuItem miCat = new MenuItem(menuCat, SWT.NONE);
			miCat.setText("Filter selected categories");
			miCat.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					TableItem[] selected;
					if (null != (selected = tab.getSelection()) && selected.length >= 1)
					{
						// Several selected categories are joined in OR mode with a leading '|'.
						String filter_text = selected.length > 1 ? "|" : "";
						for (int i = 0; i < selected.length; i++)
						{
							String cat = (String)selected[i].getData(FILTER_ONLY_KEY);
							if (cat != null)
								filter_text += "cat:" + cat.replaceAll(" ", "\\\\ ") + " ";
						}
						setFilter(filter_text.trim());
						ensure_years_selected(min_year, max_year);
						updateView();
					}
					else return;
				}
			});

			tab.setMenu(menuCat);

			TableColumn tc;
			tc = new TableColumn(tab, SWT.NONE);
			tc.setWidth(22);

			// Column widths come from sample amounts drawn in the header font.
			int w = MiSWT.calcWidth(Viewer.cfg.fontHdr.fontValue, " +123,000.00 ");
			int w_avg = MiSWT.calcWidth(Viewer.cfg.fontHdr.fontValue, " +12,000");


			tc = new TableColumn(tab, SWT.LEFT);
			tc.setWidth(full ? 2 * w :  90);
			tc.setText("Category");

			tc = new TableColumn(tab, SWT.RIGHT);
			tc.setWidth(full ? w + 10 : 90);
			tc.setText("Total");

			TableItem item;
			MonthInfo monthInfo;
			// Index of the Graph column: icon 0, Category 1, Total 2, then avg/mth when more than
			// one month, then %, then Graph, giving 5 or 4.
			int G_COL = full && n_months > 1 ? 5 : 4;

			if (full)
			{
				if (n_months > 1)
				{
					tc = new TableColumn(tab, SWT.RIGHT);
					tc.setWidth(w_avg + 10);
					tc.setText("avg/mth");
				}

				tc = new TableColumn(tab, SWT.RIGHT);
				tc.setWidth(w - w / 3);
				tc.setText("%");

				tc = new TableColumn(tab, SWT.LEFT);
				final int BAR_W = 200;
				tc.setWidth(BAR_W);
				tc.setText("Graph");

				// Bars are scaled to the larger of income and total expense, and never less than
				// 1. With income 2000 and expenses -1000, a 500 row gets 190 * 500 / 2000 = 47
				// pixels.
				final double MAX = Math.max(Math.max(1.0, total_income), - total_expense);
				tab.addListener(SWT.PaintItem, new Listener() {
					@Override
					public void handleEvent(Event event)
					{
						if (event.type != SWT.PaintItem || event.index != G_COL)
							return;

						MonthInfo mi = (MonthInfo) event.item.getData();
						if (mi == null) return;
						final int H = 10;
						final int BAR_LEN = 190;
						event.gc.setBackground(mi.amount > 0 ? Viewer.cfg.colorPositiveAmount.colorValue : Viewer.cfg.colorNegativeAmount.colorValue);
						// The bar is centred vertically in the cell, green-like or red-like by the
						// configured positive and negative colours.
						event.gc.fillRectangle(event.x, event.y + (event.height - H) / 2, (int)(BAR_LEN * Math.abs(mi.amount) / MAX), H);
					}
				});
			}

			// The Total and Income rows come first, each carrying a MonthInfo so the graph can
			// draw their bars.
			item = new TableItem(tab, SWT.NONE);
			item.setBackground(cfg.yellow);
			item.setImage (0, null);
			item.setText (1, "Total:");
			item.setFont(1, cfg.fontHdr.fontValue);

			item.setText (2, dcfmt.format(money_left_after_expenses));
			item.setFont(2, cfg.fontHdr.fontValue);
			if (money_left_after_expenses < 0) item.setForeground(cfg.colorNegativeAmount.colorValue);

			if (full && n_months > 1)
			{
				item.setText (3, avgfmt.format(money_left_after_expenses / n_months));
			}
			monthInfo = new MonthInfo();
			monthInfo.amount = money_left_after_expenses;
			item.setData(monthInfo);

			item = new TableItem(tab, SWT.NONE);
			item.setImage (0, null);
			item.setText (1, "Income:");
			item.setFont(1, cfg.fontHdr.fontValue);
			item.setText (2, dcfmt.format(total_income));
			item.setFont(2, cfg.fontHdr.fontValue);
			monthInfo = new MonthInfo();
			monthInfo.amount = total_income;
			item.setData(monthInfo);
			if (full && n_months > 1)
			{
				item.setText (3, avgfmt.format(total_income / n_months));
			}


			// catSums lists income first, so the first negative sum triggers the Expenses header;
			// categories summing to zero are skipped.
			for (int i = 0; i < catSums.size(); i++)
			{
				monthInfo = catSums.get(i);
				if (monthInfo.amount == 0) continue;

				// After the Expenses header, expense stays false, so every remaining row is drawn
				// as an expense.
				if (expense && monthInfo.amount < 0)
				{
					expense = false;
					item = new TableItem(tab, SWT.NONE);
					item.setImage (0, null);
					item.setText (1, "Expenses:");
					item.setFont(1, cfg.fontHdr.fontValue);

					item.setText (2, dcfmt.format(total_expense));
					item.setFont(2, cfg.fontHdr.fontValue);
					item.setForeground(2, cfg.colorNegativeAmount.colorValue);
					if (full)
					{
						item.setForeground(3, cfg.colorNegativeAmount.colorValue);
						item.setForeground(4, cfg.colorNegativeAmount.colorValue);

						MonthInfo expenseInfo = new MonthInfo();
						expenseInfo.amount = total_expense;
						item.setData(expenseInfo);
						if (full && n_months > 1)
						{
							item.setText (3, avgfmt.format(total_expense / n_months));
						}
					}
				}

				item = new TableItem(tab, SWT.NONE);
				item.setImage (0, monthInfo.category.image);
				item.setText (1, monthInfo.category.category);
				if (monthInfo.category == Account.uncategorized)
					item.setForeground(1, cfg.colorUncategorized.colorValue);
				item.setText (2, dcfmt.format(monthInfo.amount));
				if (!expense)
				{
					item.setForeground(2, cfg.colorNegativeAmount.colorValue);
					if (full)
					{
						item.setForeground(3, cfg.colorNegativeAmount.colorValue);
						item.setForeground(4, cfg.colorNegativeAmount.colorValue);
					}
				}
				// The category name is kept for filtering, and the MonthInfo for the graph
				// painter.
				item.setData(FILTER_ONLY_KEY, monthInfo.category.category);
				item.setData(monthInfo);

				if (full)
				{
					int c = 3;
					if (n_months > 1)
						item.setText (c++, avgfmt.format(monthInfo.amount / n_months));
					item.setText (c++, dcfmt.format(monthInfo.pct * 100));
				}
			}		
			// In the compact panel the Total column is packed and the Category column takes the
			// width left over.
			if (!full)
			{
				parent.layout();
				TableColumn[] tcs = tab.getColumns();
				tcs[2].pack();

				tcs[1].setWidth(tab.getSize().x - 2 * tab.getBorderWidth()
					- tcs[0].getWidth() - tab.getVerticalBar().getSize().x - tcs[2].getWidth() - 4);	// 4 found by trial and error
			}
		}
		parent.layout();
	}

	/**
	 * Checks exactly the year boxes within min..max inclusive and unchecks the rest, so 2022..2023
	 * leaves only those two checked.
	 */
	protected void ensure_years_selected(Config.Int min, Config.Int max)
	{
		for (int i = 0; i < years_chk.length; i++)
		{
			int y = (Integer)years_chk[i].getData("year");
			years_chk[i].setSelection(min.value <= y && y <= max.value);
		}
	}

	/**
	 * Runs the "All" checkbox logic with a null event, which flips the checkbox itself; the caller
	 * refreshes the view afterwards.
	 */
	public void selectALL_years()
	{
		select_all_or_one.widgetSelected(null);
	}

	/**
	 * Rebuilds the month jump links from month_stat, grouped into one row per year in the order
	 * months appear in the table.
	 */
	public void createJumpLinks()
	{
		Composite parent = jump_grp;
		Vector<MonthLine> ms = month_stat;

		clearComposite(parent, 0);
		String curr_year = "";
		Composite link_cmp = null;
		for (int i = 0; i < ms.size(); i++)
		{
			MonthLine item = ms.get(i);
			// The month tag is split into its first three characters and the text from the fifth
			// character on, the second of which groups the links by year.
			String month = item.tag.substring(0, 3);
			String year = item.tag.substring(4);

			// A new year row starts each time the year part changes; the previous row is packed
			// first.
			if (!curr_year.equals(year))
			{
				if (link_cmp != null) link_cmp.pack();
				link_cmp = new Composite(parent, SWT.NONE);
				link_cmp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				link_cmp.setLayout(new RowLayout());
				Label lbl = new Label(link_cmp, SWT.NONE);
				lbl.setText(year + ":");

				curr_year = year;
			}

			Link link = new Link(link_cmp, SWT.NONE);
			link.setText("<A>" + month + "</A>");
			link.setData("ml", item);
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					MonthLine item = (MonthLine)e.widget.getData("ml");
					table.setFocus();
					// Jumping scrolls the header to the top, selects it and refreshes the stats
					// for that month.
					table.setTopIndex(item.index);
					table.setSelection(item.index);
					updateMonthStats(false);
				}
			});
		}
		if (link_cmp != null) link_cmp.pack();
	}

	/**
	 * Years of the checked boxes, newest first. When none is checked, the newest box is checked as
	 * a side effect, so the result is never empty.
	 */
	int[] getFilterYears()
	{
		int count = 0;
		for (int i = 0; i < years_chk.length; i++)
			if (years_chk[i].getSelection())
				count++;
		if (count == 0)
		{
			years_chk[0].setSelection(true);
			count = 1;
		}

		int ids[] = new int[count];
		count = 0;
		for (int i = 0; i < years_chk.length; i++)
			if (years_chk[i].getSelection())
				ids[count++] = (Integer)years_chk[i].getData("year");
		return ids;
	}

	/**
	 * Draws row idx for the virtual table. The column counter advances in the same order as the
	 * columns built in createPage, so both must change together.
	 */
	void fillAccountItem(TableItem item, int idx)
	{
		DataItem dataItem = table_data.get(idx);
		// The balance column is filled only when no filter is set; filtered views show "-" there.
		boolean showBalance = filter_txt.getText().trim().length() == 0;

		TranLine trLine;
		MonthLine ml;
		SumLine sl;

		if (null != (trLine = dataItem.getTranLine()))
		{
			// Checked rows are bold with the filled dot; unchecked rows use the default font.
			item.setFont(dataItem.checked  ? table_bold_font : table_normal_font);
			item.setImage(0, dataItem.checked ? selectedDotImage : unselectedDotImage);
			int col = 0;
			item.setBackground(0, cfg.colorBackground.colorValue);
			col++;

			Transaction tr = trLine.tr;

			// The row takes its account's packed 0xRRGGBB colour, split into red, green and blue
			// bytes.
			item.setBackground(
					new Color(
							display,
							(int) (trLine.account.bg_color >> 16) & 0xFF,
							(int) (trLine.account.bg_color >> 8) & 0xFF,
							(int) trLine.account.bg_color & 0xFF));


			// "tr" and "db" are read by the double-click handler, the context menu and
			// updateMonthStats.
			item.setData("tr", tr);
			item.setData("db", trLine.account);

			item.setText (col, MiSWT.sdate(tr.date));
			col++;

			if (multiAccountMode)
			{
				item.setText (col, trLine.account.name);
				col++;
			}

			item.setText (col, tr.name); col++;
			item.setText (col, tr.memo); col++;
			item.setText (col, tr.note); col++;

			item.setBackground(col, cfg.colorBackground.colorValue);
			item.setImage (col, tr.category.image);
			col++;

			item.setText (col, tr.category.category);
			if (tr.category == Account.uncategorized)
				item.setForeground(col, cfg.colorUncategorized.colorValue);

			col++;

			// Several accounts: the amount is written only into the column of its own currency,
			// and the other currency columns are blanked.
			if (multiAccountMode)
			{
				for (int i = 0, n = currencies.size(); i < n; i++)
				{
					if (trLine.currencyIndex == i)
					{
						item.setText (col, dcfmt.format(tr.amount));
						if (tr.amount < 0) item.setForeground(col, cfg.colorNegativeAmount.colorValue);
					}
					else
						item.setText (col, "");

					col++;
				}
			}
			else
			{
				item.setText (col, dcfmt.format(tr.amount));
				if (tr.amount < 0) item.setForeground(col, cfg.colorNegativeAmount.colorValue);
				col++;

				// showBalance on the TranLine limits the balance to the first transaction of the
				// account's day.
				if (showBalance)
				{
					item.setText (col, trLine.showBalance ? dcfmt.format(trLine.balance) : "");
					if (trLine.balance < 0) item.setForeground(col, cfg.colorNegativeAmount.colorValue);
					col++;
				}
				else
				{
					item.setText (col, "-");
					col++;
				}
			}

			// The Dup? column gets the names of accounts whose duplicate rows were merged into
			// this one.
			if (trLine.dupped.length() != 0)
			{
				item.setText(col, trLine.dupped);
				col++;
			}
		}
		else if (null != (ml = dataItem.getMonthLine()))
		{
			// Month headers show their tag in column 1, in the header font with swapped colours,
			// and carry "ml" so selection can find their month.
			item.setBackground(0, cfg.colorBackground.colorValue);
			item.setImage(0, dataItem.checked ? selectedDotImage : unselectedDotImage);

			int col = 1;
			item.setText(col, ml.tag);

			item.setBackground(cfg.colorMonthLineBackground.colorValue);
			item.setForeground(cfg.colorBackground.colorValue);
			item.setFont(cfg.fontHdr.fontValue);
			item.setData("tr", null);
			item.setData("ml", ml);
		}
		else if (null != (sl = dataItem.getSumLine()))
		{
			item.setGrayed(true);

			// The total label goes into the Category column, 6 or 7, and one amount follows per
			// currency.
			int col = multiAccountMode ? 7 : 6;

			item.setText (col, sl.tag);
			col++;
			for (int i = 0; i < sl.amount.length; i++)
			{
				item.setText (col, dcfmt.format(sl.amount[i]));
				if (sl.amount[i] < 0) item.setForeground(col, cfg.colorNegativeAmount.colorValue);
				col++;
			}
			item.setFont(cfg.fontHdr.fontValue);
			// Year totals are highlighted yellow, as in the HTML export.
			if (sl.tag.equals("Year Total:"))
				item.setBackground(cfg.yellow);

			item.setData("tr", null);
			item.setData("ml", null);
		}
	}

	/**
	 * True when every year in the account span is checked, which decides the first offer in the
	 * empty-search link.
	 */
	boolean isFullRangeSelected()
	{
		int[] years = getFilterYears();
		return max_date / 10000 - min_date / 10000 + 1 == years.length;
	}


	/**
	 * Rebuilds table_data, month_stat and year_stat by walking days from max_date back to
	 * min_date. Each matching transaction of each account is added under a month header, closed by
	 * Month Total and Year Total rows, with a grand total last. The status bar gets the monthly
	 * average.
	 */
	void selectAccountData()
	{
		// The start time is read here and the elapsed time computed at the end, but neither is
		// shown.
		long start_time = new Date().getTime();
		Filter f = new Filter(filter_txt.getText());
		int[] filter_years = getFilterYears();

		table_data.clear();
		month_stat.clear();
		year_stat.clear();

		// One day before min_date, so the loop, which steps back a day at a time, still admits min_date.
		SimpleCalendar min_date_scal = new SimpleCalendar(min_date);
		// The loop's lower bound; the loop runs while the current day is after it.
		min_date_scal.add(SimpleCalendar.DAY, -1);

		// Starts at the latest balance date of all shown accounts.
		SimpleCalendar curr_date_scal = new SimpleCalendar(max_date);

		int curr_date = 0, curr_year = 0;

		// totals are kept per currency, also for currencies used only by other accounts
		double monthTotals[] = null, yearTotals[] = null;
		// Grand totals have one slot per currency; firstMonthTotals keeps the newest month's
		// totals for the average.
		double grandTotals[] = new double[currencies.size()];
		double firstMonthTotals[] = new double[currencies.size()];
		int num_months_for_avg = 0;
		boolean found_dup = false;

		// Goes back one day per step, newest first, so table rows run from newest to oldest.
		for (; curr_date_scal.after(min_date_scal); curr_date_scal.add(SimpleCalendar.DAY, -1))	//	goes in REVERSE order
		{

			boolean filter_year_found = false;
			for (int i = 0; i < filter_years.length; i++)
				if (curr_date_scal.getYear() == filter_years[i])
				{
					filter_year_found = true;
					break;
				}

			// A year that isn't checked is skipped whole: the date jumps to January 1 of that
			// year, and the step then moves to December 31 of the year before.
			if (!filter_year_found)
			{
				curr_date_scal.set(curr_date_scal.getYear(), 0, 1);
				continue;
			}

			for (Account db : accounts)
			{
				AccountDay accountDay;
				if ((accountDay = db.getDay(curr_date_scal)) != null && accountDay.hasTransactions())
				{
					// With one account an empty account name is handed to the filter.
					String acc_name = accounts.size() == 1 ? "" : db.name;
					// Index of the account's currency in currencies, used for the totals arrays
					// and the currency columns.
					int currencyIndex = currencies.indexOf(db.currency);
					// True until the first shown transaction of this account's day, which alone
					// displays the day's balance.
					boolean no_show_balance_check = true;

					for (Iterator<Transaction> iterator = accountDay.transactionIterator(); iterator.hasNext(); )
					{
						Transaction transaction = iterator.next();

						if (!f.isMatch(acc_name, transaction))
							continue;

						// A new month header is created only when a matching transaction first
						// appears in a new month, so months without matches get no header.
						if (curr_date != curr_date_scal.getDate() / 100)
						{
							// Counts months that had at least one matching transaction, for the
							// monthly average.
							num_months_for_avg++;
							if (curr_date != 0)
							{
								// the month being closed is the first (most recent) one
								if (num_months_for_avg == 2 && monthTotals != null)
									System.arraycopy(monthTotals, 0, firstMonthTotals, 0, monthTotals.length);

								table_data.add(new DataItem(new SumLine("Month Total:", monthTotals, curr_date * 100)));
								monthTotals = null;

								// When the year also changes, the closing year gets a year_stat
								// entry and its Year Total row after the Month Total.
								if (curr_year != 0 && curr_year != curr_date_scal.getYear())
								{
									MonthLine ly = new MonthLine(curr_year, null, table_data.size(), yearTotals);
									year_stat.add(ly);
									table_data.add(new DataItem(new SumLine("Year Total:", yearTotals, curr_date * 100)));

									yearTotals = null;
								}
							}


							int startDate = curr_date_scal.getDate() / 100;
							curr_date = startDate;
							curr_year = curr_date_scal.getYear();

							// The header stores the position it is inserted at, which jump links
							// use to scroll to it.
							MonthLine ml = new MonthLine(transaction.date, MiSWT.sdate(transaction.date).substring(3), table_data.size(), monthTotals);
							month_stat.add(ml);
							table_data.add(new DataItem(ml));
						}

						// Duplicates are dropped after the header is placed, so they never enter
						// any totals.
						if (isDuplicate(transaction))
						{
							found_dup = true;
							continue;
						}
						// Each shown transaction takes the balance of its account's day.
						TranLine tl = new TranLine();
						tl.account = db;
						tl.balance = accountDay.balance;
						tl.currencyIndex = currencyIndex;
						tl.showBalance = no_show_balance_check;
						tl.tr = transaction;
						table_data.add(new DataItem(tl));

						no_show_balance_check = false;

						// The month and year arrays are created lazily, so they stay null until a
						// transaction is counted after being reset.
						if (monthTotals == null) monthTotals = new double[currencies.size()];
						monthTotals[currencyIndex] += transaction.amount;
						if (yearTotals == null) yearTotals = new double[currencies.size()];
						yearTotals[currencyIndex] += transaction.amount;
						grandTotals[currencyIndex] += transaction.amount;
					}
				}
			}
		}


		// After the loop, the oldest month and year are closed the same way as during the walk.
		if (monthTotals != null)
			table_data.add(new DataItem(new SumLine("Month Total:", monthTotals, curr_date * 100)));

		if (yearTotals != null)
		{
			MonthLine ly = new MonthLine(curr_year, null, table_data.size(), yearTotals);
			year_stat.add(ly);
			table_data.add(new DataItem(new SumLine("Year Total:", yearTotals, curr_date * 100)));
		}

		// A grand Total row is added only when any row exists, so an empty result shows nothing.
		if (table_data.size() > 0)
			table_data.add(new DataItem(new SumLine("Total:", grandTotals, 0)));

		long end_time = new Date().getTime() - start_time;
		String stat = "";

		// The average leaves out the newest month. Example with months -100, -200 and -300 (newest
		// first): (-600 - -100) / 2 = -250.
		if (num_months_for_avg > 1)
		{
			stat += "Monthly Average (not including the last month):";
			num_months_for_avg--;   // to exclude the last month
			for (int i = 0; i < currencies.size(); i++)
			{
				// Each currency's average is followed by its code.
				stat += " " + dcfmt.format((grandTotals[i] - firstMonthTotals[i]) / num_months_for_avg) + currencies.get(i);
			}
		}
		// The status notes when duplicates were merged.
		status.setText(stat + (found_dup ? " (dups removed)" : ""));
	}

	/**
	 * Looks back through rows already added for the same day. A transaction from another account
	 * with the same amount, memo and name is a duplicate: the kept row records this account's name
	 * and the transaction is skipped. The scan stops at the first transaction row of another date.
	 */
	private boolean isDuplicate(Transaction transaction)
	{
		for (int j = table_data.size() - 1; j >= 0; j--)
		{
			TranLine line = table_data.get(j).getTranLine();
			if (line != null)
			{
				Transaction item = line.tr;
				// Rows are added day by day, so reaching a transaction of another date means no
				// same-day rows remain.
				if (line.tr.date != transaction.date) return false;
				// A match within the same account is never treated as a duplicate.
				if (item.account != transaction.account)
				{
					if (item.amount == transaction.amount
							&& item.memo.equals(transaction.memo)
							&& item.name.equals(transaction.name))
					{
						line.dupped += transaction.account.name + " ";
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Re-runs category matching for every shown account, then rebuilds the table and the stats so
	 * new categories show at once.
	 */
	public void recategorize()
	{
		for (Account db : accounts)
			db.categorize(Viewer.categories);
		updateView();
		updateMonthStats(true);
	}

	/**
	 * Builds, for each category tag that matches the transaction, a submenu to delete or edit that
	 * tag, then, after a separator, one "Assign to" entry per matching category.
	 */
	private void createTagsMatchedSubmenu(final Transaction transaction, Menu parent)
	{
		Vector<Category.CatMatch> matches = Category.getMatches(transaction, Viewer.categories);
		for (Category.CatMatch cm : matches)
		{
			MenuItem mi = new MenuItem(parent, SWT.CASCADE);
			String txt = cm.cat.category + ": '" + cm.matchedTag + "'";

			mi.setText(txt.replaceAll("&", "&&"));
			Menu submenu = new Menu(mi);
			mi.setMenu(submenu);

			MenuItem mi2 = new MenuItem(submenu, SWT.PUSH);
			mi2.setText("Delete this tag");
			mi2.setData("cat", cm.cat);
			mi2.setData("tag", cm.matchedTag);
			mi2.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					((Category)e.widget.getData("cat")).removeTag((String)e.widget.getData("tag"));
					Viewer.saveCategories();
					recategorize();
				}
			});

			mi2 = new MenuItem(submenu, SWT.PUSH);
			mi2.setText("Edit this tag");
			mi2.setData("cat", cm.cat);
			mi2.setData("tag", cm.matchedTag);
			mi2.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Category category = (Category)e.widget.getData("cat");
					String tag = (String)e.widget.getData("tag");

					if (new CategoryEditor(parent_page.getShell()).open(Viewer.categories, category.category, tag))
					{
						Viewer.saveCategories();
						recategorize();
					}
				}
			});
		}
		// The "Assign to" entries pin the transaction to one category.
		new MenuItem(parent, SWT.SEPARATOR);

		for (Category.CatMatch cm : matches)
		{
			MenuItem mi = new MenuItem(parent, SWT.CASCADE);
			String txt = "Assign to: " + cm.cat.category;
			mi.setText(txt);
			mi.setData(Category.class.getName(), cm.cat);
			mi.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Category cat = (Category)e.widget.getData(Category.class.getName());

					// The "=" + id tag pins one transaction. It is first removed from all
					// categories so the transaction is pinned to at most one.
					String tag = "=" + transaction.ofx_uniq_id;
					Category.removeTag(Viewer.categories, tag);
					cat.addTag(tag);

					Viewer.saveCategories();
					recategorize();

					super.widgetSelected(e);
				}
			});
		}
	}

	/**
	 * Converts row indexes into TransItems for the stats; non-transaction rows are skipped.
	 */
	private String getSelectionStats(int idx[], Vector<AccSum> acc_sums, Vector<CurSum> cur_sums)
	{
		Vector<TransItem> sel = new Vector<>(idx.length);
		for (int i : idx)
		{
			TranLine trLine = table_data.get(i).getTranLine();
			if (trLine != null)
			{
				TransItem item = new TransItem();
				item.tr    = trLine.tr;
				item.index = i;
				item.currencyIndex = trLine.currencyIndex;

				sel.add(item);
			}
		}
		return getSelectionStats(sel, acc_sums, cur_sums);
	}

	/**
	 * Per-account totals: the net amount, the sum of positives in, and the sum of the rest out.
	 */
	public static class AccSum
	{
		Account acc;
		double amount;
		double in;
		double out;
	}

	public static class CurSum
	{
		String currency;
		double amount;
		double in;
		double out;
	}


	/**
	 * Sums the given transactions per account and per currency into fresh objects, appending them
	 * to the given vectors when these are non-null. It returns a one-line summary for the status
	 * bar.
	 */
	private String getSelectionStats(Vector<TransItem> sel, Vector<AccSum> acc_sums, Vector<CurSum> cur_sums)
	{

		AccSum acc[] = new AccSum[accounts.size()];

		for (int i = 0; i < acc.length; i++)
		{
			acc[i] = new AccSum();
			acc[i].acc = accounts.get(i);
			if (acc_sums != null)
				acc_sums.add(acc[i]);
		}

		CurSum cur[] = new CurSum[currencies.size()];

		for (int i = 0; i < cur.length; i++)
		{
			cur[i] = new CurSum();
			cur[i].currency = currencies.get(i);
			if (cur_sums != null)
				cur_sums.add(cur[i]);
		}

		for (TransItem si : sel)
		{
			Transaction tr = si.tr;
			// Every transaction's account must be among the shown accounts, since its index picks
			// the bucket.
			AccSum acc_sum = acc[accounts.indexOf(tr.account)];
			CurSum cur_sum = cur[si.currencyIndex];

			acc_sum.amount += tr.amount;
			cur_sum.amount += tr.amount;

			// Positive amounts go to in; zero and negative ones go to out, where zero adds
			// nothing.
			if (tr.amount > 0)
			{
				acc_sum.in += tr.amount;
				cur_sum.in += tr.amount;
			}
			else
			{
				acc_sum.out += tr.amount;
				cur_sum.out += tr.amount;
			}
		}

		String stats = "";

		stats += "Totals: ";
		for (CurSum cs : cur)
		{
			// Example entry: "CAD: -50.00 (100.00/-150.00), " for 100 in and 150 out.
			if (cs.amount != 0 | cs.in != 0 | cs.out != 0)
				stats += String.format("%s: %.2f (%.2f/%.2f), ",
					cs.currency, cs.amount, cs.in, cs.out);
		}
		// Account entries print the name, the net amount with its currency code, then in and out.
		for (AccSum acs : acc)
		{
			if (acs.amount != 0 || acs.in != 0 || acs.out != 0)
				stats += String.format("'%s': %.2f%s (%.2f/%.2f), ",
						acs.acc.name, acs.amount, acs.acc.currency,  acs.in, acs.out);
		}

		return stats;
	}

	/**
	 * Cached flag telling whether any row is checked, read when building the context menu.
	 */
	private boolean isSelection = false;

	/**
	 * Refreshes isSelection and the status bar from the checked rows; with none checked the status
	 * is cleared.
	 */
	private void updateSelectionInfo()
	{
		Vector<TransItem> sel = getCheckedOnly();
		isSelection = (sel != null);

		if (sel != null)
		{
			String stats = getSelectionStats(sel, null, null);
			status.setText(sel.size() + " transactions: " + stats);
		}
		else
			status.setText("");
	}

	/**
	 * Stores the trimmed note on every transaction that differs, marks its account modified and
	 * re-runs category matching for it. The note is also recorded in Viewer's note list, and the
	 * stats are refreshed when Category.setCategory returns true.
	 */
	private void changeNotes(Vector<Transaction> transactions, String notes)
	{
		notes = notes.trim();
		Viewer.addNote(notes);

		for (Transaction tran : transactions)
		{
			// Transactions that already carry this note are left untouched.
			if (! tran.note.equals(notes))
			{
				tran.note = notes;
				tran.account.modified = true;
				if (Category.setCategory(tran, Viewer.categories))
					updateMonthStats(true);
			}
		}
	}

	/**
	 * Prompts for a filter, starting from the last one used, and checks or unchecks the matching
	 * rows. Each new filter is added to Viewer.selFilters.
	 */
	private void select_unselect(boolean plus)
	{
		final Prompt prompt = new Prompt(
				shell,
				null,
				plus ? "Selecting" : "Unselecting",
				"Selection filter:",
				"Same as the main filter. " + FILTER_HELP_TEXT,
				select_filter, Prompt.PROMPT_SELECTION);
		prompt.setSelectionList(Viewer.selFilters);

		String filter_txt = prompt.open();
		if (filter_txt != null)
		{
			// The entered filter is remembered for the next prompt.
			select_filter = filter_txt;
			do_filter_selection(filter_txt, plus);
			if (!Viewer.selFilters.contains(filter_txt))
				Viewer.selFilters.add(filter_txt);
		}
	}

	/**
	 * Pins the transactions to a category through "=" + id tags, creating the category after a
	 * name prompt when none is found. For a single transaction already pinned to it, the user may
	 * remove that pin instead. It returns false only when the new-category prompt is cancelled or
	 * left blank.
	 */
	private boolean assignCategory(Vector<TransItem> sel, String cat)
	{
		Transaction t = sel.get(0).tr;
		Category category = Category.getCategory(Viewer.categories, cat);

		if (category == null)
		{
			String txt = new Prompt(
					parent_page.getShell(),
					null,
					"New category",
					"Enter a new category for these transactions",
					null,
					"", 0)
			.open();

			if (txt == null || txt.trim().length() == 0)
				return false;
			category = new Category(txt, null, null, null);
			Viewer.categories.add(category);
		}
		// A single transaction already pinned here offers removal; the method returns true whether
		// or not the user agrees.
		if (sel.size() == 1 && category.hasTag("=" + t.ofx_uniq_id))
		{
			// ask to delete the tag
			if (true == MiSWT.confirmYesNo(
					parent_page.getShell(),
					"This transaction is already assigned to this category.\n" +
					"Do you want to remove this transaction from this category?"))
			{
				category.removeTag("=" + t.ofx_uniq_id);
				Viewer.saveCategories();
				recategorize();
			}
			return true;
		}

		// Old pins are removed from all categories before new ones are added, so each transaction
		// ends up pinned to one category.
		for (TransItem ti : sel)
			Category.removeTag(Viewer.categories, "=" + ti.tr.ofx_uniq_id);

		for (TransItem ti : sel)
			category.addTag("=" + ti.tr.ofx_uniq_id);
		Viewer.saveCategories();
		recategorize();
		return true;
	}

	/**
	 * Asks for today's balance until the entry evaluates without error or the prompt is cancelled,
	 * which returns null. The text may be an expression evaluated by Calculator.
	 */
	public static Double inputBalance(Shell shell, double balance)
	{
		String txt = null;
		while (true)
		{
			// Two decimals with no grouping, so 1234.5 is offered as "1234.50".
			DecimalFormat fmt = new DecimalFormat("#.00");
			txt = new Prompt(
					shell,
					null,
					"Adjust Balance",
					"Enter today's balance:",
					null,
					txt != null ? txt : fmt.format(balance), 0)
			.open();

			// Cancelling returns null at any round.
			if (txt == null) return null;
			try
			{
				// On an invalid entry the error is shown and the prompt reopens with the user's
				// text, not the original balance.
				return Calculator.calculate(txt, 0.0, 0.0);
			} catch (Exception e1)
			{
				MiSWT.showError("Invalid number: " + txt + "\n " + e1.getMessage());
			}
		}
	}
}
