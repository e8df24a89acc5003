package org.obtetec.ecg.diagnosis.caliper.bp;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IEcgSignal;
import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.analysis.Caliper;
import com.ccsi.ecg.analysis.IAlgorithmDataset;
import com.ccsi.ecg.analysis.IAlgorithmObject;
import com.ccsi.ecg.analysis.IAlgorithmServicesConstants;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.ecg.signalprocess.Algorithms;
import com.ccsi.ecg.util.DataSegment;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.measurements.QrstFeatureList;

import java.util.List;

import org.obtetec.mimic3.MIMICLeadIDConstants;

public class MIMIC3GlobalBPOnsetOffsetCaliper extends Caliper implements IAlgorithmObject, IAlgorithmServicesConstants {

	public static final int MIN_QRSMATCH = 75;
	
	protected int sample_rate_=500;
	protected int resolution_=5;
	protected String lead_ids_[] = null;

	protected int bad_xyz_count_=0;
	protected int tqa_=0;
	protected int strength_=50;
	protected int act_search_delta_=120;
	protected int[] vcgdata_ = null;

	public MIMIC3GlobalBPOnsetOffsetCaliper()
	{
		super();

		// Default BP Leads
		lead_ids_ = MIMICLeadIDConstants.BP_LABELS;
		
		id_= "GLOBAL BP ONSET OFFSET";	
		meas_needs_.add("GLOBAL FIDUCIAL");
		meas_needs_.add("MEAN RR");
		meas_needs_.add("MEAN PREV RR");
		meas_needs_.add("MEAN POST RR");
		
		meas_products_.add("GLOBAL SYSONSET");
		meas_products_.add("GLOBAL SYSOFFSET");
		meas_products_.add("GLOBAL DIASONSET");
		meas_products_.add("GLOBAL DIASOFFSET");
		
	}


	public void setBPLeads(List<String> lids)
	{
		if ( (lids==null) || (lids.size()==0) )
			return;
		lead_ids_ = new String[lids.size()];
		for (int i=0 ; i < lids.size() ; i++)
		{
			lead_ids_[i] = lids.get(i);
		}
	}
	
	public void setBPLeads(String[] lids)
	{
		if ( (lids==null) || (lids.length==0) )
			return;
		lead_ids_ = lids;
	}

	public void setResolution(int r)
	{
		resolution_ = r;
	}
	public int getResolution()
	{
		return( resolution_ );
	}
	public void setSamplerate(int s)
	{
		sample_rate_ = s;
	}
	public int getSamplerate()
	{
		return( sample_rate_ );
	}

	public void setTotalQAThreshold(int t)
	{
		tqa_ = t;		
	}
	public int getTotalQAThreshold()
	{
		return( tqa_ );		
	}

	public void setStrengthThreshold(int t)
	{
		strength_ = t;		
	}
	public int getStrengthThreshold()
	{
		return( strength_ );		
	}

	protected void resetBadSignalCount()
	{
		bad_xyz_count_=0;		
	}
	protected void incBadSignalCount()
	{
		bad_xyz_count_++;		
	}
	protected int getBadSignalCount()
	{
		return( bad_xyz_count_ );		
	}


	@Override
	public IQrstFeatureList execute(IAlgorithmDataset dataset, IQrstFeatureList measurements) throws IllegalArgumentException
	{
		if ( dataset==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::execute - null patient dataset");
		}
		if ( measurements==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::execute - null ECG measurements");
		}

		IQrstFeatureList initmmx = new QrstFeatureList();
		initmmx.add( measurements );
		
		IPatientEcg ecg = dataset.getECG("service.data.type.ecg");

		try {
			if ( ecg!=null )
			{
				return getGlobalOnsetOffset(ecg, initmmx);
			}
		}
		catch (Exception e) 
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::execute - error processing ECG " + e.toString() );			
		}

		IEcgLead lead = dataset.getECGLead("service.data.type.lead");
		if ( lead!=null )
		{
			return execute(lead,lead.getLeadLabel(),initmmx);			
		}

		IEcgSignal signal = dataset.getECGSignal("service.data.type.signal");
		if ( signal!=null )
		{
			return execute(signal,"XX",initmmx);			
		}

		throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::execute - null ECG data");
	}
	
	
	public IQrstFeatureList getGlobalOnsetOffset(IPatientEcg ecg, IQrstFeatureList measurements )throws ECGDataNotAvailableException, InsufficientDataException 
	{
		return(null);
	}


	public IQrstFeatureList execute(IQrstFeatureList measurements) throws IllegalArgumentException
	{
		if ( measurements==null )
		{
			throw new IllegalArgumentException("GlobalOnsetOffset::execute - Error - requires ECG data to execute");
		}

		return measurements;
	}

	public IQrstFeatureList execute(IEcgSignal ecg, String id, IQrstFeatureList measurements) throws IllegalArgumentException
	{
		return( execute(ecg,id,measurements,0.0,50.0) );
	}


	public IQrstFeatureList execute(IEcgSignal ecg, String id, IQrstFeatureList measurements, double tqa, double strength) throws IllegalArgumentException
	{
		try
		{				
			int[] leaddata = ecg.getSignalData();
			int[] activity = ecg.getSignalData();
			
			if ( !id.endsWith(".ACTIVITY") )
			{
				int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);
				activity = Algorithms.getActivity(leaddata,ecg.getSampleRate(),ecg.getResolution(), DELTA60/2);
			}
			
			return( getOnsetOffset(leaddata,activity,measurements) );
		}
		catch ( Exception err )
		{
			err.printStackTrace();
		}
		
		return( null );
		
	}
	
	
	public IQrstFeatureList leadOnsetOffset(IPatientEcg ecg, String lead_id, IQrstFeatureList measurements) throws IllegalArgumentException
	{
		int[] leaddata = null;

		try
		{
			if ( (ecg.getLead(lead_id)!=null) && (ecg.getLead(lead_id).getAlbum()!=null) &&  (ecg.getLead(lead_id).getAlbum().firstPortrait()!=null) )
			{
				leaddata = ecg.getLead(lead_id).getAlbum().firstPortrait().getSignalData();			
			}
			
			if ( leaddata==null )
			{
				throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null ECG data for lead " + lead_id );
			}
			
			int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);
			int[] activity = Algorithms.getActivity(leaddata, ecg.getLead(lead_id).getSampleRate(), ecg.getLead(lead_id).getResolution(), DELTA60/2);
			
			return( getOnsetOffset(leaddata,activity,measurements) );
		}
		catch ( Exception err )
		{
			err.printStackTrace();
		}
		
		return( null );
	}
	
	public IQrstFeatureList getOnsetOffset(IPatientEcg ecg, String lead_id, IQrstFeatureList measurements) throws IllegalArgumentException
	{
		int[] leaddata = null;

		try
		{
			if ( (ecg.getLead(lead_id)!=null) && (ecg.getLead(lead_id).getAlbum()!=null) &&  (ecg.getLead(lead_id).getAlbum().firstPortrait()!=null) )
			{
				leaddata = ecg.getLead(lead_id).getAlbum().firstPortrait().getSignalData();			
			}
			
			if ( leaddata==null )
			{
				throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null ECG data for lead " + lead_id );
			}
			return( getOnsetOffset(leaddata,leaddata,measurements) );
		}
		catch ( Exception err )
		{
			err.printStackTrace();
		}
		
		return( null );
	}

	
	
	public IQrstFeatureList getOnsetOffset(int[] activitydata, IQrstFeatureList measurements) throws IllegalArgumentException
	{
		return( getOnsetOffset(null, activitydata, measurements) );
	}


	public IQrstFeatureList getOnsetOffset(int[] leaddata, int[] activitydata, IQrstFeatureList measurements) throws IllegalArgumentException
	{
		if ( activitydata==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null VCG Magnitude data");
		}

		IQrstFeatureList new_mmx = new QrstFeatureList();

		// fiducial
		IQrstFeature feat = measurements.get("GLOBAL FIDUCIAL");
		if ( feat==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null fiducial");	
		}
		int fiducial = feat.intValue();
		new_mmx.add( feat );

		// mean rr 
		feat = measurements.get("MEAN RR");
		if ( feat==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null mean rr");	
		}
		int mean_rr = feat.intValue();
		if ( mean_rr==0 )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - mean rr = 0");	
		}
		new_mmx.add( feat );

		// previous mean rr 
		feat = measurements.get("MEAN PREV RR");
		if ( feat==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null prev mean rr");	
		}
		new_mmx.add( feat );

		// post mean rr 
		feat = measurements.get("MEAN POST RR");
		if ( feat==null )
		{
			throw new IllegalArgumentException("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - null post mean rr");	
		}
		new_mmx.add( feat );

		int DELTA20  = MathFunctions.msToSamples(20,sample_rate_);
		int DELTA40  = MathFunctions.msToSamples(40,sample_rate_);
		int DELTA60 = MathFunctions.msToSamples(60,sample_rate_);
		int DELTA80 = MathFunctions.msToSamples(80,sample_rate_);
		int DELTA100 = MathFunctions.msToSamples(100,sample_rate_);
		int DELTA120 = MathFunctions.msToSamples(120,sample_rate_);
		int DELTA160 = MathFunctions.msToSamples(160,sample_rate_);
		int DELTA200 = MathFunctions.msToSamples(200,sample_rate_);
		
		int N_BELOW_PEAK = DELTA60;
		int BELOW_PEAK=4;
		
		int mean_qt = com.ccsi.util.Algorithms.qtinterval(mean_rr, sample_rate_);
		int mean_qtc = com.ccsi.util.Algorithms.qtcF(mean_qt, mean_rr, sample_rate_);

		System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - Mean QT " + mean_qt + " mean_qtc " + mean_qtc + " sr " + sample_rate_ );

		// local isoelectric threshold
		int starti=fiducial-DELTA120;
		int stopi=fiducial-DELTA80;

		int[] signal=null;
		if (leaddata!=null)
		{
			signal = new int[leaddata.length];
			int isov = MathFunctions.getMedian(leaddata, starti , stopi);
			
			System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - iso start " + starti + " to " + stopi );
			
			for (int i=0 ; i < leaddata.length ; i++)
			{
				signal[i] = leaddata[i]-isov;
			}
		}

		int[] activity = new int[activitydata.length];
		int isov = MathFunctions.getMedian(activitydata, starti , stopi);
		for (int i=0 ; i < activitydata.length ; i++)
		{
			activity[i] = activitydata[i]-isov;
		}

		starti=fiducial-DELTA100;
		if ( starti<0 ) starti = 0;
		stopi=fiducial+DELTA100;

		if ( signal!=null )
		{
			for (int i=0 ; i < signal.length ; i++)
			{
				System.out.println("ABP|" + signal[i] + "|" + activity[i]);
			}
		}

		///////////////////////////////////////////////////////////
		// Systolic Onset
		int sys_onset=-1;
		int sys_offset=-1;

		int[] actpeak = MathFunctions.getMax(activity,starti,stopi);
		int peakloc = starti+actpeak[1];

		int min_count=0;
		stopi=peakloc;

		for (int i=peakloc ; i > 0 ; i--)
		{
			if ( (BELOW_PEAK*activity[i]) < actpeak[0] )
				min_count++;
			else
				min_count=0;
			if ( min_count > N_BELOW_PEAK )
			{
				stopi = i + N_BELOW_PEAK;
				break;
			}
		}

		/////////////////////////////////
		if ( min_count > N_BELOW_PEAK )
		{
			starti=stopi-DELTA100;
			if ( signal!=null )
			{
				sys_onset = Algorithms.localCorner(signal,starti,stopi);
				System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset min_count " + min_count + " > (" + N_BELOW_PEAK + ") using signal >> sys_onset " + sys_onset);
			}
			else
			{
				sys_onset = Algorithms.localCorner(activity,starti,stopi);
				System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset min_count " + min_count + " > (" + N_BELOW_PEAK + ") using activity >> sys_onset " + sys_onset);
			}
		}
		else
		{
			starti = fiducial - DELTA100;
			DataSegment segment = new DataSegment(activity, starti, stopi, "LEFT");
			segment.fillLeftGaps();
			sys_onset = starti + segment.getCornerLocation();		
			System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset min_count " + min_count + " <= (" + N_BELOW_PEAK + ") using activity >> sys_onset " + sys_onset);
		}

		feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSONSET.Segment", sys_onset);
		feat.setUnits("samples");
		new_mmx.add( feat );
				
		/////////////////////////////////////////////////////////////////////
		// Systolic offset
		// starti = first point after the peak that stays below a quarter of the peak for more than N_BELOW_PEAK samples
		min_count=0;
		starti=peakloc;
		for (int i=peakloc; i < (peakloc+DELTA200) ; i++)
		{
			System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset search for offset: v(" + activity[i] + ") ? pk(" + actpeak[0] + ":" + peakloc + ") at " + i + " count " + min_count );
			if ( (BELOW_PEAK*activity[i]) < actpeak[0] )
				min_count++;
			else
				min_count=0;
			if ( min_count > N_BELOW_PEAK )
			{
				System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset search for offset: done count " + min_count );
				starti=i-N_BELOW_PEAK;
				break;
			}
		} 

		feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSOFFSET.min_count", min_count);
		feat.setUnits("samples");
		new_mmx.add( feat );


		stopi=fiducial+DELTA200;

		DataSegment segment = new DataSegment(activity, starti, stopi, "RIGHT");
		segment.fillLeftGaps();

		int systolic_decline = starti + segment.getCornerLocation();	
		System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset using activity [" + starti + " - " + stopi + "] >> systolic_decline " + systolic_decline );

		feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSTOLIC DECLINE", systolic_decline);
		feat.setUnits("samples");
		new_mmx.add( feat );


		/////////////////////////////////////////////////////////////////////
		// Systolic offset
		if ( min_count>N_BELOW_PEAK )
		{
			stopi = starti+DELTA100;
					
			if ( signal!=null )
			{
				starti = systolic_decline;
				stopi = starti+(mean_rr-(systolic_decline-sys_onset))-DELTA40;
				if ( stopi < starti )
					stopi = starti+DELTA160;
				sys_offset = Algorithms.localCorner(signal,starti,stopi);
				System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset min_count " + min_count + " > (" + N_BELOW_PEAK + ") using signal [" + starti + " - " + stopi + "] >> sys_offset " + sys_offset);
			}
			else
			{
				sys_offset = Algorithms.localCorner(activity,starti,stopi);
				System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset min_count " + min_count + " > (" + N_BELOW_PEAK + ") using activity [" + starti + " - " + stopi + "] >> sys_offset " + sys_offset);
			}
		}
		else
		{
			if ( signal!=null )
			{
				starti = systolic_decline;
				stopi = starti+(mean_rr-(systolic_decline-sys_onset))-DELTA40;
				if ( stopi < starti )
					stopi = starti+DELTA160;
				segment = new DataSegment(signal, starti, stopi, "RIGHT");
				segment.fillLeftGaps();
				sys_offset = systolic_decline + segment.getCornerLocation();
				System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper:getOnsetOffset min_count " + min_count + " > (" + N_BELOW_PEAK + ") using activity [" + starti + " - " + stopi + "] >> sys_offset " + sys_offset);

				feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSOFFSET.signal.local", sys_offset);
				feat.setUnits("samples");
				new_mmx.add( feat );
			}
			else
			{
				sys_offset = systolic_decline;
			}					
		}
		/////////////////////////////////////////////////////////////////////////////////////
		feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSONSET", sys_onset);
		feat.setUnits("samples");
		new_mmx.add( feat );
		feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSOFFSET", sys_offset);
		feat.setUnits("samples");
		new_mmx.add( feat );

		///////////////////////////////////////////////////////////////////
		// Use a +20ms of fiducial to 60 ms search window for max value
		starti = fiducial+DELTA20;		
		int[] offpeakloc = MathFunctions.getMax(activity,starti,fiducial+DELTA60);
		starti += offpeakloc[1];
		stopi=fiducial+DELTA80;

		segment = new DataSegment(activity, starti, stopi, "RIGHT");
		segment.fillLeftGaps();

		sys_offset = starti + segment.getCornerLocation();	
		System.out.println("MIMIC3GlobalBPOnsetOffsetCaliper\u0002::getOnsetOffset - sys_onset " + sys_onset + " sys_offset " + sys_offset );	

		feat = new QrstFeature("MIMIC3GlobalBPOnsetOffsetCaliper", "GLOBAL SYSOFFSET.activity.Segment", sys_offset);
		feat.setUnits("samples");
		new_mmx.add( feat );
				

		return( new_mmx );

	}

	
}
