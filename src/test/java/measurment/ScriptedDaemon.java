package measurment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves one connection on a free loopback port: records each command (sent with "\n\0") and
 * answers it with the next reply. A command left without a reply closes the connection.
 */
class ScriptedDaemon {

	final List<String> commands = new CopyOnWriteArrayList<>();
	volatile boolean endOfStream = false;
	private final ServerSocket server;
	private final Thread thread;

	ScriptedDaemon(String... replies) throws IOException {
		server = new ServerSocket(0);
		thread = new Thread(() -> serve(replies));
		thread.start();
	}

	int getPort() {
		return server.getLocalPort();
	}

	/** Waits for the client to close the connection. */
	void awaitClose() throws InterruptedException {
		thread.join(5000);
	}

	private void serve(String[] replies) {
		try (ServerSocket listening = server;
				Socket socket = listening.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), "ASCII")) {
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.replace("\0", "");
				if (!command.isEmpty()) {
					commands.add(command);
					if (commands.size() > replies.length) {
						return;
					}
					out.write(replies[commands.size() - 1] + "\n");
					out.flush();
				}
			}
			endOfStream = true;
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
}
