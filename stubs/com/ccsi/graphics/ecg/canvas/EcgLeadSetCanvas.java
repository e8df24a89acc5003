// Stand-in for the missing library class com.ccsi.graphics.ecg.canvas.EcgLeadSetCanvas,
// written from the project's calls.
package com.ccsi.graphics.ecg.canvas;

import com.ccsi.graphics.ecg.events.ECGCanvasActionEvent;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AWT canvas that draws a set of leads as traces on an ECG grid, with their labels, wave marks
 * and shaded wave regions. The whole width shows the time set by scaleToTimeLength, sample 0 at
 * x = 0 (moved right by the render state PLOT_OFFSET, in ms). Each lead has a baseline row, from
 * the render state VOFFSETS (pixels above the vertical centre, one per lead) or
 * VOFFSETS_EVENBOUNDED ({top margin, n}: n even bands under the margin); the last one set is used.
 * A band's height stands for BAND_UV microvolts. The conversions follow the current size, so the
 * time scale may be set before setBounds.
 */
public class EcgLeadSetCanvas extends Canvas
{
	private static final long serialVersionUID = 1L;

	/** Microvolts shown by the height of one lead band */
	protected static final int BAND_UV = 3000;
	/** Grid spacing in milliseconds and microvolts */
	protected static final int GRID_MS = 200;
	protected static final int GRID_UV = 500;
	protected static final Color GRID_COLOR = new Color(255, 190, 190);
	/** Not pure blue or pure green: the review programs read those as a reviewer's marks. */
	protected static final Color MARK_COLOR = new Color(160, 0, 160);

	protected Map<String, ECGAnnotationMark> annotation_marks_ = new HashMap<String, ECGAnnotationMark>();
	protected List<ECGShadeRegion> shade_regions_ = new ArrayList<ECGShadeRegion>();
	protected Map<String, Object> render_state_ = new HashMap<String, Object>();
	protected int[][] data_ = new int[0][];
	protected int signal_sample_rate_ = 0;
	protected double time_length_ = 1.0;
	protected String id_ = "";
	protected int label_width_ = 0;
	protected boolean show_grid_ = true;
	protected int dc_y_offset_ = 0;

	/**
	 * An empty canvas showing one second, resolution 1 microvolt per unit.
	 */
	public EcgLeadSetCanvas()
	{
		super();
		setRenderState("RESOLUTION", 1);
	}

	/**
	 * Moves and resizes the canvas; a change of size calls drawAreaResized at once.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		boolean resized = (width != getWidth() || height != getHeight());
		super.setBounds(x, y, width, height);
		if ( resized )
			drawAreaResized();
	}

	/**
	 * Called when the size changes: lays the loaded leads out in even bands. Subclasses set their
	 * own layout here.
	 */
	protected void drawAreaResized()
	{
		setRenderState("VOFFSETS_EVENBOUNDED", new int[] { 0, Math.max(1, data_.length) });
	}

	/**
	 * @param seconds time shown by the whole width
	 */
	public void scaleToTimeLength(double seconds)
	{
		time_length_ = seconds;
	}

	/**
	 * Sets an int render state: SAMPLERATE (samples/s, also the rate of the loaded data),
	 * RESOLUTION (microvolts per unit), PLOT_OFFSET (ms).
	 * @param key render state key
	 * @param value value
	 */
	public void setRenderState(String key, int value)
	{
		render_state_.put(key, value);
		if ( key.equals("SAMPLERATE") )
			signal_sample_rate_ = value;
	}

	/**
	 * Sets VOFFSETS or VOFFSETS_EVENBOUNDED (see the class comment); each replaces the other.
	 * @param key render state key
	 * @param value value
	 */
	public void setRenderState(String key, int[] value)
	{
		if ( key.startsWith("VOFFSETS") )
		{
			render_state_.remove("VOFFSETS");
			render_state_.remove("VOFFSETS_EVENBOUNDED");
		}
		render_state_.put(key, value);
	}

	/**
	 * Sets a boolean render state: DOT_GRID (true: the grid is drawn as dots at its crossings).
	 * @param key render state key
	 * @param value value
	 */
	public void setRenderState(String key, boolean value)
	{
		render_state_.put(key, value);
	}

	/**
	 * Sets LEAD_LABELS, the label drawn for each lead.
	 * @param key render state key
	 * @param value value
	 */
	public void setRenderState(String key, String[] value)
	{
		render_state_.put(key, value);
	}

