package com.welvedor.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * The build's version, as pom.xml gives it (Maven fills buildVer.properties).
 */
public class buildVer
{
	public static String number()
	{
		Properties version = new Properties();
		try
		{
			InputStream in = buildVer.class.getResourceAsStream("buildVer.properties");
			version.load(in);
			in.close();
		}
		catch (Exception e)
		{
			// no version file: unknown build
		}
		return version.getProperty("number", "unknown");
	}
}
