/*
 * Bridges HTTP POST requests to a TCP socket, one socket per HTTP session, for a client that can
 * only speak HTTP. The first byte of each POST body selects a command: an open command connects to
 * a server:port chosen from the properties by the servlet path, stores the socket in the session
 * and then streams whatever the socket sends into the response until the peer closes. Write
 * commands forward the rest of their body to the session's socket, so they need an earlier open in
 * the same session, and close releases the socket and the session. Every POST reloads the settings
 * through initProperties(); GET is refused.
 */
package com.welvedor.util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * Requests run concurrently: initProperties() builds the settings and the log aside,
 * then puts them in place, so that a request never sees them half built.
 */
public class HttpTelnet extends HttpServlet
{
	static final long serialVersionUID = 330L;

	/**
	 * Written at the start of each open reply and flushed at once, so the client gets bytes and
	 * committed headers before any socket data arrives.
	 */
	static final String strConnecting = "connecting ...";

	// Name of the property file used to initialize the servlet.
	// It is looked up from the root of the classpath.
	static final String PROPERTIES_FILE_NAME = "/httptelnet.properties";
	/**
	 * Milliseconds given to setSoTimeout, so each socket read in the open loop returns after at
	 * most this long and the loop can go round again.
	 */
	static final int SO_TIMEOUT               = 100;	// Read timeout
	
	/**
	 * Command codes compared with the first byte of the POST body after it is cast to char in
	 * doPost().
	 */
	static final char WRITE_STATE            = 2;	// Write request
	static final char OPEN_AND_READ_STATE    = 3;	// Read request
	static final char CLOSE_STATE            = 4;	// Close request
	static final char GET_ADDRESS_STATE      = 5;	// Get Load Balancing address
	static final char GET_SESSIONID_STATE    = 6;	// Unused yet
	static final char OPEN_WITH_BALANCING_STATE = 7;// Open with load balancing
	static final char KEEP_ALIVE_STATE         = 8;	// Keep Alive
	
	/**
	 * Replaced as whole objects by initProperties() and never changed in place; volatile makes
	 * each request read the latest ones.
	 */
	volatile Properties properties;
	volatile Log log;
	
	/**
	 * Starting values only: initProperties() sets all three from the properties, with these same
	 * defaults.
	 */
	String tasRoot    = "http://localhost/carioca";
	String tasUserName = "admin";
	String tasUserPassword = "admin";

	/**
	 * Empty means the host has not been resolved yet; getCurrentHost() fills it and
	 * initProperties() empties it.
	 */
	String DNSCacheForCurrentHost = "";
	
	public String getServletInfo()
	{
		return "Welvedor HTTP gateway for Javelin & PAVI";
	}
	
