package org.apache.hadoop.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.annotations.VisibleForTesting;

/**
 * Collects per-device disk statistics from a background iostat process and keeps the recent
 * samples and the largest values seen. Getters return -1 for a device that is not known or has no
 * value collected yet.
 */
public class IOStat {
  private static IOStatParser parserThread;
  private static Object mutex = new Object();
  /**
   * device -> metric name ("readPerSec", "writePerSec", "await", "%utils") -> samples, newest
   * first, at most relaunchInterval long.
   */
  private static ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedList<Float>>> context =
      new ConcurrentHashMap<>();  // include readPerSec, writePerSec, await, %utils

  /**
   * Maxima since the device was first registered. They start at -1 and a relaunch does not reset
   * them.
   */
  private static ConcurrentHashMap<String, Float> maxAwait = new ConcurrentHashMap<>();
  private static ConcurrentHashMap<String, Float> maxWritePerSec = new ConcurrentHashMap<>();
  private static ConcurrentHashMap<String, Float> maxReadPerSec = new ConcurrentHashMap<>();
  private static ConcurrentHashMap<String, Float> maxThroughput = new ConcurrentHashMap<>();

  public static final Logger LOG = LoggerFactory.getLogger(IOStat.class);

  // initial default relaunch iostat interval(s)
  private static long relaunchInterval = 60;

  private static AtomicBoolean initialized = new AtomicBoolean(false);
  public static final Object syncObject = new Object();
  private static final long MAX_WAIT = 3000;

  /**
   * Get the maximum await time for the specified device.
   *
   * @param device The name of the device for which to retrieve the maximum await time.
   * @return The maximum await time for the specified device. If the device is not supported or
   * there is no maximum await time available for the device, -1 is returned.
   */
   public static float getMaxAwait(String device) {
    return (null == maxAwait.get(device)) ? -1 :
      maxAwait.get(device);
  }

   private static void waitUntilInitialized(){
     // Waits at most MAX_WAIT (3000 ms) and does not re-check after waking. On timeout or
     // interruption it returns before initialization, and callers then see only the devices
     // registered so far.
     if (!initialized.get()) {
       synchronized (syncObject) {
         try {
           syncObject.wait(MAX_WAIT);
         } catch (InterruptedException e) {
           LOG.warn("Thread interrupted, which would return wrong result when checking if the " +
             "device is supported.");
         }
       }
     }
  }
  /**
   * Determine if a given device is supported.
   *
   * @param device The name of the device to check support for.
   * @return True if the device is supported, false otherwise.
   */
  public static boolean isDeviceSupported(String device){
    waitUntilInitialized();
    return context.get(device) != null ;
  }

  /**
   * Get the maximum write-per-second value for the specified device.
   *
   * @param device The name of the device for which to retrieve the maximum write-per-second value.
   * @return The maximum write-per-second value for the specified device. If the device is not
   * supported or there is no maximum write-per-second value available for the device, or if the
   * device name is null, -1 is returned.
   */
  public static float getMaxWritePerSec(String device) {
    return (null == device) ? -1 : (null == maxWritePerSec.get(device)) ? -1 :
        maxWritePerSec.get(device);
  }

  /**
   * Get the maximum read-per-second value for the specified device.
   *
   * @param device The name of the device for which to retrieve the maximum read-per-second value.
   * @return The maximum read-per-second value for the specified device. If the device is not
   * supported or there is no maximum read-per-second value available for the device, or if the
   * device name is null, -1 is returned.
   */
  public static float getMaxReadPerSec(String device) {
    return (null == device) ? -1 : (null == maxReadPerSec.get(device)) ? -1 :
        maxReadPerSec.get(device);
  }

  /**
   * Get the maximum throughput value for the specified device.
   *
   * @param device The name of the device for which to retrieve the maximum throughput value.
   * @return The maximum throughput value for the specified device. If the device is not supported
   * or there is no maximum throughput value available for the device, or if the device name is
   * null, -1 is returned.
   */
  public static float getMaxThroughput(String device) {
    return (null == device) ? -1 : (null == maxThroughput.get(device)) ? -1 :
      maxThroughput.get(device);
  }

