package org.obtetec.mimic3.importer.waveform;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * This interface describes a loader of WFDB signal files
 */
public interface IWFDBSignal {
	
    /**
     * @return ID of the fileset ("record")
     */
    String getRootID();
    
    /**
     * @return number of signals loaded, same as the length of labels
     */
    int getNSignals();
    
    /**
     * @return length of the signals, all have to be the same
     */
    int getLength();

    /**
     * @return the reference date for the samples
     */
    Date getReferenceDate();

    /**
     * @param list the ordered list of the signal information that should 
     * be loaded
     */
    void setInfoList(List<WFDBSignalInfo> list);

    /**
     * @return ordered list of the signal information
     */
    List<WFDBSignalInfo> getInfoList();

    /**
     * @return Name of the source file as read from the disk
     */
    String getFilename();

    /**
     * @return identifiers of samples actually loaded
     */
    List<String> getLabels();

    /**
     * Retrieve one signal by its label
     * @param label
     * @return associated vector of samples
     */
    int[] getSignal(String label);

    /**
     * Load the signals described by the given header information
     * @param srcpath The path pointing to the directory containing the file 
     * @param hdrlist ordered list of the signal information
     * @param properties
     * @throws IOException
     */
    void load(String srcpath, List<WFDBSignalInfo> hdrlist, Properties properties) throws IOException;

    /** {@inheritDoc} */
    String toString();

    /** Start a new timer */
    void startTimer();

    /**
     * @return ms used while loading the signals
     */
    long getTotalPerfMS();

    /**
     * @return total number of samples
     */
    int getTotalSamples();
}
