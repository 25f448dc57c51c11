package lmdaemon;

import static measurment.Constants.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Stand-in for LMDaemon, the measuring daemon that no registry serves. It answers the commands
 * that LMDCommunicator sends, and measures the stat group from this machine's /proc/stat.
 * Usage: java -cp target/classes lmdaemon.LMDaemon [port]
 */
public class LMDaemon {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : LMD_SERVER_PORT;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("LMDaemon stand-in listening on port " + server.getLocalPort());
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		}
	}

	/**
	 * A client ends each command with "\n\0", so every line after the first starts with the NUL
	 * of the command before; a line that holds only the NUL gets no answer.
	 */
	private static void serve(Socket client) {
		Set<String> usedMetricGroups = new HashSet<>();
		try (Socket socket = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), "ASCII")) {
			String line;
			while ((line = in.readLine()) != null) {
				String command = line.replace("\0", "");
				if (!command.isEmpty()) {
					out.write(answer(command, usedMetricGroups) + CMD_DELIM);
					out.flush();
				}
			}
		} catch (IOException x) {
			System.out.println("Connection closed: " + x.getLocalizedMessage());
		}
	}

	private static String answer(String command, Set<String> usedMetricGroups) throws IOException {
		String[] parts = command.split(PARAM_DELIM);
		switch (parts[0]) {
		case CMD_USE_METRIC_GROUP:
			if (parts.length == 2 && parts[1].equals(PROC_GROUP_STAT)) {
				usedMetricGroups.add(PROC_GROUP_STAT);
				return ACK;
			}
			return NACK;
		case CMD_MEASURE:
			return usedMetricGroups.contains(PROC_GROUP_STAT) ? measureStat() : "";
		case CMD_RESET:
			usedMetricGroups.clear();
			return ACK;
		default:
			return NACK;
		}
	}

	/**
	 * The "cpu" line holds user, nice, system, idle, iowait, irq and softirq, in that order.
	 */
	private static String measureStat() throws IOException {
		StringJoiner reply = new StringJoiner(METRIC_DELIM);
		for (String line : Files.readAllLines(Paths.get(PROC_FILE_STAT))) {
			String[] field = line.trim().split(WHITESPACE + "+");
			if (field[0].equals("cpu")) {
				reply.add(STAT_USERTIME + VALUE_DELIM + (Long.parseLong(field[1]) + Long.parseLong(field[2])));
				reply.add(STAT_KERNELTIME + VALUE_DELIM + field[3]);
				reply.add(STAT_IDLETIME + VALUE_DELIM + field[4]);
				reply.add(STAT_IOTIME + VALUE_DELIM + field[5]);
				reply.add(STAT_IRQTIME + VALUE_DELIM + (Long.parseLong(field[6]) + Long.parseLong(field[7])));
			} else if (field[0].equals(STAT_CTXT) || field[0].equals(STAT_BTIME)) {
				reply.add(field[0] + VALUE_DELIM + field[1]);
			}
		}
		return reply.toString();
	}
}
