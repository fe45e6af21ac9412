/*
 * Tests the SeqDataZip tool end to end by running it in a child JVM against files in a scratch
 * folder that is emptied before each test. Each call of sdz keeps the tool's console text in
 * output, which the assertions that follow read.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Runs the SeqDataZip command-line tool as its own process, since it ends with System.exit. */
public class SeqDataZipTest
{
	File dir = new File("target/sdz-test").getAbsoluteFile(), in = new File(dir, "in"), out = new File(dir, "out");
	String arch = new File(dir, "t.sdz").getPath();
	/**
	 * Holds the merged stdout and stderr of the latest sdz call only.
	 */
	String output;

	@Before
	public void cleanFolder()
	{
		ViewerTestBase.deleteTree(dir);
		in.mkdirs();
		out.mkdirs();
	}

	int sdz(File cwd, String... args) throws Exception
	{
		// Runs the compiled classes from target/classes, so the main sources must be built before
		// these tests.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), SeqDataZip.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child can't block on a full pipe,
		// and error text is included because the streams are merged.
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	@Test
	public void addListTestAndExtractRoundTrip() throws Exception
	{
		Files.writeString(new File(in, "a.ofx").toPath(), "<OFX>first</OFX>");
		Files.writeString(new File(in, "b.qfx").toPath(), "second, with more text");
		// The archive path is joined to -f with no space, and the names are relative to the
		// working folder in.
		assertEquals(output, 0, sdz(in, "-a", "-f" + arch, "a.ofx", "b.qfx"));

		assertEquals(output, 0, sdz(dir, "-l", "-f" + arch));
		assertTrue(output, output.contains(" a.ofx") && output.contains(" b.qfx"));
		assertEquals(output, 0, sdz(dir, "-t", "-s", in.getPath(), "-f" + arch));
		assertTrue(output, output.contains("2 file(s) verified."));

		// Extracting with out as the working folder writes the files there, and the loop below
		// compares them byte for byte with the inputs.
		assertEquals(output, 0, sdz(out, "-x", "-f" + arch));
		for (String name : new String[] { "a.ofx", "b.qfx" })
			assertArrayEquals(Files.readAllBytes(new File(in, name).toPath()), Files.readAllBytes(new File(out, name).toPath()));
		assertEquals(1, sdz(dir, "-l", "-f" + arch, "c.ofx"));
		assertTrue(output, output.contains("error: 'c.ofx' not found in archive."));
	}

	@Test
	public void truncatedArchiveIsReported() throws Exception
	{
		Files.writeString(new File(in, "a.ofx").toPath(), "<OFX>first</OFX>");
		sdz(in, "-a", "-f" + arch, "a.ofx");
		try (RandomAccessFile f = new RandomAccessFile(arch, "rw"))
		{
			// Cutting off the last five bytes leaves an archive that is shorter than the tool
			// expects.
			f.setLength(f.length() - 5);
		}
		assertTrue(0 != sdz(dir, "-l", "-f" + arch));
		assertTrue(output, output.contains("sdz file is truncated!"));
	}
}
