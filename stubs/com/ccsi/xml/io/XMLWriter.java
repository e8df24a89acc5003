// Stand-in for the missing library class com.ccsi.xml.io.XMLWriter,
// written from the project's calls.
package com.ccsi.xml.io;

import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.ecg.IFamilyPortrait;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes an ECG as XML: root "ecg" (date_ms attribute), then "meta" elements (key attribute, value
 * as text), ECG-level "measurements", "beats" and one "lead" element per lead holding its
 * "samples" (decimal ints) and "album" (measurements and portraits). Every identifier is an
 * attribute value; every character above U+007F is written as a character reference, so the text
 * is plain ASCII. Holds no state.
 */
public class XMLWriter
{
	/** Sample values written per line. */
	protected static final int SAMPLES_PER_LINE = 25;

	/**
	 * Writes the ECG to a plain XML file, replacing it.
	 * @param ecg the ECG
	 * @param filename path of the file
	 * @throws IOException on a write error
	 */
	public void print(ECG ecg, String filename) throws IOException
	{
		print(ecg, new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8))));
	}

	/**
	 * Writes the ECG, then flushes and closes the writer (so a gzip stream under it is finished).
	 * @param ecg the ECG
	 * @param out where to write; closed on return
	 * @throws IOException when the writer reports an error
	 */
	public void print(ECG ecg, PrintWriter out) throws IOException
	{
		try
		{
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.print("<ecg version=\"1\"");
			if ( ecg.getDate() != null )
				out.print(" date_ms=\""+ecg.getDate().getTime()+"\"");
			out.println(">");
			for ( String key : ecg.getMetaDataKeys() )
				out.println("  <meta key=\""+escape(key, true)+"\">"+escape(ecg.getMetaData(key), false)+"</meta>");
			printFeatures(out, "  ", ecg.getMeasurements());
			if ( ecg.getBeatAnnotations() != null )
			{
				out.println("  <beats>");
				for ( IBeatAnnotation beat : ecg.getBeatAnnotations().getAnnotationList() )
					out.println("    <beat time=\""+beat.getBeatTime()+"\" type=\""+beat.getBeatType()+"\"/>");
				out.println("  </beats>");
			}
			for ( String id : ecg.getLeadIDs() )
				printLead(out, ecg.getLead(id));
			out.println("</ecg>");
			out.flush();
			if ( out.checkError() )
				throw new IOException("error writing ECG XML");
		}
		catch ( ECGDataNotAvailableException err )
		{
			throw new IOException(err);
		}
		finally
		{
			out.close();
		}
	}

	/** One lead with its samples and album. */
	protected void printLead(PrintWriter out, IEcgLead lead)
	{
		out.print("  <lead id=\""+escape(lead.getLeadLabel(), true)+"\" samplerate=\""+lead.getSampleRate()+"\" resolution=\""+lead.getResolution()+"\"");
		if ( lead.getResolutionUnits() != null )
			out.print(" units=\""+escape(lead.getResolutionUnits(), true)+"\"");
		out.println(" count=\""+lead.getSignalData().length+"\">");
		printSamples(out, "    ", lead.getSignalData());
		IFamilyAlbum album = lead.getAlbum();
		if ( album != null )
		{
			out.println("    <album>");
			printFeatures(out, "      ", album.getMeasurements());
			for ( IFamilyPortrait p : album.getPortraits() )
			{
				out.println("      <portrait samplerate=\""+p.getSampleRate()+"\" resolution=\""+p.getResolution()+"\" count=\""+p.getSignalData().length+"\">");
				printSamples(out, "        ", p.getSignalData());
				printFeatures(out, "        ", p.getMeasurements());
				out.println("      </portrait>");
			}
			out.println("    </album>");
		}
		out.println("  </lead>");
	}

	/** A samples element, SAMPLES_PER_LINE values a line. */
	protected void printSamples(PrintWriter out, String indent, int[] data)
	{
		if ( data.length == 0 )
		{
			out.println(indent+"<samples/>");
			return;
		}
		out.print(indent+"<samples>");
		StringBuilder line = new StringBuilder();
		for ( int i = 0; i < data.length; i++ )
		{
			if ( i % SAMPLES_PER_LINE == 0 )
			{
				out.print(line);
				line.setLength(0);
				line.append('\n').append(indent).append("  ");
			}
			else
				line.append(' ');
			line.append(data[i]);
		}
		out.print(line);
		out.println("\n"+indent+"</samples>");
	}

	/** A measurements element; nothing when the list is empty. */
	protected void printFeatures(PrintWriter out, String indent, IQrstFeatureList list)
	{
		if ( list == null || list.size() == 0 )
			return;
		out.println(indent+"<measurements>");
		for ( String id : list.getIDs() )
		{
			IQrstFeature f = list.get(id);
			out.print(indent+"  <feature");
			if ( f.getCaliperName() != null )
				out.print(" caliper=\""+escape(f.getCaliperName(), true)+"\"");
			out.print(" name=\""+escape(f.getName(), true)+"\"");
			if ( f.getUnits() != null )
				out.print(" units=\""+escape(f.getUnits(), true)+"\"");
			if ( f.isNumeric() )
				out.println(" value=\""+f.intValue()+"\"/>");
			else
				out.println(" text=\""+escape(f.toString(), true)+"\"/>");
		}
		out.println(indent+"</measurements>");
	}

	/**
	 * Escapes markup characters, CR (and in attributes TAB, LF and quotes) and every character
	 * above U+007F; drops characters XML cannot hold.
	 */
	protected static String escape(String s, boolean attribute)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for ( int i = 0; i < s.length(); )
		{
			int c = s.codePointAt(i);
			i += Character.charCount(c);
			if ( c == '&' )
				sb.append("&amp;");
			else if ( c == '<' )
				sb.append("&lt;");
			else if ( c == '>' )
				sb.append("&gt;");
			else if ( c == '"' && attribute )
				sb.append("&quot;");
			else if ( c == '\r' || ((c == '\t' || c == '\n') && attribute) )
				sb.append("&#"+c+";");
			else if ( c < 0x20 && c != '\t' && c != '\n' )
				continue;
			else if ( (c >= 0xD800 && c <= 0xDFFF) || c == 0xFFFE || c == 0xFFFF )
				continue;
			else if ( c > 0x7F )
				sb.append("&#"+c+";");
			else
				sb.append((char)c);
		}
		return sb.toString();
	}
}
