package loadgenerator;

import tools.descartes.dlim.httploadgenerator.power.IPowerCommunicator;

/**
 * Stand-in for the load generator, which no registry serves: it does the load generator's part
 * with a power communicator, and no more.
 * Usage: java -cp target/classes loadgenerator.PowerHost communicatorClass host port intervals
 */
public class PowerHost {

	public static void main(String[] args) throws Exception {
		IPowerCommunicator communicator = Class.forName(args[0]).asSubclass(IPowerCommunicator.class)
				.getDeclaredConstructor().newInstance();
		communicator.initializePowerCommunicator(args[1], Integer.parseInt(args[2]));
		new Thread(communicator).start();
		for (int interval = Integer.parseInt(args[3]); interval > 0; interval--) {
			Thread.sleep(1000);
			System.out.println(communicator.getCommunicatorName() + ": " + communicator.getPowerMeasurement());
		}
		communicator.stopCommunicator();
		System.exit(0);
	}
}
