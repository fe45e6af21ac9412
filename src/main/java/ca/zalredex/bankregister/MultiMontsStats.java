/*
 * Shows a modal dialog of statistics over a chosen range of months across all accounts. open
 * derives the full month range from the accounts and builds a header with two clickable month
 * labels whose widget data holds the chosen start and end months. It fills the body pane through
 * updateStatsPane, which hands the range to AccountViewer.fillStats. Each label gets a pop-up menu
 * from createStatStartEndMenu; picking an item updates the labels and refreshes the pane. open
 * runs its own event loop and returns only once the dialog is disposed, after its bounds are saved
 * to the config.
 */
package ca.zalredex.bankregister;

import ca.zalredex.helpers.MiSWT;
import ca.zalredex.helpers.SimpleCalendar;

import java.text.SimpleDateFormat;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MultiMontsStats {
	
	private static final String TAG_SOURCE_LABEL = "sourceLabel";
	private static final String TAG_ONE_YEAR_ONLY = "onlyYear";

	/**
	 * Body pane that updateStatsPane empties and refills; open creates it before the first update.
	 */
	private Composite stat_sv;
	private AccountViewer accView;
	
	private Shell parent ;
	private OFXConfig config;

	public MultiMontsStats(Shell p_parent, AccountViewer viewer, OFXConfig p_config) {
		parent = p_parent;
		accView = viewer;
		config = p_config;
	}
	
	public void open (SimpleCalendar currentDate){
		// The sentinels start past any real date on each side, so the first account replaces them.
		// The range is then widened to whole months, from day one of the earliest month to the
		// last day of the latest.
		int sd = 99990101, ld = 10000101;
		for (Account acc : accView.accounts) {
			if (acc.min_date < sd) sd = acc.min_date;
			if (acc.max_date > ld) ld = acc.max_date;
		}
		final SimpleCalendar stats_min_month = new SimpleCalendar(sd).setDayOne();
		final SimpleCalendar stats_max_month = new SimpleCalendar(ld).setDayLast();

		final SimpleDateFormat labelDateFormat = new SimpleDateFormat("MMM, yyyy");
		
		// Modal to the parent; the icon image is disposed with the shell because SWT images hold
		// native resources.
		final Shell r = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		r.setImage(new Image(parent.getDisplay(), "icons/det.bmp"));
		r.addDisposeListener(e -> r.getImage().dispose());
		r.setText("Multi Months Stats");
		{ // background color
			Color c = r.getBackground();
			r.setBackground(c);
		}
		GridLayout gl = new GridLayout();
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		r.setLayout(gl);

		Composite header_row = new Composite(r, SWT.NONE);
		header_row.setLayout(new GridLayout(6, false));
		header_row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header_row.setBackground(r.getBackground());

		final int headerFontHeight = 2;
		Font myFont = MiSWT.getBiggerFont(headerFontHeight,SWT.NONE);
		Label lbl = new Label(header_row, SWT.NONE);
		lbl.setBackground(r.getBackground());
		lbl.setFont(myFont);
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		lbl.setText("Stats from:");

		Vector<SimpleCalendar> v_months = new Vector<SimpleCalendar>();
		SimpleCalendar month = new SimpleCalendar(stats_min_month);
		// One entry per month from the first to the last month with data, each a separate copy so
		// later adds on month leave stored entries unchanged.
		while (month.inRange(stats_min_month, stats_max_month)){
			v_months.add(new SimpleCalendar(month));
			month.add(SimpleCalendar.MONTH, 1);
		}
		final SimpleCalendar[] months = v_months.toArray(new SimpleCalendar[v_months.size()]);
		// Both labels start on the month of currentDate, a one-month range that matches the
		// initial "( 1m )" text.
		SimpleCalendar smonth = new SimpleCalendar(currentDate).setDayOne();

		final Label sts_month = new Label(header_row, SWT.NONE);
		sts_month.setText(labelDateFormat.format(smonth.getTime()));
		sts_month.setFont(myFont);
		// This width hint, from the start label's text plus 5 pixels, is given to both labels, so
		// their laid-out width does not follow the length of later month names.
		int hint = sts_month.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		hint += 5;

		GridData gdstsm = new GridData();
		gdstsm.widthHint = hint;
		sts_month.setLayoutData(gdstsm);

		sts_month.setBackground(r.getBackground());
		sts_month.setForeground(config.colorLinkColor.colorValue);
		// Underline
		sts_month.addPaintListener(lbl_underline);

		Label lbl_to = new Label(header_row, SWT.NONE);
		lbl_to.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		lbl_to.setBackground(r.getBackground());
		lbl_to.setFont(myFont);
		lbl_to.setText("to the End of:");


		final Label eds_month = new Label(header_row, SWT.NONE);
		eds_month.setBackground(r.getBackground());
		eds_month.setText(labelDateFormat.format(smonth.getTime()));
		eds_month.setForeground(config.colorLinkColor.colorValue);
		eds_month.setFont(myFont);
		
		eds_month.addPaintListener(lbl_underline);
		GridData gdedsm = new GridData();
		gdedsm.widthHint = hint;
		eds_month.setLayoutData(gdedsm);
		sts_month.setData(smonth);
		eds_month.setData(smonth);
		
		final Label lbl_num_monts = new Label(header_row, SWT.NONE);
		lbl_num_monts.setText("( 1m )");
		lbl_num_monts.setFont(myFont);
		lbl_num_monts.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		lbl_num_monts.setBackground(r.getBackground());
		{
			SelectionAdapter months_clicked = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Each menu item carries its month as plain data and the label it belongs to;
					// "Only <year>" items also carry an extra marker.
					Label lbl_target = (Label) e.widget.getData(TAG_SOURCE_LABEL);
					SimpleCalendar mt = (SimpleCalendar) e.widget.getData();
					boolean isOnlyYear = e.widget.getData(TAG_ONE_YEAR_ONLY) != null;
					// Redraw is paused on both labels so their new text and the refreshed pane
					// show together.
					sts_month.setRedraw(false);
					eds_month.setRedraw(false);
					if (isOnlyYear){
						sts_month.setText(labelDateFormat.format(mt.getTime()));
						sts_month.setData(mt);
						// The end is December of the chosen year, and never past the last month
						// with data. A new SimpleCalendar is used so the menu item's month is left
						// as is.
						mt = new SimpleCalendar(mt).set(SimpleCalendar.MONTH, 11);
						if (mt.gt(stats_max_month)) mt.set(stats_max_month);
						eds_month.setText(labelDateFormat.format(mt.getTime()));
						eds_month.setData(mt);
					} else {
						lbl_target.setText(labelDateFormat.format(mt.getTime()));
						lbl_target.setData(mt);
					}
					updateStatsPane(labelDateFormat, sts_month, eds_month, lbl_num_monts);
					stat_sv.setFocus();
					sts_month.setRedraw(true);
					eds_month.setRedraw(true);
				}
			};
			// Each label gets its own menu built from the same months and listener; the mouse
			// listener opens it on a plain press, not only on a right click.
			sts_month.setMenu(createStatStartEndMenu(r, months, months_clicked, sts_month));
			MouseAdapter btnlisten = new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					((Label)e.widget).getMenu().setVisible(true);
				}
			};
			sts_month.addMouseListener(btnlisten);		
			eds_month.setMenu(createStatStartEndMenu(r, months, months_clicked, eds_month));
			eds_month.addMouseListener(btnlisten);
		}

		stat_sv = new Composite(r, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		GridLayout gl_stat_sv = new GridLayout(1, false);
		gl_stat_sv.marginHeight = 0;
		gl_stat_sv.marginWidth = 0;
		gl_stat_sv.marginLeft = 0;
		gl_stat_sv.marginRight = 0;
		gl_stat_sv.marginBottom = 0;
		gl_stat_sv.verticalSpacing = 2;
		gl_stat_sv.horizontalSpacing = 0;
		stat_sv.setLayoutData(new GridData(GridData.FILL_BOTH));
		stat_sv.setLayout(gl_stat_sv);
		updateStatsPane(labelDateFormat, sts_month, eds_month, lbl_num_monts);
		
		Composite c_footer_row = new Composite(r, SWT.NONE);
		c_footer_row.setLayout(new GridLayout(2,false));
		c_footer_row.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		Label lblOBS = new Label(c_footer_row, SWT.NONE);
		lblOBS.setForeground(config.colorHintText.colorValue);
		lblOBS.setText("Double click on a category to filter in the register");
		lblOBS.setFont(MiSWT.getBiggerFont(0,2));

		final Button btnClose = new Button(c_footer_row, SWT.PUSH);
		btnClose.setText("Cancel");
		btnClose.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
		btnClose.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) { r.dispose(); }});

		// Size comes from the pane's preferred size first, then the shell's plus 20 pixels of
		// width. Saved width, height and position replace these unless they are -1, and
		// fixShellLocation gives the final location.
		Point pref = stat_sv.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		stat_sv.setSize(pref);
		pref = r.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		pref.x += 20;
		if (config.stats_width.value != -1) pref.x = config.stats_width.value;
		if (config.stats_height.value != -1) pref.y = config.stats_height.value;
		Display d = parent.getDisplay();
		Point loc = MiSWT.centerLoc(pref);
		
		if (config.stats_pos_x.value != -1) loc.x = config.stats_pos_x.value;
		if (config.stats_pos_y.value != -1) loc.y = config.stats_pos_y.value;
		
		loc = MiSWT.fixShellLocation(d, pref, loc);
		r.setLocation(loc);
		r.setSize(pref);
		r.setVisible(true);
		stat_sv.setFocus();
		
		// Bounds are saved on close so the next open can restore them.
		r.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				Rectangle bounds = r.getBounds();
				config.stats_pos_x.value=bounds.x;
				config.stats_pos_y.value=bounds.y;
				config.stats_width.value = bounds.width;
				config.stats_height.value = bounds.height;
			}
		});

		// Blocks the caller until the dialog closes.
		while (!r.isDisposed()) {
			if (!d.readAndDispatch()) d.sleep();
		}
	}

	/**
	 * Reads the range from the two labels' data and swaps the ends if the start is after the end.
	 * It then sets the months-count label, disposes the pane's children and lets fillStats rebuild
	 * them.
	 */
	private void updateStatsPane(final SimpleDateFormat labelDateFormat, final Label sts_month, final Label eds_month, final Label lbl_num_monts) {
		SimpleCalendar sd = (SimpleCalendar) sts_month.getData();
		SimpleCalendar ld = (SimpleCalendar) eds_month.getData();

		if (sd.after(ld)){
			SimpleCalendar tmp = ld;
			ld = sd;
			sd = tmp;
			sts_month.setText(labelDateFormat.format(sd.getTime()));
			eds_month.setText(labelDateFormat.format(ld.getTime()));
		}
		sts_month.setData(sd);
		eds_month.setData(ld);
		// The end is moved to day one of the month after it, so the end month lies inside the
		// counted span.
		int num_monts = SimpleCalendar.getMonthsDiff(sd, new SimpleCalendar(ld).set(SimpleCalendar.DAY_OF_MONTH, 1).add(SimpleCalendar.MONTH, 1));
		int m = num_monts % 12,
				y = num_monts / 12;
		// With num_monts 15, m is 3 and y is 1, giving "( 1y 3m )"; exactly 12 gives "( 1y )".
		lbl_num_monts.setText("( " + (y == 0 ? "" : y + "y ") + (m > 0 ? m+"m " : "") +")");
		// Re-layout because the count text can change width.
		lbl_num_monts.getParent().layout();
		Control[] children = stat_sv.getChildren();
		for (int i = 0; i < children.length; i++) children[i].dispose();
		accView.fillStats(sd.getDate(), num_monts, stat_sv, true);
	}


	/**
	 * Builds the pop-up for one label. Months of the current year go directly in the top menu,
	 * labelled "year, Month" and fenced by separators; every other year gets a cascade submenu
	 * named by the year. Each year group opens with an "Only <year>" item holding that year's
	 * first month in range, followed by a separator.
	 */
	private Menu createStatStartEndMenu(Shell shell, SimpleCalendar[] months,
			SelectionAdapter months_clicked, Label lbl_target) {
		Menu menu = new Menu(shell, SWT.POP_UP);
		int prev_year = -1;
		Menu currentMenu = null;
		int r = new SimpleCalendar().getYear();
		final SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMMMMM");

		for (int i = 0; i < months.length; i++) {
			if (prev_year != months[i].getYear()) {
				
				// Closes off the current-year block with a separator when a later year follows it.
				if (prev_year == r && menu.getItemCount() > 0){
					new MenuItem(menu, SWT.SEPARATOR);
				}

				prev_year = months[i].getYear();
				if (prev_year == r){
					if (menu.getItemCount() > 0){
						new MenuItem(menu, SWT.SEPARATOR);
					}
					currentMenu = menu;
				} else {
					// hierarchical menu
					MenuItem sub_year = new MenuItem(menu, SWT.CASCADE);
					sub_year.setText("" + prev_year);
					currentMenu = new Menu(menu);
					sub_year.setMenu(currentMenu);
				}

				MenuItem nmi = new MenuItem(currentMenu, SWT.PUSH);
				nmi.setText("Only " + prev_year);
				nmi.setData(months[i]);
				nmi.setData(TAG_ONE_YEAR_ONLY,"yes");
				nmi.setData(TAG_SOURCE_LABEL,lbl_target);
				nmi.addSelectionListener(months_clicked);
				new MenuItem(currentMenu, SWT.SEPARATOR);
			}
			MenuItem nmi = new MenuItem(currentMenu, SWT.PUSH);

			String s = df.format(months[i].getTime());
			nmi.setText((prev_year == r ? r + ", " : "") + s);
			nmi.setData(months[i]);
			nmi.setData(TAG_SOURCE_LABEL,lbl_target);
			nmi.addSelectionListener(months_clicked);
			// The current calendar month is marked with ">> ".
			if (months[i].getYM() == (new SimpleCalendar()).getYM()){
				nmi.setText(">> " + nmi.getText());
			}
		}
		return menu;
	}

	/**
	 * Draws a line along the bottom pixel row in the link color so the month labels look like
	 * links.
	 */
	PaintListener lbl_underline = new PaintListener() {
		public void paintControl(PaintEvent e) {
			Label lb = (Label) e.widget;
			Point cz = lb.getSize();
			Color c = config.colorLinkColor.colorValue;
			e.gc.setForeground(c);
			e.gc.drawLine(0, cz.y - 1, cz.x, cz.y - 1);
		}
	};
}
