// Stand-in for the missing library class com.ccsi.ecg.analysis.Caliper,
// written from the project's calls.
package com.ccsi.ecg.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a caliper: its id, the measurements it needs and the ones it produces. Subclasses fill
 * the lists in their constructors and implement {@link IAlgorithmObject}.
 */
public class Caliper
{
	protected String id_ = null;
	protected List<String> meas_needs_ = new ArrayList<String>();
	protected List<String> meas_products_ = new ArrayList<String>();

	/**
	 * Empty caliper; the lists are ready before a subclass constructor runs.
	 */
	public Caliper()
	{
	}
}
