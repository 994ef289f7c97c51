package com.zentatec.domino;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesThread;

/** Utility to manage Domino sinit/sterm semantics
  */
public class DominoThreadManager
  {
  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zentatec.domino.DominoThreadManager");

  private DominoThreadManager() {  }

  // Table of { Thread, Integer(level) } to control sinit/sterm levels.

  private static final Hashtable levelCounts = new Hashtable();


  /** Increase the current thread specific sinit level.
    *
    * The class that calls the outermost sinitThread is the one from which it will attempt stermThread.
    *
    * @return true if init, else false.
    */
  public static synchronized boolean sinitThread(String logPrefix)
    {
    if ( ! logPrefix.endsWith(": ") ) logPrefix += ": ";
    boolean initOK = false;

    Integer count = (Integer) levelCounts.get(Thread.currentThread());
    if ( count == null )
      {
      for(int i = 0; i < 3; i++)
        {
        try
          {
          if ( DominoSession.isServerRemote() )
            logger.info(logPrefix + "Skipping NotesThread.sinitThread() on thread '" + Thread.currentThread().getName() + "'");
          else
            {
            logger.info(logPrefix + "Calling NotesThread.sinitThread() on thread '" + Thread.currentThread().getName() + "'");
            NotesThread.sinitThread();
            logger.info(logPrefix + "Called  NotesThread.sinitThread() on thread '" + Thread.currentThread().getName() + "'");
            }
          initOK = true;
          break;
          }
        catch(Throwable t)
          {
          logger.log(Level.SEVERE, logPrefix + "Error in sinitThread() on thread '" + Thread.currentThread().getName() + "'", t);
          }
        }
      if ( initOK )
        levelCounts.put(Thread.currentThread(), new Integer(1));
      }
    else
      {
      levelCounts.put(Thread.currentThread(), new Integer(count.intValue() + 1));
      initOK = true;
      }

    return initOK;
    }

  /** Reduce the current thread specific sinit level.
    *
    * The class that calls the outermost sinitThread is the one from which it will attempt stermThread.
    *
    * If force, then any other preceeding sinit is ignored and it will attempt stermThread.
    */
  public static synchronized void stermThread(String logPrefix, boolean force)
    {
    if ( ! logPrefix.endsWith(": ") ) logPrefix += ": ";

    Integer count = (Integer) levelCounts.get(Thread.currentThread());
    if ( count == null )
      {
      // Not initialized on this thread; nothing to do.
      }
    else
      {
      if ( force || (count.intValue() == 1) )
        {
        if ( DominoSession.isServerRemote() )
          logger.info(logPrefix + "Skipping NotesThread.stermThread() on thread '" + Thread.currentThread().getName() + "'");
        else
          {
          logger.info(logPrefix + "Calling NotesThread.stermThread() on thread '" + Thread.currentThread().getName() + "'");
          NotesThread.stermThread();                  // sterm this thread for this level
          logger.info(logPrefix + "Called  NotesThread.stermThread() on thread '" + Thread.currentThread().getName() + "'");
          }
        levelCounts.remove(Thread.currentThread());
        }
      else
        levelCounts.put(Thread.currentThread(), new Integer(count.intValue() - 1));
      }
    }

  /** Indicate if the current Thread is initialized for Domino
    */
  public static synchronized boolean isCurrentThreadInitialized()
    {
    return levelCounts.get(Thread.currentThread()) != null;
    }

  /** The number of currently active threads (of all nesting levels)
    */
  public static synchronized int numActiveThreads()
    {
    return levelCounts.size();
    }

  /** Log the active threads
    */
  public static synchronized void logActiveThreads()
    {

    logger.info("DominoThreadManager: Active threads: " + levelCounts);
    }
  }
