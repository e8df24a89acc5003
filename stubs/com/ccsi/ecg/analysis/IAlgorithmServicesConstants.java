// Stand-in for the missing library interface com.ccsi.ecg.analysis.IAlgorithmServicesConstants,
// written from the project's calls.
package com.ccsi.ecg.analysis;

/**
 * Marker of the algorithm services; the project uses none of its constants (the calipers spell
 * the dataset keys out), so it declares none.
 */
public interface IAlgorithmServicesConstants
{
}
