package org.apache.hadoop.hdfs.util.throttler;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.server.datanode.users.User;
import org.apache.hadoop.hdfs.util.Canceler;
import org.apache.hadoop.metrics2.util.SlideWindowCounter;
import org.apache.hadoop.util.Time;

import shaded.com.google.common.base.Preconditions;

/**
 * A leaf bandwidth throttler that limits the bytes transferred per period.
 */
public class DataTransferThrottler extends TunableThrottler {
  private static final Log LOG = LogFactory.getLog(DataTransferThrottler.class);
  private static final long SECOND_MILLIS = 1000;
  public static final long DEFAULT_PERIOD_MILLS = 500;
  /**
   * Expressed as a multiple of the period, so the default extension is three periods.
   */
  private static int PERIOD_EXTENSION_MULTIPLE = 3;
  private long period;
  private long periodExtension;
  private long bytesPerPeriod;
  private long curPeriodStart;
  private long curReserve;
  private long bytesAlreadyUsed;
  private ThrottleType throttleType;

  private SlideWindowCounter counter;

  private boolean skipFirstTuning = false;

  private long blockId;

  public DataTransferThrottler(long bandwidthPerSec) {
    this(DEFAULT_PERIOD_MILLS, bandwidthPerSec, null, ThrottleType.GENERAL);
  }

  public DataTransferThrottler(long bandwidthPerSec, User user,
      ThrottleType throttleType) {
    this(DEFAULT_PERIOD_MILLS, bandwidthPerSec, user, throttleType);
  }

  /**
   * Constructor
   * 
   * @param period
   *          in milliseconds. Bandwidth is enforced over this period, e.g. if
   *          period is 500 milliseconds, then at most half of the bandwidth
   *          available per second can be consumed.
   * @param bandwidthPerSec
   *          is the total number of bytes per second.
   * @param user
   *          is the user that run this throttler.
   * @param throttleType
   *          is the type of the throttler, such as general, read, or write.
   */
  public DataTransferThrottler(long period, long bandwidthPerSec, User user,
      ThrottleType throttleType) {
    super(bandwidthPerSec, user);
    this.curPeriodStart = Time.monotonicNow();
    this.period = period;
    this.periodExtension = period * PERIOD_EXTENSION_MULTIPLE;
    // Integer division: 1,048,576 B/s with a 500 ms period gives 524,288 bytes per period. Rates
    // below 2 B/s give 0.
    this.curReserve = this.bytesPerPeriod = bandwidthPerSec * period
        / SECOND_MILLIS;

    this.throttleType = throttleType;
  }

  /**
   * Sets how many periods may pass before the current period is
   * reinitialized instead of being carried forward.
   */
  public void setBurstExtension(int newExtent) {
    periodExtension = period * newExtent;
  }

  public void setControlPeriod(long periodMs) {
    // Keeps the same multiple of the period: an extension of 1500 at period 500 becomes 600 at
    // period 200. bytesPerPeriod is recomputed, so the bandwidth stays the same.
    periodExtension = periodExtension / period * periodMs;
    period = periodMs;
    recalculateVars(getBandwidth());
  }

  @Override
  public synchronized void setBandwidth(long bandwidthPerSec) {
    super.setBandwidth(bandwidthPerSec);
    // Only bytesPerPeriod changes. The current reserve is kept, so the new rate applies from the
    // next refill.
    recalculateVars(bandwidthPerSec);
  }

  @Override
  public ActualUsed updateActualUsed() {

    long currentActual = getInstantActualUsed();
    super.setActualUsed(currentActual);
    // Only READ and WRITE throttlers report a breakdown; any other type returns null after
    // recording the total.
    if (this.throttleType == ThrottleType.READ) {
      super.setActualRead(currentActual);
      return new ActualUsed(currentActual, currentActual, 0);
    } else if (this.throttleType == ThrottleType.WRITE) {
      super.setActualWrite(currentActual);
      return new ActualUsed(currentActual, 0, currentActual);
    }

    return null;
  }

  @Override
  public List<TunableThrottler> getSubThrottlers() {
    return null;
  }

  @Override
  public void registerThrottler(TunableThrottler newThrottler) {
    throw new RuntimeException("It should not register "
        + "a bandwidth throttler to a throttler.");
  }

  @Override
  public void unregisterThrottler(TunableThrottler toDelete) {
    throw new RuntimeException("It should not unregister "
        + "a bandwidth throttler from a throttler.");
  }

  /**
   * This must not be called.
   */
  @Override
  public int incrLeafThrottlersCount(int read, int write, int general) {
    throw new RuntimeException("Inner error: this should not be called.");
  }

  @Override
  public int decrLeafThrottlersCount(int read, int write, int general) {
    throw new RuntimeException("Inner error: this should not be called.");
  }

  @Override
  public int getReadThrottlersCount() {
    return this.throttleType == ThrottleType.READ ? 1 : 0;
  }

