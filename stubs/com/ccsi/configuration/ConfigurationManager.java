// Stand-in for the missing library class com.ccsi.configuration.ConfigurationManager,
// written from the project's calls.
package com.ccsi.configuration;

import java.io.IOException;
import java.util.Properties;

/**
 * The settings of one .properties file; hands on to com.imedicalsolutions.configuration.ConfigurationManager.
 */
public class ConfigurationManager
{
	protected com.imedicalsolutions.configuration.ConfigurationManager manager_;

	protected ConfigurationManager(com.imedicalsolutions.configuration.ConfigurationManager manager)
	{
		manager_ = manager;
	}

	/**
	 * @param config_file path of the .properties file
	 * @return the manager of that file
	 * @throws IOException when the file cannot be read
	 */
	public static ConfigurationManager getInstance(String config_file) throws IOException
	{
		return new ConfigurationManager(com.imedicalsolutions.configuration.ConfigurationManager.getInstance(config_file));
	}

	/**
	 * @return the settings of the file
	 */
	public Properties getProperties()
	{
		return manager_.getProperties();
	}
}
