// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP measurement table.
 */
public class MeasurementDbImpl extends TableDbImpl
{
	/**
	 * Access to the measurement table.
	 */
	public MeasurementDbImpl()
	{
		super("measurement", "measurement_id");
	}
}
