/*
 * Drives ProcListener against scripted daemons that replay fixed stat readings, checking the
 * utilisation it derives, the commands it sends and how it reacts to early closes and bad replies.
 * Every session first selects the stat group and the daemon answers "ack". Each later reply is a
 * cumulative reading. Utilisation comes from the difference between two readings: the busy share
 * (user plus kernel) of the total, idle included.
 */
package measurment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import tools.descartes.dlim.httploadgenerator.power.IPowerCommunicator;

public class ProcListenerTest {

	private static final String FIRST = "usertime=100;kerneltime=50;idletime=200";
	private static final String SECOND = "usertime=130;kerneltime=60;idletime=260";
	private static final String THIRD = "usertime=150;kerneltime=70;idletime=330";

	@Test
	public void powerCommunicatorReportsUtilisationOfEachInterval() throws Exception {
		// Each measurement closes an interval with one measure and opens the next with another
		ScriptedDaemon daemon = new ScriptedDaemon("ack", FIRST, SECOND, SECOND, THIRD, THIRD);
		IPowerCommunicator communicator = new ProcListener();
		communicator.initializePowerCommunicator("localhost", daemon.getPort());

		// From FIRST to SECOND, user rises 30, kernel 10 and idle 60, so 40 busy of 100 gives 0.4.
		// From SECOND to THIRD the rises are 20, 10 and 70, so 30 of 100 gives 0.3.
		assertEquals(0.4, communicator.getPowerMeasurement(), 1e-9);
		assertEquals(0.3, communicator.getPowerMeasurement(), 1e-9);
		assertEquals(Arrays.asList("use_metric_group;stat", "measure", "measure", "measure", "measure", "measure"),
				daemon.commands);
	}

	@Test
	public void measurementFailsOnceTheDaemonHasClosed() throws Exception {
		ScriptedDaemon daemon = new ScriptedDaemon("ack", FIRST, SECOND, SECOND);
		IPowerCommunicator communicator = new ProcListener();
		communicator.initializePowerCommunicator("localhost", daemon.getPort());
		assertEquals(0.4, communicator.getPowerMeasurement(), 1e-9);

		// The daemon's script holds no reply for the next measure, so the daemon closes the
		// socket, and the measurement must fail instead of returning a value.
		assertThrows(IllegalStateException.class, communicator::getPowerMeasurement);
	}

	@Test
	public void listenerLifecycleResetsAndDisconnects() throws Exception {
		ScriptedDaemon daemon = new ScriptedDaemon("ack", FIRST, SECOND, "nack");
		ProcListener listener = new ProcListener();
		listener.setHostname("localhost");
		listener.setPort(daemon.getPort());
		listener.suiteStarted();
		listener.measurementStarting();
		listener.measurementEnded();
		assertEquals(0.4, listener.getUtil(), 1e-9);

		listener.suiteEnding();
		// The reset reply "nack" is the last one scripted. endOfStream is set only after the
		// client closes its side, so it shows that suiteEnding disconnected.
		daemon.awaitClose();
		assertEquals(Arrays.asList("use_metric_group;stat", "measure", "measure", "reset"), daemon.commands);
		assertTrue(daemon.endOfStream);
	}

	@Test
	public void malformedPairsAreDroppedAndMissingMetricsFail() throws Exception {
		ScriptedDaemon daemon = new ScriptedDaemon("ack", FIRST, SECOND + ";usertime=1=2;=5;idletime=;junk", SECOND);
		IPowerCommunicator communicator = new ProcListener();
		communicator.initializePowerCommunicator("localhost", daemon.getPort());
		// Each appended pair has two equals signs, an empty key, an empty value or no separator.
		// The result is still 0.4 only if all of them are dropped and leave SECOND's values in
		// place.
		assertEquals(0.4, communicator.getPowerMeasurement(), 1e-9);

		ScriptedDaemon partial = new ScriptedDaemon("ack", "usertime=1;idletime=2", "usertime=2;idletime=3");
		IPowerCommunicator incomplete = new ProcListener();
		incomplete.initializePowerCommunicator("localhost", partial.getPort());
		// These readings lack kerneltime, so no utilisation can be computed.
		assertThrows(IllegalStateException.class, incomplete::getPowerMeasurement);
	}
}
