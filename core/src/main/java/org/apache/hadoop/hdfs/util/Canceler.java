/*
 * One thread records a reason with cancel and others poll isCancelled; the volatile field makes
 * that write visible to them without locking.
 */
package org.apache.hadoop.hdfs.util;

/** Lets one thread cancel a wait of another, such as a throttle. */
public class Canceler {
  /** Null until cancelled. */
  private volatile String cancelReason;

  /** Cancel for the given reason. */
  public void cancel(String reason) {
    this.cancelReason = reason;
  }

  public boolean isCancelled() {
    // Passing null to cancel leaves it uncancelled.
    return cancelReason != null;
  }
}
