package com.welvedor.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Miscellaneous tools
 */
public class Misc
{
	/**
	 * Retrieve a process' Standard Error.
	 */
	public static String getStdErr(Process p)
	{
		String strStdErr = "";
		
		try
		{
			byte[] buffer = new byte[255];
			InputStream stderr = p.getErrorStream();
			int nbBytes;
			while((nbBytes = stderr.read(buffer)) != -1)
			{
				String s = new String(buffer, 0, nbBytes);
				strStdErr += s;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strStdErr;
	}

	/**
	 * Retrieve a process' Standard Output.
	 */
	public static String getStdOut(Process p)
	{
		String strStdOut = "";

		try
		{
			InputStream stdout = p.getInputStream();
			byte[] buffer = new byte[255];
			int nbBytes;
			while((nbBytes = stdout.read(buffer)) != -1)
			{
				String s = new String(buffer, 0, nbBytes);
				strStdOut += s;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strStdOut;
	}

	public static void printProperties(String title, Properties properties, Log log) throws Exception
	{
		Enumeration propsEnum = properties.propertyNames();
		Vector v = new Vector(32);
		while (propsEnum.hasMoreElements())
		{
			String propKey = (String) propsEnum.nextElement();
			String propValue = properties.getProperty(propKey);
			v.addElement(new QuickSortItem(propKey + "=" + propValue + Log.lineSeparator));
		}
		QuickSort quickSort = new QuickSort(v);
		quickSort.perform(true);
		String msg = title + "\n";
		for (int i = 0; i < v.size(); i++)
		{
			msg += ((QuickSortItem) v.elementAt(i)).getQuickSortValue();
		}
		log.debug(msg);
	}
}
