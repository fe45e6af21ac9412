/*
 * Checks application-wide behaviour: preferences surviving a save and load, the folder check in
 * the preferences dialog, and the single-instance socket hand-off. It also covers saving on exit,
 * the help launcher and the refusal of bad registration keys. A second OFXConfig read from
 * OFXConfig.rcFileName stands for the next start, so values are compared after a real save and
 * load.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockStatic;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.mockito.MockedStatic;

public class AppTest extends ViewerTestBase
{
	@Test
	public void preferencesSurviveSaveAndLoad() throws Exception
	{
		Viewer.cfg.baseCurrency.setValue("EUR");
		Viewer.cfg.dormantMonths.setValue("6");
		Viewer.cfg.loadfxrate.setValue("true");
		Viewer.cfg.colorBackground.setValue("123456");
		Viewer.cfg.acv_col_date_size.value = 77;
		// Values are set as strings and read back in parsed form: an int for months and a boolean
		// for the rate flag.
		Viewer.cfg.save();
		OFXConfig again = new OFXConfig(display, OFXConfig.rcFileName);
		assertEquals("EUR", again.baseCurrency.stringValue);
		assertEquals(6, again.dormantMonths.intValue);
		assertTrue(again.loadfxrate.boolValue);
		assertEquals("123456", again.colorBackground.toString());
		assertEquals(77, again.acv_col_date_size.value);
	}

	@Test
	public void preferencesRefuseAMissingFolder() throws Exception
	{
		String folder = Viewer.cfg.ofxDir.stringValue;
		List<String> errors = new ArrayList<>();
		answer("Preferences", s -> {
			// The folder field is picked out because it shows the current ofxDir value.
			for (Text t : find(s, Text.class, new ArrayList<>()))
				if (t.getText().equals(folder))
					t.setText(new File(home, "missing").getPath());
			press(s, "Apply");
			// The error appears as label text in the still-open dialog, so labels are collected
			// before Cancel closes it.
			for (Label l : find(s, Label.class, new ArrayList<>()))
				errors.add(l.getText());
			press(s, "Cancel");
		});
		pick(Viewer.menuBar.getItem(0).getMenu(), "&Preferences");
		assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.contains("Folder doesn't exist or not accessible")));
		// A refused Apply leaves the configured folder unchanged.
		assertEquals(folder, Viewer.cfg.ofxDir.stringValue);

		File moved = new File(home, "moved");
		moved.mkdirs();
		answer("Preferences", s -> {
			for (Text t : find(s, Text.class, new ArrayList<>()))
				if (t.getText().equals(folder))
					t.setText(moved.getPath());
			press(s, "Apply");
		});
		pick(Viewer.menuBar.getItem(0).getMenu(), "&Preferences");
		// With an existing folder, both the data folder and the OFX archive end up beneath it.
		assertEquals(new File(moved, "data").getPath(), Viewer.cfg.dataDirName);
		assertTrue(new File(moved, "ofx/ofx-data.sdz").exists());
	}

	@Test
	public void secondStartHandsItsFilesToTheFirst() throws Exception
	{
		// files2process is private and is read by reflection.
		@SuppressWarnings("unchecked")
		List<String> files = (List<String>) field(Viewer.class, "files2process");
		// emptied before, not after: the listener looks at the list once more after reading
		files.clear();
		// With no arguments, the first instance reports true and listens on cfg.port.
		assertTrue(Viewer.checkSingleInstance(new String[0]));
		try (Socket second = new Socket(InetAddress.getLocalHost(), Viewer.cfg.port.intValue))
		{
			OutputStream out = second.getOutputStream();
			// Paths go over the socket one per line, and closing the socket ends the message.
			out.write("/tmp/a.ofx\n/tmp/b.qfx\n".getBytes());
		}
		// The hand-off is asynchronous, so the list is polled until both paths have arrived.
		waitFor(() -> files.size() >= 2);
		assertEquals(Arrays.asList("/tmp/a.ofx", "/tmp/b.qfx"), files);
		Viewer.mainShell.close();
	}

	@Test
	public void exitSavesAccountsAndWindow() throws Exception
	{
		load(write("chq.ofx", chequing));
		account("1234").setVar(Account.Var.notes, "closing soon");
		Viewer.mainShell.setMaximized(false);
		Viewer.mainShell.setSize(900, 700);
		// Closing the main shell saves both the modified account and the window size.
		Viewer.mainShell.close();
		assertTrue(Files.readString(new File(Viewer.cfg.dataDirName, "001/1234.tl").toPath()).contains("closing soon"));
		OFXConfig again = new OFXConfig(display, OFXConfig.rcFileName);
		assertEquals(900, again.width);
		assertEquals(700, again.height);
	}

	@Test
	public void helpOpensTheShippedPage() throws Exception
	{
		List<String> launched = new ArrayList<>();
		try (MockedStatic<Program> program = mockStatic(Program.class))
		{
			// Program.launch is replaced statically so nothing opens, and each launched argument
			// is recorded.
			program.when(() -> Program.launch(anyString())).then(i -> launched.add(i.getArgument(0)));
			pick(Viewer.menuBar.getItem(2).getMenu(), "&Help ");
		}
		File page = new File("doc/bankregister.html").getAbsoluteFile();
		// The page is handed over as a file URL built from its absolute path.
		assertEquals(Arrays.asList("file://" + page), launched);
		assertTrue(page.exists());
	}

	@Test
	public void registrationRefusesInvalidKeys() throws Exception
	{
		// The configured key is itself among those that must fail to parse. Any key that parses
		// fails the test, with the key as the message.
		for (String key : new String[] { Viewer.cfg.regkey, "", "ABCDMEFGNHIJKL", "ABCDXEFGYHIJKL" })
			try
			{
				Viewer.RegistrationKey.getDate(key);
				fail(key);
			}
			catch (Exception expected)
			{
			}
		String before = Viewer.cfg.regkey;
		answer("Registration", s -> reply(s, "ABCDMEFGNHIJKL"));
		// askRegistration is private and reached by reflection. False means the key was rejected,
		// and cfg.regkey stays as before.
		assertFalse((Boolean) call(Viewer.class, "askRegistration", new ca.zalredex.helpers.SimpleCalendar()));
		assertEquals("The entered key is INVALID!", shown.get(0));
		assertEquals(before, Viewer.cfg.regkey);
	}
}
