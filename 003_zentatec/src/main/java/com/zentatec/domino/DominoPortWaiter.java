package com.zentatec.domino;

import com.zentatec.utils.AddonProperties;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Blocks until the local Domino server accepts connections on its NRPC port, or until Remote Setup
 * is needed.
 */
public class DominoPortWaiter
{
	private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoPortWaiter");

	/**
	 * Static, so each ready message is logged once per JVM across all waiters.
	 */
	private static boolean loggedReadyForRemoteSetup = false;
	private static boolean loggedReadyForNormalOperations = false;

	private static final int dominoNormalOperationsPort = 1352;
	/**
	 * 0 means not yet read. After the first call the port is cached. A missing or unparsable
	 * property falls back to 1352.
	 */
	private static int dominoNRPCPort = 0;
	public static int getDominoNRPCPort()
	{
		if (dominoNRPCPort == 0) {
			try {
				String dominoNRPCPortStr = AddonProperties.getProperty(
					"DominoPortWaiter.dominoNRPCPort",
					String.valueOf(dominoNormalOperationsPort));
				dominoNRPCPort = Integer.parseInt(dominoNRPCPortStr.trim());
			} catch (Exception e) {
				logger.log(Level.WARNING, "DominoPortWaiter: Exception getting " +
						"dominoNRPCPort from properties.  Using default of " +
						dominoNormalOperationsPort + ".", e);
				dominoNRPCPort = dominoNormalOperationsPort;
			}
		}
		return dominoNRPCPort;
	}

	//returns true when Domino is ready for normal operations,
	//false when Remote Setup is needed or the wait is interrupted before Domino is ready
	public boolean waitForDominoReady(DominoRemoteSetup remoteSetup)
	{
		// A remote server has no local port to probe.
		if (DominoSession.isServerRemote())
			return true;

		//test every 10 seconds; after 10 intervals at one tier, move on to the
		//next (longer) tier

		//interval lengths in milliseconds
		final int waitIntervalSeconds[] = new int[] { 10*1000, 60*1000, 600*1000, 3600*1000 };
		final String waitIntervalNames[] = new String[] { "10 seconds", "1 minute", "10 minutes", "1 hour" };
		int currentInterval = 0;
		int intervalsWaited = 0;

		boolean logThatWeAreWaiting = false;
		while (true) {
			// Skipped on the first pass, so a quick startup logs no waiting message.
			if (logThatWeAreWaiting)
				logger.info("DominoPortWaiter: Waiting up to " + waitIntervalNames[currentInterval] +
						" for Domino to become ready...");
			logThatWeAreWaiting = true;

			final long beganWaiting = System.currentTimeMillis();
			while (System.currentTimeMillis() - beganWaiting < waitIntervalSeconds[currentInterval]) {
				//if remote setup is necessary, return false
				if (remoteSetup != null && remoteSetup.isRemoteSetupNecessary() == DominoRemoteSetup.RemoteSetupNecessary) {
					if (!loggedReadyForRemoteSetup) {
						logger.info("DominoPortWaiter: Domino is ready for Remote Setup!");
						loggedReadyForRemoteSetup = true;
					}
					return false;
				}

				//normal operations are ready return true
				if (isDominoReady()) {
					if (!loggedReadyForNormalOperations) {
						logger.info("DominoPortWaiter: Domino is ready for normal operations!");
						loggedReadyForNormalOperations = true;
					}
					return true;
				}

				try {
					Thread.sleep(10 * 1000); //sleep 10 seconds
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return isDominoReady();
				}
			}

			//every 10 intervals, move on to the next tier
			if (++intervalsWaited >= 10) {
				intervalsWaited = 0;
				// The last tier repeats indefinitely.
				if (currentInterval < waitIntervalSeconds.length - 1)
					currentInterval++;
			}
		}
	}

	//tests readiness by connecting to the NRPC port on the local host
	public boolean isDominoReady()
	{
		Socket socket = null;
		boolean ready = false;
		try {

			InetAddress addr = InetAddress.getLocalHost();
			SocketAddress sockaddr = new InetSocketAddress(addr, getDominoNRPCPort());

			socket = new Socket();

			//set 10 second connect timeout
			socket.connect(sockaddr, 10 * 1000);

			ready = true;

		} catch (SocketTimeoutException e) {
			//connection timed out: not ready
		} catch (ConnectException e) {
			//connection refused: not ready
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DominoPortWaiter: isDominoReady", e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}

		return ready;
	}
}
