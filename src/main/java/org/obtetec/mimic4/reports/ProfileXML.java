/*
 * Walks a directory tree of ECG XML files that are split into numbered segment files
 * (name_SEG0.xml.gz, name_SEG1.xml.gz, ...) and builds one CSV row per evaluated lead of each file
 * in report_, which dumpReport writes out. main or evaluate drives the walk and hands each file
 * name to scanECG. scanECG loads the ECG and uses ecgReviewed to decide whether it writes measured
 * values or a row of dashes through addEmptyReport. Both kinds of row end with currentCountsRuns,
 * which appends the STJ40 run and episode counters. Those counters and the minute totals are
 * fields that persist across scanECG calls, so the order in which segments are scanned shapes the
 * counts.
 */
package org.obtetec.mimic4.reports;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Profiles reviewed ECG annotations and measurements into a csv report.
 */
public class ProfileXML {
    /**
     * Marks the review ECG caliper type
     */
    public static final String REVIEW_CALIPER_ID = "OnsetOffsetAdjImage";

    /**
     * ST morphologies
     */
    public static final int STE_1MM = 100;
    public static final int STE_2MM = 200;
    public static final int STD_1MM = -100;

    /**
     * Measurement names in CSV column order. Names starting with "GLOBAL " are looked up as they
     * stand; the rest are prefixed with the lead id, so "STJ40" on lead II is fetched as "II
     * STJ40".
     */
    protected List<String> mx_labels_ = null;
    /**
     * One dash per entry of mx_labels_, joined by commas (21 labels give "-,-,...,-"), so a row
     * with no measurements keeps the same column count as a measured row.
     */
    protected String empty_mx_block_ = null;

    /**
     * Three dashes, matching the three QA columns GLOBAL_QA, HIFREQ_STRENGTH and SIGNAL_STRENGTH.
     */
    protected String empty_qa_block_ = null;

    /**
     * Upper-cased ECG lead labels. Only leads whose id is in this list get report rows or count
     * towards the reviewed check, and the match is an exact, case-sensitive contains.
     */
    protected List<String> ecg_ids_ = null;

    protected List<String> bp_ids_ = null;

    protected List<String> ox_ids_ = null;

    /**
     * Recreated by resetMeta and once per SEG0 file in evaluate, so it never carries entries from
     * one split ECG into the next.
     */
    protected Map<String, String> seg_meta_ = null;

    /**
     * CSV lines in output order. Entry 0 is the header built by the constructor, and scanECG and
     * addEmptyReport append one line per evaluated lead.
     */
    protected List<String> report_ = null;
    protected boolean abort_ = false;
    /**
     * Each reviewed segment file adds 10 here, and each unreviewed one adds 10 to total_gap_mins_,
     * so every segment file counts as ten minutes.
     */
    protected int total_mins_ = 0;
    // total mins that were skipped because segment contains no
    // annotated ECG data
    protected int total_gap_mins_ = 0;
    /**
     * STJ40 morph counters used to keep track of ECG episodes
     */
    protected int i_run_ste_ = -1;
    protected int ii_run_ste_ = -1;
    protected int iii_run_ste_ = -1;
    protected int v_run_ste_ = -1;
    protected int i_run_std_ = -1;
    protected int ii_run_std_ = -1;
    protected int iii_run_std_ = -1;
    protected int v_run_std_ = -1;
    /**
     * Episode counters per lead, with -1 meaning none yet. An episode is counted when a run
     * closes, so the first closed run moves the value from -1 straight to 1. A run still open when
     * scanning stops is not added to these totals.
     */
    protected int i_episodes_ste_ = -1;
    protected int ii_episodes_ste_ = -1;
    protected int iii_episodes_ste_ = -1;
    protected int v_episodes_ste_ = -1;
    protected int i_episodes_std_ = -1;
    protected int ii_episodes_std_ = -1;
    protected int iii_episodes_std_ = -1;
    protected int v_episodes_std_ = -1;

