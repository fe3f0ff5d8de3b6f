/*
 * Loads Infranet.properties from the working directory once and caches it in a static field for
 * every later call. The method is synchronized, so concurrent first calls don't load the file
 * twice. A failed load caches nothing and returns null, so the next call tries again.
 */
package com.portal.vcol;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class VCOLConfig
{
	private static Properties properties = null;

	public static synchronized Properties getConfig()
	{
		if (properties != null)
			return properties;
		
		try
		{
			Properties loaded = new Properties();

			File infranetPropertiesFile = new File("Infranet.properties");

			if (!infranetPropertiesFile.exists()) {
				Vcol.Error("ERROR: Config file not found: " + infranetPropertiesFile.getAbsolutePath());
				// Nothing is kept, so every call returns null until the file can be read.
				return null;
			}

			// A read error goes to the catch below and leaves the cache empty.
			try (FileInputStream in = new FileInputStream(infranetPropertiesFile)) { loaded.load(in); }
			Vcol.Info("INFO: Config file: " + infranetPropertiesFile.getAbsolutePath());

			return properties = loaded;
		}
		catch (Exception e) {
			Vcol.Error("ERROR: Could not read config file: " + e);
			return null;
		}
	}
}
