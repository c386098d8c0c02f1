/*
 * Abstract base for the nodes of a throttler tree. Each node holds its current bandwidth and its
 * user, the fair and dynamic shares a tuner sets, and the usage figures that updateActualUsed
 * records. Subclasses supply the tree shape through getSubThrottlers, the register methods and the
 * leaf counts, and the tuning rule through tune. As DataTransferThrottlerTest shows for a leaf
 * with shares 2000 and 1000, tune(5000) sets 5000, while tune(1500) raises the bandwidth to 2000
 * yet still returns 1500.
 */
package org.apache.hadoop.hdfs.util.throttler;

import java.util.List;

import org.apache.hadoop.hdfs.server.datanode.users.User;

/**
 * A node in a tree of bandwidth throttlers whose bandwidth a tuner adjusts. Leaves throttle the
 * transfers; inner nodes hold sub-throttlers.
 */
public abstract class TunableThrottler {
  /**
   * Bytes per second, read and written only under the object's lock, so a tuner thread and a
   * transfer thread never see a torn long.
   */
  private long bandwidthPerSec;
  private final User user;
  /** Set by the tuner: tune keeps the bandwidth at or above the larger of the two shares. */
  private long fairShare;
  /**
   * The second share that tune weighs against fairShare.
   */
  private long dynamicShare;
  /**
   * Last recorded usage in bytes per second, both in total and by direction; updateActualUsed
   * implementations fill these in.
   */
  private long actualUsed;
  private long actualRead;
  private long actualWrite;
  /** When the throttler was last active, by Time.monotonicNow(). */
  private volatile long lastActiveTime;

  public TunableThrottler(long bandwidthPerSec, User user) {
    this.bandwidthPerSec = bandwidthPerSec;
    this.user = user;
  }

  public synchronized void setBandwidth(long bandwidthPerSec) {
    this.bandwidthPerSec = bandwidthPerSec;
  }

  public synchronized long getBandwidth() {
    return bandwidthPerSec;
  }

  public long getFairShare() {
    return fairShare;
  }

  public void setFairShare(long fairShare) {
    this.fairShare = fairShare;
  }

  public long getDynamicShare() {
    return dynamicShare;
  }

  public void setDynamicShare(long dynamicShare) {
    this.dynamicShare = dynamicShare;
  }

  public long getActualUsed() {
    return actualUsed;
  }

  public void setActualUsed(long actualUsed) {
    this.actualUsed = actualUsed;
  }

  public long getActualRead() {
    return actualRead;
  }

  public void setActualRead(long actualRead) {
    this.actualRead = actualRead;
  }

  public long getActualWrite() {
    return actualWrite;
  }

  public void setActualWrite(long actualWrite) {
    this.actualWrite = actualWrite;
  }

  /** Record now as the last time the throttler was active. */
  public void updateTime(long now) {
    // Volatile, so a time recorded by one thread is visible to others without taking the lock.
    this.lastActiveTime = now;
  }

  /**
   * Record the bandwidth actually used since the last update.
   *
   * @return the usage, or null where the throttler does not break it down
   */
  public abstract ActualUsed updateActualUsed();

  /** @return the throttlers under this one, or null for a leaf */
  public abstract List<TunableThrottler> getSubThrottlers();

  /**
   * Only inner nodes take children; the leaf DataTransferThrottler throws a RuntimeException here
   * and in unregisterThrottler.
   */
  public abstract void registerThrottler(TunableThrottler newThrottler);

  public abstract void unregisterThrottler(TunableThrottler toDelete);

  /** @return the number of leaf throttlers under this one after the increase */
  public abstract int incrLeafThrottlersCount(int read, int write, int general);

  /** @return the number of leaf throttlers under this one after the decrease */
  public abstract int decrLeafThrottlersCount(int read, int write, int general);

  /**
   * For a leaf this is 1 when its type is READ and 0 otherwise, and getWriteThrottlersCount does
   * the same for WRITE.
   */
  public abstract int getReadThrottlersCount();

  public abstract int getWriteThrottlersCount();

  public abstract int getLeafThrottlersCount();

  /**
   * Set the bandwidth from the given quota.
   *
   * @return the quota
   */
  public abstract long tune(long quota);
}
