/*
 * Loads one lead from the first segment file of a case's first record and writes a time slice of
 * its raw samples to a one-column CSV. loadSegment builds the file path from root, group and case,
 * parses the ECG XML, and copies the samples in the requested minute window into signal_. toCSV
 * then writes that list, and it writes nothing unless loadSegment found a file first.
 */
package org.obtetec.mimic4.reports;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Reads a stretch of one lead from a case's first segment file and writes it to a CSV.
 */
public class SignalSegment {
    /**
     * Null until loadSegment finds a file; toCSV relies on that to write nothing.
     */
    protected List<Double> signal_ = null;
    protected String id_ = null;
    public SignalSegment() {}
    public void setID(String id) {
        id_ = id;
    }
    public String getID() {
        return id_;
    }
    public List<Double> getSignal() {
        return signal_;
    }
    
    /**
     * Prefers the gzipped XML and falls back to plain XML. If neither exists it returns with
     * nothing loaded. Otherwise the signal list holds the lead's samples from start_min for
     * segment_len_min minutes (cut at the end of the lead).
     */
    public void loadSegment(String rootpath, String groupid, String caseid, String leadid, int start_min, int segment_len_min, Properties properties) throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException, InsufficientDataException, SAXNotSupportedException, SAXNotRecognizedException, SAXException {
        // rootpath is joined directly to groupid, so it must end with a separator; the file is
        // always record 0001, segment 0, of the case.
        String ecgfname = rootpath + groupid + File.separator + caseid + File.separator + caseid + "_0001_SEG0.xml.gz";
        File f = new File(ecgfname);
        if (!f.exists()) {
            ecgfname = rootpath + groupid + File.separator + caseid + File.separator + caseid + "_0001_SEG0.xml";
            f = new File(ecgfname);
        }
        if (!(f.exists())) return;
        ECG ecg = null;
        XMLLoader xmlloader = new XMLLoader();
            // One branch always matches, since both candidate names end in one of these suffixes;
            // the gzipped file is read through a decompressing stream.
            if (ecgfname.toUpperCase().endsWith(".XML.GZ")) ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(ecgfname)),ecgfname));
            else if (ecgfname.toUpperCase().endsWith(".XML")) ecg = new ECG(xmlloader.load(ecgfname,false));
        System.out.println("ECG start datetime " + ecg.getDate());
        IEcgLead lead = ecg.getLead(leadid);
        int[] data = lead.getSignalData();
        // Minutes convert to sample indices as minutes * 60 * sample rate: a start of 2 minutes at
        // 250 samples per second gives 30000, and a 1-minute length ends at 45000. Both ends are
        // clamped to the lead length, so a start past the end gives an empty list.
        int from = Math.min(data.length, start_min * 60 * lead.getSampleRate());
        int to = Math.min(data.length, from + segment_len_min * 60 * lead.getSampleRate());
        signal_ = new ArrayList<Double>();
        // Raw integer sample values are copied as doubles, with no gain or baseline applied.
        for (int i = from; i < to; i++) signal_.add((double) data[i]);
    }
    
    /**
     * Writes the signal list, one value a line; nothing when no segment was loaded.
     */
    public void toCSV(String csvfname) throws IOException {
        if (signal_ == null) return;
        PrintWriter out = new PrintWriter(csvfname);
        for (Double v : signal_) out.println(v);
        out.close();
    }
    
    
    /**
     * Arguments are configuration name, XML root, group id, case id, start minute, length in
     * minutes, lead id and output CSV path.
     */
    public static void main(String[] args) throws Exception {
        try {
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();
            String xmlpath = args[1];
            String groupid = args[2];
            String caseid = args[3];
            int start_min = Integer.parseInt(args[4]);
            int segment_len_mins = Integer.parseInt(args[5]);
            String leadid = args[6];
           
            SignalSegment handler = new SignalSegment();
            handler.loadSegment(xmlpath,groupid,caseid,leadid,start_min,segment_len_mins,properties);
            handler.toCSV(args[7]);
           
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
