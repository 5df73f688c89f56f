package com.welvedor.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger writing formatted messages to a stream or to a file.
 * A message is written when its level is at or under logLevel:
 * error and exception 1, warning 2, debug 3; 0 writes nothing.
 */
public class Log
{
	public static String lineSeparator = System.getProperty("line.separator");

	public int logLevel = 3;

	private PrintStream stream;
	private String fileName;
	private String logStringFormat = "%m" + lineSeparator;
	private boolean dailyLogFiles = false;

	/**
	 * Log to a stream
	 */
	public Log(PrintStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Log to a file, appending; the file is opened for each message
	 */
	public Log(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Fields: %l level, %d date, %t time, %T thread, %m message
	 */
	public void setLogStringFormat(String format)
	{
		logStringFormat = format;
	}

	/**
	 * When set, a file log puts the day's date into the file name
	 */
	public void createDailyLogFiles(boolean daily)
	{
		dailyLogFiles = daily;
	}

	public void error(String message)
	{
		write(1, "ERROR", message);
	}

	public void warning(String message)
	{
		write(2, "WARNING", message);
	}

	public void debug(String message)
	{
		write(3, "DEBUG", message);
	}

	public void exception(Exception e, String message)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		write(1, "EXCEPTION", message + lineSeparator + trace);
	}

	private synchronized void write(int level, String levelName, String message)
	{
		if (level > logLevel)
			return;

		Date now = new Date();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String text = logStringFormat.replace("%l", levelName)
			.replace("%d", day)
			.replace("%t", new SimpleDateFormat("HH:mm:ss").format(now))
			.replace("%T", Thread.currentThread().getName())
			.replace("%m", message);

		if (stream != null)
		{
			stream.print(text);
			stream.flush();
			return;
		}
		try
		{
			FileOutputStream file = new FileOutputStream(dailyLogFiles ? fileName + "." + day : fileName, true);
			file.write(text.getBytes());
			file.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
