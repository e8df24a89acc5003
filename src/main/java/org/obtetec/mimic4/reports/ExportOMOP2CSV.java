/*
 * Writes the measurement rows of every person to a single CSV file. export first reads all person
 * source values in sorted order. For each one it then queries the measurement rows whose source
 * value starts with that id and contains .csv., and appends one line per row in the header's
 * column order. The person, observation and measurement helpers all reuse this object's
 * connection, so openConnection has to run before export, as main does.
 */
package org.obtetec.mimic4.reports;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.util.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;
import org.tuftsctsi.cohortdiscovery.omopv5.util.OMOPUtil;

/**
 * Export the measurement records of all persons to a CSV file 
 *
 */
public class ExportOMOP2CSV extends ConceptDbImpl {
    /**
     * Missing optional values print as the text null, except a missing type concept, which prints
     * 0; the three source-value text fields are wrapped in double quotes.
     */
    public void export(String exportroot, Properties properties) throws IOException, SQLException  {
        PersonDbImpl psvr = new PersonDbImpl();
        psvr.setProperties(properties);
        psvr.setConnection(getConnection());
        ObservationDbImpl obsvr = new ObservationDbImpl();
        obsvr.setProperties(properties);
        obsvr.setConnection(getConnection());
        MeasurementDbImpl mxsvr = new MeasurementDbImpl();
        mxsvr.setProperties(properties);
        mxsvr.setConnection(getConnection());
        
        // All ids are collected, and the person result set's statement closed, before any
        // measurement query runs.
        List<String> pids = new ArrayList<String>();
        // Closing its statement closes the result set too.
        ResultSet rs = psvr.queryDbase("SELECT person_source_value FROM " + psvr.getTablename() + " ORDER BY person_source_value");
        while (rs.next()) pids.add(rs.getString(1));
        rs.getStatement().close();
        
        // exportroot is joined to the file name with no separator added, so it must end with one;
        // an existing file of that name is overwritten.
        PrintWriter csvout = new PrintWriter(new File(exportroot+"mimic4_measurements.csv"));
        csvout.println("person_id,visit_occurrence_id,measurement_concept_id,measurement_datetime,measurement_type_concept_id,value_as_number,value_as_concept_id,unit_concept_id,range_low,range_high,measurement_source_value,unit_source_value,value_source_value");
        int n_pts = 0;
        for (String pid:pids) {
            // Single quotes in the id are doubled before it goes into the pattern. Sorting by
            // concept and then by time groups each person's rows by measurement type, in time
            // order.
            List<IDbRecord> mxlist = mxsvr.findByCondition("measurement_source_value LIKE '" + escapeSql(pid) + "%.csv.%' ORDER BY measurement_concept_id,measurement_datetime");
            // A person with no matching rows, or whose list OMOPUtil.isValid rejects, adds no
            // lines but is still counted in n_pts.
            if (OMOPUtil.isValid(mxlist)) {
                // dump to file
                for (IDbRecord mx:mxlist) {
                    StringBuffer rline = new StringBuffer(mx.get("measurement.person_id"));
                    rline.append("," + mx.get("measurement.visit_occurrence_id"));
                    rline.append("," + mx.get("measurement.measurement_concept_id"));
                    rline.append("," + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", mx.getDate("measurement.measurement_datetime")));
                    // A missing type concept becomes 0 rather than null, so this column never
                    // holds the text null.
                    if (mx.valueExists("measurement.measurement_type_concept_id")) 
                        rline.append("," + mx.get("measurement.measurement_type_concept_id"));
                    else rline.append(",0"); // unknown value
                    if (mx.valueExists("measurement.value_as_number")) 
                        rline.append("," + mx.get("measurement.value_as_number"));
                    else rline.append(",null");
                    if (mx.valueExists("measurement.value_as_concept_id")) 
                        rline.append("," + mx.get("measurement.value_as_concept_id"));
                    else rline.append(",null");
                    if (mx.valueExists("measurement.unit_concept_id")) 
                        rline.append("," + mx.get("measurement.unit_concept_id"));
                    else rline.append(",null");
                    if (mx.valueExists("measurement.range_low")) 
                        rline.append("," + mx.get("measurement.range_low"));
                    else rline.append(",null");
                    if (mx.valueExists("measurement.range_high")) 
                        rline.append("," + mx.get("measurement.range_high"));
                    else rline.append(",null");
                    // Only these three text columns are quoted, so a comma inside a source value
                    // stays within one field for CSV readers that honour quotes.
                    if (mx.valueExists("measurement.measurement_source_value")) 
                        rline.append(",\"" + mx.get("measurement.measurement_source_value") + "\"");
                    else rline.append(",null");
                    if (mx.valueExists("measurement.unit_source_value")) 
                        rline.append(",\"" + mx.get("measurement.unit_source_value") + "\"");
                    else rline.append(",null");
                    if (mx.valueExists("measurement.value_source_value")) 
                        rline.append(",\"" + mx.get("measurement.value_source_value") + "\"");
                    else rline.append(",null");
                    // flush line
                    csvout.println(rline.toString());
                }
            }
            // Counts every person id, including those that produced no lines.
            n_pts++;
        }
        
        csvout.flush();
        csvout.close();

        System.out.println("Exported " + n_pts + " patients");
    }
    
    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Arguments are configuration name and export directory; any failure is printed rather than
     * rethrown.
     */
    public static void main(String[] args) {
        try {
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();
            String exportpath = args[1];
            ExportOMOP2CSV handler = new ExportOMOP2CSV();
            handler.setProperties(properties);
            handler.openConnection(properties);
            handler.export(exportpath, properties);
            handler.close();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
