package org.obtetec.ecg.canvas;

import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.graphics.ecg.canvas.EcgLeadSetCanvas;
import com.ccsi.graphics.ecg.events.ECGCanvasActionEvent;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;

/**
 * Canvas for MIMIC lead sets
 */
public class MIMICLeadSetCanvas extends EcgLeadSetCanvas{

    private static final long serialVersionUID = 1L;

    private List<String> lead_set_ = null;

    /**
     * Adds a mouse listener and shows a one-second time span until data is loaded.
     */
    public MIMICLeadSetCanvas(){
        super();            //use the standard EcgLeadSetCanvas
        addMouseListener(new MouseListener());
        annotation_marks_ = new HashMap<>();
        super.scaleToTimeLength(1.0);
    }

    /**
     * Auto address lead bounded voffsets
     */
    protected void drawAreaResized(){
        super.drawAreaResized();
        int[] v_offsets = new int[2];
        v_offsets[1] = (lead_set_ == null) ? 6 : lead_set_.size();
        // Sets the vertical layout for one band per lead of the loaded set, or 6 bands before a
        // set is loaded; loadData resets it to the actual lead count.
        super.setRenderState("VOFFSETS_EVENBOUNDED", v_offsets);
    }
    
    /**
     * Load the ECG, specifying lead IDs for the plot
     *
     * @param ecg     IPatientEcg
     * @param lead_set Ordered list of lead labels for the plot
     * @throws IllegalArgumentException Null ECG or label set
     */
    public void loadData(IPatientEcg ecg, List<String> lead_set)
            throws IllegalArgumentException{
        // Rejects a null or empty lead set, because the one-argument loadData reads
        // lead_set_.get(0).
        if (lead_set == null || lead_set.size() == 0) {
            throw new IllegalArgumentException("MIMICLeadSetCanvas::loadData - null lead set id");
        }
        lead_set_ = lead_set;
        // Uses the one-argument overload, which reads the lead set stored on the line above.
        loadData(ecg);
    }

    /**
     * Plot a series of leads from MIMIC data.
     * Leads are plotted in the order found in the lead label array.
     *
     * @param ecg IPatientEcg from which to get leads for plot
     * @throws IllegalArgumentException Null ecg
     */
    public void loadData(IPatientEcg ecg)
                    throws IllegalArgumentException{
        System.out.println("MIMICLeadSetCanvas::loadData(ecg)");
        // lead_set_ must already be set, either by the two-argument overload or by other canvas
        // code, or this throws NullPointerException.
        if (ecg == null) {
            throw new IllegalArgumentException("MIMICLeadSetCanvas::loadData - null ecg");
        }
        try {

            // Plot order follows lead_set_, and "VCGMAG" is drawn red while every other lead is
            // black.
            String[] lead_labels = new String[lead_set_.size()];
            Color[] lead_colors = new Color[lead_set_.size()];

            for (int i = 0; i < lead_set_.size(); i++) {
                lead_labels[i] = lead_set_.get(i);
                if (lead_set_.get(i).equals("VCGMAG")) {
                    lead_colors[i] = Color.red;
                } else {
                    lead_colors[i] = Color.black;
                }
            }

            //assume all leads may have the same resolution, sample rate, and etc

            int samplerate = ecg.getLead(lead_set_.get(0)).getAlbum().firstPortrait().getSampleRate();
            int resolution = ecg.getLead(lead_set_.get(0)).getAlbum().firstPortrait().getResolution();

            int[] signal = ecg.getLead(lead_set_.get(0)).getAlbum().firstPortrait().getSignalData();

            int datalen = signal.length;
            // Every row is sized from the first lead; a longer lead is cut to that length, and a
            // shorter one leaves zero-filled samples at the end.
            int[][] ecg_data = new int[lead_set_.size()][datalen];

            //get the lead data
            for (int n = 0; n < lead_set_.size(); n++) {

                System.out.println("...getting lead " + lead_set_.get(n));

                signal = ecg.getLead(lead_set_.get(n)).getAlbum().firstPortrait().getSignalData();
                for (int i = 0; i < signal.length && i < datalen; i++) {
                    ecg_data[n][i] = signal[i];
                }
            }

            //set lead render properties before loading the data
            super.setRenderState("SAMPLERATE", samplerate);
            super.setRenderState("RESOLUTION", resolution);
            super.setRenderState("LEAD_LABELS", lead_labels);
            int[] v_offsets = new int[2];
            v_offsets[1] = lead_set_.size();
            // The number of vertical bands equals the number of leads.
            super.setRenderState("VOFFSETS_EVENBOUNDED", v_offsets);

            //lead colors
            super.setRenderState("LINE_COLOR", lead_colors);

            //load the ecg
            super.loadData(ecg_data, resolution, samplerate);

            //repeat lead colors
            super.setRenderState("LINE_COLOR", lead_colors);

            //check the rendering state for labels and etc
            System.out.println("***MIMICLeadSetCanvas::loadData - ck 0 lead labels " + getRenderStateListString("LEAD_LABELS").get(0));
            System.out.println("***MIMICLeadSetCanvas::loadData - ck 0 resolution " + getRenderStateIntValue("RESOLUTION"));

            //scale the endpoints to the data now loaded to the canvas
            super.scaleToTimeLength((double)ecg_data[0].length/samplerate);

            //check the rendering state for labels and etc
            System.out.println("***MIMICLeadSetCanvas::loadData - lead labels " + getRenderStateListString("LEAD_LABELS").toString());
            System.out.println("***MIMICLeadSetCanvas::loadData - resolution " + getRenderStateIntValue("RESOLUTION"));
        } catch (ECGDataNotAvailableException mke) {
            // Missing data is only logged, so the canvas keeps its previous content.
            System.out.println("MIMICLeadSetCanvas::loadData - null data exception found " + mke.toString());
        }
    }

    class MouseListener extends MouseAdapter{
    	public void mousePressed(MouseEvent evt){}
        public void mouseReleased(MouseEvent evt){
			// Converts the release point to sample index, milliseconds and microvolts for canvas
			// action listeners.
			notifyCanvasAction(
				new ECGCanvasActionEvent(
					this,
					getID(),
					evt.getX(),
					evt.getY(),
					getXPixToSample(evt.getX()),
					getXPixToMS(evt.getX()),
					getYPixToUV(evt.getY())));
        }
    }
}
