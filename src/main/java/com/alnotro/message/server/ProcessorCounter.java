/*
 * Tallies the messages reported by a Processor and keeps a windowed Average of their transit times
 * in milliseconds, over 50 samples by default.
 */
package com.alnotro.message.server;

import com.alnotro.math.Average;

/**
 * Counts messages from a Processor and does average transit times.
 *
 **/

public class ProcessorCounter {
    private Average avg;
    private int count;

    public ProcessorCounter(int avgSize) {
        avg = new Average(avgSize);
    }

    public ProcessorCounter() {
        this(50);
    }

    public double getAverageTransit() {
        return avg.getAverage();
    }

    /**
     * Synchronized so that concurrent callers cannot lose count or average updates.
     */
    public synchronized void messageProcessed(Processor p, int transit) {
        count++;
        avg.add(transit);
    }

    public int getCount() {
        return count;
    }
}
