// Stand-in for the missing library class com.ccsi.graphics.ecg.canvas.ECGAnnotationMark,
// written from the project's calls.
package com.ccsi.graphics.ecg.canvas;

/**
 * A vertical mark at one sample of the plotted signal (an onset or offset), with an optional label.
 */
public class ECGAnnotationMark
{
	protected String id_ = null;
	protected int origin_x_ = 0;
	protected int origin_y_ = 0;
	protected boolean display_id_ = false;
	protected int id_placement_ = 0;

	/**
	 * @param id mark id, also its label
	 * @param originX sample index of the mark
	 * @param originY pixel row where the mark line starts (0: from the top)
	 */
	public ECGAnnotationMark(String id, int originX, int originY)
	{
		id_ = id;
		origin_x_ = originX;
		origin_y_ = originY;
	}

	/**
	 * @return the mark id
	 */
	public String getID()
	{
		return id_;
	}

	/**
	 * @return sample index of the mark
	 */
	public int getOriginX()
	{
		return origin_x_;
	}

	/**
	 * @param display true to draw the id next to the mark
	 */
	public void setDisplayID(boolean display)
	{
		display_id_ = display;
	}

	/**
	 * @param placement label line under the top edge (0 first line, 1 second, ...), so labels
	 *                  of overlapping marks are drawn apart
	 */
	public void setIDPlacement(int placement)
	{
		id_placement_ = placement;
	}
}
