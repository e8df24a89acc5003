/*
 * Command-line renderer that loads one ECG XML file, plain or gzip-compressed, keeps the leads
 * whose IDs match the MIMIC ECG labels, and hands them with the VCGMAG channel to SAECGImageCache
 * to write a PNG beside the input; main reads the configuration named by args[0] and renders the
 * file in args[1].
 */
package org.obtetec.ecg.reports;

import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.obtetec.ecg.cache.SAECGImageCache;
import org.obtetec.mimic3.MIMICLeadIDConstants;

public class RenderSAECG {
	
	public void render(String xml_fname,Properties properties) throws IOException {
		
		try {
			System.out.println("XML file " + xml_fname);
			
			List<String> ecg_lids = new ArrayList<String>();
			List<String> ecg_ids = new ArrayList<String>();
			// Labels are upper-cased, so a lead ID from the file passes the exact-match filter
			// below only if it is upper case too.
			for (String id: MIMICLeadIDConstants.LEAD_ECG_LABELS) {
				ecg_ids.add(id.toUpperCase());
			}
			
			ECG ecg = null;
			XMLLoader xmlloader = new XMLLoader();
			
			if (xml_fname.toUpperCase().endsWith(".XML.GZ")) {
					// A name ending in neither extension leaves ecg null, so the lead loop below
					// throws, and the catch at the end prints it.
					ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xml_fname)),xml_fname.substring(xml_fname.lastIndexOf(File.separator)+1)));
			} else if (xml_fname.toUpperCase().endsWith(".XML")) {
				ecg = new ECG(xmlloader.load(xml_fname,false));
			}
			
			for (String leadid: ecg.getLeadIDs()) {
				if (ecg_ids.contains(leadid)) ecg_lids.add(leadid);
			}

			SAECGImageCache ecgcache = new SAECGImageCache();
			ecgcache.setECG(ecg);
			ecg_lids.add("VCGMAG");
			// Only the last extension is dropped: data/a.xml gives data/a.png, but data/a.xml.gz
			// gives data/a.xml.png.
			ecgcache.cacheECG(xml_fname.substring(0,xml_fname.lastIndexOf("."))+".png", ecg, 
					ecg_lids, properties);
		} catch (Exception cerr) {
			cerr.printStackTrace();
		}
	}
	
	/**
	 * @param args configuration name followed by the XML file to render
	 */
	public static void main(String[] args) throws Exception {
		try {
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();		

			String xmlfname = args[1];
			
			RenderSAECG converter = new RenderSAECG();
			converter.render(xmlfname,properties);
			// render catches its own errors, so this exit is reached even when rendering failed;
			// only argument or configuration failures skip it.
			System.exit(0);
		} catch (Exception err) {
			err.printStackTrace();
		}
	
	}
	
}
