/*
 * Static SWT helpers for placing and centring shells, showing error, info and confirmation boxes,
 * measuring text and buttons, and deriving fonts and colours. Three methods (showStackTraceError,
 * selectImage, licenseAgreement) build their own modal shell and then spin a nested
 * readAndDispatch loop until that shell is disposed, so they return only when the user closes the
 * window. In selectImage and licenseAgreement, anonymous listeners record the outcome in a small
 * holder object that is read after the loop. The positioning helpers compute a preferred size
 * first and pass it to one of the two centerLoc overloads before calling setLocation and setSize.
 * Many helpers use Display.getCurrent, so they expect to run on the UI thread.
 */
package ca.zalredex.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MiSWT {

	/**
	 * Loads a class by name through reflection and joins its public static revision and
	 * lastChangedDate fields as "revision [date]"; any failure, including the class being absent,
	 * yields "??".
	 */
	public static String getRevision() {
		try{
			Class<?> c = Class.forName("ca.zalredex.bankregister.svnRevision");
			Field revision_field = c.getField("revision");
			Field lastChangedDate_field = c.getField("lastChangedDate");
			return revision_field.get(null) + " ["+lastChangedDate_field.get(null)+"]";
		}catch (Exception e) {
			return "??";
		}
	}


	/** Ensure that a supplied shell location is within the Display bounds. */
	public static Point fixShellLocation(Display display, Point size, Point loc) {
		// Treats the display as shrunk by 50 pixels on every side: a 1920x1080 display gives the
		// test area (50,50,1820,980). A shell that does not overlap that area at all is recentred
		// on the current display, while one that overlaps even partly keeps its location.
		int max_borderWidth = 50;
		Rectangle disp_bounds = display.getBounds();
		disp_bounds.x += max_borderWidth;
		disp_bounds.y += max_borderWidth;
		disp_bounds.height -= (max_borderWidth * 2);
		disp_bounds.width -= (max_borderWidth * 2);
		Rectangle shell_bounds = new Rectangle(loc.x, loc.y, size.x, size.y);
		if (!disp_bounds.intersects(shell_bounds))
			loc = MiSWT.centerLoc(size);
		return loc;
	}
	/** Calculate the pixel with of a string using a specific font */
	public static int calcWidth(Font font, String text) {
		// A GC holds a native resource, so one is created per call and disposed before returning;
		// the result is the x extent of the text in the given font.
		GC gc = new GC(Display.getCurrent());
		gc.setFont(font);

		Point extent = gc.stringExtent(text);
		gc.dispose();
		return extent.x;
	}

	/**
	 * Mutable holder so the anonymous mouse listener in selectImage can hand its result back to
	 * the enclosing method after the event loop ends.
	 */
	private static class State {
		String ret_string = null;
	}
	/** Test if a string is empty, or contains only whitespaces */
	public static boolean isEmpty(String str) {
		// Null, "" and "   " all count as empty.
		return (str == null || str.length()==0 || str.trim().length() == 0);
	}

	/**
	 * Shows a modal error box; open blocks until it is dismissed. With no parent, the first shell
	 * of the current display owns the box.
	 */
	public static void showError(Shell parent, String error) {
		if(parent == null){
			parent = Display.getCurrent().getShells()[0];
		}
		MessageBox messageBox = new MessageBox(parent, SWT.ICON_ERROR);
		messageBox.setText("Error");
		messageBox.setMessage(error);
		messageBox.open();
	}
	public static void showError(String error) {
		showError(null, error);
	}	

	/**
	 * Shows the text in a scrollable, resizable 800x400 modal window rather than a MessageBox, so
	 * long traces stay readable. The method does not return until Close is pressed or the window
	 * is closed, because it runs its own event loop on the default display.
	 */
	public static void showStackTraceError(String error) {
		Display dis = Display.getDefault();
		final Shell logShell = new Shell(dis, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		logShell.setText("Error");
		logShell.setLayout(new GridLayout());
		StyledText stylized = new StyledText(logShell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		stylized.setText(error);
		stylized.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Button button = new Button(logShell, SWT.PUSH);
		button.setText("Close");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				logShell.dispose();
			}

		});
		logShell.setSize(800, 400);
		logShell.open();
		// Nested event loop: it keeps dispatching events for the whole application while waiting,
		// and ends once the Close listener or the window manager disposes logShell.
		while (!logShell.isDisposed()) {
			if (!dis.readAndDispatch())
				dis.sleep();
		}
	}

	/**
	 * Combines the caller's context, the exception message and the printed stack trace into one
	 * string, e.g. "Saving failed\nError message:disk full\nStack Trace:\n...", and shows it in
	 * the ordinary error box.
	 */
	public static void showError(Shell parent, String contextual_error, Exception error_code){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		error_code.printStackTrace(pw);
		String error_message = contextual_error + "\nError message:" + error_code.getMessage() +"\nStack Trace:\n"+ sw.getBuffer() +"\n"; 
		showError(parent, error_message);
	}

	/**
	 * Same owner rule as showError, with an information icon.
	 */
	public static void showInfo(Shell parent, String error) {
		if(parent == null){
			parent = Display.getCurrent().getShells()[0];
		}
		MessageBox messageBox = new MessageBox(parent, SWT.ICON_INFORMATION);
		messageBox.setText("Information");
		messageBox.setMessage(error);
		messageBox.open();
	}

	/** Centre a widget onto the screen */
	public static Point centerLoc(Composite parent, Point shell_size) {
		// Picks the area to centre in: the parent's bounds when the parent is visible; otherwise
		// the whole display when there is one monitor; otherwise the monitor under the mouse
		// cursor, falling back to the primary monitor.
		Rectangle bounds = null;
		// Try to center on the provided parent
		if (parent != null && parent.getVisible()) {
			bounds = parent.getBounds();
			// Try to center on a monitor
		} else {
			Display disp = Display.getDefault();
			// Only one monitor - so use whole display
			Monitor[] monitors = disp.getMonitors();
			if (monitors.length == 1) {
				bounds = disp.getBounds();
				// Test all monitors
			} else {
				Point mouse_loc = disp.getCursorLocation();
				// Last resort use primary monitor
				bounds = disp.getPrimaryMonitor().getBounds();
				// Every monitor is checked, so if the cursor lies in more than one monitor's
				// bounds, the last match wins.
				for (Monitor resolution : monitors) {
					if (resolution.getBounds().contains(mouse_loc)) {
						bounds = resolution.getBounds();
					}
				}
			}
		}
		// Size could be bigger than the parent
		int new_width = Math.min(shell_size.x, bounds.width);
		int new_height = Math.min(shell_size.y, bounds.height);
		// Calculate the new location
		int new_x = bounds.x + (bounds.width - new_width) / 2;
		// The size is clamped so an oversized shell starts at the area's origin. For a monitor at
		// x=1920 with width 1920, an 800-wide shell gets x = 1920 + (1920-800)/2 = 2480, and a
		// 2500-wide one gets x = 1920.
		int new_y = bounds.y + (bounds.height - new_height) / 2;
		return new Point(new_x, new_y);
	}
	/** Call this when you are done calculating a GUI to display the created shell */
	public static void centerShell(Shell shell) {

		// Shrink down to smallest necessary size.
		Point shell_size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Passes a null parent, so the shell is centred on the monitor under the cursor (or the
		// whole display) rather than on an owner. No event loop runs here, so the caller must
		// still drive the display.
		shell.setLocation(centerLoc(null, shell_size));
		shell.setSize(shell_size);
		shell.setVisible(true);
		shell.setFocus();

	}

	/** Create a dialog box which asks for an indication to confirm or not */
	public static boolean confirmYesNo(Shell shell, String message) {
		MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		dialog.setText("Confirmation");
		dialog.setMessage(message);
		// True only when Yes is pressed; No or closing the box returns false.
		return (SWT.YES == dialog.open());
	}

	/** Get the size of a button if created from a button with certain text, based on the OS theme, etc */
	static public Point getButtonDim(Composite parent, String dummyText) {
		// Measures the preferred size of a throwaway push button with the given text so callers
		// can give several buttons the same size. The parent briefly gains a child, which is
		// disposed before returning.
		Button dummy = new Button(parent, SWT.PUSH | SWT.CENTER);
		dummy.setText(dummyText);
		Point rv = dummy.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		dummy.dispose();
		return rv;
	}

	/**
	 * Returns the file name (not the full path) of the image the user clicks, or null when the
	 * window is closed without a click.
	 */
	public static String selectImage(Shell parent, String image_path) {
		final Shell paletteShell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.APPLICATION_MODAL);
		Display display = parent.getDisplay();

		paletteShell.setText("Select an image...");

		final State state = new State();

		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Each label carries its file's base name as widget data; a click stores that name
				// and disposes the shell, which ends the loop below.
				state.ret_string = (String) e.widget.getData();
				paletteShell.dispose();
				return;
			}
		};
		File[] files = new File(image_path).listFiles();
		// Sorting orders the palette by path name.
		Arrays.sort(files);

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 6;
		layout.verticalSpacing = 6;
		// The column count is based on every directory entry, including folders and files later
		// skipped: 10 entries give (int)sqrt(10)+1 = 4 columns, roughly a square grid.
		layout.numColumns = (int) Math.sqrt(files.length) + 1;
		paletteShell.setLayout(layout);

		for (int i = 0; i < files.length; i++) {
			// Folders are skipped here, and any entry that fails to load as an image is skipped by
			// the catch below.
			if (files[i].isDirectory())
				continue;
			Image image = null;
			try {
				String file_basename = files[i].getName();

				image = new Image(display, image_path + File.separator + file_basename);
				Label l = new Label(paletteShell, SWT.FLAT);
				l.setImage(image);
				final Image shown = image;
				// Each image is disposed together with its label, so disposing the palette frees
				// the images it shows.
				l.addDisposeListener(e -> shown.dispose());
				l.setData(file_basename);
				l.addMouseListener(ma);
			} catch (Exception ee) {
				// Files that cannot be loaded as images are skipped
			}

		}
		Point shell_size = paletteShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Centred on the parent when the parent is visible.
		paletteShell.setLocation(MiSWT.centerLoc(parent, shell_size));
		paletteShell.setSize(shell_size);

		paletteShell.setVisible(true);
		paletteShell.setFocus();

		while (!paletteShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return state.ret_string;
	}

	/** Remove all children of a composite which are after a given position */
	public static void clear_composite(Composite parent, int keep_first_n) {
		// Disposes children from index keep_first_n onward: with 5 children and keep_first_n 2,
		// indices 2 to 4 go, and a value at or above the child count disposes nothing. The parent
		// is not laid out again here.
		Control[] children = parent.getChildren();
		for (int i = keep_first_n; i < children.length; i++) {
			children[i].dispose();
		}
	}

	/** Format the date of a SimpleCalendar built with the given shift as dd-MMM-yyyy */
	public static String sdate(int day_shift_qty) {
		// The pattern gives the day, abbreviated month name and four-digit year in the default
		// locale; which date the shift selects is decided by SimpleCalendar.
		SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
		SimpleCalendar cal = 
			 new SimpleCalendar(day_shift_qty); 
		return f.format(cal.getTime());
	}
	/** Format the month name of a SimpleCalendar built with the given shift */
	public static String sdateMonth(int month_shift_qty){
		// Four or more M letters make SimpleDateFormat print the full month name in the default
		// locale.
		SimpleDateFormat f = new SimpleDateFormat("MMMMMMMMMMMM");
		SimpleCalendar cal = 
			 new SimpleCalendar(month_shift_qty); 
		return f.format(cal.getTime());
	}

	/** Centre a widget onto the screen */
	public static Point centerLoc(Point composite_size) {
		// Unlike the overload above, this always uses the whole bounds of the current display, so
		// with several monitors the point may fall across them.
		Rectangle bounds = null;
		Display disp = Display.getCurrent();
		bounds = disp.getBounds();
		// Size could be bigger than the parent
		int new_width = Math.min(composite_size.x, bounds.width);
		int new_height = Math.min(composite_size.y, bounds.height);
		// Calculate the new location
		int new_x = bounds.x + (bounds.width - new_width) / 2;
		int new_y = bounds.y + (bounds.height - new_height) / 2;
		return new Point(new_x, new_y);
	} 

	static public boolean licenseAgreement(String title, String content, String file_name) {

		// Local holder written by the button listener and read after the event loop.
		final class editInfo {
			boolean accepted = false;
		}

		final editInfo info = new editInfo();

		if (content == null) {
			//load the file
			content = "";
			try {
				BufferedReader input = new BufferedReader(new FileReader(file_name));
				String line = null;

				while (null != (line = input.readLine())) {
					// Lines are joined with "\n" whatever the file's own line endings were.
					content += line + "\n";
				}
				input.close();
			} catch (Exception e) {
				showError(null, "Unable to open '" + file_name + "' -- exiting...");
				return false;
			}
		}

		// Reached both with caller-supplied text and after loading; whitespace-only text is
		// refused.
		if (content == null || content.trim().length() == 0) {
			showError(null, "Unable to display license");
			return false;
		}

		Display display = Display.getCurrent(); 
		final Shell editShell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.APPLICATION_MODAL);
		editShell.setText(title);

		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 5;
		editShell.setLayout(layout);

		Text content_text = new Text(editShell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		content_text.setEditable(false);
		content_text.setText(content);
		content_text.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Button box
		Composite button_composite = new Composite(editShell, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.END;
		button_composite.setLayoutData(gd);
		RowLayout row_layout = new RowLayout();
		row_layout.pack = false;
		row_layout.justify = true;
		row_layout.spacing = 10;
		button_composite.setLayout(row_layout);

		// Both buttons get the size measured for "--Cancel--", so they come out equal in width.
		Point butt_dim = MiSWT.getButtonDim(button_composite, "--Cancel--");

		// Ok Button
		Button ok_button = new Button(button_composite, SWT.PUSH | SWT.CENTER);
		ok_button.setText("I agree");
		ok_button.setLayoutData(new RowData(butt_dim.x, butt_dim.y));
		ok_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				info.accepted = true;
				editShell.dispose();
			}
		});
		ok_button.setData(null);

		// Cancel Button
		Button cancel_button = new Button(button_composite, SWT.PUSH | SWT.CENTER);
		cancel_button.setText("Cancel");
		cancel_button.setLayoutData(new RowData(butt_dim.x, butt_dim.y));
		cancel_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editShell.dispose();
			}
		});
		editShell.setDefaultButton(ok_button);

		// Set New Size
		Point new_size = new Point(640, 480);
		// Fixed 640x480 window, centred on the whole current display.
		editShell.setLocation(MiSWT.centerLoc(new_size));
		editShell.setSize(new_size);
		editShell.setVisible(true);
		editShell.setFocus();

		while (!editShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return info.accepted;
	}

	/** Create a new font based on the system's default font! */
	static public Font getBiggerFont(int point_increment, int swt_style) {
		FontData[] sysFonts = Display.getCurrent().getSystemFont().getFontData();
		// Uses only the first FontData of the system font: a 9-point system font with increment 2
		// gives 11 points. The caller owns the new Font and should dispose it.
		return new Font(Display.getCurrent(), sysFonts[0].getName(), sysFonts[0].getHeight() + point_increment, swt_style);
	}


	static public Font changeFontSize(Font font, int point_change) {
		FontData[] font_data = font.getFontData();
		for (int i = 0; i < font_data.length; i++) {
			// Adjusts every FontData entry by the same amount, so a 10-point font with
			// point_change -1 becomes 9 points. A new Font is returned on the same device, and the
			// input font is left to the caller.
			font_data[i].setHeight(font_data[i].getHeight() + point_change);
		}

		return new Font(font.getDevice(),font_data);
	}

	/** Return true if the RGB color is 'quite dark' */
	static public boolean isDarkColor(Color c) {
		RGB color = c.getRGB();
		// Any colour with red and green both below 10 counts as dark whatever its blue, e.g.
		// (0,0,255). Otherwise HSB brightness decides: (200,200,200) at about 0.78 is light and
		// (150,150,150) at about 0.59 is dark.
		if (color.red < 10 && color.green < 10) {
			return true;
		}
		float[] hsb = color.getHSB();
		if (hsb[2] < .7)
			return true;

		return false;
	}

	/** Return true if the color is not 'quite dark' */
	static public boolean isLightColor(Color c) {
		return !isDarkColor(c);
	}

	/** Return a darker version of a color */
	static public Color getDarkerColor(Color color, double percent) {
		// percent is a multiplier, truncated per channel: 0.4 on (200,100,50) gives (80,40,20).
		// Each call allocates a new Color on the current display.
		int red = (int) (color.getRed() * percent);
		int green = (int) (color.getGreen() * percent);
		int blue = (int) (color.getBlue() * percent);
		return new Color(Display.getCurrent(), new RGB(red, green, blue));
	}

}
