package com.ibm.lf.cadk.unibus;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Client-side UniBus application.
 * 
 * <p>The UniBusClient communicates  with peers using the UniBus 
 * protocol to coordinate, message and distribute work by sending and receiving
 * messages over a defined transport layer.  In most cases this transport will
 * be a network, but it is possible to use other transports as necessary.</p>
 * 
 * 
 */
public final class UniBusClient {

    /** Default (static) Logger for the UniBusClient class. */
    private static Logger logger = Logger.getLogger(UniBusClient.class.getCanonicalName());

    /** Outgoing message queue for the sender thread. */
    private LinkedBlockingQueue<UniBusTransaction> outQueue;
 
    /** Incoming message queue for the processor thread. */   
    private LinkedBlockingQueue<UniBusTransaction> inQueue;
    
    /** Waiting Room (hash map) containing the transactions that are still
     * waiting on responses.  The UniBusTransactionId key represents the serial
     * number of dangling responses. */
    private Map<UniBusTransactionId, UniBusTransaction> waitingRoom;

    /** Sender thread of this client. */
    private SenderThread senderThread;

    /** Receiver thread of this client. */
    private ReceiverThread receiverThread;

    /** Processor thread of this client. */
    private ProcessorThread processorThread;

    /** Maintenance thread of this client. */
    private MaintenanceThread maintenanceThread;

    /** UniBus connection container for the host/port information used
     *  by this client. */
    private UniBusConnection uniBusConn;

    /** The current serial number that should be used next. */
    private UInt32 currentSerial;
    
    
    protected UniBusClient() {
    	
    }
    
    
    /**
     * Creates a UniBus client that is connected to the host/port specified in the
     * UniBusConnection object passed in as a parameter.   This assumes that no 
     * one is listening for incoming messages.
     * 
     * @param connection The host and port information stored in a UniBus connection
     * object.
     * 
     * @exception IOException thrown if the connection cannot be established.
     */
    public UniBusClient(UniBusConnection connection) throws IOException {
    	this(connection, null);
    }
    
    
    /**
     * Creates a UniBus client that is connected to the host/port specified in the
     * UniBusConnection object passed in as a parameter.   The UniBusCallback object
     * passed in will be used to receive incoming messages.
     * 
     * @param uniBusConn The host and port information stored in a UniBus connection
     * object.
     * @param callback A UniBusCallback object that can be used to receive incoming
     * messages that were not a response to this client.
     * 
     * @exception IOException thrown if the connection cannot be established.
     */
    public UniBusClient(UniBusConnection uniBusConn, UniBusCallback callback) throws IOException {
        this.uniBusConn = uniBusConn;
        
        this.currentSerial = new UInt32(1);
        
        this.inQueue = new LinkedBlockingQueue<UniBusTransaction>();
        this.outQueue = new LinkedBlockingQueue<UniBusTransaction>();
        this.waitingRoom = new HashMap<UniBusTransactionId, UniBusTransaction>();

        this.senderThread = new SenderThread(this.uniBusConn, this.outQueue, this.inQueue, this.waitingRoom);
        this.senderThread.setDaemon(true);
        this.senderThread.start();

        this.receiverThread = new ReceiverThread(this.uniBusConn, this.inQueue, this.waitingRoom, callback);
        this.receiverThread.setDaemon(true);
        this.receiverThread.start();
        
        this.processorThread = new ProcessorThread(this.inQueue);
        this.processorThread.setDaemon(true);
        this.processorThread.start();
        
        this.maintenanceThread = new MaintenanceThread(this.waitingRoom, this.inQueue);
        this.maintenanceThread.setDaemon(true);
        this.maintenanceThread.start();
    }
    
    
    /**
     * Sends a message from this client and returns a response message.   This 
     * routine will take care of synchronizing the output stream and will block
     * until a return message comes back with the serial number that matches the 
     * serial number on the outgoing message.
     * 
     * @param message The outgoing message to send through this UniBus connection.
     * @param timeoutInMilliseconds How long to wait for a response.
     * 
     * @return Returns the incoming response message.
     */
    public IncomingMessage sendMessage(OutMethodCallMessage message, long timeoutInMilliseconds) {
        SynchronizedCallback callback = new SynchronizedCallback();
        sendMessage(message, callback, timeoutInMilliseconds);
        return callback.waitMessage();
    }
    
    
    /**
     * Sends an asynchronous message from this client while specifying an asynchronous 
     * callback object that will receive the response.   This 
     * routine will take care of synchronizing the output stream.
     * 
     * @param message The outgoing message to send through this UniBus connection.
     * @param callback The UniBusCallback object that should be called when a response
     * is received.
     * @param timeoutInMilliseconds How long to wait for a response.
     */
    public void sendMessage(OutMethodCallMessage message, UniBusCallback callback, long timeoutInMilliseconds) {

        synchronized(this.outQueue) {
            try {
                UniBusClient.logger.fine("Adding message to outQueue.");
                message.setSerialNumber(currentSerial);
                UniBusTransaction transaction = new UniBusTransaction(new UniBusTransactionId(currentSerial),
                        message, callback, true, new Date(new Date().getTime() + timeoutInMilliseconds));
                this.outQueue.put(transaction);
             }
            catch (InterruptedException e) { 
                UniBusClient.logger.warning("InterruptedException received while queueing, returning error.");
                this.inQueue.offer(new UniBusTransaction(InErrorMessage.createErrorMessage(
                        "UniBusClient",
                        currentSerial,
                        "InterruptedException",
                        new String("The message could not be queued for sending.")
                ), callback));
            }
            
            currentSerial = new UInt32(this.currentSerial.longValue() + 1); 
        }    
    }
    

