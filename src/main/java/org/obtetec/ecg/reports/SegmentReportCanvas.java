/*
 * Canvas that lays out a chosen list of rhythm leads as horizontal rows, overlays beat annotations
 * and reports mouse releases. Callers choose leads with addRhythmLead, or let loadDataX pick the
 * known labels, size the canvas, then call loadData or loadDataX; both build per-row signals and
 * the VOFFSETS render state that the superclass draws from. render draws the traces through the
 * superclass, then the annotations on top, shifted by the border offset. Scaling, pixel conversion
 * and render state come from CaliperedEcgCanvas; this class feeds them.
 */
package org.obtetec.ecg.reports;

import com.ccsi.ecg.EcgLead;
import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.graphics.ecg.canvas.CaliperedEcgCanvas;
import com.ccsi.graphics.ecg.events.ECGCanvasActionEvent;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.obtetec.mimic3.MIMICLeadIDConstants;

public class SegmentReportCanvas extends CaliperedEcgCanvas {
	private static final long serialVersionUID = 1L;
	
	protected ActionListener action_listener_ = null;
	
	/**
	 * Ordered, duplicate-free lead IDs; the order is the row order in both load methods, and the
	 * first entry supplies the sample rate.
	 */
	protected List<String> rhythm_leads_ = new ArrayList<String>();
	
	/** beat annotations */
	protected IBeatAnnotationList annotations_ = null;
	
	protected int font_size_ = 12;
	
	/** MS time offset to start of the report (ie. left border width) */
	protected int border_offset_ = 0;
	
	/** plotted signal time per line in seconds */
	protected double plot_time_per_line_ = 30.0; 
	
	protected Date start_date_ = null;
	
	protected List<String> valid_ids_ = null;
	
	
	public SegmentReportCanvas() {
		
		addMouseListener(new MouseListener());
		
		/*---------------------------------------------------------------------------
		 Set the level time interval (in seconds per line) 
		---------------------------------------------------------------------------*/
		super.scaleToTimeLength(this.plot_time_per_line_);
	
		setID("MIMIC Segment Report");
		
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.YEAR,2000);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		
		this.start_date_ = cal.getTime();
		
		hideGrid();
		
