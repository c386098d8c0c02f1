/*
 * Tests DataTransferThrottler, the leaf of the throttler tree: that throttle keeps to its rate and
 * returns early once cancelled, that tune never sets the bandwidth below the larger share, how
 * updateActualUsed turns a sliding-window byte count into bytes per second for each throttle type,
 * and that a leaf counts itself and refuses children.
 */
package org.apache.hadoop.hdfs.util.throttler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.hadoop.hdfs.util.Canceler;
import org.apache.hadoop.metrics2.util.SlideWindowCounter;
import org.apache.hadoop.util.Time;
import org.junit.Test;

public class DataTransferThrottlerTest {

  @Test
  public void throttleKeepsToTheRateUnlessCancelled() {
    DataTransferThrottler throttler = new DataTransferThrottler(10000);
    long start = Time.monotonicNow();
    for (int i = 0; i < 20; i++) {
      throttler.throttle(1000);
    }
    // 20000 bytes at 10000 B/s, less the first period's 5000 bytes that need no wait
    assertTrue(Time.monotonicNow() - start >= 1500);

    throttler = new DataTransferThrottler(10000);
    // At 10000 B/s, a 2000-byte period means the control period is given in milliseconds.
    throttler.setControlPeriod(200);
    start = Time.monotonicNow();
    for (int i = 0; i < 20; i++) {
      throttler.throttle(1000);
    }
    // the same rate in 2000-byte periods: 8 periods beyond the first reserve of 5000 bytes
    assertTrue(Time.monotonicNow() - start >= 1500);

    Canceler canceler = new Canceler();
    // Cancelled before the call, so a million bytes at 1000 B/s, about 1000 s of waiting, must
    // return within 5 s.
    canceler.cancel("test");
    start = Time.monotonicNow();
    new DataTransferThrottler(1000).throttle(1000000, canceler);
    assertTrue(Time.monotonicNow() - start < 5000);
  }

  @Test
  public void tuneNeverGoesBelowTheShares() {
    DataTransferThrottler throttler = new DataTransferThrottler(1000);
    throttler.setFairShare(2000);
    throttler.setDynamicShare(1000);

    // Tune keeps the quota when it exceeds both shares, but 1500 is below the fair share, so the
    // bandwidth becomes 2000 while the return value stays 1500.
    assertEquals(5000, throttler.tune(5000));
    assertEquals(5000, throttler.getBandwidth());

    assertEquals(1500, throttler.tune(1500));
    assertEquals(2000, throttler.getBandwidth());
  }

  @Test
  public void updateActualUsedReportsBytesPerSecond() {
    // 1 << 20 = 1048576 B/s is large enough that throttling 2000 bytes does not wait; the user is
    // null.
    DataTransferThrottler throttler =
        new DataTransferThrottler(1 << 20, null, ThrottleType.READ);
    assertEquals(0, throttler.updateActualUsed().getTotal()); // no counter yet

    // throttle records its 2000 bytes in this counter, and 2000 bytes over the 10 s window gives
    // the 200 B/s checked below.
    throttler.setCounter(new SlideWindowCounter(10000));
    throttler.throttle(2000);

    ActualUsed read = throttler.updateActualUsed();
    assertEquals(200, read.getTotal());
    assertEquals(200, read.getRead());
    assertEquals(0, read.getWrite());

    // Same counter with a new type: the 200 B/s now appears as the write figure and is also kept
    // in actualWrite.
    throttler.setThrottleType(ThrottleType.WRITE);
    ActualUsed write = throttler.updateActualUsed();
    assertEquals(0, write.getRead());
    assertEquals(200, write.getWrite());
    assertEquals(200, throttler.getActualWrite());

    // GENERAL has no breakdown, so the result is null, yet the total still lands in actualUsed.
    throttler.setThrottleType(ThrottleType.GENERAL);
    assertNull(throttler.updateActualUsed());
    assertEquals(200, throttler.getActualUsed());
  }

  @Test
  public void leafOfTheThrottlerTree() {
    DataTransferThrottler read = new DataTransferThrottler(1000, null, ThrottleType.READ);
    DataTransferThrottler write = new DataTransferThrottler(1000, null, ThrottleType.WRITE);
    assertEquals(1, read.getReadThrottlersCount());
    assertEquals(0, read.getWriteThrottlersCount());
    assertEquals(0, write.getReadThrottlersCount());
    assertEquals(1, write.getWriteThrottlersCount());
    assertEquals(1, write.getLeafThrottlersCount());
    assertNull(read.getSubThrottlers());

    // A leaf has no children, so both register and unregister must throw.
    try {
      read.registerThrottler(write);
      fail("registered under a leaf");
    } catch (RuntimeException expected) {
    }
    try {
      read.unregisterThrottler(write);
      fail("unregistered from a leaf");
    } catch (RuntimeException expected) {
    }
  }
}
