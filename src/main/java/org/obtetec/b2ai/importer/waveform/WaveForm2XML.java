/*
 * Collects named integer waveforms in memory, each with its sample rate, resolution and units kept
 * as "label.KEY" entries in a parallel metadata map, and writes them all into one ECG XML
 * document, optionally gzipped. Float input is stored as integers multiplied by f2i_scale_ and
 * flagged with a "label.FLOAT" = "Y" entry, which every reader checks before dividing the scale
 * back out. The setSignal overloads all funnel into the two five-argument forms, filling in
 * resolution 1 or units "na" as defaults. Reading a time window back goes to a file, not to
 * memory: the loader tries the name plus ".gz" first, then the plain name.
 */
package org.obtetec.b2ai.importer.waveform;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A simple helper Java class to interface with the ECG XML format.
 */
public class WaveForm2XML {

  /**
   * Suffixes joined to a lead label with "." to form metadata keys, e.g. "V.SAMPLERATE".
   */
  public static final String  ID_SAMPLERATE     = "SAMPLERATE";
  public static final String  ID_RESOLUTION     = "RESOLUTION";
  public static final String  ID_UNITS          = "UNITS";
  
  /**
   * Samples by lead label; setting a label again replaces both its samples and its metadata
   * entries.
   */
  protected Map<String,int[]>   signal_         = null;
  protected Map<String,String>  meta_           = null;
  
  /**
   * Float-to-int factor, so 0.123F is stored as 123 and -0.0004F as 0; precision below 1/1000 is
   * lost.
   */
  protected float               f2i_scale_     = 1000.0F;
  
  public WaveForm2XML( ) {
    this.signal_  = new HashMap<String,int[]>( );
    this.meta_    = new HashMap<String,String>( );
  }
  
  public int setSignal( String label, String sigcsv, int samplerate, int resolution ) {
    return this.setSignal(label, sigcsv, samplerate, resolution, "na");
  }
  
  public int setSignal( String label, String sigcsv, int samplerate, String units ) {
    return this.setSignal(label, sigcsv, samplerate, 1, units);
  }
  
  /**
   * Each comma-separated token must parse as a Java int; one bad token makes Integer.parseInt
   * throw before anything is stored.
   */
  public int setSignal( String label, String sigcsv, int samplerate, int resolution, String units ) {
    List<String> data = TextUtil.parseString(sigcsv, ",");
    int[] sig = new int[data.size( )];
    for( int i = 0; i < data.size( ); i++ ) {
      sig[i] = Integer.parseInt(data.get(i));
    }
    return this.setSignal(label, sig, samplerate, resolution, units);
  }
  
  public int setSignal( String label, int[] s, int samplerate, int resolution ) {
    return this.setSignal(label, s, samplerate, resolution, "na");
  }
  
  public int setSignal( String label, int[] s, int samplerate, String units ) {
    return this.setSignal(label, s, samplerate, 1, units);
  }
  
  /**
   * The caller's array itself is stored, so later changes to it show up in what gets written; the
   * return value is its length.
   */
  public int setSignal( String label, int[] s, int samplerate, int resolution, String units ) {
    this.signal_.put(label, s);
    this.meta_.put(label + "." + ID_SAMPLERATE,   ""+samplerate);
    this.meta_.put(label + "." + ID_RESOLUTION,   ""+resolution);
    // Concatenation turns a null units value into the text "null", unlike the float path, which
    // stores null as is.
    this.meta_.put(label + "." + ID_UNITS,        ""+units);
    return this.getSignalLength(label);
  }
  
  public int setSignal( String label, float[] fs, int samplerate, int resolution ) {
    return this.setSignal(label, fs, samplerate, resolution, "na");
  }
  
  public int setSignal( String label, float[] fs, float samplerate, float resolution ) {
    // Float rate and resolution are rounded, e.g. 124.6 becomes 125.
    return this.setSignal(label, fs, Math.round(samplerate), Math.round(resolution), "na");
  }
  
  public int setSignal( String label, float[] fs, int samplerate, String units ) {
    return this.setSignal(label, fs, samplerate, 1, units);
  }
  
  public int setSignal( String label, float[] fs, float samplerate, String units ) {
    return this.setSignal(label, fs, Math.round(samplerate), 1, units);
  }
  
