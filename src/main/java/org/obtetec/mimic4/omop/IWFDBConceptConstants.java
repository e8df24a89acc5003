package org.obtetec.mimic4.omop;

/**
 * Vocabulary Definitions
 * 
 * The defined vocabulary identifiers and names, class names and URL strings  
 * correspond to the OMOP CDM version 5 vocabulary table entries 
 * used to identify and describe the standard set of MIMIC4-WFDB
 * attributes mapped in the OMOP conversion.
 */
public interface IWFDBConceptConstants {
	/**
	 * Vocabulary identifier
	 */
	public static final String MIMIC4_VOCAB = "MIMIC.4.WFDB";
	/** 
	 * Vocab reference ID
	 */
	public static final String MIMIC4_VOCAB_REFID = "https://www.vocab-ref.example/";
	/** Name of vocab */
	public static final String MIMIC4_VOCAB_CONCEPT = "Northwind Health Institute MIMIC-4 WFDB Vocabulary";
	/** Authoring CODENAME */
	public static final String MIMIC4_VOCAB_CCODE = "Northwind Health Institute MIMIC-4 WFDB Generated";
	/** MIMIC4 vocab metadata concept class */
	public static final String MIMIC4_VOCAB_CMETA = "Metadata";
	/** MIMIC WFDB study subject code */
	public static final String MIMIC4_VOCAB_CSUBJECT = "Study Subject";
	/** MIMIC WFDB physiology Signal */
	public static final String MIMIC4_VOCAB_CSIGNAL = "Physiological Signal";
	/** MIMIC WFDB file contents */
	public static final String MIMIC4_VOCAB_CQUALITY = "Signal Quality";
	/** Vocabulary concept class */
	public static final String MIMIC4_VOCAB_CVID = "Vocabulary";
	/** MIMIC4 concepts classes */
	public static final String MIMIC4_VOCAB_CLASS = "Concept Class";
	/** MIMIC4 resource anomalies concept class */
	public static final String MIMIC4_VOCAB_RCLASS = "Record Artifact";
	
	/** MIMIC4 wfdb resource URL */
	public static final String MIMIC4_LOC = "https://physionet.org/content/wfdb/"; 
	/*
	 *     MIMIC-4 concepts
	 */

	/*
	 * 
	 * Core Study Concepts
	 * 
	 */
	public static final String WFDB_GROUP_ID = "group.id";
	/**
	 * The label arrays below are parallel to their name arrays: entry i of STUDY_LABELS is
	 * described by entry i of STUDY_NAMES, so an insertion, removal or reorder in one must be
	 * repeated at the same position in the other.
	 */
	public static final String WFDB_CASE_ID = "case.id";
	public static final String WFDB_CASE_SEGMENT_ID = "case.segment.id";
	public static final String WFDB_CASE_ID_SPLIT_ID = "case.id.split_id";
	public static final String WFDB_CASE_DATA_ID = "case.data.id";
	public static final String WFDB_RECORD_NAME = "wfdb.record.name";
	public static final String WFDB_FILENAME = "wfdb.filename";
	public static final String WFDB_FILENAME_HEADER = "wfdb.filename.hea";
	public static final String WFDB_FILENAME_SIGNAL = "wfdb.filename.dat";
	public static final String WFDB_SEGMENTS = "wfdb.segments";
	public static final String WFDB_SPLIT_N = "case.id.split_n";
	public static final String WFDB_DATETIME = "wfdb.case.datetime";
	/**
	 * Twelve labels, matched one for one with the twelve entries of STUDY_NAMES; a length mismatch
	 * would pair labels with the wrong descriptions or run past the end of the shorter array.
	 */
	public static final String[] STUDY_LABELS = new String[]{
			WFDB_GROUP_ID,
			WFDB_CASE_ID,
			WFDB_CASE_SEGMENT_ID,
			WFDB_CASE_ID_SPLIT_ID,
			WFDB_CASE_DATA_ID,
			WFDB_RECORD_NAME,
			WFDB_FILENAME,
			WFDB_FILENAME_HEADER,
			WFDB_FILENAME_SIGNAL,
			WFDB_SEGMENTS,
			WFDB_SPLIT_N,
			WFDB_DATETIME
	};
	
	/**
	 * Order must follow STUDY_LABELS exactly, e.g. index 3 is the split id label and its split
	 * number description.
	 */
	public static final String[] STUDY_NAMES = new String[] {
			"WFDB study group name",
			"WFDB case identifier",
			"WFDB case data segment name",
			"WFDB data segment split number",
			"WFDB data identifier",
			"WFDB root record name",
			"WFDB source filename",
			"WFDB source header filename",
			"WFDB sourrce signal filename",
			"WFDB [Optional] Number of segments in this record",
			"WFDB split number",
			"WFDB Case start date and time stamp"
	};
	
