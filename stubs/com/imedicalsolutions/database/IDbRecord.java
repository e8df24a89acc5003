// Stand-in for the missing library interface com.imedicalsolutions.database.IDbRecord,
// written from the project's calls.
package com.imedicalsolutions.database;

import java.util.Date;

/**
 * A row or any other bag of named values. Rows read from a table use "table.column" keys.
 */
public interface IDbRecord
{
	/**
	 * @param column key, e.g. "measurement.person_id"
	 * @return the value as text, or null when absent
	 */
	String get(String column);

	/**
	 * @param column key
	 * @return the value as an Integer, or null when absent
	 */
	Integer getInteger(String column);

	/**
	 * @param column key
	 * @return the value as a Float, or null when absent
	 */
	Float getFloat(String column);

	/**
	 * @param column key
	 * @return the value if it is a date, else null
	 */
	Date getDate(String column);

	/**
	 * @param column key
	 * @param value text value
	 */
	void set(String column, String value);

	/**
	 * @param column key
	 * @param value integer value
	 */
	void set(String column, int value);

	/**
	 * @param column key
	 * @param value date value
	 */
	void set(String column, Date value);

	/**
	 * @param column key
	 * @return true when the key holds a value (an SQL NULL is no value)
	 */
	boolean valueExists(String column);

	/**
	 * @param name association name, e.g. "UNITS"
	 * @return the associated record, or null
	 */
	IDbRecord getAssociation(String name);

	/**
	 * @param name association name
	 * @param record the record to associate
	 */
	void setAssociation(String name, IDbRecord record);
}
