/*
 * Counts, for each record found under a group directory, how many consecutive numbered segment
 * files it has, and writes the totals as a CSV of statistics. It walks the case directories, then
 * their segment directories, and for each file ending in _SEG0.xml.gz probes _SEG0, _SEG1 and so
 * on until one is missing. CASE.N counts those starting files, and CASE.<base>.NSEG counts the
 * segments found for each base name.
 */
package org.obtetec.mimic4.reports;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.reports.Statistics;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.util.Properties;

/**
 * Segment Stats 
 *
 */
public class CountSegments {
    /**
     * Arguments are configuration name, group directory path and output CSV path; the group path
     * must end in a separator because case names are appended to it directly.
     */
    public static void main(String[] args)
            throws Exception {
        try {
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();
            String xmlpath = args[1];
            
            CountSegments handler = new CountSegments();
            Statistics segstats = new Statistics();
            String grp_id, basefname;
            int segidx = 0;
            File segf = null;
            grp_id = xmlpath.substring(xmlpath.lastIndexOf(File.separator + "p") + 1,xmlpath.length() - 1);
            String[] caselist = FileUtil.getDirectoryList(xmlpath + File.separator);
            for (String caseid : caselist)
            {
                System.out.println("Iterating through case :" + caseid + " >>> root " + xmlpath + caseid + File.separator);
                String[] segmentlist = FileUtil.getDirectoryList(xmlpath + caseid + File.separator);
                for (String casesegment : segmentlist)
                {
                    System.out.println("Iterating through case segment " + caseid + ":" + casesegment + " >> root " + xmlpath + caseid + File.separator + casesegment + File.separator);
                    // Only the first segment of each record is listed here; the later segments are
                    // found by probing file names.
                    String[] segflist = FileUtil.getFileListEndsWith(xmlpath + caseid + File.separator + casesegment + File.separator, "_SEG0.xml.gz");
                    if ((segflist != null) && (segflist.length > 0))
                    {
                        for (String ecgfname : segflist)
                        {
                            System.out.println("load ECG " + ecgfname);
                            basefname = ecgfname.substring(0, ecgfname.indexOf("_SEG0.xml.gz"));
                            segstats.incStatistic("CASE.N");
                            segidx = 0;
                            segf = new File(xmlpath + caseid + File.separator + casesegment + File.separator + basefname + "_SEG" + segidx + ".xml.gz");
                            System.out.println("looking for next segment file - " + xmlpath + caseid + File.separator + casesegment + File.separator + basefname + "_SEG" + segidx + ".xml.gz ? " + segf.exists());
                            // Counting stops at the first missing index, so with _SEG0, _SEG1 and
                            // _SEG3 present the count is 2 and _SEG3 is never seen.
                            while (segf.exists())
                            {
                                segstats.incStatistic("CASE." + basefname + ".NSEG");
                                System.out.println("scan ECG " + basefname + "_SEG" + segidx + ".xml.gz");
                                segidx++;
                                segf = new File(xmlpath + caseid + File.separator + casesegment + File.separator + basefname + "_SEG" + segidx + ".xml.gz");
                                System.out.println("looking for next segment file - " + xmlpath + caseid + File.separator + casesegment + File.separator + basefname + "_SEG" + segidx + ".xml.gz");
                            }
                        }
                    }
                }
            }
            
            // Statistics are written only after the whole tree has been walked, so an exception
            // during the walk leaves no output from this call.
            TextUtil.dumpCSVStats(args[2], segstats);
            
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
