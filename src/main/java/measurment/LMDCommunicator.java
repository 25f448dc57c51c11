package measurment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LMDCommunicator {

	private static final int CONNECTION_TIMEOUT_S = 120;
	private static final String CLASS_NAME = LMDCommunicator.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private Socket lmdSocket = null;
	private BufferedReader in = null;
	private BufferedWriter out = null;
	private boolean connected = false;
	
	/**
	 * Retries for up to CONNECTION_TIMEOUT_S (120 s), one attempt about every 10 s. A failed
	 * connection does not throw; it leaves isConnected() false and the streams null.
	 */
	public LMDCommunicator(String hostname, int port) throws IOException {
		Socket socket = null;
		
		long timeoutMillis = CONNECTION_TIMEOUT_S * 1000;
		// The interval will be reduced if there is less time
		// left than the retry interval
		long timeoutInterval = 10000;
		long startTimestamp =  System.currentTimeMillis();
		IOException lastException = null;
		while (true) {
			System.out.println("Attempting to connect to LMDaemon at " + hostname + ":" + port);
			long timestamp = System.currentTimeMillis();
			try {
				socket = new Socket(hostname, port);
			} catch (IOException x) {
				lastException = x;

				System.out.println("Could not connect to LMDaemon at " + hostname + ":" + port);
				long currentTime = System.currentTimeMillis();
				// Shrinks the wait to the time left, so the last wait ends at the 120 s limit. If
				// the result is zero or negative, nothing is slept and the check below ends the
				// loop.
				timeoutInterval = Math.min(timeoutInterval, startTimestamp + timeoutMillis - currentTime);
				// How long do we still need to sleep before retrying?
				long remainingSleepTime = timeoutInterval - (currentTime - timestamp);
				while (remainingSleepTime > 0) {
					// Calculate the next full second, e.g., 8500 -> 9000
					long roundedSleepTime = ((remainingSleepTime + 500) / 1000) * 1000;
					// Sleep minimum until the next full second
					long sleepTime = Math.min(remainingSleepTime, remainingSleepTime - (roundedSleepTime - 1000));
					System.out.format("Retrying in %2d seconds\r", roundedSleepTime / 1000);
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {;}
					remainingSleepTime =  timeoutInterval -
							(System.currentTimeMillis() - timestamp);
				}
				if (System.currentTimeMillis() - startTimestamp >= timeoutMillis) {
					break;
				}
				continue;
			}
			break;
		}
		if (socket == null) {
			// Only reached after at least one failed attempt, so lastException is set.
			System.out.println("Could not connect to LMDaemon. Last Exception: "
					+ lastException.getLocalizedMessage());
		} else {
			lmdSocket = socket;
			try {
				InputStream sockIn = lmdSocket.getInputStream();
				in = new BufferedReader(new InputStreamReader(sockIn, "ASCII")); 
				OutputStream sockOut = lmdSocket.getOutputStream();
				out = new BufferedWriter(new OutputStreamWriter(sockOut, "ASCII"));
				connected = true;
			} catch (IOException x) {
				connected = false;
				logger.log(Level.SEVERE, "Faulty connection with LMDaemon: " + x.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Sends one command and reads exactly one reply line. Returns "" when there is no stream, and
	 * null on an I/O error or if the daemon closed the stream.
	 */
	public String queryDaemon(String command) {
		if (out != null) {
			try {
				out.write(command);
				out.write("\n\0"); // Use newline and null as a command terminator
				out.flush();
				return in.readLine();
			} catch (IOException x) {
				x.printStackTrace();
				return null;
			}
		}
		return "";
	}
	
	public boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * Does not reset connected or the streams. Later queries fail with IOException and return null.
	 */
	public void disconnect() {
		if (lmdSocket != null) {
             try {
                     lmdSocket.close();
             } catch (IOException x) {
                     System.out.println("Exception closing connection to LMD");
             }
		}
	}
	
}
