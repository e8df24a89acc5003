/*
 * Tests the WFDB and AHA header parsers, the signal-line parser and the sample loaders for formats
 * 212, 16 and 80. Most tests write a record into a temporary folder with WfdbRecords from the
 * deterministic three-lead signals built here. They then check either the parsed fields or the
 * samples read back. The main methods are run through Mains.printed and judged by their printed
 * text; they take the settings file conf/obtetec.properties as their first argument.
 */
package org.obtetec.mimic3.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.Mains;
import org.obtetec.WfdbRecords;

class WFDBReadersTest
{
	static final String CONF = "conf/obtetec.properties";
	static final String[] LABELS = { "II", "V", "Pleth" };

	@TempDir
	File dir;

	/**
	 * Builds three rows of n samples for leads II, V and Pleth. Row 0 is a sine of amplitude
	 * scale, row 1 a sawtooth from -25 to 24, and row 2 a ramp in steps of 7 wrapped into [-scale,
	 * scale); for scale 500 and i = 1 that gives -500+7 = -493.
	 */
	static int[][] signals(int n, int scale)
	{
		int[][] s = new int[3][n];
		for ( int i = 0; i < n; i++ )
		{
			s[0][i] = (int)(scale*Math.sin(i/10.0));
			s[1][i] = (i % 50)-25;
			s[2][i] = -scale+(i*7) % (2*scale);
		}
		return s;
	}

	/**
	 * Puts each value times factor on its own line, in the form the loaders' main methods print,
	 * so a test can match the tail of their output.
	 */
	static String lines(int[] values, int factor)
	{
		StringBuilder sb = new StringBuilder();
		for ( int v : values )
			sb.append(v*factor).append(System.lineSeparator());
		return sb.toString();
	}

	@Test
	void recordAndSegmentHeaders() throws Exception
	{
		File master = new File(dir, "3000003.hea");
		// The comment line is skipped. "3000003/2" gives two segments, with 3 signals, 125 Hz and
		// 500 samples, then the start time and a day/month/year date; each later line names a
		// segment and its length.
		Files.writeString(master.toPath(), "# comment\n3000003/2 3 125 500 10:20:30 25/12/2001\n3000003_0001 250\n3000003_0002 250\n");
		WFDBHeader header = new WFDBHeader();
		header.load(master.getPath(), new Properties());
		assertEquals(2, header.getNSegments());
		assertEquals(Arrays.asList("3000003_0001 250", "3000003_0002 250"), header.getFilesetList());
		assertEquals("2001-12-25 10:20:30", com.imedicalsolutions.util.Formatter.formatDate("yyyy-MM-dd HH:mm:ss", header.getReferenceDate()));
		assertTrue(Mains.printed(() -> WFDBHeader.main(new String[] { CONF, master.getPath() })).contains("Loaded - [3000003] 2 125.0 500"));

		// A 20-sample format 212 record, used only to test parsing of its signal header.
		WfdbRecords.write(dir, "seg", 212, 125, null, LABELS, signals(20, 500));
		WFDBSignalHeader sheader = new WFDBSignalHeader();
		sheader.load(new File(dir, "seg.hea").getPath(), new Properties());
		assertEquals(212, sheader.getFormat());
		assertEquals(3, sheader.getSignalList().size());
		assertEquals("Pleth", sheader.getSignalList().get(2).getID());
		assertTrue(Mains.printed(() -> WFDBSignalHeader.main(new String[] { CONF, new File(dir, "seg.hea").getPath() })).contains("desc Pleth"));
	}

