/*
 * Tests IOStat's per-device disk figures. startCollecting starts collection once for the class,
 * takes the first device listed in /proc/diskstats, and checks that IOStat knows every listed
 * device. The tests then wait until figures exist and compare current readings with averages and
 * maxima. They also check that -1 comes back for an unknown device, an average over 0, and a
 * parser key it does not know.
 */
package org.apache.hadoop.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the iostat stand-in in stubs/, which surefire puts first on PATH. */
public class IOStatTest {
  private static String device;

  @BeforeClass
  public static void startCollecting() throws Exception {
    IOStat.start();
    List<String> devices = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get("/proc/diskstats"))) {
      // The third whitespace-separated field of a diskstats line is the device name.
      devices.add(line.trim().split("\\s+")[2]);
    }
    device = devices.get(0);
    assertTrue(IOStat.isDeviceSupported(device));
    assertTrue(IOStat.getDeviceList().containsAll(devices));
  }

  @Test
  public void collectsFiguresOfEachDevice() throws Exception {
    assertFalse(IOStat.isDeviceSupported("no-such-device"));

    // Polls for up to 100 × 100 ms = 10 s while utilisation is still negative, the value that
    // means no figures have been reported yet.
    for (int i = 0; i < 100 && IOStat.getDeviceUtils(device) < 0; i++) {
      Thread.sleep(100); // the first report only registers devices
    }
    float read = IOStat.getDeviceReadPerSec(device);
    float write = IOStat.getDeviceWritePerSec(device);
    float await = IOStat.getDeviceAwait(device);
    assertTrue(IOStat.getDeviceUtils(device) >= 0);
    assertTrue(read >= 0 && write >= 0 && await >= 0);
    assertTrue(IOStat.getDeviceAverageUtils(device, 5) >= 0);
    assertTrue(IOStat.getDeviceAverageAwait(device, 5) >= 0);
    // Each maximum must be at least the reading taken just before it, and the maximum throughput
    // at least read plus write.
    assertTrue(IOStat.getMaxReadPerSec(device) >= read);
    assertTrue(IOStat.getMaxWritePerSec(device) >= write);
    assertTrue(IOStat.getMaxAwait(device) >= await);
    assertTrue(IOStat.getMaxThroughput(device) >= read + write);
  }

  @Test
  public void unknownGivesMinusOne() {
    assertEquals(-1, IOStat.getDeviceUtils("no-such-device"), 0);
    assertEquals(-1, IOStat.getMaxThroughput("no-such-device"), 0);
    // Averaging over 0 gives -1 even for a known device.
    assertEquals(-1, IOStat.getDeviceAverageAwait(device, 0), 0);
    // await is at index 9 of the keys the parser picks out, and svctm is not among them.
    assertEquals(9, IOStat.IOStatParser.getSpecifiedKeysIndex("await"));
    assertEquals(-1, IOStat.IOStatParser.getSpecifiedKeysIndex("svctm"));
  }
}
