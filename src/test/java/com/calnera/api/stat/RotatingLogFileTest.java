/*
 * Writes lines through RotatingLogFile with a two-line limit and reads the files back: when a file
 * is full it moves to the next numbered suffix, and writing continues in the base file. MODE_COUNT
 * also counts the lines already in the file toward the limit.
 */
package com.calnera.api.stat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The text files StatManager writes move aside to name.1, name.2 … once full. */
public class RotatingLogFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void fullFileMovesToTheNextNumber() throws Exception {
		File log = new File(dir.getRoot(), "exceptioninfo.txt");
		write(log, RotatingLogFile.MODE_WRITE, "a", "b", "c", "d", "e");
		// Five lines with a limit of 2: a and b end in .1, c and d in .2, and e stays in the base
		// file.
		assertEquals("a\nb\n|c\nd\n|e\n", read(log, ".1") + "|" + read(log, ".2") + "|" + read(log, ""));
	}

	@Test
	public void countModeContinuesTheExistingFilesCount() throws Exception {
		File log = new File(dir.getRoot(), "L.txt");
		Files.write(log.toPath(), "old\n".getBytes("UTF-8"));
		write(log, RotatingLogFile.MODE_COUNT, "a", "b");
		// The existing "old" counts as one line, so old and a fill the file, which moves to .1,
		// and b starts a new base file.
		assertEquals("old\na\n|b\n", read(log, ".1") + "|" + read(log, ""));
	}

	private static void write(File log, int mode, String... lines) {
		RotatingLogFile file = new RotatingLogFile(log.getPath(), "", mode);
		file.setMaxLines(2);
		for (String line : lines) {
			file.writeLine(line);
		}
		file.close();
	}

	private static String read(File log, String suffix) throws Exception {
		return new String(Files.readAllBytes(new File(log.getPath() + suffix).toPath()), "UTF-8");
	}
}
