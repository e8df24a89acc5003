package org.obtetec.mimic4.importer.omop;

import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TimeSeriesBuffer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Buffer that flags which incoming samples to keep as subsamples, spaced at least sample_sec_
 * seconds apart.
 */
public class ARBuffer extends TimeSeriesBuffer {

	private static final long serialVersionUID = 1L;

	protected String label_ = null;
	protected Date datetime_ = null;
	protected Date next_subsample_datetime_ = null;
	protected Date last_subsample_datetime_ = null;
	protected Double subsample_ = null;
	protected int sample_sec_ = 0;
	
	public ARBuffer(String l, int bsize, Date d, double v) {
		super(bsize, d, v);
		label_ = l;
		setDate(d);
	}

	/**
	 * Set current date; initialize last and next subsample dates if unset
	 */
	public void setDate(Date d) {
		datetime_ = d;
		if(last_subsample_datetime_ == null) {
			initLastSampleDatetime(d);
		}
		if(getNextSubsampleDate() == null) {
			setNextSubsampleDate(d);
		}
	}
	
	public Date getDate() {
		return datetime_;
	}

	/**
	 * Last sample date
	 */
	public void setLastSubsampleDate(Date d) {
		last_subsample_datetime_ = d;
	}

	public Date getLastSubsampleDate() {
		return last_subsample_datetime_;
	}

	
	/**
	 * Next sample datetime
	 */
	public void setNextSubsampleDate(Date d) {
		next_subsample_datetime_ = d;
	}

	public Date getNextSubsampleDate() {
		return next_subsample_datetime_;
	}

	/**
	 * subsampling config
	 */
	public void setSampleSeconds(int s) {
		sample_sec_ = s;
		updateNextSubsampleDatetime();
	}
	
	public int getSampleSeconds() {
		return sample_sec_;
	}

	public Double getSubsample() {
		return subsample_;
	}
	
	/**
	 * add sample and return whether it is a "sample"
	 * return true if "sample" should be written out.
	 */
	public boolean addSample(Date d, double v) {
		super.add(d, v);
		setDate(d);
		if(last_subsample_datetime_ == null) {
			initLastSampleDatetime(d);
		}
		
		System.out.println("ARBuffer::addSample("+Formatter.formatDate("yyyy-MM-dd HH:mm:ss",d)+" value "+v);
		System.out.println("ARBuffer::addSample - Date: "+Formatter.formatDate("yyyy-MM-dd HH:mm:ss",getDate())
				+ " Last: "+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", getLastSubsampleDate())
				+ " Next: "+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", getNextSubsampleDate()));
		
		boolean is_subsample = false;
		// The first sample is always a subsample. After that, a sample qualifies only if it is
		// strictly later than the last chosen one and not earlier than the scheduled next time.
		if(subsample_ == null || (getDate().getTime() > getLastSubsampleDate().getTime() && getDate().getTime() >= getNextSubsampleDate().getTime()) ) {
			is_subsample = true; // new subsample 
			// Order matters here. The last date must be set before updateNextSubsampleDatetime(),
			// which steps forward from it.
			setLastSubsampleDate(d); // the date that we chose subsample
			subsample_ = v; // for comparison with next entity
			updateNextSubsampleDatetime(); // set the next date
		}
		
		return is_subsample;
	}
	
	/**
	 * set the next subsample datetime from last_subsample_datetime_: the first step past the current date
	 */
	protected void updateNextSubsampleDatetime() {
		Calendar cal = new GregorianCalendar();
		cal.setTime(last_subsample_datetime_);
		while(cal.getTime().getTime() <= datetime_.getTime()) {
			cal.add(Calendar.SECOND, sample_sec_);
		}
		setNextSubsampleDate(cal.getTime());
	}
	
	/**
	 * initialize the last sample datetime variable
	 */
	protected void initLastSampleDatetime(Date d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		// Starting one second before the first date lets the strict "later than last" test accept
		// a sample at that first date.
		cal.add(Calendar.SECOND, -1); // start in past
		last_subsample_datetime_ = cal.getTime();
	}
	
	/**
	 * String representation for debug
	 */
	public String toString() {
		return super.toString()+
				 "; cur date: "+datetime_
				+"; last subsample date: "+last_subsample_datetime_
				+"; next subsample date: "+next_subsample_datetime_
		;
	}
	
	/**
	 * main for testing
	 */
	public static void main(String args[]) {
		try {
			String label = args[0];
			int buffer_size = Integer.parseInt(args[1]);
			int base_sr = Integer.parseInt(args[2]);
			ARBuffer arbuf = new ARBuffer(label, buffer_size, new Date(), 0.0);
			arbuf.setSampleSeconds(base_sr);
			System.out.println("Config: "+arbuf.toString());
		} catch(Exception err) {
			err.printStackTrace();
		}
	}
}
