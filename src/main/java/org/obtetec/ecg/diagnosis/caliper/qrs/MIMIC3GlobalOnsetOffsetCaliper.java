/*
 * Finds the QRS, T and P onset and offset sample indices of a representative beat and returns them
 * as QrstFeature entries in sample units. execute picks the input from the dataset. A whole ECG
 * goes through getGlobalOnsetOffset, which collects the first family portrait of each usable lead
 * into LeadBeat objects, may load a VCGMAG portrait into vcgdata_, stores the sample rate and adds
 * MEAN RR, then hands over to globalOnsetOffset. globalOnsetOffset takes rough QRS bounds from a
 * vector magnitude, refines them lead by lead, then bounds T and P on a filtered magnitude.
 * getOnsetOffset is a second, corner-voting search on one lead and an activity curve, and
 * localOnsetOffset reuses it to derive per-lead values. Every millisecond window is converted with
 * the shared sample_rate_, so it must hold the rate of the data being searched.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MIMIC3GlobalOnsetOffsetCaliper extends Caliper implements IAlgorithmObject, IAlgorithmServicesConstants 
{
    /**
     * Match level that the fragment match in getOnsetOffset must exceed before its offset is used
     * to end the T-wave search.
     */
    public static final int MIN_QRSMATCH =75;
	/**
	 * sample_rate_ drives every ms-to-sample delta in getOnsetOffset and globalOnsetOffset. The
	 * ECG path stores the lead rate it reads here.
	 */
	protected int sample_rate_ =500;			
	/**
	 * Passed to get12DiffActivity and divided into 100 to get ONE_MM in
	 * getBeatOnsetOffsetPeakCriteria. The default 5 gives ONE_MM 20, HALF_MM 10 and QUARTER_MM 5.
	 * It must not be zero.
	 */
	protected int resolution_ =5;
	/**
	 * Order in which getGlobalOnsetOffset looks leads up in the ECG. setECGLeads replaces it.
	 */
	protected String lead_ids_[]={"I","II","III","aVR","aVL","aVF","V1","V2","V3","V4","V5","V6","X","Y","Z","MCL1","V"};
	/**
	 * Counts the times getActivityLead found no usable lead and returned an all-zero signal
	 * instead.
	 */
	protected int bad_xyz_count_ =0;
	/**
	 * getActivityLead takes a lead whose total QA exceeds this value, or whose strength exceeds
	 * strength_.
	 */
	protected int tqa_ =0;
	protected int strength_ =50;
	/**
	 * globalOnsetOffset converts this to ACTDELTA. At 500 Hz, 120 ms is 60 samples. It bounds the
	 * baseline window, the re-fiducial search and the VCG walks around the fiducial.
	 */
	protected int act_search_delta_ =120;	// millisecond offset
	
	/**
	 * Vector magnitude used by globalOnsetOffset. When it is null, globalOnsetOffset builds it
	 * from the lead beats with formVCG. getGlobalOnsetOffset fills it from a VCGMAG portrait when
	 * one exists. The signal-only execute clears it.
	 */
	protected int vcgdata_[] =null;
	
	/**
	 * Registers the measurements this caliper reads and the ones it writes in the lists the
	 * Caliper base keeps.
	 */
	public MIMIC3GlobalOnsetOffsetCaliper()
	{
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
	}
	
	/**
	 * Copies the names into a new array. A null or empty list keeps the current lead order.
	 */
	public void setECGLeads(List<String> lids)
	{
		if(lids==null || lids.size() == 0) return;
		
		lead_ids_ = new String[lids.size()];
		for(int i=0;i<lids.size();i++) lead_ids_[i] = lids.get(i);
	}
	
	/**
	 * Keeps the caller's array itself, so later changes the caller makes to its elements show up
	 * here. A null or empty array is ignored.
	 */
	public void setECGLeads(String lids[])
	{
		if(lids==null || lids.length == 0) return;
		
		lead_ids_ = lids;
	}
	
	// set resolution
	public void setResolution(int r)
	{
		resolution_ =r;
	}
	
	// get resolution
	public int getResolution()
	{
		return(resolution_);
	}
	
	// set samplerate
	public void setSamplerate(int s)
	{
		// getGlobalOnsetOffset and the signal-only execute overwrite this with the rate of the
		// data they read.
		sample_rate_ =s;
	}
	
	// get samplerate
	public int getSamplerate()
	{
		return(sample_rate_);
	}

	/**
	 * Read through getTotalQAThreshold by getActivityLead.
	 */
	public void setTotalQAThreshold(int t)
	{
		tqa_ =t;
	}
	
	public int getTotalQAThreshold()
	{
		return(tqa_);
	}

	
	public void setStrengthThreshold(int t)
	{
		strength_ =t;
	}
	
	public int getStrengthThreshold()
	{
		return(strength_);
	}
	
	protected void resetBadSignalCount()
	{
		bad_xyz_count_ =0;
		
		return;
	}
	/**
	 * Called by getActivityLead when it has to fall back to a zero signal.
	 */
	protected void incBadSignalCount()
	{
		bad_xyz_count_++;
		
		return;
	}
	protected int getBadSignalCount()
	{
		return(bad_xyz_count_);
	}
	
	/**
	 * Tries the inputs in this order: a whole ECG, then a single lead, then a raw signal. Any
	 * exception on the ECG path is rethrown as IllegalArgumentException. The lead and signal paths
	 * report their own errors by returning null.
	 */
	public IQrstFeatureList execute(IAlgorithmDataset dataset, IQrstFeatureList measurements)throws IllegalArgumentException
	{
		if(dataset == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::execute - null patient dataset");
		
		if(measurements == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::execute - null ECG measurements");
		
		// Works on a fresh list that holds the caller's features, so the MEAN RR that
		// getGlobalOnsetOffset appends goes into this list and not into the caller's list object.
		IQrstFeatureList initmmx = new QrstFeatureList();
		initmmx.add(measurements);
		
		IPatientEcg ecg = dataset.getECG("service.data.type.ecg");
		try
		{
			// When an ECG is present its result is returned as it is, null included, and the lead
			// and signal lookups never run.
			if(ecg != null) return(getGlobalOnsetOffset(ecg,initmmx));
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::execute - error processing ECG "+e.toString());
		}
		
		IEcgLead lead = dataset.getECGLead("service.data.type.lead");
		
		// The lead is passed as a signal under its own label, with the default QA of 0 and
		// strength of 50.
		if(lead != null) return(execute(lead,lead.getLeadLabel(),initmmx));
		
		IEcgSignal signal = dataset.getECGSignal("service.data.type.signal");
		
		// The id is only a key in the lead_beats map. globalOnsetOffset looks leads up by fixed
		// names, so "XX" skips the per-lead refinement and keeps the VCG-derived bounds with the
		// single-lead corner refinement.
		if(signal != null) return(execute(signal,"XX",initmmx));
		
		throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::execute - null ECG data");
	}
	
	public IQrstFeatureList getGlobalOnsetOffset(IPatientEcg ecg, IQrstFeatureList measurements)throws ECGDataNotAvailableException, InsufficientDataException
	{
		Map<String,LeadBeat> lead_beats = new HashMap<String,LeadBeat>();
		
		// Each lead read replaces this value, so without a VCGMAG lead the rate of the last lead
		// read is stored in sample_rate_.
		int samplerate =ecg.getSampleRate();
		for(int i=0;i < lead_ids_.length;i++)
		{
		    try
		    {
		        IEcgLead lead = ecg.getLead(lead_ids_[i]);
		        samplerate = lead.getSampleRate();
		        
		        IEcgQA leadqa = lead.getLeadQA();

		        if(lead == null) continue;
		        
		        // Is the leadqa is null or there is no signal in the lead - skip the lead
		        if(leadqa == null || !(leadqa.getTotalQA() > 0.0 || leadqa.getSignalStrength() > 0.0)) 
		        {
					System.out.println("MIMIC3GlobalOnsetOffsetCaliper::execute - Rejecting lead "+lead_ids_[i]+" no signal");
		        	continue;
		        }
		        
		        try
		        {
			        IFamilyAlbum album = lead.getAlbum();
			        // get the first portrait
			        IFamilyPortrait portrait = album.firstPortrait();
			        if(portrait != null)
			        {
			        	// Only the first portrait of each lead is used. Its QA and strength travel
			        	// with it so that getActivityLead can apply its thresholds.
			        	LeadBeat lead_beat = new LeadBeat(lead_ids_[i],portrait.getSignalData(),leadqa.getTotalQA(),leadqa.getSignalStrength());
			        	lead_beats.put(lead_ids_[i], lead_beat);
			        }
		        }
		        catch(Exception lderr)
		        {
		        	// A failure on one lead is printed and skipped, so the other leads are still
		        	// collected.
		        	lderr.printStackTrace(System.out);
					System.out.println("MIMIC3GlobalOnsetOffsetCaliper::execute - Error getting lead "+lead_ids_[i]);
		        }
		    }
		    catch(Exception leaderr)
		    {
		    	System.out.println("Error obtaining lead "+lead_ids_[i]);
		    }
		}
		
		// Cleared first so that a magnitude from an earlier ECG is never reused. It is then set
		// only when VCGMAG exists and has a portrait.
		vcgdata_ =null;
		if(ecg.getLead("VCGMAG") != null && ecg.getLead("VCGMAG").getAlbum() != null && ecg.getLead("VCGMAG").getAlbum().firstPortrait() != null)
		{
			samplerate = ecg.getLead("VCGMAG").getSampleRate();
			vcgdata_ = ecg.getLead("VCGMAG").getAlbum().firstPortrait().getSignalData();
		}
		// Stored before globalOnsetOffset runs, because every ms-to-sample delta there reads
		// sample_rate_.
		sample_rate_ =samplerate;
		
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::execute - leads "+lead_beats.keySet());
		IBeatAnnotationList annot = ecg.getBeatAnnotations();
		// Prefers the normal-beat RR series and falls back to all RR intervals. When both are
		// null, no MEAN RR is added here, and globalOnsetOffset then needs one already present in
		// the list.
		int rrints[] = annot.getNormalRRSeries();
		if(rrints == null) rrints = annot.getRRIntervals();
		if(rrints != null)
		{
			// Averaged with Algorithms.AtmAverage using the argument 40, and stored in samples.
			int mean_rr = Algorithms.AtmAverage(rrints, 40);
			IQrstFeature feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","MEAN RR",mean_rr);
			feat.setUnits("samples");
			measurements.add(feat);
		}

		return(globalOnsetOffset(lead_beats, measurements));
	}
	
	/**
	 * There is no ECG input here, so after the null check the list is returned unchanged.
	 */
	public IQrstFeatureList execute(IQrstFeatureList measurements)throws IllegalArgumentException
	{
		if(measurements == null) throw new IllegalArgumentException("GlobalOnsetOffset::execute - Error - requires ECG data to execute");
		
		return(measurements);
	}
	
	/**
	 * Uses the default thresholds: total QA 0 and strength 50.
	 */
	public IQrstFeatureList execute(IEcgSignal ecg, String id, IQrstFeatureList measurements)throws IllegalArgumentException
	{
		return(execute(ecg,id,measurements,0,50));
	}
	
	/**
	 * Measures one signal as a one-lead beat set. vcgdata_ is cleared so that formVCG builds the
	 * magnitude as the absolute value of this signal. Any exception is printed and turns into a
	 * null result.
	 */
	public IQrstFeatureList execute(IEcgSignal ecg, String id, IQrstFeatureList measurements, double tqa, double strength)throws IllegalArgumentException
	{
		if(ecg == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::execute - null ECG data");
		
		try
		{
			sample_rate_ =ecg.getSampleRate();
			vcgdata_ =null;
		
			Map<String,LeadBeat> lead_beats = new HashMap<String,LeadBeat>();
				
			// LeadBeat takes integer QA and strength, so the doubles are rounded.
			LeadBeat lead_beat = new LeadBeat(id,ecg.getSignalData(),(int)Math.round(tqa),(int)Math.round(strength));
			lead_beats.put(id, lead_beat);
			
			return(globalOnsetOffset(lead_beats, measurements));
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			System.out.println("Error in measuring global onset/offset");
			
			return(null);
		}
	}

	/**
	 * True when the pre/post average stays within 10% of the mean while the preceding interval is
	 * short and the following one long. For example, mean 200, pre 170, post 230 gives a cycle of
	 * 200, inside 180..220, with 170 <= 180 and 230 > 200, so the result is true.
	 */
	private boolean isPVCCandidate(int pre_rr, int mean_rr, int post_rr)
	{
		int beat_cycle = (pre_rr + post_rr)/2;
		// Put a limit on exclusion regions         
		if(beat_cycle > 0.90*mean_rr && beat_cycle < 1.10*mean_rr && pre_rr <= 0.90*mean_rr && post_rr > mean_rr) return(true);
		
		return(false);
	}
	
	// Identify a possible compensatory pause - pre-rr is longer post_rr is shorter and the mean rr is normal 
	private boolean isCompensatoryCandidate(int pre_rr, int mean_rr, int post_rr)
	{
		int beat_cycle = (pre_rr + post_rr)/2;
		// Put a limit on exclusion regions         
		if(beat_cycle > 0.90*mean_rr && beat_cycle < 1.10*mean_rr && pre_rr > mean_rr && post_rr < 0.90*mean_rr) return(true);
		
		return(false);
	}

	/**
	 * Uses the VCGMAG samples both as the lead and as the activity curve.
	 */
	public IQrstFeatureList vcgOnsetOffset(IPatientEcg ecg,IQrstFeatureList measurements)throws IllegalArgumentException
	{
		return(getOnsetOffset(ecg,"VCGMAG",measurements));
	}
	
	/**
	 * Builds a search signal from the listed leads and an activity curve from VCGMAG, then calls
	 * getOnsetOffset. One lead uses its own samples; several leads use the per-sample largest
	 * baseline-removed magnitude. Every IllegalArgumentException thrown inside the try, including
	 * the one for an empty list, lands in the catch, so failures return null rather than throw. A
	 * null list fails at the first get and also returns null.
	 */
	public IQrstFeatureList vcgOnsetOffset(IPatientEcg ecg,List<String> lead_ids,IQrstFeatureList measurements)throws IllegalArgumentException
	{
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - leads "+lead_ids);
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - leads "+lead_ids);
    	
    	int signal[]=null;
    	
	    try
	    {
	    	// Rate and resolution come from the first listed lead, while getOnsetOffset converts
	    	// its own windows with sample_rate_.
	    	int samplerate =ecg.getLead(lead_ids.get(0)).getSampleRate();
			int resolution =ecg.getLead(lead_ids.get(0)).getResolution();
			
	    	IQrstFeature feat = null;
	    	measurements.list();
	    	
	    	feat = measurements.get("GLOBAL FIDUCIAL");
	    	if(feat == null)
	    	{
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - null fiducial");
	    		
	    		throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - null fiducial");
	    	}
	    	int fiducial = feat.intValue();
	    	
	    	feat = measurements.get("MEAN RR");
	    	if(feat == null)
	    	{
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - null mean rr");

	    		throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - null mean rr");
	    	}
	    	int mean_rr = feat.intValue();
	    	
	    	if(mean_rr == 0) 
	    	{
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - mean rr = 0");

	    		throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - mean rr = 0");
	    	}
	    	
	        if(lead_ids == null || lead_ids.size() == 0)
	        {
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - No leads");

	            throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - No valid ECG leads to use");
	        }
	        
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - ck 1 ecg leads "+String.valueOf(ecg.getLeadIds()));

	        if(ecg.getLead(lead_ids.get(0)) == null)
	        {
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - null lead "+lead_ids.get(0));
	        }
	        
			int DELTA20 = MathFunctions.msToSamples(20,samplerate);
			int DELTA60 = MathFunctions.msToSamples(60,samplerate);
			int DELTA80 = MathFunctions.msToSamples(80,samplerate);
			
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - ck 2");

						
			// Used here only to test the baseline window against the signal length.
			int mean_qt = Algorithms.qtinterval(mean_rr, samplerate);
			
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - get first lead ");

			IFamilyAlbum album = ecg.getLead(lead_ids.get(0)).getAlbum();
			IFamilyPortrait portrait = album.firstPortrait();
			signal = portrait.getSignalData();
	        if(lead_ids.size() == 1)
	        {
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - single lead ECG - use vector mag");

	        	// Adjust the activity curve
        		int activity[] = com.ccsi.ecg.signalprocess.Algorithms.getActivity(ecg.getLead("VCGMAG").getAlbum().firstPortrait().getSignalData(),samplerate,resolution,DELTA60/2);

        		// Now find a maximum VCG mag in a fiducial delta around the global fiducial and force the activity to share the same max
            	int mean_vcg_peak = MathFunctions.getAbsMax(signal, fiducial-DELTA20, fiducial+DELTA20)[0];
            	// Rescales the activity so that its peak within ±20 ms of the fiducial equals the
            	// signal's peak there. For example, a signal peak of 800 and an activity peak of
            	// 200 multiply every activity sample by 4. Multiplying before dividing keeps
            	// integer precision.
            	int mean_act_peak = MathFunctions.getAbsMax(activity, fiducial-DELTA20, fiducial+DELTA20)[0];
        		for(int i=0;i < activity.length;i++) activity[i] = (mean_vcg_peak*activity[i])/mean_act_peak;
        		
        		return(getOnsetOffset(signal,activity,measurements));
	        }
		
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - multi lead ECG");

			// Baseline window of 60 ms ending 80 ms before the fiducial. At 500 Hz with the
			// fiducial at 300, this is 230..260.
			int stopi = fiducial - DELTA80;
			if((stopi+mean_qt) > signal.length) stopi = fiducial - DELTA80;
			int starti = stopi - DELTA60;
			
			// Sized from the first lead. Each element ends as the largest absolute deviation from
			// its own median baseline across all the leads.
			int combined_lead[] = new int[signal.length];
			
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - iso start "+starti+" to "+stopi);
			
			for(String id : lead_ids)
			{
				signal = ecg.getLead(id).getAlbum().firstPortrait().getSignalData();
				// Each lead gets its own baseline from the same window, so leads with different
				// offsets become comparable before the maximum is taken.
				int isov = MathFunctions.getMedian(signal,starti,stopi);
				
				System.out.println("Lead iso ["+id+"] iso "+isov);

				for(int i=0;i < signal.length;i++) 
					if(Math.abs(signal[i]-isov) > combined_lead[i])
					{
						combined_lead[i] = Math.abs(signal[i]-isov);
					}
			}
			
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - get activity");

    		// Debug dump of the combined lead, one value per line.
    		for(int v: combined_lead)
    			System.out.println("COMBLEAD|"+v);
    		
    		// The activity curve comes from VCGMAG even in the multi-lead case. Only its scale
    		// follows the combined lead.
    		int activity[] = com.ccsi.ecg.signalprocess.Algorithms.getActivity(ecg.getLead("VCGMAG").getAlbum().firstPortrait().getSignalData(),samplerate,resolution,DELTA60/2);

        	int mean_vcg_peak = MathFunctions.getAbsMax(combined_lead, fiducial-DELTA20, fiducial+DELTA20)[0];
        	int mean_act_peak = MathFunctions.getAbsMax(activity, fiducial-DELTA20, fiducial+DELTA20)[0];
			
    		// Same peak matching as in the single-lead case, but against the combined lead.
    		for(int i=0;i < activity.length;i++) activity[i] = (mean_vcg_peak*activity[i])/mean_act_peak;
			
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::vcgOnsetOffset - got activity ["+activity.length+"] call onset offsets "+" - mean vcg peak "+mean_vcg_peak+" mean act peak "+mean_act_peak);
			
        	return(getOnsetOffset(combined_lead,activity,measurements));
	    }
	    catch(Exception err)
	    {
	        err.printStackTrace(); 
	    }
	    
	    return(null);
	}
		
	/**
	 * Searches one lead against its own activity curve. getActivity uses the lead's rate and
	 * resolution, while DELTA60 uses sample_rate_. Any failure, including a missing lead, is
	 * printed and returns null.
	 */
	public IQrstFeatureList leadOnsetOffset(IPatientEcg ecg, String lead_id, IQrstFeatureList measurements)throws IllegalArgumentException
	{
		int leaddata[] = null;
		
		try
		{
			if(ecg.getLead(lead_id) != null && ecg.getLead(lead_id).getAlbum() != null && ecg.getLead(lead_id).getAlbum().firstPortrait() != null)
				leaddata = ecg.getLead(lead_id).getAlbum().firstPortrait().getSignalData();
			
			if(leaddata == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::leadOnsetOffset - null ECG data for lead "+lead_id);

	    	int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);

    		int activity[] = com.ccsi.ecg.signalprocess.Algorithms.getActivity(leaddata,ecg.getLead(lead_id).getSampleRate(),ecg.getLead(lead_id).getResolution(),DELTA60/2);

    		return(getOnsetOffset(leaddata,activity,measurements));
		}
		catch(Exception err)
		{
			err.printStackTrace();
			
			return(null);
		}
	}
	
	/**
	 * Uses the lead's raw samples as the activity curve too, so no smoothing is applied.
	 */
	public IQrstFeatureList getOnsetOffset(IPatientEcg ecg, String lead_id, IQrstFeatureList measurements)throws IllegalArgumentException
	{
		int leaddata[] = null;
		
		try
		{
			if(ecg.getLead(lead_id) != null && ecg.getLead(lead_id).getAlbum() != null && ecg.getLead(lead_id).getAlbum().firstPortrait() != null)
				leaddata = ecg.getLead(lead_id).getAlbum().firstPortrait().getSignalData();
			
			if(leaddata == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null ECG data for lead "+lead_id);

    		return(getOnsetOffset(leaddata,leaddata,measurements));
		}
		catch(Exception err)
		{
			err.printStackTrace();
			
			return(null);
		}
	}
	
	/**
	 * Requires GLOBAL FIDUCIAL, a non-zero MEAN RR, MEAN PREV RR and MEAN POST RR, and copies them
	 * into a new list. The QRS onset and offset are each voted from six corner candidates. The T
	 * window is then bounded after the QRS, and the P onset is found by matching the T shape
	 * before the QRS. activitydata must be no longer than leaddata. The caller's list is not
	 * modified.
	 */
	public IQrstFeatureList getOnsetOffset(int leaddata[], int activitydata[], IQrstFeatureList measurements)throws IllegalArgumentException
	{
		if(leaddata == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null lead data");
		
		if(activitydata == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null VCG Magnitude data");
		
    	IQrstFeatureList new_mmx = new QrstFeatureList();
    	IQrstFeature feat = null;
    	
		// Get the measurements
    	feat = measurements.get("GLOBAL FIDUCIAL");
    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null fiducial");
    	int fiducial = feat.intValue();
    	new_mmx.add(feat);
    	
    	feat = measurements.get("MEAN RR");
    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null mean rr");
    	int mean_rr = feat.intValue();
    	
    	if(mean_rr == 0) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - mean rr = 0");
    	new_mmx.add(feat);
    	
    	feat = measurements.get("MEAN PREV RR");
    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null prev mean rr");
    	// The prev and post RR values are only checked and passed through; nothing below reads
    	// them.
    	new_mmx.add(feat);

    	feat = measurements.get("MEAN POST RR");
    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - null post mean rr");
    	new_mmx.add(feat);

    	// Precompute search deltas
    	int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
    	int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
    	int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);
    	int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);
    	int DELTA80 = MathFunctions.msToSamples(80,sample_rate_);
    	int DELTA100= MathFunctions.msToSamples(100,sample_rate_);
    	int DELTA120= MathFunctions.msToSamples(120,sample_rate_);
    	int DELTA200= MathFunctions.msToSamples(200,sample_rate_);
    	
    	// Fixed amplitude limits in signal units named half and one millimetre. Unlike ONE_MM in
    	// getBeatOnsetOffsetPeakCriteria, they do not follow resolution_.
    	int MM05    = 50;
    	int MM1     = 100;
    	
    	int mean_qt = Algorithms.qtinterval(mean_rr,sample_rate_);
    	int mean_qtc = Algorithms.qtcF(mean_qt,mean_rr,sample_rate_);
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - Mean QT "+mean_qt+" mean_qtc "+mean_qtc);

    	// The baseline window starts 80 ms before the fiducial, clamped to the first sample.
    	int starti = fiducial-DELTA80;
    	if(starti < 0 ) starti = 0;
    	
    	int isov = MathFunctions.getMedian(activitydata, starti, starti+DELTA40);
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - removed activity isoelectric "+isov);

    	// Lead baseline is the median over 60 ms starting at starti, which ends 20 ms before the
    	// fiducial.
    	isov = MathFunctions.getMedian(leaddata, starti, starti+DELTA60);

		// abslead is the rectified, baseline-free lead. sqractivity starts as a copy of the
		// activity and is flattened across the QRS below.
		int abslead[] = new int[leaddata.length];
		int sqractivity[] = new int[leaddata.length];
		
    	// Remove isoelectric of 1st beat
    	for(int i=0;i < activitydata.length;i++)
    	{
    		abslead[i] = Math.abs(leaddata[i]-isov);
    		sqractivity[i] = activitydata[i];
    	}

		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - removed lead isoelectric "+isov);
    	
    	// getMax returns the value in [0] and the offset from the window start in [1], which is
    	// why the index below adds fiducial-DELTA40.
    	int qrspeak[] = MathFunctions.getMax(activitydata, fiducial-DELTA40, fiducial+DELTA40);
    	
    	int qrspeak_idx = fiducial - DELTA40 + qrspeak[1];
    	
    	// Walk left - correct the activity
    	int left_corner = qrspeak_idx;
    	for(int i=qrspeak_idx;i > fiducial-DELTA100;i--)
    		if(4*MathFunctions.getMax(activitydata, i-DELTA40, i)[0] > qrspeak[0])
    		{
    			sqractivity[i] = qrspeak[0];
    			left_corner = i;
    		}
    	else
    		break;
    	// Walk right - correct the activity
    	int right_corner = qrspeak_idx;
    	// Mirror of the left walk, using the 40 ms window ahead of each sample and stopping 100 ms
    	// after the fiducial.
    	for(int i=qrspeak_idx;i < fiducial+DELTA100;i++)
    		if(4*MathFunctions.getMax(activitydata, i, i+DELTA40)[0] > qrspeak[0])
    		{
    			sqractivity[i] = qrspeak[0];
    			right_corner = i;
    		}
    	else
    		break;
    	
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - sqr search pk at "+qrspeak_idx+" value "+qrspeak[0]+" left at "+left_corner+" right at "+right_corner);

    	/*
    	 * Use corners around the maximum activity on either side of the QRS complex to estimate the onset/offset
    	 * 1) Remove isoelectric in the activity curve and the lead signal and find a corner to achieve an onset/offset estimate
    	 * 2) Create a region around the CORNER, square to emphasize the region - find a second corner in that region that is the rough estimate for the onset/offset
    	 * 3) Fill in the missing contour to the left and outside the rough estimate, then find it's corner and use that as a refindment in an estiamte for the onset
		 * 3a) - refind the corner by filling gaps from inside - add from inside missing contour and find corner as a refinment in estiamte for the onset
    	 * 4) Remove the isoelectric for the entire contour in the corner selected, refind corner and use as a final refinment in the estiamte for the onset/offset
    	 */
    	/// Do the isoelectric removal and search corners method
    	int candidates[] = new int[6];
    	{
    		// Search left side
    		// Corrected activity
    		candidates[0] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(sqractivity, left_corner - DELTA60, left_corner-1);
    		// Original VCG activity 
    		candidates[1] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(activitydata, left_corner - DELTA60, left_corner-1);
    		// Search missing contour
    		DataSegment segment = new DataSegment(sqractivity,left_corner - DELTA60,left_corner-1,"LEFT");
    		// getCornerLocation is relative to the segment start, so the window start is added
    		// back.
    		segment.fillLeftGaps();
    		segment.fillLeftGaps();
    		candidates[2] = left_corner - DELTA60 + segment.getCornerLocation();
    		
    		// New search leads
    		candidates[3] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(abslead, left_corner - DELTA60, fiducial-DELTA20);
    		candidates[4] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(leaddata, left_corner - DELTA60, fiducial-DELTA20);
    		segment = new DataSegment(abslead,left_corner - DELTA60,fiducial-DELTA20,"LEFT");
    		segment.fillLeftGaps();
    		segment.fillLeftGaps();
    		candidates[5] = left_corner - DELTA60 + segment.getCornerLocation();
    	}

		// Spread of the six onset candidates in samples. It decides the first override below.
		double cstddev = MathFunctions.getStandardDeviation(candidates);
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - multi search qrs onset mean "+MathFunctions.getMean(candidates)+" std "+cstddev);
		System.out.println("...candidate onsets "+candidates[0]+","+candidates[1]+","+candidates[2]+","+candidates[3]+","+candidates[4]+","+candidates[5]);

    	// The median is the default, so a single wild candidate does not move the onset.
    	int qrs_onset = MathFunctions.getMedian(candidates);
    	
    	// sig_onset averages the two lead-based corners. isopeak checks the lead in the 40 ms
    	// before it, and actisopeak checks the flattened activity 80 to 40 ms before left_corner.
    	int sig_onset = (candidates[3]+candidates[4])/2;
    	int isopeak[] = MathFunctions.getAbsMax(abslead, sig_onset-DELTA40, sig_onset-1);
    	int actisopeak[] = MathFunctions.getAbsMax(sqractivity, left_corner - DELTA80, left_corner-DELTA40);
		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - multi search qrs onset - signal est "+sig_onset+" iso max "+isopeak[0]+" actiso max "+actisopeak[0]);

    	// Uses the lead average when the two lead corners agree within 10 ms, the lead is quiet
    	// before them and the candidates are spread by more than 20 ms. For example, at 500 Hz,
    	// corners 200 and 203 with isopeak 30 and a spread of 12 give 201. Otherwise, a noisy lead
    	// with quiet activity takes the mean of all six candidates.
    	if(Math.abs(candidates[3]-candidates[4]) < DELTA10 && isopeak[0] < MM05 && cstddev > DELTA20) qrs_onset = (candidates[3]+candidates[4])/2; 
    	else if(isopeak[0] > MM1 && actisopeak[0] < MM05) qrs_onset = MathFunctions.getMean(candidates);
    	
    	// Search right side
    	// Corrected activity
		candidates[0] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(sqractivity, right_corner + 1, right_corner + DELTA60);
    	// Original VCG activity 
    	candidates[1] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(activitydata, right_corner + 1, right_corner + DELTA60);
    	// Search missing contour
    	DataSegment segment = new DataSegment(sqractivity,right_corner + 1,right_corner + DELTA60,"RIGHT");
		// The offset reuses the candidate array with mirrored windows: 60 ms after right_corner,
		// and from 20 ms after the fiducial for the lead-based candidates.
		segment.fillRightGaps();
		segment.fillRightGaps();
		candidates[2] = right_corner + 1 + segment.getCornerLocation();
		
		// New search leads
		candidates[3] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(abslead,  fiducial+DELTA20, right_corner + DELTA60);
		candidates[4] = com.ccsi.ecg.signalprocess.Algorithms.localCorner(leaddata, fiducial+DELTA20, right_corner + DELTA60);
		segment = new DataSegment(abslead,fiducial+DELTA20,right_corner + DELTA60,"RIGHT");
    	segment.fillRightGaps();
		segment.fillRightGaps();
		// The offset is relative to the segment start, fiducial+DELTA20.
		candidates[5] = fiducial+DELTA20 + segment.getCornerLocation();

		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - multi search qrs offset mean "+MathFunctions.getMean(candidates)+" std "+MathFunctions.getStandardDeviation(candidates));
		System.out.println("...candidate offsets "+candidates[0]+","+candidates[1]+","+candidates[2]+","+candidates[3]+","+candidates[4]+","+candidates[5]);
    	
    	// Median by default. When the spread exceeds 20 ms (10 samples at 500 Hz), the mean is
    	// used instead, so outliers pull the offset.
    	int qrs_offset = MathFunctions.getMedian(candidates);
    	
    	cstddev = MathFunctions.getStandardDeviation(candidates);
    	if(cstddev > DELTA20) qrs_offset = MathFunctions.getMean(candidates);

		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - multi search qrs onset "+qrs_onset+" offset "+qrs_offset);
		
		// Debug dump of activity, flattened activity, lead and rectified lead, one line per
		// sample.
		for(int i=0;i < activitydata.length;i++)
			System.out.println("QRSACT["+i+"] "+activitydata[i]+" "+sqractivity[i]+" "+leaddata[i]+" "+abslead[i]);
		
    	// The QRS bounds are stored before the T search, which depends on both of them.
    	feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL QRSONSET",qrs_onset);
    	feat.setUnits("samples");
    	
    	new_mmx.add(feat);
    	
    	feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL QRSOFFSET",qrs_offset);
    	feat.setUnits("samples");
    	
    	new_mmx.add(feat); 
    	
    	new_mmx.list();
    	
    	// T-wave
    	
    	System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - *** start T-wave detection ****");
		
		// Fragment of the QRS complex around its onset
    	starti = qrs_onset - DELTA40;
    	// An 80 ms rectified-lead fragment centred on the onset; at 500 Hz that is 41 samples.
    	// qrs_onset must be at least 40 ms into the data for the copy to stay in range.
    	int stopi = qrs_onset + DELTA40;
    	int qrs_frag[] = new int[stopi - starti + 1];
    	for(int i=starti;i <= stopi;i++) qrs_frag[i-starti] = abslead[i];
		
        starti = qrs_offset + DELTA80;
        // Debug dump of the lead and activity.
        for(int n=0;n < leaddata.length;n++)
        	System.out.println("SIGNAL,"+leaddata[n]+","+activitydata[n]);
        // Default end of the T search, 40 ms short of the mean QT after the QRS offset. The search
        // for the next beat starts from here.
        stopi = qrs_offset + mean_qt - DELTA40;
        
		// The fragment search runs only when a whole fragment fits after stopi.
		if(stopi < abslead.length - 1 - qrs_frag.length)
		{
    		IEcgMatchInfo match = com.ccsi.math.Algorithms.AODAlignBeat(qrs_frag, abslead,stopi);
   			if(match != null) System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - fragment search offset "+match.getMatchOffset()+" level "+match.getMatchLevel());
   			
    		// The match is accepted only inside the data and above MIN_QRSMATCH. Then the T search
    		// ends 80 ms before the matched beat; otherwise it ends 60 ms short of the mean QTc
    		// after the QRS onset.
    		if(!(match != null && match.getMatchOffset() < activitydata.length && match.getMatchLevel() > MIN_QRSMATCH))
    		{
	        	System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - fragment search for t_offset "+starti+" to "+stopi+" poor match - use mean_qtc");
      			stopi = qrs_onset + mean_qtc -DELTA60;
    		}
    		else
    		{
      			stopi = match.getMatchOffset() - DELTA80;
    	        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - fragment search for t_offset "+starti+" to "+stopi);
    		}
		}
		else
  			stopi = qrs_onset + mean_qtc -DELTA60;
		
		starti = qrs_offset + DELTA40;
		// An empty or reversed window is replaced by a 60 ms window starting 40 ms after the QRS
		// offset.
		if(stopi < starti) stopi = starti + DELTA60;
		
		// Use the absolute signal to find the largest T-wave deflection
		int tpeakloc[] = MathFunctions.getMax(abslead, starti,stopi);

        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - 1st search for t_offset "+starti+" to "+stopi+" got tpeakloc "+tpeakloc[0]+" at "+(starti+tpeakloc[1]));
		
        // Below 1mm - walk off the peak to find the offset
		int t_onset=-1, t_offset=-1;
		// For a T peak below MM1, walks right from the peak and takes the first point after more
		// than four consecutive samples below a quarter of the peak. For example, with a peak of
		// 80, the fifth sample in a row under 20 becomes t_offset.
		if(tpeakloc[0] < MM1)
		{
			int base_count = 0;
			int ploc_idx = starti+tpeakloc[1];
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - walking search for t_offset from "+ploc_idx);
			for(int i=ploc_idx;i < stopi;i++)
			{
				if(4*abslead[i] < tpeakloc[0]) base_count++;
				else base_count = 0;
				
				if(base_count > 4)
				{
					t_offset = i;
					break; 
				}
			}
	        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - walking search for t_offset - base_count "+base_count);
	        // No quiet run was found before stopi. The offset is mirrored about the peak and
	        // capped at mean_qt after the onset. For example, qrs_offset 250 and peak 320 give
	        // 390; with qrs_onset 200 and mean_qt 180 the cap makes it 380.
	        if(base_count <= 4)
	        {
	        	System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - too noisy - take a guess using symetry");
	        	t_onset = qrs_offset + DELTA40;
	        	t_offset = ploc_idx + (ploc_idx - qrs_offset);
	        	if((qrs_onset + mean_qt) < t_offset) t_offset = (qrs_onset + mean_qt);
	        }
		}
		else
		{
			// Large T: corner search on the rectified lead from the T peak to stopi. The result is
			// also recorded as GLOBAL TOFFSET.Segment.
			starti = starti + tpeakloc[1];
	        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - segment search for t_offset from "+starti+" to "+stopi);
			segment = new DataSegment(abslead,starti,stopi,"RIGHT");
			segment.fillLeftGaps();
			t_onset = qrs_offset + DELTA40;
			t_offset = starti + segment.getCornerLocation();
	        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - 1st search for t_offset (segment) at "+t_offset);
	        feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL TOFFSET.Segment",t_offset);
	    	feat.setUnits("samples");
	    	new_mmx.add(feat);
	        // if the t-wave peak value is < 1mm - default to the mean QT
	        if(tpeakloc[0] < MM1 && 2*(t_offset - qrs_onset) < mean_qt) 
	        {
	        	System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - signal not large enough to get a T-wave read - default to mean_qt");
	        	t_offset = qrs_onset + mean_qt;
	        }
		}
        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - so far t_offset - t_onset "+t_onset+" t_offset "+t_offset);
		
	    // Whatever either branch set, T onset is fixed at 60 ms after the QRS offset.
	    t_onset = qrs_offset + DELTA60;
        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - look for T-wave peak from "+t_onset+" to "+t_offset);
        
        // Forces a window of at least 120 ms. At 500 Hz, onset 280 and offset 320 become 280 and
        // 340.
        if((t_offset - t_onset) < DELTA120) t_offset = t_onset + DELTA120;
        
		tpeakloc = MathFunctions.getMax(abslead, t_onset,t_offset);
		// Is the T=Wave peak less than 1/2 mm?
		if(tpeakloc[0] > MM05)
		{
	        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - T-wave peak is more than 1/2 mm - go with t_onset "+t_onset+" t_offset "+t_offset);
		}
		else
		{
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - T-wave peak is too small");

			// Noise - let the QRS-offset handle the ST segment and the T_offset
			t_onset = -1;
			t_offset = -1;
		}
		
		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL TONSET",t_onset);
    	feat.setUnits("samples");
    	
    	new_mmx.add(feat);
    	
    	feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL TOFFSET",t_offset);
    	feat.setUnits("samples");
    	
    	new_mmx.add(feat);
    	
    	
    	System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - ***** start P-wave search ****");
    	
    	// P-wave - backward slide the T-wave from the beginning of the signal until the P-waves match
    	int p_onset = qrs_onset - DELTA200; 
    	int p_offset = qrs_onset - DELTA20;
    	
    	if(t_offset > t_onset && t_offset > qrs_offset)
    	{
            tpeakloc = MathFunctions.getMax(abslead, t_onset,t_offset);
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - (P-wave) tpeakloc "+tpeakloc[0]+" at "+tpeakloc[1] + " ? pk2pk "+Math.abs(tpeakloc[0]-activitydata[t_onset]));
			
			// The T wave is matched only when its peak rises more than MM1 above the rectified
			// lead at the T onset.
			if(Math.abs(tpeakloc[0]-abslead[t_onset]) > MM1)
			{
				System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - (P-wave) slide T-wave from start");
	        	
		    	// The search area is everything before the QRS onset, and the T window is the
		    	// template.
		    	qrs_frag = new int[qrs_onset];
		    	for(int i=0;i < qrs_onset;i++) qrs_frag[i] = abslead[i];
		        
				starti = t_onset;
				stopi = t_offset;
		    	
		    	int t_frag[] = new int[stopi - starti + 1];
		    	for(int i=starti;i <= stopi;i++) t_frag[i-starti] = abslead[i];
		        
		    	System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - (P-wave) qrs_frag "+qrs_frag.length+" t_frag "+t_frag.length);
		    	
		    	if(qrs_frag.length > t_frag.length)
		    	{
		    		IEcgMatchInfo match = com.ccsi.math.Algorithms.AODAlignBeat(t_frag, qrs_frag,0);
		    		
		    		// Without a match the P onset stays. P onset is set 10 ms past the end of the
		    		// matching T-shaped stretch before the QRS.
		    		if(match != null && match.getMatchOffset() < qrs_onset)
		    		{
		    			// For example, a match at 50 with a 91-sample T fragment and DELTA10 of 5
		    			// puts the P onset at 146.
		    			p_onset = match.getMatchOffset() + t_frag.length + DELTA10;
		    		}
		    	}
			}
    	}

    	feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL PONSET",p_onset);
    	feat.setUnits("samples");
    	
    	new_mmx.add(feat);

    	feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL POFFSET",p_offset);
    	feat.setUnits("samples");

    	new_mmx.add(feat);

		System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - new_mmx "+new_mmx);

		return(new_mmx);
	}
	
	/*
	 * Local/Lead onset/offsets
	 */
	public IQrstFeatureList localOnsetOffset(IPatientEcg ecg, String lead_id, IQrstFeatureList measurements)throws IllegalArgumentException
	{
		// Combines up to three estimates for each wave boundary of this lead: the global value,
		// the value getOnsetOffset finds on this lead and its activity, and a local corner near
		// the global value. Three values take the median, two the mean, one is used as it is.
		// getOnsetOffset also requires GLOBAL FIDUCIAL and the prev and post RR; when one is
		// missing it throws, and this method prints the error and returns null.
		try
		{
			int signal[] = null;
			
			if(ecg.getLead(lead_id) != null && ecg.getLead(lead_id).getAlbum() != null && ecg.getLead(lead_id).getAlbum().firstPortrait() != null)
				signal = ecg.getLead(lead_id).getAlbum().firstPortrait().getSignalData();
			
			if(signal == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::localOnsetOffset - null ECG data for lead "+lead_id);

			// The lead's own rate converts DELTA40 and DELTA60 here, while the getOnsetOffset call
			// converts with sample_rate_.
			int sample_rate =ecg.getLead(lead_id).getSampleRate();
			int resolution =ecg.getLead(lead_id).getResolution();
			
	    	IQrstFeatureList new_mmx = new QrstFeatureList();
	    	IQrstFeature feat = null;
	    	
			// Get the measurements
	    	feat = measurements.get("MEAN RR");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::localOnsetOffset - null mean rr");
	    	int mean_rr = feat.intValue();
	    	
	    	if(mean_rr == 0) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::localOnsetOffset - mean rr = 0");
	    	
	    	new_mmx.add(feat);
	    	
	    	feat = measurements.get("GLOBAL QRSONSET");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::localOnsetOffset - null global QRS onset");
	    	int qrs_onset = feat.intValue();
	    	
	    	new_mmx.add(feat);
	    	
	    	feat = measurements.get("GLOBAL QRSOFFSET");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::localOnsetOffset - null global QRS ofset");
	    	int qrs_offset = feat.intValue();
	    	
	    	new_mmx.add(feat);
	    	
	    	feat = measurements.get("GLOBAL TONSET");
	    	// The T and P globals are optional. A missing one stays -1 and is skipped by the
	    	// positive checks below.
	    	int t_onset = -1;
	    	if(feat != null)
	    	{    	
		    	t_onset = feat.intValue();
		    	
		    	new_mmx.add(feat);
	    	}
	    	
	    	feat = measurements.get("GLOBAL TOFFSET");
	    	int t_offset = -1;
	    	if(feat != null)
	    	{
		    	t_offset = feat.intValue();
		    	
		    	new_mmx.add(feat);	    	
	    	}
	    	
	    	feat = measurements.get("GLOBAL PONSET");
	    	int p_onset = -1;
	    	if(feat != null)
	    	{
		    	p_onset = feat.intValue();
		    	
		    	new_mmx.add(feat);	    	
	    	}
	    	
	    	feat = measurements.get("GLOBAL POFFSET");
	    	int p_offset = -1;
	    	if(feat != null)
	    	{
		    	p_offset = feat.intValue();
		    	
		    	new_mmx.add(feat);	    	
	    	}

	    	// Compute the activity
	    	int DELTA40 = MathFunctions.msToSamples(40,sample_rate);
	    	int DELTA60 = MathFunctions.msToSamples(60,sample_rate);
	    	
    		int activity[] = com.ccsi.ecg.signalprocess.Algorithms.getActivity(signal,sample_rate,resolution,DELTA60/2);
	    	
	    	// Runs the corner-voting search on this lead with the global fiducial and RR values,
	    	// giving the second estimate for each boundary.
	    	IQrstFeatureList activity_mmx = getOnsetOffset(signal,activity,measurements);

	    	List<Integer> locations = new ArrayList<Integer>();
	    	locations.add(qrs_onset);
	    	feat = activity_mmx.get("GLOBAL QRSONSET");
	    	if(feat != null) locations.add(feat.intValue());
	    	
	    	int starti = qrs_onset-DELTA40;
	    	if(starti < 0) starti = 0;
	    	int stopi = qrs_onset + DELTA40;
	    	int corner = com.ccsi.ecg.signalprocess.Algorithms.localCorner(signal, starti, stopi);
	    	// A corner at the window start counts as no corner. For example, at 500 Hz with onset
	    	// 300 the window is 280..320; a corner at 280 is dropped, leaving two values and their
	    	// mean.
	    	if(corner > starti) locations.add(corner);
	    	
	    	int values[] = new int[locations.size()];
	    	for(int i=0;i < locations.size();i++) values[i] = locations.get(i).intValue();
	    	// The list always holds at least the global onset, so a QRSONSET feature is always
	    	// written.
	    	if(locations.size() == 3)
	    	{
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" QRSONSET",MathFunctions.getMedian(values));
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    	}
	    	else
	    	{
		    	if(locations.size() == 2)
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" QRSONSET",MathFunctions.getMean(values));
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
		    	else
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" QRSONSET",qrs_onset);
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
	    	}
	    	
	    	locations = new ArrayList<Integer>();
	    	locations.add(qrs_offset);
	    	feat = activity_mmx.get("GLOBAL QRSOFFSET");
	    	if(feat != null) locations.add(feat.intValue());
	    	
	    	starti = qrs_offset-DELTA40;
	    	// Same three-way vote for the offset, with a ±40 ms corner window that is not clamped
	    	// to the data.
	    	stopi = qrs_offset + DELTA40;
	    	corner = com.ccsi.ecg.signalprocess.Algorithms.localCorner(signal, starti, stopi);
	    	if(corner > starti) locations.add(corner);
	    	
	    	values = new int[locations.size()];
	    	for(int i=0;i < locations.size();i++) values[i] = locations.get(i).intValue();
	    	if(locations.size() == 3)
	    	{
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" QRSOFFSET",MathFunctions.getMedian(values));
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    	}
	    	else
	    	{
		    	if(locations.size() == 2)
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" QRSOFFSET",MathFunctions.getMean(values));
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
		    	else
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" QRSOFFSET",qrs_offset);
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
	    	}
	    	
    		// T onset is passed through from the global value only when positive; it gets no
    		// refinement.
    		if(t_onset > 0)
    		{
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" TONSET",t_onset);
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
    		}
    		
	    	locations = new ArrayList<Integer>();
	    	if(t_offset > 0) 
	    	{
	    		locations.add(t_offset);
	    		
		    	starti = t_offset-DELTA40;
		    	stopi = t_offset + DELTA40;
		    	corner = com.ccsi.ecg.signalprocess.Algorithms.localCorner(signal, starti, stopi);
		    	if(corner > starti) locations.add(corner);
	    	}
	    	
	    	// The getOnsetOffset T offset joins whenever the feature exists, even when the global
	    	// T offset was absent.
	    	feat = activity_mmx.get("GLOBAL TOFFSET");
	    	if(feat != null) locations.add(feat.intValue());

	    	values = new int[locations.size()];
	    	for(int i=0;i < locations.size();i++) values[i] = locations.get(i).intValue();
	    	if(locations.size() == 3)
	    	{
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" TOFFSET",MathFunctions.getMedian(values));
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    	}
	    	else
	    	{
		    	if(locations.size() == 2)
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" TOFFSET",MathFunctions.getMean(values));
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
		    	else
		    	{
		    		// When the list is empty, no TOFFSET feature is written for this lead.
		    		if(locations.size() == 1)
		    		{
			    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" TOFFSET",values[0]);
			    		feat.setUnits("samples");
			    		new_mmx.add(feat);
		    		}
		    	}
	    	}
	    	
    		locations = new ArrayList<Integer>();
	    	// P onset votes like the T offset, with its corner window clamped at 0.
	    	if(p_onset > 0)
	    	{
	    		locations.add(p_onset);
	    		
		    	starti = p_onset-DELTA40;
		    	if(starti < 0) starti = 0;
		    	stopi = p_onset + DELTA40;
		    	corner = com.ccsi.ecg.signalprocess.Algorithms.localCorner(signal, starti, stopi);
		    	if(corner > starti) locations.add(corner);
	    	}
	    	
	    	feat = activity_mmx.get("GLOBAL PONSET");
	    	if(feat != null) locations.add(feat.intValue());

	    	values = new int[locations.size()];
	    	for(int i=0;i < locations.size();i++) values[i] = locations.get(i).intValue();
	    	if(locations.size() == 3)
	    	{
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" PONSET",MathFunctions.getMedian(values));
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    	}
	    	else
	    	{
		    	if(locations.size() == 2)
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" PONSET",MathFunctions.getMean(values));
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
		    	else
		    	{
		    		if(locations.size() == 1)
		    		{
			    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" PONSET",values[0]);
			    		feat.setUnits("samples");
			    		new_mmx.add(feat);
		    		}
		    	}
	    	}
	    	
	    	locations = new ArrayList<Integer>();
    		if(p_offset > 0)
	    	{
    			locations.add(p_offset);
    			
		    	starti = p_offset-DELTA40;
		    	if(starti < 0) starti = 0;
		    	// The P offset corner window runs from 40 ms before the P offset up to the QRS
		    	// onset.
		    	stopi = qrs_onset;
		    	corner = com.ccsi.ecg.signalprocess.Algorithms.localCorner(signal, starti, stopi);
		    	if(corner > starti) locations.add(corner);
	    	}
    		
	    	feat = activity_mmx.get("GLOBAL POFFSET");
	    	if(feat != null) locations.add(feat.intValue());

	    	values = new int[locations.size()];
	    	for(int i=0;i < locations.size();i++) values[i] = locations.get(i).intValue();
	    	if(locations.size() == 3)
	    	{
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" POFFSET",MathFunctions.getMedian(values));
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    	}
	    	else
	    	{
		    	if(locations.size() == 2)
		    	{
		    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" POFFSET",MathFunctions.getMean(values));
		    		feat.setUnits("samples");
		    		new_mmx.add(feat);
		    	}
		    	else
		    	{
		    		if(locations.size() == 1)
		    		{
		    			feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper",lead_id+" POFFSET",values[0]);
		    			feat.setUnits("samples");
		    			new_mmx.add(feat);
		    		}
		    	}
	    	}
	    	
	    	return(new_mmx);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			System.out.println("Error in measureing global onset/offset");
			
			return(null);
		}
	}
	/*
	 * Global onset/offsets from all lead beats
	 */
	public IQrstFeatureList globalOnsetOffset(Map<String,LeadBeat> lead_beats,IQrstFeatureList measurements)throws IllegalArgumentException
	{
		// Needs GLOBAL FIDUCIAL, a non-zero MEAN RR and the prev and post RR features. It
		// baseline-corrects each lead beat, builds or reuses vcgdata_, re-finds the fiducial on it
		// and walks to rough QRS bounds. It then refines those per lead through
		// getBeatOnsetOffset2 and the consensus checks, bounds T on a filtered magnitude and fits
		// P before the QRS. Any exception, including a too-flat magnitude, is printed and returns
		// null.
		if(lead_beats == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - null lead beats");
		
		// A single lead switches on extra corner refinements on that lead's own samples.
		int n_leads = lead_beats.keySet().size();
		
		try
		{
			IQrstFeature feat = null;
	    	IQrstFeatureList new_mmx = new QrstFeatureList();
	    	
			// Get the measurements
	    	feat = measurements.get("GLOBAL FIDUCIAL");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - null fiducial");
	    	int fiducial = feat.intValue();
	    	
	    	feat = measurements.get("MEAN RR");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - null mean rr");
	    	int mean_rr = feat.intValue();
	    	
	    	if(mean_rr == 0) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - mean rr = 0");
	    	
	    	// The prev and post RR values are only checked for presence.
	    	feat = measurements.get("MEAN PREV RR");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - null prev mean rr");
	    	
	    	feat = measurements.get("MEAN POST RR");
	    	if(feat == null) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - null post mean rr");
	    	
	    	int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
	    	int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
	    	int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);
	    	int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);
	    	int DELTA100= MathFunctions.msToSamples(100,sample_rate_);
	    	int DELTA120= MathFunctions.msToSamples(120,sample_rate_);
	    	int DELTA130= MathFunctions.msToSamples(130,sample_rate_);
	    	int DELTA300= MathFunctions.msToSamples(300,sample_rate_);
	    	int DELTA400= MathFunctions.msToSamples(400,sample_rate_);
	    	
	    	// Activity search deltas (search for max and compute an isoelectric using around an activity max based on the DELTA value found based on these activity_search deltas))
	    	int ACTDELTA = MathFunctions.msToSamples(act_search_delta_,sample_rate_);
    		int mean_qt = Algorithms.qtinterval(mean_rr,sample_rate_);
        	int mean_qtc = Algorithms.qtcF(mean_qt,mean_rr,sample_rate_);
    		System.out.println("Mean QT "+mean_qt+" mean_qtc "+mean_qtc);

	    	/*
	    	 * Compute the mean magnitude of leads X, Y, Z for each point
	    	 */
	    	int starti = fiducial-ACTDELTA;
	    	// The baseline window starts ACTDELTA before the fiducial, clamped at 0.
	    	if(starti < 0 ) starti = 0;
	    	int first_signal[]=null;
	    	
	    	Map<String,int[]> signals = new HashMap<String,int[]>();
	    	
	    	// Do initial relative isoelectric adjustment 
	    	for(String id : lead_beats.keySet())
	    	{
	    		// Adjust the lead - set the isoelectric to load the signals map below
	    		int beat_signal[] = lead_beats.get(id).getSignal();
	    		// Subtracts each lead's median over 60 ms from starti, in place, from the array
	    		// getSignal returns. The same arrays fill the signals map, and first_signal takes
	    		// the first one in map order.
	    		int isov = MathFunctions.getMedian(beat_signal, starti, starti+DELTA60);
	    		for(int i=0;i < beat_signal.length;i++) beat_signal[i] -= isov;	    		
	    		signals.put(id,beat_signal);
	    		if(first_signal == null) first_signal = beat_signal;
	    	}
	    		       
	    	// A VCGMAG portrait loaded earlier takes priority. Only without it is a magnitude
	    	// built from the baseline-corrected leads. Each entry point clears vcgdata_ first, so a
	    	// VCG from an earlier call is never reused.
	    	if(vcgdata_ == null) vcgdata_ = formVCG(signals);

    		for(int i=0;i < vcgdata_.length;i++) System.out.println("MIMIC3GlobalOnsetOffsetCaliper DEBUG:GLOBAL:VCG "+vcgdata_[i]);
    		
        	// A magnitude spanning fewer than 50 units throws here and ends in the catch with
        	// null.
        	if(MathFunctions.getRange(vcgdata_) < 50) throw new IllegalArgumentException("MIMIC3GlobalOnsetOffsetCaliper::globalOnsetOffset - VCG data is less than 2.5 mm - not enough to work with");
	    	
	    	// find a new fiducial based on this signal
	    	starti = fiducial-ACTDELTA;
	    	int stopi = fiducial+DELTA120;
	    	int peakloc[] = MathFunctions.getMax(vcgdata_, starti, stopi);
	    	fiducial = peakloc[1] + starti;

	    	feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL FIDUCIAL",fiducial);
    		feat.setUnits("samples");
    		new_mmx.add(feat);
			
	    	// Peak value that the onset and offset walks compare against.
	    	int vcg_maxv = vcgdata_[fiducial];
	    	int vcg_onidx=fiducial-1;
	    	int vcg_count = 0;
	    	starti = fiducial - ACTDELTA;
	    	if(starti < 0) starti = 0;
	    	
	    	// Walks left until DELTA20 consecutive samples lie below a quarter of the peak, or
	    	// until starti. At 500 Hz that is 10 quiet samples. The index ends one below the last
	    	// sample examined.
	    	while(vcg_onidx > starti && vcg_count<DELTA20)
	    	{
	    		if(4*vcgdata_[vcg_onidx] < vcg_maxv) vcg_count++;
	    		else vcg_count=0;
	    		vcg_onidx--;
	    	}
	    	
	    	starti = vcg_onidx-DELTA40;
	    	if(starti < 0) starti = 0;
	    	stopi = (vcg_onidx + fiducial)/2;
	    	// Refines with a left corner between 40 ms before the walk's end and the midpoint to
	    	// the fiducial.
	    	DataSegment segment = new DataSegment(vcgdata_,starti,stopi,"LEFT");
	    	segment.fillLeftGaps();
	    	
	    	vcg_onidx = starti + segment.getCornerLocation();
	    	
	    	stopi = fiducial+ACTDELTA;
	    	if(stopi > vcgdata_.length-1) stopi = vcgdata_.length-1;
	    	
	    	// Level after the QRS, the mean 100 to 120 ms past the fiducial. The offset walk
	    	// measures heights above it, so a raised ST does not keep the walk going.
	    	int off_iso = MathFunctions.getMean(vcgdata_, fiducial+DELTA100,fiducial+DELTA120);
	    	
	    	int vcg_offidx=fiducial+1;
	    	vcg_count = 0;
	    	// Same quarter-of-peak run test as the onset walk, taken relative to off_iso, and
	    	// limited to ACTDELTA after the fiducial and the data end.
	    	while(vcg_offidx < stopi && vcg_count<DELTA20)
	    	{
	    		if(4*(vcgdata_[vcg_offidx]-off_iso) < vcg_maxv-off_iso) vcg_count++;
	    		else vcg_count=0;
	    		vcg_offidx++;
	    	}
	    	
	    	starti = (fiducial + vcg_offidx)/2;
	    	stopi = vcg_offidx + DELTA60;
	    	if(stopi >= vcgdata_.length - 1) stopi = vcgdata_.length-1;
	    	
	    	// The corner is searched from the midpoint between the fiducial and the walk's end to
	    	// 60 ms past it, with no gap filling.
	    	segment = new DataSegment(vcgdata_,starti,stopi,"RIGHT");
	    	vcg_offidx = starti + segment.getCornerLocation();
	    	
	    	System.out.println("Initial vcg est "+vcg_onidx+" "+vcg_offidx+" off corner "+segment.getCornerLocation());
	    	
	    	int onidx = vcg_onidx;
	    	int offidx = vcg_offidx;
	    	
	    	System.out.println("Initial VCG offiso "+off_iso+" onset "+onidx+" offset "+offidx);
	    	
	    	for(int n=0;n < vcgdata_.length;n++)
	    		System.out.println("GLOBAL VCGDATA["+n+"] "+vcgdata_[n]);

	    	Map<String,Integer> lead_onsets = new HashMap<String,Integer>();
	    	Map<String,Integer> lead_offsets = new HashMap<String,Integer>();

	    	// Run individual beat tests on each lead 
	    	String lead_ids[] = {"I","II","III","MCL1","aVR","aVL","aVF","V1","V2","V3","V4","V5","V6","V","X","Y","Z"};
	    	int leaddata[]= null;
	    	List<Integer> on_indices = new ArrayList<Integer>();
	    	List<Integer> off_indices = new ArrayList<Integer>();
	    	for(int ldi=0;ldi < lead_ids.length;ldi++)
	    	{
		   		LeadBeat ld_beat = lead_beats.get(lead_ids[ldi]);
		   		if(ld_beat == null) continue;

		   		leaddata = ld_beat.getSignal();
               	
               	// Each lead refines the VCG estimate independently. The estimates used are onidx
               	// and offidx, not values from other leads.
               	int onoffi[] = getBeatOnsetOffset2(leaddata,onidx,offidx);
               	lead_onsets.put(lead_ids[ldi], onoffi[0]);
           		on_indices.add(lead_onsets.get(lead_ids[ldi]));
           		lead_offsets.put(lead_ids[ldi], onoffi[1]);
           		off_indices.add(lead_offsets.get(lead_ids[ldi]));
           		System.out.println("GONOFF Lead "+lead_ids[ldi]+" onset "+onoffi[0]+" offset "+onoffi[1]+" dur "+(onoffi[1]-onoffi[0]));
               }
           	
	    	// The lead results move the global bounds only when they agree closely; see
	    	// checkLeadOnsets and checkLeadOffsets.
	    	onidx = checkLeadOnsets(on_indices,onidx);
           	offidx = checkLeadOffsets(off_indices,offidx, mean_qtc);
           	
           	System.out.println("MIMIC3GlobalOnsetOffsetCaliper - on_indices = "+on_indices);
           	System.out.println("MIMIC3GlobalOnsetOffsetCaliper - off_indices = "+off_indices);
           	System.out.println("MIMIC3GlobalOnsetOffsetCaliper - lead_offsets "+lead_offsets);
           	System.out.println("MIMIC3GlobalOnsetOffsetCaliper - lead_onsets "+lead_onsets);
			
	    	if(onidx >= 0 && offidx >= 0)
	    	{
	    		int qrs_onset = onidx;
	    		int qrs_offset = offidx;
	    		
	    		// With one lead, corners in its own samples replace the bounds: 60 to 20 ms before
	    		// the onset, and 20 ms before to 60 ms after the offset. peakloc still holds the
	    		// re-fiducial search result, and its offset is the limit in both tests.
	    		if(n_leads == 1)
	    		{
	    			// single lead 
					onidx = com.ccsi.ecg.signalprocess.Algorithms.localCorner(first_signal, qrs_onset - DELTA60, qrs_onset - DELTA20);
			    	if(onidx < qrs_onset+peakloc[1]) qrs_onset = onidx;
			    	
					offidx = com.ccsi.ecg.signalprocess.Algorithms.localCorner(first_signal, qrs_offset - DELTA20, qrs_offset + DELTA60);
			    	if(offidx > qrs_onset+peakloc[1]) qrs_offset = offidx;
	    		}
	    		
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL QRSONSET",qrs_onset);
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    		
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL QRSOFFSET",qrs_offset);
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    		
	    		// Locate the VCG offs
    			peakloc = MathFunctions.getMax(vcgdata_,qrs_onset,qrs_offset);
	    		feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL VCGOFFSET",qrs_onset+peakloc[1]);
	    		feat.setUnits("samples");
	    		new_mmx.add(feat);
	    		
	    		int t_onset =-1;
	    		int t_offset=-1;
	    		starti = qrs_offset + DELTA60;
	    		stopi = qrs_onset + mean_qt + DELTA60;
	    		// T peak is the magnitude maximum from 60 ms to 400 ms after the QRS offset,
	    		// stopping at the data end. The start sample qrs_offset+DELTA60 must lie inside
	    		// vcgdata_.
	    		int peak_t_idx = qrs_offset + DELTA60;
	    		int peak_t_v = vcgdata_[qrs_offset + DELTA60];
	    		for(int i=qrs_offset + DELTA60 + 1;i < qrs_offset + DELTA400 && i <= vcgdata_.length-1;i++)
	    		{
	    			if(vcgdata_[i] > peak_t_v)
	    			{
	    				peak_t_v = vcgdata_[i];
	    				peak_t_idx = i;
	    			}
	    		}
	    		
	    		System.out.println("MIMIC3GlobalOnsetOffsetCaliper - peak_t_v: " + peak_t_v + " peak_t_idx " +  peak_t_idx);
	    		// Match the qrs fragment after the T peak to bound the T-wave search
		    	int qrs_frag[] = new int[qrs_offset - qrs_onset + 1];
		    	for(int i=qrs_onset;i <= qrs_offset;i++) qrs_frag[i-qrs_onset] = vcgdata_[i];
			
	    		// Tries to match the QRS shape against the VCG after the T peak, to find the next
	    		// beat. A level below 20 pulls the T search end to 40 ms before that match; without
	    		// a match the search end stays.
	    		IEcgMatchInfo match = com.ccsi.math.Algorithms.AODAlignBeat(qrs_frag,vcgdata_,peak_t_idx + DELTA10);
	    		System.out.println("MIMIC3GlobalOnsetOffsetCaliper - match: " + match);
        		if(match != null && match.getMatchLevel() < 20.0)
        		{
        			stopi = match.getMatchOffset() - DELTA40;
        		}
        		
        		// The T search end is capped at 60 ms past the mean QT after the onset, and at the
        		// last sample.
        		if((stopi) > (qrs_onset + mean_qt + DELTA60))
        			stopi = qrs_onset+mean_qt+DELTA60;
	    		if(stopi>vcgdata_.length-1)
	    			stopi=vcgdata_.length-1;
	    		
	    		System.out.println("MIMIC3GlobalOnsetOffsetCaliper - T-search starti " + starti + " stopi " + stopi + " qrs_onset "+qrs_onset+ " qrs_offset "+qrs_offset);
	    		
	    		t_onset = qrs_offset + DELTA60;
	    		t_offset = qrs_onset + mean_qt;
	        	
	    		// Filter the VCG to get an activity curve for the T-wave and P-wave searches
	        	double b_coeff[]={0.09328876487053, 0.0, -0.18657752974106, 0.0, 0.09328876487053};
	        	double a_coeff[]={1.0, -2.98791526684755, 3.34925483365048, -1.73172179075108, 0.37039578476772};
	        	// Applies the given b and a coefficient sets to the magnitude through
	        	// Filters.fwdBckFilterInt. The T and P searches below run on this curve.
	        	int activity[] = Filters.fwdBckFilterInt(a_coeff, b_coeff, vcgdata_);
	        	for(int v: activity)
	        		System.out.println("MIMIC3GlobalOnsetOffsetCaliper ACTIVITY "+v);
        	    
	        	peakloc = MathFunctions.getMax(activity,starti,stopi);
        	    
	    		System.out.println("T activity peak at "+(starti+peakloc[1])+" start "+starti+" stop "+stopi);
	    		segment = new DataSegment(activity,starti+peakloc[1],stopi,"RIGHT");
	    		// The T offset is the first right-hand corner after the activity peak in the T
	    		// window.
	    		t_offset = starti + peakloc[1] + segment.getCornerLocation();
        	    
	    		// For a single lead whose T offset lies before the mean QT, a corner after the
	    		// lead's own T peak may replace it, but only when it lies past that peak.
	    		if(n_leads == 1 && t_offset < qrs_onset+mean_qt)
	    		{
	    			// single lead - refine the T offset with a corner search in the lead
        			peakloc = MathFunctions.getMax(first_signal,t_onset,t_offset + DELTA40);
	    			int toffidx = com.ccsi.ecg.signalprocess.Algorithms.localCorner(first_signal, t_onset+peakloc[1], t_offset + DELTA40);
	    			
	    			if(toffidx > t_onset+peakloc[1]) t_offset = toffidx;
	    		}
        	    
        	    
        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL TONSET",t_onset);
        	    feat.setUnits("samples");
        	    new_mmx.add(feat);
        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL TOFFSET",t_offset);
        	    feat.setUnits("samples");
        	    new_mmx.add(feat);
        	    
        	    stopi = qrs_onset;
        	    // starti reduces to t_offset - mean_rr, the previous beat's T offset. For example,
        	    // t_offset 520 and mean_rr 400 give 120. Without a T offset the start is 300 ms
        	    // before the QRS onset.
        	    if(t_offset > 0)
        	    	starti =  fiducial - mean_rr + (t_offset-fiducial);
        	    else
        	    	starti = qrs_onset - DELTA300;
        	    
        	    if(starti < 0) starti = 0;
        	    
        	    // No room for a P window. Default segment bounds of 130 ms and 10 ms before the
        	    // QRS onset are written as PSEG features, and the method returns early.
        	    if(starti > stopi)
        	    {
	        	    int ponidx = qrs_onset - DELTA130;
	        	    if(ponidx < 0) ponidx = 0;
	        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL PSEGONSET",ponidx);
	        	    feat.setUnits("samples");
	        	    new_mmx.add(feat);
	        	    
	        	    int poffidx = qrs_onset - DELTA10; 
	        	    if(poffidx < 0) poffidx = 0;
	        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL PSEGOFFSET",poffidx);
	        	    feat.setUnits("samples");
	        	    new_mmx.add(feat);
	        	    
	        	    return(new_mmx);
        	    }
				// P bounds are the positive corners left and right of the activity peak between
				// starti and the QRS onset.
				peakloc = MathFunctions.getMax(activity,starti,stopi);
	        	segment = new DataSegment(activity,starti,starti+peakloc[1],"LEFT");
	        	int ponidx = starti + segment.getPositiveCornerLocation();
	        	segment = new DataSegment(activity,starti+peakloc[1],stopi,"RIGHT");
	        	int poffidx = starti+peakloc[1] + segment.getPositiveCornerLocation();
	        	// Widens the P wave by 3 samples on the left and 5 on the right, in samples and
	        	// not ms, then clamps it to 0 and to one sample before the QRS onset.
	        	if((ponidx - 3 < 0))
	        		ponidx = 0;
	        	else
	        		ponidx -= 3;
	        	poffidx += 5;
	        	if(poffidx >= qrs_onset)
	        		poffidx = qrs_onset - 1;
	        	// A P wave of 60 ms or less is not trusted, and the default PSEG bounds are
	        	// written instead.
	        	if(poffidx - ponidx > DELTA60)
	        	{
	        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL PONSET",ponidx);
	        	    feat.setUnits("samples");
	        	    new_mmx.add(feat);
	        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL POFFSET",poffidx);
	        	    feat.setUnits("samples");
	        	    new_mmx.add(feat);
	        	}
	        	else
	        	{
	        	    int pon2idx = qrs_onset - DELTA130;
	        	    if(pon2idx < 0) pon2idx = 0;
	        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL PSEGONSET",pon2idx);
	        	    feat.setUnits("samples");
	        	    new_mmx.add(feat);
	        	    int poff2idx = qrs_onset - DELTA10; 
	        	    if(poff2idx < 0) poff2idx = 0;
	        	    feat = new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper","GLOBAL PSEGOFFSET",poff2idx);
	        	    feat.setUnits("samples");
	        	    new_mmx.add(feat);
	        	}
	    	}
	    	else
	    	{
	    	  	// Negative refined bounds produce no features at all.
	    	  	System.out.println("MIMIC3GlobalOnsetOffsetCaliper - no global onset/offset found");
	    	  	
	    	  	return(null);
	    	}
	    	
	    	return(new_mmx);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			System.out.println("Error in measureing global onset/offset");
			
			return(null);
		}
	}
	
	/**
	 * Subtracts a baseline from the caller's array in place. It then splits the span from 20 ms
	 * before the onset estimate to 20 ms after the offset estimate at zero crossings and keeps the
	 * dominant extreme of each piece. Onset comes from the first valid peak, offset from the last
	 * or second-to-last one. Either result is -1 when no valid peak exists.
	 */
	private int[] getBeatOnsetOffsetPeakCriteria(int beatdata[],int onidx,int offidx)
	{
        int DELTA5 = MathFunctions.msToSamples(5,sample_rate_);
        int DELTA10 = MathFunctions.msToSamples(10,sample_rate_);
        int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
        int DELTA40 = MathFunctions.msToSamples(40,sample_rate_);

        // The baseline is the mean from 40 to 20 ms before the onset estimate.
        int starti = onidx-DELTA40;
        if(starti < 0) starti=0;
        int stopi = onidx-DELTA20;
        if(stopi > beatdata.length-1) stopi=beatdata.length-1;
        
        // iso adjust the signal
        int isov = MathFunctions.getMean(beatdata, starti,stopi);
        for(int i=0;i < beatdata.length;i++) beatdata[i] -= isov;
 
        
		List<Integer> crossings = new ArrayList<Integer>();
		
        int gonset = onidx-DELTA20;
        if(gonset < 0) gonset=0;
        int goffset = offidx+DELTA20;
        if(goffset > beatdata.length-1) goffset=beatdata.length-1;
        
        // Capture zero crossings in the range
		crossings.add(gonset);
		for(int i=gonset+1; i < goffset;i++)
		{
			if(MathFunctions.sign(beatdata[i]) != MathFunctions.sign(beatdata[i+1]) && MathFunctions.sign(beatdata[i]) != 0)
			{
				crossings.add(i);
			}
		}
		crossings.add(goffset);
		
		// Identify the maximum and minimum value locations in the region of the onset and offset
		List<Peak> peaks = new ArrayList<Peak>();
		// Locate maximums or minimums in the regions
		for(int i=0;i < (crossings.size()-1);i++)
		{
			Integer cross1 = crossings.get(i);
    		Integer cross2 = crossings.get(i+1);
    		int max_loc[] = MathFunctions.getMax(beatdata,cross1,cross2);
    		int min_loc[] = MathFunctions.getMin(beatdata, cross1, cross2);
    		
    		// Each piece is represented by whichever extreme is larger in magnitude; a tie goes to
    		// the minimum.
    		if(max_loc[0] > -min_loc[0]) 
    			peaks.add(new Peak(max_loc[0],max_loc[1]+cross1,cross1,cross2,"X"));
    		else
    			peaks.add(new Peak(min_loc[0],min_loc[1]+cross1,cross1,cross2,"X"));
		}
		
    	// With resolution_ 5, the thresholds are 20, 10 and 5 units.
    	int ONE_MM = 100/resolution_;
    	int HALF_MM = ONE_MM/2;
    	int QUARTER_MM = ONE_MM/4;
    	
		int 	bt_onset = -1;
		int 	bt_offset = -1;
		
		List<Peak> valid_peaks = new ArrayList<Peak>(peaks.size());
		if(peaks.size() > 0)
		{
			for(int i=0;i < peaks.size();i++)
			{
				Peak peak = peaks.get(i);
				
				int pk_width = peak.getPeakStopIndex() - peak.getPeakStartIndex() + 1;
				// A valid peak is wider than 10 ms and above a quarter millimetre, or wider than 5
				// ms and above half a millimetre, and does not sit on either edge of its piece.
				// For example, at 500 Hz an 8-sample piece peaking at 6 passes the first rule.
				if((pk_width > DELTA10 && peak.getAbsPeakValue() > QUARTER_MM && peak.getPeakStartIndex() != peak.getPeakLocation() && peak.getPeakStopIndex() != peak.getPeakLocation()) ||
				   (pk_width > DELTA5 && peak.getAbsPeakValue() > HALF_MM && peak.getPeakStartIndex() != peak.getPeakLocation() && peak.getPeakStopIndex() != peak.getPeakLocation()))
				{
					// The onset comes from a left corner between 20 ms before the first valid
					// peak's piece and its peak. A negative peak is flipped so the corner search
					// always sees a rise.
					if(bt_onset == -1)
					{
						// Use the 1st valid peak to find the onset
						starti = peak.getPeakStartIndex()-DELTA20;
						if(starti < 0) starti=0;
						stopi = peak.getPeakLocation();
						// Search for the first possible corner from a starting zero crossing to the peak of the 1st peak in the window
						int onseg[] = new int[stopi-starti+1];
						if(peak.getPeakValue() < 0)
						{	
							for(int j=starti;j <= stopi;j++) onseg[j-starti] = -beatdata[j];
						}
						else
						{
							for(int j=starti;j <= stopi;j++) onseg[j-starti] = beatdata[j];
						}

						DataSegment segment = new DataSegment(onseg,0,onseg.length-1,"LEFT");
						bt_onset = starti + segment.getCornerLocation();
					}
					// Save the valid peak for finding the offset
					valid_peaks.add(peak);
				}
			}
		}
		
		// Is there an ST sloping into a flat T-wave?
		int st_at_j = beatdata[goffset];
		int npeaks = valid_peaks.size();
		if(npeaks > 1 && st_at_j > HALF_MM)
		{
			Peak peak     = valid_peaks.get(npeaks-1);
			Peak prev_peak= valid_peaks.get(npeaks-2);
			// A negative peak followed by a positive one close to the J level is read as ST rising
			// into a flat T. The offset then runs from the negative peak to 20 ms past the last
			// piece; otherwise it stops 20 ms past the previous peak's piece.
			if(prev_peak.getPeakValue() < 0 && peak.getPeakValue() > 0 && Math.abs(peak.getPeakValue() - st_at_j) < HALF_MM)
			{
			    starti = prev_peak.getPeakLocation();
			    stopi = peak.getPeakStopIndex()+DELTA20;
				
			    if(stopi > beatdata.length-1) stopi = beatdata.length-1;
			    int offseg[] = new int[stopi-starti+1];
			    for(int j=starti;j <= stopi;j++) offseg[j-starti] = -beatdata[j];
			    DataSegment segment = new DataSegment(offseg,0,offseg.length-1,"RIGHT");
			    bt_offset = starti + segment.getCornerLocation();
			}
			else
			{
			    starti = prev_peak.getPeakLocation();
			    stopi = prev_peak.getPeakStopIndex()+DELTA20;
				
			    if(stopi > beatdata.length-1) stopi = beatdata.length-1;
			    int offseg[] = new int[stopi-starti+1];
			    for(int j=starti;j <= stopi;j++) offseg[j-starti] = -beatdata[j];
			    DataSegment segment = new DataSegment(offseg,0,offseg.length-1,"RIGHT");
			    bt_offset = starti + segment.getCornerLocation();
			}
		}
		else
		{
			if(npeaks > 0) 
			{
				// With fewer than two valid peaks, or a J level of half a millimetre or less, the
				// offset is taken after the last valid peak.
				Peak peak     = valid_peaks.get(npeaks-1);
	
				starti = peak.getPeakLocation();
				stopi = peak.getPeakStopIndex()+DELTA20;
				
				if(stopi > beatdata.length-1) stopi = beatdata.length-1;
				
				// Search for the first possible corner from a starting zero crossing to the peak of the last peak in the window
				// invert the curve so a fast search works
				int offseg[] = new int[stopi-starti+1];
				for(int j=starti;j <= stopi;j++) offseg[j-starti] = -beatdata[j];
				DataSegment segment = new DataSegment(offseg,0,offseg.length-1,"RIGHT");
				bt_offset = starti + segment.getCornerLocation();
			}
		}
		
		int onoff[] = new int[2];
		onoff[0] = bt_onset;
		onoff[1] = bt_offset;
		
		return(onoff);
	}

	/**
	 * Starts from getBeatOnsetOffsetPeakCriteria and refines both ends with a noise test against a
	 * straight-line baseline. The onset is tested on the detrended lead; the offset is tested on
	 * the get12DiffActivity curve after the estimate, scanning backwards. When no run clears the
	 * noise threshold, the estimate passes through unchanged.
	 */
	private int[] getBeatOnsetOffset2(int beatdata[],int eston,int estoff)
	{
        int DELTA4 = MathFunctions.msToSamples(4,sample_rate_);
        int DELTA5 = MathFunctions.msToSamples(5,sample_rate_);
        int DELTA8 = MathFunctions.msToSamples(8,sample_rate_);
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
        
        int pkonoff[] = getBeatOnsetOffsetPeakCriteria(beatdata,eston,estoff);
        
        int onidx = eston;
        int offidx = estoff;
        
        if(pkonoff != null)
        {
        	// The peak-based onset is always taken when positive. The peak-based offset is taken
        	// only when it is less than 20 ms earlier than the estimate; any later value is
        	// accepted.
        	if(pkonoff[0] > 0) onidx = pkonoff[0];
        	if(pkonoff[1] > 0 && (estoff-pkonoff[1]) < DELTA20) offidx = pkonoff[1];
        }
        
		int activity[] = com.ccsi.ecg.signalprocess.Algorithms.get12DiffActivity(beatdata,sample_rate_,resolution_);
// ONSET
		int starti = onidx-DELTA10;
		int stopi  = onidx;
		float startv = MathFunctions.getMean(beatdata, starti-DELTA8, starti+DELTA4);
		
		float stopv = MathFunctions.getMean(beatdata, stopi-DELTA4, stopi);
		
		// Baseline slope per sample between means taken near 10 ms before the onset and just
		// before it. Above 2 units per sample, the points move to 15 and 5 ms before the onset.
		float ondelta = (stopv - startv)/DELTA10;
		
		if(Math.abs(ondelta) > 2)
		{
			// Bad signal - try a 2nd set of points further away
			starti = onidx-DELTA15;
			stopi  = onidx-DELTA5;
			startv = MathFunctions.getMean(beatdata, starti-DELTA4, starti+DELTA4);
			
			stopv = MathFunctions.getMean(beatdata, stopi-DELTA4, stopi);
			
			ondelta = (stopv - startv)/DELTA10;
		}
		
		// Remove the baseline trend from the onset region
		int segment[] = new int[DELTA70];
		for(int i=0;i < segment.length;i++)
		{
			segment[i] = (int)Math.abs(beatdata[starti+i]-startv);
			startv += ondelta;
		}
		
		// Noise is the mean of the first 10 ms of the segment, floored at 2 so that a flat
		// baseline still gives a usable threshold.
		int on_noisev = MathFunctions.getMean(segment,0,DELTA10);
		if(on_noisev < 2) on_noisev = 2;
		
		int count = 0;
		int bt_onset = onidx;
		// Three consecutive samples above three times the noise mark activity; the onset then
		// backs up while samples stay above twice the noise. For example, with noise 4, samples
		// above 12 at 10..12 trigger at 12, and the walk stops at the first sample at or below 8.
		for(int i=0;i < segment.length;i++)
		{
			if(segment[i] > 3*on_noisev) count++;
			else count = 0;
			if(count >= COUNT_THRESH)
			{
				int idx = i;
				while(idx > 0 && segment[idx] > 2*on_noisev) idx--;
				bt_onset = starti+idx;
				break;
			}
		}
		
//OFFSET
		starti = offidx+DELTA20;
		stopi = offidx+DELTA50;
		startv = MathFunctions.getMean(activity,starti,starti+DELTA8);
		
		stopv = MathFunctions.getMean(activity,stopi-DELTA4,stopi+DELTA4);
		
		float offdelta = (stopv - startv)/(stopi-starti+1);

		if(Math.abs(offdelta) > 4)
		{
			// Bad signal - try a 2nd set of points further away
			starti = offidx+DELTA30;
			stopi  = offidx+DELTA40;
			startv = MathFunctions.getMean(activity, starti, starti+DELTA4);
			
			stopv = MathFunctions.getMean(activity, stopi-DELTA4, stopi+DELTA4);
			
			offdelta = (stopv - startv)/(stopi-starti+1);
		}
		else
		{
			if(Math.abs(offdelta) > 2)
			{
				// Bad signal - try a 3rd set of points further away
				starti = offidx+DELTA25;
				stopi  = offidx+DELTA35;
				startv = MathFunctions.getMean(activity,starti,starti+DELTA4);
				
				stopv = MathFunctions.getMean(activity,stopi-DELTA4,stopi+DELTA4);
				
				offdelta = (stopv - startv)/(stopi-starti+1);
			}
		}
		
		// Noise is the mean signed residual of the activity about that line over the window,
		// floored at 2.
		int off_noisev = 0;
		float datapt = startv;
		for(int i=starti;i < stopi;i++)
		{
			off_noisev += Math.round(activity[i]-datapt);
			datapt += offdelta;
		}
		
		off_noisev /= (stopi - starti);
		
		if(off_noisev < 2) off_noisev = 2;
		
		count = 0;
		int bt_offset = offidx;
		datapt = stopv;
		// Scans back from the window end toward the estimate. The first run of three samples above
		// three times the noise is the last activity, and walking forward over samples above twice
		// the noise ends one sample past it.
		for(int i=stopi;i >= offidx;i--)
		{
			if(activity[i]-datapt > 3*off_noisev) count++;
			else count = 0;
			if(count >= COUNT_THRESH)
			{
				int idx = i;
				float datapt2 = datapt;
				while(idx < stopi && activity[idx]-datapt2 > 2*off_noisev)
				{
					idx++;
					datapt2 += offdelta;
				}
				bt_offset = idx-1;
				break;
			}
			datapt -= offdelta;
		}
		
		int onoff[] = new int[2];
		onoff[0] = bt_onset;
		onoff[1] = bt_offset;
		
		return(onoff);
	}
	
	/**
	 * A single signal yields its absolute value. Several signals yield the per-sample root of the
	 * sum of squares; for example, samples of 30 and 40 give 50. The length comes from the first
	 * map entry, so no other signal may be longer.
	 */
	private int []formVCG(Map<String,int[]> signals)
	{
		if(signals.keySet().size() == 1)
		{
			for(String id: signals.keySet())
			{
				return(formAbsolute(signals.get(id)));
			}
		}
		
		
		int data_len=0;
		for(String id: signals.keySet())
		{
			data_len = signals.get(id).length;
			break;
		}
		
		int vcgdata[] = new int[data_len];
		
		for(String id : signals.keySet())
		{
			int signal[] = signals.get(id);
			
			for(int i=0;i < signal.length;i++)
			{
				vcgdata[i] += signal[i]*signal[i];
			}
		}
		
		for(int i=0;i < vcgdata.length;i++)
			vcgdata[i] = (int)Math.round(Math.sqrt(vcgdata[i]));
		
		return(vcgdata);
	}
	
	/**
	 * Rectified copy; the input array is not changed.
	 */
	private int[] formAbsolute(int signal[])
	{
		int abssig[] = new int[signal.length];
		
		for(int i=0;i < signal.length;i++)
		{
			if(signal[i] < 0) abssig[i] = -signal[i];
			else abssig[i] = signal[i];
		}
		
		return(abssig);
	}
	
	/**
	 * Moves the onset only when both lead onsets precede it, and then to the earlier one. For
	 * example, onidx 300 with onsets 290 and 295 gives 290. A null argument keeps onidx.
	 */
	private int checkLeadOnsets(Integer ldonset1, Integer ldonset2,int onidx)
	{
		if(ldonset1 == null || ldonset2 == null) return(onidx);
		
		// if they are both earlier than the established index
		if(ldonset1 < onidx && ldonset2 < onidx)
		{
			// Return the earlier one
			if(ldonset1 < ldonset2) return(ldonset1);
			
			return(ldonset2);
		}
		
		return(onidx);
	}
	
	/**
	 * Moves the onset earlier only when all the lead onsets lie within 20 ms of each other and the
	 * earliest is at most 30 ms before it. For example, at 500 Hz, onidx 300 with onsets 290, 295
	 * and 298 has a spread of 8 and a distance of 10, giving 290. Later onsets never move it.
	 */
	private int checkLeadOnsets(List<Integer> ldonsets, int onidx)
	{
        int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
        int DELTA30 = MathFunctions.msToSamples(30,sample_rate_);
		
		if(ldonsets.size() <= 1) return(onidx);
		
		int early = ldonsets.get(0);
		int late = early;
		for(int i=1;i < ldonsets.size();i++)
		{
			int on = ldonsets.get(i);
			if(on < early) early = on;
			if(on > late) late = on;
		}
		
		// Too dispersed
		if((late-early) > DELTA20) return(onidx);
		
		if(early < onidx)
		{
			if(onidx - early > DELTA30) return(onidx);
			
			return(early);
		}
		
		return(onidx);
	}
	
	/**
	 * Moves the offset later only when both lead offsets follow it, taking the later one that
	 * stays below qtc. When both exceed qtc, or either is null, offidx is kept.
	 */
	protected int checkLeadOffsets(Integer ldoffset1, Integer ldoffset2, int offidx, int qtc)
	{
		if(ldoffset1 == null || ldoffset2 == null) return(offidx);
		
		// At least one of the offsets has to be within the limits (qtc)
		if(ldoffset1 > qtc && ldoffset2 > qtc) return(offidx);
		
		// if they are both later than the established index
		if(ldoffset1 > offidx && ldoffset2 > offidx)
		{
			// Return the later one
			if(ldoffset1 > ldoffset2 && ldoffset1 < qtc) return(ldoffset1);
			
			if(ldoffset2 < qtc) return(ldoffset2);
			
			return(offidx);
		}
		
		return(offidx);
	}
	
	/**
	 * early and late start from the first entry, and then only entries below qtc widen them. The
	 * offset moves later to late when the spread is at most 20 ms and the move at most 30 ms. For
	 * example, at 500 Hz, offidx 350 with offsets 355, 360 and 358 and qtc 400 gives 360.
	 */
	private int checkLeadOffsets(List<Integer> ldoffsets,int offidx, int qtc)
	{
        int DELTA20 = MathFunctions.msToSamples(20,sample_rate_);
        int DELTA30 = MathFunctions.msToSamples(30,sample_rate_);
		
		if(ldoffsets.size() <= 1) return(offidx);
		
		int early = ldoffsets.get(0);
		int late = early;
		for(int i=0;i < ldoffsets.size();i++)
		{
			// Only lead offsets that could be within the QT interval are used
			if(ldoffsets.get(i) >= qtc) continue;
			
			int off = ldoffsets.get(i);
			if(off < early) early = off;
			if(off > late) late = off;
		}
		
		// Too dispersed
		if((late-early) > DELTA20) return(offidx);
		
		if(late > offidx)
		{
			if(late - offidx > DELTA30) return(offidx);
			
			return(late);
		}
		
		return(offidx);
	}
	
	/**
	 * Preference lists for getActivityLead, tried in the order given.
	 */
	protected int[] getLeadX(Map<String,LeadBeat> lead_beats)
	{
		String ids[] = {"X","I","V5","V6"};
		
		return(getActivityLead(lead_beats,ids));
	}
	
	protected int[] getLeadY(Map<String,LeadBeat> lead_beats)
	{
		String ids[] = {"Y","aVF","II","III","MCL1","aVR","aVL"};
		
		return(getActivityLead(lead_beats,ids));
	}
	
	protected int[] getLeadZ(Map<String,LeadBeat> lead_beats)
	{
		String ids[] = {"Z","V1","V2","V3","V4","V"};
		
		return(getActivityLead(lead_beats,ids));
	}
	
	/**
	 * Returns the first listed lead that beats either the QA or the strength threshold, otherwise
	 * the listed lead with the highest positive strength. Failing that, it returns a zero array as
	 * long as an arbitrary beat in the map and counts a bad signal. An empty map gives null.
	 */
	protected int[] getActivityLead(Map<String,LeadBeat> lead_beats, String select_ids[])
	{
		// Scan for total QA and signal strength thresholds
		int signal[] = null;
		LeadBeat ld_beat;
		for(int i=0;i < select_ids.length;i++)
		{
			ld_beat = lead_beats.get(select_ids[i]); 
			if(ld_beat != null && (ld_beat.getTotalQA() > getTotalQAThreshold() || ld_beat.getSignalStrength() > getStrengthThreshold()))
			{
	    		signal = ld_beat.getSignal();
				break;
			}
		}
		
		if(signal == null)
		{
			// find strongest
			int last_strength = 0;
			for(String ld : select_ids)
			{
				ld_beat = lead_beats.get(ld); 
				if(ld_beat == null) continue;
				if(ld_beat.getSignalStrength() > last_strength)
				{
					signal = ld_beat.getSignal();
					last_strength = ld_beat.getSignalStrength();
				}
			}
			
			if(signal == null)
			{
				for(LeadBeat b : lead_beats.values())
				{
					signal = new int[b.getSignal().length];
					incBadSignalCount();
					break;
				}
			}
		}
		
		return(signal);
	}
}
