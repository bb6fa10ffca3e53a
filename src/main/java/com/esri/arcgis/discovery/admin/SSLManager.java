package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SSL configuration of this machine's web server (under the web server home): the certificates of its
 * keystore <code>conf/keystore</code>, whose password is the site password, and the SSL connector of
 * <code>conf/server.xml</code>.
 */
public class SSLManager {

  /** @return the aliases of the certificates in the machine's keystore; none when it has no keystore */
  public static List<String> listCertificates(ServerMachine serverMachine) throws Exception {
    List<String> aliases = new ArrayList<String>();
    KeyStore keyStore = loadKeyStore();
    // An absent keystore gives an empty list rather than an error.
    if (keyStore != null) {
      for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
        aliases.add(e.nextElement());
      }
    }
    return aliases;
  }

  /**
   * Turns the web server's SSL connector on, with the certificate of the alias, or off, and records it in the
   * machine's configuration.
   * @param restartNow whether the web server restarts now; else the change takes effect at its next start
   */
  public static void enableSSLLocal(boolean enable, String certificateAlias, ServerMachine serverMachine, boolean restartNow)
      throws Exception {
    String serverXml = webServerFile("server.xml").getPath();
    Document doc = XMLUtil.openXMLDocument(serverXml);
    // When no document is read, a bare Server/Service skeleton is built so a connector can still
    // be added.
    if (doc == null) {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElement("Server")).appendChild(doc.createElement("Service"));
    }
    NodeList connectors = doc.getElementsByTagName("Connector");
    // Walks backwards because the NodeList is live and removing a node shifts later indexes; every
    // SSL connector goes, so at most one remains.
    for (int i = connectors.getLength() - 1; i >= 0; i--) {
      Element connector = (Element) connectors.item(i);
      if ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))) {
        connector.getParentNode().removeChild(connector);
      }
    }
    if (enable) {
      // Added under the first Service element only; its port comes from the web server's HTTPS
      // setting.
      Element connector = XMLUtil.createChildElement((Element) doc.getElementsByTagName("Service").item(0), "Connector", null);
      connector.setAttribute("port", String.valueOf(TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false))));
      connector.setAttribute("SSLEnabled", "true");
      connector.setAttribute("scheme", "https");
      connector.setAttribute("keystoreFile", webServerFile("keystore").getPath());
      // The keystore password is the site password, so the keystore must be written with that same
      // password.
      connector.setAttribute("keystorePass", getConfigStore().getSitePassword());
      connector.setAttribute("keyAlias", certificateAlias);
    }
    // Creates the conf directory when it is missing, before the file is written.
    webServerFile("server.xml").getParentFile().mkdirs();
    XMLUtil.writeXMLDocument(doc, serverXml);
    // The machine's configuration is updated only after server.xml is written, so a failed write
    // leaves it unchanged.
    ServerMachineConfig config = getConfigStore().getServerMachineConfig(serverMachine.getMachineName());
    config.setSSLEnabled(enable);
    getConfigStore().putServerMachineConfig(config);
    // Without a restart, the new connector takes effect at the web server's next start.
    if (restartNow) {
      restartTomcatLocal();
    }
  }

  /** Turns the web server's SSL connector off. */
  public static void removeSSLConfiguration(ServerMachine serverMachine, boolean restartNow) throws Exception {
    enableSSLLocal(false, null, serverMachine, restartNow);
  }

  /** Moves the machine's own certificate, kept under the machine's name, to its new name. */
  public static void rename(String currentName, String newName) throws Exception {
    KeyStore keyStore = loadKeyStore();
    // No keystore, or no entry under the current name, means there is nothing to move.
    if (keyStore == null || !keyStore.containsAlias(currentName)) {
      return;
    }
    KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(getConfigStore().getSitePassword().toCharArray());
    // The entry is copied before the old one is deleted, and an existing entry under newName is
    // replaced.
    keyStore.setEntry(newName, keyStore.getEntry(currentName, protection), protection);
    keyStore.deleteEntry(currentName);
    try (OutputStream out = new FileOutputStream(webServerFile("keystore"))) {
      keyStore.store(out, protection.getPassword());
    }
  }

  /** Restarts the web server with its own scripts. */
  public static void restartTomcatLocal() throws Exception {
    // Shutdown runs before startup.
    for (String script : new String[] {"shutdown.sh", "startup.sh"}) {
      ProcessUtil.waitForProcessExec(new ProcessBuilder(new File(PathFinder.getWebServerHomeDir(false), "bin" + File.separator + script).getPath()));
    }
  }

  private static KeyStore loadKeyStore() throws Exception {
    File file = webServerFile("keystore");
    if (!file.exists()) {
      return null;
    }
    // Uses the JVM's default keystore type, opened with the site password as in rename.
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, getConfigStore().getSitePassword().toCharArray());
    }
    return keyStore;
  }

  private static File webServerFile(String name) {
    // Resolved against the web server home on every call.
    return new File(PathFinder.getWebServerHomeDir(false), "conf" + File.separator + name);
  }

  private static ConfigStore getConfigStore() throws AdminException {
    return SiteManager.getInstance().getConfigStore();
  }
}
