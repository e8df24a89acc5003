/*
 * Parses one WFDB header signal line into typed fields. load splits the line on spaces and decodes
 * the compound format token: a format, then optional X samples-per-frame, : skew and + byte
 * offset. It then decodes the gain token (gain, optional (baseline), optional /units), reads the
 * remaining numeric fields and joins a free-text description. The getters expose the result, and
 * getSamplerate combines the base rate passed to load with the samples per frame. Fields keep
 * their defaults until load sets them, so load must run before the getters return parsed values.
 */
package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.util.IntegerComparator;
import com.imedicalsolutions.util.TextUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** signal information about a WFDB file
 */

public class WFDBSignalInfo {
	
	private String wf_fname_ = null;
	/**
	 * A value of -1 here and on the ADC fields below marks a value the line did not give; load
	 * replaces it only when the matching field is present.
	 */
	private int format_ = -1;
	private int spf_ = 1;
	private int skew_ = -1;
	private int byte_offset_ = -1;
	
	/**
	 * Gain 1.0 and baseline 0 are kept when the line has no third field.
	 */
	private double adc_gain_ = 1.0;
	private int adc_baseline_ = 0;
	private String adc_units_ = "mV"; 
	private int adc_resolution_ = -1;
	private int adc_zero_ = -1;
	private int adc_initial_ = -1;
	private int adc_checksum_ = 0;
	private int adc_blocksize_ = -1;
	private String adc_desc_ = null;

	private String root_id_ = null;
	private Date start_datetime_ = null;
	private Date signal_datetime_ = null;

	/**
	 * Base rate passed to load; it stays 0 until load runs, so getSamplerate returns 0 before
	 * then.
	 */
	private Double base_samplerate_ = 0.0;
	/**
	 * resolution_ and units_ are separate from the ADC fields: resolution_ changes only through
	 * setResolution, while units_ is also overwritten by load whenever the gain token carries
	 * units.
	 */
	private int resolution_ = 1;
	private String units_ = "mV";
	
	public int getSamplerate() {
		// Multiplies the base rate by samples per frame and rounds, e.g. base 125 with spf 4 gives
		// 500; with no X part spf stays 1 and the base rate comes back rounded.
		return (int) Math.round(base_samplerate_ * getSamplesPerFrame());
	}
	
	public double getBaseSamplerate() {
		return base_samplerate_;
	}
	
	public void setResolution(int r) {
		resolution_ = r;
	}
	
	public int getResolution() {
		return resolution_;
	}
	
	public void setUnits(String u) {
		units_ = u;
	}
	
	public String getUnits() {
		return units_;
	}
	
	public String getRootID() {
		return root_id_;
	}

	public String getID() {
		// Returns the same value as getADCDescription; after load it is not null, as load falls
		// back to the last field.
		return adc_desc_;
	}
	
	public int getFormat() {
		return format_;
	}
	
	public int getSamplesPerFrame() {
		return spf_;
	}
	
	public int getSkew() {
		return skew_;
	}
	
	public int getByteOffset() {
		return byte_offset_;
	}
	
	
	public double getADCGain() {
		return adc_gain_;
	}
	
	public int getADCBaseline() {
		return adc_baseline_;
	}
	
	public void setADCUnits(String u) {
		adc_units_ = u;
	}
	
	public String getADCUnits() {
		return adc_units_;
	}
	
	public int getADCResolution() {
		return adc_resolution_;
	}
	
	public int getADCZero() {
		return adc_zero_;
	}
	
	public int getADCInitialValue() {
		return adc_initial_;
	}
	
	public int getADCCheckSumValue() {
		return adc_checksum_;
	}
	
	public int getADCBlockSize() {
		return adc_blocksize_;
	}
	
	public String getADCDescription() {
		return adc_desc_;
	}
	
	public void setReferenceDate(Date d) {
		start_datetime_ = d;
	}
	
	public Date getReferenceDate() {
		return start_datetime_;
	}
	
	public String getFilename() {
		return wf_fname_;
	}
	
