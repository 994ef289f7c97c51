package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.crosscomm.FunctionErrorException;
import com.ibm.lf.cadk.unibus.InErrorMessage;
import com.ibm.lf.cadk.unibus.ParsingException;
import com.ibm.lf.cadk.unibus.TypeException;
import com.ibm.lf.cadk.users.UserException;

import java.util.logging.Logger;

/**
 * This class is a helper class for the manageres that decodes Unibus errors and throws
 * the appropriate error.  In most cases an exception is thrown.  
 * <p>
 * <p>CORE API</p>
 * 
 *
 */
public abstract class ErrorHandler {
	
		/**
		 * Logger for manager.
		 */
		private static Logger logger = Logger.getLogger("com.ibm.lf.cadk.core.ErrorHandler");
		
		/**
		 * Handle an incoming error message.  This handler will parse 
		 * through the error message and subsequently throw the 
		 * appropriate exception.  
		 * @param msg
		 * 			The incoming error message.
		 * @throws CadkException 
		 * 			The incoming exception.
		 */
		protected static void handleError(InErrorMessage msg) throws CadkException {
			// Every branch throws, so this method never returns normally; callers rely on that. A
			// timeout is recognised in two ways: D-Bus NoReplyMessage from any sender, or
			// "Timeout" only when the sender is "UniBusClient". A "Timeout" from any other sender
			// goes to the final branch.
			if (msg.getErrorName().compareTo("org.freedesktop.DBus.Error.NoReplyMessage") == 0 ||
					(msg.getErrorName().compareTo("Timeout") == 0 && msg.getSender().compareTo("UniBusClient") == 0)) {
				logger.info("Found TimeoutException.");
				// Each branch reads the error body as a single string.
				throw new TimeoutException((String) msg.getBody(new String()));
			} else if (msg.getErrorName().compareTo("ParsingException") == 0) {
				// Construct the exception
				logger.info("Found ParsingException.");
				throw new ParsingException((String) msg.getBody(new String()));
			} else if (msg.getErrorName().compareTo("TypeException") == 0) {
				logger.info("Found TypeException");
				throw new TypeException((String) msg.getBody(new String()));
			} else if (msg.getErrorName().compareTo("org.freedesktop.DBus.Error.ServiceUnknown") == 0) { 
				logger.info("Found ServiceUnknownException.");
				throw new ServiceUnknownException((String) msg.getBody(new String()));
			} else if (msg.getErrorName().compareTo("com.ibm.lfcore.usermanager.somegenericerrorname") == 0) {
				logger.info("Found UserException.");
				throw new UserException((String) msg.getBody(new String()));
			} else if (msg.getErrorName().indexOf("FunctionError") >= 0) {
				logger.info("Found function error.");
				throw new FunctionErrorException((String) msg.getBody(new String()));
			} else {
				// The name and the body are joined with no separator.
				logger.warning("Error not found: " + msg.getErrorName()
						+ (String) msg.getBody(new String()));
				throw new CadkException("Unknown error found.");
			}
			}

	}
