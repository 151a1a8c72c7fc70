package com.alnotro.math;

import java.io.DataInputStream;

/**
 * Calculate the average of a series.  Fixed length array,
 * with new items replacing old items.
 *
 */

public class Average
{
    int[] data;
    int i;
    int c;
    /**
     * A long holds any sum of int values in an int[] window without wrapping.
     */
    long sum;

    /**
     * Create a new moving average.
     * @param len Number of data points to use in average
     */
    public Average(int len)
    {
        this.data = new int[len];
        this.c = 0;
        this.i = 0;
        this.sum = 0;
    }

    /**
     * Add a new data point to the average.
     */
    public synchronized void add(int val)
    {
        // Once the window is full, slot i holds the oldest value, so it leaves the sum before
        // being overwritten. With len 3 and values 1,2,3 the sum is 6; adding 4 replaces 1 and
        // gives 9.
        if (c >= data.length)
            sum -= data[i];
        data[i++] = val;
        sum += val;
        if (i >= data.length)
            i = 0;
        // Counts only up to the window, so it cannot wrap
        if (c < data.length)
            c++;
    }

    /**
     * Return sum of data points
     */
    public synchronized long getSum()
    {
        return sum;
    }

    /**
     * Return average of data points
     */
    public double getAverage()
    {
        // c is capped at data.length, so this is the number of values present.
        int max = Math.min(c, data.length);
        if (max == 0)
            return Double.NaN;

        // Cast before dividing so the average is not truncated to an int.
        double a = (double) sum / (double) max;
        return a;
    }

    /**
     * Return average of data points
     */
    public float getAverageFloat()
    {
        int max = Math.min(c, data.length);
        if (max == 0)
            return Float.NaN;

        float a = (float) sum / (float) max;
        return a;
    }

    //
    // TESTING DRIVER
    //
    public static void main(String[] args)
    {
        try
        {
            int len = 10;
            if (args.length > 0)
               len = Integer.parseInt(args[0]);

            Average a = new Average(len);
            DataInputStream in = new DataInputStream(System.in);

            String line;
            while ((line = in.readLine()) != null)
            {
                // A line that is not an int throws NumberFormatException, which ends the loop
                // through the catch below.
                int x = Integer.parseInt(line);
                a.add(x);
                System.out.println("Sum: " + a.getSum() + "\tAvg: " +
                    a.getAverage());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
