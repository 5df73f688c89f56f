/*
 * Checks IniFile on files with CRLF line ends: a write must change or add only the targeted line,
 * leaving other sections, comments and blank lines as they were, and a read must fall back to the
 * default when the key or the file is missing.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IniFileTest
{
	static String contents(String fileName) throws Exception
	{
		return new String(Files.readAllBytes(new File(fileName).toPath()));
	}

	@Test
	public void writeKeepsTheRestOfTheFile() throws Exception
	{
		String fileName = "target/t.ini";
		// z is in both [B] and [C], so the first write shows the search stays inside the named
		// section.
		Files.write(new File(fileName).toPath(), "[A]\r\nx=1\r\ny=2\r\n[B]\r\nz=3\r\n; comment\r\n\r\nw=4\r\n[C]\r\nq=5\r\nz=6\r\n".getBytes());

		// replaced in its own section only
		assertTrue(IniFile.writePrivateProfileString("B", "z", "9", fileName));
		assertEquals("[A]\r\nx=1\r\ny=2\r\n[B]\r\nz=9\r\n; comment\r\n\r\nw=4\r\n[C]\r\nq=5\r\nz=6\r\n", contents(fileName));
		// a missing key at the end of its section, a missing section at the end of the file
		IniFile.writePrivateProfileString("A", "v", "7", fileName);
		IniFile.writePrivateProfileString("D", "k", "8", fileName);
		// v=7 lands after y=2, the last line of [A], before [B]; [D] didn't exist, so it and k=8
		// are appended at the end.
		assertEquals("[A]\r\nx=1\r\ny=2\r\nv=7\r\n[B]\r\nz=9\r\n; comment\r\n\r\nw=4\r\n[C]\r\nq=5\r\nz=6\r\n[D]\r\nk=8\r\n", contents(fileName));

		// Deleted so the write must create the file from nothing.
		new File("target/new.ini").delete();
		IniFile.writePrivateProfileString("S", "k", "v", "target/new.ini");
		assertEquals("[S]\r\nk=v\r\n", contents("target/new.ini"));
	}

	@Test
	public void getReturnsTheValueOrTheDefault() throws Exception
	{
		String fileName = "target/get.ini";
		Files.write(new File(fileName).toPath(), "[A]\r\nx=1\r\n[B]\r\ny=2\r\n".getBytes());

		assertEquals("2", IniFile.getPrivateProfileString("B", "y", "none", fileName));
		// y exists only in [B], so asking [A] gives the default.
		assertEquals("none", IniFile.getPrivateProfileString("A", "y", "none", fileName));
		assertEquals("none", IniFile.getPrivateProfileString("A", "x", "none", "target/missing.ini"));
	}
}
