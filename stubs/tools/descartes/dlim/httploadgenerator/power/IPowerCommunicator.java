package tools.descartes.dlim.httploadgenerator.power;

import java.io.IOException;

/**
 * Stand-in for the load generator's power-communicator interface, which no registry serves.
 * It declares only the methods that ProcListener implements.
 */
public interface IPowerCommunicator extends Runnable {

	void initializePowerCommunicator(String hostname, int port) throws IOException;

	double getPowerMeasurement();

	void stopCommunicator();

	String getCommunicatorName();
}
