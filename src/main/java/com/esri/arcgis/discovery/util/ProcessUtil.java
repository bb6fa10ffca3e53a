package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs scripts and programs, and keeps this JVM's pid file.
 */
public class ProcessUtil {

  /** @return this JVM's process id */
  public static long getProcessID() {
    return ProcessHandle.current().pid();
  }

  /**
   * Writes this JVM's process id into a file of the directory, creating the directory if needed.
   *
   * @param name the file name; null names the file by the process id
   * @param dir the directory
   */
  public static void writePidFile(String name, String dir) throws IOException {
    // Only a file named by the process id is removed by deletePidFile; a custom name has to be
    // deleted by the caller.
    File file = new File(dir, name == null ? String.valueOf(getProcessID()) : name);
    Files.createDirectories(file.getParentFile().toPath());
    // Replaces any existing content. The file holds the id with no trailing newline.
    Files.write(file.toPath(), String.valueOf(getProcessID()).getBytes(StandardCharsets.UTF_8));
  }

  /** Deletes this JVM's pid file (named by the process id) from the directory, if it is there. */
  public static void deletePidFile(String dir) {
    // The delete result is ignored; a missing file is not an error.
    new File(dir, String.valueOf(getProcessID())).delete();
  }

  /**
   * Prepares a script run: on Windows through <code>cmd /c</code>, elsewhere the script itself.
   *
   * @param workDir the working directory
   * @param script the script's path
   * @param args the script's arguments
   * @param env variables added to the inherited environment (may be null)
   */
  public static ProcessBuilder generateShellProcessBuilder(String workDir, String script, String[] args,
      Map<String, String> env) {
    List<String> cmd = new ArrayList<String>();
    // cmd /c is needed so that .bat and .cmd scripts run.
    if (File.separatorChar == '\\') {
      cmd.addAll(Arrays.asList("cmd", "/c"));
    }
    cmd.add(script);
    // args must not be null; pass an empty array for none.
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(workDir));
    if (env != null) {
      // These entries replace inherited variables of the same name.
      pb.environment().putAll(env);
    }
    return pb;
  }

  /** Runs the process to its end, discarding its output. @return the exit code */
  public static int waitForProcessExec(ProcessBuilder pb) throws IOException, InterruptedException {
    return waitForProcessExec(pb, OutputStream.nullOutputStream());
  }

  /**
   * Runs the process to its end, copying its standard output and error into the stream.
   *
   * @return the exit code
   */
  public static int waitForProcessExec(ProcessBuilder pb, OutputStream out)
      throws IOException, InterruptedException {
    // Merging error into output leaves one pipe to drain, so the child cannot block on a full
    // error pipe.
    Process p = pb.redirectErrorStream(true).start();
    try (InputStream in = p.getInputStream()) {
      // Reads until the child closes its output; only then is waitFor reached.
      in.transferTo(out);
    }
    return p.waitFor();
  }

  /**
   * Kills the processes of the exact name with pkill.
   *
   * @param processName the process name
   * @param user the owner whose processes are killed; null for any owner
   * @param pkillPath the pkill program
   * @return pkill's exit code (0 when a process was signalled)
   */
  public static int kill(String processName, String user, String pkillPath)
      throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>(Arrays.asList(pkillPath, "-x", processName));
    if (user != null) {
      // Inserted before -x, giving "pkill -u user -x name". pkill exits with 1 when no process
      // matched.
      cmd.addAll(1, Arrays.asList("-u", user));
    }
    return waitForProcessExec(new ProcessBuilder(cmd));
  }
}
