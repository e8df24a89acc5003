/*
 * Walks a two-level directory tree of gzipped ECG XML segment files and, for each case, starts at
 * segment 3 and moves to the next segment until the unfiltered lead II is at least TARGET_SECONDS
 * long with a signal-to-high-frequency strength ratio above TARGET_SN. The accepted lead goes to
 * exportAfibSignal, which writes two single-line CSV files: one resampled to TARGET_SAMPLE_RATE
 * and one with the original samples. A missing next segment or a segment without lead II ends the
 * search for that case with nothing exported. main takes a configuration path, the XML root and
 * the output directory from its arguments.
 */
package org.obtetec.b2ai.reports;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.ecg.util.ECGUtil;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Exports lead II segments of ECG XML cases with sufficient signal quality as CSV files.
 */
public class ExportAfib {

  /**
   * 300 Hz for 30 s means the resampled CSV holds 9000 values.
   */
  protected int         TARGET_SAMPLE_RATE  = 300;
  protected int         TARGET_SECONDS      = 30;
  protected double      TARGET_SN           = 2.5;
  
  public void exportAfib(String xmlroot, String afibpath, Properties properties) throws IOException, IllegalArgumentException, SAXNotSupportedException, SAXNotRecognizedException, SAXException, ECGDataNotAvailableException, ParserConfigurationException {
    // Output paths are built by plain concatenation, so afibpath and xmlroot must end with a
    // separator.
    File f = new File(afibpath);
    if( !f.exists( )) {
    	f.mkdirs();
    }
    
    // load ECG xml file
    XMLLoader xmlloader   = new XMLLoader( );
    
    ECG  ecg = null;
    int n_exported = 0;
    int n_screened = 0;
    boolean searchdone = false;
    for( String group: FileUtil.getDirectoryList(xmlroot) ) {
      for( String caseid: FileUtil.getDirectoryList(xmlroot + group + File.separator) ) {
        // The case id appears twice in the path: xmlroot/group/caseid/caseid/.
        String xmlfolder = xmlroot + group + File.separator + caseid + File.separator + caseid + File.separator;
        
        searchdone = false; // reset for each case
        // start the search at segment 3
        int seg_n = 3;
        // get file list
        String[] flist = FileUtil.getFileListEndsWith(xmlfolder, "_SEG" + seg_n + ".xml.gz");
        // Cases without a segment-3 file are skipped entirely.
        if( (flist == null) || (flist.length < 1) ) { 
        	continue;
        }     
        
        for( String xmlfn: flist ) {
          String ecgfn = xmlfn;
          // walk through the following segments until a usable one is found
          while( !searchdone ) {
            System.out.println("...export " + xmlfolder + ecgfn);
            f = new File(xmlfolder+ecgfn);
            if( !f.exists( )) {
              // no more files, get out of while loop
              searchdone = true;
              // Clearing ecg keeps the last loaded but rejected segment from being exported.
              ecg = null;
              break;
            }
            
            System.out.println("...load ECG at " + xmlfolder + ecgfn);
            ecg = new ECG(xmlloader.load(new GZIPInputStream( new FileInputStream(xmlfolder + ecgfn)), ecgfn));
            System.out.println("...has II? " + ecg.getMetaData("wfdb.signal.format.II"));
            
            // Lead II presence is judged by this metadata key, while the samples come from the
            // ".ORIGINAL" lead.
            if( ecg.getMetaData("wfdb.signal.format.II") != null ) {
              // lead II exists, check its signal strength
              IEcgLead lead = ecg.getLead("II.ORIGINAL"); // use the non-filtered ECG signal
              double sig_strength   = lead.getLeadQA( ).getSignalStrength( );
              double hifreq_strength= lead.getLeadQA( ).getHiFreqStrength( );
              double sn = 0;
              // With no positive high-frequency strength the ratio stays 0 and can never pass;
              // e.g. 5.0/1.6 = 3.125 passes 2.5.
              if( hifreq_strength > 0 ) {
                sn = (sig_strength / hifreq_strength);
              }
              int samplerate = lead.getSampleRate( );
              System.out.println(ecgfn + "::Lead II: " + sig_strength + "/" + hifreq_strength + " >> " + sn);
             
              // E.g. at 250 Hz at least 7500 samples are needed; shorter segments fall through to
              // the next one.
              if( lead.getSignalData( ).length < (samplerate * TARGET_SECONDS) ) {
            	System.out.println("... not enough data in lead II");
              	// insufficient # of data points, try next file
              } 
              else if( sn > TARGET_SN ) {
                // long enough signal && S/N > target
            	if( lead.getSignalData( ).length >= (samplerate * TARGET_SECONDS) ) {
              	  // exports
            	  searchdone = true;
                  // Leaving before the rename keeps ecgfn and ecg pointing at the accepted
                  // segment.
                  break; // exit the while loop
            	}
              }
            } else {
            	// Unlike a short or noisy segment, a missing lead II stops the search for this
            	// case.
            	System.out.println("...does not have lead II");
            	searchdone = true;
            	ecg = null;
            }
            
            // -- points to the next segment of the case
            ecgfn = TextUtil.replaceString(ecgfn, "_SEG" + seg_n, "_SEG" + (seg_n+1));
            seg_n++;
            
            // Counts segments rejected or lacking lead II, not the accepted one or a missing file.
            n_screened++;
          } // while-search-done
          
          // An accepted segment leaves ecg set; a missing file or absent lead II has cleared it.
          if( ecg != null )  {
          // export waveform, it does exist
            String subject_id = ecg.getMetaData("mimic.wfdb.yr1.subject_id");
	        // Visit and diagnosis times are parsed from metadata only to be printed.
	        Date visit_start  = Formatter.stringToDate("yyyy-MM-dd HH:mm:ss", ecg.getMetaData("mimic.wfdb.yr1.visit.date.start"));
	        Date visit_end    = Formatter.stringToDate("yyyy-MM-dd HH:mm:ss", ecg.getMetaData("mimic.wfdb.yr1.visit.date.end"));
	        Date afib_dx_date = Formatter.stringToDate("yyyy-MM-dd HH:mm:ss", ecg.getMetaData("mimic.ehr.dx.afib.date"));
            System.out.println("Export: " + ecgfn + " >> [" + subject_id + "] visit " + visit_start + " to " + visit_end + " afib dx " + afib_dx_date);
            IEcgLead lead = ecg.getLead("II.ORIGINAL");
            // The output name joins a prefix, the subject id, the case data id and "_II".
            if( this.exportAfibSignal(lead, afibpath, "afib" + subject_id + "_" + ecg.getMetaData("case.data.id") + "_II")) {
            	n_exported++;
            }
          }
        }
      }
    }
    System.out.println("Exported " + n_exported + " of " + n_screened);
  }
  
