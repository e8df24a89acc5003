/*
 * Converts one WFDB case folder into one XML ECG document per waveform record, along with cached
 * images of the signals. load reads the case-level header and passes each DAT file that has its
 * own header to convertToXML. convertToXML reads the signals through a loader class picked by the
 * record's format and then rescales, baseline-corrects and resamples each lead. It then runs beat
 * detection and averaged-beat measurements on the ECG, ABP, PLETH and RESP leads, and writes the
 * XML and the image caches. The fields signal_ids_ and target_upsamplerate_ keep their values
 * across every record converted by the same instance, so a target rate lowered for one record
 * stays lowered for the next.
 */
package org.obtetec.mimic3.importer.waveform;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.EcgLead;
import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.ecg.analysis.qrsdetector.MonitorQrsDetector;
import com.ccsi.ecg.analysis.qrsdetector.QrsDetector;
import com.ccsi.ecg.analysis.saecg.FamilyAlbumGenerator;
import com.ccsi.ecg.diagnosis.caliper.qrs.GlobalOnsetOffsetCaliper;
import com.ccsi.ecg.diagnosis.caliper.qrs.QRSMxCaliper;
import com.ccsi.ecg.diagnosis.caliper.qrs.TWaveMxCaliper;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.ecg.signalprocess.Algorithms;
import com.ccsi.ecg.util.ECGUtil;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.measurements.QrstFeatureList;
import com.ccsi.signalprocess.Filters;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.ecg.cache.SAECGImageCache;
import org.obtetec.ecg.cache.SegmentImageCache;
import org.obtetec.ecg.diagnosis.caliper.bp.MIMIC3GlobalBPOnsetOffsetCaliper;
import org.obtetec.ecg.diagnosis.caliper.qrs.MIMIC3GlobalOnsetOffsetCaliper;
import org.obtetec.ecg.diagnosis.caliper.qrs.MIMICGlobalOnsetOffsetCaliper;
import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.tuftsctsi.algorithms.NewcombBenford;

/**
 * Holds per-instance state shared by every convertToXML call, so one converter processes a whole
 * case and accumulates the lead IDs seen.
 */
public class WFDBToXML {
	/**
	 * Prefix of the property whose value is the loader class name for a DAT format; the format
	 * number is appended, so format 212 looks up "tmc.n3c.mimic3.waveform.adapter.212".
	 */
	public static final String WF2XML_HANDLER_PROP  = "tmc.n3c.mimic3.waveform.adapter.";
	/**
	 * Low and high trim arguments given to AtmAverage when estimating each lead's baseline; both
	 * values are also recorded in the lead's normalization metadata.
	 */
	public static final int BASELINE_ATM_LOW        = 20;
	public static final int BASELINE_ATM_HIGH       = 20;
	/**
	 * Default rate that ECG and BP leads are interpolated up to, and the starting value of
	 * target_upsamplerate_.
	 */
	public static final int NORMECG_SAMPLERATE      = 500;
	/**
	 * Leads below this rate are not raised to the target rate; only 62.5 Hz leads below it are
	 * doubled to 125 sps.
	 */
	public static final int MIN_SAMPLERATE          = 125;
	/**
	 * Resolution passed to the detectors and used for the derived VCGMAG activity lead.
	 */
	public static final int NORMECG_RESOLUTION      = 1;
	public static final int LONG_DATA_SEGMENTS      = 1;
	
	/**
	 * Upper-cased, trimmed lead IDs from every record converted by this instance, each kept once
	 * in first-seen order; dumpLeadIDs prints them.
	 */
	protected List<String> signal_ids_ = new ArrayList<String>();
	/**
	 * Rate that ECG and BP leads are raised to. convertToXML drops it to 250 for long records, and
	 * nothing in this class raises it again, so later records in the same run also use 250.
	 */
	protected int target_upsamplerate_ = NORMECG_SAMPLERATE;
	
	/**
	 * Load all DAT waveforms of a case and convert them to XML.
	 * @param src_path    Path to source file
	 * @param caseid	  CASE ID
	 * @param xmlpath     Path to use for saving XML file
	 * @param properties  Properties to be passed to post-processor
	 * 
	 * @throws IOException										  : I/O exception
	 */
	public void load(String src_path, String caseid, String xmlpath,
			         Properties properties)
		throws IOException {
		// The case folder is src_path joined directly to caseid, so src_path must already end with
		// a separator; "/data/" plus "p001" gives "/data/p001/".
		File f = new File(src_path+caseid+File.separator);
		if (!f.exists()) throw new IOException("ERROR cannot locate case folder at "+src_path+caseid);

		String root_path = src_path+caseid+File.separator;
		
		// Output goes to a per-case folder under xmlpath, created on demand.
		f = new File(xmlpath+caseid+File.separator);
		if (!f.exists()) f.mkdirs();
		
		// The case-level header is named after the case ID, for example p001/p001.hea. Its
		// record-wide values are copied into the metadata of every record converted below.
		WFDBHeader header = new WFDBHeader();
		header.load(root_path+caseid+".hea", properties);
		
		System.out.println("Loaded - "+header.toString());
		
		// Collects the DAT files in the case folder; each one is converted on its own.
		String[] dat_waveforms = FileUtil.findFilesEndsWith(root_path, ".dat", false);
		
		for (String datfname : dat_waveforms) {
			// The record header is found by swapping the extension, so p001_0001.dat pairs with
			// p001_0001.hea. Files whose header name ends in "n.hea" are skipped, for example
			// p001_0001n.dat.
			String heafname = TextUtil.replaceString(datfname, ".dat", ".hea");
			if (heafname.endsWith("n.hea")) continue;
			
			// For "/data/p001/p001_0001.dat" the ID becomes "p001_0001", which also names the XML
			// output file.
			String datid = "";
			// The dat id is the file name without directory and extension.
			if (datfname.indexOf(File.separator) >= 0) datid = datfname.substring(datfname.lastIndexOf(File.separator)+1, datfname.lastIndexOf("."));
			else datid = datfname.substring(0, datfname.lastIndexOf("."));
			
			System.out.println("found dat file "+datfname+" header "+heafname+" ID = "+datid);
			
			// A DAT file without a matching header is skipped without a message.
			f = new File(heafname);			
			if (f.exists()) {
				// Any failure in one record is printed and rethrown as an IOException, which ends
				// load, so the DAT files after it are not converted.
				try {
					convertToXML(header, caseid, datid, heafname, datfname, xmlpath, properties);
				}
				catch (Exception err) {
					err.printStackTrace();
					throw new IOException("Error - converting dat "+datfname+" to XML");
				}
			}
		}
	}
	
	/**
	 * Convert a particular DAT file.
	 * @param caseheader  case header
	 * @param caseid	  CASE ID
	 * @param datid       DAT ID
	 * @param heafname    HEA file name
	 * @param datfname    DAT file name
	 * @param xmlpath     Path to use for saving XML file
	 * @param properties  Properties to be passed to post-processor
	 * 
	 * @throws IOException										  : I/O exception
	 * @throws IllegalArgumentException                           : invalid / illegal property provided
	 * @throws ECGDataNotAvailableException                       : lead data not available
	 * @throws InsufficientDataException 						  : unable to perform diagnosis
	 * @throws InvalidECGFormatException 						  : unable to perform diagnosis
	 * @throws ParserConfigurationException 
	 */
	public void convertToXML(WFDBHeader caseheader, String caseid, String datid, String heafname, String datfname,
			                 String xmlpath, Properties properties)
		throws IOException, IllegalArgumentException, ECGDataNotAvailableException, InsufficientDataException,
			   InvalidECGFormatException, ParserConfigurationException {
		
		// An existing XML file larger than 2000 bytes counts as finished, so a rerun resumes where
		// it stopped; smaller files are regenerated.
		File f = new File(xmlpath+caseid+File.separator+datid+".xml");
		if (f.exists() && f.length() > 2000) {
			System.out.println("XML file "+xmlpath+caseid+File.separator+datid+".xml found - skip");
			return;
		}
		System.out.println("XML file "+xmlpath+caseid+File.separator+datid+".xml");
		// Set by the analysis sections below; they decide which image caches are written once the
		// XML is saved.
		boolean cache_ecg  = false;
		boolean cache_abp  = false;
		boolean cache_pleth= false;
		boolean cache_resp = false;
		
		// Directory of the DAT file, keeping its trailing separator, passed to the signal loader
		// as its source path.
		String src_path = datfname.substring(0, datfname.lastIndexOf(File.separator)+1);
		
		// The per-record header supplies the storage format, the base rate, the signal list and
		// the per-signal ADC details used below.
		WFDBSignalHeader header = new WFDBSignalHeader();
		header.load(heafname, properties);
		
		System.out.println("Loaded - "+header.toString());
		
		// Wide-band filter coefficients for the current target rate; they are rebuilt if a long
		// record lowers the target.
		double a_coef[] = Algorithms.getWideFilterA(target_upsamplerate_);
		double b_coef[] = Algorithms.getWideFilterB(target_upsamplerate_);
		
		// Collects every lead, every metadata entry, the beat annotations and the measurements,
		// and is written out as the XML document.
		ECG ecg = new ECG();
		ecg.setMetaData("source.rootname", datfname);
		ecg.setMetaData("case.id",         caseid);
		ecg.setMetaData("case.data.id",    datid);
		ecg.setMetaData("wfdb.record.name","" + caseheader.getRecordName());
		ecg.setMetaData("wfdb.segments",   ""+caseheader.getNSegments());
		ecg.setMetaData("wfdb.signals",    ""+caseheader.getNSignals());
		ecg.setMetaData("wfdb.samplerate.base", ""+caseheader.getSamplerate());
		ecg.setMetaData("wfdb.counter.frequency", ""+caseheader.getCounterFrequency());
		ecg.setMetaData("wfdb.counter.base", ""+caseheader.getBaseCounter());
		ecg.setMetaData("wfdb.samples.per.signal", ""+caseheader.getSamplesPerSignal());
		ecg.setMetaData("wfdb.filename",   caseheader.getFilename());
		ecg.setMetaData("wfdb.filename.hea", heafname);
		ecg.setMetaData("wfdb.filename.dat", datfname);
		// Date precedence: the current time by default, replaced by the case header's reference
		// date, which the record header's reference date overrides in turn.
		ecg.setDate(new Date());
		
		if (caseheader.getReferenceDate() != null) {
			ecg.setMetaData("wfdb.case.datetime",  Formatter.formatDate("yyyy-MM-dd HH:mm:ss", caseheader.getReferenceDate()));
			ecg.setDate(caseheader.getReferenceDate());
		}
		if (header.getReferenceDate() != null) {
			ecg.setDate(header.getReferenceDate());
		}
		
		// ecg_leads holds the processed ECG sample arrays and ecg_lids their IDs in the same
		// order; detection reads the first and caching reads the second.
		List<String>  ecg_lids    = new ArrayList<String>();
		List<int[]>   ecg_leads   = new ArrayList<int[]>();
		List<String>  abp_lids    = new ArrayList<String>();
		List<String>  pleth_lids  = new ArrayList<String>();
		List<String>  resp_lids   = new ArrayList<String>();
		
		int  valuestart = 0;
		
		// Upper-cases the known label lists so that the membership tests against the upper-cased
		// lead IDs ignore case.
		List<String> ecg_ids = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.LEAD_ECG_LABELS) {
			ecg_ids.add(id.toUpperCase());
		}
		