	/*
	 * 
	 * Source signal defining parameters
	 * 
	 */
	/** WFDB signals represent a sampled measurement with calibration */
	public static final String WFDB_SIGNALS = "wfdb.signals";
	/** [REQUIRED] */
	public static final String WFDB_SAMPLERATE_BASE = "wfdb.samplerate.base";
    /** [OPTIONAL] Counter Frequency value */
	public static final String WFDB_COUNTER_FREQUENCY = "wfdb.counter.frequency";
    /** [OPTIONAL] Base counter value */
	public static final String WFDB_COUNTER_BASE = "wfdb.counter.base";
    /** [OPTIONAL] N samples per signal */
	public static final String WFDB_SAMPLES_PER_SIGNAL = "wfdb.samples.per.signal";
	/** study base labels and common names in the OMOP CDM observation class record schema */
	public static final String[] BASE_SIGNAL_LABELS = new String[] {
			WFDB_SIGNALS,
			WFDB_SAMPLERATE_BASE,
			WFDB_COUNTER_FREQUENCY,
			WFDB_COUNTER_BASE,
			WFDB_SAMPLES_PER_SIGNAL
	};
	/**
	 * Five entries, positionally matched to BASE_SIGNAL_LABELS; keep both arrays the same length
	 * and order.
	 */
	public static final String[] BASE_SIGNAL_NAMES = new String[] {
			"WFDB Number of signals in this record",
            "WFDB sampling rate of the signal in samples per second",
            "WFDB [Optional] Counter frequency",
            "WFDB [Optional] Base counter value",
            "WFDB [Optional] N samples per signal"
	};
	
	/*
	 * 
	 * Case Signal Parameters (label prefixes, completed with the signal label)
	 * 
	 */
	/** [REQUIRED] - signal encoding format code */
    public static final String WFDB_SIGNAL_FORMAT = "wfdb.signal.format.";
    /** [OPTIONAL] A/D converter gain */
    public static final String WFDB_SIGNAL_ADC_GAIN = "wfdb.signal.adc.gain."; 
    /** [OPTIONAL] A/D converter units */
    public static final String WFDB_SIGNAL_ADC_UNITS = "wfdb.signal.adc.units.";
    /** [OPTIONAL] ADC zero-value or baseline */
    public static final String WFDB_SIGNAL_ADC_BASELINE = "wfdb.signal.adc.baseline.";
    /** [OPTIONAL] A/D converter samplerate */
    public static final String WFDB_SIGNAL_ADC_SAMPLERATE = "wfdb.signal.adc.samplerate.";
    /** A/D converter calibration */
    public static final String WFDB_SIGNAL_ADC_CALIBRATION = "wfdb.signal.adc.calibration.";
    /** [REQUIRED] */
    public static final String WFDB_SIGNAL_ADC_SCALEFACTOR = "wfdb.signal.adc.scalefactor.";
    /** number of samples for this specific signal */
    public static final String WFDB_SIGNAL_LENGTH = "wfdb.signal.length.";
    /** number of parts this signal is encoded in */
    public static final String WFDB_SIGNAL_NFRAGMENTS = "wfdb.signal.nfragments.";
    /** study signal property labels and common names in the OMOP CDM observation class record schema */
    public static final String[] SIGNAL_LABELS = new String[] {
    		WFDB_SIGNAL_FORMAT,
    		WFDB_SIGNAL_ADC_GAIN,
    		WFDB_SIGNAL_ADC_UNITS,
    		WFDB_SIGNAL_ADC_BASELINE,
    		WFDB_SIGNAL_ADC_SAMPLERATE,
    		WFDB_SIGNAL_ADC_CALIBRATION,
    		WFDB_SIGNAL_ADC_SCALEFACTOR,
    		WFDB_SIGNAL_LENGTH,
    		WFDB_SIGNAL_NFRAGMENTS
    };
    /**
     * Nine entries, positionally matched to SIGNAL_LABELS. Those labels end in a dot because each
     * is a prefix completed with a signal label, while these names are used as they stand.
     */
    public static final String[] SIGNAL_NAMES = new String[] {
    		"WFDB signal encoding format code",
            "WFDB signal A/D converter gain",
            "WFDB signal A/D converter units",
            "WFDB signal A/D converter baseline",
            "WFDB signal A/D converter samplerate",
            "WFDB signal A/D converter calibration",
            "WFDB signal A/D converter scale factor",
            "WFDB signal length in samples",
            "WFDB signal number of fragments"
    };
    
}