    /**
     * Sends a message from this client without expecting a response.
     * 
     * @param message The outgoing message to send through this UniBus connection.
     */
    public void sendMessage(OutgoingMessage message) {
        
        synchronized(this.outQueue) {
            try {
                UniBusClient.logger.fine("Adding message to outQueue.");
                message.setSerialNumber(currentSerial);
                UniBusTransaction transaction = new UniBusTransaction(new UniBusTransactionId(currentSerial),
                        message, null, false, new Date(new Date().getTime()));
                this.outQueue.put(transaction);
             }
            catch (InterruptedException e) { 
            }
            
            currentSerial = new UInt32(this.currentSerial.longValue() + 1); 
        }    
    }
    

    /**
     * Thread dedicated to taking outgoing messages from the 
     * UniBusTransaction queue and sending it to the stream of bytes
     * represented by the UniBusConnection.
     * 
     */
    private class SenderThread extends Thread {

        /** The queue of messages going out to the UniBus stream. */
        private LinkedBlockingQueue<UniBusTransaction> outQueue;

        /** The transaction waiting room. */
        private Map<UniBusTransactionId, UniBusTransaction> waitingRoom;

        private LinkedBlockingQueue<UniBusTransaction> inQueue;

        /** The reference to the connection information. */
        private UniBusConnection out;


        /**
         * Constructor that takes the UniBus connection information to send
         * the data elsewhere and a queue to get outgoing messages from.
         * 
         * @param out The UniBus connection representing the bus.
         * @param outQueue The blocking queue that supplies outgoing messages.
         * @param inQueue The blocking queue that receives error messages.
         * @param waitingRoom The transaction waiting room.
         */
        public SenderThread(UniBusConnection out, LinkedBlockingQueue<UniBusTransaction> outQueue,
                LinkedBlockingQueue<UniBusTransaction> inQueue, Map<UniBusTransactionId, UniBusTransaction> waitingRoom) {
            this.outQueue = outQueue;
            this.inQueue = inQueue;
            this.out = out;
            this.waitingRoom = waitingRoom;
        }


