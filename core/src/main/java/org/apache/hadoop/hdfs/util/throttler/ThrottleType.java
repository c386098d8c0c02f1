/*
 * Tags whether a throttler limits reads, writes or transfers of either kind.
 */
package org.apache.hadoop.hdfs.util.throttler;

/** The kind of transfer a throttler limits. */
public enum ThrottleType {
  GENERAL, READ, WRITE;
}
