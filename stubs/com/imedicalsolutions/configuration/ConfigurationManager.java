// Stand-in for the missing library class com.imedicalsolutions.configuration.ConfigurationManager,
// written from the project's calls: getInstance(path of a .properties file).getProperties().
package com.imedicalsolutions.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the settings read from one .properties file; one instance per file path.
 */
public class ConfigurationManager
{
	protected static final Map<String, ConfigurationManager> instances_ = new HashMap<String, ConfigurationManager>();

	protected Properties properties_ = new Properties();

	protected ConfigurationManager(String config_file) throws IOException
	{
		InputStream in = new FileInputStream(config_file);
		try
		{
			properties_.load(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * @param config_file path of the .properties file
	 * @return the manager of that file, loaded on the first call
	 * @throws IOException when the file cannot be read
	 */
	public static synchronized ConfigurationManager getInstance(String config_file) throws IOException
	{
		ConfigurationManager mgr = instances_.get(config_file);
		if ( mgr == null )
		{
			mgr = new ConfigurationManager(config_file);
			instances_.put(config_file, mgr);
		}
		return mgr;
	}

	/**
	 * @return the settings of the file
	 */
	public Properties getProperties()
	{
		return properties_;
	}
}