        /**
         * Infinitely loop over the outgoing message queue.  Send the message,
         * and if a response is expected, then put it in the waiting room.
         */
        public void run() {
            UniBusClient.logger.fine("Running");

            while (true) {
                try {
                    UniBusClient.logger.fine("Waiting for transaction from out queue");
                    UniBusTransaction transaction = this.outQueue.take();
                    UniBusClient.logger.fine("Received Transaction (" + transaction.getTransactionId().getUInt32() + ") from out queue");

                    OutgoingMessage outgoingMsg = transaction.getOutgoingMsg();
                    UniBusClient.logger.fine("Serializing outgoing message:\n  " +
                            "Sender: " + outgoingMsg.getSender() + "\n  " +
                            "Destination: " + outgoingMsg.getDestination() + "\n  " + 
                            "Serial Number: " + outgoingMsg.getSerialNumber() + "\n");

                    try {
                        synchronized(this.waitingRoom) {
                            outgoingMsg.serialize(out.getOutputStream());
                            if (transaction.getResponseExpected()) {
                                UniBusClient.logger.fine("Response expected, adding Transaction (" + transaction.getTransactionId().getUInt32() + ")");
                                this.waitingRoom.put(transaction.getTransactionId(), transaction);
                            }
                        }
                    }
                    catch (ParsingException e) {
                        if (transaction.getResponseExpected()) {
                            InErrorMessage errorMsg = InErrorMessage.createErrorMessage(
                                    "UniBusClient", 
                                    transaction.getTransactionId().getUInt32(), 
                                    "ParsingException", 
                                    new String("The stream could not be read from properly.")
                            );
                            UniBusClient.logger.warning("ParsingException found when sending, returning error.");
                            this.inQueue.put(new UniBusTransaction(errorMsg, transaction.getCallback()));
                        }
                    }
                    catch (TypeException e) {
                        if (transaction.getResponseExpected()) {
                            InErrorMessage errorMsg = InErrorMessage.createErrorMessage(
                                    "UniBusClient", 
                                    transaction.getTransactionId().getUInt32(), 
                                    "TypeException", 
                                    new String("The message contains an invalid type.")
                            );
                            UniBusClient.logger.warning("TypeException found when sending, returning error.");
                            this.inQueue.put(new UniBusTransaction(errorMsg, transaction.getCallback()));
                        }
                    }
                    catch (UniBusException e) {
                        if (transaction.getResponseExpected()) {
                            InErrorMessage errorMsg = InErrorMessage.createErrorMessage(
                                    "UniBusClient", 
                                    transaction.getTransactionId().getUInt32(), 
                                    "UniBusException", 
                                    new String("An unexpected bus exception was received.")
                            );
                            UniBusClient.logger.warning("Exception found when sending, returning error.");
                            this.inQueue.put(new UniBusTransaction(errorMsg, transaction.getCallback()));
                        }
                    }
                    catch (IOException e) {
                        if (transaction.getResponseExpected()) {
                            InErrorMessage errorMsg = InErrorMessage.createErrorMessage(
                                    "UniBusClient", 
                                    transaction.getTransactionId().getUInt32(), 
                                    "IOException", 
                                    new String("The stream could not be written to properly.")
                            );
                            UniBusClient.logger.warning("IOException found when sending, returning error.");
                            this.inQueue.put(new UniBusTransaction(errorMsg, transaction.getCallback()));
                        }
                        throw e;
                    }
                }
                catch (InterruptedException e) {
                    UniBusClient.logger.warning("InterruptedException received.");
                }
                catch (IOException e) {
                    UniBusClient.logger.warning("IOException obtained while getting stream.");
                }
            }
        }
    }

    
    /**
     * Thread dedicated to taking incoming messages from the UniBus stream, 
     * converting them to incoming messages, and then putting them on a
     * processor queue.  This thread also handles re-connection logic
     * if the InputStream associated with the UniBusConnection cannot be 
     * read from.
     * 
     */
    private class ReceiverThread extends Thread {

        /** The queue that incoming messages on the stream are consumed into. */
        private LinkedBlockingQueue<UniBusTransaction> inQueue;

        /** The reference to the connection information. */
        private UniBusConnection in;
        
        private UniBusCallback cb;

        /** The transaction waiting room containing blocking threads that are waiting
         * on responses to messages that this client sent. */
        private Map<UniBusTransactionId, UniBusTransaction> waitingRoom;

        /**
         * Constructor that takes the UniBus connection information to as input so that
         * messages can be read from its stream and a queue that the input should
         * be consumed into.
         * 
         * @param in The UniBus connection representing the bus.
         * @param queue The blocking queue that incoming messages are put on.
         * @param map The transaction waiting room.
         */
        public ReceiverThread(UniBusConnection in, LinkedBlockingQueue<UniBusTransaction> queue, 
                Map<UniBusTransactionId, UniBusTransaction> map) {
            this(in, queue, map, null);
        }
        
