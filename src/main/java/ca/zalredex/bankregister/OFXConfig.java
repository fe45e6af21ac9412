package ca.zalredex.bankregister;

import ca.zalredex.config.Config;
import ca.zalredex.helpers.MiSWT;
import ca.zalredex.helpers.SimpleCalendar;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class OFXConfig extends Config {

	/* sub-folders of the OFX folder */
	private static final String SUBDIR_OFX = "ofx";
	private static final String SUBDIR_DATA = "data";
	

	/* conflict sign image file name */
	public static final String conflictImageFileName = "images/conflict-sign.png";

	/* transaction list -- sub-data file's extension */
	public static final String TRANSACTION_FILE_EXTENSION = ".tl";

	/* bank's name sub-data file name */
	public static final String BANK_NAME_FILE_NAME = ".name";

	/* OFX file extension */
	public static final String OFX_FILE_EXTENSION = ".ofx";

	/* alternative OFX file extension */
	public static final String QFX_FILE_EXTENSION = ".qfx";

	/* images sub-directory */
	public static final String IMAGES_DIR_NAME = "images/";

	/* note icon file name */
	public static final String noteImageFileName = "icons/down.gif";

	/* program's icon file name */
	public static final String shellImageFileName = "icons/ofx-icon.png";

	/* program's edit icon file name */
	public static final String editImageFileName = "icons/edit.png";

	/* category list file name */
	public static final String CATEGORIES_FILE_NAME = "categories.lst";

	/* runtime configuration file: contains program's preferences. */
	public static final String rcFileName = System.getProperty("user.home", ".") + File.separator + ".bankregisterrc";

	/* Sub directory name - stored under user's default directory documents */
	public static final String DATA_DIR_NAME = "BankRegister";

	/* filters properties file name */
	public static final String FILTER_FILE_NAME = "filters.lst";

	/* Application name - used as String\Title in many windows */
	public static final String APP_NAME = "Bank*Register Beta";

	/* programs to open XLS and HTML files (null when none is found). */
	public static Program excelProgram = null, htmlProgram = null;
	static {
		// findProgram failures are swallowed, so either program may stay null and callers must
		// check before launching.
		try {
			excelProgram = Program.findProgram(".xls");
		} catch (Exception e) {
		}
		try {
			htmlProgram = Program.findProgram(".html");
		} catch (Exception e) {
		}
	}

	/* file and folder names derived from the OFX folder */
	public transient String filtersFileName, dataDirName, ofxSourceDataDirName, ofxDataArchive, categoriesFileName;

	/* filters loaded from the filters file */
	public transient Properties filters;

	public boolean dumpMisses = false;

	public boolean showHidden = false;

	/* show main window as maximized on startup */
	public boolean isMaximized = false;

	public boolean licenseConfirmed = false;

	/* yellow background */
	public Color yellow;
	/* frame position and size - will be inited to 1000 x 600 */
	public int x = 0, y = 0, width = 1000, height = 600;
	public Color colorBack;
	public String regkey;

	/* ACV = Account ConView columns size */
	public Int acv_col_date_size = new Int(90), acv_col_account_size = new Int(120), acv_col_name_size = new Int(170),
			acv_col_memo_size = new Int(170), acv_col_note_size = new Int(120), acv_col_img_size = new Int(21),
			acv_col_category_size = new Int(100), acv_col_amount_size = new Int(90),
			acv_col_balance_size = new Int(90), acv_col_currency_size = new Int(90), acv_col_checkbox = new Int(25);

	public Config.Int stats_pos_x = new Config.Int(-1), stats_pos_y = new Config.Int(-1),
			stats_width = new Config.Int(-1), stats_height = new Config.Int(-1);

	/**
	 * Case-insensitive comparison against the configured base currency; a null argument throws.
	 */
	public boolean isBaseCurrency(String c) {
		return c.equalsIgnoreCase(baseCurrency.stringValue);
	}

	/* Configurable variables (loaded and saved to runtime configuration file. */
	/* arguments: group, UI label, description, default value. */
	public ConfGroup grpDir = new ConfGroup("Folders and Files");
	public ConfString ofxDir;
	public ConfBool removeSourceFile;

	public ConfGroup banking;
	public ConfString interestTransactionName;
	public ConfInteger dormantMonths;

	public ConfGroup grpUI;
	public ConfColor colorBackground, colorAlternateRow, colorHeaderBackground, colorNegativeAmount,
			colorPositiveAmount, colorUncategorized, colorMonthLineBackground, colorLinkColor, colorHintText;
	public ConfFont fontBankInfo, fontHdr, fontNotes;
	public ConfBool allow_K_suffix;

	public ConfGroup grpAdv;
	public ConfInteger port;
	public ConfBool loadfxrate;

	// the basecurrency we want to convert into
	public ConfString baseCurrency;

	/* assign defaults and make sure _all_ fonts, color... are not null */
	OFXConfig(final Display display, final String configFileName) {
		// Groups are added to the list as they are created, so this group comes first, then
		// Banking, User Interface and Advanced.
		groups.add(grpDir);
		this.ofxDir = new ConfString(grpDir, "OFX Folder (contains data/ and ofx/)",
				"Main OFX data folder\nIMPORTANT: consider using encryption of your entire drive.",
				getDocumentsPath() + File.separator + DATA_DIR_NAME, StringType.DIR);
		this.removeSourceFile = new ConfBool(grpDir, "Remove source file after processing",
				"When Bank*Register is ran by the browser with the file to process\n"
						+ "Bank*Register will delete the source file after successful processing.",
				false);

		banking = new ConfGroup("Banking");
		groups.add(banking);
		this.interestTransactionName = new ConfString(banking, "Transaction Name for interest Payments",
				"Transactions with this name are ignored when determining if an account is DORMANT.",
				"DEPOSIT INTEREST", StringType.STRING);
		this.dormantMonths = new ConfInteger(banking, "Dormant Months",
				"Number of month to determine if an account is dormant.", 20);

		grpUI = new ConfGroup("User Interface");
		groups.add(grpUI);
		this.colorBackground = new ConfColor(grpUI, "Window Background", "Main window background color", null);
		this.colorAlternateRow = new ConfColor(grpUI, "Alternate Row",
				"Background color of alternate rows in the home screen", null);
		this.colorHeaderBackground = new ConfColor(grpUI, "Header background",
				"Header background color in the home screen", null);
		this.colorNegativeAmount = new ConfColor(grpUI, "Negative amounts", null, null);
		this.colorPositiveAmount = new ConfColor(grpUI, "Positive amounts", null, null);
		this.colorUncategorized = new ConfColor(grpUI, "Uncategorized text", null, null);
		this.colorMonthLineBackground = new ConfColor(grpUI, "Month header",
				"Month Header line background color in the register", null);
		this.colorLinkColor = new ConfColor(grpUI, "Link ", "Multi-Months Window link color", null);
		this.colorHintText = new ConfColor(grpUI, "Hint text", "Hint text color", null);

		/* Fonts */
		this.fontBankInfo = new ConfFont(grpUI, "Bank Info Line Font", null, null, "Bank Name");
		this.fontHdr = new ConfFont(grpUI, "Header Font", null, null, "Category");
		this.fontNotes = new ConfFont(grpUI, "Notes Font", null, null, "this is a note");

		this.allow_K_suffix = new ConfBool(grpUI, "Show K (x1000) in SUBTOTAL GROUPS",
				"Numbers more than 10000 will be displayed with the 'K' suffix.\n" + "For 12567 -> 12.6K", false);

		grpAdv = new ConfGroup("Advanced");
		groups.add(grpAdv);
		grpAdv.collapsed = true;
		this.port = new ConfInteger(grpAdv, "Local Server TCP/IP port to prevent multiple instances",
				"IMPORTANT: Some Anti-Virus software may complain about this -- this is a legit one.", 57779);
		this.loadfxrate = new ConfBool(grpAdv, "Allow loading exchange rates",
				"Enable to load foreign exchange rates from Internet.", false);

		this.baseCurrency = new ConfString(grpAdv, "Base Currency",
				"base currency -- 3 letter code, such as CAD,USD,EUR,etc.", "CAD", StringType.STRING);

		/* UI stuff */
		this.display = display;

		/* configuration file name */
		setConfigFileName(configFileName);

		// Only the first entry of the system font data is used as the base for every default font.
		FontData fontData[] = display.getSystemFont().getFontData();
		yellow = display.getSystemColor(SWT.COLOR_YELLOW);

		/* default fonts derived from the system font */
		fontHdr.fontValue = new Font(display, fontData[0].getName(), fontData[0].getHeight() + 1, SWT.BOLD);
		fontBankInfo.fontValue = new Font(display, fontData[0].getName(), fontData[0].getHeight() + 2, SWT.BOLD);
		fontNotes.fontValue = new Font(display, fontData[0].getName(), fontData[0].getHeight(), SWT.ITALIC);

		/* default colors */
		colorMonthLineBackground.colorValue = new Color(display, 0, 0, 0);
		colorPositiveAmount.colorValue = new Color(display, 0, 0, 0);
		colorNegativeAmount.colorValue = new Color(display, 255, 0, 0);
		colorAlternateRow.colorValue = new Color(display, 238, 238, 238);
		colorUncategorized.colorValue = new Color(display, 160, 160, 160);
		colorLinkColor.colorValue = new Color(display, 0, 0, 0xF0);
		// Yellow and the hint text color come from getSystemColor, which SWT owns; only the colors
		// created here with new Color are the program's to dispose.
		colorHintText.colorValue = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		/* very light blue */
		colorHeaderBackground.colorValue = new Color(display, 238, 238, 0xff);

		colorBackground.colorValue = new Color(display, 255, 255, 255);
		regkey = "REGISTRATION_KEY";
		/* calculate background color from date - smooth changes everyday */
		SimpleCalendar cal = new SimpleCalendar();
		// Each channel comes from one calendar part, so the color shifts from day to day; a year
		// ending in 24, month 6 and day 15 give RGB (120, 42, 75).
		colorBack = new Color(display, (cal.getYear() % 100) * 5, cal.getMonth() * 7, cal.getDay() * 5);
		/* remember the default values before loading */
		saveDefaultConfVals();

		/* load configuration file */
		if (configFileName != null)
			load();

		/* derived from configuration file values */
		update();
	}

	/* update the values of variable the depend on loaded config files */
	private void update() {
		/* processed data folder */
		this.dataDirName = this.ofxDir + File.separator + SUBDIR_DATA;
		// The data and ofx folders are created on every update, and the result of mkdirs is not
		// checked.
		File dir = new File(dataDirName);
		if (!dir.exists())
			dir.mkdirs();

		/* for ofx source files */
		this.ofxSourceDataDirName = this.ofxDir + File.separator + SUBDIR_OFX;
		dir = new File(ofxSourceDataDirName);
		if (!dir.exists())
			dir.mkdirs();

		/* archive file, created empty when missing */
		ofxDataArchive = this.ofxSourceDataDirName + File.separator + "ofx-data.sdz";
		// createNewFile does nothing when the archive already exists; an IOException is only
		// printed, and setup continues.
		try {
			new File(ofxDataArchive).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The categories and filters files sit directly in the OFX folder, not in data/.
		categoriesFileName = ofxDir + File.separator + CATEGORIES_FILE_NAME;

		/* for the filters file */
		this.filtersFileName = ofxDir + File.separator + FILTER_FILE_NAME;

		/* default filters - in case the file is missing or empty */
		this.filters = loadProperties(this.filtersFileName, true);
		// Default filters are written back only when the file gave no entries, so user-defined
		// filters are never overwritten.
		if (this.filters.size() == 0) {
			this.filters.put("income", ">0");
			this.filters.put("expenses", "<0");
			saveFilters();
		}
	}

	public void saveFilters() {
		saveProperties(this.filtersFileName, this.filters);
	}

	@Override
	public Map<ConfVal, String> apply(Map<ConfVal, String> map) {
		Map<ConfVal, String> switchRet = new HashMap<ConfVal, String>();

		File dir = new File(ofxDir.stringValue);
		if (false == dir.exists())
			switchRet.put(ofxDir, "Folder doesn't exist or not accessible");
		else if (!dir.isDirectory())
			switchRet.put(ofxDir, "This path is not a folder");

		// A difference between the current folder and the value in the map counts as a folder
		// change.
		if (false == ofxDir.stringValue.equals(map.get(ofxDir))) {
			// The prompt appears only when data/ or ofx/ is missing. It uses Display.getCurrent(),
			// which is null off the UI thread, so this must run on the SWT thread.
			if ((!new File(ofxDir.stringValue, SUBDIR_DATA).exists() || !new File(ofxDir.stringValue, SUBDIR_OFX).exists())
					&& false == MiSWT.confirmYesNo(Display.getCurrent().getActiveShell(),
							"Data Folder CHANGED!\nAuxiliary " + APP_NAME + " folders and files may be added.\n" + "Do you want to continue?"))
				switchRet.put(ofxDir, "user request to cancel");
		}

		if (switchRet.size() == 0) {
			update();
			return null;
		}

		return switchRet;
	}
}