	/**
	 * Sets LINE_COLOR, the trace colour of each lead (the foreground colour when missing).
	 * @param key render state key
	 * @param value value
	 */
	public void setRenderState(String key, Color[] value)
	{
		render_state_.put(key, value);
	}

	/**
	 * @param key render state key
	 * @return its int value, 0 when not set
	 */
	public int getRenderStateIntValue(String key)
	{
		Object v = render_state_.get(key);
		return (v instanceof Integer) ? (Integer)v : 0;
	}

	/**
	 * @param key render state key
	 * @return its string list, empty when not set
	 */
	public List<String> getRenderStateListString(String key)
	{
		Object v = render_state_.get(key);
		return (v instanceof String[]) ? new ArrayList<String>(Arrays.asList((String[])v)) : new ArrayList<String>();
	}

	/**
	 * Loads the leads to draw at the current sample rate and resolution.
	 * @param data samples per lead, in plot order
	 */
	public void loadData(int[][] data)
	{
		data_ = data;
	}

	/**
	 * Loads the leads to draw.
	 * @param data samples per lead, in plot order
	 * @param resolution microvolts per unit
	 * @param sampleRate samples per second
	 */
	public void loadData(int[][] data, int resolution, int sampleRate)
	{
		setRenderState("RESOLUTION", resolution);
		setRenderState("SAMPLERATE", sampleRate);
		loadData(data);
	}

	/**
	 * @param mark mark to draw; replaces a mark of the same id
	 */
	public void addAnnotation(ECGAnnotationMark mark)
	{
		annotation_marks_.put(mark.getID(), mark);
	}

	/**
	 * @param region region to shade
	 */
	public void addShading(ECGShadeRegion region)
	{
		shade_regions_.add(region);
	}

	/**
	 * @return the canvas id
	 */
	public String getID()
	{
		return id_;
	}

	/**
	 * @param id the canvas id
	 */
	public void setID(String id)
	{
		id_ = id;
	}

	/**
	 * @param sample sample index
	 * @return pixel column of the sample (the column that holds it)
	 */
	public int getXSampleToPix(int sample)
	{
		return floor(sample*getWidth()/(time_length_*signal_sample_rate_));
	}

	/**
	 * @param x pixel column
	 * @return first sample drawn in the column
	 */
	public int getXPixToSample(int x)
	{
		return floor(x*time_length_*signal_sample_rate_/getWidth());
	}

	/**
	 * @param x pixel column
	 * @return time of the column in milliseconds
	 */
	public int getXPixToMS(int x)
	{
		return floor(x*time_length_*1000.0/getWidth());
	}

	/**
	 * @param y pixel row
	 * @return amplitude of the row in microvolts, on the nearest lead's baseline
	 */
	public int getYPixToUV(int y)
	{
		int[] bases = getBaselines();
		int base = (bases.length == 0) ? getHeight()/2 : bases[0];
		for ( int b : bases )
			if ( Math.abs(b-y) < Math.abs(base-y) )
				base = b;
		return (int)Math.round((base-y)*getUVPerPixel())+dc_y_offset_;
	}