	/**
	 * Parses one WFDB signal specification line of space-separated fields. parts.get(0) and
	 * parts.get(1) are required, and a missing one or a non-numeric field throws. The optional
	 * fields are read in order, and each is tried only when the field before it passed its check;
	 * the checksum and the block size whenever present, as a negative initial value or a zero
	 * checksum is valid.
	 */
	public void load(double base_samplerate, String dstr) {
		System.out.println("WFDBSignalInfo::loading dstr ["+base_samplerate+"] "+dstr);
		base_samplerate_ = base_samplerate;
		List<String> parts = TextUtil.parseString(dstr, " ");		
		wf_fname_ = parts.get(0);
		System.out.println("WFDBSignalInfo - load wf_fname_ "+wf_fname_);
		
		// p2030_3691085-0025.dat 16+24 200 174(-750)/fL 24 0 -189 29106 0 ABP
		
		root_id_ = wf_fname_.indexOf(".") >= 0 ? wf_fname_.substring(0, wf_fname_.indexOf(".")) : wf_fname_;
		// Upper-casing lets a lower-case x mark samples per frame.
		String pstr = parts.get(1).trim().toUpperCase();
		// Each separator is keyed by its index in pstr; the loop below ends each number at the
		// next entry's index, so it relies on entries coming out in ascending position.
		TreeMap<Integer,String> complist = new TreeMap<Integer,String>(new IntegerComparator());
		// The > 0 test ignores a separator at index 0, and indexOf finds only the first of each
		// kind, so each of X, : and + is taken at most once.
		if(pstr.indexOf("X")>0) {
			complist.put(pstr.indexOf("X"),"X");
		}
		if(pstr.indexOf(":")>0) {
			complist.put(pstr.indexOf(":"),":");
		}
		if(pstr.indexOf("+")>0) {
			complist.put(pstr.indexOf("+"),"+");
		}

		
		if(complist.size()==0) {
			// With no separator the whole token is the format, e.g. "212"; a non-numeric token
			// throws NumberFormatException.
			this.format_ = Integer.parseInt(pstr); // simple case; only format defined
		} else {
			@SuppressWarnings("unchecked")
			Map.Entry<Integer, String> item = (Map.Entry<Integer, String>) complist.entrySet().toArray()[0];
			// The format is the digits before the first separator, e.g. "16+24" gives format 16.
			this.format_ = Integer.parseInt(pstr.substring(0,item.getKey()));
		}
		
		
		// parse the optional
		for(int i=0; i < complist.size(); i++) {
			@SuppressWarnings("unchecked")
			Map.Entry<Integer, String> item = (Map.Entry<Integer, String>) complist.entrySet().toArray()[i];
			Map.Entry<Integer, String> item2 = null;
			// A number runs from just after its separator up to the next separator, or to the end
			// of the token for the last one; e.g. "16X4:2+24" gives spf 4, skew 2 and byte offset
			// 24.
			int endidx = pstr.length();
			
			if(i < complist.size()-1) {
				 item2 = (Map.Entry<Integer, String>) complist.entrySet().toArray()[i+1];
				 endidx = item2.getKey();
			}

			if(item.getValue().equals("X")) {
				this.spf_ = Integer.parseInt(pstr.substring(item.getKey()+1, endidx));
			} else if(item.getValue().equals(":")) {
				this.skew_ = Integer.parseInt(pstr.substring(item.getKey()+1, endidx));				
			} else if(item.getValue().equals("+")) {
				this.byte_offset_ = Integer.parseInt(pstr.substring(item.getKey()+1, endidx));				
			}
		}
		System.out.println("N = "+complist.size());
		System.out.println("Format "+this.format_+"; spf "+this.spf_+" skew "+this.skew_+" boffset "+this.byte_offset_);

		
		
		// ADC gain
		if(parts.size()>2) {
			String adc_str = parts.get(2);
			Double dv;
			
			// 81.9(0)/mV
			if(adc_str.indexOf("(")>0) {
				// Baseline is read between the first ( and the next ), then the gain before (;
				// e.g. "174(-750)/fL" gives baseline -750 and gain 174, and intValue drops any
				// fraction of the baseline.
				dv = Double.parseDouble(adc_str.substring(adc_str.indexOf("(")+1, adc_str.indexOf(")", adc_str.indexOf("("))));
				this.adc_baseline_ = dv.intValue();
				dv = Double.parseDouble(adc_str.substring(0,adc_str.indexOf("(")));
			} else if(adc_str.indexOf("/")>0) {
				dv = Double.parseDouble(adc_str.substring(0,adc_str.indexOf("/")));				
			} else {
				dv = Double.parseDouble(adc_str); // store value
			}
			
			this.adc_gain_ = dv;
			
			// Units follow the first /, e.g. fL above, and are copied to units_ as well; without /
			// both keep their mV default.
			if(adc_str.indexOf("/")>0) {
				this.adc_units_ = adc_str.substring(adc_str.indexOf("/")+1);
				this.units_ = this.adc_units_;
			}
		}

		System.out.println("ADC "+this.getADCGain()+"; baseline "+getADCBaseline()+" units "+getADCUnits());

		// Resolution
		if(this.getADCGain() >= 0 && parts.size()>3)
			this.adc_resolution_ = Integer.parseInt(parts.get(3));
		
		// ADC zero
		if(getADCResolution() >= 0 && parts.size()>4)
			this.adc_zero_ = Integer.parseInt(parts.get(4));
		
		// ADC initial value
		if(getADCZero() >= 0 && parts.size()>5)
			this.adc_initial_ = Integer.parseInt(parts.get(5));
		
		// ADC Checksum value
		if(parts.size()>6)
			this.adc_checksum_ = Integer.parseInt(parts.get(6));

		// ADC Block size
		if(parts.size()>7)
			this.adc_blocksize_ = Integer.parseInt(parts.get(7));
		
		// ADC description 
		if(getADCBlockSize() >=0 && parts.size()>8) {
			// Every field from the ninth on is joined with single spaces, so a multi-word
			// description survives the split on spaces.
			StringBuffer lbuf = new StringBuffer();
			
			for(int i=8;i<parts.size();i++) {
				if(lbuf.length()>0)
					lbuf.append(" ");
				lbuf.append(parts.get(i));
			}
			
			this.adc_desc_ = lbuf.toString();
		}
		
		if(this.adc_desc_ == null) {
			// With fewer than nine fields, or a negative block size, the last field becomes the
			// description; for a two-field line that is the format token.
			this.adc_desc_ = parts.get(parts.size()-1);
		}
		
		System.out.println("WFDBSignalInfo::"+this.toString());
	}
	
	
	public String toString() {
		// After the raw fields, appends the derived rate from getSamplerate and the resolution and
		// units set through the setters or by load.
		return "["+this.getRootID()+"] "+this.getID()+" "+this.getFormat()+"x"+this.getSamplesPerFrame()+"+"+this.getSkew()+":"+this.getByteOffset()
		+" ADC gain "+this.getADCGain()+" baseline "+this.getADCBaseline()+" units "+this.getADCUnits()
		+" res "+this.getADCResolution()
		+" zero "+this.getADCZero()
		+" init "+this.getADCInitialValue() 
		+" cksum "+this.getADCCheckSumValue()
		+" blk "+this.getADCBlockSize() +" desc "+this.getADCDescription()
		+" >> srate "+this.getSamplerate()+" "+this.getResolution()+" LSB/"+this.getUnits();
	}
	
	/** main for testing; args[0] is a signal specification line
	 */
	public static void main(String args[]) throws Exception {
		try {
			WFDBSignalInfo info = new WFDBSignalInfo();
			// Uses a fixed base rate of 125 for the test line.
			info.load(125, args[0]);
			System.out.println("Loaded - "+info.toString());
		} catch(Exception err) {
			err.printStackTrace();
			
		}
	}
}