  public int setSignal( String label, float[] fs, int samplerate, int resolution, String units ) {
    int[] s = new int[fs.length];
    for( int i = 0; i < fs.length; i++ ) {
      // Scaling then rounding, e.g. 2.5F becomes 2500.
      s[i] = Math.round(fs[i] * f2i_scale_);
    }
    this.signal_.put(label, s);
    this.meta_.put(label + "." + ID_SAMPLERATE,   ""+samplerate);
    this.meta_.put(label + "." + ID_RESOLUTION,   ""+resolution);
    this.meta_.put(label + "." + ID_UNITS,        units);
    this.meta_.put(label + ".FLOAT",              "Y");
    return this.getSignalLength(label);
  }
  
  public int[] getSignal( String label ) { 
    return this.signal_.get(label);
  }
  
  /**
   * An unknown label leaves s null, so the length access throws NullPointerException.
   */
  public float[] getSignalFloat( String label ) {
    int[] s = this.signal_.get(label);
    float[] fs = new float[s.length];
    // Only signals flagged as float are divided back, e.g. 123 becomes 0.123; plain integer
    // signals are copied unchanged.
    if((this.meta_.get(label + ".FLOAT") != null) && (this.meta_.get(label + ".FLOAT").equals("Y"))) {
      for( int i = 0; i < s.length; i++ ) {
        fs[i] = s[i] / f2i_scale_;
      }
      return fs;
    }
    for( int i = 0; i < s.length; i++ ) {
      fs[i] = s[i];
    }
    return fs;
  }
  
  /**
   * Unlike getSignalFloat, an unknown label gives 0 here instead of an exception.
   */
  public int getSignalLength( String label ) {
    if( this.signal_.get(label) == null ) 
      return 0;
    return this.signal_.get(label).length;
  }
  
  public int[] getSignal( String label, float start_sec, float len_sec, String xmlfname ) {
    // Seconds are rounded to whole seconds, e.g. 1.4 becomes 1 and 1.5 becomes 2.
    return getSignal(label, Math.round(start_sec), Math.round(len_sec), xmlfname);
  }
  
  public int[] getSignal( String label, int start_sec, int len_sec, String xmlfname ) {
    int[] data = null;
    try {
      XMLLoader xmlloader   = new XMLLoader( );
      ECG ecg = null;
      
      // The gzipped file wins even when a plain file of the same name also exists.
      File f = new File(xmlfname + ".gz");
      if( f.exists( ) ) {
        ecg = new ECG(xmlloader.load(new GZIPInputStream( new FileInputStream(xmlfname + ".gz")), xmlfname));  
      } else {
        ecg = new ECG(xmlloader.load(xmlfname));  
      }
  
      if( (ecg != null) && ecg.getLeadIDs( ).contains(label)) {
        IEcgLead lead = ecg.getLead(label);
        int sample_rate = lead.getSampleRate( );
        lead.getResolution( );
        int[] signal = lead.getSignalData( );
        if ((ecg.getMetaData(label + ".FLOAT") != null) && (ecg.getMetaData(label + ".FLOAT").equals("Y"))) {
          // stored as scaled float - undo the scaling
          for( int i = 0; i < signal.length; i++ ) {
            // Undoing the scale in integers keeps only whole units, e.g. stored 123 becomes
            // round(0.123) = 0.
            signal[i] = Math.round(signal[i] / f2i_scale_);
          }
        }
        // Window in samples, e.g. start 1 s, length 1 s at 125 Hz gives indices 125 through 249.
        int idx0 = start_sec * sample_rate;
        if( idx0 > signal.length ) return null;
        int n_samples = len_sec * sample_rate;
        data = new int[n_samples];
        for( int i = 0; i < n_samples; i++ ) {
          // A window running past the end stops copying early; the remaining entries stay 0 and
          // the array keeps length n_samples.
          if( i+idx0 > signal.length - 1 ) break;
          data[i] = signal[idx0+i];
        }
      } else {
        return null;
      }
      
    } catch( Exception err ) {
      // Any failure, including a missing file or a parse error, is printed and reported as null.
      err.printStackTrace( );
      return null;
    }
    return data;
  }
  
  public float[] getSignalFloat( String label, float start_sec, float len_sec, String xmlfname ) {
    return getSignalFloat(label, Math.round(start_sec), Math.round(len_sec), xmlfname);
  }
  
