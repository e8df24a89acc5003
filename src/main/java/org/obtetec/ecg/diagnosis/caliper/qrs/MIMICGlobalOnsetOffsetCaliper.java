/*
 * Finds, as sample indices, the global QRS onset and offset, the T-wave onset and offset, and
 * either P-wave bounds or a P search segment for one representative beat. The execute entry points
 * gather per-lead beats and pass them, with earlier measurements, to globalOnsetOffset; the beats
 * come from the first portrait of each configured lead, or from one signal copied into X, Y and Z.
 * globalOnsetOffset picks one signal per axis, removes its baseline and builds the spatial
 * magnitude, which it thresholds around the fiducial. It then refines those bounds lead by lead
 * with getBeatOnsetOffset2 and group consensus checks, and searches for T and P on
 * squared-deviation activity traces. Sample rate, resolution, QA thresholds, the flat-axis counter
 * and the stored activity signals live on the instance and persist between calls.
 */
package org.obtetec.ecg.diagnosis.caliper.qrs;

import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IEcgQA;
import com.ccsi.ecg.IEcgSignal;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.ecg.IFamilyPortrait;
import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.LeadBeat;
import com.ccsi.ecg.analysis.Caliper;
import com.ccsi.ecg.analysis.IAlgorithmDataset;
import com.ccsi.ecg.analysis.IAlgorithmObject;
import com.ccsi.ecg.analysis.IAlgorithmServicesConstants;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.ecg.util.DataSegment;
import com.ccsi.ecg.util.IEcgMatchInfo;
import com.ccsi.ecg.util.Peak;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.measurements.QrstFeatureList;
import com.ccsi.signalprocess.Filters;
import com.ccsi.util.Algorithms;
import com.ccsi.util.DataElement;
import com.ccsi.util.IDataElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * GlobalOnsetOffset - finds global onset and offset of QRS complex 
 * @see com.ccsi.ecg.analysis.Caliper
 * 
 */
