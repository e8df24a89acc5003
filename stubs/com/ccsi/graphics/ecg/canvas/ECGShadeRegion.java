// Stand-in for the missing library class com.ccsi.graphics.ecg.canvas.ECGShadeRegion,
// written from the project's calls.
package com.ccsi.graphics.ecg.canvas;

import java.awt.Color;

/**
 * A shaded span of samples over the whole plot height (a wave from its onset to its offset).
 */
public class ECGShadeRegion
{
	protected String id_ = null;
	protected int start_ = 0;
	protected int stop_ = 0;
	protected Color color_ = Color.lightGray;
	protected Color id_color_ = Color.black;
	protected int id_font_size_ = 10;
	protected boolean id_visible_ = false;
	protected float intensity_ = 0.25f;

	/**
	 * @param id region id, also its label
	 * @param start first sample shaded
	 * @param stop last sample shaded
	 */
	public ECGShadeRegion(String id, int start, int stop)
	{
		id_ = id;
		start_ = start;
		stop_ = stop;
	}

	/**
	 * @param color shade colour
	 */
	public void setColor(Color color)
	{
		color_ = color;
	}

	/**
	 * @param color colour of the label
	 */
	public void setIDColor(Color color)
	{
		id_color_ = color;
	}

	/**
	 * @param size label font size in points
	 */
	public void setIDFontSize(int size)
	{
		id_font_size_ = size;
	}

	/**
	 * @param visible true to draw the id at the bottom of the region
	 */
	public void setIdVisible(boolean visible)
	{
		id_visible_ = visible;
	}

	/**
	 * @param intensity opacity of the shade, 0 (none) to 1 (solid)
	 */
	public void setIntensity(float intensity)
	{
		intensity_ = intensity;
	}
}