  /**
   * Get the number of reads performed per second on the specified device.
   *
   * @param device The name of the device for which to retrieve the number of reads per second.
   * @return The number of reads performed per second on the specified device. If the device is not
   * supported or there is no read-per-second value available for the device, or if the device name
   * is null, -1 is returned.
   */
  public static float getDeviceReadPerSec(String device) {
    // ConcurrentHashMap.get throws on a null key, so device is checked first.
    if (null == device || null == context.get(device) || null ==
      context.get(device).get("readPerSec")) {
      return -1;
    }

    // The checks above run without the lock. The list is fetched again under syncObject so it is
    // read while the parser is not modifying it.
    synchronized (syncObject){
      LinkedList<Float> readPerSec = context.get(device).get("readPerSec");
      return (readPerSec == null) ? -1 : readPerSec.getFirst();
    }
  }

  /**
   * Get the number of writes performed per second on the specified device.
   *
   * @param device The name of the device for which to retrieve the device write per second.
   * @return The number of writes performed per second on the specified device. If the device is
   * not supported or there is no write-per-second value available for the device, or if the device
   * name is null, -1 is returned.
   */
  public static float getDeviceWritePerSec(String device) {
    if (null == device || null == context.get(device) || null ==
      context.get(device).get("writePerSec")) {
      return -1;
    }

    synchronized (syncObject) {
      LinkedList<Float> writePerSec = context.get(device).get("writePerSec");
      return (writePerSec == null) ? -1 : writePerSec.getFirst();
    }
  }

  /**
   * Get the percentage of time the specified device was utilized by the last
   * second.
   *
   * @param device the device whose utilization is to be retrieved
   * @return the percentage of time the device was utilized by the last
   * second, or -1 if it is not available
   */
  public static float getDeviceUtils(String device) {
    if (null == device || null == context.get(device) || null == context.get(device).get("%utils")) {
      return -1;
    }

    synchronized (syncObject) {
      LinkedList<Float> utils = context.get(device).get("%utils");
      return (utils == null) ? -1 : utils.getFirst();
    }
  }

  /**
   * Get the average wait time for I/O requests for the specified device.
   *
   * @param device the device to get the await time for
   * @return the average wait time for I/O requests for the specified device, or -1 if the device
   * is null or unsupported
   */
  public static float getDeviceAwait(String device) {
    if (null == device || null == context.get(device) || null == context.get(device).get("await")) {
      return -1;
    }

    synchronized (syncObject) {
      LinkedList<Float> await = context.get(device).get("await");
      return (await == null) ? -1 : await.getFirst();
    }
  }

  /**
   * @return the list of devices being collected
   */
  @VisibleForTesting
  public static LinkedList<String> getDeviceList() {
    // Returns a copy of the current keys; devices registered later do not appear in it.
    return new LinkedList<>(context.keySet());
  }

  /**
   * Calculate the average percentage utilization of the specified device
   * over the last timeWindow samples.
   *
   * @param device The device for which to calculate the average percentage utilization
   * @param timeWindow The number of most recent samples over which to calculate the average
   * @return The average percentage utilization of the specified device over the last timeWindow
   * samples, or -1 if device or timeWindow are not valid parameters
   */
  public static float getDeviceAverageUtils(String device, int timeWindow) {
    if (null == device || null == context.get(device) ||
        null == context.get(device).get("%utils") || timeWindow <= 0) {
      return -1;
    }

    synchronized (syncObject) {
      LinkedList<Float> list = context.get(device).get("%utils");
      // Lists are newest first, so the loop averages the most recent timeWindow samples, and a
      // window larger than the list is clamped to its size. For example, [4, 2, 6] with timeWindow
      // 2 gives (4 + 2) / 2 = 3.
      if (timeWindow > list.size()) {
        LOG.warn(
          "TimeWindow: " + timeWindow + " is bigger than the listWindow: " + list.size() +
          ", take the listWindow as real value");
        timeWindow = list.size();
      }
      float sum = 0;
      long i = 0;
      for (float f : list) {
        if (i++ >= timeWindow)
          break;

        sum += f;
      }
      return sum / timeWindow;
    }
  }

