package org.obtetec;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The test database obtetec_test that .ci/run creates and loads with sql/.
 */
public class OmopTestDb
{
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/obtetec_test";

	/**
	 * Writes the shipped settings, pointed at the test database, into dir.
	 * @return the settings file path
	 */
	public static String settings(File dir) throws IOException
	{
		Properties p = new Properties();
		// Relative path: the tests run from the project root.
		try ( Reader in = new FileReader("conf/obtetec.properties") )
		{
			p.load(in);
		}
		// Only the database URL changes; every other setting is as shipped.
		p.setProperty("omop.jdbc.url", URL);
		File f = new File(dir, "test.properties");
		try ( Writer out = new FileWriter(f) )
		{
			p.store(out, null);
		}
		return f.getPath();
	}

	/**
	 * Keeps only the rows of sql/seed.sql, then runs the statements (e.g. inserts of a person).
	 */
	public static void reset(String... sql) throws SQLException
	{
		// Connects as postgres with an empty password.
		try ( Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement() )
		{
			// RESTART IDENTITY resets the id sequences, so the first person inserted afterwards
			// gets id 1. resetWithCase depends on that.
			st.execute("TRUNCATE person, visit_occurrence, measurement, observation, note, location, care_site RESTART IDENTITY");
			// Concepts of other vocabularies from the seed stay.
			st.execute("DELETE FROM concept WHERE vocabulary_id IN ('MIMIC.4.WFDB', 'Concept Class')");
			st.execute("DELETE FROM vocabulary WHERE vocabulary_id = 'MIMIC.4.WFDB'");
			// The statements run in the given order on one connection. With JDBC's default
			// autocommit, each commits on its own.
			for ( String s : sql )
				st.execute(s);
		}
	}

	/**
	 * The numerics case p19000001-0001 of study p19000001: its person and a visit from
	 * 2100-01-01 10:00:00, plus the MIMIC.4.WFDB vocabulary the loaders expect.
	 */
	public static void resetWithCase() throws SQLException
	{
		// The visit's person_id 1 is the person inserted just before, because of RESTART IDENTITY.
		reset("INSERT INTO vocabulary (vocabulary_id) VALUES ('MIMIC.4.WFDB')",
			"INSERT INTO person (person_source_value) VALUES ('p19000001')",
			"INSERT INTO visit_occurrence (person_id, visit_start_date, visit_start_datetime, visit_source_value)"
				+" VALUES (1, '2100-01-01', '2100-01-01 10:00:00', 'p19000001-0001')");
	}

	/**
	 * @return the first column of every row of a query, as text
	 */
	public static List<String> column(String sql) throws SQLException
	{
		List<String> values = new ArrayList<String>();
		try ( Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(sql) )
		{
			while ( rs.next() )
				values.add(rs.getString(1));
		}
		return values;
	}

	/**
	 * Writes root/p19/p19000001/p19000001-0001/p19000001-0001n.csv: rows 5 s apart, HR rising
	 * from about 72 to 110 halfway, SPO2 missing on every 7th row, and the SQI and PVC labels.
	 * @return root, ending with a separator
	 */
	public static String numericsTree(File root, int rows) throws IOException
	{
		File dir = new File(root, "p19/p19000001/p19000001-0001");
		dir.mkdirs();
		try ( Writer out = new FileWriter(new File(dir, "p19000001-0001n.csv")) )
		{
			out.write("\"ms\",\"HR\",\"SPO2\",\"RESP\",\"SQI\",\"PVC\"\n");
			// The ms column is 0 on the first row and 5000 on every other. For rows=10, HR is
			// 72,73,74,72,73 then 111,112,113,110,111. SPO2 is empty on rows 0 and 7, RESP is
			// 16/17, SQI is 80..84 and PVC is 0/1.
			for ( int i = 0; i < rows; i++ )
				out.write((i == 0 ? 0 : 5000)+","+(i < rows/2 ? 72+i%3 : 110+i%4)+","+(i%7 == 0 ? "" : "98")+","
					+(16+i%2)+","+(80+i%5)+","+(i%2)+"\n");
		}
		// The trailing separator lets callers append relative paths directly.
		return root.getPath()+File.separator;
	}
}
