/*
 * Checks the windowed statistics classes Average, Series and DoubleSeries, which should drop their
 * oldest value once full, and the min and max that a Series reports.
 */
package com.alnotro.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StatisticsTest {

	@Test
	public void fullWindowDropsItsOldestValue() {
		Average average = new Average(2);
		Series series = new Series(2);
		DoubleSeries doubles = new DoubleSeries(2);
		for (int x : new int[] { 10, 2, 4 }) {
			average.add(x);
			series.add(x);
			doubles.add(x);
		}
		// With a window of 2, adding 10, 2 and 4 drops the 10 and keeps 2 and 4, so the sum is 6,
		// the average 3, the min 2 and the max 4.
		assertEquals(6, average.getSum());
		assertEquals(3.0, average.getAverage(), 0);
		assertEquals(6, series.getSum());
		assertEquals(3.0, series.getAverage(), 0);
		assertEquals(6.0, doubles.getSum(), 0);
		assertEquals(3.0, doubles.getAverage(), 0);
		assertEquals(2.0, doubles.getMin(), 0);
		assertEquals(4.0, doubles.getMax(), 0);
	}

	@Test
	public void seriesMinMaxAgreeAndAnEmptySeriesHasNone() {
		Series series = new Series(3);
		// An empty series has no minimum, so getMin must throw.
		assertThrows(RuntimeException.class, () -> series.getMin());
		for (int x : new int[] { 7, -2, 5 })
			series.add(x);
		assertEquals(-2, series.getMin());
		assertEquals(7, series.getMax());
		assertEquals("MinMax[min=-2,max=7]", series.getMinMax().toString());
	}
}
