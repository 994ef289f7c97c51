package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.crosscomm.FunctionRequestEvent;
import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.ui.WidgetRequestEvent;
import com.ibm.lf.cadk.ui.WidgetRequestParams;
import com.ibm.lf.cadk.unibus.InMethodCallMessage;
import com.ibm.lf.cadk.unibus.InSignalMessage;
import com.ibm.lf.cadk.unibus.IncomingMessage;
import com.ibm.lf.cadk.unibus.UniBusCallback;
import com.ibm.lf.cadk.unibus.UniBusException;
import com.ibm.lf.cadk.users.AttributeParam;
import com.ibm.lf.cadk.users.AttributeType;
import com.ibm.lf.cadk.users.CreateUserParams;
import com.ibm.lf.cadk.users.RenameUserParams;
import com.ibm.lf.cadk.users.UserCreatedEvent;
import com.ibm.lf.cadk.users.UserDeletedEvent;
import com.ibm.lf.cadk.users.UserRenamedEvent;
import com.ibm.lf.cadk.users.UserUpdatedEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Implementation of the UniBus callback interface to allow processing of signal
 * events. This will allow the bridge to handle unexpected UniBus signals such
 * as connection resets.
 * 
 * The callback will also handle incoming function calls or widget requests. In
 * the case of function calls, the callback will put the request on the
 * function queue. In the case of widget requests, the
 * callback will queue up the received widget request and let the calling thread
 * proceed. The reason for this is because the core bridge will have the same
 * thread handling invocations of the widget handler. If we were to block, the
 * bridge would not be able to process the call to the widget handler.
 * <p>
 * <p>CORE API</p>
 * <p>The {@link com.ibm.lf.cadk.core.CoreSignalCallback CoreSignalCallback}
 * class provides a simple interface that
 * handles incoming messages from the UniBusClient. It also checks for events
 * indicating the manager that the UniBus connection was reset and it may also
 * check for other global events such as changes to the current language.</p>
 * 
 *
 */
class CoreSignalCallback implements UniBusCallback {

	/**
	 * Logger.
	 */
	private static Logger logger = Logger.getLogger("com.ibm.lf.cadk.core.CoreSignalCallback");

	/**
	 * Thread safe queues to handle events.
	 */
	private LinkedBlockingQueue<Event> eventQueue, widgetQueue, functionQueue;

	/**
	 * The addon name we are running under.
	 */
	private String addonName;

	/**
	 * Constructs the UniBus call back interface we will use to process UniBus
	 * method calls.
	 * @param name - The addon name we are running under.
	 * @param eventQueue - The eventQueue to propagate event messages to.
	 * @param functionQueue - The function queue containing function requests
	 * @param widgetQueue - The widget queue containing widget requests
	 */
	public CoreSignalCallback(String name,
							LinkedBlockingQueue<Event> eventQueue,
							LinkedBlockingQueue<Event> widgetQueue,
							LinkedBlockingQueue<Event> functionQueue) {
		// The queues are stored as given, not copied, so this callback and the threads that drain
		// them share the same instances.
		this.eventQueue = eventQueue;
		this.widgetQueue = widgetQueue;
		this.functionQueue = functionQueue;
		this.addonName = name;
	}

