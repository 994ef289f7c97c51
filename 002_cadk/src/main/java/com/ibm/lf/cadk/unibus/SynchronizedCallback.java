package com.ibm.lf.cadk.unibus;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Passes messages from the caller of receive to the caller of waitMessage through an unbounded
 * queue.
 */
public final class SynchronizedCallback implements UniBusCallback
{
    private LinkedBlockingQueue<IncomingMessage> queue;

    public SynchronizedCallback()
    {
        queue = new LinkedBlockingQueue<IncomingMessage>();
    }

    public void receive(IncomingMessage i)
    {
        try
        {
            // put on an unbounded queue does not wait for space. If it is interrupted, the message
            // is queued with offer instead and the interrupt status is restored.
            queue.put(i);
        }
        catch (InterruptedException e)
        {
            queue.offer(i);
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Blocks until a message arrives. Returns null if interrupted, and the interrupt status is
     * then cleared.
     */
    public IncomingMessage waitMessage()
    {
        try
        {
            return queue.take();
        }
        catch (InterruptedException e)
        {
            return null;
        }
    }
}
