// Stand-in for the missing library class com.ccsi.xml.ecg.datamodel.ECG,
// written from the project's calls.
package com.ccsi.xml.ecg.datamodel;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.EcgLead;
import com.ccsi.ecg.FamilyAlbum;
import com.ccsi.ecg.FamilyPortrait;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.measurements.QrstFeatureList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ECG: metadata, start date, leads in insertion order, beats and ECG-level measurements. The
 * XML format read here is the one com.ccsi.xml.io.XMLWriter writes (root element "ecg").
 */
public class ECG implements IPatientEcg
{
	protected Map<String, String> meta_ = new LinkedHashMap<String, String>();
	protected Date date_ = null;
	protected Map<String, IEcgLead> leads_ = new LinkedHashMap<String, IEcgLead>();
	protected IBeatAnnotationList beats_ = null;
	protected IQrstFeatureList measurements_ = new QrstFeatureList();

	/**
	 * An empty ECG: no leads, no metadata, no beats.
	 */
	public ECG()
	{
	}

	/**
	 * Builds the ECG held by a loaded document.
	 * @param doc document from XMLLoader
	 * @throws InvalidECGFormatException when the root element is not "ecg" or a number is bad
	 */
	public ECG(Document doc) throws InvalidECGFormatException
	{
		Element root = doc.getDocumentElement();
		if ( root == null || !root.getTagName().equals("ecg") )
			throw new InvalidECGFormatException("not an ECG document: root "+(root == null ? null : root.getTagName()));
		try
		{
			if ( root.hasAttribute("date_ms") )
				date_ = new Date(Long.parseLong(root.getAttribute("date_ms")));
			for ( Element e : children(root) )
			{
				if ( e.getTagName().equals("meta") )
					meta_.put(e.getAttribute("key"), e.getTextContent());
				else if ( e.getTagName().equals("measurements") )
					readFeatures(e, measurements_);
				else if ( e.getTagName().equals("beats") )
				{
					beats_ = new BeatAnnotationList();
					for ( Element b : children(e) )
						beats_.add(new BeatAnnotation(Long.parseLong(b.getAttribute("time")), Integer.parseInt(b.getAttribute("type"))));
				}
				else if ( e.getTagName().equals("lead") )
					readLead(e);
			}
		}
		catch ( NumberFormatException err )
		{
			throw new InvalidECGFormatException("bad number in ECG document: "+err.getMessage());
		}
	}

	/** Reads one lead element with its samples and album. */
	protected void readLead(Element e)
	{
		int rate = Integer.parseInt(e.getAttribute("samplerate"));
		int res = Integer.parseInt(e.getAttribute("resolution"));
		int[] data = new int[0];
		IFamilyAlbum album = null;
		for ( Element c : children(e) )
		{
			if ( c.getTagName().equals("samples") )
				data = parseSamples(c);
			else if ( c.getTagName().equals("album") )
				album = readAlbum(c, rate, res);
		}
		IEcgLead lead = new EcgLead(e.getAttribute("id"), data, res, rate);
		lead.setAlbum(album);
		if ( e.hasAttribute("units") )
			lead.setResolutionUnits(e.getAttribute("units"));
		leads_.put(lead.getLeadLabel(), lead);
	}

	/** Reads an album; portraits without a rate or resolution take the lead's. */
	protected static IFamilyAlbum readAlbum(Element e, int rate, int res)
	{
		IFamilyAlbum album = new FamilyAlbum();
		for ( Element a : children(e) )
		{
			if ( a.getTagName().equals("measurements") )
				readFeatures(a, album.getMeasurements());
			else if ( a.getTagName().equals("portrait") )
			{
				int prate = a.hasAttribute("samplerate") ? Integer.parseInt(a.getAttribute("samplerate")) : rate;
				int pres = a.hasAttribute("resolution") ? Integer.parseInt(a.getAttribute("resolution")) : res;
				int[] data = new int[0];
				IQrstFeatureList pmx = new QrstFeatureList();
				for ( Element p : children(a) )
				{
					if ( p.getTagName().equals("samples") )
						data = parseSamples(p);
					else if ( p.getTagName().equals("measurements") )
						readFeatures(p, pmx);
				}
				FamilyPortrait portrait = new FamilyPortrait(data, prate, pres);
				portrait.addMeasurement(pmx);
				album.addPortrait(portrait);
			}
		}
		return album;
	}

	/** Reads the feature elements of a measurements element into a list. */
	protected static void readFeatures(Element e, IQrstFeatureList list)
	{
		for ( Element f : children(e) )
		{
			String caliper = f.hasAttribute("caliper") ? f.getAttribute("caliper") : null;
			IQrstFeature feat = f.hasAttribute("text")
				? new QrstFeature(caliper, f.getAttribute("name"), f.getAttribute("text"))
				: new QrstFeature(caliper, f.getAttribute("name"), Integer.parseInt(f.getAttribute("value")));
			if ( f.hasAttribute("units") )
				feat.setUnits(f.getAttribute("units"));
			list.add(feat);
		}
	}