	/**
	 * Draws the canvas: background, grid, shaded regions, traces with labels, marks.
	 * @param g graphics of the canvas size
	 */
	public void render(Graphics2D g)
	{
		int w = getWidth();
		int h = getHeight();
		Color fg = (getForeground() == null) ? Color.black : getForeground();
		g.setColor((getBackground() == null) ? Color.white : getBackground());
		g.fillRect(0, 0, w, h);
		if ( show_grid_ )
			renderGrid(g, w, h);

		for ( ECGShadeRegion r : shade_regions_ )
		{
			int x1 = toX(r.start_);
			Graphics2D sg = (Graphics2D)g.create();
			sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, r.intensity_));
			sg.setColor(r.color_);
			sg.fillRect(x1, 0, toX(r.stop_)-x1+1, h);
			sg.dispose();
			if ( r.id_visible_ )
			{
				Graphics2D lg = (Graphics2D)g.create();
				lg.setColor(r.id_color_);
				lg.setFont(lg.getFont().deriveFont((float)r.id_font_size_));
				lg.drawString(r.id_, x1+2, h-4);
				lg.dispose();
			}
		}

		int[] base = getBaselines();
		double band = getBandHeight();
		double uvpp = getUVPerPixel();
		int res = getRenderStateIntValue("RESOLUTION");
		Object colors = render_state_.get("LINE_COLOR");
		List<String> labels = getRenderStateListString("LEAD_LABELS");
		for ( int n = 0; n < data_.length && n < base.length; n++ )
		{
			int[] s = data_[n];
			int[] xs = new int[s.length];
			int[] ys = new int[s.length];
			for ( int i = 0; i < s.length; i++ )
			{
				xs[i] = toX(i);
				ys[i] = base[n]-(int)Math.round(((double)s[i]*res-dc_y_offset_)/uvpp);
			}
			Color c = (colors instanceof Color[] && n < ((Color[])colors).length) ? ((Color[])colors)[n] : null;
			g.setColor((c == null) ? fg : c);
			g.drawPolyline(xs, ys, s.length);
			if ( n < labels.size() )
			{
				Graphics2D lg = (Graphics2D)g.create();
				if ( label_width_ > 0 )
					lg.clipRect(0, 0, label_width_, h);
				lg.setColor(fg);
				lg.drawString(labels.get(n), 2, (int)(base[n]-band/2)+lg.getFontMetrics().getAscent()+2);
				lg.dispose();
			}
		}

		g.setColor(MARK_COLOR);
		int line_h = g.getFontMetrics().getHeight();
		for ( ECGAnnotationMark m : annotation_marks_.values() )
		{
			int x = toX(m.origin_x_);
			g.drawLine(x, m.origin_y_, x, h-1);
			if ( m.display_id_ )
				g.drawString(m.id_, x+2, m.origin_y_+(m.id_placement_+1)*line_h);
		}
	}

	/**
	 * Hands a canvas action on to its listeners; the project registers none with the canvas, so
	 * the event ends here.
	 * @param event the action
	 */
	protected void notifyCanvasAction(ECGCanvasActionEvent event)
	{
	}

	/** Grid lines (or dots, with DOT_GRID) every GRID_MS across and GRID_UV down. */
	protected void renderGrid(Graphics2D g, int w, int h)
	{
		boolean dots = Boolean.TRUE.equals(render_state_.get("DOT_GRID"));
		double dx = Math.max(1.0, GRID_MS*w/(time_length_*1000.0));
		double dy = Math.max(1.0, GRID_UV/getUVPerPixel());
		g.setColor(GRID_COLOR);
		for ( double x = 0; x < w; x += dx )
		{
			if ( !dots )
				g.drawLine((int)x, 0, (int)x, h-1);
			else
				for ( double y = 0; y < h; y += dy )
					g.fillRect((int)x, (int)y, 1, 1);
		}
		for ( double y = 0; !dots && y < h; y += dy )
			g.drawLine(0, (int)y, w-1, (int)y);
	}

	/** Baseline row of each lead in the current layout. */
	protected int[] getBaselines()
	{
		int[] voffsets = (int[])render_state_.get("VOFFSETS");
		if ( voffsets != null )
		{
			int[] base = new int[voffsets.length];
			for ( int i = 0; i < base.length; i++ )
				base[i] = getHeight()/2-voffsets[i];
			return base;
		}
		int[] even = (int[])render_state_.get("VOFFSETS_EVENBOUNDED");
		int top = (even == null) ? 0 : even[0];
		int[] base = new int[(even == null) ? data_.length : even[1]];
		for ( int i = 0; i < base.length; i++ )
			base[i] = top+(int)Math.round((getHeight()-top)*(i+0.5)/base.length);
		return base;
	}

	/** Height in pixels of one lead band in the current layout. */
	protected double getBandHeight()
	{
		int[] even = (int[])render_state_.get("VOFFSETS_EVENBOUNDED");
		int top = (even == null) ? 0 : even[0];
		return (getHeight()-top)/(double)Math.max(1, getBaselines().length);
	}

	/** Microvolts per pixel row. */
	protected double getUVPerPixel()
	{
		return BAND_UV/getBandHeight();
	}

	/** Pixel column of a sample of the plotted data, after PLOT_OFFSET. */
	protected int toX(int sample)
	{
		return getXSampleToPix(sample+signal_sample_rate_*getRenderStateIntValue("PLOT_OFFSET")/1000);
	}

	/** Whole part, sparing values a rounding error below a whole number. */
	protected static int floor(double v)
	{
		return (int)Math.floor(v+1e-6);
	}
}
