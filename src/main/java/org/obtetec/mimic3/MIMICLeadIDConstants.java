/*
 * Defines the text labels that name signals and trend values, each as a named constant, and groups
 * them into fixed arrays by kind: ECG leads, blood pressure, respiration with pulse and oximetry,
 * and counted trends.
 */
package org.obtetec.mimic3;

public class MIMICLeadIDConstants {
		
	public static final String LD_MCL1 = "MCL1";
	public static final String LD_V = "V";
	public static final String LD_ABP = "ABP";
	public static final String LD_ABPMEAN = "ABPMEAN";
	public static final String LD_ABPSYS = "ABPSYS";
	public static final String LD_ABPDIAS = "ABPDIAS";
	public static final String LD_NBP = "NBP";
	public static final String LD_SYS = "SYS";
	public static final String LD_DIAS = "DIAS";
	public static final String LD_RESP = "RESP";
	public static final String LD_PULSE = "PULSE";
	public static final String LD_SPO2 = "SPO2";
	public static final String LD_PLETH = "PLETH";
	
	/**
	 * Trend labels are multi-word phrases with spaces, unlike the single-token signal labels
	 * above.
	 */
	public static final String TREND_PVC_RATE = "PVC RATE PER MINUTE";
	public static final String TREND_RHYTHM = "RHYTHM STATUS";
	public static final String TREND_ECTOPIC = "ECTOPIC STATUS";
	public static final String TREND_ECTOPIC_COUNT = "ECTOPIC COUNT";
	
	
	/**
	 * Starts with the two named constants, then twelve lead names as literals, for 14 entries in
	 * all.
	 */
	public static final String[] LEAD_ECG_LABELS = new String[] { 
			LD_MCL1, LD_V, "AVL", "I", "AVR", "II", "AVF", "III", "V1", "V2", "V3", "V4", "V5", "V6"
			}; 
	
	public static final String[] BP_LABELS  = new String[] {
		LD_ABP, LD_ABPMEAN, LD_ABPSYS, LD_ABPDIAS, LD_NBP, LD_SYS, LD_DIAS
	};
    
	public static final String[] RESP_LABELS = new String[] {
		LD_RESP, LD_PULSE, LD_SPO2, LD_PLETH
	};
	
	public static final String[] COUNT_LABELS = new String[] {
		MIMICLeadIDConstants.TREND_PVC_RATE, 
		MIMICLeadIDConstants.TREND_RHYTHM, 
		MIMICLeadIDConstants.TREND_ECTOPIC, 
		MIMICLeadIDConstants.TREND_ECTOPIC_COUNT
	};
	
	/**
	 * The private constructor keeps the class from being instantiated, so only its static members
	 * are used.
	 */
	private MIMICLeadIDConstants() {
		
	}
}
