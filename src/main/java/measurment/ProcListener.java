/*
 * Computes CPU utilization of a host from two snapshots of counters requested from a daemon
 * through LMDCommunicator. initializePowerCommunicator connects, selects the stat group and stores
 * a start snapshot in startResults. Each getPowerMeasurement stores an end snapshot, sets util
 * from the counter deltas, then takes a fresh start snapshot, so successive calls cover
 * back-to-back intervals. stopCommunicator resets the daemon and closes the socket. suiteStarted
 * must run first, because every query goes through lmdc.
 */
package measurment;

import static measurment.Constants.*;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import tools.descartes.dlim.httploadgenerator.power.IPowerCommunicator;

public class ProcListener implements IPowerCommunicator {

	private static final String CLASS_NAME = ProcListener.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private Double util;
	/**
	 * Snapshots keyed by metric name. Maps are overwritten but never cleared, so a key missing
	 * from a later reply keeps its old value.
	 */
	private HashMap<String, String> startResults = new HashMap<>();
	private HashMap<String, String> endResults = new HashMap<>();
	private HashSet<String> usedMetricGroups = new HashSet<>();
	private LMDCommunicator lmdc;
	private String hostname = "203.0.113.15";
	private int port = LMD_SERVER_PORT;
	private final NumberFormat decimalFormat = NumberFormat.getNumberInstance(Locale.US);
	
	public ProcListener() {
		this.decimalFormat.setGroupingUsed(false);
		this.decimalFormat.setMinimumIntegerDigits(1);
		this.decimalFormat.setMaximumFractionDigits(6);
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setMetricGroups(String groups) {
		for (String group : groups.trim().split(METRIC_DELIM)) {
			if (group != null && !group.trim().isEmpty()) {
				// Only the stat group is recognised; other names are ignored.
				switch (group.trim()) {
				case PROC_GROUP_STAT: usedMetricGroups.add(PROC_GROUP_STAT); break;
				}
			}
		}
	}

	public void setExcludedDevices(String devices) {
	}

	public void suiteStarted() {
		try {
			lmdc = new LMDCommunicator(this.hostname, this.port);
			// Sends use_metric_group;stat; the reply is not checked.
			lmdc.queryDaemon(CMD_USE_METRIC_GROUP + PARAM_DELIM + PROC_GROUP_STAT); //Todo use used metric groups
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Unable to connect to LMDaemon: " + e.getLocalizedMessage());
		}
	}

	public void measurementStarting() {
		startResults.put(TIME, String.valueOf(System.currentTimeMillis()));
		parseProcResults(lmdc.queryDaemon(CMD_MEASURE), startResults);
	}

	public void suiteEnding() {
		String resetAnswer = lmdc.queryDaemon(CMD_RESET);
		if (NACK.equals(resetAnswer)) {
			logger.log(Level.WARNING, "LMDaemon was unable to reset to initial state");
		}
		lmdc.disconnect();
	}

	public void measurementEnded() {
		endResults.put(TIME, String.valueOf(System.currentTimeMillis()));
		parseProcResults(lmdc.queryDaemon(CMD_MEASURE), endResults);
		calculateMetrics();
	}
	
	/**
	 * Example: usertime=100;bad;idletime= stores only usertime, since bad has no = and idletime=
	 * splits to one part. If the daemon was never reached, the reply is an empty string, so
	 * nothing is stored and avgMetric fails later.
	 */
	private void parseProcResults(String receivedResult, Map<String, String> procResults) {
		if (receivedResult == null) {
			throw new IllegalStateException("No reply from LMDaemon");
		}
		String[] results = receivedResult.split(METRIC_DELIM);
		for (String result : results) {
			if (result != null && !result.isEmpty() && result.contains(VALUE_DELIM)) {
				String[] metric = result.split(VALUE_DELIM);
				// Ignore all erroneous results
				if (metric.length == 2 && !metric[0].trim().isEmpty() && !metric[1].trim().isEmpty()) {
					procResults.put(metric[0].trim(), metric[1].trim());
				}
			}
		}
	}
	
	private void calculateMetrics() {
		// Example: deltas user 300, kernel 100, idle 600 give 400/1000 = 0.4; all-zero deltas give
		// NaN.
		avgMetric((m) -> (m[0] + m[1]) / (m[0]+m[1]+m[2]),STAT_USERTIME, STAT_KERNELTIME, STAT_IDLETIME);
	}
	
	/**
	 * Diffs end minus start for each id in argument order. A missing key throws
	 * NullPointerException from parseDouble and non-numeric text throws NumberFormatException;
	 * both are rethrown as IllegalStateException, with util left unchanged.
	 */
	private void avgMetric(ToDoubleFunction<Double[]> calculator, String... measurementIds) {
		Double[] measuredValues = new Double[measurementIds.length];
		int valueIndex = 0;
		try {
			for(String id: measurementIds) {
				measuredValues[valueIndex] =  Double.parseDouble(endResults.get(id)) - Double.parseDouble(startResults.get(id));
				valueIndex++;
			}
			util = calculator.applyAsDouble(measuredValues);
		} catch(NumberFormatException | NullPointerException | IndexOutOfBoundsException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());

		}
	}
	
	public Double getUtil() {
		return util;
	}

	@Override
	public void run() {
		// Do-nothing
	}

	@Override
	public void initializePowerCommunicator(String hostname, int port) throws IOException {
		this.hostname = hostname;
		this.port = port;

		this.suiteStarted();
		this.measurementStarting();
	}

	@Override
	public double getPowerMeasurement() {
		// Returns the utilization fraction for the interval since the last start snapshot, then
		// opens the next interval.
		this.measurementEnded();
		double util = this.getUtil();
		this.measurementStarting();
		return util;
	}

	@Override
	public void stopCommunicator() {
		this.suiteEnding();
	}

	@Override
	public String getCommunicatorName() {
		return "Utilization of " + this.hostname;
	}
}