	/**
	 * Handles the incoming UniBus requests. This method will trigger various
	 * events depending on the incoming request. Note that most signal messages
	 * are passed on to the events queue. The event processor thread will be
	 * responsible for propagating the signal to the appropriate signal handler.
	 * In the case of widget requests or function completion events, this
	 * callback will directly handle the incoming messages. This is done so that
	 * the event handler is not tied up waiting for function results and to
	 * prevent race conditions. (In the case of widget requests). 
	 * <p>
	 * Note* There will rarely (if ever) be a case where function calls/widget
	 * requests will be used. Most messages are signals.
	 * @param message - Incoming message to process
	 */
	public void receive(IncomingMessage message) {
		// Both checked exceptions are caught and logged at the end of this method, so receive
		// never throws them; the message being handled is simply dropped.
		try {
			if (message instanceof InMethodCallMessage) {
				logger.fine("Received incoming message.");
				InMethodCallMessage incomingMessage = (InMethodCallMessage) message;
				// The path must match exactly. A call on "/addon/<name>/crosscomm" fails this test
				// and is handled by the next branch. A call on any other path is ignored without
				// logging.
				if (incomingMessage.getPath().toString().compareTo("/addon/" + addonName) == 0) {
					WidgetRequestParams params = new WidgetRequestParams();
					params.createSkeleton();
					WidgetRequestParams outParam = (WidgetRequestParams) incomingMessage.getBody(params);
					// A null body means the call did not carry widget request parameters, so it is
					// only logged.
					if (outParam != null) {
						logger.fine("Received a widget request.");
						WidgetRequestEvent event = new WidgetRequestEvent(incomingMessage.getMember(),
																		incomingMessage.getSender(),
																		incomingMessage.getSerialNumber(), outParam);
						// put waits if the queue was created with a capacity and is full. An
						// interrupt during that wait ends up in the InterruptedException handler,
						// and the request is lost.
						widgetQueue.put(event);
						logger.fine("Added widget request to widget event handler");
					} else {
						logger.fine("Received a method call which was not a widget request.");
					}
				} else if (incomingMessage.getPath().toString()
							.compareTo("/addon/" + addonName + "/crosscomm") == 0) {
					logger.fine("Received a function request.");
					FunctionRequestEvent functionRequestEvent = new FunctionRequestEvent(
																						incomingMessage);
					// The whole incoming message is wrapped, so the consumer of the function queue
					// gets the sender, serial number and body.
					functionQueue.put(functionRequestEvent);

				}
			} else if (message instanceof InSignalMessage) {
				logger.fine("Received a signal message.");

				InSignalMessage signalMessage = (InSignalMessage) message;
				// Each check looks for its own interface and member and ignores every other
				// signal. The last two may throw UniBusException. If one does, the outer catch
				// logs it and the checks after it in this list do not run.
				checkAndProcessUserEvent(signalMessage);
				checkAndProcessHeartbeatReceived(signalMessage);
				checkAndProcessReconnectEvent(signalMessage);
				checkAndProcessDefaultLanguageChanged(signalMessage);
			} else {
				logger.fine("Received an invalid message.");
			}
		} catch (UniBusException ubx) {
			logger.warning("Received UniBusException, " + ubx.getMessage());
		} catch (InterruptedException e) {
			logger.warning("Received InterruptedException, " + e.getMessage());
		}
	}

	/**
	 * Processes the user signal and puts any available events on the event
	 * queue.
	 * @param signalMessage - InSignalMessage comes from UniBus containing all user events
	 */
	private void checkAndProcessUserEvent(InSignalMessage signalMessage) {
		// UserCreated, UserUpdated and UserDeleted share the CreateUserParams body. Only the
		// member name decides which event is built.
		if (signalMessage.getInterface().compareTo("com.ibm.lfcore.usermanager") == 0) {
			if (signalMessage.getMember().compareTo("UserCreated") == 0 ||	// created
				signalMessage.getMember().compareTo("UserUpdated") == 0 || 	// updated
				signalMessage.getMember().compareTo("UserDeleted") == 0) {	// deleted
				logger.fine("Found " + signalMessage.getMember());
				// Extract the data from the message
				try {
					CreateUserParams inParam = (CreateUserParams) signalMessage.getBody(new CreateUserParams());

					Map<AttributeType, String> attrMap = new HashMap<AttributeType, String>();
					List<AttributeParam> attrList = inParam.getAttributes();

					// An attribute whose name createAttributeType rejects is skipped. For a
					// repeated attribute type, HashMap.put keeps the last value.
					for (int i = 0; i < attrList.size(); i++) {
						AttributeParam currParam = attrList.get(i);
						try {
							attrMap.put(AttributeType.createAttributeType(currParam.getAttribute()), currParam.getValue());
						} catch (IllegalArgumentException iae) {
							//do nothing
						}
					}
					// Create the appropriate event and send to the event queue.
					if (signalMessage.getMember().compareTo("UserUpdated") == 0) {
						// add throws IllegalStateException instead of waiting when a bounded queue
						// is full. This is unlike put, which the method-call branch uses.
						eventQueue.add(new UserUpdatedEvent(inParam.getUserName(), attrMap));
					} else if (signalMessage.getMember().compareTo("UserDeleted") == 0) {
						eventQueue.add(new UserDeletedEvent(inParam.getUserName(), attrMap));
					} else {
						eventQueue.add(new UserCreatedEvent(inParam.getUserName(), attrMap));
					}
				} catch (UniBusException usx) {
					logger.severe("UserCreatedEvent has the wrong signature, ignoring event...");
				}
			} else if (signalMessage.getMember().compareTo("UserRenamed") == 0) {
				logger.fine("Found UserRenamedEvent.");
				// renamed
				try {
					// UserRenamed has its own body, carrying the old and new names.
					RenameUserParams param = (RenameUserParams) signalMessage.getBody(new RenameUserParams());
					eventQueue.add(new UserRenamedEvent(param.getOldName(), param.getNewName()));
				} catch (UniBusException usx) {
					logger.severe("UserRenamedEvent has the wrong signature, ignoring event...");
				}
			}
		}
	}