        public ReceiverThread(UniBusConnection in, LinkedBlockingQueue<UniBusTransaction> inQueue,
                Map<UniBusTransactionId, UniBusTransaction> waitingRoom, UniBusCallback cb) {
            this.in = in;
            this.inQueue = inQueue;
            this.waitingRoom = waitingRoom;
            this.cb = cb;
        }
        
        
        /**
         * Attempt to reconnect to the host/port using the same bus connection information
         * supplied when this client was instantiated.  The outcome is reported as a
         * signal message on the in queue.
         */
        private void reconnect(long waitTimeInMilliseconds) {
            try {
                Thread.sleep(waitTimeInMilliseconds);
				uniBusConn.reconnect();
				UniBusClient.logger.info("Reconnect successful.");
				InSignalMessage signalMsg = InSignalMessage.createSignalMessage(
						"UniBusClient",                             //Sender
						"/unibusclient/local",                      //Origin
						"unibusclient.local",                       //Destination
						"ReconnectSuccess",                         //Name of signal
						new String("Reconnection attempt succeeded.")             //Description of signal
				);
				inQueue.put(new UniBusTransaction(signalMsg, this.cb));
            } catch (AuthenticationException ae) {
            	UniBusClient.logger.severe("Reconnect failed: auth failure.");
				InSignalMessage signalMsg = InSignalMessage.createSignalMessage(
						"UniBusClient",                             //Sender
						"/unibusclient/local",                      //Origin
						"unibusclient.local",                       //Destination
						"ReconnectAuthFailed",                         //Name of signal
						new String("Reconnection attempt failed.  Authentication failure.")             //Description of signal
				);
            	try {
					inQueue.put(new UniBusTransaction(signalMsg, this.cb));
				} catch (InterruptedException ie) {
					//Ignore.
				}
            } catch (UniBusException uE) {
            	UniBusClient.logger.severe("Reconnect failed: UniBusException.");
				InSignalMessage signalMsg = InSignalMessage.createSignalMessage(
						"UniBusClient",                             //Sender
						"/unibusclient/local",                      //Origin
						"unibusclient.local",                       //Destination
						"ReconnectIOFailed",                         //Name of signal
						new String("Reconnection attempt failed.  UniBusException: " + uE.getMessage())             //Description of signal
				);
            	try {
					inQueue.put(new UniBusTransaction(signalMsg, this.cb));
				} catch (InterruptedException ie) {
					//Ignore.
				}
            } catch (IOException ioE) {
            	UniBusClient.logger.severe("Reconnect failed: i/o failure.");
				InSignalMessage signalMsg = InSignalMessage.createSignalMessage(
						"UniBusClient",                             //Sender
						"/unibusclient/local",                      //Origin
						"unibusclient.local",                       //Destination
						"ReconnectIOFailed",                         //Name of signal
						new String("Reconnection attempt failed.  I/O failure.")             //Description of signal
				);
            	try {
					inQueue.put(new UniBusTransaction(signalMsg, this.cb));
				} catch (InterruptedException ie) {
					//Ignore.
				}
            } catch (InterruptedException iE) {
				//Ignore.
			}
        }


        /**
         * Infinitely loop over reading messages from the UniBus stream connected
         * by the UniBus connection.  If a parsing exception or communications exception
         * occurs try to reconnect.
         */
        public void run() {
            UniBusClient.logger.fine("Running");

            while (true) {
                try {
                    IncomingMessage incomingMsg;
                    UniBusClient.logger.fine("Waiting for message");
                    incomingMsg = IncomingMessage.createMessage(in.getInputStream());
                    UniBusClient.logger.fine("Received a message");

                    if (incomingMsg instanceof InErrorMessage) {
                        UniBusClient.logger.fine("Message is an error");
                        InErrorMessage errorMsg = (InErrorMessage)incomingMsg;
                        UniBusTransactionId key = new UniBusTransactionId(errorMsg.getReplySerial());
                        UniBusClient.logger.fine("Error is in response to serial (" + errorMsg.getReplySerial() + ")");

                        synchronized(this.waitingRoom) {
                            UniBusTransaction transaction = this.waitingRoom.get(key);
                            if (transaction != null) {
                                UniBusClient.logger.fine("Adding transaction to inQueue");
                                this.waitingRoom.remove(key);
                                transaction.setIncomingMsg(incomingMsg);
                                this.inQueue.put(transaction);
                            }
                            else {
                                UniBusClient.logger.fine("The error message did not  have a valid transaction waiting for it.");
                            }
                        }
                    }
                    else if (incomingMsg instanceof InMethodReturnMessage) {
                        UniBusClient.logger.fine("Message is a method return");
                        InMethodReturnMessage responseMsg = (InMethodReturnMessage)incomingMsg;
                        UniBusTransactionId key = new UniBusTransactionId(responseMsg.getReplySerial());
                        UniBusClient.logger.fine("The method return is in response to serial (" + responseMsg.getReplySerial() + ")");
                        synchronized(this.waitingRoom) {
                            UniBusTransaction transaction = this.waitingRoom.get(key);
                            if (transaction != null) {
                                UniBusClient.logger.fine("Adding transaction to inQueue");
                                this.waitingRoom.remove(key);
                                transaction.setIncomingMsg(incomingMsg);
                                this.inQueue.put(transaction);
                            }
                            else {
                                UniBusClient.logger.fine("The method return did not have a transaction waiting for it");
                            }
                        }
                    }
                    else {
                        /*
                         * At this point, the message is not in response to something
                         * and must be processed by the incoming client callback.
                         */
                        UniBusClient.logger.fine("Message is not error or method return.");
                        UniBusClient.logger.fine("Message serial (" + incomingMsg.getSerialNumber() + ")");

                        UniBusTransaction transaction = new UniBusTransaction(incomingMsg, this.cb);
                        UniBusClient.logger.fine("Adding message to inQueue");
                        this.inQueue.put(transaction);
                    }
                }
                catch (InterruptedException e) {
                    UniBusClient.logger.warning("InterruptedException received.");
                }
                catch (UniBusException e) {
                    UniBusClient.logger.severe("UniBusException received while reading the stream.");
                    reconnect(10000);
                }
                catch (IOException e) {
                    UniBusClient.logger.severe("IOException received while reading the stream.");
                    reconnect(10000);
                }
            }
        }
    }

    
    /**
     * This thread runs infinitely, processing messages that come into
     * the client and handing them to the callback of their transaction.
     * 
     */
    private class ProcessorThread extends Thread {

