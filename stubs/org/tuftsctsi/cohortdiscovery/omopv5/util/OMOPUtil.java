// Stand-in for the missing library class org.tuftsctsi.cohortdiscovery.omopv5.util.OMOPUtil,
// written from the project's calls.
package org.tuftsctsi.cohortdiscovery.omopv5.util;

import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.tuftsctsi.cohortdiscovery.database.TableDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.NoteDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem.CareSiteDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem.LocationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.VocabularyDbImpl;

/**
 * Concept lookups and inserts of OMOP rows. Every add* returns the new record holding its id.
 * The trailing boolean of the add* methods is true at every caller: location and care site then
 * reuse a row with the same source value; note, observation and measurement reuse a row of the
 * same person, visit, concept (title of a note), type concept, time and source value; visits
 * are always inserted.
 */
public class OMOPUtil
{
	/** Local concepts get ids from here up. */
	public static final int FIRST_LOCAL_CONCEPT_ID = 2000000000;

	/**
	 * @param records a query result
	 * @return true when it holds at least one record
	 */
	public static boolean isValid(List<IDbRecord> records)
	{
		return ( records != null && !records.isEmpty() );
	}

	/**
	 * @param conceptDb the concept table
	 * @param conceptId a concept id
	 * @return the concept
	 * @throws SQLException when it is absent
	 */
	public static IDbRecord getConcept(ConceptDbImpl conceptDb, int conceptId) throws SQLException
	{
		return first(conceptDb.findByCondition("concept_id = ?", conceptId), "concept "+conceptId);
	}

	/**
	 * @param conceptDb the concept table
	 * @return the concept named "English language"
	 * @throws SQLException when it is absent
	 */
	public static IDbRecord getEnglishConcept(ConceptDbImpl conceptDb) throws SQLException
	{
		return getConceptByName(conceptDb, "English language");
	}

	/**
	 * @param conceptDb the concept table
	 * @return the concept named "UTF-8"
	 * @throws SQLException when it is absent
	 */
	public static IDbRecord getEncodingConcept(ConceptDbImpl conceptDb) throws SQLException
	{
		return getConceptByName(conceptDb, "UTF-8");
	}

	/**
	 * @param conceptDb the concept table
	 * @return the type concept named "EHR"
	 * @throws SQLException when it is absent
	 */
	public static IDbRecord getObservationType(ConceptDbImpl conceptDb) throws SQLException
	{
		return getConceptByName(conceptDb, "EHR");
	}

