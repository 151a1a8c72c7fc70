package com.alnotro.math;

/**
 * Keeps the smallest and the largest of the values added.
 */

public class MinMax
{
    /**
     * Before any add, min is MAX_VALUE and max is MIN_VALUE, so min > max.
     */
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;

    public void add(int val)
    {
        if (val < min)
            min = val;
        if (val > max)
            max = val;
    }

    public String toString()
    {
        return "MinMax[min=" + min + ",max=" + max + "]";
    }
}
