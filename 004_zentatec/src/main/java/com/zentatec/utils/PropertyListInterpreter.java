/*
 * Fallback callback that PropertyList.interpret calls for nested lists without an interpret<Name>
 * method.
 */
package com.zentatec.utils;

public interface PropertyListInterpreter {
    public boolean interpret(String pname,PropertyList pl);
}
