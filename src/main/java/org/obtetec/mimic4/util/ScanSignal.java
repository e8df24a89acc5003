/*
 * Pulls one signal of one segment from the measurement table and prints it as a pipe-separated
 * table to standard output. main reads the configuration path, segment id and signal id from its
 * arguments, opens the inherited connection, runs getSignal and closes. getSignal first lazily
 * builds the visit, observation and measurement handlers on that same connection, then queries
 * rows whose source value starts with the segment and signal ids, in time order. Each printed row
 * adds a delta from the previous value, plus a running mean, median and standard deviation from a
 * TimeSeriesBuffer fed by every row so far.
 */
package org.obtetec.mimic4.util;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.util.TimeSeriesBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl;

public class ScanSignal extends PersonDbImpl {
    private VisitOccurrenceDbImpl visitOccurrenceDb = null;

    private ObservationDbImpl observationDb = null;
    private MeasurementDbImpl measurementDb = null;

    /**
     * Each handler is built only on the first call and shares this object's open connection, so
     * openConnection must run before getSignal; later calls reuse the same handlers.
     */
    protected void intializeDb( Properties props ) throws SQLException {

        if (visitOccurrenceDb == null) {
            visitOccurrenceDb = new VisitOccurrenceDbImpl();
            visitOccurrenceDb.setProperties( props );
            visitOccurrenceDb.setConnection( getConnection() );
        }

        if (observationDb == null) {
            observationDb = new ObservationDbImpl();
            observationDb.setProperties( props );
            observationDb.setConnection( getConnection() );
        }

        if (measurementDb == null) {
            measurementDb = new MeasurementDbImpl();
            measurementDb.setProperties( props );
            measurementDb.setConnection( getConnection() );
        }
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeLiteral( String value ) {
        return value == null ? null : value.replace( "'", "''" );
    }

    public void getSignal( String segmentid, String signalid, Properties props )
        throws SQLException {
        // Get the database handlers and build the query
        intializeDb( props );
        // The LIKE pattern is segment, dot, signal, then %, so segment "s1" with signal "HR"
        // matches "s1.HR" and also any source value that begins with it, such as "s1.HR2".
        ResultSet rs = measurementDb.queryDbase( "SELECT measurement_datetime,measurement_concept_id,value_as_number,measurement_source_value" +
            " FROM " + measurementDb.getTablename() + " WHERE measurement_source_value LIKE '" + escapeLiteral( segmentid ) + "." + escapeLiteral( signalid ) + "%' ORDER BY measurement_datetime" );
        System.out.println ("CASEID|Signal|Concept ID|Seconds|Value|Delta|Mean|Median|Stdev");
        // -999 marks that no earlier row has been read, so the first row gets delta 0; values 5
        // then 7 give deltas 0 and 2.
        float oldval = -999;
        TimeSeriesBuffer signalWindow = null;
        while (rs.next()) {
            java.sql.Timestamp mdate = rs.getTimestamp(1);
            long dval = mdate.getTime();
            int concept = rs.getInt(2);
            float value = rs.getFloat(3);
            String ptaddr = rs.getString(4);
            double delta = 0;
            if (oldval != -999)
                delta = value - oldval;
            oldval = value;

            // computes moving average
            if (signalWindow == null) {
                signalWindow = new TimeSeriesBuffer( 100, new java.util.Date( dval ), value );
            }
            signalWindow.add( new java.util.Date( dval ), value );

            // The Seconds column divides the epoch milliseconds by 1000.0, so 1500 ms prints as
            // 1.5.
            System.out.println (segmentid+"|"+signalid+"|"+concept+"|"+(dval / 1000.)+"|"+value+"|"+delta+"|"
                +signalWindow.doubleMean()+"|"+signalWindow.doubleMedian()+"|"+signalWindow.standardDeviation());
        }
        rs.getStatement().close(); // closes the result set too
    }

    public static void main ( String[] args ) {
        try {
            // Extract one signal of one segment
            ConfigurationManager cm = ConfigurationManager.getInstance( args[0] );
            Properties props = cm.getProperties();
            String segmentid = args[1];
            String signalid = args[2];

            ScanSignal sc = new ScanSignal();
            sc.setProperties( props );
            sc.openConnection( props );
            sc.getSignal( segmentid, signalid, props);
            sc.close();
        }
        catch ( Exception uhe ) {
            uhe.printStackTrace();
        }
    }
}