	/**
	 * Called when the servlet is started.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Must run before the debug calls below, because it is what creates the log.
		initProperties();

		log.debug("===================================");
		log.debug(" HttpTelnet servlet is starting...");
		log.debug("===================================");

		// At level 0 the build version is not looked up.
		if (log.logLevel != 0)
		{
			log.debug("Build version : " + buildVer.number());
		}
	}

	private void initProperties()
	{
		// Emptied on each reload, so a changed reverse.dns setting changes what getCurrentHost()
		// returns next.
		DNSCacheForCurrentHost = "";
		Properties properties = new Properties();
		Log log;
		try
		{
			// Load properties from properties file
			InputStream propsInputstream = this.getClass().getResourceAsStream(PROPERTIES_FILE_NAME);
			// getResourceAsStream gives null for a missing resource; turning that into
			// FileNotFoundException reuses the message below, and the empty Properties then make
			// every default apply.
			if (propsInputstream == null)
				throw new FileNotFoundException(PROPERTIES_FILE_NAME);
			properties.load(propsInputstream);
			propsInputstream.close();
		}
		catch (FileNotFoundException fnfexc)
		{
			System.out.println("Le fichier de configuration '" + PROPERTIES_FILE_NAME + "' de la servlet HttpTelnet est introuvable.");
		}
		catch (IOException ioexc)
		{
			System.out.println("Impossible de lire le fichier de configuration '" + PROPERTIES_FILE_NAME + "' de la servlet HttpTelnet : " + ioexc.getMessage());
		}

		// Initialize logger
		String output = properties.getProperty("log.outputstream", "stdout");
		// Any other value, such as a path, is handed as is to the Log constructor.
		if (output.equalsIgnoreCase("stdout"))
		{
			log = new Log(System.out);
		}
		else if (output.equalsIgnoreCase("stderr"))
		{
			log = new Log(System.err);
		}
		else
		{
			log = new Log(output);
		}
		
		log.setLogStringFormat("[%l] %d %t - %T: %m" + Log.lineSeparator);
		log.createDailyLogFiles(true);
		try
		{
			// A missing key gives 3; a non-numeric value such as "abc" falls to 4, not 3, and logs
			// a warning.
			log.logLevel = new Integer(properties.getProperty("log.level", "3")).intValue();
		}
		catch (NumberFormatException e)
		{
			log.logLevel = 4;
			log.warning("Unable to retrieve the loglevel properties; using default");
		}

		tasRoot = properties.getProperty("carioca.base.url", "http://localhost/carioca");
		log.debug("tasRoot: " + tasRoot);

		tasUserName = properties.getProperty("carioca.user.name", "admin");
		log.debug("tasUserName: " + tasUserName);

		tasUserPassword = properties.getProperty("carioca.user.password", "admin");
		// The password itself is kept out of the log.
		log.debug("tasUserPassword: ********");

		// Published last, so concurrent requests see either the previous pair or the new pair.
		this.properties = properties;
		this.log = log;
	}
	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession httpSession = request.getSession();
		String sessionID = httpSession.getId();

		response.setContentType("text/html");

		// A GET gets an HTML error page and loses its session; it never reaches the socket.
		log.debug("#" + sessionID + " Attempting to access via the GET method; connection refused!");
		
		BufferedOutputStream output = new BufferedOutputStream(response.getOutputStream());
		String message = "<html><body>\n" +
					     "<h1>HttpTelnet error</h1>\n" +
					     "<p>The method GET is not allowed!<br>" +
					     "Use the method POST instead.</p>" +
					     "</body></html>";
		output.write(message.getBytes());
		output.close();

		// No, really; close my session!
		try
		{
			// invalidate() throws IllegalStateException when the session is already invalid, which
			// is why it is caught and ignored.
			httpSession.invalidate();
		}
		catch (java.lang.IllegalStateException ise)
		{
			// no worries, this applet's session is already invalid, as expected
		}
	}

	/**
	 * Checks only the first len characters against the InvalidChars property (by default @, \ and
	 * /); "host/x" gives false and an empty string gives true.
	 */
	protected boolean isHostSyntaxValid(String host,int len)
	{

		String strInvalidChars = properties.getProperty("InvalidChars", "@\\/" );

		for(int i=0;i<len;i++)
		{
			if( strInvalidChars.indexOf( host.charAt( i ) ) != -1 )
			{
				return false;
			}
		}
		
		return true;
	}
	
	private String getVerb(int idCommand)
	{
		// Used only to name the command in log lines; codes outside the list give "Unknown State".
		switch((char)idCommand)
		{
		case WRITE_STATE         : return "Write State";
		case OPEN_AND_READ_STATE : return "Open and Read State";
		case CLOSE_STATE         : return "Close State";
		case GET_SESSIONID_STATE : return "Get Session Id State";
		case GET_ADDRESS_STATE   : return "Get Address State";
		case OPEN_WITH_BALANCING_STATE : return "Open With LoadBalancing State";
		case KEEP_ALIVE_STATE :    return "Keep Alive State";
		}
		
		return "Unknown State";
	}

