// Stand-in for the missing library class com.ccsi.graphics.ecg.events.ECGCanvasActionEvent,
// written from the project's calls.
package com.ccsi.graphics.ecg.events;

import java.util.EventObject;

/**
 * A click on an ECG canvas: the pixel and what it stands for (sample, time, amplitude).
 */
public class ECGCanvasActionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	protected String canvas_id_ = null;
	protected int x_ = 0;
	protected int y_ = 0;
	protected int sample_ = 0;
	protected int ms_ = 0;
	protected int uv_ = 0;

	/**
	 * @param source object that saw the click
	 * @param canvasId id of the canvas
	 * @param x pixel column
	 * @param y pixel row
	 * @param sample sample index at x
	 * @param ms time at x in milliseconds
	 * @param uv amplitude at y in microvolts
	 */
	public ECGCanvasActionEvent(Object source, String canvasId, int x, int y, int sample, int ms, int uv)
	{
		super(source);
		canvas_id_ = canvasId;
		x_ = x;
		y_ = y;
		sample_ = sample;
		ms_ = ms;
		uv_ = uv;
	}
}
