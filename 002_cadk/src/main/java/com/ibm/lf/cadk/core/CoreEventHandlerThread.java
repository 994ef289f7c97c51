/*
 * Runs an endless loop that takes events off one blocking queue, looks up the callback for each
 * event in a map shared with CoreDataFactory and the other handler threads, and calls it.
 * CoreDataFactory starts three of these threads, for events, widgets and functions, all reading
 * the same map. A ReconnectEvent makes the thread redo bus registration before any callback.
 */
package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.UniBusClient;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Implements the main loop of threads that handle events, widget requests,
 * and function requests.  They are monitored using Java blocking queues.
 * 
 */
class CoreEventHandlerThread extends Thread {
	private static Logger logger =
		Logger.getLogger("com.ibm.lf.cadk.core.CoreEventHandlerThread");
	
	private LinkedBlockingQueue<Event> eventQueue;
	private Map<Event, EventCallback> listeningEvents;
	private String id;
	private String addonName;
	private UniBusClient ubc;
	
	public CoreEventHandlerThread(
			LinkedBlockingQueue<Event> eventQueue,
			Map<Event, EventCallback> listeningEvents,
			String id, String addonName, UniBusClient ubc) {
		this.eventQueue = eventQueue;
		this.listeningEvents = listeningEvents;
		this.id = id;
		this.addonName = addonName;
		this.ubc = ubc;
	}
	
	public void run() {
		while (true) {
			// Starts empty so the catch-all log has a value if take or getName fails.
			String evName = "";
			try {
				logger.fine(id + ": Waiting for event.");
				// Blocks until an event arrives; the loop never exits, and CoreDataFactory marks
				// the thread as a daemon.
				Event event = eventQueue.take();
				evName = event.getName();
				logger.fine(id + ": Processing event: " + evName + ".");
				
				EventCallback call;
				// The lock is needed because registerEvent writes this map from other threads.
				synchronized(listeningEvents) {
					call = listeningEvents.get(event);
				}
				
				if (event instanceof ReconnectEvent) {
					logger.info(id + ": Found reconnect event.  Doing registration.");
					// If registration throws a CadkException, the catch below logs it and the
					// callback is skipped.
					CoreDataFactory.doRegistration(addonName, ubc);
				}
				
				if (call != null) {
					logger.fine(id + ": Calling event callback.");
					call.receive(event);
				} else {
					logger.fine(id + ": Event is not registered.  No " +
							"callback called.");
				}
			
				logger.fine(id + ": Finished processing event.");
			} catch (CadkException e) {
				logger.warning(id + ": Received CadkException: " +
						e.getMessage());
			} catch (InterruptedException e) {
				logger.warning(id + ": Received InterruptException: " +
						e.getMessage());
				
			} catch (Exception e) {
				logger.severe("An unchecked exception was thrown when " +
						"handling event: " + evName);
				logger.severe("Exception info: " +
						e.getClass().toString() + ": " +
						e.getMessage());
			}
		}
	}
}
