package de.obrivik.spring.batch.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts steps: the steps of a job while it is built, or the executed steps while its status is
 * read.
 */
public class StepCounter {
	private final AtomicInteger count = new AtomicInteger();

	public void increment(int steps) {
		count.addAndGet(steps);
	}

	public Integer getCount() {
		return count.get();
	}
}