  /**
   * Calculate the average await time for the last timeWindow elements of the given device.
   *
   * @param device The device for which to calculate the average await time.
   * @param timeWindow The number of elements to include in the calculation.
   * @return The average await time for the last timeWindow elements of the given device, or -1 if
   * the device is not found in the context or the timeWindow is not greater than 0.
   */
  public static float getDeviceAverageAwait(String device, int timeWindow) {
    if (null == device || null == context.get(device) ||
      null == context.get(device).get("await") || timeWindow <= 0) {
      return -1;
    }

    synchronized (syncObject) {
      LinkedList<Float> list = context.get(device).get("await");

      // Same newest-first averaging and clamping as getDeviceAverageUtils.
      if (timeWindow > list.size()) {
        LOG.warn(
          "TimeWindow: " + timeWindow + " is bigger than the listWindow: " + list.size() +
            ", take the listWindow as real value");
        timeWindow = list.size();
      }
      float sum = 0;
      long i = 0;
      for (float f : list) {
        if (i++ >= timeWindow)
          break;

        sum += f;
      }
      return sum / timeWindow;
    }
  }

  /**
   * Sets the interval for relaunching IOStat (in seconds).
   *
   * @param interval The new interval value.
   */
  public static void setInterval(long interval) {
    relaunchInterval = interval;
  }

  /**
   * Start the IOStat parser thread.
   *
   * @throws IOException If an I/O error occurs.
   */
  public static void start() throws IOException {
    // mutex makes start() idempotent: only the first call launches iostat and the parser thread.
    synchronized (mutex) {
      if (null == parserThread) {
        parserThread = new IOStatParser(context);
        // Daemon, so the collector never keeps the JVM alive by itself.
        parserThread.setDaemon(true);
        parserThread.start();
        parserThread.setName("IOStatParserThread");
      }
    }
  }

  public static class IOStatParser extends Thread {
    /**
     * A header line starting with this token begins a block of device rows.
     */
    public static final String DEVICE = "Device:";

    enum State {
      SKIP, IN;
    }

    /**
     * Built once, when IOStatParser is first loaded, and reads relaunchInterval at that moment.
     * setInterval must come before start() for a new count to reach the command.
     */
    private static ProcessBuilder builder =
      new ProcessBuilder(getExecString());
    private BufferedReader bReader;
    private Process process;

    private static String[] getExecString() {
      // '-x' selects extended columns, '-k' reports kilobytes, '1' is a one-second interval, and
      // the last argument is the report count. iostat therefore exits after relaunchInterval
      // reports and run() starts a new one. exec replaces bash, so destroy() and exitValue() act
      // on iostat itself.
      return new String[] { "bash", "-c",
        "exec 'iostat' '-xk' '1' '" + IOStat.relaunchInterval + "'" };
    }

    private int round = 0;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedList<Float>>> context;
    private ConcurrentHashMap<String, LinkedList<Float>> deviceMap;
    private LinkedList<Float> readPerSec;
    private LinkedList<Float> writePerSec;
    private LinkedList<Float> await;
    private LinkedList<Float> utils;
    private float readPerSecValue;
    private float writePerSecValue;
    private float awaitValue;
    private float utilsValue;
    private int totalColNum;
    private static int readPerSecValueIndex = 0;
    private static int writePerSecValueIndex = 0;
    private static int awaitValueIndex = 0;
    private static int utilsValueIndex = 0;
    private static String strReadPerSecValue = "rkB/s";
    private static String strWritePerSecValue = "wkB/s";
    private static String strAwaitValue = "await";
    private static String strUtilsValue =  "%util";
    private static float defaultMax = -1;
    private State state = State.SKIP;

    public IOStatParser(ConcurrentHashMap<String, ConcurrentHashMap<String, LinkedList<Float>>> context)
      throws IOException {
      process = builder.start();
      bReader = new BufferedReader(new InputStreamReader(process.getInputStream(),
        "utf-8"));

      this.context = context;
    }

    public void reLaunch() throws IOException {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Relaunch iostat thread");
      }
      // Resetting round makes the next header re-read the column indices and makes the next first
      // report be skipped again. initialized, the sample lists and the maxima are kept.
      round = 0;
      process = builder.start();
      bReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
    }

