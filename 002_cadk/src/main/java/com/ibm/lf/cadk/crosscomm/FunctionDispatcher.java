package com.ibm.lf.cadk.crosscomm;

import com.ibm.lf.cadk.core.CadkException;
import com.ibm.lf.cadk.unibus.ParsingException;
import com.ibm.lf.cadk.unibus.TypeException;

import java.io.Serializable;

/**
 * Interface that connects the individual add-on function managers.
 * 
 * For use within the CADK. Cannot be overwritten.
 * 
 * @exclude
 * 
 */
public interface FunctionDispatcher {

	/**
	 * Register a function to be used with CADK.
	 * 
	 * @param requestHandler
	 *            accepts all registered functions
	 * @throws FunctionAlreadyRegistered
	 * 
	 * @see FunctionRequestHandler
	 * 
	 */
	public void registerFunction(FunctionRequestHandler requestHandler)
			throws FunctionAlreadyRegistered;

	/**
	 * Unregister the function.
	 * 
	 * @param requestHandler
	 *            removes all registered functions
	 * 
	 * @see FunctionRequestHandler
	 * 
	 */
	public void unregisterFunction(FunctionRequestHandler requestHandler);

	/**
	 * 
	 * Calls a specific registered function.
	 * 
	 * @param destination
	 *            the add-on providing the function.
	 * @param functionName
	 *            the function being requested for processing.
	 * @param argument
	 *            the argument related to the function.
	 * @param defaultRetType
	 *            this is the return type.
	 * @return the result of this call to a specific registered function.
	 * @throws FunctionErrorException
	 * @throws TypeException
	 * @throws ParsingException
	 * @throws CadkException
	 * 
	 * @see FunctionRequestHandler
	 * @see FunctionErrorException
	 * 
	 */
	public Serializable callFunction(String destination, String functionName,
			Serializable argument, Serializable defaultRetType)
			throws FunctionErrorException, TypeException, ParsingException,
			CadkException;

	/**
	 * 
	 * Calls a <b>void</b> function. This style ignores the return.
	 * 
	 * @param destination
	 *            the add-on providing the function.
	 * @param functionName
	 *            the function being requested for processing.
	 * @param argument
	 *            the argument related to the function.
	 * @throws FunctionErrorException
	 * @throws TypeException
	 * @throws CadkException
	 * 
	 * @see FunctionRequestHandler
	 * @see FunctionErrorException
	 * 
	 */
	public void callVoidFunction(String destination, String functionName,
			Serializable argument) throws FunctionErrorException,
			TypeException, CadkException;
}
