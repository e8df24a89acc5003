// Stand-in for the missing library class com.ccsi.util.DataElement,
// written from the project's calls.
package com.ccsi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of int values, copied when stored.
 */
public class DataElement implements IDataElement
{
	protected List<Integer> values_ = new ArrayList<Integer>();

	/**
	 * @param values the values to keep
	 */
	public DataElement(int[] values)
	{
		for ( int v : values )
			values_.add(v);
	}

	/**
	 * @return the stored values (the live list)
	 */
	public List<Integer> getListInteger()
	{
		return values_;
	}
}