    /**
     * Builds the lead lookup lists and the measurement labels, then writes the header as the first
     * report line. scanECG relies on that header's column order matching the order in which it
     * appends values.
     */
    public ProfileXML() {
        ecg_ids_ = new ArrayList<String>();
        // Labels are upper-cased here, but lead ids read from the ECG are not, so a lead whose id
        // in the file is lower-case is skipped.
        for (String id : MIMICLeadIDConstants.LEAD_ECG_LABELS) {
            ecg_ids_.add(id.toUpperCase());
        }

        bp_ids_ = new ArrayList<String>();
        for (String id : MIMICLeadIDConstants.BP_LABELS) {
            bp_ids_.add(id.toUpperCase());
        }

        ox_ids_ = new ArrayList<String>();
        for (String id : MIMICLeadIDConstants.RESP_LABELS) {
            ox_ids_.add(id.toUpperCase());
        }

        resetMeta();

        mx_labels_ = new ArrayList<String>();
        mx_labels_.add("GLOBAL PONSET");
        mx_labels_.add("GLOBAL POFFSET");
        mx_labels_.add("GLOBAL QRSONSET");
        mx_labels_.add("GLOBAL QRSOFFSET");
        mx_labels_.add("GLOBAL TONSET");
        mx_labels_.add("GLOBAL TOFFSET");

        mx_labels_.add("GLOBAL HEART RATE");
        mx_labels_.add("GLOBAL QT");
        mx_labels_.add("GLOBAL QTc");
        mx_labels_.add("GLOBAL QRS Dur");
        mx_labels_.add("GLOBAL PR INT");
        mx_labels_.add("QRS MORPHOLOGY");
        mx_labels_.add("Q AMP");
        mx_labels_.add("Q DUR");
        mx_labels_.add("R AMP");
        mx_labels_.add("R DUR");
        mx_labels_.add("S AMP");
        mx_labels_.add("S DUR");

        mx_labels_.add("STJ40");
        mx_labels_.add("STJ60");
        mx_labels_.add("T AMP");

        // Builds the dash block only after every label has been added, so its length always
        // matches mx_labels_.size().
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < mx_labels_.size(); i++) {
            if (sbuf.length() > 0) {
                sbuf.append(",");
            }
            sbuf.append("-");
        }
        empty_mx_block_ = sbuf.toString();

        report_ = new ArrayList<String>();
        StringBuffer segmentinfo = new StringBuffer();
        segmentinfo.append("GROUP");
        segmentinfo.append(",CASEID");
        segmentinfo.append(",CASESEGMENT");
        segmentinfo.append(",ECGFNAME");
        segmentinfo.append(",DATETIME");
        segmentinfo.append(",REVIEWED");
        segmentinfo.append(",SIGNAL");
        // Column SIGNAL holds the lead id. GLOBAL_QA, HIFREQ_STRENGTH and SIGNAL_STRENGTH take the
        // lead's total QA, high-frequency strength and signal strength, in that order.
        segmentinfo.append(",GLOBAL_QA");
        segmentinfo.append(",HIFREQ_STRENGTH");
        segmentinfo.append(",SIGNAL_STRENGTH");
        for (String mx : mx_labels_) {
            segmentinfo.append("," + mx);
        }
        // These sixteen columns must stay in the same order as the appends in currentCountsRuns:
        // eight run counters, then eight episode counters, each set ordered I, II, III, V with STE
        // before STD.
        segmentinfo.append(",N I STE");
        segmentinfo.append(",N I STD");
        segmentinfo.append(",N II STE");
        segmentinfo.append(",N II STD");
        segmentinfo.append(",N III STE");
        segmentinfo.append(",N III STD");
        segmentinfo.append(",N V STE");
        segmentinfo.append(",N V STD");

