/*
 * Reads a format 16 data file of little-endian 16-bit samples into one list per lead, keyed by the
 * trimmed, upper-cased signal ID. All bytes are first decoded into one flat list, which is then
 * split frame by frame: each signal in header order takes getSamplesPerFrame consecutive values.
 * Signals whose ADC units are mV are converted to microvolts. main loads a header, then loads and
 * prints one lead.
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

public class WFDBSignal16 extends WFDBSignalBase 
{
	@Override
	public void load(String src_path, List<WFDBSignalInfo> sinfos, Properties properties ) throws IOException
	{
		String datfname = src_path; 
		File f = new File(datfname);
		// src_path may be the .dat file itself. Otherwise it is the directory prefix and is
		// joined with the first signal's filename.
		if ( !f.isFile() && !datfname.endsWith(".dat") )
		{
			f = new File(src_path+sinfos.get(0).getFilename());
			if ( f == null || !f.exists() )
				throw new IOException("Error - cannot find AHA Signal file "+src_path+sinfos.get(0).getFilename());
			datfname = src_path+sinfos.get(0).getFilename();
		}
		
		setInfoList(sinfos);
		
		int bufferSize = BUFFER_SIZE * 3;
		byte[] sbuffer = new byte[bufferSize];
		InputStream inf = new BufferedInputStream(new FileInputStream(datfname), bufferSize); 
		
		signals_ = new HashMap<String, List<Integer>>();
		List<Integer> up_signal = new ArrayList<Integer>();
		int idx = 0;
		int nread;
		while ( (nread = inf.read(sbuffer)) != -1 )
		{
			// Each sample needs two bytes, so a trailing odd byte of a read is not decoded.
			for ( idx = 0; idx + 1 < nread; )
			{
				byte b1 = sbuffer[idx]; byte b2 = sbuffer[idx+1];
				
				// The shift sign-extends b2 while b1 is masked to its unsigned value, so bytes
				// 0x18 and 0xFC give 0xFC18 = -1000.
				int datav = (b2 << 8) | (b1 & 0xFF); // Combine the bytes

				idx += 2;
				up_signal.add(datav);
			}
		}
		inf.close();
		
		idx = 0;
		// Whole frames are repeated until the flat list is used up; the inner bound stops a short
		// final frame early.
		while ( idx < up_signal.size() )
		{
			for  ( int n = 0; n < getInfoList().size(); n ++ )
			{
				WFDBSignalInfo sinfo = getInfoList().get(n);
				String leadid = sinfo.getID().trim().toUpperCase();
				if ( signals_.get(leadid) == null )
					signals_.put(leadid, new ArrayList<Integer>());
	
				for ( int k = 0; k < sinfo.getSamplesPerFrame() && idx < up_signal.size(); k++, idx++ )
				{
					Integer dv = up_signal.get(idx);
					// A first sample equal to the ADC initial value becomes 0 and skips unit conversion.
					if ( signals_.get(leadid).isEmpty() && dv == sinfo.getADCInitialValue() )
					{
						dv = 0;
					}
					else if (sinfo.getADCUnits().toUpperCase().equals("MV") )
					{
						// These setters change the info objects passed in, so the header's signal
						// list reports uV after loading.
						sinfo.setUnits("uV");
						sinfo.setResolution(1);
						
						// For example, gain 200, baseline 0 and raw value 150 give 1000*150/200 =
						// 750 uV.
						dv = (int)(1000*(dv-sinfo.getADCBaseline())/sinfo.getADCGain());
					}
					
					signals_.get(leadid).add(dv);
				}
			}
		}
		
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
	    	
	    	WFDBSignal16 sloader = new WFDBSignal16();
	    	sloader.load(srcpath, header.getSignalList(), properties);
	    	
	    	System.out.println("Loaded - "+sloader.toString());
	    	
	    	System.out.println("Leads ["+leadid+"] "+sloader.getLabels());
	    	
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