	/**
	 * Checks for a heartbeat received event. This will translate the incoming signal into events that can be 
	 * processed by the event handler. (Bridge handler).
	 * @param message UniBus signal containing heartbeat information
	 */
	private void checkAndProcessHeartbeatReceived(InSignalMessage message) {
		// Only the interface and member are checked, so a heartbeat from any path is accepted.
		if (message.getInterface().compareTo("heartbeat.status") == 0 &&
			message.getMember().compareTo("HeartbeatStatus") == 0) {
			logger.fine("Found HeartbeatReceived event.");
			try {
				HeartbeatStatus status = (HeartbeatStatus) message.getBody(HeartbeatStatus.createSkeleton());
				// Language is not a struct field of HeartbeatStatus, so it is taken from the
				// message header after the body is read.
				status.setLanguage(message.getLanguage());
				String path = message.getPath().toString();
				// The addon id is the text after the last '/'. For example, "/x/simple.test" gives
				// "simple.test". With no '/', lastIndexOf returns -1 and substring(0) returns the
				// whole path.
				int index = path.lastIndexOf("/");
				eventQueue.add(new HeartbeatReceived(path.substring(index + 1), status));
			} catch (UniBusException ube) {
				logger.severe("Heartbeat has the wrong signature, ignoring event...");
			}
		}
	}

	/**
	 * Checks for a default language changed event. This will put on the queue if it exists.
	 * @param msg UniBus signal containing incoming message (Default language)
	 */
	private void checkAndProcessDefaultLanguageChanged(InSignalMessage msg) throws UniBusException {
		// Path, interface and member must all match exactly.
		if (msg.getPath().toString().compareTo("/com/ibm/lfcore/weaver") == 0 &&
			msg.getInterface().compareTo("com.ibm.lfcore.weaver") == 0 &&
			msg.getMember().compareTo("DefaultLanguageChanged") == 0) {
			logger.fine("Found DefaultLanguageChanged event.");
			// Only a body with signature "s" (a single string) is read. Any other signature is
			// logged and the signal is dropped.
			if (msg.getSignature().toString().compareTo("s") == 0) {
				// Create a new default language changed event.
				logger.fine("Adding DefaultLanguageChagned event to queue.");
				String lang = (String) msg.getBody(new String());
				Language language = Language.languageValue(lang);
				// The global language is set before the event is queued. A handler that takes this
				// event from the queue therefore already sees the new value there.
				CoreDataFactory.currentLang = language;

				eventQueue.add(new DefaultLanguageChanged(language));
			} else {
				logger.severe("DefaultLanguageChanged event has the wrong signature,"
						+ " ignoring event...");
			}
		}
	}

	/**
	 * Checks for and processes UniBus reconnect events. These happen when Unibus has to reconnect 
	 * to the end point (dt-unibusd). 
	 * @param message UniBus-signal
	 */
	private void checkAndProcessReconnectEvent(InSignalMessage message) throws UniBusException {
		if (message.getPath().toString().compareTo("/unibusclient/local") == 0 &&
			message.getInterface().compareTo("unibusclient.local") == 0 &&
			message.getMember().compareTo("ReconnectSuccess") == 0) {
				logger.warning("Found ReconnectEvent.");
				// The date records when the signal was processed here, not when the bus
				// reconnected.
				eventQueue.add(new ReconnectEvent(new Date()));
		}
	}
}
