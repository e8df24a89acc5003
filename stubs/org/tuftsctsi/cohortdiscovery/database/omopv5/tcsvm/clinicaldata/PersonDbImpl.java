// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP person table, with the extra column owner_id.
 */
public class PersonDbImpl extends TableDbImpl
{
	/**
	 * Access to the person table.
	 */
	public PersonDbImpl()
	{
		super("person", "person_id");
	}
}
