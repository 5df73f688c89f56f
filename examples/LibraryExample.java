// Example of the library: run after `mvn package` with
// java -cp target/classes examples/LibraryExample.java
import java.util.Properties;

import com.welvedor.util.IniFile;
import com.welvedor.util.Log;
import com.welvedor.util.MessageQueue;
import com.welvedor.util.Misc;

public class LibraryExample
{
	public static void main(String[] args) throws Exception
	{
		// Writes host into section PAVI of target/example.ini; the read below gives "none" only if
		// the key is missing.
		IniFile.writePrivateProfileString("PAVI", "host", "localhost:2323", "target/example.ini");
		System.out.println("INI: host=" + IniFile.getPrivateProfileString("PAVI", "host", "none", "target/example.ini"));

		MessageQueue queue = new MessageQueue(4);
		// The other thread adds while main waits up to 5000 ms; waitMessage returns null if
		// nothing comes by then.
		new Thread(() -> queue.addMessage("hello from another thread")).start();
		System.out.println("Queue: " + queue.waitMessage(5000));

		// print, not println: echo's output already ends with a newline.
		System.out.print("Process: " + Misc.getStdOut(new ProcessBuilder("echo", "hello from echo").start()));

		Properties properties = new Properties();
		properties.setProperty("log.level", "3");
		properties.setProperty("default", "localhost:2323");
		properties.setProperty("reverse.dns", "false");
		Log log = new Log(System.out);
		// "%m" alone prints each line bare, without level or date; the properties come out sorted
		// by key.
		log.setLogStringFormat("%m");
		Misc.printProperties("Sorted properties:", properties, log);
	}
}
