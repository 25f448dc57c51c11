/*
 * Checks that the communicator connects to a scripted daemon, sends a query as one command and
 * returns the daemon's reply line unchanged.
 */
package measurment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LMDCommunicatorTest {

	@Test
	public void queryDaemonSendsCommandAndReturnsReply() throws Exception {
		ScriptedDaemon daemon = new ScriptedDaemon("usertime=1;idletime=2");
		LMDCommunicator communicator = new LMDCommunicator("localhost", daemon.getPort());
		assertTrue(communicator.isConnected());

		assertEquals("usertime=1;idletime=2", communicator.queryDaemon("measure"));
		// The daemon strips the NUL and records only non-empty lines, so one entry means exactly
		// one command.
		assertEquals(Arrays.asList("measure"), daemon.commands);
		communicator.disconnect();
	}
}
