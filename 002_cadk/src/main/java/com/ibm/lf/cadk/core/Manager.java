package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.unibus.InErrorMessage;
import com.ibm.lf.cadk.unibus.IncomingMessage;
import com.ibm.lf.cadk.unibus.OutErrorMessage;
import com.ibm.lf.cadk.unibus.OutMethodCallMessage;
import com.ibm.lf.cadk.unibus.OutMethodReturnMessage;
import com.ibm.lf.cadk.unibus.UInt32;
import com.ibm.lf.cadk.unibus.UniBusClient;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * This class is the base class that all the manageres inherit from.  It contains 
 * helper methods that all the manageres can use. 
 * <p>
 * <p>CORE API</p>
 * <p>a) Simplified function call API to send a function to the core and get a return 
 * 		or discard the result</p> 
 * <p>
 * <p>b) Function calls now accept parameters. The parameters must be serializable 
 * (such as a String) or a custom class mapped to an h file and generated with 
 * hcg. If you need to send files, you will probably have to write a custom param 
 * class since this will involve serializing your parameter to byte array and 
 * sending it as a parameter.</p>
 * <p>
 * <p>c) Added support to use UserNoticeService logging.  The logging mechanism 
 * 		operates as an extension to the default Java logger mechanism.  This 
 * 		abstracts the UserNotice service away from the developer.</p>
 * <p>
 *
 */
public abstract class Manager extends ErrorHandler {

	/**
	 * logger for Manager.
	 */
	private static Logger logger = Logger.getLogger("com.ibm.lf.cadk.core.Manager");
	
	/**
	 * Addon name for this application instance.
	 */
	private String addonName;
	
	/**
	 * UniBusClient that will be used by this instance.
	 */
	private UniBusClient unibusClient;
	
	/**
	 * The timeout for synchronous function calls.
	 */
	private static final long TIMEOUT = 10000;
	
	/**
	 * Constructor for the Manager class to ensure that it is instantiated correctly.
	 * @throws CadkInstantiationException if no CoreDataFactory has been created
	 */
	public Manager() throws CadkInstantiationException {
		logger.fine("Creating manager.");
		// The name and client are read from the factory once. Later changes there are not seen by
		// this manager.
		addonName = CoreDataFactory.getAddonName();
		unibusClient = CoreDataFactory.getUniBusClient();
		// If either value is missing, the manager is not built at all.
		if (unibusClient == null || addonName == null) {
			logger.severe("Error creating manager: Data factory not instantiated.");
			throw new CadkInstantiationException(
					"The data factory has not been instantiated yet.");
		} else {
			logger.fine("Done creating manager.");
		}
	}

	/**
	 * Getter for the addon name of the application running with this manager.
	 * @return
	 *       The string name of the addon (e.g. simple.test)
	 */
	protected String getAddonName() {
		return addonName;
	}

	/**
	 * Calls a function with parameters and expects a return. This must be a synchronous
	 * function call and we cannot be in the event handler when calling this.
	 * @param inter
	 *            - interface to call the method on
	 * @param path
	 *            - path of the interface
	 * @param context
	 * 			  - context for this call
	 * @param lang
	 * 			  - language for this call
	 * @param funcName
	 *            - the method to call
	 * @param params
	 *            - the parameters to send, which have an h file mapping and are
	 *            generated with hcg
	 * @param retType
	 *            the return type of the method call, which must be
	 *            serializable
	 * @return the result of the function call
	 * @throws CadkException
	 */
	protected Serializable callFunction(String inter,
										String path, 
										String context,
										String lang,
										String funcName,
										Serializable params, 
										Serializable retType) 
			throws CadkException {
		logger.fine("Calling function: " + funcName);
		OutMethodCallMessage msg = new OutMethodCallMessage(inter, path, funcName, params, false);
		// Context and language are set even when null or empty, unlike callVoidFunction, which
		// skips such values.
		msg.setLanguage(lang);
		msg.setContext(context);
		// Blocks for up to TIMEOUT, which is 10000 ms (10 seconds).
		IncomingMessage rslt = unibusClient.sendMessage(msg, TIMEOUT);
		if (rslt instanceof InErrorMessage) {
			// handleError always throws, so getBody below is reached only for replies that are not
			// errors.
			handleError((InErrorMessage) rslt);
		}
		// retType is the template the reply body is read into.
		return rslt.getBody(retType);
	}
	
