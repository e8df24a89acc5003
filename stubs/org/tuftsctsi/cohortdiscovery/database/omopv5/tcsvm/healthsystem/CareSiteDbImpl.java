// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem.CareSiteDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP care_site table.
 */
public class CareSiteDbImpl extends TableDbImpl
{
	/**
	 * Access to the care_site table.
	 */
	public CareSiteDbImpl()
	{
		super("care_site", "care_site_id");
	}
}