	/**
	 * Adds a vocabulary row.
	 * @return the vocabulary
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addVocabulary(Connection connection, String name, String vocabularyId, String version, String reference, Properties properties) throws SQLException
	{
		VocabularyDbImpl vocabularyDb = new VocabularyDbImpl();
		vocabularyDb.setProperties(properties);
		vocabularyDb.setConnection(connection);
		IDbRecord rec = new DbRecord();
		rec.set("vocabulary.vocabulary_id", vocabularyId);
		rec.set("vocabulary.vocabulary_name", name);
		rec.set("vocabulary.vocabulary_version", version);
		rec.set("vocabulary.vocabulary_reference", reference);
		rec.set("vocabulary.vocabulary_concept_id", 0);
		vocabularyDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Returns the concept with this code, name and vocabulary, adding it with the next local id
	 * when it is absent.
	 * @return the concept
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addConceptClass(ConceptDbImpl conceptDb, String conceptCode, String conceptName, String vocabularyId, String domainId, String conceptClassId) throws SQLException
	{
		List<IDbRecord> found = conceptDb.findByCondition("concept_code = ? AND concept_name = ? AND vocabulary_id = ?",
			conceptCode, conceptName, vocabularyId);
		if ( isValid(found) )
			return found.get(0);
		IDbRecord rec = new DbRecord();
		Statement st = conceptDb.getConnection().createStatement();
		ResultSet rs = st.executeQuery("SELECT MAX(concept_id) FROM "+conceptDb.getTablename()+" WHERE concept_id >= "+FIRST_LOCAL_CONCEPT_ID);
		rs.next();
		rec.set("concept.concept_id", Math.max(rs.getInt(1)+1, FIRST_LOCAL_CONCEPT_ID));
		st.close();
		rec.set("concept.concept_code", conceptCode);
		rec.set("concept.concept_name", conceptName);
		rec.set("concept.vocabulary_id", vocabularyId);
		rec.set("concept.domain_id", domainId);
		rec.set("concept.concept_class_id", conceptClassId);
		conceptDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Same as addConceptClass, on a connection.
	 * @return the concept
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addConcept(Connection connection, String conceptCode, String conceptName, String vocabularyId, String domainId, String conceptClassId, Properties properties) throws SQLException
	{
		ConceptDbImpl conceptDb = new ConceptDbImpl();
		conceptDb.setProperties(properties);
		conceptDb.setConnection(connection);
		return addConceptClass(conceptDb, conceptCode, conceptName, vocabularyId, domainId, conceptClassId);
	}

	/**
	 * @param sourceValue location_source_value
	 * @param address address_1, or null
	 * @param reuse return a location with the same source value when there is one
	 * @return the location
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addLocation(LocationDbImpl locationDb, String sourceValue, String address, boolean reuse) throws SQLException
	{
		if ( reuse )
		{
			List<IDbRecord> found = locationDb.findByCondition("location_source_value = ?", sourceValue);
			if ( isValid(found) )
				return found.get(0);
		}
		IDbRecord rec = new DbRecord();
		rec.set("location.location_source_value", sourceValue);
		rec.set("location.address_1", address);
		locationDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * @param sourceValue care_site_source_value
	 * @param reuse return a care site with the same source value when there is one
	 * @return the care site
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addCareSite(CareSiteDbImpl careSiteDb, String sourceValue, int locationId, int placeOfServiceConceptId, boolean reuse) throws SQLException
	{
		if ( reuse )
		{
			List<IDbRecord> found = careSiteDb.findByCondition("care_site_source_value = ?", sourceValue);
			if ( isValid(found) )
				return found.get(0);
		}
		IDbRecord rec = new DbRecord();
		rec.set("care_site.care_site_source_value", sourceValue);
		rec.set("care_site.location_id", locationId);
		rec.set("care_site.place_of_service_concept_id", placeOfServiceConceptId);
		careSiteDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Adds a visit; its start and end keep their time of day in the datetime columns.
	 * @return the visit
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addVisit(VisitOccurrenceDbImpl visitDb, int personId, int careSiteId, int providerId, Date visitStart, Date visitEnd, int visitConceptId, int visitTypeConceptId, String sourceValue, boolean reuse) throws SQLException
	{
		IDbRecord rec = new DbRecord();
		rec.set("visit_occurrence.person_id", personId);
		rec.set("visit_occurrence.care_site_id", careSiteId);
		rec.set("visit_occurrence.provider_id", providerId);
		rec.set("visit_occurrence.visit_start_date", visitStart);
		rec.set("visit_occurrence.visit_start_datetime", visitStart);
		rec.set("visit_occurrence.visit_end_date", visitEnd);
		rec.set("visit_occurrence.visit_end_datetime", visitEnd);
		rec.set("visit_occurrence.visit_concept_id", visitConceptId);
		rec.set("visit_occurrence.visit_type_concept_id", visitTypeConceptId);
		rec.set("visit_occurrence.visit_source_value", sourceValue);
		visitDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Adds a note of the person's visit, dated at the visit start.
	 * @param reuse return the same note when there is one
	 * @return the note
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addNote(NoteDbImpl noteDb, IDbRecord person, IDbRecord visit, String title, String text, String sourceValue, int noteTypeConceptId, int noteClassConceptId, int languageConceptId, int encodingConceptId, boolean reuse) throws SQLException
	{
		IDbRecord rec = ( reuse ? findSame(noteDb, "note_title", title, person.getInteger("person.person_id").intValue(),
			visit.getInteger("visit_occurrence.visit_occurrence_id").intValue(), noteTypeConceptId,
			visit.getDate("visit_occurrence.visit_start_datetime"), sourceValue) : null );
		if ( rec != null )
			return rec;
		rec = new DbRecord();
		rec.set("note.person_id", person.getInteger("person.person_id"));
		rec.set("note.visit_occurrence_id", visit.getInteger("visit_occurrence.visit_occurrence_id"));
		rec.set("note.note_date", visit.getDate("visit_occurrence.visit_start_datetime"));
		rec.set("note.note_datetime", visit.getDate("visit_occurrence.visit_start_datetime"));
		rec.set("note.note_title", title);
		rec.set("note.note_text", text);
		rec.set("note.note_source_value", sourceValue);
		rec.set("note.note_type_concept_id", noteTypeConceptId);
		rec.set("note.note_class_concept_id", noteClassConceptId);
		rec.set("note.language_concept_id", languageConceptId);
		rec.set("note.encoding_concept_id", encodingConceptId);
		noteDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Adds an observation; value_as_number is set too when the value is a number.
	 * @param reuse return the same observation when there is one
	 * @return the observation
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addObservation(ObservationDbImpl observationDb, int personId, int visitId, int providerId, Date datetime, String sourceValue, String valueAsString, IDbRecord concept, int unitConceptId, int typeConceptId, boolean reuse) throws SQLException
	{
		IDbRecord rec = ( reuse ? findSame(observationDb, "observation_concept_id", concept.getInteger("concept.concept_id"),
			personId, visitId, typeConceptId, datetime, sourceValue) : null );
		if ( rec != null )
			return rec;
		rec = new DbRecord();
		rec.set("observation.person_id", personId);
		rec.set("observation.visit_occurrence_id", visitId);
		rec.set("observation.provider_id", providerId);
		rec.set("observation.observation_date", datetime);
		rec.set("observation.observation_datetime", datetime);
		rec.set("observation.observation_source_value", sourceValue);
		rec.set("observation.value_as_string", valueAsString);
		try
		{
			rec.set("observation.value_as_number", String.valueOf(Double.parseDouble(valueAsString)));
		}
		catch ( NumberFormatException err )
		{
			// text only
		}
		rec.set("observation.observation_concept_id", concept.getInteger("concept.concept_id"));
		rec.set("observation.unit_concept_id", unitConceptId);
		rec.set("observation.observation_type_concept_id", typeConceptId);
		observationDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Adds a measurement of type typeConceptId; valueTypeConceptId is not stored.
	 * @param reuse return the same measurement when there is one
	 * @return the measurement
	 * @throws SQLException on a database error
	 */
	public static IDbRecord addMeasurement(MeasurementDbImpl measurementDb, int personId, int visitId, int providerId, String sourceValue, Date datetime, double value, String valueSourceValue, String unitSourceValue, double rangeLow, double rangeHigh, IDbRecord concept, int unitConceptId, int typeConceptId, int valueTypeConceptId, boolean reuse) throws SQLException
	{
		IDbRecord rec = ( reuse ? findSame(measurementDb, "measurement_concept_id", concept.getInteger("concept.concept_id"),
			personId, visitId, typeConceptId, datetime, sourceValue) : null );
		if ( rec != null )
			return rec;
		rec = new DbRecord();
		rec.set("measurement.person_id", personId);
		rec.set("measurement.visit_occurrence_id", visitId);
		rec.set("measurement.provider_id", providerId);
		rec.set("measurement.measurement_source_value", sourceValue);
		rec.set("measurement.measurement_date", datetime);
		rec.set("measurement.measurement_datetime", datetime);
		rec.set("measurement.value_as_number", String.valueOf(value));
		rec.set("measurement.value_source_value", valueSourceValue);
		rec.set("measurement.unit_source_value", unitSourceValue);
		rec.set("measurement.range_low", String.valueOf(rangeLow));
		rec.set("measurement.range_high", String.valueOf(rangeHigh));
		rec.set("measurement.measurement_concept_id", concept.getInteger("concept.concept_id"));
		rec.set("measurement.unit_concept_id", unitConceptId);
		rec.set("measurement.measurement_type_concept_id", typeConceptId);
		measurementDb.insertIntoTable(rec);
		return rec;
	}

