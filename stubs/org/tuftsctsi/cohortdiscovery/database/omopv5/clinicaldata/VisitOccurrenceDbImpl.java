// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP visit_occurrence table.
 */
public class VisitOccurrenceDbImpl extends TableDbImpl
{
	/**
	 * Access to the visit_occurrence table.
	 */
	public VisitOccurrenceDbImpl()
	{
		super("visit_occurrence", "visit_occurrence_id");
	}
}