	@Test
	void ahaHeaders() throws Exception
	{
		File hea = new File(dir, "aha.hea");
		// A record line followed by two signal lines; the start time keeps its milliseconds, and
		// "200/mV" is the gain.
		Files.writeString(hea.toPath(), "aha 2 250 3 10:20:30.500\naha_01.dat 16 200/mV 12 0 0 0 0 ECG1\naha_01.dat 16 200/mV 12 0 0 0 0 ECG2\n");
		AHASignalHeader sheader = new AHASignalHeader();
		sheader.load(hea.getPath(), new Properties());
		assertEquals(2, sheader.getSignalList().size());
		// 200 ADC units per mV make 5.0 per unit.
		assertEquals(5.0, sheader.getSignalList().get(0).getResolution());
		assertEquals("10:20:30.500", new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(sheader.getReferenceDate()));

		File master = new File(dir, "master.hea");
		Files.writeString(master.toPath(), "master/2 2 250 500 10:20:30.500 25/12/2001\nr_0001\nr_0002\n");
		// The master header's segment count, rate, length and start are echoed by main.
		assertTrue(Mains.printed(() -> AHAHeader.main(new String[] { CONF, master.getPath() })).contains("Loaded - [master] 2 250 500 start at Tue Dec 25 10:20:30"));
	}

	@Test
	void signalLines()
	{
		WFDBSignalInfo info = new WFDBSignalInfo();
		// "80x2+100" is format 80 with 2 samples per frame and a byte offset of 100, so the rate
		// is 125 × 2 = 250. "200(12)/uV" is a gain of 200 with baseline 12 in uV.
		info.load(125, "3000003_0001.dat 80x2+100 200(12)/uV 8 0 0 0 0 ABP");
		assertEquals(80, info.getFormat());
		assertEquals(2, info.getSamplesPerFrame());
		assertEquals(250, info.getSamplerate());
		assertEquals(12, info.getADCBaseline());
		assertEquals("uV", info.getADCUnits());
		assertEquals("ABP", info.getID());

		SignalInfo aha = new SignalInfo();
		// The root ID is taken from the file name, "aha" from "aha_01.dat".
		aha.load("aha_01.dat 16 200/mV 12 0 0 0 0 ECG1");
		assertEquals("aha", aha.getRootID());
		assertEquals("ECG1", aha.getID());
		assertEquals(5.0, aha.getResolution());
	}

	/** A zero checksum, a negative initial value and a file name without a dot are valid fields. */
	@Test
	void signalLineOptionalFields()
	{
		WFDBSignalInfo info = new WFDBSignalInfo();
		// Fields after the gain are ADC resolution, ADC zero, initial value, checksum and block
		// size. The description after them may contain a space and is kept whole.
		info.load(125, "r.dat 212 200/mV 12 0 0 0 512 ABP 2");
		assertEquals(512, info.getADCBlockSize());
		assertEquals("ABP 2", info.getID());
		info = new WFDBSignalInfo();
		// The initial value -12 and the checksum -3141 are both negative here.
		info.load(125, "r.dat 212 200/mV 12 0 -12 -3141 0 ABP 2");
		assertEquals(-3141, info.getADCCheckSumValue());
		assertEquals("ABP 2", info.getID());
		info = new WFDBSignalInfo();
		// "~" is a file name with no dot, given with format 0.
		info.load(125, "~ 0 100/mV 10 0 0 0 0 II");
		assertEquals("II", info.getID());
	}

	/** Each loader prints the samples written, for a lead asked for in upper case; the folder is handed on. */
	@Test
	void signalLoadersPrintTheSamplesWritten() throws Exception
	{
		int[][] s = signals(300, 1000);
		WfdbRecords.write(dir, "r212", 212, 125, null, LABELS, s);
		WfdbRecords.write(dir, "r16", 16, 125, null, LABELS, s);
		// Scale 100 keeps every sample of the format 80 record within -128..127, which fits the
		// one byte per sample the format stores.
		int[][] s80 = signals(300, 100);
		WfdbRecords.write(dir, "r80", 80, 125, null, LABELS, s80);
		String path = dir.getPath()+File.separator;

		// The label was written as "Pleth" but is asked for as "PLETH", so the lookup ignores
		// case.
		assertTrue(Mains.printed(() -> WFDBSignal212.main(new String[] { CONF, path, "r212", "PLETH" })).endsWith(lines(s[2], 1)));
		// format 16 in mV is converted to uV: 1000/200 per ADC unit
		assertTrue(Mains.printed(() -> WFDBSignal16.main(new String[] { CONF, path, "r16", "PLETH" })).endsWith(lines(s[2], 5)));
		assertTrue(Mains.printed(() -> WFDBSignal80.main(new String[] { CONF, path, "r80", "PLETH" })).endsWith(lines(s80[2], 1)));

		// every lead gets its own samples, and the lengths are found for a mixed-case label
		for ( WFDBSignalBase loader : new WFDBSignalBase[] { new WFDBSignal212(), new WFDBSignal80() } )
		{
			String name = loader instanceof WFDBSignal80 ? "r80" : "r212";
			WFDBSignalHeader header = new WFDBSignalHeader();
			header.load(path+name+".hea", new Properties());
			loader.load(path, header.getSignalList(), new Properties());
			int[][] expected = loader instanceof WFDBSignal80 ? s80 : s;
			for ( int n = 0; n < 3; n++ )
				assertArrayEquals(expected[n], loader.getSignal(LABELS[n].toUpperCase()), name+" "+LABELS[n]);
			assertEquals(300, loader.getLength());
			// Length counts samples per lead (300), while total samples counts all three leads: 3
			// × 300 = 900.
			assertEquals(900, loader.getTotalSamples());
		}
	}

