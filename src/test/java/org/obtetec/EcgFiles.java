package org.obtetec;

import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes and reads the gzipped ECG XML files the report programs take.
 */
public class EcgFiles
{
	/**
	 * @param ecg the ECG
	 * @param f the .xml.gz file, its folders created
	 */
	public static void writeGz(ECG ecg, File f) throws Exception
	{
		// f needs a parent folder, since getParentFile is null for a bare name. mkdirs returns
		// false when the folders already exist, so its result is not checked.
		f.getParentFile().mkdirs();
		new XMLWriter().print(ecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(f))));
	}

	/**
	 * @param f a .xml.gz file
	 * @return its ECG
	 */
	public static ECG readGz(File f) throws Exception
	{
		// The file name is handed to the loader alongside the decompressed stream.
		return new ECG(new XMLLoader().load(new GZIPInputStream(new FileInputStream(f)), f.getName()));
	}

	/**
	 * @param n number of samples
	 * @param rate samples per second
	 * @return a clean 1.1 Hz wave of amplitude 1000
	 */
	public static int[] wave(int n, int rate)
	{
		int[] s = new int[n];
		// One period is rate/1.1 samples, about 113.6 at 125 Hz. Values stay within -1000..1000.
		for ( int i = 0; i < n; i++ )
			s[i] = (int)Math.round(1000*Math.sin(2*Math.PI*1.1*i/rate));
		return s;
	}
}
