/*
 * Writes uncompressed segment XML files that hold raw ADC counts in a .ORIGINAL lead, runs
 * WFDBNormalizeXML over the temporary tree and reads each resulting .xml.gz back. The checks cover
 * removal of the plain .xml and the case id taken from the directory. They also cover calibration
 * from counts to microvolts and resampling to 500 Hz, or 250 Hz for a two-hour lead. Other checks
 * cover a segment borrowing ADC keys from another, impedance scaling, and a lead without ADC keys
 * getting no normalized lead. Both writeSegment overloads build the input files; the short one
 * only generates the default sine counts.
 */
package org.obtetec.mimic4.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.EcgFiles;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.math.MathFunctions;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLWriter;

class WFDBNormalizeXMLTest
{
	@TempDir
	File root;

	/** A split segment: lead II.ORIGINAL at 125 Hz, 1 Hz sine of 400 counts on 1024, with or without its ADC keys. */
	static void writeSegment(File file, boolean adcKeys) throws Exception
	{
		// 2500 samples at 125 Hz is 20 s, and i/125 gives one period per second. Sample 31 is at
		// the peak: 1024+round(400*sin(2π·31/125)) = 1024+400 = 1424, the value checked later.
		int[] counts = new int[2500];
		for ( int i = 0; i < counts.length; i++ )
			counts[i] = 1024+(int)Math.round(400*Math.sin(2*Math.PI*i/125.0));
		writeSegment(file, adcKeys, counts);
	}

	/** The same with other counts. */
	static void writeSegment(File file, boolean adcKeys, int[] counts) throws Exception
	{
		ECG ecg = new ECG();
		// Without these keys the file has no gain, baseline or rate of its own; the first test
		// relies on them being taken from another segment.
		if ( adcKeys )
		{
			ecg.setMetaData("wfdb.signal.adc.units.II", "mV");
			ecg.setMetaData("wfdb.signal.adc.gain.II", "400.0");
			ecg.setMetaData("wfdb.signal.adc.baseline.II", "1024");
			ecg.setMetaData("wfdb.signal.adc.samplerate.II", "125.0");
		}
		ecg.setSignalData("II.ORIGINAL", counts, 125, 1);
		new XMLWriter().print(ecg, file.getPath());
	}

	@Test
	void calibratesUpsamplesAndGzipsEachSegment() throws Exception
	{
		File seg = new File(root, "p00/p000020/p000020-2183");
		seg.mkdirs();
		writeSegment(new File(seg, "r_SEG0.xml"), true);
		// the second segment takes the ADC keys of the first
		writeSegment(new File(seg, "r_SEG1.xml"), false);

		// Empty properties, so only the normalizer's own defaults apply.
		new WFDBNormalizeXML().normalize(root.getPath()+File.separator, new Properties());

		for ( int k = 0; k < 2; k++ )
		{
			File gz = new File(seg, "r_SEG"+k+".xml.gz");
			assertFalse(new File(seg, "r_SEG"+k+".xml").exists());
			ECG ecg = EcgFiles.readGz(gz);
			assertEquals("p000020", ecg.getMetaData("case.id"));
			assertEquals("400.0", ecg.getMetaData("wfdb.signal.adc.gain.II"));
			assertEquals("CALIBRATED", ecg.getMetaData("wfdb.signal.adc.calibration.II"));
			assertNotNull(ecg.getMetaData("bfdist.II"));
			assertNotNull(ecg.getMetaData("sbfdist.II"));
			// the raw counts stay in II.ORIGINAL
			assertEquals(1424, ecg.getLead("II.ORIGINAL").getSignalData()[31]);

			// 400 counts at 400/mV is 1000 uV, upsampled to 500 Hz and centred on 0
			IEcgLead lead = ecg.getLead("II");
			assertEquals(500, lead.getSampleRate());
			assertEquals("uV", lead.getResolutionUnits());
			int[] uv = lead.getSignalData();
			// 500*2501/125 = 10004 samples, four output samples per input sample over one more
			// input sample than the 2500 written.
			assertEquals(500*2501/125, uv.length);
			// Extremes and mean are taken only between samples 1000 and 9000, keeping filter edges
			// out; 15 uV allows for filter ripple.
			assertEquals(1000, MathFunctions.getMax(uv, 1000, 9000)[0], 15);
			assertEquals(-1000, MathFunctions.getMin(uv, 1000, 9000)[0], 15);
			assertEquals(0, MathFunctions.getMean(uv, 1000, 8999), 15);
		}
	}