	/** Decimal ints separated by whitespace or commas. */
	protected static int[] parseSamples(Element e)
	{
		String s = e.getTextContent();
		int[] v = new int[16];
		int n = 0;
		int i = 0;
		int len = s.length();
		while ( i < len )
		{
			char c = s.charAt(i);
			if ( c == '-' || (c >= '0' && c <= '9') )
			{
				int j = i+1;
				while ( j < len && s.charAt(j) >= '0' && s.charAt(j) <= '9' )
					j++;
				if ( n == v.length )
					v = Arrays.copyOf(v, 2*n);
				v[n++] = Integer.parseInt(s.substring(i, j));
				i = j;
			}
			else if ( Character.isWhitespace(c) || c == ',' )
				i++;
			else
				throw new NumberFormatException("sample text at "+i+": "+c);
		}
		return Arrays.copyOf(v, n);
	}

	/** Child elements in document order. */
	protected static List<Element> children(Element e)
	{
		List<Element> list = new ArrayList<Element>();
		for ( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
			if ( n instanceof Element )
				list.add((Element)n);
		return list;
	}

	/**
	 * Sets a metadata value, replacing the old one; null removes the key.
	 * @param key metadata key
	 * @param value the value, or null
	 */
	public void setMetaData(String key, String value)
	{
		if ( value == null )
			meta_.remove(key);
		else
			meta_.put(key, value);
	}

	/**
	 * @param key metadata key (exact case)
	 * @return the value, or null when absent
	 */
	public String getMetaData(String key)
	{
		return meta_.get(key);
	}

	/**
	 * @return a copy of the metadata keys in insertion order
	 */
	public List<String> getMetaDataKeys()
	{
		return new ArrayList<String>(meta_.keySet());
	}

	/**
	 * @param date time of the first sample
	 */
	public void setDate(Date date)
	{
		date_ = date;
	}

	/**
	 * @return time of the first sample, or null
	 */
	public Date getDate()
	{
		return date_;
	}

	/**
	 * Creates a lead or replaces its samples, rate and resolution; a replaced lead keeps its
	 * position, album and units. The array is kept, not copied.
	 * @param leadId lead id
	 * @param signal samples
	 * @param sampleRate samples per second
	 * @param resolution microvolts (or units) per sample step
	 */
	public void setSignalData(String leadId, int[] signal, int sampleRate, int resolution)
	{
		IEcgLead lead = new EcgLead(leadId, signal, resolution, sampleRate);
		IEcgLead old = leads_.get(leadId);
		if ( old != null )
		{
			lead.setAlbum(old.getAlbum());
			lead.setResolutionUnits(old.getResolutionUnits());
		}
		leads_.put(leadId, lead);
	}

	/**
	 * @param leadId lead id (exact case)
	 * @return the live lead, or null when absent
	 * @throws ECGDataNotAvailableException never here; declared for the interface
	 */
	public IEcgLead getLead(String leadId) throws ECGDataNotAvailableException
	{
		return leads_.get(leadId);
	}

	/**
	 * @return a copy of the lead ids in insertion order
	 */
	public List<String> getLeadIDs()
	{
		return new ArrayList<String>(leads_.keySet());
	}

	/**
	 * @return the same as getLeadIDs()
	 */
	public List<String> getLeadIds()
	{
		return getLeadIDs();
	}

	/**
	 * The processed ECG leads have the highest rate (raw .ORIGINAL leads keep a lower one), so this
	 * is the highest lead rate.
	 * @return the highest lead sample rate, 0 without leads
	 */
	public int getSampleRate()
	{
		int rate = 0;
		for ( IEcgLead lead : leads_.values() )
			rate = Math.max(rate, lead.getSampleRate());
		return rate;
	}

	/**
	 * @return resolution of the first lead at getSampleRate(), 0 without leads
	 */
	public int getResolution()
	{
		int rate = getSampleRate();
		for ( IEcgLead lead : leads_.values() )
			if ( lead.getSampleRate() == rate )
				return lead.getResolution();
		return 0;
	}

	/**
	 * @param beats the beats (null for none)
	 */
	public void setBeatAnnotations(IBeatAnnotationList beats)
	{
		beats_ = beats;
	}

	/**
	 * @return the beats, or null when none were set
	 */
	public IBeatAnnotationList getBeatAnnotations()
	{
		return beats_;
	}

	/**
	 * @param feature ECG-level feature, replacing one of the same name
	 */
	public void addMeasurement(IQrstFeature feature)
	{
		measurements_.add(feature);
	}

	/**
	 * @return the live ECG-level measurement list
	 */
	public IQrstFeatureList getMeasurements()
	{
		return measurements_;
	}
}
