// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP concept table.
 */
public class ConceptDbImpl extends TableDbImpl
{
	/**
	 * Access to the concept table.
	 */
	public ConceptDbImpl()
	{
		super("concept", "concept_id");
	}
}