  protected boolean exportAfibSignal(IEcgLead lead, String afibpath, String case_id) throws IOException, ECGDataNotAvailableException {
    // take first 30 seconds and upsamples to 300Hz
    int samplerate    = lead.getSampleRate( );
    int[] signal      = lead.getSignalData( );
    // Returns false without writing anything when fewer than TARGET_SECONDS of samples exist.
    if( signal.length < (samplerate * TARGET_SECONDS) ) return false;
    // Integer division, e.g. 300/250 = 1; the value is only printed.
    int n_upsamples   = TARGET_SAMPLE_RATE / samplerate;
    System.out.println("signal len " + signal.length + " n upsamples " + n_upsamples);
    int[] afibsignal = ECGUtil.upSample(signal, samplerate, TARGET_SAMPLE_RATE);
    // write as CSV
    PrintWriter sout = new PrintWriter(new File(afibpath + case_id + ".csv"));
    sout.print(afibsignal[0]);
    // Writes exactly TARGET_SAMPLE_RATE * TARGET_SECONDS values, comma-separated, with no trailing
    // newline.
    for( int i = 1; i < (TARGET_SAMPLE_RATE * TARGET_SECONDS); i++) {
      sout.print("," + afibsignal[i]);
    }
    sout.flush( );
    sout.close( );
    
    // Second file keeps the source rate, e.g. 7500 values at 250 Hz.
    sout = new PrintWriter(new File(afibpath + case_id + "-WFDB.csv"));
    sout.print(signal[0]);
    for( int i = 1; i < (samplerate * TARGET_SECONDS); i++) {
      sout.print("," + signal[i]);
    }
    sout.flush( );
    sout.close( );
    
    return true;
  }
  
  public static void main( String[] args ) {
    try {  
    // args
    // 0 config
    // 1 ecgxml_dir
    // 2 afib_dir
    
      ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
      // Arguments: 0 configuration, 1 ECG XML root, 2 output directory.
      Properties properties = cfg_mgr.getProperties();
      String xmlroot = args[1];
      String afpath   = args[2];
      ExportAfib handler = new ExportAfib( );
      handler.exportAfib(xmlroot, afpath, properties);
    } catch( Exception err ) {
      // Any failure, including missing arguments, is printed and the run ends.
      err.printStackTrace( );
    }
  }
  
}
