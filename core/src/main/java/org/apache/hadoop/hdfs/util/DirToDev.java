/*
 * Finds the device a directory is mounted on by running an external shell script with the
 * directory as its only argument and taking the first line the script prints. The lookup stays off
 * unless a configuration flag is set. The script path comes from configuration, and the class path
 * is searched when that path is not a file. Every failure (disabled, script not found, I/O error,
 * no output) is logged and yields null. main prints one result per command-line directory.
 */
package org.apache.hadoop.hdfs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;

public class DirToDev {
  private static final Log LOG = LogFactory.getLog(DirToDev.class);

  public static String resolveMountedDevice(String directory,
      Configuration conf) {

    // Off by default: when the flag is unset no script runs and the caller gets null.
    if (!conf.getBoolean("dfs.datanode.mounted-device-resolver.enabled",
      false)) {
      return null;
    }

    String resolvedDev = null;

    String shell = "sh";

    String scriptPath = conf.get("dfs.datanode.mounted-device-resolver",
      "mounted-device.sh");
    File scriptFile = new File(scriptPath);
    // A path that does not exist on the file system is looked up as a class-path resource, and the
    // path of that resource's URL is handed to the shell instead.
    if (!scriptFile.exists()) {
      URL url = DirToDev.class.getClassLoader().getResource(scriptPath);
      if (url == null) {
        String msg = "Could find file: " + scriptPath + ".";
        logError(msg);
        return null;
      }
      scriptPath = url.getPath();
    }

    BufferedReader stdReader = null;
    BufferedReader errReader = null;
    try {
      // execute the script
      Process process = new ProcessBuilder(shell, scriptPath, directory).start();
      InputStream std = process.getInputStream();
      InputStream err = process.getErrorStream();
      stdReader = new BufferedReader(new InputStreamReader(std, "UTF-8"));
      errReader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
      // Only the first line of standard output is the answer; a script that prints nothing leaves
      // this null.
      resolvedDev = stdReader.readLine();

      if (LOG.isDebugEnabled()) {
        // With debug logging on, the remaining output lines are drained and logged at error level.
        logError(stdReader);
      }
      if (resolvedDev == null) {
        // Standard error is read only when no answer came back, so that the reason is logged.
        logError(errReader);
      }

    } catch (IOException e) {
      String msg = "Error occurs while executing the script: " + scriptPath;
      logError(msg);
      return null;
    } finally {
      // close the streams
      try {
        if (stdReader != null) {
          stdReader.close();
        }
        if (errReader != null) {
          errReader.close();
        }
      } catch (IOException e) {
        logError(e.getMessage());
      }
    }

    if (resolvedDev == null) {
      LOG.error("Cound not find the mounted device of the dir: " + directory);
      return null;
    }

    LOG.info("Mounted device of dir " + directory + " is: " + resolvedDev);
    return resolvedDev;
  }

  private static void logError(String msg) {
    LOG.error(msg);
  }

  private static void logError(BufferedReader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    String nextLine;
    while ((nextLine = reader.readLine()) != null) {
      // Each line is followed by a newline and a tab, which indents continuation lines under the
      // first line of the log entry.
      sb.append(nextLine).append("\n\t");
    }
    LOG.error(sb.toString());
  }

  public static void main(String args[]) {
    for (String dir : args) {
      System.out.println(resolveMountedDevice(dir, new HdfsConfiguration()));
    }
  }

}
