package org.obtetec.mimic4.importer.omop;

import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The TurningPointBuffer maintains the most recent 3 records (or series of records)
 * of the series of measurements. The isTurningPoint() verifies if the values have reached
 * a turning point. In other wrods, by looking at 3 points of measurements, it decides if the 
 * state has change (either from ascending to decending or descinding to ascending.
 */
public class TurningPointBuffer implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int NLEN              = 3;
	
	//-----------------------------[IMPLEMENTATION]--------------------------------------
	protected List<String> value_ids_ = null;
	protected int          index_     = 0;
	protected IDbRecord[]  buffer_    = null;
	protected int          n_added_   = 0;
	
	/**
	 * Default CTOR. Save the ID selected as the series measurement point. 
	 * 
	 * @param id
	 */
	public TurningPointBuffer(String id) {
		value_ids_ = TextUtil.parseString(id, ",");
	}
	
	public TurningPointBuffer(List<String> ids) {
		value_ids_ = ids;
	}
	
	/**
	 * Duplicate ids are ignored, so the list keeps its first-seen order.
	 */
	public void setValueID(String valueId) {
		if (value_ids_ == null) {
			value_ids_ = new ArrayList<String>();
		}
		if (!value_ids_.contains(valueId)) {
			value_ids_.add(valueId);
		}
	}
	/**
	 * Only the first record in the array is checked; the first listed id it holds is used for all
	 * three records.
	 */
	public String getValueID() {
		for (String id : value_ids_) {
			if (buffer_[0].valueExists(id)) {
				return id;
			}
		}
		return null;
	}
	/**
	 * Add more record into the buffer for comparison. 
	 * 
	 * @param record
	 */
	public void add(IDbRecord record) {
		// The first record fills all three slots, so the buffer is never partly null and the
		// center always has two neighbours; index_ = 2 marks the last slot as the newest.
		if (buffer_ == null) {
			buffer_ = new IDbRecord[NLEN];
			for (int i=0;i<NLEN;i++) {
				buffer_[i] = record;
			}
			index_ = 2;
		}
		else {
			// Ring buffer: index_ always points at the newest record, and each add overwrites the
			// oldest of the three.
			index_ = (index_+1)%NLEN;
			buffer_[index_] = record;
		}
		n_added_++;
	}
	/**
	 * What polarity the slope is? The function returns 0 for horizontal slope, -1 
	 * for descending slope and 1 for ascending. 
	 *  
	 * @param v1
	 * @param v2
	 * @return 1 for ascending, -1 for descending slope and 0 for horizontal slope
	 */
	protected int getPolarity(double v1, double v2) {
		if (v1 == v2) {
			return 0;
		}
		else if (v1 > v2) {
			return -1;
		}
		return 1;
	}
	/**
	 * Is the middle point of the buffer a turning point? In order to answer this question, the 
	 * function evaluate the values of the 3 successive points on the series. If the polarity 
	 * of the lines from first to center from center to last changes, and the center differs from 
	 * one of its neighbours by more than the (positive) threshold, the center reached a turning 
	 * point and we will keep it.  
	 * 
	 * @return true if the the center point of the buffer is a turning point.
	 */
	public boolean isTurningPoint(double threshold) {
		String vid = getValueID();
		if (vid == null) {
			System.out.println("TurningPointBuffer - ERROR cannot locate value on "+buffer_[index_]+" value ids "+value_ids_);
			return false;
		}
		// Adding NLEN before the modulo keeps the index non-negative, e.g. index_ = 0 gives left =
		// 1, center = 2, right = 0.
		double leftv   = buffer_[(index_+NLEN-2)%NLEN].getFloat(vid).doubleValue();
		double centerv = buffer_[(index_+NLEN-1)%NLEN].getFloat(vid).doubleValue();
		double rightv  = buffer_[index_].getFloat(vid).doubleValue();
		System.out.println(">>>>> "+toString());
		
		int lpol = getPolarity(leftv,centerv);
		int rpol = getPolarity(centerv,rightv);
		// Flat-to-rising or rising-to-flat also counts as a polarity change, since 0 differs from
		// 1 and -1. A threshold of zero or less never reports a turning point.
		if (lpol != rpol && threshold > 0) {
			// Only one side has to move by more than the threshold, e.g. 10, 15, 14 with threshold
			// 4 is a turning point because of the 5 step on the left.
			if (Math.abs(centerv-leftv) > threshold || Math.abs(centerv-rightv) > threshold) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returned oldest to newest: index_+1 is the oldest slot, index_ itself is last.
	 */
	public List<IDbRecord> getData() {
		List<IDbRecord> dataset = new ArrayList<IDbRecord>();
		for (int i=0;i<NLEN;i++) {
			dataset.add(buffer_[(index_+(i+1))%NLEN]);
		}
		return dataset;
	}
	@Override
	public String toString() {
		if (buffer_ == null) {
			return "isTurningPoint() : [N=0] empty";
		}
		// Same slot arithmetic as isTurningPoint(), so the printout matches the values compared
		// there.
		IDbRecord leftrec   = buffer_[(index_+NLEN-2)%NLEN];
		IDbRecord centerrec = buffer_[(index_+NLEN-1)%NLEN];
		IDbRecord rightrec  = buffer_[index_];
		StringBuffer sbuf = new StringBuffer("isTurningPoint() : [N="+n_added_+"]");
		Date mdate = null;
		if (leftrec.valueExists("measurement.measurement_datetime")) {
			mdate = leftrec.getDate("measurement.measurement_datetime");
		}
		else if (leftrec.valueExists("observation.observation_datetime")) {
			mdate = leftrec.getDate("observation.observation_datetime");
		}
		if (mdate != null) {
			sbuf.append(" ("+mdate.getTime()+")");
		}
		else {
			sbuf.append(" (-)");
		}
		sbuf.append(" "+leftrec.getFloat(getValueID()).doubleValue());
		mdate = null;
		if (centerrec.valueExists("measurement.measurement_datetime")) {
			mdate = centerrec.getDate("measurement.measurement_datetime");
		}
		else if (centerrec.valueExists("observation.observation_datetime")) {
			mdate = centerrec.getDate("observation.observation_datetime");
		}
		if (mdate != null) {
			sbuf.append(" - ("+mdate.getTime()+")");
		}
		else {
			sbuf.append(" (-)");
		}
		sbuf.append(" "+centerrec.getFloat(getValueID()).doubleValue());
		mdate = null;
		if (rightrec.valueExists("measurement.measurement_datetime")) {
			mdate = rightrec.getDate("measurement.measurement_datetime");
		}
		else if (rightrec.valueExists("observation.observation_datetime")) {
			mdate = rightrec.getDate("observation.observation_datetime");
		}
		if (mdate != null) {
			sbuf.append(" - ("+mdate.getTime()+")");
		}
		else {
			sbuf.append(" (-)");
		}
		sbuf.append(" "+rightrec.getFloat(getValueID()).doubleValue());
		return sbuf.toString();
	}
	public static void main(String[] args) {
		try {
			String vid = args[0];
			TurningPointBuffer tpbuf = new TurningPointBuffer(vid);
			
			System.out.println(tpbuf.toString());
		}
		catch (Exception err) {
			err.printStackTrace();
		}
	}
}
