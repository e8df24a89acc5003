// Stand-in for the missing library's common base of the OMOP table classes (*DbImpl),
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database;

import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * JDBC access to one table. Records use "table.column" keys. The connection is opened from the
 * settings omop.jdbc.url, omop.jdbc.user and omop.jdbc.password, or shared with another table
 * object; it stays in autocommit.
 */
public abstract class TableDbImpl
{
	public static final String JDBC_URL_PROPERTY = "omop.jdbc.url";
	public static final String JDBC_USER_PROPERTY = "omop.jdbc.user";
	public static final String JDBC_PASSWORD_PROPERTY = "omop.jdbc.password";

	protected String tablename_ = null;
	protected String key_column_ = null;
	protected Connection connection_ = null;
	protected Map<String,Integer> columns_ = null;

	/**
	 * @param tablename the table
	 * @param key_column its primary key column, generated when an insert gives no value
	 */
	protected TableDbImpl(String tablename, String key_column)
	{
		tablename_ = tablename;
		key_column_ = key_column;
	}

	/**
	 * The table needs no settings of its own: openConnection reads the connection settings.
	 * @param properties the settings
	 */
	public void setProperties(Properties properties)
	{
	}

	/**
	 * Opens a connection from the settings.
	 * @param properties the settings holding omop.jdbc.url, omop.jdbc.user and omop.jdbc.password
	 * @throws SQLException when the database cannot be reached
	 */
	public void openConnection(Properties properties) throws SQLException
	{
		connection_ = DriverManager.getConnection(properties.getProperty(JDBC_URL_PROPERTY),
			properties.getProperty(JDBC_USER_PROPERTY), properties.getProperty(JDBC_PASSWORD_PROPERTY));
	}

	/**
	 * @param connection a connection shared with another table object
	 */
	public void setConnection(Connection connection)
	{
		connection_ = connection;
	}

	/**
	 * @return the connection in use
	 */
	public Connection getConnection()
	{
		return connection_;
	}

	/**
	 * Closes the connection, which every table object sharing it loses too.
	 * @throws SQLException on a database error
	 */
	public void close() throws SQLException
	{
		connection_.close();
	}

	/**
	 * @return the table name
	 */
	public String getTablename()
	{
		return tablename_;
	}

	/**
	 * @param date a date
	 * @return the SQL literal of its day, e.g. DATE '2100-01-01'
	 */
	public String toDate(Date date)
	{
		return "DATE '"+new SimpleDateFormat("yyyy-MM-dd").format(date)+"'";
	}

	/**
	 * @param sql a complete query
	 * @return its open result set
	 * @throws SQLException on a database error
	 */
	public ResultSet queryDbase(String sql) throws SQLException
	{
		return connection_.createStatement().executeQuery(sql);
	}

	/**
	 * Reads the rows matching a condition, which is pasted after WHERE as it is (it may end with
	 * ORDER BY or LIMIT).
	 * @param condition the condition, with a ? for each value
	 * @param values the values of the ? marks
	 * @return the rows, empty when none match
	 * @throws SQLException on a database error
	 */
	public List<IDbRecord> findByCondition(String condition, Object... values) throws SQLException
	{
		List<IDbRecord> records = new ArrayList<IDbRecord>();
		PreparedStatement ps = connection_.prepareStatement("SELECT * FROM "+tablename_+" WHERE "+condition);
		try
		{
			for ( int i=0; i<values.length; i++ )
				ps.setObject(i+1, values[i]);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while ( rs.next() )
			{
				IDbRecord record = new DbRecord();
				for ( int i=1; i<=md.getColumnCount(); i++ )
				{
					Object v = rs.getObject(i);
					String key = tablename_+"."+md.getColumnLabel(i).toLowerCase();
					if ( v instanceof Date )
						record.set(key, (Date)v);
					else if ( v != null )
						record.set(key, v.toString());
				}
				records.add(record);
			}
		}
		finally
		{
			ps.close();
		}
		return records;
	}

	/**
	 * Inserts the record's values of this table's columns. Without a primary key value the
	 * generated one is put into the record.
	 * @param record the row, keyed "table.column"
	 * @throws SQLException on a database error
	 */
	public void insertIntoTable(IDbRecord record) throws SQLException
	{
		List<String> names = new ArrayList<String>();
		for ( String column : getColumns().keySet() )
		{
			if ( record.valueExists(tablename_+"."+column) )
				names.add(column);
		}
		String sql = "INSERT INTO "+tablename_+" ("+String.join(",", names)+") VALUES ("
			+String.join(",", Collections.nCopies(names.size(), "?"))+")";
		String key = tablename_+"."+key_column_;
		boolean generated = !record.valueExists(key);
		PreparedStatement ps = ( generated ? connection_.prepareStatement(sql, new String[] {key_column_})
			: connection_.prepareStatement(sql) );
		try
		{
			for ( int i=0; i<names.size(); i++ )
			{
				String column = tablename_+"."+names.get(i);
				int type = columns_.get(names.get(i));
				if ( type == Types.DATE || type == Types.TIMESTAMP )
					ps.setTimestamp(i+1, new Timestamp(record.getDate(column).getTime()));
				else
					ps.setObject(i+1, record.get(column), type);
			}
			ps.executeUpdate();
			if ( generated )
			{
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				record.set(key, rs.getInt(1));
			}
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * @return the table's column names (lower case) and JDBC types, read once
	 * @throws SQLException on a database error
	 */
	protected Map<String,Integer> getColumns() throws SQLException
	{
		if ( columns_ == null )
		{
			columns_ = new LinkedHashMap<String,Integer>();
			Statement st = connection_.createStatement();
			try
			{
				ResultSet rs = st.executeQuery("SELECT * FROM "+tablename_+" WHERE 1 = 0");
				ResultSetMetaData md = rs.getMetaData();
				for ( int i=1; i<=md.getColumnCount(); i++ )
					columns_.put(md.getColumnLabel(i).toLowerCase(), md.getColumnType(i));
			}
			finally
			{
				st.close();
			}
		}
		return columns_;
	}
}
