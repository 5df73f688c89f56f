/*
 * Runs the web application from src/main/webapp in an embedded Jetty on a free port, and plays the
 * back-end server itself through a ServerSocket whose port goes into the properties file the
 * servlet reads. Each test POSTs a body whose first byte is a command: in these tests \3 opens a
 * connection whose response keeps streaming, \2 sends the rest of the body to the back end, \4
 * closes, \5 asks for the load-balancing address, \7 opens with that address and \10 keeps alive.
 * The name=value part of Set-Cookie from an open ties later POSTs to that connection. The tests
 * that send \3 or \7 each accept the resulting back-end connection, so none is left waiting for
 * the next test.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet as web.xml joins it, with a back-end socket of the test's own as the PAVI.
 */
public class HttpTelnetTest
{
	/**
	 * Shared by all tests; port 0 lets the system pick a free port, which settings() writes as the
	 * default address.
	 */
	static ServerSocket pavi;
	static Server jetty;
	static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		// Created before settings() is called, since settings() reads its port.
		pavi = new ServerSocket(0);
		settings("balancer.local");
		// Port 0 again; the bound port can only be read from the connector after start().
		jetty = new Server(0);
		jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.stop();
		pavi.close();
	}

	// The servlet reads its settings again at every POST
	static void settings(String loadBalancingAddress) throws Exception
	{
		FileOutputStream out = new FileOutputStream("target/test-classes/httptelnet.properties");
		// log.level=1 keeps only errors, which writeWithoutSocketLogsAnError looks for; for
		// example, with the back end on port 40000 the file holds default=localhost:40000.
		out.write(("log.level=1\ndefault=localhost:" + pavi.getLocalPort() + "\nLoadBalancingAddress=" + loadBalancingAddress + "\n").getBytes());
		out.close();
	}

	static HttpURLConnection post(String path, String body, String cookie) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// A missing answer fails the test after 5 s instead of hanging it.
		c.setReadTimeout(5000);
		// Output makes the request a POST; the body is sent when the caller asks for the response
		// code or input stream.
		c.setDoOutput(true);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// ISO-8859-1 turns each char into one byte, so command bytes such as \3 go out unchanged.
		c.getOutputStream().write(body.getBytes("ISO-8859-1"));
		return c;
	}

	static String read(InputStream in, int length) throws Exception
	{
		byte[] buffer = new byte[length];
		// readFully blocks until exactly length bytes arrive and throws if the stream ends first,
		// so each caller must pass the exact expected size.
		new DataInputStream(in).readFully(buffer);
		return new String(buffer);
	}

	@Test
	public void getIsRefused() throws Exception
	{
		InputStream in = new URL("http://localhost:" + port + "/default.htm").openStream();
		assertTrue(read(in, 100).contains("The method GET is not allowed!"));
	}

	@Test
	public void openThenWriteEchoesThroughThePavi() throws Exception
	{
		HttpURLConnection open = post("/default.htm", "\3", null);
		InputStream in = open.getInputStream();
		// Only the name=value part is sent back; the attributes after ";" are dropped.
		String cookie = open.getHeaderField("Set-Cookie").split(";")[0];
		// The servlet has already connected during the open, so the connection is waiting in the
		// backlog.
		Socket back = pavi.accept();
		assertEquals(200, post("/", "\2hello", cookie).getResponseCode());
		assertEquals("hello", read(back.getInputStream(), 5));
		// a body that arrives in two parts is written whole
		HttpURLConnection write = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		write.setDoOutput(true);
		// 6 bytes: the command byte plus "ab", then "cde".
		write.setFixedLengthStreamingMode(6);
		write.setRequestProperty("Cookie", cookie);
		OutputStream out = write.getOutputStream();
		out.write("\2ab".getBytes());
		out.flush();
		// The pause lets the first part reach the servlet on its own, so the body arrives in two
		// reads.
		Thread.sleep(300);
		out.write("cde".getBytes());
		assertEquals(200, write.getResponseCode());
		// A write that never reaches the back end then fails the test after 5 s.
		back.setSoTimeout(5000);
		assertEquals("abcde", read(back.getInputStream(), 5));
		back.getOutputStream().write("world".getBytes());
		// 19 bytes: the 14 of "connecting ..." the open response sends first, then the 5 the back
		// end wrote.
		assertEquals("connecting ...world", read(in, 19));
		back.close();
	}

	@Test
	public void closeEndsTheOpenResponse() throws Exception
	{
		HttpURLConnection open = post("/", "\3", null);
		InputStream in = open.getInputStream();
		Socket back = pavi.accept();
		assertEquals(200, post("/", "\4", open.getHeaderField("Set-Cookie").split(";")[0]).getResponseCode());
		assertEquals("connecting ...", read(in, 14));
		// -1 on both sides: the open response has ended and the back-end socket was closed.
		assertEquals(-1, in.read());
		assertEquals(-1, back.getInputStream().read());
	}

	@Test
	public void paviClosingEndsTheOpenResponse() throws Exception
	{
		HttpURLConnection open = post("/", "\3", null);
		InputStream in = open.getInputStream();
		Socket back = pavi.accept();
		back.getOutputStream().write("bye".getBytes());
		back.close();
		// 17 bytes: 14 of "connecting ..." plus "bye".
		assertEquals("connecting ...bye", read(in, 17));
		assertEquals(-1, in.read());
	}

	@Test
	public void openWithBalancingSendsTheAddress() throws Exception
	{
		HttpURLConnection open = post("/", "\7", null);
		assertEquals("balancer.local", open.getHeaderField("LoadBalancingAddress"));
		// The open also connected to the back end; accepting and closing that connection keeps it
		// from being handed to a later accept().
		pavi.accept().close();
	}

	@Test
	public void getAddressSendsOnlyValidAddresses() throws Exception
	{
		HttpURLConnection c = post("/", "\5", null);
		assertEquals("balancer.local", c.getHeaderField("LoadBalancingAddress"));
		// The body is the address itself, 14 bytes.
		assertEquals("balancer.local", read(c.getInputStream(), 14));
		settings("user@balancer.local");
		c = post("/", "\5", null);
		assertEquals("", c.getHeaderField("LoadBalancingAddress"));
		assertEquals(0, c.getContentLength());
		settings("balancer.local");
	}

	@Test
	public void keepAliveAnswersEmpty() throws Exception
	{
		// "\10" is the octal escape for byte 8.
		HttpURLConnection c = post("/", "\10", null);
		assertEquals(200, c.getResponseCode());
		assertEquals(0, c.getContentLength());
	}

	@Test
	public void writeWithoutSocketLogsAnError() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The servlet's log is captured from System.out, which the finally block restores even if
		// the request throws.
		System.setOut(new PrintStream(log));
		try
		{
			// No cookie, so the write has no back-end connection to go to.
			post("/", "\2hello", null).getResponseCode();
		}
		finally
		{
			System.setOut(stdout);
		}
		assertTrue(log.toString().contains("[ERROR]") && log.toString().contains("Has lost PAVI connection"));
	}
}