	/**
	 * This method uses the global machine language for context.  This function should be used
	 * if the context/language is not required for the function call. You should consult your 
	 * interface file to determine if the context is used for your function or not. 
	 * @param inter
	 *            - interface to call the method on
	 * @param path
	 *            - path of the interface
	 * @param funcName
	 *            - the method to call
	 * @param params
	 *            - the parameters to send, which have an h file mapping and are
	 *            generated with hcg
	 * @param retType
	 *            the return type of the method call, which must be
	 *            serializable
	 * @return the result of the function call
	 * @throws CadkException
	 */
	protected Serializable callFunction(String inter,
										String path, 
										String funcName,
										Serializable params, 
										Serializable retType) 
			throws CadkException {
		logger.fine("Calling function: " + funcName);
		// Neither context nor language is set on this message.
		OutMethodCallMessage msg = new OutMethodCallMessage(inter, path, funcName, params, false);
		IncomingMessage rslt = unibusClient.sendMessage(msg, TIMEOUT);
		if (rslt instanceof InErrorMessage) {
			handleError((InErrorMessage) rslt);
		}
		return rslt.getBody(retType);
	}

	/**
	 * Calls a function that has an empty return value. 
	 * This method automatically sets the context to the local 
	 * machine context.  Please consult your interface file to ensure that the 
	 * context is not required for this data type. 
	 * @param inter
	 *            - interface to call the method on
	 * @param path
	 *            - path of the interface
	 * @param funcName
	 *            - the method to call
	 * @param params
	 *            - the parameters to send, which have an h file mapping and are
	 *            generated with hcg
	 * @throws CadkException
	 */
	protected void callVoidFunction(String inter, 
								    String path, 
								    String funcName,
									Serializable params) 
			throws CadkException {
		// A null context and language make the six-argument overload leave both unset.
		callVoidFunction(inter, path, null, null, funcName, params);
	}
	
	/**
	 * Calls a function that has an empty return value. 
	 * @param inter
	 *            - interface to call the method on
	 * @param path
	 *            - path of the interface
	 * @param context
	 * 			  - the context for this call; can be null if not required
	 * @param lang
	 * 			  - the language for this call; can be null if not required
	 * @param funcName
	 *            - the method to call
	 * @param params
	 *            - the parameters to send, which have an h file mapping and are
	 *            generated with hcg
	 * @throws CadkException
	 */
	protected void callVoidFunction(String inter, 
								    String path, 
								    String context,
								    String lang,
								    String funcName,
									Serializable params) 
			throws CadkException {
		logger.fine("Calling void function: " + funcName);
		OutMethodCallMessage msg = new OutMethodCallMessage(inter, path, funcName, params, false);
		// Null and "" both mean the value is not set.
		if (context != null && context.compareTo("") != 0) {
			logger.fine("Setting message context to: " + context);
			msg.setContext(context);
		}
		if (lang != null && lang.compareTo("") != 0) {
			logger.fine("Setting language to: " + lang);
			msg.setLanguage(lang);
		}
		// The reply body is discarded; only an error reply has an effect.
		IncomingMessage rslt = unibusClient.sendMessage(msg, TIMEOUT);
		if (rslt instanceof InErrorMessage) {
			handleError((InErrorMessage) rslt);
		}
	}

	/**
	 * Send response to an incoming message. This normally happens in a widget
	 * request handler for widgets.
	 * @param sender string indicating the sender
	 * @param serNumber the UniBus serial number 
	 * @param msg message being responded to
	 */
	protected void sendResponse(String sender, UInt32 serNumber,
			Serializable msg) {
		logger.fine("Sending message response to " + sender);
		// The sender and serial number must come from the request being answered, for example
		// those held by a WidgetRequestEvent.
		OutMethodReturnMessage retMsg = new OutMethodReturnMessage(sender,
				serNumber, msg);
		unibusClient.sendMessage(retMsg);
	}

	/**
	 * Sends an error response to an incoming message, with a string error
	 * mesage and a string error name
	 * @param sender string indicating the sender
	 * @param serNumber the UniBus serial number 
	 * @param name string indicating the name of the error thrown
	 * @param message string containing a message explaining the error
	 */
	protected void sendErrorResponse(String sender, UInt32 serNumber,
			String name, String message) {
		logger.fine("Sending error response to " + sender);
		// Addressed by sender and serial number in the same way as sendResponse.
		OutErrorMessage errorMsg = new OutErrorMessage(sender, serNumber, name,
				message);
		unibusClient.sendMessage(errorMsg);
	}
}