		List<String> bp_ids = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.BP_LABELS) {
			bp_ids.add(id.toUpperCase());
		}
		
		List<String> ox_ids = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.RESP_LABELS) {
			ox_ids.add(id.toUpperCase());
		}
		
		List<String> counts_ids = new ArrayList<String>();
		counts_ids.add("PVC Rate per Minute");
		counts_ids.add("Rhythm Status");
		counts_ids.add("Ectopic Status");
		counts_ids.add("Ectopic Count");
				
		System.out.println(">> format "+header.getFormat()+" datfname "+datfname);
		
		// Instantiates the loader registered for this format in the properties, then reads every
		// signal listed in the header.
		IWFDBSignal sigloader = getLoader(header.getFormat(), properties);
		sigloader.load(src_path, header.getSignalList(), properties);
		
		// Starts at the header rate and is reset for each lead in the loop below.
		int samplerate       = (int)Math.round(header.getSamplerate());
		double signal_scalef = 1.0;
		int signal_resolution= 1;
		// 60 ms expressed in samples at the current target rate; it is recomputed at the ECG's own
		// rate before beat detection.
		int DELTA60          = MathFunctions.msToSamples(60, target_upsamplerate_);
		String signal_units  = null;
		
		// For each signal: record its ADC metadata, store the raw data as .ORIGINAL, pick a scale
		// factor and units, remove the baseline, record the digit distribution, resample and
		// filter, and collect ECG leads for detection.
		for (String id : sigloader.getLabels()) {
			String leadid = id.trim().toUpperCase();

			// The signal info is looked up by the raw label, while the samples are fetched by the
			// trimmed, upper-cased ID.
			WFDBSignalInfo sinfo = header.getSignalInfo(id);
			System.out.println("sigloader lead "+leadid+" and info "+sinfo);
			ecg.setMetaData("wfdb.signal.format."+leadid, ""+header.getFormat());
			ecg.setMetaData("wfdb.signal.adc.gain."+leadid, ""+sinfo.getADCGain());
			ecg.setMetaData("wfdb.signal.adc.units."+leadid, ""+sinfo.getADCUnits());
			ecg.setMetaData("wfdb.signal.adc.baseline."+leadid, ""+sinfo.getADCBaseline());
			ecg.setMetaData("wfdb.signal.adc.samplerate."+leadid, ""+sinfo.getBaseSamplerate());
			
			int signal[] = sigloader.getSignal(leadid);
			// A signal the loader could not supply gets metadata but no processed lead.
			if (signal == null) {
				System.out.println("NULL signal on lead "+leadid);
				continue;
			}
			// The per-signal rate is used only when it is above 1 and above the header's base
			// rate; otherwise the rounded header rate applies.
			if (sinfo.getSamplerate() > 1 && sinfo.getSamplerate() > header.getSamplerate()) {
				samplerate = sinfo.getSamplerate();
			}
			else samplerate = (int)Math.round(header.getSamplerate());
			signal_resolution = sinfo.getResolution();
			signal_units      = sinfo.getUnits();
			
			// Stored under the ".ORIGINAL" suffix with the signal's native rate, resolution and
			// units.
			ecg.setSignalData(leadid+".ORIGINAL", signal, samplerate, signal_resolution);
			ecg.getLead(leadid+".ORIGINAL").setResolutionUnits(sinfo.getUnits());
		
			// Reset for each lead, because only some branches below set a scale factor.
			signal_scalef = 1.0;
			signal_units  = sinfo.getUnits();
			
			// scale up ECG signals to get measurements in uV
			if (ecg_ids.contains(leadid)) {
				// ECG in mV: a gain of 200 is left unscaled and marked UNCALIBRATED. Any other
				// gain is scaled by 1000/gain into uV, so a gain of 1000 gives 1.0 and a gain of
				// 400 gives 2.5.
				if (sinfo.getADCUnits().trim().toUpperCase().equals("MV")) {
					if (sinfo.getADCGain() == 200.0) {
						signal_scalef = 1;
						ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "UNCALIBRATED");
					}
					else {
					    signal_scalef = 1000.0 / sinfo.getADCGain();
					    ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "CALIBRATED");
					}
					signal_resolution = 1;
					signal_units      = "uV";
				}
				else {
					ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "UNCALIBRATED");
				}
			}
			else if (bp_ids.contains(leadid) && sinfo.getADCUnits().trim().toUpperCase().equals("MMHG") && sinfo.getADCGain() > 1.0) {
				// BP in mmHg with a gain above 1 is converted in place to physical units. A raw
				// 1224 with baseline 1024 and gain 20 becomes 10. The 0.5 factor is applied later,
				// after the baseline is removed.
				signal_units      = sinfo.getADCUnits();
				int baseline = sinfo.getADCBaseline();
				signal_scalef = 0.5;
				for (int i=0; i < signal.length; i++) {
					signal[i] = (int)Math.round((signal[i]-baseline) / sinfo.getADCGain());
				}
			}
			else if (sinfo.getADCUnits().trim().toUpperCase().equals("NU")) {
				// NU signals: PLETH keeps a factor of 1 and is labelled mmHg. Any other NU signal
				// is scaled by 128/gain, so a gain of 64 gives 2.0.
				if (leadid.toUpperCase().equals("PLETH")) {
					ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "CALIBRATED 1");
					signal_units  = "mmHg";
				}
				else {
					signal_scalef = 128.0 / sinfo.getADCGain();
					ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "CALIBRATED 128");
					signal_units  = sinfo.getADCUnits();
				}
			}
			else if (sinfo.getBaseSamplerate() == 62.5 && sinfo.getADCUnits().trim().toUpperCase().equals("OHM")) {
				// Only 62.5 Hz signals in ohms reach this branch; they are scaled by gain/128.
				signal_scalef = sinfo.getADCGain() / 128.0;
				ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "CALIBRATED 128");
				signal_units  = sinfo.getADCUnits();
			}
			else {
				// Every other signal keeps a factor of 1, is marked UNCALIBRATED and keeps its ADC
				// units.
				ecg.setMetaData("wfdb.signal.adc.calibration."+leadid, "UNCALIBRATED");
				signal_units = sinfo.getADCUnits();
			}
			
			ecg.setMetaData("wfdb.signal.adc.scalefactor."+leadid, ""+signal_scalef);
			
			// skip any leading signal dead band, then remove the baseline
			int n_nzeros   = 0;
			valuestart     = 0;
			while (n_nzeros < 10) {
				if (signal[valuestart] != 0) n_nzeros++;
				else n_nzeros = 0;
				valuestart++;
				if (valuestart >= signal.length) break;
			}
			int blsegment[] = null;
			int baseline    = 0;
			// The baseline window takes 10000, 1000 or 100 samples after valuestart, whichever the
			// remaining length allows; a shorter remainder gets no window at all.
			if (signal.length > valuestart + 10000) blsegment = new int[10000];
			else if (signal.length > valuestart + 1000) blsegment = new int[1000];
			else if (signal.length > valuestart + 100) blsegment = new int[100];
			
			if (blsegment != null) {
				for (int i=0; i < blsegment.length; i++) blsegment[i] = signal[valuestart+i];		
				// Baseline is the trimmed average of the window, using the two trim constants.
				baseline = com.imedicalsolutions.math.Algorithms.AtmAverage(blsegment, BASELINE_ATM_LOW, BASELINE_ATM_HIGH);
			
				// The baseline is subtracted and the scale factor applied from valuestart on; the
				// leading dead band keeps its values.
				for (int n=valuestart; n < signal.length; n++) {
					signal[n] -= baseline;
					if (signal_scalef != 1) signal[n] = (int)Math.round(signal_scalef * signal[n]);
				}
			}
			else if (signal_scalef != 1.0) {
				for (int n=0; n < signal.length; n++) {
					signal[n] = (int)Math.round(signal_scalef * signal[n]);
				}
			}
			ecg.setMetaData("ccsi.normalization.signal.baseline.trim."+leadid, ""+BASELINE_ATM_LOW+","+BASELINE_ATM_HIGH);
			ecg.setMetaData("ccsi.normalization.signal.baseline."+leadid, ""+baseline);
			
			// compute distribution
			try {
				// Digit distribution over 30000 or 10000 samples from valuestart when that many
				// remain, otherwise over the whole signal. Any exception is ignored, so the bfdist
				// metadata can be missing for a lead.
				int bfdist[] = null;
				if (signal.length > valuestart + 30000) {
					bfdist = NewcombBenford.getAdjustedDistribution(signal, valuestart, valuestart+30000);
				}
				else if (signal.length > valuestart + 10000) {
					bfdist = NewcombBenford.getAdjustedDistribution(signal, valuestart, valuestart + 10000);
				}
				else {
					bfdist = NewcombBenford.getDistribution(signal);
				}
				ecg.setMetaData("bfdist.startidx."+leadid, ""+valuestart);
				ecg.setMetaData("bfdist."+leadid, NewcombBenford.formatDistribution(bfdist));
			}
			catch (Exception e) {
			}
			
			// keep track of all signal ids seen
			if (!signal_ids_.contains(leadid)) signal_ids_.add(leadid);
			
			// adjust all ECG and BP leads to the same upsample rate
			if ((ecg_ids.contains(leadid) || bp_ids.contains(leadid)) && samplerate >= MIN_SAMPLERATE && samplerate < target_upsamplerate_) {
				// The integer quotient counts whole hours. Lowering to 250 happens only at 2 hours
				// or more: 1,000,000 samples at 125 sps gives 1,000,000/450,000 = 2. The change
				// persists in the field for later leads and records.
				if ((signal.length / (samplerate * 60 * 60)) > 1) {
					target_upsamplerate_ = 250;
					a_coef = Algorithms.getWideFilterA(target_upsamplerate_);
					b_coef = Algorithms.getWideFilterB(target_upsamplerate_);
					ecg.setMetaData("adjusted.upsample."+leadid, ""+target_upsamplerate_);
					if (ecg_ids.contains(leadid)) ecg.setMetaData("meta.ecg.samplerate", ""+target_upsamplerate_);
				}
				System.out.println("************ Upsample lead "+leadid+" from "+samplerate+" to "+target_upsamplerate_);
				// Integer ratio: 500/125 gives 4 and 250/125 gives 2; a ratio that does not divide
				// evenly is truncated, so 500/200 gives 2.
				int n_upsamples = target_upsamplerate_ / samplerate;
				
				System.out.println("signal len "+signal.length+" n upsamples "+n_upsamples);
				// Output length is target*(len+1)/rate; for 1000 samples from 125 to 500 sps that
				// is 500*1001/125 = 4004.
				int signal500[] = new int[(target_upsamplerate_ * (signal.length+1))/samplerate];
				int upidx       = 0;
				// Linear interpolation: each input sample is followed by n_upsamples-1 points
				// stepping toward the next sample. Samples 100 and 108 with a factor of 4 give
				// 100,102,104,106 and then 108. The last sample is held flat because its delta is
				// 0.
				for (int i=0; i < signal.length; i++) {
					int delta = 0;
					if (i == signal.length-1) delta = 0;
					else delta = (signal[i+1] - signal[i]);
					if (i > signal.length-1 || upidx > (signal500.length-1)) break;
					signal500[upidx] = signal[i];
				    upidx++;
					for (int n=1; n < n_upsamples; n++) {
						if (upidx > (signal500.length-1)) break;
					    signal500[upidx] = signal[i] + ((n*delta)/n_upsamples);
					    upidx++;
					}
				}
			    // The wide-band filter coefficients follow target_upsamplerate_, remade above when it
			    // was lowered.
			    ecg.setSignalData(leadid, Filters.fwdBckFilterInt(a_coef, b_coef, signal500), target_upsamplerate_, signal_resolution);
			    ecg.getLead(leadid).setResolutionUnits(signal_units);
			}
			else if (sinfo.getBaseSamplerate() == 62.5 && samplerate < MIN_SAMPLERATE) {
				int n_upsamples = 2;
				
				System.out.println("signal len "+signal.length+" n upsamples "+n_upsamples);
				// Exactly twice the input length; for example 1000 samples become 2000.
				int signal125[] = new int[signal.length * n_upsamples];
				int upidx       = 0;
				for (int i=0; i < signal.length; i++) {
					int delta = 0;
					if (i == signal.length-1) delta = 0;
					else delta = (signal[i+1] - signal[i]);
					if (i > signal.length-1 || upidx > (signal125.length-1)) break;
					signal125[upidx] = signal[i];
				    upidx++;
					for (int n=1; n < n_upsamples; n++) {
						if (upidx > (signal125.length-1)) break;
					    signal125[upidx] = signal[i] + ((n*delta)/n_upsamples);
					    upidx++;
					}
				}
			    ecg.setSignalData(leadid, Filters.fwdBckFilterInt(Algorithms.getFilterA(125), Algorithms.getFilterB(125), signal125), 125, 
			    		          signal_resolution);
			    ecg.getLead(leadid).setResolutionUnits(signal_units);
			}
			else if (samplerate == target_upsamplerate_) {
				ecg.setSignalData(leadid, Filters.fwdBckFilterInt(a_coef, b_coef, signal), samplerate, signal_resolution);
			    ecg.getLead(leadid).setResolutionUnits(signal_units);
			}
			else {
				// Every other signal is stored unfiltered at its own rate.
				ecg.setSignalData(leadid, signal, samplerate, signal_resolution);
			    ecg.getLead(leadid).setResolutionUnits(signal_units);
			}
			
			// Collects the stored ECG data for beat detection, after any resampling and filtering.
			if (ecg_ids.contains(leadid)) {
				ecg_leads.add(ecg.getLead(leadid).getSignalData());
				ecg_lids.add(leadid);
			}
		}
		
		IBeatAnnotationList ecg_beats   = null;
		IBeatAnnotationList saecg_beats = null;
		
		System.out.println("Loaded "+ecg_leads.size()+" ECG leads - "+ecg_lids);
		
		// ECG analysis runs only when at least one ECG lead was loaded.
		if (ecg_leads.size() > 0) {
			// Recomputed at the ECG document's rate, which the activity window below relies on.
			DELTA60 = MathFunctions.msToSamples(60, ecg.getSampleRate());
			QRSMxCaliper mxcaliper     = new QRSMxCaliper();
			mxcaliper.setSamplerate(ecg.getSampleRate());
			mxcaliper.setResolution(ecg.getResolution());
			
			TWaveMxCaliper tmxcaliper  = new TWaveMxCaliper();
			tmxcaliper.setSamplerate(ecg.getSampleRate());
			tmxcaliper.setResolution(ecg.getResolution());
			
			System.out.println("Analysis - start ACTIVITY function generateion");
		
			int[] activity = null;
			
			// With one lead, the monitor detector runs on that lead and VCGMAG holds its square
			// activity. With several leads, detection runs on the vector magnitude from
			// formVCGActivity, and VCGMAG holds that magnitude.
			if (ecg_leads.size() == 1) {
				try {
					MonitorQrsDetector monqrsdetector  = new MonitorQrsDetector();
					
					activity = Algorithms.getSquareActivity(ecg_leads.get(0), target_upsamplerate_, NORMECG_RESOLUTION,
		       		   				   		                DELTA60/2);
					
		    		System.out.println("Analysis - start single leadQRS detection");
		    
					ecg_beats = monqrsdetector.findBeatAnnotations(ecg_leads.get(0), target_upsamplerate_, NORMECG_RESOLUTION);
		    		
					System.out.println("Analysis - got activity - "+activity.length);
					
					ecg.setSignalData("VCGMAG", activity, target_upsamplerate_, NORMECG_RESOLUTION);
					ecg.getLead("VCGMAG").setResolutionUnits("NU");
				}
				catch (Exception algerr) {
					// A detection failure is recorded in the ECG.error metadata; ecg_beats can
					// then stay null, which skips the measurements below.
					ecg.setMetaData("ECG.error", algerr.toString());
					algerr.printStackTrace();
				}
			}
			else {
				QrsDetector qrsdetector  = new QrsDetector();
				
				int vcg[] = formVCGActivity(ecg, ecg_lids);
				
				activity = Algorithms.getSquareActivity(vcg, target_upsamplerate_, NORMECG_RESOLUTION, DELTA60/2, ecg_leads.size());
		    		
	    		System.out.println("Analysis - start multi-lead QRS detection");
	    		
				ecg_beats = qrsdetector.findBeatAnnotations(vcg, target_upsamplerate_, NORMECG_RESOLUTION);
	    		
				System.out.println("Analysis - got activity - "+activity.length);
				
				ecg.setSignalData("VCGMAG", vcg, target_upsamplerate_, NORMECG_RESOLUTION);
				ecg.getLead("VCGMAG").setResolutionUnits("NU");
			}
			System.out.println("signal sps "+ecg.getLead(ecg_lids.get(0)).getSampleRate()+" act sps "+ecg.getLead("VCGMAG").getSampleRate());
			
			IQrstFeatureList vcgmmx = null, gmmx = null;
			
			// Averaged-beat measurement needs more than 2 detected beats.
			if (ecg_beats != null && ecg_beats.size() > 2) {
				ecg.setBeatAnnotations(ecg_beats);
				
				int mean_rr    = ecg_beats.getMeanRRInterval();
				// Mean RR converted from samples to ms: 400 samples at 500 sps gives 800 ms.
				int mean_rr_ms = (1000 * mean_rr) / target_upsamplerate_;
				
				System.out.println("Analysis - got ecg_beats "+ecg_beats);
				
	    		boolean alignbeats = true;
	    	
	    		System.out.println("Analysis - start family formation");
				FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
	    	    albumgen.setAlignBeats(alignbeats);
	    		MIMICGlobalOnsetOffsetCaliper onoff = new MIMICGlobalOnsetOffsetCaliper();
	    		onoff.setECGLeads(ecg_lids);
	    		onoff.setResolution(NORMECG_RESOLUTION);
	    		onoff.setSamplerate(target_upsamplerate_);
	    		
	    		MIMIC3GlobalOnsetOffsetCaliper onoff3 = new MIMIC3GlobalOnsetOffsetCaliper();
	    		onoff3.setECGLeads(ecg_lids);
	    		onoff3.setResolution(NORMECG_RESOLUTION);
	    		onoff3.setSamplerate(target_upsamplerate_);
	    		
	    		IQrstFeatureList leadmmx = null;
	    		// saecg_beats is null here, so every lead album below is built from ecg_beats.
	    		saecg_beats      = null;
	    		IFamilyAlbum album = null;
	    		// Builds an averaged-beat album for each ECG lead and attaches it when the album
	    		// has a first portrait.
	    		for (String lid : ecg.getLeadIDs()) {
	    			System.out.println("Form albums on "+lid+" ? "+ecg_ids.contains(lid)+" :: "+ecg_ids);
	    			if (ecg_ids.contains(lid)) {
	    				if (saecg_beats != null) album = albumgen.makeFamilyAlbum(ecg.getLead(lid), saecg_beats);
		    			else album = albumgen.makeFamilyAlbum(ecg.getLead(lid), ecg_beats);
	    				
		    			System.out.println("Analysis - got ["+lid+"] album "+album);
		    			if (album == null || album.firstPortrait() == null) System.out.println("[ACT] Null album construction from ecg_beats "+ecg_beats.size());
						else {
							System.out.println("Analysis - ["+lid+"] NB distribution");
							// The digit distribution of the averaged beat is computed only once
							// per lead; the later pass checks the same key.
							if (ecg.getMetaData("bfdist."+lid+".saecg") == null) {
								int sabfdist[] = NewcombBenford.getDistribution(album.firstPortrait().getSignalData());
								ecg.setMetaData("bfdist."+lid+".saecg", NewcombBenford.formatDistribution(sabfdist));
							}
							System.out.println("Analysis - ["+lid+"] add album to lead");
							ecg.getLead(lid).setAlbum(album);
						}
		    			System.out.println("Analysis - ["+lid+"] completed setup");
	    			}
	    		}
	    		
	    		// The VCGMAG album gives the global measurements. onoff3 derives the VCG onset and
	    		// offset from them, and these are added to the VCGMAG portrait. Errors are printed
	    		// and analysis continues.
	    		try {
		    		// now make the measuments on the composite VCG waveform
		    		System.out.println("VCGMAG Analysis - form families on VCGMAG");
		    				    		
					album = albumgen.makeFamilyAlbum(ecg.getLead("VCGMAG"), ecg_beats);
		    				    		
					System.out.println("VCGMAG Analysis - got album "+album);
					
					if (album == null) System.out.println("[ACT] Null album construction from ecg_beats "+ecg_beats.size());
					System.out.println("VCGMAG Analysis - add album");
				    ecg.getLead("VCGMAG").setAlbum(album);
				    if (album.firstPortrait() != null) {
	    				leadmmx = ecg.getLead("VCGMAG").getAlbum().getMeasurements();
	    				vcgmmx  = onoff3.vcgOnsetOffset(ecg, ecg_lids, leadmmx);
	    				if (vcgmmx != null && vcgmmx.size() > 0) album.firstPortrait().addMeasurement(vcgmmx);
				    }
					System.out.println("VCGMAG Analysis - done");
	    		}
	    		catch (Exception err) {
	    			err.printStackTrace();
	    			album = null;
	    		}
	    		
	    		// Per-lead measurements run only when the VCG onset and offset were found.
	    		if (vcgmmx != null && vcgmmx.size() > 0) {
	    			System.out.println("got VCGMag measurements - time to render individual lead albums");
	    			
	    			for (String lid : ecg.getLeadIDs()) {
	    				System.out.println("got VCGMag measurements - eval lead "+lid+" ? "+ecg_ids.contains(lid)+" :: "+ecg_ids);
	    				if (ecg_ids.contains(lid)) {
	    					samplerate = ecg.getLead(lid).getSampleRate();
	    					int resolution = ecg.getLead(lid).getResolution();
	    					
	    					album = ecg.getLead(lid).getAlbum();
	    					
	    					System.out.println("Analysis - got ["+lid+"] album "+album);
	    	
	    					if (album == null || album.firstPortrait() == null) System.out.println("[ACT] Null album construction from ecg_beats "+ecg_beats.size());
	    					else {
	    						// Copies the global VCG findings into each lead's album before the
	    						// lead-specific measurements are made.
	    						for (String mxid : vcgmmx.getIDs()) {
	    							album.addMeasurement(vcgmmx.get(mxid));
	    						}
	    						if (ecg.getMetaData("bfdist."+lid+".saecg") == null) {
	    							int sabfdist[] = NewcombBenford.getDistribution(album.firstPortrait().getSignalData());
	    							ecg.setMetaData("bfdist."+lid+".saecg", NewcombBenford.formatDistribution(sabfdist));
	    						}
	    						System.out.println("Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_rr "+mean_rr+" samples");
	    						
	    						// Heart rate from the mean RR in ms: 60000/800 gives 75 bpm.
	    						int mean_hr    = 60000 / mean_rr_ms;
	    						
	    						// QT and QTc come from the library from the mean RR in samples,
	    						// then are converted to ms at the lead's rate.
	    						int mean_qt    = com.imedicalsolutions.math.Algorithms.qtinterval(mean_rr, samplerate);
	    						int mean_qt_ms = ECGUtil.sample2MS(mean_qt, samplerate);
	    						int mean_qtc   = com.imedicalsolutions.math.Algorithms.qtcF(mean_qt, mean_rr, samplerate);
	    						int mean_qtc_ms= ECGUtil.sample2MS(mean_qtc, samplerate);
	    						
	    						System.out.println("Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_hr "+mean_hr+" bpm");
	    						System.out.println("Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qt "+mean_qt+" samples");
	    						System.out.println("Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qt_ms "+mean_qt_ms+" ms");
	    						System.out.println("Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qtc "+mean_qtc+" samples");
	    						System.out.println("Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qtc_ms "+mean_qtc_ms+" ms");
	    								    						
	    						// Lead-specific onset and offset derived from the VCG findings;
	    						// the summary features below are appended to this list.
	    						gmmx = onoff3.localOnsetOffset(ecg, lid, vcgmmx);
	    						
	    						IQrstFeature feat = new QrstFeature("QrsDetector", "MEAN RR", mean_rr);
	    						feat.setUnits("samples");
	    						gmmx.add(feat);
	    						
	    						feat = new QrstFeature("QrsDetector", "GLOBAL HEART RATE", mean_hr);
	    						feat.setUnits("bpm");
	    						gmmx.add(feat);
	    						
	    						feat = new QrstFeature("QrsDetector", "GLOBAL QT", mean_qt_ms);
	    						feat.setUnits("ms");
	    						gmmx.add(feat);
	    						
	    						feat = new QrstFeature("QrsDetector", "GLOBAL QTc", mean_qtc_ms);
	    						feat.setUnits("ms");
	    						gmmx.add(feat);
	    						
	    						// QRS duration is offset minus onset, converted at the target
	    						// rate: 50 samples at 500 sps gives 100 ms.
	    						if (gmmx.get("GLOBAL QRSONSET") != null && gmmx.get("GLOBAL QRSOFFSET") != null) {
	    							feat = new QrstFeature("QrsDetector", "GLOBAL QRS Dur", 
	    												   ECGUtil.sample2MS(gmmx.get("GLOBAL QRSOFFSET").intValue() - gmmx.get("GLOBAL QRSONSET").intValue(),
	    												                     target_upsamplerate_));
	    							feat.setUnits("ms");
		    						gmmx.add(feat);
	    						}
	    						// PR interval is QRS onset minus P onset, converted the same way.
	    						if (gmmx.get("GLOBAL QRSONSET") != null && gmmx.get("GLOBAL PONSET") != null) {
		    						feat = new QrstFeature("QrsDetector", "GLOBAL PR INT", 
			    										   ECGUtil.sample2MS(gmmx.get("GLOBAL QRSONSET").intValue() - gmmx.get("GLOBAL PONSET").intValue(), 
			    										                     target_upsamplerate_));
	    							feat.setUnits("ms");
		    						gmmx.add(feat);
		    					}
	    						
	    						// The features are added to the portrait before the calipers run,
	    						// and each caliper also receives gmmx as input.
	    						for (String mxid : gmmx.getIDs()) {
	    							ecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(gmmx.get(mxid));
	    						}
	    						
	    						// QRS calipers run first, then T-wave calipers; each adds its
	    						// results to the same portrait when it returns a list.
	    						IQrstFeatureList mmx = mxcaliper.execute(ecg.getLead(lid).getAlbum().firstPortrait(), lid, gmmx);
	    						if (mmx != null) { 
	    							for (String mxid : mmx.getIDs()) {
		    							ecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(mmx.get(mxid));
		    						}
	    						}
		    							
	    						mmx = tmxcaliper.execute(ecg.getLead(lid).getAlbum().firstPortrait(), lid, gmmx);
	    						if (mmx != null) { 
	    							for (String mxid : mmx.getIDs()) {
		    							ecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(mmx.get(mxid));
		    						}
	    						}
	    					} 
	    				}
	    			}
	    		}
	    		// Set whenever more than 2 ECG beats were found, even if the per-lead measurements
	    		// were skipped.
	    		cache_ecg = true;
			}
			else System.out.println("Cannot locate ecg_beats");
		}
		
		

		/**
		 * Now do the equivalent for ABP, if possible
		 */
		if (ecg.getLeadIDs().contains("ABP")) {
			// ABP analysis mirrors the ECG path: an activity signal, beat times, an album on the
			// activity lead, then an album on ABP itself.
			IEcgLead abp_lead = ecg.getLead("ABP");
			
			IQrstFeatureList vcgmmx = null, gmmx = null;
			
			System.out.println("Analysis - start ABP signal "+abp_lead.getSampleRate()+" res "+abp_lead.getResolution());
			try {
				// Square activity with a 40 ms window; the trailing arguments are passed through
				// unchanged.
				int activity[] = Algorithms.getSquareActivity(abp_lead.getSignalData(), abp_lead.getSampleRate(), abp_lead.getResolution(),
		       		   				   		                MathFunctions.msToSamples(40, abp_lead.getSampleRate()), 1, 8, 32, 600);
				
				// Negative activity values are folded to positive.
				for (int i=0; i < activity.length; i++) {
					if (activity[i] < 0) activity[i] = -activity[i];
				}
				
				IBeatAnnotationList bp_beats = new BeatAnnotationList();
				
				// ECG beats are mapped to the ABP rate and shifted 200 ms later. A beat at sample
				// 1000 at 500 sps becomes 1000*125/500 = 250 at 125 sps, plus 200 ms worth of
				// samples. The multiplication is done before the division, so the mapping does not
				// lose whole samples.
				if (ecg_beats != null && ecg_beats.size() > 2) {
					// derive the BP beats from the ECG beats, shifted by 200 ms
					for (IBeatAnnotation bt : ecg_beats.getAnnotationList()) {
						long btime = ((((bt.getBeatTime() * abp_lead.getSampleRate()) / target_upsamplerate_) + MathFunctions.msToSamples(200, abp_lead.getSampleRate())));
						bp_beats.add(new BeatAnnotation(btime, 1));
						ecg.setMetaData("ABP.beat.source", "ECG.200ms");
					}
				}
				else {
					System.out.println("Analysis - start single leadQRS detection");
					    
		    		MonitorQrsDetector monqrsdetector  = new MonitorQrsDetector();
						
					bp_beats = monqrsdetector.findBeatAnnotations(activity, abp_lead.getSampleRate(), abp_lead.getResolution());

					ecg.setMetaData("ABP.beat.source", "ABP");
				}
				
				System.out.println("Analysis - save ABP activity signal, valid beats? "+(bp_beats != null && bp_beats.size() > 2));
				// The activity lead is stored even when too few beats are found.
				ecg.setSignalData("ABP.ACTIVITY", activity, abp_lead.getSampleRate(), abp_lead.getResolution());
				ecg.getLead("ABP.ACTIVITY").setResolutionUnits("NU");
				
				if (bp_beats != null && bp_beats.size() > 2) {
		    		// abp_lids becomes non-empty only here, which later triggers the ABP segment
		    		// cache.
		    		abp_lids = new ArrayList<String>();
		    		abp_lids.add("ABP"); // Only ABP lead for this one ...
					
					FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
		    	    albumgen.setAlignBeats(true);
		    	    List<String> idset = new ArrayList<String>();
		    	    idset.add("ABP");
		    	    MIMIC3GlobalBPOnsetOffsetCaliper bponoff = new MIMIC3GlobalBPOnsetOffsetCaliper();
		    	    bponoff.setBPLeads(idset);
		    	    bponoff.setResolution(abp_lead.getResolution());
		    	    bponoff.setSamplerate(abp_lead.getSampleRate());
		    	    
		    	    // Try to first compute onset and offset on the UN-filtered activity signal
		    	    System.out.println("Analysis - for ABP activity album");
		    	    // The activity album comes first. Its onset and offset, plus the mean
		    	    // beat-to-beat interval in ms, go onto the activity portrait and album and are
		    	    // kept in vcgmmx for the ABP album.
		    	    IFamilyAlbum album = albumgen.makeFamilyAlbum(ecg.getLead("ABP.ACTIVITY"), bp_beats);
		    	    if (album != null) {
						ecg.getLead("ABP.ACTIVITY").setAlbum(album);
						System.out.println("ck 1");
						ecg.getLead("ABP.ACTIVITY").getAlbum().getMeasurements().list();
						System.out.println("ck 2");
						if (ecg.getLead("ABP.ACTIVITY").getAlbum().firstPortrait() == null) 
							System.out.println("null abp activity first port");
						if (ecg.getLead("ABP.ACTIVITY").getAlbum().firstPortrait() != null) {
							try {
							   vcgmmx = bponoff.getOnsetOffset(ecg.getLead("ABP.ACTIVITY").getAlbum().firstPortrait().getSignalData(), 
								    	                       ecg.getLead("ABP.ACTIVITY").getAlbum().getMeasurements());
							   IQrstFeature feat = new QrstFeature("BPDetector", "MEAN BB", 
								                                    ECGUtil.sample2MS(bp_beats.getMeanRRInterval(), abp_lead.getSampleRate()));
							   feat.setUnits("ms");
							   vcgmmx.add(feat);
							   System.out.println("ABP activity onsetoffset findings: ");
							   vcgmmx.list();
							   for (String mxid : vcgmmx.getIDs()) {
								   ecg.getLead("ABP.ACTIVITY").getAlbum().firstPortrait().addMeasurement(vcgmmx.get(mxid));
								   ecg.getLead("ABP.ACTIVITY").getAlbum().addMeasurement(vcgmmx.get(mxid));
							   }
							}
							catch (Exception err) {
								System.out.println("ABP activity exception - "+err.toString());
								err.printStackTrace();
								System.out.println("Error getting measurements on activity lead ABP");
								gmmx = new QrstFeatureList();
							}
							// Set once the activity portrait exists, even if its measurement
							// failed.
							cache_abp = true;
						}
		    	    }
		    	    
		    	    // Now go back and do regular ABP
		    	    
					System.out.println("Analysis - for ABP album");
				    // The ABP album receives the activity findings. Its onset and offset come from
				    // the ABP portrait together with the activity portrait, so the activity album
				    // must already be attached.
				    album = albumgen.makeFamilyAlbum(abp_lead, bp_beats);
					System.out.println("Analysis - got [ABP] album "+album);
			
					if (album == null) System.out.println("[ACT] Null album construction from bp_beats "+bp_beats.size());
					else {
			    				    		
						if (vcgmmx != null && vcgmmx.size() > 0) {
							for (String mxid : vcgmmx.getIDs()) {
								System.out.println("Analysis - add activity findings to ABP lead: "+mxid);
								album.addMeasurement(vcgmmx.get(mxid));
							}
						}
						
						// Apply now to the regular ABP lead
						ecg.getLead("ABP").setAlbum(album);
						if (ecg.getLead("ABP").getAlbum().firstPortrait() != null) {
						    try {
						       gmmx = bponoff.getOnsetOffset(ecg.getLead("ABP").getAlbum().firstPortrait().getSignalData(), 
						    		                        ecg.getLead("ABP.ACTIVITY").getAlbum().firstPortrait().getSignalData(), 
						    		                        ecg.getLead("ABP").getAlbum().getMeasurements());
						       IQrstFeature feat = new QrstFeature("BPDetector", "MEAN BB", 
						    		                               ECGUtil.sample2MS(bp_beats.getMeanRRInterval(), abp_lead.getSampleRate()));
						       feat.setUnits("ms");
						       gmmx.add(feat);
						       System.out.println("ABP onsetoffset findings: ");
						       gmmx.list();
						       for (String mxid : gmmx.getIDs()) {
						    	   ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(gmmx.get(mxid));
						    	   ecg.getLead("ABP").getAlbum().addMeasurement(gmmx.get(mxid));
						       }
						    }
						    catch (Exception err) { 
						    	err.printStackTrace();
						    	System.out.println("Error getting measurements on lead ABP");
						    	gmmx = new QrstFeatureList();
						    }
						    cache_abp = true;
						}
						System.out.println("Analysis - ABP done");
					}
				}
			}
			catch (Exception algerr) {
				// Any failure in the ABP section is recorded in ABP.error metadata, and the
				// conversion continues.
				ecg.setMetaData("ABP.error", algerr.toString());
				algerr.printStackTrace();
			}
		}
		
		


		/**
		 * NOW DO EQUIVALENT FOR PLETH
		 */
		if (ecg.getLeadIDs().contains("PLETH")) {
			// PLETH analysis repeats the ABP steps, with a 100 ms shift from the ECG beats.
			IEcgLead pleth_lead = ecg.getLead("PLETH");
			
			IQrstFeatureList vcgmmx = null, gmmx = null;
			
			System.out.println("Analysis - start PLETH signal "+pleth_lead.getSampleRate()+" res "+pleth_lead.getResolution());
			
			try {
				int activity[] = Algorithms.getSquareActivity(pleth_lead.getSignalData(), pleth_lead.getSampleRate(), pleth_lead.getResolution(),
		       		   				   		                MathFunctions.msToSamples(40, pleth_lead.getSampleRate()), 1, 8, 32, 600);
				
				for (int i=0; i < activity.length; i++) {
					if (activity[i] < 0) activity[i] = -activity[i];
				}
				
				IBeatAnnotationList bp_beats = new BeatAnnotationList();
				
				// Maps ECG beats to the PLETH rate and adds 100 ms, using the same arithmetic as
				// the ABP mapping.
				if (ecg_beats != null && ecg_beats.size() > 2) {
					// derive the PLETH beats from the ECG beats, shifted by 100 ms
					for (IBeatAnnotation bt : ecg_beats.getAnnotationList()) {
						long btime = ((((bt.getBeatTime() * pleth_lead.getSampleRate()) / target_upsamplerate_) + MathFunctions.msToSamples(100, pleth_lead.getSampleRate())));
						bp_beats.add(new BeatAnnotation(btime, 1));
						ecg.setMetaData("PLETH.beat.source", "ECG.100");
					}
				}
				else {
					System.out.println("Analysis - start single leadQRS detection");
					    
		    		MonitorQrsDetector monqrsdetector  = new MonitorQrsDetector();
						
					bp_beats = monqrsdetector.findBeatAnnotations(activity, pleth_lead.getSampleRate(), pleth_lead.getResolution());

					ecg.setMetaData("PLETH.beat.source", "PLETH");
				}
				
				System.out.println("Analysis - save PLETH activity signal, valid beats? "+(bp_beats != null && bp_beats.size() > 2));
				ecg.setSignalData("PLETH.ACTIVITY", activity, pleth_lead.getSampleRate(), pleth_lead.getResolution());
				ecg.getLead("PLETH.ACTIVITY").setResolutionUnits("NU");
				
				if (bp_beats != null && bp_beats.size() > 2) {
		    		// pleth_lids becomes non-empty only here, which later triggers the PLETH
		    		// segment cache.
		    		pleth_lids = new ArrayList<String>();
		    		pleth_lids.add("PLETH"); // Only PLETH lead for this one ...
		    			    		
					FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
		    	    albumgen.setAlignBeats(true);
		    	    List<String> idset = new ArrayList<String>();
		    	    idset.add("PLETH");
		    	    MIMIC3GlobalBPOnsetOffsetCaliper bponoff = new MIMIC3GlobalBPOnsetOffsetCaliper();
		    	    bponoff.setBPLeads(idset);
		    	    bponoff.setResolution(pleth_lead.getResolution());
		    	    bponoff.setSamplerate(pleth_lead.getSampleRate());
		    	    
		    	    // Try first to form an albumn on the ACTIVITY signal
		    	    System.out.println("Analysis - for PLETH activity album");
		    	    // Activity album first; its findings go into vcgmmx for the PLETH album.
		    	    IFamilyAlbum album = albumgen.makeFamilyAlbum(ecg.getLead("PLETH.ACTIVITY"), bp_beats);
		    	    if (album != null) {
						ecg.getLead("PLETH.ACTIVITY").setAlbum(album);
						System.out.println("ck 1");
						ecg.getLead("PLETH.ACTIVITY").getAlbum().getMeasurements().list();
						System.out.println("ck 2");
						if (ecg.getLead("PLETH.ACTIVITY").getAlbum().firstPortrait() == null) 
							System.out.println("null pleth activity first port");
						if (ecg.getLead("PLETH.ACTIVITY").getAlbum().firstPortrait() != null) {
							try {
							   vcgmmx = bponoff.getOnsetOffset(ecg.getLead("PLETH.ACTIVITY").getAlbum().firstPortrait().getSignalData(), 
								    	                       ecg.getLead("PLETH.ACTIVITY").getAlbum().getMeasurements());
							   IQrstFeature feat = new QrstFeature("BPDetector", "MEAN BB", 
								                                       ECGUtil.sample2MS(bp_beats.getMeanRRInterval(), pleth_lead.getSampleRate()));
							   feat.setUnits("ms");
							   vcgmmx.add(feat);
							   System.out.println("PLETH activity onsetoffset findings: ");
							   vcgmmx.list();
							   for (String mxid : vcgmmx.getIDs()) {
								   ecg.getLead("PLETH.ACTIVITY").getAlbum().firstPortrait().addMeasurement(vcgmmx.get(mxid));
								   ecg.getLead("PLETH.ACTIVITY").getAlbum().addMeasurement(vcgmmx.get(mxid));
							   }
							}
							catch (Exception err) {
								System.out.println("PLETH activity exception - "+err.toString());
								err.printStackTrace();
								System.out.println("Error getting measurements on activity lead PLETH");
								gmmx = new QrstFeatureList();
							}
							cache_pleth = true;
						}
		    	    }
					System.out.println("Analysis - for PLETH album");
				    // The PLETH album takes the activity findings, and its onset and offset use
				    // both portraits.
				    album = albumgen.makeFamilyAlbum(pleth_lead, bp_beats);
					System.out.println("Analysis - got [PLETH] album "+album);
			
					if (album == null) System.out.println("[ACT] Null album construction from bp_beats "+bp_beats.size());
					else {
						if (vcgmmx != null && vcgmmx.size() > 0) {
							for (String mxid : vcgmmx.getIDs()) {
								System.out.println("Analysis - add activity findings to PLETH lead: "+mxid);
								album.addMeasurement(vcgmmx.get(mxid));
							}
						}
						
						// Apply now to the regular PLETH lead
						ecg.getLead("PLETH").setAlbum(album);
						if (ecg.getLead("PLETH").getAlbum().firstPortrait() != null) {
						    try {
						       gmmx = bponoff.getOnsetOffset(ecg.getLead("PLETH").getAlbum().firstPortrait().getSignalData(), 
						    		                        ecg.getLead("PLETH.ACTIVITY").getAlbum().firstPortrait().getSignalData(), 
						    		                        ecg.getLead("PLETH").getAlbum().getMeasurements());
						       IQrstFeature feat = new QrstFeature("BPDetector", "MEAN BB", 
						    		                               ECGUtil.sample2MS(bp_beats.getMeanRRInterval(), pleth_lead.getSampleRate()));
						       feat.setUnits("ms");
						       gmmx.add(feat);
						       System.out.println("PLETH onsetoffset findings: ");
						       gmmx.list();
						       for (String mxid : gmmx.getIDs()) {
						    	   ecg.getLead("PLETH").getAlbum().firstPortrait().addMeasurement(gmmx.get(mxid));
						    	   ecg.getLead("PLETH").getAlbum().addMeasurement(gmmx.get(mxid));
						       }
						    }
						    catch (Exception err) { 
						    	err.printStackTrace();
						    	System.out.println("Error getting measurements on lead PLETH");
						    	gmmx = new QrstFeatureList();
						    }
						    cache_pleth = true;
						}
						System.out.println("Analysis - PLETH done");
					}
				}
			}
			catch (Exception algerr) {
				// Any failure in the PLETH section is recorded in PLETH.error metadata.
				ecg.setMetaData("PLETH.error", algerr.toString());
				algerr.printStackTrace();
			}
		}
		
		System.out.println("PLETH - cache_pleth = "+cache_pleth);
		
		if (ecg.getLeadIDs().contains("RESP")) {
			System.out.println("Analysis - for Respiratory signal");
			// Breathing rate is measured over 30-second windows that slide forward one second at a
			// time.
			int RESP_SEG_SECS = 30;
			int rsamplerate = ecg.getLead("RESP").getSampleRate();
			int rresolution = ecg.getLead("RESP").getResolution();
	
			if (ecg.getLeadIDs().contains("RESP")) {
				// Adding RESP here and setting cache_resp means the RESP segment image is cached
				// whatever the measurement finds.
				resp_lids.add("RESP");
				cache_resp = true;
				
				System.out.println("Analysis - for Respiratory signal - filter");
				
				// The band-filtered copy is stored as RESP.FILTERED; the crossings use the
				// quantized copy instead.
				int fresp[] = filterResp(ecg.getLead("RESP").getSignalData(), rsamplerate);
				
				System.out.println("Analysis - for Respiratory signal - qauntum filter");
													
				// Passing the sample rate as learnlen makes the first second the learning period;
				// a quanta of 0 lets quantumFilter derive its step.
				int qresp[] = quantumFilter(ecg.getLead("RESP").getSignalData(), rsamplerate, 0);
				
				ecg.setSignalData("RESP.FILTERED", fresp, rsamplerate, rresolution);
				ecg.getLead("RESP.FILTERED").setResolutionUnits("rpm");
				
				ecg.setSignalData("RESP.QUANTA", qresp, rsamplerate, rresolution);
				ecg.getLead("RESP.QUANTA").setResolutionUnits("rpm");
				
				System.out.println("Analysis - for Respiratory signal - looking for crossings");
				
				// Crossing positions are compared below against sample windows, so they are used
				// as sample indices.
				List<Integer> lcrossings = com.ccsi.math.Algorithms.getLineCrossings(qresp);
				
				if (lcrossings != null && lcrossings.size() > 2) {
					// slide a RESP_SEG_SECS window over the crossings, one second at a time
					int starti = 0;
					int stopi  = RESP_SEG_SECS * rsamplerate;
					
					List<Integer> respseg = new ArrayList<Integer>();
					for (int i = 0; i < lcrossings.size(); i++) {
						if (lcrossings.get(i).intValue() >= starti && lcrossings.get(i).intValue() <= stopi) respseg.add(lcrossings.get(i));
					}
					
					// Runs while the current window holds more than 4 crossings, so it stops at
					// the first window with 4 or fewer, even if later data has more.
					while (respseg.size() > 4) {
						
						// Each entry is the distance from a crossing to the one two places later,
						// taken as one full breath cycle; the loop fills (size-1)/2 slots.
						int crossindices[] = new int[(respseg.size()-1)/2];
						// With 7 crossings c0..c6 there are 3 slots: c2-c0, c4-c2 and c6-c4.
						for (int i = 0; i < respseg.size(); i= i+2) {
							if (i+2 >= respseg.size()) break;
							crossindices[i/2] = respseg.get(i+2).intValue()-respseg.get(i).intValue();
						}
						
						IQrstFeature feat;
				        // The feature name ends with the window start in whole seconds; starti 125
				        // at 125 sps gives the suffix "1".
				        feat = new QrstFeature("RESPDetector","BEAT 2 BEAT RESP."+(MathFunctions.samplesToMS(starti, rsamplerate)/1000),
				        						        MathFunctions.getMean(crossindices));
						feat.setUnits("samples");
					    ecg.addMeasurement(feat);
				        
						// Breaths per minute is 60*rate divided by the mean cycle length: at 125
						// sps a mean of 500 samples gives 15.
						int mean_resp = (60*rsamplerate) / MathFunctions.getMean(crossindices);
					    feat = new QrstFeature("RESPDetector","MEAN RESP."+(MathFunctions.samplesToMS(starti, rsamplerate)/1000), 
					    		                					  mean_resp);
						feat.setUnits("bpm");
					    ecg.addMeasurement(feat);
					   
					    // Same rate, but using a trimmed average of the cycle lengths with the
					    // argument 10.
					    mean_resp = (60*rsamplerate) / com.imedicalsolutions.math.Algorithms.AtmAverage(crossindices, 10);
					    feat = new QrstFeature("RESPDetector","ATM MEAN RESP."+(MathFunctions.samplesToMS(starti, rsamplerate)/1000), 
									          						           mean_resp);
						feat.setUnits("bpm");
					    ecg.addMeasurement(feat);
					    					    
					    // Both window ends move forward one second, and the crossings are
					    // refiltered for the new window.
					    starti += rsamplerate;
					    stopi  += rsamplerate;
					    
					    respseg = new ArrayList<Integer>();
						for (int i = 0; i < lcrossings.size(); i++) {
							if (lcrossings.get(i).intValue() >= starti && lcrossings.get(i).intValue() <= stopi) respseg.add(lcrossings.get(i));
						}
					}
				}
			}
			System.out.println("Analysis - for Respiratory signal done");
		}
		
		
		// The XML is written before any caching, to the same path whose size was checked at the
		// start.
		XMLWriter out    = new XMLWriter(); 
		String xml_fname = xmlpath+caseid+File.separator+ecg.getMetaData("case.data.id")+".xml";
		out.print(ecg, xml_fname);
		
		if (cache_ecg) {
			System.out.println("Caching signals...");
			System.gc();
			try {
				System.out.println("Caching VCGMAG...");
				SAECGImageCache ecgcache = new SAECGImageCache();
				// VCGMAG is added to the list for the averaged-beat cache. The multi-lead plot
				// below filters VCGMAG and any ACTIVITY lead back out.
				ecg_lids.add("VCGMAG");
				ecgcache.cacheECG(xml_fname, ecg,  ecg_lids, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
			System.gc();
			try {
				System.out.println("Caching ECG multi-lead...");
				
				List<String> plot_leads = new ArrayList<String>();
				for (String lid : ecg_lids) {
					if (lid.equals("VCGMAG") || lid.toUpperCase().indexOf("ACTIVITY") >= 0) continue;
					plot_leads.add(lid);
				}
				
				SegmentImageCache ecgcache = new SegmentImageCache();
				ecgcache.setIDQualifier("-ECG");
				ecgcache.cacheECG(xml_fname, ecg,  plot_leads, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
		}
		// The ABP segment cache runs when the ABP analysis set its flag or produced enough beats.
		if (cache_abp || abp_lids.contains("ABP")) {
			System.gc();
			try {
				SegmentImageCache ecgcache = new SegmentImageCache();
				ecgcache.setIDQualifier("-ABP");
				ecgcache.cacheECG(xml_fname, ecg,  abp_lids, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
		}
		if (cache_abp) {
			System.out.println("Caching SA ABP...");
			System.gc();
			try {
				SAECGImageCache ecgcache = new SAECGImageCache("-SAABP");
				// ABP.ACTIVITY is added only after the segment cache, so the segment image shows
				// ABP alone.
				abp_lids.add("ABP.ACTIVITY");
				ecgcache.cacheECG(xml_fname, ecg,  abp_lids, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
		}
		if (cache_pleth || pleth_lids.contains("PLETH")) {
			System.gc();
			try {
				SegmentImageCache ecgcache = new SegmentImageCache();
				ecgcache.setIDQualifier("-PLETH");
				ecgcache.cacheECG(xml_fname, ecg,  pleth_lids, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
		}
		if (cache_pleth) {
			System.out.println("Caching PLETH...");
			System.gc();
			try {
				SAECGImageCache ecgcache = new SAECGImageCache("-SAPLETH");
				// PLETH.ACTIVITY is added only after the PLETH segment cache, for the same reason.
				pleth_lids.add("PLETH.ACTIVITY");
				ecgcache.cacheECG(xml_fname, ecg,  pleth_lids, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
		}
		// The RESP segment image uses resp_lids, which holds RESP whenever that lead exists.
		if (cache_resp) {
			System.out.println("Caching RESP...");
			System.gc();
			try {
				SegmentImageCache ecgcache = new SegmentImageCache();
				ecgcache.setIDQualifier("-RESP");
				ecgcache.cacheECG(xml_fname, ecg,  resp_lids, properties);
			}
			catch (Exception cerr) {
				cerr.printStackTrace();
			}
		}
		System.gc();
	}
	
	/**
	 * Create a VCG MAG activity signal
	 * @param ecg
	 * @param leadids
	 * @return
	 * 
	 * @throws IllegalArgumentException
	 * @throws ECGDataNotAvailableException
	 */
	protected int[] formVCGActivity(ECG ecg, List<String>leadids)
		throws IllegalArgumentException, ECGDataNotAvailableException {
		System.out.println("formVCGActivity - leads "+leadids);
		int datalen   = ecg.getLead(leadids.get(0)).getSignalData().length;
		
		for (int i=1; i < leadids.size(); i++) {
			if (ecg.getLead(leadids.get(i)).getSignalData().length > datalen) 
				datalen = ecg.getLead(leadids.get(i)).getSignalData().length;
		}
		
		int[] activity =  new int[datalen];
		
		for (String id : leadids) {
			int signal[] = ecg.getLead(id).getSignalData();
			System.out.println("lead "+id+" signal len "+signal.length);
			for (int i=0; i < signal.length; i++) {
				activity[i] += (signal[i] * signal[i]);
			}
		}
		for (int i=0; i < activity.length; i++) {
			activity[i] = (int)Math.sqrt(activity[i]);
		}
		return activity;
	}
	
	/**
	 * Compute the maximum absolute filtered amplitude over the given leads
	 * @param ecg     ECG
	 * @param leadids lead ids
	 * @return
	 * 
	 * @throws IllegalArgumentException
	 * @throws ECGDataNotAvailableException
	 */
	protected int[] formMaxActivity(ECG ecg, List<String>leadids)
		throws IllegalArgumentException, ECGDataNotAvailableException {
		// Per-sample maximum absolute value of each lead after forward-backward filtering at its
		// own rate. The output length follows the first lead.
		int[] activity =  new int[ecg.getLead(leadids.get(0)).getSignalData().length];

		double a_coef[] = null, b_coef[] = null;
		for (String id : leadids) {
			// filter the ECG signal
			a_coef = Algorithms.getFilterA(ecg.getLead(id).getSampleRate());
			b_coef = Algorithms.getFilterB(ecg.getLead(id).getSampleRate());
			int signal[] = Filters.fwdBckFilterInt(a_coef, b_coef, ecg.getLead(id).getSignalData());
			for (int i=0; i < signal.length; i++) {
				if (Math.abs(signal[i]) > activity[i]) activity[i] = Math.abs(signal[i]);
			}
		}
		return activity;
	}
	
	/**
	 * Compute the averaged activity over the given leads
	 * @param ecg     ECG
	 * @param leadids lead ids
	 * @return
	 * 
	 * @throws IllegalArgumentException
	 * @throws ECGDataNotAvailableException
	 */
	protected int[] formActivity(ECG ecg, List<String>leadids)
		throws IllegalArgumentException, ECGDataNotAvailableException {
		// Sums each lead's activity and divides by four times the lead count: three leads summing
		// to 1200 give 100. The output length follows the first lead.
		int[] activity =  new int[ecg.getLead(leadids.get(0)).getSignalData().length];
		for (String id : leadids) {
			int actv[] = Algorithms.getActivity(ecg.getLead(id).getSignalData(), ecg.getLead(id).getSampleRate(), 
					                            ecg.getLead(id).getResolution());
			for (int i=0; i < actv.length; i++) {
				activity[i] += actv[i];
			}
		}
		for (int i=0; i < activity.length; i++) {
			activity[i] = activity[i] / (4*leadids.size());
		}
		return activity;
	}
	
	/**
	 * Compute the ECG activity from the first differences of the leads
	 * @param ecg        ECG
	 * @param ecg_leads  List of ECG lead signals
	 * @param samplerate sample rate
	 * @return
	 * 
	 * @throws IllegalArgumentException
	 * @throws ECGDataNotAvailableException
	 */
	protected int[] formActivityDiff(ECG ecg, List<int[]>ecg_leads, int samplerate)
		throws IllegalArgumentException, ECGDataNotAvailableException {
		for (int[] lead : ecg_leads) System.out.println("formActivity::lead len "+lead.length);
		int actv[] = new int[ecg_leads.get(0).length];
		
		System.out.println("get first diff");
		// Sum of absolute first differences across leads, times 4; index 0 stays 0. Differences of
		// 3 and -5 give 4*8 = 32. The result is then filtered at the given rate.
		for (int i=1; i < ecg_leads.get(0).length; i++) {
			int sumv = 0;
			for (int[] lead : ecg_leads) {
				sumv += Math.abs(lead[i] - lead[i-1]);
			}
			
			actv[i] = 4 * sumv;
		}
		
		// filter the activity signal
		double a_coef[] = Algorithms.getFilterA(samplerate);
		double b_coef[] = Algorithms.getFilterB(samplerate);
		System.out.println("Run filter");
		int factv[] = Filters.fwdBckFilterInt(a_coef, b_coef, actv);
		System.out.println("got filtered activity - "+factv.length);
		
		return factv;
	}
	
	/**
	 * Compute the global QRS onset and offset on the VCGMAG lead over 2.5 s beat groups
	 * @param ecg        ECG
	 * @param beats      beat annotations
	 * @param alignbeats align beats when forming families
	 * @return
	 * 
	 * @throws IllegalArgumentException
	 * @throws ECGDataNotAvailableException
	 * @throws ParserConfigurationException
	 * @throws InvalidECGFormatException
	 */
	protected IQrstFeatureList getActivityOnOff(ECG ecg, IBeatAnnotationList beats, boolean alignbeats)
		throws InvalidECGFormatException, IllegalArgumentException, ParserConfigurationException,
			   ECGDataNotAvailableException, InsufficientDataException {
		// Splits the first 10 s into four 2.5 s windows. Each window with more than 2 beats gets a
		// VCGMAG album and a global onset and offset. The result keeps the earliest onset and the
		// latest offset across windows.
		int DELTA2500 = ECGUtil.ms2Samples(2500, ecg.getSampleRate());
		
		Map<String,IBeatAnnotationList> btgroups = new HashMap<String,IBeatAnnotationList>();
		int start_sample = 0;
		
		FamilyAlbumGenerator   albumgen = new FamilyAlbumGenerator();
	    albumgen.setAlignBeats(alignbeats);
		GlobalOnsetOffsetCaliper onoff  = new GlobalOnsetOffsetCaliper();
		List<String> ecg_lids = new ArrayList<String>();
		ecg_lids.add("VCGMAG");
		onoff.setECGLeads(ecg_lids);
		onoff.setResolution(NORMECG_RESOLUTION);
		onoff.setSamplerate(target_upsamplerate_);
		IQrstFeatureList actmx = null;
		IFamilyAlbum     album = null;
		
		List<Integer> onsets  = new ArrayList<Integer>();
		List<Integer> offsets = new ArrayList<Integer>();
		
		for (int i=0; i < 4; i++) {
			BeatAnnotationList list = new BeatAnnotationList();
			
			for (IBeatAnnotation b : beats.getAnnotationList()) {
				// Bounds are strict, so a beat exactly on a window edge, or at sample 0, belongs
				// to no window.
				if (b.getIntBeatTime() > start_sample && b.getIntBeatTime() < (start_sample + DELTA2500)) {
					list.add(b);
				}
			}
			if (list.size() > 2) {
				btgroups.put("G"+i, list);
				album = albumgen.makeFamilyAlbum(ecg.getLead("VCGMAG"), list);
			}
			else {
				album = null;
			}
            if (album != null) {
            	// Each window replaces the VCGMAG album, so the album left attached comes from the
            	// last window that produced one.
            	ecg.getLead("VCGMAG").setAlbum(album);
			    if (ecg.getLead("VCGMAG").getAlbum().firstPortrait() != null) {
			    	actmx   = onoff.execute(new EcgLead("VCGMAG", ecg.getLead("VCGMAG").getAlbum().firstPortrait().getSignalData(), NORMECG_RESOLUTION, 
			    			                target_upsamplerate_), 
			                                "VCGMAG", ecg.getLead("VCGMAG").getAlbum().getMeasurements(), 
			                                ecg.getLead("VCGMAG").getLeadQA().getTotalQA(), 
			                                ecg.getLead("VCGMAG").getLeadQA().getSignalStrength());
					if (actmx != null) {
						IQrstFeature feat = actmx.get("GLOBAL QRSONSET");
						if (feat != null) {
							onsets.add(feat.intValue());
						}
						feat = actmx.get("GLOBAL QRSOFFSET");
						if (feat != null) {
							offsets.add(feat.intValue());
						}
						// Prints the caliper's four activity signals as comma-separated values for
						// each window that returned measurements.
						System.out.print("ACTX");
						for (int value : onoff.getActivitySignal("ACTX")) {
							System.out.print(","+value);
						}
						System.out.println("");
						
						System.out.print("ACTY");
						for (int value : onoff.getActivitySignal("ACTY")) {
							System.out.print(","+value);
						}
						System.out.println("");
						
						System.out.print("ACTZ");
						for (int value : onoff.getActivitySignal("ACTZ")) {
							System.out.print(","+value);
						}
						System.out.println("");
						
						System.out.print("ACTXYZ");
						for (int value : onoff.getActivitySignal("ACTXYZ")) {
							System.out.print(","+value);
						}
						System.out.println("");
					}
				}
			}
			
			start_sample += DELTA2500;
		}
		
		// Starting group 0 and zero adjustments mean the window findings are used as they are.
		int startgrp = 0;
		int adjonset = 0;
		int adjoffset= 0;
		
		System.out.println("...lead startgrp "+startgrp+" on onsets "+onsets);
		if (startgrp > onsets.size()-1) {
			startgrp = onsets.size()-2;
			if (startgrp < 0) startgrp = 0;
		}
		// Takes the smallest onset and the largest offset: onsets 120, 115 and 118 give 115.
		int gonset = onsets.get(startgrp).intValue();
		int goffset= offsets.get(startgrp).intValue();
		for (int i=startgrp+1; i < onsets.size(); i++) {
			Integer o = onsets.get(i);
			System.out.println("Onsets - "+o.intValue());
			if (o.intValue() < gonset) {
				gonset = o.intValue();
			}
		}
		for (int i=startgrp+1; i < offsets.size(); i++) {
			Integer o = offsets.get(i);
			System.out.println("Offsets - "+o.intValue());
			if (o.intValue() > goffset) {
				goffset = o.intValue();
			}
		}
		System.out.println("gonset "+gonset+" goffset "+goffset);
		System.out.println("adjonset "+adjonset+" adjoffset "+adjoffset);
		
		// The global onset and offset are added to the list from the last window that returned
		// one, or to a new list if no window did.
		IQrstFeature feat = new QrstFeature("ECG12Image", "GLOBAL QRSONSET",  gonset - adjonset);
	    feat.setUnits("samples");
	    if (actmx == null) actmx = new QrstFeatureList();
	    actmx.add(feat);
	    feat = new QrstFeature("ECG12Image", "GLOBAL QRSOFFSET",  goffset + adjoffset);
	    feat.setUnits("samples");
	    actmx.add(feat);
	    actmx.list();
		return actmx;
	}
	
	
	/**
	 * Filter the resp signal
	 * @param signal
	 * @param samplerate
	 * @return
	 * 
	 * @throws IllegalArgumentException
	 * @throws ECGDataNotAvailableException
	 */
	protected int[] filterResp(int signal[], int samplerate)
		throws IllegalArgumentException, ECGDataNotAvailableException {
		// filter the resp signal
		double a_coef[] = Algorithms.getFilterA(samplerate);
		// Forward-backward filtering with the coefficients for the given rate; the output is what
		// convertToXML stores as RESP.FILTERED.
		double b_coef[] = Algorithms.getFilterB(samplerate);
		System.out.println("Run resp filter");
		int fsignal[] = Filters.fwdBckFilterInt(a_coef, b_coef, signal);
		System.out.println("got filtered resp signal - "+fsignal.length);
		
		return fsignal;
	}
	
	
	/**
	 * Quantize the resp signal
	 * @param signal  signal data
	 * @param learnlen number of samples used for optimal learning
	 * @param quanta  approx quanta difference
	 * @return        array pointer
	 */
	protected int[] quantumFilter(int signal[], int learnlen, int quanta) {
		// 1. Extract a learning period
		int qdelta = quanta;
		// The step is one tenth of the range over the learning period, with a floor of 10: min
		// -200 and max 800 give 100.
		if (qdelta <= 0) {
			int mininfo[] = MathFunctions.getMin(signal, 0, learnlen);
			int maxinfo[] = MathFunctions.getMax(signal, 0, learnlen);
			
			qdelta = ((maxinfo[0]-mininfo[0]) / 10);
			if (qdelta < 10) qdelta = 10;
		}
		// 2. Find the median value
		int sigval   = MathFunctions.getMedian(signal, 0, learnlen);
		int fsignal[] = new int[signal.length];
		fsignal[0]    = sigval;
		
		int sdiff     = 0;
		
		for (int i=1; i < signal.length; i++) {
			sdiff = (signal[i] - signal[i-1]);
			// A jump larger than the step is replaced by one step in the same direction. With a
			// step of 100, differences of 20 and then -350 move the output by +20 and then -100.
			if (Math.abs(sdiff) > qdelta) {
				// a state change? -- move to previous - quanta
				if (sdiff < 0) {
					fsignal[i] = fsignal[i-1] - qdelta;
				}
				else {
					// a state change? -- move to previous + quanta
					fsignal[i] = fsignal[i-1] + qdelta;
				}
			}
			else {
				// no state change? -- keep previous + delta
				fsignal[i] = fsignal[i-1] + sdiff;
			}
		}
		return fsignal;
	}
	
	/**
	 * Creates the loader named by the property for this format, using its no-argument constructor.
	 * Any failure, including a missing property, becomes an IllegalArgumentException that shows
	 * the property value.
	 */
	public IWFDBSignal getLoader(int datformat, Properties properties)
		throws IllegalArgumentException {
		try {
		    return (IWFDBSignal)Class.forName(properties.getProperty(WF2XML_HANDLER_PROP+datformat)).getConstructor().newInstance();
		}
		catch (Exception err) {
			throw new IllegalArgumentException("Cannot locate class for format: "+properties.getProperty(WF2XML_HANDLER_PROP+datformat));
		}
	}
	
	/**
	 * Prints the collected lead IDs in the form of a Java string array literal.
	 */
	public void dumpLeadIDs() {
		System.out.println("String[] ecg_ids = {");
		for (String id : signal_ids_) System.out.println(id+",");
		System.out.println("};");
	}
	 
	/**
	 * Command line entry point
	 * @param args   command line params: config, source path, case id, XML path
	 */
	public static void main(String args[]) throws Exception {
		try {
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();
			
			String srcpath= args[1];
			String caseid = args[2];
			String xmlpath= args[3];
			
			WFDBToXML converter = new WFDBToXML();
			Date startd = new Date();
			converter.load(srcpath, caseid, xmlpath, properties);
			converter.dumpLeadIDs();
			Date stopd = new Date();
			// Run time is reported in whole minutes because of the integer division.
			System.out.println("Run time "+((stopd.getTime()-startd.getTime())/60000)+" mins");
			converter = null;
			properties= null;
			cfg_mgr   = null;
			System.gc();
			// Exits with status 0 only after a successful run; after an exception the trace is
			// printed and main returns normally.
			System.exit(0);
		}
		catch (Exception err) {
			err.printStackTrace();
		}
	}
}
