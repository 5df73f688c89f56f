// Stand-in for the PAVI, the back-end TCP server, which can't be had here:
// it listens on localhost and sends back every byte it receives, a thread a connection.
// Run: java stubs/PaviEcho.java PORT
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PaviEcho
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		for (;;)
		{
			Socket socket = server.accept();
			new Thread(() -> echo(socket)).start();
		}
	}

	static void echo(Socket socket)
	{
		try
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buffer = new byte[4096];
			int nbBytes;
			while ((nbBytes = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, nbBytes);
				out.flush();
			}
			socket.close();
		}
		catch (Exception e)
		{
			// connection lost
		}
	}
}
