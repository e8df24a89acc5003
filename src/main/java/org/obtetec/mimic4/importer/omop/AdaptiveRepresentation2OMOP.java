/*
 * Reads per-case CSV trend files of monitor signals and writes each non-missing value as an OMOP
 * measurement or observation attached to a person and visit already in the database. Each row
 * holds a millisecond offset followed by one column per signal. main opens the connection and
 * calls the directory-scanning load, which hands the first case CSV it finds to the per-case load.
 * That method first calls intializeDb to build the helper table services, fetch fixed type
 * concepts and parse the sampling configuration, then loads the label-to-concept map once per
 * instance. For each value, per-signal state in tsbuffers_ and in local maps sets a sampling
 * interval through isChanging, formSourceValue builds a tagged source string, and extra subsample
 * and turning-point rows are added. tsbuffers_ is rebuilt on every intializeDb call, while
 * vitals_map_ persists across cases and gains concepts created during import.
 */
package org.obtetec.mimic4.importer.omop;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.VocabularyDbImpl;
import org.tuftsctsi.cohortdiscovery.omopv5.util.OMOPUtil;

/**
 * Imports MIMIC-IV waveform trend data (one CSV file per case, named &lt;case&gt;n.csv) into the OMOP
 * measurement and observation tables using an adaptive representation.
 * 
 * Each signal is kept in its own ARBuffer. When a new value deviates markedly from the buffered median
 * (or mean), the signal is considered to be changing and the delta sampling rate from the sampling map
 * is used; otherwise the sampling interval is raised step by step back towards the base sampling rate.
 * 
 * Besides the sample itself, subsamples and turning points are stored as additional records whose
 * source value references the originating record.
 * 
 * Monitor labels are mapped to concepts through the mimic.4.vitals.map property; labels without a
 * mapped concept get a new local concept in the MIMIC.4.WFDB vocabulary with the class
 * "Physiological Signal".
 * 
 * The person and visit records of each case are expected to be present in the database already.
 */
public class AdaptiveRepresentation2OMOP extends ConceptDbImpl {

    /**
     * Property parsed by loadVitalsMap; it is read only while vitals_map_ is still null, so later
     * changes to the property are not seen by the same instance.
     */
    public static final String VITALS_MAP_PROPERTY = "mimic.4.vitals.map";

    /**
     * Property parsed by loadARConfig into arconfig_; when it is absent, arconfig_ ends up as an
     * empty map.
     */
    public static final String SAMPLING_MAP_PROPERTY = "mimic.4.vitals.sampling.map";

    /**
     * Property holding the step used to lengthen the sampling interval, parsed as a plain fraction
     * such as 0.25 rather than a percent; a missing or unparsable value falls back to 0.20.
     */
    public static final String SAMPLING_SEC_UPTICK_PROPERTY = "mimic.4.vitals.sampling.uptick.percent";

    public static final String SUMMARY_MEDIAN = "MEDIAN";

    public static final String SUMMARY_MEAN = "MEAN";

    public static final String SUMMARY_FIRST = "FIRST";

    public static final String SUMMARY_LAST = "LAST";

    /**
     * Fraction by which sample_sec grows after each non-changing value, for example 0.20 applied
     * to 10 s adds round(2.0) = 2 s, giving 12 s.
     */
    private double DELTA_UP_PERCENT = 0.20;

    /**
     * Multiplier on the buffer's standard deviation that forms the turning-point threshold; at 1.0
     * the threshold is exactly one standard deviation.
     */
    private double DELTA_TP_STDDEV_WEIGHT = 1.0D;

    /**
     * The table helpers below are created lazily in intializeDb and all share this object's
     * connection and properties.
     */
    private VocabularyDbImpl vcbsvr_ = null;

    private PersonDbImpl psvr_ = null;

    private VisitOccurrenceDbImpl vsvr_ = null;

    private ObservationDbImpl obsvr_ = null;

    private MeasurementDbImpl mxsvr_ = null;

    private IDbRecord vocabrec_ = null;

    private IDbRecord english_ = null;

    private IDbRecord encoding_ = null;

    /**
     * Filled from the first row of a SNOMED type-concept query; the lookup relies on at least one
     * such row existing.
     */
    private IDbRecord research_type_ = null;

