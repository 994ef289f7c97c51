/*
 * Measures elapsed wall-clock milliseconds, adding up the time across several start and stop
 * intervals. value holds the finished intervals, and startTime marks the beginning of the interval
 * still open. read adds that open interval to value while the watch is running.
 */
package com.zentatec.utils;

public class Stopwatch {
    private String name;
    private long value;
    private long startTime;
    private boolean running;

    public Stopwatch() {
        name = "Stopwatch";
    }

    public Stopwatch(String name) {
        this.name = name;
    }

    /**
     * Calling start while already running is ignored, so the open interval keeps its original
     * start.
     */
    public Stopwatch start() {
        if (!running) {
            running = true;
            startTime = System.currentTimeMillis();
        }
        return this;
    }

    public Stopwatch stop() {
        if (running) {
            running = false;
            value += (System.currentTimeMillis() - startTime);
        }
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    public Stopwatch reset() {
        // Running state is left unchanged, so a running watch continues counting from zero
        // starting now.
        startTime = System.currentTimeMillis();
        value = 0;
        return this;
    }

    public Stopwatch resetAndStart() {
        value = 0;
        running = true;
        startTime = System.currentTimeMillis();
        return this;
    }

    public long read() {
        if (running) {
            return value + (System.currentTimeMillis() - startTime);
        } else {
            return value;
        }
    }

    public String toString() {
        return name + ": " + read() + "ms";
    }

    public String getName() {
        return name;
    }
}
