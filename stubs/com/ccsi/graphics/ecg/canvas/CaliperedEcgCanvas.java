// Stand-in for the missing library class com.ccsi.graphics.ecg.canvas.CaliperedEcgCanvas,
// written from the project's calls.
package com.ccsi.graphics.ecg.canvas;

import com.ccsi.ecg.IEcgLead;

/**
 * A lead-set canvas loaded from leads, with a label column and a choice of grid.
 */
public class CaliperedEcgCanvas extends EcgLeadSetCanvas
{
	private static final long serialVersionUID = 1L;

	/**
	 * An empty canvas.
	 */
	public CaliperedEcgCanvas()
	{
		super();
	}

	/**
	 * Loads the leads to draw, labelled with their lead labels, at the sample rate and resolution
	 * of the first one.
	 * @param leads leads in plot order
	 */
	public void loadData(IEcgLead[] leads)
	{
		int[][] data = new int[leads.length][];
		String[] labels = new String[leads.length];
		for ( int i = 0; i < leads.length; i++ )
		{
			data[i] = leads[i].getSignalData();
			labels[i] = leads[i].getLeadLabel();
		}
		setRenderState("LEAD_LABELS", labels);
		if ( leads.length > 0 )
			loadData(data, leads[0].getResolution(), leads[0].getSampleRate());
		else
			loadData(data);
	}

	/**
	 * Draws no grid.
	 */
	public void hideGrid()
	{
		show_grid_ = false;
	}

	/**
	 * @param offset microvolts drawn on each lead's baseline
	 */
	public void setDCYOffset(int offset)
	{
		dc_y_offset_ = offset;
	}

	/**
	 * @param width pixels kept for the lead labels at the left; the labels are cut to it and
	 *              drawn over the traces, which keep their scale
	 */
	public void setLabelWidth(int width)
	{
		label_width_ = width;
	}
}
