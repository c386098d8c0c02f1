/*
 * Gives milliseconds from System.nanoTime for timing intervals; only differences between readings
 * mean anything.
 */
package org.apache.hadoop.util;

/** Clock readings. */
public final class Time {
  private static final long NANOS_PER_MILLI = 1000000;

  private Time() {
  }

  /**
   * @return milliseconds from a monotonic clock, for measuring intervals; not a wall-clock time
   */
  public static long monotonicNow() {
    // Integer division truncates, so 2999999 ns reads as 2 ms.
    return System.nanoTime() / NANOS_PER_MILLI;
  }
}
