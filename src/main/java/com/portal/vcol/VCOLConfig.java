package com.portal.vcol;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Loads Infranet.properties from the working directory once and shares the result across all
 * threads.
 */
public class VCOLConfig
{
	private static Properties properties = null;

	public static synchronized Properties getConfig()
	{
		if (properties != null)
			return properties;
		
		try
		{
			properties = new Properties();

			File infranetPropertiesFile = new File("Infranet.properties");

			if (!infranetPropertiesFile.exists()) {
				Vcol.Error("ERROR: Config file not found: " + infranetPropertiesFile.getAbsolutePath());
				// properties is already set to an empty object here. Later calls therefore return
				// empty properties rather than null.
				return null;
			}

			properties.load (new FileInputStream(infranetPropertiesFile));
			Vcol.Info("INFO: Config file: " + infranetPropertiesFile.getAbsolutePath());

			return properties;
		}
		catch (Exception e) {
			Vcol.Error("ERROR: Could not read config file: " + e);
			return null;
		}
	}
}
