package com.ibm.lf.cadk.crosscomm;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.core.CadkInstantiationException;
import com.ibm.lf.cadk.core.Event;
import com.ibm.lf.cadk.core.EventCallback;
import com.ibm.lf.cadk.core.Manager;
import com.ibm.lf.cadk.unibus.InMethodCallMessage;
import com.ibm.lf.cadk.unibus.ParsingException;
import com.ibm.lf.cadk.unibus.TypeException;
import com.ibm.lf.cadk.unibus.UniBusException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds incoming remote function requests and invokes them on correct
 * implementer.
 * 
 * For use within the CADK. Cannot be overwritten.
 * 
 * @exclude
 * 
 */
public final class FunctionDispatcherImpl extends Manager implements
		FunctionDispatcher, EventCallback {

	private Map<String, FunctionRequestHandler> registeredFunctions;

	/**
	 * Constructor.
	 * 
	 * @throws CadkInstantiationException
	 */
	public FunctionDispatcherImpl() throws CadkInstantiationException {
		super();
		this.registeredFunctions = new HashMap<String, FunctionRequestHandler>();
	}

	/**
	 * 
	 * Receive incoming Unibus remote function requests and reply with result.
	 * 
	 * @param e
	 *            incoming Unibus remote function requests.
	 * @see FunctionRequestEvent
	 * @see InMethodCallMessage
	 * @see Event
	 * @see EventCallback#receive(Event)
	 * 
	 */
	public void receive(Event e) {
		// Only function requests are handled. Any other event, and a request without a message, is
		// dropped with no reply.
		if (false == (e instanceof FunctionRequestEvent))
			return;

		InMethodCallMessage message = ((FunctionRequestEvent) e).getMessage();
		if (message == null)
			return;

		// The lock is held while the handler runs, so calls are served one at a time. Register and
		// unregister wait until the current call ends.
		synchronized (registeredFunctions) {
			// find the server.
			FunctionRequestHandler handler = registeredFunctions.get(message
					.getMember());

			// check if function exists, handle error if not
			if (handler == null) {
				// The member name of the call is the lookup key. An unknown name gets an error
				// reply named addon.<this add-on>.FunctionError.
				sendErrorResponse(message.getSender(),
						message.getSerialNumber(), "addon." + getAddonName()
								+ ".FunctionError", new String(
								"This function is not"
										+ " registered with this CADK"
										+ " instance."));
				return;
			}

			try {
				/* build user context */
				Map<String, String> userContext = new HashMap<String, String>();
				// Keys are added only when the message carries them, so handlers must allow either
				// to be absent.
				if (message.getLanguage() != null)
					userContext.put("_language", message.getLanguage());
				if (message.getContextId() != null)
					userContext.put("_context", message.getContextId());

				// The body is decoded against the handler's signature. A mismatch raises
				// UniBusException, which is reported as a signature error.
				Serializable result = handler.function(message
						.getBody(handler.functionSignature()), userContext);
				// Void handlers always reply with an empty body, whatever the handler returned.
				if (handler.isVoid()) {
					sendResponse(message.getSender(), message.getSerialNumber(),
							(Serializable) null);
				} else {
					sendResponse(message.getSender(), message.getSerialNumber(),
							result);
				}

			} catch (FunctionErrorException ex) {

				// The handler's own message goes back to the caller as the error text.
				sendErrorResponse(message.getSender(),
						message.getSerialNumber(), "addon." + getAddonName()
								+ ".FunctionError", ex.getMessage());
			} catch (UniBusException ex) {
				sendErrorResponse(message.getSender(),
						message.getSerialNumber(), "addon." + getAddonName()
								+ ".FunctionError", "The function signature"
								+ " does not match.");

			}
			return;
		}
	}

	
	/**
	 * 
	 * Register this function handler locally using it's name as the key.
	 * 
	 * @param handler
	 *            registered function handler.
	 * @throws FunctionAlreadyRegistered
	 *             Throws error if handle name already exists.
	 *             
	 */
	public void registerFunction(FunctionRequestHandler handler)
			throws FunctionAlreadyRegistered {
		synchronized (registeredFunctions) {
			// Names are unique: a second handler with the same name is rejected and the first one
			// stays.
			if (registeredFunctions.containsKey(handler.getFunctionName())) {
				throw new FunctionAlreadyRegistered(
						"This function is already registered.");
			}

			registeredFunctions.put(handler.getFunctionName(), handler);
		}
	}

	public void unregisterFunction(FunctionRequestHandler requestHandler) {
		synchronized (registeredFunctions) {
			// Removes by name only, so whatever handler is registered under this name goes, even a
			// different instance. An unknown name does nothing.
			registeredFunctions.remove(requestHandler.getFunctionName());
		}
	}

	/**
	 * Send out request and wait for reply.
	 * 
	 * @param addonName
	 * @param functionName
	 * @param argument
	 * @param defaultRetType
	 * @return Serializable object
	 * @throws FunctionErrorException
	 * @throws TypeException
	 * @throws ParsingException
	 * @throws CadkException
	 */
	public Serializable callFunction(String addonName, String functionName,
			Serializable argument, Serializable defaultRetType)
			throws FunctionErrorException, TypeException, ParsingException,
			CadkException {
		// For addonName "foo", the call goes to bus name "addon.foo" at object path
		// "/addon/foo/crosscomm".
		return super.callFunction("addon." + addonName, "/addon/" + addonName
				+ "/crosscomm", functionName, argument, defaultRetType);
	}

	/**
	 * Send request and ignore the reply.
	 * 
	 * @param addonName
	 * @param functionName
	 * @param argument
	 * @throws FunctionErrorException
	 * @throws TypeException
	 * @throws CadkException
	 */
	public void callVoidFunction(String addonName, String functionName,
			Serializable argument) throws FunctionErrorException,
			TypeException, CadkException {
		super.callVoidFunction("addon." + addonName, "/addon/" + addonName
				+ "/crosscomm", functionName, argument);
	}

}
