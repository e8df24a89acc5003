// Stand-in for the missing library class com.ccsi.xml.io.XMLLoader,
// written from the project's calls.
package com.ccsi.xml.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses ECG XML files into documents for com.ccsi.xml.ecg.datamodel.ECG. Holds no state.
 */
public class XMLLoader
{
	/**
	 * Parses a stream (already decompressed) and closes it.
	 * @param in the XML text
	 * @param name file name, for messages only
	 * @return the document
	 * @throws IOException on a read error
	 * @throws SAXException when the text is not XML
	 * @throws ParserConfigurationException when no parser is available
	 */
	public Document load(InputStream in, String name) throws IOException, SAXException, ParserConfigurationException
	{
		try
		{
			InputSource source = new InputSource(in);
			source.setSystemId(name);
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Parses a file; a file starting with the gzip magic bytes is decompressed, whatever its name.
	 * @param filename path of the file
	 * @param validate unused: the format has no schema to validate against
	 * @return the document
	 * @throws IOException on a read error
	 * @throws SAXException when the text is not XML
	 * @throws ParserConfigurationException when no parser is available
	 */
	public Document load(String filename, boolean validate) throws IOException, SAXException, ParserConfigurationException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(filename));
		in.mark(2);
		boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
		in.reset();
		return load(gzip ? new GZIPInputStream(in) : in, filename);
	}

	/**
	 * Same as load(filename, false).
	 * @param filename path of the file
	 * @return the document
	 * @throws IOException on a read error
	 * @throws SAXException when the text is not XML
	 * @throws ParserConfigurationException when no parser is available
	 */
	public Document load(String filename) throws IOException, SAXException, ParserConfigurationException
	{
		return load(filename, false);
	}
}
