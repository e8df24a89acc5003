// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP observation table.
 */
public class ObservationDbImpl extends TableDbImpl
{
	/**
	 * Access to the observation table.
	 */
	public ObservationDbImpl()
	{
		super("observation", "observation_id");
	}
}
