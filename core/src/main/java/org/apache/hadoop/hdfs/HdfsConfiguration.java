/*
 * A Configuration that loads hdfs-site.xml when constructed, and stays empty when the classpath
 * has no such file.
 */
package org.apache.hadoop.hdfs;

import org.apache.hadoop.conf.Configuration;

/** The configuration of the storage nodes: it reads hdfs-site.xml from the classpath. */
public class HdfsConfiguration extends Configuration {

  public HdfsConfiguration() {
    addResource("hdfs-site.xml");
  }
}
