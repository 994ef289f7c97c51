/*
 * Holds the state of one bus exchange: its id, an outgoing or incoming message, the callback,
 * whether a response is expected and a response timeout. The first constructor builds one around
 * an incoming message; the second builds one around an outgoing message with the caller's id, flag
 * and timeout. Only the incoming message can be replaced after construction, through
 * setIncomingMsg.
 */
package com.ibm.lf.cadk.unibus;

import java.util.Date;

final class UniBusTransaction {
    private UniBusTransactionId     transactionId;
    private OutgoingMessage         outMsg;
    private IncomingMessage         inMsg;
    private UniBusCallback          cb;
    private boolean                 responseExpected;
    private Date                    responseTimeout;
    
    public                    UniBusTransaction(IncomingMessage inMsg, UniBusCallback cb) {
        // Every transaction built here gets an id wrapping the value 0.
        this.transactionId = new UniBusTransactionId();
        this.inMsg = inMsg;
        this.cb = cb;
        this.responseExpected = false;
        // The epoch is stored rather than null, so responseTimeout() never returns null for
        // transactions built by this constructor.
        this.responseTimeout = new Date(0);
        
    }
    
    public                    UniBusTransaction(UniBusTransactionId transactionId, OutgoingMessage outMsg, UniBusCallback cb, boolean responseExpected, Date responseTimeout) {
        this.transactionId = transactionId;
        this.outMsg = outMsg;
        this.cb = cb;
        this.responseExpected = responseExpected;
        this.responseTimeout = responseTimeout;
    }
    
    public UniBusTransactionId    getTransactionId() {return transactionId;}
    public OutgoingMessage        getOutgoingMsg() {return outMsg;}
    public void                   setIncomingMsg(IncomingMessage inMsg) {this.inMsg = inMsg;}
    public IncomingMessage        getIncomingMsg() {return inMsg;}
    public UniBusCallback         getCallback() {return cb;}
    public boolean                getResponseExpected() {return responseExpected;}
    public Date                   responseTimeout() {return responseTimeout;}
}
