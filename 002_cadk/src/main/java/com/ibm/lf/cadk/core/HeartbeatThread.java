package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.OutSignalMessage;
import com.ibm.lf.cadk.unibus.UniBusClient;

import java.util.logging.Logger;

/**
 * This class abstracts a heart beat actor that sends a heart beat signal at regular intervals.  
 * This thread will be stopped and started by the {@link com.ibm.lf.cadk.core.CoreProcessor CoreProcessor}
 * and it will be passed an instance of a heartbeat handler.  {@link com.ibm.lf.cadk.core.CoreProcessor CoreProcessor} 
 * will call a method on the object to determine what the heart beat message should 
 * contain.  This message will then be formatted into a signal which is sent to dt-unibus.daemon.  This object 
 * contains the code necessary to define this behavior.<br>
 * To stop the heartbeat thread, simply call stopThread() to set the stop flag.  The 
 * thread can then be interrupted by a Thread.interrupt() method call or by setting 
 * a new heart beat status message.
 * <p/>
 * 
 *
 */
final class HeartbeatThread extends Thread {

	/**
	 * Logger that will be used by this class. 
	 */
	private static Logger logger = Logger
			.getLogger("com.ibm.lf.cadk.core.HeartbeatThread");

	/**
	 * The valid interval between heart beats. 
	 */
	private long heartBeatInterval = 1000L * 10L;

	/**
	 * The heart beat interface name
	 */
	private String interfaceStr;

	/**
	 * The path of the heart beat signal to send.
	 */
	private String path;

	/**
	 * The HeartbeatStatus object containing the latest 
	 * status message to deliver to DR.
	 */
	private HeartbeatStatus hbs;
	
	/**
	 * The UniBusClient implementation.  This is the class 
	 * responsible for contacting dt-unibusd. 
	 */
	private UniBusClient ubc;

	/**
	 * Mutex to lock the thread so that it does not have to be woken up
	 * constantly.
	 */
	private Object lock;

	/**
	 * Flag determining if the thread should be stopped. 
	 */
	private boolean stopThread;

	/**
	 * The constructor that will be called by the HandlerBridge to instantiate this thread.  
	 * @param interf
	 *      The signal interface name
	 * @param path
	 *      The path of the signal.
	 * @param clnt
	 *      UniBusClient object used to communicate with dt-unibusd.
	 */
	protected HeartbeatThread(String interf, String path, UniBusClient clnt) {
		// hbs starts null. run sends it immediately and reads its language, so a status with a
		// non-null language must be set before the thread starts.
		ubc = clnt;
		lock = new Object();
		hbs = null;
		this.interfaceStr = interf;
		this.path = path;
		stopThread = false;
	}

	/**
	 * Sets the heart beat interval.
	 * @param interval
	 *          Valid interval in ms. 
	 */
	protected void setHeartbeatInterval(long interval) {
		synchronized (lock) {
			logger.finer("Setting heartbeat interval to: " + interval);
			// run reads the interval under the same lock. There is no notify here, so a wait
			// already in progress keeps its old timeout.
			this.heartBeatInterval = new Long(interval);
		}
	}

	/**
	 * Set a new heart beat status message.  
	 * @param hbs
	 *            HeartbeatStatus that will be sent to dt-unibusd.
	 */
	protected void setHeartbeatStatus(HeartbeatStatus hbs) {
		synchronized (lock) {
			logger.finer("Setting new heartbeat status message.");
			// notifyAll ends the current wait, so run sends the new status at once and starts a
			// fresh interval.
			this.hbs = hbs;
			// Interrupt the sleep so that a new heart beat will be sent.
			lock.notifyAll();	// wake up thread.
		}
	}

	/**
	 * Stop the heartbeat thread.  
	 */
	protected void stopThread() {
		synchronized (lock) {
			// There is no notify here, so the loop ends only after the current wait finishes or
			// the thread is interrupted. That can take up to one interval.
			stopThread = true;
		}
	}

	
	public void run() {
		synchronized (lock) {
			// The flag is reset on start, so a stopThread call made before start has no effect.
			stopThread = false; // ensure that the state is ok.
		}
		logger.finest("Starting heartbeat thread.");
		while (!stopThread) {
			try {
				synchronized (lock) {
					logger.finest("Sending heartbeat message.");
					// Send the first heart beat

					OutSignalMessage msg = new OutSignalMessage(path, interfaceStr,
							"HeartbeatStatus", hbs);
					// Both hbs and its language must be non-null here.
					msg.setLanguage(hbs.getLanguage().toString());
					ubc.sendMessage(msg);
					// wait releases the lock so the setters can run. A notify or interrupt sends
					// the next heartbeat early. An interval of 0 means waiting until notified.
					logger.finest("Waiting for next interval.");
					// Wait for required heartbeat interval. 
					lock.wait(this.heartBeatInterval);
				}
			} catch (InterruptedException ie) {
				// Ignore this, as the thread was interrupted so we resend the hb.
				logger.finest("Thread was interrupted... continuing.");
			} 
		}
		logger.finest("Stopping heartbeat thread.");
	}

}
