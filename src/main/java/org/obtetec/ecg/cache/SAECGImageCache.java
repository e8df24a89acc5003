/*
 * Renders each ECG record found under a case folder into a still image with wave and
 * blood-pressure landmarks marked on it. The XML or gzipped XML files are loaded and kept to their
 * matching ECG leads, with "VCGMAG" added to the list. Each record is then drawn on an off-screen
 * lead-set canvas sized by a hidden AWT frame. Global measurements from every lead are gathered
 * into one feature list. These become annotation marks and shaded intervals before the image is
 * written to disk. The loaded record is held in ecg_, which the protected setMarks overload reads
 * back.
 */
package org.obtetec.ecg.cache;

import com.ccsi.cache.ecg.ECGImageCache;
import com.ccsi.configuration.ConfigurationManager;
import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.graphics.ecg.canvas.ECGAnnotationMark;
import com.ccsi.graphics.ecg.canvas.ECGShadeRegion;
import com.ccsi.io.FileUtil;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.obtetec.ecg.canvas.MIMICLeadSetCanvas;
import org.obtetec.mimic3.MIMICLeadIDConstants;

public class SAECGImageCache extends ECGImageCache
{
  public static final String MIMIC_ECG = "MIMIC ECG Leads";

  /**
   * Holds the most recently loaded or set record; each file in cacheECG overwrites it.
   */
  private IPatientEcg ecg_ = null;
  /**
   * Lead labels that a record's lead IDs are checked against after trimming and upper-casing, so
   * entries must be stored in upper case to match.
   */
  private List<String> ecg_ids_ = null;
  /**
   * BP labels plus the extra "ABP.ACTIVITY" channel added in initialize.
   */
  private List<String> bp_ids_ = null;

  /**
   * Appended to the image base name so several renderings of one record can sit side by side;
   * empty by default.
   */
  private String id_qualifier_ = "";

  public SAECGImageCache()
  { initialize();
  }

  public SAECGImageCache(String idq)
  { initialize();
    // initialize runs first, so the lead lists exist before the qualifier is stored.
    setIDQualifier(idq);
  }

  protected void initialize()
  { 
    ecg_ids_ = new ArrayList<String>();
    for (String id : MIMICLeadIDConstants.LEAD_ECG_LABELS)
      ecg_ids_.add(id);

    bp_ids_ = new ArrayList<String>();
    for (String id : MIMICLeadIDConstants.BP_LABELS)
      bp_ids_.add(id);
    bp_ids_.add("ABP.ACTIVITY");
  }

  public void setIDQualifier(String idq)
  { id_qualifier_ = idq;
  }

  public IPatientEcg getECG()
  { return ecg_;
  }

  /**
   * Set the ECG for caching.
   *
   * @param  ecg A non-null ECG record; else, an IllegalArgumentException is thrown
   * @throws IllegalArgumentException
   */
  public void setECG(IPatientEcg ecg) 
      throws IllegalArgumentException
  { if (ecg == null)
      throw new IllegalArgumentException("SAECGImageCache::setECG - null ECG record");

    ecg_ = ecg;
  }