        /** Incoming message queue that the processor thread consumes from. */
    	private LinkedBlockingQueue<UniBusTransaction> inQueue;

        /**
         * Constructor that takes the queue that incoming messages are consumed from
         * to be processed.
         * 
         * @param inQueue The blocking queue that supplies incoming messages.
         */
        public ProcessorThread(LinkedBlockingQueue<UniBusTransaction> inQueue) {
            this.inQueue = inQueue;
        }


        /**
         * Infinitely processes messages that are taken from the in queue.
         */
        public void run() {
            UniBusClient.logger.finer("Running");

            while (true) {
                try {
                    UniBusClient.logger.fine("Waiting to process.");
                    UniBusTransaction transaction = this.inQueue.take();
                    UniBusClient.logger.fine("Received Transaction (" + transaction.getTransactionId().getUInt32() + ")");

                    IncomingMessage msg = transaction.getIncomingMsg();
                    UniBusClient.logger.fine("Processing message: " + msg.toString() + "\n  " + 
                            "Sender: " + msg.getSender() + "\n  " +
                            "Destination: " + msg.getDestination() + "\n  " + 
                            "Serial Number: " + msg.getSerialNumber() + "\n");

                    UniBusCallback callback = transaction.getCallback();
                    if (callback != null) {
                        UniBusClient.logger.fine("Call transaction callback.");
                        callback.receive(transaction.getIncomingMsg());
                    }
                    else {
                        UniBusClient.logger.fine("Transaction does not have a callback.");
                    }
                }
                catch (InterruptedException e) {
                    UniBusClient.logger.warning("InterruptedException received.");
                }
            }
        }
    }
    
    
    private class MaintenanceThread extends Thread {
        private Map<UniBusTransactionId, UniBusTransaction> waitingRoom;
        private LinkedBlockingQueue<UniBusTransaction> inQueue;

        public MaintenanceThread(Map<UniBusTransactionId, UniBusTransaction> waitingRoom, LinkedBlockingQueue<UniBusTransaction> inQueue) {
            this.waitingRoom = waitingRoom;
            this.inQueue = inQueue;
        }

        public void run() {
            UniBusClient.logger.fine("Running");
            UniBusTransaction trans;

            while(true) {
                synchronized(this.waitingRoom) {
                    UniBusTransactionId[] keys = waitingRoom.keySet().toArray(new UniBusTransactionId[0]);
                    for (int i = 0; i < keys.length; i++) {
                        UniBusTransactionId key = keys[i];
                        trans = this.waitingRoom.get(key);
                        if (trans.responseTimeout().before(new Date())) {
                            UniBusClient.logger.warning("Transaction (" + key.getUInt32().longValue() + ") timed out " +
                                    "and is being removed.");
                            this.waitingRoom.remove(key);
                            try {
                                this.inQueue.put(new UniBusTransaction(InErrorMessage.createErrorMessage(
                                        "UniBusClient",         //Sender
                                        key.getUInt32(),        //Reply serial
                                        "Timeout",              //Name of error
                                        new String("This message has timed out waiting for a response")       //Error message
                                ), trans.getCallback()));
                            }
                            catch (InterruptedException e) {
                                UniBusClient.logger.warning("InterruptedException received.");
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    UniBusClient.logger.warning("InterruptedException received while sleeping.");
                }
            }
        }
    }
}
