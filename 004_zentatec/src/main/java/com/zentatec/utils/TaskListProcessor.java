package com.zentatec.utils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronous task dispatcher that executes NamedRunnable objects.
 * <p>
 * Posted tasks are queued and executed by one or many processing threads.
 * Threads remove the task at the front of the list and execute them.  Tasks
 * are removed in order from the queue; however, when tasks are posted, they
 * are appended to the queue.  This means that new tasks will run after
 * existing queued tasks unless they are waiting for a processing thread to
 * become available.
 */
public class TaskListProcessor {
    private static Logger logger = Logger.getLogger("com.zentatec.utils.TaskListProcessor");

    /** Must be synchronized when doing any operations on this list. */
    private final LinkedList taskList = new LinkedList();
    /**
     * Workers are daemon threads that never leave run(), so they do not keep the JVM alive.
     */
    private final TaskListProcessorThread threads[];
    public static final int TASK_UNKNOWN = 0;
    public static final int TASK_PENDING = 1;
    public static final int TASK_RUNNING = 2;

    private boolean paused;

    /**
     * Threads are only created here and nothing runs until start(). With numThreads 0, queued
     * tasks never run.
     */
    public TaskListProcessor( int numThreads ) {
        threads = new TaskListProcessorThread[numThreads];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new TaskListProcessorThread(i);
        }
    }

    public void start() {
        for (int i = 0; i < threads.length; i++) {
            // Workers never exit, so a second start() finds them all alive and skips them.
            if (!threads[i].isAlive()) {
                threads[i].start();
            }
        }
    }

    /**
     * paused is written outside the lock. Workers recheck it under taskList after notifyAll wakes
     * them. Pausing does not stop tasks that are already running.
     */
    public final void setPaused( boolean paused ) {
        this.paused = paused;
        // Wake someone waiting on an idle processing list (if we unpause).
        synchronized (taskList) {
            taskList.notifyAll();
        }
    }

    public final boolean getPaused() {
        return paused;
    }

    /**
     * If list not empty, set paused false
     * @return true of pause was removed, false if still paused.
     */
    public final boolean unpauseIfPendingTasks() {
        // setPaused takes the same lock again, which is fine because Java monitors are reentrant.
        synchronized (taskList) {
            if (!taskList.isEmpty()) {
                setPaused(false);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * @return true when paused and no worker is working, false otherwise.
     */
    public final boolean isPaused() {
        if (!paused) {
            return false;
        }
        synchronized (taskList) {
            for (int i = 0; i < threads.length; i++) {
                if (!threads[i].isIdle()) {
                    return false;
                }
            }
            return true;
        }
    }

    public final void addTask(NamedRunnable runnable) {
        synchronized (taskList) {
            taskList.addLast(runnable);
            taskList.notifyAll();
        }
    }

    /**
     * Removes only the first queued task with that name. A task a worker has already taken is not
     * affected. taskName must not be null.
     */
    public final NamedRunnable removeTask(String taskName) {
        synchronized (taskList) {

            ListIterator li = taskList.listIterator(0);
            NamedRunnable nr;

            while (li.hasNext()) {
                nr = (NamedRunnable) li.next();
                if (taskName.equals(nr.getRunnableName())) {
                    li.remove();
                    return nr;
                }
            }
            return null;
        }
    }

    /**
     * The current number of scheduled tasks on this TaskListProcessor.
     * This includes the current tasks being processed plus any tasks in
     * the task queue.
     */
    public final int getNumTasks() {
        synchronized (taskList) {
            int count = taskList.size();

            for (int i = 0; i < threads.length; i++) {
                // A worker counts as busy from taking a task until it is back in its wait, so
                // running tasks are included.
                if (threads[i].isAlive() && !threads[i].isIdle()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Determines if this TaskListProcessor is idle or not.  The
     * result is a 'snapshot' of the current state or this TaskListProcessor
     * and can be stale.  The value will be stale as soon as the value is
     * returned.
     *
     * @return true if no tasks are scheduled or being processed on this TaskListProcessor,
     * false if there is at least one task working or soon to be working.
     */
    public final boolean isIdle() {
        synchronized (taskList) {
            if (!taskList.isEmpty()) {
                return false;
            }
            // Before start(), every worker's idle flag is still false, so this reports not idle
            // until each worker first reaches its wait.
            for (int i = 0; i < threads.length; i++) {
                if (!threads[i].isIdle()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Wait until the task processing list goes empty and then until all tasks have completed.
     * @param pollingInterval millis
     */
    public final void waitUntilIdle(long pollingInterval) {
        while (true) {
            synchronized (taskList) {
                // wait() releases the lock, and workers notifyAll after each removal, which wakes
                // this loop. An interrupt restores the interrupt status and ends the wait.
                while (!taskList.isEmpty()) {
                    try {
                        taskList.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // An empty queue is not enough, because a worker may still be running its last
                // task. isIdle() catches that case.
                if (isIdle()) {
                    return;
                }
            }
            // Tasks may still be running after the queue drains; poll until idle.
            try {
                Thread.sleep(pollingInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Determines if this task is running or pending.
     *
     * @return TaskListProcessor.TASK_PENDING if task is still in the pending list,
     * TaskListProcessor.TASK_RUNNING if the task is running, or TaskListProcessor.TASK_UNKNOWN.
     */
    public int getTaskState(String taskName) {

        synchronized (taskList) {

            for (int i = 0; i < threads.length; i++) {
                // Running is checked before pending, so a name that is both running and queued
                // reports TASK_RUNNING.
                if (!threads[i].isIdle() && taskName.equals(threads[i].currentRunnableName)) {
                    return TASK_RUNNING;
                }
            }

            if (!taskList.isEmpty()) {
                ListIterator li = taskList.listIterator(0);
                NamedRunnable nr;

                while (li.hasNext()) {
                    nr = (NamedRunnable) li.next();
                    if (taskName.equals(nr.getRunnableName())) {
                        return TASK_PENDING;
                    }
                }
            }
            return TASK_UNKNOWN;
        }
    }

    public void logTasks(Logger logger, String logPrefix) {

        Vector running = new Vector();
        Vector pending = new Vector();

        // Names are copied under the lock and logged after it is released. The final isIdle() is a
        // separate, later snapshot.
        synchronized (taskList) {
            String temp;

            for (int i = 0; i < threads.length; i++) {
                if (!threads[i].isIdle()) {
                    temp = threads[i].currentRunnableName;
                    if (temp != null) {
                        running.add(temp);
                    }
                }
            }

            if (!taskList.isEmpty()) {
                ListIterator li = taskList.listIterator(0);
                NamedRunnable nr;

                while (li.hasNext()) {
                    nr = (NamedRunnable) li.next();
                    pending.add(nr.getRunnableName());
                }
            }

        }

        logger.info(logPrefix + ": Running tasks: " + running);
        logger.info(logPrefix + ": Pending tasks: " + pending);
        logger.info(logPrefix + ": Processor is " + (paused?"paused":"not paused") + " and "
                + (isIdle()?"idle":"not idle"));
    }

    private final class TaskListProcessorThread
            extends Thread
    {
        private boolean idle;
        public String currentRunnableName;

        TaskListProcessorThread(int threadNum) {
            super("TaskListProcessorThread." + threadNum);
            this.setDaemon(true);
        }

        // A bit of a race but as close as we can get without much additional complications.
        public boolean isIdle() {
            return idle;
        }

        public void run() {
            NamedRunnable r = null;

            while (true) {
                synchronized (taskList) {
                    // idle only changes while taskList is held, so processor checks under that
                    // lock see it in step with the queue.
                    idle = true;
                    // The loop recheck covers spurious wakeups and another worker taking the task
                    // first.
                    while (paused || taskList.isEmpty()) {
                        try {
                            taskList.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Stays non-idle through r.run() and only turns idle again when it next takes
                    // the lock.
                    idle = false;
                    if (!taskList.isEmpty()) {
                        r = (NamedRunnable) taskList.removeFirst();
                        // This is used for task status reporting.
                        currentRunnableName = r.getRunnableName();
                        // Maybe someone is waiting on the queue to go empty.
                        taskList.notifyAll();
                    }
                }

                // Any Throwable from a task is logged, and the worker moves on to the next task.
                try {
                    if (r != null) {
                        r.run();
                    }
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "TaskListProcessor: Task exception", t);
                }

                // Cleared while idle is still false, which is why logTasks skips a null name.
                currentRunnableName = null;
            }
        }
    }
}               // end class TaskListProcessor