    private IDbRecord ehrtype_concept_ = null;

    private IDbRecord inpatient_concept_ = null;

    /**
     * Type concept id passed to every addMeasurement call for the numeric result.
     */
    private IDbRecord vitalsnumbtype_concept_ = null;

    /**
     * Type concept id passed to both addMeasurement and addObservation calls.
     */
    private IDbRecord vitalsctype_concept_ = null;

    private IDbRecord derivedtype_concept_ = null;

    /**
     * Maps upper-cased monitor labels to concept records, each carrying a "UNITS" association;
     * entries with concept id 0 get a real id once load creates a local concept.
     */
    protected Map<String, IDbRecord> vitals_map_ = null;

    /**
     * Minutes after the visit start during which rows are skipped; 0 or a negative value disables
     * skipping.
     */
    protected int skip_minutes_ = 0;

    /**
     * Per-signal buffers keyed by trimmed, upper-cased label; they are recreated by intializeDb,
     * so statistics restart with each case.
     */
    protected Map<String, ARBuffer> tsbuffers_ = null;

    /**
     * Keyed the same way as tsbuffers_, so lookups by signalid in load match the keys stored in
     * loadARConfig.
     */
    protected Map<String, ARConfig> arconfig_ = null;

    protected Map<String, Integer> sample_seconds_ = null;

    /**
     * The helper services and guarded concept lookups are done only once, but DELTA_UP_PERCENT,
     * the three type concepts, arconfig_ and tsbuffers_ are reset on every call, and the per-case
     * load calls this method each time.
     */
    protected void intializeDb(Properties properties) throws SQLException {
        if (vcbsvr_ == null) {
            vcbsvr_ = new VocabularyDbImpl();
            vcbsvr_.setProperties(properties);
            vcbsvr_.setConnection(getConnection());
        }

        if (psvr_ == null) {
            psvr_ = new PersonDbImpl();
            psvr_.setProperties(properties);
            psvr_.setConnection(getConnection());
        }

        if (vsvr_ == null) {
            vsvr_ = new VisitOccurrenceDbImpl();
            vsvr_.setProperties(properties);
            vsvr_.setConnection(getConnection());
        }

        if (obsvr_ == null) {
            obsvr_ = new ObservationDbImpl();
            obsvr_.setProperties(properties);
            obsvr_.setConnection(getConnection());
        }

        if (mxsvr_ == null) {
            mxsvr_ = new MeasurementDbImpl();
            mxsvr_.setProperties(properties);
            mxsvr_.setConnection(getConnection());
        }

        // A missing property makes parseDouble throw, which lands in the fallback branch, so the
        // field always ends up with a usable fraction.
        try {
            DELTA_UP_PERCENT = Double.parseDouble(properties.getProperty(SAMPLING_SEC_UPTICK_PROPERTY));
        } catch (Exception err) {
            DELTA_UP_PERCENT = 0.20;
        }

        if (research_type_ == null) {
            List<IDbRecord> tmpl
                = findByCondition("vocabulary_id = 'SNOMED' AND concept_name = 'Research study visit document' AND domain_id = 'Type Concept'");
            research_type_ = tmpl.get(0);
        }

        if (english_ == null) {
            english_ = OMOPUtil.getEnglishConcept(this);
        }

        if (encoding_ == null) {
            encoding_ = OMOPUtil.getEncodingConcept(this);
        }

        if (ehrtype_concept_ == null) {
            ehrtype_concept_ = OMOPUtil.getObservationType(this);
        }

        if (inpatient_concept_ == null) {
            List<IDbRecord> tmpl
                = findByCondition("concept_name = 'Inpatient Visit' AND domain_id = 'Visit' AND concept_class_id = 'Visit'");
            inpatient_concept_ = tmpl.get(0);
        }

        // Unlike the guarded lookups above, these three run on every call, and each takes the
        // first matching row.
        List<IDbRecord> tmpl
            = findByCondition("concept_name = 'Lab observation numeric result' AND concept_class_id = 'Observation Type'");
        vitalsnumbtype_concept_ = tmpl.get(0);

        tmpl = findByCondition("concept_name = 'Lab observation concept code result' AND concept_class_id = 'Observation Type'");
        vitalsctype_concept_ = tmpl.get(0);

        tmpl = findByCondition("concept_name = 'Derived value' AND concept_class_id = 'Meas Type'");
        derivedtype_concept_ = tmpl.get(0);

        if (vocabrec_ == null) {
            tmpl = vcbsvr_.findByCondition("vocabulary_id = 'MIMIC.4.WFDB'");
            vocabrec_ = tmpl.get(0);
        }

        // The sampling map is parsed again for each case, so a changed properties object takes
        // effect per case.
        arconfig_ = loadARConfig(properties);
        for (String l : arconfig_.keySet()) {
            System.out.println("Loaded AR config: " + arconfig_.get(l).toString());
        }

        // Discards buffers from any earlier case so medians and deviations come only from the
        // current file.
        tsbuffers_ = new HashMap<String, ARBuffer>();
    }