  public void cacheECG(String case_rootpath, Properties properties)
      throws IllegalArgumentException,
             Exception,
             IOException,
             ECGDataNotAvailableException,
             InvalidECGFormatException
  { 
    System.out.println("SAECGImageCache::cacheECG from root path " + case_rootpath);

    XMLLoader xmlloader = new XMLLoader();

    List<String> leadids = null;
    // Each file is loaded, filtered and rendered on its own, and leadids is rebuilt per file.
    for (String xml_filename : FileUtil.findFilesEndsWith(case_rootpath, ".xml", false))
    { 
      System.out.println("SAECGImageCache::cacheECG from root path " + case_rootpath + " >> " + xml_filename);
      // Gzipped files are read through a GZIPInputStream; if that fails for any reason, the same
      // file is retried as plain XML, and an error there propagates out of cacheECG.
      if (xml_filename.toUpperCase().endsWith(".XML.GZ"))
      try
      { FileInputStream in = new FileInputStream(xml_filename);
        // The inner finally closes the file stream whether or not parsing succeeds, before the
        // outer catch attempts the fallback.
        try
        { ecg_ = new ECG(xmlloader.load(new GZIPInputStream(in), xml_filename));
        }
        finally
        { in.close();
        }
      }
      catch (Exception err)
      { err.printStackTrace();
        System.out.println("SAECGImageCache::cacheECG from root path " + case_rootpath + " >> load as plain XML - " + xml_filename);
        ecg_ = new ECG(xmlloader.load(xml_filename));
      }
      else if (xml_filename.toUpperCase().endsWith(".XML"))
        ecg_ = new ECG(xmlloader.load(xml_filename));

      leadids = new ArrayList<String>();
      for (String leadid : ecg_.getLeadIDs())
        if (ecg_ids_.contains(leadid.trim().toUpperCase()))
          leadids.add(leadid);

      // Records with no matching lead are skipped. Because "VCGMAG" is appended only after this
      // check, leadids.get(0) in the overload below is always a matched lead.
      if (leadids.size() > 0)
      {
        leadids.add("VCGMAG");
        cacheECG(xml_filename, ecg_, leadids, properties);
      }
    }
  }

  public void cacheECG(String src_fname,
                       IPatientEcg ecg,
                       List<String> leadids,
                       Properties properties) 
      throws IllegalArgumentException,
             Exception,
             IOException,
             ECGDataNotAvailableException,
             InvalidECGFormatException
  { 
    System.out.println("SAECGImageCache::cacheECG() - Cache ECG - " + src_fname + " on leads " + leadids + " ? " + (ecg == null));
    setECG(ecg);

    int image_w = 500;
    int image_h = 800;
    int icon_image_w = 0;
    int icon_image_h = 0;
    Double jpeg_comp = Double.valueOf(0.75);
    // Only the last extension is stripped: "case/rec.xml" with qualifier "_sa" gives
    // "case/rec_sa", but "case/rec.xml.gz" gives "case/rec.xml_sa". A name with no dot makes
    // lastIndexOf return -1, and substring then throws.
    String img_filename = src_fname.substring(0, src_fname.lastIndexOf(".")) + id_qualifier_;

    MIMICLeadSetCanvas saecg = new MIMICLeadSetCanvas();
    // Sample rate and resolution come from the first lead only, so all listed leads are drawn as
    // if they shared that rate.
    saecg.setRenderState("SAMPLERATE", ecg.getLead(leadids.get(0)).getSampleRate());
    saecg.setRenderState("RESOLUTION", ecg.getLead(leadids.get(0)).getResolution());
    System.out.println("SAECG sps = " + saecg.getRenderStateIntValue("SAMPLERATE") + " res " + saecg.getRenderStateIntValue("RESOLUTION"));
    generateSAECGImage(img_filename, ecg, leadids, image_w, image_h, icon_image_w, icon_image_h, jpeg_comp.floatValue(), saecg, properties);
  }

