package com.alnotro.math;

import java.io.DataInputStream;

/**
 * Store a series of data points and do average calculations.
 * <p>
 * You can add new data points at any time.  Old data points will be discarded
 * if you add more data points when the container is full.
 * </p>
 */

public class Series
{
    int[] data;
    // Next position to insert data at
    int i;
    // Number of data points added
    int count;
    /**
     * A long holds any sum of int values in an int[] window without wrapping.
     */
    long sum;
    /**
     * Stays 0 until the first add(), and is not removed when its value leaves the window.
     */
    int last;

    /**
     * Create a new moving average.
     * @param len Number of data points will keep in average
     */
    public Series(int len)
    {
        this.data = new int[len];
        this.count = 0;
        this.i = 0;
        this.sum = 0;
    }

    /**
     * Add a new data point to the average.
     */
    public void add(int val)
    {
        // When full, slot i holds the oldest value; remove it from the sum before overwriting.
        if (count >= data.length)
            sum -= data[i];
        this.last = val;
        data[i] = val;
        sum += val;
        i++;
        if (i >= data.length)
            i = 0;
        // count is not capped here; size() limits reads to the slots that were filled.
        count++;
    }

    /**
     * Return sum of data points
     */
    public synchronized long getSum()
    {
        return sum;
    }

    /*
     * @return Number of data points present (may be less than
     * {@link #count}).
     */
    public int size()
    {
        // Before the buffer fills, values sit in data[0..count-1]; after that every slot is in
        // use, so index 0 up to this size covers exactly the stored values.
        return Math.min(count, data.length);
    }

    /**
     * Return the most recently-added value
     */
    public int getLast()
    {
        return last;
    }

    /**
     * Return average of data points
     */
    public double getAverage()
    {
        int size = size();
        if (size == 0)
            return Double.NaN;

        double a = (double) sum / (double) size;
        return a;
    }

    /**
     * Return minumum of data points
     */
    public int getMin()
    {
        int size = size();
        if (size == 0)
            throw new RuntimeException("There is no minimum of an empty series");

        int min = data[0];
        for (int j=1; j<size; j++)
        {
            if (data[j] < min)
                min = data[j];
        }
        return min;
    }

    /**
     * Return maximum of data points
     */
    public int getMax()
    {
        int size = size();
        if (size == 0)
            throw new RuntimeException("There is no maximum of an empty series");

        int max = data[0];
        for (int j=1; j<size; j++)
        {
            if (data[j] > max)
                max = data[j];
        }

        return max;
    }

    /**
     * Throws on an empty series; otherwise every stored value is passed to the MinMax, in slot
     * order rather than age order.
     */
    public MinMax getMinMax()
    {
        int size = size();
        if (size == 0)
            throw new RuntimeException("There is no maximum of an empty series");

        MinMax minmax = new MinMax();
        for (int j=0; j < size; j++)
        {
            minmax.add(data[j]);
        }

        return minmax;
    }

    /**
     * Sum of squared deviations over c-1; for 1,2,3 this is 2/2 = 1. With one value it is 0/0,
     * giving NaN.
     */
    public double getVolatility()
    {
        double E = 0;

        int c = size();
        double a = getAverage();
        for (int i=0; i<c; i++)
        {
            double diff = (data[i] - a);
            E += diff * diff;
        }
        // Sample variance
        return E / (c-1);
    }

    public String toString()
    {
        // Checked first because getMin() and getMax() throw on an empty series.
        if (size() == 0)
            return "Series[len=" + data.length + ",empty]";

        return  "Series[len=" + data.length + ",count=" + count +
                ",sum=" + sum + ",last=" +
                last + ",mean=" + getAverage() + ",min=" + getMin() + ",max=" +
                getMax() + ",volatility=" + getVolatility() + "]";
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
            System.out.println("Making new series with length " + len);

            System.out.println("Enter numbers now:");
            Series a = new Series(len);
            DataInputStream in = new DataInputStream(System.in);

            String line;
            while ((line = in.readLine()) != null)
            {
                // A line that is not an int throws NumberFormatException, which ends the loop
                // through the catch below.
                int x = Integer.parseInt(line);
                a.add(x);
                System.out.println(
                    "Sum: " + a.getSum() + "\t" +
                    "Avg: " + a.getAverage() + "\t" +
                    "Min/Max: " + a.getMin() + "/" + a.getMax() + "\t" +
                    "MinMax: " + a.getMinMax() + "\t" +
                    "Volatility: " + a.getVolatility());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
