/*
 * Describes a storage-node user only through its nested I/O settings, an immutable bandwidth limit
 * in bytes per second; the shared default is 10 × 1024 × 1024 = 10485760 bytes per second.
 */
package org.apache.hadoop.hdfs.server.datanode.users;

/** A user of a storage node, whose transfers are throttled. */
public class User {

  /** The I/O settings of a user. */
  public static class UserIOSettings {
    /** The settings of a user that has none of its own: 10 MB/s. */
    public static final UserIOSettings DEFAULT_IO_SETTINGS =
        new UserIOSettings(10L * 1024 * 1024);

    private final long limit;

    public UserIOSettings(long limit) {
      this.limit = limit;
    }

    /**
     * @return the bandwidth limit in bytes per second
     */
    public long getLimit() {
      return limit;
    }
  }
}