        segmentinfo.append(",N I STE EPISODES");
        segmentinfo.append(",N I STD EPISODES");
        segmentinfo.append(",N II STE EPISODES");
        segmentinfo.append(",N II STD EPISODES");
        segmentinfo.append(",N III STE EPISODES");
        segmentinfo.append(",N III STD EPISODES");
        segmentinfo.append(",N V STE EPISODES");
        segmentinfo.append(",N V STD EPISODES");
        report_.add(segmentinfo.toString());
        empty_qa_block_ = "-,-,-";
    }

    /**
     * Replaces the map rather than clearing it, so any caller still holding the old map keeps its
     * entries.
     */
    public void resetMeta() {
        seg_meta_ = new HashMap<String, String>();
    }

    public boolean abort() {
        return abort_;
    }

    public int getTotalMins() {
        return total_mins_;
    }

    /**
     * Minutes from segment files that failed the ecgReviewed check and were written as dash rows.
     */
    public int getTotalGapMins() {
        return total_gap_mins_;
    }

    /**
     * Evaluate the quality of measurements within all ECG segments in
     * directories rooted at xmlpath
     * 
     * @param xmlpath
     * @param properties
     * @throws IOException
     * @throws ECGDataNotAvailableException
     * @throws ParserConfigurationException
     * @throws IllegalArgumentException
     * @throws InsufficientDataException
     * @throws SAXNotSupportedException
     * @throws SAXNotRecognizedException
     * @throws SAXException
     */
    public void evaluate(String xmlpath, Properties properties) throws IOException,
            ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException,
            InsufficientDataException, SAXNotSupportedException, SAXNotRecognizedException,
            SAXException {
        File segf = null;
        for (String group : FileUtil.getDirectoryList(xmlpath)) {
            System.out.println("Iterating through group " + group);
            for (String caseid : FileUtil.getDirectoryList(xmlpath + group + File.separator)) {
                System.out.println("Iterating through case " + group + ":" + caseid);
                for (String casesegment : FileUtil.getDirectoryList(xmlpath + group
                        + File.separator + caseid + File.separator)) {

                    System.out.println("Iterating through case " + group + ":" + caseid + ":"
                            + casesegment);
                    // ECG-with respect to segment 0 are passed
                    // for scanning implicitly nested segments
                    String[] segflist = FileUtil.getFileListEndsWith(xmlpath + group
                            + File.separator + caseid + File.separator + casesegment
                            + File.separator, "_SEG0.xml.gz");
                    // A segment directory with no SEG0 file yields no rows.
                    if (segflist == null || segflist.length == 0) {
                        continue;
                    }
                    for (String ecgfname : segflist) {
                        System.out.println("Normalize ECG " + ecgfname
                                + " in the order of its split");
                        seg_meta_ = new HashMap<String, String>();
                        // Strips the "_SEG0.xml.gz" suffix, so "rec_SEG0.xml.gz" gives base "rec".
                        // The loop then probes rec_SEG0, rec_SEG1, ... in order.
                        String basefname = ecgfname.substring(0,
                                ecgfname.indexOf("_SEG0.xml.gz"));
                        int segidx = 0;
                        segf = new File(xmlpath + group + File.separator + caseid + File.separator
                                + casesegment + File.separator + basefname + "_SEG" + segidx
                                + ".xml.gz");

                        // Stops at the first missing index. If SEG0, SEG1 and SEG3 exist, only
                        // SEG0 and SEG1 are scanned. Scanning in index order matters because
                        // scanECG updates ST runs cumulatively.
                        while (segf.exists()) {
                            System.out.println("Annotate ECG " + basefname + "_SEG" + segidx
                                    + ".xml.gz");
                            // Annotate the caseid:segment with measurements
                            scanECG(group, caseid, casesegment, xmlpath, basefname + "_SEG"
                                    + segidx + ".xml.gz", properties);
                            segidx++;
                            segf = new File(xmlpath + group + File.separator + caseid
                                    + File.separator + casesegment + File.separator + basefname
                                    + "_SEG" + segidx + ".xml.gz");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns TRUE if ECG appears to have had its QRS onset and offset set
     * with the review caliper
     * 
     * @param ecg
     * @return
     * @throws ECGDataNotAvailableException
     */
    public boolean ecgReviewed(ECG ecg) throws ECGDataNotAvailableException {
        if (ecg == null) {
            return false;
        }
        // Only the global QRS markers are checked, so a lead reviewed for P or T boundaries alone
        // still counts as not reviewed.
        for (String leadid : ecg.getLeadIDs()) {
            // check only these leads
            if (!ecg_ids_.contains(leadid)) {
                continue;
            }
            try {
                // check the QRS onset and offset markers
                IQrstFeatureList leadmmx = ecg.getLead(leadid).getAlbum().getMeasurements();
                IQrstFeature qrsonset = leadmmx.get("GLOBAL QRSONSET");
                IQrstFeature qrsoffset = leadmmx.get("GLOBAL QRSOFFSET");
                if (qrsonset == null || qrsoffset == null) {
                    continue;
                }
                // Calls equals on the value from getCaliperName. An exception from a lead lands in
                // the empty catch below, which treats that lead as not reviewed and goes on to the
                // next one.
                if (!qrsonset.getCaliperName().equals(REVIEW_CALIPER_ID)
                        || !qrsoffset.getCaliperName().equals(REVIEW_CALIPER_ID)) {
                    continue;
                }
                if (qrsonset.intValue() <= 0) {
                    continue;
                }
                if (qrsoffset.intValue() <= qrsonset.intValue()) {
                    continue;
                }
                return true;
            } catch (Exception err) {
            }
        }
        // Also reached when the ECG has no evaluated leads at all.
        return false;
    }

    /**
     * Writes the same leading columns as a measured row but with REVIEWED set to 0 and the dash
     * block in place of measurements. The current counters are still appended, so these rows show
     * the run state carried past the gap.
     */
    protected void addEmptyReport(String group, String caseid, String casesegment, String ecgfname,
            ECG ecg) throws ECGDataNotAvailableException {
        for (String leadid : ecg.getLeadIDs()) {
            System.out.println(">>> lead " + leadid);
            // ignore leads that we currently don't evaluate
            if (!ecg_ids_.contains(leadid)) {
                continue;
            }
            StringBuffer segmentinfo = new StringBuffer();
            // GROUP, CASEID, CASESEGMENT, ECGFNAME, DATETIME,
            // REVIEWED, LEADID
            segmentinfo.append(group);
            segmentinfo.append("," + caseid);
            segmentinfo.append("," + casesegment);
            segmentinfo.append("," + ecgfname);
            // The date is formatted with the same pattern in both row kinds, so the DATETIME
            // column sorts consistently.
            segmentinfo.append("," + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", ecg.getDate()));
            // not reviewed
            segmentinfo.append(",0");

            IEcgLead lead = ecg.getLead(leadid);
            segmentinfo.append("," + leadid);
            segmentinfo.append("," + lead.getLeadQA().getTotalQA());
            segmentinfo.append("," + lead.getLeadQA().getHiFreqStrength());
            segmentinfo.append("," + lead.getLeadQA().getSignalStrength());
            // The dash block is preceded by a comma here because the block itself has no leading
            // comma.
            segmentinfo.append("," + empty_mx_block_);

            // print current 1mm runs
            segmentinfo.append(currentCountsRuns());
            // One line per evaluated lead, so an ECG with three evaluated leads adds three lines.
            report_.add(segmentinfo.toString());
        }
    }

    /**
     * Annotate the ECG case info and measurements if reviewed
     * 
     * @param group
     * @param caseid
     * @param casesegment
     * @param properties
     * @throws IOException
     * @throws ECGDataNotAvailableException
     * @throws ParserConfigurationException
     * @throws IllegalArgumentException
     * @throws InsufficientDataException
     * @throws SAXNotSupportedException
     * @throws SAXNotRecognizedException
     * @throws SAXException
     */
    public void scanECG(String group, String caseid, String casesegment, String xmlpath,
            String ecgfname, Properties properties) throws IOException, ECGDataNotAvailableException,
            ParserConfigurationException, IllegalArgumentException, InsufficientDataException,
            SAXNotSupportedException, SAXNotRecognizedException, SAXException {
        // get the ECG from its segment path
        String xmlfname = xmlpath + group + File.separator + caseid + File.separator + casesegment
                + File.separator + TextUtil.replaceString(ecgfname, ".gz", "");
        // When xmlpath already contains the group as a directory, as main passes it (for example
        // "/data/p01/" with group "p01"), the group is not appended a second time. The resulting
        // path is "/data/p01/" + caseid + "/" + casesegment + "/...".
        if (xmlpath.indexOf(File.separator + group + File.separator) > 0) {
            xmlfname = xmlpath + caseid + File.separator + casesegment + File.separator
                    + TextUtil.replaceString(ecgfname, ".gz", "");
        }

        // load ECG
        ECG ecg = null;
        XMLLoader xmlloader = new XMLLoader();
        // The suffix is compared upper-cased, so ".xml.gz" and ".XML.GZ" both choose the gzip
        // branch. Any other suffix matches neither branch and leaves ecg null.
        if (ecgfname.toUpperCase().endsWith(".XML.GZ")) {
            ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xmlfname + ".gz")),
                    ecgfname));
        } else if (ecgfname.toUpperCase().endsWith(".XML")) {
            ecg = new ECG(xmlloader.load(xmlfname, false));
        }

        // The unreviewed branch counts its file as gap time and returns before any measurement
        // lookup. Its ten minutes never reach total_mins_.
        if (!ecgReviewed(ecg)) {
            System.out.println("ECG - " + xmlfname + " was not reviewed");
            // an unreviewed first segment closes any open STE runs
            if (xmlfname.indexOf("_SEG0.") > 0) {
                // The four STE tallies check every lead's counters on each pass, and clearSTRuns
                // then sets all runs to -1. Only the first evaluated lead therefore adds episodes,
                // and later passes find nothing open. STD runs are reset here without being
                // counted as episodes.
                for (String leadid : ecg.getLeadIDs()) {
                    System.out.println(">>> lead " + leadid);
                    if (!ecg_ids_.contains(leadid)) {
                        continue;
                    }
                    // An open run of length n > 0 becomes one more episode. For example,
                    // i_run_ste_ = 3 with i_episodes_ste_ = -1 gives i_episodes_ste_ = 1.
                    if (i_run_ste_ > 0) {
                        if (i_episodes_ste_ < 0) {
                            i_episodes_ste_ = 1;
                        } else {
                            i_episodes_ste_++;
                        }
                    }
                    if (ii_run_ste_ > 0) {
                        if (ii_episodes_ste_ < 0) {
                            ii_episodes_ste_ = 1;
                        } else {
                            ii_episodes_ste_++;
                        }
                    }

                    if (iii_run_ste_ > 0) {
                        if (iii_episodes_ste_ < 0) {
                            iii_episodes_ste_ = 1;
                        } else {
                            iii_episodes_ste_++;
                        }
                    }
                    if (v_run_ste_ > 0) {
                        if (v_episodes_ste_ < 0) {
                            v_episodes_ste_ = 1;
                        } else {
                            v_episodes_ste_++;
                        }
                    }
                    clearSTRuns();
                }
            }

            // output report for this ECG missing annotation
            addEmptyReport(group, caseid, casesegment, ecgfname, ecg);
            total_gap_mins_ += 10;
            return;
        }

        IQrstFeatureList leadmmx = null;
        // Counted once per file before the lead loop, not once per lead.
        total_mins_ += 10;
        for (String leadid : ecg.getLeadIDs()) {
            System.out.println(">>> lead " + leadid);
            // ignore leads that we currently don't evaluate
            if (!ecg_ids_.contains(leadid)) {
                continue;
            }
            StringBuffer segmentinfo = new StringBuffer();
            // GROUP, CASEID, CASESEGMENT, ECGFNAME, DATETIME,
            // REVIEWED, LEADID
            segmentinfo.append(group);
            segmentinfo.append("," + caseid);
            segmentinfo.append("," + casesegment);
            segmentinfo.append("," + ecgfname);
            segmentinfo.append("," + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", ecg.getDate()));
            // A REVIEWED value of 1 marks rows from files that passed ecgReviewed, even if a
            // lead's own measurements are missing.
            segmentinfo.append(",1");
            segmentinfo.append("," + leadid);

            IEcgLead lead = ecg.getLead(leadid);
            segmentinfo.append("," + lead.getLeadQA().getTotalQA());
            segmentinfo.append("," + lead.getLeadQA().getHiFreqStrength());
            segmentinfo.append("," + lead.getLeadQA().getSignalStrength());

            try {

                leadmmx = ecg.getLead(leadid).getAlbum().getMeasurements();
                if (leadmmx != null) {
                    // Called for its side effect on the measurement list before the label lookups.
                    // It is not used to build the row.
                    leadmmx.list();
                    // Appends one column per label in mx_labels_ order, so a complete row matches
                    // the header. A missing feature, or a lookup that throws, writes "-".
                    for (int i = 0; i < mx_labels_.size(); i++) {
                        System.out.println("eval mx label " + mx_labels_.get(i));
                        IQrstFeature feat = null;
                        if (mx_labels_.get(i).startsWith("GLOBAL ")) {
                            try {
                                feat = leadmmx.get(mx_labels_.get(i));
                            } catch (Exception ferr) {
                                ferr.printStackTrace();
                                feat = null;
                            }
                        } else {
                            try {
                                feat = leadmmx.get(leadid + " " + mx_labels_.get(i));
                            } catch (Exception ferr) {
                                ferr.printStackTrace();
                                feat = null;
                            }
                        }
                        if (feat == null) {
                            segmentinfo.append(",-");
                        } else if (feat.isNumeric()) {
                            segmentinfo.append("," + feat.intValue());

                            // For STJ40 on leads I, II, III and V, each numeric value updates two
                            // independent runs. Values at or above STE_1MM (100) extend the
                            // elevation run, and values at or below STD_1MM (-100) extend the
                            // depression run. Values strictly between the two thresholds close
                            // both.
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("I")
                                    && feat.intValue() >= STE_1MM) {
                                if (i_run_ste_ < 0) {
                                    i_run_ste_ = 1;
                                } else {
                                    i_run_ste_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("I")
                                    && feat.intValue() < STE_1MM) {
                                if (i_run_ste_ > 0) {
                                    // end of STE
                                    if (i_episodes_ste_ < 0) {
                                        i_episodes_ste_ = 1;
                                    } else {
                                        i_episodes_ste_++;
                                    }
                                }
                                // Reset even when no run was open, so -1 also means no STE run is
                                // in progress.
                                i_run_ste_ = -1;
                            }
                            // This is a separate if, not an else, so one STJ40 value is tested
                            // against both thresholds. A value of 120 closes any open STD run in
                            // the same step as it extends the STE run.
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("I")
                                    && feat.intValue() <= STD_1MM) {
                                if (i_run_std_ < 0) {
                                    i_run_std_ = 1;
                                } else {
                                    i_run_std_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("I")
                                    && feat.intValue() > STD_1MM) {
                                if (i_run_std_ > 0) {
                                    // end of STD
                                    if (i_episodes_std_ < 0) {
                                        i_episodes_std_ = 1;
                                    } else {
                                        i_episodes_std_++;
                                    }
                                }
                                i_run_std_ = -1;
                            }

                            // The same elevation and depression logic as for lead I, kept in its
                            // own counter pair. Only the exact ids "I", "II", "III" and "V" are
                            // tracked, so other evaluated leads add values but change no counters.
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("II")
                                    && feat.intValue() >= STE_1MM) {
                                if (ii_run_ste_ < 0) {
                                    ii_run_ste_ = 1;
                                } else {
                                    ii_run_ste_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("II")
                                    && feat.intValue() < STE_1MM) {
                                if (ii_run_ste_ > 0) {
                                    // end of STE
                                    if (ii_episodes_ste_ < 0) {
                                        ii_episodes_ste_ = 1;
                                    } else {
                                        ii_episodes_ste_++;
                                    }
                                }
                                ii_run_ste_ = -1;
                            }
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("II")
                                    && feat.intValue() <= STD_1MM) {
                                if (ii_run_std_ < 0) {
                                    ii_run_std_ = 1;
                                } else {
                                    ii_run_std_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("II")
                                    && feat.intValue() > STD_1MM) {
                                if (ii_run_std_ > 0) {
                                    // end of STD
                                    if (ii_episodes_std_ < 0) {
                                        ii_episodes_std_ = 1;
                                    } else {
                                        ii_episodes_std_++;
                                    }
                                }
                                ii_run_std_ = -1;
                            }

                            // Lead III runs and episodes, updated by the same rules as lead I.
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("III")
                                    && feat.intValue() >= STE_1MM) {
                                if (iii_run_ste_ < 0) {
                                    iii_run_ste_ = 1;
                                } else {
                                    iii_run_ste_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("III")
                                    && feat.intValue() < STE_1MM) {
                                if (iii_run_ste_ > 0) {
                                    // end of STE
                                    if (iii_episodes_ste_ < 0) {
                                        iii_episodes_ste_ = 1;
                                    } else {
                                        iii_episodes_ste_++;
                                    }
                                }
                                iii_run_ste_ = -1;
                            }
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("III")
                                    && feat.intValue() <= STD_1MM) {
                                if (iii_run_std_ < 0) {
                                    iii_run_std_ = 1;
                                } else {
                                    iii_run_std_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("III")
                                    && feat.intValue() > STD_1MM) {
                                if (iii_run_std_ > 0) {
                                    // end of STD
                                    if (iii_episodes_std_ < 0) {
                                        iii_episodes_std_ = 1;
                                    } else {
                                        iii_episodes_std_++;
                                    }
                                }
                                iii_run_std_ = -1;
                            }

                            // Lead V runs and episodes. The test uses equals, so a lead id such as
                            // "V1" does not match here.
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("V")
                                    && feat.intValue() >= STE_1MM) {
                                if (v_run_ste_ < 0) {
                                    v_run_ste_ = 1;
                                } else {
                                    v_run_ste_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("V")
                                    && feat.intValue() < STE_1MM) {
                                if (v_run_ste_ > 0) {
                                    // end of STE
                                    if (v_episodes_ste_ < 0) {
                                        v_episodes_ste_ = 1;
                                    } else {
                                        v_episodes_ste_++;
                                    }
                                }
                                v_run_ste_ = -1;
                            }
                            if (mx_labels_.get(i).equals("STJ40") && leadid.equals("V")
                                    && feat.intValue() <= STD_1MM) {
                                if (v_run_std_ < 0) {
                                    v_run_std_ = 1;
                                } else {
                                    v_run_std_++;
                                }
                            } else if (mx_labels_.get(i).equals("STJ40") && leadid.equals("V")
                                    && feat.intValue() > STD_1MM) {
                                if (v_run_std_ > 0) {
                                    // end of STD
                                    if (v_episodes_std_ < 0) {
                                        v_episodes_std_ = 1;
                                    } else {
                                        v_episodes_std_++;
                                    }
                                }
                                v_run_std_ = -1;
                            }

                        } else {
                            // Non-numeric features are written as their string form. That text
                            // goes into the CSV unquoted, so a comma inside it would shift the
                            // later columns.
                            segmentinfo.append("," + feat.toString());
                        }
                    }
                } else {
                    // The measurement list is null, so the full dash block stands in for all
                    // measurement columns.
                    segmentinfo.append("," + empty_mx_block_);
                }
            } catch (Exception ecgerr) {
                ecgerr.printStackTrace();
                segmentinfo.append("," + empty_mx_block_);
            }

            // print current 1mm runs
            segmentinfo.append(currentCountsRuns());

            report_.add(segmentinfo.toString());
        }
    }

    /**
     * Builds the sixteen trailing columns, each with a leading comma, in the header's order. It
     * reads the counters without changing them, so it can be called for any row.
     */
    protected String currentCountsRuns() {
        StringBuffer segmentinfo = new StringBuffer();

        segmentinfo.append("," + i_run_ste_);
        segmentinfo.append("," + i_run_std_);
        segmentinfo.append("," + ii_run_ste_);
        segmentinfo.append("," + ii_run_std_);
        segmentinfo.append("," + iii_run_ste_);
        segmentinfo.append("," + iii_run_std_);
        segmentinfo.append("," + v_run_ste_);
        segmentinfo.append("," + v_run_std_);

        segmentinfo.append("," + i_episodes_ste_);
        segmentinfo.append("," + i_episodes_std_);
        segmentinfo.append("," + ii_episodes_ste_);
        segmentinfo.append("," + ii_episodes_std_);
        segmentinfo.append("," + iii_episodes_ste_);
        segmentinfo.append("," + iii_episodes_std_);
        segmentinfo.append("," + v_episodes_ste_);
        segmentinfo.append("," + v_episodes_std_);
        return segmentinfo.toString();
    }

    /**
     * Dump the report in csv format
     * 
     * @param csvfname
     * @throws IOException
     */
    protected void dumpReport(String csvfname) throws IOException {
        // Creates or truncates the file, then writes report_ in order with the header first.
        // Calling it twice writes the same lines again, because report_ is never emptied.
        PrintWriter csvout = new PrintWriter(new File(csvfname));
        for (String r : report_) {
            csvout.println(r);
        }
        csvout.flush();
        csvout.close();
    }

    /**
     * Ends all eight open runs without adding episodes. Callers that want an open run counted must
     * tally it before calling this, as scanECG does for STE on an unreviewed SEG0.
     */
    public void clearSTRuns() {
        i_run_ste_ = -1;
        ii_run_ste_ = -1;
        iii_run_ste_ = -1;
        v_run_ste_ = -1;
        i_run_std_ = -1;
        ii_run_std_ = -1;
        iii_run_std_ = -1;
        v_run_std_ = -1;
    }

    /**
     * Clears runs and episode totals together, giving a fresh start. main calls this per case
     * segment directory, so counts in the CSV restart there.
     */
    public void clearSTCounts() {
        clearSTRuns();
        i_episodes_ste_ = -1;
        ii_episodes_ste_ = -1;
        iii_episodes_ste_ = -1;
        v_episodes_ste_ = -1;
        i_episodes_std_ = -1;
        ii_episodes_std_ = -1;
        iii_episodes_std_ = -1;
        v_episodes_std_ = -1;
    }

    /**
     * <OL>
     * <LI>Configuration file
     * <LI>Root directory of cases to evaluate -- assumes that the last
     * directory in the path is the pXX group
     * <LI>csv report to generate
     * 
     * </OL>
     * 
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        try {
            // Load properties
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();

            String xmlpath = args[1];
            ProfileXML handler = new ProfileXML();
            handler.resetMeta();
            File segf = null;
            // Takes the text after the last separator followed by "p" and drops the final
            // character, which is assumed to be a trailing separator. For "/data/p01/" the result
            // is "p01". xmlpath must end with a separator for both this and the path joins below.
            String group = xmlpath.substring(xmlpath.lastIndexOf(File.separator + "p") + 1,
                    xmlpath.length() - 1);
            // only the 1st ecg of a split, named _SEG0.xml.gz, is listed;
            // the following segments are found from it
            for (String caseid : FileUtil.getDirectoryList(xmlpath + File.separator)) {
                System.out.println("Iterating through case :" + caseid + " >>> root " + xmlpath
                        + caseid + File.separator);
                for (String casesegment : FileUtil.getDirectoryList(xmlpath + caseid
                        + File.separator)) {

                    System.out.println("Iterating through case segment " + caseid + ":"
                            + casesegment + " >> root " + xmlpath + caseid + File.separator
                            + casesegment + File.separator);
                    String[] segflist = FileUtil.getFileListEndsWith(xmlpath + caseid
                            + File.separator + casesegment + File.separator, "_SEG0.xml.gz");

                    if (segflist == null || segflist.length == 0) {
                        continue;
                    }
                    // reset STJ40 runs and tally episodes within this
                    // segment
                    handler.clearSTCounts();

                    for (String ecgfname : segflist) {
                        System.out.println("load ECG " + ecgfname);
                        String basefname = ecgfname.substring(0,
                                ecgfname.indexOf("_SEG0.xml.gz"));

                        int segidx = 0;
                        segf = new File(xmlpath + caseid + File.separator + casesegment
                                + File.separator + basefname + "_SEG" + segidx + ".xml.gz");
                        System.out.println("looking for next segment file - "
                                + xmlpath + caseid + File.separator + casesegment
                                + File.separator + basefname + "_SEG" + segidx + ".xml.gz"
                                + " ? " + segf.exists());
                        // Scans SEG0, SEG1, ... in index order until a file is missing, which
                        // keeps the cumulative ST runs in time order.
                        while (segf.exists()) {
                            System.out.println("scan ECG " + basefname + "_SEG" + segidx
                                    + ".xml.gz");
                            handler.scanECG(group, caseid, casesegment, xmlpath, basefname
                                    + "_SEG" + segidx + ".xml.gz", properties);
                            segidx++;

                            segf = new File(xmlpath + caseid + File.separator + casesegment
                                    + File.separator + basefname + "_SEG" + segidx + ".xml.gz");
                            System.out.println("looking for next segment file - "
                                    + xmlpath + caseid + File.separator + casesegment
                                    + File.separator + basefname + "_SEG" + segidx + ".xml.gz");
                        }
                    }
                }
            }
            // Each total is the number of scanned segment files of that kind times 10.
            System.out.println("Total mins reviewed = " + handler.getTotalMins());
            System.out.println("Total gap mins reviewed = " + handler.getTotalGapMins());
            // Dump report
            handler.dumpReport(args[2]);
        } catch (Exception err) {
            // Any failure, including a missing argument or an unreadable file, ends the walk here.
            // The report is then not written, so no partial CSV is produced.
            err.printStackTrace();
        }
    }
}
