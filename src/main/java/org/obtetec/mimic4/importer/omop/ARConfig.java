/*
 * Holds subsampling settings for one labelled signal: a buffer size, base and delta sampling
 * intervals in seconds, absolute and percent change thresholds and a minimum standard deviation.
 * Each setting has a default, a setter and a getter, and main builds one from command-line
 * arguments and prints it.
 */
package org.obtetec.mimic4.importer.omop;

public class ARConfig {

	protected String label_ = null;
	
	protected int buffer_size_ = 100;
	protected int base_sampling_ = 600; 
	protected int delta_sampling_ = 1;
	/**
	 * Both thresholds stay at -1 until their setters are called.
	 */
	protected int min_delta_ = -1;
	protected int min_delta_percent_ = -1; 
	protected double min_stddev_ = 10.0;
	
	public ARConfig(String l) {
		label_ = l;
	}
	
	public void setBufferSize(int s) {
		buffer_size_ = s;
	}
	
	public int getBufferSize() {
		return buffer_size_;
	}

	public void setBaseSamplingRateSeconds(int s) {
		base_sampling_ = s;
	}
	
	public int getBaseSamplingRateSeconds() {
		return base_sampling_;
	}
	
	public void setDeltaSamplingRateSeconds(int s) {
		delta_sampling_ = s;
	}
	
	public int getDeltaSamplingRateSeconds() {
		return delta_sampling_;
	}
	
	public void setDeltaAbsolute(int d) {
		min_delta_ = d;
	}
	
	public int getDeltaAbsolute() {
		return min_delta_;
	}
	
	public void setDeltaPercent(int d) {
		min_delta_percent_ = d;
	}
	
	public int getDeltaPercent() {
		return min_delta_percent_;
	}

	public void setStdDev(double d) {
		min_stddev_ = d;
	}
	
	public double getStdDev() {
		return min_stddev_;
	}
	
	public String toString() {
		// The minimum standard deviation is not part of this string.
		return label_
				+" Buffer size: "+getBufferSize()+" samples "
				+"Base SR: "+getBaseSamplingRateSeconds()+"s "
				+"Delta SR: "+getDeltaSamplingRateSeconds()+"s "
				+"ABS Threshold: "+getDeltaAbsolute()+" "
				+"% Threshold: "+getDeltaPercent();
	}
	
	public static void main(String args[]) {
		try {
			// Reads seven arguments in order: label, buffer size, base and delta intervals,
			// absolute and percent thresholds, then standard deviation; a missing or non-numeric
			// one throws and the catch prints its stack trace.
			String label = args[0];
			int buffer_size = Integer.parseInt(args[1]);
			int base_sr = Integer.parseInt(args[2]);
			int delta_sr = Integer.parseInt(args[3]);
			int abs_delta = Integer.parseInt(args[4]);
			int percent_delta = Integer.parseInt(args[5]);
			Double stdev_delta = Double.parseDouble(args[6]);
			
			ARConfig arcfg = new ARConfig(label);
			arcfg.setBufferSize(buffer_size);
			arcfg.setBaseSamplingRateSeconds(base_sr);
			arcfg.setDeltaSamplingRateSeconds(delta_sr);
			arcfg.setDeltaAbsolute(abs_delta);
			arcfg.setDeltaPercent(percent_delta);
			arcfg.setStdDev(stdev_delta);
			
			System.out.println("Config: "+arcfg.toString());
		} catch(Exception err) {
			err.printStackTrace();
		}
	}
}
