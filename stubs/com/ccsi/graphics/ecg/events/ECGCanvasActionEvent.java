// Stand-in for the missing library class com.ccsi.graphics.ecg.events.ECGCanvasActionEvent,
// written from the project's calls.
package com.ccsi.graphics.ecg.events;

import java.util.EventObject;

/**
 * A click on an ECG canvas. Only the source is kept: nothing reads the other values.
 */
public class ECGCanvasActionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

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
	}
}
