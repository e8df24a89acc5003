package org.obtetec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes small WFDB records (header and sample file) for the tests.
 */
public class WfdbRecords
{
	/**
	 * Writes name.hea and name.dat, the signals interleaved frame by frame.
	 * @param dir folder of the record
	 * @param name record name
	 * @param format 212, 16 or 80
	 * @param rate samples per second
	 * @param time start "HH:mm:ss dd/MM/yyyy", or null for none
	 * @param labels signal names
	 * @param signals samples per signal (in ADC units), all of one length
	 */
	public static void write(File dir, String name, int format, int rate, String time, String[] labels, int[][] signals) throws IOException
	{
		// The header line holds name, signal count, rate, the first signal's length and the
		// optional start time.
		StringBuilder hea = new StringBuilder(name+" "+labels.length+" "+rate+" "+signals[0].length+(time == null ? "" : " "+time)+"\n");
		for ( String l : labels )
			hea.append(name+".dat "+format+" 200 12 0 0 0 0 "+l+"\n");
		Files.writeString(new File(dir, name+".hea").toPath(), hea.toString());

		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		int pending = -1;
		for ( int i = 0; i < signals[0].length; i++ )
		{
			for ( int[] s : signals )
			{
				int v = s[i];
				if ( format == 16 )
				{
					// Format 16 stores 16-bit two's complement, low byte first.
					dat.write(v & 0xFF);
					dat.write((v >> 8) & 0xFF);
				}
				else if ( format == 80 )
					dat.write((v+128) & 0xFF);
				else if ( pending < 0 )
					pending = v & 0xFFF;
				else
				{
					dat.write(pending & 0xFF);
					// The middle byte holds the first sample's high nibble low and the second's
					// high. For 0x123 then 0x456 the bytes are 0x23, 0x41, 0x56.
					dat.write(((pending >> 8) & 0x0F) | (((v >> 8) & 0x0F) << 4));
					dat.write(v & 0xFF);
					pending = -1;
				}
			}
		}
		// An odd sample count leaves one held. It is written with 0 in place of the missing
		// partner.
		if ( pending >= 0 )
			dat.write(new byte[] { (byte)pending, (byte)((pending >> 8) & 0x0F), 0 });
		Files.write(new File(dir, name+".dat").toPath(), dat.toByteArray());
	}
}