public class MIMICGlobalOnsetOffsetCaliper extends Caliper 
	implements IAlgorithmObject, IAlgorithmServicesConstants 
{
	/**
	 * Samples per second used by every ms-to-samples conversion. The single-signal execute
	 * overwrites it from the signal, while the patient-ECG path keeps whatever was last set.
	 */
	protected int sample_rate_ = 500;
	/**
	 * Divides 100 to give the amplitude the code treats as one mm, so the default 5 gives 20
	 * units. It must be nonzero, and it is also passed to the activity transform in
	 * getBeatOnsetOffset2.
	 */
	protected int resolution_ = 5;
	/**
	 * Leads that getGlobalOnsetOffset tries to fetch, in this order; either setECGLeads overload
	 * replaces it.
	 */
	protected String[] lead_ids_  = {"I", "II", "III", "aVR", "aVL", "aVF", 
									 "V1", "V2", "V3", "V4", "V5", "V6",
									 "X", "Y", "Z", "MCL1", "V"};
	/**
	 * Counts the axes for which getActivityLead fell back to an all-zero signal. It is reset at
	 * the start of each globalOnsetOffset call, which gives up when the count reaches 3.
	 */
	protected int bad_xyz_count_ = 0;
	/**
	 * A beat qualifies in getActivityLead when its total QA is strictly above this value or its
	 * strength is strictly above strength_.
	 */
	protected int tqa_ = 0;
	protected int strength_ = 50;
	/**
	 * Milliseconds before and after the fiducial that bound the VCG peak search and the onset and
	 * offset walks. It also places the baseline window this far before the fiducial.
	 */
	protected int act_search_delta_ = 120; // 120 msecs
	
	/**
	 * Named intermediate signals (ACTX, ACTY, ACTZ, ACTXYZ) from the latest globalOnsetOffset run;
	 * each run overwrites the entries under the same keys.
	 */
	protected Map<String,IDataElement> activity_signals_ = null;
	
    /**
     * Constructor that defines the contract
     */
	public MIMICGlobalOnsetOffsetCaliper() 
	{
		// Registers the caliper id, the measurements it lists as needs and those it can produce.
		// globalOnsetOffset fails unless GLOBAL FIDUCIAL, MEAN RR, MEAN PREV RR and MEAN POST RR
		// are in its input list.
		id_ = "GLOBAL ONSET OFFSET";
		meas_needs_.add("GLOBAL FIDUCIAL");
		meas_needs_.add("GLOBAL VCGOFFSET");
		meas_needs_.add("MEAN RR");
		meas_needs_.add("MEAN PREV RR");
		meas_needs_.add("MEAN POST RR");
		meas_products_.add("GLOBAL QRSONSET");
		meas_products_.add("GLOBAL QRSOFFSET");
		meas_products_.add("GLOBAL TONSET");
		meas_products_.add("GLOBAL TOFFSET");
		meas_products_.add("GLOBAL PONSET");
		meas_products_.add("GLOBAL POFFSET");
		activity_signals_ = new HashMap<String,IDataElement>();
	}
	  
	public void setECGLeads(List<String> lids) 
	{
		// Copies the list into a fresh array; a null or empty list leaves the current leads
		// untouched.
		if(lids == null || lids.size() == 0) return;
		lead_ids_ = new String[lids.size()];
		for(int i=0;i<lids.size();i++) {
			lead_ids_[i] = lids.get(i);
		}
	}
	
	public void setECGLeads(String[] lids) 
	{
		// Keeps the caller's array itself, so later changes to that array alter which leads are
		// fetched; null or empty is ignored.
		if(lids == null || lids.length == 0) return;
		lead_ids_ = lids;
	}
	
	protected void addActivitySignal(String id, int[] signal) 
	{
		// Wraps the signal in a DataElement under id, replacing any earlier entry with the same
		// id.
		activity_signals_.put(id, new DataElement(signal));
	}
	
	public int[] getActivitySignal(String id) 
	{
		// Rebuilds an int array from the stored element's integer list. Returns null when nothing
		// was stored under id, for example before any globalOnsetOffset run.
		if(activity_signals_.get(id) == null) return null;
		List<Integer> s = activity_signals_.get(id).getListInteger();
		int[] signal = new int[s.size()];
		for(int i=0;i<s.size();i++) {
			signal[i] = s.get(i);
		}
		return signal;
	}
	
	public void setResolution(int r) 
	{
		this.resolution_ = r;
	}
	
	public int getResolution() 
	{
		return this.resolution_;
	}
	
	public void setSamplerate(int s) 
	{
		this.sample_rate_ = s;
	}
	
	public int getSamplerate() 
	{
		return this.sample_rate_;
	}
	
	public void setTotalQAThreshold(int t) 
	{
		this.tqa_ = t;
	}
	
	public int getTotalQAThreshold() 
	{
		return this.tqa_;
	}
	
	public void setStrengthThreshold(int t) 
	{
		this.strength_ = t;
	}
	
	public int getStrengthThreshold() 
	{
		return this.strength_;
	}
	
	protected void resetBadSignalCount() 
	{
		bad_xyz_count_ = 0;
	}
	
	protected void incBadSignalCount() 
	{
		bad_xyz_count_++;
	}
	
	protected int getBadSignalCount() 
	{
		return bad_xyz_count_;
	}
	
	/**
	 * execute is the most generic entry point for the Caliper
	 * @param dataset is the patient dataset
	 * @param measurements is the list of measurements accumulated during processing
	 * @return the global onset offset measurements
	 * @throws IllegalArgumentException on null parameters
	 */
	public IQrstFeatureList execute(
	     IAlgorithmDataset dataset,
		 IQrstFeatureList measurements ) throws IllegalArgumentException 
	{	
		// Input kinds are tried in priority order: a full patient ECG, then a single lead, then a
		// bare signal. Only the first one present is used.
		if(dataset == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::execute - null patient dataset");	
		if(measurements == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::execute - null ECG measurements");	
		// getGlobalOnsetOffset adds its MEAN RR feature to this new list, not to the caller's
		// measurements object.
		IQrstFeatureList initmmx = new QrstFeatureList();
		initmmx.add(measurements);
		IPatientEcg ecg = dataset.getECG("service.data.type.ecg");	
		try {
			if(ecg != null) {
				// When a patient ECG exists, its result is returned even if it is null, and the
				// lead and signal branches are not tried. Any exception it throws is rethrown as
				// IllegalArgumentException.
				return getGlobalOnsetOffset(ecg,initmmx);
			}
		    } catch(Exception e) {
				throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::execute - error processing ECG " + e.toString());
		}
		IEcgLead lead = dataset.getECGLead("service.data.type.lead");	
		if(lead != null) {
			// A lead goes through the single-signal path under its own label, with the default
			// total-QA 0 and strength 50.
			return this.execute(lead,lead.getLeadLabel(),initmmx);
		}
		IEcgSignal signal = dataset.getECGSignal("service.data.type.signal");
		if(signal != null) {	
			return this.execute(signal,"XX",initmmx);
		}
		throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::execute - null ECG data");	
    }
    
    /**
     * Builds a LeadBeat for each configured lead from the first portrait of its album, and logs
     * and skips any lead that fails. It then adds MEAN RR in samples, taken from the normal RR
     * series or, when that is null, from all RR intervals, and passes both to globalOnsetOffset.
     * If neither series exists, MEAN RR must already be in measurements.
     */
    public IQrstFeatureList getGlobalOnsetOffset(IPatientEcg ecg, IQrstFeatureList measurements) 
    	throws ECGDataNotAvailableException,InsufficientDataException
    {
    	Map<String,LeadBeat> lead_beats = new HashMap<String,LeadBeat>();
    	for(int i=0;i<lead_ids_.length;i++) {
    		try {
	    		IEcgLead lead = ecg.getLead(lead_ids_[i]);
	    		if(lead != null) {
	    			IEcgQA leadqa = lead.getLeadQA();
	    			// A lead with no QA object, or with both total QA and strength at zero or
	    			// below, is rejected even when its signal exists.
	    			if(leadqa != null && (leadqa.getTotalQA() > 0 || leadqa.getSignalStrength() > 0)) {
		    			try {
			    			IFamilyAlbum album = lead.getAlbum();
			    			IFamilyPortrait portrait = album.firstPortrait();
			    			if(portrait != null) {
								// The lead's own total QA and strength are stored in the beat, so
								// getActivityLead can later compare them with tqa_ and strength_.
								LeadBeat lead_beat = new LeadBeat(lead_ids_[i],portrait.getSignalData(),leadqa.getTotalQA(),leadqa.getSignalStrength());
								lead_beats.put(lead_ids_[i],lead_beat);
			    			} 
		    			} catch(Exception lderr) {
		    				lderr.printStackTrace(System.out);
		    				System.out.println("MIMICGlobalOnsetOffsetCaliper::execute - Error getting lead " + lead_ids_[i]);
		    			}
	    			} else {
	    				System.out.println("MIMICGlobalOnsetOffsetCaliper::execute - Rejecting lead " + lead_ids_[i] + " no signal");
	    			}
	    		}
    		} catch(Exception leaderr) {
    			System.out.println("Error obtaining lead " + lead_ids_[i]);
    		}
    	}
    	System.out.println("MIMICGlobalOnsetOffsetCaliper::execute - leads " + lead_beats.keySet());
    	IBeatAnnotationList annot = ecg.getBeatAnnotations();
    	int[] rrints = annot.getNormalRRSeries();
    	if(rrints == null) rrints = annot.getRRIntervals();
    	if(rrints != null) {
	    	// AtmAverage with 40 as its second argument yields the averaged RR. It is stored in
	    	// samples, the same index scale as the fiducial.
	    	int mean_rr = Algorithms.AtmAverage(rrints,40);
	    	IQrstFeature feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","MEAN RR",mean_rr);
	    	feat.setUnits("samples");
	    	measurements.add(feat);
	    }
    	return this.globalOnsetOffset(lead_beats,measurements);
    }
    
    /**
	 * returns the measurements unchanged, since ECG data is needed to measure
	 * @param measurements is the list of measurements accumulated during processing
	 * @throws IllegalArgumentException on poorly formed parms, such as null
	 */
	public IQrstFeatureList execute(IQrstFeatureList measurements) throws IllegalArgumentException 
	{ 
		// Without ECG data nothing is measured: the list comes back as given, and only null is
		// rejected.
		if(measurements == null) throw new IllegalArgumentException("GlobalOnsetOffset::execute - Error - requires ECG data to execute");
		return measurements;
	} 
	
	 /**
	 * executes the algorithm on a single signal
	 * @param ecg is the ECG Signal
	 * @param id is the Lead Id
	 * @param measurements is the list of measurements accumulated during processing
	 * @return the global onset offset measurements
	 * @throws IllegalArgumentException on poorly formed invocations
	 */
	public IQrstFeatureList execute( 
		 IEcgSignal ecg,
		 String id, 
		 IQrstFeatureList measurements ) throws IllegalArgumentException 		
	{
		// With these defaults, total-QA 0 and strength 50 become the QA values stored in the X, Y
		// and Z beats.
		return this.execute(ecg,id,measurements,0,50);
	}
	
	/**
	 * executes the algorithm on a single signal
	 * @param ecg is the ECG Signal
	 * @param id is the Lead Id
	 * @param measurements is the list of measurements accumulated during processing
	 * @param tqa is the total quality threshold setting
	 * @param strength is the strength threshold setting
	 * @return the global onset offset measurements
	 * @throws IllegalArgumentException on poorly formed invocations
	 */
	public IQrstFeatureList execute(
		 IEcgSignal ecg,
		 String id, 
		 IQrstFeatureList measurements, 
		 double tqa,
		 double strength) throws IllegalArgumentException 		
	{
	  	if(ecg == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::execute - null ECG data");
	  	try {
			// The signal's own rate replaces sample_rate_ for this run and for any later run on
			// this instance.
			this.sample_rate_ = ecg.getSampleRate();
			Map<String,LeadBeat> lead_beats = new HashMap<String,LeadBeat>();
			// Thresholds arrive as double and are rounded to int for LeadBeat. Y and Z get their
			// own copies of the signal, so the in-place baseline removal runs once per axis.
			LeadBeat lead_beat = new LeadBeat("X",ecg.getSignalData(),(int)Math.round(tqa),(int)Math.round(strength));
			// All three axes hold the same samples and the same QA values. With the defaults, QA 0
			// is not above tqa_ 0 and strength 50 is not above strength_ 50, so getActivityLead's
			// first pass finds nothing. Its strongest-beat fallback then picks X, Y and Z for
			// their own axes, because strength 50 exceeds the starting 0.
			lead_beats.put("X",lead_beat);
			lead_beat = new LeadBeat("Y",ecg.getSignalData().clone(),(int)Math.round(tqa),(int)Math.round(strength));
			lead_beats.put("Y",lead_beat);
			lead_beat = new LeadBeat("Z",ecg.getSignalData().clone(),(int)Math.round(tqa),(int)Math.round(strength));
			lead_beats.put("Z",lead_beat);
			return this.globalOnsetOffset(lead_beats,measurements); 
		} catch(Exception e) {
			e.printStackTrace(System.out);
			System.out.println("Error in measuring global onset/offset");
			// Any failure is logged and reported as null rather than rethrown, including the
			// argument checks thrown by globalOnsetOffset before its own try block.
			return null;
		}
	}
	
	/**
	 * True when the RR intervals before and after a beat average within 10% of the mean RR, the
	 * one before is at most 90% of the mean, and the one after exceeds it. Example: mean 400, pre
	 * 340, post 460 gives cycle 400, inside (360, 440); 340 <= 360 and 460 > 400, so the result is
	 * true. The cycle is integer-divided before the comparison.
	 */
	private boolean isPVCCandidate(int pre_rr,int mean_rr,int post_rr) 
	{
		int beat_cycle = (pre_rr+post_rr)/2;
		if(beat_cycle > 0.90*mean_rr && beat_cycle < 1.10*mean_rr &&
		   pre_rr <= 0.90*mean_rr &&
		   post_rr > mean_rr) return true;
		return false;
	}
	
	/**
	 * Mirror of isPVCCandidate: the cycle is within 10% of the mean, the interval before exceeds
	 * the mean, and the one after is below 90% of it. Example: mean 400, pre 460, post 340 gives
	 * cycle 400; 460 > 400 and 340 < 360, so the result is true.
	 */
	private boolean isCompensatoryCandidate(int pre_rr,int mean_rr,int post_rr) 
	{
		int beat_cycle = (pre_rr+post_rr)/2;
		if(beat_cycle > 0.90*mean_rr && beat_cycle < 1.10*mean_rr &&
		   pre_rr > mean_rr &&
		   post_rr < 0.90*mean_rr) return true;
		return false;
	}
	
	/**
	 * Needs GLOBAL FIDUCIAL, a nonzero MEAN RR, MEAN PREV RR and MEAN POST RR in measurements, all
	 * as sample positions or counts. Returns a new list holding only the features measured here,
	 * or null after any failure inside the main block. A null map, or no usable signal on all
	 * three axes, throws instead.
	 */
	public IQrstFeatureList globalOnsetOffset(Map<String,LeadBeat> lead_beats,IQrstFeatureList measurements) 
		throws IllegalArgumentException
	{
		if(lead_beats == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - null lead beats");
		
		// Must run before the three axis lookups. Each fallback to a flat signal adds one, so a
		// count of three means no axis has real data.
		this.resetBadSignalCount();
		int [] leadx = this.getLeadX(lead_beats);
		int [] leady = this.getLeadY(lead_beats);
		int [] leadz = this.getLeadZ(lead_beats);
		
		if(this.getBadSignalCount() == 3) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - cannot find sufficient signal strength");
		
		try {
			IQrstFeatureList new_mmx = new QrstFeatureList();
			IQrstFeature feat = measurements.get("GLOBAL FIDUCIAL");
			if(feat == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - null fiducial");
			int fiducial = feat.intValue();
			
			feat = measurements.get("MEAN RR");
			if(feat == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - null mean rr");
			int mean_rr = feat.intValue();
			// Zero is rejected up front; mean_rr feeds the QT estimates, the T-offset fallbacks
			// and the start of the P search window.
			if(mean_rr == 0) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - mean rr = 0");
			
			// Both neighbouring-RR features must be present or the call fails, although only MEAN
			// RR's value is used below.
			feat = measurements.get("MEAN PREV RR");
			if(feat == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - null prev mean rr");
			
			feat = measurements.get("MEAN POST RR");
			if(feat == null) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - null post mean rr");
			
			// Window widths in samples at sample_rate_. At 500 samples per second, 20 ms comes to
			// 10 samples and 120 ms to 60.
			int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
			int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
			int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);
			int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);
			int DELTA100 = MathFunctions.msToSamples(100,sample_rate_);
			int DELTA120 = MathFunctions.msToSamples(120,sample_rate_);
			int DELTA130 = MathFunctions.msToSamples(130,sample_rate_);
			int DELTA300 = MathFunctions.msToSamples(300,sample_rate_);
			int DELTA400 = MathFunctions.msToSamples(400,sample_rate_);
			int ACTDELTA = MathFunctions.msToSamples(this.act_search_delta_,sample_rate_);
				
			// Both estimates are added to sample indices below, so they act as sample counts.
			int mean_qt = Algorithms.qtinterval(mean_rr,sample_rate_); // estimate mean QT	
			int mean_qtc = Algorithms.qtcF(mean_qt,mean_rr,sample_rate_); // estimate mean QTc				
			System.out.println("Mean QT " + mean_qt + " mean_qtc " + mean_qtc);
			
			// estimate isoelectric line
			int starti = fiducial - ACTDELTA;
			if(starti < 0) starti = 0;
			// Each axis baseline is the median of the 60 ms that begin 120 ms before the fiducial.
			// The median keeps a few outlying samples from shifting it.
			int isox = MathFunctions.getMedian(leadx,starti,starti+DELTA60);
			int isoy = MathFunctions.getMedian(leady,starti,starti+DELTA60);
			int isoz = MathFunctions.getMedian(leadz,starti,starti+DELTA60);		
			// The loop runs to leadx.length, so leady and leadz must be at least as long as leadx.
			for(int i=0;i<leadx.length;i++) {	
				leadx[i] -= isox;
				leady[i] -= isoy;
				leadz[i] -= isoz;
			}
			// The magnitude is built after baseline removal, so it measures distance from each
			// axis's isoelectric level.
			int [] vcgdata = this.formVCG(leadx,leady,leadz);
			// Stores this run's baseline-corrected axes and magnitude for getActivitySignal.
			this.addActivitySignal("ACTX",leadx);
			this.addActivitySignal("ACTY",leady);
			this.addActivitySignal("ACTZ",leadz);
			this.addActivitySignal("ACTXYZ",vcgdata);
			for(int i=0;i<vcgdata.length;i++) {	
				System.out.println("MIMICGlobalOnsetOffsetCaliper DEBUG:GLOBAL:VCG " + vcgdata[i] + " " + leadx[i] + " " + leady[i] + " " + leadz[i]);
			}
			
			// reject signals too small to measure
			if(MathFunctions.getRange(vcgdata) < 50 && 
			   MathFunctions.getRange(leadx) < 20 && 
			   MathFunctions.getRange(leady) < 20 && 
			   MathFunctions.getRange(leadz) < 20) throw new IllegalArgumentException("MIMICGlobalOnsetOffsetCaliper::globalOnsetOffset - VCG data is less than 2.5 mm - not enough to work with");
			
			// Moves the fiducial to the largest magnitude between 120 ms before and 120 ms after
			// the incoming estimate. getMax returns the value and its offset from starti, which is
			// why starti is added back.
			starti = fiducial - ACTDELTA;
			int stopi = fiducial + DELTA120;
			int [] peakloc = MathFunctions.getMax(vcgdata,starti,stopi);
			fiducial = peakloc[1]+starti;
			feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL FIDUCIAL",fiducial);
			feat.setUnits("samples");
			new_mmx.add(feat);
					
			// Onset walk: step left from the peak, counting consecutive samples below a quarter of
			// the peak. DELTA20 such samples in a row end the walk, and any sample at or above a
			// quarter resets the count. With a peak of 400, a sample must be under 100 to count.
			int vcg_maxv = vcgdata[fiducial];
			int vcg_onidx = fiducial - 1;
			int vcg_count = 0;
					
			// The walk never goes below this start, clamped at 0, so it covers at most 120 ms
			// before the peak.
			starti = fiducial - ACTDELTA;
			if(starti < 0) starti = 0;
			while(vcg_onidx > starti && vcg_count < DELTA20) {
				int datapt = vcgdata[vcg_onidx];
				if(4*datapt < vcg_maxv)
					vcg_count+=1;
				else
					vcg_count = 0;
				vcg_onidx--;
			}
			// The LEFT corner is searched from 40 ms before where the walk stopped to halfway back
			// to the peak. The corner index is relative to starti.
			starti = vcg_onidx - DELTA40;
			if(starti < 0) starti = 0;
			stopi = (vcg_onidx + fiducial)/2;
					
			DataSegment segment = new DataSegment(vcgdata,starti,stopi,"LEFT");
			segment.fillLeftGaps();
			vcg_onidx = starti + segment.getCornerLocation();
					
			stopi = fiducial + ACTDELTA;
			if(stopi > (vcgdata.length-1)) stopi = vcgdata.length-1;
			// off_iso is the mean magnitude 100 to 120 ms after the peak, used as the post-QRS
			// level. Example: with peak 400 and off_iso 40, a sample counts toward the right walk
			// when 4*(d-40) < 360, that is d below 130.
			int off_iso = MathFunctions.getMean(vcgdata,fiducial+DELTA100,fiducial+DELTA120);
			int vcg_offidx = fiducial + 1;
			vcg_count = 0;
			// The right walk stops at fiducial plus 120 ms or at the array end, or after DELTA20
			// consecutive low samples.
			while(vcg_offidx < stopi && vcg_count < DELTA20) { 
				int datapt = vcgdata[vcg_offidx];
				if(4*(datapt-off_iso) < vcg_maxv-off_iso)
					vcg_count+=1;
				else
					vcg_count = 0;
				vcg_offidx++;
			}
			// The RIGHT corner is searched from halfway between the peak and the walk end to 60 ms
			// past the walk end.
			starti = (fiducial + vcg_offidx)/2;
			stopi = vcg_offidx + DELTA60;
			if(stopi >= vcgdata.length-1) stopi = vcgdata.length-1; 
			segment = new DataSegment(vcgdata,starti,stopi,"RIGHT");
			vcg_offidx = starti + segment.getCornerLocation();
					
			System.out.println("Initial vcg est " + vcg_onidx + " " + vcg_offidx + " off corner " + segment.getCornerLocation());
			// These magnitude-based bounds are the starting point. The consensus steps below can
			// move the onset only earlier and the offset only later.
			int onidx = vcg_onidx;
			int offidx = vcg_offidx;
			
			System.out.println("Initial VCG offiso " + off_iso + " onset " + onidx + " offset " + offidx);
			
			for(int i=0;i<vcgdata.length;i++) {	
				System.out.println("GLOBAL VCGDATA[" + i + "] " + vcgdata[i]);
			}
			
			Map<String,Integer> lead_onsets = new HashMap<String,Integer>();
			Map<String,Integer> lead_offsets = new HashMap<String,Integer>();
			
			// Fixed id list for per-lead refinement, independent of lead_ids_; ids with no beat in
			// lead_beats are skipped.
			String[] lead_ids = {"I", "II", "III", "MCL1", "aVR", "aVL", "aVF", 
								"V1", "V2", "V3", "V4", "V5", "V6","V","X", "Y", "Z"};
								
			for(int ldi=0;ldi<lead_ids.length;ldi++) {
				LeadBeat ld_beat = lead_beats.get(lead_ids[ldi]);
				if(ld_beat != null) {
					int[] leaddata = ld_beat.getSignal();
					// Each lead is refined from the VCG bounds. getBeatOnsetOffset2 re-baselines
					// the array it receives, so leaddata is altered by this call.
					int[] onoffi = this.getBeatOnsetOffset2(leaddata,onidx,offidx);
					lead_onsets.put(lead_ids[ldi],onoffi[0]);
					lead_offsets.put(lead_ids[ldi],onoffi[1]);
					System.out.println("GONOFF Lead " + lead_ids[ldi]  + " onset " + onoffi[0] + " offset " + onoffi[1] + " dur " + (onoffi[1]-onoffi[0]));
				}				
			}
						
			// Onset consensus: each group of neighbouring leads is passed in turn to
			// checkLeadOnsets, and the running onset feeds the next group, so several small
			// agreeing steps can add up. A group with fewer than two present leads leaves the
			// onset unchanged.
			List<Integer> indices = new ArrayList<Integer>(6);
			if(lead_onsets.get("V1") != null) indices.add(lead_onsets.get("V1"));
			if(lead_onsets.get("V2") != null) indices.add(lead_onsets.get("V2"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("V1") != null)  indices.add(lead_onsets.get("V1"));
			if(lead_onsets.get("V2") != null)  indices.add(lead_onsets.get("V2"));
			if(lead_onsets.get("V3") != null)  indices.add(lead_onsets.get("V3"));
			if(lead_onsets.get("V") != null)   indices.add(lead_onsets.get("V"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("V2") != null) indices.add(lead_onsets.get("V2"));
			if(lead_onsets.get("V3") != null) indices.add(lead_onsets.get("V3"));
			if(lead_onsets.get("V") != null)  indices.add(lead_onsets.get("V"));
			if(lead_onsets.get("V4") != null) indices.add(lead_onsets.get("V4"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("V3") != null) indices.add(lead_onsets.get("V3"));
			if(lead_onsets.get("V") != null)  indices.add(lead_onsets.get("V"));
			if(lead_onsets.get("V4") != null) indices.add(lead_onsets.get("V4"));
			if(lead_onsets.get("V5") != null) indices.add(lead_onsets.get("V5"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("V5") != null)  indices.add(lead_onsets.get("V5"));
			if(lead_onsets.get("V6") != null)  indices.add(lead_onsets.get("V6"));
			if(lead_onsets.get("I") != null)   indices.add(lead_onsets.get("I"));
			if(lead_onsets.get("II") != null)  indices.add(lead_onsets.get("II"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("V5") != null)  indices.add(lead_onsets.get("V5"));
			if(lead_onsets.get("V6") != null)  indices.add(lead_onsets.get("V6"));
			if(lead_onsets.get("aVL") != null) indices.add(lead_onsets.get("aVL"));
			if(lead_onsets.get("I") != null)   indices.add(lead_onsets.get("I"));
			if(lead_onsets.get("II") != null)  indices.add(lead_onsets.get("II"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("V5") != null)   indices.add(lead_onsets.get("V5"));
			if(lead_onsets.get("V6") != null)   indices.add(lead_onsets.get("V6"));
			if(lead_onsets.get("I") != null)    indices.add(lead_onsets.get("I"));
			if(lead_onsets.get("II") != null)   indices.add(lead_onsets.get("II"));
			if(lead_onsets.get("III") != null)  indices.add(lead_onsets.get("III"));
			if(lead_onsets.get("MCL1") != null) indices.add(lead_onsets.get("MCL1"));
			if(lead_onsets.get("aVF") != null)  indices.add(lead_onsets.get("aVF"));
			onidx = this.checkLeadOnsets(indices,onidx);
			indices.clear();
			if(lead_onsets.get("II") != null)   indices.add(lead_onsets.get("II"));
			if(lead_onsets.get("III") != null)  indices.add(lead_onsets.get("III"));
			if(lead_onsets.get("MCL1") != null) indices.add(lead_onsets.get("MCL1"));
			if(lead_onsets.get("aVF") != null)  indices.add(lead_onsets.get("aVF"));
			onidx = this.checkLeadOnsets(indices,onidx);	
			indices.clear();
			if(lead_onsets.get("X") != null)   indices.add(lead_onsets.get("X"));
			if(lead_onsets.get("Y") != null)   indices.add(lead_onsets.get("Y"));
			if(lead_onsets.get("Z") != null)   indices.add(lead_onsets.get("Z"));
			onidx = this.checkLeadOnsets(indices,onidx);		
			indices.clear();
			// Offset consensus mirrors the onset groups through checkLeadOffsets, which can only
			// move the offset later and filters lead offsets against mean_qtc.
			if(lead_offsets.get("V1") != null) indices.add(lead_offsets.get("V1"));
			if(lead_offsets.get("V2") != null) indices.add(lead_offsets.get("V2"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("V1") != null)  indices.add(lead_offsets.get("V1"));
			if(lead_offsets.get("V2") != null)  indices.add(lead_offsets.get("V2"));
			if(lead_offsets.get("V3") != null)  indices.add(lead_offsets.get("V3"));
			if(lead_offsets.get("V") != null)   indices.add(lead_offsets.get("V"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("V2") != null) indices.add(lead_offsets.get("V2"));
			if(lead_offsets.get("V3") != null) indices.add(lead_offsets.get("V3"));
			if(lead_offsets.get("V") != null)  indices.add(lead_offsets.get("V"));
			if(lead_offsets.get("V4") != null) indices.add(lead_offsets.get("V4"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("V3") != null) indices.add(lead_offsets.get("V3"));
			if(lead_offsets.get("V") != null)  indices.add(lead_offsets.get("V"));
			if(lead_offsets.get("V4") != null) indices.add(lead_offsets.get("V4"));
			if(lead_offsets.get("V5") != null) indices.add(lead_offsets.get("V5"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("V5") != null)  indices.add(lead_offsets.get("V5"));
			if(lead_offsets.get("V6") != null)  indices.add(lead_offsets.get("V6"));
			if(lead_offsets.get("I") != null)   indices.add(lead_offsets.get("I"));
			if(lead_offsets.get("II") != null)  indices.add(lead_offsets.get("II"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("V5") != null)  indices.add(lead_offsets.get("V5"));
			if(lead_offsets.get("V6") != null)  indices.add(lead_offsets.get("V6"));
			if(lead_offsets.get("aVL") != null) indices.add(lead_offsets.get("aVL"));
			if(lead_offsets.get("I") != null)   indices.add(lead_offsets.get("I"));
			if(lead_offsets.get("II") != null)  indices.add(lead_offsets.get("II"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("V5") != null)   indices.add(lead_offsets.get("V5"));
			if(lead_offsets.get("V6") != null)   indices.add(lead_offsets.get("V6"));
			if(lead_offsets.get("I") != null)    indices.add(lead_offsets.get("I"));
			if(lead_offsets.get("II") != null)   indices.add(lead_offsets.get("II"));
			if(lead_offsets.get("III") != null)  indices.add(lead_offsets.get("III"));
			if(lead_offsets.get("MCL1") != null) indices.add(lead_offsets.get("MCL1"));
			if(lead_offsets.get("aVF") != null)  indices.add(lead_offsets.get("aVF"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			indices.clear();
			if(lead_offsets.get("II") != null)   indices.add(lead_offsets.get("II"));
			if(lead_offsets.get("III") != null)  indices.add(lead_offsets.get("III"));
			if(lead_offsets.get("MCL1") != null) indices.add(lead_offsets.get("MCL1"));
			if(lead_offsets.get("aVF") != null)  indices.add(lead_offsets.get("aVF"));
			indices.clear();
			if(lead_offsets.get("X") != null)   indices.add(lead_offsets.get("X"));
			if(lead_offsets.get("Y") != null)   indices.add(lead_offsets.get("Y"));
			if(lead_offsets.get("Z") != null)   indices.add(lead_offsets.get("Z"));
			offidx = this.checkLeadOffsets(indices,offidx,mean_qtc);
			
			System.out.println("MIMICGlobalOnsetOffsetCaliper - indices = " + indices);
			System.out.println("MIMICGlobalOnsetOffsetCaliper - lead_offsets " + lead_offsets);
			System.out.println("MIMICGlobalOnsetOffsetCaliper - lead_onsets " + lead_onsets);
					
			// If either bound is negative, null is returned and the refined fiducial already in
			// new_mmx is dropped with it.
			if(onidx < 0 || offidx < 0) {
				System.out.println("MIMICGlobalOnsetOffsetCaliper - no global onset/offset found");
				return null;
			}
			int qrs_onset = onidx;
			int qrs_offset = offidx;
			feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL QRSONSET",qrs_onset);
			feat.setUnits("samples");
			new_mmx.add(feat);
			feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL QRSOFFSET",qrs_offset);
			feat.setUnits("samples");
			new_mmx.add(feat);		
			
			// VCGOFFSET is the index of the largest magnitude between the final QRS bounds; its
			// offset is added back to qrs_onset.
			int [] vcgmax = MathFunctions.getMax(vcgdata,qrs_onset,qrs_offset);
			feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL VCGOFFSET",qrs_onset+vcgmax[1]);
	    	feat.setUnits("samples");
	    	new_mmx.add(feat);
	    		
			// locate the T-wave peak in the VCG magnitude after the QRS
			starti = qrs_offset + DELTA60;
			// The T window ends at QRS onset plus mean QT plus 60 ms; the beat match below can
			// pull it earlier.
			stopi = qrs_onset+ mean_qt + DELTA60;
			// The T peak search scans 60 to 400 ms after the QRS offset and stops at the array
			// end. The first sample is read unchecked, so an offset too near the end throws and
			// leads to the null return.
			int peak_t_idx = qrs_offset + DELTA60;
			int peak_t_v = vcgdata[qrs_offset + DELTA60];
			for(int i=(qrs_offset + DELTA60+1);i<(qrs_offset + DELTA400);i++) {
				if(i > vcgdata.length-1) break;
				if(vcgdata[i] > peak_t_v) {
					peak_t_v = vcgdata[i];
					peak_t_idx = i;
				}
			}
			System.out.println("MIMICGlobalOnsetOffsetCaliper - peak_t_v: " + peak_t_v + " peak_t_idx " + peak_t_idx);
	    	// The QRS magnitude segment, with both ends included, is the template matched after
	    	// the T peak.
	    	int[] qrs_frag = new int[qrs_offset-qrs_onset+1];
	    	for(int i=qrs_onset;i<=qrs_offset;i++) {
	    		qrs_frag[i-qrs_onset] = vcgdata[i];
	    	}
			// Matching the QRS shape after the T peak locates the next beat; a match level below
			// 20 ends the T search 40 ms before that beat (without a match the end stays), and the
			// result is still capped at onset + mean QT + 60 ms.
			IEcgMatchInfo match = com.ccsi.math.Algorithms.AODAlignBeat(qrs_frag,vcgdata,peak_t_idx+DELTA10);
			System.out.println("MIMICGlobalOnsetOffsetCaliper - match: " + match);
			if(match != null && match.getMatchLevel() < 20.0) stopi = match.getMatchOffset()-DELTA40;
			if(stopi > qrs_onset + mean_qt + DELTA60) stopi = qrs_onset + mean_qt + DELTA60;
			if(stopi > vcgdata.length-1) stopi = vcgdata.length-1;
			System.out.println("MIMICGlobalOnsetOffsetCaliper - T-search starti " + starti + " stopi " + stopi + " qrs_onset " + qrs_onset + " qrs_offset " + qrs_offset);
	    		
	    	// Fixed coefficient sets for Filters.fwdBckFilterInt, five each: b is the numerator
	    	// set and a is the denominator set, with a[0] equal to 1.
	    	double b_coeff[] = {0.09328876487053,0.0,-0.18657752974106,0.0,0.09328876487053};
			double a_coeff[] = {1.0,-2.98791526684755,3.34925483365048,-1.73172179075108,0.37039578476772};
			// Angles come from getAxis over the T window, each from one pair of baseline-corrected
			// axes. Negatives are shifted by 360, so getAxisLeads sees values from 0 to 360.
			double fp_theta = Algorithms.getAxis(leadx,leady,starti,stopi);
			double sp_theta = Algorithms.getAxis(leadz,leadx,starti,stopi);
			double tp_theta = Algorithms.getAxis(leady,leadz,starti,stopi);
			if(tp_theta < 0) tp_theta += 360.0f;
			if(fp_theta < 0) fp_theta += 360.0f;
			if(sp_theta < 0) sp_theta += 360.0f;
			
			// Axis-chosen leads are extended with III, X, Y and Z when missing. V and MCL1 are
			// appended unconditionally, which cannot create duplicates because getAxisLeads never
			// returns them.
			List<String> srchlds = this.getAxisLeads(fp_theta,tp_theta,sp_theta);
			if(!srchlds.contains("III")) srchlds.add("III");
			if(!srchlds.contains("X")) srchlds.add("X");
	    	if(!srchlds.contains("Y")) srchlds.add("Y");
	    	if(!srchlds.contains("Z")) srchlds.add("Z");
	    	srchlds.add("V");
	    	srchlds.add("MCL1");
	    		
	    	// Each activity[k] sums, over the chosen leads that have beats, the squared deviation
	    	// from that lead's mean over the 10 ms before QRS onset. Only indices starti to
	    	// stopi-1 are filled; the rest stay zero.
	    	int[] activity = new int[vcgdata.length];
	    	for(int i=0;i<srchlds.size();i++) {
	    		String ldid = srchlds.get(i);
	    		LeadBeat ld_beat = lead_beats.get(ldid);
	    		if(ld_beat != null) {
	    			int[] signaldata = ld_beat.getSignal();
	    			int qrs_iso = MathFunctions.getMean(signaldata,qrs_onset-DELTA10,qrs_onset);
	    			for(int k=starti;k<stopi;k++) {
	    				int tdatapt = signaldata[k]-qrs_iso;
	    				activity[k] += tdatapt*tdatapt;
	    			}
	    		}
	    	}
	    	// Rescales the activity so its peak in the window equals the VCG peak there, leaving
	    	// it unscaled when that peak is zero. Example: VCG peak 200 and activity peak 40000
	    	// turn a sample of 10000 into 50.
	    	int [] vcgt_peak = MathFunctions.getMax(vcgdata,starti,stopi);
	    	int [] act_peak = MathFunctions.getMax(activity,starti,stopi);
	    	if(act_peak[0] > 0) {
		    	for(int i=0;i<activity.length;i++) {
		    		activity[i] = (vcgt_peak[0]*activity[i])/act_peak[0]; 
		    	}
	    	}
	    	// Filtering happens before the corner search, so the T offset corner is taken on the
	    	// filtered curve.
	    	activity = Filters.fwdBckFilterInt(a_coeff, b_coeff, activity);
	    	
	    	for(int actv : activity) {
	    		System.out.println("MIMICGlobalOnsetOffsetCaliper ACTIVITY " + actv);
	    	}
	    	peakloc = MathFunctions.getMax(activity,starti,stopi);
	    	
	      	System.out.println("T activity peak at " + (starti+peakloc[1]) + " start " + starti + " stop " + stopi);
	      	
	    	// T onset is not searched for; it is fixed 60 ms after the QRS offset. T offset is the
	    	// RIGHT corner of the filtered activity after its peak.
	    	int tonidx = qrs_offset + DELTA60;
	    	segment = new DataSegment(activity,starti+peakloc[1],stopi,"RIGHT");
	    	int toffidx = starti+peakloc[1]+segment.getCornerLocation();
	    	// Per-lead windows extend 100 ms past the activity offset, clamped to the array end.
	    	stopi = toffidx + DELTA100;
	    	if(stopi >= vcgdata.length){
	    		stopi = vcgdata.length-1;
	    	}
	    	// A new Hashtable replaces the QRS offsets, and every id in lead_ids gets an entry. A
	    	// lead without a beat gets toffidx itself, which the pairwise checks cannot pick,
	    	// because they need offsets strictly later than the running value.
	    	lead_offsets = new Hashtable<String,Integer>();
	    	for(int ldi=0;ldi<lead_ids.length;ldi++) {
	    		LeadBeat ld_beat = lead_beats.get(lead_ids[ldi]);
	    		if(ld_beat != null) {
	    			int[] signaldata = ld_beat.getSignal();
	    			int qrs_iso = MathFunctions.getMean(signaldata,qrs_onset-DELTA10,qrs_onset);
	    			for(int k=tonidx;k<stopi;k++) {
	    				// Each lead's samples from T onset onward are shifted in place by its
	    				// pre-QRS mean. Its maximum between T onset and the activity offset then
	    				// anchors a RIGHT corner search for that lead's T end.
	    				signaldata[k] -= qrs_iso;
	    			}
	    			peakloc = MathFunctions.getMax(signaldata,tonidx,toffidx);
	    			segment = new DataSegment(signaldata,tonidx+peakloc[1],stopi,"RIGHT");
	    			lead_offsets.put(lead_ids[ldi],tonidx+peakloc[1]+segment.getCornerLocation());	
	    		} else {
	    			lead_offsets.put(lead_ids[ldi],toffidx);
	    		}
	    	}
	    	System.out.println("T-wave onset initial " + tonidx + " offset " + toffidx);
	    	// Pairwise T-offset consensus: a pair moves toffidx only when both offsets are later
	    	// than it and at least one is at most mean_qtc. The chain runs in this order, each
	    	// step feeding the next.
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V1"),lead_offsets.get("V2"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V2"),lead_offsets.get("V3"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V3"),lead_offsets.get("V4"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V4"),lead_offsets.get("V5"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V5"),lead_offsets.get("V6"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V5"),lead_offsets.get("I"), toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V5"),lead_offsets.get("II"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V6"),lead_offsets.get("I"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V6"),lead_offsets.get("II"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V6"),lead_offsets.get("aVL"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("I"),lead_offsets.get("aVL"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("I"),lead_offsets.get("II"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("II"),lead_offsets.get("III"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("II"),lead_offsets.get("aVF"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("III"),lead_offsets.get("aVF"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("MCL1"),lead_offsets.get("III"),toffidx,mean_qtc);
	    	toffidx = this.checkLeadOffsets(lead_offsets.get("V"),lead_offsets.get("V3"),toffidx,mean_qtc);
	    	
	    	// -1 marks a T bound not yet decided by the branches below.
	    	int t_onset = -1;
	    	int t_offset = -1;
	    	 
	    	System.out.println("T-wave onset " + tonidx + " offset " + toffidx + " qrs_onset " + qrs_onset + " qrs_offset " + qrs_offset + " mean_rr " + mean_rr + " mean_qtc " + mean_qtc);
	    	// See if these make sense
	    	if(toffidx > tonidx) { 
		    	// Normal case: the activity offset lies after the fixed T onset, so both are
		    	// emitted.
		    	feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TONSET",tonidx);
		    	feat.setUnits("samples");
		    	new_mmx.add(feat);
		    	feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TOFFSET",toffidx);
		    	feat.setUnits("samples");
		    	new_mmx.add(feat);
		    	t_onset = tonidx;
		    	t_offset = toffidx;
	    	}
	    	// When the offset has collapsed onto the onset, T onset is set to QRS offset plus 60
	    	// ms, the value tonidx already holds. T offset becomes QRS onset plus mean_qtc when
	    	// that stays below mean_rr.
	    	if((tonidx == -1 || toffidx == tonidx) && qrs_offset > 0) {
	    		System.out.println("T-wave onset use qrs offset + 60ms");
	    		t_onset = qrs_offset + DELTA60;
	    		feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TONSET",t_onset);
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    		if(mean_qtc > 0 && qrs_onset + mean_qtc < mean_rr) {
	    			t_offset = qrs_onset + mean_qtc;
	    			feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TOFFSET",t_offset);
					feat.setUnits("samples");
					new_mmx.add(feat);
	    		}
	    	}
	    	// Last resort for T offset: QRS onset plus mean_qtc if that is below mean_rr, else QRS
	    	// onset plus one RR less 40 ms. Example: onset 100, mean_qtc 220 and mean_rr 300 give
	    	// 320, which is not below 300, so at 500 per second the offset is 100+300-20 = 380. If
	    	// the activity offset fell before tonidx, t_onset is still -1 and no TONSET is
	    	// emitted.
	    	if(t_offset < 0 && mean_qtc > 0 && (qrs_onset + mean_qtc) < mean_rr) {
	    		System.out.println("T-wave onset use qrs onset + QT");
	    		t_offset = qrs_onset + mean_qtc;
	    		feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TOFFSET",t_offset);
				feat.setUnits("samples");
				new_mmx.add(feat);
	    	} else if(t_offset < 0 && mean_rr > 0) {
	    		System.out.println("T-wave onset use qrs onset + QT");
	    		t_offset = qrs_onset + mean_rr - DELTA40;
	    		feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TOFFSET",t_offset);
				feat.setUnits("samples");
				new_mmx.add(feat);
				if(t_onset > t_offset) {
					t_onset = qrs_offset + DELTA40;
					feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL TONSET",t_onset);
					feat.setUnits("samples");
					new_mmx.add(feat);
				}
	    	}
	    	
	    	boolean good_twave = true;
	    	vcgt_peak = MathFunctions.getMax(vcgdata,qrs_offset,t_offset);
	    	System.out.println("T-wave onset first cut " + t_onset + " offset " + t_offset + " check peak " + vcgt_peak[0] + " q-t " + (t_offset - qrs_onset) + " to mean_qtc " + mean_qtc);
	    	// A short T span (twice it below mean_qtc) with a weak magnitude peak (under 100)
	    	// replaces t_offset by mean_qtc. This value is not written to new_mmx; it only steers
	    	// the P window below.
	    	if(2*(t_offset - qrs_onset) < mean_qtc  && vcgt_peak[0] < 100) {
	    		t_offset = mean_qtc;
	    		good_twave = false;
	    	}
	    	
	    	// estimate PR search region
	    	stopi = qrs_onset;
	    	// The P window ends at QRS onset and starts one mean RR before t_offset, because the
	    	// fiducial terms cancel. Example: t_offset 480 and mean_rr 400 give 80, while t_offset
	    	// 350 gives -50, which is clamped to 0. Without a T offset, the window starts 300 ms
	    	// before QRS onset.
	    	if(t_offset > 0) {
	    		starti = fiducial - mean_rr + (t_offset-fiducial);
	    	} else {
	    		starti = qrs_onset - DELTA300;
	    	}
	    	if(starti < 0) starti = 0;
	    	// An empty or inverted window skips straight to the P-segment fallback.
	    	if(starti <= stopi) {
	    		fp_theta = Algorithms.getAxis(leadx,leady,starti,stopi);
		    	sp_theta = Algorithms.getAxis(leadz,leadx,starti,stopi);
				tp_theta = Algorithms.getAxis(leady,leadz,starti,stopi);
				if(tp_theta < 0) tp_theta += 360.0f;
				if(fp_theta < 0) fp_theta += 360.0f;
				if(sp_theta < 0) sp_theta += 360.0f;
					    	
				// Axis leads for the PR window, plus V2, II and aVF when missing.
				srchlds = this.getAxisLeads(fp_theta,tp_theta,sp_theta); 
	    		activity = new int[vcgdata.length];
	    		if(!srchlds.contains("V2")) srchlds.add("V2");
		    	if(!srchlds.contains("II")) srchlds.add("II");
		    	if(!srchlds.contains("aVF")) srchlds.add("aVF");
		    		
		    	for(int i=0;i<srchlds.size();i++) {
	    			String ldid = srchlds.get(i);
	    			LeadBeat ld_beat = lead_beats.get(ldid);
	    			if(ld_beat != null) {
	    				int[] signaldata = ld_beat.getSignal();
	    				int qrs_iso = MathFunctions.getMean(signaldata,qrs_onset-DELTA10,qrs_onset);
	    				for(int k=starti;k<stopi;k++) {
	    					int datapt = signaldata[k]-qrs_iso;
	    					activity[k] += datapt*datapt;
	    				}
	    			}
	    		}
	    		// The square root turns each sum of squares into a root-sum-square magnitude
	    		// across leads, in signal units.
	    		for(int k=starti;k<stopi;k++) {
	    			activity[k] = (int)Math.round(Math.sqrt(activity[k]));
	    		}	
	    		peakloc = MathFunctions.getMax(activity,starti,stopi);
	    	
	    		// P onset is the positive LEFT corner between the window start and the activity
	    		// peak, and P offset is the positive RIGHT corner after the peak. Both corner
	    		// indices are relative to their segment start.
	    		segment = new DataSegment(activity,starti,starti+peakloc[1],"LEFT");
	    		int ponidx = starti + segment.getPositiveCornerLocation();
	    		segment = new DataSegment(activity,starti+peakloc[1],stopi,"RIGHT");
	    		int poffidx = starti + peakloc[1] + segment.getPositiveCornerLocation();
	    		isoy = MathFunctions.getMean(vcgdata,qrs_onset-DELTA10,qrs_onset);
	    		// Widens the P wave by a fixed 3 samples before and 5 after, whatever the sample
	    		// rate, then keeps the offset strictly before QRS onset.
	    		ponidx = ponidx - 3;
	    		if(ponidx < 0) ponidx = 0;
		    	poffidx = poffidx + 5;
		    	if(poffidx >= qrs_onset) poffidx = qrs_onset-1;
		    	// Only a P wave wider than 60 ms is accepted and returned; otherwise the segment
		    	// fallback below is reported.
		    	if(poffidx - ponidx > DELTA60) {
		    		feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL PONSET",ponidx);
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    		feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL POFFSET",poffidx);
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    		return new_mmx;
		    	}
	    	}
	    
	    	// We have a bad PR, so return our PR search region
	    
		    int ponidx = qrs_onset - DELTA130;
		    // The fallback reports PSEGONSET and PSEGOFFSET instead of P bounds: 130 ms and 10 ms
		    // before QRS onset, each clamped at 0.
		    if(ponidx < 0) ponidx = 0;
        	feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL PSEGONSET",ponidx);
        	feat.setUnits("samples");
        	new_mmx.add(feat);
        	int poffidx = qrs_onset - DELTA10;
        	if(poffidx < 0) poffidx = 0;
        	feat = new QrstFeature("MIMICGlobalOnsetOffsetCaliper","GLOBAL PSEGOFFSET",poffidx);
        	feat.setUnits("samples");
        	new_mmx.add(feat);
            return new_mmx;
            	
        } catch(Exception e) {
			e.printStackTrace(System.out);
			System.out.println("Error in measureing global onset/offset");
			// Any exception in the measurement steps, including index errors near the array ends,
			// is logged and turned into null.
			return null;
        }
	}
	
	/**
	 * Finds a lead's QRS onset and offset from the lobes between its zero crossings. It subtracts
	 * the mean of the window 40 to 20 ms before onidx, then splits onidx-20 ms to offidx+20 ms at
	 * sign changes and keeps each interval's dominant extreme as a Peak. Returns {onset, offset},
	 * with -1 for either when no qualifying lobe is found.
	 */
	private int[] getBeatOnsetOffsetPeakCriteria(int[] beatdata,int onidx,int offidx) 
	{
		int DELTA5 = MathFunctions.msToSamples(5,sample_rate_);
		int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
		int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
		int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);
	
		int starti = onidx - DELTA40;
		if(starti < 0) starti = 0;
		int stopi = onidx - DELTA20;
		if(stopi > beatdata.length-1) stopi = beatdata.length-1;
		int isov = MathFunctions.getMean(beatdata,starti,stopi);
		// Shifts the whole caller's array, not just the window, so anything later reading this
		// array sees the re-baselined data.
		for(int i=0;i<beatdata.length;i++) {
			beatdata[i] -= isov;
		}
	
		List<Integer> crossings = new ArrayList<Integer>();
		
		int gonset = onidx-DELTA20;
		if(gonset < 0) gonset = 0;
		int goffset = offidx+DELTA20;
		if(goffset > beatdata.length-1) goffset = beatdata.length-1;
		
		crossings.add(gonset);		
		// A crossing at i means beatdata[i] and beatdata[i+1] differ in sign and beatdata[i] is
		// nonzero, so a run of zeros splits at its far end. gonset and goffset are always the
		// first and last entries, and i+1 never passes goffset.
		for(int i=gonset+1;i<goffset;i++) {
			if(MathFunctions.sign(beatdata[i]) != MathFunctions.sign(beatdata[i+1]) && 
			   MathFunctions.sign(beatdata[i]) != 0) crossings.add(i);
		}
		crossings.add(goffset);
		
		List<Peak> peaks = new ArrayList<Peak>();
		// Every interval between neighbouring crossings, the last one up to goffset included,
		// is turned into a peak.
		for(int i=0;i<crossings.size()-1;i++) {
			Integer cross1 = crossings.get(i);
			Integer cross2 = crossings.get(i+1);
			int[] max_loc = MathFunctions.getMax(beatdata,cross1,cross2);
			int[] min_loc = MathFunctions.getMin(beatdata,cross1,cross2);	
			// The larger magnitude wins; on a tie the minimum is kept.
			if(max_loc[0] > -min_loc[0])
				peaks.add(new Peak(max_loc[0],max_loc[1]+cross1.intValue(),cross1.intValue(),cross2.intValue(),"X"));
			else
				peaks.add(new Peak(min_loc[0],min_loc[1]+cross1.intValue(),cross1.intValue(),cross2.intValue(),"X"));
		}
		
		// The default resolution 5 gives 20, 10 and 5 units for one, half and a quarter mm.
		int ONE_MM = 100/this.resolution_;
		int HALF_MM = ONE_MM/2;
		int QUARTER_MM = ONE_MM/4;
		
		int bt_onset = -1;
		int bt_offset = -1;
		
		List<Peak> valid_peaks = new ArrayList<Peak>(peaks.size());
		if(peaks.size() > 0) {
			for(int i=0;i<peaks.size();i++) {
				Peak peak = peaks.get(i);
				int pk_width = peak.getPeakStopIndex()-peak.getPeakStartIndex()+1;
				// A lobe qualifies when its extreme is at neither of its ends, and it is either
				// wider than 10 ms and taller than a quarter mm, or wider than 5 ms and taller
				// than half a mm. && binds tighter than ||, as the layout shows.
				if(pk_width > DELTA10 && peak.getAbsPeakValue() > QUARTER_MM &&
				   peak.getPeakStartIndex() != peak.getPeakLocation() &&
				   peak.getPeakStopIndex() != peak.getPeakLocation() || 
				   pk_width > DELTA5 && peak.getAbsPeakValue() > HALF_MM && 
				   peak.getPeakStartIndex() != peak.getPeakLocation() &&
				   peak.getPeakStopIndex() != peak.getPeakLocation()) {
					// Only the first qualifying lobe sets the onset. Its span, from 20 ms before
					// its start up to its extreme, is sign-flipped for a negative lobe so it
					// rises, then searched for a LEFT corner.
					if(bt_onset == -1) {
						starti = peak.getPeakStartIndex()-DELTA20;
						if(starti < 0) starti = 0;
						stopi = peak.getPeakLocation();
						int[] onseg = new int[stopi-starti+1];
						if(peak.getPeakValue() < 0) {
							for(int j=starti;j<=stopi;j++) {
								onseg[j-starti] = -beatdata[j];
							}
						} else {
							for(int j=starti;j<=stopi;j++) {
								onseg[j-starti] = beatdata[j];
							}
						}
						DataSegment segment = new DataSegment(onseg,0,onseg.length-1,"LEFT");
						bt_onset = starti + segment.getCornerLocation();
					}
					valid_peaks.add(peak);
				}
			}
	    }
	    // The level at goffset chooses the offset rule. With two or more lobes and that level
	    // above half a mm, a negative lobe followed by a positive one within half a mm of the
	    // level ends at the positive lobe; otherwise the second-to-last lobe ends the QRS. With
	    // the level at or below half a mm, or a single lobe, the last lobe is used.
	    int st_at_j = beatdata[goffset];
	    int npeaks = valid_peaks.size();
	    if(npeaks > 1 && st_at_j > HALF_MM) {
	    	Peak peak = valid_peaks.get(npeaks-1);
	    	Peak prev_peak = valid_peaks.get(npeaks-2);
	    	if(prev_peak.getPeakValue() < 0 && peak.getPeakValue() > 0 && Math.abs(peak.getPeakValue()-st_at_j) < HALF_MM) {
	    		starti = prev_peak.getPeakLocation();
	    		stopi = peak.getPeakStopIndex()+DELTA20;
	    		if(stopi > beatdata.length-1) stopi = beatdata.length-1;
	    		// Every offset segment is negated before the RIGHT corner search, whatever the
	    		// lobe's sign, and reaches at most 20 ms past the chosen lobe's stop.
	    		int[] offseg = new int[stopi-starti+1];
	    		for(int j=starti;j<=stopi;j++) {
					offseg[j-starti] = -beatdata[j];
				}
				DataSegment segment = new DataSegment(offseg,0,offseg.length-1,"RIGHT");
				bt_offset = starti + segment.getCornerLocation();
	    	} else {
	    		starti = prev_peak.getPeakLocation();
	    		stopi = prev_peak.getPeakStopIndex()+DELTA20;
	    		if(stopi > beatdata.length-1) stopi = beatdata.length-1;
	    		int[] offseg = new int[stopi-starti+1];
	    		for(int j=starti;j<=stopi;j++) {
					offseg[j-starti] = -beatdata[j];
				}
				DataSegment segment = new DataSegment(offseg,0,offseg.length-1,"RIGHT");
				bt_offset = starti + segment.getCornerLocation();
	    	}
	    } else if(npeaks > 0) {
	    	Peak peak = valid_peaks.get(npeaks-1);
	    	starti = peak.getPeakLocation();
	    	stopi = peak.getPeakStopIndex()+DELTA20;
	    	if(stopi > beatdata.length-1) stopi = beatdata.length-1;
	    	int[] offseg = new int[stopi-starti+1];
	    	for(int j=starti;j<=stopi;j++) {
				offseg[j-starti] = -beatdata[j];
			}
			DataSegment segment = new DataSegment(offseg,0,offseg.length-1,"RIGHT");
			bt_offset = starti + segment.getCornerLocation();
	    }
	    int[] onoff = new int[2];
	    onoff[0] = bt_onset;
	    onoff[1] = bt_offset;
	    return onoff;
	
	}
	
	/**
	 * Refines one lead's QRS bounds against straight baselines. The peak-criteria onset replaces
	 * eston when positive; its offset replaces estoff only when it is less than 20 ms before it,
	 * so any later value is taken. The onset search scans deviations from a line fitted just
	 * before the onset forward; the offset search scans raw samples backward from a window after
	 * the offset. Returns {onset, offset}.
	 */
	private int[] getBeatOnsetOffset(int[] beatdata,int eston,int estoff) 
	{
		int DELTA4  = MathFunctions.msToSamples(4,sample_rate_);
		int DELTA5  = MathFunctions.msToSamples(5,sample_rate_);
		int DELTA8  = MathFunctions.msToSamples(8,sample_rate_);
		int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
		int DELTA15 = MathFunctions.msToSamples(15,sample_rate_);
		int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
		int DELTA25 = MathFunctions.msToSamples(25,sample_rate_);
		int DELTA30 = MathFunctions.msToSamples(30,sample_rate_);
		int DELTA35 = MathFunctions.msToSamples(35,sample_rate_);
		int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);
		int DELTA50 = MathFunctions.msToSamples(50,sample_rate_);
		int DELTA70 = MathFunctions.msToSamples(70,sample_rate_);

		// Consecutive samples needed above the trigger threshold to declare a bound.
		int COUNT_THRESH = 3;
	
		int[] pkonoff = this.getBeatOnsetOffsetPeakCriteria(beatdata,eston,estoff);
		int onidx = eston;
		int offidx = estoff;
		if(pkonoff != null) {
			if(pkonoff[0] > 0) onidx = pkonoff[0];
			if(pkonoff[1] > 0) {
				if(estoff - pkonoff[1] < DELTA20) offidx = pkonoff[1];
			}
		}
		int starti = onidx-DELTA10;
		int stopi = onidx;
		// The baseline line is fitted from two short means about 10 ms apart, with slope per
		// sample. A slope steeper than 2 units per sample moves the fit to 15 to 5 ms before the
		// onset.
		float startv = MathFunctions.getMean(beatdata,starti-DELTA8,starti+DELTA4);
		float stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi);
		float ondelta = (stopv-startv)/DELTA10;
		if(Math.abs(ondelta) > 2) {
			starti = onidx-DELTA15;
			stopi = onidx-DELTA5;
			startv = MathFunctions.getMean(beatdata,starti-DELTA4,starti+DELTA4);
			stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi);
			ondelta = (stopv-startv)/DELTA10;
		}
		// Absolute distance from the extrapolated line over 70 ms from starti, with no bounds
		// check, so starti plus 70 ms must lie inside beatdata. Noise is the mean of the first 10
		// ms, at least 2.
		int[] segment = new int[DELTA70];
		for(int i=0;i<segment.length;i++) {
			segment[i] = (int)Math.abs(beatdata[starti+i]-startv);
			startv += ondelta;
		}
		int on_noisev = MathFunctions.getMean(segment,0,DELTA10);
		if(on_noisev < 2) on_noisev = 2;
	
		int count = 0;
		int bt_onset = onidx;
		// Onset is the first run of three samples above 3x noise, backed up while the samples stay
		// above 2x noise. Noise 4 triggers above 12 and backs up while above 8; with no such run,
		// the onset stays at onidx.
		for(int i=0;i<segment.length;i++) {
			if(segment[i] > 3*on_noisev) count++; else count=0;
			if(count >= COUNT_THRESH) {
				int idx = i;
				while(idx > 0 && segment[idx] > 2*on_noisev) idx--;
				bt_onset = starti + idx;
				break;
			} 
		}	
		
		// The offset baseline is fitted 20 to 50 ms after the offset. A slope over 4, or over 2,
		// per sample narrows the fit to 30–40 ms or 25–35 ms.
		starti = offidx+DELTA20;
		stopi = offidx+DELTA50;
		startv = MathFunctions.getMean(beatdata,starti,starti+DELTA8);
		stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi+DELTA4);
		float offdelta = (stopv-startv)/(stopi-starti+1);
		if(Math.abs(offdelta) > 4) {
			starti = offidx+DELTA30;
			stopi = offidx+DELTA40;
			startv = MathFunctions.getMean(beatdata,starti,starti+DELTA4);
			stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi+DELTA4);
			offdelta = (stopv-startv)/(stopi-starti+1);
		} else if(Math.abs(offdelta) > 2) {
			starti = offidx+DELTA25;
			stopi = offidx+DELTA35;
			startv = MathFunctions.getMean(beatdata,starti,starti+DELTA4);
			stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi+DELTA4);
			offdelta = (stopv-startv)/(stopi-starti+1);
		}
		// off_noisev averages signed residuals, not absolute ones, then floors the result at 2.
		// Samples below the line pull it down, possibly to the floor.
		int off_noisev = 0;
		float datapt = startv;
		for(int i=starti;i<stopi;i++) {
			off_noisev += Math.round(beatdata[i]-datapt);
			datapt += offdelta;
		}
		off_noisev = off_noisev/(stopi-starti);
		if(off_noisev < 2) off_noisev = 2;
		
		count = 0;
		int bt_offset = offidx;	
		datapt = stopv;
		// Scans backward from stopi to offidx, stepping the line value back one slope per sample;
		// only samples above the line count. After three in a row, it walks forward while still
		// above 2x noise and takes the sample before the first quiet one. Otherwise the offset
		// stays at offidx.
		for(int i=stopi;i>=offidx;i--) {
			if(beatdata[i]-datapt > 3*off_noisev) count++; else count=0;
			if(count >= COUNT_THRESH) {
				int idx = i;
				while(idx < stopi && beatdata[idx]-datapt > 2*off_noisev) {
					idx++;
					datapt += offdelta;
				}
				bt_offset = idx-1;
				break;
			} else {
				datapt -= offdelta;
			}
		}	
		int[] onoff = new int[2];
		onoff[0] = bt_onset;
		onoff[1] = bt_offset;
		return onoff;
	}
	
	/**
	 * Same onset search on the samples as getBeatOnsetOffset. The offset windows, baseline fit and
	 * backward scan run on an activity trace from get12DiffActivity instead of the raw lead;
	 * thresholds and window sizes are otherwise identical.
	 */
	private int[] getBeatOnsetOffset2(int[] beatdata,int eston,int estoff) 
	{
		int DELTA4  = MathFunctions.msToSamples(4,sample_rate_);
		int DELTA5  = MathFunctions.msToSamples(5,sample_rate_);
		int DELTA8  = MathFunctions.msToSamples(8,sample_rate_);
		int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
		int DELTA15 = MathFunctions.msToSamples(15,sample_rate_);
		int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
		int DELTA25 = MathFunctions.msToSamples(25,sample_rate_);
		int DELTA30 = MathFunctions.msToSamples(30,sample_rate_);
		int DELTA35 = MathFunctions.msToSamples(35,sample_rate_);
		int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);
		int DELTA50 = MathFunctions.msToSamples(50,sample_rate_);
		int DELTA70 = MathFunctions.msToSamples(70,sample_rate_);

		int COUNT_THRESH = 3;
	
		int[] pkonoff = this.getBeatOnsetOffsetPeakCriteria(beatdata,eston,estoff);
		int onidx = eston;
		int offidx = estoff;
		if(pkonoff != null) {
			if(pkonoff[0] > 0) onidx = pkonoff[0];
			if(pkonoff[1] > 0) {
				if(estoff - pkonoff[1] < DELTA20) offidx = pkonoff[1];
			}
		}
	
		// Computed after the peak-criteria step, so the trace is derived from the baseline-shifted
		// samples.
		int[] activity = com.ccsi.ecg.signalprocess.Algorithms.get12DiffActivity(
									beatdata,this.sample_rate_,this.resolution_);
		int starti = onidx-DELTA10;
		int stopi = onidx;
		float startv = MathFunctions.getMean(beatdata,starti-DELTA8,starti+DELTA4);
		float stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi);
		float ondelta = (stopv-startv)/DELTA10;
		if(Math.abs(ondelta) > 2) {
			starti = onidx-DELTA15;
			stopi = onidx-DELTA5;
			startv = MathFunctions.getMean(beatdata,starti-DELTA4,starti+DELTA4);
			stopv = MathFunctions.getMean(beatdata,stopi-DELTA4,stopi);
			ondelta = (stopv-startv)/DELTA10;
		}
		int[] segment = new int[DELTA70];
		for(int i=0;i<segment.length;i++) {
			segment[i] = (int)Math.abs(beatdata[starti+i]-startv);
			startv += ondelta;
		}
		int on_noisev = MathFunctions.getMean(segment,0,DELTA10);
		if(on_noisev < 2) on_noisev = 2;
	
		int count = 0;
		int bt_onset = onidx;
		for(int i=0;i<segment.length;i++) {
			if(segment[i] > 3*on_noisev) count++; else count=0;
			if(count >= COUNT_THRESH) {
				int idx = i;
				while(idx > 0 && segment[idx] > 2*on_noisev) idx--;
				bt_onset = starti + idx;
				break;
			} 
		}	
		
		starti = offidx+DELTA20;
		stopi = offidx+DELTA50;
		// From here the offset search reads activity; the onset search above still reads beatdata.
		startv = MathFunctions.getMean(activity,starti,starti+DELTA8);
		stopv = MathFunctions.getMean(activity,stopi-DELTA4,stopi+DELTA4);
		float offdelta = (stopv-startv)/(stopi-starti+1);
		if(Math.abs(offdelta) > 4) {
			starti = offidx+DELTA30;
			stopi = offidx+DELTA40;
			startv = MathFunctions.getMean(activity,starti,starti+DELTA4);
			stopv = MathFunctions.getMean(activity,stopi-DELTA4,stopi+DELTA4);
			offdelta = (stopv-startv)/(stopi-starti+1);
		} else if(Math.abs(offdelta) > 2) {
			starti = offidx+DELTA25;
			stopi = offidx+DELTA35;
			startv = MathFunctions.getMean(activity,starti,starti+DELTA4);
			stopv = MathFunctions.getMean(activity,stopi-DELTA4,stopi+DELTA4);
			offdelta = (stopv-startv)/(stopi-starti+1);
		}
		int off_noisev = 0;
		float datapt = startv;
		for(int i=starti;i<stopi;i++) {
			off_noisev += Math.round(activity[i]-datapt);
			datapt += offdelta;
		}
		off_noisev = off_noisev/(stopi-starti);
		if(off_noisev < 2) off_noisev = 2;
		
		count = 0;
		int bt_offset = offidx;	
		datapt = stopv;
		for(int i=stopi;i>=offidx;i--) {
			if(activity[i]-datapt > 3*off_noisev) count++; else count=0;
			if(count >= COUNT_THRESH) {
				int idx = i;
				while(idx < stopi && activity[idx]-datapt > 2*off_noisev) {
					idx++;
					datapt += offdelta;
				}
				bt_offset = idx-1;
				break;
			} else {
				datapt -= offdelta;
			}
		}	
		int[] onoff = new int[2];
		onoff[0] = bt_onset;
		onoff[1] = bt_offset;
		return onoff;
	}
	
	private List<String> getAxisLeads(double fp_theta,double tp_theta,double sp_theta) 
	{
		List<String> srchlds = new ArrayList<String>(3);
		   
		// frontal plane: select limb leads by the frontal axis angle
		if((fp_theta >= 300 && fp_theta <= 360) || (fp_theta >= 0 && fp_theta <= 60)||(fp_theta >= 120 && fp_theta <= 240)) {
			srchlds.add("I");
		}
		if(fp_theta >= 60 && fp_theta <= 180 || fp_theta >= 240 && fp_theta <= 360) {
			srchlds.add("III");
		}
		if((fp_theta >= 0 && fp_theta <= 120) || (fp_theta >= 180 && fp_theta <= 300)) {
			srchlds.add("II");
		}
		// transverse plane: select precordial leads in 22.5 degree sectors
		if((tp_theta >= 348.75 && tp_theta <= 360) || (tp_theta >= 0 && tp_theta <= 11.25)||(tp_theta >= 168.75 && tp_theta <= 191.25)) {
			srchlds.add("V6");
		}
		// Each precordial sector is [angle, angle+22.5] plus the same range shifted by 180, with
		// angle stepping from 11.25.
		double angle = 11.25;
		if((tp_theta >= angle && tp_theta <= (angle+22.5)) ||(tp_theta >= (angle+180) && tp_theta <= (angle+22.5+180))) {
			srchlds.add("V5");
		}	
		angle += 22.5;	
		if((tp_theta >= angle && tp_theta <= (angle+22.5)) ||(tp_theta >= (angle+180) && tp_theta <= (angle+22.5+180))) {
			srchlds.add("V4");
		}	
		angle += 22.5;	
		if((tp_theta >= angle && tp_theta <= (angle+22.5)) ||(tp_theta >= (angle+180) && tp_theta <= (angle+22.5+180))) {
			srchlds.add("V3");
		}	
		angle += 22.5;	
		if((tp_theta >= angle && tp_theta <= (angle+22.5)) ||(tp_theta >= (angle+180) && tp_theta <= (angle+22.5+180))) {
			srchlds.add("V2");
		}	
		angle += 22.5;	
		if((tp_theta >= angle && tp_theta <= (168.5)) ||(tp_theta >= (angle+180) && tp_theta <= (180+168.75))) {
			srchlds.add("V1");
		}	
		return srchlds;
	}

	/**
	 * Per-sample spatial magnitude sqrt(x²+y²+z²), rounded. x sets the length, so y and z must be
	 * at least as long; for example 3, 4, 0 gives 5.
	 */
	private int[] formVCG(int[] x,int[] y,int[] z) 
	{
		int[] vcgdata = new int[x.length];
		for(int i=0;i<x.length;i++) {
			double value = Math.sqrt((double)(x[i]*x[i])+(y[i]*y[i])+(z[i]*z[i]));
			vcgdata[i] = (int)Math.round(value);
		}
		return vcgdata;
	}
	
	private int checkLeadOnsets(Integer ldonset1,Integer  ldonset2,int onidx) 
	{
		// Returns the earlier of two onsets when both exist and both precede onidx; otherwise
		// returns onidx.
		if(ldonset1 != null && ldonset2 != null)
			if(ldonset1 < onidx && ldonset2 < onidx)
				if(ldonset1 < ldonset2) 
					return ldonset1;
				else
					return ldonset2;
			else
				return onidx;
		else
			return onidx;
	}
	
	/**
	 * Moves the onset to the earliest lead onset only when the group agrees within 20 ms and that
	 * onset is earlier by at most 30 ms; fewer than two entries change nothing. Example at 10 and
	 * 15 samples: onsets 90, 95, 98 with onidx 100 give 90. With 80 in place of 90, the spread of
	 * 18 exceeds 10, so 100 stays.
	 */
	private int checkLeadOnsets(List<Integer> ldonsets,int onidx) 
	{
		int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
		int DELTA30 = MathFunctions.msToSamples(30,sample_rate_);
		
		if(ldonsets.size() <= 1) return onidx;
		int early = ldonsets.get(0);
		int late = early;
		for(int i=1;i<ldonsets.size();i++) {
			int on = ldonsets.get(i);
			if(on < early) early = on;
			if(on > late) late = on;
		}
		if(late-early > DELTA20) return onidx;
		if(early < onidx) {
			if(onidx-early > DELTA30) return onidx;
			return early;
		} 
		return onidx;
	}
	
	private int checkLeadOffsets(Integer ldoffset1,Integer ldoffset2,int offidx,int qtc) 
	{
		// Needs both offsets, at least one at most qtc, and both after offidx. It then takes
		// offset 1 if it is the larger and below qtc, else offset 2 if below qtc, else keeps
		// offidx. Example with qtc 200 and offidx 180: 210 and 190 give 190; 195 and 190 give 195.
		if(ldoffset1 != null && ldoffset2 != null && (ldoffset1 <= qtc || ldoffset2 <= qtc))
			if(ldoffset1 > offidx && ldoffset2 > offidx) // valid
				if(ldoffset1 > ldoffset2 && ldoffset1 < qtc)  // take off 1
					return ldoffset1;
				else if(ldoffset2 < qtc)// take off 2
					return ldoffset2;
				else // leaving as is
					return offidx;
			else
				return offidx;
		else
			return offidx;
	}
	
	/**
	 * Moves the offset to the latest lead offset when the group agrees within 20 ms and that
	 * offset is later by at most 30 ms. early and late start at the first entry whatever its
	 * value; further entries count only when below qtc. Example at 10 and 15 samples: 150, 155,
	 * 158 with offidx 150 and qtc 300 give 158.
	 */
	private int checkLeadOffsets(List<Integer> ldoffsets,int offidx,int qtc) 
	{
		int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
		int DELTA30 = MathFunctions.msToSamples(30,sample_rate_);
		if(ldoffsets.size() <= 1) return offidx;
		int early = ldoffsets.get(0);
		int late = early;
		for(int i=0;i<ldoffsets.size();i++) {
			if(ldoffsets.get(i) < qtc) {
				int off = ldoffsets.get(i);
				if(off < early) early = off;
				if(off > late) late = off;
			}	
		}
		if(late-early > DELTA20) return offidx;
		if(late > offidx) {
			if(late-offidx > DELTA30) return offidx;
			return late;
		} 
		return offidx;
	}
	
	
	protected int[] getLeadX(Map<String,LeadBeat> lead_beats) 
	{
		// Axis preference orders: X prefers X, then I, V5 and V6. getActivityLead takes the first
		// acceptable beat in this order.
		String[] ids = 
			{"X", "I", "V5", "V6"};
		return this.getActivityLead(lead_beats,ids);
    }
	
	protected int[] getLeadY(Map<String,LeadBeat> lead_beats) 
	{
   		// Y axis order, tried first to last.
   		String[] ids = 
   		    {"Y", "aVF", "II", "III", "MCL1", "aVR", "aVL"};
   		return this.getActivityLead(lead_beats,ids);
    }
	
	protected int[] getLeadZ(Map<String,LeadBeat> lead_beats) 
	{
   		// Z axis order, tried first to last.
   		String[] ids = 
   		    {"Z", "V1", "V2", "V3", "V4", "V"};
   		return this.getActivityLead(lead_beats,ids);  	
    }
	
	/**
	 * Picks the first id whose beat has total QA above tqa_ or strength above strength_. Failing
	 * that, it takes the beat with the highest strictly positive strength, with earlier ids
	 * winning ties. Failing that, it returns an all-zero array as long as some beat's signal and
	 * counts a bad signal; an empty map gives null. Example: with tqa_ 0 and strength_ 50, a beat
	 * with QA 3 and strength 10 passes on QA alone.
	 */
	protected int[] getActivityLead(Map<String,LeadBeat> lead_beats,String[] select_ids)  
	{
		int[] signal = null;
		for(int i=0;i<select_ids.length;i++) {
			LeadBeat ld_beat = lead_beats.get(select_ids[i]);
			if(ld_beat != null) {
				if(ld_beat.getTotalQA() > this.getTotalQAThreshold() || 
				   ld_beat.getSignalStrength() > this.getStrengthThreshold()) {
				  	signal = ld_beat.getSignal();
				  	break;
				}
			}
		}
		if(signal == null) {
			int last_strength = 0;
			for(String ld : select_ids) {
				LeadBeat ld_beat = lead_beats.get(ld);
				if(ld_beat != null && ld_beat.getSignalStrength() > last_strength) {
					signal = ld_beat.getSignal();
					last_strength = ld_beat.getSignalStrength();
				}
			}
			if(signal == null) {
				// fall back to a flat signal as long as any lead
				for(LeadBeat b : lead_beats.values()) {
					// Only the length is taken, from whichever beat HashMap iteration yields
					// first; the loop stops after one beat.
					signal = new int[b.getSignal().length];
					this.incBadSignalCount();
					break;
				}
			}
		}
		return signal;
	}
}
