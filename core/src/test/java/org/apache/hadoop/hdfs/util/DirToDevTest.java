/*
 * Checks DirToDev.resolveMountedDevice against df. For the temp directory it must name the same
 * device as df's first output column, and it must return null when no site file is loaded, when
 * missing-script.xml overrides the site settings, or when the directory does not exist.
 */
package org.apache.hadoop.hdfs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.junit.Test;

/** The test classpath's hdfs-site.xml turns the resolver on. */
public class DirToDevTest {
  private static final String DIR = System.getProperty("java.io.tmpdir");

  @Test
  public void resolvesTheDeviceThatDfShows() throws Exception {
    // -P gives POSIX output with one line per file system, so after the header the first field is
    // the device.
    Process df = new ProcessBuilder("df", "-P", DIR).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(df.getInputStream(), "UTF-8"));
    out.readLine();
    String device = out.readLine().split("\\s+")[0];

    String resolved = DirToDev.resolveMountedDevice(DIR, new HdfsConfiguration());
    assertNotNull(resolved);
    assertEquals(device, resolved);
  }

  @Test
  public void unresolvedGivesNull() {
    // no site file: the resolver is off
    assertNull(DirToDev.resolveMountedDevice(DIR, new Configuration()));

    Configuration missingScript = new HdfsConfiguration();
    // Added after hdfs-site.xml, so for any name both set, its values win.
    missingScript.addResource("missing-script.xml");
    assertNull(DirToDev.resolveMountedDevice(DIR, missingScript));

    assertNull(DirToDev.resolveMountedDevice("/no/such/dir", new HdfsConfiguration()));
  }
}
