// Stand-in for the missing library class com.ccsi.ecg.FamilyAlbum,
// written from the project's calls.
package com.ccsi.ecg;

import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeatureList;

import java.util.ArrayList;
import java.util.List;

/**
 * Portraits in order (dominant family first) and album-level measurements, kept apart from the
 * portraits' own lists.
 */
public class FamilyAlbum implements IFamilyAlbum
{
	protected List<IFamilyPortrait> portraits_ = new ArrayList<IFamilyPortrait>();
	protected IQrstFeatureList measurements_ = new QrstFeatureList();

	/**
	 * @return the first portrait, or null when there is none
	 */
	public IFamilyPortrait firstPortrait()
	{
		return portraits_.isEmpty() ? null : portraits_.get(0);
	}

	/**
	 * @param portrait median beat to append
	 */
	public void addPortrait(IFamilyPortrait portrait)
	{
		portraits_.add(portrait);
	}

	/**
	 * @return the live portrait list
	 */
	public List<IFamilyPortrait> getPortraits()
	{
		return portraits_;
	}

	/**
	 * @return the live album-level measurement list
	 */
	public IQrstFeatureList getMeasurements()
	{
		return measurements_;
	}

	/**
	 * @param feature feature to add, replacing one of the same name
	 */
	public void addMeasurement(IQrstFeature feature)
	{
		measurements_.add(feature);
	}
}