  @Override
  public int getWriteThrottlersCount() {
    return this.throttleType == ThrottleType.WRITE ? 1 : 0;
  }

  @Override
  public int getLeafThrottlersCount() {
    return 1;
  }

  public ThrottleType getThrottleType() {
    return this.throttleType;
  }

  public void setThrottleType(ThrottleType throttleType) {
    this.throttleType = throttleType;
  }

  private void recalculateVars(long bandwidthPerSec) {
    this.bytesPerPeriod = bandwidthPerSec * period / SECOND_MILLIS;
  }

  public SlideWindowCounter getCounter() {
    return counter;
  }

  public void setCounter(SlideWindowCounter counter) {
    Preconditions.checkNotNull(counter);
    this.counter = counter;
  }

  /**
   * Estimate the actual usage of bandwidth in bytes/second.
   * 
   * @return the instant bandwidth usage
   */
  private long getInstantActualUsed() {
    if (counter == null) {
      LOG.error("Inner error: cannot get the statistic info of "
          + "throttler since the counter is not set and started!");
      return 0;
    }
    // Bytes per millisecond over the window, scaled to per second. For example, 2,000,000 bytes in
    // a 10,000 ms window gives 200,000 B/s.
    float actualUsedInMillis = (float) counter.getCount()
        / counter.getWindowSizeInMillis();
    return (long) (actualUsedInMillis * SECOND_MILLIS);
  }

  /**
   * Given the numOfBytes sent from/received by the caller, throttle the caller
   * accordingly to throttle the bandwidth usage to the set limit.
   * <p/>
   * This function keeps current bandwidth usage under limit. If the next piece
   * of data exhausts the available bytes, it begins to wait.
   * 
   * @param numOfBytes
   *          Number of bytes sent/received by the caller.
   */
  public synchronized void throttle(long numOfBytes) {
    throttle(numOfBytes, null);
  }

  /**
   * Given the numOfBytes sent from/received by the caller, throttle the caller
   * accordingly to throttle the bandwidth usage to the set limit.
   * 
   * This function keeps current bandwidth usage under limit. If the next piece
   * of data exhausts the available bytes, it begins to wait.
   * 
   * @param numOfBytes
   *          Number of bytes sent/received by the caller.
   * @param canceler
   *          Cancel the wait if it is triggered.
   */
  public synchronized void throttle(long numOfBytes, Canceler canceler) {
    // Zero or negative sizes neither wait nor get recorded.
    if (numOfBytes <= 0) {
      return;
    }

    // The bytes are charged before waiting, so the reserve may go negative. bytesAlreadyUsed
    // counts bytes charged by callers still inside this method.
    curReserve -= numOfBytes;
    bytesAlreadyUsed += numOfBytes;

    while (curReserve <= 0) {
      // A cancelled caller returns at once. Its bytes stay charged and are not recorded.
      if (canceler != null && canceler.isCancelled())
        return;

      long now = Time.monotonicNow();

      updateTime(now);

      long curPeriodEnd = curPeriodStart + period;

      if (now < curPeriodEnd) {
        // Wait for next period so that curReserve can be increased.
        try {
          // wait releases the monitor so other callers and setBandwidth can proceed. An early
          // wake-up just loops and re-checks.
          wait(curPeriodEnd - now);
        } catch (InterruptedException e) {
          // Abort throttle and reset interrupted status to make sure other
          // components can still see the interruption.
          Thread.currentThread().interrupt();
          break;
        }
      } else if (now < (curPeriodStart + periodExtension)) {
        curPeriodStart = curPeriodEnd;
        curReserve += bytesPerPeriod;
      } else {
        // Reinitialize the period.
        curPeriodStart = now;
        // Beyond the extension, unused credit is dropped. The new period starts with one period's
        // bytes, less those still charged by waiting callers.
        curReserve = bytesPerPeriod - bytesAlreadyUsed;
      }
    }

    // This caller's bytes are admitted, so they leave the in-flight total.
    bytesAlreadyUsed -= numOfBytes;

    if (counter != null) {
      this.counter.record(numOfBytes);
    }
  }

  @Override
  public long tune(final long quota) {

    if (this.throttleType == ThrottleType.READ && this.skipFirstTuning) {
      // Applies the default limit once, ignoring the quota.
      setBandwidth(User.UserIOSettings.DEFAULT_IO_SETTINGS.getLimit());

      this.skipFirstTuning = false;
      return quota;
    }

    // Bandwidth is never tuned below the larger of the fair and dynamic shares. The quota itself
    // is returned unchanged: quota 1 MB/s with fair share 2 MB/s sets 2 MB/s but returns 1 MB/s.
    long lowLimit = Math.max(getFairShare(), getDynamicShare());

    long newBandwidth = quota > lowLimit ? quota : lowLimit;

    setBandwidth(newBandwidth);

    return quota;
  }

  public long getBlockId() {
    return blockId;
  }

  public void setBlockId(long blockId) {
    this.blockId = blockId;
  }
}