    /**
     * Check if the current process is running.
     * @return true if the process is running, false otherwise.
     */
    public boolean isProcessRunning() {
      try {
        // exitValue throws IllegalThreadStateException while the process has not yet terminated.
        process.exitValue();
        return false;
      } catch (IllegalThreadStateException e) {
        return true;
      }
    }

    /**
     * Stop the current process.
     */
    public void stopProc(){
      process.destroy();
    }

    /**
     * Read and parse input from the bReader, relaunching the process whenever it is no longer
     * running.
     */
    @Override
    public void run() {
      while (true) {
        try {
          // readLine returns null once iostat has closed its output, so this loop keeps polling
          // exitValue until the process has exited.
          while (isProcessRunning()) {
            String line = bReader.readLine();

            if (null != line) {
              parse(line);
            }
          }
          reLaunch();
          Thread.sleep(1000);
        } catch (Throwable t) {
          // Catching Throwable keeps the collector thread alive. After any launch or parse error
          // the outer loop checks the process again.
          LOG.warn("IOStat Thread exception: ", t);
        }
      }
    }

    /**
     * Parses the given line of input and updates the corresponding data structures.
     * @param line A line of input to be parsed.
     */
    private void parse(String line) {
      // A header line starting with "Device:" switches to IN. Following lines with at least 12
      // columns are device rows. Any other line, such as the blank line after a report, switches
      // back to SKIP.
      String[] arr = line.split("\\s+");
      if (line.startsWith(DEVICE)) {
        state = State.IN;

        // set iostat info index for the first time
        if (round == 0) {
          // Column positions are read from the header of the first report after each launch and
          // kept in static fields. Until then they are 0, which getSpecifiedKeysIndex also
          // returns.
          totalColNum = arr.length;
          for (int i = 0; i < totalColNum; i++) {
            if (arr[i].equals(strReadPerSecValue)) {
              readPerSecValueIndex = i;
            } else if (arr[i].equals(strWritePerSecValue)) {
              writePerSecValueIndex = i;
            } else if (arr[i].equals(strAwaitValue)) {
              awaitValueIndex = i;
            } else if (arr[i].equals(strUtilsValue)) {
              utilsValueIndex = i;
            }
          }

          round++;
          return;
        }

        // release a thread waiting in waitUntilInitialized
        round++;
        // initialized is set only on the second header, after the first report's rows have
        // registered every device, so isDeviceSupported sees the full device list once it is
        // released. notify wakes one waiter, and this block runs once per report, so other waiters
        // are released on a later header or when MAX_WAIT ends.
        synchronized (syncObject) {
          initialized.set(true);
          syncObject.notify();
        }

      } else if (arr.length >= 12 && state == State.IN) {
        String device = arr[0];

        // skip first clean info
        if (round == 1) {
          // Round 1 is the first report, which iostat computes since boot rather than over the
          // last second. Its rows only register the device and seed its maxima with -1, so any
          // real sample replaces them.
          if (null == context.get(device)) {
            deviceMap = new ConcurrentHashMap<>();
            context.put(device, deviceMap);

            maxReadPerSec.put(device, defaultMax);
            maxWritePerSec.put(device, defaultMax);
            maxAwait.put(device, defaultMax);
            maxThroughput.put(device, defaultMax);
          }
        } else {
          readPerSecValue = Float.parseFloat(arr[readPerSecValueIndex]);
          writePerSecValue = Float.parseFloat(arr[writePerSecValueIndex]);
          awaitValue = Float.parseFloat(arr[awaitValueIndex]);
          utilsValue = Float.parseFloat(arr[utilsValueIndex]);

          deviceMap = context.get(device);

          synchronized (syncObject) {
            readPerSec = deviceMap.get("readPerSec");
            if (readPerSec == null) {
              readPerSec = new LinkedList<>();
              deviceMap.put("readPerSec", readPerSec);
            }

            writePerSec = deviceMap.get("writePerSec");
            if (writePerSec == null) {
              writePerSec = new LinkedList<>();
              deviceMap.put("writePerSec", writePerSec);
            }

            await = deviceMap.get("await");
            if (await == null) {
              await = new LinkedList<>();
              deviceMap.put("await", await);
            }

            utils = deviceMap.get("%utils");
            if (utils == null) {
              utils = new LinkedList<>();
              deviceMap.put("%utils", utils);
            }

            // Lists are newest first and hold at most relaunchInterval entries. With 60, the 61st
            // sample drops the oldest, and getFirst returns the latest second. All four lists
            // are created, filled and changed together under syncObject, so readers never see an
            // empty one and see them with equal lengths.
            if (readPerSec.size() == IOStat.relaunchInterval) {
              readPerSec.removeLast();
              writePerSec.removeLast();
              await.removeLast();
              utils.removeLast();

              readPerSec.addFirst(readPerSecValue);
              writePerSec.addFirst(writePerSecValue);
              await.addFirst(awaitValue);
              utils.addFirst(utilsValue);
            } else {
              readPerSec.addFirst(readPerSecValue);
              writePerSec.addFirst(writePerSecValue);
              await.addFirst(awaitValue);
              utils.addFirst(utilsValue);
            }
          }

          // update max value
          if (readPerSecValue > maxReadPerSec.get(device)) {
            maxReadPerSec.put(device, readPerSecValue);
          }
          if (writePerSecValue > maxWritePerSec.get(device)) {
            maxWritePerSec.put(device, writePerSecValue);
          }
          if (awaitValue > maxAwait.get(device)) {
            maxAwait.put(device, awaitValue);
          }
          // Throughput is the read plus write kB/s of one sample. For example, 120.5 + 30.0 =
          // 150.5.
          if (readPerSecValue + writePerSecValue > maxThroughput.get(device)) {
            maxThroughput.put(device, readPerSecValue + writePerSecValue);
          }
        }

      } else {
        state = State.SKIP;
      }
    }

