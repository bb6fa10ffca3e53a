package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * The directories of this machine, all derived from one home folder: the <code>AGSSERVER</code>
 * system property, else the <code>AGSSERVER</code> environment variable, else
 * <code>${user.home}/arcgis/server</code>. The home is read on every call. Getters never throw;
 * those with a boolean create the directory when it is true.
 */
public class PathFinder {

  /** Name of the system property and environment variable that give the home folder. */
  public static final String HOME = "AGSSERVER";

  /** @return the home folder (the product's installation directory) */
  public static String getArcGISHomeDir() {
    // The system property wins over the environment variable. An empty value counts as unset.
    String home = System.getProperty(HOME);
    if (home == null || home.isEmpty()) {
      home = System.getenv(HOME);
    }
    if (home == null || home.isEmpty()) {
      home = System.getProperty("user.home") + File.separator + "arcgis" + File.separator + "server";
    }
    // A relative home is resolved against the working directory.
    return new File(home).getAbsolutePath();
  }

  /** @return home/framework/etc: this machine's configuration */
  public static String getEtcDir(boolean create) {
    return dir(create, "framework", "etc");
  }

  /** @return home/framework/runtime: the bundled runtimes (RabbitMQ, Erlang, web server) */
  public static String getRuntimeDir(boolean create) {
    return dir(create, "framework", "runtime");
  }

  /** @return home/framework/runtime/tomcat: the web server's home */
  public static String getWebServerHomeDir(boolean create) {
    return dir(create, "framework", "runtime", "tomcat");
  }

  /** @return home/framework/etc/autodeploy: the services deployed when a site is created */
  public static String getAutoDeployDir(boolean create) {
    return dir(create, "framework", "etc", "autodeploy");
  }

  /** @return home/usr/config-store: the default configuration store */
  public static String getDefaultConfigStoreDir(boolean create) {
    return dir(create, "usr", "config-store");
  }

  /** @return home/usr/pids: the pid files of server-context processes */
  public static String getPidsDir(boolean create) {
    return dir(create, "usr", "pids");
  }

  /** @return home/usr/logs */
  public static String getDefaultLogHomeDir() {
    return dir(false, "usr", "logs");
  }

  /** @return home/usr/statistics */
  public static String getDefaultStatsDir() {
    return dir(false, "usr", "statistics");
  }

  /** @return home/License&lt;version&gt;/sysgen: the licence key-code files of a version */
  public static String getKeyCodesDir(String version) {
    // The version text is appended with no separator: version "X" gives LicenseX/sysgen.
    return dir(false, "License" + version, "sysgen");
  }

  /** @return the log configuration file in the etc directory */
  public static String getLogConfigFilePath() {
    return getLogConfigFilePath(getEtcDir(false));
  }

  /** @return the log configuration file in the given etc directory */
  public static String getLogConfigFilePath(String etcDir) {
    return etcDir + File.separator + "logconfig.json";
  }

  /** @return the pkill program: /usr/bin/pkill or /bin/pkill, else "pkill" from the PATH */
  public static String getPathToPkillExe() {
    for (String p : new String[] {"/usr/bin/pkill", "/bin/pkill"}) {
      // The absolute paths are tried first. The bare name is resolved through the PATH only when
      // the process starts.
      if (new File(p).canExecute()) {
        return p;
      }
    }
    return "pkill";
  }

  private static String dir(boolean create, String... parts) {
    // The home is read again on each call, so a changed property applies at once.
    File f = new File(getArcGISHomeDir(), String.join(File.separator, parts));
    if (create) {
      // The result of mkdirs is ignored, so the path is returned even when creation fails.
      f.mkdirs();
    }
    return f.getPath();
  }
}
