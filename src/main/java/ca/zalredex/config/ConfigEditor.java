/*
 * Builds a modal SWT dialog for editing the values of a Config, shown under collapsible group
 * headers, and runs its own event loop until the dialog closes. The constructor snapshots each
 * value's text into originals. open() builds a fixed filter panel, a scroller, one shared group
 * popup menu and a button bar. rebuildOpts() then disposes and recreates every editor row whenever
 * the filter, collapse state, errors or values change. Editor widgets write straight into their
 * ConfVal as the user types or picks, so Apply hands originals to config.apply and closes only
 * when that returns null, while Cancel or closing the window writes the snapshots back.
 */
package ca.zalredex.config;

import ca.zalredex.config.Config.ConfBool;
import ca.zalredex.config.Config.ConfColor;
import ca.zalredex.config.Config.ConfFont;
import ca.zalredex.config.Config.ConfGroup;
import ca.zalredex.config.Config.ConfInteger;
import ca.zalredex.config.Config.ConfString;
import ca.zalredex.config.Config.ConfVal;
import ca.zalredex.config.Config.StringType;
import ca.zalredex.helpers.GridDataBuilder;
import ca.zalredex.helpers.MiSWT;
import ca.zalredex.helpers.StyledTextStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The ConfigEditor class is used to edit or change the attributes of a Config.
 */
public class ConfigEditor {
	/**
	 * Field <code>GRP</code>
	 */
	private static final String GRP = "grp";
	/**
	 * Field <code>parent</code>
	 */
	private Shell parent;

	/**
	 * Field <code>config</code>
	 */
	private Config config;

	/**
	 * Field <code>flags</code>
	 */
	private int flags;

	/**
	 * Field <code>rc</code>
	 */
	private boolean rc = false;

	/**
	 * Field <code>title</code>
	 */
	private String title;

	/**
	 * Field <code>errors</code>
	 */
	Map<Config.ConfVal, String> errors = new HashMap<Config.ConfVal, String>();

	/**
	 * Field <code>opts</code>
	 */
	private Composite opts;

	/**
	 * Field <code>shell</code>
	 */
	private Shell shell;

	/**
	 * Field <code>collapsedImage</code>
	 */
	private static Image collapsedImage;

	/**
	 * Field <code>expandedImage</code>
	 */
	private static Image expandedImage;

	/**
	 * Field <code>menuImage</code>
	 */
	private static Image menuImage;

	/**
	 * Field <code>filter</code>
	 */
	private String filter = null;

	/**
	 * Method <code>getFilter</code>
	 *
	 * @return a String
	 */
	public String getFilter() { return this.filter; }

	/**
	 * Method <code>setFilter</code>
	 *
	 * @param str a String
	 */
	public void setFilter(String str) { this.filter = str; }

	/**
	 * Field <code>originals</code>
	 */
	private Map<Config.ConfVal, String> originals =
		new HashMap<Config.ConfVal, String>();

	/**
	 * Field <code>groupMenu</code>
	 */
	private Menu groupMenu;

	/**
	 * Field <code>restoreOriginals</code>
	 */
	private MenuItem restoreOriginals;

	/**
	 * Field <code>restoreDefaults</code>
	 */
	private MenuItem restoreDefaults;

	/**
	 * Field <code>increaseFonts</code>
	 */
	private MenuItem increaseFonts;

	/**
	 * Field <code>decreaseFonts</code>
	 */
	private MenuItem decreaseFonts;

	// ------------------------------------------------------------------------