    /**
     * Returns the iostat column index of the given key.
     *
     * @param key The key whose index is to be returned.
     * @return The index of the given key, or -1 if the key is not collected.
     */
    @VisibleForTesting
    public static int getSpecifiedKeysIndex(String key) {
      if (key.equals(strReadPerSecValue)) {
        return readPerSecValueIndex;
      } else if (key.equals(strWritePerSecValue)) {
        return writePerSecValueIndex;
      } else if (key.equals(strAwaitValue)) {
        return awaitValueIndex;
      } else if (key.equals(strUtilsValue)) {
        return utilsValueIndex;
      } else {
        LOG.warn("This key is not collected, pls retry with the right key");
        return -1;
      }
    }
  }

  public static void main(String[] args) throws Exception {
    String device = null;
    if (args.length != 0) {
      if (args.length != 2 || !args[0].equals("--device")) {
        System.out.println("Usage: IOStat [--device DeviceName]");
        return;
      } else {
        device = args[1];
      }
    }

    // Set before start(), so the parser command is built with a count of 60.
    setInterval(60);
    start();
    final String finalDevice = device;

    // This printer thread is not a daemon, so it keeps the JVM running after main returns while
    // the daemon parser collects.
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          if (finalDevice != null) {
            printIOStatMetrics(finalDevice);
          } else {
            for (String dev: getDeviceList()) {
              printIOStatMetrics(dev);
            }
          }

          try {
            // print for output visibility
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }).start();
  }

  /**
   * Method to print I/O statistics.
   */
  private static void printIOStatMetrics(String device) {
    System.out.println(device);
    System.out.println("\t" + "%utils is: " + getDeviceUtils(device));
    System.out.println("\t" + "%await is: " + getDeviceAwait(device));
    System.out.println("\t" + "rkB/s is: " + getDeviceReadPerSec(device));
    System.out.println("\t" + "wkB/s is: " + getDeviceWritePerSec(device));
    System.out.println("\t" + "Average await is: " + getDeviceAverageAwait(device, 5));
    System.out.println("\t" + "Average %utils is: " + getDeviceAverageUtils(device, 5));
    System.out.println("\t" + "MaxThroughput is: " + getMaxThroughput(device));
    System.out.println("\t" + "MaxReadPerSec is: " + getMaxReadPerSec(device));
    System.out.println("\t" + "MaxWritePerSec is: " + getMaxWritePerSec(device));
    System.out.println("\t" + "MaxAwait is: " +  getMaxAwait(device));
  }
}
