/*
 * Exports one case's measurement series for one measurement id to a CSV trend file, reading rows
 * through the inherited measurement queries. report loads up to 20% more rows than the end index
 * and walks them in time order. It writes one line per primary row whose index falls in the
 * requested window, skipping rows that reference another row. Each line takes its statistics from
 * tagged fields that getSourceValues parses out of the source value, plus a flag from hasSubSample
 * saying whether some loaded row refers back to it. intializeDb must run first, as report does, so
 * that the tag list exists.
 */
package org.obtetec.mimic4.reports;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.IDbRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;

/**
 * Query the database to import a variable number of measurement records with
 * context information display elements.  
 *
 */
public class CSVTrends extends MeasurementDbImpl {
    /**
     * Helpers built once by intializeDb and bound to this object's own connection, so
     * openConnection must already have run before report is called.
     */
    private ConceptDbImpl csvr_ = null;
    private PersonDbImpl  psvr_ = null;
    private VisitOccurrenceDbImpl vsvr_ = null;
    private ObservationDbImpl obsvr_ = null;
    /**
     * Tags that getSourceValues searches for in each source value; their order sets only the
     * search order, not the CSV column order.
     */
    private List<String> src_tags_ = null;
    /**
     * Each member is built only while it is still null, so repeated report calls reuse the same
     * helpers and tag list.
     */
    protected void intializeDb(Properties properties) throws SQLException {
        if (csvr_ == null) {
            csvr_ = new ConceptDbImpl();
            csvr_.setProperties(properties);
            csvr_.setConnection(getConnection());
        }
        if (psvr_ == null) {
            psvr_ = new PersonDbImpl();
            psvr_.setProperties(properties);
            psvr_.setConnection(getConnection());
        }
        if (vsvr_ == null) {
            vsvr_ = new VisitOccurrenceDbImpl();
            vsvr_.setProperties(properties);
            vsvr_.setConnection(getConnection());
        }
        if (obsvr_ == null) {
            obsvr_ = new ObservationDbImpl();
            obsvr_.setProperties(properties);
            obsvr_.setConnection(getConnection());
        }
        if (src_tags_ == null) {
            src_tags_ = new ArrayList<String>();
            src_tags_.add("[VALUE]");
            src_tags_.add("[CHANGING]");
            src_tags_.add("[SAMPLE_SEC]");
            src_tags_.add("[ARCONFIG.BASESRS]");
            src_tags_.add("[ARCONFIG.DELTASRS]");
            src_tags_.add("[ARCONFIG.DELTAPERCENT]");
            src_tags_.add("[TS.MEDIAN]");
            src_tags_.add("[TS.MEAN]");
            src_tags_.add("[TS.STDDEV]");
            src_tags_.add("[TS.DATE]");
            src_tags_.add("[TS.LASTSUBDATE]");
            src_tags_.add("[TS.NEXTSUBDATE]");
            src_tags_.add("[SUBSAMPLE]");
            src_tags_.add("[REFMXID]");
        }
    }
    