	/**
	 * Looks up a row of a note, observation or measurement table ("table_type_concept_id",
	 * "table_datetime" and "table_source_value" columns) by its person, visit, concept, type,
	 * time and source value.
	 * @return the first such row, or null
	 */
	private static IDbRecord findSame(TableDbImpl db, String conceptColumn, Object concept, int personId, int visitId, int typeConceptId, Date datetime, String sourceValue) throws SQLException
	{
		String table = db.getTablename();
		List<IDbRecord> found = db.findByCondition("person_id = ? AND visit_occurrence_id = ? AND "+conceptColumn+" = ? AND "
			+table+"_type_concept_id = ? AND "+table+"_datetime = ? AND "+table+"_source_value = ?",
			personId, visitId, concept, typeConceptId, new Timestamp(datetime.getTime()), sourceValue);
		return ( isValid(found) ? found.get(0) : null );
	}

	/**
	 * @return the first concept with this name
	 */
	private static IDbRecord getConceptByName(ConceptDbImpl conceptDb, String name) throws SQLException
	{
		return first(conceptDb.findByCondition("concept_name = ?", name), "concept \""+name+"\"");
	}

	/**
	 * @return the first record
	 * @throws SQLException naming what is missing when there is none
	 */
	private static IDbRecord first(List<IDbRecord> records, String what) throws SQLException
	{
		if ( !isValid(records) )
			throw new SQLException(what+" not found");
		return records.get(0);
	}
}
