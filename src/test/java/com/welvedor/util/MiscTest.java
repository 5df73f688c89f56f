/*
 * Checks Misc's readers of a process's two output streams, and printProperties, which prints a
 * title and then each property as key=value in key order through a Log.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class MiscTest
{
	@Test
	public void readsStdOutAndStdErr() throws Exception
	{
		// sh -c lets one process write a line to each stream.
		Process p = new ProcessBuilder("sh", "-c", "echo out; echo err >&2").start();
		assertEquals("out\n", Misc.getStdOut(p));
		assertEquals("err\n", Misc.getStdErr(p));
	}

	@Test
	public void printPropertiesSortsThemThroughTheLog() throws Exception
	{
		Properties properties = new Properties();
		// Each value is the key's index here, so sorted output reads a=3, b=1, c=4, d=0, e=2.
		String[] keys = { "d", "b", "e", "a", "c" };
		for (int i = 0; i < keys.length; i++)
			properties.setProperty(keys[i], "" + i);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Log log = new Log(new PrintStream(out));
		log.setLogStringFormat("%m");
		Misc.printProperties("Title", properties, log);
		String sep = Log.lineSeparator;
		// The title ends with \n while each property line ends with Log.lineSeparator.
		assertEquals("Title\na=3" + sep + "b=1" + sep + "c=4" + sep + "d=0" + sep + "e=2" + sep, out.toString());
	}
}
