// Stand-in for the missing library class com.imedicalsolutions.database.DbRecord,
// written from the project's calls.
package com.imedicalsolutions.database;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Record kept as a map from key to value, plus named associations to other records.
 */
public class DbRecord implements IDbRecord
{
	protected Map<String,Object> values_ = new LinkedHashMap<String,Object>();
	protected Map<String,IDbRecord> associations_ = new HashMap<String,IDbRecord>();

	/**
	 * Creates an empty record.
	 */
	public DbRecord()
	{
	}

	/**
	 * @param column key
	 * @return the value as text, or null when absent
	 */
	public String get(String column)
	{
		Object v = values_.get(column);
		return ( v == null ? null : v.toString() );
	}

	/**
	 * @param column key
	 * @return the value as an Integer, or null when absent
	 */
	public Integer getInteger(String column)
	{
		Object v = values_.get(column);
		if ( v instanceof Number )
			return ((Number)v).intValue();
		return ( v == null ? null : Integer.valueOf(v.toString().trim()) );
	}

	/**
	 * @param column key
	 * @return the value as a Float, or null when absent
	 */
	public Float getFloat(String column)
	{
		Object v = values_.get(column);
		if ( v instanceof Number )
			return ((Number)v).floatValue();
		return ( v == null ? null : Float.valueOf(v.toString().trim()) );
	}

	/**
	 * @param column key
	 * @return the value if it is a date, else null
	 */
	public Date getDate(String column)
	{
		Object v = values_.get(column);
		return ( v instanceof Date ? (Date)v : null );
	}

	/**
	 * @param column key
	 * @param value text value
	 */
	public void set(String column, String value)
	{
		values_.put(column, value);
	}

	/**
	 * @param column key
	 * @param value integer value
	 */
	public void set(String column, int value)
	{
		values_.put(column, value);
	}

	/**
	 * @param column key
	 * @param value date value
	 */
	public void set(String column, Date value)
	{
		values_.put(column, value);
	}

	/**
	 * @param column key
	 * @return true when the key holds a non-null value
	 */
	public boolean valueExists(String column)
	{
		return ( values_.get(column) != null );
	}

	/**
	 * @param name association name
	 * @return the associated record, or null
	 */
	public IDbRecord getAssociation(String name)
	{
		return associations_.get(name);
	}

	/**
	 * @param name association name
	 * @param record the record to associate
	 */
	public void setAssociation(String name, IDbRecord record)
	{
		associations_.put(name, record);
	}

	/**
	 * @return the values and the names of the associations
	 */
	public String toString()
	{
		return values_.toString()+( associations_.isEmpty() ? "" : " associations "+associations_.keySet() );
	}
}