	@Test
	void twoHourLeadGoesTo250HzInItsOwnFileOnly() throws Exception
	{
		File seg = new File(root, "p00/p000020/p000020-2183");
		seg.mkdirs();
		// 2 h at 125 Hz of +-1000 counts (2500 uV) at the Nyquist rate: at 250 Hz a 62.5 Hz wave, which the
		// 250 Hz filter passes
		int[] counts = new int[900000];
		// Alternating ±1000 is the fastest wave 125 Hz can hold, and 900000 samples at 125 Hz is
		// 7200 s, the two hours of the test name.
		for ( int i = 0; i < counts.length; i++ )
			counts[i] = ( i%2 == 0 ? 1000 : -1000 );
		writeSegment(new File(seg, "r_SEG0.xml"), true, counts);
		// The second segment is only 20 s long, which shows the lower rate is chosen per file.
		writeSegment(new File(seg, "r_SEG1.xml"), true);

		new WFDBNormalizeXML().normalize(root.getPath()+File.separator, new Properties());

		IEcgLead lead = EcgFiles.readGz(new File(seg, "r_SEG0.xml.gz")).getLead("II");
		assertEquals(250, lead.getSampleRate());
		// The peak is taken from a 100-sample window deep inside the lead, and it must stay near
		// 2472 of the 2500 uV.
		assertEquals(2472, MathFunctions.getMax(lead.getSignalData(), 100000, 100100)[0], 40);
		assertEquals(500, EcgFiles.readGz(new File(seg, "r_SEG1.xml.gz")).getLead("II").getSampleRate());
	}

	@Test
	void impedanceScaledLikeNUAndLeadWithoutADCKeysLeftAsIs() throws Exception
	{
		File seg = new File(root, "p00/p000020/p000020-2183");
		seg.mkdirs();
		ECG ecg = new ECG();
		// V.ORIGINAL has no ADC keys, so no normalized V lead is expected from it.
		ecg.setSignalData("V.ORIGINAL", new int[1250], 125, 1);
		// 62.5 Hz impedance: 0.25 Hz wave of 256 counts at 256 counts/Ohm, i.e. 1 Ohm, or 128 at 128 per unit
		int[] counts = new int[1250];
		// A period of 250 samples at 62.5 Hz is 4 s, the 0.25 Hz in the comment above.
		for ( int i = 0; i < counts.length; i++ )
			counts[i] = (int)Math.round(256*Math.sin(2*Math.PI*i/250.0));
		ecg.setMetaData("wfdb.signal.adc.units.RESP", "Ohm");
		ecg.setMetaData("wfdb.signal.adc.gain.RESP", "256.0");
		ecg.setMetaData("wfdb.signal.adc.baseline.RESP", "0");
		ecg.setMetaData("wfdb.signal.adc.samplerate.RESP", "62.5");
		// The stored lead rate is the integer 63; only the samplerate key carries 62.5.
		ecg.setSignalData("RESP.ORIGINAL", counts, 63, 1);
		new XMLWriter().print(ecg, new File(seg, "r_SEG0.xml").getPath());

		new WFDBNormalizeXML().normalize(root.getPath()+File.separator, new Properties());

		ecg = EcgFiles.readGz(new File(seg, "r_SEG0.xml.gz"));
		assertNull(ecg.getLead("V"));
		assertNotNull(ecg.getLead("V.ORIGINAL"));
		IEcgLead resp = ecg.getLead("RESP");
		// The impedance lead comes out at 125 Hz, not the 500 Hz of lead II.
		assertEquals(125, resp.getSampleRate());
		// The window of 100 to 2400 stays inside the 2500 samples of 20 s at 125 Hz, and 3 units
		// of slack cover resampling error.
		assertEquals(128, MathFunctions.getMax(resp.getSignalData(), 100, 2400)[0], 3);
	}
}