	/**
	 * This allows all groups to be expanded or collapsed.
	 *
	 * A group can also have its fonts increased, decreased, or its values
	 * restored to their original or default values.
	 */
	private SelectionAdapter groupMenu_sa = new SelectionAdapter() {
		// Only the two expand/collapse items carry a Boolean as widget data, so a non-null Boolean
		// means a bulk expand or collapse. The other items are told apart by identity against the
		// stored MenuItem fields, and every branch ends in rebuildOpts so the panel shows the
		// changed values or collapse state.
		@Override
		public void widgetSelected(SelectionEvent event) {
			Boolean b = (Boolean)event.widget.getData();
			if (b != null) {
				for (Iterator<ConfGroup> it = config.groups.iterator(); 
									it.hasNext();) {
					ConfGroup grp = it.next();
					// The data is true for "Expand all", so collapsed takes its negation; for
					// example, Collapse all stores false and sets every group's collapsed to true.
					grp.collapsed = !b;
				}
			}
			else if (event.widget == restoreDefaults) {
				// The group was stored on the menu under GRP by the header or menu icon that
				// opened it, so only that group is affected.
				ConfGroup grp = (ConfGroup)groupMenu.getData(GRP);
				config.restoreDefaultConfVals(grp);
			}
			else if (event.widget == restoreOriginals) {
				ConfGroup grp = (ConfGroup)groupMenu.getData(GRP);
				// Walks the whole snapshot but writes back only entries whose confGroup is the
				// target group, using the text captured in the constructor.
				for (Iterator<ConfVal> it = originals.keySet().iterator();
							it.hasNext();) {
					ConfVal cv = it.next();
					if (grp == cv.confGroup)
						cv.setValue(originals.get(cv));
				}
			}
			else if (event.widget == increaseFonts ||
						event.widget == decreaseFonts) {
				ConfGroup grp = (ConfGroup)groupMenu.getData(GRP);
				Map<Config.ConfVal, String> mtt = config.getGroupConfVals(grp);
				// One size step per click; the sign chooses the direction passed to
				// MiSWT.changeFontSize.
				int step = (event.widget == increaseFonts ? 1 : -1);
				for (Iterator<ConfVal> it = mtt.keySet().iterator(); 
									it.hasNext();) {
					ConfVal cv = it.next();
					// Only font values change; values of other types in the group keep their
					// settings.
					if (cv instanceof ConfFont) {
						ConfFont cf = (ConfFont)cv;
						cf.fontValue = MiSWT.changeFontSize(cf.fontValue, step);
					}
				}
			}
			else
				System.err.println("Unknown widget!");
			rebuildOpts();
		}
	};

	/**
	 * Field <code>sc</code>
	 */
	private ScrolledComposite sc;

	// ------------------------------------------------------------------------

	// this remembers the original value of every config value in every
	// group, so that they can be restored later:

	/**
	 * Constructor <code>ConfigEditor</code>
	 *
	 * @param prnt a Shell
	 * @param cfg a Config
	 * @param title a String
	 * @param flags an int
	 */
	public ConfigEditor(Shell prnt, Config cfg, String title, int flags) {
		// Only stores the arguments and takes the snapshot; no widgets exist until open() is
		// called.
		this.parent = prnt;
		this.config = cfg;
		this.flags  = flags;
		this.title  = title;

		// The three icons are static, so they are loaded from these file paths by the first editor
		// and reused by every later instance.
		if (collapsedImage == null)
			collapsedImage = new Image(cfg.display, 
						"icons/settings-group-collapsed.png");

		if (expandedImage == null)
			expandedImage = new Image(cfg.display, 
						"icons/settings-group-expanded.png");

		if (menuImage == null)
			menuImage = new Image(cfg.display, 
						"icons/ic_pulldown_menu.png");

		// Records each value's toString text per group; open() and the restore-originals item
		// later pass these strings back to setValue, and Apply hands the map to config.apply.
		for (Iterator<ConfGroup> it = cfg.groups.iterator(); it.hasNext();) {
			ConfGroup grp = it.next();
			Map<Config.ConfVal, String> mtt = cfg.getGroupConfVals(grp);

			for (Iterator<ConfVal> kt = mtt.keySet().iterator(); kt.hasNext();) {
				ConfVal cv = kt.next();
				originals.put(cv, cv.toString());
			}
		}
	}

