package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * Reads a stream line by line until its end, dropping lines when no output is set.
 */
final class StreamPrinter extends Thread
{

    /**
     * InputStream being read
     */
    private InputStream input;

    /**
     *  Where output is written to
     */
    private OutputStream output;

    /**
     * Create a named stream gobbler thread for an InputStream.
     */
    StreamPrinter(InputStream input, String name)
    {
    	this(input, name, null);
    	// Named after the delegate constructor returns, so the label includes the given name.
    	this.setName("Strame Gobbler " + name + " Thread");
    }
    

    /**
     * Create a StreamGobbler instance for an InputStream; the output stream is left unset.
     */
    private StreamPrinter(InputStream input, String name, OutputStream out)
    {
        this.input = input;
        this.output = null;
    }

    /**
     * Read the input line by line, copying each line to the output when one is set.
     */
    @Override
    public final void run()
    {
        try {
			PrintWriter pw = null;
			if (this.output != null) { pw = new PrintWriter(this.output); }
			
            InputStreamReader isr=new InputStreamReader(this.input);
            BufferedReader br=new BufferedReader(isr);
            String line=null;
            String lastLine = null;
			
			// Reads until end of stream, so the thread ends only when the stream closes or fails.
			while ((line=br.readLine()) != null) {
				if (pw != null) {
					pw.println(line);
				}
			}
			
			if (pw != null) {
				pw.flush();
			}

		} catch (Exception e) {
			// A read failure is logged at level 2 and ends the thread.
			LogHub.getInstance().log(new LogEvent(new LogSource(ChatServer.log), "Stream gobbler error:" + e, 2));
		}
    }
}
