// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.VocabularyDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP vocabulary table.
 */
public class VocabularyDbImpl extends TableDbImpl
{
	/**
	 * Access to the vocabulary table.
	 */
	public VocabularyDbImpl()
	{
		super("vocabulary", "vocabulary_id");
	}
}