    public void report(String caseid, String mxid, int startcount, int endcount, String csvfname, Properties properties) throws IOException, SQLException  {
        this.intializeDb(properties);
        // create the file 
        PrintWriter csvout = new PrintWriter(new FileOutputStream(new File(csvfname)),true);
        // write the header 
        csvout.println(mxid + ",SAMPLE_SEC,ARCONFIG.BASESRS,TS.LASTSUBDATE,TS.NEXTSUBDATE,TS.MEDIAN,TS.MEAN,TS.STDDEV,CHANGING,TS.DATE,VALUE,SUBSAMPLE");
        // query the database
        // grab 20% extra to account for the subsample records that are not written
        int n_to_load = endcount + ((20*endcount)/100);
        
        // Integer arithmetic sets the row limit: endcount 50 loads 60 rows, but endcount 4 loads
        // 4, since 20*4/100 is 0. The LIKE pattern matches any source value that starts with the
        // case id and contains the measurement id anywhere after it.
        List<IDbRecord> dataset = super.findByCondition("measurement_source_value LIKE '" + escapeSql(caseid) + "%" + escapeSql(mxid) + "%' ORDER BY measurement_datetime LIMIT " + n_to_load);
        System.out.println("got dataset - n = " + dataset.size());
        
        IDbRecord mx;
        Map<String, String> compv;
        // nrec counts every loaded row, subsample rows included, so the window is measured in
        // loaded rows rather than written lines.
        int nrec = 0;
        int is_sub = 0;
        String srcvalue;
        for (Iterator<IDbRecord> iter = dataset.iterator(); iter.hasNext(); ) {
            mx = iter.next();
            srcvalue = mx.get("measurement.measurement_source_value");
            System.out.println("[" + nrec + " of " + n_to_load + "] src " + srcvalue);
            // Rows before startcount are counted but not written, and the loop stops once nrec
            // reaches endcount; with startcount 0 and endcount 10, ten rows are examined even if
            // some are skipped.
            if (nrec >= startcount && nrec < endcount) {
                // subsample records are not written
                if (srcvalue.indexOf(";[REFMXID]:") < 0) {
                    // write
                    compv = this.getSourceValues(srcvalue);
                    // Reset for each row so that a previous row's flag never carries over.
                    is_sub = 0;
                    // does this record have an associated subsample
                    if (this.hasSubSample(mx.getInteger("measurement.measurement_id"),dataset)) is_sub = 1;
                    // Fields follow the header order. A tag missing from the source value prints
                    // as the text null, TS.DATE holds the measurement time in epoch milliseconds,
                    // and the last field is 1 or 0.
                    csvout.println(mxid + "," + 
                                   compv.get("[SAMPLE_SEC]") + "," + 
                                   compv.get("[ARCONFIG.BASESRS]") + "," +
                                   compv.get("[TS.LASTSUBDATE]") + "," +
                                   compv.get("[TS.NEXTSUBDATE]") + "," +
                                   compv.get("[TS.MEDIAN]") + "," +
                                   compv.get("[TS.MEAN]") + "," +
                                   compv.get("[TS.STDDEV]") + "," +
                                   compv.get("[CHANGING]")  + "," +
                                   mx.getDate("measurement.measurement_datetime").getTime() + "," +
                                   mx.getFloat("measurement.value_as_number").doubleValue() + "," +
                                   is_sub);
                }
            }
            else if (nrec >= endcount) break;
            nrec++;
        }

        // The writer was created with auto-flush, so each println has already flushed; close
        // releases the file.
        csvout.flush();
        csvout.close();
    }
    
    /**
     * Linear scan of the whole loaded list, so report costs grows with the square of the number of
     * rows. The reference ends the source value, so the id is matched whole.
     */
    protected boolean hasSubSample(int mx_id, List<IDbRecord> submx) {
        IDbRecord smx;
        for (Iterator<IDbRecord> iter = submx.iterator(); iter.hasNext(); ) {
            smx = iter.next();
            if (smx.get("measurement.measurement_source_value").endsWith(";[REFMXID]:" + mx_id)) return true;
        }
        return false;
    }
    
    /**
     * For each tag found past position 0, the value starts one character after the tag, skipping
     * its separator, and runs to the next ';' or to the end of the string. For
     * "X;[VALUE]:12.5;[CHANGING]:1", [VALUE] sits at 2, so its value starts at 10 and ends at the
     * ';' at 14, giving 12.5. [CHANGING] has no later ';' and gives 1. Tags that are not found get
     * no map entry.
     */
    protected Map<String, String> getSourceValues(String srcv) {
        Map<String, String> values = new HashMap<String, String>();
        int idx0, idx1;
        for (String t:src_tags_) {
            idx0 = srcv.indexOf(t);
            if (idx0 > 0) {
                idx1 = srcv.indexOf(";", (idx0+t.length()+1));
                if (idx1 < 0) values.put(t, srcv.substring(idx0+t.length()+1));
                else values.put(t, srcv.substring(idx0+t.length()+1,idx1));
            }
        }
        return values;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Arguments are configuration name, case id, measurement id, start index, end index and output
     * path; any failure, including too few arguments, is printed rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();
            String caseid = args[1];
            String mxid = args[2];
            int startcount = Integer.parseInt(args[3]);
            int endcount = Integer.parseInt(args[4]);
            String csvfname = args[5];
            CSVTrends converter = new CSVTrends();
            converter.setProperties(properties);
            converter.openConnection(properties);
            converter.report(caseid, mxid, startcount, endcount, csvfname, properties);
            converter.close();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