	/**
	 * Resolves the local host once and caches it; with reverse.dns true it returns the host name,
	 * otherwise InetAddress.toString(), which has the "name/address" form.
	 */
	String getCurrentHost()
	{
		try
		{
			String host = DNSCacheForCurrentHost;
			if(host.length()!=0)
			{
				return host;
			}
			
			if(properties.getProperty("reverse.dns", "false").equalsIgnoreCase("true"))
				DNSCacheForCurrentHost = InetAddress.getLocalHost().getHostName();
			else
				DNSCacheForCurrentHost = InetAddress.getLocalHost().toString();
				
			return DNSCacheForCurrentHost;
		}
		catch (UnknownHostException e)
		{
			// Failure leaves the cache empty, so the next call tries again, and "n/a" goes into
			// the reply header.
			DNSCacheForCurrentHost = "";
			return "n/a";
		}
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession httpSession = null;
		String remoteAddr = "";
		String remoteHost = "";
		String userAgent = "";
		String sessionID = "";
		
		if (request == null)
		{
			log.debug("#unknown WARNING dopost(request, ...) input param is null");
			return;
		}
		if (response == null)
		{
			log.debug("#unknown WARNING dopost(..., response) input param is null");
			return;
		}

		// Reloading on each request makes edits to the property file apply without restarting the
		// servlet.
		initProperties();

		httpSession = request.getSession();
		sessionID = httpSession.getId();
		log.debug("#" + sessionID + " POST request");

		userAgent = request.getHeader("User-Agent");
		log.debug("User-Agent: \"" + userAgent + "\"");
		remoteAddr = request.getRemoteAddr();
		
		// The reverse lookup of the client is done only when reverse.dns is "true".
		if(properties.getProperty("reverse.dns", "false").equalsIgnoreCase("true"))
		remoteHost = request.getRemoteHost();
		else
		remoteHost = "n/a";
		log.debug("Remote addresse: [" + remoteAddr + "], Remote host: [" + remoteHost + "]");
		
		// Null when this session has no socket yet, as on a fresh session.
		Socket socket = (Socket) httpSession.getAttribute("socket");

		try
		{
			byte[] buffer = null;
			int nbBytes = 0;
			InputStream  socketIn = null;
			OutputStream socketOut = null;

			InputStream  requestIn = request.getInputStream();
			OutputStream responseOut = response.getOutputStream();

			// read() returns -1 on an empty body, which casts to char 0xFFFF and lands in the
			// default branch.
			char javelinRequest = (char) requestIn.read();
			log.debug("#" + sessionID + " Handling command " + getVerb(javelinRequest));
			switch (javelinRequest)
			{
				case WRITE_STATE :
					// ================
					if(socket == null)
					{
						log.error("Has lost PAVI connection: unable to handle data from applet");
						break;
					}

					socketOut = socket.getOutputStream();

					// The write reply has no body; only the status and headers matter.
					response.setContentLength(0);

					response.setHeader("Pragma", "no-cache");
					response.setHeader("Cache-Control", "no-cache");
					response.setDateHeader("Expires", 0);

					try
					{
						buffer = new byte[1024];
						// Everything after the command byte goes to the socket, each chunk flushed
						// as it is read; a body of 2, 'a', 'b' sends "ab".
						while ((nbBytes = requestIn.read(buffer, 0, buffer.length)) != -1)
						{
							// Read buffer from applet, up to the end of the body
							if (nbBytes > 0)
							{

								socketOut.write(buffer, 0, nbBytes);
								socketOut.flush();

								// Hex dump at log level 6 and above; negative bytes are
								// sign-extended, so 0xFF prints as "ffffffff".
								if (log.logLevel >= 6)
								{
									String writeBuffer = "";
									for(int i = 0; i < nbBytes; i++)
									{
										writeBuffer += Integer.toHexString(buffer[i]) + " ";
									}
									log.debug("#" + sessionID + " Write buffer:\n" + writeBuffer);
								}
							}
						}
					}
					catch (InterruptedIOException e)
					{
						// nothing to do
					}
					catch (Exception e)
					{
						log.exception(e, "#" + sessionID + " Unexpected exception in case " + WRITE_STATE);
					}
					break;
					// ==================


				case OPEN_AND_READ_STATE :
				//===========================
                case OPEN_WITH_BALANCING_STATE :
				//===========================
					try
					{
                        log.debug("#" + sessionID + " Connecting to the PAVI");

						// Connect to the PAVI.
						// If the URL is "http://server_machine/Controller/page.htm",
						// we take as key "page" to search the PAVI server in the
						// properties file.
						String servletPath = request.getServletPath();
						log.debug("#" + sessionID + " Servlet path: " + servletPath);
						
						String key = "default";
						try
						{
							// "/page.htm" gives the key "page"; a path with no dot makes
							// substring(1, -1) throw, so the key stays "default".
							key = servletPath.substring(1, servletPath.indexOf("."));
						}
						catch (IndexOutOfBoundsException e)
						{
							// If servlet path is not OK, we use default
						}
						log.debug("#" + sessionID + " Key: " + key);

						// Default is localhost, port 513
						String server = properties.getProperty(key, "localhost:513");
						// "pavi:2000" gives server "pavi" and port 2000; "pavi" becomes "pavi:"
						// with an empty port string, whose NumberFormatException keeps 513.
						if (server.indexOf(":") == -1)
							server += ":";	// No port: the default one
						int i = server.indexOf(":");
						String sPort = server.substring(i+1);
						server = server.substring(0, i);
						int port = 513;
						try
						{
							port = Integer.valueOf(sPort).intValue();
						}
						catch (NumberFormatException e)
						{
							// If port is invalid, we use default
						}

						// Connect server:port
						log.debug("#" + sessionID + " PAVI server: " + server);
						log.debug("#" + sessionID + " PAVI port: " + port);
						socket = new Socket(server, port);
						log.debug("#" + sessionID + " PAVI opened");

						// Without this timeout the read in the loop below would block until the
						// peer sent data.
						socket.setSoTimeout(SO_TIMEOUT);

						// Later write and close requests of the same session find the socket here.
						httpSession.setAttribute("socket", socket);
					}
					catch (Exception e)
					{
						// Unable to open server
						try
						{
							httpSession.invalidate();
						}
						catch (java.lang.IllegalStateException ise)
						{
							// no worries, this applet's session is already invalid, as expected
						}

						log.exception(e, "#" + sessionID + " Unexpected exception in case " + OPEN_AND_READ_STATE + " during connection to the PAVI");
						// Any failure to connect ends the session and answers 502 Bad Gateway.
						response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
						break;
					}

					response.setHeader("Pragma", "no-cache");
					response.setHeader("Cache-Control", "no-cache");
					response.setDateHeader("Expires", 0);

					// All headers must be set before the flushBuffer() below commits the response.
					response.setHeader("HttpTelnetHostName",getCurrentHost());

                    //===========================
                    if(javelinRequest==OPEN_WITH_BALANCING_STATE)
                    {
                        // Send the address on reply!
                        String getAddressStr = properties.getProperty("LoadBalancingAddress", "");
                        
                        // An open with balancing also returns the configured LoadBalancingAddress
                        // header, emptied when it holds a forbidden character.
                        if( isHostSyntaxValid( getAddressStr, getAddressStr.length() ) == false)
                        {
    						log.debug("#" + sessionID + " character not allowed in LoadBalancingAddress");
							getAddressStr = "";
                        }

                        if (getAddressStr.length() == 0)
                        {
							log.debug("#" + sessionID + " NO new Address is specified");
                        }
                        else
                        {
							log.debug("#" + sessionID + " new Address is " + getAddressStr);
                        }
                        
                        response.setHeader("LoadBalancingAddress", getAddressStr);
                    }
                    //===========================

					socketIn = socket.getInputStream();

					// Send connecting ... string during opening socket
					responseOut.write(strConnecting.getBytes(), 0, strConnecting.length());
					response.flushBuffer();

					// The request thread stays here for the life of the connection, relaying
					// socket data as it arrives and sleeping 125 ms between passes, until the peer
					// closes or an IOException occurs.
					for (;;)
					{
						try
						{
							// Read socket; the read waits at most SO_TIMEOUT
							buffer = new byte[Math.max(socketIn.available(), 1024)];
							// With 3000 bytes available the buffer holds 3000, otherwise 1024. A
							// read timeout throws SocketTimeoutException, an
							// InterruptedIOException, and the loop simply goes round again.
							if ((nbBytes = socketIn.read(buffer, 0, buffer.length)) > 0)
							{
								responseOut.write(buffer, 0, nbBytes);
								response.flushBuffer();
							}
							else if (nbBytes == -1)
							{
								// socketIn.read() == -1 means that the PAVI has closed the connection
								log.debug("#" + sessionID + " Has lost PAVI connection: unable to read data from PAVI");
								try
								{
									httpSession.invalidate();
									socketIn.close();
									socket.close();
								}
								catch (java.lang.IllegalStateException ise)
								{
									// no worries, this applet's session is already invalid, as expected
								}
								break;
							}
						}
						catch (InterruptedIOException e)
						{
							// Time out. Must have more data to send
						}
						catch (IOException e)
						{
							// Socket closed
							log.debug("#" + sessionID + " Disconnected by peer");
							try
							{
								socket.close();
								httpSession.invalidate();
							}
							catch (java.lang.IllegalStateException ise)
							{
								// no worries, this applet's session is already invalid, as expected
							}
							break;
						}
						catch (Exception e)
						{
							// Other exceptions are logged and the loop keeps running.
							log.exception(e, "#" + sessionID + " Unexpected exception in case " + OPEN_AND_READ_STATE);
						}
						// An interrupt here throws InterruptedException, which the outer catch
						// logs, ending the request.
						Thread.sleep(125);
					}
					break;

				case KEEP_ALIVE_STATE :
					try
					{
						// ============Debug only================
						log.debug("#" + sessionID + " KEEPALIVE_STATE");
						// The body of a keep-alive is only read, and only for the debug dump; it
						// is otherwise ignored.
						if (log.logLevel >= 6)
						{
							if ((nbBytes = requestIn.available()) > 0)
							{
								buffer = new byte[nbBytes];
								nbBytes = requestIn.read(buffer, 0, nbBytes);
								if (nbBytes > 0)
								{
									String writeBuffer = "";
									for (int i = 0; i < nbBytes; i++)
									{
										writeBuffer += Integer.toHexString(buffer[i]) + " ";
									}
									log.debug("Keep Alive:" + writeBuffer + "\r\n");
								}
							}
						}
						// ============Debug only================
						
						response.setHeader("Pragma", "no-cache");
						response.setHeader("Cache-Control", "no-cache");
						response.setDateHeader("Expires", 0);

						// An empty, uncached reply is all the keep-alive needs.
						response.setContentLength(0);
						response.flushBuffer();
						break;
					}
					catch (Exception e)
					{
						log.exception(e, "#"+ sessionID + " KEEPALIVE_STATE");
					}
					break;

				case GET_SESSIONID_STATE :
					// Unused yet
					break;


				case GET_ADDRESS_STATE :
					// Send the address on reply!
					String getAddressStr = "";
					try
					{
						response.setHeader("Pragma", "no-cache");
						response.setHeader("Cache-Control", "no-cache");
						response.setDateHeader("Expires", 0);

						// Same address and filtering as in the open with balancing; here it is
						// sent both as a header and as the body.
						getAddressStr = properties.getProperty("LoadBalancingAddress", "");

						if( isHostSyntaxValid( getAddressStr, getAddressStr.length() ) == false)
						{
							log.debug("#" + sessionID + " character not allowed in LoadBalancingAddress");
							getAddressStr = "";
						}

						if (getAddressStr.length() == 0)
						{
							log.debug("#" + sessionID + " NO new Address is specified");
						}
						else
						{
							log.debug("#" + sessionID + " new Address is " + getAddressStr);
						}

						response.setHeader("LoadBalancingAddress", getAddressStr);
						// Content length is the character count, 0 when no address is configured,
						// in which case no body is written.
						response.setContentLength(getAddressStr.length());
						
						if (getAddressStr.length() > 0)
						{
							responseOut.write(getAddressStr.getBytes(), 0, getAddressStr.length());
						}

						response.flushBuffer();
					}
					catch (Exception e)
					{
						log.exception(e, "#" + sessionID+ " getProperty Get_ADDRESS_STATE");
					}

					// No, really; close my session!
					try
					{
						// The address request ends the session, so a socket stored in it is no
						// longer reachable through later requests.
						httpSession.invalidate();
					}
					catch (java.lang.IllegalStateException ise)
					{
						// no worries, this applet's session is already invalid, as expected
					}
					break;

				case CLOSE_STATE :
					// ================
					try
					{
						// Closing the socket here also ends an open loop running for this session
						// in another request, since its blocked read then fails.
						if(socket != null)
						{
							socket.close();
						}
						// close HTTPSessionInformations with this applet.
						try
						{
							httpSession.invalidate();
						}
						catch (java.lang.IllegalStateException ise)
						{
							// no worries, this applet's session is already invalid, as expected
						}
					}
					catch (Exception e)
					{
						log.exception(e, "#"+ sessionID + " Unexpected exception in CLOSE_STATE");
					}
					break;

				default :
					// ================
					log.error("#" + sessionID + " Unknown Javelin request ('" + javelinRequest + "')");
					break;
			}
		}
		catch (Exception e)
		{
			// Errors outside the per-command handlers, such as failing to get the request or
			// response streams, end up here.
			log.exception(e, "#" + sessionID + " Unexpected exception in doPost()");
		}
	}

}