		// Labels are copied as given, with no case change, and loadDataX matches lead IDs against
		// them exactly.
		valid_ids_ = new ArrayList<String>();
		for (String id: MIMICLeadIDConstants.LEAD_ECG_LABELS) {
			valid_ids_.add(id);
		}
	}
	

	public void setDate(Date d) {
		this.start_date_ = d;
	}
	
	public Date getDate() {
		return this.start_date_;
	}
	
	/**
	 * Rescales the superclass at once, but a later loadDataX rescales to the loaded width and
	 * leaves this field as it was.
	 */
	public void setPlotWidthTime(double w) {
		this.plot_time_per_line_ = w;
		super.scaleToTimeLength(this.plot_time_per_line_);
	}
	
	public double getPlotWidthTime() {
		return this.plot_time_per_line_;
	}
	
	public void setBorderOffset(int ms) {
		this.border_offset_ = ms;
	}
	
	public int getBorderOffset() {
		return this.border_offset_;
	}
	
	/**
	 * Border time converted to samples and rounded: at 500 samples/s a 200 ms border is 100
	 * samples.
	 */
	public int getSampleBorderOffset() {
		return (int) Math.round(this.signal_sample_rate_*this.border_offset_/1000.0);
	}
	
	public void addRhythmLead(String id) throws IllegalArgumentException {
		if (null == id) {
			throw new IllegalArgumentException("SegmentReportCanvas::setRhythmLead - null id");
		}
		// Duplicates are ignored, so each ID takes one row.
		if (!this.rhythm_leads_.contains(id)) rhythm_leads_.add(id);
		
	}
	
	public void removeRhythmLead(String id) throws IllegalArgumentException {
		if (null == id) {
			throw new IllegalArgumentException("SegmentReportCanvas::setRhythmLead - null id");
		}
		if (rhythm_leads_.contains(id)) rhythm_leads_.remove(id);
		
	}
	
	public void clearRhythmLeads() {
		rhythm_leads_ = new ArrayList<String>();
	}
	
	
	//--------------------------------------------------------------------------------------
	//----  Action Listeners 
	//--------------------------------------------------------------------------------------
	public void addActionListener(ActionListener l) {
		// AWTEventMulticaster chains listeners, so each added listener gets every event, and
		// adding null leaves the chain unchanged.
		action_listener_ = AWTEventMulticaster.add(action_listener_, l);
	}
	
	
	//--------------------------------------------------------------------------------------
	//----  Mouse handling 
	//--------------------------------------------------------------------------------------
	class MouseListener extends MouseAdapter {
		
		public MouseListener() {
			super();
		}
		
		public void mousePressed(MouseEvent evt) {
			
		}
		
		public void mouseReleased(MouseEvent evt) {
			if (action_listener_ != null) {

				int y_inc = getHeight()/4;
				int x_inc = getWidth()/4;
				int lead_set = evt.getX()/x_inc;
				if (lead_set<0) lead_set = 0;
				if (lead_set>3) lead_set = 3;
				int lead_idx = evt.getY()/y_inc;
				if (lead_idx<0) lead_idx = 0;
				if (lead_idx>3) lead_idx = 3;
				
				// Inside the inner class this is the listener object, so it, not the canvas, is
				// the event source.
				ActionEvent action = new ActionEvent(this,ActionEvent.ACTION_FIRST,"mouse released at " + evt.getX() + "," + evt.getY());
				action_listener_.actionPerformed(action);
			}
			
			// Sent on every release, whether or not an action listener is set; the canvas ID needs
			// the qualified SegmentReportCanvas.this, and the position is also passed converted to
			// sample index, milliseconds and signal units by the superclass helpers.
			notifyCanvasAction(new ECGCanvasActionEvent(this,SegmentReportCanvas.this.getID(),evt.getX(),evt.getY(),getXPixToSample(evt.getX()),getXPixToMS(evt.getX()),getYPixToUV(evt.getY())));
		}
	}
	
	//--------------------------------------------------------------------------------------
	//----  Change numerous render states 
	//--------------------------------------------------------------------------------------
	
	protected void drawAreaResized() {
		
		super.drawAreaResized();
		
		int n_rhythm_lines = 4;
		int[] voffsets = new int[n_rhythm_lines];

		// Four fixed rows centred on the middle: height 400 gives vinc 100 and offsets 150, 50,
		// -50, -150; a resize sets these four whatever number of rows loadData built.
		int vinc = this.getHeight()/n_rhythm_lines;
		int y = vinc+vinc/2;
		for (int i=0;i<n_rhythm_lines;i++) {
			voffsets[i] = y;
			y -= vinc;
		}

		super.setRenderState("VOFFSETS",voffsets);
	}
	
	public void setAnnotations(IBeatAnnotationList annotations) throws IllegalArgumentException {
		if (null == annotations) {
			 throw new IllegalArgumentException("SegmentReportCanvas::setAnnotations - null annotations");
		}
		annotations_ = annotations;
	}
	
	public void loadData(IPatientEcg ecg) throws IllegalArgumentException {
		
		if (null == ecg) {
			System.out.println("NULL ECG***");
			throw new IllegalArgumentException("SegmentReportCanvas::loadData - null ecg");
		}
		// The chunk width is the canvas width, so the canvas must be sized before loading.
		if (this.getWidth() <= 0) {
			throw new IllegalArgumentException("SegmentReportCanvas::loadData - canvas not sized");
		}
		
		try {
			int lidx = 0;
			int[] signal = new int[this.getWidth()];
			// The first rhythm lead sets resolution, sample rate and the chunk count for every
			// lead; at least one rhythm lead must be set, or get(0) throws.
			int resolution = ecg.getLead(this.rhythm_leads_.get(0)).getResolution();
			int samplerate = ecg.getLead(this.rhythm_leads_.get(0)).getSampleRate();
			int[][] lead_signals = new int[this.rhythm_leads_.size()][ecg.getLead(this.rhythm_leads_.get(0)).getSignalData().length];
			List<EcgLead> leadset = new ArrayList<EcgLead>();
			
			for (int i=0;i<rhythm_leads_.size();i++) {
				lead_signals[i] = ecg.getLead(rhythm_leads_.get(i)).getSignalData();
			}

			// split each lead into canvas-width chunks, padding the last one with zeros
			for (int n_samples=0;n_samples<lead_signals[0].length;n_samples+=this.getWidth()) {
				
				// Rows go chunk by chunk, lead by lead: width 1000, 250 samples/s and leads II and
				// V1 of 2500 samples give II.0s, V1.0s, II.4s, V1.4s, II.8s, V1.8s, the last pair
				// holding 500 samples then 500 zeros.
				for (int n=0;n<rhythm_leads_.size();n++) {
					// A fresh array per row, so no two EcgLeads are handed the same buffer.
					signal = new int[this.getWidth()];
					for (int i=0;i<this.getWidth();i++) {
						if ((n_samples+i)<lead_signals[n].length)  signal[i] = lead_signals[n][n_samples+i];	
						else signal[i] = 0;
					}
					// The label suffix is the chunk start in whole seconds, by integer division.
					leadset.add(new EcgLead(rhythm_leads_.get(n)+"."+(n_samples/samplerate)+"s",signal,resolution,samplerate));
					
					System.out.println("loaded to leadset ["+leadset.get(leadset.size()-1).getLeadLabel() +"] size "+leadset.get(leadset.size()-1).getSignalData().length);
				}
			}
			
			int[] voffsets = new int[leadset.size()];
			int vinc = getHeight()/leadset.size();
			// Rows are evenly spaced and centred: height 600 with six rows gives vinc 100 and
			// offsets 250, 150, 50, -50, -150, -250.
			int y = getHeight()/2-vinc/2;
			for (int i=0;i<leadset.size();i++) {
				voffsets[i] = y;
				y -= vinc;
			}
			
			IEcgLead[] leads = new IEcgLead[leadset.size()];
			for (int i=0;i<leadset.size();i++) {
				leads[i] = leadset.get(i);
			}
			
			// Hands the chunks to the superclass overload, then sets one offset per chunk row and
			// repaints.
			loadData(leads);
			super.setRenderState("VOFFSETS",voffsets);
			super.repaint();
		} catch (ECGDataNotAvailableException mke) {
			// Missing data is only logged; the exception does not reach the caller.
			mke.printStackTrace();
			System.out.println("SegmentReportCanvas::loadData - null data exception found " + mke.toString());
		}
	}
	
	public void loadDataX(IPatientEcg ecg) throws IllegalArgumentException {
		
		if (null == ecg) {
			System.out.println("NULL ECG***");
			throw new IllegalArgumentException("SegmentReportCanvas::loadData - null ecg");
		}
		
		try {
			// With no leads chosen, each ECG lead whose ID is in valid_ids_ is added in the ECG's
			// order; leads already chosen are kept as they are.
			if (rhythm_leads_.size() == 0) {
				clearRhythmLeads();
				for (String lid: ecg.getLeadIDs()) {
					if (valid_ids_.contains(lid)) addRhythmLead(lid);
				}
			}

			System.out.println("SegmentReportCanvas::loadData rhythm_leads_ = " + rhythm_leads_);

			System.out.println("SegmentReportCanvas::loadData getPlotWidthTime() = " + getPlotWidthTime());
			IEcgLead lead = ecg.getLead(this.rhythm_leads_.get(0));
	
			int samplerate = lead.getSampleRate();
	
			int n_lines = (int) Math.round(lead.getSignalData().length/(samplerate*getPlotWidthTime()))+1;
			System.out.println("SegmentReportCanvas::loadData n_lines = " + n_lines);
	
			// Replaces any annotations given through setAnnotations.
			this.annotations_ = ecg.getBeatAnnotations();

			n_lines = 1;
			int[][] ecg_data = new int[this.rhythm_leads_.size()][this.getWidth()];
			Color[] lead_colors = new Color[this.rhythm_leads_.size()];
			String[] plot_labels = new String[this.rhythm_leads_.size()];
			int[] voffsets = new int[this.rhythm_leads_.size()*n_lines];

			int vinc = getHeight()/(rhythm_leads_.size()*n_lines);
			int row_idx = 0;
			// Each lead fills its own row, one band of vinc pixels per lead from the top.
			for (String id: this.rhythm_leads_) {
				plot_labels[row_idx] = id;
				voffsets[row_idx] = getHeight()/2-vinc/2-row_idx*vinc;
				int[] signal = ecg.getLead(id).getSignalData();
				for (int i=0;i<this.getWidth() && i<signal.length;i++) {
					// A signal shorter than getWidth() leaves the rest of its row zero.
					ecg_data[row_idx][i] = signal[i]; 
				}
				row_idx++;
			}
	
			super.loadData(ecg_data);
	
			super.setRenderState("VOFFSETS",voffsets);
			super.setRenderState("LINE_COLOR",lead_colors);
			super.setRenderState("PLOT_OFFSET",border_offset_);

			// Casting first keeps the fraction: width 1000 at 300 samples/s scales to about 3.33
			// s, not 3, so exactly the loaded width spans the canvas.
			super.scaleToTimeLength((double) ecg_data[0].length/samplerate);
			
			setDCYOffset(0);
			super.repaint();
			
		} catch (ECGDataNotAvailableException mke) {
			mke.printStackTrace();
			System.out.println("SegmentReportCanvas::loadData - null data exception found " + mke.toString());
		}
		
	}
	
	//--------------------------------------------------------------------------------------
	//---- Image Rendering
	//--------------------------------------------------------------------------------------
	public void render(Graphics g) {
		// The argument must be a Graphics2D, or the cast throws.
		render((Graphics2D) g);
	}
	
	public void render(Graphics2D g) {
		super.render(g);
		// Annotations are drawn after the traces, so they appear on top.
		renderAnnotations(g);
	}
	
	//**************************************************************************************
	//**************************************************************************************
	//**************************************************************************************
	/*-------------------------------------------------------------------------
	
	 			Protected Methods
	
	-------------------------------------------------------------------------*/
	
	/**
	 * displays beat annotations and beat markers
	 */
	protected void renderAnnotations(Graphics2D g) {
		
		// Border offset in pixels, from milliseconds through samples.
		int plot_offset = super.getXSampleToPix((signal_sample_rate_*this.border_offset_/1000));
		// Labels and markers share a baseline at nine tenths of the height.
		int y = 9*super.getHeight()/10;
		
		// With nothing to show, a notice is drawn at the x of sample 500 and the method returns
		// before any translation.
		if ((null == annotations_) || (annotations_.size() == 0)) {
			int x = super.getXSampleToPix(500);
			g.setColor(Color.blue);
			g.drawString("No Annotations",x,y);
			return;
		}
		
		if (this.border_offset_ > 0) {
			AffineTransform t = new AffineTransform();
			t.translate(plot_offset,0);
			g.transform(t);
		}
		
		// Beat time is used directly as a sample index for x; each beat gets a blue label and a
		// green 40-pixel tick centred on the baseline.
		for (IBeatAnnotation beat: annotations_.getAnnotationList()) {
			int x = super.getXSampleToPix((int)beat.getBeatTime());
			
			g.setColor(Color.blue);
			g.drawString(beat.getBeatLabelString(),x,y);
			
			g.setColor(Color.green);
			g.drawLine(x,y-20,x,y+20);
		}
		
		// Translates back so later drawing on g is not shifted.
		if (plot_offset > 0) {
			AffineTransform t = null;
			t = new AffineTransform();
			t.translate(-plot_offset,0);
			g.transform(t);
		}
		
	}
	
	/**
	 * Returns line n of the lead, one plot width long: at 250 samples/s and 30 s that is 7500
	 * samples from index 7500*n, with positions past the signal end left zero; a null ecg or lead
	 * yields null.
	 */
	protected int[] getRhythmData(IPatientEcg ecg,String rid, int n) throws ECGDataNotAvailableException {
		
		if (ecg == null) return null;
		
		IEcgLead lead = ecg.getLead(rid);
		if (null == lead) return null;
		
		int samples_per_line = (int) Math.round(lead.getSampleRate()*this.getPlotWidthTime());
		int start_idx = n*samples_per_line;
		
		int[] signal = lead.getSignalData();
		
		int[] segment = new int[samples_per_line];
		for (int i=0;i<samples_per_line;i++) {
			if ((start_idx+i) > (signal.length-1)) break;
			segment[i] = signal[start_idx+i];
		}
		
		return segment;
		
	}

}
