package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.esri.arcgis.discovery.admin.AdminProperties;

/**
 * Reads and edits the configuration of the web server (Tomcat) under its home folder: the ports of the
 * HTTP connectors in <code>conf/server.xml</code> and the maximum heap in <code>bin/setenv.sh</code>.
 */
public class TomcatUtil {

  /**
   * Only matches megabyte values with a lower-case m; "-Xmx2g" is not found.
   */
  private static final Pattern XMX = Pattern.compile("-Xmx(\\d+)m");

  /**
   * @return the port of the plain HTTP connector, else the setting <code>WEB_SERVER_HTTP_PORT</code>; -1
   *         when neither gives a number. Never throws.
   */
  public static int getHttpPortNumber(String webHome) {
    return getPort(webHome, false, "WEB_SERVER_HTTP_PORT");
  }

  /**
   * @return the port of the SSL connector, else the setting <code>WEB_SERVER_HTTPS_PORT</code>; -1 when
   *         neither gives a number. Never throws.
   */
  public static int getHttpsPortNumber(String webHome) {
    return getPort(webHome, true, "WEB_SERVER_HTTPS_PORT");
  }

  private static int getPort(String webHome, boolean ssl, String key) {
    try {
      Document doc = XMLUtil.openXMLDocument(webHome + File.separator + "conf" + File.separator + "server.xml");
      // A missing or malformed server.xml gives null, which falls through to the setting.
      NodeList connectors = doc == null ? null : doc.getElementsByTagName("Connector");
      for (int i = 0; connectors != null && i < connectors.getLength(); i++) {
        Element c = (Element) connectors.item(i);
        // Either attribute marks a connector as SSL.
        boolean isSsl = "true".equalsIgnoreCase(c.getAttribute("SSLEnabled")) || "https".equals(c.getAttribute("scheme"));
        // AJP connectors are skipped. The first match in document order wins.
        if (isSsl == ssl && !c.getAttribute("protocol").startsWith("AJP")) {
          // A non-numeric port gives -1 here without trying the setting.
          return Integer.parseInt(c.getAttribute("port").trim());
        }
      }
      return Integer.parseInt(AdminProperties.get(key).trim());
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /** @return the maximum heap (MB) set in <code>bin/setenv.sh</code>, -1 when none is set */
  public static int getCurrentMaxHeapSize(String webHome) throws IOException {
    File setenv = setenv(webHome);
    Matcher m = XMX.matcher(setenv.exists() ? FileUtil.readFileAsString(setenv.getPath()) : "");
    // Only the first -Xmx in the file counts.
    return m.find() ? Integer.parseInt(m.group(1)) : -1;
  }

  /**
   * Sets the maximum heap in <code>bin/setenv.sh</code>; takes effect when the web server restarts.
   *
   * @param sizeMB the heap in MB; zero or less removes the setting (the web server's default)
   */
  public static void configureMaxHeapSize(int sizeMB, String webHome) throws IOException {
    File setenv = setenv(webHome);
    StringBuilder text = new StringBuilder();
    if (setenv.exists()) {
      // Every line containing an -Xmx…m is dropped whole, along with any other options on it.
      // Other lines keep their order. CRLF lines keep their "\r".
      for (String line : FileUtil.readFileAsString(setenv.getPath()).split("\n")) {
        if (!XMX.matcher(line).find()) {
          text.append(line).append('\n');
        }
      }
    }
    if (sizeMB > 0) {
      // Appended last, so it follows any earlier CATALINA_OPTS assignment.
      text.append("CATALINA_OPTS=\"$CATALINA_OPTS -Xmx").append(sizeMB).append("m\"\n");
    }
    // Lets a missing bin folder be created.
    setenv.getParentFile().mkdirs();
    FileUtil.writeStringToFile(setenv.getPath(), text.toString(), true);
  }

  private static File setenv(String webHome) {
    return new File(webHome, "bin" + File.separator + "setenv.sh");
  }
}
