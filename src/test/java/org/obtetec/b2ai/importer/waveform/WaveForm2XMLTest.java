/*
 * Checks WaveForm2XML: its main, run in its own JVM inside the temporary folder, and a write and
 * read-back of int and float signals through one gzipped file.
 */
package org.obtetec.b2ai.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.Mains;

class WaveForm2XMLTest
{
	@TempDir
	File dir;

	@Test
	void mainWritesAndReadsBackSecondOne() throws Exception
	{
		String out = Mains.run(dir, WaveForm2XML.class);
		assertTrue(out.contains("Loaded 500"), out);
		// The trailing newline makes each check match a whole printed line.
		assertTrue(out.contains("V[0] 125.123\n"), out);
		assertTrue(out.contains("V[124] 249.123\n"), out);
		// Only 125 values, V[0] to V[124], may be printed.
		assertFalse(out.contains("V[125]"), out);
		assertTrue(new File(dir, "b2aitest.xml").exists());
	}

	@Test
	void severalSignalsInOneCompressedFile() throws Exception
	{
		WaveForm2XML w = new WaveForm2XML();
		w.setSignal("II", "1,2,3,4,5,6,7,8", 4, 5, "uV");
		w.setSignal("RESP", new float[] { 0.5F, 1.25F, 2.0F, 3.5F }, 2, "NU");
		String name = new File(dir, "two.xml").getPath();
		// The true flag makes the writer produce name.gz and no plain file.
		assertTrue(w.writeToXML(name, true));
		assertTrue(new File(name+".gz").exists());
		assertFalse(new File(name).exists());

		WaveForm2XML r = new WaveForm2XML();
		assertArrayEquals(new int[] { 5, 6, 7, 8 }, r.getSignal("II", 1, 1, name));
		assertArrayEquals(new float[] { 2.0F, 3.5F }, r.getSignalFloat("RESP", 1, 1, name));
		// whole units only from the int reader of a float signal; a window past the end stays 0
		assertArrayEquals(new int[] { 2, 4, 0, 0 }, r.getSignal("RESP", 1, 2, name));
		// A lead not in the file reads back as null.
		assertNull(r.getSignal("V", 0, 1, name));
	}
}
