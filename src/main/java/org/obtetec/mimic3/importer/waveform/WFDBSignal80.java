/*
 * Reads format 80 data, one unsigned byte per sample, into a list per lead keyed by the trimmed,
 * upper-cased signal ID. A frame is one byte for each signal in header order, so every signal gets
 * one sample per frame whatever its samples-per-frame setting. src_path may be the data file
 * itself or a prefix for the first signal's filename. main loads a header and prints one lead.
 */
package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class WFDBSignal80 extends WFDBSignalBase 
{
	@Override
	public void load(String src_path, List<WFDBSignalInfo> sinfos, Properties properties ) throws IOException
	{
		String datfname = src_path; 
		File f = new File(datfname);
		if ( !f.isFile() && !datfname.endsWith(".dat") )
		{
			f = new File(src_path+sinfos.get(0).getFilename());
			if ( f == null || !f.exists() )
				throw new IOException("Error - cannot find AHA Signal file "+src_path+sinfos.get(0).getFilename());
			datfname = src_path+sinfos.get(0).getFilename();
		}
		
		setInfoList(sinfos);

		// Sized to BUFFER_SIZE whole frames, so a full read ends on a frame boundary; 3 signals
		// give 12288 bytes.
		byte[] sbuffer = new byte[BUFFER_SIZE*sinfos.size()];
		// The stream uses the default buffer size; reads are chunked by whole frames.
		InputStream inf = new BufferedInputStream(new FileInputStream(datfname)); 
		
		signals_ = new HashMap<String, List<Integer>>();
		int nread;
		while ( (nread = inf.read(sbuffer)) != -1 )
		{
			// The index advances one frame of N signals per step; signal n reads sbuffer[i+n].
			for ( int i = 0; i < nread; i+=getInfoList().size() )
			{
				for  ( int n = 0; n < getInfoList().size(); n ++ )
				{
					String leadid = getInfoList().get(n).getID().trim().toUpperCase();
					List<Integer> signal = signals_.get(leadid);
					if ( signal == null )
					{
						signal = new ArrayList<Integer>();
						signals_.put(leadid, signal);
					}
					
					// 8-bit offset binary sample
					int datav = Byte.toUnsignedInt(sbuffer[i+n])-128;
					// Raw byte 0 decodes to -128 and is stored as 0 instead, while raw 200 gives
					// 72.
					if ( datav == -128 )
					{
						datav = 0;
					}
					signal.add(datav);
				}
			}
		}
		
		inf.close();
		src_fname_ = datfname;
	}
	
	public static void main(String[] args) throws Exception
	{		
		try
		{
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
	    	Properties properties = cfg_mgr.getProperties();

			String srcpath = args[1];
			String segment_id = args[2];
			String leadid = args[3];
	    	
	    	WFDBSignalHeader header =  new WFDBSignalHeader();
			header.load(srcpath+segment_id+".hea", properties);
	    	
	    	WFDBSignal80 sloader = new WFDBSignal80();
	    	sloader.load(srcpath, header.getSignalList(), properties);
	    	
	    	System.out.println("Loaded - "+sloader.toString());
	    	for ( int v : sloader.getSignal(leadid) )
	    	{
	    		System.out.println(v);
	    	}
	    	
		}
		catch ( Exception err )
		{
			err.printStackTrace();
		}
	}
}
