// Stand-in for the missing library interface com.ccsi.measurements.IQrstFeatureList,
// written from the project's calls.
package com.ccsi.measurements;

import java.util.List;

/**
 * Measurements keyed by name, in the order first added.
 */
public interface IQrstFeatureList
{
	/**
	 * @param id feature name (exact case)
	 * @return the feature, or null when absent
	 */
	IQrstFeature get(String id);

	/**
	 * Adds a feature, replacing one of the same name.
	 * @param feature the feature
	 */
	void add(IQrstFeature feature);

	/**
	 * Adds every feature of another list, replacing those of the same names.
	 * @param features the list
	 */
	void add(IQrstFeatureList features);

	/**
	 * @return a copy of the feature names, in insertion order
	 */
	List<String> getIDs();

	/**
	 * @return number of features
	 */
	int size();

	/**
	 * Prints the features to standard output.
	 */
	void list();
}
