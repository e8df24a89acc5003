// Stand-in for the missing library interface com.ccsi.util.IDataElement,
// written from the project's calls.
package com.ccsi.util;

import java.util.List;

/**
 * A stored series of values.
 */
public interface IDataElement
{
	/**
	 * @return the values
	 */
	List<Integer> getListInteger();
}
