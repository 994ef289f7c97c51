package com.ibm.lf.cadk.crosscomm;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface which must be implemented by all local remote functions in order to
 * execute them.
 * 
 * 
 */
public interface FunctionRequestHandler {

	/**
	 * 
	 * This method executes the function. It takes the Serializable parameters
	 * input and returns the result of the function.
	 * 
	 * @param arguments
	 *            The object containing any parameters used by the function.
	 * @param context
	 *            can contain, but is not necessarily, Language, ContextId.
	 * @return the result of the function
	 * @throws FunctionErrorException
	 * 
	 * @see FunctionErrorException
	 * 
	 */
	public Serializable function(Serializable arguments,
			Map<String, String> context) throws FunctionErrorException;

	/**
	 * 
	 * Identifies the name of the function called.
	 * 
	 * @return the name of the function.
	 * 
	 */
	public String getFunctionName();

	/**
	 * 
	 * Sets default values for user defined Serializable data providing
	 * parameters and/or return objects in the exported methods.
	 * 
	 * @return the signature of the function.
	 * 
	 */
	public Serializable functionSignature();

	/**
	 * 
	 * Boolean flag indicating if function returns a value.
	 * 
	 * True means this function does not have a return statement.
	 * 
	 * @return true if function call has no return type.
	 * 
	 */
	boolean isVoid();
}