  public void generateSAECGImage(String img_filename,
                                 IPatientEcg ecg,
                                 List<String> leadids,
                                 int image_w,
                                 int image_h,
                                 int icon_image_w,
                                 int icon_image_h,
                                 float jpeg_comp,
                                 MIMICLeadSetCanvas saecg,
                                 Properties sys_prop)
      throws IllegalArgumentException,
             Exception,
             IOException,
             ECGDataNotAvailableException,
             InvalidECGFormatException
  {
    System.out.println("SAECGImageCache::generateSAECGImage - leadids " + leadids + " ? " + (ecg == null));

    // The zero-sized frame is made visible for a moment so it and the canvas gain a native peer.
    // Component.createImage returns null for a component that is not displayable, which would make
    // the cast below yield null.
    Frame frame = new Frame();
    frame.setLayout(null);
    frame.setBackground(Color.white);
    frame.setForeground(Color.black);
    frame.setSize(1, 1);
    frame.setVisible(false);
      saecg.setRenderState("DOT_GRID", false);
      frame.add(saecg);
      saecg.setBackground(Color.white);
      saecg.setForeground(Color.black);
      saecg.setBounds(0, 0, image_w, image_h);
      frame.setVisible(true);
      BufferedImage bimage = (BufferedImage)frame.createImage(image_w, image_h);
      frame.setVisible(false);
      Graphics2D g2 = bimage.createGraphics();

      if (ecg != null)
      {
        // Lead data must be loaded before marks are set, since the annotations are placed on the
        // already loaded canvas.
        saecg.loadData(ecg, leadids);

        IQrstFeatureList mmx = new QrstFeatureList();
        for (String lid : leadids)
        { System.out.println("SAECGImageCache::generateSAECGImage - load lead " + lid + " mmx");
          try
          { if (!lid.equals("ABP.ACTIVITY"))
          {
            for (String id : ecg.getLead(lid).getAlbum().firstPortrait().getMeasurements().getIDs())
              mmx.add(ecg.getLead(lid).getAlbum().firstPortrait().getMeasurements().get(id));

            for (String id : ecg.getLead(lid).getAlbum().getMeasurements().getIDs())
              mmx.add(ecg.getLead(lid).getAlbum().getMeasurements().get(id));
          }
          }
          catch (Exception err)
          { System.out.println("error getting mmx for lead " + lid);
          }
        }  

        setMarks(mmx, ecg, saecg);
      }

      // Drawing goes into the off-screen BufferedImage graphics, and that image is what
      // createPNGImage writes.
      saecg.render(g2);
      saecg.repaint();
      System.out.println("SAECGImageCache::generateSAECGImage - write image to " + img_filename);
      createPNGImage(bimage, img_filename, image_w, image_h, icon_image_w, icon_image_h);
      g2.dispose();
      frame.dispose();
      frame = null;
  }

  /**
   * Uses the record stored in ecg_, so setECG or cacheECG must have run first.
   */
  protected void setMarks(IQrstFeatureList mmx, MIMICLeadSetCanvas canvas)
  { setMarks(mmx, ecg_, canvas);
  }

