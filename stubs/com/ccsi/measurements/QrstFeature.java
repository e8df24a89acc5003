// Stand-in for the missing library class com.ccsi.measurements.QrstFeature,
// written from the project's calls.
package com.ccsi.measurements;

/**
 * A named numeric or text measurement with its caliper name and units.
 */
public class QrstFeature implements IQrstFeature
{
	protected String caliper_name_ = null;
	protected String name_ = null;
	protected int value_ = 0;
	protected String text_ = null;
	protected String units_ = null;

	/**
	 * Numeric feature.
	 * @param caliperName caliper that made it
	 * @param featureId feature name
	 * @param value the value
	 */
	public QrstFeature(String caliperName, String featureId, int value)
	{
		caliper_name_ = caliperName;
		name_ = featureId;
		value_ = value;
	}

	/**
	 * Text feature, e.g. a QRS morphology label.
	 * @param caliperName caliper that made it
	 * @param featureId feature name
	 * @param text the text value
	 */
	public QrstFeature(String caliperName, String featureId, String text)
	{
		caliper_name_ = caliperName;
		name_ = featureId;
		text_ = text;
		try
		{
			value_ = Integer.parseInt(text.trim());
		}
		catch ( RuntimeException err )
		{
			value_ = 0;
		}
	}

	/**
	 * @return the value; a text feature gives its text as a number when it is one, else 0
	 */
	public int intValue()
	{
		return value_;
	}

	/**
	 * @param units units of the value, or null
	 */
	public void setUnits(String units)
	{
		units_ = units;
	}

	/**
	 * @return units of the value, or null
	 */
	public String getUnits()
	{
		return units_;
	}

	/**
	 * @return name of the caliper that made the measurement
	 */
	public String getCaliperName()
	{
		return caliper_name_;
	}

	/**
	 * @return the feature name
	 */
	public String getName()
	{
		return name_;
	}

	/**
	 * @return true for a number, false for a text feature
	 */
	public boolean isNumeric()
	{
		return text_ == null;
	}

	/**
	 * @return the text of a text feature, else the number
	 */
	public String toString()
	{
		return isNumeric() ? String.valueOf(value_) : text_;
	}
}
