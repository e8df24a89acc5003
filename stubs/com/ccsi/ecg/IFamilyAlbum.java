// Stand-in for the missing library interface com.ccsi.ecg.IFamilyAlbum,
// written from the project's calls.
package com.ccsi.ecg;

import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;

import java.util.List;

/**
 * The median beats (portraits) of a lead's beat families, dominant family first, with album-level
 * measurements.
 */
public interface IFamilyAlbum
{
	/**
	 * @return the dominant family's median beat, or null when the album is empty
	 */
	IFamilyPortrait firstPortrait();

	/**
	 * @param portrait median beat to append
	 */
	void addPortrait(IFamilyPortrait portrait);

	/**
	 * @return the portraits in order
	 */
	List<IFamilyPortrait> getPortraits();

	/**
	 * @return the live album-level measurement list (never null)
	 */
	IQrstFeatureList getMeasurements();

	/**
	 * @param feature feature to add, replacing one of the same name
	 */
	void addMeasurement(IQrstFeature feature);
}