	/** loadX gives every lead of a format 212 record its own samples, and only those read. */
	@Test
	void format212LoadXSplitsTheLeads() throws Exception
	{
		int[][] s = signals(300, 1000);
		WfdbRecords.write(dir, "r212", 212, 125, null, LABELS, s);
		WFDBSignalHeader header = new WFDBSignalHeader();
		header.load(new File(dir, "r212.hea").getPath(), new Properties());
		WFDBSignal212 loader = new WFDBSignal212();
		loader.loadX(dir.getPath()+File.separator, header.getSignalList(), new Properties());
		for ( int n = 0; n < 3; n++ )
			assertArrayEquals(s[n], loader.getSignal(LABELS[n]), LABELS[n]);
	}

	/** Format 16 converts each signal by its own units, and only the first sample may be the initial value. */
	@Test
	void format16SignalsKeepTheirOwnUnitsAndSamples() throws Exception
	{
		int[][] s = signals(300, 1000);
		WfdbRecords.write(dir, "r16", 16, 125, null, LABELS, s);
		// Rewrites the header over the written data file. V gets initial value -25, which equals
		// its first sample (0 % 50 - 25). ABP gets gain 10 in mmHg, and the test expects its
		// samples back unscaled.
		Files.writeString(new File(dir, "r16.hea").toPath(), "r16 3 125 300\nr16.dat 16 200/mV 12 0 0 0 0 II\n"
			+"r16.dat 16 200/mV 12 0 -25 0 0 V\nr16.dat 16 10/mmHg 12 0 0 0 0 ABP\n");
		WFDBSignalHeader header = new WFDBSignalHeader();
		header.load(new File(dir, "r16.hea").getPath(), new Properties());
		WFDBSignal16 loader = new WFDBSignal16();
		loader.load(dir.getPath()+File.separator, header.getSignalList(), new Properties());
		assertArrayEquals(s[2], loader.getSignal("ABP"));
		int[] v = loader.getSignal("V");
		// The loop starts at 1 because only sample 0 may be replaced by the initial value; every
		// later V sample must be its mV value times 5.
		for ( int i = 1; i < s[1].length; i++ )
			assertEquals(5*s[1][i], v[i], "V "+i);
	}

	@Test
	void ahaSignalReadsTheLowByteUnsigned() throws Exception
	{
		Files.writeString(new File(dir, "aha.hea").toPath(), "aha 1 250 2 10:20:30\naha_01.dat 16 200/mV 12 0 0 0 0 ECG1\n");
		// Two 16-bit samples, low byte first. 0x80 0x00 reads as 128 only if the low byte is taken
		// unsigned, and 0xFF 0xFF reads as -1.
		Files.write(new File(dir, "aha_01.dat").toPath(), new byte[] { (byte)0x80, 0x00, (byte)0xFF, (byte)0xFF });
		String out = Mains.printed(() -> AHASignal.main(new String[] { CONF, dir.getPath()+File.separator, "aha" }));
		// printed with 32768 added: 128 and -1
		assertTrue(out.contains("[0] 32896"), out);
		assertTrue(out.contains("[2] 32767"), out);
	}
}
