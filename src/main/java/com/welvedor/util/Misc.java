/*
 * Static helpers that read a finished process's standard error or standard output to the end as a
 * String, and write a Properties set as key=value lines into one debug log message.
 */
package com.welvedor.util;

import java.io.ByteArrayOutputStream;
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
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads in 255-byte chunks until end of stream, so the call blocks until the process
			// closes that stream.
			while((nbBytes = stderr.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, nbBytes);
			}
			strStdErr = bytes.toString();	// decoded once, so that no character is cut in two
		}
		catch (Exception e)
		{
			// On a read error the stack trace is printed and an empty string is returned.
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
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while((nbBytes = stdout.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, nbBytes);
			}
			strStdOut = bytes.toString();	// decoded once, so that no character is cut in two
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strStdOut;
	}

	public static void printProperties(String title, Properties properties, Log log) throws Exception
	{
		// propertyNames() also lists keys that come only from the Properties defaults.
		Enumeration propsEnum = properties.propertyNames();
		Vector v = new Vector(32);
		while (propsEnum.hasMoreElements())
		{
			String propKey = (String) propsEnum.nextElement();
			String propValue = properties.getProperty(propKey);
			v.addElement(new QuickSortItem(propKey + "=" + propValue + Log.lineSeparator));
		}
		// The lines are handed to QuickSort and then read back in the order the vector holds
		// afterwards.
		QuickSort quickSort = new QuickSort(v);
		quickSort.perform(true);
		String msg = title + "\n";
		for (int i = 0; i < v.size(); i++)
		{
			msg += ((QuickSortItem) v.elementAt(i)).getQuickSortValue();
		}
		// All lines go out as one debug entry headed by the title.
		log.debug(msg);
	}
}
