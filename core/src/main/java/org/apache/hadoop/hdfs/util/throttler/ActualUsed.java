/*
 * Immutable snapshot of bandwidth use in bytes per second, holding a total and its read and write
 * figures; throttlers return it from updateActualUsed.
 */
package org.apache.hadoop.hdfs.util.throttler;

/** The bandwidth actually used, in bytes per second: in all, for reading and for writing. */
public class ActualUsed {
  private final long total;
  private final long read;
  private final long write;

  public ActualUsed(long total, long read, long write) {
    this.total = total;
    this.read = read;
    this.write = write;
  }

  public long getTotal() {
    return total;
  }

  public long getRead() {
    return read;
  }

  public long getWrite() {
    return write;
  }
}
