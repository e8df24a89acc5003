/*
 * Tests XML2CSV, which reads the XML ECG segments of a case folder and writes their mapped global
 * measurements as rows of ecgmx.csv in that folder. Segments are built in memory with a
 * measurement album on leads II and V. They are written as plain or gzipped XML into a temporary
 * case folder named 3000003 and converted with the settings in conf/obtetec.properties, so the
 * tests must run from the project folder. The last test builds its own spreadsheet map with Apache
 * POI and checks how its rows are read when the converter is constructed.
 */
package org.obtetec.ecg.reports;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.ecg.FamilyAlbum;
import com.ccsi.ecg.FamilyPortrait;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.util.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.obtetec.EcgFiles;

class XML2CSVTest
{
	@TempDir
	File dir;

	/** A segment of 5 s at 500 Hz; leads II and V carry their measurements on the first portrait. */
	static ECG segment(int hr) throws Exception
	{
		ECG ecg = new ECG();
		String[] leads = { "II", "V" };
		for ( int l = 0; l < leads.length; l++ )
		{
			// 2500 samples at 500 Hz fill the 5 s of the segment; the album portrait beside it is
			// a separate 400-sample beat.
			ecg.setSignalData(leads[l], new int[2500], 500, 5);
			FamilyPortrait portrait = new FamilyPortrait(new int[400], 500, 5);
			// Adding the lead index gives II the rate hr and V the rate hr+1. The expected rows
			// hold 61 for segment(61), which is the II value.
			portrait.addMeasurement(new QrstFeature("QrsDetector", "GLOBAL HEART RATE", hr+l));
			portrait.addMeasurement(new QrstFeature("QrsDetector", "GLOBAL QRSONSET", 100));
			portrait.addMeasurement(new QrstFeature("QrsDetector", "GLOBAL QT", 400));
			FamilyAlbum album = new FamilyAlbum();
			album.addPortrait(portrait);
			ecg.getLead(leads[l]).setAlbum(album);
		}
		return ecg;
	}

	@ParameterizedTest
	@ValueSource(strings = { ".xml", ".xml.gz" })
	void writesMappedMeasurementsOfEverySegment(String ext) throws Exception
	{
		File casedir = new File(dir, "3000003");
		casedir.mkdir();
		for ( int seg = 1; seg <= 2; seg++ )
		{
			// Names run 3000003_0001 and 3000003_0002, so both segments belong to case 3000003.
			File f = new File(casedir, "3000003_000"+seg+ext);
			if ( ext.endsWith(".gz") )
				EcgFiles.writeGz(segment(60+seg), f);
			else
				new XMLWriter().print(segment(60+seg), f.getPath());
		}
		// as main does, from the project folder with the shipped settings and map
		Properties p = ConfigurationManager.getInstance("conf/obtetec.properties").getProperties();
		// The folder path needs the trailing separator. The file-name argument carries the same
		// extension as the written segments, so each parameter run reads its own format.
		new XML2CSV(casedir.getPath()+File.separator, "x"+ext, p, p).execute(p);

		// The first line of ecgmx.csv is a header, which the assertion skips through subList(1,
		// ...).
		List<String> csv = Files.readAllLines(new File(casedir, "ecgmx.csv").toPath());
		String d0 = Formatter.formatDate("yyyy-MM-dd HH:mm:ss", new Date(0));
		// The second segment is dated 5000 ms after the first, one 5 s segment later.
		String d1 = Formatter.formatDate("yyyy-MM-dd HH:mm:ss", new Date(5000));
		// GLOBAL QRSONSET is stored on every portrait but has no expected row, so only mapped
		// measurements reach the file.
		assertEquals(List.of(
			"3000003,3000003_0001,"+d0+",GLOBAL HEART RATE,3027018,Heart rate,61,8541,per minute,xml,0,0,0,NONE",
			"3000003,3000003_0001,"+d0+",GLOBAL QT,2000000104,Q-T interval,400,9593,millisecond,xml,0,0,0,NONE",
			"3000003,3000003_0002,"+d1+",GLOBAL HEART RATE,3027018,Heart rate,62,8541,per minute,xml,0,0,0,NONE",
			"3000003,3000003_0002,"+d1+",GLOBAL QT,2000000104,Q-T interval,400,9593,millisecond,xml,0,0,0,NONE"),
			csv.subList(1, csv.size()));
	}

	@Test
	void keepsTheRowsWrittenBeforeAFailingSegment() throws Exception
	{
		File casedir = new File(dir, "3000003");
		casedir.mkdir();
		new XMLWriter().print(segment(61), new File(casedir, "3000003_0001.xml").getPath());
		// a segment holding only a pleth lead: no ECG lead to take the rate from
		ECG pleth = new ECG();
		pleth.setSignalData("PLETH", new int[625], 125, 1);
		new XMLWriter().print(pleth, new File(casedir, "3000003_0002.xml").getPath());
		Properties p = ConfigurationManager.getInstance("conf/obtetec.properties").getProperties();
		XML2CSV x = new XML2CSV(casedir.getPath()+File.separator, "x.xml", p, p);
		// Segment 0002 has no ECG lead, and execute fails with IndexOutOfBoundsException while
		// handling it.
		assertThrows(IndexOutOfBoundsException.class, () -> x.execute(p));

		List<String> csv = Files.readAllLines(new File(casedir, "ecgmx.csv").toPath());
		// The rows written for segment 0001 before the failure stay in the file.
		assertEquals(3, csv.size(), "header and the two rows of the first segment");
	}

	@Test
	void mapSkipsXRowsAndEndsAtBlankName() throws Exception
	{
		File map = new File(dir, "map.xlsx");
		try ( Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(map) )
		{
			Sheet sheet = wb.createSheet("m");
			// Row 0 is a header. "Global Heart Rate" must come back upper-cased, "GLOBAL QT" has
			// the non-numeric ID "X", and the blank name in row 3 ends the sheet, so "GLOBAL QTc"
			// after it is never read.
			Object[][] rows = { { "name", "id" }, { "Global Heart Rate", 3027018 }, { "GLOBAL QT", "X" },
				{ "", 1 }, { "GLOBAL QTc", 2000000105 } };
			for ( int i = 0; i < rows.length; i++ )
			{
				Row row = sheet.createRow(i);
				// Names go in column 1 and IDs in column 5, the columns the converter reads.
				row.createCell(1).setCellValue((String)rows[i][0]);
				if ( rows[i][1] instanceof Integer )
					row.createCell(5).setCellValue((Integer)rows[i][1]);
				else
					row.createCell(5).setCellValue((String)rows[i][1]);
			}
			wb.write(out);
		}
		Properties p = new Properties();
		p.setProperty(XML2CSV.ECGOMOP_MAP_PROPERTY, map.getPath());
		p.setProperty(XML2CSV.ECGOMOP_TABLE_PROPERTY, "m");
		XML2CSV x = new XML2CSV(dir.getPath()+File.separator, "x.xml", p, p);

		// the built-in MCL1 STJ60 entry is added after the sheet
		assertEquals(List.of("GLOBAL HEART RATE", "MCL1 STJ60"), x.ecgmap_.keySet().stream().sorted().toList());
		assertEquals("3027018", x.ecgmap_.get("GLOBAL HEART RATE").get("ID"));

		p.setProperty(XML2CSV.ECGOMOP_TABLE_PROPERTY, "nosuch");
		// Naming a sheet the workbook lacks makes the constructor itself throw IOException.
		assertThrows(IOException.class, () -> new XML2CSV(dir.getPath()+File.separator, "x.xml", p, p));
	}
}
