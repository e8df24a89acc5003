// Stand-in for the missing library class com.ccsi.measurements.QrstFeatureList,
// written from the project's calls.
package com.ccsi.measurements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Measurements keyed by name, in the order first added; adding a name again replaces its feature.
 */
public class QrstFeatureList implements IQrstFeatureList
{
	protected Map<String, IQrstFeature> features_ = new LinkedHashMap<String, IQrstFeature>();

	/**
	 * @param id feature name (exact case)
	 * @return the feature, or null when absent
	 */
	public IQrstFeature get(String id)
	{
		return features_.get(id);
	}

	/**
	 * Adds a feature, replacing one of the same name.
	 * @param feature the feature
	 */
	public void add(IQrstFeature feature)
	{
		features_.put(feature.getName(), feature);
	}

	/**
	 * Adds every feature of another list.
	 * @param features the list
	 */
	public void add(IQrstFeatureList features)
	{
		for ( String id : features.getIDs() )
			add(features.get(id));
	}

	/**
	 * @return a copy of the feature names, in insertion order
	 */
	public List<String> getIDs()
	{
		return new ArrayList<String>(features_.keySet());
	}

	/**
	 * @return number of features
	 */
	public int size()
	{
		return features_.size();
	}

	/**
	 * Prints the features to standard output, one a line.
	 */
	public void list()
	{
		System.out.println(toString());
	}

	/**
	 * @return one "name = value units [caliper]" line per feature
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for ( IQrstFeature f : features_.values() )
			sb.append(f.getName()+" = "+f+(f.getUnits() == null ? "" : " "+f.getUnits())+" ["+f.getCaliperName()+"]\n");
		return sb.toString();
	}
}
