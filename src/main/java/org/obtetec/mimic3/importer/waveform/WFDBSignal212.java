/*
 * Reads format 212 data, where every three bytes hold two signed 12-bit samples, and stores the
 * decoded values per lead in signals_. load decodes the whole file into one flat list and then
 * deals it out frame by frame. Each signal in header order takes getSamplesPerFrame values under
 * its trimmed, upper-cased ID. loadX decodes straight into the per-lead lists and gives each
 * multi-sample signal one list per sub-sample. Both methods take the data file name from the first
 * signal's info.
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

public class WFDBSignal212 extends WFDBSignalBase {
	
	@Override
	public void load(String src_path, List<WFDBSignalInfo> sinfos, Properties properties ) throws IOException
	{
		// The data path is src_path with the first signal's filename appended, so src_path must
		// already end with a separator or be an empty prefix.
		File f = new File(src_path+sinfos.get(0).getFilename());
		if ( f == null || !f.exists() )
			throw new IOException("Error - cannot find AHA Signal file "+src_path+sinfos.get(0).getFilename());
		
		setInfoList(sinfos);

		String datfname = src_path+sinfos.get(0).getFilename();
		
		// 3 * 4096 = 12288 bytes, a multiple of three, so a full read ends on a byte-group
		// boundary.
		int bufferSize = BUFFER_SIZE * 3;

		byte[] sbuffer = new byte[bufferSize];
		InputStream inf = new BufferedInputStream(new FileInputStream(datfname), bufferSize); 
		
		signals_ = new HashMap<String, List<Integer>>();
		
		List<Integer> up_signal = new ArrayList<Integer>();
		int idx = 0;
		int nread;
		while ( (nread = inf.read(sbuffer)) != -1 )
		{
			for ( idx = 0; idx + 2 < nread; )
			{
				// two 12-bit samples packed into three bytes
				byte b1 = sbuffer[idx]; byte b2 = sbuffer[idx+1]; byte b3 = sbuffer[idx+2];
				
				idx += 3;
				
				// The low nibble of the middle byte gives the top four bits of the first sample.
				// For example, b1 0x34 and b2 0x12 give 0x234 = 564.
				int datav1 = ((Byte.toUnsignedInt(b2) & 0b1111) << 8) + Byte.toUnsignedInt(b1);
				
				// Values above 2047 are two's-complement negatives: 0xFFF = 4095 becomes -1.
				if ( datav1 > 2047 )
					datav1 = datav1-4096;
				
				// The high nibble of the middle byte, shifted left by four, gives the top bits of
				// the second sample. For example, b2 0x12 and b3 0x56 give 0x100 + 0x56 = 342.
				int datav2 = ((Byte.toUnsignedInt(b2) & 0b11110000 ) << 4) + Byte.toUnsignedInt(b3);
				
				if ( datav2 > 2047 )
					datav2 = datav2-4096;
				
				up_signal.add(datav1);
				up_signal.add(datav2);				
			}
		}
		
		inf.close();

		// Samples are de-interleaved per frame, as in format 16. The lead IDs are trimmed and
		// upper-cased, as in format 16.
		idx = 0;
		while ( idx < up_signal.size() )
		{
			for  ( int n = 0; n < getInfoList().size(); n++ )
			{	
				String leadid = getInfoList().get(n).getID().trim().toUpperCase();
				
				List<Integer> signal = signals_.get(leadid);
				if ( signal == null )
				{
					signal = new ArrayList<Integer>();
					
					signals_.put(leadid, signal);
				}
				
				for ( int k = 0; k < getInfoList().get(n).getSamplesPerFrame() && idx < up_signal.size(); k++, idx++ ) 
				{				
					signal.add(up_signal.get(idx));
				}
			}
		}
		
		src_fname_ = datfname;
	}
	
	/**
	 * Variant that labels each sub-sample of a multi-sample-per-frame signal as ID+k; the two
	 * samples of every three bytes go to consecutive frame slots, as in load.
	 */
	public void loadX(String src_path, List<WFDBSignalInfo> sinfos, Properties properties ) throws IOException
	{
		File f = new File(src_path+sinfos.get(0).getFilename());
		if ( f == null || !f.exists() )
			throw new IOException("Error - cannot find AHA Signal file "+src_path+sinfos.get(0).getFilename());
		
		setInfoList(sinfos);

		String datfname = src_path+sinfos.get(0).getFilename();
		
		// The per-frame sample count counts each signal at least once and is then scaled by 3 *
		// BUFFER_SIZE. Signals with 1 and 4 samples per frame give 5, so the buffer is 3 * 5 *
		// 4096 = 61440 bytes.
		int bufferSize = 0;
		for  ( int n = 0; n < getInfoList().size(); n++ )
		{	
			if ( getInfoList().get(n).getSamplesPerFrame() > 1 )
				bufferSize += getInfoList().get(n).getSamplesPerFrame(); 	
			else
				bufferSize += 1;
		}
		System.out.println("Buffer size "+bufferSize);
		bufferSize = 3 * bufferSize * BUFFER_SIZE;
		System.out.println("Buffer size "+bufferSize);
		
		byte[] sbuffer = new byte[bufferSize];
		InputStream inf = new BufferedInputStream(new FileInputStream(datfname), bufferSize); 
		
		signals_ = new HashMap<String, List<Integer>>();

		int idx = 0;
		int nread;
		while ( (nread = inf.read(sbuffer)) != -1 )
		{
			// idx counts samples: sample idx is the first (even) or second (odd) of the group at
			// byte 3*(idx/2), and only the nread bytes of this read are decoded.
			for ( idx = 0; 3*(idx/2)+2 < nread; )
			{
				for  ( int n = 0; n < getInfoList().size(); n++ )
				{	
					for ( int k = 0; k < getInfoList().get(n).getSamplesPerFrame() && 3*(idx/2)+2 < nread; k++ )
					{	
						// A signal with several samples per frame gets one key per position: ID
						// ABP with 4 samples per frame gives ABP0 to ABP3. These keys are neither
						// trimmed nor upper-cased, so getSignal must be called with them as built
						// here.
						String leadid = (getInfoList().get(n).getSamplesPerFrame() > 1?getInfoList().get(n).getID()+k:getInfoList().get(n).getID());
						
						List<Integer> signal = signals_.get(leadid);
						if ( signal == null )
						{
							signal = new ArrayList<Integer>();
							
							signals_.put(leadid, signal);
						}
						
						byte b1 = sbuffer[3*(idx/2)]; byte b2 = sbuffer[3*(idx/2)+1]; byte b3 = sbuffer[3*(idx/2)+2];
						
						int datav1 = ((Byte.toUnsignedInt(b2) & 0b1111) << 8) + Byte.toUnsignedInt(b1);
						
						if ( datav1 > 2047 )
							datav1 = datav1-4096;
						
						int datav2 = ((Byte.toUnsignedInt(b2) & 0b11110000 ) << 4) + Byte.toUnsignedInt(b3);
						
						if ( datav2 > 2047 )
							datav2 = datav2-4096;
						
						// Each sample index decodes its byte group again and keeps the first value
						// when idx is even and the second when it is odd.
						signal.add(idx % 2 == 0 ? datav1 : datav2);
						idx++;
	
					}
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
	    	
	    	WFDBSignal212 sloader = new WFDBSignal212();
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
