package com.ibm.lf.cadk.unibus;

import com.ibm.lf.cadk.core.CadkException;

/**
 * A UniBus specific exception that is the parent class for all exceptions that
 * are localized to the UniBus API. All UniBus exceptions have this class as 
 * their base class.
 * 
 */
public class UniBusException extends CadkException {
       
    private static final long serialVersionUID = 1L;

    /** Default UniBusException constructor. */
    public UniBusException() {
        super();
    }
    
    /**
     * This is a constructor that takes a message and a native exception to wrap.
     * 
     * @param m A meaningful error message.
     * @param e A native exception to wrap inside the UniBusException object.
     */
    public UniBusException(String m, Throwable e) {
        super(m, e);
    }
    
    
    /**
     * Creates a CADK UniBus exception with a specific message.
     * 
     * @param msg A meaningful error message.
     */
    public UniBusException(String msg) {
        super(msg);
    }
    
    
    public UniBusException(Throwable e) {
        super(e);
    }
}
