/*
 * Walks a three-level directory tree (group, case, case segment) under a root path and rewrites
 * each ECG XML recording in place as a gzip file. Each recording is split into numbered files
 * (_SEG0, _SEG1, ...), which are loaded in index order. For each lead whose ID ends in
 * ".ORIGINAL", the per-file normalize scales the samples by ADC units and gain, subtracts a
 * baseline and records digit distributions as metadata. It then upsamples or filters the lead and
 * stores it under the bare lead ID. seg_meta_ is cleared once per recording and filled by
 * getADCMeta, so ADC metadata seen in earlier segments fills gaps in later ones, which relies on
 * the ascending segment order.
 */
package org.obtetec.mimic4.importer.waveform;

import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.signalprocess.Algorithms;
import com.ccsi.signalprocess.Filters;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.obtetec.mimic3.importer.waveform.IWFDBSignal;
import org.tuftsctsi.algorithms.NewcombBenford;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class WFDBNormalizeXML {

	public static final String CFG_MAX_DATASEGMENT_MINS = "tmc.n3c.mimic4.waveform.datasegment.max.min";
	public static final String WF2XML_HANDLER_PROP = "tmc.n3c.mimic3.waveform.adapter.";
	/**
	 * Passed as the low and high arguments to AtmAverage and written to the baseline.trim metadata
	 * of each lead.
	 */
	public static final int BASELINE_ATM_LOW = 20;
	public static final int BASELINE_ATM_HIGH = 20;
	public static final int NORMECG_SAMPLERATE = 500;
	public static final int MIN_SAMPLERATE = 125;
	public static final int NORMECG_RESOLUTION = 1; // get uV and avoid 0 
	/**
	 * Compared with signal.length/(samplerate*3600) under integer division, so a lead must hold at
	 * least two full hours to count as long: at 125 Hz, 900000 samples gives 2 > 1, while 450000
	 * gives 1.
	 */
	public static final int LONG_DATA_SEGMENTS = 1;

	public int MAX_SEGMENT_MINS =  10; 	
	protected int target_upsamplerate_ = NORMECG_SAMPLERATE;
	/**
	 * Fixed at construction from the initial MAX_SEGMENT_MINS: 10*60*500 = 300000 samples;
	 * assigning MAX_SEGMENT_MINS afterwards does not change it.
	 */
	protected int signal_maxsamples_ = (MAX_SEGMENT_MINS*60)*NORMECG_SAMPLERATE;

	protected List<String> ecg_ids_ = null;
	protected List<String> bp_ids_ = null;
	protected List<String> ox_ids_ = null;
	protected Map<String, String> seg_meta_ = null;
	
	/**
	 * The label lists are stored upper-cased, so the contains() checks during normalization match
	 * only lead IDs that are already upper case.
	 */
	public WFDBNormalizeXML() {

		ecg_ids_ = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.LEAD_ECG_LABELS) {
			ecg_ids_.add(id.toUpperCase());
		}
		bp_ids_ = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.BP_LABELS) {
			bp_ids_.add(id.toUpperCase());
		}
		ox_ids_ = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.RESP_LABELS) {
			ox_ids_.add(id.toUpperCase());
		}
		
		seg_meta_ = new HashMap<String, String>();
		
	}
	
	/**
	 * xmlpath is joined directly to the group name, so it must end with a file separator.
	 */
	public void normalize(String xmlpath, Properties properties) 
			throws IOException, ECGDataNotAvailableException, 
			ParserConfigurationException, IllegalArgumentException, 
			SAXNotSupportedException, SAXNotRecognizedException, SAXException {

		File segf = null;
		/* group-case-casesegment-caseecgfile */
		String[] groups = FileUtil.getDirectoryList(xmlpath);
		for (String group : groups) {
			
			System.out.println("Iterating through group " + group);
			String[] caseids = FileUtil.getDirectoryList(xmlpath + group + File.separator);
			for (String caseid : caseids) {
				
				System.out.println("Iterating through case " + group + ":" + caseid);
				String[] casesegments = FileUtil.getDirectoryList(xmlpath + group + File.separator + caseid + File.separator);
				for (String casesegment : casesegments) {
					
					System.out.println("Iterating through case " + group + ":" + caseid + ":" + casesegment);
					String[] segflist = FileUtil.getFileListEndsWith(
							xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator, "_SEG0.xml");
					if (segflist != null && segflist.length > 0) {
						
						for (String ecgfname : segflist) {

							System.out.println("Normalize ECG " + ecgfname + " in the order of its split");
							// Cleared per recording so ADC values cached by getADCMeta from one
							// recording never fill gaps in another.
							seg_meta_ = new HashMap<String, String>();
							
							// For "rec_SEG0.xml" the base is "rec", and the loop below visits
							// rec_SEG0.xml, rec_SEG1.xml, ... stopping at the first missing index,
							// so segments after a gap are not processed.
							String basefname = ecgfname.substring(0, ecgfname.indexOf("_SEG0.xml"));
							int segidx = 0;
							segf = new File(xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator + basefname + "_SEG" + segidx + ".xml");
							while (segf.exists()) {
								
								System.out.println("Normalize ECG " + basefname + "_SEG" + segidx + ".xml");
								normalize(group, caseid, casesegment, xmlpath, basefname + "_SEG" + segidx + ".xml", properties);
								
								// move to the next segment
								segidx = segidx + 1;
								segf = new File(xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator + basefname + "_SEG" + segidx + ".xml");
								
							}
							
						}
							
					}
						
				}
				
			}

			
		}
		
	}
	
	/**
	 * Normalizes one file and replaces it with a ".gz" copy; a name ending in neither ".xml.gz"
	 * nor ".xml" leaves ecg null, and the first setMetaData call then throws NullPointerException.
	 */
	public void normalize(String group,
			String caseid,
			String casesegment,
			String xmlpath, 
			String ecgfname,
			Properties properties) 
			throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException,
			SAXNotSupportedException, SAXNotRecognizedException, SAXException {

		String xmlfname = xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator + ecgfname;
		ECG ecg = null;
		XMLLoader xmlloader = new XMLLoader();
		if (ecgfname.toUpperCase().endsWith(".XML.GZ")) {
			ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xmlfname)), ecgfname));
		} else if (ecgfname.toUpperCase().endsWith(".XML")) {
			ecg = new ECG(xmlloader.load(xmlfname, false));
		} 
		
		/* Each ECG is normalized! - may have mixed modality data */
		target_upsamplerate_ = NORMECG_SAMPLERATE;
		// Reset per file because a long lead in an earlier file may have lowered
		// target_upsamplerate_ to 250.
		double[] a_coef = Algorithms.getWideFilterA(target_upsamplerate_);
		double[] b_coef = Algorithms.getWideFilterB(target_upsamplerate_);
		
		/* Add patient info */
		ecg.setMetaData("group.id", group);
		ecg.setMetaData("case.id", caseid);
		ecg.setMetaData("case.segment.id", casesegment);
		
		List<String> leadids = new ArrayList<String>();
		String adc_units = null;
		Double adc_gain = null;
		Double adc_baseline = null;
		Double adc_base_samplerate = null;
		int signal_resolution = NORMECG_RESOLUTION; // uV
		
		System.out.println("ECG leads - " + ecg.getLeadIDs());

		// Only ".ORIGINAL" leads are processed; results are stored under the ID without the suffix
		// through setSignalData.
		for (String signalid : ecg.getLeadIDs()) {
			
			if (signalid.endsWith(".ORIGINAL")) {
				
				String leadid = signalid.substring(0, signalid.indexOf(".ORIGINAL"));
				System.out.println("...lead " + signalid + " - [wfdb.signal.adc.samplerate." + leadid + "] " + ecg.getMetaData("wfdb.signal.adc.samplerate." + leadid));
				// getADCMeta may return null when neither this segment nor an earlier one carried
				// the key; trim or parseDouble then throws and the lead is left as it is.
				try {
					adc_units = getADCMeta("wfdb.signal.adc.units." + leadid, ecg).trim().toUpperCase();
					adc_gain = Double.parseDouble(getADCMeta("wfdb.signal.adc.gain." + leadid, ecg));
					adc_baseline = Double.parseDouble(getADCMeta("wfdb.signal.adc.baseline." + leadid, ecg));
				} catch (Exception err) {
					System.out.println("...lead " + signalid + " lacks ADC units, gain or baseline - not normalized");
					continue;
				}
				try {
					// When the samplerate metadata is missing, an integer lead rate of 63 is taken
					// as 62.5 Hz, which selects the 62.5 Hz branches further down.
					adc_base_samplerate = Double.parseDouble(getADCMeta("wfdb.signal.adc.samplerate." + leadid, ecg));
				} catch (Exception err) {
					/* Cannot be too certain here */
					if (ecg.getLead(signalid).getSampleRate() == 63) {
						adc_base_samplerate = 62.5;
					} else {
						adc_base_samplerate = (double) ecg.getLead(signalid).getSampleRate();
					}
				}
				
				int samplerate = ecg.getLead(signalid).getSampleRate();
				int[] signal = ecg.getLead(signalid).getSignalData();
				
				double signal_scalef = 1.0;
				String signal_units = adc_units;
				
				// For mV ECG leads, a gain of 200 leaves samples unscaled; any other gain scales
				// by 1000/gain, e.g. gain 400 gives 2.5, so a count of 100 becomes 250.
				if (ecg_ids_.contains(leadid) ) {
					
					leadids.add(leadid);

					if (adc_units.equals("MV")) {
						
						if (adc_gain == 200.0) {
							signal_scalef = 1.0;
							ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "UNCALIBRATED");
						} else {
							signal_scalef = 1e03 / adc_gain;  // rerange the signal to uV
							ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "CALIBRATED");
						}
						signal_resolution = 1;
						signal_units = "uV";
						
					} else {
						ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "UNCALIBRATED");
					}
					
				} else if (bp_ids_.contains(leadid) && adc_units.equals("MMHG") && adc_gain > 1) {
					
					signal_units = adc_units;
					// Samples are converted here to (s - baseline)/gain, e.g. baseline 0, gain 80
					// turns 8000 into 100; the 0.5 scale factor is applied again later, after the
					// trimmed baseline is subtracted.
					int baseline = adc_baseline.intValue();
					signal_scalef = 0.5;
					for (int i=0; i< signal.length; i++) {
						signal[i] = (int) Math.round((signal[i] - baseline)/adc_gain);
					}
					
				} else if (adc_units.equals("NU")) {

					// PLETH keeps scale 1 and is labelled mmHg; other NU leads are scaled by
					// 128/gain.
					if (leadid.toUpperCase().equals("PLETH")) {
						ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "CALIBRATED 1");
						signal_units = "mmHg";
					} else {
						signal_scalef = 128.0 / adc_gain;
						ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "CALIBRATED 128");
						signal_units = adc_units;
					}
					
				} else if (adc_base_samplerate == 62.5 && adc_units.equals("OHM")) {

					// Only impedance leads at the 62.5 Hz base rate get the 128/gain scaling;
					// other ohm leads fall to the uncalibrated branch.
					signal_scalef = 128.0 / adc_gain;  
					ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "CALIBRATED 128");
					signal_units = adc_units;
					
				} else {
					ecg.setMetaData("wfdb.signal.adc.calibration." + leadid, "UNCALIBRATED");
					signal_units = adc_units;
				}
				
				ecg.setMetaData("wfdb.signal.adc.scalefactor." + leadid, "" + signal_scalef);				

				/* find where the signal starts: the first run of 10 non-zero samples */
				int n_nzeros = 0;
				// valuestart ends one past the tenth consecutive non-zero sample: for zeros at
				// indices 0 and 1 and non-zeros from index 2, it stops at 12; with no such run it
				// equals signal.length.
				int valuestart = 0;
				while (n_nzeros < 10) {
					if (signal[valuestart] == 0) {
						n_nzeros = 0;
					} else {
						n_nzeros += 1;
					}
					valuestart += 1;
					if (valuestart >= signal.length) {
						break;
					}
				}
				
				/* bl segment length depends on the samples available after the signal start */
				int [] blsegment = null;
				int baseline = 0;
				// The baseline window is 10000, 1000 or 100 samples, depending on how many samples
				// follow valuestart; with 100 or fewer there is no window and the baseline stays
				// 0.
				if (signal.length > (valuestart + 10000)) {
					blsegment = new int[10000];
				} else if (signal.length > (valuestart + 1000)) {
					blsegment = new int[1000];
				} else if (signal.length > (valuestart + 100)) {
					blsegment = new int[100];
				}
				
				if (blsegment != null) {
					
					for (int i=0; i<blsegment.length; i++) {
						blsegment[i] = signal[valuestart + i];
					}
					
					/* Always trim signal */
					baseline = com.imedicalsolutions.math.Algorithms.AtmAverage(blsegment, BASELINE_ATM_LOW, BASELINE_ATM_HIGH);
					// Subtraction comes before scaling, so the baseline is in raw counts; samples
					// before valuestart are neither shifted nor scaled on this path.
					for (int n=valuestart; n<signal.length; n++) {
						signal[n] = signal[n] - baseline;
						if (signal_scalef != 1.0) {
							signal[n] = (int) Math.round(signal_scalef * signal[n]);
						}
					}
					
				} else if (signal_scalef != 1.0) {
					
					for (int n=0; n<signal.length; n++) {
						signal[n] = (int) Math.round(signal_scalef * signal[n]);
					}
					
				}
				
				ecg.setMetaData("ccsi.normalization.signal.baseline.trim." + leadid, "" + BASELINE_ATM_LOW + "," + BASELINE_ATM_HIGH);
				// Recorded in the units the signal had before scaling, 0 when no window was taken.
				ecg.setMetaData("ccsi.normalization.signal.baseline." + leadid, "" + baseline);
				
				// The first-digit distribution covers 30000 or 10000 samples from valuestart when
				// available, otherwise the whole signal; any failure is ignored and leaves no
				// bfdist metadata for the lead.
				try {
					int[] bfdist = null;
					if (signal.length > (valuestart + 30000)) {
						bfdist = NewcombBenford.getAdjustedDistribution(signal, valuestart, valuestart + 30000);
					} else if (signal.length > (valuestart + 10000)) {
						bfdist = NewcombBenford.getAdjustedDistribution(signal, valuestart, valuestart + 10000);
					} else {
						bfdist = NewcombBenford.getDistribution(signal);
					}
					ecg.setMetaData("bfdist.startidx." + leadid, "" + valuestart);
					ecg.setMetaData("bfdist." + leadid, NewcombBenford.formatDistribution(bfdist));
				} catch (Exception e) {
				}
				
				// Only ECG and BP leads sampled at least at MIN_SAMPLERATE but below the target
				// rate are interpolated up.
				if ( (ecg_ids_.contains(leadid) || bp_ids_.contains(leadid)) 
					 && (samplerate >= MIN_SAMPLERATE) && (samplerate < target_upsamplerate_)  ) {
					// expand
					
					if (signal.length/(samplerate*60*60) > LONG_DATA_SEGMENTS) {
						// This overwrites the instance field, so every later lead of this file
						// upsamples to 250, with the filter coefficients for 250.
						target_upsamplerate_ = 250;
						a_coef = Algorithms.getWideFilterA(target_upsamplerate_);
						b_coef = Algorithms.getWideFilterB(target_upsamplerate_);
						
						ecg.setMetaData("adjusted.upsample." + leadid, "" + target_upsamplerate_);
						if ( ecg_ids_.contains(leadid)) {
							ecg.setMetaData("meta.ecg.samplerate", "" + target_upsamplerate_);
						}
					}
					
					System.out.println("************ Upsample lead " + leadid + " from " + samplerate + " to " + target_upsamplerate_);
					
					// Integer division: 125 to 500 gives 4, 250 to 500 gives 2, and 200 to 500
					// also gives 2.
					int n_upsamples = target_upsamplerate_/samplerate;
					System.out.println("signal len " + signal.length + " n upsamples " + n_upsamples);
					// Sized as target*(len+1)/rate: 125 Hz with 1000 samples gives 4004 entries,
					// of which 4000 are filled; at 200 Hz, 1000 samples fill 2000 of 2502, and the
					// unfilled tail stays 0.
					int[] signal500 = new int[target_upsamplerate_*(signal.length + 1)/samplerate];
					int upidx = 0;
					for (int i=0; i<signal.length; i++) {

						int delta;
						// The last sample has no successor, so its interpolated points repeat it.
						if (i == (signal.length - 1)) {
							delta = 0;
						} else {
							delta = signal[i+1] - signal[i];
						}

						// Stops once the output array is full.
						if (i > (signal.length - 1) || upidx > (signal500.length - 1)) {
							break;
						}
						signal500[upidx] = signal[i];
						upidx += 1;

						int n=1;
						while (n<n_upsamples && upidx <= (signal500.length - 1) ) {
							// Linear steps with integer division: from 100 to 108 with 4 upsamples
							// gives 100, 102, 104, 106.
							signal500[upidx] = signal[i] + (n*delta/n_upsamples);
							upidx += 1;
							n += 1;
						}
					}
					// Stored at the target rate after a forward-backward pass with the wide-filter
					// coefficients for that rate.
					ecg.setSignalData(leadid, 					
							Filters.fwdBckFilterInt(
									a_coef,
									b_coef,
									signal500),
							target_upsamplerate_,
							signal_resolution);

					ecg.getLead(leadid).setResolutionUnits(signal_units);

				} else if (adc_base_samplerate == 62.5 && samplerate < MIN_SAMPLERATE) {
					
					// double the 62.5 Hz samplerate to 125 Hz
					// expand
					int n_upsamples = 2;
					System.out.println("signal len " + signal.length + " n upsamples " + n_upsamples);
					// Exactly doubles the length: 10, 20 becomes 10, 15, 20, 20, then is filtered
					// with the 125 Hz coefficients.
					int[] signal125 = new int[n_upsamples*signal.length];
					int upidx = 0;
					for (int i=0; i<signal.length; i++) {

						int delta;
						if (i == (signal.length - 1)) {
							delta = 0;
						} else {
							delta = signal[i+1] - signal[i];
						}

						if (i > (signal.length - 1) || upidx > (signal125.length - 1)) {
							break;
						}
						signal125[upidx] = signal[i];
						upidx += 1;

						int n=1;
						while (n<n_upsamples && upidx <= (signal125.length - 1) ) {
							signal125[upidx] = signal[i] + (n*delta/n_upsamples);
							upidx += 1;
							n += 1;
						}
					}
					ecg.setSignalData(leadid, 					
							Filters.fwdBckFilterInt(
									Algorithms.getFilterA(125),
									Algorithms.getFilterB(125),
									signal125),
									125,
							signal_resolution);

					ecg.getLead(leadid).setResolutionUnits(signal_units);

				} else if (samplerate == target_upsamplerate_) {
					
					// Leads already at the target rate are filtered without resampling; all others
					// below are stored unchanged.
					ecg.setSignalData(leadid, 					
							Filters.fwdBckFilterInt(
									a_coef,
									b_coef,
									signal),
									samplerate,
							signal_resolution);

					ecg.getLead(leadid).setResolutionUnits(signal_units);

				} else {
					
					ecg.setSignalData(leadid, signal, samplerate, signal_resolution);
					ecg.getLead(leadid).setResolutionUnits(signal_units);
					
				}
				// The second distribution is taken over the final stored signal; errors are
				// recorded as "DATA ERROR" instead of being dropped.
				if (ecg.getLead(leadid) != null) {
					signal = ecg.getLead(leadid).getSignalData();
					try {
						int [] bfdist = NewcombBenford.getDistribution(signal);
						ecg.setMetaData("sbfdist." + leadid, NewcombBenford.formatDistribution(bfdist));
					} catch (Exception err) {
						ecg.setMetaData("sbfdist." + leadid, "DATA ERROR");
					}
				}

			}

		}

		/* Remove original file and replace it with an */
		/* xml.gz file */
		XMLWriter out = new XMLWriter();
		/* save it */
		out.print(ecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(
				new File(xmlfname + ".gz")))));

		File f = new File(xmlfname);
		if (f.exists()) {
			f = new File(xmlfname);
			f.delete();
		}

	}

	/**
	 * Returns ADC metadata, remembering values seen in earlier segments of the
	 * same recording and filling them in where the current segment lacks them.
	 * @param id
	 * @param ecg
	 * @return
	 */
	protected String getADCMeta(String id, ECG ecg) {
		
		// The first value seen for a key is cached; later segments return their own value without
		// replacing the cached one.
		String adc_meta = ecg.getMetaData(id);
		if (adc_meta != null && seg_meta_.get(id) == null) {
			seg_meta_.put(id, adc_meta);
		}
		if (adc_meta == null) {
			adc_meta = seg_meta_.get(id);
			// A missing key is filled from the cache and also written into this ECG, so the saved
			// file carries the inherited value.
			if (adc_meta != null) {
				ecg.setMetaData(id, adc_meta);
			}
		}
		
		return adc_meta;
	}

	/**
	 * Looks up the class name under WF2XML_HANDLER_PROP plus the format number, e.g. format 16
	 * reads "tmc.n3c.mimic3.waveform.adapter.16", and builds it with its no-argument constructor;
	 * a missing property or class, a failed constructor or a failed cast all surface as
	 * IllegalArgumentException.
	 */
	public IWFDBSignal getLoader(int datformat, Properties properties) throws IllegalArgumentException {
		
		try {
		
			return (IWFDBSignal) Class.forName(properties.getProperty(
								WF2XML_HANDLER_PROP + datformat)).getConstructor().newInstance();
			
		} catch (Exception err) {
			throw new IllegalArgumentException("Cannot locate class for format: " 
								+ properties.getProperty(WF2XML_HANDLER_PROP + datformat));
		}
		
	}

	/**
	 * args[0] is the configuration source for ConfigurationManager, and args[1] is the root
	 * directory, ending in a separator.
	 */
	public static void main(String[] args) throws Exception {

		try {
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();

			String xmlpath = args[1];

			WFDBNormalizeXML converter  = new WFDBNormalizeXML();

			Date startd = new Date();

			converter.normalize(xmlpath, properties);

			Date stopd = new Date();

			// Integer division reports whole minutes, so a 90-second run prints 1.
			System.out.println("Run time " + ((stopd.getTime() - startd.getTime())/(60*1000)) + " mins");

			/* clean up */
			converter = null;
			properties = null;
			cfg_mgr = null;
			System.gc();

			System.exit(0);

		} catch (Exception err) {
			// Errors are printed and main returns without calling System.exit.
			err.printStackTrace();
		}

	}

}