    /**
     * Parses the sampling map: entries separated by "|", each "label:buffer;base sec;delta sec;delta[%];stddev".
     */
    protected Map<String, ARConfig> loadARConfig(Properties properties) {
        Map<String, ARConfig> cfg = new HashMap<String, ARConfig>();

        if (properties.getProperty(SAMPLING_MAP_PROPERTY) == null) return cfg;

        Map<String, String> arcfgdata = TextUtil.parseMap(properties.getProperty(SAMPLING_MAP_PROPERTY), "|", ":");
        for (String l : arcfgdata.keySet()) {
            List<String> dataset = TextUtil.parseString(arcfgdata.get(l), ";");

            ARConfig arcfg = new ARConfig(l);
            // The entry fields are positional; for example "HR:10;60;5;20%;1.5" gives buffer size
            // 10, base 60 s, delta 5 s, delta percent 20 and stddev 1.5.
            arcfg.setBufferSize(Integer.parseInt(dataset.get(0)));
            arcfg.setBaseSamplingRateSeconds(Integer.parseInt(dataset.get(1)));
            arcfg.setDeltaSamplingRateSeconds(Integer.parseInt(dataset.get(2)));

            String v = dataset.get(3);
            // A trailing "%" selects the percent form; any other value is stored as an absolute
            // delta, while isChanging reads only getDeltaPercent.
            if (v.endsWith("%"))
                arcfg.setDeltaPercent(Integer.parseInt(v.substring(0, v.length() - 1)));
            else
                arcfg.setDeltaAbsolute(Integer.parseInt(v));
            arcfg.setStdDev(Double.parseDouble(dataset.get(4)));
            // The key is trimmed and upper-cased to match the signalid that load builds from each
            // header label.
            cfg.put(l.trim().toUpperCase(), arcfg);
        }
        return cfg;
    }

    public void setStartMinute(int min) {
        skip_minutes_ = min;
    }

    public int getStartMinute() {
        return skip_minutes_;
    }

