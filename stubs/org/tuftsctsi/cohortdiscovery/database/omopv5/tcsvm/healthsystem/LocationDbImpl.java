// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem.LocationDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP location table.
 */
public class LocationDbImpl extends TableDbImpl
{
	/**
	 * Access to the location table.
	 */
	public LocationDbImpl()
	{
		super("location", "location_id");
	}
}
