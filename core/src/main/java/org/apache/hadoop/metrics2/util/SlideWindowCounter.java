/*
 * Keeps a queue of timestamped values and sums those still inside the window. Both record and
 * getCount drop expired entries from the head first, so the queue only ever holds what arrived
 * within one window. Both methods synchronize on the counter, which also guards the shared deque.
 */
package org.apache.hadoop.metrics2.util;

import java.util.ArrayDeque;

import org.apache.hadoop.util.Time;

/** Sums the values recorded within a sliding window of time. */
public class SlideWindowCounter {
  private final long windowSizeInMillis;
  /** Each entry is {time recorded, value}, oldest first. */
  private final ArrayDeque<long[]> records = new ArrayDeque<>();

  /**
   * @param windowSizeInMillis length of the window in milliseconds
   */
  public SlideWindowCounter(long windowSizeInMillis) {
    this.windowSizeInMillis = windowSizeInMillis;
  }

  public long getWindowSizeInMillis() {
    return windowSizeInMillis;
  }

  /** record a value at the current time. */
  public synchronized void record(long value) {
    long now = Time.monotonicNow();
    expire(now);
    records.addLast(new long[] { now, value });
  }

  /**
   * @return the sum of the values recorded within the last window
   */
  public synchronized long getCount() {
    expire(Time.monotonicNow());
    long count = 0;
    for (long[] r : records) {
      count += r[1];
    }
    return count;
  }

  private void expire(long now) {
    // An entry expires when it is exactly one window old: with a 10000 ms window, a value recorded
    // at 5000 is dropped at now = 15000. Entries are appended in monotonic time order, so stopping
    // at the first young one is enough.
    while (!records.isEmpty() && records.peekFirst()[0] <= now - windowSizeInMillis) {
      records.removeFirst();
    }
  }
}