    /**
     * Walks the layout src_path/group/study/case/<case>n.csv; src_path must end with a separator
     * because names are appended directly, and the study folder name is passed on as the study id.
     */
    public void load(String src_path, Properties properties) throws IOException, SQLException {
        int n_files = 0;
        for (String f1 : FileUtil.getDirectoryList(src_path)) {
            System.out.println("f1:subfolder - " + f1);
            // only the p19 group is scanned
            if (!f1.equals("p19"))
                continue;

            for (String f2 : FileUtil.getDirectoryList(src_path + f1 + File.separator)) {
                System.out.println("f2:subfolder - " + f2);
                for (String f3 : FileUtil.getDirectoryList(src_path + f1 + File.separator + f2 + File.separator)) {
                    System.out.println("f3:subfolder - " + f3);
                    File f = new File(src_path + f1 + File.separator + f2 + File.separator + f3
                        + File.separator + f3 + "n.csv");

                    // The file-existence check keeps folders without a trend CSV from reaching the
                    // per-case load, which would throw for them.
                    if (f.exists()) {
                        load(src_path + f1 + File.separator + f2 + File.separator, f2, f3, properties);
                        n_files++;
                    }

                    // stops after the first loaded case
                    if (n_files > 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * src_path here is the study folder, ending with a separator; study_id must equal a
     * person_source_value and caseid must prefix one of that person's visit_source_value entries.
     */
    public void load(String src_path, final String study_id, final String caseid, Properties properties)
        throws IOException, SQLException {

        intializeDb(properties);
        File f = new File(src_path + caseid + File.separator);

        if (!f.exists()) throw new IOException("ERROR cannot locate case folder at " + src_path + caseid);

        // baseid is the last path component of src_path and is used only in the log line below.
        List<String> idparts = TextUtil.parseString(src_path, File.separator);
        String baseid = idparts.get(idparts.size() - 1);

        String root_path = src_path + caseid + File.separator;

        if (vitals_map_ == null) {
            vitals_map_ = loadVitalsMap(properties);
            System.out.println("vitals_map_ = " + vitals_map_);
        }

        System.out.println("import case ROOT(" + root_path + ") BASE(" + baseid + ") - " + caseid);

        f = new File(root_path + caseid + "n.csv");
        if (!f.exists())
            throw new IOException("ERROR cannot locate CSV file: " + root_path + caseid + "n.csv");

        // The study id is quoted after escaping with sqlEscape; the first matching person is used.
        List<IDbRecord> tmpl = psvr_.findByCondition("person_source_value = '" + sqlEscape(study_id) + "'");
        IDbRecord person = tmpl.get(0);

        int person_id = person.getInteger("person.person_id");

        // When several visits start with the case id, the one that sorts first by
        // visit_source_value is used, and its start time anchors every timestamp in the file.
        tmpl = vsvr_.findByCondition("person_id = " + person_id
            + " AND visit_source_value LIKE '" + sqlEscape(caseid) + "%' ORDER BY visit_source_value");
        IDbRecord visit = tmpl.get(0);

        final int visit_occurrence_id = visit.getInteger("visit_occurrence.visit_occurrence_id");

        System.out.println("load trend data to person " + person_id + " visit " + visit_occurrence_id);

        BufferedReader infile = new BufferedReader(new FileReader(root_path + caseid + "n.csv"));
        // The first line is the header: column 0 is the time offset and every later column is a
        // signal label, with quotes removed by formatHeader.
        String newline = infile.readLine();

        List<String> headerlabels = formatHeader(TextUtil.parseString(newline, ","));

        int ms;
        int line_n = 0;

        double mxv;

        // mxcal advances row by row; submxcal is reset from it per value and moved 100 ms later so
        // that subsample rows sort after their source row.
        Calendar mxcal = new GregorianCalendar();
        Calendar submxcal = new GregorianCalendar();

        mxcal.setTime(visit.getDate("visit_occurrence.visit_start_datetime"));

        Calendar startcal = new GregorianCalendar();
        startcal.setTime(mxcal.getTime());
        // For example, with skip_minutes_ = 5 and a visit start of 08:00, rows stamped before
        // 08:05 are skipped.
        if (skip_minutes_ > 0) startcal.add(Calendar.MINUTE, skip_minutes_);

        int prep_line = 0;

        // These per-signal maps carry the chosen interval and first-seen date from row to row
        // within one file.
        Map<String, Date> last_sample_date = new HashMap<String, Date>();
        Map<String, Integer> last_sample_sec = new HashMap<String, Integer>();

        Map<String, TurningPointBuffer> tpbuffers = new HashMap<String, TurningPointBuffer>();

        Date last_date = null;
        Integer sample_sec = null;

        TurningPointBuffer turningpoint = null;

        boolean is_changing = false;

        List<String> dataset;

        while ((newline = infile.readLine()) != null) {
            line_n++;
            prep_line = 0;

            // Empty cells become "na", and a trailing comma gets "na" appended; the pass repeats,
            // at most 10 times, while the row still splits into fewer fields than the header has
            // labels.
            do {
                newline = TextUtil.replaceString(newline.trim(), ",,", ",na,");

                if (newline.endsWith(",")) newline += "na";

                dataset = TextUtil.parseString(newline, ",");
                prep_line++;
            } while (headerlabels.size() > dataset.size() && prep_line < 10);

            System.out.println(">> newline " + newline);
            System.out.println("header[" + headerlabels.size() + "] ? dataset[" + dataset.size() + "]");

            // A row that still does not match the header length ends the import of the whole file,
            // not just that row.
            if (headerlabels.size() != dataset.size()) {
                System.out.println("[" + line_n + "] Format error " + newline);
                break;
            }

            // Offsets are added cumulatively, so column 0 acts as the step from the previous row:
            // offsets 1000 then 1000 place rows at start+1 s and start+2 s, and skipped rows still
            // advance the clock.
            ms = Integer.parseInt(dataset.get(0));
            mxcal.add(Calendar.MILLISECOND, ms);

            if (mxcal.getTime().getTime() < startcal.getTime().getTime()) continue;

            for (int i = 1; i < headerlabels.size(); i++) {
                String label = headerlabels.get(i);

                String signalid = label.trim().toUpperCase();
                // Cells holding "na" in any case, including those filled in above, produce no
                // record.
                if (dataset.get(i).toUpperCase().trim().equals("NA")) continue;

                System.out.println("Signal: " + signalid + " - value " + dataset.get(i));

                mxv = Double.parseDouble(dataset.get(i));

                // Every signal column needs an entry in the sampling map, since its buffer size
                // and rates are read below.
                ARConfig arconfig = arconfig_.get(signalid);

                ARBuffer tsbuffer = tsbuffers_.get(signalid);
                turningpoint = tpbuffers.get(signalid);

                // Turning-point buffers live only for this file and are built with the value field
                // names of both measurement and observation records.
                if (turningpoint == null) {
                    turningpoint
                        = new TurningPointBuffer("measurement.value_as_number,observation.value_as_number");
                    tpbuffers.put(signalid, turningpoint);
                }

                // The first-seen date is stored once and written back unchanged at the end of each
                // value.
                last_date = last_sample_date.get(signalid);
                if (last_date == null) {
                    last_date = mxcal.getTime();
                    last_sample_date.put(signalid, last_date);
                }

                // Each signal starts at its base sampling interval.
                sample_sec = last_sample_sec.get(signalid);
                if (sample_sec == null) {
                    sample_sec = arconfig.getBaseSamplingRateSeconds();
                    last_sample_sec.put(signalid, sample_sec);
                }

                System.out.println("[" + label + "] Mx time: "
                    + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", mxcal.getTime()) + " value " + dataset.get(i));

                // A new buffer is seeded with the first value and its time; that same value is
                // then also passed to addSample just below.
                if (tsbuffer == null) {
                    tsbuffer = new ARBuffer(signalid, arconfig.getBufferSize(), mxcal.getTime(), mxv);
                    tsbuffer.setSampleSeconds(arconfig.getBaseSamplingRateSeconds());

                    tsbuffers_.put(signalid, tsbuffer);
                }

                Double subsamplev = null;

                // A true result only signals that a subsample row is due; the stored subsample row
                // carries mxv, not subsamplev.
                if (tsbuffer.addSample(mxcal.getTime(), mxv))
                    subsamplev = tsbuffer.getSubsample();

                /**
                 * a changing signal switches to the delta sampling rate, otherwise the sampling interval
                 * is raised by the uptick percentage until it reaches the base sampling rate again
                 */
                is_changing = isChanging(mxv, arconfig, tsbuffer);

                // Example with delta 5 s, base 60 s and step 0.20: a changing value sets 5, then
                // non-changing values give 6, 7, 8, 10, 12, 14, 17 and so on, clamped at 60.
                if (is_changing) {
                    sample_sec = arconfig.getDeltaSamplingRateSeconds();
                    tsbuffer.setSampleSeconds(sample_sec);
                } else if (sample_sec < arconfig.getBaseSamplingRateSeconds()) {
                    sample_sec += (int) Math.round(DELTA_UP_PERCENT * sample_sec);

                    if (sample_sec > arconfig.getBaseSamplingRateSeconds())
                        sample_sec = arconfig.getBaseSamplingRateSeconds();
                    tsbuffer.setSampleSeconds(sample_sec);
                }

                // The label is upper-cased but not trimmed here, unlike signalid.
                IDbRecord map2c = vitals_map_.get(label.toUpperCase());

                // unmapped labels get a local concept
                if (map2c == null || map2c.getInteger("concept.concept_id").intValue() == 0) {
                    IDbRecord new_c = OMOPUtil.addConcept(getConnection(), label.toUpperCase(),
                        "WFDB csv monitor - " + label, "MIMIC.4.WFDB", "Measurement", "Physiological Signal",
                        properties);

                    if (map2c != null) {
                        map2c.set("concept.concept_id", new_c.getInteger("concept.concept_id").intValue());
                    } else {
                        map2c = new_c;

                        IDbRecord map2u = new DbRecord();
                        map2u.set("concept.vocabulary_id", "MIMIC.4.WFDB");
                        map2u.set("concept.concept_id", 0);
                        map2u.set("concept.concept_name", "NA");

                        map2c.setAssociation("UNITS", map2u);
                        vitals_map_.put(label.toUpperCase(), map2c);
                    }
                }

                IDbRecord map2u = map2c.getAssociation("UNITS");

                System.out.println("Got value at [" + ms + " ms] for " + label + " map2 " + map2c);

                IDbRecord mxrec = null;

                // The same source string prefixes the main row and every derived row, so all rows
                // carry the sampling state at this value.
                String src_value = formSourceValue(caseid, label, mxv, sample_sec, is_changing, arconfig, tsbuffer);

                // Subsample and observation turning-point rows use this time, 100 ms after the
                // current value.
                submxcal.setTime(mxcal.getTime());
                submxcal.add(Calendar.MILLISECOND, 100);

                // Routing depends on the concept's domain; a concept in any other domain writes
                // nothing and leaves mxrec null.
                if (map2c.get("concept.domain_id").equals("Measurement")
                    || map2c.get("concept.domain_id").equals("Meas Value")) {
                    mxrec
                        = OMOPUtil.addMeasurement(mxsvr_, person_id, visit_occurrence_id, 0, src_value,
                            mxcal.getTime(), mxv, null, map2u.get("concept.concept_name"), 0.00, 0.00, map2c,
                            map2u.getInteger("concept.concept_id"),
                            vitalsnumbtype_concept_.getInteger("concept.concept_id"),
                            vitalsctype_concept_.getInteger("concept.concept_id"), true);

                    // The subsample row points back to the main row through [REFMXID], which needs
                    // the id returned by addMeasurement.
                    if (subsamplev != null) {
                        System.out.println("ref mxrec = " + mxrec);
                        OMOPUtil.addMeasurement(mxsvr_, person_id, visit_occurrence_id, 0,
                            src_value + ";[SUBSAMPLE]:1;[REFMXID]:"
                                + mxrec.getInteger("measurement.measurement_id").intValue(),
                            submxcal.getTime(), mxv, null, map2u.get("concept.concept_name"), 0.00, 0.00,
                            map2c, map2u.getInteger("concept.concept_id"),
                            vitalsnumbtype_concept_.getInteger("concept.concept_id"),
                            vitalsctype_concept_.getInteger("concept.concept_id"), true);
                    }

                    // When the buffered records form a turning point beyond one weighted standard
                    // deviation, each of them is written again as a tagged copy that keeps its own
                    // time and value and references its original id.
                    turningpoint.add(mxrec);

                    if (turningpoint.isTurningPoint(DELTA_TP_STDDEV_WEIGHT * tsbuffer.standardDeviation())) {
                        for (IDbRecord tpr : turningpoint.getData()) {
                            OMOPUtil.addMeasurement(mxsvr_, person_id, visit_occurrence_id, 0,
                                src_value + ";[TURNINGPOINT]:1;[SUBSAMPLE]:1;[REFMXID]:"
                                    + tpr.getInteger("measurement.measurement_id").intValue(),
                                tpr.getDate("measurement.measurement_datetime"),
                                tpr.getFloat("measurement.value_as_number").doubleValue(), null,
                                map2u.get("concept.concept_name"), 0.00, 0.00, map2c,
                                map2u.getInteger("concept.concept_id"),
                                vitalsnumbtype_concept_.getInteger("concept.concept_id"),
                                vitalsctype_concept_.getInteger("concept.concept_id"), true);

                        }
                    }

                } else if (map2c.get("concept.domain_id").equals("Observation")) {

                    // The observation stores the value as the text form of mxv, for example
                    // "72.0".
                    mxrec
                        = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id, 0, mxcal.getTime(),
                            src_value, "" + mxv, map2c, map2u.getInteger("concept.concept_id"),
                            vitalsctype_concept_.getInteger("concept.concept_id"), true);

                    if (subsamplev != null) {
                        System.out.println("ref obsrec = " + mxrec);
                        OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id, 0, submxcal.getTime(),
                            src_value + ";[SUBSAMPLE]:1;[REFOBSID]:"
                                + mxrec.getInteger("observation.observation_id").intValue(),
                            "" + mxv, map2c, map2u.getInteger("concept.concept_id"),
                            vitalsctype_concept_.getInteger("concept.concept_id"), true);

                    }

                    // The same turning-point logic as in the measurement branch, with [REFOBSID]
                    // references.
                    turningpoint.add(mxrec);

                    if (turningpoint.isTurningPoint(DELTA_TP_STDDEV_WEIGHT * tsbuffer.standardDeviation())) {
                        // Observation turning-point copies are all stamped with submxcal, not with
                        // each record's own time as in the measurement branch.
                        for (IDbRecord tpr : turningpoint.getData()) {
                            OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id, 0, submxcal.getTime(),
                                src_value + ";[TURNINGPOINT]:1;[SUBSAMPLE]:1;[REFOBSID]:"
                                    + tpr.getInteger("observation.observation_id").intValue(),
                                "" + tpr.getFloat("observation.value_as_number").doubleValue(), map2c,
                                map2u.getInteger("concept.concept_id"),
                                vitalsctype_concept_.getInteger("concept.concept_id"), true);

                        }
                    }

                }

                if (mxrec != null) {
                    System.out.println("Added sample mx " + mxrec);
                }

                // Writes back the interval chosen for this value so the next row of the same
                // signal continues from it.
                last_sample_sec.put(signalid, sample_sec);
                last_sample_date.put(signalid, last_date);
            }
        }

        infile.close();
    }

    /**
     * doubles single quotes so a value can be placed inside a quoted SQL literal
     */
    private static String sqlEscape(String value) {
        // A null input is returned as null; each single quote becomes two.
        return value == null ? null : value.replace("'", "''");
    }

    protected String formSourceValue(String caseid, String mxlabel, double mxv, int sample_sec,
        boolean is_changing, ARConfig arconfig, ARBuffer tsbuffer) {

        // Produces text such as "<case>.csv.HR|[VALUE]:72.0;[CHANGING]:false;[SAMPLE_SEC]:60;..."
        // with ";"-separated "[KEY]:value" tokens, to which load appends its subsample and
        // reference tokens.
        StringBuffer sv = new StringBuffer(caseid + ".csv." + mxlabel + "|");
        sv.append("[VALUE]:" + mxv);
        sv.append(";[CHANGING]:" + is_changing);
        sv.append(";[SAMPLE_SEC]:" + sample_sec);
        sv.append(";[ARCONFIG.BASESRS]:" + arconfig.getBaseSamplingRateSeconds());
        sv.append(";[ARCONFIG.DELTASRS]:" + arconfig.getDeltaSamplingRateSeconds());
        sv.append(";[ARCONFIG.DELTAPERCENT]:" + arconfig.getDeltaPercent());
        sv.append(";[TS.MEDIAN]:" + Formatter.format(tsbuffer.doubleMedian(), "*.***"));
        sv.append(";[TS.MEAN]:" + Formatter.format(tsbuffer.doubleMean(), "*.***"));
        sv.append(";[TS.STDDEV]:" + Formatter.format(tsbuffer.standardDeviation(), "*.***"));
        sv.append(";[TS.DATE]:" + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", tsbuffer.getDate()));
        sv.append(";[TS.LASTSUBDATE]:"
            + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", tsbuffer.getLastSubsampleDate()));
        sv.append(";[TS.NEXTSUBDATE]:"
            + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", tsbuffer.getNextSubsampleDate()));

        return sv.toString();
    }

    /**
     * identify if signal is with significant changes at a point of time, indicating
     * requiring a reduce/lowering of the sampling interval for greater sampling
     * accuracy
     * 
     * @param mxv the new value
     * @param arconfig the signal's sampling configuration
     * @param tsbuffer the signal's buffer
     * @return true if the value deviates from the buffer's median (or mean) by more than the
     *         configured delta and by more than two standard deviations
     */
    protected boolean isChanging(double mxv, ARConfig arconfig, ARBuffer tsbuffer) {
        // A zero median falls back to the mean; when both are zero no change is reported, which
        // also avoids dividing by zero.
        double refv = tsbuffer.doubleMedian();
        if (refv == 0.0) refv = tsbuffer.doubleMean();

        if (refv != 0.00) {
            double delta = Math.abs(mxv - refv);
            // Example: refv 80 and mxv 100 give delta 20 and cp 0.25, so 25 > 20 passes the
            // percent test, and the value counts as changing only if 20 also exceeds twice the
            // standard deviation.
            double cp = Math.abs(delta / refv);

            // The ratio delta / refv is compared as a percent with the delta percent (a configured
            // "20%" is stored as 20); both this test and the two-standard-deviation test must hold.
            if (cp*100 > arconfig.getDeltaPercent() && delta > (2.0 * tsbuffer.standardDeviation())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only double quotes are removed, so the list keeps the header's length and stays aligned with
     * the data columns by index.
     */
    protected List<String> formatHeader(List<String> hdr) {
        List<String> fhdr = new ArrayList<String>();
        for (String h : hdr) {
            fhdr.add(TextUtil.replaceString(h, "\"", ""));
        }
        return fhdr;
    }

    /**
     * Parses the vitals map: entries separated by "|", each "label=VOCAB.concept;VOCAB.unit".
     * A concept of LOINC.XXXX yields a placeholder concept with id 0.
     */
    protected Map<String, IDbRecord> loadVitalsMap(Properties p) throws SQLException {
        Map<String, IDbRecord> vmap = new HashMap<String, IDbRecord>();
        List<String> map2c;

        int cid, uid;

        for (String comp : TextUtil.parseString(p.getProperty(VITALS_MAP_PROPERTY), "|")) {
            // The label is everything before the first "="; the rest is split on ";" into concept
            // and unit parts.
            String label = comp.substring(0, comp.indexOf("="));
            map2c = TextUtil.parseString(comp.substring(comp.indexOf("=") + 1), ";");

            System.out.println("loadMap - [" + label + "] = " + map2c);

            if (map2c.get(0).toUpperCase().equals("LOINC.XXXX")) {
                IDbRecord map2rec = new DbRecord();
                map2rec.set("concept.vocabulary_id", "MIMIC.4.WFDB");
                map2rec.set("concept.concept_id", 0);
                map2rec.set("concept.domain_id", "Measurement");
                map2rec.set("concept.concept_class_id", "Physiological Signal");

                // The unit id is the text after the first "." of the second part, for example
                // "UCUM.8541" gives 8541.
                uid = Integer.parseInt(map2c.get(1).substring(map2c.get(1).indexOf(".") + 1));

                IDbRecord map2urec = OMOPUtil.getConcept(this, uid);
                map2rec.setAssociation("UNITS", map2urec);

                vmap.put(label.toUpperCase(), map2rec);
            } else {

                // The concept id is parsed the same way, and its record is fetched so that
                // domain_id drives the routing in load.
                cid = Integer.parseInt(map2c.get(0).substring(map2c.get(0).indexOf(".") + 1));

                IDbRecord map2rec = OMOPUtil.getConcept(this, cid);

                uid = Integer.parseInt(map2c.get(1).substring(map2c.get(1).indexOf(".") + 1));

                IDbRecord map2urec = OMOPUtil.getConcept(this, uid);
                map2rec.setAssociation("UNITS", map2urec);

                vmap.put(label.toUpperCase(), map2rec);
            }
        }

        return vmap;
    }

    /**
     * args[0] names the configuration source and args[1] the source root, ending with a separator;
     * any exception is printed and the program ends without rethrowing it.
     */
    public static void main(String[] args) {
        try {

            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();
            String srcpath = args[1];

            AdaptiveRepresentation2OMOP converter = new AdaptiveRepresentation2OMOP();

            converter.setProperties(properties);
            converter.openConnection(properties);

            converter.load(srcpath, properties);

            // Only reached when loading succeeds; on an exception control goes straight to the
            // catch block and this call is skipped.
            converter.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