	/**
	 * Method <code>open</code>
	 *
	 * @return a boolean
	 */
	public boolean open() {
		// Application-modal, so the parent shell cannot be used while the nested event loop below
		// runs.
		shell = new Shell(parent, SWT.DIALOG_TRIM |
					SWT.APPLICATION_MODAL | SWT.RESIZE);

		shell.setText(title);
		// This icon is created anew for each dialog, so the dispose listener frees it together
		// with the shell.
		shell.setImage(new Image(config.display, "icons/settings-gear.png"));
		shell.addDisposeListener(e -> ((Shell) e.widget).getImage().dispose());

		{
			// Three columns: filter panel, vertical separator and scroller. The first two span two
			// rows, so the button bar added later falls into the third column under the scroller.
			GridLayout sgl = new GridLayout();
			sgl.numColumns = 3;
			sgl.makeColumnsEqualWidth = false;
			sgl.verticalSpacing   = 5;
			sgl.horizontalSpacing = 5;
			shell.setLayout(sgl);
		}

		// the filter row:
		if (true) {
			// this composite is on the left of the ScrollComposite so as
			// to be static in it own panel to enter a filter string:
			Composite opt = new Composite(shell, SWT.NONE);

			GridData fgd = new GridData(SWT.LEFT, SWT.TOP,
							false, true, 1, 2);
			opt.setLayoutData(fgd);
			opt.setLayout(new RowLayout(SWT.VERTICAL));

			Label lbl = new Label(opt, SWT.NONE);
			lbl.setText("Filter:");

			Text filterTxt = new Text(opt, SWT.SINGLE | SWT.BORDER);
			// A filter set with setFilter before open() appears here and is applied by the first
			// build.
			filterTxt.setText(filter != null ? filter : "");
			filterTxt.setToolTipText("Type a string to match -- " +
				"only matching elements will be shown.");

			filterTxt.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent mevt) {
					// Each keystroke stores the filter and rebuilds the whole option list, so
					// matching is live.
					ConfigEditor.this.filter = filterTxt.getText();
					rebuildOpts();
				}
			});

			// this keeps the filter field separate from the below scroller:
			Label sep = new Label(shell, SWT.SEPARATOR | SWT.VERTICAL);
			GridData sgd = new GridData(SWT.FILL, SWT.FILL,
										false, true, 1, 2);
			sep.setLayoutData(sgd);

		}

		this.sc = new ScrolledComposite(shell, SWT.V_SCROLL | SWT.H_SCROLL);  

		// Double buffering matters because this composite's children are thrown away and recreated
		// on every rebuild.
		this.opts = new Composite(sc, SWT.DOUBLE_BUFFERED);

		{
			GridLayout ogl = new GridLayout(2, false);
			opts.setLayout(ogl);
			ogl.verticalSpacing   = 2;
			ogl.horizontalSpacing = 2;
		}

		sc.setFocus();
		sc.setContent(opts);
		// Only horizontal expansion: the content width follows the viewport, while its height
		// comes from the minimum size set in rebuildOpts, giving vertical scrolling.
		sc.setExpandHorizontal(true);

		{
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			sc.setLayoutData(gd);
		}

		// A single popup menu serves every group header; the target group travels as menu data
		// under GRP.
		groupMenu = new Menu(shell, SWT.POP_UP);
		MenuItem mi = new MenuItem(groupMenu, SWT.PUSH);
		mi.setText("&Expand all");
		// The Boolean data marks this item and the next as expand/collapse items for groupMenu_sa.
		mi.setData(Boolean.valueOf(true));
		mi.addSelectionListener(groupMenu_sa);

		mi = new MenuItem(groupMenu, SWT.PUSH);
		mi.setText("&Collapse all");
		mi.setData(Boolean.valueOf(false));
		mi.addSelectionListener(groupMenu_sa);

		new MenuItem(groupMenu, SWT.SEPARATOR);

		restoreDefaults = new MenuItem(groupMenu, SWT.PUSH);
		restoreDefaults.setText("Restore group's defaults");
		restoreDefaults.addSelectionListener(groupMenu_sa);

		restoreOriginals = new MenuItem(groupMenu, SWT.PUSH);
		restoreOriginals.setText("Restore group's originals");
		restoreOriginals.addSelectionListener(groupMenu_sa);

		new MenuItem(groupMenu, SWT.SEPARATOR);

		increaseFonts = new MenuItem(groupMenu, SWT.PUSH);
		increaseFonts.setText("Increase all fonts");
		increaseFonts.addSelectionListener(groupMenu_sa);

		decreaseFonts = new MenuItem(groupMenu, SWT.PUSH);
		decreaseFonts.setText("Decrease all fonts");
		decreaseFonts.addSelectionListener(groupMenu_sa);

		groupMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent evt) {
				// Decided each time the menu appears: the font items are enabled only when
				// config.groupContains reports a ConfFont in the target group.
				ConfGroup grp = (ConfGroup)groupMenu.getData(GRP);
				boolean b = config.groupContains(grp, ConfFont.class);
				increaseFonts.setEnabled(b);
				decreaseFonts.setEnabled(b);
			}
			@Override public void menuHidden(MenuEvent evt) { }
		});

		// The first build must follow the creation of groupMenu, because each group header wires
		// its listeners to that menu.
		this.rebuildOpts();

		// bottom row:
		{
			Composite bbar = new Composite(shell, SWT.NONE);
			bbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			{
				GridLayout bgl = new GridLayout(5, false);
				bbar.setLayout(bgl);
			}

			// All three buttons get the width measured for this sample label, so they line up.
			Point bsize = MiSWT.getButtonDim(bbar, "--Defaults--");

			{
				Button defs = new Button(bbar, SWT.PUSH|SWT.CENTER);
				defs.setText("Defaults");
				// Only Defaults grabs the extra width, which pushes Apply and Cancel to the right.
				GridData dgd = new GridDataBuilder().wHint(bsize.x).hGrab(true).build();
				defs.setLayoutData(dgd);
				defs.setToolTipText("Set ALL values to their defaults.");
				defs.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						// Called without a group, unlike the menu item. originals is left
						// untouched, so Cancel can still revert to the values held when the editor
						// was constructed.
						config.restoreDefaultConfVals();
						rebuildOpts();
					}
				});
			}

			Button apply;
			{
				apply = new Button(bbar, SWT.PUSH|SWT.CENTER);
				apply.setText("Apply");
				GridData agd = new GridDataBuilder().wHint(bsize.x).build();
				apply.setLayoutData(agd);
				apply.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						// The returned per-value messages replace errors. A non-null result keeps
						// the dialog open and rebuilds, so each failing value is shown in red with
						// its group forced open.
						errors = config.apply(originals);
						if (errors != null) {
							rebuildOpts();
							return;
						}
						// rc is read after the event loop; true keeps the edits.
						rc = true;
						shell.dispose();
					}
				});
			}

			{
				Button cancel = new Button(bbar, SWT.PUSH|SWT.CENTER);
				cancel.setText("Cancel");
				GridData cgd = new GridDataBuilder().wHint(bsize.x).build();
				cancel.setLayoutData(cgd);
				cancel.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						shell.dispose();
					}
				});
			}

			// Pressing Enter triggers Apply.
			shell.setDefaultButton(apply);

			// The natural width is raised to at least 700 pixels and the height is fixed at 800,
			// because the scroller absorbs overflow; for example, a natural width of 540 becomes
			// 700.
			Point point = shell.computeSize(-1, -1);
			point.x = Math.max(700, point.x);
			point.y = 800;

			shell.setSize(point);

			shell.setLocation(MiSWT.centerLoc(shell.getParent(), point));
		}

		shell.setVisible(true);
		shell.setFocus();

		// Reset before the loop, so a dialog closed in any way other than a successful Apply
		// returns false.
		rc = false;

		// Nested event loop: open() blocks until Apply or Cancel disposes the shell or the user
		// closes the window.
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}

		// On cancel, every value is written back from its constructor-time snapshot, undoing live
		// widget edits, restored defaults and font steps.
		if (!rc) {
			for (Iterator<ConfVal> it = originals.keySet().iterator();
						it.hasNext();) {
				ConfVal cv = it.next();
				cv.setValue(originals.get(cv));
			}
		}

		return rc;
	}

	/**
	 * Method <code>setNoMargin</code>
	 *
	 * @param comp a Composite
	 */
	private void setNoMargin(Composite comp) {
		// Requires comp to already have a GridLayout, or the cast fails. Removing margins lets
		// nested row and cell composites line up with rows placed directly in opts.
		GridLayout sgl = (GridLayout)comp.getLayout();
		sgl.marginWidth  = 0;
		sgl.marginHeight = 0;
		sgl.verticalSpacing = 2;
	}

	/**
	 * Method <code>rebuildOpts</code>
	 *
	 * @scope private
	 */
	private void rebuildOpts() {
		// Rebuilds from scratch out of config, filter, errors and each group's collapsed flag. No
		// widget state survives between builds; only the ConfVal objects carry values.
		ScrolledComposite sc = (ScrolledComposite)opts.getParent();

		// this speeds up the entire process: we turn off ALL
		// redraw/recalculation for the "opts" composite, which includes all
		// child widgets as well:
		opts.setRedraw(false);

		// need rid rid of all of the children:
		Control[] ctls = opts.getChildren();
		// Disposing the old children also drops their listeners; edits are not lost because they
		// were already written into the ConfVal objects.
		for (int ii = 0; ii < ctls.length; ++ii)
			ctls[ii].dispose();

		// add warning label if filter is not null or empty: 
		if (null != filter && (0 != filter.trim().length())) {
			CLabel lab = new CLabel(opts, SWT.LEFT);
			lab.setText("Filtering is ON. Some options may not be shown!");
			lab.setBackground(opts.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			lab.setFont(MiSWT.getBiggerFont(3, SWT.BOLD));
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			gd.verticalIndent = 5;
			gd.minimumHeight  = MiSWT.getButtonDim(opts, "Wy").y;
			lab.setLayoutData(gd);
		}

		// Any group that holds a value with an error is forced open so its message is visible; the
		// loop's work sits in its update clause.
		for (Iterator<ConfVal> it = errors.keySet().iterator(); it.hasNext();
				it.next().confGroup.collapsed = false);

		// grow is the currently open shared row and cvv the value that opened it; they persist
		// across values so consecutive rowable values of one class share a row. bigBoy remembers
		// the first error marker so it can be scrolled to.
		Composite grow = null;
		ConfVal cvv = null;
		Label bigBoy = null;

		for (Iterator<ConfGroup> it = config.groups.iterator(); it.hasNext();) {
			ConfGroup grp = it.next();
		
			// get the options for this group:
			Map<Config.ConfVal, String> mtt = config.getGroupConfVals(grp);

			// apply filter and expansion and error display:
			if (null == filter || (0 == filter.trim().length()))
				;
			else {
				// Matching ignores case, since both the filter and the searched text are
				// upper-cased.
				String filt = filter.toUpperCase();

				for (Iterator<Map.Entry<ConfVal, String>> jt = mtt.entrySet().iterator();
							jt.hasNext();) {
					// A value with an error is always kept, so its message is never hidden. Any
					// other value survives only if the filter occurs in its tag, tool tip, value
					// text and comment joined together; for example, "font" matches a tag of
					// "Editor Font".
					ConfVal cv = jt.next().getKey();

					// need ERRORs to show!
					if (null != this.errors.get(cv)) 
						;
					// if the str is NOT a substr of the tag, tooltip, value
					// or comment, then remove it from the list:
					else if (!(cv.tag + cv.toolTipText + cv.toString() +
								cv.comment).toUpperCase().contains(filt))
						jt.remove();

					// Set for every value examined, removed or not, so while filtering, every
					// group that had any values is opened.
					grp.collapsed = false;
				}
			}

			// if nothing is in this group, just skip the group/header:
			if (mtt.size() == 0) {
				// Groups left empty by the filter produce no header at all.
				continue;
			}

			// our group header; a row of the group before it is never filled further:
			grow = null;
			// Resetting here stops the next group's values from being added to the previous
			// group's row.
			cvv  = null;
			{
				Composite grpLine = new Composite(opts, SWT.NONE);
				GridData   ggd    = new GridData(GridData.FILL_HORIZONTAL);

				ggd.horizontalSpan = 2;
				ggd.minimumHeight  = MiSWT.getButtonDim(opts, "Wy").y;
				// The gap above each header is three quarters of its minimum height; for example,
				// 20 pixels gives a 15-pixel indent.
				ggd.verticalIndent = ggd.minimumHeight * 3 / 4;

				grpLine.setLayoutData(ggd);
				// The strip, its label and its menu icon all use the same MiSWT.getDarkerColor
				// result at 0.90f, so the header reads as one band.
				grpLine.setBackground(
					MiSWT.getDarkerColor(opts.getBackground(), 0.90f));
				grpLine.setLayout(new GridLayout(2, false));

				CLabel lab = new CLabel(grpLine, SWT.LEFT);
				lab.setFont(MiSWT.getBiggerFont(3, SWT.BOLD));
				lab.setBackground(MiSWT.getDarkerColor(opts.getBackground(), 0.90f));
				// The icon is chosen from the state on each rebuild rather than switched in place.
				lab.setImage(grp.collapsed ? collapsedImage : expandedImage);
				lab.setText(grp.getDescription());

				GridData lgd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				lab.setLayoutData(lgd);

				// this goes on the far right and gets the same context menu
				// as a right click on the header:
				Label mlab = new Label(grpLine, SWT.NONE);
				mlab.setImage(menuImage);
				mlab.setBackground(MiSWT.getDarkerColor(opts.getBackground(), 0.90f));
				// Both the platform context-menu gesture and any mouse press on the icon open the
				// menu. The group is stored first, so the menu listener and groupMenu_sa act on
				// this header's group.
				mlab.addMenuDetectListener(evt -> {
					groupMenu.setData(GRP, grp);
					groupMenu.setVisible(true);
				});
				mlab.addMouseListener(MouseListener.mouseDownAdapter(evt -> {
					groupMenu.setData(GRP, grp);
					groupMenu.setVisible(true);
				}));

				lab.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent mevt) {
						// Button 3 opens the menu. Ctrl+click sets every group to the opposite of
						// this group's current state, and a plain click toggles only this group;
						// for example, Ctrl+click on an expanded header collapses all groups.
						if (mevt.button == 3) {
							groupMenu.setData(GRP, grp);
							groupMenu.setVisible(true);
						}
						else if ((mevt.stateMask & SWT.CTRL) == SWT.CTRL) {
							boolean b = !grp.collapsed;
		
							for (Iterator<ConfGroup> it = config.groups.iterator(); 
												it.hasNext();) {
								it.next().collapsed = b;
							}
						}
						else 
							grp.collapsed = !grp.collapsed;

						// Rebuilding shows the new state, because header icons and rows are only
						// created by rebuildOpts.
						rebuildOpts();
					}
				});
			}

			// A collapsed group keeps its header but gets no rows.
			if (grp.collapsed) {
				continue;
			}

			// fill all of the options for the group:
			for (Iterator<ConfVal> jt = mtt.keySet().iterator();
										jt.hasNext();) {
				ConfVal ttt = jt.next();

				// this is where a new row goes:
				Composite where = this.opts;

				// A non-rowable value takes a full-width line and closes any open row, so the next
				// rowable value starts a fresh row.
				if (!ttt.rowable) {
					// make sure no existing row is left open:
					grow = null;
					cvv  = null;
				}
				else {
					// rowable values of the same type share a row of
					// 3 equal columns:
					if (grow == null || 
						cvv.getClass() != ttt.getClass()) {
						// A new row starts when none is open or when this value's class differs
						// from the one that opened the row. For example, rowable values of classes
						// A, A, B give a row of two cells, then a new row. A fourth A wraps to a
						// second line inside the same three-column row composite.
						grow = new Composite(opts, SWT.NONE);
						grow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, 
														true, false, 2, 1));
						grow.setLayout(new GridLayout(3, true));
						setNoMargin(grow);
						cvv = ttt;
					}

					// each widget must be inside a wrapper in here:
					where = new Composite(grow, SWT.NONE);
					where.setLayout(new GridLayout(2, false));
					where.setLayoutData(new GridDataBuilder().
									hAlign(SWT.FILL).build());
					// The cell uses two columns: the spacer strip, then the editor (or error
					// message above it).
					setNoMargin(where);
				}

				// Non-null only for values that failed the last Apply.
				String cvs = errors.get(ttt);

				Label spacer = new Label(where, SWT.NONE);
				// A 3-pixel strip left of the editor; for a value with an error it turns red and
				// spans two rows, running beside both the message and the editor.
				spacer.setLayoutData(new GridDataBuilder().wHint(3).
							vAlign(SWT.FILL).vSpan(cvs != null ? 2 : 1).
							build());

				if (cvs != null) {
					Color bg = opts.getDisplay().getSystemColor(
											SWT.COLOR_RED);

					spacer.setBackground(bg);

					// Only the first error in display order is kept, so the scroller brings the
					// topmost failing value into view.
					if (bigBoy == null)
						bigBoy = spacer;

					Label lab = new Label(where, SWT.NONE);
					lab.setForeground(bg);
					lab.setText(cvs);
				}

				// The group map's string for this value is passed on for the description tool tip
				// and the fallback label.
				fillConfType(where, mtt.get(ttt), ttt);
			}
		}

		// Layout and size are computed once, after all children exist and while redraw is off.
		opts.layout();

		Point point = opts.computeSize(-1, -1);
		opts.setSize(point);
		// The minimum size makes the scroller show bars when the content exceeds the viewport.
		sc.setMinSize(point);

		// need to scroll the composite if an ERROR is detected:
		if (bigBoy != null) {
			sc.showControl(bigBoy);
		}

		// ... then turn drawing back on and force a repaint:
		opts.setRedraw(true);
		// Forces a repaint once redraw is back on.
		sc.update();
	}

	/**
	 * Method <code>createDesc</code>
	 *
	 * @param cmp a Composite
	 * @param v a ConfVal
	 * @param itg a String
	 * @param vert an int
	 * @return a Control
	 */
	private Control createDesc(Composite cmp, final ConfVal v, 
							String itg, int vert) {
		// The tag gets a colon except for checkboxes, whose label follows the box. Links selected
		// in the text are opened with the platform's default program.
		StyledTextStream stream = new StyledTextStream(cmp, SWT.WRAP);
		stream.setText(v.tag + (v instanceof ConfBool ? "" : ":"));

		GridData left = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// Replaces the LEFT set above with the caller's alignment; color and font rows pass RIGHT
		// and also set the grab flag, pushing the label toward their swatch.
		left.horizontalAlignment = vert;

		stream.setLayoutData(left);
		stream.setToolTipText(itg + "\n" + v.toolTipText);
		stream.addSelectionListener(SelectionListener.widgetSelectedAdapter(
			evt -> Program.launch(evt.text)
		));

		// Returns the inner text control, so callers can adjust its GridData.
		return stream.text;
	}

	/**
	 * Method <code>fillConfType</code>
	 *
	 * @param comp a Composite
	 * @param itg a String
	 * @param ttt a ConfVal
	 */
	private void fillConfType(Composite comp, String itg, ConfVal ttt) {
		// Each value gets its own composite inside the cell; the column count is set per type
		// below.
		final Composite cmp = new Composite(comp, SWT.NONE);
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// Types are tested in order and the first match wins; any other type gets a "not
		// implemented" label.
		if (ttt instanceof ConfInteger) {
			cmp.setLayout(new GridLayout(2, false));

			final ConfInteger ci = (ConfInteger)ttt;

			createDesc(cmp, ttt, itg, SWT.BEGINNING);

			final Text t = new Text(cmp, SWT.BORDER);
			// A disabled value is shown read-only rather than greyed out.
			t.setEditable(ttt.enabled);
			t.setText("" + ci.intValue);
			GridData left = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			left.widthHint = MiSWT.getButtonDim(opts, "12345678").x;
			t.setLayoutData(left);

			t.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					try {
						// Parsed on every keystroke. Text that is not a number, such as an empty
						// field or "12a", leaves intValue at the last parsed value, and that value
						// is what Apply sees.
						ci.intValue = Integer.parseInt(t.getText());
					} catch (Exception err) {
						// keep the last valid value while the text is not a number
					}
				}
			});

			t.setToolTipText(ttt.toolTipText);
		}
		else if (ttt instanceof ConfBool) {
			final ConfBool cb = (ConfBool)ttt;
	
			Button sw = new Button(cmp, SWT.CHECK);
			sw.setEnabled(ttt.enabled);
			// The checkbox is created before the description, so it sits left of the tag.
			sw.setSelection(cb.boolValue);
			GridData left = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
			sw.setLayoutData(left);
			sw.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent evt) {
					cb.boolValue = sw.getSelection();
				}
			});

			sw.setToolTipText(ttt.toolTipText);

			cmp.setLayout(new GridLayout(2, false));
			createDesc(cmp, ttt, itg, SWT.BEGINNING);
		}
		else if (ttt instanceof ConfColor) {
			// this sets the color:
			final ConfColor cv = (ConfColor)ttt;

			cmp.setLayout(new GridLayout(2, false));
			GridData when = (GridData)createDesc(cmp, ttt, itg, SWT.RIGHT).
										getLayoutData();
			when.grabExcessHorizontalSpace = true;
	
			final Label cl = new Label(cmp, SWT.BORDER);
			cl.setBackground(cv.colorValue);
			cl.setToolTipText("Click to change\n\n" + ttt.toolTipText);
			cl.setLayoutData(new GridDataBuilder().hAlign(SWT.FILL).
					vAlign(SWT.FILL).wHint(MiSWT.getButtonDim(cmp, "12345").x).
												build());
	
			cl.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent mevt) {
						// set the color:
						ColorDialog cd = new ColorDialog(shell);
						cd.setRGB(cv.colorValue.getRGB());
						// A null result means the dialog was cancelled, so the value and swatch
						// stay as they were.
						RGB rgb = cd.open();
	
						if (rgb != null) {
							// Each pick creates a new Color that replaces the value's reference.
							cv.colorValue = new Color(shell.getDisplay(), rgb);
							cl.setBackground(cv.colorValue);
						}
					}
				});
		}
		else if (ttt instanceof ConfFont) {
			// this sets the font:
			final ConfFont fv = (ConfFont)ttt;

			cmp.setLayout(new GridLayout(2, false));
			GridData when = (GridData)createDesc(cmp, ttt, itg, SWT.RIGHT).
											getLayoutData();
			when.grabExcessHorizontalSpace = true;

			final CLabel fl = new CLabel(cmp, SWT.BORDER);
			fl.setFont(fv.fontValue);
			fl.setText(fv.sampleText);
			fl.setBackground(comp.getDisplay().getSystemColor(
									SWT.COLOR_WHITE));
			fl.setToolTipText("Click to change\n\n" + ttt.toolTipText);
			GridData left = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			left.widthHint = MiSWT.getButtonDim(cmp, 
				"This is a text string.").x;
			fl.setLayoutData(left);
	
			fl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent mevt) {
					// The current font's data seeds the dialog.
					FontData[] fd = fv.fontValue.getFontData();

					FontDialog fld = new FontDialog(shell);
					fld.setFontList(fd);
	
					FontData nfd = fld.open();
					if (nfd != null) {
						fv.fontValue = new Font(shell.getDisplay(), nfd);
						fl.setFont(fv.fontValue);
						// Rebuilds after a font change, since the sample's new size can change row
						// heights.
						rebuildOpts();
					}
				}
			});
		}
		else if (ttt instanceof ConfString) {
			final ConfString pv = (ConfString)ttt;

			createDesc(cmp, ttt, itg, SWT.LEFT);

			final Text text = new Text(cmp, SWT.BORDER);
			text.setEditable(pv.enabled);
			text.setText(pv.stringValue);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			text.setToolTipText(ttt.toolTipText);

			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					// Unlike the integer editor, no parsing is done: the value follows the text on
					// every keystroke.
					pv.stringValue = text.getText();
				}
			});

			// Plain strings use two columns; any other stringType adds a third column for a browse
			// button.
			if (pv.stringType == StringType.STRING) {
				cmp.setLayout(new GridLayout(2, false));
			}
			else {
				cmp.setLayout(new GridLayout(3, false));
				Button browse = new Button(cmp, SWT.PUSH);
				browse.setText("browse");
				browse.setFont(MiSWT.getBiggerFont(-1, SWT.ITALIC));
				browse.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent evt) {
						String str = null;
	
						// DIR opens a directory chooser and every other non-STRING type opens a
						// file chooser; both start at the current value.
						if (pv.stringType == StringType.DIR) {
							DirectoryDialog dd = new DirectoryDialog(shell);
							dd.setFilterPath(pv.stringValue);
							str = dd.open();
						}
						else {
							FileDialog fd = new FileDialog(shell);
							fd.setFilterPath(pv.stringValue);
							str = fd.open();
						}
	
						// A cancelled or empty selection leaves both the text and the value
						// unchanged.
						if (str != null && str.length() > 0) {
							text.setText(str);
							pv.stringValue = str;
						}
					}
				});
			}
		}
		else {
			// The fallback for unmatched types shows the group map's string and offers no editing.
			Label lab = new Label(cmp, SWT.NONE);
			lab.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			lab.setText(itg + ": not implemented");
		}
	}
}
