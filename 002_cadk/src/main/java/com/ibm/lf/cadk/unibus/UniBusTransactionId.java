/*
 * Wraps a UInt32 transaction number as a value object whose equals and hashCode both come from
 * that number, so ids can serve as hash keys.
 */
package com.ibm.lf.cadk.unibus;

final class UniBusTransactionId {
    private UInt32 transactionId;
    
    public UniBusTransactionId() {
        this.transactionId = new UInt32(Integer.valueOf(0));
    }

    public UniBusTransactionId(int transactionId) {
        this.transactionId = new UInt32(Integer.valueOf(transactionId));
    }

    public UniBusTransactionId(UInt32 transactionId) {
        this.transactionId = transactionId;
    }
    
    public UInt32 getUInt32() {return transactionId;}
    
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (other instanceof UniBusTransactionId) {
            UniBusTransactionId otherId = (UniBusTransactionId)other;
            return transactionId.equals(otherId.getUInt32());
        }
        return false;
    }
    
    public int hashCode() {
        // The hash is the wrapped number's int value.
        return transactionId.intValue();
    }
    
}
