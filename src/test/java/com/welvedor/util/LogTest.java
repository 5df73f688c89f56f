/*
 * Checks a file log with daily files and level 2: two separate Log objects append to the same
 * dated file, keeping warnings and dropping debug messages.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LogTest
{
	@Test
	public void fileLogAppendsToTheDayFileUpToItsLevel() throws Exception
	{
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File file = new File("target/test.log." + day);
		// Any file already there from today would add lines, so it is removed first.
		file.delete();
		for (int i = 0; i < 2; i++)
		{
			Log log = new Log("target/test.log");
			log.setLogStringFormat("[%l] %d %T: %m" + Log.lineSeparator);
			log.createDailyLogFiles(true);
			log.logLevel = 2;
			log.warning("kept " + i);
			log.debug("left out");
		}
		String line = "[WARNING] " + day + " " + Thread.currentThread().getName() + ": kept ";
		assertEquals(line + 0 + Log.lineSeparator + line + 1 + Log.lineSeparator, new String(Files.readAllBytes(file.toPath())));
	}
}