  private void setMarks(IQrstFeatureList mmx, IPatientEcg ecg, MIMICLeadSetCanvas canvas)
  {
System.out.println("SAECGImageCache:setMarks - mmx");
    // Canvas width is only a starting value; it is replaced by the record's sample rate unless
    // that call throws.
    int samplerate = canvas.getWidth();
    try{ samplerate = ecg.getSampleRate(); }catch (Exception err) {err.printStackTrace(); }
System.out.println("signal samplerate " + samplerate + " width " + canvas.getWidth());
    mmx.list();

    int gqrs_onset = -1;
    int gqrs_offset = -1;
    // Each landmark is looked up by its global feature name. A missing feature leaves its position
    // at -1 and adds no mark.
    IQrstFeature feat = mmx.get("GLOBAL QRSONSET");
System.out.println(">>>>>>>>>>> getting QRS onset " + feat);
    if (feat != null)
    { 
      gqrs_onset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("QRSb", gqrs_onset, 0);
System.out.println("...QRSb mark " + mark.getID() + " v " + mark.getOriginX());
      mark.setDisplayID(true);
      // ID placement 0 is used for QRS and BP marks, 1 for P and T marks.
      mark.setIDPlacement(0);
      canvas.addAnnotation(mark);
    }

    feat = mmx.get("GLOBAL QRSOFFSET");
    if (feat != null)
    { 
      gqrs_offset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("QRSe", gqrs_offset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(0);     
      // The offset mark is added through renderRegion, which also shades onset to offset when both
      // are valid.
      renderRegion("QRS", mark, gqrs_onset, gqrs_offset, canvas);
    }

    int gp_onset = -1;
    int gp_offset = -1;
    feat = mmx.get("GLOBAL PONSET");
    // When no PONSET feature exists, PSEGONSET is used instead; the offset lookup falls back the
    // same way.
    if (feat == null)
      feat = mmx.get("GLOBAL PSEGONSET");

    if (feat != null)
    { gp_onset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Pb", gp_onset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(1);
      canvas.addAnnotation(mark);
    }

    feat = mmx.get("GLOBAL POFFSET");
    if (feat == null)
      feat = mmx.get("GLOBAL PSEGOFFSET");

    if (feat != null)
    { 
      gp_offset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Pe", gp_offset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(1);
      renderRegion("P", mark, gp_onset, gp_offset, canvas);
    }

    int gt_onset = -1;
    int gt_offset = -1;
    feat = mmx.get("GLOBAL TONSET");
    if (feat != null)
    { gt_onset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Tb", gt_onset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(1);
      canvas.addAnnotation(mark);
    }

    feat = mmx.get("GLOBAL TOFFSET");
    if (feat != null)
    { 
      gt_offset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Te", gt_offset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(1);
      renderRegion("T", mark, gt_onset, gt_offset, canvas);
    }

    // BP cycle

    int gsys_onset = -1;
    int gsys_offset = -1;
    feat = mmx.get("GLOBAL SYSONSET");
    if (feat != null)
    { gsys_onset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Sysb", gsys_onset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(0);
      canvas.addAnnotation(mark);
    }

    // A dicrotic notch takes priority as the end of systole; SYSOFFSET is used only when no notch
    // exists.
    feat = mmx.get("GLOBAL DICROTIC NOTCH");
    if (feat != null)
    { gsys_offset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("DiaNotch", gsys_offset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(0);
      canvas.addAnnotation(mark);
      renderRegion("Systolic", mark, gsys_onset, gsys_offset, canvas);
    }
    else
    { feat = mmx.get("GLOBAL SYSOFFSET");
      if (feat != null)
      { gsys_offset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Syse", gsys_offset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(0);
      canvas.addAnnotation(mark);
        renderRegion("Systolic", mark, gsys_onset, gsys_offset, canvas);
      }
    }

   // Diastole starts where systole ended, either the notch or SYSOFFSET. If neither exists it
   // stays -1 and only the Diae mark is drawn.
   int gdia_onset = gsys_offset;
   int gdia_offset = -1;
    feat = mmx.get("GLOBAL DIASOFFSET");
    if (feat != null)
    { gdia_offset = feat.intValue();
ECGAnnotationMark mark = new ECGAnnotationMark("Diae", gdia_offset, 0);
      mark.setDisplayID(true);
      mark.setIDPlacement(0);
      renderRegion("Diastolic", mark, gdia_onset, gdia_offset, canvas);
    }
  }

  /**
   * Always adds the mark, but shades only a valid, forward interval. With onset 120 and offset 210
   * a teal band at intensity 0.15 covers samples 120 to 210; with onset -1, or offset not greater
   * than onset, only the mark appears.
   */
  private void renderRegion(String id, ECGAnnotationMark mark, int onset, int offset, MIMICLeadSetCanvas canvas)
  { canvas.addAnnotation(mark);

    if (offset > onset && onset >= 0)
    { ECGShadeRegion region = new ECGShadeRegion(id, onset, offset);
           region.setColor(new Color(0, 128, 128));
           region.setIDColor(Color.black);
           region.setIDFontSize(8);
           region.setIdVisible(true);
           region.setIntensity(0.15f);
      canvas.addShading(region);
      canvas.repaint();
    }
  }


/**
 * SAECGImageCache <config file> <case source folder>
 */
  public static void main(String[] args)
  {
    try
    {
      // Both a configuration file and a case folder are required; otherwise usage is printed and
      // main returns without calling System.exit.
      if (args.length < 2)
      {
        System.out.println("Usage: SAECGImageCache <config file> <case source folder>");
        return;
      }

      // The configuration's properties are passed down to cacheECG for every record rendered.
      ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
      Properties properties = cfg_mgr.getProperties();

      SAECGImageCache ecgcache = new SAECGImageCache();

      ecgcache.cacheECG(args[1], properties);

      // Exits explicitly, likely because the AWT frame created during rendering keeps the JVM
      // running. On an exception the process exits with status 1.
      System.exit(0);
    }
    catch (Exception e)
    { e.printStackTrace(System.out);
      // Any failure during loading or rendering ends the run with status 1, after the stack trace
      // goes to standard output.
      System.exit(1);
    }
  }
}
