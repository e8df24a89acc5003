package org.obtetec.mimic4.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.OmopTestDb;

class WFDBCSV2OMOPTest
{
	@TempDir
	File dir;

	/** Case p19000001-0001 from 2100-01-01 10:00:00: rows 5 s apart, HR about 72 then 110 from row 20. */
	@Test
	void writesTheOmopCsvPlainAndSummarised() throws Exception
	{
		String conf = OmopTestDb.settings(dir);
		// 40 rows 5 s apart, so the last row is 195 s after the start, at 10:03:15.
		String src = OmopTestDb.numericsTree(dir, 40)+"p19/p19000001/";
		// the first missing SPO2 written NA in upper case
		Path csv = new File(src, "p19000001-0001/p19000001-0001n.csv").toPath();
		// This is a regex replace of the first empty field only; the other empty fields stay
		// empty.
		Files.writeString(csv, Files.readString(csv).replaceFirst(",,", ",NA,"));
		// This overwrites the header as a WFDB record line: name, 5 signals, 1 frame/s, 40
		// samples, then base time and date, which set the Date-time column.
		Files.writeString(new File(src, "p19000001-0001/p19000001-0001.hea").toPath(), "p19000001-0001 5 1 40 10:00:00 01/01/2100\n");
		String out = dir.getPath()+"/out/";

		// Without summary arguments each value is written as read, with 0, -1, 0 and NONE in the
		// visit-detail columns.
		WFDBCSV2OMOP.main(new String[] { conf, src, "p19000001-0001", out });
		List<String> plain = Files.readAllLines(new File(out, "p19000001-0001/p19000001-0001_2_omop.csv").toPath());
		assertEquals("Case ID,Segment Name,Date-time,Src Name,Concept ID,Concept Name,Value,Unit Concept ID,Unit Concept Name,"
			+"Visit Detail - Source,Visit Detail - Start from minutes,Visit Detail - Report minutes,Visit Detail - Sumarize minutes,Visit Detail - Method", plain.get(0));
		// each value is written when the next row comes: row 0 has no SPO2, and PVC has no concept
		assertEquals(List.of("p19000001,p19000001-0001,2100-01-01 10:00:00,HR,3027018,Heart rate,72.0,8541,per minute,csv,0,-1,0,NONE",
			"p19000001,p19000001-0001,2100-01-01 10:00:00,RESP,3024171,Respiratory rate,16.0,8541,per minute,csv,0,-1,0,NONE",
			"p19000001,p19000001-0001,2100-01-01 10:00:00,SQI,2000000003,Signal quality,80.0,8554,percent,csv,0,-1,0,NONE",
			"p19000001,p19000001-0001,2100-01-01 10:00:05,HR,3027018,Heart rate,73.0,8541,per minute,csv,0,-1,0,NONE"), plain.subList(1, 5));
		// the values of the last row (10:03:15) are written too
		assertEquals("p19000001,p19000001-0001,2100-01-01 10:03:15,SQI,2000000003,Signal quality,84.0,8554,percent,csv,0,-1,0,NONE", plain.get(plain.size()-1));

		// The four extra arguments come back as the Start from, Report and Sumarize minutes and
		// the Method columns, here 0, -1, 1 and MEDIAN.
		WFDBCSV2OMOP.main(new String[] { conf, src, "p19000001-0001", out, "0", "-1", "1", "MEDIAN" });
		List<String> summary = Files.readAllLines(new File(out, "p19000001-0001/p19000001-0001_2_omop_summarized.csv").toPath());
		// medians of 10:00:00-10:00:55 (72, 73, 74 ...), 10:01:00-10:01:55 (eight of them, then 110-113) and
		// 10:02:00-10:02:55, then of the last rows (10:03:00-10:03:15) as at the next dump time
		assertEquals(List.of("p19000001,p19000001-0001,2100-01-01 10:01:00,HR,3027018,Heart rate,73.0,8541,per minute,csv,0,-1,1,MEDIAN",
			"p19000001,p19000001-0001,2100-01-01 10:02:00,HR,3027018,Heart rate,73.5,8541,per minute,csv,0,-1,1,MEDIAN",
			"p19000001,p19000001-0001,2100-01-01 10:03:00,HR,3027018,Heart rate,111.5,8541,per minute,csv,0,-1,1,MEDIAN",
			"p19000001,p19000001-0001,2100-01-01 10:04:00,HR,3027018,Heart rate,111.5,8541,per minute,csv,0,-1,1,MEDIAN"),
			summary.stream().filter(l -> l.contains(",HR,")).toList());
	}

	@Test
	void summaryMethods()
	{
		WFDBCSV2OMOP converter = new WFDBCSV2OMOP();
		List<Double> values = List.of(3.0, 1.0, 2.0, 10.0);
		// without a summary period the method is NONE, which summarises as the median
		assertEquals("NONE", converter.getSummaryMethod());
		// The median of 1, 2, 3 and 10 is the mean of the middle two, (2+3)/2 = 2.5.
		assertEquals(2.5, converter.reportValue(values));
		converter.setSummarizeMinutes(5);
		converter.setMean();
		// (3+1+2+10)/4 = 4.0.
		assertEquals(4.0, converter.reportValue(values));
		converter.setFirst();
		// First and last go by list order, not by value: 3.0, then 10.0.
		assertEquals(3.0, converter.reportValue(values));
		converter.setLast();
		assertEquals(10.0, converter.reportValue(values));
		converter.setMedian();
		assertEquals(2.5, converter.reportValue(values));
		// A single value is its own median.
		assertEquals(7.0, converter.reportValue(List.of(7.0)));
	}
}