  public float[] getSignalFloat( String label, int start_sec, int len_sec, String xmlfname ) {
    float[] data = null;
    try {
      XMLLoader xmlloader   = new XMLLoader( );
      ECG ecg = null;

      File f = new File(xmlfname + ".gz");
      if( f.exists( ) ) {
        ecg = new ECG(xmlloader.load(new GZIPInputStream( new FileInputStream(xmlfname + ".gz")), xmlfname));  
      } else {
        ecg = new ECG(xmlloader.load(xmlfname));
      }
  
      if( (ecg != null) && ecg.getLeadIDs( ).contains(label)) {
        IEcgLead lead = ecg.getLead(label);
        int sample_rate = lead.getSampleRate( );
        lead.getResolution( );
        int[] signal = lead.getSignalData( );
        // Same window arithmetic as the integer reader, but float-flagged samples are divided
        // without rounding, so fractions survive.
        int idx0 = start_sec * sample_rate;
        if( idx0 > signal.length ) return null;
        int n_samples = len_sec * sample_rate;
        data = new float[n_samples];
        for( int i = 0; i < n_samples; i++ ) {
          if( i+idx0 > signal.length - 1 ) break;
          if((ecg.getMetaData(label + ".FLOAT") != null) && (ecg.getMetaData(label + ".FLOAT").equals("Y"))) data[i] = signal[idx0+i] / f2i_scale_;
          else data[i] = signal[idx0+i];
        }
      } else {
        return null;
      }
      
    } catch( Exception err ) {
      err.printStackTrace( );
      return null;
    }
    return data;
  }
  
  /**
   * Default name relative to the working directory; the compressed form actually writes
   * "waveform.xml.gz".
   */
  public boolean writeToXML( )             { return this.writeToXML("waveform.xml", false); }
  public boolean writeToXMLCompressed( )   { return this.writeToXML("waveform.xml", true);  }
  
  public boolean writeToXML( String xmlfname, boolean compresswf ) {
    try {
      // 1. create an ECG XML
      ECG ecg = new ECG( );
      // adds a default root name
      ecg.setMetaData("source.rootname",       "B2AI.benchmarking");
      // copies all meta field
      for( String k: this.meta_.keySet( )) {
        // Copying every entry carries the ".FLOAT" flags into the file, which the file readers
        // above depend on.
        ecg.setMetaData(k, this.meta_.get(k));
      }
      // sets the date
      ecg.setDate(new Date( ));
      
      // add waveform objects
      for( String l: this.signal_.keySet( )) {
        // The rate and resolution strings always exist here because every setSignal path writes
        // both keys alongside the samples.
        ecg.setSignalData(l, 
                          this.signal_.get(l), 
                          Integer.parseInt(this.meta_.get(l + "." + ID_SAMPLERATE)),
                          Integer.parseInt(this.meta_.get(l + "." + ID_RESOLUTION))
                         );
      }
      // write to disk, gzipped if requested
      XMLWriter   out = new XMLWriter( );
      if( compresswf ) {
        // The ".gz" suffix matches the name the readers look for first.
        out.print(ecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(xmlfname + ".gz")))));
        return true;
      }
      out.print(ecg, xmlfname);
      return true;
    } catch( Exception err ) {
      err.printStackTrace( );
      return false;
    }
  }
  
  /* tests */
  public static void main( String[] args ) throws Exception {
    try {
      // 500 samples at 125 Hz give 4 seconds; reading second 1 for 1 second prints 125 values,
      // 125.123 through 249.123.
      String testfname = "b2aitest.xml";
      WaveForm2XML converter = new WaveForm2XML( );
      float[] fs = new float[500];
      for( int i = 0; i < fs.length; i++ ) fs[i] = i+0.123F;
      converter.setSignal("V", fs, 125, "uV");
      System.out.println("Loaded " + converter.getSignalLength("V"));
      converter.writeToXML(testfname, false);
      float[] data = converter.getSignalFloat("V", 1, 1, testfname);
      for( int i = 0; i < data.length; i++ ) System.out.println("V[" + i + "] " + data[i]);
    } catch( Exception err ) {
      err.printStackTrace( );
    }
  }
  
}
