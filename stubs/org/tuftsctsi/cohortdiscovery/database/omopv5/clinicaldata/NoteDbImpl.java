// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.NoteDbImpl,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;

/**
 * The OMOP note table.
 */
public class NoteDbImpl extends TableDbImpl
{
	/**
	 * Access to the note table.
	 */
	public NoteDbImpl()
	{
		super("note", "note_id");
	}
}
